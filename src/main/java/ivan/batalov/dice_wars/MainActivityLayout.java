/*
 * Builds the in-game screen as a RelativeLayout: a full-screen loading view stays up until both a
 * measured size and game data exist, then the side bar, player title bar, buttons, hex board and
 * optional power-up and info views are laid out around them. Building starts from whichever of
 * onMeasure or setContent finds the other half already present. checkColorScheme reads the default
 * shared preferences and applies colors, probability display, end-turn height and info-view
 * visibility, calling setPlayersColors to respread player hues. Online avatars arrive through
 * setOnlinePlayerBitmapFromDrawable and are cached so tiles built later still get them;
 * clearMemory drops the view and game references.
 */
package ivan.batalov.dice_wars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ivan.batalov.dice_wars.menu.DialogWinLoseFragment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every child is placed by RelativeLayout rules that refer to fixed resource ids or generated ids,
 * so each view must get its id before another view's rule points at it.
 */
public class MainActivityLayout extends RelativeLayout {
    /**
     * Resource ids for title-bar tiles, indexed by player number; createContent reads entry i for
     * player i, so only ten players can receive a tile id.
     */
    public static ArrayList<Integer> listOfPlayerIds = new ArrayList<>();
    SparseArray<Territory> listOfTerritories;
    boolean[][] matrix;
    private SparseArray<Player> listOfPlayers;
    private ArrayList<Tile> playerTitleBar;
    private Tile attackingPlayer;
    private Tile attackedPlayer;
    private HexagonalLayout hexLayout;
    private ShowDiceView attackingDices;
    private ShowDiceView attackedDices;
    private Tile attackingScore;
    private Tile attackedScore;
    private View backgroundView;
    private Button endTurn;
    private Button gameTypeButton;
    private PowerUpButtons powerUpButtons;
    private FrameLayout powerUpFrame;
    private InfoSurfaceView infoView;
    private LoadingView loadingView;
    public int winningColor;
    public int loseColor;
    public int emptyHexColor;
    public int backgroundColor;
    public int sideBarColor;
    /**
     * Starts at -1, which no parsed scheme value matches, so the first checkColorScheme call
     * applies colors even when not forced.
     */
    int currentColorScheme = -1;
    /**
     * Layout units derived from the view height in createContent; unitWidth sizes the square
     * side-bar cells and buttons, unitHeight the top row.
     */
    int unitWidth;
    int unitHeight;
    DialogWinLoseFragment winLoseDialog;
    private int numberOfPlayers = 0;
    /**
     * Avatar bitmaps keyed by player number; kept even before the title bar exists so
     * createContent can use them when it builds the tiles.
     */
    private SparseArray<Bitmap> onlinePlayerBitmaps = new SparseArray<>();
    private Activity activity;
    private ArrayList<Integer> colors;
    /**
     * Scratch hue/saturation/value array reused by setPlayersColors; only index 0 changes per
     * player.
     */
    float[] hsv = new float[3];
    private Game game;
    /**
     * Multiplier on unitWidth for the end-turn button height, from the "end_turn_button_height"
     * preference as (value + 2) / 2.
     */
    float endTurnHeightCoeff;
    private boolean fairness;
    private boolean enablePowerUps;
    private int viewHeight, viewWidth;

    public MainActivityLayout(Activity act) {
        super(act);
        this.activity = act;
        // The loading view covers the whole layout until createContent removes it at the end.
        createNewLoadingView();
        addView(loadingView);
    }

    static {
        // One fixed id per player slot, in player order.
        listOfPlayerIds.add( R.id.player1 );
        listOfPlayerIds.add( R.id.player2 );
        listOfPlayerIds.add( R.id.player3 );
        listOfPlayerIds.add( R.id.player4 );
        listOfPlayerIds.add( R.id.player5 );
        listOfPlayerIds.add( R.id.player6 );
        listOfPlayerIds.add( R.id.player7 );
        listOfPlayerIds.add( R.id.player8 );
        listOfPlayerIds.add( R.id.player9 );
        listOfPlayerIds.add( R.id.player10 );
    }

    private SharedPreferences sharedPrefs;

