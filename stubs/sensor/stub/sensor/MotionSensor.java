package stub.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.pd.golfapp.RawSwing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * A stand-in for the Bluetooth motion sensor "MX-G102": it plays the device's side of the PDPK
 * protocol over the BluetoothSocket the phone opened (Robolectric's socket shadow: its input-stream
 * feeder and output-stream sink). One thread serves each link and answers one packet per request.
 * Recorded swings are pushed as sessions (head first) when a link comes up. The link is paced at
 * about 20 KB/s, so a transfer takes time as on the radio.
 */
public class MotionSensor {
	public static final String NAME = "MX-G102";
	public static final String ADDRESS = "00:12:6F:24:5A:31";
	/** Sensor offsets in counts, as the head reports them (X above 256 on purpose). */
	private static final int[] ACC_OFFSET = {300, -40, 35};
	private static final int[] GYRO_OFFSET = {3, -4, 5};
	private static final int TEST_SAMPLES = 40;

	private final Supplier<BluetoothSocket> mRadio;
	private final List<byte[]> mSessions = new ArrayList<>();
	private final Queue<byte[]> mOutgoing = new ConcurrentLinkedQueue<>();
	private final Thread mThread;
	private volatile boolean mOn = true;
	private volatile boolean mStopped = false;
	private volatile boolean mLinked = false;
	private volatile int mMilliVolt = 4000;
	private volatile double mAccelG = 1;

