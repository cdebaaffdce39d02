package com.crashlytics.android;

import android.util.Log;

/**
 * A stand-in for the Crashlytics SDK's logger: only the member B calls.
 */
final class ba {
  static void b(String message, Throwable t) {
    Log.e("Crashlytics", message, t);
  }
}
