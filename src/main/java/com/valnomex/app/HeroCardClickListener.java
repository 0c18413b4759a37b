/*
 * Click handler for a VOD card in the hero banner that either plays the card or opens it, using
 * the stored context.
 */
package com.valnomex.app;

import android.content.Context;
import android.view.View;

public final class HeroCardClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;
    public final VodCard card;

    public HeroCardClickListener(final VodCard card, final Context context) {
        this.kind = 0;
        this.card = card;
        this.context = context;
    }

    /**
     * The kind is set by argument order: (card, context) gives 0, which plays the card, and
     * (context, card) gives 1, which opens it. Reordering the arguments swaps play and open.
     */
    public HeroCardClickListener(final Context context, final VodCard card) {
        this.kind = 1;
        this.context = context;
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                HeroHolder.playVodCard(context, card, v);
                break;
            default:
                HeroHolder.openVodCard(context, card, v);
                break;
        }
    }
}
