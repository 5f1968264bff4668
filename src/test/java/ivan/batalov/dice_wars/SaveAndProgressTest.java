/*
 * Covers pausing, quitting and resuming saved games, settings applied on resume, replays, and
 * unlocking levels and seats by winning. Before each test, preferences pick difficulty "0", a
 * fixed animation speed and land quality, and switch off the first-run difficulty dialog; the last
 * test clears them to bring that dialog back. Quitting goes through the pause dialog and then
 * finishes the screen's lifecycle. Resuming taps "Resume game" on the main menu and builds a new
 * game screen from the intent the menu starts.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ivan.batalov.dice_wars.menu.DialogPauseFragment;
import ivan.batalov.dice_wars.menu.LevelMenu;
import ivan.batalov.dice_wars.menu.MainMenuActivity;
import ivan.batalov.dice_wars.menu.MainMenuTest;
import ivan.batalov.dice_wars.menu.SettingsActivity;
import ivan.batalov.dice_wars.menu.SingleMenuActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SaveAndProgressTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void easyAndFast() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("game_difficulty", "0").putString("animation_speed", "150").putString("land_quality", "0")
                .putBoolean("show_game_difficulty_selection_dialog", false).commit();
    }

    @Test
    public void pauseThenResumeContinuesTheSameTurn() {
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        // Back opens the pause dialog and blocks touches on the board.
        activity.onBackPressed();
        Play.idle(0);
        assertTrue(activity.dialog instanceof DialogPauseFragment);
        assertTrue(activity.layout.getHexLayout().isBlockTouches());
        // The dialog's layer covers End Turn: a tap there ends no turn.
        View endTurn = activity.layout.getEndTurn();
        int[] at = new int[2];
        endTurn.getLocationInWindow(at);
        // The tap goes to the window's root view at End Turn's centre, in window coordinates, so
        // it meets whatever covers the button.
        Play.tapAt(activity.getWindow().getDecorView(), at[0] + endTurn.getWidth() / 2f, at[1] + endTurn.getHeight() / 2f);
        assertEquals(0, activity.game.getActivePlayerNumber());
        Play.click(activity, R.id.pause_resume);
        // Resume closes the dialog and unblocks the board, and the turn is unchanged.
        assertNull(activity.dialog);
        assertFalse(activity.layout.getHexLayout().isBlockTouches());
        assertEquals(0, activity.game.getActivePlayerNumber());
    }

    @Test
    public void quitThenResumeGameShowsTheSameBoardAndPlayer() throws Exception {
        MainActivity activity = GameScreenTest.start(new Intent().putExtra(GameScreenTest.EXTRA + "level", 1));
        Play.tapTerritory(activity, 0);
        // The 0 -> 3 attack makes the saved owners differ from level 1's start.
        Play.tapTerritory(activity, 3);
        // clone keeps a snapshot that later changes to the match data cannot alter.
        int[] owners = activity.game.getMatchDataObject().getTerrOwners().clone();
        quitFromThePauseDialog(activity);
        MainActivity resumed = resumeFromTheMainMenu();
        assertArrayEquals(owners, resumed.game.getMatchDataObject().getTerrOwners());
        assertEquals(activity.game.getActivePlayerNumber(), resumed.game.getActivePlayerNumber());
        assertEquals(MainActivity.GAME_MODE_LEVEL, resumed.getGameMode());
    }

    private static void quitFromThePauseDialog(MainActivity activity) {
        activity.onBackPressed();
        Play.idle(0);
        Play.click(activity, R.id.pause_quit);
        assertTrue(activity.isFinishing());
        // finish() only marks the activity; driving pause, stop and destroy runs the rest of its
        // lifecycle, as leaving the screen would.
        GameScreenTest.controller.pause().stop().destroy();
    }

    private static MainActivity resumeFromTheMainMenu() throws Exception {
        MainMenuActivity menu = MainMenuTest.startMenu();
        MainMenuTest.tapButton(menu, "Resume game");
        return GameScreenTest.start(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void diceStoredAtTheEndOfARoundAreKeptByResume() throws Exception {
        MainActivity activity = GameScreenTest.start(new Intent().putExtra(GameScreenTest.EXTRA + "level", 1));
        // Level 1 is unfair: the computer's turn ends the round. The human's two full
        // territories store the one die of their reinforcement.
        Play.click(activity, R.id.end_turn_button);
        while (activity.aiTurn) Play.idle(500);
        assertEquals(1, activity.game.getListOfPlayers().get(0).getDiceStored());
        quitFromThePauseDialog(activity);
        // The stored die survives quitting and resuming.
        assertEquals(1, resumeFromTheMainMenu().game.getListOfPlayers().get(0).getDiceStored());
    }

    /** The info bar takes its text on its own drawing thread. */
    private static void assertInfoShows(MainActivity activity, String text) throws InterruptedException {
        // Polls up to 50 times at 20 ms, about one second, for the text to arrive.
        for (int i = 0; i < 50 && !text.equals(activity.layout.getInfoView().getUrgentText()); i++) Thread.sleep(20);
        assertEquals(text, activity.layout.getInfoView().getUrgentText());
    }

    @Test
    public void resumedHotSeatGameNamesItsPlayersBySeat() throws Exception {
        // Humans sit at seats 0 and 2, so after seat 0 ends its turn the computer at seat 1 plays.
        // The turn then reaches seat 2, shown as "Player 3".
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, true));
        quitFromThePauseDialog(activity);
        MainActivity resumed = resumeFromTheMainMenu();
        assertInfoShows(resumed, "Player 1's turn");
        Play.click(resumed, R.id.end_turn_button);
        while (resumed.aiTurn && !resumed.matchOver) Play.idle(500);
        assertInfoShows(resumed, "Player 3's turn");
    }

    private static Bitmap picture(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void diceStyleChosenInThePauseSettingsShowsOnResume() {
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        HexagonalLayout board = activity.layout.getHexLayout();
        Bitmap stacks = picture(board);
        activity.onBackPressed();
        Play.idle(0);
        Play.click(activity, R.id.pause_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Stopped as when the settings screen covers it; the dice style changes while it is
        // stopped and takes effect on restart.
        GameScreenTest.controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dice_visualization", "2").commit();
        GameScreenTest.controller.restart().resume();
        Play.click(activity, R.id.pause_resume);
        assertFalse(stacks.sameAs(picture(board)));
    }

    @Test
    public void replayDealsANewMapAndDropsTheSave() {
        MainActivity activity = GameScreenTest.start(GameScreenTest.randomGame(true, false, false));
        activity.onReplayClick(null);
        // Replay deletes the save file before starting a new game.
        assertFalse(Arrays.asList(context.fileList()).contains(MainActivity.SAVE_FILE));
        MainActivity replay = GameScreenTest.start(shadowOf(activity).getNextStartedActivity());
        // Fails only if both the map matrix and the owners match the previous game.
        assertFalse(Arrays.deepEquals(activity.game.getMatrix(), replay.game.getMatrix())
                && Arrays.equals(activity.game.getMatchDataObject().getTerrOwners(), replay.game.getMatchDataObject().getTerrOwners()));
    }

    @Test
    public void winningLevelOneMarksItPassedAndOpensLevelTwo() {
        ActivityController<LevelMenu> levelMenu = Robolectric.buildActivity(LevelMenu.class).setup();
        GridView levels = (GridView) GameScreenTest.find(levelMenu.get().getWindow().getDecorView(), GridView.class);
        // Level 2 starts out locked.
        assertFalse(levels.getAdapter().getView(2, null, levels).findViewWithTag(2).isEnabled());
        levels.getAdapter().getView(1, null, levels).findViewWithTag(1).performClick();
        MainActivity activity = GameScreenTest.start(shadowOf(levelMenu.get()).getNextStartedActivity());
        // Pausing the level menu lets its resume below refresh the grid.
        levelMenu.pause();
        // In easy mode an attack with more dice always wins: 0 -> 3 -> 4 -> 5 and 2 -> 1 take all.
        int[][] attacks = {{0, 3}, {3, 4}, {4, 5}, {2, 1}};
        for (int[] attack : attacks) {
            Play.tapTerritory(activity, attack[0]);
            Play.tapTerritory(activity, attack[1]);
        }
        // The four attacks capture every enemy territory, so the human wins.
        assertTrue(Play.message(activity).contains("You Won"));
        assertTrue(Play.message(activity).contains("New levels are unlocked!"));
        // A won game leaves no save file.
        assertFalse(Arrays.asList(context.fileList()).contains(MainActivity.SAVE_FILE));
        levelMenu.resume();
        levels = (GridView) GameScreenTest.find(levelMenu.get().getWindow().getDecorView(), GridView.class);
        assertTrue(levels.getAdapter().getView(2, null, levels).findViewWithTag(2).isEnabled());
        // The win is stored as "1_level_passed" in the level-progress preferences.
        assertTrue(context.getSharedPreferences(GameScreenTest.EXTRA + "levels_user_progress", 0).getBoolean("1_level_passed", false));
    }

    @Test
    public void winningFromTheLastSeatOfAnUnfairGameOpensTheNextSeat() throws InterruptedException {
        SingleMenuActivity menu = Robolectric.buildActivity(SingleMenuActivity.class).setup().get();
        menu.onStartGameClick(null);
        Intent start = shadowOf(menu).getNextStartedActivity();
        // The menu's default is three seats with the human in the last one.
        assertArrayEquals(new boolean[]{false, false, true}, start.getBooleanArrayExtra(GameScreenTest.EXTRA + "players"));
        MainActivity activity = GameScreenTest.start(start);
        Play.playToTheEnd(activity);
        // Replays up to 8 more games until one is won; a game that is never won fails the
        // assertion after the loop.
        for (int game = 0; game < 8 && !Play.message(activity).contains("Won"); game++) {
            activity.onReplayClick(null);
            activity = GameScreenTest.start(shadowOf(activity).getNextStartedActivity());
            Play.playToTheEnd(activity);
        }
        assertTrue(Play.message(activity).contains("New levels are unlocked!"));
        SingleMenuActivity again = Robolectric.buildActivity(SingleMenuActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.your_position_2).isEnabled());
        // After the win, position 2 is enabled and position 1 is still locked.
        assertFalse(again.findViewById(R.id.your_position_1).isEnabled());
    }

    @Test
    public void lowDifficultyChosenInTheFirstRunDialogSticks() {
        // Clearing every preference brings back the first-run difficulty dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        MainMenuTest.startMenu();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Play.idle(0);
        // The positive button stores difficulty "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("game_difficulty", ""));
    }
}
