/*
 * Click handler that hands a tap to one of three adapter callbacks chosen by kind. It passes along
 * the stored view and card together with the view that was tapped.
 */
package com.valnomex.app;

import android.view.View;

public final class CardClickListener implements View.OnClickListener {
    public final int kind;
    public final View view;
    public final VodCard card;

    public CardClickListener(final View view, final VodCard card, final int kind) {
        this.kind = kind;
        this.view = view;
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 goes to the poster handler and 1 to the section handler; any other value, not
        // only 2, falls through to the Top 10 handler.
        switch (kind) {
            case 0:
                PosterAdapter.onPosterClick(view, card, v);
                break;
            case 1:
                SectionAdapter.openVod(view, card, v);
                break;
            default:
                Top10Adapter.onItemClick(view, card, v);
                break;
        }
    }
}
