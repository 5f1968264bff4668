/*
 * An Android Animator that computes no frames itself: it only tracks elapsed time and notifies
 * listeners when the duration runs out. start records a start timestamp and posts an end Runnable
 * to a Handler. pause and resume add timestamps to a shared list and remove or repost that
 * Runnable using the remaining time, which getTimeLeft works out from the list. setDuration
 * rewrites the list so the fraction already animated stays the same, and callers read progress
 * through getAnimationFraction. The Handler comes from the no-argument constructor, so it is bound
 * to the Looper of the thread that constructs the animator.
 */
package ivan.batalov.dice_wars;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * An implementation of the Animator class.
 *
 * This animator is pausable, resumable, and its duration can be changed at any time.
 */
public class MyAnimator extends Animator {

  /**
   * State moves from NONE to RUNNING, between RUNNING and PAUSED, and then to ENDED or CANCELLED,
   * while start resets it from any state.
   */
  public static final int STATE_NONE = 0;
  public static final int STATE_RUNNING = 1;
  public static final int STATE_PAUSED = 2;
  public static final int STATE_ENDED = 3;
  public static final int STATE_CANCELLED = 4;

  private long duration = 200;
  private TimeInterpolator interpolator = new LinearInterpolator();
  // Alternating start (even index) and pause (odd index) timestamps
  private ArrayList<Long> startPauseTimes = new ArrayList<>();
  private volatile int state = STATE_NONE;
  private ArrayList<AnimatorListener> listeners = new ArrayList<>();
  /**
   * A new Runnable is created on each start, and pause, cancel, end and setDuration remove this
   * exact instance from the handler.
   */
  private Runnable animationEndControl;
  private Handler handler = new Handler();

  public MyAnimator() {
  }


  public MyAnimator(final long duration) {
    this();
    this.duration = duration;
  }

  @Override
  public void start() {

    // Restarting an active animation cancels it first, so listeners get onAnimationCancel before
    // the new onAnimationStart.
    if (state == STATE_RUNNING || state == STATE_PAUSED) {
      cancel();
    }
    startPauseTimes.clear();
    startPauseTimes.add(SystemClock.uptimeMillis());
    if (!getListeners().isEmpty()) {
      // Iterating over a copy lets a listener add or remove listeners inside its callback without
      // a ConcurrentModificationException.
      for (AnimatorListener listener : new ArrayList<>(getListeners())) {
        listener.onAnimationStart(this);
      }
    }
    // We have to schedule an action that ends the animation after the specified duration
    animationEndControl = new Runnable() {
      @Override
      public void run() {
        state = STATE_ENDED;
        System.out.println("animation ended");
        if (!getListeners().isEmpty()) {
          for (AnimatorListener listener : new ArrayList<>(getListeners())) {
            listener.onAnimationEnd(MyAnimator.this);
          }
        }
      }
    };
    handler.postDelayed(animationEndControl, duration);
    state = STATE_RUNNING;
    System.out.println("animation started. Duration: " + duration + " ms");
  }

  @Override
  public void pause() {
    if (state == STATE_RUNNING) {
      // The pause timestamp lands at an odd index and closes the current running interval.
      startPauseTimes.add(SystemClock.uptimeMillis());
      handler.removeCallbacks(animationEndControl);
      state = STATE_PAUSED;
      System.out.println("animation paused");
    }
  }

  /**
   * Subtracts each run interval from the duration, and an open interval at the end is measured up
   * to now. Example: duration 200, times [1000, 1050, 1100], now 1130 gives intervals of 50 and
   * 30, leaving 120. The result goes negative once more than the duration has run.
   */
  private long getTimeLeft() {
    long timeDifference = duration;
    for (int i = 0; i < (startPauseTimes.size() + 1) / 2; i++) {
      long tempSum = startPauseTimes.get(i * 2);
      timeDifference -= (startPauseTimes.size() > i * 2 + 1 ?
        startPauseTimes.get(i * 2 + 1) : SystemClock.uptimeMillis()) - tempSum;
    }
    return timeDifference;
  }

