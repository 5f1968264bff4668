package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Full-window overlay that shows a message in a rounded, semi-transparent frame. It can add an
 * arrow pointing at target and a red outline of targetPath. Touches are consumed unless
 * clickLocationMatters lets them through inside targetPath.
 */
public class TutorialMessageView extends View{
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    // Static fields
    static int backgroundColor = Color.WHITE;
    static int targetFrameColor = Color.RED;
    static int textColor = Color.DKGRAY;

    // Drawing components
    Path messageFrame;
    Coordinate target, windowSize;
    Paint framePaint, targetPathPaint;
    StaticLayout textLayout;
    Path targetPath;
    TextPaint messagePaint;
    private boolean readyForDrawing = false;
    private boolean clickLocationMatters = false;
    int textCenterX, textCenterY, textWidth, textHeight;
    private int textSize=30;
    int padding=5;
    RectF testRect = new RectF();
    Paint testPaint = new Paint();
    Canvas testCanvas;
    Bitmap testBitmap = null;
    String message;
    Path translatedPath;

    /**
     * Text size and padding scale with window height. For example, a height of 1920 gives text
     * size 96 and padding 48.
     */
    public TutorialMessageView(Context context, Coordinate windowSize, String message) {
        super(context);
        this.windowSize = windowSize;
        this.message = message;
        this.textSize = windowSize.y/20;
        padding = textSize/2;
    }

    @Override
    public void onDraw(Canvas canvas){
        // Paints and layout are built lazily on the first draw, and invalidate() schedules the
        // draw that actually paints them.
        if(!readyForDrawing){
            setUpDrawingComponents();
            this.invalidate();
            return;
        }

        if(targetPath!=null){
            canvas.drawPath(targetPath, targetPathPaint);
        }
        if(message!=null){
            canvas.drawPath(messageFrame, framePaint);
            canvas.save();
            // The layout draws from its own top edge, so shifting up by half its height centres
            // the text block vertically on textCenterY.
            canvas.translate(textCenterX, textCenterY-textHeight/2);
            textLayout.draw(canvas);
            canvas.restore();
        } else{
            // With no message, the view keeps requesting redraws on every frame.
            this.invalidate();
        }
    }

    private void setUpDrawingComponents(){
        if(message != null) {
            // creation of the paint for text and setting text properties
            messagePaint = new TextPaint();
            messagePaint.setAntiAlias(true);
            messagePaint.setDither(true);
            messagePaint.setFilterBitmap(true);
            messagePaint.setTextAlign(Paint.Align.CENTER);
            messagePaint.setTextSize(textSize);
            messagePaint.setTypeface(Typeface.DEFAULT_BOLD);
            messagePaint.setColor(textColor);

            setTextDimensions();

            // creation of the paint for the frame
            framePaint = new Paint();
            framePaint.setAntiAlias(true);
            framePaint.setDither(true);
            framePaint.setFilterBitmap(true);
            framePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            framePaint.setColor(backgroundColor);
            framePaint.setAlpha(200);
            // creating frame for the message
            RectF frameRect = new RectF(textCenterX - textWidth / 2 - padding,
                    textCenterY - textHeight / 2 - padding,
                    textCenterX + textWidth / 2 + padding,
                    textCenterY + textHeight / 2 + padding);

            messageFrame = new Path();
            messageFrame.addRoundRect(frameRect, padding*2, padding*2, Path.Direction.CW);

            // the target is given, add an arrow to it given a direction
            if(target!=null){
                // The arrow is a triangle from the target to two points 20 px either side of the
                // text centre, along the unit vector perpendicular to the target-to-centre line.
                // For target (100,100) and centre (400,500): xl=300, yl=400, l=500, so the base
                // points are (416,488) and (384,512).
                messageFrame.moveTo(target.x, target.y);
                float xl = textCenterX - target.x;
                float yl = textCenterY - target.y;
                float l = (float)Math.sqrt(xl*xl+yl*yl);
                messageFrame.lineTo(textCenterX+yl/l*20, textCenterY-xl/l*20);
                messageFrame.lineTo(textCenterX-yl/l*20, textCenterY+xl/l*20);
                messageFrame.close();
            }
        }

        // creating frame for the target
        targetPathPaint = new Paint();
        targetPathPaint.setAntiAlias(true);
        targetPathPaint.setDither(true);
        targetPathPaint.setFilterBitmap(true);
        targetPathPaint.setColor(targetFrameColor);
        targetPathPaint.setStrokeWidth(3);
        targetPathPaint.setStyle(Paint.Style.STROKE);
        // This is set even when message is null, so later setters rebuild the components
        // immediately.
        readyForDrawing = true;
    }

