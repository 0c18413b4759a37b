/*
 * Joins the home and away names of a Match into one title string.
 */
package com.valnomex.app;

public final class FragmentsKt {
    private static final String title(Match match) {
        return match.getHome().getName() + "" + match.getAway().getName();
    }
}
