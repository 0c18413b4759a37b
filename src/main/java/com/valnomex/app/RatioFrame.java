/*
 * Measures a FrameLayout with its height fixed to its width spec's size times ratio, which
 * defaults to 1.5. The given height spec is replaced, so width 200 yields a height of exactly 300.
 */
package com.valnomex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** FrameLayout que mide su altura como (ancho × ratio). */
public final class RatioFrame extends FrameLayout {
    private float ratio = 1.5f;

    public RatioFrame(Context c) { this(c, null); }
    public RatioFrame(Context c, AttributeSet a) { super(c, a); }
    public float getRatio() { return ratio; }
    public void setRatio(float r) { ratio = r; }
    @Override
    public void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec((int) (w * ratio), MeasureSpec.EXACTLY));
    }
}
