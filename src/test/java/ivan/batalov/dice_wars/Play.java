package ivan.batalov.dice_wars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import ivan.batalov.dice_wars.menu.DialogWinLoseFragment;

/** Plays the game screen as a person would: taps on territories and buttons. */
public class Play {
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    static void tapTerritory(MainActivity activity, int terr) {
        HexagonalLayout board = activity.layout.getHexLayout();
        Territory territory = board.getListOfTerritories().get(terr);
        // A hit exactly on a hex centre does not count, as with a finger it never happens.
        tapAt(board, territory.getDiceCenter1().x + 1, territory.getDiceCenter1().y);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** One human turn: own territories attack neighbours with no more dice, then End Turn. */
    static void humanTurn(MainActivity activity) {
        SparseArray<Territory> terrs = activity.game.getListOfTerritories();
        int me = activity.game.getActivePlayerNumber();
        boolean attacked = true;
        while (attacked && !activity.matchOver) {
            attacked = false;
            for (int i = 0; i < terrs.size() && !attacked; i++) {
                Territory a = terrs.valueAt(i);
                if (a.getOwner() != me || a.getNumberOfDices() < 2) continue;
                for (int n : a.getListOfNeighbors()) {
                    Territory d = terrs.get(n);
                    if (d.getOwner() != me && d.getNumberOfDices() <= a.getNumberOfDices()
                            && !activity.game.getProtectedTerritories().contains(n)) {
                        tapTerritory(activity, terrs.keyAt(i));
                        tapTerritory(activity, n);
                        attacked = true;
                        break;
                    }
                }
            }
        }
        if (!activity.matchOver) click(activity, R.id.end_turn_button);
    }

    /** Plays every human turn until the win/lose dialog shows; computers move on their own. */
    static DialogWinLoseFragment playToTheEnd(MainActivity activity) {
        for (int round = 0; round < 400 && !activity.matchOver; round++) {
            while (activity.aiTurn && !activity.matchOver) idle(500);
            if (!activity.matchOver) humanTurn(activity);
        }
        idle(0);
        return (DialogWinLoseFragment) activity.dialog;
    }

    /** Waits for the statistics thread of the win/lose dialog to fill its rows. */
    static ViewGroup statsRows(MainActivity activity) throws InterruptedException {
        ViewGroup rows = activity.findViewById(R.id.win_lose_dialog_stats_linear_layout);
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle(0);
        }
        return rows;
    }

    static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.you_won_lost_message)).getText().toString();
    }
}
