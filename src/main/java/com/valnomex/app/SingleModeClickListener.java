/*
 * Click handler that either runs a chip's callback or opens a match, depending on kind.
 */
package com.valnomex.app;

import kotlin.jvm.functions.Function0;

import android.view.View;

public final class SingleModeClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SingleModeClickListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // The target is cast to Function0 for kind 0 and to Match for every other kind.
                AdaptersKt.chipClick((Function0) target, v);
                break;
            default:
                MatchAdapter.onMatchClick((Match) target, v);
                break;
        }
    }
}
