/*
 * Draws a zoomable, pannable hexagonal game board as an Android view and turns taps into territory
 * selections and attacks. Once onMeasure learns an exact size, setContent maps each matrix cell to
 * a pixel centre and gives each Territory its hexagon centres and two dice anchors. It also builds
 * a top-to-bottom order for drawing dice. Drawing is layered: generateBackground paints empty
 * hexagons into backgroundBitmap at MAX_ZOOM scale and territories are drawn onto it. onDraw
 * copies that into savedBitmap, overlays highlights and dice, and shows the copy scaled by
 * currentZoom / MAX_ZOOM. The touch handler and the scale detector share the zoom and pan fields,
 * while attackingTerrNumber, attackedTerrNumber and state carry a selection across taps and are
 * read and reset by callers.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HexagonalLayout_old extends View {

    /**
     * Public selection state read through getState: an attack has been chosen, or a power-up is
     * waiting for, or has received, a tap on one of the player's own territories.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ATTACK_MADE = 1;
    public static final int STATE_POWER_UP_TERRITORY_SELECT = 2;
    public static final int STATE_POWER_UP_TERRITORY_CHOSEN = 3;

    /**
     * Gesture modes kept in mode; ACTION_UP only treats a gesture as a tap while mode is still
     * TOUCH, so a drag past moveDistThreshold (MOVE) or a second finger (ZOOM) cancels the tap.
     */
    public static final int NONE = 0;
    public static final int TOUCH = 1;
    public static final int MOVE = 2;
    public static final int ZOOM = 3;

    /**
     * zoom holds the scale before the latest pinch step and currentZoom the scale after it;
     * onScale copies currentZoom into zoom before changing it, and drag distances are divided by
     * zoom.
     */
    private float zoom = 1.0f;
    private float currentZoom = 1.0f;
    private float focusX;
    private float focusY;
    /**
     * Committed pan offsets in zoom-1 board units; they are copied from currentTranslationX/Y when
     * a finger lifts or a second finger lands, while the current values follow the gesture live
     * and are what onDraw uses.
     */
    private float translationX;
    private float translationY;

    float currentTranslationX;
    float currentTranslationY;

    /**
     * shiftX and shiftY are the pixel steps between neighbouring hex centres and zeroShiftX/Y the
     * margins that centre the board. The min/max numbers bound the occupied cells, by column index
     * j for X and by row plus half column (i + j/2) for Y.
     */
    float shiftX;
    float shiftY;
    float zeroShiftX;
    float zeroShiftY;
    float minShiftNumberX;
    float maxShiftNumberX;
    float minShiftNumberY;
    float maxShiftNumberY;

    /**
     * Both maps are keyed by the cells listed in the territories' land, so a tap can only resolve
     * to a cell that belongs to some territory; centres are in zoom-1 view pixels.
     */
    private HashMap<Coordinate, PointF> hexCenterList;
    private HashMap<Coordinate, Integer> hexagonTerritories;
    /**
     * The two dice-anchor cells of each territory placed so far, in setContent order;
     * isBlockingOtherDice scans this list.
     */
    ArrayList<Coordinate> diceHexagons;
    /**
     * Maps a key derived from each territory's upper dice cell to the territory number; ascending
     * iteration orders by row index x, then column y, so stacks drawn later overlap those drawn
     * earlier.
     */
    private TreeMap<Double, Integer> diceDrawOrder;

    private float startX;
    private float startY;

    /**
     * One of NONE, TOUCH, MOVE or ZOOM; reset to NONE only on ACTION_UP, so a pinch keeps ZOOM
     * until the last finger lifts.
     */
    private int mode = NONE;

    private ScaleGestureDetector detector;

    private float currentDistance;
    private float minDistance;
    /**
     * Territory of the last tap that landed on the board; a tap that misses leaves the previous
     * value in place.
     */
    private int clickedTerrNumber = -1;

    /**
     * When true, the next onDraw rebuilds savedBitmap with highlights and dice; when false it only
     * redraws the existing savedBitmap at the current zoom and pan.
     */
    private boolean redraw = true;
    private Coordinate clickedHexKey;
    private PointF clickedPoint;
    private Territory clickedTerr;
    private int state = STATE_NONE;
    private boolean blockTouches = false;

    private int activePlayerNumber = 0;

    /**
     * Lets pinch zoom go past MAX_ZOOM: updateMaxZoom sets it so that MAX_ZOOM * maxCoeff equals
     * max(MAX_ZOOM, 4).
     */
    private float maxCoeff = 1.0f;

    /**
     * Fixed ratio shiftX / shiftY that setContent keeps; it also widens the radius within which a
     * tap still hits a hexagon.
     */
    private float aspectRatio = 1.2f;

    /**
     * -1 means no territory; taps set these, and setTerrInfo clears them. While attackedTerrNumber
     * is set, ACTION_UP ignores taps.
     */
    private int attackingTerrNumber = -1;
    private int attackedTerrNumber = -1;


    /**
     * savedBitmap is the frame composed in onDraw; backgroundBitmap holds the empty grid plus
     * territories drawn in OFF mode. Both are about viewWidth·MAX_ZOOM by viewHeight·MAX_ZOOM
     * pixels.
     */
    private Bitmap savedBitmap = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Mirrors the "land_quality" preference; updateMaxZoom maps 0, 1 and 2 to different bitmap
     * resolutions.
     */
    private int mapResolution = 1;
    private int viewHeight;
    private int viewWidth;
    private int backgroundColor;
    private int emptyHexColor;

    /**
     * Stack images for one to nine dice plus the locked image, each resized by loadDiceBitmaps to
     * half a hexagon width at MAX_ZOOM scale.
     */
    private Bitmap dice1 = null;
    private Bitmap dice2 = null;
    private Bitmap dice3 = null;
    private Bitmap dice4 = null;
    private Bitmap dice5 = null;
    private Bitmap dice6 = null;
    private Bitmap dice7 = null;
    private Bitmap dice8 = null;
    private Bitmap dice9 = null;
    private Bitmap diceLocked = null;

    /**
     * Darkening filter and half-transparent paint used only by visualizeDice4 for dice slots a
     * territory has not filled; the paint is static, so every instance shares it.
     */
    private static final LightingColorFilter defaultDiceFilter = new LightingColorFilter(0x55999999, 0);
    private static Paint defaultPaintForDice = new Paint();

    /**
     * Set by updateColorScheme; the next redrawing onDraw repaints every territory onto
     * backgroundBitmap and then clears it.
     */
    boolean colorSchemeChanged;

    boolean maxBitmapChecked = false;

    /**
     * Static, so all instances share one value: the ratio of offscreen bitmap size to view size,
     * recomputed by updateMaxZoom. MIN_ZOOM stops pinching out below the view's own size.
     */
    private static float MAX_ZOOM = 1.0f;
    private static float MIN_ZOOM = 1.0f;

    /**
     * Pixels a finger must travel before a touch becomes a pan; setContent raises it to viewHeight
     * / 50, e.g. 38 px on a 1920 px tall view.
     */
    int moveDistThreshold = 5;


    Paint paintForNumbers = null;

    private Canvas savedCanvas;

    /**
     * Cells marked true belong to the board; the row index i is used as Coordinate.x and the
     * column j as Coordinate.y in the pixel formulas of setContent and generateBackground.
     */
    private boolean[][] matrix;
    int matrixRowCount;
    int matrixColumnCount;
    private SparseArray<Territory> listOfTerritories;

    private Paint paintForLand;
    private Paint paintForDices;

    int tempTerrMode;
    SharedPreferences prefs;

    /**
     * Hexagon size at zoom 1 from setContent; used for the background grid, dice image size, text
     * size and tap radius.
     */
    private float hexWidth;
    private float hexHeight;

    /**
     * When true, onScale ignores pinches; also set through blockZoom(boolean).
     */
    public boolean blockZoom;

    /**
     * setContent replaces this with an empty list; listed territories get the locked dice image,
     * and taps on them never become attacks.
     */
    private ArrayList<Integer> protectedTerritories;                    ///these territories can't be attacked


    /**
     * Keeps the caller's matrix and territory map by reference and prepares paints; no geometry
     * exists until onMeasure supplies a size. matrix needs at least one row, since matrix[0] is
     * read.
     */
    public HexagonalLayout_old(Context context, boolean[][] matrix, SparseArray<Territory> listOfTerritories){
        super(context);
        // The paint is static, so each construction reapplies the same filter and alpha.
        defaultPaintForDice.setColorFilter(defaultDiceFilter);
        defaultPaintForDice.setAlpha(0x7D);
        this.listOfTerritories = listOfTerritories;
        this.matrix = matrix;
        savedCanvas = new Canvas();
        this.matrixRowCount = matrix.length;
        this.matrixColumnCount = matrix[0].length;

        paintForLand = new Paint();
        paintForLand.setAntiAlias(true);
        paintForLand.setFilterBitmap(true);
        paintForLand.setDither(true);

        paintForDices = new Paint();
        paintForDices.setAntiAlias(true);
        paintForDices.setFilterBitmap(true);
        paintForDices.setDither(true);

    }

    /**
     * Builds all size-dependent state from viewWidth and viewHeight, so both must be positive
     * first; onMeasure calls it. Order matters: MAX_ZOOM is set before territories receive it, and
     * hexWidth before loadDiceBitmaps sizes the dice. The method ends by redrawing territories
     * through setTerrInfo.
     */
    public void setContent(){



        System.out.println("setting hex layout content");
        protectedTerritories = new ArrayList<>();

        diceHexagons = new ArrayList<>();

        // Integer division, so the focus starts at the view centre rounded down.
        focusX = viewWidth/2;
        focusY = viewHeight/2;

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // land_quality is stored as a string; Integer.valueOf throws NumberFormatException for a
        // value that is not an integer.
        mapResolution = Integer.valueOf(prefs.getString("land_quality", "1"));
        updateMaxZoom();



        // Starting values are the widest possible bounds, which the scan narrows to occupied
        // cells; e.g. a 10 by 8 matrix starts minShiftNumberY at 9 + 7·0.5 = 12.5. With no true
        // cell the minimums stay above the maximums.
        minShiftNumberY = matrix.length - 1 + (matrix[0].length - 1) * 0.5f;
        maxShiftNumberY = 0;
        minShiftNumberX = matrix[0].length - 1;
        maxShiftNumberX = 0;



        // Vertical position uses i + j·0.5 because each column is shifted down by half a hex; cell
        // (2, 3) sits at vertical index 3.5.
        for(int i = 0; i < matrix.length; i++){                                             ///scans matrix to determine its limits
            for(int j = 0; j < matrix[0].length; j++){
                minShiftNumberY = matrix[i][j] ? minShiftNumberY > (i + j * 0.5f) ? (i + j * 0.5f) : minShiftNumberY : minShiftNumberY;
                maxShiftNumberY = matrix[i][j] ? maxShiftNumberY < (i + j * 0.5f) ? (i + j * 0.5f) : maxShiftNumberY : maxShiftNumberY;
                minShiftNumberX = matrix[i][j] ? minShiftNumberX > j ? j : minShiftNumberX : minShiftNumberX;
                maxShiftNumberX = matrix[i][j] ? maxShiftNumberX < j ? j : maxShiftNumberX : maxShiftNumberX;
            }
        }

        // Adds slack of 4 vertical and 2 horizontal steps around the occupied area; e.g. occupied
        // columns 0..7 and vertical indices 0..12.5 give deltaX = 9 and deltaY = 16.5.
        float deltaY = maxShiftNumberY - minShiftNumberY + 4f;                                          ///delta in hex numbers vertically
        float deltaX = maxShiftNumberX - minShiftNumberX + 2f;                                          ///delta in hex numbers horizontally


        // Uses whichever axis is tighter and derives the other through aspectRatio, so shiftX /
        // shiftY is 1.2. Example with a 1080 by 1920 view: 1080/9 = 120, and (1920/16.5)·1.2 ≈
        // 139.6, so 120 wins, giving shiftX = 120 and shiftY = 100.
        shiftX = (viewWidth / deltaX) <= (viewHeight / deltaY) * aspectRatio
                ? (viewWidth / deltaX)                                                                  ///if horizontal projection < vertical * aspectRatio
                : aspectRatio * (viewHeight / deltaY);                                                  ///then the limiting factor is horizontal projection of map
        shiftY = (viewWidth / deltaX) <= (viewHeight / deltaY) * aspectRatio
                ? (viewWidth / deltaX) / aspectRatio
                : (viewHeight / deltaY);

        // Depends only on r = shiftX / shiftY. With r = 1.2, correctionFactor = (5.76 − 1)/(5.76 +
        // 1) ≈ 0.704 and correctedHexagonWidth ≈ 1.70 × shiftY, the hexagon width for the
        // territories and Hexagon.
        float correctionFactor = (float) (4 * Math.pow(shiftX / shiftY, 2) - 1) / (float) (4 * Math.pow(shiftX / shiftY, 2) + 1);
        float correctedHexagonWidth = shiftY / (2 * (float) Math.sqrt(1 - correctionFactor * correctionFactor)) * (1f + 2 * correctionFactor);


        // The vertical step serves directly as the hexagon height handed to territories and the
        // background.
        float hexagonEffectiveHeight = shiftY;
        float hexagonEffectiveWidth = correctedHexagonWidth;

        float deltaYpx = (maxShiftNumberY - minShiftNumberY) * shiftY;                                  ///to determine how much free space is left vertically
        float deltaXpx = (maxShiftNumberX - minShiftNumberX) * shiftX;                                  ///to determine how much free space is left horizontally
        // Continuing the example: 7 columns × 120 = 840 px leaves zeroShiftX = 120, and 12.5 × 100
        // = 1250 px leaves zeroShiftY = 335, centring the occupied hex centres in the view.
        zeroShiftX = (viewWidth - deltaXpx) / 2;                                                        ///in case of free horizontal space, how many pixels needs to be skipped
        zeroShiftY = (viewHeight - deltaYpx) / 2;                                                       ///same for vertical


        hexWidth = hexagonEffectiveWidth;
        hexHeight = hexagonEffectiveHeight;

        // Math.max with the current value means repeated setContent calls never lower the
        // threshold.
        moveDistThreshold = Math.max(moveDistThreshold, viewHeight / 50);

        // New maps on every call, so cells from an earlier layout do not linger.
        hexCenterList = new HashMap<>();
        hexagonTerritories = new HashMap<>();
        diceDrawOrder = new TreeMap<>();

        // Uses keyAt, so territory numbers need not be contiguous; each pass places a territory's
        // cells and then chooses its two dice anchors.
        for(int r = 0; r < listOfTerritories.size(); r++){

            Territory territory = listOfTerritories.get(listOfTerritories.keyAt(r));

            ArrayList<Coordinate> coordinates = new ArrayList<>();
            ArrayList<PointF> hexCenters = new ArrayList<>();

            PointF centroid = new PointF(0,0);

            for(Coordinate coordinate : territory.getTerrLand()) {

                coordinates.add(coordinate);
                // Same formula as generateBackground, with the column giving x and the row plus
                // half the column giving y. With the example numbers and zero minimums, cell (3,
                // 2) lands at hexX = 120·2 + 120 = 360 and hexY = 100·3 + 335 + 100 = 735.
                float hexX = shiftX * (coordinate.y - minShiftNumberX) + zeroShiftX;
                float hexY = shiftY * (coordinate.x - minShiftNumberY) + zeroShiftY + shiftY * coordinate.y / 2f;

                PointF hexCenter = new PointF(hexX, hexY);
                hexCenters.add(hexCenter);

                centroid.x += hexX;
                centroid.y += hexY;

                // If two territories list the same cell, the territory processed later owns it in
                // both maps.
                hexCenterList.put(coordinate, hexCenter);
                hexagonTerritories.put(coordinate, territory.getTerritoryNumber());

            }

            territory.setHexagonData(hexCenters, hexagonEffectiveWidth, hexagonEffectiveHeight);
            territory.setMaxZoom(MAX_ZOOM);

            // A territory needs at least one cell: with none, this divides by zero and closestHex
            // stays null.
            centroid.x /= territory.getTerrLand().size();
            centroid.y /= territory.getTerrLand().size();

            // Cells that would sit directly above or below a stack already placed are skipped;
            // currentMinDistance < 0 means no candidate has been found yet.
            Coordinate closestHex = null;                                                       ///look for hexagon that is closest to the centroid
            float currentMinDistance = -1f;

            for (Coordinate coordinate : territory.getTerrLand()){

                if(!isBlockingOtherDice(coordinate)) {
                    if (currentMinDistance < 0) {
                        currentMinDistance = getDistance(hexCenterList.get(coordinate).x, hexCenterList.get(coordinate).y, centroid.x, centroid.y);
                        closestHex = coordinate;
                    } else {
                        float distance = getDistance(hexCenterList.get(coordinate).x, hexCenterList.get(coordinate).y, centroid.x, centroid.y);
                        if (currentMinDistance > distance) {
                            closestHex = coordinate;
                            currentMinDistance = distance;


                        }
                    }
                }
            }
            // Reached only when every cell blocks another stack; the first cell is taken, and
            // since each later cell also blocks, the first cell of getTerrLand is kept.
            if(closestHex == null){
                for (Coordinate coordinate : territory.getTerrLand()){

                    if (currentMinDistance < 0) {
                        currentMinDistance = getDistance(hexCenterList.get(coordinate).x, hexCenterList.get(coordinate).y, centroid.x, centroid.y);
                        closestHex = coordinate;
                    } else {
                        float distance = getDistance(hexCenterList.get(coordinate).x, hexCenterList.get(coordinate).y, centroid.x, centroid.y);
                        if (currentMinDistance > distance && !isBlockingOtherDice(coordinate)) {
                            closestHex = coordinate;
                            currentMinDistance = distance;
                        }
                    }
                }
            }
            // stage ranks candidate neighbours of closestHex: non-blocking ones score 4 to 6 and
            // blocking ones 1 to 3, a higher stage replaces a lower, and stage 6 ends the search.
            // Diagonal neighbours (half a step lower or higher) beat vertical ones. firstHex is
            // always the cell lower on screen. With no neighbour in the territory both stay null,
            // which the lines below cannot handle.
            Coordinate firstHex = null;                                                                 ///then look for the best adjacent hex for the second dice stack
            Coordinate secondHex = null;

            int stage = 0;
            for (Coordinate coordinate : territory.getTerrLand()) {
                if (stage != 6) {
                    if(!isBlockingOtherDice(coordinate)) {
                        if ((coordinate.x == closestHex.x && coordinate.y == closestHex.y + 1) ||
                                (coordinate.x == closestHex.x + 1 && coordinate.y == closestHex.y - 1)) {
                            firstHex = coordinate;
                            secondHex = closestHex;
                            stage = 6;
                        } else if ((coordinate.x == closestHex.x && coordinate.y == closestHex.y - 1 && stage < 5) ||
                                (coordinate.x == closestHex.x - 1 && coordinate.y == closestHex.y + 1 && stage < 5)) {
                            firstHex = closestHex;
                            secondHex = coordinate;
                            stage = 5;
                        } else if (coordinate.x == closestHex.x + 1 && coordinate.y == closestHex.y && stage < 4) {
                            firstHex = coordinate;
                            secondHex = closestHex;
                            stage = 4;
                        } else if (coordinate.x == closestHex.x - 1 && coordinate.y == closestHex.y && stage < 4) {
                            firstHex = closestHex;
                            secondHex = coordinate;
                            stage = 4;
                        }
                    } else {
                        if ((coordinate.x == closestHex.x && coordinate.y == closestHex.y + 1 && stage < 3) ||
                                (coordinate.x == closestHex.x + 1 && coordinate.y == closestHex.y - 1 && stage < 3)) {
                            firstHex = coordinate;
                            secondHex = closestHex;
                            stage = 3;
                        } else if ((coordinate.x == closestHex.x && coordinate.y == closestHex.y - 1 && stage < 2) ||
                                (coordinate.x == closestHex.x - 1 && coordinate.y == closestHex.y + 1 && stage < 2)) {
                            firstHex = closestHex;
                            secondHex = coordinate;
                            stage = 2;
                        } else if (coordinate.x == closestHex.x + 1 && coordinate.y == closestHex.y && stage < 1) {
                            firstHex = coordinate;
                            secondHex = closestHex;
                            stage = 1;
                        } else if (coordinate.x == closestHex.x - 1 && coordinate.y == closestHex.y && stage < 1) {
                            firstHex = closestHex;
                            secondHex = coordinate;
                            stage = 1;
                        }
                    }

                }
            }

            // The upper cell becomes diceCenter1 and the lower diceCenter2; both go into
            // diceHexagons so later territories avoid placing stacks directly above or below them.
            diceHexagons.add(secondHex);
            diceHexagons.add(firstHex);

            territory.setDiceCenter1(hexCenterList.get(secondHex));
            territory.setDiceCenter2(hexCenterList.get(firstHex));
            // Key = row + y / (y + rowCount); e.g. cell (4, 3) on a 10-row matrix gives 4 + 3/13 ≈
            // 4.23. The fraction stays below 1 for y ≥ 0, so keys sort by row then column, and
            // distinct cells never collide.
            diceDrawOrder.put(secondHex.x + (double) secondHex.y / (secondHex.y + matrix.length),
                    territory.getTerritoryNumber());
        }




        // Zooms about the pinch focus. currentZoom is clamped to [MIN_ZOOM, MAX_ZOOM·maxCoeff],
        // and the pan shifts so the focus stays put. Example: focus x 500 with zoom going from 1
        // to 1.25 subtracts 500·(1 − 0.8) = 100 from currentTranslationX.
        detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                if (detector.isInProgress() && !blockZoom) {

                    // The int cast truncates the focus to whole pixels.
                    focusX = (int)detector.getFocusX();
                    focusY = (int)detector.getFocusY();


                    // The old value is kept so that zoom / currentZoom below is this step's
                    // change.
                    zoom = currentZoom;
                    currentZoom = Math.max(Math.min(MAX_ZOOM * maxCoeff, currentZoom * detector.getScaleFactor()), MIN_ZOOM);


                    currentTranslationX -= (focusX / zoom) * (1 - zoom / currentZoom);
                    currentTranslationY -= (focusY / zoom) * (1 - zoom / currentZoom);


                    invalidate();
                }


                return true;
            }
        });

        // Needs hexWidth and MAX_ZOOM from above, since the dice size derives from both.
        loadDiceBitmaps();


        paintForNumbers = new Paint();
        paintForNumbers.setTextAlign(Paint.Align.CENTER);
        // Half a hexagon height measured in offscreen-bitmap pixels, because text is drawn onto
        // the MAX_ZOOM-scaled bitmap.
        paintForNumbers.setTextSize(hexagonEffectiveHeight * MAX_ZOOM / 2);
        paintForNumbers.setColor(Color.BLACK);
        paintForNumbers.setTypeface(Typeface.DEFAULT_BOLD);

        // With quick scale off, only two-finger pinches zoom; a double-tap-drag does not.
        disableQuickScale();
        // Passing null clears any selection, draws every territory as it stands, and schedules a
        // full redraw.
        setTerrInfo(null);


        // Colours stored before the size was known are applied now that the background can be
        // built.
        if(colorSchemeChanged){
            updateColorScheme(backgroundColor, emptyHexColor);
        }


    }

    /**
     * True when a chosen dice cell lies one row above or below in the same column (x ± 1, same y),
     * a full shiftY away vertically, where two stacks would overlap. The scan covers the whole
     * list, so cost grows with the territories already placed.
     */
    boolean isBlockingOtherDice(Coordinate coordinate){

        for (Coordinate diceLocation : diceHexagons){
            if (diceLocation.x == coordinate.x + 1 && diceLocation.y == coordinate.y){
                return true;
            } else if (diceLocation.x == coordinate.x - 1 && diceLocation.y == coordinate.y){
                return true;
            }
        }

        return false;
    }


    /**
     * setQuickScaleEnabled exists only from API 19.
     */
    private void disableQuickScale(){
        if(Build.VERSION.SDK_INT >= 19){
            detector.setQuickScaleEnabled(false);
        }
    }

    /**
     * Recycles the previous images; all ten are created together, so only dice1 is checked. Each
     * image is then decoded at a power-of-two subsample and resized to half a hexagon width at
     * MAX_ZOOM, keeping its proportions.
     */
    public void loadDiceBitmaps(){

        if(dice1 != null){
            dice1.recycle();
            dice2.recycle();
            dice3.recycle();
            dice4.recycle();
            dice5.recycle();
            dice6.recycle();
            dice7.recycle();
            dice8.recycle();
            dice9.recycle();
            diceLocked.recycle();
        }



        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap intermediate;
        // A bounds-only decode reads the image size without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), R.drawable.new_dice_1, options);

        int imageWidth = options.outWidth;

        // Halves while the image is at least twice the target, so the decoded width never falls
        // below it. Example: target 170/2·1.07 ≈ 91 and an image 512 px wide: 512 → 256 → 128,
        // giving inSampleSize 4 and a 128 px decode that is then resized to 91.
        float approximateWidth = hexWidth / 2 * MAX_ZOOM;
        int resizer = 1;

        while (imageWidth >= approximateWidth*2){
            imageWidth /= 2;
            resizer *= 2;
        }



        options.inJustDecodeBounds = false;
        options.inSampleSize = resizer;

        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_1, options);
        // Height is scaled by the same factor as the width; bitmapResizer may return its input, so
        // intermediate is recycled only when it is a different bitmap.
        dice1 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice1){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_2, options);
        dice2 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice2){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_3, options);
        dice3 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice3){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_4, options);
        dice4 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice4){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_5, options);
        dice5 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice5){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_6, options);
        dice6 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice6){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_7, options);
        dice7 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice7){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_8, options);
        dice8 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice8){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_9, options);
        dice9 = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != dice9){
            intermediate.recycle();
        }
        intermediate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_locked, options);
        diceLocked = MyDiceUtilities.bitmapResizer(intermediate, (int)approximateWidth, (int)(intermediate.getHeight() * hexWidth / 2 / intermediate.getWidth() * MAX_ZOOM));
        if(intermediate != diceLocked){
            intermediate.recycle();
        }
    }


    /**
     * Reallocates only when the width no longer matches viewWidth·MAX_ZOOM, so a height-only
     * change keeps the old bitmap. Empty hexagons are painted at every grid position inside the
     * occupied bounds, board cell or not.
     */
    public void generateBackground() {//generates map background and saves it into bitmap
        if (backgroundBitmap == null) {
            backgroundBitmap = Bitmap.createBitmap((int) (viewWidth * MAX_ZOOM), (int) (viewHeight * MAX_ZOOM), Bitmap.Config.ARGB_8888);
        } else if (backgroundBitmap.getWidth() != (int) (viewWidth * MAX_ZOOM)) {
            backgroundBitmap.recycle();
            backgroundBitmap = Bitmap.createBitmap((int) (viewWidth * MAX_ZOOM), (int) (viewHeight * MAX_ZOOM), Bitmap.Config.ARGB_8888);
        }
        System.out.println("generating background: " + backgroundBitmap.getWidth() + " x " + backgroundBitmap.getHeight());
        Canvas intermediateCanvas = new Canvas(backgroundBitmap);


        Hexagon hexagon;

        intermediateCanvas.drawColor(backgroundColor);


        int maxHex = (int) (maxShiftNumberX + 1);                                                         ///board width in hexagons
        int maxVert = (int) (maxShiftNumberY + 1);

        // i starts low enough that i + j·0.5 can reach minShiftNumberY in the rightmost column,
        // and the checks below keep only positions inside the occupied vertical and column bounds.
        for (int i = (int) (minShiftNumberY - maxShiftNumberX * 0.5 - 1); i < maxVert; ++i) {
            for (int j = 0; j < maxHex; ++j) {
                if ((i + j * 0.5) >= minShiftNumberY && (i + j * 0.5) <= maxShiftNumberY) {
                    if (j >= minShiftNumberX && j <= maxShiftNumberX) {
                        hexagon = new Hexagon(getContext(), hexWidth, hexHeight, -1, MAX_ZOOM);
                        // Same centre formula as setContent with x = i and y = j, so empty
                        // hexagons line up under territory cells.
                        hexagon.setCenter(shiftX * (j - minShiftNumberX) + zeroShiftX,
                                shiftY * (i + j * 0.5f - minShiftNumberY) + zeroShiftY);
                        hexagon.setFillColor(emptyHexColor);
                        hexagon.onDraw(intermediateCanvas);

                    }
                }
            }
        }


    }

    /**
     * Down records the start and the touched board point; moves past moveDistThreshold pan; a
     * second finger switches to zoom. Up resolves a tap to the nearest hexagon centre and advances
     * the selection. Every event also goes to the scale detector, and returning true keeps the
     * gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                mode = TOUCH;
                clickedPoint = new PointF(event.getX(), event.getY());
                // Converts screen pixels to zoom-1 board units by undoing the scale and the
                // committed pan; e.g. x 600 at currentZoom 2 with translationX −100 gives 600/2 +
                // 100 = 400.
                clickedPoint.x = clickedPoint.x / currentZoom - translationX;
                clickedPoint.y = clickedPoint.y / currentZoom - translationY;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_UP:


                // Only a tap on an unblocked view counts, while the active player is not negative
                // and no attack is pending.
                if(!blockTouches && mode == TOUCH && activePlayerNumber > -1 && attackedTerrNumber == -1) {//if clicking a hexagon
                    performClick();
                    redraw = true;
                    // Nearest-centre search. minDistance ≤ 0 means no candidate yet: it starts at
                    // 0 and is reset to −1 after each tap. The search stops as soon as some centre
                    // lies closer than half a hexagon height.
                    for (Map.Entry<Coordinate, PointF> entry : hexCenterList.entrySet()) {
                            //code to look for clicked hexagon
                        if(minDistance > 0 && minDistance < hexHeight / 2){
                            break;
                        }
                        currentDistance = getDistance(clickedPoint.x, clickedPoint.y, entry.getValue().x, entry.getValue().y);

                        if (minDistance > 0) {
                            if (currentDistance < minDistance) {
                                minDistance = currentDistance;
                                clickedHexKey = entry.getKey();
                            }
                        } else {
                            minDistance = getDistance(clickedPoint.x, clickedPoint.y, entry.getValue().x, entry.getValue().y);
                            clickedHexKey = entry.getKey();
                        }


                    }

                    // A tap farther than 1.2·1.5 = 1.8 hexagon heights from every centre counts as
                    // off the board; it cancels a pending power-up choice and drops any attacker
                    // highlight. A negative distance means the map had no cells.
                    if (minDistance > hexHeight*aspectRatio*1.5||minDistance < 0){
                        minDistance = -1f;
                        currentDistance = -1f;

                        if(state == STATE_POWER_UP_TERRITORY_SELECT){
                            state = STATE_NONE;
                        }

                        if(attackingTerrNumber > -1){
                            listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                            setNeighborTerritoryMode(attackingTerrNumber, Hexagon.OFF);
                            redraw = true;
                            attackingTerrNumber = -1;
                        }
                    } else {
                        // Both are reset so the next tap starts a fresh search.
                        minDistance = -1f;
                        currentDistance = -1f;


                        // Every key of hexCenterList is also in hexagonTerritories, so the nearest
                        // cell always maps to a territory.
                        clickedTerrNumber = hexagonTerritories.get(clickedHexKey);
                        clickedTerr = listOfTerritories.get(clickedTerrNumber);

                        System.out.println("Active Player Number:" + activePlayerNumber + "; clickedPlayer: " + clickedTerr.getOwner());

                        if (clickedTerr.getOwner() == activePlayerNumber) {                         ///if touched hexagon belongs to us

                            // During power-up selection, a tap on one's own territory completes
                            // the choice; callers read it through getState and
                            // getClickedTerrNumber.
                            if (state == STATE_POWER_UP_TERRITORY_SELECT) {
                                state = STATE_POWER_UP_TERRITORY_CHOSEN;
                            } else if (clickedTerr.getNumberOfDices() > 1) {
                                if (attackingTerrNumber > -1) {
                                    listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                                    setNeighborTerritoryMode(attackingTerrNumber, Territory.OFF);
                                    redraw = true;
                                }
                                {
                                    attackingTerrNumber = clickedTerrNumber;
                                    attackedTerrNumber = -1;

                                    listOfTerritories.get(attackingTerrNumber).setMode(Territory.SELECTED);
                                    setNeighborTerritoryMode(attackingTerrNumber, Territory.NEIGHBOR_SELECTED);
                                    redraw = true;

                                }
                            }
                        } else {

                            // An attack needs a selected attacker, adjacency from the clicked
                            // territory's neighbour list, and an unprotected target. It turns off
                            // the neighbour highlights, marks the target SELECTED and sets
                            // STATE_ATTACK_MADE, which blocks further taps until
                            // attackedTerrNumber is reset.
                            if (attackingTerrNumber > -1 &&
                                    listOfTerritories.get(clickedTerrNumber).getListOfNeighbors().contains(attackingTerrNumber) &&
                                    !protectedTerritories.contains(clickedTerrNumber)) {               ///if touched hexagon belongs to enemy and is neighbour of selected territory

                                attackedTerrNumber = clickedTerrNumber;

                                setNeighborTerritoryMode(attackingTerrNumber, Territory.OFF);

                                listOfTerritories.get(attackedTerrNumber).setMode(Territory.SELECTED);

                                redraw = true;
                                state = STATE_ATTACK_MADE;

                            } else {

                                // Any other enemy tap deselects the attacker; if none was
                                // selected, the stored tap data is dropped as well.
                                if (attackingTerrNumber > -1) {
                                    listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                                    setNeighborTerritoryMode(attackingTerrNumber, Territory.OFF);
                                    redraw = true;

                                    attackingTerrNumber = -1;
                                }
                                else {
                                    clickedPoint = null;
                                    clickedTerr = null;
                                    clickedHexKey = null;
                                    attackingTerrNumber = -1;
                                    attackedTerrNumber = -1;
                                }
                            }

                        }

                    }

                }else{
                    // Blocked touches and pans or pinches discard the tap point.
                    clickedPoint = null;
                }

                mode = NONE;

                // Commits the pan made during this gesture so the next drag continues from it.
                translationX = currentTranslationX;
                translationY = currentTranslationY;

                invalidate();

                break;
            case MotionEvent.ACTION_MOVE:

                // The pan equals finger travel divided by zoom, added to the committed offset;
                // e.g. a 200 px drag at zoom 2 moves the board 100 units. ZOOM mode suppresses
                // panning until the gesture ends.
                if(mode != ZOOM && (Math.abs(event.getX() - startX) > moveDistThreshold || Math.abs(event.getY()-startY)>moveDistThreshold)) {
                    mode = MOVE;
                    currentTranslationX = ((event.getX() - startX)/zoom + translationX);
                    currentTranslationY = ((event.getY() - startY)/zoom + translationY);
                    invalidate();
                }
                // Once the pan passes an edge of [−size·(1 − 1/zoom), 0] (−540..0 for 1080 px at
                // zoom 2), the start point follows the finger. Reversing direction then responds
                // at once instead of first undoing the overshoot. onDraw clamps the offsets
                // themselves.
                if(currentTranslationX > 0 || currentTranslationX < -viewWidth*(1-1/zoom)){
                    startX = event.getX();
                }
                if(currentTranslationY > 0 || currentTranslationY < -viewHeight*(1-1/zoom)){
                    startY = event.getY();
                }
                break;

            // Commits the pan before the pinch so onScale adjusts from the current position.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                translationX = currentTranslationX;
                translationY = currentTranslationY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                translationX = currentTranslationX;
                translationY = currentTranslationY;
        }


        // The detector sees every event, including those already handled above.
        detector.onTouchEvent(event);

        return true;   ///means that the event was handled
    }

    /**
     * Stores the canvas's maximum bitmap height in preferences once per view, and only when it
     * lies strictly between 2048 and 30000; updateMaxZoom reads it for land quality 2.
     * getMaximumBitmapHeight exists from API 14.
     */
    void checkMaxBitmapSize(Canvas canvas){

        if(Build.VERSION.SDK_INT >= 14) {
            System.out.println("canvas max bitmap hexHeight: " + canvas.getMaximumBitmapHeight());
            if (!maxBitmapChecked && canvas.getMaximumBitmapHeight() > 2048 && canvas.getMaximumBitmapHeight() < 30000) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean("higher_bitmap_size_available", true);
                editor.putInt("max_hardware_accelerated_bitmap_size", canvas.getMaximumBitmapHeight());
                editor.commit();
                maxBitmapChecked = true;
            }
        }

    }

    /**
     * Skipped for zero-width canvases. Clamps the pan, then rebuilds savedBitmap when redraw is
     * set and territories already have centres, or reuses it otherwise. Both paths draw
     * savedBitmap scaled by currentZoom / MAX_ZOOM.
     */
    @Override
    public void onDraw(Canvas canvas){

        if(canvas.getWidth() > 0) {


            canvas.drawColor(backgroundColor);
            canvas.save();


            // The background is built lazily on the first frame.
            if (backgroundBitmap == null) {
                generateBackground();
            }
            // Keeps the board edge inside the view; e.g. 1080 px at zoom 1.5 allows −360..0. The
            // clamped value is committed to translationX/Y as well.
            if(currentTranslationX > 0){
                currentTranslationX = 0;
                translationX = currentTranslationX;
            } else if(currentTranslationX < -canvas.getWidth()*(1-1/zoom)) {
                currentTranslationX = -canvas.getWidth()*(1-1/zoom);
                translationX = currentTranslationX;
            }
            if(currentTranslationY > 0){
                currentTranslationY = 0;
                translationY = currentTranslationY;
            } else if(currentTranslationY < -canvas.getHeight()*(1-1/zoom)){
                currentTranslationY = -canvas.getHeight()*(1-1/zoom);
                translationY = currentTranslationY;
            }

            // The check reads territory key 0, so the map must contain that key and setContent
            // must already have given it centres.
            if (redraw && listOfTerritories.get(0).getHexCenters().size() > 0) {

                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                int preferenceValue = Integer.valueOf(prefs.getString("land_quality", "1"));

                // A new land_quality means a new MAX_ZOOM, so zoom and pan are reset and the
                // background, dice images and text size are rebuilt at the new resolution.
                // Territories are painted in OFF mode so highlights are not stored in the
                // background, and their modes are restored afterwards.
                if (preferenceValue != mapResolution) {


                    mapResolution = Integer.valueOf(prefs.getString("land_quality", "1"));
                    resetZoom();
                    updateMaxZoom();
                    generateBackground();

                    if (savedBitmap != null) {
                        savedBitmap.recycle();
                    }
                    savedBitmap = Bitmap.createBitmap(backgroundBitmap);
                    loadDiceBitmaps();

                    Canvas intermediate = new Canvas();
                    intermediate.setBitmap(backgroundBitmap);

                    for (int i = 0; i < listOfTerritories.size(); ++i) {

                        int key = listOfTerritories.keyAt(i);
                        Territory territory = listOfTerritories.get(key);
                        territory.setMaxZoom(MAX_ZOOM);

                        tempTerrMode = territory.getMode();
                        territory.setMode(Territory.OFF);
                        territory.onDraw(intermediate);
                        territory.setMode(tempTerrMode);

                    }

                    paintForNumbers.setTextSize(hexHeight * MAX_ZOOM / 2);

                }
                // The regenerated background has no territories yet, so they are repainted in OFF
                // mode as above before the flag is cleared.
                if(colorSchemeChanged){
                    Canvas intermediate = new Canvas();
                    intermediate.setBitmap(backgroundBitmap);

                    for (int i = 0; i < listOfTerritories.size(); ++i) {

                        int key = listOfTerritories.keyAt(i);
                        Territory territory = listOfTerritories.get(key);
                        territory.setMaxZoom(MAX_ZOOM);

                        tempTerrMode = territory.getMode();
                        territory.setMode(Territory.OFF);
                        territory.onDraw(intermediate);
                        territory.setMode(tempTerrMode);

                    }
                    colorSchemeChanged = false;
                }

                // Each rebuild first copies the clean background over savedBitmap, then adds
                // highlights and dice on top; backgroundBitmap itself never holds selection state.
                if (savedBitmap == null) {
                    savedBitmap = Bitmap.createBitmap(backgroundBitmap);
                }
                savedCanvas.setBitmap(savedBitmap);
                savedCanvas.drawBitmap(backgroundBitmap, 0, 0, paintForLand);



                // Neighbour highlights are painted before SELECTED territories, so the selected
                // territory ends up drawn over adjacent ones.
                for (int i = 0; i < listOfTerritories.size(); ++i) {

                    int key = listOfTerritories.keyAt(i);
                    Territory territory = listOfTerritories.get(key);

                    if (territory.getMode() == Territory.NEIGHBOR_SELECTED) {
                        territory.onDraw(savedCanvas);
                    }
                }
                for (int i = 0; i < listOfTerritories.size(); ++i) {

                    int key = listOfTerritories.keyAt(i);
                    Territory territory = listOfTerritories.get(key);

                    if (territory.getMode() == Territory.SELECTED) {

                        territory.onDraw(savedCanvas);
                    }
                }

                // dice_visualization picks the style: 0 draws stacks on both anchors, 1 a single
                // image, 2 the count as text, 3 count/land size, 4 stacks with dimmed empty slots.
                // Any other value draws no dice.
                int diceVisualization = Integer.parseInt(prefs.getString("dice_visualization", "0"));

                switch (diceVisualization) {
                    case 0:
                        visualizeDice0();
                        break;
                    case 1:
                        visualizeDice1();
                        break;
                    case 2:
                        visualizeDice2();
                        break;
                    case 3:
                        visualizeDice3();
                        break;
                    case 4:
                        visualizeDice4();
                        break;
                }

                // Scaling by currentZoom / MAX_ZOOM maps bitmap pixels back to view pixels. The
                // pan is in zoom-1 units, so it is multiplied by MAX_ZOOM to match the scaled
                // coordinate system; a pan of −100 then moves the board −100·currentZoom screen
                // pixels.
                canvas.scale(currentZoom / MAX_ZOOM, currentZoom / MAX_ZOOM);
                canvas.translate(currentTranslationX * MAX_ZOOM, currentTranslationY * MAX_ZOOM);
                canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);
                // Later frames from panning or zooming only redraw the bitmap until something sets
                // redraw again.
                redraw = false;
                System.out.println("redrawn was true");
            } else {



                canvas.scale(currentZoom / MAX_ZOOM, currentZoom / MAX_ZOOM);
                canvas.translate(currentTranslationX * MAX_ZOOM, currentTranslationY * MAX_ZOOM);
                canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);
            }


            canvas.restore();
        }
    }

    /**
     * Sets MAX_ZOOM to the offscreen bitmap's longer side divided by the view's longer side. That
     * side is 1024 px (never below the view size) for quality 0 and 2048 px for 1 or unknown
     * values. For 2 on API 14+ it is the stored hardware limit, which needs prefs already loaded.
     * Example: a 1920 px tall view at quality 1 gives 1.07 and maxCoeff ≈ 3.75.
     */
    void updateMaxZoom(){

        if(mapResolution == 0){
            MAX_ZOOM = Math.max(1f, 1024f/Math.max(viewWidth,viewHeight));
        } else if(mapResolution == 1){
            MAX_ZOOM = 2048f/Math.max(viewWidth,viewHeight);
        } else if(Build.VERSION.SDK_INT >= 14 && mapResolution == 2){
            MAX_ZOOM = (float) prefs.getInt("max_hardware_accelerated_bitmap_size", 2048)/Math.max(viewWidth, viewHeight);
        } else {
            MAX_ZOOM = 2048f/Math.max(viewWidth,viewHeight);
        }

        maxCoeff = Math.max(1f, 4f/MAX_ZOOM);
    }

    /**
     * Iterates diceDrawOrder upward, so stacks lower on screen are drawn over higher ones;
     * firstKey throws if the map is empty. The upper anchor takes up to half the land size in dice
     * and the lower anchor the rest. For example, 6 dice on 8 cells draw 4 up and 2 down.
     */
    private void visualizeDice0(){
        Double i = diceDrawOrder.firstKey();
        while (i != null) {
            Territory territory = listOfTerritories.get(diceDrawOrder.get(i));

            paintForDices.setColorFilter(territory.getFilterForDices());
            Bitmap bitmap;

            if(protectedTerritories.contains(territory.getTerritoryNumber())){
                bitmap = diceLocked;
            } else {
                bitmap = getDiceBitmap(territory.getNumberOfDices());
            }


            for (int j = 0; j < Math.min(territory.getNumberOfDices(), territory.getTerrLand().size() / 2); ++j) { // puts "top" row of dice

                // The image is centred on the anchor converted to bitmap pixels. Each further die
                // rises by 0.51 of a step of the image height / 1.5. Offsets use dice1's size for
                // every image.
                savedCanvas.drawBitmap(bitmap, territory.getDiceCenter1().x * MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter1().y * MAX_ZOOM - dice1.getHeight() / 1.5f * (1f + 0.51f * j), paintForDices);

            }
            for (int j = 0; j < (territory.getNumberOfDices() - territory.getTerrLand().size() / 2); ++j) { //puts "bottom" row of dice

                savedCanvas.drawBitmap(bitmap, territory.getDiceCenter2().x * MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter2().y * MAX_ZOOM - dice1.getHeight() / 1.5f * (1f + 0.51f * j), paintForDices);


            }

            i = diceDrawOrder.higherKey(i);
        }
    }

    /**
     * One image per territory at the upper anchor, chosen by its dice count, or the locked image
     * when protected.
     */
    private void visualizeDice1(){
        Double i = diceDrawOrder.firstKey();
        while (i != null){
            Territory territory = listOfTerritories.get(diceDrawOrder.get(i));
            paintForDices.setColorFilter(territory.getFilterForDices());
            Bitmap bitmap;

            if(protectedTerritories.contains(territory.getTerritoryNumber())){
                bitmap = diceLocked;
            } else {
                bitmap = getDiceBitmap(territory.getNumberOfDices());
            }


            savedCanvas.drawBitmap(bitmap, territory.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter1().y *MAX_ZOOM - dice1.getHeight() / 1.5f, paintForDices); // puts "top" row of dice

            i = diceDrawOrder.higherKey(i);
        }
    }

    /**
     * Writes the dice count centred on the upper anchor, white for SELECTED territories and black
     * otherwise; lowering the baseline by text size / 2.5 roughly centres the digits vertically.
     */
    private void visualizeDice2(){

        Double i = diceDrawOrder.firstKey();
        while (i != null){

            Territory territory = listOfTerritories.get(diceDrawOrder.get(i));

            if(territory.getMode() == Territory.SELECTED){
                paintForNumbers.setColor(Color.WHITE);
            } else {
                paintForNumbers.setColor(Color.BLACK);
            }

            savedCanvas.drawText(String.valueOf(territory.getNumberOfDices()),territory.getDiceCenter1().x*MAX_ZOOM,
                    territory.getDiceCenter1().y*MAX_ZOOM+paintForNumbers.getTextSize()/2.5f,paintForNumbers);
            i = diceDrawOrder.higherKey(i);
        }
    }
    /**
     * Same layout as visualizeDice2, but the text is dice count over land size, e.g. "5/8".
     */
    private void visualizeDice3(){

        Double i = diceDrawOrder.firstKey();
        while (i != null){

            Territory territory = listOfTerritories.get(diceDrawOrder.get(i));

            if(territory.getMode() == Territory.SELECTED){
                paintForNumbers.setColor(Color.WHITE);
            } else {
                paintForNumbers.setColor(Color.BLACK);
            }
            savedCanvas.drawText(territory.getNumberOfDices()+"/"+territory.getTerrLand().size(),territory.getDiceCenter1().x*MAX_ZOOM,
                    territory.getDiceCenter1().y*MAX_ZOOM+paintForNumbers.getTextSize()/2.5f,paintForNumbers);
            i = diceDrawOrder.higherKey(i);
        }
    }

    /**
     * Draws one slot per land cell: the upper anchor gets size/2 slots, the lower the rest, and
     * slots beyond the dice count use the dimmed paint. Example: 8 cells and 5 dice give 4 full
     * slots above, 1 full and 3 dimmed below. With 3 dice, the upper anchor shows 3 full and 1
     * dimmed, and all 4 lower slots are dimmed.
     */
    private void visualizeDice4(){
        Double i = diceDrawOrder.firstKey();
        while (i != null) {
            Territory territory = listOfTerritories.get(diceDrawOrder.get(i));

            paintForDices.setColorFilter(territory.getFilterForDices());
            Bitmap bitmap;

            if(protectedTerritories.contains(territory.getTerritoryNumber())){
                bitmap = diceLocked;
            } else {
                bitmap = getDiceBitmap(territory.getNumberOfDices());
            }



            for (int j = 0; j < territory.getTerrLand().size() / 2; ++j) { // puts "top" row of dice
                if(j < territory.getNumberOfDices()) {
                    savedCanvas.drawBitmap(bitmap, territory.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter1().y *MAX_ZOOM - dice1.getHeight() / 1.5f * (1f+0.51f * j), paintForDices);
                } else {
                    savedCanvas.drawBitmap(bitmap, territory.getDiceCenter1().x * MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter1().y * MAX_ZOOM - dice1.getHeight() / 1.5f * (1f+0.51f * j), defaultPaintForDice);
                }

            }
            for (int j = 0; j < (territory.getTerrLand().size() - territory.getTerrLand().size() / 2); ++j) { //puts "bottom" row of dice

                if (j < (territory.getNumberOfDices() - territory.getTerrLand().size() / 2)) {
                    savedCanvas.drawBitmap(bitmap, territory.getDiceCenter2().x*MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter2().y*MAX_ZOOM - dice1.getHeight() / 1.5f * (1f+0.51f * j), paintForDices);
                } else {
                    savedCanvas.drawBitmap(bitmap, territory.getDiceCenter2().x*MAX_ZOOM - dice1.getWidth() / 2, territory.getDiceCenter2().y*MAX_ZOOM - dice1.getHeight() / 1.5f * (1f+0.51f * j), defaultPaintForDice);
                }

            }

            i = diceDrawOrder.higherKey(i);
        }
    }



    /**
     * Counts 1 to 9 return their own image, counts above 9 reuse dice9, and zero or negative
     * counts fall back to dice1.
     */
    public Bitmap getDiceBitmap(int numberOfDices){

        if(numberOfDices > 0){
            switch (numberOfDices){
                case 1:
                    return dice1;
                case 2:
                    return dice2;
                case 3:
                    return dice3;
                case 4:
                    return dice4;
                case 5:
                    return dice5;
                case 6:
                    return dice6;
                case 7:
                    return dice7;
                case 8:
                    return dice8;
                case 9:
                    return dice9;
            }
        }

        if (numberOfDices > 9){
            return dice9;
        }
        return dice1;
    }

    /**
     * Returns six flags, each true unless the neighbour in that direction is in the given list.
     * Index order is 0 (x, y−1), 1 (x−1, y), 2 (x−1, y+1), 3 (x, y+1), 4 (x+1, y), 5 (x+1, y−1).
     * Neighbours outside the matrix stay true. contains needs Coordinate to compare by value.
     */
    public boolean[] getBorders(Coordinate coordinate, ArrayList<Coordinate> territory, boolean[][] matrix){

        boolean[] result = new boolean[]{true, true, true, true, true, true};

        Coordinate temp;

        if(coordinate.x - 1 >= 0){
            temp = new Coordinate(coordinate.x - 1, coordinate.y);      //checks if left tile is in territory
            if(territory.contains(temp)){
                result[1] = false;
            }
        }
        if(coordinate.x + 1 < matrix.length){
            temp = new Coordinate(coordinate.x + 1, coordinate.y);      //checks if right tile is in territory
            if(territory.contains(temp)){
                result[4] = false;
            }
        }
        if(coordinate.y - 1 >= 0){
            temp = new Coordinate(coordinate.x, coordinate.y - 1);      //checks if left top tile is in territory
            if(territory.contains(temp)){
                result[0] = false;
            }
        }
        if(coordinate.y + 1 < matrix[0].length){
            temp = new Coordinate(coordinate.x, coordinate.y + 1);      //checks if right bot tile is in territory
            if(territory.contains(temp)){
                result[3] = false;
            }
        }
        if(coordinate.x + 1 < matrix.length && coordinate.y - 1 >= 0){
            temp = new Coordinate(coordinate.x + 1, coordinate.y - 1);      //checks if right top tile is in territory
            if(territory.contains(temp)){
                result[5] = false;
            }
        }
        if(coordinate.x - 1 >= 0 && coordinate.y + 1 < matrix[0].length){
            temp = new Coordinate(coordinate.x - 1, coordinate.y + 1);      //checks if left bot tile is in territory
            if(territory.contains(temp)){
                result[2] = false;
            }
        }


        return result;
    }




    /**
     * Plain Euclidean distance; e.g. (0, 0) to (3, 4) gives 5.
     */
    public static float getDistance(float x1, float y1, float x2, float y2){
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * Does nothing until the view has a size. Turns off the attacker and target highlights, then
     * draws onto backgroundBitmap so changes survive later rebuilds. A non-null list updates owner
     * and dice count for only the listed territories; null redraws every one. It ends by clearing
     * the selection and state and scheduling a full redraw.
     */
    public void setTerrInfo(ArrayList<Territory.TerritoryData> territoryDataArray){

        if(viewWidth > 0 && viewHeight > 0) {


            if (attackingTerrNumber > -1) {
                listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                setNeighborTerritoryMode(attackingTerrNumber, Territory.OFF);
            }
            if(attackedTerrNumber > -1){
                listOfTerritories.get(attackedTerrNumber).setMode(Territory.OFF);
            }

            savedCanvas.setBitmap(backgroundBitmap);

            if(territoryDataArray != null) {
                Territory territory;
                for (Territory.TerritoryData data : territoryDataArray) {
                    // Each data.terrNumber must be a key of listOfTerritories.
                    territory = listOfTerritories.get(data.terrNumber);
                    territory.setOwner(data.terrOwner);
                    territory.setNumberOfDices(data.terrDiceNumber);
                    territory.onDraw(savedCanvas);
                }
            } else {
                for(int i = 0; i < listOfTerritories.size(); i++) {
                    listOfTerritories.valueAt(i).onDraw(savedCanvas);
                }
            }
            attackingTerrNumber = -1;
            attackedTerrNumber = -1;
            state = STATE_NONE;
            redraw = true;
            invalidate();
        }

    }

    public int getTerritoryMode(int territoryNumber){
        return listOfTerritories.get(territoryNumber).getMode();
    }

    /**
     * Only neighbours owned by someone else change mode, so a player's own neighbours never look
     * like targets; sets redraw but does not invalidate.
     */
    public void setNeighborTerritoryMode(int currentTerritoryNumber, int mode){

        for (Integer n: listOfTerritories.get(currentTerritoryNumber).getListOfNeighbors()){
            if(listOfTerritories.get(n).getOwner() != listOfTerritories.get(currentTerritoryNumber).getOwner()){
                listOfTerritories.get(n).setMode(mode);
            }
        }

        redraw = true;
    }

    /**
     * Below API 19, blocked touches are swallowed here before reaching onTouchEvent. On later
     * versions they still arrive there, where blockTouches only stops taps, so panning and
     * pinching keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

        if(Build.VERSION.SDK_INT < 19) {
            if (blockTouches) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }


    public int getState() {
        return state;
    }


    /**
     * Entering power-up selection drops any attacker highlight so the next tap picks a territory
     * for the power-up instead of attacking.
     */
    public void setState(int state){
        this.state = state;
        if(state == STATE_POWER_UP_TERRITORY_SELECT && attackingTerrNumber >= 0){

            listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
            setNeighborTerritoryMode(attackingTerrNumber, Territory.OFF);
            attackingTerrNumber = -1;

            redraw = true;
            invalidate();
        }
    }


    /**
     * Stores the colours and raises the flag. With a known size the background is rebuilt now and
     * territories are repainted on the next redrawing onDraw; otherwise setContent applies them.
     */
    public void updateColorScheme(int backgroundColor, int emptyHexColor){


            this.backgroundColor = backgroundColor;
            this.emptyHexColor = emptyHexColor;

            colorSchemeChanged = true;

            if (viewHeight > 0 && viewWidth > 0) {
                generateBackground();
                redraw = true;
            }

    }
    public boolean isRedraw(){
        return redraw;
    }

    public void setRedraw(boolean value){
        System.out.println("redraw set drawn");
        redraw = value;
    }

    public int getActivePlayerNumber() {
        return activePlayerNumber;
    }

    public void setActivePlayerNumber(int activePlayerNumber) {
        this.activePlayerNumber = activePlayerNumber;
    }

    public int getAttackingTerrNumber() {
        return attackingTerrNumber;
    }

    public void setAttackingTerrNumber(int attackingTerrNumber) {
        this.attackingTerrNumber = attackingTerrNumber;
    }

    public int getAttackedTerrNumber() {
        return attackedTerrNumber;
    }

    public void setAttackedTerrNumber(int attackedTerrNumber) {
        this.attackedTerrNumber = attackedTerrNumber;
    }

    public boolean isBlockTouches() {
        return blockTouches;
    }

    public void setBlockTouches(boolean blockTouches) {
        this.blockTouches = blockTouches;
    }

    /**
     * Returns to the unzoomed, unpanned view; onDraw calls it before recomputing MAX_ZOOM.
     */
    public void resetZoom(){
        zoom = 1f;
        currentZoom = 1f;
        translationX = 0f;
        translationY = 0f;
        currentTranslationX = 0f;
        currentTranslationY = 0f;
    }

    public int getMode(){
        return mode;
    }

    /**
     * Empties the territory map, which is the caller's own object, and recycles every bitmap, so
     * the view cannot draw afterwards. savedBitmap, backgroundBitmap and the dice images are
     * recycled without null checks, so a frame must have been composed first.
     */
    public void clearMemory() {

        listOfTerritories.clear();
        detector = null;

        clickedHexKey = null;
        clickedTerr = null;
        clickedPoint = null;
        savedCanvas = null;
        savedBitmap.recycle();

        paintForDices = null;
        paintForLand = null;
        backgroundBitmap.recycle();
        prefs = null;

        dice1.recycle();
        dice2.recycle();
        dice3.recycle();
        dice4.recycle();
        dice5.recycle();
        dice6.recycle();
        dice7.recycle();
        dice8.recycle();
        dice9.recycle();
        diceLocked.recycle();

    }

    public SparseArray<Territory> getListOfTerritories() {
        return listOfTerritories;
    }


    public int getClickedTerrNumber() {
        return clickedTerrNumber;
    }



    /**
     * Returns the live list, so callers can add protected territories directly.
     */
    public ArrayList<Integer> getProtectedTerritories() {
        return protectedTerritories;
    }

    /**
     * setContent replaces this with an empty list, so a list set before layout is discarded.
     */
    public void setProtectedTerritories(ArrayList<Integer> protectedTerritories) {
        this.protectedTerritories = protectedTerritories;
    }

    public void blockZoom(boolean blockZoom){
        this.blockZoom = blockZoom;
    }

    /**
     * Acts only until the first frame exists: it records each dimension given as EXACTLY and
     * reruns setContent when either changed and both are positive. AT_MOST or UNSPECIFIED specs
     * leave the size unset, and once savedBitmap exists, size changes are ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (savedBitmap == null) {

            boolean resetContent = false;

            int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY && viewHeight != desiredHeight) {
                viewHeight = desiredHeight;
                resetContent = true;

            }
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY && viewWidth != desiredWidth) {
                viewWidth = desiredWidth;
                resetContent = true;

            }
            if (viewWidth > 0 && viewHeight > 0 && resetContent) {
                setContent();
            }

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
