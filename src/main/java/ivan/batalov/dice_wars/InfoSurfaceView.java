/*
 * Draws a rounded banner on a SurfaceView from its own HandlerThread. It shows either a flashing
 * urgent message, which scrolls when too wide, or a rotating tip that appears, scrolls or shifts
 * hue, and then disappears. surfaceCreated starts the thread and posts ACTION_DRAW, and each
 * ACTION_DRAW message draws one frame and reposts itself while canDraw holds. Text changes and
 * animator starts travel as messages to the same handler, so the ObjectAnimators run on that
 * looper and write, through the setters below, the fields that drawThisView reads. Once a tip
 * animation has ended and animationDelay has passed, drawThisView picks the next one; touch drags
 * on a wide tip scroll it by hand.
 */
package ivan.batalov.dice_wars;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class InfoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Codes carried in Message.arg1 and dispatched by InfoViewHandler.handleMessage; ACTION_DRAW
	 * reposts itself and so drives the frame loop.
	 */
	public static final int ACTION_DRAW = 100;
	public static final int ACTION_START_CURRENT_ANIMATION = 200;
	public static final int ACTION_END_CURRENT_ANIMATION = 300;
	public static final int ACTION_CANCEL_CURRENT_ANIMATION = 400;
	public static final int ACTION_SET_URGENT_TEXT = 500;
	public static final int ACTION_SET_ANIMATED_TEXT = 600;

	Path outlinePath;
	String[] usefulTips;
	String[] uselessTips;

	/**
	 * An empty string means nothing to show; drawThisView shows a non-empty urgentText in place of
	 * animatedText.
	 */
	String animatedText = "";
	String urgentText = "";
	float urgentTextWidth;
	Paint urgentTextPaint;
	float urgentTextShiftX;
	/**
	 * urgentColorAnimator moves urgentShadowRadius between maxUrgentShadowRadius and 0; setContent
	 * resets the maximum to 20% of the view height, so a 50 px view flashes up to 10 px.
	 */
	float urgentShadowRadius = 10;
	float maxUrgentShadowRadius = 5;
	DrawingThread drawingThread;
	ObjectAnimator appearShiftY;
	ObjectAnimator appearAlpha;
	ObjectAnimator middleShiftX;
	ObjectAnimator middleHueShift;
	ObjectAnimator disappearShiftY;
	ObjectAnimator disappearAlpha;
	ObjectAnimator returnToZero;
	ObjectAnimator currentAnimation;
	ObjectAnimator urgentColorAnimator;
	ObjectAnimator urgentShiftXAnimator;

	// size parameters
	int viewWidth;
	int viewHeight;
	float lineThickness;
	/**
	 * Left padding in pixels added to every drawText x position.
	 */
	float defaultShiftX = 4;
	/**
	 * Fraction of viewHeight: from -1 to 0 while sliding in, from 0 to 1 while sliding out.
	 */
	private float textShiftY = 0;
	/**
	 * Fraction of one text-plus-gap period; drawThisView multiplies it by textWidth + textGap to
	 * get pixels.
	 */
	private float textShiftX = 0;
	private int textAlpha = 1;
	private float textHueShift = 0;
	private int textColor = Color.BLACK;
	private float[] originalHSV = new float[3];
	private float[] modifiedHSV = new float[3];

	/**
	 * Times in milliseconds. shiftTimePerPixel keeps scrolling speed constant: a 850 px text plus
	 * the 150 px gap scrolls in 1000 * 7 = 7000 ms.
	 */
	long appearDuration = 1500;
	long disappearDuration = 1500;
	long hueShiftDuration = 5000;
	long shiftTimePerPixel = 7;
	long animationDelay = 5000;
	long totalDuration = 20000;
	/**
	 * Written by the listener and by the handler thread; drawThisView only picks a next animation
	 * while this is false.
	 */
	boolean animationInProgress = false;

	/**
	 * animationBeginTime marks when the current tip started, for the totalDuration limit;
	 * animationEndTime is the point from which animationDelay is counted.
	 */
	long animationBeginTime;
	long animationEndTime;
	/**
	 * Attached only to the tip animators, so the urgent-text animators never change
	 * animationInProgress or animationEndTime.
	 */
	Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animator) {
			animationInProgress = true;
		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}

		@Override
		public void onAnimationEnd(Animator animator) {
			animationInProgress = false;
			animationEndTime = System.currentTimeMillis();
		}

		@Override
		public void onAnimationCancel(Animator animator) {
			animationInProgress = false;
			animationEndTime = System.currentTimeMillis();
		}
	};

	private InfoViewHandler infoViewHandler;
	int textWidth;
	/**
	 * Pixels between the end of one copy of a scrolling text and the start of the next.
	 */
	int textGap = 150;
	Paint paintForAnimatedText;
	Random rand = new Random();
	Paint paintForOuterPath = new Paint();
	/**
	 * Reused scratch rectangle for getTextBounds measurements.
	 */
	Rect bounds = new Rect();
	/**
	 * Drag state: touchX0 is the finger's down x, savedTranslation the pixel offset at that
	 * moment, and touchTranslationX the current manual offset.
	 */
	float touchX0;
	float savedTranslation;
	float touchTranslationX;
	boolean touchInProgress = false;

	/**
	 * Runs every drawing and animator call on the drawing thread's looper.
	 */
	private class InfoViewHandler extends Handler {

		public InfoViewHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == ACTION_DRAW) {
				try {
					// If the surface is gone, no repost is sent and the loop stops until
					// surfaceCreated posts ACTION_DRAW again.
					if (canDraw && holder.getSurface() != null
							&& holder.getSurface().isValid()) {
						Canvas canvas = holder.lockCanvas();
						if (canvas != null) {
							if (canvas.getWidth() > 0) {
								drawThisView(canvas);
							}
							holder.unlockCanvasAndPost(canvas);
						}
						// Reposting with no delay lets lockCanvas pacing set the frame rate.
						Message nextMsg = obtainMessage();
						nextMsg.arg1 = ACTION_DRAW;
						sendMessage(nextMsg);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// Clearing canDraw stops the loop after a failed frame.
					canDraw = false;
				} catch (RuntimeException e) {
					canDraw = false;
					e.printStackTrace();
				}
			} else if (msg.arg1 == ACTION_START_CURRENT_ANIMATION) {
				// Starting here binds the animator to this looper, the same thread that reads the
				// animated fields while drawing.
				currentAnimation.start();
				animationInProgress = true;
				animationBeginTime = System.currentTimeMillis();
			} else if (msg.arg1 == ACTION_END_CURRENT_ANIMATION) {
				currentAnimation.end();
			} else if (msg.arg1 == ACTION_CANCEL_CURRENT_ANIMATION) {
				currentAnimation.cancel();
			} else if (msg.arg1 == ACTION_SET_URGENT_TEXT) {
				urgentText = msg.getData().getString("urgent_text");
				// Before the first frame the size is 0 and the animators do not exist yet, so only
				// the text is stored; setContent re-applies it once the size is known.
				if (viewWidth > 0 && viewHeight > 0) {
					// Stop scrolling animation of urgent text
					urgentColorAnimator.end();
					urgentShiftXAnimator.end();
					// Reset the text shift
					urgentTextShiftX = 0;
					// Stop body text animation
					if (currentAnimation != null
							&& currentAnimation.isStarted()) {
						// end() fires onAnimationEnd, so animationInProgress drops and the delay
						// before the next tip restarts.
						currentAnimation.end();
					}
					// If urgent text is not empty, start scrolling it.
					if (urgentText != null && urgentText.length() != 0) {
						// Dropping the tip means that once the urgent text is cleared,
						// drawThisView takes its no-text branch and chooses a fresh tip after
						// animationDelay.
						animatedText = "";
						// Scrolling the text:
						urgentTextPaint.getTextBounds(urgentText, 0,
								urgentText.length(), bounds);
						urgentTextWidth = bounds.width();
						// Only text wider than the view scrolls: 600 px text plus the 150 px gap
						// scrolls 750 px in 5250 ms and repeats, snapping back to 0 where the
						// second copy already stood.
						if (urgentTextWidth > viewWidth) {
							urgentShiftXAnimator.setFloatValues(0,
									-(urgentTextWidth + textGap));
							urgentShiftXAnimator
									.setDuration((long) (shiftTimePerPixel * (urgentTextWidth + textGap)));
							urgentShiftXAnimator.start();

						}
						// Flashing the text:
						urgentColorAnimator.start();
					} else {
						// A null value is stored as "" so the drawing code's length checks hold.
						urgentText = "";
					}
				}
			} else if (msg.arg1 == ACTION_SET_ANIMATED_TEXT) {
				if (viewWidth == 0 || viewHeight == 0) {
					// If view is not ready for redraw yet,
					// just prepare text for future
					animatedText = msg.getData().getString("animated_text");
				} else {
					// Otherwise, set text and start its appearance
					animatedText = msg.getData().getString("animated_text");
					// Resets every animated field to fully visible and unshifted, so the chosen
					// appear animator starts from a known state.
					textAlpha = 0xff;
					textShiftY = 0;
					textShiftX = 0;
					textHueShift = 0;
					touchTranslationX = 0;
					paintForAnimatedText.getTextBounds(animatedText, 0,
							animatedText.length(), bounds);
					textWidth = bounds.width();
					// Scrolling one full period takes shiftTimePerPixel per pixel of text plus
					// gap.
					middleShiftX.setDuration(shiftTimePerPixel * (textWidth + textGap));
					// Picks fade-in or slide-down with equal chance.
					if (rand.nextInt(2) == 0) {
						currentAnimation = appearAlpha;
					} else {
						currentAnimation = appearShiftY;
					}
					currentAnimation.start();
					animationInProgress = true;
					animationBeginTime = System.currentTimeMillis();
				}
			}
			
			
		}
	}

	public InfoSurfaceView(Context context, float lineThickness, int lineColor,
			int fillColor) {
		super(context);
		// holder is set by its field initializer, which runs after super(context) and before this
		// body.
		holder.addCallback(this);
		this.lineThickness = lineThickness;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	private class DrawingThread extends HandlerThread {
		public DrawingThread() {
			super("Info View Thread");
		}
	}

	/**
	 * Called from drawThisView whenever the canvas size differs from the stored one. Paints and
	 * animators are built once from the first size, guarded by appearShiftY, while the outline is
	 * rebuilt on every call.
	 */
	private void setContent() {
		if (appearShiftY == null) {
			maxUrgentShadowRadius = 0.2f * viewHeight;

			appearShiftY = ObjectAnimator.ofFloat(this, "textShiftY", -1, 0);
			appearShiftY.setDuration(appearDuration);
			appearShiftY.addListener(animatorListener);
			appearShiftY.setInterpolator(new LinearInterpolator());

			appearAlpha = ObjectAnimator.ofInt(this, "textAlpha", 0, 255);
			appearAlpha.setDuration(appearDuration);
			appearAlpha.addListener(animatorListener);
			appearAlpha.setInterpolator(new LinearInterpolator());

			// Animates from textShiftX's value at creation to -1, one full period leftward; its
			// duration is set per text in ACTION_SET_ANIMATED_TEXT.
			middleShiftX = ObjectAnimator.ofFloat(this, "textShiftX",
					textShiftX, -1);
			middleShiftX.addListener(animatorListener);
			middleShiftX.setInterpolator(new LinearInterpolator());

			middleHueShift = ObjectAnimator.ofFloat(this, "textHueShift", 0,
					359);
			middleHueShift.setDuration(hueShiftDuration);
			middleHueShift.addListener(animatorListener);
			middleHueShift.setInterpolator(new LinearInterpolator());

			disappearShiftY = ObjectAnimator.ofFloat(this, "textShiftY", 0, 1);
			disappearShiftY.setDuration(disappearDuration);
			disappearShiftY.addListener(animatorListener);
			disappearShiftY.setInterpolator(new LinearInterpolator());

			disappearAlpha = ObjectAnimator.ofInt(this, "textAlpha", 0xff, 0);
			disappearAlpha.setDuration(disappearDuration);
			disappearAlpha.addListener(animatorListener);
			disappearAlpha.setInterpolator(new LinearInterpolator());

			// The values and duration are replaced in onTouchEvent before each use.
			returnToZero = ObjectAnimator.ofFloat(this, "touchTranslationX",
					touchTranslationX, -(textWidth + textGap));
			returnToZero.addListener(animatorListener);
			// Wait a little before returning to zero:
			returnToZero.setStartDelay(animationDelay);

			currentAnimation = appearAlpha;

			paintForAnimatedText = new Paint();
			paintForAnimatedText.setAntiAlias(true);
			paintForAnimatedText.setDither(true);
			paintForAnimatedText.setFilterBitmap(true);
			paintForAnimatedText.setTextAlign(Paint.Align.LEFT);
			// Integer division: a 50 px high view gets a 40 px text size.
			paintForAnimatedText.setTextSize(viewHeight * 4 / 5);

			// Flashes the glow by running shadow radius from max to 0 and back every 500 ms,
			// forever, until ACTION_SET_URGENT_TEXT ends it.
			urgentColorAnimator = ObjectAnimator.ofFloat(this,
					"urgentShadowRadius", maxUrgentShadowRadius, 0);
			urgentColorAnimator.setDuration(500);
			urgentColorAnimator.setRepeatCount(ValueAnimator.INFINITE);
			urgentColorAnimator.setRepeatMode(ValueAnimator.REVERSE);

			// The 0 to 0 values are placeholders; ACTION_SET_URGENT_TEXT sets the real range
			// before starting it.
			urgentShiftXAnimator = ObjectAnimator.ofFloat(this,
					"urgentTextShiftX", 0, 0);
			urgentShiftXAnimator.setRepeatCount(ValueAnimator.INFINITE);
			urgentShiftXAnimator.setInterpolator(new LinearInterpolator());

			urgentTextPaint = new Paint();
			urgentTextPaint.setAntiAlias(true);
			urgentTextPaint.setDither(true);
			urgentTextPaint.setFilterBitmap(true);
			urgentTextPaint.setTextAlign(Paint.Align.LEFT);
			urgentTextPaint.setColor(getContext().getResources().getColor(
					R.color.orange_bright));
			urgentTextPaint.setTextSize(viewHeight * 4 / 5);
			urgentTextPaint.setShadowLayer(urgentShadowRadius, 0, 0, Color.YELLOW);

			usefulTips = getResources().getStringArray(R.array.info_useful_tips);
			uselessTips = getResources().getStringArray(
					R.array.info_useless_strings);

			paintForOuterPath.setStyle(Paint.Style.FILL);
			paintForOuterPath.setColor(lineColor);
			paintForOuterPath.setAntiAlias(true);
		}

		// Outline: top and bottom edges inset by lineThickness, closed on the right by a
		// half-ellipse whose box is viewHeight wide. INVERSE_EVEN_ODD fills everything outside
		// this shape, forming the border and hiding text that overflows it.
		outlinePath = new Path();
		outlinePath.moveTo(lineThickness, lineThickness);
		outlinePath.lineTo(viewWidth - viewHeight / 2 - lineThickness,
				lineThickness);
		RectF outerArcBox = new RectF();
		outerArcBox.left = viewWidth - viewHeight - lineThickness;
		outerArcBox.right = viewWidth - lineThickness;
		outerArcBox.top = 0 + lineThickness;
		outerArcBox.bottom = viewHeight - lineThickness;
		outlinePath.arcTo(outerArcBox, -90, 180);
		outlinePath.lineTo(lineThickness, viewHeight - lineThickness);
		outlinePath.close();
		outlinePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

		// Going through the handler means the text is re-measured with the new paints and size.
		if (urgentText != null) {
			// Re-apply the pending urgent text
			setUrgentText(urgentText);
		} else if (animatedText != null) {
			// Otherwise re-apply the pending animated text
			setAnimatedText(animatedText);
		}
	}

	/**
	 * Set by surface callbacks on the UI thread and read on the drawing thread, hence volatile.
	 */
	private volatile boolean canDraw;

	/**
	 * Runs once per ACTION_DRAW on the drawing thread.
	 */
	public void drawThisView(Canvas canvas) {
		// Also true on the first frame, since the stored size starts at 0.
		if (viewWidth != canvas.getWidth() || viewHeight != canvas.getHeight()) {
			viewWidth = canvas.getWidth();
			viewHeight = canvas.getHeight();
			setContent();
		}

		canvas.drawColor(fillColor);

		if (animationEndTime == 0) {
			// Start the delay countdown from the first drawn frame
			animationEndTime = System.currentTimeMillis();
		}

		if (urgentText != null && (urgentText.length() != 0)) {

			urgentTextPaint.setShadowLayer(urgentShadowRadius, 0, 0, Color.YELLOW);
			
			// The baseline viewHeight / 2 + textSize / 2.6 centres the glyphs: height 50 with size
			// 40 puts it at 25 + 15 = 40.
			canvas.drawText(
					urgentText,
					defaultShiftX + urgentTextShiftX,
					(int) (viewHeight / 2 + urgentTextPaint.getTextSize() / 2.6),
					urgentTextPaint);
			// A second copy trails the first by width + gap once the first's tail clears the right
			// edge: width 600, gap 150 and view 400 bring it in after a shift of -350, at x = 400.
			if (urgentTextWidth > viewWidth
					&& -urgentTextShiftX > urgentTextWidth + textGap
							- viewWidth) {
				canvas.drawText(
						urgentText,
						defaultShiftX + urgentTextShiftX + urgentTextWidth
								+ textGap,
						(int) (viewHeight / 2 + urgentTextPaint.getTextSize() / 2.6),
						urgentTextPaint);				
			}

		} else if (animatedText != null && animatedText.length() > 0) {
			// Rotates the base hue by textHueShift and wraps at 360, so 300 + 100 becomes 40.
			Color.colorToHSV(textColor, originalHSV);
			modifiedHSV = originalHSV;
			modifiedHSV[0] = (originalHSV[0] + textHueShift) % 360;
			paintForAnimatedText.setColor(Color.HSVToColor(modifiedHSV));
			paintForAnimatedText.setAlpha(textAlpha);
			// Java's remainder keeps the sign, so -800 % 750 gives -50, keeping the offset within
			// one period.
			touchTranslationX = touchTranslationX % (textWidth + textGap);
			canvas.drawText(animatedText, defaultShiftX + textShiftX
					* (textWidth + textGap) + touchTranslationX, textShiftY
					* viewHeight
					+ (int) (viewHeight / 2 + paintForAnimatedText.getTextSize() / 2.6),
					paintForAnimatedText);
			if (textWidth > viewWidth
					&& textShiftX * (textWidth + textGap) + touchTranslationX < -(textWidth
							+ textGap - viewWidth)) {
				canvas.drawText(animatedText, defaultShiftX
						+ (textShiftX + 1) * (textWidth + textGap)
						+ touchTranslationX, textShiftY
						* viewHeight
						+ (int) (viewHeight / 2 + paintForAnimatedText.getTextSize() / 2.6),
						paintForAnimatedText);
			}
			// Wrap the shift once the text has scrolled fully out of view
			if (-textShiftX * (textWidth + textGap) > textWidth) {
				textShiftX++;
			}

			// Start the next animation only if the following conditions are met:
			// no animation in progress,
			// the view is not touched by user,
			// and the message has been shown for animationDelay.
			if (!animationInProgress
					&& System.currentTimeMillis() - animationEndTime > animationDelay
					&& !touchInProgress) {
				// After a disappear animation a new tip follows, useful 4 times in 5. Otherwise,
				// within totalDuration, a middle phase repeats; past it, a disappear animation is
				// chosen.
				if (currentAnimation == disappearAlpha
						|| currentAnimation == disappearShiftY) {
					// Set new text to show
					if (rand.nextInt(5) > 0) {
						setAnimatedText(usefulTips[rand
								.nextInt(usefulTips.length)]);
					} else {
						setAnimatedText(uselessTips[rand
								.nextInt(uselessTips.length)]);
					}
				} else {
					// Continue current animation
					if (System.currentTimeMillis() - animationBeginTime < totalDuration) {
						// Text that fits never scrolls; wider text scrolls or shifts hue with
						// equal chance.
						if (textWidth <= viewWidth || rand.nextInt(2) != 0) {
							currentAnimation = middleHueShift;
						} else {
							currentAnimation = middleShiftX;
						}
					} else {
						animationBeginTime = 0;
						// Time is over: let the text disappear
						if (rand.nextInt(2) == 0) {
							currentAnimation = disappearAlpha;
						} else {
							currentAnimation = disappearShiftY;
						}
					}
					// Started directly because drawThisView already runs on the handler's thread.
					currentAnimation.start();
					animationInProgress = true;
				}
			}
		} else {
			// No text to show: pick a new tip after the delay.
			if (System.currentTimeMillis() - animationEndTime > animationDelay) {
				if (rand.nextInt(5) > 0) {
					setAnimatedText(usefulTips[rand.nextInt(usefulTips.length)]);
				} else {
					setAnimatedText(uselessTips[rand
							.nextInt(uselessTips.length)]);
				}
			}
		}

		// Drawn last so the inverse fill covers text outside the banner shape.
		canvas.drawPath(outlinePath, paintForOuterPath);
	}

	public String getAnimatedText() {
		return animatedText;
	}

	/**
	 * Before the handler exists the text is only stored; afterwards it is queued, so a call from
	 * drawThisView takes effect on a later message, not mid-frame.
	 */
	private void setAnimatedText(String animatedText) {
		if (infoViewHandler != null) {
			Message message = infoViewHandler.obtainMessage();
			message.arg1 = ACTION_SET_ANIMATED_TEXT;
			Bundle data = new Bundle();
			data.putString("animated_text", animatedText);
			message.setData(data);
			infoViewHandler.sendMessage(message);
		} else {
			this.animatedText = animatedText;
		}
	}

	/**
	 * Callable from any thread; queues the change onto the drawing thread. Null or empty clears
	 * the urgent text.
	 */
	public void setUrgentText(String urgentText) {
		if (infoViewHandler != null) {
			Message message = infoViewHandler.obtainMessage();
			message.arg1 = ACTION_SET_URGENT_TEXT;
			Bundle data = new Bundle();
			data.putString("urgent_text", urgentText);
			message.setData(data);
			infoViewHandler.sendMessage(message);
		} else {
			this.urgentText = urgentText;
		}
	}

	public String getUrgentText() {
		return urgentText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging works only for a tip wider than the view that is fully visible and not sliding
		// vertically; every event is consumed either way.
		if (textWidth > viewWidth && textAlpha == 255 && textShiftY == 0
				&& animatedText.length() > 0) {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN: {
				Message msg = infoViewHandler.obtainMessage();
				// cancel() leaves a running returnToZero where it is, while end() would jump to
				// its final value; other animations are ended so the listener records their end.
				if (currentAnimation == returnToZero) {
					msg.arg1 = ACTION_CANCEL_CURRENT_ANIMATION;
				} else {
					msg.arg1 = ACTION_END_CURRENT_ANIMATION;
				}
				infoViewHandler.sendMessage(msg);
				touchX0 = event.getX();
				// Folds textShiftX into the pixel offset so the text does not jump: a shift of
				// -0.2 with a 750 px period gives -150 px.
				savedTranslation = textShiftX * (textWidth + textGap)
						+ touchTranslationX;
				textShiftX = 0;
				touchInProgress = true;
				touchTranslationX = savedTranslation;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// Clamped to one period, from -(textWidth + textGap) up to 0.
				touchTranslationX = event.getX() - touchX0 + savedTranslation;
				if(touchTranslationX > 0) {
					touchTranslationX = 0;
				} else if(touchTranslationX < -(textWidth + textGap)) {
					touchTranslationX = -(textWidth + textGap);
				}
				break;
			}

			case MotionEvent.ACTION_UP:			
				touchX0 = 0;
				savedTranslation = 0;
			{
				// Finishes the period at constant speed after animationDelay: offset -300 with a
				// 750 px period leaves 450 px, taking 3150 ms.
				returnToZero
						.setDuration((long) (shiftTimePerPixel * ((textWidth
								+ textGap + touchTranslationX) % (textWidth + textGap))));
				returnToZero.setFloatValues(touchTranslationX, -(textWidth
						+ textGap));
				currentAnimation = returnToZero;
				Message msg = infoViewHandler.obtainMessage();
				msg.arg1 = ACTION_START_CURRENT_ANIMATION;
				// Mark the animation as running before the handler starts it
				animationInProgress = true;
				infoViewHandler.sendMessage(msg);
				touchInProgress = false;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				touchInProgress = false;
				break;
			}
		}
		return true;
	}

    public int getTextColor() {
		return textColor;
	}

	/**
	 * Stores the HSV form that drawThisView rotates by textHueShift.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		Color.colorToHSV(textColor, originalHSV);
		modifiedHSV = originalHSV;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		if (paintForOuterPath != null) {
			paintForOuterPath.setColor(this.lineColor);
		}
	}

	public int getFillColor() {
		return fillColor;
	}

	/**
	 * Background colour painted first on every frame.
	 */
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	int lineColor;
	int fillColor;

	SurfaceHolder holder = getHolder();

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread and handler are made once per attached view and reused when the surface is
		// recreated; getLooper waits until the thread's looper is ready.
		if (drawingThread == null) {
			drawingThread = new DrawingThread();
			drawingThread.start();
			Looper looper = drawingThread.getLooper();
			infoViewHandler = new InfoViewHandler(looper);
		}
		// canDraw must be set before the first ACTION_DRAW, or that message draws nothing and the
		// loop never starts.
		canDraw = true;
		Message message = infoViewHandler.obtainMessage();
		message.arg1 = ACTION_DRAW;
		infoViewHandler.sendMessage(message);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The running loop sees this on its next message and stops reposting.
		canDraw = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The discarded view's thread and the animators on it end here.
		if (drawingThread != null) {
			drawingThread.quit();
			// Nulling the field lets a later surfaceCreated build a new thread and handler.
			drawingThread = null;
		}
		super.onDetachedFromWindow();
	}

	public float getDefaultShiftX() {
		return defaultShiftX;
	}

	public void setDefaultShiftX(float defaultShiftX) {
		this.defaultShiftX = defaultShiftX;
	}

	/**
	 * These getter and setter pairs are the properties the ObjectAnimators target by name, such as
	 * "textShiftY", "textAlpha" and "touchTranslationX"; renaming one stops its animator from
	 * finding it.
	 */
	public float getTextShiftY() {
		return textShiftY;
	}

	public void setTextShiftY(float textShiftY) {
		this.textShiftY = textShiftY;
	}

	public float getTextShiftX() {
		return textShiftX;
	}

	public void setTextShiftX(float textShiftX) {
		this.textShiftX = textShiftX;
	}

	public float getTextHueShift() {
		return textHueShift;
	}

	public void setTextHueShift(float textHueShift) {
		this.textHueShift = textHueShift;
	}

	public int getTextAlpha() {
		return textAlpha;
	}

	public void setTextAlpha(int textAlpha) {
		this.textAlpha = textAlpha;
	}

	public float getUrgentTextShiftX() {
		return urgentTextShiftX;
	}

	public void setUrgentTextShiftX(float urgentTextShiftX) {
		this.urgentTextShiftX = urgentTextShiftX;
	}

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

}
