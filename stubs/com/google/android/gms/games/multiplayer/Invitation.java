/* Stand-in for the Play Games client's Invitation to a turn-based match. */
package com.google.android.gms.games.multiplayer;

public class Invitation {
    private final String invitationId;
    private final long creationTimestamp;

    public Invitation(String invitationId, long creationTimestamp) {
        this.invitationId = invitationId;
        this.creationTimestamp = creationTimestamp;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
