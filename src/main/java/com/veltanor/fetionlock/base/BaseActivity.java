package com.veltanor.fetionlock.base;

import android.app.Activity;

/**
 * Activity父类
 */
public class BaseActivity extends Activity {
}
