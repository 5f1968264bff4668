/*
 * Starts the game screen from the single-player, multiplayer and level menus and checks the board
 * and players it shows. It also holds the helpers the other test classes share. start builds
 * MainActivity from an intent through its whole startup and runs the main-looper tasks it posted.
 * randomGame builds the intent for a random map, assertBoardOwnedBy checks who owns the
 * territories, and find searches a view tree. The static controller is replaced by each start, so
 * a test that pauses or destroys a game screen through it must do so before starting the next one.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ivan.batalov.dice_wars.menu.LevelMenu;
import ivan.batalov.dice_wars.menu.MultiplayerMenuActivity;
import ivan.batalov.dice_wars.menu.SingleMenuActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameScreenTest {
    /**
     * Prefix for every intent extra key, and also for the level-progress preferences file name.
     */
    static final String EXTRA = "ivan.batalov.dice_wars.";

    /** The last started game screen's lifecycle, to leave it as a person does. */
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        // Setting the class lets tests pass a bare new Intent(); intents taken from a menu get the
        // same target.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, post-create, resume and visible, as a launched activity
        // would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * One flag per seat, so the array length is the seat count; a true flag marks a human seat.
     * For example, (true, false, false) gives a human at seat 0 and two computers. The other
     * extras are the same fixed values for every random game.
     */
    static Intent randomGame(boolean... seats) {
        return new Intent().putExtra(EXTRA + "players", seats).putExtra(EXTRA + "fairness", false)
                .putExtra(EXTRA + "land_size", 0).putExtra(EXTRA + "terr_size", 0).putExtra(EXTRA + "min_die_score", 1);
    }

    /**
     * Each owner must be -1 or a seat index below players, and every seat must own at least one
     * territory. For example, with players 3 and owners {0, 2, -1}, the check fails because seat 1
     * owns nothing.
     */
    static void assertBoardOwnedBy(MainActivity activity, int players) {
        assertNotNull(activity.layout.getHexLayout());
        SparseArray<Territory> terrs = activity.game.getListOfTerritories();
        boolean[] owns = new boolean[players];
        for (int i = 0; i < terrs.size(); i++) {
            int owner = terrs.valueAt(i).getOwner();
            assertTrue(owner >= -1 && owner < players);
            if (owner >= 0) owns[owner] = true;
        }
        for (boolean o : owns) assertTrue(o);
    }

    @Test
    public void singlePlayerMenuStartShowsBoardOfChosenPlayers() {
        SingleMenuActivity menu = Robolectric.buildActivity(SingleMenuActivity.class).setup().get();
        // Starts the game with the menu's default choices: three seats with the human at seat 2.
        menu.onStartGameClick(null);
        MainActivity activity = start(shadowOf(menu).getNextStartedActivity());
        assertBoardOwnedBy(activity, 3);
        assertEquals(MainActivity.GAME_MODE_SINGLE, activity.getGameMode());
        assertEquals(Player.HUMAN, activity.game.getListOfPlayers().get(2).getPlayerType());
        assertEquals(Player.AI, activity.game.getListOfPlayers().get(0).getPlayerType());
    }

    @Test
    public void multiplayerMenuStartShowsBoardOfChosenPlayers() {
        MultiplayerMenuActivity menu = Robolectric.buildActivity(MultiplayerMenuActivity.class).setup().get();
        menu.onStartGameClick(null);
        MainActivity activity = start(shadowOf(menu).getNextStartedActivity());
        assertBoardOwnedBy(activity, 4);
        assertEquals(MainActivity.GAME_MODE_HOT_SEAT, activity.getGameMode());
        assertEquals(Player.HUMAN, activity.game.getListOfPlayers().get(3).getPlayerType());
        // The hot-seat screen is built without power-up buttons.
        assertEquals(null, activity.layout.getPowerUpButtons());
    }

    @Test
    public void levelMenuPlayShowsLevelBoard() {
        LevelMenu menu = Robolectric.buildActivity(LevelMenu.class).setup().get();
        ListAdapter adapter = ((GridView) find(menu.getWindow().getDecorView(), GridView.class)).getAdapter();
        // The grid cell at adapter position 1 holds a view tagged 1; clicking it starts that
        // level.
        adapter.getView(1, null, null).findViewWithTag(1).performClick();
        MainActivity activity = start(shadowOf(menu).getNextStartedActivity());
        assertBoardOwnedBy(activity, 2);
        assertEquals(MainActivity.GAME_MODE_LEVEL, activity.getGameMode());
    }

    /**
     * Depth-first search in child order. It returns the root itself if it matches, otherwise the
     * first matching descendant, and null when there is none.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
