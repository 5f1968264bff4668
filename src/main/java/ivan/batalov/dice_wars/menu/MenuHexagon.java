/*
 * Draws one hexagon with horizontal top and bottom edges, sized to a given width and height and
 * centered on a settable point, as a filled shape with an outline over it. The constructor derives
 * the edge angle and side length from the width-to-height ratio. onDraw turns these into two
 * cached vertex paths the first time it runs after construction or after setCenter, then paints
 * fill and stroke with separate Paint objects. Colors, stroke width and corner rounding change
 * only the paints, so they apply on the next draw without rebuilding the paths.
 */
package ivan.batalov.dice_wars.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import ivan.batalov.dice_wars.R;

public class MenuHexagon extends View {
    private int strokeColor = Color.BLACK;
    float[] hsv = new float[3];
    /**
     * Center in canvas coordinates; the vertices are placed around it, not around the view's own
     * bounds.
     */
    private float centerX = 0, centerY = 0;
    /**
     * Cached outlines; null means onDraw must rebuild them from the current center and size.
     */
    Path pathForFill = null, pathForStroke = null;
    protected float strokeThickness;
    protected float side;
    protected float hexWidth, hexHeight;
    private int fillColor = 0xff888888;
    /**
     * Cosine and sine of the angle between a slanted edge and the horizontal, fixed by the
     * constructor.
     */
    private float cosAlpha, sinAlpha;
    private float shiftX, shiftY;
    private float curvatureRadius;
    Paint paintForFill, paintForStroke;

    public MenuHexagon(Context context, float hexWidth, float hexHeight) {
        super(context);
        strokeColor = getResources().getColor(R.color.background_2);
        paintForFill = new Paint();
        paintForFill.setAntiAlias(true);
        paintForFill.setDither(true);
        paintForFill.setFilterBitmap(true);
        paintForFill.setStyle(Paint.Style.FILL);
        // One tenth of the width sets both the default corner rounding and the outline thickness,
        // e.g. width 200 gives radius 20 and a 20-pixel stroke.
        final float k = 10;
        paintForFill.setPathEffect(new CornerPathEffect(hexWidth / k));
        paintForStroke = new Paint();
        paintForStroke.setAntiAlias(true);
        paintForStroke.setDither(true);
        paintForStroke.setFilterBitmap(true);
        paintForStroke.setStyle(Paint.Style.STROKE);
        paintForStroke.setPathEffect(new CornerPathEffect(hexWidth / k));
        strokeThickness = hexWidth / k;
        paintForStroke.setStrokeWidth(strokeThickness);
        this.hexWidth = hexWidth;
        this.hexHeight = hexHeight;
        float ratio = hexWidth / hexHeight;
        // Solves width = side·(1 + 2cos) and height = 2·side·sin for the angle; for a regular
        // shape width/height = 2/√3 gives cos = 0.5, i.e. 60 degrees.
        cosAlpha = (float) ((-1 + ratio * Math.sqrt(3 + 4 * ratio * ratio)) / (2 * (1 + ratio * ratio)));
        sinAlpha = (float) Math.pow(1 - cosAlpha * cosAlpha, 0.5);
        // Two slanted edges span the height, so side = (height/2)/sin; e.g. height 173.2 at 60
        // degrees gives side 100.
        side = hexHeight / 2 / sinAlpha;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (hexWidth > 0) {
            // A missing path of either kind triggers a rebuild of both, so clearing one is enough
            // to invalidate them.
            if (pathForFill == null || pathForStroke == null) {
                pathForFill = new Path();
                pathForStroke = new Path();
                // The shift is the bounding box's top-left corner, so the hexagon's middle lands
                // on the stored center.
                shiftY = centerY - hexHeight / 2;
                shiftX = centerX - hexWidth / 2;
                // Vertices go clockwise from the left point: top edge from side·cos to
                // side·(1+cos), right point at full width, then the bottom edge back.
                pathForFill.moveTo(shiftX + 0, hexHeight / 2 + shiftY);
                pathForFill.lineTo(side * cosAlpha + shiftX, 0 + shiftY);
                pathForFill.lineTo(side * (1 + cosAlpha) + shiftX, 0 + shiftY);
                pathForFill.lineTo(hexWidth + shiftX, hexHeight / 2 + shiftY);
                pathForFill.lineTo(side * (1 + cosAlpha) + shiftX, hexHeight + shiftY);
                pathForFill.lineTo(side * cosAlpha + shiftX, hexHeight + shiftY);
                pathForFill.close();
                pathForStroke.moveTo(shiftX + 0, hexHeight / 2 + shiftY);
                pathForStroke.lineTo(side * cosAlpha + shiftX, 0 + shiftY);
                pathForStroke.lineTo(side * (1 + cosAlpha) + shiftX, 0 + shiftY);
                pathForStroke.lineTo(hexWidth + shiftX, hexHeight / 2 + shiftY);
                pathForStroke.lineTo(side * (1 + cosAlpha) + shiftX, hexHeight + shiftY);
                pathForStroke.lineTo(side * cosAlpha + shiftX, hexHeight + shiftY);
                pathForStroke.lineTo(shiftX + 0, hexHeight / 2 + shiftY);
                pathForStroke.close();
            }
            canvas.drawPath(pathForFill, paintForFill);
            canvas.drawPath(pathForStroke, paintForStroke);
        } else System.out.println("hexWidth = 0"); //debug
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        // Clearing only this path is enough because onDraw rebuilds both when either is null.
        pathForFill = null; // to re-calculate coordinates of points
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        paintForFill.setColor(fillColor);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        paintForStroke.setColor(strokeColor);
    }

    public void setCurvatureRadius(float r) {
        curvatureRadius = r;
        // Replaces the width/10 rounding set in the constructor on both paints; a radius of 0
        // gives sharp corners.
        paintForStroke.setPathEffect(new CornerPathEffect(r));
        paintForFill.setPathEffect(new CornerPathEffect(r));
    }

    public float getCurvatureRadius() {
        return curvatureRadius;
    }

    public float getStrokeThickness() {
        return strokeThickness;
    }

    public void setStrokeThickness(float strokeThickness) {
        this.strokeThickness = strokeThickness;
        paintForStroke.setStrokeWidth(strokeThickness);
    }

    public float getHexWidth() {
        return hexWidth;
    }

    /**
     * Stores the width only; side, the angle and the cached paths keep the values computed from
     * the constructor's size.
     */
    public void setHexWidth(float hexWidth) {
        this.hexWidth = hexWidth;
    }

    public float getHexHeight() {
        return hexHeight;
    }

    public void setHexHeight(float hexHeight) {
        this.hexHeight = hexHeight;
    }

    public float getSide() {
        return side;
    }

    public void setSide(float side) {
        this.side = side;
    }

    /**
     * Unlike setCenter, leaves the cached paths as they are, so drawing follows this value only
     * once they are rebuilt.
     */
    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }
}
