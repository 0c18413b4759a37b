package com.valnomex.app;

import android.view.View;

import b1.B_2;

/**
 * Only wraps the given view; it adds no methods of its own.
 */
public final class ViewHolderBinding implements B_2 {
    public final View view;

    public ViewHolderBinding(final View view) {
        this.view = view;
    }
}
