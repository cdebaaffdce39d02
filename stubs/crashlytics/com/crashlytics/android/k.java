package com.crashlytics.android;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A stand-in for the Crashlytics SDK's immutable byte string: only the members p calls.
 */
final class k {
  private final byte[] a;

  k(byte[] bytes) {
    this.a = bytes.clone();
  }

  int a() {
    return this.a.length;
  }

  void a(byte[] target, int sourceOffset, int targetOffset, int count) {
    System.arraycopy(this.a, sourceOffset, target, targetOffset, count);
  }

  InputStream b() {
    return new ByteArrayInputStream(this.a);
  }
}
