/*
 * Walks a first launch from the launcher intent to the quit dialog, with each activity built by
 * Robolectric from the intent the one before it recorded. The main screen first starts the splash.
 * The splash goes through Next, the terms dialog and Start to play. Its result is then handed back
 * to the main screen by hand, and Back followed by OK in the quit dialog finishes the main screen.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start: launcher intent, splash, first-run screen, terms, "Start to play", main screen,
 * then Back and OK in the quit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLeadsThroughTermsToMainScreenAndBackQuits() {
		// A fresh start: no settings, and no state that an earlier test left in the statics.
		SystemSettings.clearSharedPreferences();
		// False lets the main screen start the splash; other tests set it true to skip the splash.
		SplashActivity.mIsPushPlay = false;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Robolectric records started intents instead of launching them, so the splash is built
		// from this recorded intent and gets its extras.
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		assertTrue(splash.findViewById(R.id.splash_background).isShown());
		// Runs two seconds of delayed main-looper work, so the splash's timed steps are done
		// before Next is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// First run: the start screen with "Next", then the terms.
		splash.findViewById(R.id.splash_next).performClick();
		// The latest dialog is the one Next just opened; Agree must be clicked before Start to
		// play.
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.terms_dialog_btn_agree).performClick();
		splash.findViewById(R.id.start_to_play).performClick();
		assertTrue(splash.isFinishing());

		// Passes the splash's result to the main screen for the very intent it recorded, since
		// Robolectric does not deliver results itself.
		shadowOf(main).receiveResult(splashIntent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		// Lets the main screen handle the result before its panels are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.top_panel).isShown());
		assertTrue(main.findViewById(R.id.gallery).isShown());
		assertTrue(main.findViewById(R.id.bottom_panel).isShown());

		// Both key events are sent, so the key is handled as a whole press.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		quit.findViewById(R.id.btn_ok).performClick();
		assertTrue(main.isFinishing());
		// The finished splash still reports RESULT_CANCELED at the end.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
	}
}
