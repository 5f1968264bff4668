/*
 * Draws one rectangular game cell as an Android view: a fill, any chosen subset of its four
 * borders, an optional symbol bitmap and one of several text strings, with a tap cycling the text
 * when more than one is stored. Nothing is sized or drawn until onMeasure receives an exact width
 * and height; it then calls setContent, which builds the border path, resolves the pending symbol
 * and works out a font size for each text from its sizing string. Symbol and text-size setters
 * called before that only record their input. The two built-in symbols are static, loaded once at
 * the size of the first tile that needs them, and shared by every tile. A thickness equal to
 * LINE_WIDTH_THICK acts as a highlighted state: the fill color moves onto the text and border over
 * a black background.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

public class Tile extends View{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_HUMAN = 1;
    public static final int TYPE_AI = 2;
    public static final int TYPE_CUSTOM = 3;
    public static final int LINE_WIDTH_DEFAULT = 4;
    public static final int LINE_WIDTH_THICK = 8;

    /**
     * Which of the four borders the path draws; they are read only when setContent rebuilds the
     * path, so changing them later has no effect until the size changes.
     */
    boolean left;
    boolean top;
    boolean right;
    boolean bottom;

    /**
     * Set only by onMeasure from exact specs; zero until then, and every sizing and drawing step
     * checks for a positive size.
     */
    int width;
    int height;
    int lineColor;
    int fillColor;
    int textColor = 0xFF000000; // default to black
    float thickness = 4;
    Path path = null;
    Paint paintForPath;
    Paint paintForText;
    LightingColorFilter bitmapFilter;
    LightingColorFilter bitmapActiveFilter;
    Paint backgroundPaint;
    Rect backgroundRect;
    /**
     * Custom bitmap given before the tile had a size; setContent passes it back to setBitmap once
     * the size is known, and setBitmap then clears it.
     */
    Bitmap rawBitmap;
    Paint bitmapPaint = new Paint();
    Typeface typeface;
    /**
     * The three lists are parallel by index: shown strings, the string each font size is measured
     * from, and the resulting sizes; the last two may hold null padding.
     */
    ArrayList<String> textList = new ArrayList<String>();
    ArrayList<String> maxTextList = new ArrayList<String>();
    ArrayList<Float> textSizeList = new ArrayList<Float>();
    Rect textBounds = new Rect();
    Bitmap symbol = null;
    private int bitmapType;
    private int textNumber;
    /**
     * Static, so the first tile measured with a built-in symbol type fixes the size for every
     * tile.
     */
    public static Bitmap compImage;
    public static Bitmap humanImage;
    Rect highlightRect;
    Paint highlightPaint;
    boolean useFilter = true;
    boolean onClickListenerSet = false;
    /**
     * Moves to the next text and wraps to 0 after the last one; with 3 texts, index 2 goes to 0.
     */
    private OnClickListener tileOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(textList.size() > 1){
                setVisibleTextNumber((textNumber + 1) % textList.size());
                invalidate();
            }
        }
    };

    public Tile(Context context, float thickness, int lineColor, int fillColor) {
        super(context);
        this.thickness = thickness;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        // Overrides the black field default with the dark_gray color resource.
        textColor = this.getContext().getResources().getColor(R.color.dark_gray);
        setBorders(true, true, true, true);
        paintForPath = new Paint();
        paintForPath.setAntiAlias(true);
        paintForPath.setDither(true);
        paintForPath.setFilterBitmap(true);
        paintForPath.setStyle(Paint.Style.STROKE);

        paintForText = new Paint();
        paintForText.setAntiAlias(true);
        paintForText.setDither(true);
        paintForText.setFilterBitmap(true);
        paintForText.setTextAlign(Paint.Align.CENTER);

        // The color filter multiplies each bitmap channel by the fill color and then adds the
        // second color, clamped at 255; the active filter adds the fill color itself, so symbols
        // turn brighter when highlighted.
        int mult = fillColor;
        int add = getResources().getColor(R.color.dark_gray);
        bitmapFilter = new LightingColorFilter(mult, add);
        bitmapActiveFilter = new LightingColorFilter(mult, mult);
        bitmapPaint.setColorFilter(bitmapFilter);
        bitmapPaint.setStyle(Paint.Style.FILL);

        typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * Runs from onMeasure whenever the exact size changes, so every size-dependent value is
     * rebuilt here.
     */
    protected void setContent(){

        path = new Path();

        // Each side either draws a line or only moves the pen, so a missing border leaves a gap
        // without shifting the corners of the others.
        path.moveTo(0, 0);

        if(this.top)
            path.lineTo(width, 0);
        else
            path.moveTo(width, 0);

        if(this.right)
            path.lineTo(width, height);
        else
            path.moveTo(width, height);

        if(this.bottom)
            path.lineTo(0, height);
        else
            path.moveTo(0, height);

        // The left edge is a line back to (0, 0); close() would run to the last moveTo instead.
        if(left)
            path.lineTo(0, 0);

        // A stored custom bitmap takes priority; because width and height are now positive,
        // setBitmap crops and resizes it and clears rawBitmap.
        if(rawBitmap != null){
            setBitmap(rawBitmap, useFilter);
        } else {
            if(bitmapType == TYPE_AI || bitmapType == TYPE_HUMAN){
                if(compImage == null || humanImage == null){
                    // The shared symbols are sampled toward the smaller inner side and then scaled
                    // to fit inside the tile less LINE_WIDTH_THICK; for a 108x88 tile and a
                    // 400x400 image, sampling gives 100x100, scale = max(100/100, 100/80) = 1.25,
                    // and the result is 80x80.
                    int length = Math.min(width - LINE_WIDTH_THICK, height - LINE_WIDTH_THICK);
                    compImage = loadSampledBitmap(getResources(), R.drawable.comp_symbol, length, length);
                    humanImage = loadSampledBitmap(getResources(), R.drawable.human_symbol, length, length);

                    float compScale = Math.max(compImage.getWidth() / (float)(width - LINE_WIDTH_THICK), compImage.getHeight() / (float)(height - LINE_WIDTH_THICK));
                    compImage = MyDiceUtilities.bitmapResizer(compImage, (int)(compImage.getWidth() / compScale), (int)(compImage.getHeight() / compScale));

                    float humanScale = Math.max(humanImage.getWidth() / (float)(width - LINE_WIDTH_THICK), humanImage.getHeight() / (float)(height - LINE_WIDTH_THICK));
                    humanImage = MyDiceUtilities.bitmapResizer(humanImage, (int)(humanImage.getWidth() / humanScale), (int)(humanImage.getHeight() / humanScale));
                }
                if (bitmapType == TYPE_AI)
                    symbol = compImage;
                else if(bitmapType == TYPE_HUMAN)
                    symbol = humanImage;
            }
        }
        // Text sizes depend on the tile size, so every stored sizing text is measured again.
        // Entries padded with null have no text to measure.
        for(int i = 0; i < maxTextList.size(); i++)
            if(maxTextList.get(i) != null)
                setMaxText(maxTextList.get(i), i);
         // The background is inset by 2 px on every side.
         backgroundRect = new Rect(2, 2, width - 2, height - 2);
        backgroundPaint = new Paint();
    }

    /**
     * Reads only the image bounds first, then decodes with the largest power-of-two sample size
     * that keeps both sides at least the requested size; a zero or negative request decodes at
     * full size.
     */
    public static Bitmap loadSampledBitmap(Resources res, int resourceId, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, options);

        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;

        if(reqWidth > 0 && reqHeight > 0) {

            // Example: 400x400 with an 80x80 request halves to 200 then 100 and stops, as 100 is
            // less than 160, giving sampleSize 4.
            while(width >= 2 * reqWidth && height >= 2 * reqHeight){
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeResource(res, resourceId, options);
    }

    /**
     * Accepts bitmap constants
     * @see Tile#TYPE_NONE
     * @see Tile#TYPE_HUMAN
     * @see Tile#TYPE_AI
     * @see Tile#TYPE_CUSTOM
     * @param type
     */
    public void setBitmap(int type){
        bitmapType = type;
        // Without a size only the type is kept; setContent picks the symbol later.
        if(width > 0 && height > 0){
            if(compImage == null || humanImage == null){
                int length = Math.min(width - LINE_WIDTH_THICK, height - LINE_WIDTH_THICK);
                compImage = loadSampledBitmap(getResources(), R.drawable.comp_symbol, length, length);
                humanImage = loadSampledBitmap(getResources(), R.drawable.human_symbol, length, length);
                float compScale = Math.max(compImage.getWidth() / (float)(width - LINE_WIDTH_THICK), compImage.getHeight() / (float)(height - LINE_WIDTH_THICK));
                compImage = MyDiceUtilities.bitmapResizer(compImage, (int)(compImage.getWidth() / compScale), (int)(compImage.getHeight() / compScale));

                float humanScale = Math.max(humanImage.getWidth() / (float)(width - LINE_WIDTH_THICK), humanImage.getHeight() / (float)(height - LINE_WIDTH_THICK));
                humanImage = MyDiceUtilities.bitmapResizer(humanImage, (int)(humanImage.getWidth() / humanScale), (int)(humanImage.getHeight() / humanScale));
            }
            if(bitmapType == TYPE_AI)
                this.symbol = compImage;
            else if(bitmapType == TYPE_HUMAN)
                this.symbol = humanImage;
            else
                this.symbol = null;
        }
    }
    public void setBitmap(Bitmap s, boolean filterOn){
        bitmapType = TYPE_CUSTOM;
        useFilter = filterOn;
        this.rawBitmap = s;
        // A non-square bitmap is cropped to a centered square; 300x200 gives a 200x200 square
        // starting at x = 50.
        if(s.getWidth() != s.getHeight()){
            int width = s.getWidth();
            int height = s.getHeight();
            int side = Math.min(width, height);
            s = Bitmap.createBitmap(s, (width - side)/2, (height - side)/2, side, side);
        }
        if(this.width > 0 && this.height > 0){
            // The symbol is resized to the smaller inner side only when it is more than 3% off, so
            // small mismatches reuse the bitmap as is.
            double ratio = s.getHeight()/(float)(Math.min(this.width - LINE_WIDTH_THICK, this.height - LINE_WIDTH_THICK));
            if(ratio < 0.97 || ratio > 1.03)
                this.symbol = MyDiceUtilities.bitmapResizer(s, Math.min(this.width - LINE_WIDTH_THICK, this.height - LINE_WIDTH_THICK), Math.min(this.width - LINE_WIDTH_THICK, this.height - LINE_WIDTH_THICK));
            else
                this.symbol = s;
            this.rawBitmap = null;
        }
        // Passing false removes the color filter; onDraw then also leaves it unset because
        // useFilter is false.
        if(!filterOn)
            bitmapPaint.setColorFilter(null);


    }

    public void setBorders(boolean left, boolean top, boolean right, boolean bottom){
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Fills the background, swaps colors for the highlighted state, then draws either text with a
     * symbol on its left, centered text alone, or a centered symbol alone, and finally the
     * borders.
     */
    @Override
    public void onDraw(Canvas c){
        if(width > 0 && height > 0){
            backgroundPaint.setColor(fillColor);

            c.drawRect(backgroundRect, backgroundPaint);
            // The background is drawn a second time so that, in the highlighted state, it becomes
            // black.
            if(thickness == LINE_WIDTH_THICK){
                backgroundPaint.setColor(0xFF000000);
                if(useFilter)
                    bitmapPaint.setColorFilter(bitmapActiveFilter);
            }
            else {
                backgroundPaint.setColor(fillColor);
                if(useFilter)
                    bitmapPaint.setColorFilter(bitmapFilter);
            }

            c.drawRect(backgroundRect, backgroundPaint);
            // An out-of-range textNumber, for instance after emptyTextList, leaves no text, so
            // only the symbol is drawn.
            String s = null;
            if(textList.size() > textNumber)
                s = textList.get(textNumber);
            if(s != null){
                if(thickness == LINE_WIDTH_THICK)
                    paintForText.setColor(fillColor);
                else
                    paintForText.setColor(textColor);
                paintForText.setTypeface(this.typeface);
                if(symbol != null){
                    // The symbol sits 4 px from the left edge, and the text center moves right by
                    // half of the symbol width plus LINE_WIDTH_THICK so the text is centered in
                    // the space that remains.
                    c.drawBitmap(symbol, LINE_WIDTH_DEFAULT, (height - symbol.getHeight()) / 2, bitmapPaint);
                    // Dividing the text size by 2.6 drops the baseline below the middle so the
                    // glyphs look vertically centered; height 88 and size 72 give 44 + 27.69, cast
                    // to 71.
                    c.drawText(s, width / 2 + (symbol.getWidth() + LINE_WIDTH_THICK) / 2, (int)(height / 2 + paintForText.getTextSize() / 2.6), paintForText);
                }
                else
                    c.drawText(s, width / 2, (int)(height / 2 + paintForText.getTextSize() / 2.6), paintForText);
            }
            else if(symbol != null)
                c.drawBitmap(symbol, (width - symbol.getWidth()) / 2, (height - symbol.getHeight()) / 2, bitmapPaint);
            // A thickness of 0 skips the border entirely.
            if(this.thickness > 0){
                if(this.thickness == LINE_WIDTH_THICK)
                    paintForPath.setColor(fillColor);
                else
                    paintForPath.setColor(lineColor);
                paintForPath.setStrokeWidth(thickness);
                c.drawPath(path, paintForPath);
            }
        }

    }

    /**
     * Stores w as the sizing string for text slot number, padding any skipped slots with null,
     * and, once the tile has a size, stores a font size for that slot so the string fits.
     */
    public void setMaxText(String w, int number){
        if(number < maxTextList.size())
            maxTextList.set(number, w);
        else if(number >= maxTextList.size()){
            int length = maxTextList.size();
            for(int i = 0; i < number - length; i++)
                maxTextList.add(null);
            maxTextList.add(w);
        }
        if(this.width > 0 && height > 0){
            float oldSize = paintForText.getTextSize();
            // The starting size is the height less two thick line widths; if the measured text
            // runs past 4/5 of the available width, the size is scaled so the text takes about 4/5
            // of it: height 88 gives 72, a 120 px wide text in a 108 px tile goes past 86 and
            // becomes 72 * 0.8 / 120 * 108 = 51.84.
            float size = height - 2 * LINE_WIDTH_THICK;
            paintForText.setTextSize(size);
            paintForText.getTextBounds(w, 0, w.length(), textBounds);
            if(symbol == null){
                if(textBounds.right > 4 * this.width / 5){
                    size = 4 * size / 5 / textBounds.width() * this.width;
                }
            } else {
                // With a symbol, the available width excludes the symbol and a thick line width.
                if(textBounds.right > (4 * (this.width - symbol.getWidth() - LINE_WIDTH_THICK) / 5)){
                    size = 4 * size / 5 / textBounds.width() * (this.width - symbol.getWidth() - LINE_WIDTH_THICK);
                }
            }
            // The paint is restored after measuring and changed only when the slot is the one on
            // screen.
            paintForText.setTextSize(oldSize);
            if(number < textSizeList.size())
                textSizeList.set(number, size);
            else if(number >= textSizeList.size()){
                int length = textSizeList.size();
                for(int i = 0; i < number - length; i++)
                    textSizeList.add(null);
                textSizeList.add(size);
            }
            if(textNumber == number)
                paintForText.setTextSize(size);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * fontPath is passed to Typeface.create as a family name together with a style flag.
     */
    public void setTypeface(String fontPath, int attr) {
        typeface = Typeface.create(fontPath, attr);
    }

    public int getLineColor(){
        return this.lineColor;
    }

    public void setLineColor(int color){
        this.lineColor = color;
    }

    public int getFillColor(){
        return this.fillColor;
    }

    /**
     * When the filter is in use, both filters are rebuilt from the new color; the normal filter
     * adds the color with its HSV value reduced by 0.2, for example from 0.9 to 0.7.
     */
    public void setFillColor(int color){
        this.fillColor = color;
        if(useFilter){
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] = (float) (hsv[2] - 0.2);
            int slightlyDarker = Color.HSVToColor(hsv);

            this.bitmapFilter = new LightingColorFilter(color, slightlyDarker);
            this.bitmapActiveFilter = new LightingColorFilter(color, color);
            bitmapPaint.setColorFilter(bitmapFilter);
        }


    }

    /**
     * Rebuilds the filters from the current fill color in the same way as setFillColor.
     */
    public void updateBitmapColor(){
        if(useFilter){
            float[] hsv = new float[3];
            Color.colorToHSV(this.fillColor, hsv);
            hsv[2] = (float) (hsv[2] - 0.2);
            int slightlyDarker = Color.HSVToColor(hsv);

            this.bitmapFilter = new LightingColorFilter(fillColor, slightlyDarker);
            this.bitmapActiveFilter = new LightingColorFilter(fillColor, fillColor);
            bitmapPaint.setColorFilter(bitmapFilter);
        }
    }

    public float getThickness(){
        return this.thickness;
    }

    /**
     * Does not invalidate; a change to or from LINE_WIDTH_THICK changes colors only on the next
     * draw.
     */
    public void setThickness(float thickness){
        this.thickness = thickness;
    }


    public int getBackgroundColor(){
        return this.fillColor;
    }


    /**
     * Routed to the fill color, which onDraw paints itself, so the standard View background is not
     * set.
     */
    @Override
    public void setBackgroundColor(int color){
        setFillColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Only exact specs in both directions set the size; other modes leave the tile with its
        // old size, or unsized, and setContent runs only when the size actually changes.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY){
            if(this.height != hSpecSize || this.width != wSpecSize){
                this.width = wSpecSize;
                this.height = hSpecSize;
                setContent();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Drops references to the path, paints, typeface, bounds and symbol; setVisibleTextNumber
     * checks paintForText for null.
     */
    public void clearMemory(){
        path = null;
        paintForPath = null;
        paintForText = null;
        bitmapPaint = null;
        typeface = null;
        textBounds = null;
        symbol = null;
    }

    public Bitmap getBitmap(){
        return this.symbol;
    }

    public int getBitmapType(){
        return this.bitmapType;
    }

    /**
     * When every existing text already has a sizing string, the new text becomes its own sizing
     * string in the same slot; a sizing string set ahead of time for this slot is kept.
     */
    public void addTextString(String s){
        if(this.maxTextList.size() == this.textList.size()){
            setMaxText(s, this.textList.size());
        }
        this.textList.add(s);
        // The cycling click listener is registered once, when a second text is added.
        if(this.textList.size() > 1 && !onClickListenerSet){
            this.setOnClickListener(this.tileOnClickListener);
            onClickListenerSet = true;
        }

        invalidate();
    }

    /**
     * Replaces an existing slot or appends when number is exactly the count; any larger number is
     * ignored, and the stored font size is not recomputed.
     */
    public void replaceTextString(String s, int number){
        if(textList.size() > number){
            this.textList.set(number, s);
            invalidate();
        }
        else if(this.textList.size() == number)
            addTextString(s);

    }

    /**
     * Clears only the shown strings; sizing strings, sizes and textNumber stay, and the view is
     * not invalidated.
     */
    public void emptyTextList(){
        this.textList.clear();
    }

    /**
     * Out-of-range numbers are ignored; a valid one also applies that slot's stored font size to
     * the paint.
     */
    public void setVisibleTextNumber(int number){
        if(number < textList.size()){
            textNumber = number;
            if(paintForText != null)
                paintForText.setTextSize(textSizeList.get(number));
        }
    }
}
