package com.calvobex.main;

import android.app.Activity;

public class dmPubActivity extends Activity {
}
