/*
 * Draws a hex-grid dice map as an Android View and turns taps and drags into territory selection,
 * panning and pinch zoom. The constructor measures the occupied extent of the boolean grid. On an
 * exact landscape size change, onMeasure runs setContent, which turns grid cells into pixel
 * centers, dice positions, a dice draw order and scaled dice images. onDraw caches empty hexes and
 * plain territories in backgroundBitmap at MAX_ZOOM resolution, copies that into savedBitmap,
 * overlays highlights, dice and win odds, then blits the result scaled by currentZoom. Taps update
 * attackingTerrNumber, attackedTerrNumber and state, which callers read and then reset through
 * setTerrInfo.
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Works in two coordinate spaces: map units equal view pixels at zoom 1, and bitmap pixels are map
 * units times MAX_ZOOM. A map point p appears on screen at (p + currentTranslation) * currentZoom.
 * For example, with zoom 2 and translation -200, map x 400 shows at screen x 400.
 */
public class HexagonalLayout extends View
{
    /**
     * Values of state: STATE_ATTACK_MADE is set when a valid target is tapped, and the two
     * power-up values mark waiting for, then having received, a tap on one of the active player's
     * territories.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ATTACK_MADE = 1;
    public static final int STATE_POWER_UP_TERRITORY_SELECT = 2;
    public static final int STATE_POWER_UP_TERRITORY_CHOSEN = 3;

    /**
     * Ratio of cached bitmap size to view size, rewritten by updateMaxZoom; being static, one
     * value is shared by every instance of the view.
     */
    private static float MAX_ZOOM = 1f;
    /**
     * Lower pinch limit, so the map can never shrink below its fit-to-view size.
     */
    private static float MIN_ZOOM = 1f;

    /**
     * Values of mode: TOUCH is a finger down that may still become a tap, MOVE is a one-finger pan
     * and ZOOM a two-finger pinch; only a gesture still in TOUCH at ACTION_UP is handled as a tap.
     */
    public static final int NONE = 0;
    public static final int TOUCH = 1;
    public static final int MOVE = 2;
    public static final int ZOOM = 3;

    /**
     * Tint and roughly half opacity (125 of 255) for the empty dice slots drawn by visualizeDice4.
     * The paint is static, each constructor reapplies the same settings, and unlike paintForDice
     * it never takes the owner's filter.
     */
    private static final LightingColorFilter defaultDiceFilter =new LightingColorFilter(0x55999999,0x000000);
    private static Paint paintForTransparentDice = new Paint();

    /**
     * Index 0 is the image shown for protected territories, and indices 1 to 9 are picked by dice
     * count; the drawing code caps the count at 9, so territories with more dice reuse the last
     * image.
     */
    public static final int [] diceBitmapIds = new int []{R.drawable.new_dice_locked,
            R.drawable.new_dice_1,
            R.drawable.new_dice_2,
            R.drawable.new_dice_3,
            R.drawable.new_dice_4,
            R.drawable.new_dice_5,
            R.drawable.new_dice_6,
            R.drawable.new_dice_7,
            R.drawable.new_dice_8,R.drawable.new_dice_9};

    /**
     * Set to true by dispatchTouchEvent on any touch; within this class only the constructor sets
     * it back to false.
     */
    public boolean touchHappened = false;
    private SparseArray<Territory> listOfTerritories;
    /**
     * Grid of occupied cells indexed [row][column], that is Coordinate x and then y; here its
     * dimensions and true cells are read.
     */
    private boolean[][] matrix;
    /**
     * Scaled dice images in the order of diceBitmapIds, refilled by loadDiceBitmaps.
     */
    ArrayList<Bitmap> diceBitmaps;

    /**
     * Reused drawing target, normally pointed at savedBitmap; setTerrInfo points it at
     * backgroundBitmap, so onDraw sets it back to savedBitmap before drawing overlays.
     */
    private Canvas savedCanvas;
    private Paint paintForLand;
    private Paint paintForDice;
    /**
     * Territory numbers that a tap cannot choose as attack target and whose dice show the index 0
     * image.
     */
    private ArrayList<Integer> protectedTerritories;

    SharedPreferences prefs;

    /**
     * Pixel step between neighbouring columns (shiftX) and rows (shiftY) at zoom 1; setContent
     * keeps shiftX = aspectRatio * shiftY.
     */
    float shiftX;
    float shiftY;
    /**
     * Offsets that center the occupied part of the map inside the view.
     */
    float zeroShiftX;
    float zeroShiftY;
    /**
     * Extent of the true cells in grid units. X is the column; Y is the skewed row value row + 0.5
     * * column, which is a cell's vertical position in row steps.
     */
    float minShiftNumberX;
    float minShiftNumberY;
    float maxShiftNumberX;
    float maxShiftNumberY;

    private float hexHeight;
    private float hexWidth;
    /**
     * Extra pinch range beyond MAX_ZOOM; updateMaxZoom sets it so the zoom limit MAX_ZOOM *
     * maxCoeff is at least 4.
     */
    private float maxCoeff = 1f;
    /**
     * Column step over row step. It is used to size the grid and, times 1.5, as the tap distance
     * limit in hex heights.
     */
    private float aspectRatio = 1.2f;

    private int viewWidth;
    private int viewHeight;

    /**
     * False until the first setContent finishes; diceDrawOrder is only filled while it is false,
     * so later layouts add no entries.
     */
    private boolean contentSet;
    /**
     * True when onDraw must rebuild savedBitmap from the background and overlays; otherwise onDraw
     * just blits the cached savedBitmap.
     */
    private boolean redraw = true;
    private int state = STATE_NONE;
    /**
     * While true, taps change no selection, but panning and zoom still work.
     */
    private boolean blockTouches = false;
    private int backgroundColor;
    private int emptyHexColor;

    /**
     * Nearest-hex search state for taps. Both are set to -1 after each processed tap, and any
     * value not above 0 makes the next search start over.
     */
    private float minDistance;
    private float currentDistance;
    private int activePlayerNumber = 0;
    /**
     * -1 means no territory is chosen as attacker or target.
     */
    private int attackingTerrNumber = -1;
    private int attackedTerrNumber = -1;

    /**
     * Set when the territories must be repainted into backgroundBitmap on the next redraw; onDraw
     * clears it after repainting.
     */
    boolean colorSchemeChanged;

    private boolean showProbabilities = true;

    private Bitmap savedBitmap = null;
    private Paint paintForNumbers = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Value of the land_quality preference, 0, 1 or 2, which chooses how MAX_ZOOM, and with it the
     * cached bitmap size, is derived.
     */
    private int mapResolution = 1;
    /**
     * Makes checkMaxBitmapSize store the canvas limit at most once per instance.
     */
    boolean maxBitmapChecked = false;
    /**
     * Pixels a finger must travel in x or y before a touch becomes a pan; setContent raises it to
     * viewHeight / 25, for example 43 for a view 1080 pixels high.
     */
    int moveDistThreshold = 5;

    /**
     * Die face range passed to the win probability calculation.
     */
    private int minDieScore = 1;
    private int maxDieScore = 6;

    /**
     * zoom and translationX/Y hold the values committed at the start of the current gesture step,
     * while currentZoom and currentTranslationX/Y hold the live values that onDraw uses.
     * Translations are in map units, so they are multiplied by zoom to get screen pixels.
     */
    private float zoom = 1f;
    private float currentZoom = 1f;
    /**
     * Screen point where the current pan or pinch step started.
     */
    private PointF startPoint = new PointF();
    private float translationX = 0f;
    private float translationY = 0f;
    float currentTranslationX = 0f;
    float currentTranslationY = 0f;
    private int mode = NONE;
    /**
     * Tap position converted to map units at ACTION_DOWN.
     */
    private PointF clickedPoint = new PointF();
    private int clickedTerrNumber = -1;
    /**
     * Finger spread at the previous pinch step; each move scales zoom by the ratio of new to old
     * spread.
     */
    private float initDist;
    /**
     * Look of the win-odds badges: fill opacity, circle radius as a fraction of hexWidth, and text
     * size relative to that radius.
     */
    float probabilityAlpha = 0.5f;
    float probScale = 0.6f;
    float probTextToCircleRatio = 0.7f;
    Paint paintForProbCircleFill;
    Paint paintForProbCircleStroke;
    Paint paintForText;

