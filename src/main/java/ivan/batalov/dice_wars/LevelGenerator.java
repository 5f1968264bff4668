package ivan.batalov.dice_wars;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds a playable Game from a level resource. Each level is a typed array whose slots are read
 * by position: 0 player types, 1 territory coordinates, 2 territory owners, 3 dice per territory,
 * 4 fairness flag.
 */
public class LevelGenerator {

	SparseArray<Player> playerList;
	SparseArray<Territory> territoryList;
	boolean[][] matrix;
	int[][] terrMatrix;
	Game game;
	ArrayList<Integer> colors;
	boolean fairness = false;
	int gameDifficulty;
	
	/**
	 * Territory index i lines up across slots 1, 2 and 3, and each owner value must be a player
	 * index below the number of players. A level without a fairness slot reads as 1, so it is fair
	 * unless it says otherwise.
	 */
	public LevelGenerator(int levelNum, Context context, int gameDiff) {
		gameDifficulty = gameDiff;
		
		Resources res = context.getResources();
		
		//getting the levels array
		TypedArray levels = res.obtainTypedArray(R.array.level_resources);
		//getting the current level
		TypedArray level = res.obtainTypedArray(levels.getResourceId(levelNum, 0));
		
		//getting current fairness
		fairness = level.getInt(4, 1) == 1;
		
		//getting players array
		int[] playersArr = res.getIntArray(level.getResourceId(0, -1));
		
		//getting territories array
		ArrayList<ArrayList<Coordinate>> terrArr = getTerrLands(level.getResourceId(1, -1), context);
		
		//getting territories' owners array
		int[] terrOwnerArr = res.getIntArray(level.getResourceId(2, -1));
		
		//getting territories' dices array
		int[] terrDiceArr = res.getIntArray(level.getResourceId(3, -1));
		
		//cleaning up
		level.recycle();
		levels.recycle();
		
		//general info about current level (DEBUG)
		System.out.println(playersArr.length + " players;\n" + terrArr.size()
				+ " territories;\n" + terrOwnerArr.length
				+ " territories owned;\n" + terrDiceArr.length
				+ " terrs have dice");
		
		//starting to build the current level (initializing first set of fields)
		//-------------------------------------------------------------------------- //
		playerList = new SparseArray<Player>(playersArr.length);
		// Territories are keyed 0..n-1 in order. MatchDataObject reads them back by key i, so the
		// keys must stay contiguous.
		territoryList = new SparseArray<Territory>(terrArr.size());
		//territory owners dice storage (unsorted)
		ArrayList<SparseArray<Integer>> terrOwnersData = new ArrayList<SparseArray<Integer>>();
		
		//generating players' colors
		generatePlayersColors(context, playersArr.length);
		
		//creating new Player objects for each player type
		for (int i = 0; i < playersArr.length; i++) {
			//adding player to players' list
			playerList.put(i, new Player(playersArr[i] == 1 ? "Human" : "Comp",
					playersArr[i] == 1 ? Player.HUMAN : Player.AI, i,
					colors.get(i)));
			
			//adding sparse array for current player to territory owners data array
			terrOwnersData.add(new SparseArray<Integer>());
		}
		
		//getting game field map sizes
		int maxX = 0;
		int maxY = 0;
		// Coordinates are zero-based, so the field size is the largest coordinate plus one. A
		// highest x of 9 gives a width of 10.
		for (int i = 0; i < terrArr.size(); i++) {
			for (Coordinate coord : terrArr.get(i)) {
				maxX = Math.max(coord.x + 1, maxX);
				maxY = Math.max(coord.y + 1, maxY);
			}
		}
		
		//generating game field map
		matrix = new boolean[maxX][maxY];
		//generating territories' coordinates map
		terrMatrix = new int[maxX][maxY];
		//filling up the territories' coordinates map
		for (int i = 0; i < terrMatrix.length; i++) {
			// -1 marks cells without a territory, because 0 is a valid territory index.
			Arrays.fill(terrMatrix[i], -1);
		}
		
		//creating territories' objects and putting them in a sparse array list
		for (int i = 0; i < terrArr.size(); i++) {
			//territory object
			Territory t = new Territory(i, terrArr.get(i), terrOwnerArr[i]);
			//setting current territory's dice count
			t.setNumberOfDices(terrDiceArr[i]);
			//adding territory to the sparse array
			territoryList.put(i, t);
			//placing current territory on the game field map and on its coordinate map
			for (Coordinate coord : terrArr.get(i)) {
				matrix[coord.x][coord.y] = true;
				// If two territories list the same cell, the later one owns it on this map.
				terrMatrix[coord.x][coord.y] = i;
			}
			//writing current territory data for each player separately
			terrOwnersData.get(terrOwnerArr[i]).put(i, terrDiceArr[i]);
		}
		//---------------------------------------------------------------------------//
		
		//initializing territories' neighbors
		for (int i = 0; i < terrArr.size(); i++) {
			// Neighbors are derived from the filled maps, so this has to run after every territory
			// is placed.
			territoryList = GameField.buildConnections(territoryList, matrix, terrMatrix);
		}
		
		for (int i = 0; i < playerList.size(); i++) {
			// The player key doubles as the index into terrOwnersData. Each entry maps a territory
			// index to its dice count.
			playerList.get(playerList.keyAt(i)).setOwnedTerritories(terrOwnersData.get(playerList.keyAt(i)));
		}

		game = new Game(territoryList, playerList, matrix,
				terrMatrix, fairness, false, false, gameDiff);
	}
	
