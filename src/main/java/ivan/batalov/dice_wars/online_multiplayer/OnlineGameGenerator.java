/*
 * Builds the Game for an online turn-based match and keeps the match's latest data. A match
 * without data gets a new game: players come from participants plus automatch slots, on a random,
 * generated or numbered map. A match with data is rebuilt from it, with this device's participant
 * marked as the human player. Both paths set the active player from the match's pending
 * participant through getActivePlayerNumber. setLastMatch accepts incoming data only when its move
 * number is not lower, and isCurrentFieldStateCorrect compares the local game against that stored
 * data.
 */
package ivan.batalov.dice_wars.online_multiplayer;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import ivan.batalov.dice_wars.Game;
import ivan.batalov.dice_wars.GameField;
import ivan.batalov.dice_wars.MatchDataObject;
import ivan.batalov.dice_wars.MyDiceUtilities;
import ivan.batalov.dice_wars.Player;
import ivan.batalov.dice_wars.R;

import java.util.ArrayList;
import java.util.Random;

public class OnlineGameGenerator {
    TurnBasedMatch lastMatch;
    MatchDataObject onlineGameData;
    Game game;
    boolean[][] matrix;
    int[][] terrMatrix;
    private String matchID;
    private String myPlayerId;
    private String myParticipantId;
    ArrayList<Integer> colors;

    /**
     * This delegates with allowNewMaps set to true.
     */
    public OnlineGameGenerator(Context context, TurnBasedMatch match, int mapChoice, String thisPlayerId, boolean oneTerrPerPlayer) {
        this(context, match, mapChoice, thisPlayerId, true, oneTerrPerPlayer);
    }

    public OnlineGameGenerator(Context context, TurnBasedMatch match, int mapChoice, String thisPlayerId,
                               boolean allowNewMaps, boolean oneTerrPerPlayer) {
        matchID = match.getMatchId();
        myPlayerId = thisPlayerId;
        myParticipantId = match.getParticipantId(thisPlayerId);
        lastMatch = match;
        // When data is null and allowNewMaps is false, createOnlineGameFromData builds nothing and
        // game stays null.
        if (match.getData() == null && allowNewMaps) {
            System.out.println("match data is null, generating a new game");
            generateNewGame(context, match, mapChoice, oneTerrPerPlayer);
        } else {
            createOnlineGameFromData(context, match);
        }
    }

