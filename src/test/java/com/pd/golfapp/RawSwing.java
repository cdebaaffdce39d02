package com.pd.golfapp;

import java.io.ByteArrayOutputStream;

/**
 * Test helper: raw swings in the sensor format of GUIDE.md (12-byte samples of six int16 LE
 * ax, ay, az, gx, gy, gz at 800 Hz; g x 1333.33 + offset, deg/s x 5.143 + offset; then the end
 * marker). gz turns the club in the swing plane: 270 degrees back (negative for a right-hander),
 * a hold, a downswing speeding up to the peak rate at impact, 450 degrees of follow-through.
 * It also makes the trim loci that tests store as analysed swings.
 */
public final class RawSwing {
	public static final byte[] END = {(byte) 0xFF, 0x07, 0, (byte) 0x80, (byte) 0xFF, 0x07, 0, (byte) 0x80, (byte) 0xFF, 0x7F, 0, (byte) 0x80};

	/**
	 * Times in seconds; peakRate in deg/s (above 270/down), negative for a left-hander.
	 */
	public static byte[] swing(double steady, double up, double hold, double down, double peakRate, int[] accOff, int[] gyroOff) {
		double p = Math.abs(peakRate), k = p * down / 270 - 1, follow = 225 * Math.PI / p, th = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, n = (int) ((steady + up + hold + down + follow + 0.2) * 800); i < n; i++) {
			double t = i / 800.0 - steady, w = 0;
			if (t >= 0 && t < up) w = -135 * Math.PI / up * Math.sin(Math.PI * t / up);
			t -= up + hold;
			if (t >= 0 && t < down) w = p * Math.pow(t / down, k);
			t -= down;
			if (t >= 0 && t < follow) w = p * Math.cos(Math.PI / 2 * t / follow);
			w *= Math.signum(peakRate);
			th += w / 800;
			sample(out, th, w, accOff, gyroOff);
		}
		out.write(END, 0, END.length);
		return out.toByteArray();
	}

	/** A sensor lying still for the given seconds, then the end marker. */
	public static byte[] still(double seconds, int[] accOff, int[] gyroOff) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < seconds * 800; i++) {
			sample(out, 0, 0, accOff, gyroOff);
		}
		out.write(END, 0, END.length);
		return out.toByteArray();
	}

	/** A trim locus as the library stores it: 400 points (z, x, y int16 LE), a circle of radius r. */
	public static byte[] locus(int r) {
		byte[] locus = new byte[400 * 6];
		for (int p = 0; p < 400; p++) {
			double a = Math.PI * 2 * p / 400;
			short[] zxy = {0, (short) (r * Math.sin(a)), (short) (r - r * Math.cos(a))};
			for (int k = 0; k < 3; k++) {
				locus[p * 6 + k * 2] = (byte) zxy[k];
				locus[p * 6 + k * 2 + 1] = (byte) (zxy[k] >> 8);
			}
		}
		return locus;
	}

	/** Club at angle th (deg) turning at w (deg/s): gravity plus the pull along the shaft. */
	private static void sample(ByteArrayOutputStream out, double th, double w, int[] accOff, int[] gyroOff) {
		double r = Math.toRadians(th), pull = Math.pow(Math.toRadians(w), 2) * 0.3 / 9.81;
		double[] v = {(Math.cos(r) + pull) * 1333.33 + accOff[0], Math.sin(r) * 1333.33 + accOff[1], accOff[2],
				gyroOff[0], gyroOff[1], w * 5.143 + gyroOff[2]};
		for (double d : v) {
			int s = (int) Math.max(-32768, Math.min(32767, Math.round(d)));
			out.write(s);
			out.write(s >> 8);
		}
	}
}
