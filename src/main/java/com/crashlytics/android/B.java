/*
 * Runs a start-up step on the given Crashlytics instance with the stored context and delay, then
 * calls e() on its h field. Any Exception is logged through ba.b instead of propagating.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * Background task that runs the Crashlytics start-up and releases the latch once done.
 */
final class B extends i {
  private Crashlytics crashlytics;

  private Context context;

  private float delay;

  private CountDownLatch latch;

  B(Crashlytics crashlytics, Context context, float delay, CountDownLatch latch) {
    this.crashlytics = crashlytics;
    this.context = context;
    this.delay = delay;
    this.latch = latch;
  }

  @Override
  public final void a() {
    try {
      Crashlytics.access$3400(this.crashlytics, this.context, this.delay);
      this.crashlytics.h.e();
      return;
    } catch (Exception exception) {
      ba.b("Problem encountered during Crashlytics initialization.", exception);
      return;
    } finally {
      // Runs on success and on failure, so a thread waiting on the latch is never left blocked by
      // a failed start-up.
      this.latch.countDown();
    }
  }
}
