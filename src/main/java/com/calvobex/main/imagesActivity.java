package com.calvobex.main;

import android.app.Activity;

public class imagesActivity extends Activity {
}
