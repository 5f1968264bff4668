/*
 * Exercises online turn-based play through Games.TurnBasedMultiplayer. The "game_mode" extra 345
 * opens the game screen on the online menu. The first test starts a quick match, plays a human
 * turn that hands the match over, finds it in the active list, and then checks that loads fail
 * quietly once the client is disconnected. The second repeats turns until the match is won, then
 * finds it among completed games and rematches. The third checks that NotificationService runs
 * only while the online screen is paused, posts a turn notification that reopens the list, and
 * leaves no thread behind when destroyed.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import ivan.batalov.dice_wars.menu.DialogWinLoseFragment;
import ivan.batalov.dice_wars.online_multiplayer.ActiveOnlineGameListAdapter;
import ivan.batalov.dice_wars.online_multiplayer.NotificationService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class OnlineModeTest {
    /**
     * Runs 100 ms of main-looper time after startup, so results posted by online calls are
     * delivered before the test reads the screen.
     */
    private static MainActivity startOnline(Intent intent) {
        MainActivity activity = GameScreenTest.start(intent);
        Play.idle(100);
        return activity;
    }

    @Test
    public void quickMatchIsPlayedAndHandedOn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("land_quality", "0").commit();
        MainActivity activity = startOnline(new Intent().putExtra(GameScreenTest.EXTRA + "game_mode", 345));
        assertEquals(345, activity.getGameMode());
        ((Spinner) activity.findViewById(R.id.online_multiplayer_map_spinner)).setSelection(2);
        Play.click(activity, R.id.online_multiplayer_quick_game_button);
        Play.idle(100);
        assertNotNull(activity.layout.getHexLayout());
        // Seat 0 is this device's player and seat 1 is the opponent.
        assertEquals(Player.HUMAN, activity.game.getListOfPlayers().get(0).getPlayerType());
        assertEquals(Player.HUMAN_OPPONENT, activity.game.getListOfPlayers().get(1).getPlayerType());
        String matchId = activity.onlineGame.getMatchID();

        int moves = activity.game.getMatchDataObject().getMoveHistory().size();
        Play.humanTurn(activity);
        // At least two moves were recorded during the turn, so it attacked at least once before
        // ending.
        assertTrue(activity.game.getMatchDataObject().getMoveHistory().size() > moves + 1);
        // Ending the turn hands the match on and closes this game screen.
        assertTrue(activity.isFinishing());

        // A one-element array lets the anonymous callback store the match it finds.
        final TurnBasedMatch[] theirTurn = new TurnBasedMatch[1];
        Games.TurnBasedMultiplayer.loadMatchesByStatus(activity.client, new int[]{TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN})
                .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                        // Only matches waiting on the other seat are loaded, so a hit means this
                        // match is now the opponent's turn.
                        for (TurnBasedMatch m : result.getMatches().getTheirTurnMatches()) if (m.getMatchId().equals(matchId)) theirTurn[0] = m;
                    }
                });
        // theirTurn is checked only after the next screen has started and idled, giving the load
        // callback time to run.
        MainActivity menu = startOnline(shadowOf(activity).getNextStartedActivity());
        assertNotNull(theirTurn[0]);
        ListView list = menu.findViewById(R.id.online_multiplayer_active_game_list);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView mapName = list.getAdapter().getView(i, null, list).findViewById(R.id.online_match_map_name);
            // contentEquals compares with the CharSequence that getText returns; any row with that
            // map name counts.
            listed |= "Medium generated map".contentEquals(mapName.getText());
        }
        assertTrue(listed);

        // With the connection lost, loads fail: the list keeps its rows, opens no match and
        // leaves no spinner.
        menu.client.disconnect();
        // Pausing and resuming the screen last started makes it load its matches again, now with
        // no connection.
        GameScreenTest.controller.pause().resume();
        Play.idle(100);
        ActiveOnlineGameListAdapter adapter = (ActiveOnlineGameListAdapter) list.getAdapter();
        assertFalse(adapter.getProgressDialog().isShowing());
        // Taps the action button of the first row, which the failed load left in place.
        adapter.getView(0, null, list).findViewById(R.id.online_match_action_button).performClick();
        Play.idle(100);
        assertFalse(adapter.getProgressDialog().isShowing());
        // No match was opened, so the screen holds no game.
        assertNull(menu.game);
    }

    @Test
    public void quickMatchWonByTapsIsCompletedAndRematched() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("land_quality", "0").commit();
        MainActivity activity = startOnline(new Intent().putExtra(GameScreenTest.EXTRA + "game_mode", 345));
        ((Spinner) activity.findViewById(R.id.online_multiplayer_map_spinner)).setSelection(4);
        Play.click(activity, R.id.online_multiplayer_quick_game_button);
        Play.idle(100);
        String matchId = activity.onlineGame.getMatchID();
        // Capped at 200 rounds, so a match that is never won ends the loop and fails the assertion
        // after it.
        for (int round = 0; round < 200 && !(activity.dialog instanceof DialogWinLoseFragment); round++) {
            Play.humanTurn(activity);
            // The turn ended without leaving the screen, which the loop takes as the match being
            // over.
            if (!activity.isFinishing()) break;
            // Nobody takes the auto-matched seat: its turn comes straight back to this player.
            Games.TurnBasedMultiplayer.takeTurn(activity.client, matchId, activity.game.getCurrentGameData(), activity.onlineGame.thisParticipantId());
            // The "match_id" extra makes the reopened screen load this match instead of the menu.
            activity = startOnline(shadowOf(activity).getNextStartedActivity().putExtra(GameScreenTest.EXTRA + "match_id", matchId));
        }
        assertTrue(Play.message(activity).startsWith("You Won"));
        // Going back from the result dialog starts the online list screen.
        Play.click(activity, R.id.win_lose_dialog_go_back);
        MainActivity list = startOnline(shadowOf(activity).getNextStartedActivity());
        Play.click(list, R.id.online_multiplayer_load_completed_games_radio_button);
        ListView matches = list.findViewById(R.id.online_multiplayer_active_game_list);
        // The completed filter shows exactly this one match.
        assertEquals(1, matches.getAdapter().getCount());
        View completed = matches.getAdapter().getView(0, null, matches);
        assertEquals("You won", ((TextView) completed.findViewById(R.id.online_match_status)).getText().toString());
        Button rematch = completed.findViewById(R.id.online_match_action_button);
        assertEquals("Rematch", rematch.getText().toString());
        rematch.performClick();
        Play.idle(100);
        assertNotNull(list.layout.getHexLayout());
        // A rematch is a new match with its own ID, with two players as before.
        assertNotEquals(matchId, list.onlineGame.getMatchID());
        assertEquals(2, list.game.getListOfPlayers().size());
    }

    @Test
    public void awayFromTheOnlineScreenTheServiceTellsOfTurns() throws InterruptedException {
        MainActivity activity = startOnline(new Intent().putExtra(GameScreenTest.EXTRA + "game_mode", 345));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Pausing the online screen starts NotificationService.
        GameScreenTest.controller.pause();
        Intent started = app.getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        GameScreenTest.controller.resume();
        // Resuming stops it again.
        assertEquals(NotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        Play.click(activity, R.id.online_multiplayer_quick_game_button);
        Play.idle(100);

        // The listener count before the service starts, so registration can be detected as growth.
        int listeners = Games.TurnBasedMultiplayer.invitationListeners.size();
        // Start commands 1 and 2 use the same intent, which shows what a repeated start does.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        service.startCommand(0, 2);
        // Polls up to 100 times at 20 ms until the service has added a listener.
        for (int i = 0; i < 100 && Games.TurnBasedMultiplayer.invitationListeners.size() == listeners; i++) Thread.sleep(20);
        // The match's turn comes to this player, as when the other seat has moved.
        Games.TurnBasedMultiplayer.takeTurn(activity.client, activity.onlineGame.getMatchID(), activity.game.getCurrentGameData(),
                activity.onlineGame.thisParticipantId());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("It's your turn in an online match!", shadowOf(notification).getContentText());
        // The notification names a channel that exists with the manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The last saved intent of the content PendingIntent is the one a tap launches.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        MainActivity list = startOnline(tapped[tapped.length - 1]);
        assertNotNull(list.findViewById(R.id.online_multiplayer_active_game_list));
        // A second start added no reminder loop, and stopping ends the one there is.
        service.destroy();
        // Starts at 1 so the loop runs. Each pass counts live threads named "Main service thread"
        // and waits up to about one second for none to remain.
        int reminderLoops = 1;
        for (int i = 0; i < 50 && reminderLoops > 0; i++) {
            Thread.sleep(20);
            reminderLoops = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Main service thread")) reminderLoops++;
        }
        assertEquals(0, reminderLoops);
    }
}
