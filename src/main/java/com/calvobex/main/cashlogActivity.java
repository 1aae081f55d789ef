package com.calvobex.main;

import android.app.Activity;

public class cashlogActivity extends Activity {
}
