/*
 * Shows the level editor's hexagon grid and lets the user build territories on it. onMeasure lays
 * out a rows-by-columns grid that fits the view. A one-finger drag pans the map, a pinch zooms it,
 * and a tap either toggles an empty hex in the pending selection or selects the territory under
 * it. createTerritory turns the pending selection into a numbered territory with two dice
 * positions, and removeTerritory renumbers the rest so their keys stay contiguous. onDraw repaints
 * an off-screen bitmap, MAX_ZOOM times the view size, only when redraw is set, then scales and
 * translates that bitmap onto the screen.
 */
package ivan.batalov.dice_wars.level_creation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ivan.batalov.dice_wars.Coordinate;
import ivan.batalov.dice_wars.Hexagon;
import ivan.batalov.dice_wars.HexagonalLayout;
import ivan.batalov.dice_wars.R;
import ivan.batalov.dice_wars.Territory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

//The "View" on the map for the level creation activity
public class HexMap extends View {

    //No gesture in progress
    public static final int NONE=0;
    //This is for when you start clicking (and float translationX and current translationX are going to be saved)
    public static final int TOUCH=1;
    //When you actually start moving map
    public static final int MOVE=2;
    //When you are zooming in an out
    public static final int ZOOM=3;
    /**
     * Holds one of NONE, TOUCH, MOVE or ZOOM; ACTION_UP treats the gesture as a tap only if it is
     * still TOUCH.
     */
    private int mode;

    //Location of your starting fingers
    private float startX;
    private float startY;

    //Saved location of translationX
    private float translationX;
    //translationY
    private float translationY;
    //Current translation of the map
    private float currentTranslationX;
    //translationY
    private float currentTranslationY;

    //Distance between neighbouring hexagon centers along X
    private float shiftX;
    //Distance between neighbouring hexagon centers along Y
    private float shiftY;

    //This is where hexagon centers start;
    private float zeroShiftX;
    //This is where hexagon centers start;
    private float zeroShiftY;

    //Width and height of the hexagon
    private float hexWidth;
    //Width and height of the hexagon
    private float hexHeight;

    //Map of all hexagon centers
    private HashMap<Coordinate, PointF> hexCenters;
    //Coordinates of hexagon that you selected;
    private Coordinate clickedHexKey;
    //Point where you clicked on the screen
    private PointF clickedPoint;

    /**
     * Grid extent in steps of shiftX and shiftY, set by createHexagons: X spans the column
     * indices, and Y is offset so that odd columns start half a step lower.
     */
    private float minShiftNumberX, minShiftNumberY;
    private float maxShiftNumberX, maxShiftNumberY;

    /**
     * MAX_ZOOM is the ratio of off-screen bitmap size to view size, set by updateMaxZoom; being
     * static, it is shared by every HexMap. Pinch zoom is capped at MAX_ZOOM * maxCoeff.
     */
    private static float MIN_ZOOM = 1.0f;
    private static float MAX_ZOOM = 1.0f;
    private static float maxCoeff = 1.0f;
    /**
     * currentZoom is the live scale, while zoom holds the value from before the latest scale step;
     * drag conversion and translation clamping use zoom.
     */
    private float currentZoom;
    private float zoom;
    private ScaleGestureDetector detector;
    /**
     * Pinch focus in screen pixels; createHexagons starts it at the view centre.
     */
    private int focusX, focusY;

    /**
     * Keyed by axial Coordinate; a hexagon whose territory is -1 belongs to no territory.
     */
    private HashMap<Coordinate,Hexagon> hexagons;
    private int rows=20;
    private int columns=20;
    /**
     * Fixed ratio shiftX / shiftY used when fitting the grid; the tap hit test also uses it.
     */
    private static float aspectRatio = 1.2f;
    private int numberOfPlayers;
    private int viewWidth=0;
    private int viewHeight=0;
    private int backgroundColor;
    /**
     * Cached "land_quality" preference (0, 1 or 2); when the stored value differs, onDraw rebuilds
     * the bitmap at a new MAX_ZOOM.
     */
    private int mapResolution=1;

    /**
     * Keys must stay 0..n-1 and match each Hexagon's territory number: createTerritory appends at
     * key size(), and removeTerritory shifts the later keys down.
     */
    private SparseArray<Territory> listOfTerritories = new SparseArray<>();

    /**
     * When true, the next onDraw repaints the whole off-screen bitmap; otherwise it only blits the
     * cached one.
     */
    private boolean redraw=true;

    /**
     * Scratch values for the nearest-centre search on a tap; -1 means no candidate yet, and both
     * are reset after each tap.
     */
    private float minDistance=-1, currentDistance=-1;

    /**
     * Hexes picked for the next territory, each set to Hexagon.SELECTED; it only ever holds
     * unassigned hexes.
     */
    private ArrayList<Coordinate> selectedHexCoordList = new ArrayList<>();
    /**
     * Key of the selected territory in listOfTerritories, or -1 when none is selected.
     */
    private int selectedTerrNum=-1;

    //Special color for empty hexes
    private static int emptyHexColor = Color.GRAY;

    /**
     * Two entries per territory, its first and second dice hex, which may be the same hex added
     * twice; isBlockingOtherDice checks new candidates against it.
     */
    ArrayList<Coordinate> diceHexagons = new ArrayList<>();

    /**
     * Dims the empty dice slots that visualizeDice4 draws. The paint is static, so each
     * constructor reapplies the same filter and alpha to the shared object.
     */
    private static final LightingColorFilter defaultDiceFilter = new LightingColorFilter(0x55999999,0x00000000);
    private static Paint defaultPaintForDice = new Paint();

