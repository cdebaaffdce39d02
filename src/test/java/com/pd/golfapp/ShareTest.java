/*
 * Exercises sharing from the settings screen. share() taps Share and checks for a non-empty
 * numbered screenshot in Download and an intent to ShareActivity. The test sends a screenshot to a
 * registered mail activity and checks that leaving without sending deletes it. It then fires the
 * clean-up alarm, lists an app with a styled label, and reopens a rotated share screen whose
 * picture is gone. Package manager entries, Download files and the reused intent carry over from
 * step to step, so later steps depend on earlier ones.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Share from the settings screen: screenshot, app list, sending, deleting and the hourly clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareSavesScreenshotSendsItToPickedAppAndCleansUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Mounted storage lets the screenshot be written under Download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		// A single activity accepting image/jpeg SEND, so the list first holds exactly one app.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/jpeg");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, send);
		SystemSettings.loadSettings(context);
		// No share screen left open by an earlier test in this JVM.
		ShareActivity.setIsShowingShareScreen(false);

		// Share, pick the mail app: the picture goes to it through the file provider and stays.
		Intent intent = share();
		// Kept to check later that this sent screenshot survives and is then aged out.
		File shot = new File(intent.getStringExtra(ShareActivity.EXTRA_SCREEN_SHOT_PATH));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertNotNull(((ImageView) share.findViewById(R.id.share_snapshot_image_view)).getDrawable());
		share.findViewById(R.id.share_drawer_button).performClick();
		// Lets the drawer's posted work fill and show the app list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView apps = share.findViewById(R.id.share_list);
		assertTrue(apps.isShown());
		assertEquals(1, apps.getCount());
		TextView app = apps.getChildAt(0).findViewById(R.id.list_entry_text);
		// The mail activity has no label, so its class name is listed.
		assertEquals("org.example.mail.Send", app.getText().toString());
		app.performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.example.mail", sent.getPackage());
		assertEquals("image/jpeg", sent.getType());
		// The file goes out as a content URI of the app's provider, not as a file path.
		assertEquals(Uri.parse("content://com.pd.gsapro.provider/download/" + shot.getName()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		back(share);
		// A screenshot that was sent is not deleted on leaving.
		assertTrue(shot.exists());

		// Share again and leave: that screenshot is deleted.
		intent = share();
		File left = new File(intent.getStringExtra(ShareActivity.EXTRA_SCREEN_SHOT_PATH));
		// This intent is reused at the end, after its file has been deleted here.
		back(Robolectric.buildActivity(ShareActivity.class, intent).setup().get());
		assertFalse(left.exists());

		// The alarm an hour on: the shared picture, now old, goes; a new one stays and sets the next alarm.
		File recent = new File(download, "screenshot9999.jpg");
		new FileOutputStream(recent).close();
		// The shared shot is made two hours older than the new file, e.g. T−2 h against T.
		shot.setLastModified(recent.lastModified() - 2 * 3600 * 1000L);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The clean-up finishes off the main thread; polls up to 100 × 20 ms until the next alarm
		// is set.
		for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(shot.exists());
		assertTrue(recent.exists());
		// The next alarm is one hour after the newest remaining file.
		assertEquals(recent.lastModified() + 3600 * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// An app labelled with styled text is listed by that text.
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "org.example.chat";
		chat.activityInfo.name = "org.example.chat.Post";
		// A styled label must be listed by its plain text, Chat.
		chat.nonLocalizedLabel = Html.fromHtml("<b>Chat</b>", Html.FROM_HTML_MODE_LEGACY);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), chat);
		share = Robolectric.buildActivity(ShareActivity.class, share()).setup().get();
		apps = share.findViewById(R.id.share_list);
		// The mail app plus the chat app; their order is not fixed, so both positions are checked.
		assertEquals(2, apps.getCount());
		assertTrue(Arrays.asList(((Map<?, ?>) apps.getItemAtPosition(0)).get(ShareActivity.KEY_APP_NAME),
				((Map<?, ?>) apps.getItemAtPosition(1)).get(ShareActivity.KEY_APP_NAME)).contains("Chat"));
		back(share);

		// A share screen of a turned graph whose picture is gone opens without a picture (as on a
		// phone, a missing file decodes to no bitmap).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Rotation 1 opens the share screen for a turned graph.
		share = Robolectric.buildActivity(ShareActivity.class, intent.putExtra(ShareActivity.EXTRA_SCREEN_ROTATION, 1)).setup().get();
		assertNull(((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_snapshot_image_view)).getDrawable()).getBitmap());
		back(share);
	}

	/** Taps Share on the settings screen: a new screenshot, and ShareActivity to start. */
	private static Intent share() {
		// Read before the tap: the new screenshot is named from this index, e.g. 7 gives
		// screenshot0007.jpg.
		int index = SystemSettings.getShareFileIndex();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.bottom_panel_btn_share).performClick();
		File shot = new File(Environment.getExternalStorageDirectory(), String.format("Download/screenshot%04d.jpg", index));
		// A non-empty file shows the picture was really written.
		assertTrue(shot.length() > 0);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(shot.getPath(), intent.getStringExtra(ShareActivity.EXTRA_SCREEN_SHOT_PATH));
		return intent;
	}

	private static void back(ShareActivity share) {
		share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back must close the share screen.
		assertTrue(share.isFinishing());
	}
}
