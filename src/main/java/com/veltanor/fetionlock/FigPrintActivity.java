package com.veltanor.fetionlock;

import com.veltanor.fetionlock.base.BaseActivity;

public class FigPrintActivity extends BaseActivity {
}