    public void generateNewGame(Context context, TurnBasedMatch match, int mapChoice, boolean oneTerrPerPlayer) {
        // For example, an automatch minimum of 1 plus 1 participant gives 2 players. When 7
        // automatch slots are still open, the count becomes max(2, participants) instead.
        Bundle autoMatchBundle = match.getAutoMatchCriteria();
        int numberOfPlayers = 0;
        if (autoMatchBundle != null) {
            numberOfPlayers += autoMatchBundle.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
        }

        numberOfPlayers += match.getParticipantIds().size();
        if (match.getAvailableAutoMatchSlots() == 7) {
            numberOfPlayers = Math.max(2, match.getParticipantIds().size());
        }

        int playerNumber = 0;

        colors = Game.generatePlayersColors(context, numberOfPlayers);
        SparseArray<Player> listOfPlayers = new SparseArray<>(numberOfPlayers);
        for (int j = 0; j < numberOfPlayers; j++) {
            // Player 0 is this device's player, the others are remote.
            int playerType = Player.HUMAN_OPPONENT;
            if (j == 0) {
                playerType = Player.HUMAN;
            }

            int color = colors.get(j);
            Player player = new Player("none", playerType, j, color);
            listOfPlayers.put(playerNumber++, player);
        }

        // Only players up to the participant count get an id and a display name; automatch slots
        // keep the name "none".
        for (int i = 0; i < match.getParticipantIds().size(); i++) {
            Player player = listOfPlayers.get(i);
            String playerId = match.getParticipantIds().get(i);
            player.setPlayerId(playerId);
            player.setName(match.getParticipant(playerId).getDisplayName());
        }


        // 0 and -1 both mean a random map
        if (mapChoice == 0 || mapChoice == -1) {
            // nextInt(n − 1) + 1 gives 1 to n − 1, where n is the length of online_map_list. For
            // example, 6 entries give 1 to 5, so 0 is never picked.
            mapChoice = (new Random()).nextInt(context.getResources().getStringArray(R.array.online_map_list).length - 1) + 1;
        }

        // 1, 2 and 3 are generated maps of growing size
        if (mapChoice == 1 || mapChoice == 2 || mapChoice == 3) {
            int approxNumberOfTerrs = 0;
            if (mapChoice == 3) {
                approxNumberOfTerrs = Math.max(12, numberOfPlayers * 7);
            } else if (mapChoice == 2) {
                approxNumberOfTerrs = Math.max(12, numberOfPlayers * 5);
            } else if (mapChoice == 1) {
                approxNumberOfTerrs = Math.max(12, numberOfPlayers * 3);
            }
            // For example, 4 players on map 2 give approx max(12, 20) = 20 and a field size of
            // (int) sqrt(640) = 25. The third Game argument is then (int)(20 / 4 * 2.5) = 12,
            // where the integer division happens before scaling.
            int initialFieldSize = (int) Math.sqrt(approxNumberOfTerrs * 8 * 4);
            GameField fieldGenerator = new GameField(initialFieldSize, approxNumberOfTerrs, 8, 2.1f, 0);
            matrix = fieldGenerator.fieldMatrix;
            game = new Game(fieldGenerator, listOfPlayers, (int) (approxNumberOfTerrs / numberOfPlayers * 2.5), true,
                    oneTerrPerPlayer, 1);
            game.setActivePlayerNumber(getActivePlayerNumber());
        } else {
            // Any other number goes to Game's map-number constructor, and matrix stays null on
            // this path.
            game = new Game(context, listOfPlayers, mapChoice, true, oneTerrPerPlayer, 1);
            game.setActivePlayerNumber(getActivePlayerNumber());
        }

        // The resolved map number is stored, so a random choice is recorded as the actual map.
        onlineGameData = game.getMatchDataObject();
        onlineGameData.setMapNumber(mapChoice);
    }

    public void createOnlineGameFromData(Context context, TurnBasedMatch match) {
        if (match != lastMatch) {
            lastMatch = match;
        }
        byte[] data = match.getData();
        if (data != null) {
            onlineGameData = Game.getGameDataFromByteArray(data);
            System.out.println(onlineGameData.toString());
            int myIndex = -1;
            // myIndex stays −1 if this participant is not listed, and then every player gets
            // HUMAN_OPPONENT.
            for (int i = 0; i < match.getParticipantIds().size() && myIndex == -1; i++) {
                if (myParticipantId.equals(match.getParticipantIds().get(i))) {
                    myIndex = i;
                }
            }

            // The player count comes from the data, which can exceed the participants while
            // automatch slots are open; ids are assigned below only up to the participant count.
            int numOfPlayers = onlineGameData.getNumberOfPlayers();
            int[] types = new int[numOfPlayers];
            for (int i = 0; i < numOfPlayers; i++) {
                if (i == myIndex) {
                    types[i] = Player.HUMAN;
                } else {
                    types[i] = Player.HUMAN_OPPONENT;
                }
            }

            onlineGameData.setPlayerTypes(types);
            game = new Game(context, onlineGameData);

            ArrayList<String> playerIds = match.getParticipantIds();
            for (int i = 0; i < playerIds.size(); i++) {
                game.getListOfPlayers().get(i).setPlayerId(playerIds.get(i));
            }
            game.setActivePlayerNumber(getActivePlayerNumber());
        }

    }

    public Game getGame() {
        return game;
    }

    public boolean[][] getMatrix() {
        return matrix;
    }

    public MatchDataObject getOnlineGameData() {
        return onlineGameData;
    }

