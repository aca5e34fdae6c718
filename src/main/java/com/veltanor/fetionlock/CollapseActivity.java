package com.veltanor.fetionlock;

import com.veltanor.fetionlock.base.BaseActivity;

public class CollapseActivity extends BaseActivity {
}
