package ivan.batalov.dice_wars.online_multiplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import ivan.batalov.dice_wars.Game;
import ivan.batalov.dice_wars.MainActivity;
import ivan.batalov.dice_wars.MatchDataObject;
import ivan.batalov.dice_wars.MyDiceUtilities;
import ivan.batalov.dice_wars.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ActiveOnlineGameListAdapter implements ListAdapter {

    InvitationBuffer invitations;
    TurnBasedMatchBuffer myTurnMatches;
    TurnBasedMatchBuffer theirTurnMatches;
    TurnBasedMatchBuffer completedMatches;

    GoogleApiClient mGoogleApiClient;
    MainActivity activity;

    static final int[] statusesToLoad = new int[]{TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE};

    DataSetObserver observer;

    String myPlayerId;

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static final int GAME_TYPE_ONGOING_GAMES = 0;
    public static final int GAME_TYPE_COMPLETED_GAMES = 1;
    int gameTypeToShow;

    public ProgressDialog progressDialog;

    LoadMatchesCallback loadMatchesCallback = new LoadMatchesCallback();


    public ActiveOnlineGameListAdapter(GoogleApiClient mGoogleApiClient, MainActivity activity) {

        this.activity = activity;
        this.mGoogleApiClient = mGoogleApiClient;

        progressDialog = new ProgressDialog(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading matches...");
        progressDialog.show();

        System.out.println("MainActivity: " + (activity instanceof MainActivity));
        if (mGoogleApiClient.isConnected()) {
            myPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
            Games.TurnBasedMultiplayer.loadMatchesByStatus(
                    mGoogleApiClient, statusesToLoad).
                    setResultCallback(loadMatchesCallback);
        }

    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer = observer;
        observer.onChanged();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;
    }

    @Override
    public int getCount() {

        int count = 0;
        if (gameTypeToShow == GAME_TYPE_ONGOING_GAMES) {
            if (myTurnMatches != null) {
                count += myTurnMatches.getCount();
            }

            if (theirTurnMatches != null) {
                count += theirTurnMatches.getCount();
            }

            if (invitations != null) {
                count += invitations.getCount();
            }

        } else if (gameTypeToShow == GAME_TYPE_COMPLETED_GAMES) {
            if (completedMatches != null) {
                count += completedMatches.getCount();
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {

        if (gameTypeToShow == GAME_TYPE_ONGOING_GAMES) {
            int countMyTurnMatches = 0;
            if (myTurnMatches != null) {
                countMyTurnMatches = myTurnMatches.getCount();
            }
            int countTheirTurnMatches = 0;
            if (theirTurnMatches != null) {
                countTheirTurnMatches = theirTurnMatches.getCount();
            }
            int countInvitations = 0;
            if (invitations != null) {
                countInvitations = invitations.getCount();
            }

            if (position < countInvitations) {
                return createItem(invitations.get(position));
            } else if (position < countInvitations + countMyTurnMatches) {
                return createItem(myTurnMatches.get(position - countInvitations));
            } else if (position < countInvitations + countMyTurnMatches + countTheirTurnMatches) {
                return createItem(theirTurnMatches.get(position - countInvitations - countMyTurnMatches));
            }

        } else if (gameTypeToShow == GAME_TYPE_COMPLETED_GAMES) {
            if (completedMatches != null) {
                return createItem(completedMatches.get(position));
            }
        }

        return null;

    }

    private LinearLayout createItem(final Invitation invitation) {

        LinearLayout item = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.online_match_menu_item, null);

        TextView creationDate = (TextView) item.findViewById(R.id.online_match_creation_date);
        TextView creationTime = (TextView) item.findViewById(R.id.online_match_creation_time);
        TextView mapName = (TextView) item.findViewById(R.id.online_match_map_name);
        TextView yourPosition = (TextView) item.findViewById(R.id.online_match_your_position);
        TextView matchStatus = (TextView) item.findViewById(R.id.online_match_status);
        TextView statusTimestamp = (TextView) item.findViewById(R.id.online_match_status_last_change);
        Button btnReturn = (Button) item.findViewById(R.id.online_match_action_button);
        Button btnDecline = (Button) item.findViewById(R.id.online_match_alt_action_button);

        mapName.setText("Map Unknown");
        yourPosition.setVisibility(View.GONE);
        btnDecline.setVisibility(View.VISIBLE);

        Date dateOfCreation = new Date(invitation.getCreationTimestamp());
        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        creationDate.setText(sdfDate.format(dateOfCreation));
        creationTime.setText(sdfTime.format(dateOfCreation));
        statusTimestamp.setText(sdfDate.format(dateOfCreation) + " " + sdfTime.format(dateOfCreation));

        mapName.setText("Map Unknown");
        matchStatus.setText("you're invited");

        btnReturn.setText("Accept");
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("Loading match...");
                progressDialog.show();
                activity.acceptOnlineGameInvitation(invitation);
            }
        });

        btnDecline.setText("Decline");
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                Games.TurnBasedMultiplayer.declineInvitation(mGoogleApiClient, invitation.getInvitationId());
                Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, statusesToLoad).setResultCallback(new LoadMatchesCallback());
            }
        });

        item.setId(generateViewId1());

        return item;
    }

    private LinearLayout createItem(final TurnBasedMatch turnBasedMatch) {

        LinearLayout item = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.online_match_menu_item, null);

        TextView creationDate = (TextView) item.findViewById(R.id.online_match_creation_date);
        TextView creationTime = (TextView) item.findViewById(R.id.online_match_creation_time);
        TextView mapName = (TextView) item.findViewById(R.id.online_match_map_name);
        TextView yourPosition = (TextView) item.findViewById(R.id.online_match_your_position);
        TextView matchStatus = (TextView) item.findViewById(R.id.online_match_status);
        TextView statusTimestamp = (TextView) item.findViewById(R.id.online_match_status_last_change);
        LinearLayout btnReturnLayout = (LinearLayout) item.findViewById(R.id.online_match_status_layout);
        Button btnReturn = (Button) item.findViewById(R.id.online_match_action_button);
        Button btnCancel = (Button) item.findViewById(R.id.online_match_alt_action_button);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
                                    Games.TurnBasedMultiplayer.dismissMatch(mGoogleApiClient, turnBasedMatch.getMatchId());
                                } else if (turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                                    int numAcceptedPlayers = 0;
                                    for (String participantId : turnBasedMatch.getParticipantIds()) {
                                        if (turnBasedMatch.getParticipant(participantId).getStatus() == Participant.STATUS_JOINED) {
                                            numAcceptedPlayers++;
                                        }
                                    }
                                    if (numAcceptedPlayers == 1) {
                                        Games.TurnBasedMultiplayer.cancelMatch(mGoogleApiClient, turnBasedMatch.getMatchId());
                                    } else {
                                        MatchDataObject mdo = Game.getGameDataFromByteArray(turnBasedMatch.getData());

                                        String currentParticipant = turnBasedMatch.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));
                                        int currentPlayerNumber = -1;
                                        for (int i = 0; i < turnBasedMatch.getParticipantIds().size() && currentPlayerNumber == -1; i++) {
                                            if (currentParticipant.equals(turnBasedMatch.getParticipantIds().get(i))) {
                                                currentPlayerNumber = i;
                                            }
                                        }
                                        int nextPlayer = MyDiceUtilities.nextPlayerNumber(mdo, currentPlayerNumber);
                                        String nextParticipant = MyDiceUtilities.getParticipantId(turnBasedMatch, nextPlayer);

                                        mdo.addLeaveMatchMove(currentPlayerNumber);
                                        for (Integer i = 0; i < mdo.getTerrOwners().length; i++) {
                                            if (mdo.getTerrOwners()[i] == currentPlayerNumber) {
                                                mdo.getTerrOwners()[i] = -1;
                                                if (mdo.getProtectedTerrs().contains(i)) {
                                                    mdo.getProtectedTerrs().remove(i);
                                                }
                                            }
                                            if (mdo.getTerrOwners()[i] == nextPlayer && mdo.getProtectedTerrs().contains(i)) {
                                                mdo.getProtectedTerrs().remove(i);
                                            }
                                        }

                                        // marker move: the turn passes on
                                        int[][] endTurnMove = new int[2][1];
                                        endTurnMove[0][0] = MatchDataObject.END_TURN;
                                        int moveNum = mdo.getLastMoveNumber() + 1;
                                        mdo.getMoveHistory().put(moveNum, endTurnMove);

                                        Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, turnBasedMatch.getMatchId(), Game.saveGameToByteArray(mdo), nextParticipant).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                                            @Override
                                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {

                                            }
                                        });

                                        Games.TurnBasedMultiplayer.dismissMatch(mGoogleApiClient, turnBasedMatch.getMatchId());
                                    }
                                }
                                progressDialog.show();
                                Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, statusesToLoad).setResultCallback(new LoadMatchesCallback());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        if (turnBasedMatch.getData() != null) {

            MatchDataObject mdo = Game.getGameDataFromByteArray(turnBasedMatch.getData());

            int mapNumber = mdo.getMapNumber();
            if (mapNumber < 0) {
                mapNumber = 3;
            }
            String mapNameText = activity.getResources().getStringArray(R.array.online_map_list)[mapNumber];
            ArrayList<String> participantIds = turnBasedMatch.getParticipantIds();

            String yourPositionString = "with ";

            int yourPositionInt = -1;
            for (int i = 0; i < participantIds.size(); i++) {
                String currentParticipant = participantIds.get(i);
                if (i == participantIds.size() - 1 && participantIds.size() > 1 && mdo.getNumberOfPlayers() == participantIds.size()) {
                    yourPositionString += "and ";
                }

                if (turnBasedMatch.getParticipantId(myPlayerId).equals(currentParticipant)) {
                    yourPositionInt = participantIds.indexOf(currentParticipant) + 1;
                    yourPositionString += "you";
                } else {
                    yourPositionString += turnBasedMatch.getParticipant(currentParticipant).getDisplayName();
                }

                if (i < participantIds.size() - 1) {
                    if (mdo.getNumberOfPlayers() > 2) {
                        yourPositionString += ", ";
                    } else {
                        yourPositionString += " ";
                    }
                }
            }
            if (mdo.getNumberOfPlayers() > participantIds.size()) {
                int numUnknown = mdo.getNumberOfPlayers() - participantIds.size();
                yourPositionString += (participantIds.size() == 1 ? " and " : ", and ") + numUnknown + " unknown" + (numUnknown == 1 ? " player" : " players");
            }

            mapName.setText(mapNameText);
            yourPosition.setText(yourPositionString);

            Date dateOfCreation = new Date(turnBasedMatch.getCreationTimestamp());
            SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            creationDate.setText(sdfDate.format(dateOfCreation));
            creationTime.setText(sdfTime.format(dateOfCreation));

            String matchStatusString = "";
            if (turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                matchStatus.setTextColor(activity.getResources().getColor(R.color.green_4));
                matchStatusString = "My turn";
            } else if (turnBasedMatch.getStatus() != TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) {
                matchStatus.setTextColor(activity.getResources().getColor(R.color.losing_color_red_1));
                matchStatusString = "Their turn";
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                yourPositionInt--;
                if (!mdo.getPlayerLoseOrder().contains(yourPositionInt)) {
                    matchStatus.setTextColor(activity.getResources().getColor(R.color.green_4));
                    matchStatusString = "You won";
                } else {
                    matchStatus.setTextColor(activity.getResources().getColor(R.color.losing_color_red_1));
                    matchStatusString = "You lost";
                }
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
                matchStatusString = "Auto-matching...";
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED) {
                matchStatus.setTextColor(activity.getResources().getColor(R.color.losing_color_red_1));
                matchStatusString = "Cancelled";
            } else if (turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
                matchStatus.setTextColor(activity.getResources().getColor(R.color.losing_color_red_1));
                matchStatusString = "Expired";
            } else {
                matchStatusString = "Not available";
            }
            matchStatus.setText(matchStatusString);

            Date lastUpdatedDate = new Date(turnBasedMatch.getLastUpdatedTimestamp());
            statusTimestamp.setText(sdfDate.format(lastUpdatedDate) + " " + sdfTime.format(lastUpdatedDate));

            if ((turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED)) {
                if (turnBasedMatch.canRematch()) {
                    btnReturn.setText("Rematch");
                    btnReturn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressDialog.setMessage("Sending request...");
                            progressDialog.show();
                            activity.rematchOnlineGame(turnBasedMatch);
                        }
                    });
                } else {
                    item.removeView(btnReturn);
                    btnReturnLayout.setBackgroundResource(R.drawable.online_match_menu_item_right_view);
                    btnReturnLayout.setEnabled(false);
                }
            } else { // match still in progress
                btnReturn.setText("Return");
                btnReturn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.setMessage("Loading game...");
                        progressDialog.show();
                        Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, turnBasedMatch.getMatchId()).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                                // A failed load has no match to open.
                                if (loadMatchResult.getStatus().isSuccess()) activity.loadOnlineGame(loadMatchResult.getMatch());
                                else progressDialog.hide();
                            }
                        });
                    }
                });
            }

            if (turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED || turnBasedMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED ||
                    turnBasedMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                btnCancel.setVisibility(View.VISIBLE);
            }

            item.setId(generateViewId1());

            return item;

        } else {
            mapName.setText("No Map");
            yourPosition.setText("");
            matchStatus.setText("ERROR. Game was not created");
            btnReturn.setVisibility(View.GONE);

            return item;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (LinearLayout) getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public void releaseDataBuffers() {

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    private class LoadMatchesCallback implements ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> {

        private Object lock = new Object();

        @Override
        public void onResult(TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {

            synchronized (lock) {
                // A failed load has no matches; the list keeps what it shows.
                if (!loadMatchesResult.getStatus().isSuccess()) {
                    progressDialog.hide();
                    return;
                }
                LoadMatchesResponse loadMatchesResponse = loadMatchesResult.getMatches();
                myTurnMatches = loadMatchesResponse.getMyTurnMatches();
                theirTurnMatches = loadMatchesResponse.getTheirTurnMatches();
                completedMatches = loadMatchesResponse.getCompletedMatches();
                invitations = loadMatchesResponse.getInvitations();

                boolean wrongParticipant = false;
                for (TurnBasedMatch tbm : myTurnMatches) {
                    if (tbm.getData() == null) {
                        wrongParticipant = true;
                        Games.TurnBasedMultiplayer.dismissMatch(mGoogleApiClient, tbm.getMatchId());
                    }
                }
                if (!wrongParticipant) {
                    System.out.println("total matches active: " + getCount());

                    if (observer != null) {
                        observer.onChanged();
                    } else {
                        System.out.println("no observer found");
                    }
                    progressDialog.hide();
                } else {
                    Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, statusesToLoad).setResultCallback(loadMatchesCallback);
                }
            }
        }
    }

    public static int generateViewId1() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public void updateListOfMatches() {
        progressDialog.show();
        Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, statusesToLoad).setResultCallback(new LoadMatchesCallback());
    }

    public void setGameTypeToShow(int gameTypeToShow) {
        if (gameTypeToShow != this.gameTypeToShow) {
            this.gameTypeToShow = gameTypeToShow;
            observer.onChanged();
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public int getMyTurnMatchesCount() {
        if (myTurnMatches != null) {
            System.out.println(myTurnMatches.getCount() + " myTurnMatches: adapter");
            return myTurnMatches.getCount();
        } else {
            System.out.println("no myTurnMatches: adapter");
            return 0;
        }
    }

}