    public void setOnlineGameData(MatchDataObject data) {
        onlineGameData = data;
    }

    public TurnBasedMatch getLastMatch() {
        return lastMatch;
    }

    /**
     * For example, with 10 stored moves, incoming data with 10 moves is accepted and data with 9
     * is ignored. A null match or null data changes nothing.
     */
    public void setLastMatch(TurnBasedMatch match) {
        if (match != null && match.getData() != null) {
            MatchDataObject newData = Game.getGameDataFromByteArray(match.getData());
            if (onlineGameData.getLastMoveNumber() <= newData.getLastMoveNumber()) {
                onlineGameData = newData;
                lastMatch = match;
            }
        }
    }

    /**
     * MyDiceUtilities works out the player after the current active one, and the match maps that
     * number to a participant id.
     */
    public String nextParticipantId(MatchDataObject data) {
        int nextPlayerNum = MyDiceUtilities.nextPlayerNumber(data, getActivePlayerNumber());
        return MyDiceUtilities.getParticipantId(lastMatch, nextPlayerNum);
    }

    /**
     * Returns false at the first mismatch. It checks the move number, then the owner and dice of
     * each territory, the saved dice, the protected territories compared by size and membership,
     * and finally the active player. The loops are bounded by the local game's array lengths.
     */
    public boolean isCurrentFieldStateCorrect() {
        MatchDataObject inGameData = game.getMatchDataObject();
        if (inGameData.getLastMoveNumber() != onlineGameData.getLastMoveNumber()) {
            System.out.println("Incorrect state field: number of moves does not match!");
            return false;
        }
        for (int i = 0; i < inGameData.getTerrOwners().length; i++) {
            if (inGameData.getTerrOwners()[i] != onlineGameData.getTerrOwners()[i] ||
                    inGameData.getTerrDice()[i] != onlineGameData.getTerrDice()[i]) {
                System.out.println("Incorrect state field: terrOwners or terrDice are not matching!");
                return false;
            }
        }
        for (int i = 0; i < inGameData.getSavedDice().length; i++) {
            if (inGameData.getSavedDice()[i] != onlineGameData.getSavedDice()[i]) {
                System.out.println("Incorrect state field: storedDice are not matching!");
                return false;
            }
        }
        if (inGameData.getProtectedTerrs().size() != onlineGameData.getProtectedTerrs().size()) {
            System.out.println("Incorrect state field: protected terrs sizes are not matching!");
            return false;
        }
        for (int i = 0; i < inGameData.getProtectedTerrs().size(); i++) {
            Integer protectedTerr = inGameData.getProtectedTerrs().get(i);
            if (!onlineGameData.getProtectedTerrs().contains(protectedTerr)) {
                System.out.println("Incorrect state field: protectedDice are not matching");
                return false;
            }
        }
        if (onlineGameData.getActivePlayerNumber() != game.getActivePlayerNumber()) {
            System.out.println("Incorrect state field: activePlayer are not matching. Offline: " +
                    game.getActivePlayerNumber() + ", online: " + getActivePlayerNumber());
            return false;
        }

        return true;
    }

    /**
     * This is the index of the pending participant. With none pending it returns the participant
     * count while automatching, so 2 participants give 2, the first open slot, and otherwise 0. It
     * returns −1 if the pending id is not listed.
     */
    public int getActivePlayerNumber() {
        String nextParticipantId = lastMatch.getPendingParticipantId();
        if (nextParticipantId == null) {
            if (lastMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
                return lastMatch.getParticipantIds().size();
            } else {
                return 0;
            }
        }
        int nextPlayerNumber = -1;
        for (int i = 0; i < lastMatch.getParticipantIds().size(); i++) {
            if (nextParticipantId.equals(lastMatch.getParticipantIds().get(i))) {
                nextPlayerNumber = i;
                break;
            }
        }
        return nextPlayerNumber;
    }

    public String thisParticipantId() {
        return myParticipantId;
    }

    public String getMatchID() {
        return matchID;
    }
}
