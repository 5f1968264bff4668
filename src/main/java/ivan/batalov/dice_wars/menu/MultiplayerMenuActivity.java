/*
 * Collects the options for a multiplayer game and hands them to MainActivity. Each click handler
 * from the layout writes its choice straight into one shared Intent as an extra, so the last click
 * in each group wins and any group left untouched keeps the default set in onCreate. Which seats
 * are human lives in the players array: update2ndRow rebuilds it when the player count changes,
 * and onClick2 toggles one seat at a time. onStartGameClick attaches that array and starts the
 * game only when at least two seats are human.
 */
package ivan.batalov.dice_wars.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

import java.util.Arrays;
import java.util.List;

public class MultiplayerMenuActivity extends Activity {
	
	/**
	 * One entry per seat, where true means human; its length is the current player count and must
	 * match the visible position buttons.
	 */
	boolean[] players = null;
	boolean allowNeutralTerr;
	Intent startGameIntent;
	LinearLayout playerPositions;
	CheckBox neutralTerrCheckBox;
	
	TextView description1,
			 description2,
			 description3,
			 description4,
			 description5,
			 description6;
	/**
	 * Ids of the minimum die score buttons in ascending order; a button's place in this list plus
	 * one is the score that gets sent.
	 */
	public static List<Integer> listOfMinDieScores = Arrays.asList(
			R.id.min_die_score_1,
			R.id.min_die_score_2,
			R.id.min_die_score_3,
			R.id.min_die_score_4,
			R.id.min_die_score_5
	);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_menu);
		
		startGameIntent = new Intent(this, MainActivity.class);
		
		playerPositions = (LinearLayout) findViewById(R.id.multi_positions);
		neutralTerrCheckBox = (CheckBox) findViewById(R.id.multiplayer_neutral_terr_checkbox);
		
		// Starts as a four-seat table with the last two seats human, the same state
		// update2ndRow(4) would produce.
		players = new boolean [4];
		
		// The last two positions are human by default
		players[3] = true;
		players[2] = true;
		
		// Defaults for every option except neutral territory, which is only added once its
		// checkbox is clicked; onClick3, onClick4, onClick5 and onClickMinDieScore overwrite these
		// keys.
		startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", false);
		startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 1);
		startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 0);
		startGameIntent.putExtra("ivan.batalov.dice_wars.min_die_score", 1);
		
		description1 = (TextView) findViewById(R.id.multi_number_of_players_details);
		description2 = (TextView) findViewById(R.id.multi_human_positions_details);
		description3 = (TextView) findViewById(R.id.multi_dice_addition_type_details);
		description4 = (TextView) findViewById(R.id.multi_land_size_details);
		description5 = (TextView) findViewById(R.id.multi_terr_size_details);
		description6 = (TextView) findViewById(R.id.multi_min_die_score_details);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Counts the true entries in players. With two or more human seats it attaches the array,
	 * starts MainActivity and closes this menu with finish(). With zero or one, it only shows a
	 * toast and starts nothing.
	 */
	public void onStartGameClick(View v) {
		int humanSeats = 0;
		for (int i = 0; i < players.length; i++) {
			humanSeats += players[i] ? 1 : 0;
		}
		
		if (humanSeats > 1) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.players", players);
			startActivity(startGameIntent);
			finish();
		} else {
			Toast.makeText(this, "More than one human player should be selected. This is a multiplayer, after all.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onAllowNeutralTerrClick(View v) {
		// Reads the checkbox after the click, so the extra always mirrors its current checked
		// state.
		allowNeutralTerr = neutralTerrCheckBox.isChecked();
		startGameIntent.putExtra("ivan.batalov.dice_wars.neutral_terr", allowNeutralTerr);
	}
	
	/**
	 * Maps each player-count button to update2ndRow; any other id does nothing.
	 */
	public void onClick1(View v) {
		int vID = v.getId();
		
		if (vID == R.id.multi_3_players) {
			update2ndRow(3);
		} else if (vID == R.id.multi_4_players) {
			update2ndRow(4);
		} else if (vID == R.id.multi_5_players) {
			update2ndRow(5);
		} else if (vID == R.id.multi_6_players) {
			update2ndRow(6);
		} else if (vID == R.id.multi_7_players) {
			update2ndRow(7);
		} else if (vID == R.id.multi_8_players) {
			update2ndRow(8);
		} else if (vID == R.id.multi_9_players) {
			update2ndRow(9);
		} else if (vID == R.id.multi_10_players) {
			update2ndRow(10);
		}
		
	}
	
	public void onClick2(View v) {
		int vID = v.getId();
		
		// Each branch flips one seat and syncs its button, which sits at child index seat + 1.
		// Seats 1 to 3 need no length check because onClick1 never offers fewer than three
		// players; from seat 4 on, the guard skips seats beyond the current count.
		if (vID == R.id.multi_position_1) {
			players[0] = !players[0];
			
			((RadioButton) playerPositions.getChildAt(1)).setChecked(players[0]);
		} else if (vID == R.id.multi_position_2) {
			players[1] = !players[1];
			
			((RadioButton) playerPositions.getChildAt(2)).setChecked(players[1]);
		} else if (vID == R.id.multi_position_3) {
			players[2] = !players[2];
			
			((RadioButton) playerPositions.getChildAt(3)).setChecked(players[2]);
		} else if (vID == R.id.multi_position_4) {
			if (players.length >= 4) {
				players[3] = !players[3];
				
				((RadioButton) playerPositions.getChildAt(4)).setChecked(players[3]);
			}
		} else if (vID == R.id.multi_position_5) {
			if (players.length >= 5) {
				players[4] = !players[4];
				
				((RadioButton) playerPositions.getChildAt(5)).setChecked(players[4]);
			}
		} else if (vID == R.id.multi_position_6) {
			if (players.length >= 6) {
				players[5] = !players[5];
				
				((RadioButton) playerPositions.getChildAt(6)).setChecked(players[5]);
			}
		} else if (vID == R.id.multi_position_7) {
			if (players.length >= 7) {
				players[6] = !players[6];
				
				((RadioButton) playerPositions.getChildAt(7)).setChecked(players[6]);
			}
		} else if (vID == R.id.multi_position_8) {
			if (players.length >= 8) {
				players[7] = !players[7];
				
				((RadioButton) playerPositions.getChildAt(8)).setChecked(players[7]);
			}
		} else if (vID == R.id.multi_position_9) {
			if (players.length >= 9) {
				players[8] = !players[8];
				
				((RadioButton) playerPositions.getChildAt(9)).setChecked(players[8]);
			}
		} else if (vID == R.id.multi_position_10) {
			if (players.length >= 10) {
				players[9] = !players[9];
				
				((RadioButton) playerPositions.getChildAt(10)).setChecked(players[9]);
			}
		}
		
	}
	
	public void onClick3(View v) {
		// Any id other than multi_fair is treated as not fair.
		if (v.getId() == R.id.multi_fair) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", true);
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.fairness", false);
		}
	}
	
	public void onClick4(View v) {
		// Small sends 0 and medium sends 1; any other id falls through to 2.
		if (v.getId() == R.id.multi_small_land) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 0);
		} else if (v.getId() == R.id.multi_medium_land) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 1);
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.land_size", 2);
		}
	}
	
	public void onClick5(View v) {
		// Constant sends 0 and variable_1 sends 1; any other id falls through to 2.
		if (v.getId() == R.id.multi_territory_constant) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 0);
		} else if (v.getId() == R.id.multi_territory_variable_1) {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 1);
		} else {
			startGameIntent.putExtra("ivan.batalov.dice_wars.terr_size", 2);
		}
	}
	
	public void onClickMinDieScore(View v) {
		// For example, the third button gives index 2 and sends 3; an id that is not in the list
		// gives -1 and sends 0.
		int index = listOfMinDieScores.indexOf(v.getId());
		startGameIntent.putExtra("ivan.batalov.dice_wars.min_die_score", index + 1);
	}
	
	/**
	 * Replaces the seat array, so earlier human choices are dropped and the last two seats become
	 * human again; n must be at least 2.
	 */
	public void update2ndRow(int n) {
		players = new boolean [n];
		
		players[n - 1] = true;
		players[n - 2] = true;
		
		// Position buttons start at child index 1
		for (int i = 0; i < n; i++) {
			// For n = 5, children 1 to 5 are shown, and only children 4 and 5 are checked.
			RadioButton b = (RadioButton) playerPositions.getChildAt(i + 1);
			b.setVisibility(View.VISIBLE);
			b.setChecked(players[i]);
		}
		
		// Children from index n + 1 onward are unused seats. They are made INVISIBLE rather than
		// GONE, so they keep their space, and they are unchecked so no stale selection shows.
		for (int i = n + 1; i < playerPositions.getChildCount(); i++) {
			RadioButton b = (RadioButton) playerPositions.getChildAt(i);
			b.setVisibility(View.INVISIBLE);
			b.setChecked(false);
		}
	}
	
	public void showDetails(View v) {
		
		System.out.println(v.getId());
		
		int vID = v.getId();
		
		if (vID == R.id.multi_number_of_players_text) {
			// isShown is false when this view or any ancestor is not visible, so a tap makes the
			// description VISIBLE in that case; GONE takes it out of the layout entirely.
			if (description1.isShown()) {
				description1.setVisibility(View.GONE);
				System.out.println("GONE IS CALLED");
			} else {
				description1.setVisibility(View.VISIBLE);
				System.out.println("VISIBLE IS CALLED");
			}
		} else if (vID == R.id.multi_human_positions_text) {
			if (description2.isShown()) {
				description2.setVisibility(View.GONE);
			} else {
				description2.setVisibility(View.VISIBLE);
			}
		} else if (vID == R.id.multi_dice_addition_type_text) {
			if (description3.isShown()) {
				description3.setVisibility(View.GONE);
			} else {
				description3.setVisibility(View.VISIBLE);
			}
		} else if (vID == R.id.multi_land_size_text) {
			if (description4.isShown()) {
				description4.setVisibility(View.GONE);
			} else {
				description4.setVisibility(View.VISIBLE);
			}
		} else if (vID == R.id.multi_terr_size_text) {
			if (description5.isShown()) {
				description5.setVisibility(View.GONE);
			} else {
				description5.setVisibility(View.VISIBLE);
			}
		} else if (vID == R.id.multi_min_die_score_text) {
			if (description6.isShown()) {
				description6.setVisibility(View.GONE);
			} else {
				description6.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
}
