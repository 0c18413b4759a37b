package com.valnomex.app;

import Y1.m_2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coil.Coil;
import coil.ImageLoader;
import coil.RealImageLoader;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AdaptersKt {
    public static final TextView chip(ViewGroup parent, String label, boolean selected, Function0 onClick) {
        TextView textView = new TextView(parent.getContext());
        textView.setText(label);
        textView.setSelected(selected);
        textView.setFocusable(true);
        textView.setClickable(true);
        textView.setTextSize(14.0f);
        textView.setTextColor(textView.getContext().getColorStateList(R.color.chip_text));
        textView.setBackgroundResource(R.drawable.chip_bg);
        textView.setPadding(UiKt.dp(textView, 16), UiKt.dp(textView, 8), UiKt.dp(textView, 16), UiKt.dp(textView, 8));
        int iDp = UiKt.dp(textView, 8);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(iDp);
        textView.setLayoutParams(layoutParams);
        textView.setOnClickListener(new ActionClickListener(0, onClick));
        return textView;
    }

    public static final void bindChannelTile(View $this$bindChannelTile, final Channel c, final List<Channel> all) {
        View frame = $this$bindChannelTile.findViewById(R.id.frame);
        Context context = $this$bindChannelTile.getContext();
        frame.setBackground(UiKt.channelBackground(context, c.getName()));
        ((RatioFrame) frame).setRatio(0.5625f);
        final ImageView logo = (ImageView) $this$bindChannelTile.findViewById(R.id.logo);
        final TextView initials = (TextView) $this$bindChannelTile.findViewById(R.id.initials);
        String logoUrl = c.getLogo();
        if (logoUrl == null || m_2.X(logoUrl)) {
            logo.setImageDrawable(null);
            initials.setVisibility(0);
            Iterable parts = Y1.e_2.q0(c.getName(), new char[]{});
            ArrayList words = new ArrayList<>();
            for (Object element : parts) {
                if (true ^ m_2.X((String) element)) {
                    words.add(element);
                }
            }
            String strUpperCase = F1.i_2.d0(F1.i_2.h0(words, 2), "", null, null, new Function1<String, CharSequence>() {
                @Override
                public CharSequence invoke(String it) {
                    return Y1.e_2.v0(it, 1);
                }
            }, 30).toUpperCase(Locale.ROOT);
            initials.setText(strUpperCase);
        } else {
            initials.setVisibility(8);
            String logoUrl2 = c.getLogo();
            ImageLoader imageLoader = Coil.imageLoader(logo.getContext());
            t1.h requestBuilder = new t1.h(logo.getContext());
            requestBuilder.c = logoUrl2;
            requestBuilder.b(logo);
            requestBuilder.e = new ImageRequest.Listener() {
                @Override
                public void onCancel(ImageRequest request) {
                }

                @Override
                public void onError(ImageRequest request, ErrorResult result) {
                    initials.setVisibility(0);
                    TextView textView = initials;
                    String strUpperCase2 = Y1.e_2.v0(c.getName(), 2).toUpperCase(Locale.ROOT);
                    textView.setText(strUpperCase2);
                }

                @Override
                public void onStart(ImageRequest request) {
                }

                @Override
                public void onSuccess(ImageRequest request, SuccessResult result) {
                }
            };
            ImageRequest request = requestBuilder.a();
            ((RealImageLoader) imageLoader).enqueue(request);
        }
        ((TextView) $this$bindChannelTile.findViewById(R.id.name)).setText(c.getName());
        ((TextView) $this$bindChannelTile.findViewById(R.id.category)).setText(c.getCategory());
        $this$bindChannelTile.setContentDescription(c.getName() + ", " + c.getCategory() + ", en vivo");
        $this$bindChannelTile.setOnClickListener(new DualModeClickListener($this$bindChannelTile, all, c, 0));
    }

    private static final void chipClickAction(Function0 $onClick, View it) {
        $onClick.invoke();
    }

    static final View inflate(ViewGroup parent, int layoutRes) {
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return viewInflate;
    }

    public static void chipClick(Function0 onClick, final View view) {
        chipClickAction(onClick, view);
    }

    private static final void channelTileClickAction(final View $this$bindChannelTile, final List $all, final Channel $c, final View it) {
        Nav nav = Nav.INSTANCE;
        Context context = $this$bindChannelTile.getContext();
        int iIndexOf = $all.indexOf($c);
        if (iIndexOf < 0) {
            iIndexOf = 0;
        }
        nav.playChannel(context, $all, iIndexOf);
    }

    public static void channelTileClick(View view, List list, Channel channel, final View it) {
        channelTileClickAction(view, list, channel, it);
    }
}
