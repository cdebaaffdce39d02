package com.crashlytics.android;

/**
 * A stand-in for the Crashlytics SDK's background task base class: only the member B overrides.
 */
abstract class i {
  public abstract void a();
}
