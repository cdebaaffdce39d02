/*
 * Drives the settings screen under Robolectric from cleared preferences. It steps each item once
 * and checks the values survive a reload. It then shortens the 64W shaft and checks that the next
 * swing's club head speed scales with it. Further checks cover the information page, the screens
 * that pairing, how-to and tips start, a help text, and that MainActivity then shows km/h and the
 * new date format. The helpers values, click, text and back all read mSettings, so each use must
 * come after the buildActivity call that sets it, and both tests clear the preferences in finally.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.view.DrawerButton;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen, from the default settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Order matters: values() reads the items in this order, so the expected lists follow it too.
	 */
	private static final int[] ITEMS = {R.id.settings_swing_data_unit, R.id.settings_unit_show, R.id.settings_item_format_date,
			R.id.settings_item_sex, R.id.settings_item_display_golfer, R.id.settings_item_auto_club_select,
			R.id.settings_item_best_locus_color, R.id.settings_item_best_locus_transparency,
			R.id.settings_item_current_locus_color, R.id.settings_item_current_locus_transparency};
	/**
	 * Replaced on every rebuild of the activity; the helpers always act on the latest one.
	 */
	private SettingsActivity mSettings;

	@Test
	public void itemsStepAndAreKeptPagesOpenAndHelpShows() {
		Context context = RuntimeEnvironment.getApplication();
		// Clearing before loading makes the first screen show the defaults asserted next.
		SystemSettings.clearSharedPreferences();
		SystemSettings.loadSettings(context);
		try {
			mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// Text items give their text; colour items give their background colour as hex via
			// values().
			assertEquals(Arrays.asList("Imperial", "yds, mph, lbs", "DD MMM", "Male", "Show", "Auto",
					"ff00ff00", "50%", "ffff6600", "50%"), values());
			// One step right on each item; the path colours are on their own page.
			for (int id : ITEMS) {
				// The two path colour items live on a separate page, so it is opened just before
				// the first of them; the three items after it are stepped on that page.
				if (id == R.id.settings_item_best_locus_color) {
					click(R.id.settings_item_set_loci_color);
				}
				// The unit display item is never clicked; its text changes only because stepping
				// the unit item above changes it.
				if (id != R.id.settings_unit_show) {
					mSettings.findViewById(id).findViewById(R.id.settings_item_btn_right).performClick();
				}
			}
			// Returns from the colour page to the main page before the values are read.
			back();
			List<String> stepped = Arrays.asList("Metric 1", "m, km/h, kg", "DD/MM/YYYY", "Female", "Hide", "Manual",
					"ff9900cc", "60%", "ffff00ff", "60%");
			// Each item has moved one step right: Imperial becomes Metric 1, Male becomes Female,
			// 50% becomes 60%.
			assertEquals(stepped, values());
			// Kept: a new start reads the same settings back.
			SystemSettings.clearSharedPreferences();
			SystemSettings.loadSettings(context);
			mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			assertEquals(stepped, values());
			// The stepped sex, golfer display and club select items are also reflected in these
			// SystemSettings flags.
			assertTrue(SystemSettings.getIsFemaleGolf() && SystemSettings.getIsHideGolfer() && !SystemSettings.getIsAutoClubSelect());

			// Shaft length: the 64 degree wedge set 5 inches under its default, kept after a new start
			// and used for the next swing.
			ClubHeadEntity club = ClubHeadEntity.sClubHeadMap.get("64W");
			// The length before the change, used as the base of the speed ratio below.
			float length = club.getLength();
			byte[] raw = RawSwing.swing(0.5, 0.9, 0, 0.3, 2000, new int[3], new int[3]);
			// Set so that the conversion sets up the library again with the current club data.
			SwingDataParseByNative.sClubHeadChanged = true;
			float wedgeSpeed = new SwingDataParseByNative().convertToSwingData(raw, "2045-01-01 08:00:00", "64W").getAsFloat("clubhead_speed");
			click(R.id.settings_shaft_length);
			ViewGroup page = mSettings.findViewById(R.id.settings_page_shaft_length);
			// One row per club key plus one more child; the last child is taken as the 64W row.
			assertEquals(ClubHeadEntity.sClubHeadKeyList.size() + 1, page.getChildCount());
			TextView wedge = page.getChildAt(page.getChildCount() - 1).findViewById(R.id.right_text_edit);
			wedge.performClick();
			// The first choice sets the length 5 inches (5 × 2.54 = 12.7 cm) below the default.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			assertEquals(club.getDefaultLength() - 5 * 2.54f, club.getLength(), 0.01f);
			// Same swing, shorter shaft: the speed scales with length, e.g. a 100 cm shaft cut to
			// 87.3 cm gives 0.873 of the old speed.
			assertEquals(wedgeSpeed * club.getLength() / length,
					new SwingDataParseByNative().convertToSwingData(raw, "2045-01-01 08:01:00", "64W").getAsFloat("clubhead_speed"), 0.1);
			// The row shows inches while the club stores centimetres.
			assertEquals(Float.parseFloat(wedge.getText().toString()) * 2.54f, club.getLength(), 0.01f);
			SystemSettings.clearSharedPreferences();
			SystemSettings.loadSettings(context);
			// After a reload the shortened length is still there, so it was stored.
			assertEquals(club.getDefaultLength() - 5 * 2.54f, club.getLength(), 0.01f);
			back();
			assertEquals(View.VISIBLE, mSettings.findViewById(R.id.settings_page_main).getVisibility());

			// Information: app and firmware version, battery.
			SystemSettings.setFwVersion(12);
			mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			click(R.id.settings_information);
			assertEquals(View.VISIBLE, mSettings.findViewById(R.id.settings_page_information).getVisibility());
			assertEquals("App version 1.234 \n Firmware version 0012", text(R.id.settings_information_version));
			// No sensor reading is available here, so the level shows as ---.
			assertEquals("Sensor battery ---%", text(R.id.settings_battery_level));
			back();

			// Pairing, how-to and golf tips open their screens.
			click(R.id.settings_item_pairing);
			// Each getNextStartedActivity call removes the intent it returns, so each check sees
			// only the screen its own click started.
			assertEquals(SplashConnectActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
			click(R.id.settings_item_how_to_use);
			assertEquals(HowToUseActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
			click(R.id.settings_golf_tips);
			Intent tips = shadowOf(mSettings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, tips.getAction());
			// Tips open a browser view of a fixed address rather than an activity of the app.
			assertEquals(Uri.parse("http://www.golf-tips.example"), tips.getData());

			// Help: the sex item's text.
			click(R.id.bottom_panel_btn_help);
			click(R.id.help_setting_sex);
			assertEquals(context.getString(R.string.help_menu_text_settings_sex),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_msg)).getText().toString());

			// The main screen follows: km/h and the new date format.
			DatabaseHelper.init(context);
			DatabaseHelper db = DatabaseHelper.getInstance();
			db.openDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.FIELD_DATE, "2045-01-02 08:30:00");
			cv.put(DatabaseHelper.FIELD_CLUBHEAD, SystemSettings.getClubHead());
			// Speed is stored in mph: 50 mph is about 80.5 km/h, shown as 80km/h.
			cv.put(DatabaseHelper.FIELD_CLUBHEAD_SPEED, 50f);
			db.insertSwingData(context, cv, SystemSettings.getClubHead());
			db.closeDatabase();
			SplashActivity.mIsPushPlay = true;
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Lets the main screen's posted work load the latest swing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// 2045-01-02 shown in the DD/MM/YYYY format chosen above.
			assertEquals("02/01/2045", ((TextView) main.findViewById(R.id.top_panel_text_date)).getText().toString());
			DrawerButton speed = main.findViewById(R.id.main_drawer_btn_clubhead_speed);
			assertEquals("80km/h", speed.getText()[1].toString());
		} finally {
			SystemSettings.clearSharedPreferences();
		}
	}

	/** Where the platform hides the Wi-Fi MAC behind its fixed placeholder, the device gets a random id. */
	@Test
	public void deviceIdIsRandomWhenTheMacIsHidden() {
		Context context = RuntimeEnvironment.getApplication();
		SystemSettings.clearSharedPreferences();
		SystemSettings.loadSettings(context);
		try {
			// Under Robolectric the MAC is the hidden placeholder, so a random id is expected.
			String id = SystemSettings.getWifiMacAddress(context);
			// Twelve uppercase hex digits, never the placeholder itself.
			assertTrue(id, id.matches("[0-9A-F]{12}") && !id.equals("020000000000"));
			// A second call gives the same id, so it is kept rather than drawn again.
			assertEquals(id, SystemSettings.getWifiMacAddress(context));
		} finally {
			SystemSettings.clearSharedPreferences();
		}
	}

	/** What each item shows: its text, or its colour in hex. */
	private List<String> values() {
		List<String> values = new ArrayList<>();
		for (int id : ITEMS) {
			View view = mSettings.findViewById(id);
			View main = view.findViewById(R.id.settings_item_main);
			// Views without an inner main view are plain text items.
			if (main == null) {
				values.add(((TextView) view).getText().toString());
			} else if (main instanceof TextView) {
				values.add(((TextView) main).getText().toString());
			} else {
				// Colour items show their colour only as a ColorDrawable background.
				values.add(Integer.toHexString(((ColorDrawable) main.getBackground()).getColor()));
			}
		}
		return values;
	}

	/** Taps a view, or the button of a settings entry. */
	private void click(int id) {
		View view = mSettings.findViewById(id);
		// Settings entries are tapped on their main view; other views are tapped directly.
		View main = view.findViewById(R.id.settings_item_main);
		(main != null ? main : view).performClick();
	}

	private String text(int id) {
		return ((TextView) mSettings.findViewById(id)).getText().toString();
	}

	/**
	 * A down then an up event, as a real Back key press sends.
	 */
	private void back() {
		mSettings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mSettings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
