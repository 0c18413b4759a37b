/*
 * Click handler that serves two unrelated taps, a channel tile and a VOD entry on the detail
 * screen. The stored objects are cast according to kind.
 */
package com.valnomex.app;

import android.view.View;

import java.util.List;

import org.json.JSONObject;

public final class DualModeClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * The fields are untyped and cast in onClick: for kind 0 they must be View, List and Channel;
     * for any other kind DetailActivity, VodCard and JSONObject. A mismatch throws
     * ClassCastException on the click.
     */
    public DualModeClickListener(final Object target, final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AdaptersKt.channelTileClick((View) target, (List) first, (Channel) second, v);
                break;
            default:
                DetailActivity.onVodEntryClick((DetailActivity) target, (VodCard) first, (JSONObject) second, v);
                break;
        }
    }
}
