package com.calvobex.main;

import android.app.Activity;

public class loginActivity extends Activity {
}
