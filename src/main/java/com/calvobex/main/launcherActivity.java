package com.calvobex.main;

import android.app.Activity;

public class launcherActivity extends Activity {
}
