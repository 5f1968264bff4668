/*
 * Models one territory of a hex map: its number, owner, dice count and neighbor list, plus the
 * geometry and paints used to draw it. setHexagonData must run before anything is drawn. It turns
 * the territory's hex centers into an outline path built from edges met once, and an inner path
 * built from edges met twice. It scales both by maxZoom and creates the three paints. onDraw then
 * fills the outline, strokes the inner edges and strokes the outline, styled by mode. setMaxZoom
 * rescales the stored unscaled paths, and setOwner picks the fill color from the shared terrColors
 * list.
 */
package ivan.batalov.dice_wars;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public class Territory{
    /**
     * Fill color used when the owner has no entry in terrColors; it is the same gray that
     * fillColor starts with.
     */
    public static int defaultFillColor = 0xff888888;
    /**
     * Values for mode. OFF is the default because mode starts at 0, and onDraw treats any value
     * other than SELECTED or NEIGHBOR_SELECTED like OFF.
     */
    public static int NEIGHBOR_SELECTED = 1;
    public static int SELECTED = 2;
    public static int OFF = 0;
    Paint paintForFill;
    Paint paintForStroke;
    Paint paintForInnerStroke;
    private static LightingColorFilter selectedFilter = new LightingColorFilter(0x00000000, 0); //only used if a territory is selected, so is static
    /**
     * LightingColorFilter multiplies each RGB channel by the matching mul byte over 255, so 0xdd
     * scales the fill to about 87% brightness; alpha is left as is.
     */
    private static LightingColorFilter halfSelectedFilter = new LightingColorFilter(0xdddddddd, 0); //only used if a neighbor territory is selected, so is static

    public static ArrayList<Integer> terrColors; //to be filled up by an external method before the terrain is drawn
    private int territoryNumber;
    /**
     * -1 means no owner; setOwner maps any negative owner to defaultFillColor.
     */
    private int owner = -1;
    /**
     * Scale from hex coordinates to drawn coordinates; setMaxZoom only accepts positive values.
     */
    private float maxZoom = 1;
    private int numberOfDices = 0;
    private ArrayList<Coordinate> terrLand;
    private ArrayList<Integer> listOfNeighbors;
    private PointF diceCenter1, diceCenter2;
    /**
     * path and innerPath are the drawn copies of unscaledPath and unscaledInnerPath multiplied by
     * maxZoom. They stay null until setHexagonData runs, and onDraw draws nothing while path is
     * null.
     */
    Path path = null;
    Path unscaledPath = null;
    Path innerPath = null;
    Path unscaledInnerPath = null;
    private float hexWidth;
    private float hexHeight;
    private int strokeColor = 0xff000000; //default color is black //to be applied to every border side that is not shared with another territory
    /**
     * Border colors onDraw uses for SELECTED and NEIGHBOR_SELECTED; strokeColor is used for every
     * other mode.
     */
    private int strokeActiveColor = 0xff00ff00;
    private int strokeHalfActiveColor = 0xff00ff00;
    private int fillColor = 0xff888888;
    private int mode = 0;
    /**
     * Holds the outline vertices of the last loop traced in setHexagonData, without the repeated
     * start point.
     */
    private ArrayList<PointF> vertices;
    private ArrayList<PointF> hexCenters;
    private int filterColor = 0xffffffff; //negative until the dice filter is computed on the first draw
    /**
     * Edges shared by two hexes of this territory; they become separate segments of
     * unscaledInnerPath.
     */
    private ArrayList<HexEdge> innerEdges;
    private LightingColorFilter filterForDices;

    /**
     * The owner is stored directly rather than through setOwner, so fillColor keeps its gray start
     * value until setOwner is called.
     */
    public Territory(int number, ArrayList<Coordinate> land, int currentOwner){
        territoryNumber = number;
        terrLand = land;
        owner = currentOwner;
        listOfNeighbors = new ArrayList<>();
    }


    public Territory() {
        listOfNeighbors = new ArrayList<>();
    }

    public void onDraw(Canvas canvas){
        // Builds the dice filter from the fill color: in HSV the saturation is raised by 0.2 and
        // the brightness lowered by 0.07, and the resulting color becomes the filter's multiply
        // color.
        if (filterColor < 0){
            float[] hsv = new float[3];
            Color.colorToHSV(fillColor, hsv);
            hsv[1] += 0.2;
            hsv[2] -= 0.07;
            filterColor = Color.HSVToColor(hsv);
            filterForDices = new LightingColorFilter(filterColor, 0);
        }
        if (path != null){
            paintForFill.setColor(fillColor);

            // SELECTED adds a drop shadow offset downward by a tenth of the hex width and uses the
            // active border color. Every stroke width is a fraction of hexWidth times maxZoom, so
            // it keeps its size relative to the drawn hexes.
            if (mode == SELECTED){
                paintForFill.setColorFilter(selectedFilter);
                paintForFill.setShadowLayer(hexWidth/10 * maxZoom, 0, hexWidth/10 * maxZoom, strokeColor);
                paintForStroke.setColor(strokeActiveColor);
                paintForStroke.setStrokeWidth(hexWidth/15 * maxZoom);
            } else if (mode == NEIGHBOR_SELECTED) {
                paintForFill.setColorFilter(halfSelectedFilter);
                paintForFill.setShadowLayer(0, 0, 0, 0); //after this there may not be any shadow
                paintForStroke.setColor(strokeHalfActiveColor);
                paintForStroke.setStrokeWidth(hexWidth/15 * maxZoom);
            } else {
                paintForFill.setColorFilter(null);
                paintForFill.setShadowLayer(0, 0, 0, 0); //after this there may not be any shadow
                paintForStroke.setColor(strokeColor);
                paintForStroke.setStrokeWidth(hexWidth/18 * maxZoom);
            }

            // The outline stroke is drawn last so it covers the ends of the gray inner lines where
            // they meet the border.
            canvas.drawPath(path, paintForFill);
            canvas.drawPath(innerPath, paintForInnerStroke);
            canvas.drawPath(path, paintForStroke);
        }
    }

    public void setHexagonData(ArrayList<PointF> hexCenters, float hexWidth, float hexHeight){
        this.hexCenters = hexCenters;
        this.hexWidth = hexWidth;
        this.hexHeight = hexHeight;
        // q is the horizontal offset of the top corners, relative to the distance to a corner
        float ratio = hexWidth/hexHeight;
        // q makes all six sides the same length R (heightFracToBeWithoutLines). From the left
        // corner to a top corner, the side spans R*q across and h/2 = R*sqrt(1-q²) down, and the
        // full width is w = R*(1+2q); eliminating R gives this quadratic root. Example: w/h = 2/√3
        // gives 4r²+3 = 25/3 and q = (10/3-1)/(14/3) = 0.5. Then rightCornerY is about 0.866 and R
        // = w/2, so the top corners sit at w/4 and 3w/4.
        double underSquareRoot = 4 * ratio * ratio + 3;
        double unroundedQ = ratio * Math.sqrt(underSquareRoot);
        unroundedQ += (-1);
        unroundedQ /= 2 * (ratio * ratio + 1);
        float q = (float) unroundedQ;
        float rightCornerY = (float) Math.pow(1 - q * q, 0.5);
        float heightFracToBeWithoutLines = hexHeight/2 / rightCornerY;

        // After every hex has added its six edges, boundaryEdges holds only edges met once, and
        // these form the outline.
        ArrayList<HexEdge> boundaryEdges = new ArrayList<>();

        innerEdges = new ArrayList<>();
        for (PointF center : hexCenters){
            //calculate the top left corner coordinates
            float cornerX = center.x - hexWidth/2;
            float cornerY = center.y - hexHeight/2;

            PointF middleLeft = new PointF(cornerX, cornerY+hexHeight/2);
            PointF topLeft = new PointF(cornerX + heightFracToBeWithoutLines * q, cornerY);
            PointF topRight = new PointF(cornerX + heightFracToBeWithoutLines * (1+q), cornerY);
            PointF middleRight = new PointF(cornerX + hexWidth, cornerY + hexHeight/2);
            PointF bottomRight = new PointF(cornerX + heightFracToBeWithoutLines * (1+q), cornerY + hexHeight);
            PointF bottomLeft = new PointF(cornerX + heightFracToBeWithoutLines * q, cornerY + hexHeight);

            HexEdge middleLeftToTopLeft = new HexEdge(middleLeft.x, middleLeft.y, topLeft.x, topLeft.y);
            HexEdge topLeftToTopRight = new HexEdge(topLeft.x, topLeft.y, topRight.x, topRight.y);
            HexEdge topRightToMiddleRight = new HexEdge(topRight.x, topRight.y, middleRight.x, middleRight.y);
            HexEdge middleRightToBottomRight = new HexEdge(middleRight.x, middleRight.y, bottomRight.x, bottomRight.y);
            HexEdge bottomRightToBottomLeft = new HexEdge(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y);
            HexEdge bottomLeftToMiddleLeft = new HexEdge(bottomLeft.x, bottomLeft.y, middleLeft.x, middleLeft.y);


            //adding borders to the terrain; an edge seen twice is shared between hexes and becomes an inner edge
            if (boundaryEdges.contains(middleLeftToTopLeft)){
                boundaryEdges.remove(middleLeftToTopLeft);
                innerEdges.add(middleLeftToTopLeft);
            } else {
                boundaryEdges.add(middleLeftToTopLeft);
            }

            if (boundaryEdges.contains(topLeftToTopRight)){
                boundaryEdges.remove(topLeftToTopRight);
                innerEdges.add(topLeftToTopRight);
            } else {
                boundaryEdges.add(topLeftToTopRight);
            }

            if (boundaryEdges.contains(topRightToMiddleRight)){
                boundaryEdges.remove(topRightToMiddleRight);
                innerEdges.add(topRightToMiddleRight);
            } else {
                boundaryEdges.add(topRightToMiddleRight);
            }

            if (boundaryEdges.contains(middleRightToBottomRight)){
                boundaryEdges.remove(middleRightToBottomRight);
                innerEdges.add(middleRightToBottomRight);
            } else {
                boundaryEdges.add(middleRightToBottomRight);
            }

            if (boundaryEdges.contains(bottomRightToBottomLeft)){
                boundaryEdges.remove(bottomRightToBottomLeft);
                innerEdges.add(bottomRightToBottomLeft);
            } else {
                boundaryEdges.add(bottomRightToBottomLeft);
            }

            if (boundaryEdges.contains(bottomLeftToMiddleLeft)){
                boundaryEdges.remove(bottomLeftToMiddleLeft);
                innerEdges.add(bottomLeftToMiddleLeft);
            } else {
                boundaryEdges.add(bottomLeftToMiddleLeft);
            }
        }
        unscaledPath = new Path();
        // Each pass traces one closed loop of boundary edges as its own subpath, so an outline
        // made of several loops gets several closed subpaths.
        while (boundaryEdges.size() != 0){
            vertices = new ArrayList<>();
            vertices.add(new PointF(boundaryEdges.get(0).x0, boundaryEdges.get(0).y0));
            vertices.add(new PointF(boundaryEdges.get(0).x1, boundaryEdges.get(0).y1));
            unscaledPath.moveTo(boundaryEdges.get(0).x0, boundaryEdges.get(0).y0);
            boundaryEdges.remove(0);
            // Vertices match within 0.1 to absorb float rounding between neighboring hexes. An
            // edge may be joined at either end, and its other end becomes the next vertex.
            while (!(Math.abs(vertices.get(0).x - vertices.get(vertices.size() - 1).x) < 0.1 && Math.abs(vertices.get(0).y - vertices.get(vertices.size()-1).y) < 0.1)){//while the vertices don't form a loop
                if (boundaryEdges.size() == 0) {
                    System.out.println("Ran out of edges for the territory");
                    break;
                }
                PointF currentVertex = vertices.get(vertices.size()-1);
                // Each vertex is added to the path before the next edge is searched, so the final
                // vertex, which equals the start, is never passed to lineTo; close() draws that
                // last side.
                unscaledPath.lineTo(currentVertex.x, currentVertex.y);
                for (int i = 0; i < boundaryEdges.size(); i++){
                    HexEdge candidateEdge = boundaryEdges.get(i);
                    if (Math.abs(currentVertex.x - candidateEdge.x0) < 0.1 && Math.abs(currentVertex.y - candidateEdge.y0) < 0.1){
                        vertices.add(new PointF(candidateEdge.x1, candidateEdge.y1));
                        boundaryEdges.remove(i);
                        // After the removal, i plus the new size is at least the size, so the for
                        // loop ends and the search restarts from the new last vertex.
                        i += boundaryEdges.size(); //just to break out of the inner loop
                    } else if (Math.abs(currentVertex.x - candidateEdge.x1) < 0.1 && Math.abs(currentVertex.y - candidateEdge.y1) < 0.1){
                        vertices.add(new PointF(candidateEdge.x0, candidateEdge.y0));
                        boundaryEdges.remove(i);
                        i += boundaryEdges.size(); //just to break out of the inner loop
                    }
                }
            }
            // Drops the last vertex, which duplicates the first.
            vertices.remove(vertices.size()-1);
            unscaledPath.close();
        }

        //outer stroke is done, now need to do the stroke for inner edges


        unscaledInnerPath = new Path();

        // Each inner edge gets its own moveTo, so no line joins one shared edge to the next.
        for (HexEdge edge : innerEdges){
            unscaledInnerPath.moveTo(edge.x0, edge.y0);
            unscaledInnerPath.lineTo(edge.x1, edge.y1);
        }

        // The unscaled paths are kept so that setMaxZoom can rescale them later without rebuilding
        // the geometry.
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(maxZoom, maxZoom);
        path = new Path();
        innerPath = new Path();


        //Transform the untransformed path
        unscaledPath.transform(scaleMatrix, path);
        unscaledInnerPath.transform(scaleMatrix, innerPath);

        paintForFill = new Paint();
        paintForFill.setAntiAlias(true);
        paintForFill.setDither(true);
        paintForFill.setFilterBitmap(true);
        paintForFill.setStyle(Paint.Style.FILL);
        paintForFill.setStrokeWidth(0f);


        paintForStroke = new Paint();
        paintForStroke.setAntiAlias(true);
        paintForStroke.setDither(true);
        paintForStroke.setFilterBitmap(true);
        paintForStroke.setStyle(Paint.Style.STROKE);
        paintForStroke.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the outline corners with a radius of a tenth of the hex width, scaled by maxZoom
        // like the paths.
        paintForStroke.setPathEffect(new CornerPathEffect(hexWidth/10 * maxZoom));


        paintForInnerStroke = new Paint();
        paintForInnerStroke.setStyle(Paint.Style.STROKE);
        paintForInnerStroke.setAntiAlias(true);
        paintForInnerStroke.setDither(true);
        paintForInnerStroke.setFilterBitmap(true);
        // The inner lines are much thinner than the outline (hexWidth/50 against hexWidth/15 to
        // /18), so shared edges read as faint divisions.
        paintForInnerStroke.setStrokeWidth(hexWidth/50 * maxZoom);
        paintForInnerStroke.setColor(0xff888888);
    }

    public PointF getDiceCenter1() {
        return diceCenter1;
    }

    public void setDiceCenter1(PointF diceCenter1) {
        this.diceCenter1 = diceCenter1;
    }

    public PointF getDiceCenter2() {
        return diceCenter2;
    }

    public void setDiceCenter2(PointF diceCenter2) {
        this.diceCenter2 = diceCenter2;
    }

    public int getTerritoryNumber() {
        return territoryNumber;
    }

    public void setTerritoryNumber(int territoryNumber) {
        this.territoryNumber = territoryNumber;
    }

    public int getOwner() {
        return owner;
    }

    public Territory setOwner(int owner) {
        this.owner = owner;
        // Example: owner 2 with five colors takes terrColors.get(2), while owner -1, owner 5 or a
        // null terrColors gives defaultFillColor. Returns this so calls can be chained.
        if (owner >= 0 && terrColors != null && terrColors.size() > owner){
             this.fillColor = terrColors.get(owner);
        }
        else {
            this.fillColor = defaultFillColor;
        }
        return this;
    }

    public ArrayList<Coordinate> getTerrLand() {
        return terrLand;
    }

    public void setTerrLand(ArrayList<Coordinate> terrLand) {
        this.terrLand = terrLand;
    }

    public ArrayList<Integer> getListOfNeighbors() {
        return listOfNeighbors;
    }

    public void setListOfNeighbors(ArrayList<Integer> listOfNeighbors) {
        this.listOfNeighbors = listOfNeighbors;
    }

    public void setMaxZoom(float maxZoom) {
        // A zero or negative zoom is rejected and changes nothing. Before setHexagonData, path is
        // null, so only maxZoom is stored and setHexagonData applies it later.
        if (maxZoom > 0){
            this.maxZoom = maxZoom;
        }else {
            System.out.println("maxZoom can't be less that zero");
            return;
        }
        if (path != null){
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(this.maxZoom, this.maxZoom);
            // Always rescales from the unscaled paths, so repeated zoom changes do not compound.
            // The outline stroke width is not set here because onDraw sets it on every draw.
            unscaledPath.transform(scaleMatrix, path); //transforms the unscaled path into the scaled one
            unscaledInnerPath.transform(scaleMatrix, innerPath);
            paintForInnerStroke.setStrokeWidth(hexWidth/50 * this.maxZoom);
            paintForStroke.setPathEffect(new CornerPathEffect(hexWidth/10 * this.maxZoom));
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public Territory setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public LightingColorFilter getFilterForDices() {
        return filterForDices;
    }

    public void setFilterForDices(LightingColorFilter filterForDices) {
        this.filterForDices = filterForDices;
    }

    public int getNumberOfDices() {
        return numberOfDices;
    }

    public Territory setNumberOfDices(int numberOfDices) {
        this.numberOfDices = numberOfDices;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<PointF> getHexCenters() {
        return hexCenters;
    }

    public void setHexCenters(ArrayList<PointF> hexCenters) {
        this.hexCenters = hexCenters;
    }

    public Path getOuterPath() {return path;}

    public Path getUnscaledPath() {return unscaledPath;}


    /**
     * Plain holder of a territory's number, owner and dice count, with no geometry or paints.
     */
    public final static class TerritoryData {
        public int terrNumber;
        public int terrOwner;
        public int terrDiceNumber;

        public TerritoryData(int number, int owner, int numberOfDices) {
            terrDiceNumber = numberOfDices;
            terrNumber = number;
            terrOwner = owner;
        }
    }
}