    /**
     * Only exact measure specs are recorded; AT_MOST or UNSPECIFIED leave the stored size at zero,
     * so content is not built from a provisional size. Because && binds tighter than ||, the block
     * runs whenever the width is still zero, or when the height is zero and no board exists yet.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        if ( viewWidth == 0 || viewHeight == 0 && hexLayout == null ) {
            int width = MeasureSpec.getSize( widthMeasureSpec );
            int height = MeasureSpec.getSize( heightMeasureSpec );
            int heightMode = MeasureSpec.getMode( heightMeasureSpec );
            if ( heightMode == MeasureSpec.EXACTLY ) viewHeight = height;
            int widthMode = MeasureSpec.getMode( widthMeasureSpec );
            if ( widthMode == MeasureSpec.EXACTLY ) viewWidth = width;
            if ( viewWidth > 0 ) {
                if ( viewHeight > 0 ) {
                    // Reached when setContent already supplied the game before the size was known;
                    // otherwise setContent does the building itself.
                    if ( this.game != null ) createContent();
                }
            }
        }

        super.onMeasure( widthMeasureSpec , heightMeasureSpec );
    }

    /**
     * Stores the board matrix and game, and caches the game's territory and player lists. Content
     * is built here only if an exact size was already measured and no board exists; otherwise the
     * next onMeasure with exact specs builds it.
     */
    public void setContent( boolean[][] matrix , Game game , boolean fairness, boolean enablePowerUps ) {
        this.enablePowerUps = enablePowerUps;
        this.matrix = matrix;
        this.game = game;
        listOfTerritories = game.getListOfTerritories();
        listOfPlayers = game.getListOfPlayers();
        this.fairness = fairness;
        this.numberOfPlayers = listOfPlayers.size();

        if ( viewWidth > 0 ) {
            if ( viewHeight > 0 ) {
                if ( hexLayout == null ) createContent();
            }
        }
    }