    //These are for visualizing the number of dices on the territory
    private TreeMap<Double, Integer> diceDrawOrder;
    /**
     * Read from the "dice_visualization" preference on each repaint and used to pick one of the
     * visualizeDice methods.
     */
    private int diceVisualizationType;

    private int tempTerrMode;

    /**
     * Draws into savedBitmap, whose pixels are map coordinates multiplied by MAX_ZOOM.
     */
    private Canvas savedCanvas = new Canvas();
    Paint paintForNumbers = null;
    private Bitmap savedBitmap;

    /**
     * Filled by loadDiceBitmaps at half the hex width times MAX_ZOOM; the drawing code positions
     * every face using dice1's size.
     */
    private Bitmap dice1=null, dice2=null, dice3=null, dice4=null, dice5=null, dice6=null, dice7=null, dice8=null, dice9=null, diceLocked=null;

    /**
     * Filled by setPlayersColors.
     */
    private ArrayList<Integer> playerColors = new ArrayList<>();
    /**
     * Blits savedBitmap with bitmap filtering, so the scaled-down image is smoothed.
     */
    private Paint paintForLand;
    private Paint paintForDice;


    /**
     * Only configures the shared dice paint; the paints, the scale detector and the player colours
     * are set up by the four-argument constructor.
     */
    public HexMap(Context context) {
        super(context);
        defaultPaintForDice.setColorFilter(defaultDiceFilter);
        defaultPaintForDice.setAlpha(125);
    }

