package com.crashlytics.android;

/**
 * A stand-in for the Crashlytics SDK's settings source: only the constant O passes.
 */
enum n {
  a
}
