/*
 * Click handler on a section item that either opens a match or retries loading, depending on kind.
 */
package com.valnomex.app;

import android.view.View;

public final class SectionClickListener implements View.OnClickListener {
    public final int kind;
    public final Section section;

    public SectionClickListener(final Section section, final int kind) {
        this.kind = kind;
        this.section = section;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // The section is downcast by kind: 0 needs a Section.MatchCell and any other value
                // a Section.State. The wrong subtype throws ClassCastException.
                SectionAdapter.openMatch((Section.MatchCell) section, v);
                break;
            default:
                SectionAdapter.onRetry((Section.State) section, v);
                break;
        }
    }
}
