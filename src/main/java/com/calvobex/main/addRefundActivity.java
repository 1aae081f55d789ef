package com.calvobex.main;

import android.app.Activity;

public class addRefundActivity extends Activity {
}
