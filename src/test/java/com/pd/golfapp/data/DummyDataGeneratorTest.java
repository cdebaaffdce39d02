/*
 * Drives MainActivity's debug import of .bin files from external golf/bin into the driver's swing
 * table. The first test writes three files: one with a PD_SEN_DAT header carrying offsets and a 1
 * m club length, one without a header, and one with no swing. It taps the debug button and waits
 * for the import flag to clear. It then checks that no descriptor stays open on the folder and
 * that only the two swings are stored, with the header's length or the driver's. The second test
 * checks that failing profile and batch inserts end their transaction.
 */
package com.pd.golfapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.os.Environment;

import com.pd.golfapp.Gestures;
import com.pd.golfapp.MainActivity;
import com.pd.golfapp.RawSwing;
import com.pd.golfapp.SplashActivity;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The debug import of MainActivity's debug_swing_data_insert button.
 */
@RunWith(RobolectricTestRunner.class)
public class DummyDataGeneratorTest {

	/** A PD_SEN_DAT header as tool/SaveFile writes it: offsets and club length (m) as floats. */
	private static byte[] header(int[] acc, int[] gyro, float clubLength) {
		// 0x87 bytes, native byte order for the floats; byte 0x0F holds the same value as the
		// buffer size.
		ByteBuffer b = ByteBuffer.allocate(0x87).order(ByteOrder.nativeOrder());
		// Absolute puts after the tag write at fixed offsets: club length at 0x5B.
		b.put("PD_SEN_DAT".getBytes()).put(0x0F, (byte) 0x87).putFloat(0x5B, clubLength);
		for (int i = 0; i < 3; i++) {
			// Three 4-byte floats each: accelerometer offsets from 0x1F, gyro offsets from 0x37.
			b.putFloat(0x1F + 4 * i, acc[i]).putFloat(0x37 + 4 * i, gyro[i]);
		}
		return b.array();
	}

	/**
	 * Writes the parts one after another into one file, e.g. header then samples.
	 */
	private static void write(File dir, String name, byte[]... parts) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
	}

	@Test
	public void binFilesFromExternalStorageGoIntoTheClubTable() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "golf/bin");
		dir.mkdirs();
		// File a carries its offsets both in its header and in its samples; file b uses zero
		// offsets.
		int[] acc = {400, -300, 250}, gyro = {60, -40, 90}, zero = {0, 0, 0};
		write(dir, "a_20310501_093015_Dri.bin", header(acc, gyro, 1.0f), RawSwing.swing(0.5, 0.9, 0, 0.3, 1800, acc, gyro));
		write(dir, "b_20310502_101500_Dri.bin", RawSwing.swing(0.5, 0.9, 0, 0.3, 1800, zero, zero));
		// A recording without a swing, which must produce no row.
		write(dir, "c_20310503_111500_Dri.bin", RawSwing.still(1, zero, zero));

		SystemSettings.loadSettings(RuntimeEnvironment.getApplication());
		SplashActivity.mIsPushPlay = true;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A tap on the main screen's button; the import's end clears the flag on the main thread.
		Gestures.swipe(main.get(), main.get().findViewById(R.id.debug_swing_data_insert), 0);
		// Waits up to 500 × 20 ms for the import to finish.
		for (int i = 0; i < 500 && SwingDataParseByNative.sIsInsertDataFromSdcard; i++) {
			Thread.sleep(20);
			Gestures.idle(0);
		}
		// The activity is destroyed before descriptors are checked, so only files left open would
		// count.
		main.pause().stop().destroy();
		// Each file read is closed again.
		for (String fd : new File("/proc/self/fd").list()) {
			try {
				// Each open descriptor is a link; none may point into the import folder.
				assertFalse(Files.readSymbolicLink(Paths.get("/proc/self/fd", fd)).startsWith(dir.getCanonicalPath()));
			} catch (IOException closedMeanwhile) {
			}
		}
		// The library keeps the last file's offsets: the next init re-sends the device's.
		SwingDataParseByNative.sClubHeadChanged = true;

		DatabaseHelper db = DatabaseHelper.getInstance();
		db.openDatabase();
		// The header's club length (1 m) replaces the driver's; a file without one keeps the driver's.
		double mphPerDps = Math.PI / 180 * 2.23694;
		int[] ids = db.getSwingIdByDate("Dri", "2031-05-01");
		assertEquals(1, ids.length);
		assertEquals(1800 * mphPerDps, db.getSwingDataById("Dri", ids[0]).getClubHeadSpeed(), 0.5);
		ids = db.getSwingIdByDate("Dri", "2031-05-02");
		assertEquals(1, ids.length);
		// The driver's length is in centimetres, so /100 gives metres.
		assertEquals(1800 * mphPerDps * ClubHeadEntity.sClubHeadMap.get("Dri").getLength() / 100, db.getSwingDataById("Dri", ids[0]).getClubHeadSpeed(), 0.5);
		assertEquals(0, db.getSwingIdByDate("Dri", "2031-05-03").length);
		db.closeDatabase();
	}

	/** Pro names without en_US, or a swing date in another form, leave no transaction open. */
	@Test
	public void failedInsertsEndTheirTransaction() {
		DatabaseHelper.init(RuntimeEnvironment.getApplication());
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.openDatabase();
		int[] zero = {0, 0, 0};
		Map<String, String[]> names = new HashMap<>();
		// Only German names, with no en_US entry, so the profile insert fails.
		names.put("de_DE", new String[] {"Ann", "Ann spielt lang."});
		SwingDataParseByNative.sClubHeadChanged = true;
		byte[] record = new SwingDataParseByNative().getPGAProfileHeader(RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, zero, zero), "Dri");
		DummyDataGenerator.insertPGAProfile(db, record, "pro_20400101_100000_Dri.bin", names, 1, 1);
		assertFalse(db.getWritableDatabase().inTransaction());
		// A date with slashes instead of dashes makes the batch insert fail.
		ContentValues cv = new SwingDataParseByNative().convertToSwingData(RawSwing.swing(0.5, 0.9, 0, 0.3, 1800, zero, zero), "2031/06/01 10:00", "Dri");
		assertFalse(db.insertSwingDataBatch(RuntimeEnvironment.getApplication(), cv, 10, "Dri"));
		// After both failures no transaction may be left open.
		assertFalse(db.getWritableDatabase().inTransaction());
		db.closeDatabase();
	}
}
