/*
 * Holds one player's name, type code, number, colour, owned-territory map, id and a capped reserve
 * of stored dice. The type and number are fixed at construction; the other fields have setters.
 */
package ivan.batalov.dice_wars;

import android.util.SparseArray;

public class Player {
	/**
	 * Type codes passed to the constructor as playerType.
	 */
	public static final int HUMAN = 10;
	public static final int AI = 11;
	public static final int HUMAN_OPPONENT = 12;

	/**
	 * Stays null until setOwnedTerritories is called, because the constructor does not set it.
	 */
	private SparseArray<Integer> ownedTerritories;
	private String name;
	private int playerColor;
	private final int playerType;
	private final int playerNumber;
	private String playerId;

	private int diceStored = 0;
	public static final int MAX_STORED_DICE = 21;
	
	public Player(String name, int playerType, int playerNumber, int playerColor) {
		this.name = name;
		this.playerType = playerType;
		this.playerNumber = playerNumber;
		this.playerColor = playerColor;
	}

	public SparseArray<Integer> getOwnedTerritories() {
		return ownedTerritories;
	}

	public void setOwnedTerritories(SparseArray<Integer> ownedTerritories) {
		this.ownedTerritories = ownedTerritories;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPlayerType() {
		return playerType;
	}

	public int getPlayerNumber() {
		return playerNumber;
	}

	public int getPlayerColor() {
		return playerColor;
	}

	public void setPlayerColor(int playerColor) {
		this.playerColor = playerColor;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	
	public int getDiceStored(){
		return diceStored;
	}
	
	/**
	 * Clamps values above MAX_STORED_DICE; lower values are stored as given.
	 */
	public void setDiceStored(int diceStored){
		if (diceStored > MAX_STORED_DICE){
			diceStored = MAX_STORED_DICE;
		}
		this.diceStored = diceStored;
	}
	
	public void addDiceForStoring(int diceNumber){
		// Adds only up to the remaining room, so with 18 stored, adding 5 leaves 21.
		int max = Player.MAX_STORED_DICE - this.diceStored;
		this.diceStored += Math.min(diceNumber, max);
	}
	
	
}
