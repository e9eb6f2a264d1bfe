package com.q1.sdk.ui;

import android.view.View;

/**
 * What a page gives the dialog that shows it: its layout and title, and its attach and detach.
 */
public interface ViewLifecycle extends View.OnAttachStateChangeListener {

    int getLayoutId();

    int getTitleId();
}