  @Override
  public void resume() {
    if (state == STATE_PAUSED) {
      // The resume timestamp is added first, so the new interval counts from now and has used no
      // time yet.
      startPauseTimes.add(SystemClock.uptimeMillis());
      long timeDifference = getTimeLeft();
      // Reschedule the end action with the remaining time
      handler.postDelayed(animationEndControl, timeDifference);
      state = STATE_RUNNING;
      System.out.println("animation resumed. Time left: " + timeDifference);
    }
  }

  @Override
  public void cancel() {
    if (state == STATE_RUNNING || state == STATE_PAUSED) {
      state = STATE_CANCELLED;
      handler.removeCallbacks(animationEndControl);
      if (!getListeners().isEmpty()) {
        for (AnimatorListener listener : new ArrayList<>(getListeners())) {
          listener.onAnimationCancel(this);
        }
      }
    }
  }

  @Override
  public void end() {
    // Notifies listeners at once and removes the scheduled end action so onAnimationEnd is not
    // sent again.
    if (state == STATE_RUNNING || state == STATE_PAUSED) {
      state = STATE_ENDED;
      handler.removeCallbacks(animationEndControl);
      if (!getListeners().isEmpty()) {
        for (AnimatorListener listener : new ArrayList<>(getListeners())) {
          listener.onAnimationEnd(this);
        }
      }
    }
  }

  @Override
  public boolean isPaused() {
    return state == STATE_PAUSED;
  }

  @Override
  public boolean isStarted() {
    return state == STATE_RUNNING || state == STATE_PAUSED;
  }

  @Override
  public void setStartDelay(final long startDelay) {
    // we don't support startDelay in our animator
  }

  @Override
  public long getStartDelay() {
    // we don't support startDelay in our animator
    return 0;
  }

  @Override
  public void setInterpolator(final TimeInterpolator value) {
    // we don't support interpolating time in our animator
  }

  @Override
  public long getDuration() {
    return duration;
  }

  @Override
  public boolean isRunning() {
    return state == STATE_RUNNING;
  }

  public boolean isCancelled() {
    return state == STATE_CANCELLED;
  }

  public boolean isEnded() {
    return state == STATE_ENDED;
  }

  /**
   * Before any start the list is empty, so timeLeft equals duration and the fraction is 0. A
   * timeLeft of 120 out of 200 gives 0.4.
   */
  public double getAnimationFraction() {
    long timeLeft = getTimeLeft();
    System.out.println("time left: " + timeLeft);
    return ((double) (duration - timeLeft)) / duration;
  }

  @Override
  public MyAnimator setDuration(final long duration) {
    if (state == STATE_RUNNING || state == STATE_PAUSED) {
      // Keep the fraction already animated by moving the start time
      long currentTime = SystemClock.uptimeMillis();
      double fractionAnimated = getAnimationFraction();
      // The fraction is still based on the old duration, since the field changes later. Example:
      // fraction 0.4 with a new duration of 500 moves the start 200 ms back.
      long newStartTime = currentTime - Math.round(fractionAnimated * duration);
      System.out.println("fraction passed: "+fractionAnimated+", new start time: "+newStartTime+
          ", current time: "+currentTime+", time difference: "+(currentTime - newStartTime));
      startPauseTimes.clear();
      startPauseTimes.add(newStartTime);
      this.duration = duration;
      if (state == STATE_PAUSED) {
        // Closes the rebuilt interval at now. No end action is posted, because resume posts one
        // later.
        startPauseTimes.add(currentTime);
      } else {
        handler.removeCallbacks(animationEndControl);
        // Reschedules with the time left under the new duration, 500 - 200 = 300 in the example
        // above.
        handler.postDelayed(animationEndControl, getTimeLeft());
      }
    } else {
      this.duration = duration;
    }
    return this;
  }

  @Override
  public ArrayList<AnimatorListener> getListeners() {
    return listeners;
  }

  @Override
  public void addListener(final AnimatorListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(final AnimatorListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void removeAllListeners() {
    listeners.clear();
  }


}
