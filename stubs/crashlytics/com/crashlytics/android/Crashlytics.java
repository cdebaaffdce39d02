package com.crashlytics.android;

import android.content.Context;

/**
 * A stand-in for the Crashlytics SDK's main class: only the members B calls.
 */
public class Crashlytics {
  /**
   * Stand-in of the part B tells once the start-up has returned; counts its e() calls.
   */
  static class Started {
    int a;

    void e() {
      a++;
    }
  }

  final Started h = new Started();

  /**
   * Stand-in of the SDK start-up; like the real one it needs a context.
   */
  static void access$3400(Crashlytics crashlytics, Context context, float delay) {
    if (context == null)
      throw new IllegalArgumentException("Crashlytics requires a non-null context.");
  }
}
