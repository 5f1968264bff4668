/*
 * Builds the level selection screen in code. It stacks a hex-pattern background, a centered title
 * and a grid of level rows placed below the title. The adapter is made in onCreate and made again
 * in onResume, so each time the screen returns to the front it shows the statuses saved in
 * preferences.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ivan.batalov.dice_wars.R;
import ivan.batalov.dice_wars.TutorialMessageView;

public class LevelMenu extends Activity {

    RelativeLayout rl;

    GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize objects in the activity window
        rl = new RelativeLayout(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add the background view
        MenuBackgroundView backView = new MenuBackgroundView(this);
        // Added first and filling the parent, so the title and grid draw on top of it.
        backView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        rl.addView(backView);

        TextView title = new TextView(this);
        // The generated id lets the grid be placed below the title by id.
        title.setId(TutorialMessageView.generateViewId1());
        title.setTextSize(30);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(getResources().getColor(R.color.dark_gray));
        title.setText("Choose a level");
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title.setLayoutParams(titleParams);

        // add the title view
        rl.addView(title);

        // initialize the main grid view for level buttons
        grid = new GridView(this);
        // The adapter reads saved progress when it is made; onResume makes it anew.
        LevelButtonsAdapter adapter = new LevelButtonsAdapter(this);
        // onResume always follows onCreate, so on first display this adapter is replaced right
        // away by a second one.
        grid.setAdapter(adapter);
        grid.setGravity(Gravity.CENTER);
        grid.setPadding(5, 5, 5, 5);
        grid.setHorizontalSpacing(5);
        grid.setVerticalSpacing(5);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        gridParams.addRule(RelativeLayout.BELOW, title.getId());
        gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        grid.setLayoutParams(gridParams);

        rl.addView(grid);

        // Set only after every child is in place.
        setContentView(rl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A level won in a game started from here opens the next one.
        grid.setAdapter(new LevelButtonsAdapter(this));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Adds nothing beyond the default behavior.
        super.onWindowFocusChanged(hasFocus);
    }
}
