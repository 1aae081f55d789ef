package com.calvobex.main;

import android.app.Activity;

public class settingsActivity extends Activity {
}
