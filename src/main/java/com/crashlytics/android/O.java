/*
 * A Runnable that, when run, passes F.access$3600(controller, n.a) back into controller.a.
 */
package com.crashlytics.android;

final class O implements Runnable {
  private F controller;

  O(F controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    this.controller.a(F.access$3600(this.controller, n.a));
  }
}
