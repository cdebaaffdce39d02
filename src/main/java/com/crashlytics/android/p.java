/*
 * Encodes protobuf wire-format fields (tag, then payload) into a 4096-byte buffer and writes the
 * buffer to the OutputStream only when it fills or flush() is called. The static b/d/e/f methods
 * return the byte count that the matching write method produces, which lets a caller work out a
 * length prefix before writing. Every write goes through d, b or a(byte[]), and these keep
 * position within the buffer.
 */
package com.crashlytics.android;

import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffered writer for the protobuf wire format (tags, varints, zigzag values).
 */
final class p implements Flushable {
  private final byte[] buffer;

  /**
   * Always equal to buffer.length; reaching it triggers a write to the stream.
   */
  private final int limit;

  private final OutputStream output;

  /**
   * Next free index in the buffer; always between 0 and limit, and reset to 0 by each flush.
   */
  private int position;
  
  private p(OutputStream output, byte[] buffer) {
    this.output = output;
    this.buffer = buffer;
    this.position = 0;
    this.limit = buffer.length;
  }

  public static p a(OutputStream output) {
    return new p(output, new byte[4096]);
  }

  public final void a(int fieldNumber, float value) throws IOException {
    // Wire type 5 is followed by exactly four bytes, matching the size returned by b(int, float).
    g(fieldNumber, 5);
    int bits = Float.floatToRawIntBits(value);
    // little-endian 32-bit value
    d(bits & 0xFF);
    d(bits >> 8 & 0xFF);
    d(bits >> 16 & 0xFF);
    d(bits >>> 24);
  }

  public final void a(int fieldNumber, long value) throws IOException {
    g(fieldNumber, 0);
    a(value);
  }

  public final void a(int fieldNumber, boolean value) throws IOException {
    g(fieldNumber, 0);
    d(value ? 1 : 0);
  }

  public final void a(int fieldNumber, String value) throws IOException {
    g(fieldNumber, 2);
    byte[] bytes = value.getBytes("UTF-8");
    b(bytes.length);
    a(bytes);
  }

  public final void a(int fieldNumber, k message) throws IOException {
    g(fieldNumber, 2);
    // The length prefix comes from message.a(), so the payload copied below must be exactly that
    // many bytes.
    b(message.a());
    int size = message.a();
    if (this.limit - this.position >= size) {
      message.a(this.buffer, 0, this.position, size);
      this.position += size;
      return;
    } 
    // Example with a 4096-byte buffer, position = 4000 and size 10000: 96 bytes fill the buffer, it is
    // flushed, and the 9904 left exceed the buffer, so they are streamed.
    int i = this.limit - this.position;
    message.a(this.buffer, 0, this.position, i);
    int j = 0 + i;
    size -= i;
    this.position = this.limit;
    a();
    // After the flush, position is 0, so a remainder no longer than the buffer is copied to its
    // start.
    if (size <= this.limit) {
      message.a(this.buffer, j, 0, size);
      this.position = size;
      return;
    } 
    // too large for the buffer: stream the remainder straight to the output
    InputStream inputStream = message.b();
    // The stream restarts at the beginning of the message, so the j bytes already written are
    // skipped first; a short skip or a short read throws IllegalStateException.
    long l = j;
    if (l != inputStream.skip(l))
      throw new IllegalStateException("Skip failed."); 
    while (true) {
      if (size <= 0)
        return; 
      j = Math.min(size, this.limit);
      i = inputStream.read(this.buffer, 0, j);
      if (i != j)
        throw new IllegalStateException("Read failed."); 
      this.output.write(this.buffer, 0, i);
      size -= i;
    } 
  }

  public final void a(int fieldNumber, int value) throws IOException {
    g(fieldNumber, 0);
    b(value);
  }

  /**
   * A negative int is written as a sign-extended 64-bit varint, which is always 10 bytes; e(int,
   * int) reports that same size.
   */
  public final void b(int fieldNumber, int value) throws IOException {
    g(fieldNumber, 0);
    if (value >= 0) {
      b(value);
      return;
    }
    // negative values are sign-extended to 64 bits
    a((long) value);
  }

  /**
   * Zigzag maps -1 to 1, 1 to 2 and -2 to 3, so values near zero stay one byte.
   */
  public final void c(int fieldNumber, int value) throws IOException {
    g(fieldNumber, 0);
    b(e(value));
  }

  public static int b(int fieldNumber, float value) {
    return a(fieldNumber) + 4;
  }

