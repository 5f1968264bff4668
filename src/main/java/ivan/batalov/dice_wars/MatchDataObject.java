/*
 * Holds a match's state in a serializable form: territory owners, dice and coordinates, per-player
 * saved dice, types and power-up counts, snapshots of the starting board, and a move history keyed
 * by move number. Each move is an int[2][n] row pair: an attack puts player numbers in column 0,
 * territories in column 1 and dice from column 2, while leave and power-up moves are one column
 * wide with a negative code in [0][0] and its argument in [1][0]. getMoveType tells the two apart
 * by the sign of [0][0], and automatically numbered moves take the last key plus one. Jackson
 * skips unknown properties when reading it back.
 */
package ivan.batalov.dice_wars;

import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Data structure used to store data about a match
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatchDataObject implements Serializable {
	/**
	 * The move codes are negative so they cannot be mistaken for a player number in [0][0], which
	 * getMoveType relies on.
	 */
	public final static int ATTACK = -1234;
	public final static int END_TURN = -2345;
	public final static int LEAVE_MATCH = -3456;
	public final static int POWER_UP_ADD_DICE_NOW_USED = -8765;
	public final static int POWER_UP_ADD_ONE_DIE_USED = -9876;
	public final static int POWER_UP_PROTECT_TERRS_USED = -7654;
	public final static int MAX_POWER_UPS_PER_MATCH = 5;
	/**
	 * Returned by the per-move getters when no move has that number.
	 */
	public final static int MOVE_ERROR = -1;
	
	/**
	 * Static, so it belongs to the class and is not written out with each object by Java
	 * serialization.
	 */
	public static int CURRENT_DATA_OBJECT_VERSION = 1;
	private int[] terrOwners;
	private int[] terrDice;
	private int[] playerTypes;
	private ArrayList<ArrayList<Coordinate>> terrLands;
	private int[] savedDice;
	/**
	 * Appended by addLeaveMatchMove; compareFinalState requires the same players in the same
	 * order.
	 */
	private ArrayList<Integer> playerLoseOrder = new ArrayList<Integer>();
	/**
	 * Compared in compareFinalState as a set: equal size and every entry present, order ignored.
	 */
	private ArrayList<Integer> protectedTerrs = new ArrayList<Integer>();
	private int mapNumber = -1;
	private int[] powerUpsUsed;
	private int[] initialTerrDice;
	private int[] initialTerrOwners;
	private boolean fairness;
	private int gameDifficulty = 1;
	private int minDieScore = 1;
	private int maxDieScore = 6;
	private HashMap<String, Integer> intentExtras = new HashMap<String, Integer>();
	/**
	 * Kept sorted by move number, so lastKey gives the highest move and new moves go after it.
	 */
	private TreeMap<Integer, int[][]> moveHistory = new TreeMap<Integer, int[][]>();
	private int activePlayerNumber;
	//moveData stores all the moves that were made during the match, where the key is the move number
	//int[][] moveData stores current move information in the following format:
	// {attackingPlayer attackingTerritory atkDie1 atkDie2 atkDie3 atkDie4 atkDie5 atkDie6}
	// {attackedPlayer attackedTerritory dfnDie1 dfnDie2 dfnDie3 dfnDie4 dfnDie5 dfnDie6}
	
	public MatchDataObject() {
		
	}
	
	/**
	 * Takes the arrays and lists by reference, except that the starting owners and dice are
	 * copied.
	 */
	private MatchDataObject(int mapNumber, int[] terrOwners, int[] terrDice,
			ArrayList<ArrayList<Coordinate>> terrLands, int[] savedDice, int[] powerUpsUsedByPlayers) {
		this.mapNumber = mapNumber;
		this.terrOwners = terrOwners;
		this.terrDice = terrDice;
		this.terrLands = terrLands;
		this.savedDice = savedDice;
		this.powerUpsUsed = powerUpsUsedByPlayers;
		
		// A copy, so later changes to terrDice leave the starting snapshot unchanged.
		initialTerrDice = Arrays.copyOf(terrDice, terrDice.length);
		initialTerrOwners = Arrays.copyOf(terrOwners, terrOwners.length);
	}
	
	/**
	 * Reads the live game objects by key from 0 to size - 1, so territories and players must be
	 * keyed by those indexes; power-up counts start at zero for every player.
	 */
	public MatchDataObject(
			SparseArray<Territory> terrList, SparseArray<Player> playerList, int mapNumber) {
		terrOwners = new int[terrList.size()];
		terrDice = new int[terrList.size()];
		terrLands = new ArrayList<ArrayList<Coordinate>>(terrList.size());
		this.mapNumber = mapNumber;
		
		Territory currTerr;
		//getting territories' owners, dice count and coordinates
		for (int i = 0; i < terrList.size(); i++) {
			currTerr = terrList.get(i);
			terrOwners[i] = currTerr.getOwner();
			terrDice[i] = currTerr.getNumberOfDices();
			terrLands.add(i, currTerr.getTerrLand());
		}
		
		//extracting saved dice for each player
		savedDice = new int[playerList.size()];
		for (int i = 0; i < playerList.size(); i++) {
			savedDice[i] = playerList.get(i).getDiceStored();
		}
		
		//getting players' types
		playerTypes = new int[playerList.size()];
		for (int i = 0; i < playerList.size(); i++) {
			playerTypes[i] = playerList.get(i).getPlayerType();
		}
		
		//initializing power ups data
		powerUpsUsed = new int[playerList.size()];
		
		//initializing initial territory data
		initialTerrDice = Arrays.copyOf(terrDice, terrDice.length);
		initialTerrOwners = Arrays.copyOf(terrOwners, terrOwners.length);
	}
	
	public int getNumberOfPlayers() {
		// The player count comes from savedDice, so an object built empty reports 0 until
		// savedDice is set.
		return (savedDice != null ? savedDice.length : 0);
	}

	public int[] getSavedDice() {
		return savedDice;
	}

	public void setSavedDice(int[] savedDice) {
		this.savedDice = savedDice;
	}

	public int[] getTerrOwners() {
		return terrOwners;
	}

	public void setTerrOwners(int[] terrOwners) {
		this.terrOwners = terrOwners;
	}

	public int[] getTerrDice() {
		return terrDice;
	}

	public void setTerrDice(int[] terrDice) {
		this.terrDice = terrDice;
	}

	public ArrayList<ArrayList<Coordinate>> getTerrLands() {
		return terrLands;
	}

	public void setTerrLands(ArrayList<ArrayList<Coordinate>> terrLands) {
		this.terrLands = terrLands;
	}

	public TreeMap<Integer, int[][]> getMoveHistory() {
		return moveHistory;
	}
	
	public int getLastMoveNumber() {
		// Gives 0 for an empty history, so the first automatically numbered move is 1.
		return (moveHistory.isEmpty() ? 0 : moveHistory.lastKey().intValue());
	}

	public void setMoveHistory(TreeMap<Integer, int[][]> rawMoveHistory) {
		moveHistory = rawMoveHistory;
	}
	
	public int[][] getMoveData(int moveNumber) {
		return moveHistory.get(moveNumber);
	}
	
	public void addMoveData(int moveNumber, int[][] moveData) {
		moveHistory.put(moveNumber, moveData);
	}
	
	/**
	 * Stores the following move data into moveData format:
	 *
	 * {attackingPlayer attackingTerritory atkDie1 atkDie2 atkDie3 atkDie4 atkDie5 atkDie6}
	 * {attackedPlayer attackedTerritory dfnDie1 dfnDie2 dfnDie3 dfnDie4 dfnDie5 dfnDie6}
	 */
	public void addMoveData(int moveNumber,
			int attackingPlayer, int attackingTerritory, ArrayList<Integer> attackingDice,
			int attackedPlayer, int attackedTerritory, ArrayList<Integer> attackedDice) {
		// The width fits the longer dice list and the shorter row is padded with zeros: 3 attack
		// dice and 2 defense dice give 5 columns, with [1][4] left at 0.
		int[][] moveData = new int[2][2 + Math.max(attackingDice.size(), attackedDice.size())];
		
		moveData[0][0] = attackingPlayer;
		moveData[1][0] = attackedPlayer;
		
		moveData[0][1] = attackingTerritory;
		moveData[1][1] = attackedTerritory;
		
		for (int i = 2; i < moveData[0].length; i++) {
			if (i - 2 < attackingDice.size()) {
				moveData[0][i] = attackingDice.get(i - 2);
			}
			if (i - 2 < attackedDice.size()) {
				moveData[1][i] = attackedDice.get(i - 2);
			}
		}
		
		moveHistory.put(moveNumber, moveData);
	}
	
	public void addLeaveMatchMove(int playerNumber) {
		int[][] moveData = new int[2][1];
		moveData[0][0] = LEAVE_MATCH;
		moveData[1][0] = playerNumber;
		// Stored as a one-column move, with the code in [0][0] and the player in [1][0].
		moveHistory.put(getLastMoveNumber() + 1, moveData);
		
		playerLoseOrder.add(playerNumber);
	}
	
	public int getAttackingPlayerNumber(int moveNumber) {
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			// For a leave or power-up move this returns the negative move code, so check
			// getMoveType first.
			return moveData[0][0];
		}
		return MOVE_ERROR;
	}
	
	public int getAttackedPlayerNumber(int moveNumber) {
		int[][]moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			return moveData[1][0];
		}
		return MOVE_ERROR;
	}
	
	public int getAttackingTerrNumber(int moveNumber) {
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			// Leave and power-up rows have only column 0, so this index exists only for attack
			// moves.
			return moveData[0][1];
		}
		return MOVE_ERROR;
	}
	
	public int getAttackedTerrNumber(int moveNumber) {
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			return moveData[1][1];
		}
		return MOVE_ERROR;
	}
	
	public ArrayList<Integer> getAttackingDice(int moveNumber) {
		ArrayList<Integer> result = null;
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			// Only positive values are collected, which drops the zero padding added when the
			// other side rolled more dice; null means no such move.
			result = new ArrayList<Integer>(moveData[0].length - 1);
			for (int i = 2; i < moveData[0].length; i++) {
				if (moveData[0][i] > 0) {
					result.add(moveData[0][i]);
				}
			}
		}
		return result;
	}
	
	public ArrayList<Integer> getAttackedDice(int moveNumber) {
		ArrayList<Integer> result = null;
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			result = new ArrayList<Integer>(moveData[1].length - 1);
			for (int i = 2; i < moveData[1].length; i++) {
				if (moveData[1][i] > 0) {
					result.add(moveData[1][i]);
				}
			}
		}
		return result;
	}
	
	public int getMoveType(int moveNumber) {
		int result = MOVE_ERROR;
		int[][] moveData = moveHistory.get(moveNumber);
		if (moveData != null) {
			// A non-negative first cell is a player number, so 2 gives ATTACK while -3456 is
			// returned as LEAVE_MATCH.
			result = (moveData[0][0] >= 0 ? ATTACK : moveData[0][0]);
		}
		return result;
	}
	
	public void addNewMove(int attackingPlayer, int attackingTerritory,
			ArrayList<Integer> attackingDice, int attackedPlayer,
			int attackedTerritory, ArrayList<Integer> attackedDice) {
		// Builds the same layout as addMoveData but numbers the move itself as the last key plus
		// one.
		int[][] moveData = new int[2][2 + Math.max(attackingDice.size(), attackedDice.size())];
		
		moveData[0][0] = attackingPlayer;
		moveData[1][0] = attackedPlayer;
		
		moveData[0][1] = attackingTerritory;
		moveData[1][1] = attackedTerritory;
		
		for (int i = 2; i < moveData[0].length; i++) {
			if (attackingDice.size() > i - 2) {
				moveData[0][i] = attackingDice.get(i - 2);
			}
			if (attackedDice.size() > i - 2) {
				moveData[1][i] = attackedDice.get(i - 2);
			}
		}
		
		moveHistory.put(getLastMoveNumber() + 1, moveData);
	}
	
	/**
	 * Records a power-up as a one-column move: the code in [0][0] and the chosen territory in
	 * [1][0].
	 */
	public void addNewMovePowerUpWithChosenTerritory(int moveType, int territoryNumber) {
		int[][] moveData = new int[2][1];
		
		moveData[0][0] = moveType;
		moveData[1][0] = territoryNumber;
		
		moveHistory.put(getLastMoveNumber() + 1, moveData);
	}
	
	public int getPowerUpChosenTerritory(int moveNumber) {
		// The move must exist. Only the add-one-die and protect codes carry a territory; any other
		// move gives -1.
		if (moveHistory.get(moveNumber)[0][0] == POWER_UP_ADD_ONE_DIE_USED
				|| moveHistory.get(moveNumber)[0][0] == POWER_UP_PROTECT_TERRS_USED) {
			return moveHistory.get(moveNumber)[1][0];
		}
		return -1;
	}
	
	@Override
	public String toString() {
		String result = "";
		if (terrOwners != null) {
			result += "Territory owners: ";
			for (int i = 0; i < terrOwners.length; i++) {
				result += terrOwners[i] + "; ";
			}
			result += "\n";
		}
		if (terrDice != null) {
			result += "Territory dice: ";
			for (int i = 0; i < terrDice.length; i++) {
				result += terrDice[i] + "; ";
			}
			result += "\n";
		}
		if (terrLands != null) {
			result += "Territory lands: " + terrLands.toString() + "\n";
		}
		if (savedDice != null) {
			result += "Saved dice: " + Arrays.toString(savedDice) + "\n";
		}
		if (powerUpsUsed != null) {
			result += "Power ups used: " + Arrays.toString(powerUpsUsed) + "\n";
		}
		// The move count is the highest move number, not the map's size.
		result += "Move count: " + getLastMoveNumber();
		return result;
	}

	public ArrayList<Integer> getPlayerLoseOrder() {
		return playerLoseOrder;
	}

	public void setPlayerLoseOrder(ArrayList<Integer> playerLoseOrder) {
		this.playerLoseOrder = playerLoseOrder;
	}

	public ArrayList<Integer> getProtectedTerrs() {
		return protectedTerrs;
	}

	public void setProtectedTerrs(ArrayList<Integer> protectedTerrs) {
		this.protectedTerrs = protectedTerrs;
	}

	public int getMapNumber() {
		return mapNumber;
	}

	public void setMapNumber(int mapNumber) {
		this.mapNumber = mapNumber;
	}

	public int[] getPowerUpsUsed() {
		return powerUpsUsed;
	}

	public void setPowerUpsUsed(int[] powerUpsUsed) {
		this.powerUpsUsed = powerUpsUsed;
	}

	public int[] getInitialTerrDice() {
		return initialTerrDice;
	}

	public void setInitialTerrDice(int[] initialTerrDice) {
		this.initialTerrDice = initialTerrDice;
	}

	public int[] getInitialTerrOwners() {
		return initialTerrOwners;
	}

	public void setInitialTerrOwners(int[] initialTerrOwners) {
		this.initialTerrOwners = initialTerrOwners;
	}

	public boolean getFairness() {
		return fairness;
	}

	public void setFairness(boolean fairness) {
		this.fairness = fairness;
	}

	public int[] getPlayerTypes() {
		return playerTypes;
	}

	public void setPlayerTypes(int[] playerTypes) {
		this.playerTypes = playerTypes;
	}

	public int getGameDifficulty() {
		return gameDifficulty;
	}

	public void setGameDifficulty(int gameDifficulty) {
		this.gameDifficulty = gameDifficulty;
	}
	
	/**
	 * Compares final state of this MatchDataObject to an external one
	 */
	public boolean compareFinalState(MatchDataObject mdo) {
		// Compares only the current board and player arrays, not the starting snapshots or the
		// move history. Each loop runs over this object's lengths, so mdo's arrays must be at
		// least as long; the first difference is printed and ends the check.
		for (int i = 0; i < terrOwners.length; i++) {
			if (terrOwners[i] != mdo.terrOwners[i]) {
				System.out.println("terrOwners don't match!");
				return false;
			}
		}
		for (int i = 0; i < terrDice.length; i++) {
			if (terrDice[i] != mdo.terrDice[i]) {
				System.out.println("terrDice don't match!");
				return false;
			}
		}
		for (int i = 0; i < savedDice.length; i++) {
			if (savedDice[i] != mdo.savedDice[i]) {
				System.out.println("savedDice don't match!");
				return false;
			}
		}
		for (int i = 0; i < powerUpsUsed.length; i++) {
			if (powerUpsUsed[i] != mdo.powerUpsUsed[i]) {
				System.out.println("powerUpsUsed don't match!");
				return false;
			}
		}
		
		// A size check first, so the element loop that follows cannot run past mdo's list.
		if (playerLoseOrder.size() != mdo.playerLoseOrder.size()) {
			System.out.println("playerLoseOrder sizes don't match!");
			return false;
		}
		for (int i = 0; i < playerLoseOrder.size(); i++) {
			if (playerLoseOrder.get(i) != mdo.playerLoseOrder.get(i)) {
				System.out.println("playerLoseOrder don't match!");
				return false;
			}
		}
		
		// With equal sizes, contains checks each entry regardless of order.
		if (protectedTerrs.size() != mdo.protectedTerrs.size()) {
			System.out.println("protectedTerrs sizes don't match!");
			return false;
		}
		for (int i = 0; i < protectedTerrs.size(); i++) {
			if (!mdo.protectedTerrs.contains(protectedTerrs.get(i))) {
				System.out.println("protectedTerrs don't match!");
				return false;
			}
		}
		
		return true;
	}

	public int getActivePlayerNumber() {
		return activePlayerNumber;
	}

	public void setActivePlayerNumber(int activePlayerNumber) {
		this.activePlayerNumber = activePlayerNumber;
	}

	public HashMap<String, Integer> getIntentExtras() {
		return intentExtras;
	}

	public void setIntentExtras(HashMap<String, Integer> intentExtras) {
		this.intentExtras = intentExtras;
	}

	public int getMaxDieScore() {
		return maxDieScore;
	}

	public void setMaxDieScore(int maxDieScore) {
		this.maxDieScore = maxDieScore;
	}

	/**
	 * Defaults to 1, and the maximum defaults to 6, a six-sided die.
	 */
	public int getMinDieScore() {
		return minDieScore;
	}

	public void setMinDieScore(int minDieScore) {
		this.minDieScore = minDieScore;
	}
}
