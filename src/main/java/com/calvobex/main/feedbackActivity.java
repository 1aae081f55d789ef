package com.calvobex.main;

import android.app.Activity;

public class feedbackActivity extends Activity {
}
