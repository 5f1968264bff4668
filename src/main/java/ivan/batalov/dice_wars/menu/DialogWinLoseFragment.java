/*
 * Shows the end-of-match dialog: a won/lost header, two buttons, and a table of per-player match
 * statistics drawn as rows of Tile views. addStats stores the match record and starts a background
 * thread that computes the stats with MyDiceUtilities.getMatchStats and formats them as strings.
 * That thread then blocks on the fragment's monitor until onCreateView has found the stats layout
 * and notified it. It then posts addStatViews to the UI thread, which builds the rows and hides
 * the progress view shown in the meantime. The view id of each built tile is kept per player, so
 * updatePlayerPic can swap a player's icon afterwards. When the host is a MainActivity in online
 * mode, the buttons are rebound to its rematch and replay actions.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.MyDiceUtilities;
import ivan.batalov.dice_wars.R;
import ivan.batalov.dice_wars.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public class DialogWinLoseFragment extends Fragment implements View.OnClickListener {
    /**
     * Also marks whether the view is built: onCreateView inflates and wires views only while this
     * is null, so a later call returns the same view tree with any stat rows already added.
     */
    RelativeLayout topLayout = null;
    LinearLayout linearLayout;
    Button playAgain;
    Button goBack;
    TextView statsTitle;
    LinearLayout statsLinearLayout;
    /**
     * Read into the header text view when onCreateView first builds it.
     */
    String message = "You Won/Lost. Who knows...";
    TextView textView = null;

    /**
     * Picks the header color in onCreateView; only setMessage(boolean) sets it.
     */
    boolean win = false;
    int playerCount;
    int[] playerColors;
    Bitmap[] playerIcons;
    String[] winsVsTotal;
    String[] defensesVsTotal;
    String[] diceGained;
    String[] diceLost;
    String[] offenseRisks;
    String[] defenseRisks;
    String[] averageDieScores;
    String[] offenseLucks;
    String[] defenseLucks;
    String[] lucks;

    int[] initialTerrDice;
    int[] initialTerrOwners;
    ArrayList<Tile> playerTiles;
    int tileWidth;
    int tileHeight;
    int[] textColors;
    /**
     * Match record handed to getMatchStats; when it is non-null, onCreateView also knows stats are
     * pending and shows the progress view.
     */
    TreeMap<Integer, int[][]> moves;
    ArrayList<Integer> easyModePlayerNumbers;

    View progressLayout;
    MyDiceUtilities.MatchStatsObject stats;
    /**
     * Started by addStats, and a Thread can be started only once, so addStats may run at most once
     * per instance. The body reads fields declared below, such as maxTexts and minDieScore, but
     * every field initializer has run before start can be reached.
     */
    Thread statsThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Put the calculations here
            System.out.println("before calculating stats");
            stats = MyDiceUtilities.getMatchStats(moves, playerCount, initialTerrOwners,initialTerrDice, easyModePlayerNumbers, minDieScore, maxDieScore);
            System.out.println("after calculating stats");
            // Set the player colors and pictures
            playerColors = new int[playerCount];
            playerIcons = new Bitmap[playerCount];

            // Set up the string representations of stats
            winsVsTotal = new String[playerCount];
            defensesVsTotal = new String[playerCount];
            diceGained = new String[playerCount];
            diceLost = new String[playerCount];
            offenseRisks = new String[playerCount];
            defenseRisks = new String[playerCount];
            averageDieScores = new String[playerCount];
            offenseLucks = new String[playerCount];
            defenseLucks = new String[playerCount];
            lucks = new String[playerCount];

            // One id list per player, filled by getStatsView and read by updatePlayerPic; until
            // this line runs, updatePlayerPic falls back to the source tiles.
            playerTileIds = new SparseArray<>(playerCount);
            for (int i = 0; i < playerCount; i++) {
                playerTileIds.put(i, new ArrayList<Integer>(10));
            }

            for (int i = 0; i < playerTiles.size(); i++) {
                playerColors[i] = playerTiles.get(i).getFillColor();
                playerIcons[i] = playerTiles.get(i).getBitmap();

                // Get the string representations of stats
                winsVsTotal[i] = (String.valueOf(stats.wins.get(i))).concat("/").concat(String.valueOf(stats.attacksMade.get(i)));
                defensesVsTotal[i] = (String.valueOf(stats.successfulDefenses.get(i))).concat("/").concat(String.valueOf(stats.enemyAttacksTaken.get(i)));
                diceGained[i] = (String.valueOf(stats.diceGained.get(i)));
                diceLost[i] = (String.valueOf(stats.diceLost.get(i)));
                // Ratios become percentages with one decimal: 0.4567 * 1000 = 456.7, which rounds
                // to 457, and dividing by 10f gives "45.7".
                offenseRisks[i] = (String.valueOf(Math.round(stats.averageOffenseRisks.get(i) * 1000) / 10f));
                defenseRisks[i] = (String.valueOf(Math.round(stats.averageDefenseRisks.get(i) * 1000) / 10f));
                // The die score keeps two decimals instead: 3.4567 * 100 = 345.67, which rounds to
                // 346, and dividing by 100f gives "3.46".
                averageDieScores[i] = (String.valueOf(Math.round(stats.averageDieScore.get(i) * 100) / 100f));
                offenseLucks[i] = (String.valueOf(Math.round(stats.offenseLucks.get(i) * 1000) / 10f));
                defenseLucks[i] = (String.valueOf(Math.round(stats.defenseLucks.get(i) * 1000) / 10f));
                lucks[i] = (String.valueOf(Math.round(stats.averageLucks.get(i) * 1000) / 10f));

                // These are for deciding the text size
                if(winsVsTotal[i].length() > maxTexts[0].length()) maxTexts[0] = winsVsTotal[i];
                if(defensesVsTotal[i].length() > maxTexts[1].length()) maxTexts[1] = defensesVsTotal[i];
                if(diceGained[i].length() > maxTexts[2].length()) maxTexts[2] = diceGained[i];
                if(diceLost[i].length() > maxTexts[3].length()) maxTexts[3] = diceLost[i];
                if(offenseRisks[i].length() > maxTexts[4].length()) maxTexts[4] = offenseRisks[i];
                if(defenseRisks[i].length() > maxTexts[5].length()) maxTexts[5] = defenseRisks[i];
                if(averageDieScores[i].length() > maxTexts[6].length()) maxTexts[6] = averageDieScores[i];
                if(offenseLucks[i].length() > maxTexts[7].length()) maxTexts[7] = offenseLucks[i];
                if(defenseLucks[i].length() > maxTexts[8].length()) maxTexts[8] = defenseLucks[i];
                if(lucks[i].length() > maxTexts[9].length()) maxTexts[9] = lucks[i];
            }

            // If the statsLinearLayout has not been initialised then wait until it has....
            synchronized (DialogWinLoseFragment.this) {
                if (statsLinearLayout == null) {
                    try {
                        DialogWinLoseFragment.this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // We need to add the stats views on the UI thread. The view queues the work, so a
            // dialog that was left meanwhile has no activity to ask.
            statsLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread right before building; addStatViews checks it together
                    // with an empty child count, so the rows are added once.
                    statsCalculated = true;
                    addStatViews();
                }
            });
        }
    });
    /**
     * Seed strings giving each stat column's minimum text width, in the same order as the rows
     * addStatViews builds; the thread overwrites an entry whenever a formatted value is longer.
     */
    String[] maxTexts = {"0/0","0/0","00","00","0.0","0.0","0.00","00.0","00.0","-0.0"};

    /**
     * Defaults kept only until addStats overwrites both with the match's range before the thread
     * passes them to getMatchStats.
     */
    int minDieScore = 1;
    int maxDieScore = 6;
    SparseArray<ArrayList<Integer>> playerTileIds;

    private boolean statsCalculated = false;

    public DialogWinLoseFragment() {
    }

    /**
     * Replaces any earlier message, so call it before isProgressMade. It also refreshes the header
     * if the view already exists.
     */
    public void setMessage(boolean win) {
        this.win = win;
        if (win) message = "You Won! Congratulations!";
        else message = "You Lost! Sorry!";
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Only stores the text; unlike the boolean overload, it does not update a header that was
     * already created.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Appends to the current message without touching textView, so the note appears only if
     * onCreateView builds the header afterwards. Calling this twice appends the note twice.
     */
    public void isProgressMade(boolean progressMade) {
        if (progressMade) {
            this.message = message + "\nNew levels are unlocked!";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are found and listeners wired only on the first call; later calls skip straight to
        // the background setting and return the cached topLayout.
        if (topLayout == null) {
            topLayout = (RelativeLayout) inflater.inflate(R.layout.win_lose_dialog, container, false);
            linearLayout = (LinearLayout) topLayout.findViewById(R.id.win_lose_dialog_layout);
            playAgain = (Button) linearLayout.findViewById(R.id.win_lose_dialog_play_again);
            goBack = (Button) linearLayout.findViewById(R.id.win_lose_dialog_go_back);
            statsTitle = (TextView) linearLayout.findViewById(R.id.win_lose_dialog_stats_title);
            statsLinearLayout = (LinearLayout) linearLayout.findViewById(R.id.win_lose_dialog_stats_linear_layout);

            textView = (TextView) linearLayout.findViewById(R.id.you_won_lost_message);
            textView.setText(message);
            textView.setTextColor(win ? getResources().getColor(R.color.green_4) : getResources().getColor(R.color.losing_color_red_1));

            // Get the progress layout
            synchronized (DialogWinLoseFragment.this) {
                progressLayout = topLayout.findViewById(R.id.win_lose_dialog_progress_layout);
                notify();
            }


            // If addStats already ran but the rows aren't built yet, the progress view stays
            // visible until addStatViews hides it.
            if (moves != null && !statsCalculated) progressLayout.setVisibility(View.VISIBLE);

            // Implement the custom rematch button
            if (getActivity() instanceof MainActivity) {
                final MainActivity activity = (MainActivity) getActivity();
                // In the online mode, Play again becomes a rematch of the current online game.
                if (activity.getGameMode() == MainActivity.GAME_MODE_ONLINE) {
                    playAgain.setText("Rematch!");
                    playAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.rematchCurrentOnlineGame();
                        }
                    });
                }
            }
            goBack.setOnClickListener(this);
        }

        // The color scheme is stored as a string preference and parsed here; a non-numeric value
        // would make Integer.valueOf throw NumberFormatException. Only scheme 0 changes the
        // background.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int colorScheme = Integer.valueOf(sharedPref.getString("color_scheme", "0"));

        if (colorScheme == 0) {
            linearLayout.setBackgroundResource(R.drawable.dialog_background_drawable_dark);
        }
        return topLayout;
    }

    /**
     * Entry point for the statistics: stores the match record and starts statsThread. playerTiles
     * must be non-empty and its first tile must already have layout params, because the row height
     * is read from it.
     */
    public void addStats(TreeMap<Integer, int[][]> moves, int[] initialTerrOwners, int[] initialTerrDice, ArrayList<Tile> playerTiles, int tileWidth, ArrayList<Integer> easyModePlayerNumbers, int minDieScore, int maxDieScore) {
        // Shows the progress view at once if the dialog is already built; otherwise onCreateView
        // shows it once the view exists.
        if (progressLayout != null) progressLayout.setVisibility(View.VISIBLE);

        this.moves = moves;
        this.initialTerrOwners = initialTerrOwners;
        this.initialTerrDice = initialTerrDice;
        this.playerTiles = playerTiles;
        this.minDieScore = minDieScore;
        this.maxDieScore = maxDieScore;
        playerCount = playerTiles.size();
        this.tileWidth = tileWidth;
        tileHeight = playerTiles.get(0).getLayoutParams().height;
        System.out.println("tile dimensions: " + tileWidth + " x " + tileHeight);
        this.easyModePlayerNumbers = easyModePlayerNumbers;

        statsThread.start();
    }

    private void addStatViews() {
        // Reached through the runnable posted on the UI thread. The child-count check makes any
        // further call a no-op once the rows exist.
        if (statsCalculated && statsLinearLayout != null && statsLinearLayout.getChildCount() == 0) {
            // Set up an array of the same color
            textColors = new int[playerCount];
            Arrays.fill(textColors, getActivity().getResources().getColor(R.color.dark_gray));

            statsTitle.setVisibility(View.VISIBLE);

            // Each stat gets a centered caption followed by a row of player tiles. The maxTexts
            // index passed with each row matches the order in which the thread filled it.
            TextView tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Attacks won / attacks total");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(winsVsTotal, textColors, maxTexts[0]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Enemy attacks withstood / total enemy attacks");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(defensesVsTotal, textColors, maxTexts[1]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Dice gained");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(diceGained, textColors, maxTexts[2]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Dice lost");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(diceLost, textColors, maxTexts[3]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Average risk taken while attacking\n(from 0% to 100%)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(offenseRisks, textColors, maxTexts[4]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Average risk taken while defending\n(from 0% to 100%)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(defenseRisks, textColors, maxTexts[5]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Average die score\n(from 1 to 6)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(averageDieScores, textColors, maxTexts[6]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Average luck while attacking\n(from -100% to 100%)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(offenseLucks, textColors, maxTexts[7]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Average luck while defending\n(from -100% to 100%)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(defenseLucks, textColors, maxTexts[8]));

            tv = new TextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText("Overall luck\n(from -100% to 100%)");
            tv.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
            tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
            tv.setGravity(Gravity.CENTER);
            statsLinearLayout.addView(tv);
            statsLinearLayout.addView(getStatsView(lucks, textColors, maxTexts[9]));

            // Hidden only after all ten caption-and-row pairs have been added.
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one horizontal row with one Tile per player, in player order. Passing maxTextValue to
     * each tile lets every tile in the row size its text alike. Each tile gets a freshly generated
     * id, which is appended to that player's list in playerTileIds.
     */
    private LinearLayout getStatsView(String[] texts, int[] colors, String maxTextValue) {
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        Tile tile;

        // Try to set up a constant text size here...
        for (int i = 0; i < playerCount; i++) {
            tile = new Tile(getActivity(), Tile.LINE_WIDTH_DEFAULT, 0, playerColors[i]);

            // Icons were copied from playerTiles by the stats thread; when a player's icon is
            // null, the tile falls back to the source tile's bitmap type.
            if (playerIcons[i] != null) {
                // The icon is drawn in the smaller form unless the player's tile has a custom
                // bitmap.
                boolean smaller = playerTiles.get(i).getBitmapType() != Tile.TYPE_CUSTOM;
                tile.setBitmap(playerIcons[i], smaller);
            } else tile.setBitmap(playerTiles.get(i).getBitmapType());

            tile.setMaxText(maxTextValue, 0);
            tile.addTextString(texts[i]);
            tile.setTextColor(colors[i]);
            tile.setId(MyDiceUtilities.generateViewId1());
            tile.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, tileHeight));
            layout.addView(tile);

            playerTileIds.get(i).add(tile.getId());
        }

        return layout;
    }

    @Override
    public void onClick(View v) {
        // For go-back in online mode, the activity's replay handler takes over and the activity is
        // not finished. In other modes, or when the host isn't a MainActivity, the activity is
        // finished.
        switch (v.getId()) {
            case R.id.win_lose_dialog_go_back:
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    // Implement the custom "return to matchmaking" button
                    if (activity.getGameMode() == MainActivity.GAME_MODE_ONLINE) {
                        activity.onReplayClick(v);
                        return;
                    }
                }
                getActivity().finish();
                break;
        }
    }

    /**
     * Once tile ids exist, swaps the icon on every tile recorded for that player and skips ids not
     * found under topLayout. Before the thread has created playerTileIds, it updates the source
     * tile instead. That change carries into the table only if the thread has not yet copied the
     * icons.
     */
    public void updatePlayerPic(int playerNumber, Bitmap newBitmap) {
        if (topLayout != null && playerTileIds != null) {
            ArrayList<Integer> tilesIds = playerTileIds.get(playerNumber);

            for (int id : tilesIds) {
                Tile tile = (Tile) topLayout.findViewById(id);
                if (tile != null) tile.setBitmap(newBitmap, false);
            }
        } else if (playerTiles != null) {
            playerTiles.get(playerNumber).setBitmap(newBitmap, false);
        } else System.out.println("Setting up the player icon in the winLoseDialog failed!");
    }
}
