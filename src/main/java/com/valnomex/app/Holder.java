/*
 * Plain RecyclerView view holder that only wraps the item view.
 */
package com.valnomex.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class Holder extends RecyclerView.ViewHolder {
    public Holder(View view) {
        super(view);
    }
}
