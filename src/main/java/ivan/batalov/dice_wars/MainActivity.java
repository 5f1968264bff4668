/*
 * Runs one match on the game screen. onCreate picks how the match starts: the online menu, a
 * resumed save, a numbered level or a random map. A global-layout listener then wires the board
 * once it exists, and the first turn begins. Turns loop through startTurn: a human's board taps
 * are posted and resolved by onBoardTapped, while each computer move waits on a MyAnimator whose
 * end runs aiMove, which reschedules itself until findBestMove offers no attack. Every attack ends
 * in checkForWinner, whose matchOver flag then stops further moves. All fragments share the single
 * dialog field, which back presses and Resume consult.
 */
package ivan.batalov.dice_wars;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import ivan.batalov.dice_wars.menu.DialogBuyPowerUps;
import ivan.batalov.dice_wars.menu.DialogPauseFragment;
import ivan.batalov.dice_wars.menu.DialogWinLoseFragment;
import ivan.batalov.dice_wars.menu.MainMenuActivity;
import ivan.batalov.dice_wars.online_multiplayer.NotificationService;
import ivan.batalov.dice_wars.online_multiplayer.OnlineGameGenerator;
import ivan.batalov.dice_wars.online_multiplayer.OnlineMultiplayerMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The game screen. It builds the Game from the start extras, shows it in a MainActivityLayout and
 * drives the turns: human taps on the board, End Turn, computer moves, power-ups, the pause and
 * win/lose dialogs, saving and progress.
 */
public class MainActivity extends Activity {
    /**
     * Codes kept in gameMode; of these only ONLINE is taken unchanged from the start intent, and
     * readStartExtras derives the others from the level and the seats.
     */
    public static final int GAME_MODE_SINGLE = 1;
    public static final int GAME_MODE_HOT_SEAT = 2;
    public static final int GAME_MODE_LEVEL = 3;
    public static final int GAME_MODE_TUTORIAL = 4;
    public static final int GAME_MODE_ONLINE = 345;

    /**
     * Prefix of every intent extra key and of the preference file names; the saved extras map
     * holds keys without it, and intentFromSavedExtras adds it back.
     */
    static final String EXTRA = "ivan.batalov.dice_wars.";
    /**
     * Private app file holding the unfinished game: written in onPause, read when reload_last_game
     * is set, and deleted when a match ends or is replayed.
     */
    static final String SAVE_FILE = "unfinished_match_data";
    /**
     * Matched in onActivityResult to start an online match with the opponents the player picked.
     */
    public static final int SELECT_OPPONENTS_REQUEST_CODE = 9002;
    static final String POWER_UP_ACHIEVEMENT = "achievement_use_power_up";

