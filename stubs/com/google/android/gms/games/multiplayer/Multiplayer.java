/* Stand-in for the Play Games client's Multiplayer constants. */
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
}
