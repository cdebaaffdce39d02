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
class Gestures {

	/** Lets time pass on the main looper. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A fast drag across the middle of a view by a share of its width, in 40 ms. */
	static void swipe(Activity activity, View view, float share) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		float x = loc[0] + view.getWidth() / 2f;
		float y = loc[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 4; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : (step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			MotionEvent ev = MotionEvent.obtain(down, down + step * 10, action, x + view.getWidth() * share * step / 4, y, 0);
			activity.dispatchTouchEvent(ev);
			ev.recycle();
		}
		idle(1500);
	}
}
