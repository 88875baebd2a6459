/*
 * Runs Play services updates through PlayServicesUpdater2 and adds a retry window and an overall
 * timeout. start stores the callback, posts the timeout runnable and makes the first attempt, and
 * each attempt uses a new PlayServicesUpdater2. A failed attempt is retried after RETRY_DELAY_MS
 * while uptime is still within RETRY_WINDOW_MS of start; after that the error is passed on. The
 * finished flag is shared by success, failure and timeout, so only the first of them reaches the
 * callback, and all retries and the timeout run on the handler.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for updating Play Services in-APK.
 *
 * <p>Adds time constraints and retry logic for {@link PlayServicesUpdater2}.
 */
class PlayServicesUpdater {
  /**
   * Overall cap of 72,000,000 ms (20 hours), after which PLAY_SERVICES_UPDATE_TIMEOUT is reported
   * if nothing has finished.
   */
  static final long UPDATE_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);
  /**
   * Failures are retried only for 120,000 ms from start.
   */
  static final long RETRY_WINDOW_MS =
      TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
  /**
   * 10,000 ms pause between a failed attempt and the next.
   */
  static final long RETRY_DELAY_MS =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private AddAccountCallback2 callback;
  private final Context context;
  private final Handler handler;
  /**
   * Set once in scheduleTimeout; retries do not extend it.
   */
  private long deadlineMillis;
  /**
   * Never reset, so an instance reports at most one outcome.
   */
  private boolean finished = false;

  PlayServicesUpdater(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  /**
   * The deadline must be set before the first attempt, because retryUpdate compares against it.
   */
  void start(AddAccountCallback2 callback) {
    this.callback = callback;
    scheduleTimeout();
    attemptUpdate();
  }

  private void attemptUpdate() {
    AddAccountCallback2 updateCallback =
        new AddAccountCallback2() {
          @Override
          public void onSuccess() {
            onUpdateSuccess();
          }

          @Override
          public void onError(AddAccountCallback2.AddErrorCode error) {
            retryUpdate(error);
          }

          @Override
          public void onProgress(float progress) {
            // Progress is forwarded without checking finished.
            callback.onProgress(progress);
          }
        };

    new PlayServicesUpdater2(context, handler).start(updateCallback);
  }

  private void scheduleTimeout() {
    // For example, a start at uptime 1,000,000 gives a deadline of 1,120,000, and a failure
    // reported at 1,130,000 ends the update instead of retrying.
    deadlineMillis = SystemClock.uptimeMillis() + RETRY_WINDOW_MS;
    // The timeout runnable is not removed on success; when it fires later, the finished check
    // turns it into a no-op.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            failUpdate(AddAccountCallback2.AddErrorCode.PLAY_SERVICES_UPDATE_TIMEOUT);
          }
        },
        UPDATE_TIMEOUT_MS);
  }

  /** Handles a successful update. */
  private void onUpdateSuccess() {
    if (finished) {
      return;
    }

    Log.i("dpcsupport", "Play services successfully updated.");
    finished = true;
    callback.onSuccess();
  }

  /** Retries update or calls {@link #failUpdate} if retry window has passed. */
  private void retryUpdate(AddAccountCallback2.AddErrorCode error) {
    if (finished) {
      return;
    }

    // A failure just before the deadline still schedules one more attempt 10 s later, and a
    // failure of that attempt then ends the update.
    if (SystemClock.uptimeMillis() > deadlineMillis) {
      failUpdate(error);
      return;
    }

    Log.i("dpcsupport", "Retrying Play Services update.");
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            attemptUpdate();
          }
        },
        RETRY_DELAY_MS);
  }

  /** Fails the update. */
  private void failUpdate(AddAccountCallback2.AddErrorCode error) {
    if (finished) {
      return;
    }

    finished = true;
    callback.onError(error);
  }
}
