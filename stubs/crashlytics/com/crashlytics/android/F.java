package com.crashlytics.android;

/**
 * A stand-in for the Crashlytics SDK's settings controller: only the members O calls.
 */
class F {
  /**
   * The settings last applied by a(Object).
   */
  Object b;

  /**
   * Stand-in of the controller's settings load from the given source.
   */
  static Object access$3600(F controller, n source) {
    return "settings from " + source;
  }

  void a(Object settings) {
    this.b = settings;
  }
}
