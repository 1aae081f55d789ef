package com.calvobex.main;

import android.app.Activity;

public class worklogActivity extends Activity {
}
