/*
 * Static helpers for the dice game: bitmap scaling for drawable resources, turn-order and
 * participant lookup, a replay of a match's turn history into per-player statistics, and exact
 * dice-sum and battle-win probabilities with memo caches. getMatchStats drives the statistics
 * path. It replays turns in key order on copies of the board, passes battle dice counts to
 * winProbability (which builds on diceScoreProbability and binomial), and fills a MatchStatsObject
 * that updateStats then averages. The probability caches and the view-id counter are static, so
 * their contents are shared by every caller in the process.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MyDiceUtilities {
	
	public static Bitmap bitmapResizer(Bitmap inputBitmap, int newWidth, int newHeight){
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		
		// The two scales map the source size onto the target independently. For example, a 200x100
		// source drawn into 100x100 gives scaleX 0.5 and scaleY 1, so the aspect ratio can change.
		float scaleX = newWidth / (float) inputBitmap.getWidth();
		float scaleY = newHeight / (float) inputBitmap.getHeight();
		float pivotX = newWidth / 2f;
		float pivotY = newHeight / 2f;
		 
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
		 
		Canvas canvas = new Canvas(newBitmap);
		canvas.setMatrix(scaleMatrix);
		// The source is drawn centred on the pivot, and the matrix scales about that same point,
		// so its edges land on the target's edges. In the 200x100 example the source is drawn at x
		// = -50, and x' = 50 + 0.5*(x - 50) maps -50 to 0 and 150 to 100. The filter flag smooths
		// sampling while shrinking.
		canvas.drawBitmap(inputBitmap, pivotX - inputBitmap.getWidth()/2, pivotY - inputBitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
		
		return newBitmap;
	}
	
	/**
	 * Decodes a drawable at a reduced power-of-two sample size, then scales it exactly to newWidth
	 * by newHeight with bitmapResizer. Only the width is used to pick the sample size.
	 */
	public static Bitmap getResizedBitmapFromResource(Context context, int drawableResId, int newWidth, int newHeight){
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// This first decode only fills in the output size fields; it does not allocate pixels.
		bitmapOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeResource(context.getResources(), drawableResId, bitmapOptions);
		int origWidth = bitmapOptions.outWidth;
		
		int inSampleSize = 1;
		
		// Halves while the width is still at least twice the target, so the decoded width stays at
		// or above newWidth. A 1000-pixel source with a target of 200 stops at 250, with
		// inSampleSize 4.
		while (origWidth >= 2*newWidth){
			origWidth /= 2;
			inSampleSize *= 2;
		}
		
		bitmapOptions.inJustDecodeBounds = false;
		bitmapOptions.inSampleSize = inSampleSize;
		
		Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, bitmapOptions);
		
		Bitmap scaledBitmap = bitmapResizer(originalBitmap, newWidth, newHeight);
		// The scaled result was drawn into a new bitmap, so the decoded original can be released
		// here.
		originalBitmap.recycle();
		
		return scaledBitmap;
	}
	
	/**
	 * Returns the next player in cyclic order who still owns at least one territory. An owner
	 * value below zero marks an unowned territory and is skipped.
	 */
	public static int nextPlayerNumber(MatchDataObject matchData, int currentPlayerNumber){
		int[] territoryOwner = matchData.getTerrOwners();
		int numberOfPlayers = matchData.getNumberOfPlayers();
		boolean[] activePlayers = new boolean[numberOfPlayers];
		
		for (int i = 0; i < territoryOwner.length; i++){
			if (territoryOwner[i] >= 0){
				activePlayers[territoryOwner[i]] = true;
			}
		}
		
		// Steps at most numberOfPlayers times, wrapping from the last index to 0. With four
		// players, current 3 and only players 1 and 2 active, it visits 0 and then stops at 1. If
		// no other player is active, the full cycle ends back on currentPlayerNumber.
		for (int i = 0; i < numberOfPlayers; i++){
			if (currentPlayerNumber == numberOfPlayers - 1){
				currentPlayerNumber = 0;
			} else {
				currentPlayerNumber++;
			}
			
			if (activePlayers[currentPlayerNumber]){
				break;
			}
		}
		
		return currentPlayerNumber;
	}
	
	public static String getParticipantId(TurnBasedMatch match, int participantNumber){
		// Returns null when the participant number is past the end of the match's id list.
		if (match.getParticipantIds().size() <= participantNumber){
			return null;
		}
		return match.getParticipantIds().get(participantNumber);
	}
	
	/**
	 * Replays turnHistory in ascending turn order against copies of the starting board, so
	 * territory owners and dice counts evolve as in the match without changing the passed arrays.
	 * Each record has two rows: row 0 holds the event code or the attacker, and row 1 holds the
	 * defender or new values. minScore and maxScore are the die face range used for the win
	 * probabilities.
	 */
	public static MatchStatsObject getMatchStats(TreeMap<Integer, int[][]> turnHistory, int numberOfPlayers, int[] territoryOwner, int[] territoryDice, ArrayList<Integer> willPlayDice, int minScore, int maxScore){
		
		MatchStatsObject stats = new MatchStatsObject(numberOfPlayers);
		
		SparseIntArray totalDice = new SparseIntArray(numberOfPlayers);
		int[] curTerrOwner = Arrays.copyOf(territoryOwner, territoryOwner.length);
		int[] curTerrDice = Arrays.copyOf(territoryDice, territoryDice.length);
		
		// Initialize totalDice array
		for (int t = 0; t < territoryOwner.length; t++){
			int player = territoryOwner[t];
			totalDice.put(player, totalDice.get(player) + territoryDice[t]);
		}
		
		for (Integer turnNumber : turnHistory.keySet()){
			int[][] turnData = turnHistory.get(turnNumber);
			
			// A non-negative code is the attacking player, and index 1 of each row is that side's
			// territory. A defender below zero is an unowned territory, and that side gets no
			// defender stats.
			if (turnData[0][0] >= 0){
				// Battle
				int attacker = turnData[0][0];
				int defender = turnData[1][0];
				int attackerTerr = turnData[0][1];
				int defenderTerr = turnData[1][1];
				
				// SparseIntArray.get returns 0 for a missing key, so these counters need no
				// initialisation.
				stats.attacksMade.put(attacker, stats.attacksMade.get(attacker) + 1);
				if (defender >= 0){
					stats.enemyAttacksTaken.put(defender, stats.enemyAttacksTaken.get(defender) + 1);
				}
				
				// Calculate dice for each side
				int attackerDiceSum = 0;
				int defenderDiceSum = 0;
				int attDiceNumber = 0;
				int defDiceNumber = 0;
				
				// Die slots start at index 2, and 0 marks an unused slot.
				for (int k = 2; k < turnData[0].length; k++){
					if (turnData[0][k] > 0){
						attackerDiceSum += turnData[0][k];
						attDiceNumber++;
						stats.dieScores.get(attacker).add(turnData[0][k]);
					}
					if (turnData[1][k] > 0){
						defenderDiceSum += turnData[1][k];
						defDiceNumber++;
						if (defender >= 0) stats.dieScores.get(defender).add(turnData[1][k]);
					}
				}
				
				// Calculate risk
				Double riskScore;
				if ((willPlayDice != null) && (willPlayDice.contains(attacker)) && (attDiceNumber > defDiceNumber)){
					// When a listed player attacks with a greater number of dice,
					// the attack is assumed to be successful.
					riskScore = 1.0;
				} else {
					riskScore = winProbability(attDiceNumber, defDiceNumber, minScore, maxScore);
				}
				
				// Offence risk is the chance the attack fails and defence risk is the chance it
				// succeeds. An attack with win chance 0.8 therefore logs 0.2 for the attacker and
				// 0.8 for the defender.
				stats.offenseRisksTaken.get(attacker).add(1 - riskScore);
				if (defender >= 0){
					stats.defenseRisksTaken.get(defender).add(riskScore);
				}
				
				// Offense/defense luck
				int numOfDiceAvailableToAttack = 0;
				int numOfDiceAvailableToDefend = 0;
				// Dice are totalled before the territory update below, so luck is scaled by the
				// share of each side's board dice committed to this battle.
				for (int t = 0; t < curTerrOwner.length; t++){
					if (curTerrOwner[t] == attacker){
						numOfDiceAvailableToAttack += curTerrDice[t];
					} else if (curTerrOwner[t] == defender){
						numOfDiceAvailableToDefend += curTerrDice[t];
					}
				}
				
				// Decide who won
				if (attackerDiceSum > defenderDiceSum){
					// Attacker wins
					stats.wins.put(attacker, stats.wins.get(attacker) + 1);
					// Update luck list
					stats.offenseLuckList.get(attacker).add((1 - riskScore)*attDiceNumber/numOfDiceAvailableToAttack);
					// Luck rewards an unlikely outcome, weighted by the committed share. With win
					// chance 0.8 and 4 of 20 dice committed, a winning attacker gets 0.2*4/20 =
					// 0.04, while a loss would give -0.8*4/20 = -0.16. The defender gets the
					// mirrored sign.
					if (defender >= 0){
						stats.diceLost.put(defender, stats.diceLost.get(defender) + defDiceNumber);
						// Update luck list
						stats.defenseLuckList.get(defender).add(-(1 - riskScore)*defDiceNumber/numOfDiceAvailableToDefend);
					}
					
					// Update current territory changes
					curTerrOwner[defenderTerr] = attacker;
					// After a win, the source territory keeps one die and the rest move into the
					// captured territory.
					curTerrDice[attackerTerr] = 1;
					curTerrDice[defenderTerr] = attDiceNumber - 1;
				} else{
					// Defender wins
					stats.offenseLuckList.get(attacker).add(-riskScore*attDiceNumber/numOfDiceAvailableToAttack);
					// Ties fall through to this branch, because the win test is strict, so equal
					// sums count as a successful defence.
					if (defender >= 0){
						stats.successfulDefenses.put(defender, stats.successfulDefenses.get(defender) + 1);
						// Update luck list
						stats.defenseLuckList.get(defender).add(riskScore*defDiceNumber/numOfDiceAvailableToDefend);
					}
					// A failed attacker loses every committed die except the one left on the
					// source territory.
					stats.diceLost.put(attacker, stats.diceLost.get(attacker) + attDiceNumber - 1);
					// Update current territory changes
					curTerrDice[attackerTerr] = 1;
				}
			} else if (turnData[0][0] == MatchDataObject.END_TURN){
				// Dice regen
				for (int t = 1; t < turnData[0].length; t++){
					// From index 1, row 0 lists territories and row 1 lists their new dice counts.
					// Only increases count as gains, and they are credited to the territory's
					// current owner.
					int terr = turnData[0][t];
					int newDice = turnData[1][t];
					int diceChange = newDice - curTerrDice[terr];
					
					curTerrDice[terr] = newDice;

					if (diceChange > 0){
						int player = curTerrOwner[terr];
						stats.diceGained.put(player, stats.diceGained.get(player) + diceChange);
					}
				}	
			} else if (turnData[0][0] == MatchDataObject.LEAVE_MATCH){
				// Player elimination
				int eliminatedPlayer = turnData[1][0];
				// Update territory owner data
				for (int t = 0; t < curTerrOwner.length; t++){
					// Territories freed here read as owner -1, so later attacks on them skip the
					// defender's stats.
					if (curTerrOwner[t] == eliminatedPlayer){
						curTerrOwner[t] = -1;
					}
				}
			} else if (turnData[0][0] == MatchDataObject.POWER_UP_ADD_DICE_NOW_USED){
				// Dice distribution
				for (int t = 1; t < turnData[0].length; t++){
					// Uses the same territory/new-count layout as the end-of-turn regeneration.
					int terr = turnData[0][t];
					int newDice = turnData[1][t];
					int diceChange = newDice - curTerrDice[terr];
					
					curTerrDice[terr] = newDice;

					if (diceChange > 0){
						int player = curTerrOwner[terr];
						stats.diceGained.put(player, stats.diceGained.get(player) + diceChange);
					}
				}	
			} else if (turnData[0][0] == MatchDataObject.POWER_UP_ADD_ONE_DIE_USED){
				// One die added to a territory
				int terr = turnData[1][0];
				// Index 0 of row 1 names the territory, and one gained die goes to its current
				// owner.
				int player = curTerrOwner[terr];
				stats.diceGained.put(player, stats.diceGained.get(player) + 1);
			}
		}
		
		// All calculations are complete. Update stats.
		stats.updateStats();
		
		return stats;
	}
	
	/**
	 * Per-player statistics collected over a match.
	 */
	
	public static class MatchStatsObject {
		public int numberOfPlayers = 0;
		
		/**
		 * Set to false by updateStats; the average maps are only filled after that call.
		 */
		boolean needUpdate = true;
		
		public SparseIntArray enemyAttacksTaken;
		public SparseIntArray attacksMade;
		public SparseIntArray wins;
		public SparseIntArray successfulDefenses;
		public SparseIntArray diceGained;
		public SparseIntArray diceLost;
		public SparseArray<ArrayList<Double>> offenseRisksTaken;
		public SparseArray<ArrayList<Double>> defenseRisksTaken;
		
		public SparseArray<Double> averageOffenseRisks;
		public SparseArray<Double> averageDefenseRisks;
		public SparseArray<Double> averageRiskScores;		// Allows to grab <PlayerID, AverageScore> pair
		public SparseArray<ArrayList<Integer>> dieScores;
		public SparseArray<Double> averageDieScore;	
		public SparseArray<ArrayList<Double>> offenseLuckList;
		public SparseArray<ArrayList<Double>> defenseLuckList;
		public SparseArray<Double> offenseLucks;
		public SparseArray<Double> defenseLucks;
		public SparseArray<Double> averageLucks;
		
		/**
		 * Per-player lists are created for players 0 to numberOfPlayers - 1, so getMatchStats can
		 * append to them without null checks. The count maps start empty and read as 0.
		 */
		public MatchStatsObject(int numberOfPlayers){
			this.numberOfPlayers = numberOfPlayers;
			enemyAttacksTaken = new SparseIntArray(numberOfPlayers);
			attacksMade = new SparseIntArray(numberOfPlayers);
			wins = new SparseIntArray(numberOfPlayers);
			successfulDefenses = new SparseIntArray(numberOfPlayers);
			diceGained = new SparseIntArray(numberOfPlayers);
			diceLost = new SparseIntArray(numberOfPlayers);
			offenseRisksTaken = new SparseArray<ArrayList<Double>>(numberOfPlayers);
			defenseRisksTaken = new SparseArray<ArrayList<Double>>(numberOfPlayers);
			averageOffenseRisks = new SparseArray<Double>(numberOfPlayers);
			averageDefenseRisks = new SparseArray<Double>(numberOfPlayers);
			averageRiskScores = new SparseArray<Double>(numberOfPlayers);
			dieScores = new SparseArray<ArrayList<Integer>>(numberOfPlayers);
			averageDieScore = new SparseArray<Double>(numberOfPlayers);
			offenseLuckList = new SparseArray<ArrayList<Double>>(numberOfPlayers);
			defenseLuckList = new SparseArray<ArrayList<Double>>(numberOfPlayers);
			offenseLucks = new SparseArray<Double>(numberOfPlayers);
			defenseLucks = new SparseArray<Double>(numberOfPlayers);
			averageLucks = new SparseArray<Double>(numberOfPlayers);
			
			for (int i = 0; i < numberOfPlayers; i++){
				offenseRisksTaken.put(i, new ArrayList<Double>());
				defenseRisksTaken.put(i, new ArrayList<Double>());
				dieScores.put(i, new ArrayList<Integer>());
				offenseLuckList.put(i, new ArrayList<Double>());
				defenseLuckList.put(i, new ArrayList<Double>());
			}
		}
		
		/**
		 * Averages each player's lists into the average maps, and a player with no entries gets
		 * 0.0. The combined risk and luck are divided by attacksMade + enemyAttacksTaken, which
		 * equals the summed list lengths when getMatchStats fills them. For example, offence risks
		 * 0.2 and 0.4 with a defence risk of 0.5 give 0.3, 0.5 and 1.1/3 ≈ 0.367.
		 */
		public void updateStats(){
			for (int i = 0; i < numberOfPlayers; i++){
				Double averageOffenseRisk = 0.0;
				Double averageDefenseRisk = 0.0;
				Double averageRiskScore = 0.0;
				Double averageOffenseLuck = 0.0;
				Double averageDefenseLuck = 0.0;
				Double averageLuck = 0.0;
				
				ArrayList<Double> attackRisk = offenseRisksTaken.get(i);
				ArrayList<Double> defenseRisk = defenseRisksTaken.get(i);
				ArrayList<Double> offLuckList = offenseLuckList.get(i);
				ArrayList<Double> defLuckList = defenseLuckList.get(i);
				ArrayList<Integer> diceScore = dieScores.get(i);
				if (!attackRisk.isEmpty()){
					for (Double r : attackRisk){
						averageRiskScore += r;
						averageOffenseRisk += r;
					}
					averageOffenseRisk /= attackRisk.size();
					
					// Offence luck is averaged inside this branch because getMatchStats adds one
					// luck entry per attack, alongside each risk entry.
					for (Double l : offLuckList){
						averageLuck += l;
						averageOffenseLuck += l;
					}
					averageOffenseLuck /= offLuckList.size();
				}
				
				if (!defenseRisk.isEmpty()){
					for (Double r : defenseRisk){
						averageRiskScore += r;
						averageDefenseRisk += r;
					}
					averageDefenseRisk /= defenseRisk.size();
					
					for (Double l : defLuckList){
						averageLuck += l;
						averageDefenseLuck += l;
					}
					averageDefenseLuck /= defLuckList.size();
				}
				
				if (attacksMade.get(i) + enemyAttacksTaken.get(i) > 0){
					averageRiskScore /= (attacksMade.get(i) + enemyAttacksTaken.get(i));
					averageLuck /= (attacksMade.get(i) + enemyAttacksTaken.get(i));
				}
				
				averageOffenseRisks.put(i, averageOffenseRisk);
				averageDefenseRisks.put(i, averageDefenseRisk);
				averageRiskScores.put(i, averageRiskScore);
				offenseLucks.put(i, averageOffenseLuck);
				defenseLucks.put(i, averageDefenseLuck);
				averageLucks.put(i, averageLuck);
				
				Double averageScore = 0.0;
				if ((diceScore != null) && (!diceScore.isEmpty())){
					for (Integer s : diceScore){
						averageScore += s;
					}
					averageScore /= diceScore.size();
				}
				
				averageDieScore.put(i, averageScore);
			}
			
			needUpdate = false;
		}
	}
	
	/*
	 * Probability distribution functions.
	 */
	
	public static double diceScoreProbability(int n, int score, int minValue, int maxValue){
		// m is the number of faces. Scores outside n*minValue to n*maxValue are impossible and
		// return 0 before the cache is consulted.
		int m = maxValue - minValue + 1;
		int minScore = n*minValue;
		
		if (score < minScore) return 0;
		if (score > n*maxValue) return 0;
		
		// The four arguments form the cache key, and ArrayList equality compares contents, so
		// equal arguments hit the same entry.
		ArrayList<Integer> input = new ArrayList<Integer>();
		input.add(n);
		input.add(score);
		input.add(minValue);
		input.add(maxValue);
		
		Double result = diceScoreProbabilities.get(input);
		if (result != null){
			return result;
		}
		
		// Counts the ways to reach the score using inclusion-exclusion over s dice forced above
		// the top face, after shifting faces to start at 1. For two dice with faces 1..6 and score
		// 7, only s = 0 runs, giving C(2,0)*C(6,1) = 6 ways, so the probability is 6/36 ≈ 0.1667.
		BigDecimal ways = BigDecimal.ZERO;
		for (int s = 0; s <= (float)(score - minScore)/m; s++){
			BigDecimal add = binomial(n, s).multiply(binomial(score - m*s - 1 - (minValue - 1)*n, n - 1));
			if (s % 2 == 0){
				ways = ways.add(add);
			} else{
				ways = ways.subtract(add);
			}
		}

		// BigDecimal keeps the alternating sum exact. The quotient is rounded half-up to 18
		// decimal places before conversion to double.
		BigDecimal probability = ways.divide(BigDecimal.valueOf(m).pow(n), 18, RoundingMode.HALF_UP);
		diceScoreProbabilities.put(input, probability.doubleValue());
		return probability.doubleValue();
	}

	/**
	 * Memo of computed coefficients, keyed first by n and then by k.
	 */
	private static SparseArray<SparseArray<BigDecimal>> binomialCoefficients = new SparseArray<SparseArray<BigDecimal>>();
	public static BigDecimal binomial(int n, int k) {
		SparseArray<BigDecimal> coefficients = binomialCoefficients.get(n);
		if (coefficients != null){
			BigDecimal coefficient = coefficients.get(k);
			if (coefficient != null){
				return coefficient;
			}
		} else {
			coefficients = new SparseArray<BigDecimal>(n);
			binomialCoefficients.put(n, coefficients);
		}
		
		// Uses the smaller of k and n - k. After step i the value is C(n, i), a whole number, so
		// each unbounded BigDecimal divide terminates.
		int lim = Math.min(k, n - k);
		BigDecimal ret = BigDecimal.ONE;    
		for (int i = 1; i <= lim; i++) {
			ret = ret.multiply(BigDecimal.valueOf((n - i + 1)));
			ret = ret.divide(BigDecimal.valueOf(i));
		}
		coefficients.put(k, ret);
		
        return ret;
    }  
	
	/**
	 * Uncached long variant. ret*n/i stays whole at every step because ret*n equals i times C(n,
	 * i).
	 */
	public static long binomialLong(int n, int k) {
        int lim = Math.min(k, n - k);
        long ret = 1;
        for (int i = 1; i <= lim; n--, i++)
                ret = ret * n / i;
        return ret;
	}
	
	/**
	 * Prints, for 1 to 9 dice, the probability of every reachable sum, one row per dice count.
	 */
	public static void testDiceScoreProbabilities(int minValue, int maxValue){
		System.out.println("Testing dice score probabilities. Min score = " + minValue + ", max score = " + maxValue);
		for (int n = 1; n < 10; n++){
			System.out.print("n = " + n + "\t");
			for (int score = n*minValue; score <= n*maxValue; score++){
				System.out.print("(" + score + "):" + diceScoreProbability(n, score, minValue, maxValue) + "\t");
			}
			System.out.println();
		}
	}
	
	/*
	 * Probability of winning duals.
	 * 
	 * Attacker wins when he/she has greater sum of dice scores.
	 * 
	 * n1 - number of dice attacker is rolling
	 * n2 - number of dice defender is rolling
	 * minValue - lowest score per die
	 * maxValue - maximum score per die
	 */
	
	private static HashMap<ArrayList<Integer>, Double> diceScoreProbabilities = new HashMap<ArrayList<Integer>, Double>();
	/**
	 * Memo of win probabilities, keyed by the four arguments as a list.
	 */
	private static HashMap<ArrayList<Integer>, Double> winProbabilities = new HashMap<ArrayList<Integer>, Double>();
	public static double winProbability(int n1, int n2, int minValue, int maxValue){
		
		ArrayList<Integer> input = new ArrayList<Integer>();
		input.add(n1);
		input.add(n2);
		input.add(minValue);
		input.add(maxValue);
		
		Double result = winProbabilities.get(input);
		if (result != null){
			return result;
		}
		
		// Sums, over attacker totals s1 from n1 to n1*maxValue, P(attacker = s1) times P(defender
		// below s1), so ties count as losses. One die against one die with faces 1..6 gives 15/36
		// ≈ 0.417.
		double probability = 0;
		for (int s1 = n1; s1 <= n1*maxValue; s1++){
			double defenderBelow = 0;
			for (int s2 = n2; s2 < s1; s2++){
				defenderBelow += diceScoreProbability(n2, s2, minValue, maxValue);
			}
			probability += defenderBelow * diceScoreProbability(n1, s1, minValue, maxValue);
		}
		
		winProbabilities.put(input, probability);
		
		return probability;
	}
	
	/**
	 * Prints a table of win probabilities for 2 to 9 attacking dice against 1 to 9 defending dice.
	 */
	public static void testWinProbabilities(int minValue, int maxValue){
		System.out.println("Testing win probabilities. Min score = " + minValue + ", max score = " + maxValue);
		for (int n1 = 2; n1 < 10; n1++){
			System.out.print("n1 = " + n1 + "\t");
			for (int n2 = 1; n2 < 10; n2++){
				System.out.print("(" + n2 + "):" + winProbability(n1, n2, minValue, maxValue) + "\t");
			}
			System.out.println();
		}
	}

    /**
     * The next id to hand out; it starts at 1 and is advanced atomically.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use as a view id.
     *
     * @return a generated ID value
     */
    public static int generateViewId1() {
        // Retries when another thread moves the counter between get and compareAndSet, so each
        // call returns a distinct value until the wrap. Ids run from 1 to 0x00FFFFFF and are never
        // 0.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
