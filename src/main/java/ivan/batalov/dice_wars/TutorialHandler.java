/*
 * Runs a step-by-step tutorial over the main screen, showing one TutorialMessageView at a time on
 * top of the root layout. Each step's text comes from a string array resource, and each step may
 * also have a point to highlight, a highlight outline, and a flag saying whether the click must
 * land on that spot; all three are stored in sparse arrays keyed by step number. start() shows
 * step 1, and every accepted click goes through the shared onClickListener. That listener forwards
 * the click to the screen's own saved listener, swaps in the next step's view, and fills in the
 * step targets from the laid-out views when step 2 begins. After the last message it hands the
 * saved listeners back to their buttons and drops its references.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TutorialHandler {
    /**
     * One-based step counter; it is both the sparse-array key and, minus one, the index into
     * messages.
     */
    int currentStep = 1;
    String[] messages;
    HexagonalLayout hexLayout;
    Context activity;
    MainActivityLayout rl;
    TutorialMessageView view;

    /**
     * Targets are keyed by step number, and a step with no entry simply gets no highlight. Only
     * getLayoutInfo fills these arrays, so they stay empty for step 1.
     */
    SparseArray<Coordinate> listOfTargetCoordinates;
    SparseArray<Path> listOfTargetPaths;
    /**
     * A step with no flag is treated as false by getStepView, so any click advances that step.
     */
    SparseArray<Boolean> clickLocationRequired;
    /**
     * Keyed by view id, and used both to forward clicks during the tutorial and to restore the
     * listeners at the end; the constructor replaces this initial empty map with the caller's.
     */
    SparseArray<View.OnClickListener> oldClickListeners = new SparseArray<>();
    /**
     * Created on first use and shared by every step view.
     */
    RelativeLayout.LayoutParams lp;

    public TutorialHandler(MainActivityLayout rl, Context activity, SparseArray<View.OnClickListener> oldClickListeners){
        this.rl = rl;
        this.activity = activity;
        // The length of this array sets the number of tutorial steps.
        messages = activity.getResources().getStringArray(R.array.tutorial_messages);
        listOfTargetCoordinates = new SparseArray<>();
        listOfTargetPaths = new SparseArray<>();
        clickLocationRequired = new SparseArray<>();
        this.oldClickListeners = oldClickListeners;
    }

    public void start(){
        // The step view is sized from rl's current width and height, which are 0 if rl has not
        // been laid out yet.
        rl.addView(getStepView(currentStep));
    }

    private TutorialMessageView getStepView(int step){
        // Steps are one-based, so step 1 shows messages[0].
        view = new TutorialMessageView(activity,
                new Coordinate(rl.getWidth(), rl.getHeight()), messages[step-1]);

        // Set target to highlight
        Coordinate tmpTarget = listOfTargetCoordinates.get(step);
        if(tmpTarget != null){
            view.setTarget(tmpTarget);
        }
        // Set target path to highlight
        Path tmpTargetPath = listOfTargetPaths.get(step);
        if(tmpTargetPath != null){
            view.setTargetPath(tmpTargetPath);
        }

        // Check if the target location require a touch at that location
        Boolean tmpRequiresClickAtCoordinates = clickLocationRequired.get(step);
        if(tmpRequiresClickAtCoordinates != null){
            view.setClickLocationMatters(tmpRequiresClickAtCoordinates);
        } else {
            view.setClickLocationMatters(false);
        }

        // Every step view sends its clicks to the same listener, which is what moves the tutorial
        // forward.
        view.setOnClickListener(onClickListener);

        // The parameters are built once and reused, because each step view fills rl in the same
        // way.
        if(lp == null){
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        view.setLayoutParams(lp);
        // Return the view to add at the current step of the tutorial
        return view;
    }

    // Advances the tutorial by one step on each accepted click, restoring the original listeners at the end
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View targetView) {
            // During step 1 only the message view has this listener, because getLayoutInfo has not
            // yet attached it to the buttons.
            if(currentStep == 1){
                Button powerUpsButton = rl.findViewById(R.id.power_ups_button);
                int[] location = new int[2];
                // Only update if power_ups_button has already been drawn
                if(powerUpsButton == null) return;
                powerUpsButton.getLocationInWindow(location);
                // An x of 0 or less is taken to mean the button has not been positioned yet, so
                // the click is ignored and the tutorial stays on step 1. This keeps getLayoutInfo
                // from measuring views before layout.
                if(location[0] <= 0) return;
            }
            View.OnClickListener tmp;
            // Runs the clicked view's original action so a tutorial click still takes effect in
            // the game; clicks on the message view only do this if its id has a saved entry.
            tmp = oldClickListeners.get(targetView.getId());
            if(tmp != null) {
                tmp.onClick(targetView);
            }
                // Remove tutorial step from screen
            if (view != null) {
                rl.removeView(view);
                view.clearMemory();
                view = null;
            }

            currentStep++;
            // Targets must be collected before getStepView(2) runs, because that call reads the
            // arrays for step 2.
            if (currentStep == 2) {
                getLayoutInfo();
            }
            if (currentStep <= messages.length) {
                rl.addView(getStepView(currentStep));
            } else {
                // Past the last message, zoom is unblocked again and each saved listener goes back
                // to the view with its id; ids with no view in rl are skipped.
                hexLayout.blockZoom(false);
                for (int i = 0; i < oldClickListeners.size(); i++) {
                    int buttonKey = oldClickListeners.keyAt(i);
                    View.OnClickListener listener = oldClickListeners.get(buttonKey);
                    View button = rl.findViewById(buttonKey);
                    if(button != null)
                        button.setOnClickListener(listener);
                }
                // This has to come after the restore loop, because clearMemory empties
                // oldClickListeners.
                clearMemory();
            }
        }
    };

    /**
     * Measures the on-screen views and records each step's target relative to rl's window
     * position. For example, with rl at window (0,100) and a 200x80 button at (300,500), the
     * relative corner is (300,400) and its centre is (400,440). This method also points several
     * controls at the tutorial listener so that clicking them moves to the next step.
     */
    private void getLayoutInfo(){
        int[] originLoc = new int[2];
        rl.getLocationInWindow(originLoc);

        int[] tmpLoc = new int[2];
        View tmpView;

        tmpView = rl.findViewById(R.id.agree_to_play_button);
        // The agree button now advances the tutorial, and its saved listener, if any, is still
        // called through oldClickListeners.
        tmpView.setOnClickListener(onClickListener);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        int w = tmpView.getWidth(), h = tmpView.getHeight();
        Coordinate tmpCoordinate = new Coordinate(tmpLoc[0]+w/2, tmpLoc[1]+h/2);
        listOfTargetCoordinates.put(2, tmpCoordinate);

        Path tmpPath = new Path();
        tmpPath.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CCW);
        listOfTargetPaths.put(2, tmpPath);
        clickLocationRequired.put(2, true);

        // Player count
        tmpView = rl.findViewById(R.id.player1);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = tmpView.getWidth(); h = tmpView.getHeight();
        // For step 3 the point is the bottom centre of player1, and there is no outline or
        // required click spot.
        tmpCoordinate = new Coordinate(tmpLoc[0] + w/2, tmpLoc[1]+h);
        listOfTargetCoordinates.put(3, tmpCoordinate);
        clickLocationRequired.put(3, false);

        // Step 6 repeats step 3's measurement of player1 and gets a new Coordinate with the same
        // value.
        tmpView = rl.findViewById(R.id.player1);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = tmpView.getWidth(); h = tmpView.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0] + w/2, tmpLoc[1]+h);
        listOfTargetCoordinates.put(6, tmpCoordinate);
        clickLocationRequired.put(6, false);

        hexLayout = rl.findViewById(R.id.hex_layout);

        // Zoom stays blocked until the final click, and the outlines below are built from each
        // territory's unscaled path.
        hexLayout.blockZoom(true);
        hexLayout.setOnClickListener(onClickListener);

        // Territory outlines are in the hex layout's own coordinates, so they are shifted by
        // hexLoc into rl's coordinates.
        Territory territory = hexLayout.getListOfTerritories().get(8);
        Path tmp = new Path();
        tmp.addPath(territory.getUnscaledPath());
        // Offset of the hexagonal layout relative to the root layout
        int[] hexLoc = new int[2];
        hexLayout.getLocationInWindow(hexLoc);
        hexLoc[0] -= originLoc[0];
        hexLoc[1] -= originLoc[1];
        tmp.offset(hexLoc[0], hexLoc[1]);
        listOfTargetPaths.put(7, tmp);
        // The target point is the territory's first dice centre, cut to int and shifted by the
        // same hexLoc offset as its outline.
        tmpCoordinate = new Coordinate((int)territory.getDiceCenter1().x, (int)territory.getDiceCenter1().y);
        tmpCoordinate.x += hexLoc[0]; tmpCoordinate.y += hexLoc[1];

        listOfTargetCoordinates.put(7, tmpCoordinate);

        clickLocationRequired.put(7, true);

        territory = hexLayout.getListOfTerritories().get(4);
        tmp = new Path();
        tmp.addPath(territory.getUnscaledPath());
        tmp.offset(hexLoc[0], hexLoc[1]);
        listOfTargetPaths.put(8, tmp);
        tmpCoordinate = new Coordinate((int)territory.getDiceCenter1().x, (int)territory.getDiceCenter1().y);
        tmpCoordinate.x += hexLoc[0]; tmpCoordinate.y += hexLoc[1];
        listOfTargetCoordinates.put(8, tmpCoordinate);
        clickLocationRequired.put(8, true);

        // Dice values in combat section
        tmpView = rl.findViewById(R.id.attacking_dice);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = tmpView.getWidth(); h = tmpView.getHeight();
        // For steps 9 and 10 the point is the middle of the view's right edge, and the outline is
        // the view's bounds.
        tmpCoordinate = new Coordinate(tmpLoc[0] + w, tmpLoc[1]+h/2);
        listOfTargetCoordinates.put(9, tmpCoordinate);

        tmp = new Path();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CCW);
        listOfTargetPaths.put(9, tmp);
        clickLocationRequired.put(9, false);

        tmpView = rl.findViewById(R.id.attacked_dice);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = tmpView.getWidth(); h = tmpView.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0] + w, tmpLoc[1]+h/2);
        listOfTargetCoordinates.put(10, tmpCoordinate);

        tmp = new Path();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CCW);
        listOfTargetPaths.put(10, tmp);
        clickLocationRequired.put(10, false);

        // Player scores in combat section
        tmpView = rl.findViewById(R.id.attacking_score);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        // The width is doubled, so a 60-px-wide score view gives a 120-px rectangle starting at
        // its left edge, with the target at that rectangle's top-right corner.
        w = tmpView.getWidth()*2; h = tmpView.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0] + w, tmpLoc[1]);
        listOfTargetCoordinates.put(11, tmpCoordinate);

        tmp = new Path();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        listOfTargetPaths.put(11, tmp);
        clickLocationRequired.put(11, false);

        territory = hexLayout.getListOfTerritories().get(8);
        tmpCoordinate = new Coordinate((int)territory.getDiceCenter1().x, (int)territory.getDiceCenter1().y);
        tmpCoordinate.x += hexLoc[0];
        tmpCoordinate.y += hexLoc[1];
        listOfTargetCoordinates.put(12, tmpCoordinate);
        // Step 12 outlines territories 8 and 4 together in one path, while its point is territory
        // 8's dice centre.
        tmp = new Path();
        tmp.addPath(territory.getUnscaledPath());
        territory = hexLayout.getListOfTerritories().get(4);
        tmp.addPath(territory.getUnscaledPath());
        tmp.offset(hexLoc[0], hexLoc[1]);
        listOfTargetPaths.put(12, tmp);
        clickLocationRequired.put(12, false);

        territory = hexLayout.getListOfTerritories().get(9);
        tmp = new Path();
        tmp.addPath(territory.getUnscaledPath());
        tmp.offset(hexLoc[0], hexLoc[1]);
        listOfTargetPaths.put(14, tmp);
        tmpCoordinate = new Coordinate((int)territory.getDiceCenter1().x, (int)territory.getDiceCenter1().y);
        tmpCoordinate.x += hexLoc[0]; tmpCoordinate.y += hexLoc[1];
        listOfTargetCoordinates.put(14, tmpCoordinate);
        clickLocationRequired.put(14, true);

        // Steps 14 and 15 each require a click on one territory, numbers 9 and 1 of the territory
        // list.
        territory = hexLayout.getListOfTerritories().get(1);
        tmp = new Path();
        tmp.addPath(territory.getUnscaledPath());
        tmp.offset(hexLoc[0], hexLoc[1]);
        listOfTargetPaths.put(15, tmp);
        tmpCoordinate = new Coordinate((int)territory.getDiceCenter1().x, (int)territory.getDiceCenter1().y);
        tmpCoordinate.x += hexLoc[0]; tmpCoordinate.y += hexLoc[1];
        listOfTargetCoordinates.put(15, tmpCoordinate);
        clickLocationRequired.put(15, true);

        // Player count
        tmpView = rl.findViewById(R.id.player1);
        tmpView.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = tmpView.getWidth(); h = tmpView.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0] + w/2, tmpLoc[1]+h);
        listOfTargetCoordinates.put(19, tmpCoordinate);
        tmp = new Path();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        listOfTargetPaths.put(19, tmp);
        clickLocationRequired.put(19, false);
        // Steps 19 and 20 share the same Coordinate and Path objects, so a change to one affects
        // both.
        listOfTargetCoordinates.put(20, tmpCoordinate);
        listOfTargetPaths.put(20, tmp);
        clickLocationRequired.put(20, false);

        Button button = rl.findViewById(R.id.game_type_button);
        button.setOnClickListener(onClickListener);
        button.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = button.getWidth(); h = button.getHeight();
        // For the game type and power ups buttons, the target point is the button's top-left
        // corner rather than its centre.
        tmpCoordinate = new Coordinate(tmpLoc[0], tmpLoc[1]);
        listOfTargetCoordinates.put(23, tmpCoordinate);
        tmp = new Path();
        tmp.addRect(tmpCoordinate.x, tmpCoordinate.y, tmpCoordinate.x+w, tmpCoordinate.y+h, Path.Direction.CW);
        listOfTargetPaths.put(23, tmp);
        clickLocationRequired.put(23, true);

        button = rl.findViewById(R.id.power_ups_button);
        button.setOnClickListener(onClickListener);
        button.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = button.getWidth(); h = button.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0], tmpLoc[1]);
        listOfTargetCoordinates.put(26, tmpCoordinate);
        tmp = new Path();
        tmp.addRect(tmpCoordinate.x, tmpCoordinate.y, tmpCoordinate.x+w, tmpCoordinate.y+h, Path.Direction.CW);
        listOfTargetPaths.put(26, tmp);
        clickLocationRequired.put(26, true);

        button = rl.findViewById(R.id.buy_add_one_die);
        button.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = button.getWidth(); h = button.getHeight();
        tmpCoordinate = new Coordinate(tmpLoc[0]+w/2, tmpLoc[1]+h/2);
        listOfTargetCoordinates.put(30, tmpCoordinate);
        // Step 30's outline holds four rectangles in one path, one for each buy button. Its point
        // stays at the centre of buy_add_one_die, and the click may land anywhere.
        tmp = new Path();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        Button buyProtectButton = rl.findViewById(R.id.buy_protect_power_up_button);
        buyProtectButton.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = buyProtectButton.getWidth(); h = buyProtectButton.getHeight();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        Button buyAddDiceButton = rl.findViewById(R.id.buy_add_dice_button);
        buyAddDiceButton.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = buyAddDiceButton.getWidth(); h = buyAddDiceButton.getHeight();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        Button buyPowerUpsButton = rl.findViewById(R.id.buy_power_ups_button);
        buyPowerUpsButton.getLocationInWindow(tmpLoc);
        tmpLoc[0] -= originLoc[0];
        tmpLoc[1] -= originLoc[1];
        w = buyPowerUpsButton.getWidth(); h = buyPowerUpsButton.getHeight();
        tmp.addRect(tmpLoc[0], tmpLoc[1], tmpLoc[0]+w, tmpLoc[1]+h, Path.Direction.CW);
        listOfTargetPaths.put(30, tmp);
        clickLocationRequired.put(30, false);

        // Same target as the power ups button step
        listOfTargetCoordinates.put(31, listOfTargetCoordinates.get(26));
        listOfTargetPaths.put(31, listOfTargetPaths.get(26));
        clickLocationRequired.put(31, true);

        button = rl.findViewById(R.id.end_turn_button);
        button.setOnClickListener(onClickListener);
        // The end turn button is measured into its own array; it leaves tmpLoc untouched.
        int[] endTurnLoc = new int[2];
        button.getLocationInWindow(endTurnLoc);
        endTurnLoc[0] -= originLoc[0];
        endTurnLoc[1] -= originLoc[1];
        w = button.getWidth(); h = button.getHeight();
        tmpCoordinate = new Coordinate(endTurnLoc[0]+w/2, endTurnLoc[1]+h/2);
        listOfTargetCoordinates.put(32, tmpCoordinate);
        tmp = new Path();
        tmp.addRect(endTurnLoc[0], endTurnLoc[1], endTurnLoc[0]+w, endTurnLoc[1]+h, Path.Direction.CCW);
        listOfTargetPaths.put(32, tmp);
        clickLocationRequired.put(32, true);
    }

    /**
     * Drops every reference so the tutorial's views, context and paths can be collected;
     * afterwards the handler can no longer run.
     */
    public void clearMemory(){
        activity = null;
        clickLocationRequired.clear(); clickLocationRequired = null;
        hexLayout = null;
        listOfTargetCoordinates.clear(); listOfTargetCoordinates = null;
        listOfTargetPaths.clear(); listOfTargetPaths = null;
        lp = null;
        messages = null;
        // This empties the same map object the constructor received, so a caller still holding it
        // sees it empty.
        oldClickListeners.clear(); oldClickListeners = null;
        // The listener field becomes null, but views that were given the listener earlier still
        // hold their own reference to it until their listeners are replaced.
        onClickListener = null;
        rl = null;
        view = null;
    }
}
