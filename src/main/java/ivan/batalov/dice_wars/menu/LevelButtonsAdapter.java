/*
 * Shows the game's levels as list rows, each with a number, the level's code text, a fair or
 * unfair label and a Play button. The constructor reads saved progress once and gives every level
 * a status of passed, unlocked or locked. getView builds or reuses a row, fills it from that
 * level's typed-array resource and colors it by status. It also tags the button with the position,
 * so a tap starts MainActivity for that level. Statuses never change after construction, so new
 * progress shows only through a new adapter.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

public class LevelButtonsAdapter extends BaseAdapter {

    public static int LEVEL_LOCKED = 0;
    public static int LEVEL_UNLOCKED = 1;
    public static int LEVEL_PASSED = 2;

    /**
     * Static and not final: every constructor call overwrites it with the saved preference value,
     * which defaults to 2.
     */
    public static int UNPASSED_LEVELS_OPEN = 2;

    // per-level status constants: locked, unlocked, passed
    int[] levelStatuses;

    Activity context;

    private int textSize;

    /**
     * Passed flags are read per index in order, and only unpassed levels use up the open budget.
     * For example, with 5 levels, limit 2 and levels 0 and 2 passed, the result is passed,
     * unlocked, passed, unlocked, locked.
     */
    public LevelButtonsAdapter(Activity context) {
        this.context = context;
        this.textSize = 30;
        SharedPreferences progressPreferences = context.getSharedPreferences(
                "ivan.batalov.dice_wars.levels_user_progress", Context.MODE_PRIVATE);
        // get the number of levels in resources
        TypedArray levels = context.getResources().obtainTypedArray(R.array.level_resources);
        // Only the length is needed here, so the array is recycled at once.
        final int count = levels.length();
        levels.recycle();
        // get the unpassed levels open preference value
        UNPASSED_LEVELS_OPEN = progressPreferences.getInt("unpassed_levels_open", 2);
        // initialize statuses array and the level counter
        levelStatuses = new int[count];
        // Counts the unpassed levels opened so far; passed levels do not add to it. A saved limit
        // of 0 leaves every unpassed level locked.
        int levelUnlocked = 0;
        // cycle through all levels
        for (int i = 0; i < count; i++) {
            // if passed, then set status to passed
            if (progressPreferences.getBoolean(i + "_level_passed", false)) {
                levelStatuses[i] = LEVEL_PASSED;
            // if not, unlock it while the limit of open unpassed levels isn't reached
            } else if (levelUnlocked < UNPASSED_LEVELS_OPEN) {
                levelUnlocked += 1;
                levelStatuses[i] = LEVEL_UNLOCKED;
            } else {
                levelStatuses[i] = LEVEL_LOCKED;
            }
        }
    }

    @Override
    public int getCount() {
        // Reads the same resource array as the constructor, so the count matches the length of
        // levelStatuses.
        TypedArray levels = context.getResources().obtainTypedArray(R.array.level_resources);
        final int count = levels.length();
        levels.recycle();
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects; the button tag holds the position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // INITIALIZE THE TEXT VIEWS WITH LEVEL INFORMATION
        TextView number;
        TextView code;
        TextView outcome;
        Button btn;

        // A new row is a vertical layout that holds a horizontal row and then a 1-pixel separator.
        // The horizontal row holds number, code, outcome and button in that order. The reuse
        // branch below finds the views by these child indexes, so the order must not change.
        if (convertView == null) {

            LinearLayout itemView = new LinearLayout(context);
            itemView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            ));

            number = new TextView(context);
            number.setTextAppearance(context, R.style.text_appearance_large);
            number.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            numberParams.weight = 1f;
            number.setLayoutParams(numberParams);

            code = new TextView(context);
            code.setTextAppearance(context, R.style.text_appearance_large);
            code.setPadding(5, 5, 5, 5);
            code.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Extra width is split by weight, so the code column gets 100 of 103 parts and the
            // other three cells stay near their content width.
            codeParams.weight = 100f;
            codeParams.gravity = Gravity.CENTER;
            code.setLayoutParams(codeParams);

            outcome = new TextView(context);
            outcome.setTextAppearance(context, R.style.text_appearance_large);
            outcome.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams outcomeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            outcomeParams.weight = 1f;
            outcome.setLayoutParams(outcomeParams);

            // initialize a button to play the level
            btn = new Button(context);
            btn.setBackgroundResource(R.drawable.custom_button_drawable);
            btn.setPadding(5, 5, 5, 5);
            btn.setTextAppearance(context, R.style.text_appearance_large);
            btn.setText("Play");
            // Clearing the minimum sizes lets the button shrink to its text plus padding.
            btn.setMinWidth(0);
            btn.setMinHeight(0);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            buttonParams.weight = 1f;
            btn.setLayoutParams(buttonParams);

            itemView.addView(number);
            itemView.addView(code);
            itemView.addView(outcome);
            itemView.addView(btn);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            ));

            linearLayout.addView(itemView);

            // create a view to visually separate levels
            View separator = new View(context);
            separator.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 1
            ));
            separator.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
            separator.setPadding(0, 0, 0, 0);
            linearLayout.addView(separator);

            convertView = linearLayout;
        } else {
            // get the views from the convertView
            LinearLayout linearLayout = (LinearLayout) convertView;
            // Child 0 is the horizontal row and child 1 is the separator.
            LinearLayout subLayout = (LinearLayout) linearLayout.getChildAt(0);
            number = (TextView) subLayout.getChildAt(0);
            code = (TextView) subLayout.getChildAt(1);
            outcome = (TextView) subLayout.getChildAt(2);
            btn = (Button) subLayout.getChildAt(3);
            // re-enable the recycled button
            btn.setEnabled(true);
        }

        // SET LEVEL INFORMATION

        // open the list of level resources
        TypedArray levels = context.getResources().obtainTypedArray(R.array.level_resources);
        // open level resources to get level details
        TypedArray level = context.getResources().obtainTypedArray(levels.getResourceId(position, 0));

        // set the level number and code
        if (position < 10) {
            // Pads to two digits and counts from zero: position 7 shows "Level 07:", position 12
            // shows "Level 12:", and the first level shows "Level 00:".
            number.setText("Level 0" + position + ":");
        } else {
            number.setText("Level " + position + ":");
        }
        // Index 5 of the level's array is its code text. Index 4 holds the fairness flag, where
        // only the value 1 counts as fair.
        code.setText(level.getString(5));

        final String outcomeString;

        // set whether the game is fair or not
        if (level.getInt(4, 0) == 1) {
            // The two leading spaces make this 11 characters long, the same length as "unfair
            // game".
            outcomeString = "  fair game";
        } else {
            outcomeString = "unfair game";
        }
        outcome.setText(outcomeString);
        // Both typed arrays must be recycled once read; all values are already copied into the
        // text views.
        level.recycle();
        levels.recycle();

        // set the text color
        // decide the color and clickability
        int color = 0;
        // A position beyond the statuses array is shown gray with its button disabled.
        if (levelStatuses.length > position) {
            if (levelStatuses[position] == LEVEL_PASSED) {
                color = context.getResources().getColor(R.color.green_4);
                // Each branch sets the enabled state explicitly, because a reused row may still
                // carry the state of the level it showed before.
                btn.setEnabled(true);
            } else if (levelStatuses[position] == LEVEL_LOCKED) {
                color = context.getResources().getColor(R.color.gray_disabled);
                btn.setEnabled(false);
            } else if (levelStatuses[position] == LEVEL_UNLOCKED) {
                color = context.getResources().getColor(R.color.dark_gray);
                btn.setEnabled(true);
            }
            number.setTextColor(color);
            code.setTextColor(color);
            outcome.setTextColor(color);
            btn.setTextColor(color);
        } else {
            // set all to gray
            color = context.getResources().getColor(R.color.gray_disabled);
            number.setTextColor(color);
            code.setTextColor(color);
            outcome.setTextColor(color);
            btn.setEnabled(false);
            btn.setTextColor(color);
        }

        // SET UP THE LEVEL BUTTON

        // add the values to the button
        btn.setTag(position);
        // set the click listener to the button
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof Button) {
                    // The tag is reset on every getView, so a reused button starts the level its
                    // row shows now.
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        Integer level = (Integer) tag;
                        // start the game activity
                        Intent intent = new Intent(context, MainActivity.class);
                        // The zero-based row position is passed as the level number.
                        intent.putExtra("ivan.batalov.dice_wars.level", level);
                        System.out.println("Level loading: " + level);
                        context.startActivity(intent);
                    }
                }
            }
        });

        return convertView;
    }


    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

}
