package com.valnomex.app;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class InitialsDrawable extends Drawable {
    private final Paint bg;
    private final int color;
    private final String label;
    private final Paint fg;

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public InitialsDrawable(String text, int color) {
        this.color = color;
        Iterable parts = StringsKt.split(text, new char[]{}, false, 0);
        ArrayList words = new ArrayList<>();
        for (Object element : parts) {
            if (!StringsKt.isBlank((String) element)) {
                words.add(element);
            }
        }
        String strUpperCase = CollectionsKt.joinToString(CollectionsKt.take(words, 2), "", "", "", -1, "...", new Function1<String, CharSequence>() {
            @Override
            public CharSequence invoke(String it) {
                return StringsKt.take(it, 1);
            }
        }).toUpperCase(Locale.ROOT);
        this.label = strUpperCase;
        Paint paint = new Paint(1);
        paint.setColor(this.color);
        this.bg = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(-1);
        paint2.setTypeface(Typeface.DEFAULT_BOLD);
        paint2.setTextAlign(Paint.Align.CENTER);
        this.fg = paint2;
    }

    @Override
    public void draw(Canvas canvas) {
        int iWidth = getBounds().width();
        int iHeight = getBounds().height();
        if (iWidth > iHeight) {
            iWidth = iHeight;
        }
        float radius = iWidth / 2.0f;
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, this.bg);
        this.fg.setTextSize(radius * 0.8f);
        canvas.drawText(this.label, getBounds().exactCenterX(), getBounds().exactCenterY() - ((this.fg.ascent() + this.fg.descent()) / 2), this.fg);
    }

    @Override
    public void setAlpha(int alpha) {
        this.bg.setAlpha(alpha);
        this.fg.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
