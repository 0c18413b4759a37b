/*
 * Runnable that performs one of three deferred UI actions on its target, picked by kind. The
 * target is cast only when run() executes, so its runtime type must match the kind.
 */
package com.valnomex.app;

import android.view.View;

public final class DeferredCallRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredCallRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PlayerActivity.hideZapBanner((View) target);
                break;
            case 1:
                PlayerActivity.hideView((View) target);
                break;
            // Every kind other than 0 or 1 expects a HeroHolder, so passing a View with such a
            // kind throws ClassCastException when the runnable runs.
            default:
                HeroHolder.focusPlayButton((HeroHolder) target);
                break;
        }
    }
}
