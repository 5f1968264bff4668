/*
 * Stand-in for the Play Games client's entry points. This device's player is signed in, and
 * turn-based matches live in memory in this process (see TurnBasedMultiplayer).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.HashSet;
import java.util.Set;

public final class Games {
    public static final Object API = new Object();
    public static final Object SCOPE_GAMES = new Object();
    /** The result extra of the opponent picker: the chosen players' ids. */
    public static final String EXTRA_PLAYER_IDS = "players";
    public static final PlayersApi Players = new PlayersApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer TurnBasedMultiplayer =
            new com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer();

    /** The signed-in player of this device. */
    public static final String CURRENT_PLAYER_ID = "player_local";

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            // A fixed id, whatever the client; the real call returns the signed-in player's id.
            return CURRENT_PLAYER_ID;
        }
    }

    public static class AchievementsApi {
        public final Set<String> unlocked = new HashSet<>();

        public void unlock(GoogleApiClient client, String achievementId) {
            // Only records the id in memory, unlike the real call, which reports the unlock to
            // Play Games.
            unlocked.add(achievementId);
        }
    }

    public static class InvitationsApi {
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            TurnBasedMultiplayer.invitationListeners.add(listener);
        }
    }

    public static class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setShowConnectingPopup(boolean show) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }
}