	/** @param radio gives the socket of the phone's current link to this sensor, or null */
	public MotionSensor(Supplier<BluetoothSocket> radio) {
		mRadio = radio;
		mThread = new Thread(this::run, "MotionSensor");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Records a swing: 0.3 s still, up and down swing times in s, peak rate in deg/s. */
	public synchronized void swing(double up, double down, double peakRate) {
		mSessions.add(RawSwing.swing(0.3, up, 0.1, down, peakRate, ACC_OFFSET, GYRO_OFFSET));
	}

	/** Records a session in which the sensor did not move. */
	public synchronized void still() {
		mSessions.add(RawSwing.still(1, ACC_OFFSET, GYRO_OFFSET));
	}

	/** Sends an alive ping carrying the battery voltage; several pings go out in one write. */
	public void ping(int... milliVolts) {
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		for (int milliVolt : milliVolts) {
			mMilliVolt = milliVolt;
			burst.writeBytes(packet(4, 0, le(milliVolt, 4)));
		}
		mOutgoing.add(burst.toByteArray());
	}

	/** The user holds the button: the sensor asks for test mode. */
	public void pressButton() {
		mOutgoing.add(packet(6, 0, new byte[0]));
	}

	/** Acceleration the sensor feels in test mode, in g. */
	public void shake(double g) {
		mAccelG = g;
	}

	public void switchOff() {
		mOn = false;
	}

	public void switchOn() {
		mOn = true;
	}

	public boolean isOn() {
		return mOn;
	}

	public boolean isLinked() {
		return mLinked;
	}

	public void stop() throws InterruptedException {
		mStopped = true;
		mThread.join();
	}

	private void run() {
		BluetoothSocket last = null;
		while (!mStopped) {
			BluetoothSocket socket = mRadio.get();
			if (socket == null || socket == last) {
				pause(20);
				continue;
			}
			last = socket;
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			try {
				if (mOn) {
					serve(socket, shadowOf(socket).getOutputStreamSink(), out);
				}
			} catch (IOException e) {
				// the phone dropped the link
			}
			mLinked = false;
			mOutgoing.clear();
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) throws IOException {
		mLinked = true;
		synchronized (this) {
			if (!mSessions.isEmpty()) {
				mOutgoing.add(head());
			}
		}
		while (mOn && !mStopped && socket.isConnected()) {
			byte[] p = mOutgoing.poll();
			if (p != null) {
				send(out, p);
			} else if (in.available() >= 20) {
				byte[] req = new byte[20];
				readFully(in, req, 0, 20);
				int len = u16(req, 8);
				if (len > 20) {
					byte[] whole = new byte[len];
					System.arraycopy(req, 0, whole, 0, 20);
					readFully(in, whole, 20, len - 20);
					req = whole;
				}
				answer(req, out);
			} else {
				pause(5);
			}
		}
	}

	private void answer(byte[] req, OutputStream out) throws IOException {
		switch (u16(req, 6)) {
		case 0x81: {
			byte[] raw;
			synchronized (this) {
				raw = mSessions.get(u16(req, 20));
			}
			int segment = u16(req, 22), part = (raw.length + 3) / 4;
			int from = Math.min(raw.length, segment * part), to = Math.min(raw.length, from + part);
			byte[] body = new byte[8 + to - from];
			System.arraycopy(le(mMilliVolt, 4), 0, body, 0, 4);
			System.arraycopy(le(segment, 4), 0, body, 4, 4);
			System.arraycopy(raw, from, body, 8, to - from);
			send(out, packet(2, raw.length, body));
			break;
		}
		case 0x82:
			synchronized (this) {
				mSessions.clear();
			}
			break;
		case 0x85:
			mOn = false;
			break;
		case 0x86: {
			pause(TEST_SAMPLES * 1000 / 800);
			byte[] body = new byte[TEST_SAMPLES * 6];
			int z = ACC_OFFSET[2] + (int) Math.round(mAccelG * 1333.33);
			for (int i = 0; i < TEST_SAMPLES; i++) {
				System.arraycopy(le(ACC_OFFSET[0], 2), 0, body, i * 6, 2);
				System.arraycopy(le(ACC_OFFSET[1], 2), 0, body, i * 6 + 2, 2);
				System.arraycopy(le(z, 2), 0, body, i * 6 + 4, 2);
			}
			send(out, packet(5, 0, body));
			break;
		}
		default:
			// alive ack and error reports need no answer
		}
	}

	/** The v3 session head: firmware, battery, offsets, scales and the newest session number. */
	private byte[] head() {
		byte[] body = new byte[30];
		System.arraycopy("0105".getBytes(), 0, body, 0, 4);
		System.arraycopy(le(mMilliVolt, 4), 0, body, 4, 4);
		for (int i = 0; i < 3; i++) {
			System.arraycopy(le(ACC_OFFSET[i], 2), 0, body, 8 + 2 * i, 2);
			System.arraycopy(le(1333, 2), 0, body, 18 + 2 * i, 2);
			System.arraycopy(le(GYRO_OFFSET[i], 2), 0, body, 24 + 2 * i, 2);
		}
		System.arraycopy(le(mSessions.size(), 2), 0, body, 14, 2);
		System.arraycopy(le(mSessions.size() - 1, 2), 0, body, 16, 2);
		return packet(1, 0, body);
	}

	/** Frame: "PDPK", version 3, type, total length, counter 0, XOR checksum, session size. */
	private static byte[] packet(int type, int sessionSize, byte[] body) {
		byte[] p = new byte[20 + body.length];
		System.arraycopy("PDPK".getBytes(), 0, p, 0, 4);
		System.arraycopy(le(3, 2), 0, p, 4, 2);
		System.arraycopy(le(type, 2), 0, p, 6, 2);
		System.arraycopy(le(p.length, 2), 0, p, 8, 2);
		System.arraycopy(le(sessionSize, 2), 0, p, 14, 2);
		System.arraycopy(body, 0, p, 20, body.length);
		// session data is checked over the header, battery and segment only
		int covered = type == 2 ? 28 : p.length;
		for (int i = 0; i < covered; i++) {
			if (i != 12) {
				p[12] ^= p[i];
			}
		}
		return p;
	}

	private static void send(OutputStream out, byte[] p) throws IOException {
		for (int i = 0; i < p.length; i += 1024) {
			out.write(p, i, Math.min(1024, p.length - i));
			out.flush();
			pause(50);
		}
	}

	private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new IOException("link closed");
			}
			off += n;
			len -= n;
		}
	}

	private static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
