package com.pd.golfapp.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.pd.golfapp.RawSwing;
import com.pd.golfapp.bt.BluetoothDataParser;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/**
 * Swing analysis, validity and consistency through the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwingDataParseByNativeTest {
	private static final int[] ACC = {400, -300, 250};
	private static final int[] GYRO = {0, 0, 0};
	/** mph of the club head for a rate in deg/s on the driver (its length in cm). */
	private static double mphPerDps() {
		return Math.PI / 180 * ClubHeadEntity.sClubHeadMap.get("Dri").getLength() / 100 * 2.23694;
	}

	private final SwingDataParseByNative mParser = new SwingDataParseByNative();

	/** As after a club change: the next init hands the current offsets to the library. */
	@Before
	public void setUp() {
		SwingDataParseByNative.sClubHeadChanged = true;
	}

	@After
	public void tearDown() {
		Arrays.fill(BluetoothDataParser.getAccelerometerOffset(), 0);
		Arrays.fill(BluetoothDataParser.getGyroOffset(), 0);
	}

	private ContentValues convert(byte[] raw, int[] gyro) {
		System.arraycopy(ACC, 0, BluetoothDataParser.getAccelerometerOffset(), 0, 3);
		System.arraycopy(gyro, 0, BluetoothDataParser.getGyroOffset(), 0, 3);
		return mParser.convertToSwingData(raw, "2024-05-01 10:00:00", "Dri");
	}

	@Test
	public void convertToSwingDataFollowsTheSwing() {
		ContentValues slow = convert(RawSwing.swing(0.5, 0.9, 0.05, 0.3, 1800, ACC, GYRO), GYRO);
		ContentValues fast = convert(RawSwing.swing(0.3, 0.75, 0, 0.25, 2400, ACC, GYRO), GYRO);

		assertEquals(1800 * mphPerDps(), slow.getAsFloat("clubhead_speed"), 0.5);
		assertEquals(2400 * mphPerDps(), fast.getAsFloat("clubhead_speed"), 0.5);
		assertTrue(fast.getAsFloat("ball_distance") > slow.getAsFloat("ball_distance"));
		assertEquals(0.5, slow.getAsFloat("steady_time"), 0.02);
		assertEquals(0.9, slow.getAsFloat("up_swing_time"), 0.05);
		assertEquals(0.3, slow.getAsFloat("down_swing_time"), 0.02);
		assertEquals(0.75, fast.getAsFloat("up_swing_time"), 0.05);
		assertEquals(0.25, fast.getAsFloat("down_swing_time"), 0.02);
		assertEquals(0, slow.getAsFloat("is_southpaw"), 0);
		// One locus point (6 bytes) per sample from the steady start to the end of the
		// follow-through (2.14 s); the front angle turns to -270 at the top.
		int points = slow.getAsByteArray("trim_locus").length / 6;
		assertEquals(2.14, points / 800.0, 0.03);
		short[] angle = SwingDataParseByNative.byteArr2ShortArrConvert(slow.getAsByteArray("front_locus_angle"));
		assertEquals(points, angle.length);
		short[] sorted = angle.clone();
		Arrays.sort(sorted);
		assertEquals(-270, sorted[0], 5);

		assertEquals(1, convert(RawSwing.swing(0.3, 0.9, 0, 0.3, -2000, ACC, GYRO), GYRO).getAsFloat("is_southpaw"), 0);
		assertNull(convert(RawSwing.still(1, ACC, GYRO), GYRO));
	}

	@Test
	public void validityGivesTheLocusSizeOnlyForACompleteSwing() {
		byte[] swing = RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ACC, GYRO);
		int size = mParser.IsSwingDataValidChecker(swing, "Dri");
		assertEquals(convert(swing, GYRO).getAsByteArray("trim_locus").length / 6, size);
		assertTrue(mParser.IsSwingDataValidChecker(RawSwing.still(1, ACC, GYRO), "Dri") <= 0);
		assertTrue(mParser.IsSwingDataValidChecker(RawSwing.END, "Dri") <= 0);
		// Without the end marker the swing never ends.
		assertTrue(mParser.IsSwingDataValidChecker(Arrays.copyOf(swing, swing.length - 12), "Dri") <= 0);
	}

	@Test
	public void aChangedGyroOffsetClubOrSexReachesTheLibrary() {
		int[] other = {300, -300, 500};
		byte[] raw = RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ACC, GYRO);
		float speed = convert(raw, GYRO).getAsFloat("clubhead_speed");
		for (int[] gyro : new int[][] {other, GYRO}) {
			ContentValues cv = convert(RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ACC, gyro), gyro);
			assertEquals(speed, cv.getAsFloat("clubhead_speed"), 0.1);
		}
		// Another club, the driver again with no flag set (as when the main screen puts its club
		// back), then a female golfer's driver: a shorter shaft each time but the second.
		assertTrue(mParser.convertToSwingData(raw, "2024-05-01 10:00:00", "7Ir").getAsFloat("clubhead_speed") < speed);
		assertEquals(speed, convert(raw, GYRO).getAsFloat("clubhead_speed"), 0.1);
		int sex = SystemSettings.getSex();
		SystemSettings.setSex(R.string.sex_female);
		try {
			assertTrue(convert(raw, GYRO).getAsFloat("clubhead_speed") < speed);
		} finally {
			SystemSettings.setSex(sex);
		}
	}

	@Test
	public void consistencyScoresSwingsAgainstTheBest() {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper.init(context);
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.openDatabase();
		// A SwingData reads its path from the table of the club shown, which other tests change.
		SystemSettings.saveClubHead("Dri", false);
		double[][] swings = {{0.5, 0.9, 0, 0.3, 2000}, {0.5, 0.9, 0, 0.3, 2000}, {0.4, 0.7, 0.1, 0.25, 2300}};
		SwingData[] data = new SwingData[3];
		for (int i = 0; i < 3; i++) {
			double[] s = swings[i];
			ContentValues cv = convert(RawSwing.swing(s[0], s[1], s[2], s[3], s[4], ACC, GYRO), GYRO);
			cv.put("date", "2031-01-0" + (i + 1) + " 10:00:00");
			db.insertSwingData(context, cv, "Dri");
			data[i] = db.getSwingDataById("Dri", db.getSwingIdByDate("Dri", "2031-01-0" + (i + 1))[0]);
		}
		SwingData best = data[0], same = data[1], other = data[2];
		best.getTrimLocus(context);

		assertEquals(100, mParser.calculateConsistency(context, "Dri", same, best), 0.01);
		float score = mParser.calculateConsistency(context, "Dri", other, best);
		assertTrue(score > 0 && score < 90);
		// A club the library cannot be set up for loads no reference.
		assertFalse(mParser.calculateConsistencySetBestSwing("", best));
		assertTrue(mParser.calculateConsistencySetBestSwing("Dri", best));
		assertEquals(100, mParser.calculateConsistencySetSwing(same, db), 0.01);
		assertEquals(score, mParser.calculateConsistencySetSwing(other, db), 0.01);

		// Scores are stored where the decimal separator is a comma too.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(db.updateConsistency(context, "Dri", same.getId(), 87.5f, best.getId()));
			assertEquals(87.5f, db.getSwingDataById("Dri", same.getId()).getConsistency(), 0.001);
			assertTrue(db.updateConsistencyBatch(context, "Dri", new int[] {same.getId(), other.getId()}, new float[] {99.5f, score}, best.getId(), 2));
			assertEquals(99.5f, db.getSwingDataById("Dri", same.getId()).getConsistency(), 0.001);
			assertEquals(score, db.getSwingDataById("Dri", other.getId()).getConsistency(), 0.001);
		} finally {
			Locale.setDefault(locale);
		}
		// A batch whose update fails (a club without a table) leaves no transaction open.
		assertFalse(db.updateConsistencyBatch(context, "", new int[] {same.getId()}, new float[] {1}, best.getId(), 1));
		assertFalse(db.getWritableDatabase().inTransaction());
		db.closeDatabase();
	}
}
