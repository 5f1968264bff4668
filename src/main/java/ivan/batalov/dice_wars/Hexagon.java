/*
 * Builds and paints one hexagonal cell of the game board on an Android Canvas. The constructor
 * turns a bounding width and height into a side length and edge angle. setCenter and setMaxZoom
 * place and scale the cell and clear its cached Paths, and onDraw lazily rebuilds those Paths,
 * then fills the shape and strokes its edges in colours chosen by the selection mode. A per-edge
 * borders array splits the six edges between a thick outer stroke and a thin gray inner stroke.
 * Territory, dice count and hex type are only stored for callers, and the dice filter is
 * recomputed by onDraw but not used in its drawing.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Class Hexagon answer for drawing one cell object on the game field
 */

public class Hexagon {
   /**
    * Selection modes read by onDraw: SELECTED and NEIGHBOR_SELECTED swap the fill filter and outer
    * stroke colour, and any other value, OFF included, gets the plain look.
    */
   public static int OFF = 0;
   public static int NEIGHBOR_SELECTED = 1;
   public static int SELECTED = 2;
   /**
    * LightingColorFilter multiplies each RGB channel by the multiply colour and adds the add
    * colour; with both zero, the filtered fill's RGB channels come out as zero while SELECTED.
    */
   static private LightingColorFilter lighter = new LightingColorFilter(0, 0);
   /**
    * Multiplies each RGB channel by 0xDD/0xFF, about 0.87, so a NEIGHBOR_SELECTED fill comes out
    * slightly dimmer than its fillColor.
    */
   static private LightingColorFilter halfLighter = new LightingColorFilter(0xDDDDDDDD, 0);
   /**
    * Values for hexType; the constructor sets DONT_SHOW_DICES, and after that only the getter and
    * setter touch the field.
    */
   static private int DONT_SHOW_DICES = 0;
   public static int SHOW_DICES_FIRST = 2;
   public static int SHOW_DICES_SECOND = 1;
   private LightingColorFilter filterForDices;
   float heightZoom;
   private float width;
   private float height;
   private float cosAlpha;
   private float sinAlpha;
   private float side;
   private boolean[] borders;
   Path pathForFill = null;
   Path pathForStroke = null;
   Path pathForInnerStroke = null;
   private float shiftX;
   private float shiftY;
   private float centerX = 0;
   private float centerY = 0;
   private float maxZoom = 1;
   /**
    * Zoomed copies of the offset and sizes, written on each path rebuild in onDraw and zero until
    * the first one.
    */
   float shiftXZoom;
   float shiftYZoom;
   float sideZoom;
   float widthZoom;
   private int strokeColor = Color.BLACK;
   private int strokeActiveColor = Color.GREEN;
   private int strokeHalfActiveColor = Color.GREEN;
   /**
    * Starts at -1 so the first onDraw computes the dice filter; see onDraw for why the check keeps
    * passing.
    */
   private int filterColor = -1;
   private int hexType = 0;
   private int numberOfDices = 0;
   private int territoryNumber;
   /**
    * Scratch array reused by onDraw for the HSV form of fillColor, so no array is allocated per
    * draw.
    */
   float[] hsv = new float[3];
   Paint paintForFill;
   Paint paintForStroke;
   Paint paintForInnerStroke;
   private int mode = OFF;
   private int fillColor = Color.GRAY;

   public Hexagon(Context context, float width, float height) {
      strokeColor = context.getResources().getColor(R.color.background_2);
      // set Paint for filling with color and textures
      paintForFill = new Paint();
      paintForFill.setAntiAlias(true);
      paintForFill.setDither(true);
      paintForFill.setFilterBitmap(true);
      paintForFill.setStyle(Paint.Style.FILL);
      // set fill Paint for stroke lines of area
      paintForStroke = new Paint();
      paintForStroke.setAntiAlias(true);
      paintForStroke.setDither(true);
      paintForStroke.setFilterBitmap(true);
      paintForStroke.setStyle(Paint.Style.STROKE);
      // Rounds the joints of the outer border stroke with a radius of a tenth of the width.
      paintForStroke.setPathEffect(new CornerPathEffect(width / 10 * maxZoom));
      // set Paint for stroke
      paintForInnerStroke = new Paint();
      paintForInnerStroke.setStyle(Paint.Style.STROKE);
      paintForInnerStroke.setAntiAlias(true);
      paintForInnerStroke.setDither(true);
      paintForInnerStroke.setFilterBitmap(true);
      paintForInnerStroke.setStrokeWidth(width / 50 * maxZoom);
      paintForInnerStroke.setColor(Color.GRAY);
      // calculate cos(alpha) where alpha is angle between long side and horizontal axis
      this.width = width;
      this.height = height;
      float k = width / height;
      // Solves side*(1+2cos) = width and 2*side*sin = height for the edge angle, with k the width
      // to height ratio; for width 2 and height √3, k is about 1.155, the quadratic root gives cos
      // 0.5, alpha is 60 degrees and the hexagon is regular.
      this.cosAlpha = (float) ((k * Math.sqrt(3 + 4 * k * k) - 1) / (2 * (k * k + 1)));
      this.sinAlpha = (float) Math.pow(1 - this.cosAlpha * this.cosAlpha, 0.5);
      // Continuing that example, sin is about 0.866 and side is (√3/2)/0.866 = 1, so the top and
      // bottom edges are one unit and each slanted edge spans 0.5 horizontally.
      this.side = height / 2 / this.sinAlpha;
      // Edge flags in drawing order: 0 left corner to top-left, 1 top edge, 2 top-right to right
      // corner, 3 right corner to bottom-right, 4 bottom edge, 5 bottom-left to left corner; true
      // draws the edge with the outer stroke, false with the thin inner one.
      this.borders = new boolean[]{true, true, true, true, true, true};
      hexType = DONT_SHOW_DICES;
   }

