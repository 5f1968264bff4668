package ivan.batalov.dice_wars.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ivan.batalov.dice_wars.Coordinate;
import ivan.batalov.dice_wars.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Draws a field of flat-topped hexagons over the whole view, with optional button hexagons and an
 * edge shadow on top. Touches are routed to the button found at the first touch.
 */
public class MenuBackgroundView extends View {

    public boolean buttonsSetup;
    /**
     * Hexagons meant to fit fully along each axis. Extra partly visible rows or columns are added
     * around them.
     */
    public int functionalRows;
    public int functionalColumns;

    public int rows;
    private int columns;

    private int minShiftNumberX;
    private int maxShiftNumberX;
    private float minShiftNumberY;
    private float maxShiftNumberY;

    private float cushion;

    float side;
    /**
     * Column step divided by row height for regular flat-topped hexagons: 1.5·side / (√3·side) ≈
     * 0.866.
     */
    private static final float aspectRatio = (float) (Math.sqrt(3) / 2);

    private int viewWidth;
    private int viewHeight;

    // THE VIEW OBJECTS
    HashMap<Coordinate, MenuHexagon> hexagons;
    HashMap<Coordinate, MenuHexagonButton> buttonHexagons;
    HashMap<Coordinate, PointF> hexCenters;

    // TOUCH-RELATED OBJECTS
    // the fields to store the spot that was touched initially
    Coordinate touchedHex;
    MenuHexagonButton touchedButton;
    float startX;
    float startY;

    // the bitmap drawing objects
    Paint paint;

    public MenuBackgroundView(Context context) {
        this(context, null);
    }

    public MenuBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonsSetup = false;
        functionalRows = 4;
        functionalColumns = 5;
        cushion = 10;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // return if it's not initialized yet for some reason
        if (canvas == null || canvas.getWidth() <= 0) {
            return;
        }
        // make some pretty background
        final int bcgFill = getResources().getColor(R.color.background_hex_stroke);
        canvas.drawColor(bcgFill);