    public boolean blockZoom;

    /**
     * Grid coordinate to territory number, used to resolve the hex nearest a tap.
     */
    private HashMap<Coordinate,Integer> hexagonTerritories;
    /**
     * Grid coordinate to hex center in map units, filled by setContent.
     */
    private HashMap<Coordinate,PointF> hexCenterList;
    /**
     * Dice drawing order. The key is row + column / (column + rows) of a territory's first dice
     * hex, so entries sort by row and then by column; the value is the territory number.
     */
    private TreeMap<Double, Integer> diceDrawOrder;
    private Coordinate clickedHexKey;
    private Territory clickedTerr;
    /**
     * Holds a territory's mode while it is painted in OFF mode into the background.
     */
    int tempTerrMode;

    public HexagonalLayout(Context context, boolean[][] newMatrix, SparseArray<Territory> terrs) {
        super(context);
        // The shared static paint is configured here, so every new instance reapplies the same
        // filter and alpha.
        paintForTransparentDice.setColorFilter(defaultDiceFilter);
        paintForTransparentDice.setAlpha(125);
        touchHappened = false;
        listOfTerritories = terrs;
        matrix = newMatrix;

        diceBitmaps = new ArrayList<>();

        savedCanvas = new Canvas();

        paintForLand = new Paint();
        paintForLand.setAntiAlias(true);
        paintForLand.setFilterBitmap(true);
        paintForLand.setDither(true);

        paintForDice = new Paint();
        paintForDice.setAntiAlias(true);
        paintForDice.setFilterBitmap(true);
        paintForDice.setDither(true);

        paintForNumbers = new Paint();
        paintForNumbers.setTextAlign(Paint.Align.CENTER);
        paintForNumbers.setColor(Color.BLACK);
        paintForNumbers.setTypeface(Typeface.DEFAULT_BOLD);


        protectedTerritories = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // land_quality is stored as a string, and Integer.valueOf throws NumberFormatException if
        // it is not a number.
        mapResolution = Integer.valueOf(prefs.getString("land_quality","1"));

        // Extents start at the opposite limits (the largest possible row value, the last column,
        // and 0 for the maxima), and the loop narrows them to the true cells. In a 3 by 4 grid,
        // minShiftNumberY starts at 2 + 3 * 0.5 = 3.5; a single true cell at row 1, column 2 ends
        // with both Y extents at 2 and both X extents at 2. With no true cell, the minima stay
        // above the maxima.
        minShiftNumberY = (newMatrix.length-1)+(newMatrix[0].length-1)*0.5f;
        maxShiftNumberY = 0;
        minShiftNumberX = (newMatrix[0].length-1);
        maxShiftNumberX = 0;

        for (int i = 0; i < newMatrix.length; i++) {
            for (int j = 0; j < newMatrix[0].length; j++) {
                minShiftNumberY = newMatrix[i][j] && minShiftNumberY > i+j*0.5f ? i+j*0.5f : minShiftNumberY;
                maxShiftNumberY = newMatrix[i][j] && maxShiftNumberY < i+j*0.5f ? i+j*0.5f : maxShiftNumberY;
                minShiftNumberX = newMatrix[i][j] && minShiftNumberX > j ? j : minShiftNumberX;
                maxShiftNumberX = newMatrix[i][j] && maxShiftNumberX < j ? j : maxShiftNumberX;
            }
        }
        hexCenterList = new HashMap<>();
        hexagonTerritories = new HashMap<>();
        diceDrawOrder = new TreeMap<>();
    }

    /**
     * Needs viewWidth and viewHeight, which onMeasure sets before calling it. It also replaces
     * each territory's hex data and finally drops the background through updateColorScheme, so the
     * next onDraw rebuilds it at the new size.
     */
    public void setContent() {
        // рассчитать координаты шестиугольников, поместить в списки шестиугольников в соответствующие территории
        // рассчитать позиции для каждой кости на каждой территории
        System.out.println("setting hex layout content");
        updateMaxZoom();
        moveDistThreshold = Math.max(moveDistThreshold,viewHeight/25);
        // Fits the map span, plus a margin of four row steps and two column steps, into the view;
        // the tighter of the two fits wins while keeping shiftX = 1.2 * shiftY. Example: a 1920 by
        // 1080 view with row span 10 and column span 20 gives 1080 / 14 = 77.1 and 1920 / 22 =
        // 87.3. Since 87.3 <= 77.1 * 1.2 = 92.6, width limits, so shiftX = 87.3 and shiftY = 72.7.
        float shiftYByHeight = viewHeight/(maxShiftNumberY-minShiftNumberY + 4f);
        float shiftXByHeight = viewWidth/(maxShiftNumberX-minShiftNumberX + 2f);

        shiftX = shiftXByHeight <= shiftYByHeight*aspectRatio ? shiftXByHeight : shiftYByHeight*aspectRatio;

        shiftY = shiftXByHeight <= shiftYByHeight*aspectRatio ? shiftXByHeight/aspectRatio : shiftYByHeight;

        // hexHeight is one row step. cosA is the half-angle formula for an angle A with tan(A/2) =
        // hexHeight / (2 * shiftX), and hexWidth follows from A. In the example, shiftX /
        // hexHeight = 1.2 gives cosA 0.704, sinA 0.710 and a hexWidth of about 123.3 pixels.
        hexHeight = shiftY;
        float cosA = (float) (4*Math.pow(shiftX/hexHeight,2)-1)/(float)(4*Math.pow(shiftX/hexHeight,2)+1);
        float sinA = (float) Math.sqrt(1-cosA*cosA);
        hexWidth = hexHeight/2f/sinA*(2*cosA+1);

        // Centers the occupied span. In the example, allWidth = 20 * 87.3 = 1745 gives zeroShiftX
        // = 87, and allHeight = 10 * 72.7 = 727 gives zeroShiftY = 176.
        float allHeight = (maxShiftNumberY-minShiftNumberY)*shiftY;
        float allWidth = (maxShiftNumberX-minShiftNumberX)*shiftX;

        zeroShiftX = (viewWidth-allWidth)/2;
        zeroShiftY = (viewHeight-allHeight)/2;

        // Dice hexes already taken by earlier territories; getDiceHexCenters avoids hexes directly
        // above or below them so that stacks do not overlap.
        ArrayList<Coordinate> diceCenterKeys = new ArrayList<Coordinate>();

        for(int index = 0; index < listOfTerritories.size();index++) {
            int key = listOfTerritories.keyAt(index);
            Territory terr = listOfTerritories.get(key);

            ArrayList<PointF> hexCenters = new ArrayList<>();
            PointF centroid = new PointF(0f,0f);

            for (Coordinate cs : terr.getTerrLand()) {
                // Center of cell (row x, column y): columns advance by shiftX, and each column
                // shifts half a row down, so the y pixel is zeroShiftY + shiftY * (x + 0.5 * y -
                // minShiftNumberY). generateBackground uses the same formula for empty hexes.
                PointF hexCenter = new PointF(zeroShiftX+shiftX*
                        (cs.y-minShiftNumberX),zeroShiftY+shiftY*
                        (cs.x-minShiftNumberY)+cs.y*shiftY*0.5f);
                hexCenters.add(hexCenter);
                centroid.x += hexCenter.x;
                centroid.y += hexCenter.y;
                hexCenterList.put(cs, hexCenter);
                hexagonTerritories.put(cs,terr.getTerritoryNumber());
            }
            terr.setHexagonData(hexCenters,hexWidth,hexHeight);
            terr.setMaxZoom(MAX_ZOOM);
            // get the centroid coordinates
            centroid.x /= terr.getTerrLand().size();
            centroid.y /= terr.getTerrLand().size();

            Coordinate csCentroid = null;
            Coordinate diceCenterKey=null;

            Coordinate[] result=getDiceHexCenters(terr,
                    centroid, diceCenterKeys);

            // result[0] is the upper of the two dice hexes and becomes dice center 1; result[1] is
            // the lower one. Both are recorded so that later territories keep clear of them.
            csCentroid = result[0];
            diceCenterKey=result[1];
            diceCenterKeys.add(csCentroid);
            diceCenterKeys.add(diceCenterKey);

            terr.setDiceCenter1(hexCenterList.get(csCentroid));
            terr.setDiceCenter2(hexCenterList.get(diceCenterKey));

            if (!contentSet) {
                // The fraction stays below 1 when rows > 0, so a row never reaches the next one.
                // With 10 rows, hex (2, 5) gets 2.333 and sorts before (3, 0) at 3.0, so dice are
                // drawn row by row.
                diceDrawOrder.put(csCentroid.x + (double) csCentroid.y / ((double)csCentroid.y + matrix.length), terr.getTerritoryNumber());
            }
        }
        // Dice images and text size depend on hexWidth, hexHeight and MAX_ZOOM, so they are
        // rebuilt after the geometry.
        loadDiceBitmaps();
        paintForNumbers.setTextSize(hexHeight*MAX_ZOOM/2);
        updateColorScheme(backgroundColor,emptyHexColor);
        contentSet = true;
    }

