/*
 * Click handler for a card on the detail screen that forwards the tap, with the activity and card,
 * to one of two DetailActivity handlers.
 */
package com.valnomex.app;

import android.view.View;

public final class DetailClickListener implements View.OnClickListener {
    public final int kind;
    public final DetailActivity detail;
    public final VodCard card;

    /**
     * The kind comes from argument order, not from a flag: (detail, card) sets 0, the primary card
     * action, and (card, detail) sets 1, the secondary action, so swapping the arguments changes
     * behaviour.
     */
    public DetailClickListener(final DetailActivity detail, final VodCard card) {
        this.kind = 0;
        this.detail = detail;
        this.card = card;
    }

    public DetailClickListener(final VodCard card, final DetailActivity detail) {
        this.kind = 1;
        this.card = card;
        this.detail = detail;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                DetailActivity.onCardActionClick(detail, card, v);
                break;
            default:
                DetailActivity.onCardSecondaryActionClick(detail, card, v);
                break;
        }
    }
}
