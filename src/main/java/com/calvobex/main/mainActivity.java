package com.calvobex.main;

import android.app.Activity;

public class mainActivity extends Activity {
}