    /**
     * Returns two grid coordinates for a territory's dice stacks, the hex higher on screen first
     * and the lower one second; both are the same hex when no neighbour of the centroid hex fits.
     */
    private Coordinate[] getDiceHexCenters(Territory terr, PointF centroid, ArrayList<Coordinate> diceCenterKeys) {
        Coordinate csCentroid=null;
        Coordinate diceCenterKey=null;
        Coordinate secondKey=null;
        // find the hexagon that has smallest distance to the centroid
        float minDist=-1f;
        // The first pass skips hexes directly above or below another territory's dice hex.
        for (Coordinate cs : terr.getTerrLand()) {
            if (isBlockingOtherDice(cs, diceCenterKeys))
                continue;
            if (minDist < 0) {
                minDist = getDistance(hexCenterList.get(cs).x,
                        hexCenterList.get(cs).y,
                        centroid.x,
                        centroid.y);
                csCentroid = cs;
            } else {
                float tempDist = getDistance(hexCenterList.get(cs).x,
                        hexCenterList.get(cs).y,
                        centroid.x,
                        centroid.y);
                if (minDist > tempDist) {
                    csCentroid = cs;
                    minDist = tempDist;
                }
            }

        }
        // Reached only when every hex is blocked. minDist is still -1, so the first hex is taken,
        // and later ones only replace it when unblocked, which none are; the result is the first
        // hex of the land list.
        if (csCentroid==null) {
            for (Coordinate cs : terr.getTerrLand()) {
                if (minDist < 0) {
                    minDist = getDistance(hexCenterList.get(cs).x,
                            hexCenterList.get(cs).y,
                            centroid.x,
                            centroid.y);
                    csCentroid = cs;
                } else {
                    float tempDist = getDistance(hexCenterList.get(cs).x,
                            hexCenterList.get(cs).y,
                            centroid.x,
                            centroid.y);
                    if (minDist > tempDist && !isBlockingOtherDice(cs, diceCenterKeys)) {
                        csCentroid = cs;
                        minDist = tempDist;
                    }
                }

            }
        }

        // pick a neighbouring hexagon for the second dice stack; higher type means a better placement
        int shiftedCentroidType=0;

        // Ranks neighbours by position. (x, y+1) and (x+1, y-1) sit half a row below the centroid
        // hex (rank 6 if unblocked, 3 if blocked), (x, y-1) and (x-1, y+1) half a row above (5 or
        // 2), and (x±1, y) directly below or above (4 or 1). Each branch needs a lower current
        // rank, and rank 6 ends the search. In every case the hex higher on screen becomes
        // diceCenterKey.
        for (Coordinate cs : terr.getTerrLand()) {
            if(shiftedCentroidType==6) {
                break;
            }
            if (!isBlockingOtherDice(cs, diceCenterKeys)) {
                if (cs.x == csCentroid.x && cs.y == csCentroid.y + 1 ||
                        cs.x == csCentroid.x + 1 && cs.y == csCentroid.y - 1) {
                    diceCenterKey = csCentroid;
                    secondKey = cs;
                    shiftedCentroidType=6;
                } else if (cs.x == csCentroid.x && cs.y == csCentroid.y - 1 && shiftedCentroidType<5 ||
                        cs.x == csCentroid.x - 1 && cs.y == csCentroid.y + 1 && shiftedCentroidType<5) {
                    diceCenterKey = cs;
                    secondKey = csCentroid;
                    shiftedCentroidType=5;
                } else if (cs.x == csCentroid.x + 1 && cs.y == csCentroid.y && shiftedCentroidType<4) {
                    diceCenterKey = csCentroid;
                    secondKey = cs;
                    shiftedCentroidType=4;
                } else if (cs.x == csCentroid.x - 1 && cs.y == csCentroid.y && shiftedCentroidType<4) {
                    diceCenterKey = cs;
                    secondKey = csCentroid;
                    shiftedCentroidType=4;
                }
            }
                else
            if (cs.x == csCentroid.x && cs.y == csCentroid.y + 1 && shiftedCentroidType < 3 ||
                    cs.x == csCentroid.x + 1 && cs.y == csCentroid.y - 1 && shiftedCentroidType < 3) {
                diceCenterKey = csCentroid;
                secondKey = cs;
                shiftedCentroidType=3;
            } else if (cs.x == csCentroid.x && cs.y == csCentroid.y - 1 && shiftedCentroidType < 2 ||
                    cs.x == csCentroid.x - 1 && cs.y == csCentroid.y + 1 && shiftedCentroidType < 2) {
                diceCenterKey = cs;
                secondKey = csCentroid;
                shiftedCentroidType=2;
            } else if (cs.x == csCentroid.x + 1 && cs.y == csCentroid.y && shiftedCentroidType < 1) {
                diceCenterKey = csCentroid;
                secondKey = cs;
                shiftedCentroidType=1;
            } else if (cs.x == csCentroid.x - 1 && cs.y == csCentroid.y && shiftedCentroidType < 1) {
                diceCenterKey = cs;
                secondKey = csCentroid;
                shiftedCentroidType=1;
            }

        }
        // A centroid hex with no neighbour in the territory carries both stacks.
        if (diceCenterKey == null) {
            diceCenterKey = csCentroid;
            secondKey = csCentroid;
        }
        return new Coordinate[]{diceCenterKey, secondKey};
    }

