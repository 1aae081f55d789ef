package com.calvobex.main;

import android.app.Activity;

public class regActivity extends Activity {
}
