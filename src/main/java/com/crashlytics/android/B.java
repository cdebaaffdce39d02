package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * Background task that runs the Crashlytics start-up and releases the latch once done.
 */
final class B extends i {
  /**
   * Only ever read here; a() passes it with the context and delay to the start-up call.
   */
  private Crashlytics d;

  private Context a;

  private float b;

  private CountDownLatch c;

  B(Crashlytics crashlytics, Context context, float delay, CountDownLatch latch) {
    this.d = crashlytics;
    this.a = context;
    this.b = delay;
    this.c = latch;
  }

  @Override
  public final void a() {
    try {
      // Exceptions are logged and swallowed, so a failed start-up never propagates out of this
      // task.
      Crashlytics.access$3400(this.d, this.a, this.b);
      this.d.h.e();
      return;
    } catch (Exception exception) {
      ba.b("Problem encountered during Crashlytics initialization.", exception);
      return;
    } finally {
      // Counted down on success and failure alike, so threads awaiting the latch are always
      // released.
      this.c.countDown();
    }
  }
}
