/*
 * Each test makes p through p.a over a stream and compares the bytes that reach the stream, or the
 * sizes p reports, with expected values.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ProtobufWriterTest {
  /**
   * Narrows ints so that values from 0x80 to 0xFF can be written unsigned.
   */
  private static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++)
      out[i] = (byte) values[i];
    return out;
  }

  @Test
  public void writesAndSizesEachFieldKindForAnyFieldNumber() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p w = p.a(out);
    // Field 16 needs a two-byte tag: 16 << 3 | wireType, as a varint.
    w.a(16, 1.5f);
    w.a(16, 300L);
    w.a(16, true);
    w.a(16, "h\u00e9");
    w.a(16, new k(new byte[] {7, 8}));
    w.a(16, 1);
    w.b(16, -1);
    w.c(16, -2);
    w.flush();
    assertArrayEquals(bytes(0x85, 1, 0, 0, 0xC0, 0x3F, 0x80, 1, 0xAC, 2, 0x80, 1, 1,
        0x82, 1, 3, 0x68, 0xC3, 0xA9, 0x82, 1, 2, 7, 8, 0x80, 1, 1,
        0x80, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 1, 0x80, 1, 3), out.toByteArray());
    // The size query is given a k of two zero bytes instead of 7 and 8, so the size it reports
    // must depend only on the length.
    assertEquals(out.size() - 6, p.b(16, 1.5f) + p.b(16, 300L) + p.b(16, true)
        + p.b(16, new k(new byte[2])) + p.d(16, 1) + p.e(16, -1) + p.f(16, -2));
  }

  @Test
  public void fillsFlushesAndStreamsPastTheBuffer() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p w = p.a(out);
    byte[] mid = new byte[300];
    byte[] big = new byte[10000];
    byte[] text = new byte[9000];
    new Random(1).nextBytes(mid);
    new Random(2).nextBytes(big);
    Arrays.fill(text, (byte) 'x');
    w.a(new byte[4000]);
    w.a(1, new k(mid));
    // Once the 300-byte field overflows, exactly 4096 bytes have reached the stream and the rest
    // is still held back.
    assertEquals(4096, out.size());
    // Fields larger than what is left of 4096 must still come out whole and in order.
    w.a(1, new k(big));
    w.a(2, new String(text, "UTF-8"));
    w.flush();

    // The expected output is the 4000 zero bytes, then each field's header bytes followed by its
    // raw payload.
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(new byte[4000]);
    expected.write(bytes(0x0A, 0xAC, 0x02));
    expected.write(mid);
    expected.write(bytes(0x0A, 0x90, 0x4E));
    expected.write(big);
    expected.write(bytes(0x12, 0xA8, 0x46));
    expected.write(text);
    assertArrayEquals(expected.toByteArray(), out.toByteArray());
  }

  @Test
  public void writerWithoutStreamFailsOnlyWhenItMustWriteOut() throws IOException {
    // The cast selects the OutputStream overload of p.a.
    p w = p.a((OutputStream) null);
    w.a(new byte[4096]);
    // Filling exactly 4096 bytes and flushing must pass even though there is no stream.
    w.flush();
    // Only the next field write must fail, with q.
    assertThrows(q.class, () -> w.a(1, true));
  }
}
