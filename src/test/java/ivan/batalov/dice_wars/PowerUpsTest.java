/*
 * Checks the in-game power-ups against stored counts. Before each test, the "owned_power_ups"
 * preferences are seeded with 0 add-dice, 2 protect and 2 add-one-die uses. A single-player random
 * game is then started with the human at seat 0, and the power-ups panel is opened. Each test uses
 * a power-up by button and tap, then checks both the game state and whether the stored count and
 * its button label went down.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ivan.batalov.dice_wars.menu.DialogBuyPowerUps;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PowerUpsTest {
    final Context context = RuntimeEnvironment.getApplication();
    SharedPreferences counts;
    MainActivity activity;

    @Before
    public void singleGameWithPowerUps() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("land_quality", "0").commit();
        // Mode 0 is Context.MODE_PRIVATE.
        counts = context.getSharedPreferences("ivan.batalov.dice_wars.owned_power_ups", 0);
        // Committed before the activity starts, so the screen shows these counts.
        counts.edit().putInt("add_dice_power_ups_left", 0).putInt("protect_territory_power_ups_left", 2)
                .putInt("add_one_die_power_ups_left", 2).commit();
        activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        Play.click(activity, R.id.power_ups_button);
    }

    /** A territory of the player to move that the power-up may take, and an enemy's. */
    private int territory(boolean own, boolean roomForADie) {
        SparseArray<Territory> terrs = activity.game.getListOfTerritories();
        for (int i = 0; i < terrs.size(); i++) {
            Territory t = terrs.valueAt(i);
            // Own means seat 0. With roomForADie, the territory must have fewer dice than land
            // hexes: 3 hexes and 2 dice qualifies, while 3 hexes and 3 dice does not. The first
            // match in key order is returned.
            if ((t.getOwner() == 0) == own && (!roomForADie || t.getNumberOfDices() < t.getTerrLand().size())) return terrs.keyAt(i);
        }
        // Failing to find a territory fails the test instead of returning a bad index.
        throw new AssertionError("no territory");
    }

    private String countText(int id) {
        // The buy button of a power-up shows how many uses remain.
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addOneDieGoesOnAnOwnTerritoryOnly() {
        int own = territory(true, true), foreign = territory(false, false);
        int dice = activity.game.getListOfTerritories().get(own).getNumberOfDices();
        Play.click(activity, R.id.add_one_die_button);
        // A tap on an enemy territory uses nothing, so the count stays at 2.
        Play.tapTerritory(activity, foreign);
        assertEquals(2, counts.getInt("add_one_die_power_ups_left", -1));
        Play.tapTerritory(activity, own);
        assertEquals(dice + 1, activity.game.getListOfTerritories().get(own).getNumberOfDices());
        // The match data's per-territory dice array, indexed by territory number, is updated too.
        assertEquals(dice + 1, activity.game.getMatchDataObject().getTerrDice()[own]);
        assertEquals(1, counts.getInt("add_one_die_power_ups_left", -1));
        assertEquals("1", countText(R.id.buy_add_one_die));
    }

    @Test
    public void protectedTerritoryCannotBeAttackedByATap() {
        int own = territory(true, false);
        Play.click(activity, R.id.protect_power_up_button);
        Play.tapTerritory(activity, own);
        assertEquals(1, counts.getInt("protect_territory_power_ups_left", -1));
        assertTrue(activity.game.getMatchDataObject().getProtectedTerrs().contains(own));
        // As the owner of a neighbour with dice to attack, the protected territory is refused.
        HexagonalLayout board = activity.layout.getHexLayout();
        SparseArray<Territory> terrs = activity.game.getListOfTerritories();
        for (int n : terrs.get(own).getListOfNeighbors()) {
            // Only enemy neighbours (owner above 0) with at least two dice can try an attack.
            if (terrs.get(n).getOwner() > 0 && terrs.get(n).getNumberOfDices() > 1) {
                // Makes the board treat that enemy as the player to move, so its taps select
                // attackers.
                board.setActivePlayerNumber(terrs.get(n).getOwner());
                Play.tapTerritory(activity, n);
                Play.tapTerritory(activity, own);
                // The protected territory is never chosen as a target.
                assertEquals(-1, board.getAttackedTerrNumber());
            }
        }
    }

    @Test
    public void addDiceNowKeepsTheTurnAndUsedUpDoesNothing() {
        // With no add-dice uses left, the press records no move.
        Play.click(activity, R.id.add_dice_button);
        assertEquals(0, activity.game.getMatchDataObject().getMoveHistory().size());
        counts.edit().putInt("add_dice_power_ups_left", 1).commit();
        // A fresh game screen reads the new count of 1.
        activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        Play.click(activity, R.id.power_ups_button);
        Play.click(activity, R.id.add_dice_button);
        assertEquals(0, counts.getInt("add_dice_power_ups_left", -1));
        assertEquals(1, activity.game.getMatchDataObject().getMoveHistory().size());
        // Adding dice records one move, and player 0 keeps the turn.
        assertEquals(0, activity.game.getActivePlayerNumber());
    }

    @Test
    public void buyingIsRefusedAndChangesNoCount() throws InterruptedException {
        Play.click(activity, R.id.buy_power_ups_button);
        assertTrue(activity.dialog instanceof DialogBuyPowerUps);
        // Asks to buy a protect power-up.
        Play.click(activity, R.id.buy_power_ups_dialog_buy_protect_terr);
        // Polls up to 50 times at 20 ms, idling the main looper each time, until a toast appears.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            Play.idle(0);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to request"));
        // The refused purchase leaves both the stored count and the label at 2.
        assertEquals(2, counts.getInt("protect_territory_power_ups_left", -1));
        assertEquals("2", countText(R.id.buy_protect_power_up_button));
    }
}
