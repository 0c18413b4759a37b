package com.valnomex.app;

import android.view.View;

/**
 * kind 0 restarts, 1 opens web, 2 opens the channel panel; any other value calls finishClick, so
 * unknown kinds close the player.
 */
public final class PlayerControlClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerControlClickListener(final PlayerActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

        public @Override final void onClick(View p1)
    {
        switch (kind) {
            case 0:
                PlayerActivity.restartClick(activity, p1);
                break;
            case 1:
                PlayerActivity.openWebClick(activity, p1);
                break;
            case 2:
                PlayerActivity.openChannelPanelClick(activity, p1);
                break;
            default:
                PlayerActivity.finishClick(activity, p1);
                break;
        }
    }
}
