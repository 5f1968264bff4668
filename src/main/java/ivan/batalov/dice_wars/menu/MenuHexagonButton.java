/*
 * Turns the hexagon into a pressable menu button that can show a picture, text, or both, centered
 * inside it. A touch-down close enough to the center arms a click and darkens the fill, a move
 * past the side length cancels it, and a release still in range fires performClick. setFillColor
 * derives the pressed color, the picture tint and, unless a text color was set explicitly, the
 * text color from one base color. setText and setPicture size their content against the side
 * length at call time, so the hexagon's size must be final before they are called.
 */
package ivan.batalov.dice_wars.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

public class MenuHexagonButton extends MenuHexagon {
    private Bitmap picture;
    private TextPaint textPaint = new TextPaint();
    private String text;
    private float cushion = 3; // spacing between text/picture and hex borders
    /**
     * True until setTextColor is called; while true, each setFillColor recomputes the text color.
     */
    private boolean defaultTextColor = true;
    private int pressedFillColor;
    private Paint picturePaint;
    private int unpressedFillColor;
    private int textColor;
    /**
     * Built by setText and reused by onDraw, which reads it only when text is non-null.
     */
    StaticLayout textLayout;
    /**
     * Set by an in-range touch-down, cleared when a move leaves the range; a release fires a click
     * only while it is set.
     */
    boolean clickArmed;

    /**
     * Copies fill, center, stroke color, thickness and rounding but not text or picture; if the
     * source's radius was never set it is 0, which replaces the default width/10 rounding with
     * sharp corners.
     */
    public MenuHexagonButton(MenuHexagon menuHexagon) {
        super(menuHexagon.getContext(), menuHexagon.getHexWidth(), menuHexagon.getHexHeight());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        clickArmed = false;
        setFillColor(menuHexagon.getFillColor());
        setCenter(menuHexagon.getCenterX(), menuHexagon.getCenterY());
        setStrokeColor(menuHexagon.getStrokeColor());
        setStrokeThickness(menuHexagon.getStrokeThickness());
        setCurvatureRadius(menuHexagon.getCurvatureRadius());
    }

