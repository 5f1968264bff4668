/*
 * Builds the single-player setup screen: six radio groups for player count, human position, dice
 * addition type, land size, territory size and minimum die score, plus a neutral-territory
 * checkbox. Stored progress and the last used choices are read from one of two SharedPreferences
 * files, and the neutral-territory checkbox decides which file. applyUserData must run before the
 * groups are checked and before update2ndRow, because it fills userProgress, passedLevels and the
 * lastUsed fields that both depend on. Each click handler updates the fields, the extras of
 * startGameIntent and the stored last-used value, then recolours positions through
 * markPassedLevels. onStartGameClick hands the options to MainActivity.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

import java.util.Arrays;
import java.util.List;

public class SingleMenuActivity extends Activity
{
	Intent startGameIntent;
	SharedPreferences prefs;
	/**
	 * Indexed [playerCount][mode], where mode 0 is unfair and 1 is fair; only rows 3..10 are
	 * filled, and a value above 0 unlocks that player count.
	 */
	int[][] userProgress;
	/**
	 * Indexed [playerCount][position][fairness][landSize][terrSize], with count 3..10, position
	 * 1..count and the others 0-based; true means that exact level is stored as passed.
	 */
	boolean[][][][][] passedLevels;

	/**
	 * One slot per player, sized by update2ndRow; the single true slot marks the human's seat and
	 * is sent to MainActivity as is.
	 */
	boolean[] players = null;
	RadioGroup playerPositions;
	RadioGroup numberOfPlayers;
	RadioGroup fairnessGroup;
	RadioGroup landSizeGroup;
	RadioGroup terrSizeGroup;
	RadioGroup minDieScoreGroup;
	TextView description1;
	TextView description2;
	TextView description3;
	TextView description4;
	TextView description5;
	TextView description6;
	CheckBox neutralTerr;

	//used to add/reduce list of player positions
	int currentPlayersCount = 3;
	/**
	 * Position 1..10, used directly as the child index in playerPositions.
	 */
	int lastUsedPosition;
	/**
	 * Player count 3..10; its button is child count-2 of numberOfPlayers.
	 */
	int lastUsedNumberOfPlayers;
	/**
	 * 1 means unfair and 2 means fair; the value is used directly as the child index in
	 * fairnessGroup, so child 0 is never selected by it.
	 */
	int lastUsedDiceAdditionType;
	/**
	 * Stored as 1..3, the child index of the chosen button; the game extra is this minus 1, so
	 * 0..2.
	 */
	int lastUsedLandSize;
	int lastUsedTerrSize;
	/**
	 * Stored as 1..5, used both as the child index and, unchanged, as the game extra.
	 */
	int lastUsedMinDieScore;
	/**
	 * Starts false so that, on creation, the stored "last_used_neutral_terr" flag alone picks the
	 * progress file.
	 */
	private boolean allowNeutralTerr = false;


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_menu);

		playerPositions = (RadioGroup) findViewById(R.id.player_positions);
		numberOfPlayers = (RadioGroup) findViewById(R.id.single_number_of_players);
		fairnessGroup = (RadioGroup) findViewById(R.id.single_dice_addition_type);
		landSizeGroup = (RadioGroup) findViewById(R.id.single_land_size_group);
		terrSizeGroup = (RadioGroup) findViewById(R.id.single_terr_size_group);
		minDieScoreGroup = (RadioGroup) findViewById(R.id.single_min_die_score_group);
		neutralTerr = (CheckBox) findViewById(R.id.single_player_neutral_terr_checkbox);

		description1 = (TextView) findViewById(R.id.single_number_of_players_details);
		description2 = (TextView) findViewById(R.id.single_your_position_details);
		description3 = (TextView) findViewById(R.id.single_dice_addition_type_details);
		description4 = (TextView) findViewById(R.id.single_land_size_details);
		description5 = (TextView) findViewById(R.id.single_terr_size_details);
		description6 = (TextView) findViewById(R.id.single_min_die_score_details);

		//read progress data from shared preferences
		applyUserData();
		// Count buttons sit at child index count-2, so 3 players maps to child 1.
		numberOfPlayers.check(numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).getId());
		currentPlayersCount = lastUsedNumberOfPlayers;
		fairnessGroup.check(fairnessGroup.getChildAt(lastUsedDiceAdditionType).getId());
		playerPositions.check(playerPositions.getChildAt(lastUsedPosition).getId());
		landSizeGroup.check(landSizeGroup.getChildAt(lastUsedLandSize).getId());
		terrSizeGroup.check(terrSizeGroup.getChildAt(lastUsedTerrSize).getId());
		minDieScoreGroup.check(minDieScoreGroup.getChildAt(lastUsedMinDieScore).getId());
		// Runs after fairnessGroup is checked, because update2ndRow reads its checked id to decide
		// which positions are unlocked.
		update2ndRow(lastUsedNumberOfPlayers);

		startGameIntent = new Intent(this, MainActivity.class);
		// The game receives fairness as a boolean: true only for type 2.
		startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", lastUsedDiceAdditionType == 2);
		// Converts the 1..3 child index to the 0..2 value the game uses; for example, medium land,
		// stored as 2, is sent as 1.
		startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", lastUsedLandSize - 1);
		startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", lastUsedTerrSize - 1);
		startGameIntent.putExtra("ivan.batalov.dice_wars.neutral_terr", allowNeutralTerr);
		startGameIntent.putExtra("ivan.batalov.dice_wars.min_die_score", lastUsedMinDieScore);

		// Must follow update2ndRow, since it reads the checked position and currentPlayersCount
		// that update2ndRow leaves behind.
		markPassedLevels();
	}

	/**
	 * Loads passed levels and unlock progress into the fields, colours each player-count button,
	 * enables the counts unlocked for the current dice type and sets the lastUsed fields. prefs is
	 * left pointing at the chosen file, and every later save goes there.
	 */
	void applyUserData()
	{
		/*
		read all the info about what levels are currently passed, what should be enabled  and what level should app should  start with by default
		 */
		prefs = getSharedPreferences("ivan.batalov.dice_wars.single_user_progress_neutral_terr", MODE_PRIVATE);
		// The flag is always read from the neutral-territory file, whichever file is then used for
		// progress.
		if (allowNeutralTerr || prefs.getBoolean("last_used_neutral_terr", false)) {
			allowNeutralTerr = true;
			neutralTerr.setChecked(allowNeutralTerr);
			userProgress = new int[11][2];
			// Sized 11 on the first two axes so that counts and positions can be used directly as
			// indexes, without an offset.
			passedLevels = new boolean[11][11][2][3][3];
			boolean countAllLevelsPassed;
			for (int playerCount = 3; playerCount <= 10; playerCount++) {
				countAllLevelsPassed = true;
				for (int playerPos = 1; playerPos <= playerCount; playerPos++)
					for (int fairness = 0; fairness <= 1; fairness++)
						for (int landSize = 0; landSize <= 2; landSize++)
							for (int terrSize = 0; terrSize <= 2; terrSize++) {
								String key = "passed_level_" + playerCount + "_" + playerPos + "_" + fairness + "_" + landSize + "_" + terrSize;
								passedLevels[playerCount][playerPos][fairness][landSize][terrSize] = prefs.getBoolean(key, false);
								// A count turns green only if every combination of position,
								// fairness, land and territory is passed; for 3 players that is
								// 3*2*3*3 = 54 stored keys.
								countAllLevelsPassed = countAllLevelsPassed && passedLevels[playerCount][playerPos][fairness][landSize][terrSize];
							}
				// Child playerCount-2 is the button for this count.
				if (countAllLevelsPassed) {
					((RadioButton)numberOfPlayers.getChildAt(playerCount - 2))
							.setTextColor(getResources().getColor(R.color.green_4));
				} else {
					((RadioButton)numberOfPlayers.getChildAt(playerCount - 2))
							.setTextColor(getResources().getColor(R.color.dark_gray));
				}
			}
			// The first run in this file seeds it: only 3 players are unlocked (progress 1 in both
			// modes), and defaults are set for every last-used choice.
			boolean progressSet = prefs.getBoolean("user_progress_set", false);
			if (!progressSet) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("user_progress_set", true);
				editor.putInt("3_players_unfair_progress", 1);
				editor.putInt("3_players_fair_progress", 1);
				userProgress[3][0] = 1;
				userProgress[3][1] = 1;
				for (int i = 4; i <= 10; i++) {
					editor.putInt(i + "_players_unfair_progress", 0);
					editor.putInt(i + "_players_fair_progress", 0);
					userProgress[i][0] = 0;
					userProgress[i][1] = 0;
				}
				lastUsedNumberOfPlayers = 3;
				lastUsedPosition = 3;
				lastUsedDiceAdditionType = 1;
				lastUsedLandSize = 2;
				lastUsedTerrSize = 1;
				lastUsedMinDieScore = 1;


				editor.putInt("last_used_number_of_players", lastUsedNumberOfPlayers);
				editor.putInt("last_used_position", lastUsedPosition);
				editor.putInt("last_used_dice_addition_type", lastUsedDiceAdditionType);
				editor.putInt("last_used_land_size", lastUsedLandSize);
				editor.putInt("last_used_terr_size", lastUsedTerrSize);
				editor.putInt("last_used_min_die_score", lastUsedMinDieScore);
				// commit writes synchronously, so the seeded values can be read back at once.
				editor.commit();
			} else {
				// Unset keys fall back to the same defaults that the seeding writes.
				for (int i = 3; i <= 10; i++) {
					userProgress[i][0] = prefs.getInt(i + "_players_unfair_progress", 0);
					userProgress[i][1] = prefs.getInt(i + "_players_fair_progress", 0);
					lastUsedNumberOfPlayers = prefs.getInt("last_used_number_of_players", 3);
					lastUsedPosition = prefs.getInt("last_used_position", 3);
					lastUsedDiceAdditionType = prefs.getInt("last_used_dice_addition_type", 1);
					lastUsedLandSize = prefs.getInt("last_used_land_size", 2);
					lastUsedTerrSize = prefs.getInt("last_used_terr_size", 1);
					lastUsedMinDieScore = prefs.getInt("last_used_min_die_score", 1);
				}
			}
			// Enables only the counts with progress above 0 in the current mode; a type other than
			// 1 or 2 leaves the buttons unchanged.
			switch (lastUsedDiceAdditionType) {
				case 1:
					for (int i = 3; i <= 10; i++)
						//set enabled/disabled levels
						numberOfPlayers.getChildAt(i - 2).setEnabled((userProgress[i][0] > 0));
					break;
				case 2:
					for (int i = 3; i <= 10; i++)
						//set enabled/disabled levels
						numberOfPlayers.getChildAt(i - 2).setEnabled((userProgress[i][1] > 0));
					break;
			}
		} else { //not enable neutral terr
			// Mirrors the branch above key for key, but against the file without neutral
			// territory, so each mode keeps its own progress and last-used choices. The checkbox
			// is not touched here.
			userProgress = new int[11][2];
			// since neutral terr is NOT allowed we take levels from the progress w/o neutral terr
			prefs = getSharedPreferences("ivan.batalov.dice_wars.single_user_progress", MODE_PRIVATE);
			passedLevels = new boolean[11][11][2][3][3];
			boolean countAllLevelsPassed;
			for (int playerCount = 3; playerCount <= 10; playerCount++) {
				countAllLevelsPassed = true;
				for (int playerPos = 1; playerPos <= playerCount; playerPos++)
					for (int fairness = 0; fairness <= 1; fairness++)
						for (int landSize = 0; landSize <= 2; landSize++)
							for (int terrSize = 0; terrSize <= 2; terrSize++) {
								String key = "passed_level_" + playerCount + "_" + playerPos + "_" + fairness + "_" + landSize + "_" + terrSize;
								passedLevels[playerCount][playerPos][fairness][landSize][terrSize] = prefs.getBoolean(key, false);
								countAllLevelsPassed = countAllLevelsPassed && passedLevels[playerCount][playerPos][fairness][landSize][terrSize];
							}
				if (countAllLevelsPassed) {
					((RadioButton)numberOfPlayers.getChildAt(playerCount - 2))
							.setTextColor(getResources().getColor(R.color.green_4));
				} else {
					((RadioButton)numberOfPlayers.getChildAt(playerCount - 2))
							.setTextColor(getResources().getColor(R.color.dark_gray));
				}
			}
			// This file is seeded separately, so the first run in each mode unlocks 3 players on
			// its own.
			boolean progressSet = prefs.getBoolean("user_progress_set", false);
			if (!progressSet) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("user_progress_set", true);
				editor.putInt("3_players_unfair_progress", 1);
				editor.putInt("3_players_fair_progress", 1);
				userProgress[3][0] = 1;
				userProgress[3][1] = 1;
				for (int i = 4; i <= 10; i++) {
					editor.putInt(i + "_players_unfair_progress", 0);
					editor.putInt(i + "_players_fair_progress", 0);
					userProgress[i][0] = 0;
					userProgress[i][1] = 0;
				}
				lastUsedNumberOfPlayers = 3;
				lastUsedPosition = 3;
				lastUsedDiceAdditionType = 1;
				lastUsedLandSize = 2;
				lastUsedTerrSize = 1;
				lastUsedMinDieScore = 1;


				editor.putInt("last_used_number_of_players", lastUsedNumberOfPlayers);
				editor.putInt("last_used_position", lastUsedPosition);
				editor.putInt("last_used_dice_addition_type", lastUsedDiceAdditionType);
				editor.putInt("last_used_land_size", lastUsedLandSize);
				editor.putInt("last_used_terr_size", lastUsedTerrSize);
				editor.putInt("last_used_min_die_score", lastUsedMinDieScore);
				editor.commit();
			} else {
				for (int i = 3; i <= 10; i++) {
					userProgress[i][0] = prefs.getInt(i + "_players_unfair_progress", 0);
					userProgress[i][1] = prefs.getInt(i + "_players_fair_progress", 0);
					lastUsedNumberOfPlayers = prefs.getInt("last_used_number_of_players", 3);
					lastUsedPosition = prefs.getInt("last_used_position", 3);
					lastUsedDiceAdditionType = prefs.getInt("last_used_dice_addition_type", 1);
					lastUsedLandSize = prefs.getInt("last_used_land_size", 2);
					lastUsedTerrSize = prefs.getInt("last_used_terr_size", 1);
					lastUsedMinDieScore = prefs.getInt("last_used_min_die_score", 1);
				}
			}
			// Same enabling rule as above, using this file's progress.
			switch (lastUsedDiceAdditionType) {
				case 1:
					for (int i = 3; i <= 10; i++)
						//set enabled/disabled levels
						numberOfPlayers.getChildAt(i - 2).setEnabled((userProgress[i][0] > 0));
					break;
				case 2:
					for (int i = 3; i <= 10; i++)
						//set enabled/disabled levels
						numberOfPlayers.getChildAt(i - 2).setEnabled((userProgress[i][1] > 0));
					break;
			}
		}
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{

		super.onWindowFocusChanged(hasFocus);
	}

	public void onStartGameClick(View view)
	{
		// players is attached only at start time, because update2ndRow and onClick2 replace or
		// change it after the other extras are set.
		startGameIntent.putExtra("ivan.batalov.dice_wars.players", players);
		startActivity(startGameIntent);
		// Closing the menu means going back from the game does not return to this screen.
		finish();
	}

	/**
	 * Saves the checkbox state, then reloads everything from the file for the new mode and replays
	 * the same restore sequence as onCreate.
	 */
	public void onAllowNeutralTerrClick(View view)
	{
		allowNeutralTerr = neutralTerr.isChecked();
		prefs = getSharedPreferences("ivan.batalov.dice_wars.single_user_progress_neutral_terr", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("last_used_neutral_terr", allowNeutralTerr);
		// The flag must be committed before applyUserData runs: when the box is unchecked,
		// applyUserData takes the non-neutral branch only if the stored flag already reads false.
		editor.commit();
		applyUserData();
		numberOfPlayers.check(numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).getId());
		currentPlayersCount = lastUsedNumberOfPlayers;
		fairnessGroup.check(fairnessGroup.getChildAt(lastUsedDiceAdditionType).getId());
		playerPositions.check(playerPositions.getChildAt(lastUsedPosition).getId());
		landSizeGroup.check(landSizeGroup.getChildAt(lastUsedLandSize).getId());
		terrSizeGroup.check(terrSizeGroup.getChildAt(lastUsedTerrSize).getId());
		minDieScoreGroup.check(minDieScoreGroup.getChildAt(lastUsedMinDieScore).getId());
		update2ndRow(lastUsedNumberOfPlayers);

		// Re-sends every extra, because the reloaded file may hold different last-used choices.
		startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", lastUsedDiceAdditionType == 2);
		startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", lastUsedLandSize - 1);
		startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", lastUsedTerrSize - 1);
		startGameIntent.putExtra("ivan.batalov.dice_wars.neutral_terr", allowNeutralTerr);
		startGameIntent.putExtra("ivan.batalov.dice_wars.min_die_score", lastUsedMinDieScore);

		markPassedLevels();
	}

	/**
	 * Maps the tapped count button to its count, rebuilds the position row and saves the count in
	 * the current mode's file. An unknown id leaves the count as it was.
	 */
	public void onClick1(View v)
	{
		//remove from second row
		int id = v.getId();
		if (id == R.id.three_players) {
			update2ndRow(3);
			currentPlayersCount = 3;
		} else if (id == R.id.four_players) {
			update2ndRow(4);
			currentPlayersCount = 4;
		} else if (id == R.id.five_players) {
			update2ndRow(5);
			currentPlayersCount = 5;
		} else if (id == R.id.six_players) {
			update2ndRow(6);
			currentPlayersCount = 6;
		} else if (id == R.id.seven_players) {
			update2ndRow(7);
			currentPlayersCount = 7;
		} else if (id == R.id.eight_players) {
			update2ndRow(8);
			currentPlayersCount = 8;
		} else if (id == R.id.nine_players) {
			update2ndRow(9);
			currentPlayersCount = 9;
		} else if (id == R.id.ten_players) {
			update2ndRow(10);
			currentPlayersCount = 10;
		}
		lastUsedNumberOfPlayers = currentPlayersCount;
		// prefs is whichever file applyUserData last chose, so the count is saved for the current
		// neutral-territory mode.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_number_of_players", lastUsedNumberOfPlayers);
		editor.commit();
		markPassedLevels();
	}

	/**
	 * Marks the human's seat in players and saves the position. Only the player count changes the
	 * length of players, through update2ndRow.
	 */
	public void onClick2(View v)
	{
		int id = v.getId();
		if (id == R.id.your_position_1) {
			Arrays.fill(players, false);
			players[0] = true;
			lastUsedPosition = 1;
		} else if (id == R.id.your_position_2) {
			Arrays.fill(players, false);
			players[1] = true;
			lastUsedPosition = 2;
		} else if (id == R.id.your_position_3) {
			Arrays.fill(players, false);
			players[2] = true;
			lastUsedPosition = 3;
		} else if (id == R.id.your_position_4) {
			// Positions 4 and up exist only for larger counts; the length check stops a tap from
			// indexing past the array. Positions 1..3 need no check, since the count is at least
			// 3.
			if (players.length >= 4) {
				Arrays.fill(players, false);
				players[3] = true;
				lastUsedPosition = 4;
			}
		} else if (id == R.id.your_position_5) {
			if (players.length >= 5) {
				Arrays.fill(players, false);
				players[4] = true;
				lastUsedPosition = 5;
			}
		} else if (id == R.id.your_position_6) {
			if (players.length >= 6) {
				Arrays.fill(players, false);
				players[5] = true;
				lastUsedPosition = 6;
			}
		} else if (id == R.id.your_position_7) {
			if (players.length >= 7) {
				Arrays.fill(players, false);
				players[6] = true;
				lastUsedPosition = 7;
			}
		} else if (id == R.id.your_position_8) {
			if (players.length >= 8) {
				Arrays.fill(players, false);
				players[7] = true;
				lastUsedPosition = 8;
			}
		} else if (id == R.id.your_position_9) {
			if (players.length >= 9) {
				Arrays.fill(players, false);
				players[8] = true;
				lastUsedPosition = 9;
			}
		} else if (id == R.id.your_position_10) {
			if (players.length >= 10) {
				Arrays.fill(players, false);
				players[9] = true;
				lastUsedPosition = 10;
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_position", lastUsedPosition);
		editor.commit();
		markPassedLevels();
	}

	/**
	 * Switches between unfair and fair: changes the fairness extra, re-enables the count buttons
	 * from that mode's progress and, if needed, moves to an unlocked count. Any id other than
	 * fair_game is treated as unfair.
	 */
	public void onClick3(View v)
	{   //fairness
		if (v.getId() != R.id.fair_game) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", false);
			lastUsedDiceAdditionType = 1;
			// Ends as the highest unlocked count, or 3 if none is unlocked. For example, if unfair
			// progress is above 0 for counts 3 and 4 only and the last count was 7, it falls back
			// to 4.
			int lastNonDisabled = 3;
			for (int i = 3; i <= 10; i++) {
				if (userProgress[i][0] > 0) {
					numberOfPlayers.getChildAt(i - 2).setEnabled((userProgress[i][0] > 0));
					lastNonDisabled = i;
				} else
					numberOfPlayers.getChildAt(i - 2).setEnabled(false);
			}
			//other players
			if (numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).isEnabled()) {
				// Keeps the previous count when it is still unlocked in the new mode.
				numberOfPlayers.check(numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).getId());
				currentPlayersCount = lastUsedNumberOfPlayers;
			} else {
				numberOfPlayers.check(numberOfPlayers.getChildAt(lastNonDisabled - 2).getId());
				currentPlayersCount = lastNonDisabled;
				lastUsedNumberOfPlayers = currentPlayersCount;
			}
			// update2ndRow reads fairnessGroup's checked id, so the position unlocks follow the
			// newly chosen mode.
			update2ndRow(currentPlayersCount);
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", true);
			lastUsedDiceAdditionType = 2;
			int lastNonDisabled = 3;
			for (int i = 3; i <= 10; i++) {
				if (userProgress[i][1] > 0) {
					numberOfPlayers.getChildAt(i - 2).setEnabled(true);
					lastNonDisabled = i;
				} else
					numberOfPlayers.getChildAt(i - 2).setEnabled(false);
			}
			//other players
			if (numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).isEnabled()) {
				numberOfPlayers.check(numberOfPlayers.getChildAt(lastUsedNumberOfPlayers - 2).getId());
				currentPlayersCount = lastUsedNumberOfPlayers;
			} else {
				numberOfPlayers.check(numberOfPlayers.getChildAt(lastNonDisabled - 2).getId());
				currentPlayersCount = lastNonDisabled;
				lastUsedNumberOfPlayers = currentPlayersCount;
			}
			update2ndRow(currentPlayersCount);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_dice_addition_type", lastUsedDiceAdditionType);
		editor.putInt("last_used_number_of_players", lastUsedNumberOfPlayers);
		editor.commit();
		markPassedLevels();
	}

	/**
	 * Records land size; the extra is 0..2 and the stored child index is 1..3.
	 */
	public void onClick4(View v)
	{
		if (v.getId() == R.id.small_land) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 0);
			lastUsedLandSize = 1;
		} else if (v.getId() == R.id.medium_land) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 1);
			lastUsedLandSize = 2;
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 2);
			lastUsedLandSize = 3;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_land_size", lastUsedLandSize);
		editor.commit();
		markPassedLevels();
	}

	/**
	 * Same scheme as land size, for territory size.
	 */
	public void onClick5(View v)
	{
		if (v.getId() == R.id.territory_constant) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 0);
			lastUsedTerrSize = 1;
		} else if (v.getId() == R.id.territory_variable_1) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 1);
			lastUsedTerrSize = 2;
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 2);
			lastUsedTerrSize = 3;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_terr_size", lastUsedTerrSize);
		editor.commit();
		markPassedLevels();
	}
	/**
	 * Minimum die score is not part of a passed-level key, so positions are not recoloured here.
	 */
	public void onClickMinDieScore(View v)
	{
		// The list index plus 1 gives 1..5; an id not in the list gives -1 + 1 = 0.
		lastUsedMinDieScore = listOfMinDieScores.indexOf(v.getId()) + 1;
		startGameIntent.putExtra("ivan.batalov.dice_wars.min_die_score", lastUsedMinDieScore);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_min_die_score", lastUsedMinDieScore);
		editor.commit();
	}

	/**
	 * Rebuilds the position row for playerNumber players: it shows and enables positions by
	 * progress, hides the rest, picks a valid position, fills a fresh players array and saves the
	 * count and position.
	 */
	public void update2ndRow(int playerNumber)
	{
		// A new array starts all false; exactly one slot is set below when the fairness group has
		// fair or unfair checked.
		players = new boolean[playerNumber];
		int index = 1;
		//show the positions up to the player count, hide the rest
		while (index < playerNumber + 1) {
			// Child 0 is not a position, so child indexes match position numbers.
			playerPositions.getChildAt(index).setVisibility(View.VISIBLE);
			if (fairnessGroup.getCheckedRadioButtonId() == R.id.fair_game) {//fair
				// Fair mode unlocks seats from the first one up. With progress 2, positions 1 and
				// 2 are enabled.
				playerPositions.getChildAt(index).setEnabled((userProgress[playerNumber][1] >= index));
			} else //non-fair
			if (fairnessGroup.getCheckedRadioButtonId() == R.id.unfair_game) {
				// Unfair mode unlocks seats from the last one down. With 5 players and progress 2,
				// index 5 needs at least 1 and index 4 needs at least 2, so only positions 4 and 5
				// are enabled.
				playerPositions.getChildAt(index).setEnabled((userProgress[playerNumber][0] >= playerNumber - index + 1));
			}
			index++;
		}
		// INVISIBLE keeps the hidden buttons' space in the layout, unlike GONE.
		while (index < playerPositions.getChildCount()) {
			playerPositions.getChildAt(index).setVisibility(View.INVISIBLE);
			index++;
		}
		//set pos if not enabled at current fairness
		if (fairnessGroup.getCheckedRadioButtonId() == R.id.fair_game) {
			// The previous seat is kept only if it is enabled and is within the current count.
			if (playerPositions.getChildAt(lastUsedPosition).isEnabled() &&
				(playerPositions.getChildAt(lastUsedPosition).getVisibility() == View.VISIBLE)) {
				playerPositions.check(
						playerPositions.getChildAt(lastUsedPosition).getId());
				players[lastUsedPosition - 1] = true;
			} else {
				// Falls back to position 1, the first seat fair mode unlocks.
				playerPositions.check(playerPositions.getChildAt(1).getId());
				players[0] = true;
				lastUsedPosition = 1;
			}
		} else if (fairnessGroup.getCheckedRadioButtonId() == R.id.unfair_game) {
			if (playerPositions.getChildAt(lastUsedPosition).isEnabled()
					&& (playerPositions.getChildAt(lastUsedPosition).getVisibility() == View.VISIBLE)) {
				playerPositions.check(
						playerPositions.getChildAt(lastUsedPosition).getId());
				players[lastUsedPosition - 1] = true;
			} else {
				// Falls back to the last seat, the first one unfair mode unlocks.
				playerPositions.check(
						playerPositions.getChildAt(playerNumber).getId());
				players[playerNumber - 1] = true;
				lastUsedPosition = playerNumber;
			}
		}
		// Stored here as well, so every caller persists the count even when it does not save it
		// itself.
		lastUsedNumberOfPlayers = playerNumber;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_used_position", lastUsedPosition);
		editor.putInt("last_used_number_of_players", lastUsedNumberOfPlayers);
		editor.commit();
	}

	/**
	 * Toggles the description under the tapped heading; isShown is false if the view or any
	 * ancestor is hidden, and GONE removes it from the layout.
	 */
	public void showDetails(View v)
	{
		System.out.println(v.getId());
		switch (v.getId()) {
			case R.id.single_number_of_players_text:
				if (description1.isShown())
					description1.setVisibility(View.GONE);
				else
					description1.setVisibility(View.VISIBLE);
				break;
			case R.id.single_your_position_text:
				if (description2.isShown())
					description2.setVisibility(View.GONE);
				else
					description2.setVisibility(View.VISIBLE);
				break;
			case R.id.single_dice_addition_type_text:
				if (description3.isShown())
					description3.setVisibility(View.GONE);
				else
					description3.setVisibility(View.VISIBLE);
				break;
			case R.id.single_land_size_text:
				if (description4.isShown())
					description4.setVisibility(View.GONE);
				else
					description4.setVisibility(View.VISIBLE);
				break;
			case R.id.single_terr_size_text:
				if (description5.isShown())
					description5.setVisibility(View.GONE);
				else
					description5.setVisibility(View.VISIBLE);
				break;
			case R.id.single_min_die_score_text:
				if (description6.isShown())
					description6.setVisibility(View.GONE);
				else
					description6.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * The list order sets the count: index + 3, as markPassedLevels computes it.
	 */
	public static List<Integer> listOfPlayerCountIds = Arrays.asList(
			R.id.three_players,
			R.id.four_players,
			R.id.five_players,
			R.id.six_players,
			R.id.seven_players,
			R.id.eight_players,
			R.id.nine_players,
			R.id.ten_players
			);

	/**
	 * Index + 1 gives the position number.
	 */
	public static List<Integer> listOfPlayerPositionIds = Arrays.asList(
			R.id.your_position_1,
			R.id.your_position_2,
			R.id.your_position_3,
			R.id.your_position_4,
			R.id.your_position_5,
			R.id.your_position_6,
			R.id.your_position_7,
			R.id.your_position_8,
			R.id.your_position_9,
			R.id.your_position_10
		);

	/**
	 * Index 0 is unfair and 1 is fair, matching the fairness axis of passedLevels.
	 */
	public static List<Integer> listOfFairnessIds = Arrays.asList(
			R.id.unfair_game,
			R.id.fair_game
	);

	/**
	 * Index 0..2 matches the land axis of passedLevels and the land_size extra.
	 */
	public static List<Integer> listOfLandSizeIds = Arrays.asList(
			R.id.small_land,
			R.id.medium_land,
			R.id.large_land
	);

	public static List<Integer> listOfTerrSizeIds = Arrays.asList(
			R.id.territory_constant,
			R.id.territory_variable_1,
			R.id.territory_variable_2
	);
	
	/**
	 * Index + 1 gives the minimum die score 1..5.
	 */
	public static List<Integer> listOfMinDieScores = Arrays.asList(
			R.id.min_die_score_1,
			R.id.min_die_score_2,
			R.id.min_die_score_3,
			R.id.min_die_score_4,
			R.id.min_die_score_5
			);
	/**
	 * Scratch values for markPassedLevels, rebuilt from the checked buttons on each call.
	 */
	int currCount, currPos, currFairness, currLand, currTerr;
	/**
	 * Colours each visible position green if the level built from the current count, fairness,
	 * land and territory is stored as passed with that seat, and dark gray otherwise.
	 */
	public void markPassedLevels()
	{
		// Derives the count from the checked button rather than from the fields; the handlers keep
		// it equal to currentPlayersCount, which bounds the loop.
		currCount = listOfPlayerCountIds.indexOf(numberOfPlayers.getCheckedRadioButtonId()) + 3;
		currPos = listOfPlayerPositionIds.indexOf(playerPositions.getCheckedRadioButtonId()) + 1;
		currFairness = listOfFairnessIds.indexOf(fairnessGroup.getCheckedRadioButtonId());
		currLand = listOfLandSizeIds.indexOf(landSizeGroup.getCheckedRadioButtonId());
		currTerr = listOfTerrSizeIds.indexOf(terrSizeGroup.getCheckedRadioButtonId());

		// Positions start at child 1, so loop index i is both the child index and the passedLevels
		// position.
		for (int i = 1; i <= currentPlayersCount; i++)
			if (passedLevels[currCount][i][currFairness][currLand][currTerr])
				((RadioButton) playerPositions.getChildAt(i)).setTextColor(getResources().getColor(R.color.green_4));
			else
				((RadioButton) playerPositions.getChildAt(i)).setTextColor(getResources().getColor(R.color.dark_gray));
	}

}