    /**
     * The message goes into the half of the window, on each axis, that has more room beside the
     * target. For example, a width of 1080 with target.x=300 gives width 780 and textCenterX 690.
     */
    private void setTextDimensions(){
        Rect textBounds = new Rect();
        messagePaint.getTextBounds(message, 0, message.length(), textBounds);
        int width, height; // dimensions of the area available for the message

        if(target == null){ // target is NOT given: put message in the middle
            width = windowSize.x;
            height = windowSize.y;
            textCenterX = windowSize.x/2;
            textCenterY = windowSize.y/2;
        } else{ // target is given: put message in the corresponding corner
            if(windowSize.x > 2*target.x){ // more space to the right
                width = windowSize.x - target.x;
                textCenterX = target.x + width/2;
            } else{ // more space to the left
                width = target.x;
                textCenterX = target.x/2;
            }
            if(windowSize.y > 2*target.y){ // more space to the bottom
                height = windowSize.y - target.y;
                textCenterY = target.y + height/2;
            } else{ // more space to the top
                height = target.y;
                textCenterY = target.y/2;
            }
        }

        // The one-line text of width W and height H is wrapped to width sqrt(2WH), which gives a
        // block about twice as wide as tall. For example, W=2000 and H=50 gives 447.
        textWidth = (int)Math.sqrt(textBounds.width()*2*textBounds.height()); // set width to the geometric mean of 2*width*height
        textWidth = Math.min(textWidth, width - padding*2); // make sure the text is narrower than the given area
        textLayout = new StaticLayout(message, 0, message.length(), messagePaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        textHeight = textLayout.getHeight();
        // if the text is too tall, use the full available width instead
        if(textHeight>height){
            textWidth = width - padding*2;
            textLayout = new StaticLayout(message, 0, message.length(), messagePaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            textHeight = textLayout.getHeight();
        }
    }

    // getter and setters of the message, target and window dimensions
    public String getMessage() {
        return message;
    }

    /**
     * Before the first draw the new value is only stored, and onDraw builds everything from it.
     */
    public void setMessage(String message) {
        this.message = message;
        if(readyForDrawing) {
            setUpDrawingComponents();
        }
    }

    public Coordinate getTarget() {
        return target;
    }

    public void setTarget(Coordinate target) {
        this.target = target;
        if(readyForDrawing) {
            setUpDrawingComponents();
        }
    }

    public Path getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(Path targetPath) {
        this.targetPath = targetPath;
        if(readyForDrawing) {
            setUpDrawingComponents();
        }
    }

    public Coordinate getWindowSize() {
        return windowSize;
    }

    /**
     * Nothing is rebuilt here, so a new size only takes effect at the next setup.
     */
    public void setWindowSize(Coordinate windowSize) {
        this.windowSize = windowSize;
    }

    public void setClickLocationMatters(boolean clickLocationMatters) {
        this.clickLocationMatters = clickLocationMatters;
    }



     /**
      * When clickLocationMatters is set, targetPath must be non-null. The path and its bounds are
      * cached on the first touch, so later changes to targetPath are not seen by hit testing.
      */
     @Override
     public boolean onTouchEvent(MotionEvent event){
         // If a click within the target path matters, check the click location
         if(clickLocationMatters){
             if(translatedPath == null){
                 targetPath.computeBounds(testRect, true);
                 translatedPath = new Path(targetPath);
                 RectF rect = new RectF();
                 // Shifts the path so its bounds start at (0,0), matching the pixel grid of the
                 // hit-test bitmap.
                 translatedPath.offset(-testRect.left, -testRect.top);
                 translatedPath.computeBounds(rect, true);
                 System.out.println("rect left: " + rect.left+ "; "+rect.right);
             }
             // if the click is inside the bounding rectangle
             if(testRect.left+1<event.getX() && testRect.right-1>event.getX()
                     && testRect.top+1<event.getY() && testRect.bottom-1>event.getY()){
                 // initialize bitmap and canvas for pixel-by-pixel lookup
                 if(testBitmap == null){
                     testBitmap = Bitmap.createBitmap((int)testRect.width(), (int)testRect.height(), Bitmap.Config.ARGB_8888);
                     testCanvas = new Canvas(testBitmap);
                     // A fixed opaque marker colour is used with anti-aliasing off, so every pixel
                     // is either exactly the marker or transparent. That makes an exact colour
                     // comparison a valid inside test.
                     testPaint.setColor(0xff123456);
                     testPaint.setAntiAlias(false);
                     testPaint.setStyle(Paint.Style.FILL);

                     testCanvas.drawColor(Color.TRANSPARENT);
                     testCanvas.drawPath(translatedPath, testPaint);
                 }
                 // return false if the point is inside the target path (let the touch through), otherwise true
                 return testBitmap.getPixel((int) (event.getX()-testRect.left),
                         (int) (event.getY()-testRect.top)) != 0xff123456;
             } else{
                 return true;
             }
         } else{
             // Simply return true if the event is an upwards click -> performClick()
             if(event.getActionMasked() == MotionEvent.ACTION_UP){
                 // The touch is reported as a click on release. Every touch is consumed.
                 performClick();
             }
             return true;
         }
     }

    /**
     * Generate a View ID.
     * @return A ID value that is unique in the application.
     */
    public static int generateViewId1() {
        // This is a compare-and-set retry loop, so concurrent callers never get the same value.
        // IDs run from 1 to 0x00FFFFFF and then wrap to 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Drops drawing state and recycles the hit-test bitmap. The view must not be drawn or touched
     * afterwards.
     */
    public void clearMemory(){
        framePaint = null;
        if(messageFrame!=null) messageFrame.reset();
        messageFrame = null;
        messagePaint = null;
        target = null;
        targetPath = null;
        targetPathPaint = null;
        if(testBitmap!=null) testBitmap.recycle();
        testCanvas = null;
        testPaint = null;
        testRect = null;
        textLayout = null;
        translatedPath = null;
        windowSize = null;
    }
}