    public MenuHexagonButton(Context context, float hexWidth, float hexHeight) {
        super(context, hexWidth, hexHeight);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        clickArmed = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Each hit test compares the value MenuBackgroundView.getDistance returns for the touch
        // point and the stored center against side.
        float distance = MenuBackgroundView.getDistance(motionEvent.getX(), motionEvent.getY(), getCenterX(), getCenterY());
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A result of exactly 0 falls into the else branch and does not arm.
                if (distance > 0 && distance < side) {
                    clickArmed = true;
                    paintForFill.setColor(pressedFillColor);
                } else {
                    clickArmed = false;
                    paintForFill.setColor(unpressedFillColor);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (distance > side && clickArmed) {
                    paintForFill.setColor(unpressedFillColor);
                    clickArmed = false;
                }
                break;
            // The normal fill is restored on every release; clickArmed is not cleared here, but
            // the next touch-down resets it.
            case MotionEvent.ACTION_UP:
                paintForFill.setColor(unpressedFillColor);
                if (distance > 0 && distance < side && clickArmed) performClick();
                break;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (picture != null && !picture.isRecycled())
            canvas.drawBitmap(picture, getCenterX() - picture.getWidth() / 2, getCenterY() - picture.getHeight() / 2, picturePaint);
        if (text != null) {
            canvas.save();
            // Moves the origin to the center's x and half the layout height above its y, so the
            // block of lines is centered vertically.
            canvas.translate(getCenterX(), getCenterY() - textLayout.getHeight() / 2);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setFillColor(int fillColor) {
        super.setFillColor(fillColor);
        unpressedFillColor = fillColor;
        paintForFill.setColor(unpressedFillColor);
        // The pressed color keeps hue and saturation and lowers the value by 0.2, clamped at 0;
        // e.g. 0.8 becomes 0.6 and 0.1 becomes 0.
        float[] hsv = new float[3];
        Color.colorToHSV(fillColor, hsv);
        hsv[2] = Math.max(0, hsv[2] - 0.2f);
        pressedFillColor = Color.HSVToColor(hsv);
        // The tint follows the fill only once setPicture has created picturePaint; the filter
        // multiplies the picture's channels by the fill with saturation cut to 60 percent and adds
        // nothing.
        if (picturePaint != null) {
            float[] picHSV = new float[3];
            Color.colorToHSV(getFillColor(), picHSV);
            picHSV[1] *= 0.6;
            picturePaint.setColorFilter(new LightingColorFilter(Color.HSVToColor(picHSV), 0x00000000));
        }
        if (defaultTextColor) setDefaultTextColor();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (text != null) {
            // shrinks the text size step by step until the text fits inside the hexagon
            float l = 20;
            double ratio = 1;
            float damping = 1;
            double error;
            // Each pass lays the text out at width 5·side/3, measures the overshoot and rescales
            // the size by ratio on the next pass; the first pass uses size 20 because ratio starts
            // at 1.
            do {
                l *= ratio;
                textPaint.setTextSize(l);
                textLayout = new StaticLayout(text, textPaint, (int) (5 * side / 3), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                // deltaS compares half the widest line with side minus cushion and half the
                // stroke, widened by half the height times √(1/3); deltaX is the horizontal room
                // left, deltaY how far half the height exceeds that room times √3.
                double deltaS = getMaxLineWidth(textLayout) / 2 - (Math.sqrt(1.0f / 3) * textLayout.getHeight() / 2.0 + side - cushion - strokeThickness / 2);
                double deltaX = -getMaxLineWidth(textLayout) / 2 + side - cushion - strokeThickness / 2;
                double deltaY = textLayout.getHeight() / 2 - deltaX * Math.sqrt(3);
                // The larger overshoot drives the correction, ratio = 1 −
                // delta/(2·extent)·damping; e.g. deltaS 10 on a 100-pixel line at damping 1 gives
                // 0.95, so size 20 becomes 19, and a negative delta grows the text.
                if (deltaS >= deltaY) {
                    error = Math.abs(deltaS);
                    ratio = 1.0 - deltaS / getMaxLineWidth(textLayout) / 2 * damping;
                } else {
                    error = Math.abs(deltaY);
                    ratio = 1.0 - deltaY / textLayout.getHeight() / 2 * damping;
                }
                // Damping shrinks by 0.9 per pass, so the loop ends once the error is within a
                // third of the stroke or after at most 22 passes, when 0.9^22 ≈ 0.098 falls below
                // 0.1.
                damping *= 0.9;
            } while (error > strokeThickness / 3 && damping > 0.1f);
        }
    }

    /**
     * Returns the widest line's width, or 0 for a layout with no lines.
     */
    private float getMaxLineWidth(StaticLayout staticLayout) {
        float ans = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++)
            if (staticLayout.getLineWidth(i) > ans) ans = staticLayout.getLineWidth(i);
        return ans;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(int resId) {
        if (resId == 0) picture = null; // it allows to set NULL as image for button
        else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so the sample size is chosen before any
            // pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getContext().getResources(), resId, options);
            int imageWidth = options.outWidth;
            float imageHeightToWidth = (float) options.outHeight / imageWidth;
            //inscribed rectangle should be inscribed into hexagon so that we get equation:
            // (sqrt(3)*x)/(sqrt(3)+y)=side - cushion - line thickness
            int inSampleSize = 1;
            // Solves the equation above for the half-width, subtracts the margins and doubles it;
            // e.g. side 100, square image, cushion 3, stroke 20: 2·(173.2/2.732 − 3 − 10) ≈ 100.8.
            double targetWidth = 2 * ((Math.sqrt(3) * side / (Math.sqrt(3) + imageHeightToWidth)) - cushion - strokeThickness / 2);
            System.out.println("target width: " + targetWidth + "; image width: " + imageWidth);

            // E.g. an 800-pixel image with target 100.8 halves to 400 and then 200 and stops,
            // decoding at sample size 4; the final scaling then gives the exact size.
            while (imageWidth >= targetWidth * 2) { // doubles inSampleSize while the decoded width stays at least twice the target width
                imageWidth /= 2;
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap pictureTmp = BitmapFactory.decodeResource(getContext().getResources(), resId, options);
            int targetHeight = (int) (targetWidth * imageHeightToWidth);
            // Height comes from the original aspect ratio, so the picture keeps its proportions at
            // the target width.
            picture = Bitmap.createScaledBitmap(pictureTmp, (int) targetWidth, targetHeight, true);
            picturePaint = new Paint();
            picturePaint.setFilterBitmap(true);
            picturePaint.setAntiAlias(true);
            picturePaint.setDither(true);
            // Uses the same tint as setFillColor, so the filter matches whether the picture is set
            // before or after the fill color.
            float[] picHSV = new float[3];
            Color.colorToHSV(getFillColor(), picHSV);
            picHSV[1] *= 0.6;
            picturePaint.setColorFilter(new LightingColorFilter(Color.HSVToColor(picHSV), 0x00000000));
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        defaultTextColor = false;
        this.textColor = textColor;
        textPaint.setColor(textColor);
    }

    /**
     * Divides the fill's value by 1.5 and adds 0.3 saturation, e.g. value 0.6 and saturation 0.5
     * become 0.4 and 0.8; calling it makes the text follow later fill changes again.
     */
    public void setDefaultTextColor() {
        defaultTextColor = true;
        float[] hsv = new float[3];
        Color.colorToHSV(getFillColor(), hsv);
        hsv[2] /= 1.5;
        hsv[1] += 0.3;
        textColor = Color.HSVToColor(hsv);
        textPaint.setColor(textColor);
    }

    /**
     * The filter lasts until the next setFillColor or setPicture, both of which replace it with
     * the fill-based tint; with no picture paint yet, nothing happens.
     */
    public void setPictureColorFilter(ColorFilter colorFilter) {
        if (picturePaint != null) picturePaint.setColorFilter(colorFilter);
    }
}
