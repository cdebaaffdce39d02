package com.crashlytics.android;

final class O implements Runnable {
  private F a;

  O(F controller) {
    this.a = controller;
  }

  @Override
  public final void run() {
    F settingsController = this.a;
    // Feeds the helper's result for this same controller back into it.
    this.a.a(F.access$3600(settingsController, n.a));
  }
}
