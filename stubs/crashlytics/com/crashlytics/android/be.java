package com.crashlytics.android;

/**
 * A stand-in for the Crashlytics SDK's protobuf wire-format helper: only the member p calls.
 */
final class be {
  /**
   * The tag of a field: its number in the upper bits, its wire type in the lowest three.
   */
  static int a(int fieldNumber, int wireType) {
    return fieldNumber << 3 | wireType;
  }
}
