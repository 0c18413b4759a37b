package com.valnomex.app;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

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
        textView.setOnClickListener(new SingleModeClickListener(0, onClick));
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
        if (logoUrl == null || StringsKt.isBlank(logoUrl)) {
            logo.setImageDrawable(null);
            initials.setVisibility(0);
            Iterable parts = StringsKt.split(c.getName(), new char[]{' '}, false, 0);
            ArrayList words = new ArrayList<>();
            for (Object element : parts) {
                if (true ^ StringsKt.isBlank((String) element)) {
                    words.add(element);
                }
            }
            String strUpperCase = CollectionsKt.joinToString(CollectionsKt.take(words, 2), "", "", "", -1, "...", new Function1<String, CharSequence>() {
                @Override
                public CharSequence invoke(String it) {
                    return StringsKt.take(it, 1);
                }
            }).toUpperCase(Locale.ROOT);
            initials.setText(strUpperCase);
        } else {
            initials.setVisibility(8);
            String logoUrl2 = c.getLogo();
            ImageLoader imageLoader = Coil.imageLoader(logo.getContext());
            ImageRequest.Builder requestBuilder = new ImageRequest.Builder(logo.getContext());
            requestBuilder.data(logoUrl2);
            requestBuilder.target(logo);
            requestBuilder.listener(new ImageRequest.Listener() {
                @Override
                public void onCancel(ImageRequest request) {
                }

                @Override
                public void onError(ImageRequest request, ErrorResult result) {
                    initials.setVisibility(0);
                    TextView textView = initials;
                    String strUpperCase2 = StringsKt.take(c.getName(), 2).toUpperCase(Locale.ROOT);
                    textView.setText(strUpperCase2);
                }

                @Override
                public void onStart(ImageRequest request) {
                }

                @Override
                public void onSuccess(ImageRequest request, SuccessResult result) {
                }
            });
            ImageRequest request = requestBuilder.build();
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
