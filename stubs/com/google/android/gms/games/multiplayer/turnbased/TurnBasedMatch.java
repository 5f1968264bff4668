/*
 * Stand-in for the Play Games client's TurnBasedMatch. Matches live in memory in this process
 * (TurnBasedMultiplayer keeps them); callers get copies, as the real client hands out snapshots.
 * The turn status is seen from this device's signed-in player.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;

public class TurnBasedMatch {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;
    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    final String matchId;
    byte[] data;
    int status;
    String pendingParticipantId;
    final ArrayList<String> participantIds = new ArrayList<>();
    final HashMap<String, String> displayNames = new HashMap<>();
    String localParticipantId;
    Bundle autoMatchCriteria;
    int availableAutoMatchSlots;
    final long creationTimestamp;
    long lastUpdatedTimestamp;
    String rematchId;

    TurnBasedMatch(String matchId) {
        this.matchId = matchId;
        creationTimestamp = lastUpdatedTimestamp = System.currentTimeMillis();
    }

    TurnBasedMatch copy() {
        TurnBasedMatch m = new TurnBasedMatch(matchId);
        m.data = data == null ? null : data.clone();
        m.status = status;
        m.pendingParticipantId = pendingParticipantId;
        m.participantIds.addAll(participantIds);
        m.displayNames.putAll(displayNames);
        m.localParticipantId = localParticipantId;
        m.autoMatchCriteria = autoMatchCriteria;
        m.availableAutoMatchSlots = availableAutoMatchSlots;
        m.lastUpdatedTimestamp = lastUpdatedTimestamp;
        m.rematchId = rematchId;
        return m;
    }

    public String getMatchId() {
        return matchId;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        if (status >= MATCH_STATUS_COMPLETE) return MATCH_TURN_STATUS_COMPLETE;
        // Never gives MATCH_TURN_STATUS_INVITED, which the real match can report; a match that is
        // not complete reads only as my turn or their turn.
        return localParticipantId.equals(pendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
    }

    public ArrayList<String> getParticipantIds() {
        return participantIds;
    }

    public String getParticipantId(String playerId) {
        return Games.CURRENT_PLAYER_ID.equals(playerId) ? localParticipantId : null;
    }

    public Participant getParticipant(String participantId) {
        // Every participant is reported as joined, with a null name for unknown ids; the real
        // status can also be invited, declined or left.
        return new Participant(displayNames.get(participantId), Participant.STATUS_JOINED);
    }

    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public boolean canRematch() {
        return status >= MATCH_STATUS_COMPLETE && rematchId == null;
    }

    public String getRematchId() {
        return rematchId;
    }
}
