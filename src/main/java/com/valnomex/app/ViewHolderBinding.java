/*
 * Minimal ViewBinding whose root is simply the view passed to it; it holds no references to child
 * views.
 */
package com.valnomex.app;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ViewHolderBinding implements ViewBinding {
    public final View view;

    public ViewHolderBinding(final View view) {
        this.view = view;
    }

    @Override
    public View getRoot() {
        return view;
    }
}
