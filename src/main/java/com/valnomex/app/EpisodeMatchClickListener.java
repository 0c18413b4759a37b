/*
 * Click handler shared by episode rows on the detail screen and stream options on the event
 * screen. The kind picks both the target method and the meaning of the three stored objects.
 */
package com.valnomex.app;

import android.view.View;

public final class EpisodeMatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object extra;
    public final int position;

    /**
     * For kind 0, first, second and extra must be Episode, DetailActivity and VodCard; for any
     * other kind, EventActivity, Match and StreamOpt. The position is passed through unchanged in
     * both cases.
     */
    public EpisodeMatchClickListener(final Object first, final Object second, final Object extra, final int position, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.extra = extra;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                DetailActivity.onEpisodeClick((Episode) first, (DetailActivity) second, (VodCard) extra, position, v);
                break;
            default:
                EventActivity.onStreamClick((EventActivity) first, (Match) second, (StreamOpt) extra, position, v);
                break;
        }
    }
}