        // The grid stays null until onMeasure has seen a nonzero size. Drawing order is field
        // hexagons, then buttons, then the shadow, so buttons cover the field and the shadow
        // covers both.
        if (hexagons != null) {
            // loop through hexagons and draw each of them
            for (Map.Entry<Coordinate, MenuHexagon> pair : hexagons.entrySet()) {
                if (pair.getValue().getVisibility() == VISIBLE) {
                    pair.getValue().onDraw(canvas);
                }
            }
            if (buttonHexagons != null) {
                // loop through hexagon buttons and draw each of them
                for (Map.Entry<Coordinate, MenuHexagonButton> pair : buttonHexagons.entrySet()) {
                    // check if the button is not set invisible
                    if (pair.getValue().getVisibility() == VISIBLE) {
                        pair.getValue().onDraw(canvas);
                    }
                }
            }

            // add the shadow around edges
            if (paint == null) {
                paint = new Paint();
                RadialGradient shader = new RadialGradient(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        canvas.getWidth() / 2,
                        Color.TRANSPARENT,
                        0xAA111111,
                        Shader.TileMode.CLAMP
                );
                paint.setShader(shader);
            }
            canvas.drawPaint(paint);
        }
    }

    private void initializeHexagons(int width, int height) {

        // initialize the hexagon width, height and row and column number
        float columnStep;
        float boxHeight;
        float offsetX;
        float offsetY;

        // calculate best geometric dependency for the hex field
        if ((functionalColumns + ((float) (1.0 / 3))) * aspectRatio / functionalRows >
                (float) width / height) {
            // fit by width
            // set columns number as specified plus two side rows that are half-visible
            columns = functionalColumns + 2;
            // Example 1080×1920: step = 1080 / 5.333 ≈ 202.5 and boxHeight ≈ 233.8. rows grows 4,
            // 6, 8, 10 until 9 · 233.8 ≥ 1920, and columns is 7.
            columnStep = width / (functionalColumns + ((float) (1.0 / 3)));
            boxHeight = columnStep / aspectRatio;
            // add additional rows for vertical overflow
            rows = functionalRows;
            while ((rows - 1) * boxHeight < height) {
                // Growing by two keeps the overflow equal above and below.
                rows += 2;
            }
            // Negative when the field is wider than the view, e.g. (1080 − 6 · 202.5) / 2 = −67.5,
            // so the outer columns are partly off screen.
            offsetX = (width - (columns - 1) * columnStep) / 2f;
            offsetY = (height - (rows - 1) * boxHeight) / 2f;

        } else {
            // fit by height
            // set rows number as specified plus two side rows that are half-visible
            rows = functionalRows + 2;
            // Exactly functionalRows rows fill the height. columns then grows by two until the
            // columns cover the width.
            boxHeight = (float) height / functionalRows;
            columnStep = aspectRatio * boxHeight;
            // add additional columns for horizontal overflow
            columns = functionalColumns;
            while (columns * columnStep < width) {
                columns += 2;
            }
            offsetX = (width - (columns - 1) * columnStep) / 2f;
            offsetY = (height - (rows - 1) * boxHeight) / 2f;
        }

        this.minShiftNumberX = 0;
        this.maxShiftNumberX = columns - 1;
        // Gives the first hexagon of the rightmost column shiftedY 0 below. With 7 columns this is
        // 3.0, and column 6 starts at 3 − 6 · 0.5 = 0.
        this.minShiftNumberY = (columns - 2 + (columns % 2)) * 0.5f;
        this.maxShiftNumberY = minShiftNumberY + rows - 1f;

        // calculate ratio
        double ratio = columnStep / boxHeight;
        // cosine of the slant of the side edges
        float cosAlpha = (float) (4 * Math.pow(ratio, 2.) - 1);
        // ratio always equals aspectRatio here, so cosAlpha = (3 − 1) / (3 + 1) = 0.5, side =
        // boxHeight / √3 and hexWidth = 2 · side. For example, boxHeight 233.8 gives side ≈ 135
        // and width ≈ 270.
        cosAlpha = cosAlpha / (float) (4 * Math.pow(ratio, 2.) + 1);
        // calculate the right hex side
        side = boxHeight / (2 * (float) Math.sqrt(1 - cosAlpha * cosAlpha));
        // calculate the hex width
        float hexWidth = side * (2 * cosAlpha + 1);

        // initialize the arrays of hexagon properties and values
        hexCenters = new HashMap<Coordinate, PointF>();
        hexagons = new HashMap<Coordinate, MenuHexagon>();

        // initialize hexagons inside the loop
        for (float coordX = minShiftNumberX; coordX <= maxShiftNumberX; coordX++) {
            // offset the starting point for each line
            for (float coordY = minShiftNumberY + (0.5f * (coordX % 2));
                 coordY <= maxShiftNumberY; coordY++) {

                // convert the shifted grid position to a hex coordinate
                int shiftedY = Math.round(coordY - (coordX * 0.5f));
                // Odd columns start half a row lower, which staggers the layout. For odd columns
                // both coordY and coordX · 0.5 end in .5, so shiftedY is an exact integer and the
                // rounding never changes it.
                Coordinate c = new Coordinate(shiftedY, (int) coordX);

                // create a hexagon and set up properties
                MenuHexagon newHex = new MenuHexagon(getContext(), (int) (hexWidth * 0.9), (int) (boxHeight * 0.9));
                newHex.setCenter(
                        (coordX - minShiftNumberX) * columnStep + offsetX,
                        (coordY - minShiftNumberY) * boxHeight + offsetY
                );
                // set up the hexagon design
                newHex.setFillColor(getContext().getResources().getColor(R.color.background_hex_fill));
                newHex.setStrokeColor(getContext().getResources().getColor(R.color.background_hex_stroke));
                newHex.setCurvatureRadius(hexWidth / 15);
                newHex.setStrokeThickness(hexWidth / 30);

                // populate the hexagon and center coordinate arrays
                this.hexagons.put(c, newHex);
                this.hexCenters.put(c, new PointF(newHex.getCenterX(), newHex.getCenterY()));
            }
        }
    }

    /**
     * Wraps the field hexagon at c in a button and replaces any existing button there. Returns
     * null before the first measure.
     */
    public MenuHexagonButton createButton(Coordinate c) {
        // create a button hexagon from a field hexagon
        if (hexagons != null) {
            MenuHexagon baseHex = hexagons.get(c);
            MenuHexagonButton newButtonHex = new MenuHexagonButton(baseHex);
            if (buttonHexagons == null) {
                buttonHexagons = new HashMap<Coordinate, MenuHexagonButton>();
            }
            buttonHexagons.put(c, newButtonHex);
            return newButtonHex;
        } else {
            return null;
        }
    }

    /**
     * The cases have no break. ACTION_DOWN picks the target and continues into the forwarding
     * code, so every event of a gesture goes to the button found on ACTION_DOWN. Events reach
     * super only when no button was hit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motion) {
        // react to touches if buttons set up
        if (buttonHexagons != null) {
            switch (motion.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // get the coordinates of the first touch
                    startX = motion.getX();
                    startY = motion.getY();
                    // determine the hexagon touched
                    touchedHex = getTouchedHex(startX, startY);
                    // touchedHex may be null, and HashMap.get(null) then returns null.
                    touchedButton = buttonHexagons.get(touchedHex);
                    // A hidden button (Resume game without a saved game) takes no taps.
                    if (touchedButton != null && touchedButton.getVisibility() != VISIBLE) {
                        touchedButton = null;
                    }
                    // pass the touch to the button if there is one
                case MotionEvent.ACTION_UP:
                    // handle the touch

                    if (touchedButton != null) {
                        // send the motion event to the touched button
                        touchedButton.onTouchEvent(motion);
                        invalidate();
                        // indicate the consumption of the event
                        return true;
                    } else {
                        // forget the touch if no button was hit
                        touchedButton = null;
                        touchedHex = null;
                    }
                default:
                    // handle other actions that aren't implemented
                    if (touchedButton != null) {
                        // send the motion event to the touched button
                        touchedButton.onTouchEvent(motion);
                        invalidate();
                        // indicate the consumption of the event
                        return true;
                    }
            }
        }

        return super.dispatchTouchEvent(motion);
    }

    /**
     * Returns the first button whose center is closer than side, without checking the rest.
     * Otherwise returns the nearest button, or null if it is farther than side or there are no
     * buttons. -1 marks no candidate yet.
     */
    private Coordinate getTouchedHex(float x, float y) {
        // choose the hexagon with the nearest center to the one of an external pair

        Coordinate touchedHex = null;
        float touchedHexDistance = -1;

        // loop through the hexagon buttons until one closer than the hexagon side is found
        Iterator<Map.Entry<Coordinate, MenuHexagonButton>> iterator = buttonHexagons.entrySet().iterator();
        while (iterator.hasNext() && !(touchedHexDistance > 0 && touchedHexDistance < side)) {
            Map.Entry<Coordinate, MenuHexagonButton> pair = iterator.next();
            float dist = getDistance(
                    x, y,
                    pair.getValue().getCenterX(), pair.getValue().getCenterY()
            );

            // if less than previous distance, set touchedHex
            if (touchedHexDistance > 0) {
                if (dist < touchedHexDistance) {
                    touchedHex = pair.getKey();
                    touchedHexDistance = dist;
                }
            } else {
                touchedHex = pair.getKey();
                touchedHexDistance = dist;
            }
        }

        // if the nearest one exceeds side hexagon size, return null
        if (touchedHexDistance > side || touchedHexDistance < 0) {
            return null;
        }
        return touchedHex;
    }

    public static float getDistance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Only EXACTLY specs update the stored size; other modes keep the last one. The grid is
     * rebuilt only on a size change or when it is missing, and buttonHexagons and the shadow paint
     * are not rebuilt with it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);

        boolean recalculate = false;

        // check the width and height measure specs
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            if (viewHeight != newHeight) {
                viewHeight = newHeight;
                recalculate = true;
            }
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            if (viewWidth != newWidth) {
                viewWidth = newWidth;
                recalculate = true;
            }
        }

        // reinitialize the grid if it needs to be recalculated due to size change
        if (viewWidth > 0 && viewHeight > 0 && (hexagons == null || recalculate)) {
            initializeHexagons(viewWidth, viewHeight);
        }

        // Required, because it records the measured dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public HashMap<Coordinate, MenuHexagon> getHexagons() {
        return hexagons;
    }

    public void setHexagons(HashMap<Coordinate, MenuHexagon> hexagons) {
        this.hexagons = hexagons;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public HashMap<Coordinate, PointF> getHexCenters() {
        return hexCenters;
    }

    public void setHexCenters(HashMap<Coordinate, PointF> hexCenters) {
        this.hexCenters = hexCenters;
    }

    public HashMap<Coordinate, MenuHexagonButton> getButtonHexagons() {
        return buttonHexagons;
    }

    public void setButtonHexagons(HashMap<Coordinate, MenuHexagonButton> buttonHexagons) {
        this.buttonHexagons = buttonHexagons;
    }

    public int getMinShiftNumberX() {
        return minShiftNumberX;
    }

    public void setMinShiftNumberX(int minShiftNumberX) {
        this.minShiftNumberX = minShiftNumberX;
    }

    public int getMaxShiftNumberX() {
        return maxShiftNumberX;
    }

    public void setMaxShiftNumberX(int maxShiftNumberX) {
        this.maxShiftNumberX = maxShiftNumberX;
    }

    public float getMinShiftNumberY() {
        return minShiftNumberY;
    }

    public void setMinShiftNumberY(float minShiftNumberY) {
        this.minShiftNumberY = minShiftNumberY;
    }

    public float getMaxShiftNumberY() {
        return maxShiftNumberY;
    }

    public void setMaxShiftNumberY(float maxShiftNumberY) {
        this.maxShiftNumberY = maxShiftNumberY;
    }

}
