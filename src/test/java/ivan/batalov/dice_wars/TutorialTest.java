/*
 * Plays the level-0 tutorial from its first message to its last. For each step it checks the
 * handler's counter and shown text against the tutorial_messages array. It then performs the
 * action that step waits for: a button, a tap on a target territory through the overlay, or a
 * click on the message. Afterwards the board must zoom again, the computers must finish their turn
 * and a human turn must add moves.
 */
package ivan.batalov.dice_wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class TutorialTest {

    /** A tap on a territory through the tutorial's overlay, which lets it through only on the target. */
    private static void tapThroughOverlay(MainActivity activity, int terr) {
        // The dice centre is relative to the board, so the board's left and top are added to get a
        // point in the activity layout.
        HexagonalLayout board = activity.layout.getHexLayout();
        PointF center = board.getListOfTerritories().get(terr).getDiceCenter1();
        Play.tapAt(activity.layout, board.getLeft() + center.x + 1, board.getTop() + center.y);
    }

    /** Puts a second finger on the board, as a pinch starts. */
    private static void secondFingerDown(HexagonalLayout board) {
        // Pointers 0 and 1 sit at (100,100) and (200,150); no up events are sent, so both fingers
        // stay down afterwards.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100; coords[0].y = 100; coords[1].x = 200; coords[1].y = 150;
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 is shifted into the action, so the event reports the second pointer
        // going down with a pointer count of 2.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void walkingThroughEveryStepEndsInANormalGame() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("land_quality", "0").putString("animation_speed", "150").commit();
        MainActivity activity = GameScreenTest.start(new Intent().putExtra(GameScreenTest.EXTRA + "level", 0));
        TutorialHandler tutorial = activity.tutorialHandler;
        assertNotNull(tutorial);
        String[] messages = activity.getResources().getStringArray(R.array.tutorial_messages);
        SparseArray<Territory> terrs = activity.game.getListOfTerritories();
        // Steps count from 1, so step n shows messages[n - 1].
        for (int step = 1; step <= messages.length; step++) {
            assertEquals(step, tutorial.currentStep);
            assertEquals(messages[step - 1], tutorial.view.getMessage());
            // Each listed step waits for a particular action; every other step advances by a click
            // on the message view, followed by Play.idle(0).
            switch (step) {
                case 2: Play.click(activity, R.id.agree_to_play_button); break;
                case 7: tapThroughOverlay(activity, 8); break;
                case 8: tapThroughOverlay(activity, 4); break;
                case 14: tapThroughOverlay(activity, 9); break;
                case 15: tapThroughOverlay(activity, 1); break;
                case 23: Play.click(activity, R.id.game_type_button); break;
                case 26: case 31: Play.click(activity, R.id.power_ups_button); break;
                case 32: Play.click(activity, R.id.end_turn_button); break;
                default: tutorial.view.performClick(); Play.idle(0);
            }
            // Step 3's action is done by now, and a pinch must still leave the board out of zoom
            // mode.
            if (step == 3) {
                secondFingerDown(activity.layout.getHexLayout());
                assertNotEquals(HexagonalLayout.ZOOM, activity.layout.getHexLayout().getMode());
            }
            // After the tap on territory 4, player 0 owns it.
            if (step == 8) assertEquals(0, terrs.get(4).getOwner());
            // After the taps on 9 and 1, territory 1 still belongs to another player and territory
            // 9 holds one die.
            if (step == 15) {
                assertNotEquals(0, terrs.get(1).getOwner());
                assertEquals(1, terrs.get(9).getNumberOfDices());
            }
        }
        // Once the tutorial is over, its agree button is gone, and the same pinch now sets zoom
        // mode.
        assertNull(activity.findViewById(R.id.agree_to_play_button));
        secondFingerDown(activity.layout.getHexLayout());
        assertEquals(HexagonalLayout.ZOOM, activity.layout.getHexLayout().getMode());
        Play.tapAt(activity.layout.getHexLayout(), 5, 5);
        // End Turn handed the game to the computers; back on the human's turn, the board plays.
        while (activity.aiTurn && !activity.matchOver) Play.idle(500);
        // The match must still be running, and one human turn must lengthen the move history.
        assertFalse(activity.matchOver);
        int moves = activity.game.getMatchDataObject().getMoveHistory().size();
        Play.humanTurn(activity);
        assertTrue(activity.game.getMatchDataObject().getMoveHistory().size() > moves);
    }
}