    Game game;
    MainActivityLayout layout;
    HexagonalLayout hexLayout;
    Intent startIntent;
    int gameMode;
    /**
     * -1 means no level; readStartExtras maps 0 to the tutorial and positive values to level mode,
     * and recordProgress takes its level branch for any value of 0 or more.
     */
    int level = -1;
    /**
     * One entry per seat, true for a human; its length is the player count that recordProgress
     * uses.
     */
    boolean[] players;
    /**
     * Set once the match is decided, replayed or destroyed; board taps, aiMove and isHumanTurn
     * check it, so nothing acts on a finished game.
     */
    boolean matchOver;
    /**
     * True while the active player is the computer; startTurn sets it at the start of every turn.
     */
    boolean aiTurn;
    /**
     * The info view width is adjusted only the first time the power-up panel is opened.
     */
    boolean infoViewWidthFixed;
    /**
     * The territory power-up that waits for a board tap; choosePowerUpTerritory sets it and
     * applyPowerUp reads it.
     */
    int pendingPowerUp;
    /**
     * Paces the computer's moves; each scheduleAiMove replaces it, the pause dialog and onPause
     * pause it, and the end of the match cancels it.
     */
    MyAnimator animator;
    /**
     * Non-null once the tutorial has started, which keeps the layout listener from starting it a
     * second time.
     */
    TutorialHandler tutorialHandler;
    /**
     * The one fragment shown through showDialog; onBackPressed branches on its type.
     */
    Fragment dialog;
    /**
     * Play Games connection, built only in online mode; it stays null otherwise, which
     * unlockPowerUpAchievement checks.
     */
    GoogleApiClient client;
    OnlineMultiplayerMenu onlineMenu;
    OnlineGameGenerator onlineGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startIntent = getIntent();
        layout = new MainActivityLayout(this);
        layout.setId(MainActivityLayout.generateViewId1());
        setContentView(layout);
        // Layout passes can run many times, so the listener acts only when a part is newly ready:
        // the wiring waits for the board view, and the tutorial waits for the wiring and for a
        // measured power-up view.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (hexLayout == null && layout.getHexLayout() != null) {
                    wireGameScreen();
                }
                PowerUpButtons powerUpButtons = layout.getPowerUpButtons();
                if (gameMode == GAME_MODE_TUTORIAL && tutorialHandler == null && hexLayout != null
                        && powerUpButtons.getView() != null && powerUpButtons.getView().getWidth() > 0) {
                    startTutorial();
                }
            }
        });
        // Online mode shows the match menu and builds no game yet; the game arrives later through
        // loadOnlineGame.
        if (startIntent.getIntExtra(EXTRA + "game_mode", 0) == GAME_MODE_ONLINE) {
            gameMode = GAME_MODE_ONLINE;
            showOnlineMenu();
            return;
        }
        // The difficulty preference is stored as a string, so it is parsed here; "1" is used when
        // it is unset.
        int difficulty = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("game_difficulty", "1"));
        // A resumed game rebuilds its state and protected territories from the save, then replaces
        // startIntent, so that readStartExtras and Replay both see the start the saved game had.
        if (startIntent.getBooleanExtra(EXTRA + "reload_last_game", false)) {
            MatchDataObject matchData = Game.getGameDataFromByteArray(readSavedGame());
            game = new Game(this, matchData);
            game.setProtectedTerritories(matchData.getProtectedTerrs());
            startIntent = intentFromSavedExtras(matchData.getIntentExtras());
        } else if (startIntent.hasExtra(EXTRA + "level")) {
            game = new LevelGenerator(startIntent.getIntExtra(EXTRA + "level", 0), this, difficulty).getGame();
        } else {
            game = createRandomGame(difficulty);
        }
        // Runs after any resumed start intent has been rebuilt, so the mode, level and seats come
        // from the saved start.
        readStartExtras();
        if (gameMode == GAME_MODE_HOT_SEAT) {
            // Hot-seat humans go by their seats, in a new game and in a resumed one alike.
            for (int i = 0; i < game.getListOfPlayers().size(); i++) {
                Player player = game.getListOfPlayers().get(i);
                if (player.getPlayerType() == Player.HUMAN) player.setName("Player " + (i + 1));
            }
        }
        if (gameMode == GAME_MODE_TUTORIAL) {
            // Consumed from the end in pairs, attacker last: 8 -> 4 wins, then 9 -> 1 loses.
            game.setPreSetDices(new ArrayList<>(Arrays.asList(dice(5, 6), dice(1, 2, 1, 2), dice(2), dice(5, 4, 6, 3))));
        }
        showGame();
    }

    /**
     * Re-applies the game's protected territories before handing the board to the layout; the last
     * argument is false only in hot-seat mode.
     */
    private void showGame() {
        game.setProtectedTerritories(game.getProtectedTerritories());
        layout.setContent(game.getMatrix(), game, game.isFairness(), gameMode != GAME_MODE_HOT_SEAT);
    }

    /** The online mode's start: this device's player connects and picks or starts a match. */
    private void showOnlineMenu() {
        // Builds the client and starts connecting; the menu gets the client for its own buttons,
        // and Quick Match asks for one automatched opponent with no invitees.
        client = new GoogleApiClient.Builder(this).addApi(Games.API, null).addScope(Games.SCOPE_GAMES).build();
        client.connect();
        onlineMenu = new OnlineMultiplayerMenu();
        onlineMenu.setClickListeners(client);
        onlineMenu.setQuickMatchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOnlineMatch(new ArrayList<String>(), 1);
            }
        });
        getFragmentManager().beginTransaction().add(layout.getId(), onlineMenu).commit();
        // loadOnlineGame restarts this screen with a match id when a different match is chosen, so
        // that match is loaded here as soon as the menu is up.
        if (startIntent.hasExtra(EXTRA + "match_id")) {
            Games.TurnBasedMultiplayer.loadMatch(client, startIntent.getStringExtra(EXTRA + "match_id"))
                    .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
                            // A failed load leaves the match list showing.
                            if (result.getStatus().isSuccess()) loadOnlineGame(result.getMatch());
                        }
                    });
        }
    }

    private void createOnlineMatch(ArrayList<String> invitedPlayers, int autoMatchPlayers) {
        Games.TurnBasedMultiplayer.createMatch(client, invitedPlayers, autoMatchPlayers).setResultCallback(initiatedMatch);
    }

    /**
     * Shared by create, accept and rematch, so every initiated match reaches the screen through
     * loadOnlineGame.
     */
    private final ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> initiatedMatch =
            new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                @Override
                public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                    loadOnlineGame(result.getMatch());
                }
            };

    /**
     * Varargs helper that builds one mutable list of die scores for the tutorial's preset rolls.
     */
    private static ArrayList<Integer> dice(Integer... scores) {
        return new ArrayList<>(Arrays.asList(scores));
    }

    /** Derives the mode, level and seats from the start extras; a resumed game's were rebuilt. */
    private void readStartExtras() {
        // The level defaults to -1 when the extra is absent.
        level = startIntent.getIntExtra(EXTRA + "level", -1);
        players = startIntent.getBooleanArrayExtra(EXTRA + "players");
        gameMode = startIntent.getIntExtra(EXTRA + "game_mode", 0);
        // Example: level 3 gives level mode; no level and seats {true, true, false} give two
        // humans and hot seat; seats {true, false} give single mode.
        if (gameMode != GAME_MODE_ONLINE) {
            if (level == 0) {
                gameMode = GAME_MODE_TUTORIAL;
            } else if (level > 0) {
                gameMode = GAME_MODE_LEVEL;
            } else {
                gameMode = humans(players) > 1 ? GAME_MODE_HOT_SEAT : GAME_MODE_SINGLE;
            }
        }
    }

    /**
     * A random map sized like the online generated maps: land size 0, 1, 2 as maps 1, 2, 3.
     */
    private Game createRandomGame(int difficulty) {
        // The seat array sets the player count and which seats are human, so it must be present
        // for a random game.
        boolean[] seats = startIntent.getBooleanArrayExtra(EXTRA + "players");
        int numberOfPlayers = seats.length;
        ArrayList<Integer> colors = Game.generatePlayersColors(this, numberOfPlayers);
        SparseArray<Player> listOfPlayers = new SparseArray<>();
        for (int i = 0; i < numberOfPlayers; i++) {
            listOfPlayers.put(i, seats[i] ? new Player("Human", Player.HUMAN, i, colors.get(i))
                    : new Player("Comp", Player.AI, i, colors.get(i)));
        }
        // At least 12 territories. Example: 4 players with land size 1 give 4 * (3 + 2) = 20
        // territories; 2 players with land size 0 give 6, which is raised to 12.
        int terrCount = Math.max(12, numberOfPlayers * (3 + 2 * startIntent.getIntExtra(EXTRA + "land_size", 1)));
        // The side length grows with the territory count: 20 territories give sqrt(640) ≈ 25.3,
        // cut to 25.
        GameField field = new GameField((int) Math.sqrt(terrCount * 8 * 4), terrCount, 8, 2.1f,
                startIntent.getIntExtra(EXTRA + "terr_size", 0));
        // The integer division happens before the multiplication: 20 territories among 4 players
        // give 5 * 2.5 = 12.5, cut to 12, and 14 among 2 give 7 * 2.5 = 17.5, cut to 17.
        Game newGame = new Game(field, listOfPlayers, (int) (terrCount / numberOfPlayers * 2.5),
                startIntent.getBooleanExtra(EXTRA + "fairness", false), startIntent.getBooleanExtra(EXTRA + "neutral_terr", false), difficulty);
        // The lowest die face comes from the start extras and is 1 when the extra is absent.
        newGame.setMinDieScore(startIntent.getIntExtra(EXTRA + "min_die_score", 1));
        return newGame;
    }

    /**
     * Counts the true entries, that is the human seats.
     */
    private static int humans(boolean[] seats) {
        int humans = 0;
        for (boolean human : seats) humans += human ? 1 : 0;
        return humans;
    }

    /**
     * Reads the whole save file in 8 KB chunks; on an I/O error the stack trace is printed and
     * whatever bytes were read by then are returned, possibly none.
     */
    private byte[] readSavedGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(SAVE_FILE)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /** The start a saved game had, so that it resumes in its mode and Replay starts it anew. */
    private Intent intentFromSavedExtras(HashMap<String, Integer> extras) {
        Intent intent = new Intent(this, MainActivity.class);
        // The seats come from the restored players rather than from the extras.
        boolean[] seats = new boolean[game.getListOfPlayers().size()];
        for (int i = 0; i < seats.length; i++) seats[i] = game.getListOfPlayers().get(i).getPlayerType() == Player.HUMAN;
        intent.putExtra(EXTRA + "players", seats);
        for (String key : extras.keySet()) {
            // A negative level is left out, so readStartExtras falls back to -1 and derives single
            // or hot seat from the seats.
            if (key.equals("level") && extras.get(key) < 0) continue;
            if (key.equals("fairness") || key.equals("neutral_terr")) {
                // These two were stored as 1 or 0 because the map holds Integers, and they become
                // booleans again here.
                intent.putExtra(EXTRA + key, extras.get(key) == 1);
            } else {
                // The cast unboxes the value so that the int overload of putExtra is chosen; an
                // Integer would match the Serializable overload, and getIntExtra would not find
                // it.
                intent.putExtra(EXTRA + key, (int) extras.get(key));
            }
        }
        return intent;
    }

    private void saveGame() {
        // The start settings go into the match data's extras map before game.save, so that a
        // resumed game can rebuild its start intent from them; booleans are stored as 1 or 0.
        HashMap<String, Integer> extras = game.getMatchDataObject().getIntentExtras();
        extras.put("game_mode", gameMode);
        extras.put("level", level);
        extras.put("fairness", startIntent.getBooleanExtra(EXTRA + "fairness", false) ? 1 : 0);
        extras.put("neutral_terr", startIntent.getBooleanExtra(EXTRA + "neutral_terr", false) ? 1 : 0);
        extras.put("land_size", startIntent.getIntExtra(EXTRA + "land_size", 1));
        extras.put("terr_size", startIntent.getIntExtra(EXTRA + "terr_size", 0));
        extras.put("min_die_score", startIntent.getIntExtra(EXTRA + "min_die_score", 1));
        game.save(this, SAVE_FILE);
    }

    /** Runs once the board is laid out: connects the controls, then the first turn begins. */
    private void wireGameScreen() {
        hexLayout = layout.getHexLayout();
        // The board gets the game's protected territories before it takes any input.
        hexLayout.setProtectedTerritories(game.getProtectedTerritories());
        hexLayout.setOnClickListener(boardListener);
        layout.getEndTurn().setOnClickListener(endTurnListener);
        layout.getGameTypeButton().setOnClickListener(gameTypeListener);
        // The power-up buttons may be absent, so their listener is set only when they exist.
        if (layout.getPowerUpButtons() != null) {
            layout.getPowerUpButtons().setOnClickListener(powerUpListener);
        }
        updateTitleBar();
        if (gameMode == GAME_MODE_TUTORIAL) {
            Button agree = new Button(this);
            agree.setId(R.id.agree_to_play_button);
            agree.setText("I agree to play");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            agree.setLayoutParams(params);
            layout.addView(agree);
        } else {
            startTurn();
        }
    }

    private void startTutorial() {
        // The power-up rows take their space, so the tutorial can measure the buy buttons.
        layout.getPowerUpButtons().toggleViewsInvisible();
        // Gives the tutorial handler each control's normal click handler, keyed by view id; the
        // agree button's handler only removes the button.
        SparseArray<View.OnClickListener> oldClickListeners = new SparseArray<>();
        oldClickListeners.put(R.id.agree_to_play_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(v);
            }
        });
        oldClickListeners.put(R.id.hex_layout, boardListener);
        oldClickListeners.put(R.id.end_turn_button, endTurnListener);
        oldClickListeners.put(R.id.game_type_button, gameTypeListener);
        oldClickListeners.put(R.id.power_ups_button, powerUpListener);
        tutorialHandler = new TutorialHandler(layout, this, oldClickListeners);
        tutorialHandler.start();
    }

    /**
     * The tutorial receives this same listener among the old click listeners, under the board's
     * id.
     */
    private final View.OnClickListener boardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The board calls its listener before it updates the selection, so the work waits.
            hexLayout.post(new Runnable() {
                @Override
                public void run() {
                    onBoardTapped();
                }
            });
        }
    };

    /**
     * Acts on the state the board reached after the tap: a finished attack selection is resolved,
     * and a territory picked for a pending power-up receives it. Other states need no work here,
     * and taps before the board is wired are ignored.
     */
    void onBoardTapped() {
        if (matchOver || hexLayout == null) return;
        if (hexLayout.getState() == HexagonalLayout.STATE_ATTACK_MADE) {
            resolveAttack(hexLayout.getAttackingTerrNumber(), hexLayout.getAttackedTerrNumber());
        } else if (hexLayout.getState() == HexagonalLayout.STATE_POWER_UP_TERRITORY_CHOSEN) {
            applyPowerUp(hexLayout.getClickedTerrNumber());
        }
    }

    /**
     * Runs the attack in the game first, then shows the result: roll list 0 fills the attacker's
     * panel and list 1 the defender's. The attacker wins only with a strictly higher total, so a
     * tie at 14 against 14 colors the attacker's score with loseColor. Only the changed
     * territories go to the board, then the title bar and the winner check follow.
     */
    private void resolveAttack(int attackingTerr, int attackedTerr) {
        game.attack(attackingTerr, attackedTerr);
        ArrayList<ArrayList<Integer>> rolls = game.getLastMoveDice();
        showFighter(layout.getAttackingPlayer(), layout.getAttackingDices(), game.getLastAttackingPlayerNum(), rolls.get(0));
        showFighter(layout.getAttackedPlayer(), layout.getAttackedDices(), game.getLastAttackedPlayerNum(), rolls.get(1));
        boolean attackerWon = game.getLastAttackingScore() > game.getLastAttackedScore();
        showScore(layout.getAttackingScore(), game.getLastAttackingScore(), attackerWon ? layout.winningColor : layout.loseColor);
        showScore(layout.getAttackedScore(), game.getLastAttackedScore(), attackerWon ? layout.loseColor : layout.winningColor);
        hexLayout.setTerrInfo(game.getModifiedTerrs());
        updateTitleBar();
        checkForWinner();
    }

    private void showFighter(Tile tile, ShowDiceView diceView, int playerNumber, ArrayList<Integer> rolls) {
        // A negative player number means no player, shown in the default fill color with no player
        // bitmap.
        Player player = playerNumber < 0 ? null : game.getListOfPlayers().get(playerNumber);
        int color = player == null ? Territory.defaultFillColor : player.getPlayerColor();
        tile.setFillColor(color);
        tile.setBitmap(player == null ? Tile.TYPE_NONE : player.getPlayerType() == Player.AI ? Tile.TYPE_AI : Tile.TYPE_HUMAN);
        tile.invalidate();
        // Tints the dice images by multiplying their colors by the player color, with nothing
        // added.
        diceView.setDiceImageFilter(new LightingColorFilter(color, 0));
        // A new list is passed, so the view keeps its own copy of the rolls.
        diceView.setListOfDice(new ArrayList<>(rolls));
        diceView.invalidate();
    }

    private void showScore(Tile tile, int score, int color) {
        tile.replaceTextString(String.valueOf(score), 0);
        tile.setFillColor(color);
        tile.invalidate();
    }

    /**
     * One tile per player, in player order. Each reads "getMaxLandArea of the player's territories
     * | stored dice", for example "7|3". The active player's tile gets a thick green border; the
     * others get a default-width border in the background color.
     */
    private void updateTitleBar() {
        ArrayList<Tile> tiles = layout.getPlayerTitleBar();
        for (int i = 0; i < tiles.size(); i++) {
            Player player = game.getListOfPlayers().get(i);
            Tile tile = tiles.get(i);
            tile.replaceTextString(game.getMaxLandArea(player.getOwnedTerritories()) + "|" + player.getDiceStored(), 0);
            boolean active = i == game.getActivePlayerNumber();
            tile.setLineColor(active ? Color.GREEN : layout.backgroundColor);
            tile.setThickness(active ? Tile.LINE_WIDTH_THICK : Tile.LINE_WIDTH_DEFAULT);
            tile.invalidate();
        }
    }

    /** Hands the online match on to its next participant, then returns to the match list. */
    private void handTurnOn() {
        Games.TurnBasedMultiplayer.takeTurn(client, onlineGame.getMatchID(), game.getCurrentGameData(),
                onlineGame.nextParticipantId(game.getMatchDataObject()));
        onReplayClick(null);
    }

    /**
     * Ignored unless a local human may act, so taps during computer moves or after the match do
     * nothing.
     */
    private final View.OnClickListener endTurnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isHumanTurn()) endTurn();
        }
    };

    /**
     * Online, the turn goes to the server instead of the next local player; locally, the next turn
     * starts at once.
     */
    private void endTurn() {
        game.endTurn();
        hexLayout.setTerrInfo(null);
        updateTitleBar();
        if (gameMode == GAME_MODE_ONLINE) {
            handTurnOn();
        } else {
            startTurn();
        }
    }

    /** Hands the board to the active player: a human's taps, or the computer's moves. */
    private void startTurn() {
        // The board is given -1 as the active player whenever the active player is not a local
        // human, as checkForWinner also does after the match ends.
        Player player = game.getListOfPlayers().get(game.getActivePlayerNumber());
        aiTurn = player.getPlayerType() == Player.AI;
        // An online opponent's turn takes no input here either.
        boolean human = player.getPlayerType() == Player.HUMAN;
        hexLayout.setActivePlayerNumber(human ? game.getActivePlayerNumber() : -1);
        layout.getEndTurn().setEnabled(human);
        if (aiTurn) {
            scheduleAiMove();
        } else if (gameMode == GAME_MODE_HOT_SEAT) {
            showInfo(player.getName() + "'s turn");
        }
    }

    /**
     * Guard for every human action, such as ending the turn and using power-ups. It is false after
     * the match, while the computer plays and while an online opponent has the turn.
     */
    boolean isHumanTurn() {
        return !matchOver && !aiTurn && game.getListOfPlayers().get(game.getActivePlayerNumber()).getPlayerType() == Player.HUMAN;
    }

    /**
     * Each computer move waits for one animation whose length comes from the "animation_speed"
     * preference (stored as a string, 400 when unset); its end runs aiMove. A new animator for
     * each move lets pause, resume and cancel act on the one pending.
     */
    private void scheduleAiMove() {
        animator = new MyAnimator(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("animation_speed", "400")));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                aiMove();
            }
        });
        animator.start();
    }

    private void aiMove() {
        // Needed because cancelling an Android Animator also calls onAnimationEnd, and
        // checkForWinner and onDestroy both cancel it.
        if (matchOver) return;
        // A copy is taken, so the two indices stay as found even if the game reuses its array
        // during resolveAttack. A negative index on either side means no attack, which ends the
        // turn.
        int[] move = game.findBestMove().clone();
        if (move[0] >= 0 && move[1] >= 0) {
            resolveAttack(move[0], move[1]);
            // The next move is scheduled only while the match continues.
            if (!matchOver) scheduleAiMove();
        } else {
            endTurn();
        }
    }

    private final View.OnClickListener gameTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Online it is the refresh button: back to the freshly loaded match list.
            if (gameMode == GAME_MODE_ONLINE) {
                onReplayClick(v);
                return;
            }
            // Describes when dice are handed out under the current rule.
            showInfo(game.isFairness() ? "Fair game: each player gets new dice at the end of their own turn"
                    : "Unfair game: every player gets new dice after the last player ends the turn");
        }
    };

    /**
     * Uses the layout's info view when it is visible; otherwise it falls back to a short toast.
     */
    private void showInfo(String text) {
        if (layout.getInfoView() != null && layout.getInfoView().getVisibility() == View.VISIBLE) {
            layout.getInfoView().setUrgentText(text);
        } else {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private final View.OnClickListener powerUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PowerUpButtons powerUps = layout.getPowerUpButtons();
            // One listener serves the panel toggle, the three use buttons, the three buy buttons
            // and the buy dialog, told apart by view id.
            switch (v.getId()) {
                case R.id.power_ups_button:
                    // The info view is adjusted the first time the panel opens and never again.
                    if (!infoViewWidthFixed) {
                        layout.adjustInfoViewWidth();
                        infoViewWidthFixed = true;
                    }
                    powerUps.togglePowerUps();
                    break;
                case R.id.add_dice_button:
                    // The && means usePowerUp is only called on a human turn, and the dice are
                    // added only when it returns true; this power-up needs no territory choice.
                    if (isHumanTurn() && powerUps.usePowerUp(PowerUpButtons.POWER_UP_ADD_DICE)) {
                        game.addDiceToTheCurrentPlayer();
                        hexLayout.setTerrInfo(game.getModifiedTerrs());
                        updateTitleBar();
                    }
                    break;
                // Protection and the extra die wait for a territory to be tapped.
                case R.id.protect_power_up_button:
                    choosePowerUpTerritory(PowerUpButtons.POWER_UP_PROTECT_TERRITORY);
                    break;
                case R.id.add_one_die_button:
                    choosePowerUpTerritory(PowerUpButtons.POWER_UP_ADD_ONE_DIE);
                    break;
                // Buying needs no turn, so it has no isHumanTurn guard.
                case R.id.buy_add_dice_button:
                    powerUps.buyPowerUps(PowerUpButtons.POWER_UP_ADD_DICE);
                    break;
                case R.id.buy_protect_power_up_button:
                    powerUps.buyPowerUps(PowerUpButtons.POWER_UP_PROTECT_TERRITORY);
                    break;
                case R.id.buy_add_one_die:
                    powerUps.buyPowerUps(PowerUpButtons.POWER_UP_ADD_ONE_DIE);
                    break;
                case R.id.buy_power_ups_button:
                    showDialog(new DialogBuyPowerUps());
                    break;
            }
        }
    };

    /**
     * Only marks the power-up as pending and puts the board in selection mode. The power-up is
     * spent in applyPowerUp after the tap, so choosing nothing spends nothing.
     */
    private void choosePowerUpTerritory(int powerUp) {
        if (isHumanTurn() && layout.getPowerUpButtons().isPowerUpUsable(powerUp)) {
            pendingPowerUp = powerUp;
            hexLayout.setState(HexagonalLayout.STATE_POWER_UP_TERRITORY_SELECT);
        }
    }

    /** The board only reports a chosen territory of the active player's own. */
    private void applyPowerUp(int terr) {
        Territory territory = game.getListOfTerritories().get(terr);
        PowerUpButtons powerUps = layout.getPowerUpButtons();
        int dice = territory.getNumberOfDices();
        if (pendingPowerUp == PowerUpButtons.POWER_UP_ADD_ONE_DIE) {
            // A territory holds at most as many dice as its getTerrLand list has entries. With 4
            // entries and 4 dice the die is refused and the power-up is not spent, because the
            // size check runs before usePowerUp; with 3 dice it becomes 4.
            if (dice < territory.getTerrLand().size() && powerUps.usePowerUp(pendingPowerUp)) {
                // The pre-increment makes the update below show the raised count.
                game.useAddOneDiePowerUp(terr, ++dice);
            }
        } else if (powerUps.usePowerUp(pendingPowerUp)) {
            game.addProtectedTerritory(terr);
        }
        // The board is told only about this territory, with its owner and the possibly raised dice
        // count.
        ArrayList<Territory.TerritoryData> changed = new ArrayList<>();
        changed.add(new Territory.TerritoryData(terr, territory.getOwner(), dice));
        hexLayout.setTerrInfo(changed);
        updateTitleBar();
    }

    private void checkForWinner() {
        int result = game.checkIfSomeoneWon();
        if (result == Game.MATCH_NOT_ENDED) return;
        matchOver = true;
        // Cancelling ends the pending animation, whose end callback then finds matchOver set and
        // does nothing.
        if (animator != null) animator.cancel();
        hexLayout.setActivePlayerNumber(-1);
        layout.getEndTurn().setEnabled(false);
        // The finished match is removed from disk so it is not offered for resuming.
        deleteFile(SAVE_FILE);
        if (gameMode == GAME_MODE_ONLINE) {
            Games.TurnBasedMultiplayer.finishMatch(client, onlineGame.getMatchID(), game.getCurrentGameData());
        }
        boolean won = result == Game.MATCH_ENDED_I_WON;
        // The && means progress is recorded only on a win.
        boolean progressMade = won && recordProgress();
        DialogWinLoseFragment winLose = new DialogWinLoseFragment();
        winLose.setMessage(won);
        // The human seat numbers are collected only when the game difficulty is 0; otherwise the
        // dialog gets null.
        ArrayList<Integer> easyModePlayers = game.getGameDifficulty() == 0 ? new ArrayList<Integer>() : null;
        for (int i = 0; i < game.getListOfPlayers().size(); i++) {
            Player player = game.getListOfPlayers().get(i);
            if (player.getPlayerType() == Player.HUMAN) {
                if (easyModePlayers != null) easyModePlayers.add(i);
                // In hot seat every human is checked, and the message names a human who still owns
                // territories.
                if (won && gameMode == GAME_MODE_HOT_SEAT && player.getOwnedTerritories().size() > 0) {
                    winLose.setMessage(player.getName() + " won!");
                }
            }
        }
        winLose.isProgressMade(progressMade);
        MatchDataObject matchData = game.getMatchDataObject();
        ArrayList<Tile> tiles = layout.getPlayerTitleBar();
        // The stats take the move history with the starting owners and dice, and the title bar
        // tiles with the first tile's width.
        winLose.addStats(matchData.getMoveHistory(), matchData.getInitialTerrOwners(), matchData.getInitialTerrDice(), tiles,
                tiles.get(0).getWidth(), easyModePlayers, game.getMinDieScore(), game.getMaxDieScore());
        layout.setWinLoseDialog(winLose);
        showDialog(winLose);
    }

    /** Records a won level or single-player game; true when something new opened. */
    private boolean recordProgress() {
        // Also covers the tutorial at level 0. Progress counts as made only the first time the
        // level is passed.
        if (level >= 0) {
            SharedPreferences prefs = getSharedPreferences(EXTRA + "levels_user_progress", MODE_PRIVATE);
            boolean passedBefore = prefs.getBoolean(level + "_level_passed", false);
            prefs.edit().putBoolean(level + "_level_passed", true).commit();
            return !passedBefore;
        }
        if (gameMode != GAME_MODE_SINGLE) return false;
        boolean fair = startIntent.getBooleanExtra(EXTRA + "fairness", false);
        // Games with neutral territories keep their progress in a separate preference file.
        SharedPreferences prefs = getSharedPreferences(EXTRA + "single_user_progress"
                + (startIntent.getBooleanExtra(EXTRA + "neutral_terr", false) ? "_neutral_terr" : ""), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int count = players.length;
        // The human's position counts from 1.
        int position = game.getHumanPosition() + 1;
        // Example: 4 players, position 2, fair, land size 1, territory size 0 give
        // "passed_level_4_2_1_1_0".
        String passedKey = "passed_level_" + count + "_" + position + "_" + (fair ? 1 : 0) + "_"
                + startIntent.getIntExtra(EXTRA + "land_size", 1) + "_" + startIntent.getIntExtra(EXTRA + "terr_size", 0);
        // One reward power-up is granted, only on the first win under this key.
        if (!prefs.getBoolean(passedKey, false)) {
            editor.putBoolean(passedKey, true);
            SharedPreferences powerUps = getSharedPreferences(EXTRA + "owned_power_ups", MODE_PRIVATE);
            String reward = MainMenuActivity.chooseRewardPowerUp(Game.getGameDifficulty(count, position, fair), new Random());
            powerUps.edit().putInt(reward, powerUps.getInt(reward, 0) + 1).commit();
        }
        // Fair games open positions from the first upward, unfair ones from the last downward.
        String mode = fair ? "_players_fair_progress" : "_players_unfair_progress";
        int progress = prefs.getInt(count + mode, 0);
        // Example: unfair with 4 players and progress 1 gives 4 - 1 + 1 = 4, so a win from
        // position 4 raises progress to 2 and opens position 3. With progress 0 no position
        // matches, so a count waits until the count below it has been completed.
        int lastOpened = fair ? progress : count - progress + 1;
        boolean opened = false;
        if (position == lastOpened && progress < count) {
            progress++;
            editor.putInt(count + mode, progress);
            opened = true;
            // Completing a count opens the first position of the next count, up to 10 players,
            // unless that count already has progress.
            if (progress == count && count < 10 && prefs.getInt((count + 1) + mode, 0) == 0) {
                editor.putInt((count + 1) + mode, 1);
            }
        }
        // A single commit writes both the passed key and the progress.
        editor.commit();
        return opened;
    }

    /**
     * Adds the fragment over the game layout and records it as the open dialog.
     */
    private void showDialog(Fragment fragment) {
        dialog = fragment;
        getFragmentManager().beginTransaction().add(layout.getId(), fragment).commit();
    }

    private void closeDialog() {
        getFragmentManager().beginTransaction().remove(dialog).commit();
        dialog = null;
    }

    @Override
    public void onBackPressed() {
        // The win/lose dialog leaves the screen, the pause dialog resumes the game, and any other
        // dialog just closes. During play, back pauses the computer's animation, blocks the board
        // and opens the pause dialog; before the board exists, the default back applies.
        if (dialog instanceof DialogWinLoseFragment) {
            finish();
        } else if (dialog instanceof DialogPauseFragment) {
            onResumeClick(null);
        } else if (dialog != null) {
            closeDialog();
        } else if (hexLayout != null) {
            if (animator != null) animator.pause();
            hexLayout.setBlockTouches(true);
            showDialog(new DialogPauseFragment());
        } else {
            super.onBackPressed();
        }
    }

    /** The pause dialog's Resume button. */
    public void onResumeClick(View v) {
        // Undoes what opening the pause dialog did: the board takes touches again and a waiting
        // computer move continues.
        closeDialog();
        hexLayout.setBlockTouches(false);
        if (animator != null) animator.resume();
    }

    /** Replay and Play again: a new game with the same start; online, back to the match list. */
    public void onReplayClick(View v) {
        // Setting matchOver keeps onPause from saving the game being left. A resumed game's
        // rebuilt start intent has no reload flag, so replaying it starts a new game with the same
        // settings.
        matchOver = true;
        deleteFile(SAVE_FILE);
        finish();
        startActivity(gameMode == GAME_MODE_ONLINE ? onlineMenuIntent() : startIntent);
    }

    private Intent onlineMenuIntent() {
        return new Intent(this, MainActivity.class).putExtra(EXTRA + "game_mode", GAME_MODE_ONLINE);
    }

    /** The pause dialog's Surrender, online: the player's land turns neutral and the turn passes. */
    public void onSurrenderClick(View v) {
        closeDialog();
        // The game turns the player's land neutral first, then the turn passes on as at End Turn.
        game.surrender();
        endTurn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animator != null) animator.pause();
        // Tutorial and online games are never saved here, and neither is a finished match.
        if (!matchOver && game != null && gameMode != GAME_MODE_TUTORIAL && gameMode != GAME_MODE_ONLINE) {
            saveGame();
        }
        // While the player is away, the service tells of turns, invitations and waiting matches.
        if (gameMode == GAME_MODE_ONLINE) startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service only runs while the online screen is in the background.
        if (gameMode == GAME_MODE_ONLINE) stopService(new Intent(this, NotificationService.class));
        if (hexLayout != null) {
            // The color scheme is checked again, since settings may have changed while the screen
            // was away.
            layout.checkColorScheme(false);
            // The board reads its other settings (dice style, land quality) only when it redraws.
            hexLayout.setRedraw(true);
            hexLayout.invalidate();
            // With a dialog open the computer stays paused until Resume.
            if (dialog == null && animator != null) animator.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any animation end that the cancel triggers then finds the match over.
        matchOver = true;
        if (animator != null) animator.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results are passed to the power-up buttons only when there is data and the
        // buttons exist.
        if (requestCode == PowerUpButtons.POWER_UP_PURCHASE_REQUEST_CODE && data != null && layout.getPowerUpButtons() != null) {
            layout.getPowerUpButtons().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SELECT_OPPONENTS_REQUEST_CODE && resultCode == RESULT_OK) {
            createOnlineMatch(data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS),
                    data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0));
        }
    }

    public int getGameMode() {
        return gameMode;
    }

    /** PowerUpButtons has recorded the achievement already; the Play Games one needs a connection. */
    public void unlockPowerUpAchievement() {
        if (client != null && client.isConnected()) {
            Games.Achievements.unlock(client, POWER_UP_ACHIEVEMENT);
        }
    }

    /**
     * Uses the last match the online generator holds.
     */
    public void rematchCurrentOnlineGame() {
        rematchOnlineGame(onlineGame.getLastMatch());
    }

    /**
     * Accepting, like rematching, ends in the shared callback, which loads the resulting match.
     */
    public void acceptOnlineGameInvitation(Invitation invitation) {
        Games.TurnBasedMultiplayer.acceptInvitation(client, invitation.getInvitationId()).setResultCallback(initiatedMatch);
    }

    public void rematchOnlineGame(TurnBasedMatch match) {
        Games.TurnBasedMultiplayer.rematch(client, match.getMatchId()).setResultCallback(initiatedMatch);
    }

    /** Shows the match's game: a new one on the map chosen in the menu, or the one in its data. */
    public void loadOnlineGame(TurnBasedMatch match) {
        if (game != null) {
            // The screen holds one match; another opens on a fresh screen.
            finish();
            startActivity(onlineMenuIntent().putExtra(EXTRA + "match_id", match.getMatchId()));
            return;
        }
        // The map number and the one-territory-per-player choice are read from the menu at load
        // time, together with the id of the signed-in player.
        onlineGame = new OnlineGameGenerator(this, match, onlineMenu.getSelectedMapNumber(),
                Games.Players.getCurrentPlayerId(client), onlineMenu.isOneTerrPerPlayerSelected());
        game = onlineGame.getGame();
        showGame();
    }
}