    /**
     * True when a recorded dice hex is in the same column one row away, that is directly above or
     * below cs on screen at a distance of shiftY; other neighbours do not count.
     */
    boolean isBlockingOtherDice(Coordinate cs, ArrayList<Coordinate> diceCenterKeys) {
        for(Coordinate diceCenterKey : diceCenterKeys) {
            if(diceCenterKey.x==cs.x+1 && diceCenterKey.y==cs.y) {
                return true;
            }
            if(diceCenterKey.x==cs.x-1 && diceCenterKey.y==cs.y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recycles the previous images before decoding new ones, so any reference to an earlier dice
     * bitmap must not be drawn afterwards.
     */
    public void loadDiceBitmaps() {
        if (!diceBitmaps.isEmpty()) {
            for (Bitmap b: diceBitmaps) {
                b.recycle();
            }
            diceBitmaps.clear();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds of new_dice_1; its width sets one sample size that is reused for
        // all ten images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.new_dice_1, options);

        int width=options.outWidth;
        int inSampleSize = 1;
        // The target width is half a hex in bitmap pixels, and the loop halves while the width is
        // still at least twice the target. A 512 pixel image with target 65.8 (hexWidth 123.3,
        // MAX_ZOOM 1.067) goes 512, 256, 128 and stops, giving inSampleSize 4; bitmapResizer then
        // brings it to 65 pixels.
        float requestedWidth=hexWidth/2f*MAX_ZOOM;

        while (width >= requestedWidth*2) {
            width /= 2;
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap source;
        for (int i=0; i<diceBitmapIds.length; i++) {
            source=BitmapFactory.decodeResource(this.getContext().getResources(), diceBitmapIds[i], options);
            // The height keeps the decoded image's aspect ratio at the target width.
            Bitmap diceMap = MyDiceUtilities.bitmapResizer(source,(int)requestedWidth,
                    (int)(source.getHeight()*hexWidth/2f/(float)source.getWidth()*MAX_ZOOM));
            diceBitmaps.add(diceMap);
            // The source is recycled only when bitmapResizer returned a new bitmap rather than the
            // decoded one itself.
            if(source!=diceMap) {
                source.recycle();
            }
        }
    }

    /**
     * Paints empty hexes into backgroundBitmap at MAX_ZOOM scale and sets redraw and
     * colorSchemeChanged, so onDraw paints the territories over it and rebuilds savedBitmap. The
     * bitmap is reused unless its width no longer matches the view width times MAX_ZOOM.
     */
    public void generateBackground() {
        redraw = true;
        colorSchemeChanged = true;
        if (backgroundBitmap==null) {
            backgroundBitmap = Bitmap.createBitmap((int)(viewWidth*MAX_ZOOM),(int)(viewHeight*MAX_ZOOM), Bitmap.Config.ARGB_8888);
        } else if (backgroundBitmap.getWidth()!=(int)(viewWidth*MAX_ZOOM)) {
            backgroundBitmap.recycle();
            backgroundBitmap = Bitmap.createBitmap((int)(viewWidth*MAX_ZOOM),(int)(viewHeight*MAX_ZOOM), Bitmap.Config.ARGB_8888);
        }
        System.out.println("generating background: "+ backgroundBitmap.getWidth()+" x "+ backgroundBitmap.getHeight());
        Canvas helperCanvas = new Canvas(backgroundBitmap);
        helperCanvas.drawColor(backgroundColor);
        int xLength = (int)(maxShiftNumberX +1);
        int yLength = (int)(maxShiftNumberY +1);
        // Row indices start below minShiftNumberY by half the last column plus one, because in
        // column j the row value is i + 0.5 * j. With minShiftNumberY 2 and maxShiftNumberX 10, i
        // starts at -4, and column 10 first qualifies at i = -3 with row value 2. Positions are
        // filtered to the occupied rectangle, so empty hexes fill it even where the matrix has no
        // cell.
        for (int i = (int)(minShiftNumberY -0.5*maxShiftNumberX-1); i < yLength; i++) {
            for (int j = 0; j < xLength; j++) {
                float currentY = i+0.5f*j;
                if ( currentY >= minShiftNumberY && currentY <= maxShiftNumberY &&
                        j >= minShiftNumberX && j <= maxShiftNumberX) {
                    Hexagon hex = new Hexagon(getContext(),hexWidth,hexHeight,-1,MAX_ZOOM);
                    hex.setCenter(zeroShiftX+shiftX*(j-minShiftNumberX),zeroShiftY+shiftY*
                            (i+0.5f*j-minShiftNumberY));
                    hex.setFillColor(emptyHexColor);
                    hex.onDraw(helperCanvas);
                }
            }
        }
        // savedBitmap is a copy of the old background, so it is dropped, and onDraw copies the new
        // one.
        if(savedBitmap!=null) {
            savedBitmap.recycle();
            savedBitmap=null;
        }
    }

    /**
     * Returns six flags that are true where the hex's side faces no cell of terrLand; sides facing
     * outside the matrix stay true. contains compares newly built Coordinate objects, so the
     * lookup relies on Coordinate's equals.
     */
    public boolean[] getBorders(Coordinate index, ArrayList<Coordinate> terrLand, boolean[][] newMatrix) {
        // 0 - у(-)
        // 1 - х(-)
        // 2 - х(-)y(+)
        // 3 - у(+)
        // 4 - х(+)
        // 5 - х(+)y(-)
        boolean[] borders = {true,true,true,true,true,true};
        if (index.x - 1 >= 0) {
            if(terrLand.contains(new Coordinate(index.x - 1,index.y))) {
                borders[1] = false;
            }
        }
        if (index.x + 1 < newMatrix.length) {
            if (terrLand.contains(new Coordinate(index.x + 1,index.y))) {
                borders[4] = false;
            }
        }
        if (index.y - 1 >= 0) {
            if (terrLand.contains(new Coordinate(index.x,index.y-1))) {
                borders[0] = false;
            }
        }
        if (index.y + 1 < newMatrix[0].length) {
            if (terrLand.contains(new Coordinate(index.x,index.y+1))) {
                borders[3] = false;
            }
        }
        if (index.x + 1 < newMatrix.length && index.y - 1 >= 0) {
            if (terrLand.contains(new Coordinate(index.x+1,index.y-1))) {
                borders[5] = false;
            }
        }
        if (index.x - 1 >= 0 && index.y + 1 < newMatrix[0].length) {
            if (terrLand.contains(new Coordinate(index.x-1,index.y+1))) {
                borders[2] = false;
            }
        }
        return borders;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The mask strips the pointer index from multi-touch actions.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // touch
            case MotionEvent.ACTION_DOWN:
                mode = TOUCH;
                clickedPoint.x = event.getX();
                clickedPoint.y = event.getY();
                // Converts to map units by inverting screen = (p + translation) * zoom. A tap at
                // 400 with zoom 2 and translation -200 maps to 400 / 2 + 200 = 400.
                clickedPoint.x = clickedPoint.x/currentZoom-translationX;
                clickedPoint.y = clickedPoint.y/currentZoom-translationY;
                startPoint.x = event.getX();
                startPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:

                if (!blockTouches) {
                    if (mode == TOUCH) {
                        // A tap only counts while a player is active and no attack target is
                        // pending; setTerrInfo or setAttackedTerrNumber clear the pending target.
                        if (activePlayerNumber > -1 && attackedTerrNumber==-1) {
                            performClick();
                            redraw = true;
                            // Linear search for the hex center nearest the tap; it stops early
                            // once a center closer than half a hex height has been found.
                            for (Map.Entry<Coordinate, PointF> entry : hexCenterList.entrySet()) {
                                if (minDistance > 0 && minDistance < hexHeight / 2) {
                                    break;
                                }
                                currentDistance = getDistance(clickedPoint.x, clickedPoint.y,
                                        entry.getValue().x, entry.getValue().y);
                                if (minDistance > 0) {
                                    if (currentDistance < minDistance) {
                                        minDistance = currentDistance;
                                        clickedHexKey = entry.getKey();
                                    }
                                } else {
                                    minDistance = getDistance(clickedPoint.x, clickedPoint.y,
                                            entry.getValue().x, entry.getValue().y);
                                    clickedHexKey = entry.getKey();
                                }
                            }

                            // A nearest center more than 1.5 * aspectRatio hex heights away counts
                            // as a tap outside the map, for example beyond 131 map units when
                            // hexHeight is 72.7. It cancels power-up territory selection and any
                            // attacker highlight.
                            if ((minDistance > hexHeight*aspectRatio * 1.5) || minDistance < 0) {
                                    minDistance = -1;
                                    currentDistance = -1;
                                    if(state==STATE_POWER_UP_TERRITORY_SELECT) {
                                        state=STATE_NONE;
                                    }
                                if (attackingTerrNumber > -1) {
                                    listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                                    setNeighborTerritoryMode(attackingTerrNumber,Hexagon.OFF);
                                    redraw = true;
                                    attackingTerrNumber = -1;
                                }
                            } else {
                                minDistance = -1;
                                currentDistance = -1;

                                // The nearest hex is resolved to its territory, whose owner is
                                // compared with the active player.
                                clickedTerrNumber = hexagonTerritories.get(clickedHexKey);
                                clickedTerr = listOfTerritories.get(clickedTerrNumber );

                                System.out.println("Active Player Number:"+ activePlayerNumber+"; clickedPlayer: "
                                        +clickedTerr.getOwner());

                                // On the active player's own territory, a tap completes the choice
                                // during power-up selection. Otherwise the territory becomes the
                                // attacker only if it has more than one die, and the old
                                // attacker's highlight is removed first; a one-die territory
                                // changes nothing.
                                if (clickedTerr.getOwner() == activePlayerNumber) {
                                    if(state==STATE_POWER_UP_TERRITORY_SELECT) {
                                        state = STATE_POWER_UP_TERRITORY_CHOSEN;
                                    }
                                    else {
                                        if (clickedTerr.getNumberOfDices() > 1) {
                                            if (attackingTerrNumber>-1) {
                                                listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                                                setNeighborTerritoryMode(attackingTerrNumber,Territory.OFF);
                                                redraw = true;
                                            }
                                            attackingTerrNumber = clickedTerrNumber;
                                            attackedTerrNumber = -1;
                                            listOfTerritories.get(attackingTerrNumber).setMode(Territory.SELECTED);
                                            setNeighborTerritoryMode(attackingTerrNumber,Territory.NEIGHBOR_SELECTED);
                                            redraw = true;
                                        }
                                    }
                                } else if (attackingTerrNumber>-1 &&
                                        listOfTerritories.get(clickedTerrNumber).getListOfNeighbors()
                                        .contains(attackingTerrNumber) && !protectedTerritories.contains(clickedTerrNumber)) {
                                    attackedTerrNumber = clickedTerrNumber;
                                    setNeighborTerritoryMode(attackingTerrNumber,Territory.OFF);
                                    listOfTerritories.get(attackedTerrNumber).setMode(Territory.SELECTED);
                                    redraw = true;
                                    state = STATE_ATTACK_MADE;
                                } else {
                                    if (attackingTerrNumber>-1) {
                                        listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                                        setNeighborTerritoryMode(attackingTerrNumber,Territory.OFF);
                                        redraw = true;
                                        attackingTerrNumber = -1;
                                    } else {
                                        clickedTerr = null;
                                        clickedHexKey = null;
                                        attackingTerrNumber = -1;
                                        attackedTerrNumber = -1;
                                    }
                                }

                            }
                        }
                    }
                }
                // Every gesture end commits the live pan and zoom, so the next gesture starts from
                // them.
                mode = NONE;
                translationX = currentTranslationX;
                translationY = currentTranslationY;
                zoom = currentZoom;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues as a one-finger pan from the remaining pointer: index 1 if the lifted
                // pointer has id 0, else index 0, capped at the last index.
                if (event.getPointerCount()==1) {
                    mode = MOVE;
                    translationX = currentTranslationX;
                    translationY = currentTranslationY;
                    zoom = currentZoom;
                    startPoint.x = event.getX(Math.min(event.getPointerCount()-1,
                            event.getPointerId(event.getActionIndex())==0 ? 1 : 0));
                    startPoint.y = event.getY(Math.min(event.getPointerCount()-1,
                            event.getPointerId(event.getActionIndex())==0 ? 1 : 0));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // No pinch zoom while the tutorial locks it.
                if (event.getPointerCount()==2 && !blockZoom) {
                    // Commits the pan so far and records the spread and midpoint of the two
                    // fingers as the pinch baseline.
                    mode = ZOOM;
                    translationX = currentTranslationX;
                    translationY = currentTranslationY;
                    PointF p1 = new PointF(event.getX(0),event.getY(0));
                    PointF p2 = new PointF(event.getX(1),event.getY(1));
                    initDist = PointF.length(p1.x-p2.x,p1.y-p2.y);
                    startPoint.x = (p1.x + p2.x)/2f;
                    startPoint.y = (p1.y + p2.y)/2f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A touch turns into a pan once the finger moves more than moveDistThreshold in
                // either axis, and ACTION_UP then no longer treats it as a tap.
                if (mode==TOUCH && ( Math.abs(event.getX()- startPoint.x) > moveDistThreshold ||
                        Math.abs(event.getY()- startPoint.y) > moveDistThreshold)) {
                    mode = MOVE;
                }

                if (mode==MOVE) {
                    // Screen movement is divided by zoom to get map units; a 100 pixel drag at
                    // zoom 2 shifts the map by 50 units.
                    currentTranslationX = (event.getX()-startPoint.x)/currentZoom+translationX;
                    currentTranslationY = (event.getY()-startPoint.y)/currentZoom+translationY;
                    confineTranslation(new PointF(event.getX(),event.getY()));
                    invalidate();
                }
                else if (mode==ZOOM) {
                    // When a finger is gone, the gesture switches to panning from the remaining
                    // one.
                    if (event.getPointerCount()<2) {
                        mode = MOVE;
                        translationX = currentTranslationX;
                        translationY = currentTranslationY;
                        zoom = currentZoom;
                        startPoint.x = event.getX(Math.min(event.getPointerCount()-1,
                                event.getPointerId(event.getActionIndex())==0 ? 1 : 0));
                        startPoint.y = event.getY(Math.min(event.getPointerCount()-1,
                                event.getPointerId(event.getActionIndex())==0 ? 1 : 0));
                    }
                    else {
                        PointF p1 = new PointF(event.getX(0),event.getY(0));
                        PointF p2 = new PointF(event.getX(1),event.getY(1));
                        float currentDist = PointF.length(p1.x-p2.x,p1.y-p2.y);
                        // The new zoom is the old zoom times the spread ratio, clamped to
                        // [MIN_ZOOM, MAX_ZOOM * maxCoeff].
                        currentZoom = Math.max(Math.min(MAX_ZOOM
                                *maxCoeff,zoom*currentDist/initDist),
                                MIN_ZOOM);

                        PointF newPoint = new PointF((p1.x+p2.x)/2f,(p1.y+p2.y)/2f);
                        currentTranslationX = (newPoint.x-startPoint.x)/currentZoom+translationX;
                        currentTranslationY = (newPoint.y-startPoint.y)/currentZoom+translationY;
                        // Keeps the map point under the finger midpoint fixed. From p = s / zoom -
                        // t it follows that t' = t - s * (1 / zoom - 1 / zoom'). Zooming from 1 to
                        // 2 around x 400 with t 0 gives t' = -200, and map x 400 still lands at
                        // (400 - 200) * 2 = 400.
                        currentTranslationX -= newPoint.x*(1f/zoom-1f/currentZoom);
                        currentTranslationY -= newPoint.y*(1f/zoom-1f/currentZoom);
                        confineTranslation(newPoint);
                        // Each move commits its result and becomes the baseline for the next, so
                        // zoom is applied step by step.
                        translationX = currentTranslationX;
                        translationY = currentTranslationY;
                        zoom = currentZoom;
                        initDist = currentDist;
                        startPoint = newPoint;
                        invalidate();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Clamps the live translation to [-size * (1 - 1 / zoom), 0] on each axis, so the map edges
     * never move inside the view; at zoom 2 and width 1920, x stays within [-960, 0]. The
     * committed translation is set to the same bound, and while panning the start point moves to
     * the finger, so reversing direction moves the map at once.
     */
    private void confineTranslation(PointF lastPoint) {
        if (currentTranslationX>0) {
            currentTranslationX = 0;
            translationX = 0;
            if (mode==MOVE) {
                startPoint.x = lastPoint.x;
            }
        } else if (currentTranslationX < - viewWidth * (1f - 1f / currentZoom)){
            currentTranslationX = -viewWidth * (1f - 1f / currentZoom);
            translationX = -viewWidth * (1f - 1f / currentZoom);
            if (mode==MOVE) {
                startPoint.x = lastPoint.x;
            }
        }
        if (currentTranslationY>0) {
            currentTranslationY = 0;
            translationY = 0;
            if (mode==MOVE) {
                startPoint.y = lastPoint.y;
            }
        } else if (currentTranslationY < - viewHeight * (1f - 1f / currentZoom)){
            currentTranslationY = -viewHeight * (1f - 1f / currentZoom);
            translationY = -viewHeight * (1f - 1f / currentZoom);
            if (mode==MOVE) {
                startPoint.y = lastPoint.y;
            }
        }
    }

    /**
     * On API 14 and above, stores the canvas's maximum bitmap height in the default preferences
     * when it lies strictly between 2048 and 30000; updateMaxZoom reads this size when
     * land_quality is 2. commit writes synchronously.
     */
    void checkMaxBitmapSize(Canvas c) {
        if (Build.VERSION.SDK_INT >= 14) {
            System.out.println("canvas max bitmap hexHeight: "+c.getMaximumBitmapHeight());
            if (!maxBitmapChecked &&
                    c.getMaximumBitmapHeight() > 2048 && c.getMaximumBitmapHeight()<30000) {
                SharedPreferences.Editor edit = PreferenceManager.
                        getDefaultSharedPreferences(getContext()).edit();
                edit.putBoolean("higher_bitmap_size_available", true);
                edit.putInt("max_hardware_accelerated_bitmap_size", c.getMaximumBitmapHeight());
                edit.commit();
                maxBitmapChecked = true;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Nothing is drawn until the view has a size.
        if (canvas.getWidth() > 0 && viewWidth > 0 && viewHeight > 0) {
            canvas.drawColor(backgroundColor);
            canvas.save();
            if (backgroundBitmap == null) {
                generateBackground();
            }

            // A rebuild needs setContent to have given territory 0 its hex centers; otherwise the
            // cached savedBitmap is drawn unchanged.
            if (redraw && listOfTerritories.get(0).getHexCenters().size() > 0) {

                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // A changed land_quality setting resets zoom to fit, recomputes MAX_ZOOM, and
                // rebuilds the background, savedBitmap and dice images at the new scale.
                if (Integer.valueOf(prefs.getString("land_quality", "1")) != mapResolution) {
                    mapResolution = Integer.valueOf(prefs.getString("land_quality", "1"));

                    resetZoom();
                    updateMaxZoom();
                    generateBackground();
                    if (savedBitmap != null) {
                        savedBitmap.recycle();
                    }

                    // This copy is taken before the territories are painted; the overlay step
                    // below draws the full background over it again.
                    savedBitmap = Bitmap.createBitmap(backgroundBitmap);
                    loadDiceBitmaps();
                    Canvas blankCanvas = new Canvas();
                    blankCanvas.setBitmap(backgroundBitmap);
                    for (int index = 0; index < listOfTerritories.size(); index++) {
                        int key = listOfTerritories.keyAt(index);
                        Territory terr = listOfTerritories.get(key);
                        terr.setMaxZoom(MAX_ZOOM);
                        // Territories are painted in OFF mode into the background, so the cache
                        // holds no highlights; the saved mode is restored right after.
                        tempTerrMode = terr.getMode();
                        terr.setMode(Territory.OFF);
                        terr.onDraw(blankCanvas);
                        terr.setMode(tempTerrMode);
                    }
                    paintForNumbers.setTextSize(hexHeight * MAX_ZOOM / 2);
                }

                if (colorSchemeChanged) {
                    Canvas blankCanvas = new Canvas();
                    blankCanvas.setBitmap(backgroundBitmap);
                    for (int index = 0; index < listOfTerritories.size(); index++) {
                        int key = listOfTerritories.keyAt(index);
                        Territory terr = listOfTerritories.get(key);
                        terr.setMaxZoom(MAX_ZOOM);
                        tempTerrMode = terr.getMode();
                        terr.setMode(Territory.OFF);
                        terr.onDraw(blankCanvas);
                        terr.setMode(tempTerrMode);
                    }
                    colorSchemeChanged = false;
                }

                // The background is drawn onto savedBitmap first, wiping earlier overlays.
                // Neighbour highlights are then drawn, SELECTED territories over them, and dice
                // after both.
                if (savedBitmap == null) {
                    savedBitmap = Bitmap.createBitmap(backgroundBitmap);
                }
                savedCanvas.setBitmap(savedBitmap);
                savedCanvas.drawBitmap(backgroundBitmap, 0, 0, paintForLand);
                ArrayList<Territory> neighborTerrs = new ArrayList<>();
                for (int index = 0; index < listOfTerritories.size(); index++) {
                    int key = listOfTerritories.keyAt(index);
                    Territory terr = listOfTerritories.get(key);
                    if (terr.getMode() == Territory.NEIGHBOR_SELECTED) {
                        terr.onDraw(savedCanvas);
                        neighborTerrs.add(terr);
                    }
                }
                Territory selectedTerr=null;
                for (int index = 0; index < listOfTerritories.size(); index++) {
                    int key = listOfTerritories.keyAt(index);
                    Territory terr = listOfTerritories.get(key);
                    if (terr.getMode() == Territory.SELECTED) {
                        terr.onDraw(savedCanvas);
                        selectedTerr = terr;
                    }
                }
                // dice_visualization picks one of five styles: 0 draws dice stacks, 1 one image
                // per territory, 2 the dice count, 3 the count over land size, and 4 stacks with
                // empty slots. Any other value draws no dice.
                switch (Integer.parseInt(prefs.getString("dice_visualization", "0"))) {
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
                // While a target is chosen, the neighbour highlights are off, so the neighbour
                // list is empty and no odds are drawn.
                if (showProbabilities && selectedTerr!=null && !neighborTerrs.isEmpty()) {
                    drawProbabilities(selectedTerr,neighborTerrs);
                }
                // The cached bitmap is MAX_ZOOM times the view, so scaling by currentZoom /
                // MAX_ZOOM shows it at view size for zoom 1. The translation is multiplied by
                // MAX_ZOOM because it is applied inside that scale.
                canvas.scale(currentZoom/MAX_ZOOM,currentZoom/MAX_ZOOM);
                canvas.translate(currentTranslationX*MAX_ZOOM,currentTranslationY*MAX_ZOOM);
                canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);
                redraw = false;
            } else {
                canvas.scale(currentZoom/MAX_ZOOM,currentZoom/MAX_ZOOM);
                canvas.translate(currentTranslationX*MAX_ZOOM,currentTranslationY*MAX_ZOOM);
                canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);
            }
            canvas.restore();
        }
    }

    /**
     * Sizes the cached bitmaps so their longer side meets a pixel budget: 1024 for land_quality 0
     * (but never below the view size), the stored hardware limit for 2 on API 14 and above, and
     * 2048 otherwise. A view 1920 pixels wide gives 2048 / 1920 = 1.067 and maxCoeff 4 / 1.067 =
     * 3.75, so pinch zoom still reaches 4.
     */
    void updateMaxZoom() {
        if (mapResolution == 0) {
            MAX_ZOOM = Math.max(1f,1024f/Math.max(viewWidth,viewHeight));
        } else if (mapResolution == 1) {
            MAX_ZOOM = 2048f/Math.max(viewWidth,viewHeight);
        } else if (Build.VERSION.SDK_INT >= 14 && mapResolution == 2) {
            MAX_ZOOM = (float)prefs.getInt("max_hardware_accelerated_bitmap_size",2048) /
                    Math.max(viewWidth,viewHeight);
        } else {
            MAX_ZOOM = 2048f/Math.max(viewWidth,viewHeight);
        }
        maxCoeff = Math.max(1f,4f/MAX_ZOOM);
    }

    /**
     * For each highlighted neighbour, draws a badge with the rounded win percentage one hexWidth
     * beyond the neighbour's first dice center, along the line from the selected territory's first
     * dice center. Positions are in map units and are multiplied by MAX_ZOOM for savedCanvas.
     */
    private void drawProbabilities(Territory selectedTerr, ArrayList<Territory> neighborTerrs) {
        PointF diceCenter1 = selectedTerr.getDiceCenter1();
        for (Territory neighbor :neighborTerrs) {
            PointF neighborDiceCenter = neighbor.getDiceCenter1();
            PointF shiftVector = new PointF(neighborDiceCenter.x-diceCenter1.x,
                    neighborDiceCenter.y-diceCenter1.y);
            double vectorLength = Math.sqrt(shiftVector.x*shiftVector.x+
                    shiftVector.y*shiftVector.y);
            // Unit direction from the selected territory to the neighbour, scaled to one hexWidth.
            shiftVector.x /= vectorLength;
            shiftVector.y /= vectorLength;
            shiftVector.x *= hexWidth;
            shiftVector.y *= hexWidth;

            double probability=MyDiceUtilities.winProbability(selectedTerr.getNumberOfDices(),
                    neighbor.getNumberOfDices(),minDieScore,maxDieScore);
            // A probability of 0.746 prints 75%.
            String percentage = String.valueOf(
                    Math.round(probability*100))+"%";
            // The text and circle paints are created on first use and sized from the hexWidth at
            // that moment; later calls reuse them.
            if (paintForText==null) {
                paintForText = new Paint();
                paintForText.setTextSize(hexWidth*probTextToCircleRatio * probScale);
                paintForText.setTextAlign(Paint.Align.CENTER);
                paintForText.setTypeface(Typeface.DEFAULT_BOLD);
                paintForText.setAntiAlias(true);
                paintForText.setDither(true);
            }

            // Hue runs from 0 (red) at 0 percent to 120 (green) at 100 percent; 0.5 gives hue 60,
            // yellow.
            paintForText.setColor(Color.HSVToColor(new float[]{(float)(probability*120),1,1}));
            Rect textBounds = new Rect(1,1,1,1);
            paintForText.getTextBounds(percentage,0,percentage.length(),textBounds);

            PointF point = new PointF(MAX_ZOOM*(neighborDiceCenter.x+shiftVector.x),
                    MAX_ZOOM*(neighborDiceCenter.y+shiftVector.y));

            // textBounds.top is negative for glyphs above the baseline, so the circle moves up by
            // about half the text height and sits around the digits rather than on the baseline.
            PointF circleCenterPoint = new PointF(point.x,point.y+textBounds.top*0.475f);

            if (paintForProbCircleFill==null) {
                paintForProbCircleFill = new Paint();
                paintForProbCircleFill.setColor(Color.BLACK);
                paintForProbCircleFill.setAlpha((int) (probabilityAlpha*255) );
                paintForProbCircleFill.setStyle(Paint.Style.FILL);
                paintForProbCircleFill.setStrokeWidth(hexWidth / 15);
                paintForProbCircleFill.setAntiAlias(true);
                paintForProbCircleFill.setDither(true);
            }
            savedCanvas.drawCircle(circleCenterPoint.x,circleCenterPoint.y,hexWidth*probScale,paintForProbCircleFill);

            if (paintForProbCircleStroke==null) {
                paintForProbCircleStroke = new Paint();
                paintForProbCircleStroke.setAlpha((int) (probabilityAlpha*255) );
                paintForProbCircleStroke.setStyle(Paint.Style.STROKE);
                paintForProbCircleStroke.setStrokeWidth(hexWidth / 15);
                paintForProbCircleStroke.setAntiAlias(true);
                paintForProbCircleStroke.setDither(true);
            }
            // The ring takes the text colour, so both follow the odds.
            paintForProbCircleStroke.setColor(paintForText.getColor());
            savedCanvas.drawCircle(circleCenterPoint.x,circleCenterPoint.y,hexWidth*probScale,paintForProbCircleStroke);

            savedCanvas.drawText(percentage,point.x,point.y,paintForText);
        }
    }

    /**
     * Walks diceDrawOrder from the lowest key with higherKey, so territories on later rows are
     * drawn over earlier ones. The first stack holds up to half the land size in dice and the
     * second holds the rest: 6 hexes and 5 dice give 3 and 2, while a one-hex territory puts all
     * its dice in the second stack, which shares the first center.
     */
    private void visualizeDice0() {
        Bitmap diceMap;
        for(Double key = diceDrawOrder.firstKey();key!=null;key=diceDrawOrder.higherKey(key)) {
            Territory terrCurrent = listOfTerritories.get(diceDrawOrder.get(key));
            paintForDice.setColorFilter(terrCurrent.getFilterForDices());
            if (protectedTerritories.contains(terrCurrent.getTerritoryNumber())) {
                diceMap = diceBitmaps.get(0);
            } else {
                // Protected territories show the index 0 image; others pick the image for their
                // dice count, capped at 9.
                diceMap = diceBitmaps.get(Math.min(9,terrCurrent.getNumberOfDices()));
            }
            for (int j = 0; j < Math.min(terrCurrent.getNumberOfDices(),
                    terrCurrent.getTerrLand().size()/2);j++) {
                // Each die sits higher by (1 + 0.51 * j) * height / 1.5. For a 90 pixel image,
                // that is 60, 90.6 and 121.2 pixels above the center, so stacked dice overlap by
                // about two thirds.
                savedCanvas.drawBitmap(diceMap,
                        MAX_ZOOM*terrCurrent.getDiceCenter1().x-diceMap.getWidth()/2,
                        MAX_ZOOM*terrCurrent.getDiceCenter1().y-diceMap.getHeight()/1.5f*(j*0.51f+1),paintForDice);
            }
            for (int j = 0; j < terrCurrent.getNumberOfDices() -
                    terrCurrent.getTerrLand().size()/2;j++) {
                savedCanvas.drawBitmap(diceMap,
                        MAX_ZOOM*terrCurrent.getDiceCenter2().x-diceMap.getWidth()/2,
                        MAX_ZOOM*terrCurrent.getDiceCenter2().y-diceMap.getHeight()/1.5f*(j*0.51f+1),paintForDice);
            }
        }
    }

    /**
     * Draws one image per territory at the first dice center, chosen by the dice count (capped at
     * 9), or the index 0 image when the territory is protected.
     */
    private void visualizeDice1() {
        Bitmap diceMap;
        for(Double key = diceDrawOrder.firstKey();key!=null;key=diceDrawOrder.higherKey(key)) {
            Territory terrCurrent = listOfTerritories.get(diceDrawOrder.get(key));
            paintForDice.setColorFilter(terrCurrent.getFilterForDices());
            if (protectedTerritories.contains(terrCurrent.getTerritoryNumber())) {
                diceMap = diceBitmaps.get(0);
            } else {
                diceMap = diceBitmaps.get(Math.min(9,terrCurrent.getNumberOfDices()));
            }
            savedCanvas.drawBitmap(diceMap,
                    MAX_ZOOM*terrCurrent.getDiceCenter1().x-diceMap.getWidth()/2,
                    MAX_ZOOM*terrCurrent.getDiceCenter1().y-diceMap.getHeight()/1.5f,paintForDice);

        }
    }

    /**
     * Draws the dice count as text at the first dice center, white on SELECTED territories and
     * black elsewhere. Adding textSize / 2.5 moves the baseline down so the digits sit roughly
     * centered on the point.
     */
    private void visualizeDice2() {
        Territory terrCurrent;
        for(Double key = diceDrawOrder.firstKey();key!=null;key=diceDrawOrder.higherKey(key)) {
            terrCurrent = listOfTerritories.get(diceDrawOrder.get(key));
            if (terrCurrent.getMode()==Territory.SELECTED) {
                paintForNumbers.setColor(Color.WHITE);
            } else {
                paintForNumbers.setColor(Color.BLACK);
            }
            savedCanvas.drawText(String.valueOf(terrCurrent.getNumberOfDices()),
                    MAX_ZOOM * terrCurrent.getDiceCenter1().x,
                    MAX_ZOOM * terrCurrent.getDiceCenter1().y + paintForNumbers.getTextSize()/2.5f,
                    paintForNumbers);
        }
    }

    /**
     * Same placement as visualizeDice2, but shows dice count over land size, for example 3/5.
     */
    private void visualizeDice3() {
        Territory terrCurrent;
        for(Double key = diceDrawOrder.firstKey();key!=null;key=diceDrawOrder.higherKey(key)) {
            terrCurrent = listOfTerritories.get(diceDrawOrder.get(key));
            if (terrCurrent.getMode()==Territory.SELECTED) {
                paintForNumbers.setColor(Color.WHITE);
            } else {
                paintForNumbers.setColor(Color.BLACK);
            }
            savedCanvas.drawText(terrCurrent.getNumberOfDices()+
                    "/" + terrCurrent.getTerrLand().size(),
                    MAX_ZOOM * terrCurrent.getDiceCenter1().x,
                    MAX_ZOOM * terrCurrent.getDiceCenter1().y + paintForNumbers.getTextSize()/2.5f,
                    paintForNumbers);
        }
    }

    /**
     * Draws one slot per hex: half the land size, rounded down, in the first stack and the rest in
     * the second. Slots up to the dice count use the owner's tint, and the rest use the static
     * translucent paint. With 5 hexes and 3 dice, the first stack has 2 filled slots and the
     * second has 1 filled and 2 translucent. Dice beyond the land size are not drawn.
     */
    private void visualizeDice4() {
        Territory terrCurrent;
        Bitmap diceMap;
        for(Double key = diceDrawOrder.firstKey();key!=null;key=diceDrawOrder.higherKey(key)) {
            terrCurrent = listOfTerritories.get(diceDrawOrder.get(key));
            paintForDice.setColorFilter(terrCurrent.getFilterForDices());
            if (protectedTerritories.contains(terrCurrent.getTerritoryNumber())) {
                diceMap = diceBitmaps.get(0);
            } else {
                diceMap = diceBitmaps.get(Math.min(9,terrCurrent.getNumberOfDices()));
            }
            for (int j = 0; j < terrCurrent.getTerrLand().size()/2;j++) {
                if(j<terrCurrent.getNumberOfDices()) {
                    savedCanvas.drawBitmap(diceMap,
                            MAX_ZOOM * terrCurrent.getDiceCenter1().x - diceMap.getWidth() / 2,
                            MAX_ZOOM * terrCurrent.getDiceCenter1().y - diceMap.getHeight() / 1.5f * (j * 0.51f + 1),
                            paintForDice);
                } else {
                    savedCanvas.drawBitmap(diceMap, MAX_ZOOM * terrCurrent.getDiceCenter1().x -
                                    diceMap.getWidth() / 2,
                            MAX_ZOOM * terrCurrent.getDiceCenter1().y - diceMap.getHeight() / 1.5f * (j * 0.51f + 1),
                            paintForTransparentDice);
                }
            }
            for (int j = 0; j < terrCurrent.getTerrLand().size()-terrCurrent.getTerrLand().size()/2;j++) {
                // The second stack's filled count is the dice count minus the first stack's size.
                if(j<terrCurrent.getNumberOfDices()-terrCurrent.getTerrLand().size()/2) {
                    savedCanvas.drawBitmap(diceMap,
                            MAX_ZOOM * terrCurrent.getDiceCenter2().x - diceMap.getWidth() / 2,
                            MAX_ZOOM * terrCurrent.getDiceCenter2().y - diceMap.getHeight() / 1.5f * (j * 0.51f + 1),
                            paintForDice);
                } else {
                    savedCanvas.drawBitmap(diceMap,
                            MAX_ZOOM * terrCurrent.getDiceCenter2().x - diceMap.getWidth() / 2,
                            MAX_ZOOM * terrCurrent.getDiceCenter2().y - diceMap.getHeight() / 1.5f * (j * 0.51f + 1),
                            paintForTransparentDice);
                }
            }
        }
    }

    /**
     * Euclidean distance between two points.
     */
    public static float getDistance(float x1, float y1, float x2, float y2) {
        float dx = x2-x1;
        float dy = y2-y1;
        return (float)Math.sqrt(dx*dx+dy*dy);
    }

    /**
     * Applies new owners and dice counts and ends any selection; it does nothing until the view
     * has a size. Highlights are switched off first, so territories are repainted plain into
     * backgroundBitmap. A null list repaints every territory as it is.
     */
    public void setTerrInfo(ArrayList<Territory.TerritoryData> terrInfo) {
        if (viewWidth > 0 && viewHeight > 0) {
            if (attackingTerrNumber>-1) {
                listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
                setNeighborTerritoryMode(attackingTerrNumber,Territory.OFF);
            }
            if (attackedTerrNumber>-1) {
                listOfTerritories.get(attackedTerrNumber).setMode(Territory.OFF);
            }

            // Painting goes straight into the cached background, which onDraw copies into
            // savedBitmap on the redraw requested below, after pointing savedCanvas back at
            // savedBitmap.
            savedCanvas.setBitmap(backgroundBitmap);

            if (terrInfo != null) {
                for (Territory.TerritoryData dataset : terrInfo) {
                    Territory terr = listOfTerritories.get(dataset.terrNumber);
                    terr.setOwner(dataset.terrOwner);
                    terr.setNumberOfDices(dataset.terrDiceNumber);
                    terr.onDraw(savedCanvas);
                }
            }
            else {
                for(int i=0;i<listOfTerritories.size();i++) {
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

    public int getTerritoryMode(int terrNumber) {
        return listOfTerritories.get(terrNumber).getMode();
    }

    /**
     * Only neighbours owned by someone other than this territory's owner change mode, so a
     * player's own territories are never marked as targets.
     */
    public void setNeighborTerritoryMode(int terrNumber, int mode) {
        for (Integer neighbor : listOfTerritories.get(terrNumber).getListOfNeighbors()) {
            if (listOfTerritories.get(neighbor).getOwner() != listOfTerritories.get(terrNumber).getOwner()) {
                listOfTerritories.get(neighbor).setMode(mode);
            }
        }
        redraw = true;
    }

    /**
     * Records any touch, even while touches are blocked, before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchHappened = true;
        return super.dispatchTouchEvent(event);
    }

    public int getState() {
        return state;
    }

    /**
     * Entering power-up selection drops the attacker and its neighbour highlights, so the next tap
     * picks a territory for the power-up.
     */
    public void setState(int state) {
        this.state = state;
        if(state==STATE_POWER_UP_TERRITORY_SELECT && attackingTerrNumber>=0) {
            listOfTerritories.get(attackingTerrNumber).setMode(Territory.OFF);
            setNeighborTerritoryMode(attackingTerrNumber,Territory.OFF);
            attackingTerrNumber = -1;
            redraw = true;
            invalidate();
        }
    }

    /**
     * Recycles the cached background so the next onDraw regenerates it in the new colours, and
     * colorSchemeChanged makes that redraw repaint the territories. setContent calls this with the
     * stored colours to force a rebuild after layout.
     */
    public void updateColorScheme(int backgroundColor, int emptyHexColor) {
        System.out.println("Color scheme is being changed. Background is null");
        this.backgroundColor = backgroundColor;
        this.emptyHexColor = emptyHexColor;
        colorSchemeChanged = true;
        if (backgroundBitmap!=null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    public boolean isRedraw() {
        return redraw;
    }

    public void setRedraw(boolean redraw) {
        this.redraw = redraw;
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
     * Returns to the fit-to-view state: zoom 1 and no translation, for both the committed and the
     * live values.
     */
    public void resetZoom() {
        zoom = 1f;
        currentZoom = 1f;

        translationX = 0f;
        translationY = 0f;

        currentTranslationX = 0f;
        currentTranslationY = 0f;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Clears the territory array passed to the constructor, which the caller shares, recycles the
     * cached bitmaps, and nulls the canvas, paints and preferences. The view must not be drawn or
     * touched afterwards, since onDraw and onTouchEvent use these objects.
     */
    public void clearMemory() {
        if (listOfTerritories!=null) {
            listOfTerritories.clear();
        }
        clickedHexKey = null;
        clickedTerr = null;
        clickedPoint = null;

        savedCanvas = null;
        if(savedBitmap!=null) {
            savedBitmap.recycle();
        }
        paintForDice = null;
        paintForLand = null;
        if(backgroundBitmap!=null)
        backgroundBitmap.recycle();

        prefs = null;
        if (diceBitmaps!=null && !diceBitmaps.isEmpty()) {
            for(Bitmap diceMap : diceBitmaps) {
                diceMap.recycle();
            }
        }

    }

    /**
     * Returns the shared array itself.
     */
    public SparseArray<Territory> getListOfTerritories() {
        return listOfTerritories;
    }

    public int getClickedTerrNumber() {
        return clickedTerrNumber;
    }

    /**
     * Returns the live list; changing it affects which territories can be attacked on the next
     * tap.
     */
    public ArrayList<Integer> getProtectedTerritories() {
        return protectedTerritories;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setProtectedTerritories(ArrayList<Integer> protectedTerritories) {
        this.protectedTerritories = protectedTerritories;
    }

    public void blockZoom(boolean blockZoom) {
        this.blockZoom = blockZoom;
    }

    /**
     * Runs setContent only for exact landscape sizes that differ from the last one; other
     * measurements keep the previous layout. super.onMeasure then records the measured size.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if(View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY &&
                View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY &&
                parentWidth>parentHeight && (parentWidth!=viewWidth || parentHeight!=viewHeight)) {
            viewWidth = parentWidth;
            viewHeight = parentHeight;
            System.out.println("onMeasure passed: "+viewWidth+"; "+viewHeight);
            setContent();
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    public boolean getShowProbabilities() {
        return showProbabilities;
    }

    public void setShowProbabilities(boolean showProbabilities) {
        this.showProbabilities=showProbabilities;
    }

    /**
     * Upper and lower die faces passed to the win probability in drawProbabilities.
     */
    public void setMaxDieScore(int score) {
        maxDieScore = score;
    }

    public void setMinDieScore(int score) {
        minDieScore = score;
    }

}
