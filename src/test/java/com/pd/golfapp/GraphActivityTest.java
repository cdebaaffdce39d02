/*
 * Stores four 7-iron swings, one a day on 1 to 4 June, with up-swing times 0.85, 1.25, 1.0 and 0.9
 * s; the second is flagged best. The graph screen is then opened on the up-swing page, and the
 * test waits for it to load. After that it checks the consistency stored for each swing, the axis
 * labels and summary, a fling to the tempo page, a pinch zoom and a pan, and the help overlay. The
 * gesture helper stamps each event from mDown, which resets on every ACTION_DOWN, so times are
 * relative to the current touch.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pd.golfapp.adapter.GraphAdapter;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.view.DampingGallery;
import com.pd.gsapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The graph screen on four 7-iron swings of 1 to 4 June, the second the best swing.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
	private static final String CLUB = "7Ir";
	private GraphActivity mGraph;
	/**
	 * Uptime of the latest ACTION_DOWN; gesture adds each event's offset t to it.
	 */
	private long mDown;

	@Test
	public void opensOnPageStoresConsistencyFlingsZoomsPansAndHelps() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		SystemSettings.loadSettings(context);
		DatabaseHelper.init(context);
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.openDatabase();
		// Up-swing times per day; with a minimum of 0.85 and a maximum of 1.25 they give the
		// labels checked further down.
		float[] up = {0.85f, 1.25f, 1.0f, 0.9f};
		for (int i = 0; i < 4; i++) {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.FIELD_DATE, "2041-06-0" + (i + 1) + " 09:00:00");
			cv.put(DatabaseHelper.FIELD_CLUBHEAD, CLUB);
			cv.put(DatabaseHelper.FIELD_CLUBHEAD_SPEED, 70f + i);
			cv.put(DatabaseHelper.FIELD_UP_SWING_TIME, up[i]);
			cv.put(DatabaseHelper.FIELD_DOWN_SWING_TIME, 0.3f);
			// Each swing gets its own locus argument (100, 120, 140, 160), so the non-best paths
			// are not the best path.
			cv.put(DatabaseHelper.FIELD_TRIM_LOCUS, RawSwing.locus(100 + 20 * i));
			cv.put(DatabaseHelper.FIELD_SENSOR_SAMPLE_RATE, 800f);
			// Only the second swing, of 2 June, is flagged best.
			cv.put(DatabaseHelper.FIELD_IS_BEST, i == 1 ? 1 : 0);
			db.insertSwingData(context, cv, CLUB);
		}
		SystemSettings.setClubHead(context, CLUB);
		// The consistency checks below compare each swing's target id with this id.
		int bestId = SystemSettings.getBestSwing().getId();

		Intent intent = new Intent(context, GraphActivity.class)
				.putExtra(GraphActivity.EXTRA_GRAPH_INDEX, GraphAdapter.PAGE_UP_SWING_TIME);
		mGraph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
		DampingGallery gallery = mGraph.findViewById(R.id.gallery);
		// The adapter is set once a background load ends. A real sleep lets that thread work and
		// idling runs what it posts. The loop gives up after 200 rounds, about 4 s, and then the
		// asserts below fail.
		for (int i = 0; i < 200 && gallery.getAdapter() == null; i++) {
			Thread.sleep(20);
			idle(20);
		}
		idle(500);
		// Consistency against the best swing, worked out by the native library and stored.
		for (int i = 1; i <= 4; i++) {
			// Each day has one swing, so the first id for the date prefix is that day's swing.
			int id = db.getSwingIdByDate(CLUB, "2041-06-0" + i)[0];
			SwingData swing = db.getSwingDataById(CLUB, id);
			assertEquals(bestId, swing.getTargetBestLocusId());
			if (id == bestId) {
				// The best swing scored against itself gives 100.
				assertEquals(100f, swing.getConsistency(), 0.01f);
			} else {
				assertTrue(swing.getConsistency() > 0 && swing.getConsistency() < 100);
			}
		}
		db.closeDatabase();

		// The up-swing page: labels rounded outwards to tenths, unit and summary.
		assertEquals(GraphAdapter.PAGE_UP_SWING_TIME, gallery.getSelectedItemPosition());
		View page = gallery.getSelectedView();
		assertEquals(context.getString(R.string.main_drawer_btn_text_up_swing_time), text(page, R.id.graph_entry_title));
		assertEquals(context.getString(R.string.unit_second), text(page, R.id.graph_entry_unit));
		// Labels are rounded outwards to tenths: 1.25 goes up to 1.30, 0.85 goes down to 0.80, and
		// the middle is (0.80 + 1.30) / 2 = 1.05.
		assertEquals("1.30", text(page, R.id.graph_entry_max));
		assertEquals("1.05", text(page, R.id.graph_entry_mid));
		assertEquals("0.80", text(page, R.id.graph_entry_min));
		// The summary spans all four days.
		assertEquals("(2041-06-01 - 2041-06-04) 4 swings", summary());
		// A quick swipe to the right flings one page back.
		gesture(MotionEvent.ACTION_DOWN, 0, 160, 300);
		// Together the three events move 80 px to the right in 40 ms, fast enough to fling. The
		// gallery goes back one page, to PAGE_TEMPO, which comes before the up-swing page.
		gesture(MotionEvent.ACTION_MOVE, 20, 200, 300);
		gesture(MotionEvent.ACTION_UP, 40, 240, 300);
		idle(1000);
		assertEquals(GraphAdapter.PAGE_TEMPO, gallery.getSelectedItemPosition());
		assertEquals(context.getString(R.string.main_drawer_btn_text_tempo_updown),
				text(gallery.getSelectedView(), R.id.graph_entry_title));

		// Spreading two fingers zooms in to three swings around the middle; a drag left then shows the newest.
		gesture(MotionEvent.ACTION_DOWN, 0, 70, 300);
		// The second finger's pointer index is shifted into the action bits. The fingers at 70 and
		// 250 px, 180 px apart, then spread to 30 and 290 px, 260 px apart.
		gesture(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 70, 300, 250, 300);
		gesture(MotionEvent.ACTION_MOVE, 20, 50, 300, 270, 300);
		gesture(MotionEvent.ACTION_MOVE, 30, 30, 300, 290, 300);
		gesture(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 30, 300, 290, 300);
		gesture(MotionEvent.ACTION_UP, 50, 30, 300);
		// Zooming keeps three of the four swings, the first three days.
		assertEquals("(2041-06-01 - 2041-06-03) 3 swings", summary());
		// One finger moves from 250 to 90 px over 400 ms, a slow drag to the left. It pans the
		// range by one swing, to the newest three, and leaves the page unchanged.
		for (int step = 0; step <= 4; step++) {
			gesture(step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					step * 100, 250 - step * 40, 300);
		}
		assertEquals("(2041-06-02 - 2041-06-04) 3 swings", summary());
		assertEquals(GraphAdapter.PAGE_TEMPO, gallery.getSelectedItemPosition());

		// Help: the club-head item tells of the club, a tap beside the items closes the overlay.
		mGraph.findViewById(R.id.bottom_panel_btn_help).performClick();
		// In help mode a tap on an item opens a confirm dialog with its text.
		mGraph.findViewById(R.id.help_graph_top_clubhead).performClick();
		assertEquals(context.getString(R.string.help_menu_text_top_panel_clubhead),
				text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.confirm_dialog_msg));
		ShadowDialog.getLatestDialog().dismiss();
		// A tap on the overlay itself, outside its items, hides it.
		mGraph.findViewById(R.id.help_menu).performClick();
		assertEquals(View.GONE, mGraph.findViewById(R.id.help_menu).getVisibility());
	}

	@After
	public void restoreClub() {
		// The club is put back to the default so later tests start from it.
		SystemSettings.setClubHead(RuntimeEnvironment.getApplication(), SystemSettings.DEFAULT_CLUBHEAD);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String summary() {
		// The summary is looked up from the decor view, since it lies outside the gallery's pages.
		return text(mGraph.getWindow().getDecorView(), R.id.graph_summary);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch event at t ms after the last down, with one (x, y) pair per finger. */
	private void gesture(int action, long t, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) {
			mDown = SystemClock.uptimeMillis();
		}
		// One pointer per (x, y) pair, so one finger takes two values and two fingers take four.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the order of the pairs, matching the index shifted into the
			// POINTER_DOWN and POINTER_UP actions.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Every event of a touch shares the down time mDown and is stamped at mDown + t, so the
		// detectors see the speeds set by the callers.
		MotionEvent ev = MotionEvent.obtain(mDown, mDown + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
		mGraph.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
