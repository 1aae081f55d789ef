package com.calvobex.main;

import android.app.Activity;

public class cashInActivity extends Activity {
}
