/*
 * Click handler for the player's control buttons that passes the activity to one of four
 * PlayerActivity handlers selected by kind.
 */
package com.valnomex.app;

import android.view.View;

public final class PlayerControlClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerControlClickListener(final PlayerActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                PlayerActivity.restartClick(activity, v);
                break;
            case 1:
                PlayerActivity.openWebClick(activity, v);
                break;
            case 2:
                PlayerActivity.openChannelPanelClick(activity, v);
                break;
            // Kinds 0, 1 and 2 restart, open the web player and open the channel panel; every
            // other value, 3 or more, finishes the activity.
            default:
                PlayerActivity.finishClick(activity, v);
                break;
        }
    }
}
