/*
 * Tests the main screen's drawer under Robolectric. It stores two swings, launches MainActivity
 * and opens the drawer with an upward fling. It then checks that the ten metric buttons are fully
 * visible, that the title bar takes a click, that a long-press drag swaps two buttons' titles, and
 * that taps start GraphActivity with the index of the metric now shown. Last, it checks that a new
 * activity still shows the swapped order. Every gesture goes through touch(), whose events share
 * mDownTime.
 */
package com.pd.golfapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.pd.golfapp.GraphActivity;
import com.pd.golfapp.MainActivity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Main screen drawer: it opens with all ten metrics, a drag swaps two for good, and a tap opens a graph.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerViewTest {
    /**
     * Set by touch() on each ACTION_DOWN and reused for the later MOVE and UP events, so those
     * events join one gesture; a gesture must begin with a DOWN.
     */
    private long mDownTime;

    @Test
    public void dragSwapsMetricsKeepsOrderAndTapOpensGraph() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SystemSettings.loadSettings(context);
        DatabaseHelper.init(context);
        DatabaseHelper helper = DatabaseHelper.getInstance();
        helper.openDatabase();
        // Two swings, dated the 1st and 2nd, with clubhead speeds 30 and 31 and the configured
        // club head, exist before the activity is built.
        for (int i = 0; i < 2; i++) {
            ContentValues cv = new ContentValues();
            cv.put(DatabaseHelper.FIELD_DATE, "2024-05-0" + (i + 1) + " 10:00:00");
            cv.put(DatabaseHelper.FIELD_CLUBHEAD, SystemSettings.getClubHead());
            cv.put(DatabaseHelper.FIELD_CLUBHEAD_SPEED, 30f + i);
            cv.put(DatabaseHelper.FIELD_UP_SWING_TIME, 0.9f);
            cv.put(DatabaseHelper.FIELD_DOWN_SWING_TIME, 0.3f);
            cv.put(DatabaseHelper.FIELD_CONSISTENCY, 80f);
            helper.insertSwingData(context, cv, SystemSettings.getClubHead());
        }
        helper.closeDatabase();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and findViewById and screen locations work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        DrawerView drawer = activity.findViewById(R.id.main_drawer_panel);
        // A fling upwards opens the drawer.
        touch(activity, MotionEvent.ACTION_DOWN, drawer, 0.5f, 0.5f, 0);
        // Fractions of the drawer's height: y goes from its middle to 1.5 heights above its top,
        // then 3 heights, within 40 ms of event time.
        touch(activity, MotionEvent.ACTION_MOVE, drawer, 0.5f, -1f, 20);
        touch(activity, MotionEvent.ACTION_UP, drawer, 0.5f, -2.5f, 40);
        // Runs the work posted on the main looper, such as the drawer's opening, before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = activity.findViewById(R.id.main_drawer_view);
        assertEquals(View.VISIBLE, rows.getVisibility());
        // On this screen all ten metrics show whole.
        Rect shown = new Rect();
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i < 2; i++) {
                View metric = ((ViewGroup) rows.getChildAt(row)).getChildAt(i);
                // getGlobalVisibleRect is false for a view clipped entirely, and a visible height
                // equal to the full height rules out partial clipping; 5 rows of 2 give the ten
                // metrics.
                assertTrue(metric.getGlobalVisibleRect(shown) && shown.height() == metric.getHeight());
            }
        }
        // A tap on the open drawer's title bar reaches the bar's child.
        View title = activity.findViewById(R.id.drawer_view_title_text);
        // A one-element array because the lambda can only capture an effectively final local.
        boolean[] tapped = { false };
        title.setOnClickListener(v -> tapped[0] = true);
        touch(activity, MotionEvent.ACTION_DOWN, title, 0.5f, 0.5f, 0);
        touch(activity, MotionEvent.ACTION_UP, title, 0.5f, 0.5f, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tapped[0]);

        DrawerButton consistency = activity.findViewById(R.id.main_drawer_btn_consistency);
        DrawerButton tempo = activity.findViewById(R.id.main_drawer_btn_tempo);
        CharSequence consistencyTitle = consistency.getText()[0];
        CharSequence tempoTitle = tempo.getText()[0];
        // Long press on consistency, drag and drop on tempo.
        touch(activity, MotionEvent.ACTION_DOWN, consistency, 0.5f, 0.5f, 0);
        // Advancing the clock past the long-press timeout lets the posted long-press callback run,
        // so the following MOVE is treated as a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(activity, MotionEvent.ACTION_MOVE, tempo, 0.5f, 0.5f, 700);
        touch(activity, MotionEvent.ACTION_UP, tempo, 0.5f, 0.5f, 720);
        // Compared as strings, since the two CharSequence values may be of different classes whose
        // equals does not compare content.
        assertEquals(tempoTitle.toString(), consistency.getText()[0].toString());
        assertEquals(consistencyTitle.toString(), tempo.getText()[0].toString());

        // The drag has ended: a tap opens the graph of the metric now shown there (tempo: 1).
        touch(activity, MotionEvent.ACTION_DOWN, consistency, 0.5f, 0.5f, 0);
        touch(activity, MotionEvent.ACTION_UP, consistency, 0.5f, 0.5f, 50);
        // Takes the intent the shadow recorded for the next started activity; the test fails with
        // a NullPointerException if the tap started none.
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals(1, graph.getIntExtra("extra_graph_index", -1));
        // The last row's ball distance opens its graph too.
        DrawerButton distance = activity.findViewById(R.id.main_drawer_btn_ball_distance);
        touch(activity, MotionEvent.ACTION_DOWN, distance, 0.5f, 0.5f, 0);
        touch(activity, MotionEvent.ACTION_UP, distance, 0.5f, 0.5f, 50);
        // The ball distance button's graph index is 7.
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("extra_graph_index", -1));

        // A new main screen keeps the order.
        controller.pause().stop().destroy();
        // The old activity is destroyed, so only state that outlives it can carry the swapped
        // order into this one.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        consistency = activity.findViewById(R.id.main_drawer_btn_consistency);
        assertEquals(tempoTitle.toString(), consistency.getText()[0].toString());
    }

    /** Sends an event at a point of view (fractions of its size), in screen coordinates. */
    private void touch(Activity activity, int action, View view, float fx, float fy, long t) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
        }
        // Screen point = view location + size × fraction. For example, a view at y 1500 with
        // height 200 and fy −1 gives y 1300.
        MotionEvent ev = MotionEvent.obtain(mDownTime, mDownTime + t, action,
                loc[0] + view.getWidth() * fx, loc[1] + view.getHeight() * fy, 0);
        // Dispatched through the activity, so the whole view hierarchy routes and intercepts the
        // event as a real touch would.
        activity.dispatchTouchEvent(ev);
        // The event goes back to the pool after dispatch and must not be used again.
        ev.recycle();
    }
}
