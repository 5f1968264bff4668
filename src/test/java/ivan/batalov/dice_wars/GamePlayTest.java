/*
 * Plays whole games through the game screen under Robolectric at a landscape 640x360 size. Each
 * test starts MainActivity from an intent and lets Play tap through every human turn, while
 * computer turns run as the main looper is idled. It then checks that the win/lose dialog appears
 * with a result message and filled statistics rows. The last test checks how taps are handled on
 * level 1's fixed board.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GamePlayTest {
    @Before
    public void easyAndFast() {
        // commit() writes synchronously, so the values are stored before the activity built in the
        // test reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("game_difficulty", "0").putString("animation_speed", "150").putString("land_quality", "0").commit();
    }

    /**
     * playToTheEnd returns whatever dialog the activity holds, so a null result means no dialog
     * was shown within its 400 rounds.
     */
    private static void assertPlayedToTheEnd(MainActivity activity) throws InterruptedException {
        assertNotNull(Play.playToTheEnd(activity));
        // Accepts either a message starting with "You" or one containing "won", so the check
        // passes whichever seat wins.
        assertTrue(Play.message(activity).startsWith("You") || Play.message(activity).contains("won"));
        // statsRows polls up to 100 times at 50 ms, so this fails only if the rows are still empty
        // after about five seconds.
        assertTrue(Play.statsRows(activity).getChildCount() > 0);
    }

    @Test
    public void singlePlayerGameIsPlayedToTheEnd() throws InterruptedException {
        // Three seats: a human at seat 0 and computers at seats 1 and 2.
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        assertPlayedToTheEnd(activity);
    }

    @Test
    public void hotSeatGameIsPlayedToTheEnd() throws InterruptedException {
        // Four seats with humans at seats 1 and 3.
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(false, true, false, true));
        assertPlayedToTheEnd(activity);
    }

    @Test
    public void levelOneIsPlayedToTheEnd() throws InterruptedException {
        // The "level" extra loads that level's fixed board instead of a random map.
        MainActivity activity = GameScreenTest.start(new Intent().putExtra(GameScreenTest.EXTRA + "level", 1));
        assertPlayedToTheEnd(activity);
    }

    @Test
    public void tapsTheRulesRejectChangeNothing() {
        MainActivity activity = GameScreenTest.start(new Intent().putExtra(GameScreenTest.EXTRA + "level", 1));
        HexagonalLayout board = activity.layout.getHexLayout();
        // Level 1: the human holds 0 and 2 with four dice; 5 is an enemy's but no neighbour of 0.
        Play.tapTerritory(activity, 0);
        // A first tap on an own territory with more than one die selects it as the attacker.
        assertEquals(0, board.getAttackingTerrNumber());
        Play.tapTerritory(activity, 5);
        assertEquals(-1, board.getAttackedTerrNumber());
        assertEquals(1, activity.game.getListOfTerritories().get(5).getOwner());
        assertEquals(0, activity.game.getMatchDataObject().getMoveHistory().size());
        // A tap off the map drops the attacker, so a tap on its neighbour then attacks nothing.
        Play.tapTerritory(activity, 0);
        // Board coordinates (1, 1) lie outside every territory.
        Play.tapAt(board, 1, 1);
        assertEquals(-1, board.getAttackingTerrNumber());
        Play.tapTerritory(activity, 3);
        assertEquals(0, activity.game.getMatchDataObject().getMoveHistory().size());
        // After its attack, 0 has one die left and cannot attack again.
        Play.tapTerritory(activity, 0);
        Play.tapTerritory(activity, 3);
        // The attack 0 -> 3 was made, and the attacker kept a single die.
        assertEquals(1, activity.game.getListOfTerritories().get(0).getNumberOfDices());
        Play.tapTerritory(activity, 0);
        assertEquals(-1, board.getAttackingTerrNumber());
    }
}