	public Game getGame() {
		return game;
	}
	
	/**
	 * Parses one territory per string. Points are separated by single spaces and each point is
	 * written "x,y", so "0,0 1,0" yields two cells. A doubled or leading space, or a point without
	 * exactly one comma, throws IllegalArgumentException. A non-numeric part throws
	 * NumberFormatException.
	 */
	public static ArrayList<ArrayList<Coordinate>> getTerrLands(int terrArrID, Context context) {
		ArrayList<ArrayList<Coordinate>> terrArr = new ArrayList<ArrayList<Coordinate>>();
		String[] itemArray = context.getResources().getStringArray(terrArrID);
		
		for (int i = 0; i < itemArray.length; i++) {
			ArrayList<Coordinate> tempList = new ArrayList<Coordinate>();
			String[] coordsArr = itemArray[i].split(" ");
			
			for (int j = 0; j < coordsArr.length; j++) {
				String[] coords = coordsArr[j].split(",");
				
				if (coords.length != 2) {
					throw new IllegalArgumentException("the territory coordinates are messed up (need 2 coordinstes for each point)! Territory: " + i);
				}
				
				tempList.add(new Coordinate(Integer.valueOf(coords[0]), Integer.valueOf(coords[1])));
			}
			
			terrArr.add(tempList);
		}
		
		return terrArr;
	}

	public SparseArray<Player> getPlayerList() {
		return playerList;
	}

	public SparseArray<Territory> getTerritoryList() {
		return territoryList;
	}

	public boolean[][] getMatrix() {
		return matrix;
	}

	public boolean isFairness() {
		return fairness;
	}

	public void setFairness(boolean fairness) {
		this.fairness = fairness;
	}

	/**
	 * The preference is stored as a string and parsed, so a non-numeric value throws. Hue comes
	 * only from the loop below; the scheme only sets saturation.
	 */
	private void generatePlayersColors(Context context, int playersNumber) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int colorScheme = Integer.valueOf(prefs.getString("color_scheme", "0"));
		float hsv[] = new float[3];
		hsv[2] = 1;
	
		//default scheme
		if (colorScheme == 0) {
			hsv[0] = 0;
			hsv[1] = 0.44f;
		} else if (colorScheme == 1) {
			hsv[0] = 0;
			hsv[1] = 0.42f;
		}
	
		if (colors == null) {
			colors = new ArrayList<Integer>();
		}
		
		for (int i = 0; i < playersNumber; i++) {
			// Hues are spread over playersNumber + 1 slots with integer division, so the last slot
			// stays unused. With 4 players the step is 72 and the hues are 0, 72, 144 and 216.
			hsv[0] = (360 / (playersNumber + 1)) * i;
			colors.add(Color.HSVToColor(hsv));
		}
	}
}
