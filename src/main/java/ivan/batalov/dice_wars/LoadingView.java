/*
 * Shows a loading image spinning on a black background, drawn by a background thread onto the
 * view's surface. The surface callbacks control the thread: surfaceCreated flags any earlier
 * thread to stop and starts a new one, surfaceChanged starts a fresh one only if the current one
 * has stopped, and surfaceDestroyed clears its flag and waits for it to exit. The thread and the
 * callbacks share the holder and the volatile canDraw flag, which is how a drawing loop is told to
 * end.
 */
package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public class LoadingView extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder surfaceHolder = getHolder();
	private LoadingViewThread drawThread;
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder.addCallback(this);
		
		drawThread = new LoadingViewThread();
	}

	public LoadingView(Context context) {
		super(context);
		
		surfaceHolder.addCallback(this);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println("loading view surface changed");
		
		// A thread that stopped itself after an IllegalStateException is replaced here, so a
		// resized surface keeps animating.
		if (!drawThread.canDraw) {
			System.out.println("loading view thread restarted");
			drawThread = new LoadingViewThread();
			drawThread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("loading view surface created");
		
		if (drawThread != null) {
			//stopping the previous drawing thread
			drawThread.canDraw = false;
		}
		// The previous thread is only flagged, not joined; it leaves its loop at its next check of
		// canDraw.
		drawThread = new LoadingViewThread();
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("loading view surface destroyed");
		drawThread.canDraw = false;
		// The surface must not be drawn on once this returns, so the thread is waited for.
		try {
			drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public LoadingViewThread getDrawThread() {
		return drawThread;
	}
	
	public class LoadingViewThread extends Thread {
		long startTime = 0L;
		long currentTime = 0L;
		long period = 200L;
		/**
		 * Written by the surface callbacks and read by run on another thread, so volatile lets the
		 * loop see the change.
		 */
		public volatile boolean canDraw = true;
		Bitmap image;
		Paint paint;
		Matrix matrix;
		
		public LoadingViewThread() {
			image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.loading_image);
			paint = new Paint();
			paint.setFilterBitmap(true);
			matrix = new Matrix();
		}
		
		@Override
		public void run() {
			while (canDraw) {
				try {
					if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
						Canvas canvas = surfaceHolder.lockCanvas();
						if (canvas != null) {
							//preventing drawing for areas less than 1 pixels wide
							if (canvas.getWidth() > 0) {
								// The first frame with a width centers the image once: a 400-pixel
								// canvas and a 100-pixel image give a 150-pixel offset.
								if (startTime == 0L) {
									startTime = AnimationUtils.currentAnimationTimeMillis();
									matrix.setTranslate((canvas.getWidth() - image.getWidth()) / 2,
											(canvas.getHeight() - image.getHeight()) / 2);
								}
								
								//clear the screen
								canvas.drawColor(Color.BLACK);
								
								currentTime = AnimationUtils.currentAnimationTimeMillis();
								if (currentTime - startTime > period) {
									// preRotate turns about the image's own center before the
									// centering translation, so it spins in place; six 60-degree
									// steps at one per 200 ms make a full turn in about 1.2
									// seconds.
									matrix.preRotate(60, image.getWidth() / 2, image.getHeight() / 2);
									startTime = currentTime;
								}
								
								canvas.drawBitmap(image, matrix, paint);
							}
							// Posted even when nothing was drawn, so the locked canvas is
							// released.
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
					//waiting out the rest of the rotation period
					Thread.sleep(Math.max(0L, period - (AnimationUtils.currentAnimationTimeMillis() - startTime)));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					//preventing the thread from running after it was killed
					canDraw = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