    /**
     * Stores the grid size and player count, builds player colours at saturation .44, and creates
     * the paints and the pinch detector.
     */
    public HexMap(Context context, int rows, int columns, int numberOfPlayers) {
        super(context);
        defaultPaintForDice.setColorFilter(defaultDiceFilter);
        defaultPaintForDice.setAlpha(125);
        this.rows = rows;
        this.columns = columns;
        this.numberOfPlayers=numberOfPlayers;
        setPlayersColors(.44f);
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
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // Rescales about the pinch focus. A map point m appears on screen at (m + t) * z,
                // so keeping the point under focus f fixed gives t' = t - f/z * (1 - z/z'). For
                // example, f = 100, z from 1 to 2: t drops by 50, and the map point 100 - t stays
                // under the fingers.
                if(detector.isInProgress()){

                    focusX = (int)detector.getFocusX();
                    focusY = (int)detector.getFocusY();

                    zoom = currentZoom;

                    // The new zoom is clamped to the range [MIN_ZOOM, MAX_ZOOM * maxCoeff].
                    currentZoom = Math.max(Math.min(MAX_ZOOM * maxCoeff, currentZoom * detector.getScaleFactor()), MIN_ZOOM);
                    currentTranslationX = currentTranslationX - focusX/zoom*(1-(zoom/currentZoom));
                    currentTranslationY = currentTranslationY - focusY/zoom*(1-(zoom/currentZoom));

                    invalidate();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index so that second-finger events match the POINTER cases.
        switch (event.getAction()&MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:  //First finger down only
                mode=TOUCH;
                // Converts the touch to map coordinates: screen / currentZoom - translation. For
                // example, x = 300 at zoom 2 with translation -50 gives 200.
                clickedPoint = new PointF(event.getX(),event.getY());
                clickedPoint.x = clickedPoint.x/currentZoom - translationX;
                clickedPoint.y = clickedPoint.y/currentZoom - translationY;
                startX = event.getX();
                startY = event.getY();
                break;

            case MotionEvent.ACTION_UP: //First finger up only
                // A tap only counts if the finger never moved past the drag threshold and no
                // second finger joined.
                if(mode==TOUCH){
                    performClick();
                    redraw = true;
                    //The key in the map of closest point to clicked on point
                    for(Map.Entry<Coordinate, PointF> entry : hexCenters.entrySet()){
                        // Neighbouring centres are at least hexHeight apart (a column step, since
                        // diagonal steps are about 1.3 times longer), so a centre nearer than
                        // hexHeight/2 must be the nearest one and the search can stop.
                        if(minDistance>0 && minDistance < hexHeight/2) break;
                        currentDistance = HexagonalLayout.getDistance(clickedPoint.x, clickedPoint.y, entry.getValue().x, entry.getValue().y);
                        if(minDistance>0){
                            if(currentDistance<minDistance){
                                minDistance = currentDistance;
                                clickedHexKey = entry.getKey();
                            }
                        }else{
                            minDistance = HexagonalLayout.getDistance(clickedPoint.x, clickedPoint.y, entry.getValue().x, entry.getValue().y);
                            clickedHexKey = entry.getKey();
                        }
                    }
                    // A tap farther than 1.5 * shiftX from every centre, or a search over an empty
                    // map (distance still -1), clears both the hex selection and the territory
                    // selection.
                    if(minDistance > 1.5*(hexHeight*aspectRatio) || minDistance<0){
                        if(selectedHexCoordList.size()>0) {
                            for (Coordinate cd : selectedHexCoordList)
                                hexagons.get(cd).setMode(Hexagon.OFF);
                            selectedHexCoordList.clear();
                        }
                        if(selectedTerrNum>-1) {
                            listOfTerritories.get(selectedTerrNum).setMode(Territory.OFF);
                            selectedTerrNum=-1;
                        }
                    }
                    else{
                        // An unassigned hex is toggled in the pending selection, and any selected
                        // territory is dropped, so the two kinds of selection never coexist.
                        if( hexagons.get(clickedHexKey).getTerritory() < 0) {
                            if(selectedTerrNum>-1) {
                                listOfTerritories.get(selectedTerrNum).setMode(Territory.OFF);
                                selectedTerrNum = -1;
                            }
                            if (selectedHexCoordList.contains(clickedHexKey)) {
                                selectedHexCoordList.remove(clickedHexKey);
                                hexagons.get(clickedHexKey).setMode(Hexagon.OFF);

                            }else{
                                selectedHexCoordList.add(clickedHexKey);
                                hexagons.get(clickedHexKey).setMode(Hexagon.SELECTED);
                            }
                        }else{
                            // A tap on a territory drops the pending hexes and moves the territory
                            // selection to it; tapping the already selected territory keeps it
                            // selected.
                            for(Coordinate cd : selectedHexCoordList){
                                hexagons.get(cd).setMode(Hexagon.OFF);
                            }
                            selectedHexCoordList.clear();
                            if(selectedTerrNum>-1){
                                listOfTerritories.get(selectedTerrNum).setMode(Territory.OFF);
                            }
                            selectedTerrNum = hexagons.get(clickedHexKey).getTerritory();
                            listOfTerritories.get(selectedTerrNum).setMode(Territory.SELECTED);
                        }
                    }
                    // Reset so that the next tap starts a fresh nearest search.
                    minDistance=-1;
                    currentDistance=-1;
                }else{
                    // After a drag or zoom there is no tap point.
                    clickedPoint = null;
                }
                mode=NONE;
                // Commits the translation as the base for the next gesture.
                translationX = currentTranslationX;
                translationY = currentTranslationY;
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN: //First finger down + other finger down
                // Once a second finger lands, mode stays ZOOM until the last finger lifts, which
                // blocks both dragging and the tap.
                mode=ZOOM;
                translationX = currentTranslationX;
                translationY = currentTranslationY;
                break;

            case MotionEvent.ACTION_MOVE: //First finger down + other finger down + finger down move
                // A move of more than 5 px on either axis turns the touch into a drag. The
                // finger's distance from the start, divided by zoom, is added to the saved base
                // translation.
                if( mode!=ZOOM && (Math.abs(event.getX()-startX) > 5 || Math.abs(event.getY()-startY) > 5)){
                    mode=MOVE;
                    currentTranslationX = (event.getX() - startX)/zoom + translationX;
                    currentTranslationY = (event.getY() - startY)/zoom + translationY;
                    invalidate();
                }
                // onDraw clamps translation to the range [-size*(1-1/zoom), 0], for example [-500,
                // 0] for width 1000 at zoom 2. Moving the start point while out of range means
                // that reversing direction pans at once instead of first unwinding the overshoot.
                if(currentTranslationX> 0 || currentTranslationX < -viewWidth*(1.0f-1.0f/zoom)  )
                    startX = event.getX();
                if(currentTranslationY> 0 || currentTranslationY < -viewHeight*(1.0f-1.0f/zoom)  )
                    startY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_UP: //First finger up + only two fingers on the screen - first finger
                // Commits the translation so that a later drag starts from where the pinch left
                // it.
                translationX = currentTranslationX;
                translationY = currentTranslationY;
                break;
        }
        // The detector sees every event after this view's own handling, and returning true keeps
        // the whole gesture coming to this view.
        detector.onTouchEvent(event);
        return true;
    }

    /**
     * Returns false when no hex is selected. Otherwise it numbers the new territory
     * listOfTerritories.size(), which is the next free key because keys are contiguous, and
     * assigns each selected hex to it.
     */
    public boolean createTerritory(){
        if(selectedHexCoordList.isEmpty())
            return false;
        Territory territory = new Territory();
        territory.setTerrLand(new ArrayList<>(selectedHexCoordList));
        territory.setTerritoryNumber(listOfTerritories.size());
        territory.setNumberOfDices(1);
        for(Coordinate cd : selectedHexCoordList) {
            Hexagon hex = hexagons.get(cd);
            hex.setTerritory(listOfTerritories.size());
            hex.setMode(Hexagon.OFF);
        }
        selectedHexCoordList.clear();
        System.out.println("territory: " +territory.getTerritoryNumber()+"; terrLand size: "+territory.getTerrLand().size());

        ArrayList<PointF> list = new ArrayList<>();
        // The territory centre is the average of its hex centres; the middle hex is chosen
        // relative to this point.
        PointF centerOfMass = new PointF(0,0);
        for(Coordinate cd : territory.getTerrLand()){
            PointF center = hexCenters.get(cd);
            list.add(center);
            centerOfMass.x+=center.x;
            centerOfMass.y+=center.y;
        }
        territory.setHexagonData(list, hexWidth, hexHeight);
        territory.setMaxZoom(MAX_ZOOM);
        //Setting dice
        centerOfMass.x/=territory.getTerrLand().size();
        centerOfMass.y/=territory.getTerrLand().size();

        float minDistanceToCenter = -1;
        Coordinate middleHex = null, firstDice = null, secondDice = null;

        // Picks the non-blocking hex nearest the centre, so that this territory's dice stacks
        // avoid overlapping those already placed.
        for(Coordinate cd : territory.getTerrLand() ){
            if(!isBlockingOtherDice(cd)) {
                if (minDistanceToCenter < 0)
                {
                    minDistanceToCenter = HexagonalLayout.getDistance(hexCenters.get(cd).x, hexCenters.get(cd).y, centerOfMass.x, centerOfMass.y);
                    middleHex = cd;
                }
                else
                {
                    float distance = HexagonalLayout.getDistance(hexCenters.get(cd).x, hexCenters.get(cd).y, centerOfMass.x, centerOfMass.y);
                    if(minDistanceToCenter>distance) {
                        middleHex = cd;
                        minDistanceToCenter = distance;
                    }
                }
            }
        }
        // Reached only when every hex blocks. minDistanceToCenter is still -1 here, so the first
        // hex is taken, and no later hex passes the non-blocking test, so the first hex of the
        // territory is used.
        if(middleHex == null)
        {
            for(Coordinate cd : territory.getTerrLand() ) {
                if (minDistanceToCenter < 0) {
                    minDistanceToCenter = HexagonalLayout.getDistance(hexCenters.get(cd).x, hexCenters.get(cd).y, centerOfMass.x, centerOfMass.y);
                    middleHex = cd;
                } else {
                    float distance = HexagonalLayout.getDistance(hexCenters.get(cd).x, hexCenters.get(cd).y, centerOfMass.x, centerOfMass.y);
                    if (minDistanceToCenter > distance && !isBlockingOtherDice(cd)) {
                        middleHex = cd;
                        minDistanceToCenter = distance;
                    }
                }
            }
        }

        //Pick the neighbour of the middle hex that gives the best pair of dice positions
        int bestCoordinate = 0;
        // Screen X follows y and screen Y follows x + y/2. So (x, y±1) and (x∓1, y±1) are the
        // diagonal neighbours, and (x±1, y) are the hexes directly below and above.
        for(Coordinate cd : territory.getTerrLand()){
            if(bestCoordinate==6)
                break;
            if(!isBlockingOtherDice(cd)) {
                // Score 6 is a lower-left or lower-right neighbour. firstDice is always the upper
                // hex of the pair, so the lower stack is drawn after it and overlaps it.
                if ((cd.x == middleHex.x && cd.y == middleHex.y + 1) || (cd.x == middleHex.x + 1 && cd.y == middleHex.y - 1)) {
                    firstDice = middleHex;
                    secondDice = cd;
                    bestCoordinate = 6;
                    continue;
                }
                // Score 5 is an upper diagonal neighbour; that neighbour becomes firstDice because
                // it is the upper one.
                if ((cd.x == middleHex.x && cd.y == middleHex.y - 1 && bestCoordinate < 5) || (cd.x == middleHex.x - 1 && cd.y == middleHex.y + 1 && bestCoordinate < 5)) {
                    secondDice = middleHex;
                    firstDice = cd;
                    bestCoordinate = 5;
                    continue;
                }
                if (cd.x == middleHex.x + 1 && cd.y == middleHex.y && bestCoordinate < 4) {
                    firstDice = middleHex;
                    secondDice = cd;
                    bestCoordinate = 4;
                    continue;
                }
                if (cd.x == middleHex.x - 1 && cd.y == middleHex.y && bestCoordinate < 4) {
                    secondDice = middleHex;
                    firstDice = cd;
                    bestCoordinate = 4;
                    continue;
                }
            }else{
                // Neighbours that block other dice score only 1 to 3, with the same directional
                // preference, so a non-blocking neighbour always wins.
                if ((cd.x == middleHex.x && cd.y == middleHex.y + 1 && bestCoordinate < 3) || (cd.x == middleHex.x + 1 && cd.y == middleHex.y - 1 && bestCoordinate < 3)) {
                    firstDice = middleHex;
                    secondDice = cd;
                    bestCoordinate = 3;
                    continue;
                }
                if ((cd.x == middleHex.x && cd.y == middleHex.y - 1 && bestCoordinate < 2) || (cd.x == middleHex.x - 1 && cd.y == middleHex.y + 1 && bestCoordinate < 2)) {
                    secondDice = middleHex;
                    firstDice = cd;
                    bestCoordinate = 2;
                    continue;
                }
                if (cd.x == middleHex.x + 1 && cd.y == middleHex.y && bestCoordinate < 1) {
                    firstDice = middleHex;
                    secondDice = cd;
                    bestCoordinate = 1;
                    continue;
                }
                if (cd.x == middleHex.x - 1 && cd.y == middleHex.y && bestCoordinate < 1) {
                    secondDice = middleHex;
                    firstDice = cd;
                    bestCoordinate = 1;
                }
            }
        }

        // A middle hex with no neighbour in the territory carries both stacks.
        if (firstDice == null) {
            firstDice = middleHex;
            secondDice = middleHex;
        }
        // Registering both hexes makes later territories avoid putting their own stacks next to
        // them.
        diceHexagons.add(firstDice);
        diceHexagons.add(secondDice);
        territory.setDiceCenter1(hexCenters.get(firstDice));
        territory.setDiceCenter2(hexCenters.get(secondDice));
        // Draw-order key x + y/(y+rows): y is a column index (0 or more), so the fraction lies in
        // [0, 1) and keys sort by x, then by y. For example, rows = 20, x = 3, y = 5 gives 3.2.
        diceDrawOrder.put(firstDice.x + (double) firstDice.y / (firstDice.y+rows),territory.getTerritoryNumber());
        listOfTerritories.put(listOfTerritories.size(),territory);

        redraw = true;
        return true;
    }

    /**
     * Does nothing unless a territory is selected, and marks the bitmap for repaint.
     */
    public void setTerritoryNumberOfDice(int numberOfDices) {
        if(selectedTerrNum>-1) {
            listOfTerritories.get(selectedTerrNum).setNumberOfDices(numberOfDices);
            redraw = true;
        }
    }

    /**
     * Does nothing unless a territory is selected; it does not set redraw, so the change shows on
     * the next repaint triggered elsewhere.
     */
    public void setTerritoryOwner(int owner) {
        if(selectedTerrNum>-1) {
            listOfTerritories.get(selectedTerrNum).setOwner(owner);
        }
    }

    /**
     * Frees the selected territory's hexes, drops its two dice entries, and renumbers later
     * territories down by one. For example, with 0..3 and 1 removed, 2 becomes 1 and 3 becomes 2.
     * diceDrawOrder stores territory numbers, so it is rebuilt from scratch.
     */
    public void removeTerritory(){
        if(selectedTerrNum>-1){
            Territory territory = listOfTerritories.get(selectedTerrNum);
            for(Coordinate cd : territory.getTerrLand()){
                hexagons.get(cd).setTerritory(-1);
            }
            // Each remove drops a single occurrence, matching the two adds in createTerritory even
            // when both dice share one hex.
            diceHexagons.remove(hexOf(territory.getDiceCenter1()));
            diceHexagons.remove(hexOf(territory.getDiceCenter2()));
            listOfTerritories.remove(selectedTerrNum);
            diceDrawOrder.clear();
            // Keys stay sorted, so index i is the territory's new number; entries at index i or
            // beyond move from key i+1 to key i, and their hexes are relabelled.
            for(int i=0;i<listOfTerritories.size();i++) {
                int key = listOfTerritories.keyAt(i);
                territory = listOfTerritories.get(key);
                if(i>=selectedTerrNum){
                    for(Coordinate cd : territory.getTerrLand()) {
                        hexagons.get(cd).setTerritory(i);
                    }
                    territory.setTerritoryNumber(i);
                    listOfTerritories.remove(key);
                    listOfTerritories.put(i, territory);
                }
                // Keyed by the first dice hex, as createTerritory keys it.
                Coordinate firstDice = hexOf(territory.getDiceCenter1());
                diceDrawOrder.put(firstDice.x + (double) firstDice.y / (firstDice.y+rows),territory.getTerritoryNumber());
            }

            selectedTerrNum = -1;
            redraw = true;
        }
    }

    /** The hex whose centre is the given point. */
    private Coordinate hexOf(PointF center) {
        // Linear search using exact float equality, which matches because dice centres are copied
        // from hexCenters; returns null when no centre matches.
        for (Map.Entry<Coordinate, PointF> entry : hexCenters.entrySet()) {
            if (entry.getValue().equals(center.x, center.y)) return entry.getKey();
        }
        return null;
    }

    /**
     * True when a registered dice hex sits directly above or below cd in the same column, where
     * upward-drawn stacks would overlap.
     */
    boolean isBlockingOtherDice(Coordinate cd){
        for(Coordinate cdHex : diceHexagons) {
            if((cdHex.x == cd.x+1 && cdHex.y == cd.y))
                return true;
            if((cdHex.x == cd.x-1 && cdHex.y == cd.y))
                return true;
        }
        return false;
    }

    boolean colorSchemeChanged;

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until onMeasure has an exact size and the hexagons exist.
        if(canvas.getWidth()<=0 || viewWidth==0 || viewHeight==0)
            return;

        canvas.drawColor(backgroundColor);
        canvas.save();

        // Clamps translation so that the scaled map always covers the view, and copies the clamped
        // value to the saved base so the next drag starts from it.
        if(currentTranslationX > 0 ){
            currentTranslationX = 0;
            translationX = currentTranslationX;
        }else if(currentTranslationX< -canvas.getWidth()*(1.f-1.f/zoom)  ) {
            currentTranslationX= -canvas.getWidth()*(1.f-1.f/zoom)  ;
            translationX = currentTranslationX;
        }
        if(currentTranslationY>  0){
            currentTranslationY = 0;
            translationY = currentTranslationY;
        }else if(currentTranslationY< -canvas.getHeight()*(1.f-1.f/zoom)){
            currentTranslationY= -canvas.getHeight()*(1.f-1.f/zoom);
            translationY = currentTranslationY;
        }

        // The quality preference is re-read on every repaint. A changed value, or a missing
        // bitmap, recomputes MAX_ZOOM, resets the zoom, pushes the new scale to every hexagon and
        // territory, and reallocates the bitmap and dice images. A colour-scheme change alone just
        // repaints.
        if(redraw) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (savedBitmap == null || colorSchemeChanged || Integer.valueOf(settings.getString("land_quality", "1")) != mapResolution) {
                if(Integer.valueOf(settings.getString("land_quality", "1")) != mapResolution || savedBitmap==null) {
                    mapResolution = Integer.valueOf(settings.getString("land_quality", "1"));
                    updateMaxZoom();
                    // Zoom and translation are relative to the old bitmap scale, so they go back
                    // to identity.
                    resetZoom();
                    for (Map.Entry<Coordinate, Hexagon> entry : hexagons.entrySet()) {
                        entry.getValue().setMaxZoom(MAX_ZOOM);
                    }
                    for (int i = 0; i < listOfTerritories.size(); i++) {
                        listOfTerritories.valueAt(i).setMaxZoom(MAX_ZOOM);
                    }

                    if (savedBitmap != null)
                        savedBitmap.recycle();
                    // For example, 1080x1920 at quality 1 gives MAX_ZOOM 2048/1920 ≈ 1.067 and a
                    // 1152x2048 bitmap.
                    savedBitmap = Bitmap.createBitmap((int) (viewWidth * MAX_ZOOM), (int) (viewHeight * MAX_ZOOM), Bitmap.Config.ARGB_8888);

                    loadDiceBitmaps();
                }
                colorSchemeChanged = false;
            }

            savedCanvas.setBitmap(savedBitmap);
            savedCanvas.drawColor(backgroundColor);

            // Order matters: unassigned hexes go first, pending hexes are redrawn on top, then
            // unselected territories, then the selected one, so that its outline is not covered,
            // and dice go last.
            if(hexagons!=null) {
                 for (Map.Entry<Coordinate, Hexagon> entry : hexagons.entrySet()) {
                    Hexagon hex = entry.getValue();
                    if (hex.getTerritory() == -1){
                        hex.onDraw(savedCanvas);
                    }
                }
                for (Coordinate cd : selectedHexCoordList){
                    Hexagon hex = hexagons.get(cd);
                    hex.onDraw(savedCanvas);
                }
            }

            if (listOfTerritories.size() > 0) {
                //Drawing basic territory terrain
                for (int i = 0; i < listOfTerritories.size(); i++){
                    Territory terr = listOfTerritories.valueAt(i);
                    if(terr.getMode() == Territory.OFF)
                        terr.onDraw(savedCanvas);
                }
                for (int i = 0; i < listOfTerritories.size(); i++){
                    Territory terr = listOfTerritories.valueAt(i);
                    if(terr.getMode() == Territory.SELECTED)
                        terr.onDraw(savedCanvas);
                }

                // Style 0 draws split stacks, 1 a single face, 2 a number, 3 "dice/hexes" and 4
                // stacks with empty slots; any other value draws no dice.
                diceVisualizationType = Integer.parseInt(settings.getString("dice_visualization", "0"));
                switch (diceVisualizationType) {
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
                    default:
                        break;
                }
            }
            // Scaling by currentZoom/MAX_ZOOM and translating by t*MAX_ZOOM maps bitmap pixel b to
            // (b/MAX_ZOOM + t) * currentZoom, the same mapping the touch code inverts.
            canvas.scale(currentZoom / MAX_ZOOM, currentZoom / MAX_ZOOM);
            canvas.translate(currentTranslationX * MAX_ZOOM, currentTranslationY * MAX_ZOOM);
            canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);

