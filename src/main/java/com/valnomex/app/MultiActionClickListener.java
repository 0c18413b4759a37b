/*
 * Click handler that serves four unrelated actions: tab selection, logout, toggling the login form
 * and opening a continue-watching item. The two stored objects are cast according to kind.
 */
package com.valnomex.app;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The arguments come in the order first, kind, second. The casts are: 0 expects MainActivity
     * and Tab, 1 expects AccountFragment and Context, 2 expects View and EditText. Any other kind
     * expects JSONObject and View.
     */
    public MultiActionClickListener(final Object first, final int kind, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.onTabClick((MainActivity) first, (MainActivity.Tab) second, v);
                break;
            case 1:
                AccountFragment.onLogoutClicked((AccountFragment) first, (Context) second, v);
                break;
            case 2:
                ActivationActivity.toggleLoginForm((View) first, (EditText) second, v);
                break;
            // Any kind of 3 or more reaches this branch, so only 0, 1 and 2 select the earlier
            // actions.
            default:
                ContinueAdapter.onContinueItemClick((JSONObject) first, (View) second, v);
                break;
        }
    }
}
