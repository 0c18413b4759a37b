/*
 * Builds and binds small pieces of list UI: selectable chip labels that invoke a callback when
 * tapped, and channel tiles that show a logo or initials along with the channel's name and
 * category. bindChannelTile loads the logo asynchronously through Coil, and shows the initials
 * text view when the logo URL is missing or the load fails. The listener objects built here
 * receive the callback, or the tile, list and channel. The public chipClick and channelTileClick
 * entry points forward to the private actions.
 */
package com.valnomex.app;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AdaptersKt {
    /**
     * Selection is set on the view so state-based resources such as the chip_text colour list can
     * react to it. Chips get 8dp of margin only on the end side, so chips in a row sit 8dp apart.
     */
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
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(UiKt.dp(textView, 8));
        textView.setLayoutParams(layoutParams);
        textView.setOnClickListener(new SingleModeClickListener(0, onClick));
        return textView;
    }

    public static final void bindChannelTile(View tile, final Channel c, final List<Channel> all) {
        View frame = tile.findViewById(R.id.frame);
        frame.setBackground(UiKt.channelBackground(tile.getContext(), c.getName()));
        ((RatioFrame) frame).setRatio(0.5625f);
        final ImageView logo = (ImageView) tile.findViewById(R.id.logo);
        final TextView initials = (TextView) tile.findViewById(R.id.initials);
        String logoUrl = c.getLogo();
        // A null or whitespace-only logo URL falls back to initials, and the image is cleared so
        // no earlier logo stays in the view.
        if (logoUrl == null || StringsKt.isBlank(logoUrl)) {
            logo.setImageDrawable(null);
            initials.setVisibility(View.VISIBLE);
            // Splitting on spaces and dropping blank pieces copes with doubled or leading spaces.
            // The first letters of at most two words are joined with no separator and uppercased,
            // with no truncation (limit -1). For example, "live sports news" gives "LS" and "news"
            // gives "N".
            List<String> parts = StringsKt.split(c.getName(), new char[]{' '}, false, 0);
            List<String> words = new ArrayList<>();
            for (String element : parts) {
                if (!StringsKt.isBlank(element)) {
                    words.add(element);
                }
            }
            initials.setText(CollectionsKt.joinToString(CollectionsKt.take(words, 2), "", "", "", -1, "...", new Function1<String, CharSequence>() {
                @Override
                public CharSequence invoke(String it) {
                    return StringsKt.take(it, 1);
                }
            }).toUpperCase(Locale.ROOT));
        } else {
            // Initials are hidden before loading starts and reappear only if the request reports
            // an error.
            initials.setVisibility(View.GONE);
            ImageLoader imageLoader = Coil.imageLoader(logo.getContext());
            ImageRequest.Builder requestBuilder = new ImageRequest.Builder(logo.getContext());
            requestBuilder.data(logoUrl);
            requestBuilder.target(logo);
            requestBuilder.listener(new ImageRequest.Listener() {
                @Override
                public void onCancel(ImageRequest request) {
                }

                @Override
                public void onError(ImageRequest request, ErrorResult result) {
                    // This fallback uses the first two characters of the whole name, not word
                    // initials, so "live sports" gives "LI".
                    initials.setVisibility(View.VISIBLE);
                    initials.setText(StringsKt.take(c.getName(), 2).toUpperCase(Locale.ROOT));
                }

                @Override
                public void onStart(ImageRequest request) {
                }

                @Override
                public void onSuccess(ImageRequest request, SuccessResult result) {
                }
            });
            ImageRequest request = requestBuilder.build();
            // enqueue returns at once, and Coil sets the image on the logo view when the load
            // completes.
            imageLoader.enqueue(request);
        }
        ((TextView) tile.findViewById(R.id.name)).setText(c.getName());
        ((TextView) tile.findViewById(R.id.category)).setText(c.getCategory());
        // Spoken description is the name, the category and the phrase "en vivo".
        tile.setContentDescription(c.getName() + ", " + c.getCategory() + ", en vivo");
        // The listener receives the tile, the full list and the channel, which are the same values
        // channelTileClick takes.
        tile.setOnClickListener(new DualModeClickListener(tile, all, c, 0));
    }

    private static final void chipClickAction(Function0 onClick, View it) {
        onClick.invoke();
    }

    /**
     * attachToRoot is false, so the parent's layout params are applied while the caller stays
     * responsible for adding the view.
     */
    static final View inflate(ViewGroup parent, int layoutRes) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    /**
     * Entry point for the chip listener; the clicked view is passed along but is not used.
     */
    public static void chipClick(Function0 onClick, final View view) {
        chipClickAction(onClick, view);
    }

    private static final void channelTileClickAction(final View tile, final List all, final Channel c, final View it) {
        // indexOf compares with equals. If the channel is not in the list it returns -1, and
        // playback then starts at index 0 instead of failing.
        int index = all.indexOf(c);
        if (index < 0) {
            index = 0;
        }
        Nav.INSTANCE.playChannel(tile.getContext(), all, index);
    }

    public static void channelTileClick(View view, List list, Channel channel, final View it) {
        channelTileClickAction(view, list, channel, it);
    }
}
