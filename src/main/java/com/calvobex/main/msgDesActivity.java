package com.calvobex.main;

import android.app.Activity;

public class msgDesActivity extends Activity {
}
