package com.calvobex.main;

import android.app.Activity;

public class hetongActivity extends Activity {
}
