/*
 * Stand-in for the Play Games client's turn-based multiplayer API. There is no server here:
 * the matches of this device's player live in memory in this process.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps matches, invitations and listeners in fields of this instance and hands back copies
 * wrapped in PendingResult, where the real API sends each call through the client to the Play
 * Games service.
 */
public class TurnBasedMultiplayer {
    public interface LoadMatchesResult {
        Status getStatus();

        LoadMatchesResponse getMatches();
    }

    public interface LoadMatchResult {
        Status getStatus();

        TurnBasedMatch getMatch();
    }

    public interface UpdateMatchResult {
        TurnBasedMatch getMatch();
    }

    public interface InitiateMatchResult {
        TurnBasedMatch getMatch();
    }

    final LinkedHashMap<String, TurnBasedMatch> matches = new LinkedHashMap<>();
    final Set<String> dismissed = new HashSet<>();
    final List<Invitation> invitations = new ArrayList<>();
    final List<OnTurnBasedMatchUpdateReceivedListener> matchListeners = new ArrayList<>();
    public final List<OnInvitationReceivedListener> invitationListeners = new ArrayList<>();

    /**
     * A new match of this device's player, who moves first, with the invited players joined and
     * the given number of open seats for auto-matching.
     */
    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, List<String> invitedPlayerIds, int autoMatchPlayers) {
        // Ids are built here from the count of stored matches, where the real service assigns
        // them.
        TurnBasedMatch m = new TurnBasedMatch("match_" + (matches.size() + 1));
        m.localParticipantId = "p_1";
        m.participantIds.add(m.localParticipantId);
        m.displayNames.put(m.localParticipantId, "You");
        for (String playerId : invitedPlayerIds) {
            String participantId = "p_" + (m.participantIds.size() + 1);
            m.participantIds.add(participantId);
            m.displayNames.put(participantId, playerId);
        }
        if (autoMatchPlayers > 0) {
            m.autoMatchCriteria = new Bundle();
            m.autoMatchCriteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, autoMatchPlayers);
        }
        m.availableAutoMatchSlots = autoMatchPlayers;
        m.status = autoMatchPlayers > 0 ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
        m.pendingParticipantId = m.localParticipantId;
        matches.put(m.matchId, m);
        return initiated(m);
    }

    /** Invitations here are to matches of this process, under the match's id. */
    public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
        declineInvitation(client, invitationId);
        return initiated(matches.get(invitationId));
    }

    /** A new match with the same participants and open seats, the rematch of a finished one. */
    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        TurnBasedMatch old = matches.get(matchId);
        TurnBasedMatch m = new TurnBasedMatch("match_" + (matches.size() + 1));
        m.localParticipantId = old.localParticipantId;
        m.participantIds.addAll(old.participantIds);
        m.displayNames.putAll(old.displayNames);
        m.autoMatchCriteria = old.autoMatchCriteria;
        m.availableAutoMatchSlots = old.availableAutoMatchSlots;
        m.status = m.availableAutoMatchSlots > 0 ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
        m.pendingParticipantId = m.localParticipantId;
        old.rematchId = m.matchId;
        matches.put(m.matchId, m);
        return initiated(m);
    }

    private PendingResult<InitiateMatchResult> initiated(TurnBasedMatch m) {
        final TurnBasedMatch snapshot = m.copy();
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult() {
            @Override
            public TurnBasedMatch getMatch() {
                return snapshot;
            }
        });
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers)
                .putExtra("allow_automatch", allowAutomatch);
    }

    public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] turnStatuses) {
        final List<Invitation> invited = new ArrayList<>();
        final List<List<TurnBasedMatch>> buckets = new ArrayList<>();
        for (int i = 0; i < 4; i++) buckets.add(new ArrayList<TurnBasedMatch>());
        Set<Integer> wanted = new HashSet<>();
        for (int s : turnStatuses) wanted.add(s);
        if (wanted.contains(TurnBasedMatch.MATCH_TURN_STATUS_INVITED)) invited.addAll(invitations);
        for (TurnBasedMatch m : matches.values()) {
            if (!dismissed.contains(m.matchId) && wanted.contains(m.getTurnStatus())) {
                buckets.get(m.getTurnStatus()).add(m.copy());
            }
        }
        final LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(invited),
                new TurnBasedMatchBuffer(buckets.get(1)), new TurnBasedMatchBuffer(buckets.get(2)),
                new TurnBasedMatchBuffer(buckets.get(3)));
        // Success here follows only isConnected, while the real call reports the service's answer.
        final Status status = new Status(client.isConnected());
        return new PendingResult<LoadMatchesResult>(new LoadMatchesResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public LoadMatchesResponse getMatches() {
                return status.isSuccess() ? response : null;
            }
        });
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        final TurnBasedMatch match = matches.get(matchId).copy();
        final Status status = new Status(client.isConnected());
        return new PendingResult<LoadMatchResult>(new LoadMatchResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public TurnBasedMatch getMatch() {
                return status.isSuccess() ? match : null;
            }
        });
    }

    /** A null pending participant hands the turn to the next player to join by auto-matching. */
    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data, String pendingParticipantId) {
        TurnBasedMatch m = matches.get(matchId);
        // No size limit is checked here, while the real service caps match data at
        // getMaxMatchDataSize bytes.
        m.data = data.clone();
        m.pendingParticipantId = pendingParticipantId;
        m.status = pendingParticipantId == null ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
        m.lastUpdatedTimestamp = System.currentTimeMillis();
        final TurnBasedMatch snapshot = m.copy();
        if (snapshot.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
            for (OnTurnBasedMatchUpdateReceivedListener l : matchListeners) l.onTurnBasedMatchReceived(snapshot);
        }
        return updated(snapshot);
    }

    /** The match is over: its final data is kept, no one is to move, and it counts as complete. */
    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] data) {
        TurnBasedMatch m = matches.get(matchId);
        m.data = data.clone();
        m.pendingParticipantId = null;
        m.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
        m.lastUpdatedTimestamp = System.currentTimeMillis();
        return updated(m.copy());
    }

    private PendingResult<UpdateMatchResult> updated(final TurnBasedMatch snapshot) {
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult() {
            @Override
            public TurnBasedMatch getMatch() {
                return snapshot;
            }
        });
    }

    /**
     * Returns nothing here, while the real cancelMatch returns a PendingResult.
     */
    public void cancelMatch(GoogleApiClient client, String matchId) {
        TurnBasedMatch m = matches.get(matchId);
        m.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
        m.lastUpdatedTimestamp = System.currentTimeMillis();
    }

    public void dismissMatch(GoogleApiClient client, String matchId) {
        dismissed.add(matchId);
    }

    public void declineInvitation(GoogleApiClient client, String invitationId) {
        for (int i = invitations.size() - 1; i >= 0; i--) {
            if (invitations.get(i).getInvitationId().equals(invitationId)) invitations.remove(i);
        }
    }

    /**
     * Adds to a list, so every registered listener is called, while the real method replaces any
     * previously set listener.
     */
    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        matchListeners.add(listener);
    }
}
