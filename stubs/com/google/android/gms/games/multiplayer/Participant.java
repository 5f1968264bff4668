/* Stand-in for the Play Games client's Participant of a match. */
package com.google.android.gms.games.multiplayer;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String displayName;
    private final int status;

    public Participant(String displayName, int status) {
        this.displayName = displayName;
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }
}
