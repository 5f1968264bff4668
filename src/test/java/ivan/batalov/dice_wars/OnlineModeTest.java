package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class OnlineModeTest {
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
        assertEquals(Player.HUMAN, activity.game.getListOfPlayers().get(0).getPlayerType());
        assertEquals(Player.HUMAN_OPPONENT, activity.game.getListOfPlayers().get(1).getPlayerType());
        String matchId = activity.onlineGame.getMatchID();

        int moves = activity.game.getMatchDataObject().getMoveHistory().size();
        Play.humanTurn(activity);
        assertTrue(activity.game.getMatchDataObject().getMoveHistory().size() > moves + 1);
        assertTrue(activity.isFinishing());

        final TurnBasedMatch[] theirTurn = new TurnBasedMatch[1];
        Games.TurnBasedMultiplayer.loadMatchesByStatus(activity.client, new int[]{TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN})
                .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                        for (TurnBasedMatch m : result.getMatches().getTheirTurnMatches()) if (m.getMatchId().equals(matchId)) theirTurn[0] = m;
                    }
                });
        MainActivity menu = startOnline(shadowOf(activity).getNextStartedActivity());
        assertNotNull(theirTurn[0]);
        ListView list = menu.findViewById(R.id.online_multiplayer_active_game_list);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView mapName = list.getAdapter().getView(i, null, list).findViewById(R.id.online_match_map_name);
            listed |= "Medium generated map".contentEquals(mapName.getText());
        }
        assertTrue(listed);
    }
}
