/*
 * Runs one territory-and-dice match. The board is held as integer-keyed Territory objects plus two
 * cell grids, the players are keyed by number, and a MatchDataObject mirrors every change in its
 * owner, dice and saved-dice arrays and in its move history. The constructors either build a fresh
 * board and hand out territories at random, or rebuild one from saved match data. Play goes
 * through attack (or setTurnParameters when the dice are already known) and then endTurn, which
 * adds reinforcement dice and moves on the active player; each step edits the live objects and the
 * match arrays side by side. findBestMove chooses AI attacks through profitFunctionEasy, getDanger
 * and getMaxLandArea, which share scratch fields, and match data is stored as Smile-encoded bytes
 * through Jackson.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Random;

public class Game {
	
	
	
	/**
	 * Grid indexed [x][y] that is true on every cell covered by some territory; it is sized by the
	 * largest coordinates seen.
	 */
	private boolean[][] matrix;
	/**
	 * Same grid shape, holding the key of the territory on each cell and -1 on empty cells;
	 * together with matrix it is what GameField.buildConnections reads to find neighbours.
	 */
	private int[][] terrMatrix;
	
	/**
	 * Territories keyed by index; the same index selects the entry in the match data's owner and
	 * dice arrays.
	 */
	private SparseArray<Territory> listOfTerritories;
	/**
	 * Players keyed by player number; several loops call get(i) or index arrays by key, so keys
	 * are expected to run from 0 to n-1.
	 */
	private SparseArray<Player> listOfPlayers;
	/**
	 * Key of the player whose turn it is; endTurn and setActivePlayerNumber also write it into
	 * matchDataObject so a saved match resumes on that player.
	 */
	private int activePlayerNumber = 0;
	/**
	 * Serializable copy of the match state: territory owners and dice, saved dice, protected
	 * territories, and the move history that attack, endTurn and the power-ups append to.
	 */
	private MatchDataObject matchDataObject;
	
	/**
	 * Territory states after the last attack or power-up reinforcement, cleared at the start of
	 * each, so a caller can repaint just these.
	 */
	private ArrayList<Territory.TerritoryData> modifiedTerrs = new ArrayList<Territory.TerritoryData>();
	
	/**
	 * if fairness mode is On, dice are added to each player at the end of his own turn.
	 * Turn passes to the next player.
	 */
	private boolean fairness;

	/**
	 * Inclusive die range used by throwDices; the save constructor reloads both bounds from match
	 * data.
	 */
	private int minDieScore = 1;

	private int maxDieScore = 6;

	/**
	 * Only EASY changes play: in attack it gives a sure win to a human who has more dice.
	 */
	private static final int DIFFICULTY_EASY = 0;

	private static final int DIFFICULTY_NORMAL = 1;

	/**
	 * In easy mode an attack of a human player with more dice than the defender always succeeds.
	 */
	private int gameDifficulty;




	/**
	 * Return codes of checkIfSomeoneWon; the numbers only need to differ from each other.
	 */
	public static final int MATCH_ENDED_I_WON = 1234;

	public static final int MATCH_ENDED_I_LOST = 2345;

	public static final int MATCH_NOT_ENDED = 3456;
	
	/**
	 * Dice of the last attack: index 0 holds the attacker's faces and index 1 the defender's.
	 */
	private ArrayList<ArrayList<Integer>> lastMoveDice = new ArrayList<ArrayList<Integer>>();
	
	
	
	/**
	 * Face sums from the last attack; the side with the strictly larger sum wins.
	 */
	private int lastAttackingScore;
	private int lastAttackedScore;
	


	/**
	 * territories that may not be attacked until their owner becomes the active player again.
	 */
	ArrayList<Integer> protectedTerritories = new ArrayList<Integer>();
	
	/**
	 * pre-set dice throws used instead of random ones, taken from the end of the list.
	 * Tutorial purposes only.
	 */
	private ArrayList<ArrayList<Integer>> preSetDices;
	
	/**
	 * Owner and dice of the attacking (index 0) and attacked (index 1) territory before the last
	 * attack; the getLastAttack... methods read it and return -1 until it holds both.
	 */
	private ArrayList<Territory.TerritoryData> preModifiedTerrs = new ArrayList<Territory.TerritoryData>();
	
	/**
	 * Reused list into which the SparseArray overload of getMaxLandArea copies keys, because the
	 * list overload consumes its argument.
	 */
	ArrayList<Integer> terrsForMaxArea = new ArrayList<Integer>();
	/**
	 * Shared generator for dice throws, the alternate distribution, the reinforcement picks and
	 * the AI's chance rolls.
	 */
	Random rand = new SecureRandom();
	
	//for AI only
	SparseArray<Integer> ownedTerritories;
	/**
	 * Result of findBestMove: the attacking and attacked territory keys, or -1 in both when the AI
	 * should not attack.
	 */
	int[] moveParameters;
	/**
	 * Best score found in the current findBestMove scan; it starts at -100 so any scored neighbour
	 * replaces it.
	 */
	float maxProfit;
	int attackingDice;
	int attackedDice;
	/**
	 * Scratch copy of the active player's territories with a won attack applied, rebuilt by each
	 * getDangerChangeAndLandAdvance call.
	 */
	SparseArray<Integer> newOwnedTerritories = new SparseArray<Integer>();
	/**
	 * Enemy territories already counted in the running getDanger call, so each one adds danger
	 * only once.
	 */
	ArrayList<Integer> usedTerritories = new ArrayList<Integer>();
	ArrayList<Integer> neighbors;
	float dangerChange;
	float landAdvance;
	int neighborOwner;
	float[] results;
	int diceIncrement;
	int emptySlots;

	/**
	 * Set only by the GameField constructor; distributeOneTerritoryEach falls back to its
	 * territory list.
	 */
	private GameField gameField;

	/**
	 * Builds a new match from a bundled map. It reads the cell lists, sizes and fills both grids,
	 * links neighbours, hands out territories and creates fresh match data. listOfPlayers must not
	 * be empty, because the dice budget divides by its size.
	 */
	public Game(Context context, SparseArray<Player> listOfPlayers, int mapNumber, boolean fairness,
                boolean useAlternateDistributor, int gameDifficulty){
		
		this.listOfPlayers = listOfPlayers;
		this.fairness = fairness;
		this.gameDifficulty = gameDifficulty;

		//create territories
		TypedArray ta = context.getResources().obtainTypedArray(R.array.online_map_list_resources);
		// mapNumber indexes the array of map resources; getResourceId returns the default 0 when
		// the entry is not a resource.
		int resID = ta.getResourceId(mapNumber, 0);
		ArrayList<ArrayList<Coordinate>> terrLandsInitial = LevelGenerator.getTerrLands(resID, context);
		ta.recycle();


		//initialize fields

		int matrixWidth = 0;
		int matrixHeight = 0;


		// Grid size is the largest coordinate plus one on each axis, so cells up to x = 9 and y =
		// 6 give a 10 by 7 grid.
		for (int i = 0; i < terrLandsInitial.size(); i++) {
			ArrayList<Coordinate> territory = terrLandsInitial.get(i);
			for (Coordinate coord:territory){
				matrixWidth = Math.max(coord.x + 1, matrixWidth);
				matrixHeight = Math.max(coord.y + 1, matrixHeight);
			}
		}

		matrix = new boolean[matrixWidth][matrixHeight];
		terrMatrix = new int[matrixWidth][matrixHeight];
		for (int i = 0; i < terrMatrix.length; i++) {
			// -1 marks cells that belong to no territory, since territory keys start at 0.
			Arrays.fill(terrMatrix[i], -1);
		}

		listOfTerritories = new SparseArray<>(terrLandsInitial.size());

		for (int i = 0; i < terrLandsInitial.size(); i++) {
			// Every territory starts neutral (owner -1) until the distribution below assigns
			// owners.
			Territory territory = new Territory(i, terrLandsInitial.get(i), -1);

			listOfTerritories.put(i, territory);
			for (Coordinate c:terrLandsInitial.get(i)){
				matrix[c.x][c.y] = true;
				terrMatrix[c.x][c.y] = i;
			}
		}



		// build connections
		for (int i = 0; i < terrLandsInitial.size(); i++) {
			// Neighbour lists come from the two grids, so the grids must be filled first; the
			// returned array replaces listOfTerritories.
			listOfTerritories = GameField.buildConnections(listOfTerritories, matrix, terrMatrix);
		}

		//distribute territories
		if (!useAlternateDistributor) {
			// The dice budget per player is territories per player times 5/2, in integer steps: 30
			// territories and 4 players give 30/4 = 7, then 7*5 = 35, then 35/2 = 17.
			distributeTerritories(listOfTerritories.size()/listOfPlayers.size() * 5/2, listOfTerritories, listOfPlayers);
		}
		else {
			// Alternate start: each player gets a single territory with 2 dice, and all other
			// territories become neutral with about 2 dice each.
			distributeOneTerritoryEach(2);
		}

		matchDataObject = new MatchDataObject(listOfTerritories, listOfPlayers, -1);
		matchDataObject.setFairness(fairness);
		matchDataObject.setGameDifficulty(gameDifficulty);
	}

	/**
	 * Rebuilds a match from saved data. Players, grids, neighbours and each player's territory map
	 * are recreated from its arrays, and the given match data object becomes this game's own.
	 */
	public Game(Context context, MatchDataObject matchDataObject) {
		this.matchDataObject = matchDataObject;

		minDieScore = this.matchDataObject.getMinDieScore();
		maxDieScore = this.matchDataObject.getMaxDieScore();
		this.fairness = this.matchDataObject.getFairness();
		// Player colours are not stored in match data; they are regenerated from the colour
		// preference and the player count.
		int numberOfPlayers = this.matchDataObject.getNumberOfPlayers();
		//infer players colors
		ArrayList<Integer> playersColors = generatePlayersColors(context, numberOfPlayers);

		//create players
		listOfPlayers = new SparseArray<Player>(numberOfPlayers);
		for (int i = 0; i < numberOfPlayers; i++) {
			String playerName;
			// Only the player type is stored, so names are fixed labels chosen by type.
			int playerType = this.matchDataObject.getPlayerTypes()[i];
			if (playerType == Player.AI){
				playerName = "Comp";
			}
			else {
				playerName = "Human";
			}
			Player player = new Player(playerName, playerType, i, playersColors.get(i));
			player.setDiceStored(this.matchDataObject.getSavedDice()[i]);
			listOfPlayers.put(i, player);
		}

		//create territories
		ArrayList<ArrayList<Coordinate>> terrLandsInitial = this.matchDataObject.getTerrLands();
		int[] terrDices = this.matchDataObject.getTerrDice();
		int[] terrOwners = this.matchDataObject.getTerrOwners();


		//initialize fields

		int matrixWidth = 0;
		int matrixHeight = 0;


		for (int i = 0; i < terrLandsInitial.size(); i++) {
			ArrayList<Coordinate> territory = terrLandsInitial.get(i);
			for (Coordinate coord:territory){
				matrixWidth = Math.max(coord.x + 1, matrixWidth);
				matrixHeight = Math.max(coord.y + 1, matrixHeight);
			}
		}

		matrix = new boolean[matrixWidth][matrixHeight];
		terrMatrix = new int[matrixWidth][matrixHeight];
		for (int i = 0; i < terrMatrix.length; i++) {
			Arrays.fill(terrMatrix[i], -1);
		}

		listOfTerritories = new SparseArray<Territory>(terrLandsInitial.size());

		for (int i = 0; i < terrLandsInitial.size(); i++) {
			Territory territory = new Territory(i, terrLandsInitial.get(i), -1);
			territory.setNumberOfDices(terrDices[i]);
			territory.setOwner(terrOwners[i]);
			listOfTerritories.put(i, territory);
			for (Coordinate c:terrLandsInitial.get(i)){
				matrix[c.x][c.y] = true;
				terrMatrix[c.x][c.y] = i;
			}
		}



		// build connections
		for (int i = 0; i < terrLandsInitial.size(); i++) {
			listOfTerritories = GameField.buildConnections(listOfTerritories, matrix, terrMatrix);
		}


		//save owned territories
		SparseArray<SparseArray<Integer>> ownedTerritories = new SparseArray<>();
		// Groups territories by owner, with dice as values; neutral territories collect under key
		// -1, which no player has, so they are never handed to a player.
		for (int i = 0; i < terrOwners.length; i++) {
			SparseArray<Integer> terrs = ownedTerritories.get(terrOwners[i]);
			if (terrs == null){
				terrs = new SparseArray<>();
				ownedTerritories.put(terrOwners[i], terrs);
			}
			terrs.put(i, terrDices[i]);
		}
		for (int i = 0; i < listOfPlayers.size(); i++) {
			Player player = listOfPlayers.valueAt(i);
			// A player left with no territory gets an empty map rather than null, because later
			// code calls size() on it.
			if (ownedTerritories.get(i) != null) {
				player.setOwnedTerritories(ownedTerritories.get(i));
			}
			else {
				player.setOwnedTerritories(new SparseArray<Integer>());
			}
		}

		// Difficulty is not restored from match data; a loaded game always plays at normal
		// difficulty, so the easy-mode sure win never applies.
		gameDifficulty = DIFFICULTY_NORMAL;

		// Read last, after the players exist, because endTurn and findBestMove index players by
		// it.
		activePlayerNumber = matchDataObject.getActivePlayerNumber();
	}

	
	/**
	 * Takes grids and territories already built by the caller, so no neighbours are built here;
	 * distribution is optional so that a prepared board can be kept as it is.
	 */
	public Game(SparseArray<Territory> listOfTerritories, SparseArray<Player> listOfPlayers, boolean[][] matrix,
                int[][] terrMatrix, boolean fairness, boolean distribute, boolean useAlternateDistributor, int gameDifficulty){
		this.listOfTerritories = listOfTerritories;
		this.listOfPlayers = listOfPlayers;
		this.fairness = fairness;
		this.gameDifficulty = gameDifficulty;
		this.matrix = matrix;
		this.terrMatrix = terrMatrix;
		
		//distribute
		if (distribute) {
			if (!useAlternateDistributor) {
				distributeTerritories(listOfTerritories.size() / listOfPlayers.size() * 5 / 2, this.listOfTerritories, listOfPlayers);
			}
			else {

				distributeOneTerritoryEach(2);
			}
		}
		
		matchDataObject = new MatchDataObject(listOfTerritories, listOfPlayers, -1);
		matchDataObject.setFairness(fairness);
		matchDataObject.setGameDifficulty(gameDifficulty);
	}



	/**
	 * Uses the GameField's territory list and grids by reference and always distributes
	 * territories.
	 */
	public Game(GameField gameField, SparseArray<Player> listOfPlayers, int initialDicesNumber, boolean fairness,
                boolean useAlternateDistributor, int gameDifficulty){
		this.gameField = gameField;
		this.listOfTerritories = gameField.territoriesList;
		this.listOfPlayers = listOfPlayers;
		this.fairness = fairness;
		this.gameDifficulty = gameDifficulty;
		this.matrix = gameField.fieldMatrix;
		this.terrMatrix = gameField.terrMatrix;

		//distribute
		if (useAlternateDistributor) {

			// The alternate distributor takes dice per territory, so the per-player budget is
			// divided by territories per player: 20 dice, 30 territories and 3 players give 20 /
			// 10.0 = 2.0.
			distributeOneTerritoryEach((float) initialDicesNumber / (gameField.territoriesList.size()/(float) listOfPlayers.size()));
		} else {
			distributeTerritories(initialDicesNumber, this.listOfTerritories, listOfPlayers);
		}

		matchDataObject = new MatchDataObject(listOfTerritories, listOfPlayers, -1);
		matchDataObject.setFairness(fairness);
		matchDataObject.setGameDifficulty(gameDifficulty);
	}


	/**
	 * Gives each player one start territory holding round(diceDistributionAverage) dice and leaves
	 * every other territory neutral. Starts are drawn first from territories not next to any
	 * earlier start; once none remain, they come from neighbours of earlier starts. Each player's
	 * owned map is replaced by one holding only the start.
	 */
	public void distributeOneTerritoryEach(float diceDistributionAverage){
		if (listOfTerritories == null && gameField != null){
			listOfTerritories = gameField.territoriesList;
		}

		int terrNumber = listOfTerritories.size();
		ArrayList<Integer> territoriesKeysRemaining = new ArrayList<>();
		ArrayList<Integer> territoriesKeysUnpossessed = new ArrayList<>();

		for (int i = 0; i < listOfTerritories.size(); i++) {
			territoriesKeysRemaining.add(listOfTerritories.keyAt(i));
		}

		// Math.round on a float rounds half up, so 2.5 gives 3 dice and 2.4 gives 2.
		int diceNum = Math.round(diceDistributionAverage);


		for (int i = 0; i < listOfPlayers.size(); i++) {
			int terrKey;
			//take a random territory not adjacent to the captured ones
			if (!territoriesKeysRemaining.isEmpty()) {
				SparseArray<Integer> territoryCapture = new SparseArray<>();
				// Uniform pick among the territories still far enough from all earlier starts.
				int keyRandomIndex = rand.nextInt(territoriesKeysRemaining.size());
				terrKey = territoriesKeysRemaining.get(keyRandomIndex);
				territoryCapture.put(terrKey, diceNum);
				//collect neighbors of the captured territory
				for (Integer key : listOfTerritories.get(terrKey).getListOfNeighbors()) {
					// Pool for the fallback branch: every neighbour of a start, kept without
					// duplicates.
					if (!territoriesKeysUnpossessed.contains(key)) {
						territoriesKeysUnpossessed.add(key);
					}
				}
				//remove captured territory and its neighbors from remaining
				territoriesKeysRemaining.remove(keyRandomIndex);
				// The removal by index happens first, while keyRandomIndex still points at the
				// pick; removeAll then drops the pick's neighbours by value, so the next start
				// cannot touch this one.
				territoriesKeysRemaining.removeAll(listOfTerritories.get(terrKey).getListOfNeighbors());
				//update player and territory info
				listOfPlayers.valueAt(i).setOwnedTerritories(territoryCapture);
				// Owner, colour and dice are set on the Territory itself, so the board shows the
				// start before any match data exists.
				listOfTerritories.get(terrKey).setOwner(i).setFillColor(listOfPlayers.valueAt(i).getPlayerColor())
						.setNumberOfDices(diceNum);
			}
			//no such territory left, take a random neighbor of the captured ones
			else {
				SparseArray<Integer> territoryCapture = new SparseArray<>();
				// Fallback when every territory is either a start or next to one: take a random
				// neighbour of an earlier start.
				terrKey = territoriesKeysUnpossessed.get(rand.nextInt(territoriesKeysUnpossessed.size()));
				territoryCapture.put(terrKey, Math.round(diceDistributionAverage));
				// Integer.valueOf forces removal by value; a plain int would remove by index.
				territoriesKeysUnpossessed.remove(Integer.valueOf(terrKey));

				listOfPlayers.valueAt(i).setOwnedTerritories(territoryCapture);
				listOfTerritories.get(terrKey).setOwner(i).setFillColor(listOfPlayers.valueAt(i).getPlayerColor())
						.setNumberOfDices(diceNum);
			}
		}

		// A second pass over all territories gives neutral dice to those that have no owner after
		// the starts.
		for (int i = 0; i < listOfTerritories.size(); i++) {
			int key = listOfTerritories.keyAt(i);
			Territory territory = listOfTerritories.valueAt(i);

			if (territory.getOwner() < 0){
				// Dice are |N(avg, avg/3)| rounded, with 0 raised to 1. For avg 2, a normal draw
				// of -0.9 gives -0.9*2/3 + 2 = 1.4, so 1 die.
				territory.setNumberOfDices((int)Math.round(Math.abs((rand.nextGaussian() * diceDistributionAverage/ 3. + diceDistributionAverage))));
				if (territory.getNumberOfDices() == 0){
					territory.setNumberOfDices(1);
				}
				territory.setOwner(-1);
				listOfTerritories.get(key).setOwner(-1);
			}

		}
	}



	/**
	 * Splits territories evenly among players, makes the remainder neutral, and spreads
	 * initialDicesNumber dice over each player's share with at least 1 and at most 7 per
	 * territory. It works only on the given arrays and its own SecureRandom, so it is static.
	 */
	public static void distributeTerritories(int initialDicesNumber,
			SparseArray<Territory> listOfTerritories,
			SparseArray<Player> listOfPlayers) {
		SecureRandom rand = new SecureRandom();

		// 30 territories and 4 players give 7 each, and 30 % 4 = 2 neutrals.
		int territoriesPerPlayer = listOfTerritories.size()/listOfPlayers.size();
		int neutralsNumber = listOfTerritories.size()%listOfPlayers.size();
		ArrayList<Integer> territoriesKeys = new ArrayList<Integer>();
		int totalDices;

		for (int i = 0; i < listOfTerritories.size(); i++) {
			territoriesKeys.add(listOfTerritories.keyAt(i));
		}
		
		// Average dice per territory, used only to size neutral armies: 17 dice over 7 territories
		// give about 2.43.
		float diceDistributionAverage = (float)initialDicesNumber/territoriesPerPlayer;


		// Neutrals are drawn and removed from the key pool first, so player territories come only
		// from what is left.
		for (int i = 0; i < neutralsNumber; i++){
			int keyRandomIndex = rand.nextInt(territoriesKeys.size());

			Territory territory = listOfTerritories.get(territoriesKeys.get(keyRandomIndex));
			territory.setOwner(-1);
			territory.setNumberOfDices((int)Math.round(Math.abs((rand.nextGaussian() * diceDistributionAverage/ 3. + diceDistributionAverage))));
			if (territory.getNumberOfDices() == 0){
				territory.setNumberOfDices(1);
			}
			territoriesKeys.remove(keyRandomIndex);
		}

		// Reused across players; each pass overwrites all of its entries.
		int[] diceAmount = new int[territoriesPerPlayer];
		for (int i = 0; i < listOfPlayers.size(); i++) {

			int playerKey = listOfPlayers.keyAt(i);
			Player player = listOfPlayers.get(playerKey);

			SparseArray<Integer> territoryCapture = new SparseArray<Integer>();
			ArrayList<Integer> dicesToDistribute = new ArrayList<Integer>();
			// Every territory already gets one base die in the first pass, so only the rest of the
			// budget is spread: 17 dice over 7 territories leave 10.
			totalDices = initialDicesNumber - territoriesPerPlayer;
			// Passes repeat until the budget is spent, because clamping can leave dice over after
			// a pass.
			while (totalDices > 0) {
				for (int j = 0; j < territoriesPerPlayer; j++) {
					// Each slot aims at an even share of what is left plus normal noise, so 10
					// dice over 4 remaining slots aim at 2.5 plus noise. The clamps keep the
					// amount between 0 and the dice left, and at most 6.
					diceAmount[j] = (int) Math.round((float)totalDices/(territoriesPerPlayer - j) + rand.nextGaussian());

					if (diceAmount[j] < 0){
						diceAmount[j] = 0;
					}
					else if (totalDices - diceAmount[j] < 0){
						diceAmount[j] = totalDices;
					}
					else if (diceAmount[j] > 6){
						diceAmount[j] = 6;
					}


					// The first pass creates the slot with its base die, so 6 added plus 1 base
					// gives the limit of 7.
					if (dicesToDistribute.size() <= j){
						//do not allow more than 7 dice in one territory
						dicesToDistribute.add(j, diceAmount[j] + 1);
					}
					else {

						// Later passes cut the addition so that a slot never goes past 7 dice.
						if (dicesToDistribute.get(j) + diceAmount[j] > 7) {
							diceAmount[j] = 7-dicesToDistribute.get(j);
						}
						dicesToDistribute.set(j, dicesToDistribute.get(j) + diceAmount[j]);
					}
					totalDices-= diceAmount[j];
				}
			}

			// Slot j goes to a random free territory, so the dice amounts end up in random places.
			for (int j = 0; j < territoriesPerPlayer; j++) {

				int keyRandomIndex = rand.nextInt(territoriesKeys.size());
				Integer territoryNumber = territoriesKeys.get(keyRandomIndex);
				territoriesKeys.remove(keyRandomIndex);

				territoryCapture.put(territoryNumber, dicesToDistribute.get(j));

				listOfTerritories.get(territoryNumber).setOwner(playerKey)
				.setFillColor(listOfPlayers.get(playerKey).getPlayerColor());
				listOfTerritories.get(territoryNumber).setNumberOfDices(dicesToDistribute.get(j));

			}
			// Replaces the player's territory map with the territories picked here.
			player.setOwnedTerritories(territoryCapture);
		}
	}


	/**
	 * Resolves one attack and returns the two dice lists. The attacker wins only with a strictly
	 * larger sum; its dice are then split between both territories, and the target changes owner
	 * in the player maps and match arrays. A loss leaves the attacker with 1 die. The Territory
	 * objects are not edited here: the after-state is left in modifiedTerrs and the before-state
	 * in preModifiedTerrs for the caller.
	 */
	public ArrayList<ArrayList<Integer>> attack (int attackingTerrNum, int attackedTerrNum){

		// The snapshot is taken before any change, so the getLastAttack... methods report the
		// owners as they were before the attack.
		preModifiedTerrs.clear();
		preModifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum, listOfTerritories.get(attackingTerrNum).getOwner(),
				listOfTerritories.get(attackingTerrNum).getNumberOfDices()));
		preModifiedTerrs.add(new Territory.TerritoryData(attackedTerrNum, listOfTerritories.get(attackedTerrNum).getOwner(),
				listOfTerritories.get(attackedTerrNum).getNumberOfDices()));



		modifiedTerrs.clear();
		lastMoveDice.clear();
		// An empty board leaves lastMoveDice empty and records nothing.
		if (listOfTerritories.size() > 0) {
			int attackingPlayerNum = listOfTerritories.get(attackingTerrNum).getOwner();
			int attackedPlayerNum = listOfTerritories.get(attackedTerrNum).getOwner();

			// For a neutral target the owner is -1, which is not a player key, so attackedPlayer
			// is null.
			Player attackingPlayer = listOfPlayers.get(attackingPlayerNum);
			Player attackedPlayer = listOfPlayers.get(attackedPlayerNum);
			
			int attackingDicesAmount = listOfTerritories.get(attackingTerrNum).getNumberOfDices();
			int attackedDicesAmount = listOfTerritories.get(attackedTerrNum).getNumberOfDices();

			//move parameters are preset or random
			if (preSetDices != null && preSetDices.size() > 1) {

			    // Preset throws are read from the end of the list: the last entry is for the
			    // attacker and the second to last for the defender, and both are removed. At least
			    // two entries must remain, or random dice are thrown instead.
			    System.out.println("using pre-set dice scores. Never use it in the real game, only in the tutorial!!!");
				//get preset parameters
				lastMoveDice.add(preSetDices.get(preSetDices.size() - 1));
				lastMoveDice.add(preSetDices.get(preSetDices.size() - 2));

				//remove used parameters from set
				preSetDices.remove(preSetDices.size() - 1);
				preSetDices.remove(preSetDices.size() - 1);
			} else if (attackingPlayer.getPlayerType() == Player.HUMAN && gameDifficulty == DIFFICULTY_EASY &&
                    attackingDicesAmount > attackedDicesAmount) {
				//attack guaranteed


				
				ArrayList<Integer> attackingDices = new ArrayList<Integer> (Collections.nCopies(attackingDicesAmount, 3));
				// Every die shows 3, so each sum is 3 times the dice count and more dice always
				// win: 4 dice against 3 give 12 against 9.
				ArrayList<Integer> attackedDices = new ArrayList<Integer> (Collections.nCopies(attackedDicesAmount, 3));
				
				
				lastMoveDice.add(attackingDices);
				lastMoveDice.add(attackedDices);
			}
			else {
				//generate random parameters
				lastMoveDice.add(throwDices(attackingDicesAmount, minDieScore, maxDieScore));
				lastMoveDice.add(throwDices(attackedDicesAmount, minDieScore, maxDieScore));
			}
			

			int attackingDicesSum = 0;
			int attackedDicesSum = 0;
			for (Integer dieScore: lastMoveDice.get(0)){
				attackingDicesSum += dieScore;
			}
			for (Integer dieScore: lastMoveDice.get(1)){
				attackedDicesSum += dieScore;
			}
			
			//process results
			SparseArray<Integer> ownedTerritories = attackingPlayer.getOwnedTerritories();
			// A tie goes to the defender.
			if (attackingDicesSum > attackedDicesSum) {
				int newAttackingDicesAmount;
				int newAttackedDicesAmount;
				// A territory holds at most as many dice as it has cells. The attacker's dice
				// minus one move in, up to the target's capacity, and the rest stay behind with at
				// least 1. With 8 dice into a 5-cell target, max(0, 8-1-5)+1 = 3 stay and min(7,
				// 5) = 5 move; with 4 dice, 1 stays and 3 move.
				newAttackingDicesAmount = Math.max(0,
						attackingDicesAmount - 1-listOfTerritories.get(attackedTerrNum).getTerrLand().size()) + 1;
				newAttackedDicesAmount = Math.min(attackingDicesAmount - 1, listOfTerritories.get(attackedTerrNum).getTerrLand().size());
				
				ownedTerritories.put(attackingTerrNum, newAttackingDicesAmount);
				ownedTerritories.put(attackedTerrNum, newAttackedDicesAmount);

				modifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum,
						attackingPlayerNum, newAttackingDicesAmount));
				modifiedTerrs.add(new Territory.TerritoryData(attackedTerrNum, 
						attackingPlayerNum, newAttackedDicesAmount));

				// Neutral targets have no player map to update.
				if (attackedPlayer != null) {
					attackedPlayer.getOwnedTerritories().remove(attackedTerrNum);
				}

				//update match data
				matchDataObject.getTerrOwners()[attackedTerrNum] = attackingPlayerNum;
				matchDataObject.getTerrDice()[attackedTerrNum] = newAttackedDicesAmount;
				matchDataObject.getTerrDice()[attackingTerrNum] = newAttackingDicesAmount;
				// A player who has just lost its last territory is appended to the lose order.
				if (attackedPlayerNum >= 0 && listOfPlayers.get(attackedPlayerNum).getOwnedTerritories().size() == 0){
					matchDataObject.getPlayerLoseOrder().add(attackedPlayerNum);
				}
			}
			else {
				// On a loss the defender keeps all of its dice; only the attacker drops to 1.
				ownedTerritories.put(attackingTerrNum, 1);

				modifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum, attackingPlayerNum, 1));


				//update match data
				matchDataObject.getTerrDice()[attackingTerrNum] = 1;

			}
			// The map was edited in place; this call hands the same map back to the player.
			attackingPlayer.setOwnedTerritories(ownedTerritories);


			// set last turn data
			lastAttackingScore = attackingDicesSum;
			// Kept for getLastAttackingScore and getLastAttackedScore.
			lastAttackedScore = attackedDicesSum;


			//update match data
			matchDataObject.addNewMove(attackingPlayerNum, attackingTerrNum, lastMoveDice.get(0),
					attackedPlayerNum, attackedTerrNum, lastMoveDice.get(1));
		}

		
		return lastMoveDice;
	}

	/**
	 * Applies an attack whose dice are already known, as when replaying a received move. Results
	 * follow the same rules as attack, with the sizes of the dice lists used as the dice counts.
	 * No preset or easy-mode dice apply, and the scores are stored before the attack is resolved.
	 */
	public void setTurnParameters (int attackingPlayerNum, int attackingTerrNum, ArrayList<Integer> attackingDices,
                            int attackedPlayerNum, int attackedTerrNum, ArrayList<Integer> attackedDices){


		preModifiedTerrs.clear();
		preModifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum, listOfTerritories.get(attackingTerrNum).getOwner(),
				listOfTerritories.get(attackingTerrNum).getNumberOfDices()));
		preModifiedTerrs.add(new Territory.TerritoryData(attackedTerrNum, listOfTerritories.get(attackedTerrNum).getOwner(),
				listOfTerritories.get(attackedTerrNum).getNumberOfDices()));


		modifiedTerrs.clear();
		lastMoveDice.clear();

		// The given lists are stored as they are, not copied, so later changes made by the caller
		// show up in lastMoveDice.
		lastMoveDice.add(attackingDices);
		lastMoveDice.add(attackedDices);

		lastAttackingScore = 0;
		lastAttackedScore = 0;

		for (Integer dieScore: lastMoveDice.get(0)){
			lastAttackingScore += dieScore;
		}
		for (Integer dieScore: lastMoveDice.get(1)){
			lastAttackedScore += dieScore;
		}

		Player attackingPlayer = listOfPlayers.get(attackingPlayerNum);
		Player attackedPlayer = listOfPlayers.get(attackedPlayerNum);

		//process results
		SparseArray<Integer> ownedTerritories = attackingPlayer.getOwnedTerritories();
		if (lastAttackingScore > lastAttackedScore) {
			int newAttackingDicesAmount;
			int newAttackedDicesAmount;
			// Same split as in attack, with the target's cell count as its capacity.
			newAttackingDicesAmount = Math.max(0,
					attackingDices.size() - 1-listOfTerritories.get(attackedTerrNum).getTerrLand().size()) + 1;
			newAttackedDicesAmount = Math.min(attackingDices.size() - 1, listOfTerritories.get(attackedTerrNum).getTerrLand().size());

			ownedTerritories.put(attackingTerrNum, newAttackingDicesAmount);
			ownedTerritories.put(attackedTerrNum, newAttackedDicesAmount);

			modifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum,
					attackingPlayerNum, newAttackingDicesAmount));
			modifiedTerrs.add(new Territory.TerritoryData(attackedTerrNum,
					attackingPlayerNum, newAttackedDicesAmount));

			if (attackedPlayer != null) {
				attackedPlayer.getOwnedTerritories().remove(attackedTerrNum);
			}

			//update match data
			matchDataObject.getTerrOwners()[attackedTerrNum] = attackingPlayerNum;
			matchDataObject.getTerrDice()[attackedTerrNum] = newAttackedDicesAmount;
			matchDataObject.getTerrDice()[attackingTerrNum] = newAttackingDicesAmount;
			// As in attack, a player left with no territory joins the lose order.
			if (attackedPlayerNum >= 0 && listOfPlayers.get(attackedPlayerNum).getOwnedTerritories().size() == 0){
				matchDataObject.getPlayerLoseOrder().add(attackedPlayerNum);
			}
		}
		else {
			ownedTerritories.put(attackingTerrNum, 1);

			modifiedTerrs.add(new Territory.TerritoryData(attackingTerrNum, attackingPlayerNum, 1));


			//update match data
			matchDataObject.getTerrDice()[attackingTerrNum] = 1;

		}




		//update match data
		matchDataObject.addNewMove(attackingPlayerNum, attackingTerrNum, attackingDices,
				attackedPlayerNum, attackedTerrNum, attackedDices);

	}

	
	/**
	 * Throws amountOfDices dice with faces uniform in [minDieScore, maxDieScore]; for 1 to 6 that
	 * is nextInt(6) + 1. Zero dice give an empty list.
	 */
	public ArrayList<Integer> throwDices(int amountOfDices, int minDieScore, int maxDieScore){
		ArrayList<Integer> dices = new ArrayList<Integer>(amountOfDices);
		// On SecureRandom, setSeed adds to the existing seed rather than replacing it, so this
		// mixes the generator's own output back in.
		rand.setSeed(rand.nextLong()); //reseed secure random generator
		for (int i = 0; i < amountOfDices; i++) {
			dices.add(rand.nextInt(maxDieScore - minDieScore + 1) + minDieScore);
		}
		return dices;
	}
	
	/**
	 * Ends the active player's turn, records it in the move history and returns the new active
	 * player. Without fairness, reinforcement waits until the last player ends a turn and then
	 * covers every player; with fairness, only the player ending the turn is reinforced.
	 * Reinforcement is stored dice plus the size of the largest connected group. If that covers
	 * every empty slot, all territories fill and the surplus is stored; otherwise dice go one at a
	 * time to random non-full territories and nothing is stored.
	 */
	public int endTurn(){
		int[][] moveLog;
		int[] terrDices = matchDataObject.getTerrDice();
		int[] savedDice = matchDataObject.getSavedDice();
		if (!fairness) {
			//random dice distribution
			if (activePlayerNumber == listOfPlayers.size() - 1){
				// End of a round: the turn wraps to player 0 and every player is reinforced.
				activePlayerNumber = 0;
				int moveLogLength = 0;
				for (int i = 0; i < listOfPlayers.size(); i++) {
					int playerKey = listOfPlayers.keyAt(i);
					Player player = listOfPlayers.get(playerKey);
					ArrayList<Integer> ownedTerrsWithoutMax = new ArrayList<Integer>();
					int emptySlots = 0;
					for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
						Integer key = player.getOwnedTerritories().keyAt(j);
						int dices = player.getOwnedTerritories().get(key);
						// Empty slots are capacity (cell count) minus current dice, summed over
						// the player's territories.
						emptySlots += listOfTerritories.get(key).getTerrLand().size() - dices;
						moveLogLength++;
						ownedTerrsWithoutMax.add(player.getOwnedTerritories().keyAt(j));
					}
					// getMaxLandArea consumes the list it gets, so it is given this copy of the
					// keys. Example: capacities 5, 4 and 3 holding 5, 2 and 1 dice leave 4 empty
					// slots; a largest group of 3 plus 2 stored dice gives 5, which fills every
					// territory and stores 1.
					int dicesToDistribute = player.getDiceStored() + getMaxLandArea(ownedTerrsWithoutMax);
					SparseArray<Integer> ownedTerritories = player.getOwnedTerritories();
					// A player with no territory has 0 empty slots and takes this branch, so the
					// random branch never calls nextInt(0).
					if (dicesToDistribute >= emptySlots) {
						player.setDiceStored(dicesToDistribute - emptySlots);
						//fill all territories
						for (int j = 0; j < ownedTerritories.size(); j++) {

							Integer key = ownedTerritories.keyAt(j);
							int maxDices = listOfTerritories.get(key).getTerrLand().size();

							ownedTerritories.put(key, maxDices);
							listOfTerritories.get(key).setNumberOfDices(maxDices);

						}
					}
					else {
						player.setDiceStored(0);
						//distribute dice randomly
						while (dicesToDistribute > 0){
							// Starts at a random territory; if that one is full, it steps forward
							// through the keys and wraps to the first.
							int nextTerrNumIndex = rand.nextInt(ownedTerritories.size());
							int nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
							// This loop ends because fewer dice remain than empty slots, so at
							// least one territory stays non-full while dice remain.
							while (ownedTerritories.get(nextTerrNum) == listOfTerritories.get(nextTerrNum).getTerrLand().size()){
								if (nextTerrNumIndex == ownedTerritories.size()-1){
									nextTerrNum = ownedTerritories.keyAt(0);
									nextTerrNumIndex = 0;
								}
								else {
									nextTerrNumIndex++;
									nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
								}
							}

							ownedTerritories.put(nextTerrNum, ownedTerritories.get(nextTerrNum) + 1);
							listOfTerritories.get(nextTerrNum).setNumberOfDices(ownedTerritories.get(nextTerrNum));
							dicesToDistribute--;
						}
					}
					// Copies the new counts into the match array; the territory objects were
					// updated as dice were added.
					for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
						Integer key = player.getOwnedTerritories().keyAt(j);
						int dices = player.getOwnedTerritories().valueAt(j);
						terrDices[key] = dices;
					}
				}
				//save stored dice after the distribution
				for (int i = 0; i < listOfPlayers.size(); i++) {
					// Stored dice are saved after the distribution changes them, so a reloaded
					// game keeps the new surplus. Player keys are assumed to be 0..n-1.
					savedDice[i] = listOfPlayers.get(i).getDiceStored();
				}

				// The log is a 2-row table. Column 0 of row 0 holds the marker END_TURN for a dice
				// distribution, and each later column pairs a territory key (row 0) with its new
				// dice count (row 1). The length was counted before the distribution, and the
				// distribution never changes territory counts.
				moveLog = new int[2][moveLogLength + 1];
				// Column 0 holds the marker, so territory entries start at column 1.
				int i = 1;
				moveLog[0][0] = MatchDataObject.END_TURN;
				for (int l = 0; l < listOfPlayers.size(); l++) {
					int playerKey = listOfPlayers.keyAt(l);
					Player player = listOfPlayers.get(playerKey);
					for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
						int key = player.getOwnedTerritories().keyAt(j);
						int dices = player.getOwnedTerritories().valueAt(j);
						
						moveLog[0][i] = key;
						moveLog[1][i] = dices;
						i++;
					}
				}
			}
			else {
				// Mid-round no dice move, so the log holds only the marker.
				activePlayerNumber++;
				moveLog = new int[2][1];
				moveLog[0][0] = MatchDataObject.END_TURN;
			}
		}
		else {

			//dice distribution
			int playerKey = activePlayerNumber;
			// Fair mode reinforces only the player ending the turn, with the same rule as the
			// round-end branch.
			Player player = listOfPlayers.get(playerKey);
			ArrayList<Integer> ownedTerrsWithoutMax = new ArrayList<Integer>();
			int emptySlots = 0;
			for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
				Integer key = player.getOwnedTerritories().keyAt(j);
				int dices = player.getOwnedTerritories().get(key);
				emptySlots += listOfTerritories.get(key).getTerrLand().size() - dices;
				ownedTerrsWithoutMax.add(player.getOwnedTerritories().keyAt(j));
			}
			int dicesToDistribute = player.getDiceStored() + getMaxLandArea(ownedTerrsWithoutMax);
			SparseArray<Integer> ownedTerritories = player.getOwnedTerritories();
			if (dicesToDistribute >= emptySlots) {
				player.setDiceStored(dicesToDistribute - emptySlots);
				//fill all territories
				for (int j = 0; j < ownedTerritories.size(); j++) {

					Integer key = ownedTerritories.keyAt(j);
					int maxDices = listOfTerritories.get(key).getTerrLand().size();

					ownedTerritories.put(key, maxDices);
					listOfTerritories.get(key).setNumberOfDices(maxDices);

				}
			}
			else {
				player.setDiceStored(0);
				//distribute dice randomly
				while (dicesToDistribute > 0){
					int nextTerrNumIndex = rand.nextInt(ownedTerritories.size());
					int nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
					while (ownedTerritories.get(nextTerrNum) == listOfTerritories.get(nextTerrNum).getTerrLand().size()){
						if (nextTerrNumIndex == ownedTerritories.size()-1){
							nextTerrNum = ownedTerritories.keyAt(0);
							nextTerrNumIndex = 0;
						}
						else {
							nextTerrNumIndex++;
							nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
						}
					}

					ownedTerritories.put(nextTerrNum, ownedTerritories.get(nextTerrNum) + 1);
					listOfTerritories.get(nextTerrNum).setNumberOfDices(ownedTerritories.get(nextTerrNum));
					dicesToDistribute--;
				}
			}
			// Only this player's stored dice changed.
			savedDice[activePlayerNumber] = player.getDiceStored();
			moveLog = new int[2][player.getOwnedTerritories().size() + 1];
			moveLog[0][0] = MatchDataObject.END_TURN;
			for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
				int key = player.getOwnedTerritories().keyAt(j);
				int dices = player.getOwnedTerritories().valueAt(j);
				terrDices[key] = dices;
				moveLog[0][j+1] = key;
				moveLog[1][j+1] = dices;
			}
			
			// Advances by one and wraps after the last key; eliminated players are handled after
			// the protection pass.
			if (activePlayerNumber == listOfPlayers.size() - 1) {
				activePlayerNumber = 0;
			}
			else {
				activePlayerNumber++;
			}
		}
		
		// Written in both modes, so a saved match resumes on the right player.
		matchDataObject.setActivePlayerNumber(activePlayerNumber);
		
		// Move numbers count up from the last logged one, which keys every history entry written
		// here.
		int newMoveNumber = matchDataObject.getLastMoveNumber() + 1;
		matchDataObject.getMoveHistory().put(newMoveNumber, moveLog);

		
		//remove protection from territories of the new active player
		for (ListIterator<Integer> iterator = protectedTerritories.listIterator(); iterator.hasNext();){
			// Protection lasts only until the owner's next turn, so it is lifted as that owner
			// becomes active.
			Integer next = iterator.next();
			if (listOfTerritories.get(next).getOwner() == activePlayerNumber){
				iterator.remove();
			}
		}
		// An eliminated player is skipped by ending its turn at once; that call logs another
		// END_TURN entry and reinforces everyone if it closes a non-fair round.
		if (listOfPlayers.get(activePlayerNumber).getOwnedTerritories().size() == 0){
			endTurn();
		}



		// Reflects any skips made by the recursive call.
		return activePlayerNumber;
	}
	/**
	 * applies a logged end of turn move
	 */
	public void endTurn(int[][] moveLog, int[] savedDice) {

		// Reads the same two-row layout that endTurn() writes: column 0 is the marker and is
		// skipped, and each later column gives a territory key and its dice.
		int[] terrDices = matchDataObject.getTerrDice();
		int[] matchSavedDice = matchDataObject.getSavedDice();
        int i;
		for (i = 1; i < moveLog[0].length; i++) {
			int terrNum = moveLog[0][i];
			int terrDice = moveLog[1][i];
			int playerNum = listOfTerritories.get(terrNum).getOwner();
			// Neutral territories have no player map, so only the territory and the array change.
			if (playerNum >= 0){
				listOfPlayers.get(playerNum).getOwnedTerritories().put(terrNum, terrDice);
			}

			listOfTerritories.get(terrNum).setNumberOfDices(terrDice);
			terrDices[terrNum] = terrDice;
		}


		// savedDice needs an entry for every player, and player keys are taken to be 0 to n-1.
		for (i = 0; i < matchSavedDice.length; i++) {
			matchSavedDice[i] = savedDice[i];
            listOfPlayers.get(i).setDiceStored(savedDice[i]);
		}
		
		int newMoveNumber = matchDataObject.getLastMoveNumber() + 1;
		matchDataObject.getMoveHistory().put(newMoveNumber, moveLog);

		// Unlike endTurn(), this skips players with no territory in one step, through
		// getNextPlayerNumber.
		activePlayerNumber = getNextPlayerNumber();
		matchDataObject.setActivePlayerNumber(activePlayerNumber);


		//remove protection from territories of the new active player
		for (ListIterator<Integer> iterator = protectedTerritories.listIterator(); iterator.hasNext();){
			Integer next = iterator.next();
			if (listOfTerritories.get(next).getOwner() == activePlayerNumber){
				iterator.remove();
			}

		}
	}
	
	/**
	 * Size of the largest connected group of owned territories, counted in territories. The keys
	 * are copied into the shared scratch list, so the caller's map is left intact.
	 */
	public int getMaxLandArea(SparseArray<Integer> ownedTerritories){
		terrsForMaxArea.clear();
		for (int i = 0; i < ownedTerritories.size(); i++) {
			terrsForMaxArea.add(ownedTerritories.keyAt(i));
		}
		return getMaxLandArea(terrsForMaxArea);
	}
	
	/**
	 * Flood-fills from the first key and removes every key it reaches from the list. It then
	 * searches the rest recursively unless the group found is already at least as large as what
	 * remains. The argument is emptied or shortened, and an empty list gives 0. Example: keys 1, 2
	 * and 5, with 1 and 2 adjacent, give a group of 2 against 1 left, so the result is 2.
	 */
	public int getMaxLandArea(ArrayList<Integer> ownedTerritories){
		int maxArea = 0;
		if (ownedTerritories.size() > 0) {
			ArrayList<Integer> area = new ArrayList<Integer>();
			area.add(ownedTerritories.get(0));
			// get(0) returns an Integer, so this calls remove(Object) and removes by value.
			ownedTerritories.remove(ownedTerritories.get(0));

			ArrayList<Integer> adjacentOpenTerritories = getAdjacentTerritories(area, ownedTerritories);
			while (!adjacentOpenTerritories.isEmpty()){
				area.addAll(adjacentOpenTerritories);
				ownedTerritories.removeAll(adjacentOpenTerritories);
				adjacentOpenTerritories = getAdjacentTerritories(area, ownedTerritories);
			}

			// Nothing left over can form a larger group, so the search stops here.
			if (area.size() >= ownedTerritories.size()) {
				return area.size();
			}
			else {
				return Math.max(area.size(), getMaxLandArea(ownedTerritories));
			}
		}
		return maxArea;
	}
	
	/**
	 * One step of the flood fill: the neighbours of the area that are still in
	 * remainingTerritories, each listed once.
	 */
	public ArrayList<Integer> getAdjacentTerritories(ArrayList<Integer> area, ArrayList<Integer> remainingTerritories){
		ArrayList<Integer> adjacent = new ArrayList<Integer>();
		for (Integer terr:area){
			for (Integer neighbor:listOfTerritories.get(terr).getListOfNeighbors()){
				if (!area.contains(neighbor) &&
						remainingTerritories.contains(neighbor) &&
						!adjacent.contains(neighbor)){
					adjacent.add(neighbor);
				}
			}
		}
		return adjacent;
	}



	/**
	 * Picks an attack for the active player and returns [attacking key, attacked key], or -1 in
	 * both for no attack. Every owned territory with more than one die is tried against each
	 * unprotected neighbour it does not own, and the first highest profitFunctionEasy score wins.
	 * If the coming reinforcement would refill the board after the attack, the move is made at
	 * once, apart from a veto in non-fair mode; otherwise it is kept only by chance, depending on
	 * its score.
	 */
	public int[] findBestMove(){
		// A fresh array is made on each call, so a result the caller holds is not changed by the
		// next search.
		moveParameters = new int[]{-1, -1};
		maxProfit = -100;
		emptySlots = 0;


		SparseArray<Integer> ownedTerritories = listOfPlayers.get(activePlayerNumber).getOwnedTerritories();
		// emptySlots sums capacity minus dice over all owned territories, for the reinforcement
		// check below.
		for (int i = 0; i < ownedTerritories.size(); i++) {

			//count empty slots to increase dices number
			emptySlots += listOfTerritories.get(ownedTerritories.keyAt(i)).getTerrLand().size() -
					ownedTerritories.get(ownedTerritories.keyAt(i));


			// Only a strictly greater profit replaces the best, so among equal scores the first
			// pair found in key order wins.
			for (Integer terrNum:listOfTerritories.get(ownedTerritories.keyAt(i)).getListOfNeighbors()){
				if (listOfTerritories.get(terrNum).getOwner() != activePlayerNumber &&
						ownedTerritories.get(ownedTerritories.keyAt(i)) > 1 &&
						!protectedTerritories.contains(terrNum)){
					float profit = profitFunctionEasy(ownedTerritories.keyAt(i), terrNum);

					if (profit > maxProfit) {
						moveParameters[0] = ownedTerritories.keyAt(i);
						moveParameters[1] = terrNum;
						maxProfit = profit;
					}

				}
			}
		}
		if (moveParameters[0] >= 0 && moveParameters[1] >= 0) {

			attackingDice = ownedTerritories.get(moveParameters[0]);
			attackedDice = listOfTerritories.get(moveParameters[1]).getNumberOfDices();
			// Dice the player would receive at reinforcement: the largest group size plus stored
			// dice.
			diceIncrement = getMaxLandArea(ownedTerritories) + listOfPlayers.get(activePlayerNumber).getDiceStored();

			// Attack now if that reinforcement covers every current empty slot plus the target's
			// full capacity, and the attacker has at most one die fewer than the target. For
			// example, 6 dice due, 3 empty slots and a 3-cell target give 6 - 3 - 3 = 0, which
			// passes.
			if (diceIncrement - emptySlots - listOfTerritories.get(moveParameters[1]).getTerrLand().size() >= 0 &&
                    attackingDice - attackedDice >= -1){
				if (!fairness) {
					ArrayList<Integer> neighbors = new ArrayList<Integer>();
					boolean noNeighbors = true;
				//disallow attacks when possible neighbor will be much stronger after dices redistribution or fair game is not enabled

					for (Integer terr : listOfTerritories.get(moveParameters[0]).getListOfNeighbors()) {
						// Owners with a higher number move later in this round, before the
						// round-end reinforcement of non-fair mode; this collects their armed
						// territories next to the attacker, which drops to 1 die after the attack.
						if (terr != moveParameters[1] &&
								listOfTerritories.get(terr).getOwner() > activePlayerNumber &&
								listOfTerritories.get(terr).getNumberOfDices() > 1) {
							neighbors.add(listOfTerritories.get(terr).getOwner());
							noNeighbors = false;
						}
					}
					// Also collects later players next to the target whose dice exceed what moves
					// into it, which is the attacker's dice minus one.
					for (Integer terr : listOfTerritories.get(moveParameters[1]).getListOfNeighbors()) {
						if (listOfTerritories.get(terr).getOwner() > activePlayerNumber &&
								listOfTerritories.get(terr).getNumberOfDices() >
										ownedTerritories.get(moveParameters[0]) - 1) {
							neighbors.add(listOfTerritories.get(terr).getOwner());
							noNeighbors = false;
						}
					}
					// With no such threat, the attack stands.
					if (noNeighbors) {
						return moveParameters;
					}
					boolean hasStrongerNeighbors = false;
					// The attack is vetoed if any threatening owner holds more territories than
					// the active player.
					for (Integer neighbor : neighbors) {
						if (listOfPlayers.get(neighbor).getOwnedTerritories().size() > ownedTerritories.size()) {
							hasStrongerNeighbors = true;
						}

					}
					if (hasStrongerNeighbors){
						moveParameters[0] = -1;
						moveParameters[1] = -1;
					}
				}

				return moveParameters;
			}
			// Reached only when the reinforcement test failed; a negative best score means no
			// acceptable attack was found.
			if (maxProfit < 0){
				moveParameters[0] = -1;
				moveParameters[1] = -1;
				return moveParameters;
			}
			// Weaker moves are made only by chance: profit below 100 is attacked 10% of the time,
			// below 200 20%, below 300 80%, and 300 or more always. One draw serves every band.
			double chance = rand.nextDouble();
			if (maxProfit < 100 && chance > 0.1){
				moveParameters[0] = -1;
				moveParameters[1] = -1;
				return moveParameters;
			}
			else if (maxProfit < 200 && chance > 0.2){
				moveParameters[0] = -1;
				moveParameters[1] = -1;
				return moveParameters;
			}
			else if (maxProfit < 300 && chance > 0.8){
				moveParameters[0] = -1;
				moveParameters[1] = -1;
				return moveParameters;
			}
			return moveParameters;
		}

		// No owned territory had an attackable neighbour.
		moveParameters[0] = -1;
		moveParameters[1] = -1;
		
		return moveParameters;
	}

	/**
	 * Scores an attack on attackedTerr from attackingTerr, with -1 rejecting it. Scores fall into
	 * bands by dice advantage, gain in the largest group (landAdvance) and change in danger: about
	 * 500 for a gain above 1 with more dice, then 400, 300, 200 for a large gain with equal dice,
	 * 100, and below 100; within a band the smaller term breaks ties. Example: 5 dice against 3
	 * with a gain of 2 and a danger change of 1.0 score 500 + 2 + (-1 + 2)/100 = 502.01.
	 */
	public float profitFunctionEasy(int attackingTerr, int attackedTerr) {
		float territoriesParameter;
		float dicesParameter;
		
		// Writes the shared fields neighborOwner, attackingDice and attackedDice, which
		// findBestMove overwrites after its scan.
		neighborOwner = listOfTerritories.get(attackedTerr).getOwner();

		attackingDice = listOfPlayers.get(activePlayerNumber).getOwnedTerritories().get(attackingTerr);

		// neutral territories are attacked only with more dice
		if (listOfPlayers.get(neighborOwner) != null){
			System.out.println("neighbor owner: " + neighborOwner + ", attacking terr: " + attackingTerr +
                    ", attackedTerr: " + attackedTerr);
			// Dice come from the owner's map. SparseArray.get returns null for owner -1, so
			// neutral targets take the else branch and read the territory instead.
			attackedDice = listOfPlayers.get(neighborOwner).getOwnedTerritories().get(attackedTerr);
		}
		else {
			attackedDice = listOfTerritories.get(attackedTerr).getNumberOfDices();
			if (listOfTerritories.get(attackedTerr).getOwner() < 0 && attackingDice <= attackedDice) {
				return -1;
			}
		}


		// A territory with one die cannot attack, because it must keep one.
		if (attackingDice == 1) {
			return -1;
		}
		
		results = getDangerChangeAndLandAdvance(attackingTerr, attackedTerr);
		dangerChange = results[0];
		landAdvance = results[1];
		
		if (attackingDice > attackedDice && landAdvance > 1 && dangerChange <= 2){
			territoriesParameter = 500 + landAdvance;
			dicesParameter = (-dangerChange + 2)/100;


			return territoriesParameter + dicesParameter;
		}
		else if (attackingDice > attackedDice && landAdvance > 0 && dangerChange < 1) {
			// Second band: 5 dice against 3 with a gain of 1 and a danger change of 0.5 score 0.01
			// + 400 + 0.5 = 400.51.
			territoriesParameter = landAdvance/100;
			dicesParameter = 400 + (-dangerChange + 1);


			return territoriesParameter  + dicesParameter;
		}
		else if (attackingDice > attackedDice && landAdvance == 0 && dangerChange < 0){
			territoriesParameter = landAdvance/100;
			dicesParameter = 300 + (-dangerChange);

			return territoriesParameter  + dicesParameter;
		}
		else if (attackingDice == attackedDice && landAdvance > 2 && dangerChange <= 1){
			territoriesParameter = landAdvance/100;
			dicesParameter = 200 + (-dangerChange + 1);

			return territoriesParameter  + dicesParameter;
		}
		else if (attackingDice > attackedDice && landAdvance > 0 && dangerChange <= 3){
			territoriesParameter = landAdvance/100;
			dicesParameter = 100 + (-dangerChange + 3);

			return territoriesParameter  + dicesParameter;
		}
		else if (attackingDice == attackedDice && landAdvance > 0 && dangerChange <= 3) {
			territoriesParameter = landAdvance/100;
			dicesParameter = -dangerChange + 3;

			return territoriesParameter + dicesParameter;
		}
		else  {
			return -1;
		}
		
		
	}





	
	/**
	 * Simulates the attack as won, with all but one die moved into the target, and returns {danger
	 * change, largest-group change}, each computed as new minus old.
	 */
	float[] getDangerChangeAndLandAdvance(int attackingTerr, int attackedTerr){
		float[] dangerAndAdvance = new float[2];
		// Reads the active player's live map into a shared field; only the copy below gets
		// changed.
		ownedTerritories = listOfPlayers.get(activePlayerNumber).getOwnedTerritories();
		newOwnedTerritories.clear();

		for (int i = 0; i < ownedTerritories.size(); i++) {
			newOwnedTerritories.put(ownedTerritories.keyAt(i), ownedTerritories.valueAt(i));
		}

		// The target is set first, while the attacker's count still holds its old value.
		newOwnedTerritories.put(attackedTerr, newOwnedTerritories.get(attackingTerr) - 1);
		newOwnedTerritories.put(attackingTerr, 1);

		float oldDanger = getDanger(ownedTerritories);
		float newDanger = getDanger(newOwnedTerritories);
		dangerAndAdvance[0] = newDanger - oldDanger;
		
		// The map overload copies keys into scratch, so neither map is emptied by the area count.
		int oldMaxArea = getMaxLandArea(ownedTerritories);
		int newMaxArea = getMaxLandArea(newOwnedTerritories);
		dangerAndAdvance[1] = newMaxArea - oldMaxArea;
		
		return dangerAndAdvance;
		
	}

	/**
	 * Sums a threat score over enemy territories next to the given set. Each player-owned
	 * neighbour outside the set counts once, compared with the dice of the first own territory
	 * that reaches it. A stronger neighbour adds its dice excess, in full for a later player in
	 * non-fair mode and one fifth otherwise; an equal one adds 0.01, and neutral neighbours add
	 * nothing. Example: 3 dice against a later player's 5 add 2, and against an earlier player's 5
	 * they add 0.4.
	 */
	public float getDanger(SparseArray<Integer> territories){
		float danger = 0;
		
		// usedTerritories is shared and cleared here, so calls must not overlap.
		usedTerritories.clear();
		for (int i = 0; i < territories.size(); i++) {
			int key = territories.keyAt(i);
			int dice = territories.get(key);

			neighbors = listOfTerritories.get(key).getListOfNeighbors();
			for (Integer neighbor:neighbors){
				if (!usedTerritories.contains(neighbor) && territories.get(neighbor) == null &&
						listOfTerritories.get(neighbor).getOwner() >= 0){
					usedTerritories.add(neighbor);
					int neighborOwner = listOfTerritories.get(neighbor).getOwner();
					int neighborDice = listOfPlayers.get(neighborOwner).getOwnedTerritories().get(neighbor);
					if (neighborDice > dice){
						// In non-fair mode later players act before the round-end reinforcement,
						// so their threat weighs more.
						if (listOfTerritories.get(neighbor).getOwner() > activePlayerNumber && !fairness){
							danger += neighborDice - dice;
						}
						else {
							danger += 0.2*(neighborDice - dice);
						}
					}
					else if (neighborDice == dice){
						danger += 0.01;
					}
				}
			}
		}
		
		return danger;
	}

	/**
	 * Power-up that reinforces the active player now, with the same rule as endTurn, without
	 * ending the turn. It then lists every owned territory in modifiedTerrs, logs the move under
	 * its own marker and counts the power-up for this player.
	 */
	public void addDiceToTheCurrentPlayer() {
		Player player = listOfPlayers.get(activePlayerNumber);
		ArrayList<Integer> ownedTerrsWithoutMax = new ArrayList<Integer>();
		int emptySlots = 0;
		for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
			Integer key = player.getOwnedTerritories().keyAt(j);
			int dices = player.getOwnedTerritories().get(key);
			emptySlots += listOfTerritories.get(key).getTerrLand().size() - dices;
			ownedTerrsWithoutMax.add(player.getOwnedTerritories().keyAt(j));
		}
		// As in endTurn, the copy of the keys is consumed by getMaxLandArea.
		int dicesToDistribute = player.getDiceStored() + getMaxLandArea(ownedTerrsWithoutMax);
		SparseArray<Integer> ownedTerritories = player.getOwnedTerritories();
		if (dicesToDistribute >= emptySlots) {
			player.setDiceStored(dicesToDistribute - emptySlots);
			//fill all territories
			for (int j = 0; j < ownedTerritories.size(); j++) {

				Integer key = ownedTerritories.keyAt(j);
				int maxDices = listOfTerritories.get(key).getTerrLand().size();

				ownedTerritories.put(key, maxDices);
				listOfTerritories.get(key).setNumberOfDices(maxDices);

			}
		}
		else {
			player.setDiceStored(0);
			//distribute dice randomly
			while (dicesToDistribute > 0){
				int nextTerrNumIndex = rand.nextInt(ownedTerritories.size());
				int nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
				while (ownedTerritories.get(nextTerrNum) == listOfTerritories.get(nextTerrNum).getTerrLand().size()){
					if (nextTerrNumIndex == ownedTerritories.size()-1){
						nextTerrNum = ownedTerritories.keyAt(0);
						nextTerrNumIndex = 0;
					}
					else {
						nextTerrNumIndex++;
						nextTerrNum = ownedTerritories.keyAt(nextTerrNumIndex);
					}
				}

				ownedTerritories.put(nextTerrNum, ownedTerritories.get(nextTerrNum) + 1);
				listOfTerritories.get(nextTerrNum).setNumberOfDices(ownedTerritories.get(nextTerrNum));
				dicesToDistribute--;
			}
		}


		// Lists all owned territories, not only those that gained dice, reading the updated
		// Territory objects.
		modifiedTerrs.clear();
		for (int j = 0; j < player.getOwnedTerritories().size(); j++) {
			int key = player.getOwnedTerritories().keyAt(j);

			Territory territory = listOfTerritories.get(key);
			int dices = territory.getNumberOfDices();
			int owner = territory.getOwner();


			modifiedTerrs.add(new Territory.TerritoryData(key, owner, dices));
		}


		//add personal data to match data
		int[] terrDices = matchDataObject.getTerrDice();
		int[] savedDice = matchDataObject.getSavedDice();
		int[][] moveLog;

		moveLog = new int[2][listOfPlayers.get(activePlayerNumber).getOwnedTerritories().size() + 1];
		// This marker makes the log a power-up reinforcement instead of an end-of-turn one. The
		// column layout is the same.
		moveLog[0][0] = MatchDataObject.POWER_UP_ADD_DICE_NOW_USED;
		// Saved alongside the log, so the stored surplus matches this reinforcement.
		savedDice[activePlayerNumber] = listOfPlayers.get(activePlayerNumber).getDiceStored();
        int i = 0;
		for (i = 0; i < listOfPlayers.get(activePlayerNumber).getOwnedTerritories().size(); i++) {
			int key = listOfPlayers.get(activePlayerNumber).getOwnedTerritories().keyAt(i);
			int dices = listOfPlayers.get(activePlayerNumber).getOwnedTerritories().valueAt(i);
			terrDices[key] = dices;
			moveLog[0][i+1] = key;
			moveLog[1][i+1] = dices;
		}
		
		int newMoveNumber = matchDataObject.getLastMoveNumber() + 1;
		matchDataObject.getMoveHistory().put(newMoveNumber, moveLog);

		// Per-player count of power-ups used.
		matchDataObject.getPowerUpsUsed()[activePlayerNumber]++;

	}

	/**
	 *
	 * @param item chosen by user
	 */

	public void useAddOneDiePowerUp(int item, int newNumberOfDices){

		//set new dice value
		listOfTerritories.get(item).setNumberOfDices(newNumberOfDices);
		// The owner is read from the territory, so the die goes into its owner's map; the power-up
		// is still counted for the active player.
		int playerKey = listOfTerritories.get(item).getOwner();
		Player player = listOfPlayers.get(playerKey);
		player.getOwnedTerritories().put(item, newNumberOfDices);

		//add personal data to match data
		int[] terrDices = matchDataObject.getTerrDice();
		terrDices[item]++;

		//record move info
		matchDataObject.addNewMovePowerUpWithChosenTerritory(MatchDataObject.POWER_UP_ADD_ONE_DIE_USED, item);

		matchDataObject.getPowerUpsUsed()[activePlayerNumber]++;
	}

	/**
	 * Applies a logged add-dice-now power-up from another player. Territory dice and every
	 * player's stored dice are replaced from the log, and the log is added to the history. Unlike
	 * the logged end of turn, the active player stays the same.
	 */
	public void useAddDiceNowPowerUp(int[][] moveLog, int[] toSavedDice) {

		int[] terrDices = matchDataObject.getTerrDice();
		int[] savedDice = matchDataObject.getSavedDice();
        int i;
		// Column 0 holds the marker, so entries start at column 1.
		for (i = 1; i < moveLog[0].length; i++) {
			int terrNum = moveLog[0][i];
			int terrDice = moveLog[1][i];
			int playerNum = listOfTerritories.get(terrNum).getOwner();

			listOfPlayers.get(playerNum).getOwnedTerritories().put(terrNum, terrDice);
			listOfTerritories.get(terrNum).setNumberOfDices(terrDice);
			terrDices[terrNum] = terrDice;
		}


		// toSavedDice needs one entry per player in the match array.
		for (i = 0; i < savedDice.length; i++) {
			savedDice[i] = toSavedDice[i];
			listOfPlayers.get(i).setDiceStored(toSavedDice[i]);
		}
		
		int newMoveNumber = matchDataObject.getLastMoveNumber() + 1;
		matchDataObject.getMoveHistory().put(newMoveNumber, moveLog);

	}

	/**
	 * The territory stays protected until its owner becomes the active player again.
	 */
	public void addProtectedTerritory(int item) {
		// findBestMove leaves a protected territory out of its targets until endTurn makes the
		// territory's owner active.
		protectedTerritories.add(item);

		//record move info
		matchDataObject.addNewMovePowerUpWithChosenTerritory(MatchDataObject.POWER_UP_PROTECT_TERRS_USED, item);

		matchDataObject.getPowerUpsUsed()[activePlayerNumber]++;
	}

	/**
	 * The active player leaves the match. The move is logged first; then each of its territories
	 * turns neutral with the default colour and is dropped from the match's protected list. Dice
	 * stay on the territories, and the emptied map marks the player as out.
	 */
	public void surrender(){
		Player player = listOfPlayers.get(activePlayerNumber);
		
		//update match data
		matchDataObject.addLeaveMatchMove(activePlayerNumber);

		for (int i = 0; i < player.getOwnedTerritories().size(); i++) {
			Integer key = player.getOwnedTerritories().keyAt(i);
			listOfTerritories.get(key).setOwner(-1).setFillColor(Territory.defaultFillColor);

			//update match data
			matchDataObject.getTerrOwners()[key] = -1;
			if (matchDataObject.getProtectedTerrs().contains(key)){
				// key is an Integer, so remove(Object) drops it by value, not by index.
				matchDataObject.getProtectedTerrs().remove(key);
			}
		}
		
		// Cleared after the loop, because the loop walks this same map.
		player.getOwnedTerritories().clear();
	}
	
	/**
	 * Replaces local state with match data received from elsewhere. Territory owners, dice and
	 * colours, and each player's map, are rebuilt from its arrays; local player types are copied
	 * onto it, and it becomes this game's match data before the view is refreshed.
	 */
	public void updateMatch(MatchDataObject matchDataObject, HexagonalLayout gameView) {
		//update data
		int[] terrOwners = matchDataObject.getTerrOwners();
		int[] terrDices = matchDataObject.getTerrDice();
		SparseArray<SparseArray<Integer>> ownedTerritories = new SparseArray<SparseArray<Integer>>(listOfPlayers.size());
		
		//save owned territories
		for (int i = 0; i < terrOwners.length; i++) {
			// Neutral territories group under key -1, which no player has.
			SparseArray<Integer> terrs = ownedTerritories.get(terrOwners[i]);
			if (terrs == null){
				terrs = new SparseArray<>();
				ownedTerritories.put(terrOwners[i], terrs);
			}
			terrs.put(i, terrDices[i]);

			listOfTerritories.get(i).setNumberOfDices(terrDices[i]).setOwner(terrOwners[i]);
			if (terrOwners[i] >= 0) {
				listOfTerritories.get(i).setFillColor(listOfPlayers.get(terrOwners[i]).getPlayerColor());
			}
			else {
				listOfTerritories.get(i).setFillColor(Territory.defaultFillColor);
			}
		}
		// updateGameField below rebuilds every player's map again, empty ones included, and
		// restores stored dice.
		for (int j = 0; j < listOfPlayers.size(); j++) {
			int key = listOfPlayers.keyAt(j);
			Player player = listOfPlayers.get(key);
			player.setOwnedTerritories(ownedTerritories.get(key));
		}
		// Player types stay as known locally rather than as received.
		matchDataObject.setPlayerTypes(this.matchDataObject.getPlayerTypes());
		// Taken from the current match data before the next line replaces it, so the local
		// protected list is kept.
		this.protectedTerritories = this.matchDataObject.getProtectedTerrs();
		this.matchDataObject = matchDataObject;

		// Runs after the swap, so it reads the received data.
		updateGameField(gameView);
	}
	
	

	
	
	
	public SparseArray<Player> getListOfPlayers() {
		return listOfPlayers;
	}

	public void setListOfPlayers(SparseArray<Player> listOfPlayers) {
		this.listOfPlayers = listOfPlayers;
	}

	public int getActivePlayerNumber() {
		return activePlayerNumber;
	}

	public void setActivePlayerNumber(int activePlayerNumber) {
		this.activePlayerNumber = activePlayerNumber;
		// Kept in step with match data, so a save resumes on this player.
		matchDataObject.setActivePlayerNumber(activePlayerNumber);
	}

	public ArrayList<Territory.TerritoryData> getModifiedTerrs() {
		return modifiedTerrs;
	}

	public void setModifiedTerrs(ArrayList<Territory.TerritoryData> modifiedTerrs) {
		this.modifiedTerrs = modifiedTerrs;
	}

	public int getLastAttackingScore() {
		return lastAttackingScore;
	}

	public int getLastAttackedScore() {
		return lastAttackedScore;
	}

	public SparseArray<Territory> getListOfTerritories() {
		return listOfTerritories;
	}

	public void setListOfTerritories(SparseArray<Territory> listOfTerritories) {
		this.listOfTerritories = listOfTerritories;
	}


	public ArrayList<Integer> getProtectedTerritories() {
		return protectedTerritories;
	}

	public void setProtectedTerritories(ArrayList<Integer> protectedTerritories) {
		this.protectedTerritories = protectedTerritories;
		// The same list object becomes the match data's list, so later additions show in both.
		matchDataObject.setProtectedTerrs(protectedTerritories);
	}

	public ArrayList<ArrayList<Integer>> getPreSetDices() {
		return preSetDices;
	}

	public void setPreSetDices(ArrayList<ArrayList<Integer>> preSetDices) {
		this.preSetDices = preSetDices;
	}

	/**
	 * Finds the next player after the active one, in key order with wrap-around, who still holds
	 * territory; the active player itself is tried last. Returns 0 when nobody holds any. Example:
	 * with 4 players and player 3 active, it tries 0, 1, 2 and then 3.
	 */
	public int getNextPlayerNumber() {
		int potentialPlayerNumber = activePlayerNumber;
		for (int i = 1; i <= listOfPlayers.size(); i++) {
			if (potentialPlayerNumber < listOfPlayers.size()-1){
				potentialPlayerNumber++;
			}
			else {
				potentialPlayerNumber = 0;
			}
			if (listOfPlayers.get(potentialPlayerNumber).getOwnedTerritories().size() > 0) {
				return potentialPlayerNumber;
			}

		}
		return 0;
	}


    /**
     * Smile is a binary JSON format; this mapper is shared by all games.
     */
    private static SmileFactory smileFactory = new SmileFactory();
    private static ObjectMapper mapper = new ObjectMapper(smileFactory);

    /**
     * Returns null when serialization fails.
     */
    public static byte[] saveGameToByteArray(MatchDataObject matchDataObject){
        byte[] serializedData = null;


        try {
            serializedData = mapper.writeValueAsBytes(matchDataObject);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return serializedData;
    }

    /**
     * Returns null when the bytes cannot be read as match data.
     */
    public static MatchDataObject getGameDataFromByteArray(byte[] serializedData){
        MatchDataObject matchDataObject = null;
        try {
            matchDataObject = mapper.readValue(serializedData, MatchDataObject.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return matchDataObject;
    }


    public byte[] getCurrentGameData(){
        return saveGameToByteArray(matchDataObject);
    }


	/**
	 * One colour per player, with hues spaced by 360/n in integer steps: 5 players get 0, 72, 144,
	 * 216 and 288, and 7 players get steps of 51. Brightness is full, and saturation depends on
	 * the colour scheme preference.
	 */
	public static ArrayList<Integer> generatePlayersColors(Context context, int playersNumber){
		// The preference is stored as a string and parsed; a value that is not a number throws
		// NumberFormatException.
		int colorScheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("color_scheme", "0"));
		float[] hsv = new float[3];
		hsv[2] = 1;
		// Scheme values other than 0 and 1 leave saturation at 0.
		if (colorScheme == 0) {
			hsv[1] = 0.44f;
		}
		else if (colorScheme == 1) {
			hsv[1] = 0.42f;
		}
		ArrayList<Integer> playersColor = new ArrayList<Integer>();
		for (int i = 0; i < playersNumber; i++) {
			// The integer division happens before the multiplication.
			hsv[0] = 360/playersNumber*i;
			playersColor.add(Color.HSVToColor(hsv));
		}
		return playersColor;
	}



	public MatchDataObject getMatchDataObject() {
		return matchDataObject;
	}

	/**
	 * Returns whether the incoming data's final state matches the current one; the incoming data
	 * replaces the current data either way.
	 */
	public boolean setMatchDataObject(MatchDataObject matchDataObject) {
		int[] playerTypes = matchDataObject.getPlayerTypes();
		boolean statesMatch = this.matchDataObject.compareFinalState(matchDataObject);
		this.matchDataObject = matchDataObject;
		this.matchDataObject.setPlayerTypes(playerTypes);
		return statesMatch;
	}



	public boolean isFairness() {
		return fairness;
	}

	public void setFairness(boolean fairness) {
		this.fairness = fairness;
	}


	public boolean[][] getMatrix() {
        return matrix;
	}

	/**
	 * Writes the current match data as Smile bytes into an app-private file, replacing any earlier
	 * file of that name.
	 */
	public void save(Context context, String fileName){
		byte[] bytes;

		try {
			FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			bytes = saveGameToByteArray(matchDataObject);
			// A null array from a failed serialization makes write throw, which the catch below
			// handles like any other failure.
			fileOutputStream.write(bytes);
			fileOutputStream.close();
			System.out.println("game saved");
		}
		catch(Exception e){
		e.printStackTrace();
		// A partial save would be offered as a game to resume.
		context.deleteFile(fileName);
		}
	}


	/**
	 * Rebuilds territory owners and dice, each player's map and each player's stored dice from the
	 * current match data, then passes its protected territories to the view.
	 */
	private void updateGameField(HexagonalLayout gameView) {
		System.out.println("Updating GameField!");

		// One map per player, indexed by owner number, so player keys must run from 0 to n-1.
		ArrayList<SparseArray<Integer>> ownedTerritoriesList = new ArrayList<>();

		for (int i = 0; i < listOfPlayers.size(); i++) {
			ownedTerritoriesList.add(new SparseArray<Integer>());
		}

		for (int i = 0; i < listOfTerritories.size(); i++) {
			int terrKey = listOfTerritories.keyAt(i);
			Territory territory = listOfTerritories.valueAt(i);

			int dice = matchDataObject.getTerrDice()[terrKey];
			int owner = matchDataObject.getTerrOwners()[terrKey];

			territory.setOwner(owner);
			territory.setNumberOfDices(dice);

			// Neutral territories join no player's map.
			if (owner >= 0) {
				ownedTerritoriesList.get(owner).put(terrKey, dice);
			}
		}

		for (int i = 0; i < listOfPlayers.size(); i++) {
			Integer key = listOfPlayers.keyAt(i);
			Player player = listOfPlayers.valueAt(i);
			player.setOwnedTerritories(ownedTerritoriesList.get(key));
			player.setDiceStored(matchDataObject.getSavedDice()[key]);
		}

		gameView.setProtectedTerritories(matchDataObject.getProtectedTerrs());
	}

	//check if match is ended
	public boolean isMatchConcluded() {
		// HUMAN_OPPONENT counts as human here, so a match between two humans goes on after every
		// AI player is gone.
		boolean matchEnded = false;
		int playersAlive = 0;
		int humansAlive = 0;
		for (int i = 0; i < listOfPlayers.size(); i++) {
			if (listOfPlayers.valueAt(i).getOwnedTerritories().size() > 0) {
				playersAlive++;
				if (listOfPlayers.valueAt(i).getPlayerType() == Player.HUMAN ||
						listOfPlayers.valueAt(i).getPlayerType() == Player.HUMAN_OPPONENT) {
					humansAlive++;
				}
			}
		}

		// The match ends when no human player holds territory, or when only one player is
		// left.
		if (humansAlive == 0 || playersAlive == 1) {
			matchEnded = true;
		}

		return matchEnded;
	}

	//by default returns MATCH_ENDED_I_LOST
	public int checkIfSomeoneWon() {
		int result = MATCH_ENDED_I_LOST;

		int playersAlive = 0;
		int humansAlive = 0;
		// humanAlive tracks only the local HUMAN player; a HUMAN_OPPONENT counts toward
		// humansAlive but cannot make this side win, so a board held only by a HUMAN_OPPONENT
		// gives a loss.
		boolean humanAlive = false;
		for (int i = 0; i < listOfPlayers.size(); i++) {
			if (listOfPlayers.valueAt(i).getOwnedTerritories().size() > 0) {
				playersAlive++;
				if (listOfPlayers.valueAt(i).getPlayerType() == Player.HUMAN) {
					humansAlive++;
					humanAlive = true;
				}
				else if (listOfPlayers.valueAt(i).getPlayerType() == Player.HUMAN_OPPONENT) {
					humansAlive++;
				}
			}
		}
		// The match goes on while a human player is alive alongside someone else.
		if (humansAlive >= 1 && playersAlive > 1) {
			result = MATCH_NOT_ENDED;
		}
		else if (humanAlive) {
			// Otherwise a surviving HUMAN player means a win. Every other outcome keeps the
			// default loss.
			result = MATCH_ENDED_I_WON;
		}

		return result;
	}

	public ArrayList<ArrayList<Integer>> getLastMoveDice() {
		return lastMoveDice;
	}

	public int getLastAttackedPlayerNum(){
		if (preModifiedTerrs.size() == 2){
			return preModifiedTerrs.get(1).terrOwner;
		}
		return -1;
	}

	public int getLastAttackingPlayerNum(){
		if (preModifiedTerrs.size() == 2){
			return preModifiedTerrs.get(0).terrOwner;
		}
		return -1;
	}


	public int getLastAttackedTerrNum(){
		if (preModifiedTerrs.size() == 2){
			return preModifiedTerrs.get(1).terrNumber;
		}
		return -1;
	}


	public int getLastAttackingTerrNum(){
		if (preModifiedTerrs.size() == 2){
			return preModifiedTerrs.get(0).terrNumber;
		}
		return -1;
	}

	public int getGameDifficulty() {
		return gameDifficulty;
	}

	public int getMaxDieScore() {
		return maxDieScore;
	}

	public void setMaxDieScore(int maxDieScore) {
		this.maxDieScore = maxDieScore;
	}

	public int getMinDieScore() {
		return minDieScore;
	}

	public void setMinDieScore(int minDieScore) {
		this.minDieScore = minDieScore;
		matchDataObject.setMinDieScore(minDieScore);
	}

	/**
	 * True only when there is exactly one HUMAN player and no HUMAN_OPPONENT player.
	 */
	public boolean isSinglePlayer() {
		int humanCount = 0;
		boolean singlePlayer = false;
		for (int i = 0; i < listOfPlayers.size(); i++) {
			Player player = listOfPlayers.get(i);
			if (player.getPlayerType() == Player.HUMAN) {
				humanCount++;
			} else if (player.getPlayerType() == Player.HUMAN_OPPONENT) {
				// Any HUMAN_OPPONENT ends the check at once.
				return false;
			}
		}
		if (humanCount == 1) {
			singlePlayer = true;
		}
		return singlePlayer;
	}

	/**
	 * Index of the only HUMAN player, or -1 when there is none or more than one.
	 */
	public int getHumanPosition() {
		int humanPosition = -1;
		for (int i = 0; i < listOfPlayers.size(); i++) {
			if (listOfPlayers.get(i).getPlayerType() == Player.HUMAN) {
				if (humanPosition == -1) {
					humanPosition = i;
				}
				else {
					return -1;
				}
			}
		}
		return humanPosition;
	}

	/**
	 * Maps the human's seat to 0, 10, 20 or 30, using the difference activePlayersNumber minus
	 * humanPosition. Whether neutrals are human-controlled selects which table applies.
	 */
	public static int getGameDifficulty(int activePlayersNumber, int humanPosition, boolean isHumanControlledNeutrals) {
		int gameDifficulty;
		// With human-controlled neutrals and up to 4 players, a difference below 1 gives 20 and
		// any other gives 10; with up to 7 players, below 2 gives 20 and otherwise 10.
		if (isHumanControlledNeutrals) {
			if (activePlayersNumber <= 4) {
				if (activePlayersNumber - humanPosition < 1) {
					gameDifficulty = 20;
				}
				else {
					gameDifficulty = 10;
				}
			}
			else if (activePlayersNumber <= 7) {
				if (activePlayersNumber - humanPosition < 2) {
					gameDifficulty = 20;
				}
				else {
					gameDifficulty = 10;
				}
			}
			else {
				// With more than 7 players, a difference of 3 or more gives 10, 1 or 2 gives 20,
				// and below 1 gives 30.
				int positionsBelow = activePlayersNumber - humanPosition;
				if (positionsBelow >= 3) {
					gameDifficulty = 10;
				} else if (positionsBelow >= 1) {
					gameDifficulty = 20;
				} else {
					gameDifficulty = 30;
				}
			}
		}
		else {
			// Without human-controlled neutrals, a difference of 4 or more gives 30, 2 or 3 gives
			// 20, 0 or 1 gives 10, and a negative difference gives 0. Example: 5 players with the
			// human at position 1 give 4, so 30.
			int positionsBelow = activePlayersNumber - humanPosition;
			if (positionsBelow >= 4) {
				gameDifficulty = 30;
			}
			else if (positionsBelow >= 2) {
				gameDifficulty = 20;
			}
			else if (positionsBelow >= 0) {
				gameDifficulty = 10;
			}
			else {
				gameDifficulty = 0;
			}
		}
		return gameDifficulty;
	}


}
