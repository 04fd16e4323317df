package com.torroto.citylife.unlock.view;

/**
 * Base of the unlock and my screens: the same base as unlock2's screens ($, createTipDialog, toasts).
 * Its onCreate sets no content view (xUtils' @ContentView does).
 */
public abstract class BaseActivity extends com.torroto.citylife.unlock2.activity.BaseActivity {
}
