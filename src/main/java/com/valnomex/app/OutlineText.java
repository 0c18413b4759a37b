/*
 * TextView that draws its text twice. The first pass is a 3dp round-joined stroke in strokeColor,
 * and the second is a fill in the normal text colour on top, which gives outlined text. The stroke
 * colour defaults to the text_lo colour resource.
 */
package com.valnomex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class OutlineText extends AppCompatTextView {
    private int strokeColor;

    public OutlineText(Context context) {
        this(context, null);
    }

    public OutlineText(Context context, AttributeSet set) {
        super(context, set);
        this.strokeColor = context.getColor(R.color.text_lo);
    }

    public final int getStrokeColor() {
        return this.strokeColor;
    }

    public final void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The current colour is saved first because setTextColor below replaces it, and the fill
        // pass must restore it.
        int currentTextColor = getCurrentTextColor();
        getPaint().setStyle(Paint.Style.STROKE);
        // Density times 3 converts 3dp to pixels, for example 9px at density 3.
        getPaint().setStrokeWidth(getResources().getDisplayMetrics().density * 3.0f);
        getPaint().setStrokeJoin(Paint.Join.ROUND);
        setTextColor(this.strokeColor);
        super.onDraw(canvas);
        getPaint().setStyle(Paint.Style.FILL);
        setTextColor(currentTextColor);
        super.onDraw(canvas);
    }
}
