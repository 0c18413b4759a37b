/*
 * Click handler for a live match in the hero banner that either starts playback or opens the match
 * details.
 */
package com.valnomex.app;

import android.content.Context;
import android.view.View;

public final class HeroMatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;
    public final Match match;

    public HeroMatchClickListener(final Context context, final Match match, final int kind) {
        this.kind = kind;
        this.context = context;
        this.match = match;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 plays the live match; every other value opens its details.
        switch (kind) {
            case 0:
                HeroHolder.playLiveMatch(context, match, v);
                break;
            default:
                HeroHolder.openMatchDetails(context, match, v);
                break;
        }
    }
}
