package com.valnomex.app;

import android.view.View;

/**
 * kind 0 calls the episode handler and any other value calls the stream option handler; the types
 * of first, second and extra change with kind.
 */
public final class EpisodeMatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object extra;
    public final int position;

    /**
     * The argument order differs from the field order: object becomes extra and n becomes
     * position.
     */
    public EpisodeMatchClickListener(final Object first, final Object second, final Object object, final int n, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.extra = object;
        this.position = n;
    }

        public @Override final void onClick(View p1)
    {
        switch (kind) {
            case 0:
                DetailActivity.onEpisodeClick((Episode) first, (DetailActivity) second, (VodCard) extra, position, p1);
                break;
            default:
                EventActivity.onStreamClick((EventActivity) first, (Match) second, (StreamOpt) extra, position, p1);
                break;
        }
    }
}