    /**
     * Counter behind generateViewId1; starts at 1 so the first generated id is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger( 1 );

    /**
     * Creates every child in layout order and ends by removing the loading view. Needs viewWidth,
     * viewHeight, game, listOfPlayers and matrix to be set, and reads preferences for the end-turn
     * height and info-view visibility.
     */
    private void createContent() {
        backgroundView = new View( getContext() );
        backgroundView.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT ) );
        addView( backgroundView );

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences( getContext() );

        // Drops any leftover view with the online menu's top-view id before the game views are
        // added.
        View topView = findViewById( R.id.online_multiplayer_menu_top_view );
        if ( topView != null ) {
            removeView( topView );
        }

        Point size = new Point();
        size.x = viewWidth;
        size.y = viewHeight;

        // Both units scale with the height. Example: height 1080 gives unitHeight 72 and unitWidth
        // 98; the max keeps the top row at least 11 px tall on very short views.
        unitHeight = Math.max( size.y / 15 , 11 );
        unitWidth = size.y / 11;

        Point hexLayoutSize = new Point( size );
        hexLayoutSize.x -= unitWidth * 2;
        hexLayoutSize.y -= unitHeight;
        hexLayoutSize.y -= unitWidth;

        attackingPlayer = new Tile( getContext() , Tile.LINE_WIDTH_DEFAULT , backgroundColor , listOfPlayers.get( 0 ).getPlayerColor() );
        RelativeLayout.LayoutParams attackingPlayerParams = new RelativeLayout.LayoutParams( unitWidth , unitHeight );
        attackingPlayerParams.addRule( ALIGN_PARENT_TOP );
        attackingPlayerParams.addRule( ALIGN_PARENT_LEFT );
        attackingPlayer.setLayoutParams( attackingPlayerParams );
        attackingPlayer.setBitmap(listOfPlayers.get(game.getActivePlayerNumber()).getPlayerType() == Player.AI ? Tile.TYPE_AI : Tile.TYPE_HUMAN);
        attackingPlayer.setId(R.id.attacking_player);
        addView(attackingPlayer);

        attackedPlayer = new Tile(getContext(), Tile.LINE_WIDTH_DEFAULT, backgroundColor, sideBarColor);
        RelativeLayout.LayoutParams attackedPlayerParams = new RelativeLayout.LayoutParams(unitWidth, unitHeight);
        attackedPlayerParams.addRule(ALIGN_PARENT_TOP);
        attackedPlayerParams.addRule(RIGHT_OF, R.id.attacking_player);
        attackedPlayer.setLayoutParams(attackedPlayerParams);
        attackedPlayer.setId(R.id.attacked_player);
        addView(attackedPlayer);

        playerTitleBar = new ArrayList<>();
        // The title bar sits top-right, to the right of the two top-left tiles; its id is
        // generated so the board can be placed below it.
        final LinearLayout linLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(RIGHT_OF, R.id.attacked_player);
        linLayout.setLayoutParams(lp);
        linLayout.setId(generateViewId1());

        for (int i = 0; i < this.numberOfPlayers; i++) {
            Tile tempTile = new Tile(getContext(), Tile.LINE_WIDTH_DEFAULT, backgroundColor, listOfPlayers.get(i).getPlayerColor());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, unitHeight);
            // Equal weights make the player tiles share the bar width evenly.
            params.weight = 1f;
            tempTile.setLayoutParams(params);
            // A cached online avatar wins over the generic AI/human picture.
            if (onlinePlayerBitmaps.get(i) == null) {
                tempTile.setBitmap(listOfPlayers.get(i).getPlayerType() == Player.AI ? Tile.TYPE_AI : Tile.TYPE_HUMAN);
            } else {
                tempTile.setBitmap(onlinePlayerBitmaps.get(i), false);
            }
            tempTile.setMaxText("00|00", 0);
            Player currentPlayer = game.getListOfPlayers().get(i);
            // Text is the result of game.getMaxLandArea on the player's owned territories, a bar,
            // then the stored dice, e.g. "12|3"; the player's name is added as a second string
            // only when it is non-empty.
            tempTile.addTextString(game.getMaxLandArea(currentPlayer.getOwnedTerritories()) + "|" + currentPlayer.getDiceStored());
            if (currentPlayer.getName() != null && currentPlayer.getName().length() > 0) {
                tempTile.addTextString(currentPlayer.getName());
            }
            tempTile.setId(listOfPlayerIds.get(i));
            playerTitleBar.add(tempTile);
            linLayout.addView(tempTile);
        }

        this.addView(linLayout);

        // A negative active-player number means no tile is highlighted. The green border also
        // marks the tile so checkColorScheme leaves it alone when recoloring.
        if (game.getActivePlayerNumber() >= 0) {
            playerTitleBar.get(game.getActivePlayerNumber()).setLineColor(Color.GREEN);
            playerTitleBar.get(game.getActivePlayerNumber()).setThickness(Tile.LINE_WIDTH_THICK);
        }

        endTurn = new Button(getContext());
        // Preference "0" gives 1.0, "1" gives 1.5, "2" gives 2.0; the button height is then
        // unitWidth * coeff - 4, e.g. 98 * 1.5 - 4 = 143 px.
        endTurnHeightCoeff = (Float.valueOf(defaultPrefs.getString("end_turn_button_height", "0")) + 2) / 2f;
        // Width 2 * unitWidth - 4 plus the 2 px side margins fills exactly two side-bar columns.
        RelativeLayout.LayoutParams endTurnParams = new RelativeLayout.LayoutParams(2 * unitWidth - 4, (int) (unitWidth * endTurnHeightCoeff - 4f));
        endTurnParams.addRule(ALIGN_PARENT_LEFT);
        endTurnParams.addRule(ALIGN_PARENT_BOTTOM);
        endTurnParams.setMargins(2, 4, 2, 4);

        float textSize = 10f;
        String buttonText = "End Turn";
        endTurn.setText(buttonText);
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Rect textBound = new Rect();
        // The size is first scaled linearly from a 10 px measurement to the target width. Example:
        // unitWidth 98 gives a 188 px target. It is then lowered 2 px at a time until the text is
        // strictly narrower than the target.
        paint.getTextBounds(buttonText, 0, buttonText.length(), textBound);
        int initialWidth = textBound.width();
        float resize = ( textSize / initialWidth );
        paint.setTextSize( ( ( unitWidth * 2 ) - 4 - 4) * resize );
        paint.getTextBounds( buttonText , 0 , buttonText.length() , textBound );
        while ( textBound.width() >= 2 * unitWidth - 4 - 4 ) {
            paint.setTextSize( paint.getTextSize() - 2 );
            paint.getTextBounds( buttonText , 0 , buttonText.length() , textBound );
        }

        // The size was measured in pixels with Paint, so it is applied in pixels rather than
        // scaled units.
        endTurn.setTextSize( TypedValue.COMPLEX_UNIT_PX, paint.getTextSize() );
        endTurn.setTextAppearance(getContext(), R.style.end_turn_text_style);
        endTurn.setPadding( 0 , 0 , 0 , 0 );
        endTurn.setLayoutParams(endTurnParams);
        endTurn.setBackgroundColor(getResources().getColor(R.color.blue_1));
        endTurn.setId(R.id.end_turn_button);
        // Only changes the background for press feedback; returning false lets the button's normal
        // click handling still run. No feedback is given while the button is not clickable.
        endTurn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch( View v , MotionEvent event ) {
                if ( endTurn.isClickable() ) {
                    switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
                        case MotionEvent.ACTION_DOWN:
                            endTurn.setBackgroundColor( getResources().getColor( R.color.dark_gray ) );
                            break;
                        case MotionEvent.ACTION_UP:
                            endTurn.setBackgroundColor( getResources().getColor( R.color.blue_1 ) );
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        } );

        addView(endTurn);

        // Square score cells stacked directly above the end-turn button, attacker on the left,
        // defender to its right.
        attackingScore = new Tile( getContext() , Tile.LINE_WIDTH_DEFAULT , backgroundColor , sideBarColor );
        RelativeLayout.LayoutParams attackingScoreParams = new RelativeLayout.LayoutParams( unitWidth , unitWidth );
        attackingScoreParams.addRule( ALIGN_PARENT_LEFT );
        attackingScoreParams.addRule( ABOVE , R.id.end_turn_button );
        attackingScore.setLayoutParams( attackingScoreParams );

        attackingScore.setMaxText( "00" , 0 );
        attackingScore.setId( R.id.attacking_score );
        addView( attackingScore );

        attackedScore = new Tile( getContext() , Tile.LINE_WIDTH_DEFAULT , backgroundColor , sideBarColor );
        RelativeLayout.LayoutParams attackedScoreParams = new RelativeLayout.LayoutParams( unitWidth , unitWidth );
        attackedScoreParams.addRule( RIGHT_OF , R.id.attacking_score );
        attackedScoreParams.addRule( ABOVE , R.id.end_turn_button );

        attackedScore.setLayoutParams( attackedScoreParams );
        attackedScore.setMaxText( "00" , 0 );
        attackedScore.setId( R.id.attacked_score );
        addView( attackedScore );

        // The dice column stretches between the player tile above and the score tile below.
        attackingDices = new ShowDiceView( getContext() , Tile.LINE_WIDTH_DEFAULT , backgroundColor , sideBarColor , 8 );
        RelativeLayout.LayoutParams attackingDicesParams = new RelativeLayout.LayoutParams( unitWidth , LayoutParams.WRAP_CONTENT );

        attackingDicesParams.addRule( ALIGN_PARENT_LEFT );
        attackingDicesParams.addRule( BELOW , R.id.attacking_player );
        attackingDicesParams.addRule( ABOVE , R.id.attacking_score );
        attackingDices.setLayoutParams( attackingDicesParams );
        attackingDices.setId( R.id.attacking_dice );
        addView( attackingDices );
        // LightingColorFilter with an add of 0 multiplies each dice pixel's channels by the active
        // player's color, tinting them to that player.
        attackingDices.setDiceImageFilter(new LightingColorFilter(listOfPlayers.get(game.getActivePlayerNumber()).getPlayerColor(), 0));

        attackedDices = new ShowDiceView( getContext() , Tile.LINE_WIDTH_DEFAULT , backgroundColor , sideBarColor , 8);
        RelativeLayout.LayoutParams attackedDicesParams = new RelativeLayout.LayoutParams( unitWidth , LayoutParams.WRAP_CONTENT );

        attackedDicesParams.addRule( RIGHT_OF , R.id.attacking_dice );
        attackedDicesParams.addRule( BELOW , R.id.attacked_player );
        attackedDicesParams.addRule( ABOVE , R.id.attacked_score );
        attackedDices.setLayoutParams( attackedDicesParams );
        attackedDices.setId( R.id.attacked_dice );
        addView( attackedDices );

        gameTypeButton = new Button( getContext() );
        gameTypeButton.setId(R.id.game_type_button);

        gameTypeButton.setPadding(0, 0, 0, 0);
        // Square button one unit wide, placed right of the end-turn button on the bottom row.
        RelativeLayout.LayoutParams gameTypeButtonParams = new RelativeLayout.LayoutParams(unitWidth - 4, unitWidth - 4);
        gameTypeButtonParams.addRule(RIGHT_OF, R.id.end_turn_button);
        gameTypeButtonParams.addRule(ALIGN_PARENT_BOTTOM);
        gameTypeButtonParams.setMargins(2, 4, 2, 4);
        gameTypeButton.setLayoutParams(gameTypeButtonParams);
        // In the online mode this button shows a refresh drawable with no text. Every other mode
        // shows "F" or "U" for a fair or unfair game, in orange on the sidebar color.
        if ((getContext() instanceof MainActivity) && (((MainActivity) getContext()).getGameMode() == MainActivity.GAME_MODE_ONLINE)) {
            gameTypeButton.setText( "" );
            gameTypeButton.setBackgroundColor(Color.TRANSPARENT);
            gameTypeButton.setBackgroundResource(R.drawable.refresh_button);
        } else {
            if (fairness) {
                gameTypeButton.setText("F");
            } else {
                gameTypeButton.setText("U");
            }
            gameTypeButton.setTextAppearance(getContext(), R.style.end_turn_text_style);
            // Copies the end-turn button's fitted pixel size so both bottom buttons show text at
            // the same size.
            gameTypeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, endTurn.getTextSize());
            gameTypeButton.setBackgroundColor( sideBarColor );
            gameTypeButton.setTextColor( getResources().getColor( R.color.orange_bright ) );
        }

        // The board shares the game's territory list and matrix rather than copying them.
        hexLayout = new HexagonalLayout(getContext(), matrix, listOfTerritories);
        hexLayout.updateColorScheme( backgroundColor , emptyHexColor );
        hexLayout.setMinDieScore( game.getMinDieScore() );
        hexLayout.setMaxDieScore( game.getMaxDieScore() );
        hexLayout.setBackgroundColor(backgroundColor);
        hexLayout.setActivePlayerNumber(game.getActivePlayerNumber());
        addView(hexLayout);

        // Container for the power-up fragment; it needs an id for the fragment transaction and so
        // the info view can sit left of it.
        powerUpFrame = new FrameLayout(getContext());
        powerUpFrame.setId( generateViewId1() );
        RelativeLayout.LayoutParams powerUpFrameParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        powerUpFrameParams.addRule( ALIGN_PARENT_BOTTOM );
        powerUpFrameParams.addRule( ALIGN_PARENT_RIGHT );
        powerUpFrame.setLayoutParams( powerUpFrameParams );
        addView( powerUpFrame );

        // The board fills the area below the title bar and right of the defender's dice column;
        // its bottom edge is set below depending on the info view.
        RelativeLayout.LayoutParams hexLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT ,
                RelativeLayout.LayoutParams.WRAP_CONTENT );

        hexLayoutParams.addRule(BELOW, linLayout.getId());
        hexLayoutParams.addRule(RIGHT_OF, R.id.attacked_dice);
        hexLayoutParams.addRule(ALIGN_PARENT_RIGHT);

        if (this.enablePowerUps) {
            powerUpButtons = new PowerUpButtons();
            powerUpButtons.setButtonHeight( unitWidth - 4 , 2 );
            // The fragment transaction commit is asynchronous, so the power-up buttons appear in
            // the frame only after the transaction runs.
            activity.getFragmentManager()
                    .beginTransaction()
                    .add( powerUpFrame.getId(), powerUpButtons)
                    .commit();
        }

        // With the info view shown, the board ends above the game-type button and the info view
        // fills the bottom row; without it the board reaches the button's bottom edge.
        if ( defaultPrefs.getBoolean( "info_view_visibility" , true ) ) {
            addInfoView();
            infoView.setUrgentText( "This is " + ( fairness ? "a fair" : "an unfair" ) + " game" );
            hexLayoutParams.addRule(ABOVE,  gameTypeButton.getId());
            hexLayoutParams.setMargins(2, 2, 4, 2);
        } else {
            hexLayoutParams.addRule( ALIGN_BOTTOM , gameTypeButton.getId() );
            hexLayoutParams.setMargins( 2 , 2 , 4 , 4 );
        }

        hexLayout.setLayoutParams( hexLayoutParams );
        hexLayout.setId( R.id.hex_layout );

        addView( gameTypeButton );

        // Forced so the palette, side-bar colors and player colors are applied to the views just
        // created.
        checkColorScheme( true );
        attackingPlayer.setFillColor( listOfPlayers.get( game.getActivePlayerNumber() ).getPlayerColor() );
        // Removing the loading view reveals the finished layout.
        removeView( loadingView );
    }

    /**
     * Places the info view on the bottom row, right of the game-type button and top-aligned with
     * it, ending at the power-up frame if one exists or at the parent's right edge. Reads
     * gameTypeButton's id, so gameTypeButton must already exist.
     */
    public void addInfoView() {
        infoView = new InfoSurfaceView( getContext() , 0f , backgroundColor , sideBarColor );
        infoView.setTextColor( getResources().getColor( R.color.info_text_color ) );
        RelativeLayout.LayoutParams infoViewParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT );

        infoViewParams.addRule(ALIGN_PARENT_BOTTOM);
        if ( powerUpFrame != null ) {
            infoViewParams.addRule( LEFT_OF , powerUpFrame.getId() );
        } else {
            infoViewParams.addRule( ALIGN_PARENT_RIGHT );
        }

        infoViewParams.addRule( RIGHT_OF , R.id.game_type_button );
        infoViewParams.addRule( ALIGN_TOP , gameTypeButton.getId() );
        infoViewParams.setMargins( 4 , 0 , 2 , 4 );
        infoView.setLayoutParams( infoViewParams );

        addView( infoView );
    }

    /**
     * Syncs the views with the current preferences. Board-dependent settings run only once
     * hexLayout exists; colors are reapplied only when the scheme value changed or forced is true.
     * backgroundView is recolored on every call.
     */
    public void checkColorScheme( boolean forced ) {
        if ( sharedPrefs == null ) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
        }

        if ( hexLayout != null ) {
            boolean showProb = sharedPrefs.getBoolean( "show_probabilities" , true );
            if ( showProb != hexLayout.getShowProbabilities() ) {
                hexLayout.setShowProbabilities( showProb );
            }

            // Same formula as in createContent; the button is resized only when the preference
            // actually changed.
            float tmpHeightCoeff = ( Float.valueOf( sharedPrefs.getString( "end_turn_button_height" , "0" ) ) + 2 ) / 2f;
            if ( endTurn != null ) {
                if ( tmpHeightCoeff != endTurnHeightCoeff ) {
                    endTurnHeightCoeff = tmpHeightCoeff;
                    RelativeLayout.LayoutParams endTurnParams = (RelativeLayout.LayoutParams) endTurn.getLayoutParams();
                    endTurnParams.height = (int) (unitWidth * endTurnHeightCoeff - 4f);
                    endTurn.setLayoutParams( endTurnParams );
                }
            }

            boolean infoViewShouldBeShown = sharedPrefs.getBoolean( "info_view_visibility" , true );
            boolean infoViewIsShown = infoView != null && infoView.getVisibility() == View.VISIBLE;
            // Switching visibility also swaps the board's bottom rule; addRule with 0 removes a
            // rule, so exactly one of ABOVE and ALIGN_BOTTOM stays active.
            if ( infoViewShouldBeShown && !infoViewIsShown ) {
                if (infoView == null) {
                    addInfoView();
                } else {
                    infoView.setVisibility( View.VISIBLE );
                }

                RelativeLayout.LayoutParams hexLayoutParams =
                        (RelativeLayout.LayoutParams) hexLayout.getLayoutParams();
                hexLayoutParams.addRule( ABOVE, gameTypeButton.getId() );
                hexLayoutParams.addRule( ALIGN_BOTTOM, 0 );
                hexLayout.setLayoutParams( hexLayoutParams );
            } else if ( !infoViewShouldBeShown && infoViewIsShown ) {
                infoView.setVisibility( View.GONE );

                RelativeLayout.LayoutParams hexLayoutParams =
                        (RelativeLayout.LayoutParams) hexLayout.getLayoutParams();
                hexLayoutParams.addRule( ABOVE, 0 );
                hexLayoutParams.addRule( ALIGN_BOTTOM, gameTypeButton.getId() );
                hexLayout.setLayoutParams( hexLayoutParams );
            }
        }

        int tempColorScheme = Integer.valueOf( sharedPrefs.getString( "color_scheme" , "0" ) );

        if ( currentColorScheme != tempColorScheme || forced ) {
            currentColorScheme = tempColorScheme;

            // A player tile whose fill differs from the current side-bar color is showing a
            // player's color, so it keeps that fill instead of being reset. The check must run
            // before sideBarColor is reassigned below.
            boolean updateAttackingPlayer = true;
            boolean updateAttackedPlayer = true;
            if ( hexLayout != null ) {
                if ( attackingPlayer.getFillColor() != sideBarColor ) {
                    updateAttackingPlayer = false;
                }

                if ( attackedPlayer.getFillColor() != sideBarColor ) {
                    updateAttackedPlayer = false;
                }
            }

            // Scheme 0 and 1 pick matching resource color sets and saturations; any other value
            // keeps the previous colors but still records the new scheme number.
            if ( tempColorScheme == 0 ) {

                backgroundColor = getResources().getColor(R.color.background_2);
                sideBarColor = getResources().getColor(R.color.side_bar_color_2);
                winningColor = getResources().getColor(R.color.winning_color_green_2);
                loseColor = getResources().getColor(R.color.losing_color_red_2);
                emptyHexColor = getResources().getColor( R.color.empty_hex_color_2 );
                setPlayersColors(0.44f, tempColorScheme);


            } else if ( tempColorScheme == 1 ) {

                backgroundColor = getResources().getColor( R.color.background_1 );
                sideBarColor = getResources().getColor( R.color.side_bar_color_1 );
                winningColor = getResources().getColor( R.color.winning_color_green_1 );
                loseColor = getResources().getColor(R.color.losing_color_red_1);
                emptyHexColor = getResources().getColor( R.color.empty_hex_color_1 );
                setPlayersColors(0.42f, tempColorScheme);

            }

            if ( hexLayout != null ) {
                if ( updateAttackingPlayer ) {
                    attackingPlayer.setFillColor(sideBarColor);
                }

                attackingDices.setFillColor( sideBarColor );
                attackingScore.setFillColor( sideBarColor );

                if ( updateAttackedPlayer ) {
                    attackedPlayer.setFillColor( sideBarColor );
                }

                attackedDices.setFillColor( sideBarColor );
                attackedScore.setFillColor( sideBarColor );
                attackingPlayer.setLineColor( backgroundColor );
                attackingDices.setLineColor( backgroundColor );
                attackingScore.setLineColor( backgroundColor );
                attackedPlayer.setLineColor( backgroundColor );
                attackedDices.setLineColor( backgroundColor );
                attackedScore.setLineColor( backgroundColor );
                attackingPlayer.invalidate();
                attackedPlayer.invalidate();
                attackingDices.invalidate();
                attackedDices.invalidate();
                attackingScore.invalidate();
                attackedScore.invalidate();

                // Tiles with a green border are the active-player highlight and keep it.
                for ( Tile t : playerTitleBar ) {
                    if ( t.getLineColor() != Color.GREEN ) {
                        t.setLineColor( backgroundColor );
                        t.invalidate();
                    }
                }

                if ( infoView != null ) {
                    infoView.setFillColor( sideBarColor );
                    infoView.setLineColor( backgroundColor );
                }

                // The online mode shows the refresh drawable as the button background, so it is not
                // painted over with the sidebar color.
                if (!(getContext() instanceof MainActivity) || ((MainActivity) getContext()).getGameMode() != MainActivity.GAME_MODE_ONLINE) {
                    gameTypeButton.setBackgroundColor( sideBarColor );
                }

                hexLayout.updateColorScheme( backgroundColor , emptyHexColor );
            }
        }

        backgroundView.setBackgroundColor( backgroundColor );
    }

    /**
     * Spreads one color per player evenly around the hue circle at the given saturation and full
     * value, then pushes the palette into players, title tiles and territories. Without a player
     * list it builds ten colors. Example: 4 players give 360 / 5 = 72 by integer division, hues 0,
     * 72, 144, 216; dividing by size + 1 leaves a gap before the hue wraps back to 0.
     */
    public void setPlayersColors( float saturation , int colorSchemeType ) {
        int size = 10;
        if ( listOfPlayers != null ) {
            size = listOfPlayers.size();
        }

        if (colors == null) {
            colors = new ArrayList<>();
        }

        hsv[1] = saturation;
        hsv[2] = 1f;
        colors.clear();

        for ( int i = 0 ; i < size ; i++ ) {
            hsv[0] = ( 360 / ( size + 1 ) ) * i;
            colors.add(Color.HSVToColor(hsv));
        }

        if ( listOfPlayers != null ) {
            for (int i = 0; i < listOfPlayers.size(); i++) {
                // Overwrites each player's color, so colors set elsewhere are replaced whenever
                // the scheme is applied.
                listOfPlayers.get(i).setPlayerColor(colors.get(i));
            }
        }

        if ( playerTitleBar != null ) {
            for ( int i = 0 ; i < playerTitleBar.size() ; i++ ) {
                Tile tmpTile = playerTitleBar.get( i );
                // Tile i gets color i, matching player i, since both lists are in player order.
                tmpTile.setFillColor( colors.get( i ) );
                tmpTile.updateBitmapColor();
            }
        }

        // Static on Territory, so the palette and neutral fill apply to every territory.
        Territory.terrColors = colors;
        if ( colorSchemeType == 0 ) {
            Territory.defaultFillColor = activity.getResources().getColor(R.color.neutral_terr_2);
        } else if ( colorSchemeType == 1 ) {
            Territory.defaultFillColor = activity.getResources().getColor( R.color.neutral_terr_1 );
        }

        if ( listOfTerritories != null ) {
            System.out.println("Territory colors are being setup. Total players: " + colors.size());
            for (int i = 0; i < listOfTerritories.size(); i++) {
                // Re-sets each territory's owner to itself so whatever setOwner derives from the
                // owner runs again with the new palette.
                listOfTerritories.valueAt(i).setOwner(listOfTerritories.valueAt(i).getOwner());
            }
        } else {
            System.out.println("Territory colors are not being setup");
        }

        invalidate();
    }

    /**
     * Nulls the palette, game, board and side-bar references so they can be collected; the views
     * stay attached as children. attackingPlayer being non-null stands for the whole group created
     * together in createContent. After this, checkColorScheme skips its board-dependent part
     * because hexLayout is null.
     */
    public void clearMemory() {
        if ( colors != null ) {
            colors.clear();
            colors = null;
        }

        listOfPlayers = null;
        game = null;

        if ( hexLayout != null ) {
            hexLayout.clearMemory();
            hexLayout = null;
        }

        if ( attackingPlayer != null ) {
            attackingPlayer.clearMemory();
            attackedPlayer.clearMemory();
            for ( Tile t : playerTitleBar ) {
                t.clearMemory();
            }
            playerTitleBar.clear();
            attackedDices.clearMemory();
            attackingDices.clearMemory();
            attackingScore.clearMemory();
            attackedScore.clearMemory();
            attackingPlayer = null;
            attackedPlayer = null;
            playerTitleBar = null;
            attackingDices = null;
            attackedDices = null;
            attackingScore = null;
            attackedScore = null;
            this.endTurn = null;
        }
        infoView = null;
        powerUpButtons = null;
    }

    public void setListOfPlayers( SparseArray<Player> listOfPlayers ) {
        this.listOfPlayers = listOfPlayers;
    }

    public HexagonalLayout getHexLayout() {
        return hexLayout;
    }

    public void setHexLayout( HexagonalLayout hexLayout ) {
        this.hexLayout = hexLayout;
    }

    public Tile getAttackingPlayer() {
        return attackingPlayer;
    }

    public void setAttackingPlayer( Tile attackingPlayer ) {
        this.attackingPlayer = attackingPlayer;
    }

    public Tile getAttackedPlayer() {
        return attackedPlayer;
    }

    public void setAttackedPlayer( Tile attackedPlayer ) {
        this.attackedPlayer = attackedPlayer;
    }

    public ArrayList<Tile> getPlayerTitleBar() {
        return playerTitleBar;
    }

    public void setPlayerTitleBar(ArrayList<Tile> playerTitleBar) {
        this.playerTitleBar = playerTitleBar;
    }

    public ShowDiceView getAttackingDices() {
        return attackingDices;
    }

    public void setAttackingDices( ShowDiceView attackingDices ) {
        this.attackingDices = attackingDices;
    }

    public ShowDiceView getAttackedDices() {
        return attackedDices;
    }

    public void setAttackedDices( ShowDiceView attackedDices ) {
        this.attackedDices = attackedDices;
    }

    public Tile getAttackingScore() {
        return attackingScore;
    }

    public void setAttackingScore( Tile attackingScore ) {
        this.attackingScore = attackingScore;
    }

    public Tile getAttackedScore() {
        return attackedScore;
    }

    public void setAttackedScore( Tile attackedScore ) {
        this.attackedScore = attackedScore;
    }

    public Button getEndTurn() {
        return endTurn;
    }

    public void setEndTurn( Button endTurn ) {
        this.endTurn = endTurn;
    }

    public Button getGameTypeButton() {
        return gameTypeButton;
    }

    public void setGameTypeButton( Button gameTypeButton ) {
        this.gameTypeButton = gameTypeButton;
    }

    public InfoSurfaceView getInfoView() {
        return infoView;
    }

    public void setInfoView( InfoSurfaceView infoView ) {
        this.infoView = infoView;
    }

    public PowerUpButtons getPowerUpButtons() {
        return this.powerUpButtons;
    }

    /**
     * Pins the info view to its current on-screen width and drops its LEFT_OF rule, so it no
     * longer depends on the power-up frame's edge. Only meaningful after layout, since getWidth is
     * 0 before the first pass.
     */
    public void adjustInfoViewWidth() {
        if ( this.infoView != null ) {
            int infoViewWidth = this.infoView.getWidth();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.infoView.getLayoutParams();
            params.addRule( LEFT_OF , 0 );
            params.width = infoViewWidth;
            this.infoView.setLayoutParams(params);
        }
    }

    public void setPowerUpButtons( PowerUpButtons powerUpButtons ) {
        this.powerUpButtons = powerUpButtons;
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    public void setLoadingView( LoadingView loadingView ) {
        this.loadingView = loadingView;
    }

    /**
     * Builds a full-size loading view; the constructor adds it as the only child until
     * createContent removes it.
     */
    private LoadingView createNewLoadingView() {
        this.loadingView = new LoadingView(activity);
        RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT ,
                RelativeLayout.LayoutParams.MATCH_PARENT );
        this.loadingView.setLayoutParams( loadingViewParams );
        return loadingView;
    }

    /**
     * Renders the avatar drawable at its intrinsic size into an ARGB_8888 bitmap, caches it by
     * player number, and pushes it into every view currently showing that player. Requires
     * listOfPlayers to be set; numbers at or past the player count are ignored.
     */
    public void setOnlinePlayerBitmapFromDrawable(int playerNumber, Drawable playerDrawable) {
        if (playerDrawable != null && playerNumber < listOfPlayers.size()) {
            Bitmap bitmap = Bitmap.createBitmap(playerDrawable.getIntrinsicWidth(), playerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            playerDrawable.setBounds(0, 0, playerDrawable.getIntrinsicWidth(), playerDrawable.getIntrinsicHeight());
            playerDrawable.draw(canvas);

            onlinePlayerBitmaps.put(playerNumber, bitmap);

            if (playerTitleBar != null && !playerTitleBar.isEmpty()) {
                Tile tmpTile = playerTitleBar.get(playerNumber);
                tmpTile.setBitmap(bitmap, false);
                tmpTile.invalidate();
                // The active player's tile is redrawn too, so its highlight stays current.
                playerTitleBar.get(game.getActivePlayerNumber()).invalidate();
            }
            if (attackingPlayer != null && attackedPlayer != null) {
                // The attacker tile wins over the defender tile. When no attack has happened yet
                // (last attacker -1), the active player's avatar goes on the attacker tile.
                if (playerNumber == game.getLastAttackingPlayerNum()) {
                    attackingPlayer.setBitmap(playerTitleBar.get(playerNumber).getBitmap(), false);
                    attackingPlayer.invalidate();
                } else if (playerNumber == game.getLastAttackedPlayerNum()) {
                    attackedPlayer.setBitmap(playerTitleBar.get(playerNumber).getBitmap(), false);
                    attackedPlayer.invalidate();
                } else if (game.getLastAttackingPlayerNum() == -1 && playerNumber == game.getActivePlayerNumber()) {
                    attackingPlayer.setBitmap(playerTitleBar.get(playerNumber).getBitmap(), false);
                    attackingPlayer.invalidate();
                }
            }
            // A win/lose dialog already on screen also gets the new picture.
            if ( winLoseDialog != null ) {
                winLoseDialog.updatePlayerPic( playerNumber , bitmap );
            }
        }
    }

    public SparseArray<Bitmap> getOnlinePlayerBitmaps() {
        return onlinePlayerBitmaps;
    }

    /**
     * Generates view ids with a compare-and-set loop so concurrent callers never get the same
     * value. Example: the counter holds 5; the caller sets it to 6 and returns 5, retrying if
     * another thread changed it first. Ids stay at or below 0x00FFFFFF, below the range aapt uses
     * for resource ids, which start at 0x01000000 and above.
     */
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

    public void setWinLoseDialog( DialogWinLoseFragment winLoseDialog ) {
        this.winLoseDialog = winLoseDialog;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Only stores the value; it neither builds nor rebuilds the content.
     */
    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

}
