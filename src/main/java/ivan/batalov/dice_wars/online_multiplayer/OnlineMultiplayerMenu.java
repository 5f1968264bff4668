/*
 * Builds and runs the online multiplayer menu screen: buttons for log out, quick match and
 * choosing players, a map spinner, a one-territory-per-player check box, and a list of active
 * matches fed by ActiveOnlineGameListAdapter. The host must call setClickListeners before the view
 * is created, because onCreateView only inflates the layout once a GoogleApiClient is stored and
 * otherwise returns null. Click listeners are kept in fields and attached whenever both the
 * listener and its button exist, so a setter may run before or after inflation. The inflated
 * layout is cached in topView and reused on later onCreateView calls. The host reads the chosen
 * map, the check box and the my-turn count through the getters near the end.
 */
package ivan.batalov.dice_wars.online_multiplayer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import ivan.batalov.dice_wars.LoadingView;
import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.R;

public class OnlineMultiplayerMenu extends Fragment {
	private Button logOutButton;
	private Button quickMatchButton;
	private Button choosePlayersButton;
	private Spinner mapSpinner;
	private ListView activeGames;
	private RelativeLayout topView;
	private ActiveOnlineGameListAdapter activeGameListAdapter;
	private View.OnClickListener logOutListener;
	private View.OnClickListener quickMatchListener;
	private View.OnClickListener choosePlayersListener;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Maximum player counts per map, indexed by the map spinner position; filled in onCreate.
	 */
	int[] maxPlayers;
	private RadioGroup gamesToLoadRadioGroup;
	private CheckBox oneTerrPerPlayerCheckBox;
	LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once from resources; the choose-players handler indexes it with the spinner
		// position, so it needs at least as many entries as the spinner has maps.
		maxPlayers = getResources().getIntArray(R.array.online_map_max_players);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The layout is built only on the first call that has a client, and later calls return the
		// cached view; with no client yet, this returns null.
		if (topView==null && mGoogleApiClient != null) {
			// Inflated without a parent, so the root gets explicit match-parent layout params on
			// the next line.
			topView = (RelativeLayout) inflater.inflate(R.layout.online_multiplayer_menu, null);
			topView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			logOutButton = (Button)topView.findViewById(R.id.log_out_button);
			quickMatchButton = (Button)topView.findViewById(R.id.online_multiplayer_quick_game_button);
			choosePlayersButton = (Button)topView.findViewById(R.id.online_multiplayer_choose_players);
			mapSpinner = (Spinner)topView.findViewById(R.id.online_multiplayer_map_spinner);
			activeGames = (ListView)topView.findViewById(R.id.online_multiplayer_active_game_list);
			gamesToLoadRadioGroup = (RadioGroup)topView.findViewById(R.id.online_multiplayer_menu_radio_group);
			oneTerrPerPlayerCheckBox = (CheckBox) topView.findViewById(R.id.online_multiplayer_menu_check_box);

			// Attaches any listeners that were set before the buttons existed; setters called
			// later attach theirs directly.
			if (logOutListener != null) logOutButton.setOnClickListener(logOutListener);
			if (quickMatchListener != null) quickMatchButton.setOnClickListener(quickMatchListener);
			if (choosePlayersListener != null) choosePlayersButton.setOnClickListener(choosePlayersListener);

			// The adapter needs the client, which is why the guard above checks it; the cast means
			// the hosting activity must be a MainActivity.
			activeGameListAdapter = new ActiveOnlineGameListAdapter(mGoogleApiClient, (MainActivity) getActivity());
			// Redraws the list whenever the adapter reports a data change, such as after a reload
			// of matches.
			activeGameListAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					activeGames.invalidate();
					System.out.println("the topView invalidate is called");
				}
			});
			activeGames.setAdapter(activeGameListAdapter);
			activeGames.invalidate();
			// Switches the adapter between ongoing and completed matches; a checked id matching
			// neither radio button leaves the adapter unchanged.
			gamesToLoadRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.online_multiplayer_load_ongoing_games_radio_button) {
						activeGameListAdapter.setGameTypeToShow(ActiveOnlineGameListAdapter.GAME_TYPE_ONGOING_GAMES);
					} else if (checkedId == R.id.online_multiplayer_load_completed_games_radio_button) {
						activeGameListAdapter.setGameTypeToShow(ActiveOnlineGameListAdapter.GAME_TYPE_COMPLETED_GAMES);
					}
				}
			});
		}
		return topView;
	}

	/**
	 * Stores the client that onCreateView and the adapter need and builds the log-out and
	 * choose-players listeners, which use the passed client. The log-out listener is attached at
	 * once if the button exists; the choose-players listener is only stored here.
	 */
	public void setClickListeners(final GoogleApiClient mGoogleApiClient){
		this.mGoogleApiClient = mGoogleApiClient;
		logOutListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Signs out only while connected and then closes the activity; otherwise a toast
				// asks the user to restart.
				if (mGoogleApiClient.isConnected()){
					Games.signOut(mGoogleApiClient);
					getActivity().finish();
				}else {
					Toast.makeText(getActivity(), "You are not connected any more. Try restarting.", Toast.LENGTH_SHORT).show();
				}
			}
		};
		if (logOutButton != null) logOutButton.setOnClickListener(logOutListener);
		choosePlayersListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Defaults to true, so the disclaimer is shown until the user ticks the check box
				// and confirms.
				if (prefs.getBoolean("show_online_multiplayer_matching_disclaimer", true)){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle("Disclaimer");

					LinearLayout layout = new LinearLayout(getActivity());
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					));
					layout.setBackgroundColor(getResources().getColor(R.color.transparent));
					TextView disclaimerText = new TextView(getActivity());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(10, 5, 10, 5);
					disclaimerText.setLayoutParams(params);

					disclaimerText.setText(getActivity().getResources().getString(R.string.online_multiplayer_matching_disclaimer));
					disclaimerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					disclaimerText.setTextColor(getResources().getColor(R.color.dark_gray));
					ScrollView disclaimerScroll = new ScrollView(getActivity());
					LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
					// A weight of 1 gives the scroll view the spare height of the vertical layout,
					// ahead of the check box below it.
					scrollParams.weight = 1;
					disclaimerScroll.setLayoutParams(scrollParams);
					disclaimerScroll.addView(disclaimerText);
					layout.addView(disclaimerScroll);

					final CheckBox checkBox = new CheckBox(getActivity());
					checkBox.setText("don't show this again");
					checkBox.setTextColor(getResources().getColor(R.color.dark_gray));
					checkBox.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					layout.addView(checkBox);

					builder.setView(layout);
					builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The preference is written only when the box is ticked; after that,
							// clicks skip the dialog and take the else branch.
							if (checkBox.isChecked()){
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("show_online_multiplayer_matching_disclaimer", false);
								editor.apply();
							}

							// One opponent at minimum. The maximum comes from the selected map,
							// and true allows automatching. The request goes through the
							// activity, so the activity's onActivityResult gets the result.
							Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(
									mGoogleApiClient,
									1,
									maxPlayers[mapSpinner.getSelectedItemPosition()],
									true);
							// The request code lets MainActivity tell this result apart from its
							// other requests.
							getActivity().startActivityForResult(intent, MainActivity.SELECT_OPPONENTS_REQUEST_CODE);
						}
					});
					builder.create().show();
				}else {
					// Same opponent-selection request as after the disclaimer, made directly once
					// the disclaimer is turned off.
					Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(
							mGoogleApiClient,
							1,
							maxPlayers[mapSpinner.getSelectedItemPosition()],
							true);
					getActivity().startActivityForResult(intent, MainActivity.SELECT_OPPONENTS_REQUEST_CODE);
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("online multiplayer meny onResume is called");
		// Reloads matches on every resume; before the adapter exists this does nothing.
		updateListOfMatches();
	}

	@Override
	public void onDestroyView() {
		// Closes the adapter's progress dialog and releases its data buffers before the view goes
		// away.
		if (activeGameListAdapter != null) {
			activeGameListAdapter.getProgressDialog().hide();
			activeGameListAdapter.getProgressDialog().dismiss();
			activeGameListAdapter.releaseDataBuffers();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public Button getLogOutButton() {
		return logOutButton;
	}

	public Button getQuickMatchButton() {
		return quickMatchButton;
	}

	public Button getChooseGame() {
		return choosePlayersButton;
	}

	public Spinner getMapSpinner() {
		return mapSpinner;
	}

	public ListView getActiveGames() {
		return activeGames;
	}

	public void setLogOutListener(View.OnClickListener logOutListener) {
		this.logOutListener = logOutListener;
		if (logOutButton!=null) logOutButton.setOnClickListener(logOutListener);
	}

	public void setQuickMatchListener(View.OnClickListener quickMatchListener) {
		this.quickMatchListener = quickMatchListener;
		if (quickMatchButton != null) quickMatchButton.setOnClickListener(quickMatchListener);
	}

	public void setChoosePlayersListener(View.OnClickListener choosePlayersListener) {
		this.choosePlayersListener = choosePlayersListener;
		if (choosePlayersButton != null) choosePlayersButton.setOnClickListener(choosePlayersListener);
	}

	public void setLoadingMode(boolean isOn){
		if (isOn){
			// Reuses the current loading view unless there is none, or its draw thread is missing
			// or interrupted, in which case a new full-screen one is made. topView must already
			// exist.
			if (loadingView == null || loadingView.getDrawThread() == null || loadingView.getDrawThread().isInterrupted()) {
				loadingView = new LoadingView(getActivity());
				RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				loadingView.setLayoutParams(loadingParams);
			}
			topView.addView(loadingView);
		}else{
			// Turning loading off removes the overlay and also hides the adapter's progress
			// dialog.
			if (loadingView != null) topView.removeView(loadingView);
			if (activeGameListAdapter != null) activeGameListAdapter.getProgressDialog().hide();
		}
	}

	/**
	 * Returns -1 while the layout is not yet inflated, otherwise the spinner position, which is
	 * also the index into maxPlayers.
	 */
	public int getSelectedMapNumber(){
		if (mapSpinner != null) {
			return mapSpinner.getSelectedItemPosition();
		}else{
			return -1;
		}
	}

	/**
	 * Reports false until the layout, and with it the check box, exists.
	 */
	public boolean isOneTerrPerPlayerSelected(){
		if (oneTerrPerPlayerCheckBox != null){
			return oneTerrPerPlayerCheckBox.isChecked();
		}else{
			return false;
		}
	}

	public void updateListOfMatches(){
		if (activeGameListAdapter != null) activeGameListAdapter.updateListOfMatches();
	}

	/**
	 * Passes on the adapter's count of matches waiting on this player, logging it, and reports 0
	 * before the adapter is created.
	 */
	public int getMyTurnMatchesCount(){
		if (activeGameListAdapter!=null) {
			System.out.println(activeGameListAdapter.getMyTurnMatchesCount() + " myTurnMatches: menu");
			return activeGameListAdapter.getMyTurnMatchesCount();
		}
		else {
			System.out.println("no myTurnMatches: menu");
			return 0;
		}
	}


}
