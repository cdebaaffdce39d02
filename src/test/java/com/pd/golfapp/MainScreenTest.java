package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DatabaseTempStorageHelper;
import com.pd.golfapp.data.LocusDirectionMarker;
import com.pd.golfapp.data.LocusPt;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.LocusGenerator;
import com.pd.golfapp.view.DrawerButton;
import com.pd.golfapp.view.LocusImage;
import com.pd.golfapp.view.PageBar;
import com.pd.golfapp.view.PageBarScrollView;
import com.pd.golfapp.view.PlaybackPanel;
import com.pd.golfapp.view.ViewFlow;
import com.pd.gsapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * Main screen jobs on three swings of a new last day (the first two already in the best list).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static int sDay = 0;
	private DatabaseHelper mHelper;
	private int[] mIds = new int[3];
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;
	private ViewFlow mFlow;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper.init(context);
		mHelper = DatabaseHelper.getInstance();
		mHelper.openDatabase();
		SystemSettings.clearSharedPreferences();
		SystemSettings.loadSettings(context);
		String club = SystemSettings.getClubHead();
		Cursor best = mHelper.query("is_best_list");
		while (best.moveToNext()) {
			mHelper.removeSwingFromBestList(club, best.getInt(0));
		}
		best.close();
		// A swing path of 400 points: 0.5 s at 800 Hz.
		byte[] locus = RawSwing.locus(150);
		sDay++;
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.FIELD_DATE, String.format("2030-06-%02d 10:0%d:00", sDay, i));
			cv.put(DatabaseHelper.FIELD_CLUBHEAD, club);
			cv.put(DatabaseHelper.FIELD_CLUBHEAD_SPEED, 30f + i);
			cv.put(DatabaseHelper.FIELD_UP_SWING_TIME, 0.2f);
			cv.put(DatabaseHelper.FIELD_TRIM_LOCUS, locus);
			cv.put(DatabaseHelper.FIELD_SENSOR_SAMPLE_RATE, 800f);
			cv.put(DatabaseHelper.FIELD_IS_BEST_LIST, i < 2 ? 1 : 0);
			mHelper.insertSwingData(context, cv, club);
		}
		Cursor day = mHelper.query(null);
		for (int i = 0; i < 3; i++) {
			day.moveToPosition(i);
			mIds[i] = day.getInt(0);
		}
		day.close();
		// As after "Start to play": no splash.
		SplashActivity.mIsPushPlay = true;
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mController.get();
		mFlow = mMain.findViewById(R.id.gallery);
		Gestures.idle(1000);
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
		mHelper.closeDatabase();
	}

	@Test
	public void swipeUpdatesIndexDateAndDrawer() {
		assertEquals("003/003", text(R.id.swing_index));
		assertEquals(mIds[2], mFlow.getSelectedItemId());
		// The page bar's middle numbers follow a drag to the right, and stand back in place once
		// the swing shows: a short quick swipe to the right shows the previous swing.
		View middle = mMain.findViewById(R.id.pagebar_swing_middle_text_layout);
		Gestures.drag(mMain, mFlow, 0.1f, false);
		assertTrue(middle.getTranslationX() > 0);
		Gestures.swipe(mMain, mFlow, 0.1f);
		assertEquals(0, middle.getTranslationX(), 0);
		assertEquals("002/003", text(R.id.swing_index));
		assertEquals(mIds[1], mFlow.getSelectedItemId());
		assertTrue(text(R.id.top_panel_text_time).startsWith("10:01"));
		DrawerButton speed = mMain.findViewById(R.id.main_drawer_btn_clubhead_speed);
		assertTrue(speed.getText()[1].toString().startsWith("31"));
		Gestures.swipe(mMain, mFlow, -0.1f);
		assertEquals("003/003", text(R.id.swing_index));
	}

	@Test
	public void pageBarsTakeDragsAndListSwings() {
		// A drag on the page bar's numbers hides the bar half a second later.
		PageBar bar = mMain.findViewById(R.id.page_bar);
		bar.show();
		Gestures.idle(100);
		Gestures.drag(mMain, mMain.findViewById(R.id.pagebar_previous_swing_text), 1f, true);
		Gestures.idle(600);
		assertEquals(View.GONE, bar.getVisibility());
		// The scrolling bar has a numbered column for each swing, between two blank ones.
		PageBarScrollView scroll = new PageBarScrollView(mMain);
		int[] picked = { -1 };
		scroll.setOnPageBarButtonClickedListener(index -> picked[0] = index);
		scroll.setSwingCount(3, 50);
		ViewGroup columns = (ViewGroup) scroll.getChildAt(0);
		assertEquals(5, columns.getChildCount());
		assertEquals("2", ((TextView) columns.getChildAt(2)).getText().toString());
		columns.getChildAt(2).performClick();
		assertEquals(1, picked[0]);
	}

	@Test
	public void locusBitmapTakesTheFirstRealSize() {
		// Laid out first at zero height, as in a collapsed parent, then at 400 x 800.
		LocusImage locus = new LocusImage(mMain);
		locus.layout(0, 0, 400, 0);
		locus.layout(0, 0, 400, 800);
		assertEquals(0.5f, locus.mLocus.getWidth() / (float) locus.mLocus.getHeight(), 0.01f);
	}

	@Test
	public void frontSideButtonSwitchesGolferView() {
		ImageView golfer = mFlow.getSelectedView().findViewById(R.id.golfer);
		Object front = ((BitmapDrawable) golfer.getDrawable()).getBitmap();
		mMain.findViewById(R.id.main_btn_change_view).performClick();
		golfer = mFlow.getSelectedView().findViewById(R.id.golfer);
		assertNotSame(front, ((BitmapDrawable) golfer.getDrawable()).getBitmap());
		// The help of that button now offers the front view.
		mMain.findViewById(R.id.bottom_panel_btn_help).performClick();
		mMain.findViewById(R.id.help_main_change_view_btn).performClick();
		assertEquals(mMain.getString(R.string.help_menu_text_main_front_view), dialogText());
	}

	@Test
	public void playbackRunsToTheEndAtEachSpeed() {
		mMain.findViewById(R.id.main_btn_playback).performClick();
		SeekBar seek = mMain.findViewById(R.id.playback_seekbar);
		// Opening the panel plays at 1x; 4x and 8x play four and eight times slower.
		int[][] buttons = { { 0, 1 }, { R.id.playback_btn_4x, 4 }, { R.id.playback_btn_8x, 8 } };
		for (int[] button : buttons) {
			if (button[0] != 0) {
				mMain.findViewById(button[0]).performClick();
			}
			Gestures.idle(500 + 300 * button[1]);
			assertTrue(seek.getProgress() > 0 && seek.getProgress() < 500);
			Gestures.idle(300 * button[1]);
			assertEquals(500, seek.getMax());
			assertEquals(500, seek.getProgress());
			assertEquals("0'00\"50", text(R.id.playback_text));
		}
		// A panel without the optional speed views takes a press too.
		new PlaybackPanel(mMain).findViewById(R.id.playback_btn_1x).performClick();
		Gestures.idle(600);
	}

	@Test
	public void directionMarkersEndWithTheDrawnPath() {
		// A whole path of six points, its direction markers at indexes 1 to 6: the last one lies
		// at the drawn end.
		LocusPt[] pts = new LocusPt[6];
		LocusDirectionMarker[] markers = new LocusDirectionMarker[6];
		for (int i = 0; i < 6; i++) {
			pts[i] = new LocusPt();
			pts[i].y = (short) (20 * i);
			markers[i] = new LocusDirectionMarker();
			markers[i].markerPointIndex = (short) (i + 1);
			markers[i].markerUnitVector = new float[] {0, 0, 1};
		}
		LocusGenerator.getLocusBitmap(LocusGenerator.createBitmapForLocus(1f), pts, null, true, -1, 1, 0, 0, markers, null, 0, 0);
	}

	@Test
	public void bestMenuSavesUsesTogglesRemovesAndDeletes() {
		String club = SystemSettings.getClubHead();
		bestMenu(R.id.best_menu_btn_save_as);
		bestMenu(R.id.best_menu_btn_use_as);
		assertEquals(mIds[2], SystemSettings.getBestSwing().getId());
		bestMenu(R.id.best_menu_btn_show);
		assertEquals(View.GONE, mMain.findViewById(R.id.main_label_layout_best).getVisibility());
		bestMenu(R.id.best_menu_btn_show);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.main_label_layout_best).getVisibility());
		// The best list, now of three swings, from its first one.
		bestMenu(R.id.best_menu_btn_view);
		shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("clubhead", club).putExtra("select_position", 2));
		Gestures.idle(100);
		assertEquals("001/003", text(R.id.swing_index));
		bestMenu(R.id.best_menu_btn_remove);
		assertEquals("001/002", text(R.id.swing_index));
		assertEquals(mIds[1], mFlow.getSelectedItemId());
		bestMenu(R.id.best_menu_btn_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertNull(mHelper.getSwingDataById(club, mIds[1], false));
		assertEquals("001/001", text(R.id.swing_index));
		assertEquals(mIds[2], mFlow.getSelectedItemId());
	}

	@Test
	public void backgroundInsertWithoutAClubTakesTheSettingsClub() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		String club = SystemSettings.getClubHead();
		int stored = mHelper.getSwingCount(club);
		swingWaits(context);
		// The message dialog's result; its empty club, unparcelled, is no literal.
		mMain.onActivityResult(MainActivity.REQUEST_CODE_MSG_DIALOG, Activity.RESULT_OK, new Intent()
				.putExtra(BtMessageDialogActivity.EXTRA_INSERT_DB_IN_BACKGROUND, true)
				.putExtra(BtMessageDialogActivity.EXTRA_INSERT_CLUBHEAD, new String()));
		awaitFourthSwing();
		assertEquals("003/004", text(R.id.swing_index));
		assertEquals(stored + 1, mHelper.getSwingCount(club));
	}

	@Test
	public void consistencyIsWorkedOutAfterAClubChangeAndBehindTheGraph() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		String club = SystemSettings.getClubHead();
		// The first swing becomes the best: back from History, the shown swing is scored against it.
		mHelper.setBestSwing(context, club, mIds[0]);
		mMain.onActivityResult(MainActivity.REQUEST_CODE_HISTORY, Activity.RESULT_OK, new Intent().putExtra("clubhead", club));
		Gestures.idle(500);
		assertEquals(mIds[0], mHelper.getSwingDataById(club, mIds[2]).getTargetBestLocusId());
		// History sets another reference: the shown swing is scored against that one.
		mHelper.setBestSwing(context, club, mIds[1]);
		mMain.onActivityResult(MainActivity.REQUEST_CODE_HISTORY, Activity.RESULT_OK, new Intent().putExtra("clubhead", club));
		Gestures.idle(500);
		assertEquals(mIds[1], mHelper.getSwingDataById(club, mIds[2]).getTargetBestLocusId());
		// Another club's best list, picked in History, then back from it to that club's last day:
		// its newest swing has the same id as the one above (each club counts its own), and is
		// scored against that club's best.
		String other = ClubHeadEntity.KEY_3_RESCUE;
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.FIELD_DATE, "2030-05-01 10:00:00");
		cv.put(DatabaseHelper.FIELD_TRIM_LOCUS, mHelper.getTrimLocus(club, mIds[2]));
		cv.put(DatabaseHelper.FIELD_SENSOR_SAMPLE_RATE, 800f);
		cv.put(DatabaseHelper.FIELD_IS_BEST, 1);
		cv.put(DatabaseHelper.FIELD_IS_BEST_LIST, 1);
		mHelper.insertSwingData(context, cv, other);
		cv.put("_id", mIds[2]);
		cv.put(DatabaseHelper.FIELD_DATE, "2030-05-02 10:00:00");
		cv.put(DatabaseHelper.FIELD_IS_BEST, 0);
		cv.put(DatabaseHelper.FIELD_IS_BEST_LIST, 0);
		mHelper.insertSwingData(context, cv, other);
		mMain.onActivityResult(MainActivity.REQUEST_CODE_BEST_SWING, Activity.RESULT_OK, new Intent().putExtra("clubhead", other));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Gestures.idle(500);
		int otherBest = SystemSettings.getBestSwing().getId();
		int scoredAgainst = mHelper.getSwingDataById(other, mIds[2]).getTargetBestLocusId();
		mMain.onActivityResult(MainActivity.REQUEST_CODE_HISTORY, Activity.RESULT_OK, new Intent().putExtra("clubhead", club));
		assertEquals(otherBest, scoredAgainst);
		// Back from the graph while a swing went into the database in the background: it is scored too.
		swingWaits(context);
		mController.pause();
		MainActivity.setNeedUpdateDbInBackground(true);
		mMain.onActivityResult(MainActivity.REQUEST_CODE_GRAPH, Activity.RESULT_CANCELED, null);
		mController.resume();
		awaitFourthSwing();
		Gestures.swipe(mMain, mFlow, -0.1f);
		assertEquals("004/004", text(R.id.swing_index));
		assertEquals(mIds[1], mHelper.getSwingDataById(club, (int) mFlow.getSelectedItemId()).getTargetBestLocusId());
	}

	@Test
	public void helpOverlayOpensHelpDialog() {
		mMain.findViewById(R.id.bottom_panel_btn_help).performClick();
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.help_menu).getVisibility());
		mMain.findViewById(R.id.help_main_playback_btn).performClick();
		assertEquals(mMain.getString(R.string.help_menu_text_main_playback), dialogText());
	}

	private void bestMenu(int button) {
		mMain.findViewById(R.id.bottom_panel_btn_best).performClick();
		mMain.findViewById(button).performClick();
		Gestures.idle(100);
	}

	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_msg)).getText().toString();
	}

	/** A swing of 11:00 waits in the temporary database, as after a download. */
	private static void swingWaits(Context context) {
		DatabaseTempStorageHelper.init(context);
		DatabaseTempStorageHelper temp = DatabaseTempStorageHelper.getInstance();
		temp.openDatabase();
		temp.insertBtSwingData(context, RawSwing.swing(0.5, 0.9, 0, 0.3, 1800, new int[3], new int[3]),
				String.format("2030-06-%02d 11:00:00", sDay));
		temp.closeDatabase();
	}

	/** Idles until the background insert shows the fourth swing beside the third. */
	private void awaitFourthSwing() throws InterruptedException {
		for (int i = 0; i < 200 && !"003/004".equals(text(R.id.swing_index)); i++) {
			Thread.sleep(20);
			Gestures.idle(0);
		}
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}
}
