package com.calvobex.main;

import android.app.Activity;

public class tuoguanPayActivity extends Activity {
}
