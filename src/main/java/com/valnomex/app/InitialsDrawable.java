/*
 * Draws a filled circle in a given colour with white bold initials centred on it. The label is
 * computed once in the constructor, while draw sizes the circle and text from the current bounds
 * on every call. Alpha applies to both paints, and colour filters are ignored.
 */
package com.valnomex.app;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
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
        // Initials are the first letters of the first two non-blank space-separated words,
        // uppercased in the root locale. For example, "live sports news" gives "LS".
        List<String> parts = StringsKt.split(text, new char[]{' '}, false, 0);
        List<String> words = new ArrayList<>();
        for (String element : parts) {
            if (!StringsKt.isBlank(element)) {
                words.add(element);
            }
        }
        this.label = CollectionsKt.joinToString(CollectionsKt.take(words, 2), "", "", "", -1, "...", new Function1<String, CharSequence>() {
            @Override
            public CharSequence invoke(String it) {
                return StringsKt.take(it, 1);
            }
        }).toUpperCase(Locale.ROOT);
        this.bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bg.setColor(this.color);
        this.fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fg.setColor(Color.WHITE);
        this.fg.setTypeface(Typeface.DEFAULT_BOLD);
        this.fg.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        // The diameter is the shorter side of the bounds, so bounds of 200x120 give a radius of 60
        // centred in the rect.
        int size = getBounds().width();
        int height = getBounds().height();
        if (size > height) {
            size = height;
        }
        float radius = size / 2.0f;
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, this.bg);
        // Text size is 80% of the radius, so a radius of 60 gives 48. Ascent is negative, so
        // subtracting the average of ascent and descent lowers the baseline until the glyphs are
        // vertically centred on the circle's centre.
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
        // Reported as translucent because the area outside the circle is never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