            redraw = false;
        }else {
            canvas.scale(currentZoom / MAX_ZOOM, currentZoom / MAX_ZOOM);
            canvas.translate(currentTranslationX * MAX_ZOOM, currentTranslationY * MAX_ZOOM);
            canvas.drawBitmap(savedBitmap, 0, 0, paintForLand);
        }

        canvas.restore();
    }

    private void visualizeDice0() {
        int terrNum;
        // firstKey needs at least one entry; onDraw calls these methods only when territories
        // exist, and each territory adds its key in createTerritory.
        Double index = diceDrawOrder.firstKey();
        while(index!= null){
            terrNum = diceDrawOrder.get(index);
            Territory terr = listOfTerritories.get(terrNum);

            paintForDice.setColorFilter(terr.getFilterForDices());
            Bitmap diceBitmap = getDiceBitmap(terr.getNumberOfDices());
            // The first stack holds up to half the hex count, and the second takes the rest; for
            // example, 5 hexes with 4 dice gives 2 and 2. Each die shows the face for the
            // territory's total and rises by 0.51 of h/1.5 per level.
            for (int i = 0; i < Math.min(terr.getNumberOfDices(),terr.getTerrLand().size()/2); i++) {
                savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter1().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),paintForDice);
            }
            for (int i = 0; i < terr.getNumberOfDices()-terr.getTerrLand().size()/2; i++) {
                savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter2().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter2().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),paintForDice);
            }

            index = diceDrawOrder.higherKey(index);
        }
    }

    private void visualizeDice1() {
        int terrNum;
        Double index = diceDrawOrder.firstKey();
        while(index!= null){
            terrNum = diceDrawOrder.get(index);
            Territory terr = listOfTerritories.get(terrNum);

            paintForDice.setColorFilter(terr.getFilterForDices());
            Bitmap diceBitmap = getDiceBitmap(terr.getNumberOfDices());
            // Draws one die whose face shows the count, on the first dice hex.
            savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter1().y*MAX_ZOOM - (dice1.getHeight() / 1.5f),paintForDice);

            index = diceDrawOrder.higherKey(index);
        }
    }

    private void visualizeDice2() {
        int terrNum;
        Double index = diceDrawOrder.firstKey();
        while(index!= null){
            terrNum = diceDrawOrder.get(index);
            Territory terr = listOfTerritories.get(terrNum);

            // White text marks the selected territory.
            if(terr.getMode() == Territory.SELECTED)
                paintForNumbers.setColor(Color.WHITE);
            else
                paintForNumbers.setColor(Color.BLACK);
            // Adding textSize/2.5 lowers the baseline so that the centred text sits roughly on the
            // hex centre.
            savedCanvas.drawText(String.valueOf(terr.getNumberOfDices()), terr.getDiceCenter1().x * MAX_ZOOM, terr.getDiceCenter1().y * MAX_ZOOM + paintForNumbers.getTextSize()/2.5f , paintForNumbers);

            index = diceDrawOrder.higherKey(index);
        }
    }

    private void visualizeDice3() {
        int terrNum;
        Double index = diceDrawOrder.firstKey();
        while(index!= null){
            terrNum = diceDrawOrder.get(index);
            Territory terr = listOfTerritories.get(terrNum);

            if(terr.getMode() == Territory.SELECTED)
                paintForNumbers.setColor(Color.WHITE);
            else
                paintForNumbers.setColor(Color.BLACK);
            // Shows dice count over hex count, for example "3/7".
            savedCanvas.drawText(terr.getNumberOfDices() +"/"+ terr.getTerrLand().size(), terr.getDiceCenter1().x*MAX_ZOOM, terr.getDiceCenter1().y*MAX_ZOOM + paintForNumbers.getTextSize()/2.5f, paintForNumbers);

            index = diceDrawOrder.higherKey(index);
        }
    }

    private void visualizeDice4() {
        int terrNum;
        Double index = diceDrawOrder.firstKey();
        while(index!= null){
            terrNum = diceDrawOrder.get(index);
            Territory terr = listOfTerritories.get(terrNum);

            paintForDice.setColorFilter(terr.getFilterForDices());
            Bitmap diceBitmap = getDiceBitmap(terr.getNumberOfDices());
            // Draws every slot up to the hex count and dims the unfilled ones. For example, with 5
            // hexes and 3 dice, the first stack has 2 filled slots, and the second has 1 filled
            // slot and 2 dim ones.
            for (int i = 0; i < terr.getTerrLand().size()/2; i++) {
                if(i<terr.getNumberOfDices())
                    savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter1().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),paintForDice);
                else
                    savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter1().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter1().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),defaultPaintForDice);
            }
            for (int i = 0; i < terr.getTerrLand().size()-terr.getTerrLand().size()/2; i++) {
                if(i<terr.getNumberOfDices()-terr.getTerrLand().size()/2)
                    savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter2().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter2().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),paintForDice);
                else
                    savedCanvas.drawBitmap(diceBitmap, terr.getDiceCenter2().x*MAX_ZOOM - dice1.getWidth() / 2, terr.getDiceCenter2().y*MAX_ZOOM - (dice1.getHeight() / 1.5f) * (i * .51f + 1),defaultPaintForDice);
            }

            index = diceDrawOrder.higherKey(index);
        }
    }

    /**
     * Counts 1 to 9 map to their faces.
     */
    public Bitmap getDiceBitmap(int numberOfDices) {
        if (numberOfDices>0) {
            switch (numberOfDices) {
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
                default:
                    break;
            }
        }
        // Counts above 9 reuse face 9, and zero or negative counts fall back to face 1.
        if (numberOfDices>9 )
            return dice9;
        return dice1;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid is built once, on the first measure that has EXACTLY sizes for both axes; later
        // passes use the default measuring.
        if(hexagons==null) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            //Measure Height
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                //Must be this size
                viewHeight = heightSize;
            }

            //Measure Width
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                //Must be this size
                viewWidth = widthSize;
            }

            //MUST CALL THIS
            setMeasuredDimension(widthSize, heightSize);
            // createHexagons must run before loadDiceBitmaps, because dice size comes from
            // hexWidth and MAX_ZOOM.
            if (viewWidth != 0 && viewHeight != 0) {
                createHexagons();
                loadDiceBitmaps();
            }

        }else{
            super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
        }
    }

    public void createHexagons(){
        // Also resets diceDrawOrder and replaces hexagons and hexCenters, so calling it again
        // drops every territory's draw entry.
        int numOfUneven=columns%2;
        focusX = viewWidth / 2;
        focusY = viewHeight / 2;
        updateMaxZoom();

        minShiftNumberX = 0;
        maxShiftNumberX = columns - 1;
        // Adding columns%2 makes minShiftNumberY a whole number, so j - i/2 is always an integer
        // coordinate; for example, 20 columns give 9.
        minShiftNumberY = (columns - 2 + numOfUneven) * 0.5f;
        maxShiftNumberY = minShiftNumberY + rows - 1;

        //Determines how big your hexagon will be (relative to the screen)
        float diffX = 2 + maxShiftNumberX - minShiftNumberX;
        // Two spare steps across and four down act as margins around the grid.
        float diffY = 4 + maxShiftNumberY - minShiftNumberY;

        // The tighter dimension sets the step while shiftX stays 1.2 * shiftY. For example, a
        // 1000x800 view with a 20x20 grid gives diffX 21 and diffY 23, so 47.6 > 41.7, shiftX ≈
        // 41.7 and shiftY ≈ 34.8.
        shiftX = viewWidth / diffX > viewHeight / diffY * aspectRatio ? aspectRatio * (viewHeight / diffY) : viewWidth / diffX;
        shiftY = viewWidth / diffX > viewHeight / diffY * aspectRatio ? viewHeight / diffY : viewWidth / diffX / aspectRatio;
        //Find the hexagon width R from shiftX and shiftY
        float B = shiftY;
        float C = shiftX;
        // With C/B fixed at 1.2, this gives x ≈ 0.704, y ≈ 0.710 and R ≈ 1.70 * B, so hexWidth is
        // about 1.7 times hexHeight.
        double a = Math.pow(C / B, 2) * 4;
        float x = (float) (a - 1) / (float) (a + 1);
        float y = (float) Math.sqrt(1 - x * x);
        float R = B / (y * 2) * (2 * x + 1);

        float totalHeight = (maxShiftNumberY - minShiftNumberY) * shiftY;
        float totalWidth = (maxShiftNumberX - minShiftNumberX) * shiftX;
        // Centres the grid; in the example above, totalWidth ≈ 793 gives zeroShiftX ≈ 104.
        zeroShiftX = (viewWidth - totalWidth) / 2;
        zeroShiftY = (viewHeight - totalHeight) / 2;

        hexHeight = B;
        hexWidth = R;

        hexCenters = new HashMap<>();
        diceDrawOrder = new TreeMap<>();

        Coordinate cd;
        PointF center;
        hexagons = new HashMap<>();
        for (float i = minShiftNumberX; i <= maxShiftNumberX; i++) {
            // Odd columns start half a step lower, giving the staggered layout.
            for (float j = minShiftNumberY + 0.5f * (i % 2); j <= maxShiftNumberY; j++) {
                // x = j - i/2 and y = i; for example, column 1 starts at j = 9.5, which gives (9,
                // 1).
                cd = new Coordinate(Math.round(j - 0.5f * i), (int)i);
                Hexagon hex = new Hexagon(getContext(), hexWidth, hexHeight, -1, MAX_ZOOM);
                hex.setCenter(zeroShiftX + shiftX * (i - minShiftNumberX), zeroShiftY + shiftY * (j - minShiftNumberY));
                hex.setFillColor(emptyHexColor);
                hexagons.put(cd, hex);
                center = new PointF(hex.getCenterX(), hex.getCenterY());
                hexCenters.put(cd, center);
            }
        }
    }

    void updateMaxZoom(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // MAX_ZOOM is the target bitmap size along the long side divided by the longer view side.
        mapResolution = Integer.valueOf(settings.getString("land_quality","1"));

        float widthScreen = Math.max(viewWidth,viewHeight);

        // Low quality uses 1024 px but never less than the view, and maxCoeff 2 lets pinch zoom go
        // to twice the bitmap's resolution.
        if(mapResolution==0) {
            MAX_ZOOM = Math.max(1,1024 / widthScreen);
            maxCoeff = 2.f;
            return;
        }
        if(mapResolution==1) {
            MAX_ZOOM = 2048 / widthScreen;
            maxCoeff = 1.f;return;
        }
        // Quality 2 uses a stored maximum hardware bitmap size, 2048 when unset; lower API levels
        // and other values fall back to 2048.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mapResolution==2){
            MAX_ZOOM = settings.getInt("max_hardware_accelerated_bitmap_size",2048) / widthScreen;
            maxCoeff = 1.f;return;
        }
        MAX_ZOOM = 2048 / widthScreen;
        maxCoeff = 1.f;
    }

    public void loadDiceBitmaps() {
        // Text height is half of a hex's height in bitmap pixels.
        paintForNumbers.setTextSize(hexHeight * MAX_ZOOM / 2);
        if (dice1 != null) {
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
        // Reads only the source size, then halves it until it is below twice the target. For
        // example, 512 px against a 60 px target gives an inSampleSize of 8 and a 64 px decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.new_dice_1, options);
        int sampledSize=1;
        int imageWidth = options.outWidth;
        float diceSize = (hexWidth/2.f)*MAX_ZOOM;
        int quality = (int) diceSize;
        // Every face is decoded with this sample size, which is derived from face 1's width.
        while(imageWidth >= diceSize * 2){
            imageWidth/=2;
            sampledSize*=2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampledSize;
        Bitmap diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_1, options);
        // Scales each face to the target width, keeping the source aspect ratio for its height.
        dice1 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_2, options);
        dice2 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_3, options);
        dice3 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_4, options);
        dice4 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_5, options);
        dice5 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_6, options);
        dice6 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_7, options);
        dice7 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_8, options);
        dice8 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_9, options);
        dice9 = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
        diceTemp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.new_dice_locked, options);
        diceLocked = Bitmap.createScaledBitmap(diceTemp, quality, (int)(diceTemp.getHeight() * (hexWidth/2.f) / diceTemp.getWidth() *MAX_ZOOM), false);
        diceTemp.recycle();
    }

    public void resetZoom(){
        // Identity view: no zoom and no pan.
        zoom=1.0f;
        currentZoom = 1.0f;
        translationX = 0;
        translationY = 0;
        currentTranslationX = 0;
        currentTranslationY = 0;
    }

    /**
     * Takes effect on the next repaint; emptyHexColor is static and is applied to hexagons in
     * createHexagons.
     */
    public void updateColorScheme(int backgroundColor, int emptyHexColor) {
        this.backgroundColor = backgroundColor;
        HexMap.emptyHexColor = emptyHexColor;
        redraw = true;
        colorSchemeChanged = true;
    }

    //Spreads the player colors evenly over the hue circle
    private float[] hsv = new float[3];
    /**
     * Reuses the hsv scratch array and rebuilds the list from empty.
     */
    public void setPlayersColors(float saturation){
        hsv[1] = saturation;
        hsv[2] = 1.f;
        playerColors.clear();
        for(int i=0;i<numberOfPlayers;i++){
            // Integer division spreads hues over numberOfPlayers+1 slots, so the last colour stays
            // clear of the first. For example, 4 players get 0, 72, 144 and 216 degrees.
            hsv[0] = 360/(numberOfPlayers+1)*i;
            playerColors.add(Color.HSVToColor(hsv));
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the selection directly.
     */
    public ArrayList<Coordinate> getSelectedHexCoordList() {
        return selectedHexCoordList;
    }

    public void setSelectedHexCoordList(ArrayList<Coordinate> selectedHexCoordList) {
        this.selectedHexCoordList = selectedHexCoordList;
    }

    public int getSelectedTerrNum() {
        return selectedTerrNum;
    }

    /**
     * Changes only the index; it does not change any territory's mode.
     */
    public void setSelectedTerrNum(int selectedTerrNum) {
        this.selectedTerrNum = selectedTerrNum;
    }

    public SparseArray<Territory> getListOfTerritories() {
        return listOfTerritories;
    }

    /**
     * Only sets the flag; the view is repainted when it is next drawn.
     */
    public void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    /**
     * Replacing the list requires keys 0..n-1 that match the hexagons' territory numbers and the
     * entries in diceDrawOrder.
     */
    public void setListOfTerritories(SparseArray<Territory> listOfTerritories) {
        this.listOfTerritories = listOfTerritories;
    }
}
