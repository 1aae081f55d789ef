package com.calvobex.main;

import android.app.Activity;

public class knowledgListActivity extends Activity {
}