  public static int b(int fieldNumber, long value) {
    fieldNumber = a(fieldNumber);
    // Each mask checks whether the value fits in 7, 14, ... 63 bits. For example, 300 fits in 14
    // bits, giving 2 bytes, while any negative value needs 10.
    return fieldNumber + ((value & 0xFFFFFFFFFFFFFF80L) == 0L ? 1 : (((value & 0xFFFFFFFFFFFFC000L) == 0L) ? 2 : (((value & 0xFFFFFFFFFFE00000L) == 0L) ? 3 : (((value & 0xFFFFFFFFF0000000L) == 0L) ? 4 : (((value & 0xFFFFFFF800000000L) == 0L) ? 5 : (((value & 0xFFFFFC0000000000L) == 0L) ? 6 : (((value & 0xFFFE000000000000L) == 0L) ? 7 : (((value & 0xFF00000000000000L) == 0L) ? 8 : (((value & Long.MIN_VALUE) == 0L) ? 9 : 10)))))))));
  }

  public static int b(int fieldNumber, boolean value) {
    return a(fieldNumber) + 1;
  }

  public static int b(int fieldNumber, k message) {
    fieldNumber = a(fieldNumber);
    int i = message.a();
    // Tag size, plus payload size, plus the varint size of the length prefix.
    return fieldNumber + (i + c(message.a()));
  }

  public static int d(int fieldNumber, int value) {
    return a(fieldNumber) + c(value);
  }

  public static int e(int fieldNumber, int value) {
    fieldNumber = a(fieldNumber);
    return fieldNumber + (value >= 0 ? c(value) : 10);
  }

  public static int f(int fieldNumber, int value) {
    return a(fieldNumber) + c(e(value));
  }

  /**
   * The pending buffer goes to the stream and position drops to 0; without a stream, q is thrown
   * instead.
   */
  private void a() throws IOException {
    if (this.output == null)
      throw new q(); 
    this.output.write(this.buffer, 0, this.position);
    this.position = 0;
  }

  @Override
  public final void flush() throws IOException {
    // With no stream, flush does nothing rather than throwing as a() does.
    if (this.output != null)
      a(); 
  }

  private void d(int value) throws IOException {
    byte b = (byte)value;
    // The buffer is emptied before the byte is stored, so position never passes limit.
    if (this.position == this.limit)
      a(); 
    byte[] buffer = this.buffer;
    value = this.position;
    this.position = value + 1;
    buffer[value] = b;
  }

  public final void a(byte[] bytes) throws IOException {
    int remaining = bytes.length;
    if (this.limit - this.position >= remaining) {
      System.arraycopy(bytes, 0, this.buffer, this.position, remaining);
      this.position += remaining;
      return;
    } 
    int space = this.limit - this.position;
    System.arraycopy(bytes, 0, this.buffer, this.position, space);
    int offset = 0 + space;
    remaining -= space;
    this.position = this.limit;
    a();
    // A remainder that fits is buffered; a larger one bypasses the buffer and goes straight to the
    // stream.
    if (remaining <= this.limit) {
      System.arraycopy(bytes, offset, this.buffer, 0, remaining);
      this.position = remaining;
      return;
    } 
    this.output.write(bytes, offset, remaining);
  }

  public final void g(int fieldNumber, int wireType) throws IOException {
    b(be.a(fieldNumber, wireType));
  }

  public static int a(int fieldNumber) {
    // Sizes every tag using wire type 0.
    return c(be.a(fieldNumber, 0));
  }

  // unsigned base-128 varint
  public final void b(int value) throws IOException {
    // Seven bits per byte, low bits first, with the high bit marking more to come: 300 becomes
    // 0xAC 0x02.
    while (true) {
      if ((value & 0xFFFFFF80) == 0) {
        d(value);
        return;
      } 
      d(value & 0x7F | 0x80);
      // The unsigned shift lets a negative int finish after five bytes instead of looping forever.
      value >>>= 7;
    } 
  }

  private void a(long value) throws IOException {
    while (true) {
      if ((value & 0xFFFFFFFFFFFFFF80L) == 0L) {
        d((int)value);
        return;
      } 
      d((int)value & 0x7F | 0x80);
      value >>>= 7L;
    } 
  }

  public static int c(int value) {
    // At most 5 bytes; any negative int reports 5.
    return ((value & 0xFFFFFF80) == 0) ? 1 : (((value & 0xFFFFC000) == 0) ? 2 : (((0xFFE00000 & value) == 0) ? 3 : (((value & 0xF0000000) == 0) ? 4 : 5)));
  }

  // zigzag encoding so small negative numbers stay short
  private static int e(int value) {
    return value << 1 ^ value >> 31;
  }
}
