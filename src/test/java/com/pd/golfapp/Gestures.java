package com.pd.golfapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * A user's swipe and the passing of time, for the tests.
 */
public class Gestures {

	/** Lets time pass on the main looper. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A fast drag across the middle of a view by a share of its width, in 40 ms; a share of 0 is a tap. */
	public static void swipe(Activity activity, View view, float share) {
		drag(activity, view, share, true);
		idle(1500);
	}

	/** Drags across the middle of a view by a share of its width, and lifts the finger if asked. */
	static void drag(Activity activity, View view, float share, boolean lift) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		float x = loc[0] + view.getWidth() / 2f;
		float y = loc[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= (lift ? 4 : 3); step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : (step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			MotionEvent ev = MotionEvent.obtain(down, down + step * 10, action, x + view.getWidth() * share * step / 4, y, 0);
			activity.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}
}
