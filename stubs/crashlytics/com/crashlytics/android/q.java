package com.crashlytics.android;

import java.io.IOException;

/**
 * A stand-in for the Crashlytics SDK's exception for a writer that has no output stream.
 */
final class q extends IOException {
  q() {
    super("No output stream to write to.");
  }
}
