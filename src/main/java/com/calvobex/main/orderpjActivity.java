package com.calvobex.main;

import android.app.Activity;

public class orderpjActivity extends Activity {
}