   /**
    * Territory stays 0 when the three-argument constructor is used on its own.
    */
   public Hexagon(Context context, float width, float height, int territory) {
      this(context, width, height);
      this.territoryNumber = territory;
   }

   public Hexagon(Context context, float width, float height, int territory, float zoom) {
      this(context, width, height, territory);
      // This is set after the chained constructors have run, so the corner radius and inner stroke
      // width there still use zoom 1 until setMaxZoom is called.
      maxZoom = zoom;
   }

   /**
    * Each call may recompute the dice filter and rebuild the paths, then applies mode-dependent
    * paints and draws fill, inner stroke and outer stroke in that order, so the outer border lies
    * on top.
    */
   public void onDraw(Canvas canvas) {
      // draw hexagon with paint color from fillColor
      if (filterColor < 0) {
         Color.colorToHSV(fillColor, hsv);
         // Raises saturation by 0.2 and lowers value by 0.07; a mid gray 0xFF808080 has saturation
         // 0 and value about 0.502, which become 0.2 and about 0.432.
         hsv[1] += 0.2;
         hsv[2] -= 0.07;
         filterColor = Color.HSVToColor(hsv);
         filterForDices = new LightingColorFilter(filterColor, 0);
      }
      // With zero or negative width, path building and drawing are skipped, though the dice filter
      // above is still computed.
      if (this.width > 0) {
         // Paths are rebuilt only when one of them is null. Both setCenter and setMaxZoom clear
         // at least one, so a moved or rescaled cell gets fresh geometry on its next draw.
         if (pathForFill == null || pathForStroke == null || pathForInnerStroke == null) {
            pathForFill = new Path();
            pathForStroke = new Path();
            // Top-left corner of the bounding box in unzoomed coordinates, from which all six
            // vertices are laid out.
            shiftY = centerY - height / 2;
            shiftX = centerX - width / 2;
            // Zoom scales about the canvas origin, not the cell center: center (100, 50), width
            // 40, height 30 and zoom 2 give shiftXZoom 160, shiftYZoom 70 and widthZoom 80, so the
            // cell spans x 160 to 240 and its center lands at (200, 100).
            shiftXZoom = shiftX * maxZoom;
            shiftYZoom = shiftY * maxZoom;
            sideZoom = side * maxZoom;
            widthZoom = width * maxZoom;
            heightZoom = height * maxZoom;
            // Vertices run clockwise on screen from the left corner: left, top-left, top-right,
            // right, bottom-right, bottom-left; the fill path uses all six regardless of borders.
            pathForFill.moveTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            pathForFill.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + 0);
            pathForFill.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + 0);
            pathForFill.lineTo(shiftXZoom + widthZoom, shiftYZoom + heightZoom / 2);
            pathForFill.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + heightZoom);
            pathForFill.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + heightZoom);
            pathForFill.close();
            // For each edge, lineTo draws it and moveTo jumps to the next vertex without a line,
            // so this path holds only the edges flagged true.
            pathForStroke.moveTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            if (borders[0]) {
               pathForStroke.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + 0);
            } else {
               pathForStroke.moveTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + 0);
            }
            if (borders[1]) {
               pathForStroke.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + 0);
            } else {
               pathForStroke.moveTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + 0);
            }
            if (borders[2]) {
               pathForStroke.lineTo(shiftXZoom + widthZoom, shiftYZoom + heightZoom / 2);
            } else {
               pathForStroke.moveTo(shiftXZoom + widthZoom, shiftYZoom + heightZoom / 2);
            }
            if (borders[3]) {
               pathForStroke.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + heightZoom);
            } else {
               pathForStroke.moveTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + heightZoom);
            }
            if (borders[4]) {
               pathForStroke.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + heightZoom);
            } else {
               pathForStroke.moveTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + heightZoom);
            }
            if (borders[5]) {
               pathForStroke.lineTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            } else {
               pathForStroke.moveTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            }
            pathForStroke.close();
            // The inner path is the complement of the outer one, drawing exactly the edges flagged
            // false, so each edge is stroked by one of the two paints.
            pathForInnerStroke = new Path();
            pathForInnerStroke.moveTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            if (!borders[0]) {
               pathForInnerStroke.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + 0);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + 0);
            }
            if (!borders[1]) {
               pathForInnerStroke.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + 0);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + 0);
            }
            if (!borders[2]) {
               pathForInnerStroke.lineTo(shiftXZoom + widthZoom, shiftYZoom + heightZoom / 2);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + widthZoom, shiftYZoom + heightZoom / 2);
            }
            if (!borders[3]) {
               pathForInnerStroke.lineTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + heightZoom);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + sideZoom * (cosAlpha + 1), shiftYZoom + heightZoom);
            }
            if (!borders[4]) {
               pathForInnerStroke.lineTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + heightZoom);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + sideZoom * cosAlpha, shiftYZoom + heightZoom);
            }
            if (!borders[5]) {
               pathForInnerStroke.lineTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            } else {
               pathForInnerStroke.moveTo(shiftXZoom + 0, shiftYZoom + heightZoom / 2);
            }

         }
         // set hex color
         paintForFill.setColor(fillColor);
         // The outer stroke width is width/30 scaled by maxZoom in every mode; only the fill
         // filter and stroke colour differ, and the filter is set or cleared on each draw because
         // the Paint is reused.
         if (mode == SELECTED) {
            paintForFill.setColorFilter(lighter);
            paintForStroke.setColor(strokeActiveColor);
            paintForStroke.setStrokeWidth(width / 30 * maxZoom);
         } else if (mode == NEIGHBOR_SELECTED) {
            paintForFill.setColorFilter(halfLighter);
            paintForStroke.setColor(strokeHalfActiveColor);
            paintForStroke.setStrokeWidth(width / 30 * maxZoom);
         } else {
            paintForFill.setColorFilter(null);
            paintForStroke.setColor(strokeColor);
            paintForStroke.setStrokeWidth(width / 30 * maxZoom);
         }
         canvas.drawPath(pathForFill, paintForFill);
         canvas.drawPath(pathForInnerStroke, paintForInnerStroke);
         canvas.drawPath(pathForStroke, paintForStroke);
      }
   }

   /**
    * Coordinates are in unzoomed units; onDraw multiplies them by maxZoom when it next rebuilds
    * the paths.
    */
   public void setCenter(float posX, float posY) {
      this.centerX = posX;
      this.centerY = posY;
      pathForFill = null;
   }

   // some setters and getters
   public float getCenterX() {
      return centerX;
   }

   public float getCenterY() {
      return centerY;
   }

   public void setFillColor(int color) {
      // Needs no path rebuild; the next onDraw uses the new colour and recomputes the dice filter
      // from it.
      fillColor = color;
   }

   public int getFillColor() {
      return fillColor;
   }

   /**
    * Returns the live array, so writes through it affect later rebuilds but, as with setBorders,
    * not paths already cached.
    */
   public boolean[] getBorders() {
      return borders;
   }

   /**
    * The array is kept by reference, and the paths are not cleared here. Border changes show only
    * after setCenter or setMaxZoom forces a rebuild.
    */
   public void setBorders(boolean[] borders) {
      this.borders = borders;
   }

   public int getTerritory() {
      return territoryNumber;
   }

   public void setTerritory(int territory) {
      this.territoryNumber = territory;
   }

   public int getMode() {
      return mode;
   }

   /**
    * Takes effect on the next onDraw without a path rebuild, since mode only picks paints.
    */
   public void setMode(int mode) {
      this.mode = mode;
   }

   public int getNumberOfDices() {
      return numberOfDices;
   }

   public void setNumberOfDices(int numberOfDices) {
      this.numberOfDices = numberOfDices;
   }

   public int getHexType() {
      return hexType;
   }

   public void setHexType(int hexType) {
      this.hexType = hexType;
   }

   /**
    * Null until the first onDraw fills it in from fillColor.
    */
   public LightingColorFilter getFilterForDices() {
      return filterForDices;
   }


   public void setFilterForDices(LightingColorFilter filterForDices) {
      this.filterForDices = filterForDices;
   }

   public float getMaxZoom() {
      return maxZoom;
   }

   /**
    * Clears all three cached paths so the next onDraw rebuilds them at the new scale; the corner
    * radius and inner stroke width are rescaled here, while the outer stroke width is derived from
    * maxZoom on each draw.
    */
   public void setMaxZoom(float zoom) {
      maxZoom = zoom;
      pathForFill = null;
      pathForInnerStroke = null;
      pathForStroke = null;
      paintForStroke.setPathEffect(new CornerPathEffect(width / 10 * maxZoom));
      paintForInnerStroke.setStrokeWidth(width / 50 * maxZoom);
   }

   public int getStrokeColor() {
      return strokeColor;
   }

   /**
    * Used only when mode is neither SELECTED nor NEIGHBOR_SELECTED, and replaces the colour read
    * from resources in the constructor.
    */
   public void setStrokeColor(int strokeColor) {
      this.strokeColor = strokeColor;
   }

   /**
    * A later setMaxZoom call replaces this radius.
    */
   public void setCurvatureRadius(float radius) {
      paintForStroke.setPathEffect(new CornerPathEffect(radius));
   }

}
