/*
 * Each test stores swings of its own club, starts MainActivity with the splash skipped, and
 * presses a button that starts a screen for a result. started builds that screen from the recorded
 * request and keeps the request in mRequest. finish later hands the screen's result back to the
 * main screen under that request, so started must come before finish. Pro tests first store
 * profiles with storePros. The main screen runs a profile import in the background before starting
 * the pro screens, so openPros and startedAfterImport poll for the request. The row helpers scroll
 * a list so that the wanted row has a view.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pd.golfapp.adapter.PGAProfileListAdapter;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DummyDataGenerator;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.PGAProfileUtil;
import com.pd.golfapp.view.ViewFlow;
import com.pd.gsapro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * History and pro profile jobs. Each test has its own club, since the database outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	/**
	 * Used as both int arrays passed to RawSwing.swing.
	 */
	private static final int[] ZERO = {0, 0, 0};
	private Context mContext;
	private DatabaseHelper mDb;
	private MainActivity mMain;
	/**
	 * The request of the screen now open; set by started, answered by finish.
	 */
	private ShadowActivity.IntentForResult mRequest;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		SystemSettings.loadSettings(mContext);
		DatabaseHelper.init(mContext);
		mDb = DatabaseHelper.getInstance();
	}

	/** Stores a sensor swing as the app does (with the given id, if any); returns its id. */
	int swing(String club, String date, boolean best, int... id) {
		// Goes through the native parser as a sensor swing does, so the stored row has every field
		// the app computes.
		ContentValues cv = new SwingDataParseByNative().convertToSwingData(RawSwing.swing(0.5, 0.9, 0, 0.3, 1800, ZERO, ZERO), date, club);
		// The flag puts the swing in the best list, not as the reference.
		cv.put(DatabaseHelper.FIELD_IS_BEST_LIST, best ? 1 : 0);
		// An id, when given, is stored as the row's id; one test uses this to give a user swing a
		// pro swing's id.
		if (id.length > 0) {
			cv.put(DatabaseHelper.FIELD_ID, id[0]);
		}
		mDb.openDatabase();
		mDb.insertSwingData(mContext, cv, club);
		// Read back by the exact date and time, so the first match is this swing.
		int stored = mDb.getSwingIdByDate(club, date)[0];
		mDb.closeDatabase();
		return stored;
	}

	/**
	 * Stores pro swings as the profile import does, after it cleared the tables: Ann (woman) with
	 * a swing of the club, then Bob (man) with one of the club and one of the other club. Pro ids
	 * start after 100000.
	 */
	void storePros(String club, String other) {
		mDb.openDatabase();
		// The pro table is emptied first, so the list holds only these three records.
		mDb.cleanPgaProfileTable();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 x 8 PNG serves as each pro's picture.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Name, gender, id part of the file name, club. Bob has a record for each club, which a
		// later test uses for a club other than the shown one.
		String[][] pros = {{"Ann", "F", "110000", club}, {"Bob", "M", "100000", club}, {"Bob", "M", "100000", other}};
		for (String[] pro : pros) {
			// The profile header is built for that record's club.
			byte[] record = new SwingDataParseByNative().getPGAProfileHeader(RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ZERO, ZERO), pro[3]);
			Map<String, String[]> names = new HashMap<>();
			// Name and description, under the en_US locale only.
			names.put("en_US", new String[] {pro[0], pro[0] + " plays long."});
			DummyDataGenerator.insertPGAProfile(mDb, record, "pro_20400101_" + pro[2] + "_" + pro[3] + ".bin", names,
					mDb.insertPgaPicture(mContext, png.toByteArray()), mDb.insertPgaGender(mContext, pro[1]));
		}
		mDb.closeDatabase();
	}

	void startMain(String club) {
		// The club is set before the main screen is built, so it loads that club's swings.
		SystemSettings.setClubHead(mContext, club);
		// True skips the splash.
		SplashActivity.mIsPushPlay = true;
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/** Builds the activity the main screen started for a result. */
	<T extends Activity> T started(Class<T> type) {
		// Taking the request removes it from the queue; the assert fails if the main screen
		// started another screen.
		mRequest = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(type.getName(), mRequest.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, mRequest.intent).setup().get();
	}

	HistoryActivity open(int buttonId) {
		mMain.findViewById(buttonId).performClick();
		return started(HistoryActivity.class);
	}

	/** Hands the finished activity's result to the main screen. */
	void finish(Activity a) {
		assertTrue(a.isFinishing());
		// The result goes to the main screen under the same intent it started, as a real return
		// would.
		shadowOf(mMain).receiveResult(mRequest.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
	}

	/** The main screen first runs the profile import in the background, then starts the screen. */
	<T extends Activity> T startedAfterImport(Class<T> type) throws InterruptedException {
		// Peeking leaves the request queued for started. Sleeping lets the import thread work, and
		// idling runs what it posts; the loop gives up after 200 rounds.
		for (int i = 0; i < 200 && shadowOf(mMain).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return started(type);
	}

	HistoryActivity openPros() throws InterruptedException {
		// The best menu has to be open before its pro profile button is clicked.
		mMain.findViewById(R.id.bottom_panel_btn_best).performClick();
		mMain.findViewById(R.id.best_menu_btn_pga_profile).performClick();
		return startedAfterImport(HistoryActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void press(Activity a, int keyCode) {
		// Both key events make a whole press, then idling lets the handlers run.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static View row(Activity a, int listId, int position) {
		// Idling first lets a change of list lay out before rows are read.
		idle();
		ListView list = a.findViewById(listId);
		// Only visible rows have views, so a row past the last visible one is scrolled into view
		// first.
		if (position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle();
		}
		// getChildAt counts from the first visible row, so the position is shifted by it; for
		// example, position 5 with row 3 first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(Activity a, int position) {
		row(a, R.id.list, position).findViewById(R.id.list_entry_button).performClick();
	}

	static String rowText(Activity a, int position) {
		return ((TextView) row(a, R.id.list, position).findViewById(R.id.list_entry_text)).getText().toString();
	}

	static int rows(Activity a) {
		// The adapter counts every row, shown or not.
		return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
	}

	String index() {
		return text(mMain, R.id.swing_index);
	}

	long shown() {
		// The flow's item ids are swing ids.
		return ((ViewFlow) mMain.findViewById(R.id.gallery)).getSelectedItemId();
	}

	@Test
	public void browseMonthsDaysSwingsAndReturnTheTappedSwing() {
		// Both March swings fall on 5 March; the one at 10:01 is the newer.
		int older = swing("6Ir", "2041-03-05 10:00:00", false);
		int tapped = swing("6Ir", "2041-03-05 10:01:00", false);
		// The newest month has swings on two days.
		swing("6Ir", "2041-04-10 09:00:00", false);
		swing("6Ir", "2041-04-12 09:00:00", false);
		swing("6Ir", "2041-04-12 09:30:00", false);
		// The list's top level has four rows: best swings, last swing day, then the two months,
		// newest first, so March is row 3.
		startMain("6Ir");
		HistoryActivity h = open(R.id.bottom_panel_btn_history);
		assertEquals(4, rows(h));
		assertEquals(mContext.getString(R.string.history_best_swings), rowText(h, 0));
		assertEquals(mContext.getString(R.string.history_last_swing_day), rowText(h, 1));
		// The last day is 12 April, which has two swings.
		tap(h, 1); // the newest swing's day
		assertEquals(2, rows(h));
		h.findViewById(R.id.top_panel_btn_back).performClick();
		tap(h, 3); // March
		assertEquals(1, rows(h));
		tap(h, 0); // its day
		assertEquals(2, rows(h));
		// The day lists its newest swing first, so row 0 is the 10:01 swing.
		tap(h, 0); // newest swing first
		finish(h);
		assertEquals(tapped, shown());
		// Back on the main screen, the tapped swing is shown as the second of its day's two
		// swings.
		assertEquals("002/002", index());
		// The other swing of that day, tapped: its id is returned.
		h = open(R.id.bottom_panel_btn_history);
		tap(h, 3);
		tap(h, 0);
		tap(h, 1);
		// Read before finish: the tapped swing's id comes back under "_id".
		assertEquals(older, shadowOf(h).getResultIntent().getIntExtra("_id", -1));
	}

	@Test
	public void bestMenuViewShowsTheBestList() {
		int older = swing("8Ir", "2041-05-01 10:00:00", true);
		swing("8Ir", "2041-05-02 10:00:00", false);
		swing("8Ir", "2041-05-03 10:00:00", true);
		startMain("8Ir");
		mMain.findViewById(R.id.bottom_panel_btn_best).performClick();
		assertTrue(mMain.findViewById(R.id.best_menu).isShown());
		mMain.findViewById(R.id.best_menu_btn_view).performClick();
		HistoryActivity h = started(HistoryActivity.class);
		// Only the two flagged swings are in the best list.
		assertEquals(2, rows(h));
		// The list shows the newest first, so row 1 is the older best swing. The main screen
		// counts the best list from the oldest, which makes it 001/002.
		tap(h, 1);
		finish(h);
		assertEquals(older, shown());
		assertEquals("001/002", index());
	}

	@Test
	public void deleteCheckedDaysALongPressedSwingAndFromTheBestList() {
		swing("9Ir", "2041-06-01 10:00:00", true);
		swing("9Ir", "2041-06-01 10:01:00", false);
		int best = swing("9Ir", "2041-06-02 10:00:00", true);
		int kept = swing("9Ir", "2041-06-02 10:01:00", false);
		swing("9Ir", "2041-06-02 10:02:00", false);
		startMain("9Ir");
		HistoryActivity h = open(R.id.bottom_panel_btn_history);
		// Row 2 is June, whose two days are listed next.
		tap(h, 2);
		assertEquals(2, rows(h));
		h.findViewById(R.id.btn_edit).performClick();
		// In edit mode, row 1, the older day (1 June), is checked and then deleted after
		// confirmation.
		row(h, R.id.list, 1).findViewById(R.id.list_edit_icon).performClick();
		h.findViewById(R.id.list_delete_icon).performClick();
		assertTrue(h.findViewById(R.id.delete_dialog).isShown());
		h.findViewById(R.id.btn_ok).performClick();
		assertEquals(1, rows(h));
		h.findViewById(R.id.btn_edit).performClick();
		// Leaving edit mode makes a row tap open the day again; 2 June still has its three swings.
		tap(h, 0);
		assertEquals(3, rows(h));
		// A long press offers deletion of that single swing, the newest (10:02).
		row(h, R.id.list, 0).findViewById(R.id.list_entry_button).performLongClick();
		assertTrue(h.findViewById(R.id.delete_dialog).isShown());
		h.findViewById(R.id.btn_ok).performClick();
		assertEquals(2, rows(h));
		h.findViewById(R.id.top_panel_btn_back).performClick();
		h.findViewById(R.id.top_panel_btn_back).performClick();
		// Back twice reaches the top, where row 0 is the best list. It holds one swing, because
		// the best swing of 1 June went with its day.
		tap(h, 0);
		assertEquals(1, rows(h));
		h.findViewById(R.id.btn_edit).performClick();
		// Selecting all and deleting empties the best list.
		h.findViewById(R.id.list_select_icon).performClick();
		h.findViewById(R.id.list_delete_icon).performClick();
		h.findViewById(R.id.btn_ok).performClick();
		assertTrue(h.findViewById(R.id.history_no_data).isShown());
		mDb.openDatabase();
		assertEquals(0, mDb.getSwingIdByDate("9Ir", "2041-06-01").length);
		// The emptied best list kept both remaining 2 June swings in the database.
		assertArrayEquals(new int[] {kept, best}, mDb.getSwingIdByDate("9Ir", "2041-06-02"));
		mDb.closeDatabase();
	}

	@Test
	public void clubButtonSwitchesTheClubOfTheMainScreen() {
		int pw = swing("PW", "2041-07-01 10:00:00", false);
		swing("PW", "2041-07-01 10:01:00", false);
		swing("SW", "2041-07-02 10:00:00", false);
		startMain("PW");
		// Two PW swings, the newest shown.
		assertEquals("002/002", index());
		HistoryActivity h = open(R.id.top_panel_btn_clubhead);
		int sw = 0;
		// The club list's order is looked up, so the row of SW does not rest on a fixed position.
		while (!"SW".equals(ClubHeadEntity.sClubHeadKeyList.get(sw).get(ClubHeadEntity.FIELD_KEY))) {
			sw++;
		}
		assertEquals(ClubHeadEntity.sClubHeadKeyList.size(), rows(h));
		tap(h, sw);
		finish(h);
		assertEquals("SW", SystemSettings.getClubHead());
		// SW has one swing.
		assertEquals("001/001", index());
		// The swing of another club than the current one is still found by its club.
		mDb.openDatabase();
		// The PW swing is read by its own club after the switch to SW.
		assertEquals("2041-07-01 10:00:00", mDb.getSwingDataById("PW", pw).getSwingDataTime());
		mDb.closeDatabase();
		// A club picked with History's own club button: the next swing takes its length.
		byte[] raw = RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ZERO, ZERO);
		// The clubhead speed for the raw swing under SW, the club in use before the next pick.
		float speed = new SwingDataParseByNative().convertToSwingData(raw, "2041-07-03 10:00:00", "SW").getAsFloat("clubhead_speed");
		h = open(R.id.bottom_panel_btn_history);
		h.findViewById(R.id.top_panel_btn_clubhead).performClick();
		// Row 0 of the club list is the driver, as the next assert checks.
		tap(h, 0);
		assertEquals("Dri", SystemSettings.getClubHead());
		// The same raw swing stored under the driver has its speed scaled by the ratio of the club
		// lengths, within 0.1.
		assertEquals(speed * ClubHeadEntity.sClubHeadMap.get("Dri").getLength() / ClubHeadEntity.sClubHeadMap.get("SW").getLength(),
				new SwingDataParseByNative().convertToSwingData(raw, "2041-07-03 10:01:00", "Dri").getAsFloat("clubhead_speed"), 0.1);
	}

	@Test
	public void proProfilesShowInfoViewASwingAndBecomeTheReference() throws InterruptedException {
		// A new install's database (this test's files) already has the gender table of version 16.
		DatabaseHelper fresh = new DatabaseHelper(mContext);
		fresh.openDatabase();
		// A positive row id shows that the gender table exists in a newly made database.
		assertTrue(fresh.insertPgaGender(mContext, "F") > 0);
		fresh.closeDatabase();
		swing("3Wd", "2041-08-01 10:00:00", false);
		// Ann and Bob each have a 3Wd swing, so the pro list for 3Wd shows both.
		storePros("3Wd", "5Wd");
		startMain("3Wd");
		HistoryActivity h = openPros();
		assertEquals(2, rows(h));
		// Ann is listed first.
		assertEquals("Ann", rowText(h, 0));
		// A pro list without a cursor (its query failed) has no rows.
		assertEquals(0, new PGAProfileListAdapter(h, R.layout.pgaprofile_list_entry, null, null, -1, -1, 0).getCount());
		// A pro's own menu; its first row is the info entry, with the text for a woman.
		tap(h, 0);
		assertEquals(mContext.getString(R.string.pgrprofile_pga_info_female), rowText(h, 0));
		tap(h, 0);
		assertEquals("Ann", text(h, R.id.pgaTitle));
		assertEquals("Ann plays long.", text(h, R.id.pgaDesc));
		assertNotNull(((ImageView) h.findViewById(R.id.pgaPicture)).getDrawable());
		h.findViewById(R.id.top_panel_btn_back).performClick();
		// Row 2 of Ann's menu uses her as the reference; the main screen then labels its best with
		// her name.
		tap(h, 2); // use as reference
		finish(h);
		assertEquals("Ann", text(mMain, R.id.main_label_best));
		// The main screen kept its database connection.
		assertEquals(1, mDb.getSwingCount("3Wd"));

		h = openPros();
		// Bob's menu; his info row has the text without a gender word.
		tap(h, 1);
		assertEquals(mContext.getString(R.string.pgrprofile_pga_info), rowText(h, 0));
		tap(h, 1); // view swing
		finish(h);
		// Bob's 3Wd swing, the second pro record stored, has id 100002.
		assertEquals(100002, shown());
		assertTrue(mMain.findViewById(R.id.pganame_text).isShown());
		// Back from the pro's swing leads to his profile: use it for all clubs.
		press(mMain, KeyEvent.KEYCODE_BACK);
		// Back opens History again on Bob's profile, where row 3 uses him for all clubs.
		h = started(HistoryActivity.class);
		tap(h, 3);
		finish(h);
		assertEquals("Bob", text(mMain, R.id.main_label_best));
		SystemSettings.refreshBestSwing(mContext, "5Wd");
		// That also makes Bob's 5Wd swing, the third record, the reference for 5Wd.
		assertEquals(100003, SystemSettings.getBestSwing().getId());
	}

	@Test
	public void profilePackLookupsReadWholeEntriesAndReleaseThePack() throws IOException {
		// A pack as the import copies it into the app's files: the profile list, a pro swing and
		// an empty list.
		File pack = new File(mContext.getFilesDir(), "pack.zip");
		// The swing bytes are kept so the entry read back can be compared with them.
		byte[] swing = RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, ZERO, ZERO);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
			out.putNextEntry(new ZipEntry("pros.xml"));
			out.write("<Info><Version>2.0</Version><Package><File>ann.bin</File></Package></Info>".getBytes());
			out.putNextEntry(new ZipEntry("ann.bin"));
			out.write(swing);
			// An entry that is opened but never written, so it has no data.
			out.putNextEntry(new ZipEntry("empty.xml"));
		}
		String path = pack.getPath();
		// The list follows the order in which the entries were written.
		assertEquals(Arrays.asList("pros.xml", "ann.bin", "empty.xml"), PGAProfileUtil.getZipFileList(path));
		PGAProfileUtil.PGAProfileInfo info = PGAProfileUtil.parser(PGAProfileUtil.getZipXml(path, "pros.xml"));
		assertEquals("2.0", info.mVersion);
		// The first profile's first swing file names the entry "ann.bin", and its bytes come back
		// whole.
		assertArrayEquals(swing, PGAProfileUtil.getZipFile(path, info.mProfileData.get(0).mSwingDataFile.get(0)));
		// No text from an empty or a missing entry, and no lookup keeps the pack open.
		assertNull(PGAProfileUtil.getZipXml(path, "empty.xml"));
		assertNull(PGAProfileUtil.getZipXml(path, "bob.xml"));
		String target = pack.getCanonicalPath();
		// Each link under /proc/self/fd resolves to a file the process holds open. None resolves
		// to the pack, so no lookup left it open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(target, fd.getCanonicalPath());
		}
	}

	@Test
	public void bestLabelChoosesTheReferenceAmongProAndBestSwings() throws InterruptedException {
		// Ann's swing has id 100001, as storePros stores her first.
		storePros("4Wd", "5Wd");
		// The user's reference swing has the id of Ann's swing.
		swing("4Wd", "2041-09-01 10:00:00", true, 100001);
		// A second best swing. The reference set next is the first one, which shares its id with
		// Ann's swing.
		swing("4Wd", "2041-09-02 10:00:00", true);
		mDb.openDatabase();
		mDb.setBestSwing(mContext, "4Wd", 100001);
		mDb.closeDatabase();
		startMain("4Wd");
		mMain.findViewById(R.id.main_label_layout_best).performClick();
		PGAProfileActivity p = startedAfterImport(PGAProfileActivity.class);
		// Orange marks the current reference in the lists.
		int orange = mContext.getColor(R.color.text_color_orange);
		TextView ann = row(p, R.id.pgaprofile_list, 0).findViewById(R.id.list_entry_text);
		TextView reference = row(p, R.id.bestswing_list, 1).findViewById(R.id.list_entry_text);
		assertEquals("Ann", ann.getText().toString());
		// Ann's row is not orange though her id matches the reference; only the user's row with
		// that id is orange.
		assertTrue(orange != ann.getCurrentTextColor());
		// The best list shows the newest first, so row 1 is the user's swing with id 100001.
		assertEquals(orange, reference.getCurrentTextColor());
		row(p, R.id.bestswing_list, 0).findViewById(R.id.list_entry_button).performClick();
		// A user swing is picked and then Ann; the later pick wins, as the result and label show.
		row(p, R.id.pgaprofile_list, 0).findViewById(R.id.list_entry_button).performClick();
		press(p, KeyEvent.KEYCODE_BACK);
		assertEquals(100001, shadowOf(p).getResultIntent().getIntExtra("_id", -1));
		finish(p);
		assertEquals("Ann", text(mMain, R.id.main_label_best));
	}
}
