/*
 * Draws a one-line ticker of random tips inside a pill-shaped frame and animates it, with a
 * separate glowing "urgent" message that replaces the tip while it is set. onDraw both paints and
 * schedules: it calls invalidate() every frame, and when no animation runs, the pause has passed
 * and no finger is down, it starts the next step. A tip first appears, then gets hue shifts or
 * scrolls for up to a minute, then disappears, and a new tip follows. ObjectAnimators drive the
 * fields by name through the matching setters, and a shared listener records whether an animation
 * runs and when the last one ended. Touch lets the user drag a tip that is wider than the view.
 */
package ivan.batalov.dice_wars;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class InfoView extends View {


    /**
     * The size comes from the constructor rather than from measurement, and all layout and the
     * frame path use it.
     */
    int viewWidth,viewHeight;

    private int textColor;
    /**
     * textShiftX counts whole scroll periods (text width plus gap), so -1 is one full loop to the
     * left; textShiftY counts view heights, so -1 is above the view and 1 is below it.
     */
    private float textShiftX,textShiftY;
    private int textAlpha;
    private float textHueShift;
    /**
     * Scratch arrays for turning textColor into HSV; onDraw refills them from textColor each
     * frame, so the hue shift never builds up.
     */
    private float originalHSV[]=new float[3];
    private float modifiedHSV[]=new float[3];

    int urgentTextColor;
    float urgentShadowRadius;
    float maxUrgentShadowRadius;
    /**
     * Left padding in pixels for both texts.
     */
    float defaultShiftX;

    Paint urgentTextPaint;

    long appearDuration;
    long disappearDuration ;
    long shiftXDuration;
    long hueShiftDuration;
    /**
     * Scroll speed: at 7 ms per pixel, a 1000-pixel text with its 150-pixel gap takes 8050 ms.
     */
    long shiftTimePerPixel;//ms
    long animationDelay;
    /**
     * totalDuration is how long after appearing a tip keeps getting middle animations before it is
     * made to leave; animationDelay is the pause after each animation ends.
     */
    long totalDuration;

    /**
     * Set when a tip appears and cleared to 0 when its disappear is chosen.
     */
    long animationBeginTime;

    /**
     * Guards the scheduler in onDraw so that only one tip animation runs at a time.
     */
    boolean animationStarted=false;
    long animationEndTime;

    ObjectAnimator appearShiftY;
    ObjectAnimator appearAlpha;
    ObjectAnimator middleShiftX;
    ObjectAnimator middleHueShift;
    ObjectAnimator disappearShiftY;
    ObjectAnimator disappearAlpha;
    ObjectAnimator urgentColorAnimator;
    ObjectAnimator urgentShiftXAnimator;
    ObjectAnimator returnToZero;
    /**
     * The animation last started for the tip; it is ended when a drag begins or urgent text
     * arrives.
     */
    ObjectAnimator currentAnimation;

    AnimatorSet.Builder currentAnimationBuilder;

    /**
     * Shared by every tip animator and by returnToZero, but not by the two urgent animators, so
     * the endless urgent loops never touch the scheduler's flag or end time.
     */
    Animator.AnimatorListener animatorListener= new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animationStarted=true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animationStarted=false;
            animationEndTime=System.currentTimeMillis();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animationStarted=false;
            animationEndTime=System.currentTimeMillis();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    String animatedText;

    /**
     * Blank pixels between the end of a scrolling text and the start of its next copy.
     */
    int textGap=150;

    Rect bounds;

    String[] usefulTips;
    String[] uselessTips;
    Random rand=new Random();
    String urgentText;
    float urgentTextWidth;//in pixels
    Paint paintForAnimatedText;
    /**
     * textWidth plus textGap is the scroll period used both for drawing and for touch.
     */
    int textWidth;
    float urgentTextShiftX;

    Paint paintForOuterPath;
    Path outlinePath;


    float lineThickness;
    int lineColor;
    int fillColor;

    /**
     * Drag state: savedTranslation is the pixel offset at touch down, touchX0 is the finger x at
     * that moment, and touchTranslationX is the offset that the drag or returnToZero adds on top
     * of textShiftX.
     */
    float savedTranslation;
    float touchTranslationX;
    float touchX0;
    boolean touchInProgress = false;

    public InfoView(Context context,int width, int height,float border,int borderColor,int fillColor) {
        super(context);

        paintForOuterPath=new Paint();
        bounds=new Rect();

        lineThickness=border;
        lineColor=borderColor;
        this.fillColor=fillColor;
        viewWidth = width;
        viewHeight = height;

        maxUrgentShadowRadius = viewHeight*0.2f;

        urgentTextColor=Color.RED;
        urgentShadowRadius=10;

        defaultShiftX=4;
        textShiftX=0;
        textShiftY=0;
        textAlpha=1;
        textHueShift=0;
        textColor= Color.BLACK;

        appearDuration=1500;
        disappearDuration=appearDuration;
        shiftXDuration=5000;
        hueShiftDuration=5000;
        shiftTimePerPixel=7;
        animationDelay=5000;
        totalDuration=60000;

        // Each animator names a field, and ObjectAnimator finds the setter by that name, so
        // renaming a setter breaks its animation.
        appearShiftY=ObjectAnimator.ofFloat(this,"textShiftY",-1.0f,0);
        appearShiftY.setDuration(appearDuration);
        appearShiftY.addListener(animatorListener);
        appearShiftY.setInterpolator(new LinearInterpolator());

        appearAlpha=ObjectAnimator.ofInt(this,"textAlpha",0,255);
        appearAlpha.setDuration(appearDuration);
        appearAlpha.addListener(animatorListener);
        appearAlpha.setInterpolator(new LinearInterpolator());

        // duration depends on the text width and is set in setAnimatedText
        middleShiftX=ObjectAnimator.ofFloat(this,"textShiftX",textShiftX,-1f);
        middleShiftX.addListener(animatorListener);
        middleShiftX.setInterpolator(new LinearInterpolator());

        middleHueShift=ObjectAnimator.ofFloat(this,"textHueShift",0f,359f);
        middleHueShift.setDuration(hueShiftDuration);
        middleHueShift.addListener(animatorListener);
        middleHueShift.setInterpolator(new LinearInterpolator());

        disappearShiftY=ObjectAnimator.ofFloat(this,"textShiftY",0,1f);
        disappearShiftY.setDuration(disappearDuration);
        disappearShiftY.addListener(animatorListener);
        disappearShiftY.setInterpolator(new LinearInterpolator());

        disappearAlpha=ObjectAnimator.ofInt(this,"textAlpha",255,0);
        disappearAlpha.setDuration(disappearDuration);
        disappearAlpha.addListener(animatorListener);
        disappearAlpha.setInterpolator(new LinearInterpolator());

        // The values and duration are reset on each finger lift; the start delay holds a dragged
        // text still for the usual pause before it scrolls on.
        returnToZero = ObjectAnimator.ofFloat(this,"touchTranslationX",touchTranslationX,-(textWidth+textGap));
        returnToZero.addListener(animatorListener);
        returnToZero.setStartDelay(animationDelay);

        currentAnimation=appearAlpha;

        paintForAnimatedText =new Paint();
        paintForAnimatedText.setAntiAlias(true);
        paintForAnimatedText.setDither(true);
        paintForAnimatedText.setFilterBitmap(true);
        paintForAnimatedText.setTextAlign(Paint.Align.LEFT);
        // The text is four fifths of the view height in integer arithmetic, so a 100-pixel view
        // gives 80-pixel text.
        paintForAnimatedText.setTextSize(viewHeight*4/5);

        // Pulses the glow from 20% of the view height down to 0 and back every 500 ms, without
        // end.
        urgentColorAnimator=ObjectAnimator.ofFloat(this,"urgentShadowRadius",maxUrgentShadowRadius ,0);
        urgentColorAnimator.setDuration(500);
        urgentColorAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        urgentColorAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        // Targets are set for each message in setUrgentText; endless restarts make a wide text
        // loop.
        urgentShiftXAnimator=ObjectAnimator.ofFloat(this,"urgentTextShiftX",0,0);
        urgentShiftXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        urgentShiftXAnimator.setInterpolator(new LinearInterpolator());

        urgentTextPaint=new Paint();
        urgentTextPaint.setAntiAlias(true);
        urgentTextPaint.setDither(true);
        urgentTextPaint.setFilterBitmap(true);
        urgentTextPaint.setTextAlign(Paint.Align.LEFT);
        urgentTextPaint.setColor(context.getResources().getColor(R.color.orange_bright));
        urgentTextPaint.setTextSize(viewHeight*4/5);
        urgentTextPaint.setShadowLayer(urgentShadowRadius,0,0,Color.YELLOW);

        paintForOuterPath.setStyle(Paint.Style.FILL);
        paintForOuterPath.setColor(lineColor);
        paintForOuterPath.setAntiAlias(true);

        // Each array needs at least one entry, because rand.nextInt throws on a bound of 0.
        usefulTips=getResources().getStringArray(R.array.info_useful_tips);
        uselessTips=getResources().getStringArray(R.array.info_useless_strings);


        // The inner pill, inset by the border width: a top edge to the centre of the right end, a
        // half circle down the right end, then the bottom edge back to the left.
        outlinePath=new Path();
        outlinePath.moveTo(lineThickness,lineThickness);
        outlinePath.lineTo(viewWidth-(viewHeight/2)-lineThickness,lineThickness);

        RectF oval=new RectF();
        oval.left=width-viewHeight-lineThickness;
        oval.right=width-lineThickness;
        oval.top=0+lineThickness;
        oval.bottom=height-lineThickness;
        // Starting at -90 degrees, the top, and sweeping 180 degrees clockwise draws the right
        // half of the oval down to its bottom.
        outlinePath.arcTo(oval,-90,180);
        outlinePath.lineTo(lineThickness,viewHeight-lineThickness);
        outlinePath.close();
        // The inverse fill paints everything outside the pill, so this path drawn in lineColor
        // forms the border, masks the square corners and covers text that runs past the edges.
        outlinePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);


    }

    @Override
    public void onDraw(Canvas canvas){
        // Clearing to fillColor erases the last frame's text before it is redrawn.
        canvas.drawColor(fillColor);

        if (animationEndTime==0){//animation end time is 0 before the first draw
            animationEndTime=System.currentTimeMillis();
        }

        super.onDraw(canvas);
        if (urgentText!=null) {

            // The shadow is reapplied each frame because urgentColorAnimator only changes the
            // field.
            urgentTextPaint.setShadowLayer(urgentShadowRadius,0,0,Color.YELLOW);

            // Putting the baseline at half the height plus textSize/2.6 roughly centres the glyphs
            // vertically.
            canvas.drawText(urgentText,defaultShiftX+urgentTextShiftX,(int)(viewHeight/2+urgentTextPaint.getTextSize()/2.6),urgentTextPaint );

            // A second copy follows one period behind once the first copy's right end is inside
            // the view. With a 1000-pixel text, a 150-pixel gap and an 800-pixel view, it appears
            // when the shift passes -350, at the right edge.
            if (urgentTextWidth>viewWidth && - urgentTextShiftX >urgentTextWidth+textGap-viewWidth)
                canvas.drawText(urgentText, defaultShiftX+ urgentTextShiftX + urgentTextWidth+textGap, (int) (viewHeight / 2 + urgentTextPaint.getTextSize() / 2.6), urgentTextPaint);

        }
        else if (animatedText != null) {

            Color.colorToHSV(textColor, originalHSV);
            modifiedHSV=originalHSV;
            // The hue wraps at 360, so a shift of 300 on a hue of 100 gives 40.
            modifiedHSV[0] = (modifiedHSV[0] + textHueShift) % 360.0f;
            paintForAnimatedText.setColor(Color.HSVToColor(modifiedHSV));
            paintForAnimatedText.setAlpha(textAlpha);

            // Keeps the drag offset within one period; returnToZero ends at minus one period,
            // which this turns into 0, the same picture.
            touchTranslationX=touchTranslationX%(textWidth+textGap);

            canvas.drawText(animatedText,defaultShiftX + textShiftX*(textWidth+textGap) + touchTranslationX,textShiftY*viewHeight+ (int)(viewHeight / 2 + paintForAnimatedText.getTextSize() / 2.6), paintForAnimatedText);

            // Draws the same follow-on copy as for urgent text, using the combined scroll and drag
            // offset.
            if (textWidth>viewWidth && textShiftX*(textWidth+textGap)+ touchTranslationX <-(textWidth-viewWidth+textGap)) {
                canvas.drawText(animatedText, defaultShiftX+ (textShiftX + 1) * (textWidth+textGap) + touchTranslationX, textShiftY*viewHeight + (int) (viewHeight / 2 + paintForAnimatedText.getTextSize() / 2.6), paintForAnimatedText);
            }


            // Wraps the scroll once the first copy has fully left, moving the main copy to where
            // the follow-on copy was, so nothing jumps on screen. When middleShiftX ends at -1,
            // this returns the shift to 0.
            if (-textShiftX*(textGap+textWidth)>textWidth) {
                textShiftX = textShiftX + 1;
            }

            if (!animationStarted && System.currentTimeMillis()-animationEndTime>animationDelay && !touchInProgress) {

                // Alpha 0 or a shift of 1 means the last disappear has finished, so a new tip
                // begins; four picks in five are useful tips.
                if (textAlpha == 0 || textShiftY==1 ) {

                    if (rand.nextInt(5) > 0) {
                        setAnimatedText(usefulTips[rand.nextInt(usefulTips.length)]);
                    } else setAnimatedText(uselessTips[rand.nextInt(uselessTips.length)]);

                }
                else {

                    if (System.currentTimeMillis() - animationBeginTime<totalDuration) {

                        // Scrolling is picked half the time, and only for text too wide to fit;
                        // otherwise the hue shifts.
                        if (textWidth>viewWidth && rand.nextInt(2)==0)
                            currentAnimation=middleShiftX;
                        else currentAnimation=middleHueShift;

                    }
                    else {//end the animation
                        animationBeginTime=0;
                        if (rand.nextInt(2)==0)
                            currentAnimation=disappearAlpha;
                        else currentAnimation=disappearShiftY;
                    }

                   // animationStarted is set at once so the next frame does not start another
                   // animation before the listener's start callback runs.
                   currentAnimation.start();
                    animationStarted=true;
                }
            }

        }

        else if (System.currentTimeMillis()-animationEndTime>animationDelay){
            // Runs when there is neither a tip nor urgent text, as at first or after urgent text
            // is cleared; a tip begins once the pause since the last end has passed.
            if (rand.nextInt(5) > 0) {
                setAnimatedText(usefulTips[rand.nextInt(usefulTips.length)]);
            } else setAnimatedText(uselessTips[rand.nextInt(uselessTips.length)]);
        }

        // Drawn after the text so that the frame covers anything outside the pill.
        canvas.drawPath(outlinePath,paintForOuterPath);

        // Requests the next frame straight away, so the view keeps redrawing and the scheduler
        // keeps running.
        invalidate();
    }

    public String getAnimatedText(){
        return animatedText;
    }

    /**
     * Resets the animated fields to the fully shown state, measures the text, sizes the scroll to
     * it and starts a random appear. newText must not be null, since its length is read.
     */
    public void setAnimatedText(String newText){
        animatedText=null;

        textAlpha = 255;
        textShiftY = 0;
        textShiftX = 0;
        textHueShift = 0;
        touchTranslationX=0;

        paintForAnimatedText.getTextBounds(newText,0,newText.length(),bounds);
        textWidth=bounds.width();
        middleShiftX.setDuration(shiftTimePerPixel*(textWidth+textGap));

        if (rand.nextInt(2)==0)
            currentAnimation=appearAlpha;

        else currentAnimation=appearShiftY;

        currentAnimation.start();
        animationStarted=true;
        // Starts the one-minute span after which the tip is made to disappear.
        animationBeginTime=System.currentTimeMillis();

        animatedText=newText;
    }

    /**
     * Non-null text stops the tip and takes its place in onDraw; null ends both urgent animators,
     * and onDraw then starts a new tip after the pause.
     */
    public void setUrgentText(String newText){
        urgentText=newText;

        if (newText==null)
        {
            urgentColorAnimator.end();
            urgentShiftXAnimator.end();
        }
        else {
            // Ending the tip animation runs the listener, which clears animationStarted and
            // records the end time.
            currentAnimation.end();
            animatedText=null;
            if (animatedText != null) {
                animatedText = null;
            }

            // A text that fits does not scroll, so the last text's shift is cleared.
            urgentShiftXAnimator.end();
            urgentTextShiftX=0;
            urgentTextPaint.getTextBounds(newText, 0, newText.length(), bounds);
            urgentTextWidth=bounds.width();
            // Only text wider than the view scrolls, and one loop covers its width plus the gap;
            // for example, 1200 + 150 pixels at 7 ms each take 9450 ms.
            if (urgentTextWidth>viewWidth){
                urgentShiftXAnimator.setFloatValues(0,-(urgentTextWidth+textGap));
                urgentShiftXAnimator.setDuration((long)(shiftTimePerPixel*(urgentTextWidth+textGap)));
                urgentShiftXAnimator.start();
            }
            urgentColorAnimator.start();
        }
    }

    public String getUrgenttext(){
        return urgentText;
    }

    @Override
    public boolean onTouchEvent (MotionEvent e){
        // Dragging works only on a wide tip that is fully shown, not while it appears or
        // disappears.
        if (textWidth>viewWidth && textAlpha==255 && textShiftY==0 && animatedText!=null) {//if animation isn't in progress

            switch (e.getAction()&MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    // The offset is read before the animation is ended, then moved into
                    // touchTranslationX with textShiftX zeroed, so the text stays put and the drag
                    // moves it from there.
                    touchX0 = e.getX();
                    savedTranslation=textShiftX*(textWidth+textGap)+touchTranslationX;

                    currentAnimation.end();
                    returnToZero.cancel();
                    textShiftX=0;
                    touchInProgress=true;
                    touchTranslationX=savedTranslation;
                    break;

                case MotionEvent.ACTION_MOVE:

                    touchTranslationX = e.getX() - touchX0+savedTranslation;
                    // Clamped to one period: the text cannot go right of its rest position, and
                    // one period left looks the same as 0.
                    if (touchTranslationX>0)
                        touchTranslationX=0;
                    else
                        if (touchTranslationX<-(textWidth+textGap))
                            touchTranslationX=-(textWidth+textGap);

                    break;

                case MotionEvent.ACTION_UP:
                    touchX0 = 0;
                    savedTranslation=0;

                    // The duration covers the distance still left to minus one period. With a
                    // 1150-pixel period and an offset of -400, the 750 pixels take 5250 ms; an
                    // offset of 0 gives 0 ms.
                    returnToZero.setDuration((long)(shiftTimePerPixel*((textWidth+textGap+ touchTranslationX)%(textWidth+textGap))));
                    returnToZero.setFloatValues(touchTranslationX, -(textWidth+textGap));
                    // Making returnToZero the current animation, with the flag set, keeps the
                    // scheduler waiting through both its delay and its run.
                    currentAnimation=returnToZero;
                    currentAnimation.start();
                    animationStarted=true;
                    touchInProgress=false;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag keeps its offset and lets the scheduler resume.
                    touchInProgress=false;
                    break;

                default:
                    break;
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * These accessors are the properties that ObjectAnimator drives by name; they only store
     * values, which onDraw reads on its next frame.
     */
    public float getUrgentShadowRadius() {
        return urgentShadowRadius;
    }

    public void setUrgentShadowRadius(float urgentShadowRadius) {
        this.urgentShadowRadius = urgentShadowRadius;
    }

    public float getTouchTranslationX() {
        return touchTranslationX;
    }

    public void setTouchTranslationX(float touchTranslationX) {
        this.touchTranslationX = touchTranslationX;
    }

    public float getUrgentTextShiftX() {
        return urgentTextShiftX;
    }

    public void setUrgentTextShiftX(float urgentTextShiftX) {
        this.urgentTextShiftX = urgentTextShiftX;
    }

    public float getTextShiftX() {
        return textShiftX;
    }

    public void setTextShiftX(float textShiftX) {
        this.textShiftX = textShiftX;
    }

    public float getTextShiftY() {
        return textShiftY;
    }

    public void setTextShiftY(float textShiftY) {
        this.textShiftY = textShiftY;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    public float getTextHueShift() {
        return textHueShift;
    }

    public void setTextHueShift(float textHueShift) {
        this.textHueShift = textHueShift;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * onDraw refills the HSV arrays anyway, so the new colour shows on the next frame with the
     * current hue shift added.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        Color.colorToHSV(textColor, originalHSV);
        modifiedHSV=originalHSV;
    }

    public float getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(float lineThickness) {
        this.lineThickness = lineThickness;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * The paint is updated too, because the frame is drawn with paintForOuterPath.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        paintForOuterPath.setColor(lineColor);
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * onDraw clears the view with this colour each frame, so the change shows on the next one.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
