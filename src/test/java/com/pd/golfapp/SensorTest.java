/*
 * Drives the app's Bluetooth sensor flows end to end under Robolectric, with a MotionSensor whose
 * radio reaches the app through the socket that link() pulls by reflection from the running
 * BluetoothService. Each test queues sensor behaviour such as swings, still recordings, pings,
 * button presses or shakes. It then either walks the setup screens or calls startConnected(), and
 * steps the main looper with idle and await. Each activity the app starts is found with
 * awaitStarted, built by hand, and its result is fed back with receiveResult, as the system would.
 * setUp gives every test an enabled adapter, a named device and a new sensor; tearDown switches
 * the sensor off and waits for the service to see the link drop before destroying it.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothDataParser;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DatabaseTempStorageHelper;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.view.DrawerButton;
import com.pd.gsapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.sensor.MotionSensor;

/**
 * The Bluetooth sensor jobs against the sensor stand-in: pairing, swing download, battery, Try Me
 * and a lost link. The test plays the host: it grants permissions, reports discovery and bonding,
 * and creates the started BluetoothService.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	private Application mApp;
	private BluetoothDevice mDevice;
	/**
	 * Built with link as its view of the app's socket, so the sensor sees null until
	 * startConnected has created the service.
	 */
	private MotionSensor mSensor;
	/**
	 * Set only by startConnected; tearDown skips the disconnect wait and destroy when it is still
	 * null.
	 */
	private ServiceController<BluetoothService> mService;
	/**
	 * The main screen from startConnected; batteryLevel, connectIcon and the wrapped receiver all
	 * read it, so they need startConnected first.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Preferences are shared by every test, so a saved address, invalid swing count or club
		// setting from one test would otherwise reach the next.
		SystemSettings.clearSharedPreferences();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MotionSensor.ADDRESS);
		shadowOf(mDevice).setName(MotionSensor.NAME);
		// The method reference is evaluated on each call, so the sensor always follows the
		// service's current socket, including after a reconnect.
		mSensor = new MotionSensor(this::link);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Switching off first ends the link from the sensor side; the wait then lets the service
		// notice the drop before it is destroyed.
		mSensor.switchOff();
		if (mService != null) {
			await(() -> !BluetoothService.isBtConnected());
			mService.destroy();
		}
		mSensor.stop();
		SystemSettings.clearSharedPreferences();
	}

	@Test
	public void setupWizardFindsPairsAndSavesTheSensor() {
		// startConnected sets this flag to true; clearing it here makes this launch go on to
		// SplashActivity, which the next line waits for.
		SplashActivity.mIsPushPlay = false;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, awaitStarted(SplashActivity.class)).setup().get();
		idle(2000);
		splash.findViewById(R.id.splash_first_start).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		shadowOf(mApp).grantPermissions(asked.requestedPermissions);
		// new int[n] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every requested
		// permission is reported as granted.
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		ShadowDialog.getLatestDialog().findViewById(R.id.terms_dialog_btn_agree).performClick();

		Intent connectIntent = awaitStarted(SplashConnectActivity.class);
		SplashConnectActivity connect = Robolectric.buildActivity(SplashConnectActivity.class, connectIntent).setup().get();
		idle(2000);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The first found broadcast comes before any list screen exists; the same broadcast is
		// sent again once the list screen is set up, so its own receiver gets it too.
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
		Intent listIntent = awaitStarted(BluetoothDeviceListActivity.class);
		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, listIntent).setup().get();
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
		idle(0);
		ListView found = list.findViewById(R.id.new_devices);
		View row = found.getAdapter().getView(0, null, found);
		// Each row shows the device name and address on two lines.
		assertEquals(MotionSensor.NAME + "\n" + MotionSensor.ADDRESS, ((TextView) row).getText().toString());
		found.performItemClick(row, 0, 0);
		// Hands the list screen's result to the connect screen, which then asks for bonding.
		shadowOf(connect).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// The system finishes the bonding it was asked for.
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		idle(1500);
		// Once bonded, the connect screen finishes and the address is saved through
		// BluetoothConfig.
		assertTrue(connect.isFinishing());
		assertEquals(MotionSensor.ADDRESS, new BluetoothConfig(mApp).getGolfDeviceMacAddress());
		shadowOf(splash).receiveResult(connectIntent, shadowOf(connect).getResultCode(), null);
		awaitStarted(FirstStartActivity.class);
	}

	@Test
	public void downloadKeepsValidSwingsAndUpdateShowsThemOnMainScreen() {
		// The third arguments, 1500 and 2000, are checked at the end as the ratio of the two
		// stored club head speeds. The dialog then reports two new swings and two invalid ones.
		mSensor.swing(0.8, 0.3, 1500);
		mSensor.still();
		mSensor.swing(0.8, 0.3, 2000);
		mSensor.still();
		startConnected();
		// The user has chosen manual club selection in the settings.
		SystemSettings.setIsAutoClubSelect(false);
		Intent coming = awaitStarted(BtMessageDialogActivity.class);
		BtMessageDialogActivity dialog = Robolectric.buildActivity(BtMessageDialogActivity.class, coming).setup().get();
		assertEquals(mApp.getString(R.string.bt_dialog_msg_swing_data_coming), text(dialog, R.id.dialog_message_text));
		ViewGroup buttons = dialog.findViewById(R.id.dialog_button_area);
		// During the download, the first child of the button area is the progress bar. After the
		// club pick, the same position holds the button that ends the dialog.
		ProgressBar progress = (ProgressBar) buttons.getChildAt(0);
		await(() -> progress.getProgress() > 0);
		String received = mApp.getString(R.string.bt_dialog_msg_new_swings, "2");
		await(() -> received.equals(text(dialog, R.id.dialog_message_text)));
		assertEquals(mApp.getString(R.string.bt_dialog_msg_invalid_swings, "2"), text(dialog, R.id.dialog_invalid_message_text));
		// The head and the data carry 4000 mV: 77 %.
		assertEquals(50, batteryLevel());

		dialog.findViewById(R.id.dialog_btn_clubhead).performClick();
		Intent pick = awaitStarted(HistoryActivity.class);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, pick).setup().get();
		ListView clubs = history.findViewById(R.id.list);
		// Looks up the row index of the "5Ir" key in the club list. The loop counts on the key
		// being present, or get() throws.
		int iron5 = 0;
		while (!"5Ir".equals(ClubHeadEntity.sClubHeadKeyList.get(iron5).get(ClubHeadEntity.FIELD_KEY))) {
			iron5++;
		}
		clubs.getAdapter().getView(iron5, null, clubs).findViewById(R.id.list_entry_button).performClick();
		// Returns the history screen's club pick to the dialog.
		shadowOf(dialog).receiveResult(pick, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		buttons.getChildAt(0).performClick();
		await(dialog::isFinishing);

		// The dialog's result, passed to the main screen, stores the swings under the chosen club
		// and shows the newest one.
		shadowOf(mMain).receiveResult(coming, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle(1000);
		assertEquals("5Ir", SystemSettings.getClubHead());
		assertEquals("002/002", text(mMain, R.id.swing_index));
		DatabaseHelper db = DatabaseHelper.getInstance();
		// The first row is taken as the 1500 swing and the last as the 2000 swing, so this relies
		// on the cursor keeping download order.
		Cursor day = db.query(null);
		day.moveToFirst();
		SwingData slow = db.getSwingDataById("5Ir", day.getInt(0));
		day.moveToLast();
		SwingData fast = db.getSwingDataById("5Ir", day.getInt(0));
		day.close();
		// 2000 / 1500 is about 1.333; the stored speeds must be in that ratio within 0.05.
		assertEquals(2000 / 1500f, fast.getClubHeadSpeed() / slow.getClubHeadSpeed(), 0.05);
		// The newest swing is shown, with the sensor's backswing time.
		assertEquals(Math.round(fast.getClubHeadSpeed()), number(mMain.findViewById(R.id.main_drawer_btn_clubhead_speed)), 0);
		// 0.8 is the first value passed to both swings, read back as the backswing time with its
		// unit stripped.
		assertEquals(0.8, number(mMain.findViewById(R.id.main_drawer_btn_up_swing_time)), 0.05);
	}

	@Test
	public void batteryShowsInTopPanelAndLowLevelWarnsOnce() {
		startConnected();
		mSensor.ping(3900);
		// The level comes from the top panel icon's drawable.
		await(() -> batteryLevel() == 50);
		// The mean of 3900 and 3300 mV is 17 %.
		mSensor.ping(3300);
		// awaitStarted consumes this start, so the check below sees only starts that come after
		// it.
		Intent low = awaitStarted(BtMessageDialogActivity.class);
		assertTrue(low.getBooleanExtra(BtMessageDialogActivity.EXTRA_IS_LOW_BATTERY_DIALOG, false));
		BtMessageDialogActivity dialog = Robolectric.buildActivity(BtMessageDialogActivity.class, low).setup().get();
		assertEquals(mApp.getString(R.string.bt_dialog_msg_gsa_low_battery), text(dialog, R.id.dialog_message_text));
		mSensor.ping(3300);
		await(() -> batteryLevel() == 0);
		// A second low reading starts no further activity: the warning is given once.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void tryMeShowsTheForceOfTestModeUntilFinish() {
		startConnected();
		mMain.findViewById(R.id.top_panel_connect_wizard_icon).performClick();
		ActivityController<TryMeActivity> tryMe = Robolectric.buildActivity(TryMeActivity.class, awaitStarted(TryMeActivity.class)).setup();
		tryMe.get().findViewById(R.id.try_me_start_button).performClick();
		idle(0);
		mSensor.pressButton();
		// "000" shows that test mode is running before any force has been read.
		await(() -> "000".equals(text(tryMe.get(), R.id.try_me_force_result_text)));
		mSensor.shake(3);
		// Three shakes must raise the shown force above 20.
		await(() -> Integer.parseInt(text(tryMe.get(), R.id.try_me_force_result_text)) > 20);
		tryMe.get().findViewById(R.id.try_me_finish_button).performClick();
		assertTrue(tryMe.get().isFinishing());
		tryMe.pause().stop().destroy();
		// Finishing and destroying Try Me switches the sensor off and clears the service's
		// test-mode flag.
		await(() -> !mSensor.isOn());
		assertFalse(BluetoothService.isTestModeReady());
	}

	@Test
	public void tryMeLeftBeforeItsResultKeepsNoTimers() {
		startConnected();
		// Left on the instruction screen: its image blinks no more.
		ActivityController<TryMeActivity> tryMe = Robolectric.buildActivity(TryMeActivity.class).setup();
		tryMe.get().findViewById(R.id.try_me_start_button).performClick();
		View blue = tryMe.get().findViewById(R.id.try_me_instruction_image_blue);
		tryMe.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		tryMe.pause().stop().destroy();
		// A snapshot of the blinking image; the same visibility after 300 ms of looper time shows
		// no blink timer is still posted.
		int shown = blue.getVisibility();
		idle(300);
		assertEquals(shown, blue.getVisibility());
		// Left within a second of the connection: no result screen, and no idle alert five minutes on.
		ActivityController<TryMeActivity> again = Robolectric.buildActivity(TryMeActivity.class).setup();
		again.get().findViewById(R.id.try_me_start_button).performClick();
		idle(0);
		mSensor.pressButton();
		View connected = again.get().findViewById(R.id.try_me_body_connected_layout);
		await(connected::isShown);
		again.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(again.get().isFinishing());
		again.pause().stop().destroy();
		idle(1000);
		// The result layout stays hidden one second after the screen was left straight after
		// connecting.
		assertEquals(View.GONE, again.get().findViewById(R.id.try_me_body_force_result_layout).getVisibility());
		// Five minutes of looper time runs any timer still posted, so a leftover idle alert would
		// fire here, inside the test.
		idle(5 * 60 * 1000);
	}

	@Test
	public void lostLinkShowsDisconnectedAndReconnects() {
		startConnected();
		mSensor.ping(4000);
		// A ping makes the top panel show the connected icon.
		await(() -> connectIcon() == R.drawable.batt_connect);
		mSensor.switchOff();
		await(() -> connectIcon() == R.drawable.batt_nc);
		assertFalse(BluetoothService.isBtConnected());
		mSensor.switchOn();
		// After switching on, the service links again by itself; the test makes no new connect
		// call.
		await(mSensor::isLinked);
		mSensor.ping(4000);
		await(() -> connectIcon() == R.drawable.batt_connect);
		assertTrue(BluetoothService.isBtConnected());
	}

	@Test
	public void aCallDuringADownloadCountsTheCutSwingsOnceAndDropsTheLink() {
		for (int i = 0; i < 3; i++) {
			mSensor.swing(0.8, 0.3, 1500);
		}
		startConnected();
		BtMessageDialogActivity dialog = Robolectric.buildActivity(BtMessageDialogActivity.class, awaitStarted(BtMessageDialogActivity.class)).setup().get();
		ProgressBar progress = (ProgressBar) ((ViewGroup) dialog.findViewById(R.id.dialog_button_area)).getChildAt(0);
		// Waits until the download is past 40 %, which the test comment places in the second of
		// three swings.
		await(() -> progress.getProgress() > 40);
		// The user answers a call in the second swing: the sensor is switched off.
		TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);
		// An off-hook call state makes the app drop the link; the call then ends before the dialog
		// is read.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		await(() -> !BluetoothService.isBtConnected());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// Only the first complete swing counts as new, and the two cut swings are counted as
		// invalid once.
		assertEquals(mApp.getString(R.string.bt_dialog_msg_one_new_swing), text(dialog, R.id.dialog_message_text));
		assertEquals(mApp.getString(R.string.bt_dialog_msg_invalid_swings, "2"), text(dialog, R.id.dialog_invalid_message_text));
		// Removes the stored download so it cannot reach later tests.
		DatabaseTempStorageHelper.getInstance().deleteBtSwingData(mApp);
	}

	@Test
	public void rePairingReturnsTheConfirmedSensorAndARejectedPairingOffersANewSearch() {
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		// The saved sensor is already bonded and known to the adapter, so the connect screen goes
		// straight to the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(mDevice));
		new BluetoothConfig(mApp).saveGolfDeviceMacAddress(MotionSensor.ADDRESS);
		SplashConnectActivity connect = Robolectric.buildActivity(SplashConnectActivity.class).setup().get();
		idle(5000);
		Intent listIntent = awaitStarted(BluetoothDeviceListActivity.class);
		ActivityController<BluetoothDeviceListActivity> list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, listIntent).setup();
		// The screen goes off and on while the list is shown; two other sensors are found.
		list.pause().resume();
		BluetoothDevice[] others = {device("00:12:6F:24:5A:32"), device("00:12:6F:24:5A:33")};
		for (BluetoothDevice other : others) {
			mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		}
		idle(0);
		ListView found = list.get().findViewById(R.id.new_devices);
		assertEquals(2, found.getAdapter().getCount());
		// The user declines replacing the paired sensor with the first, then confirms the second.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		found.performItemClick(found.getAdapter().getView(1, null, found), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Intent picked = shadowOf(list.get()).getResultIntent();
		assertEquals(others[1].getAddress(), picked.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// The sensor rejects the pairing: the screen offers a new search, and cancel leaves it.
		shadowOf(connect).receiveResult(listIntent, Activity.RESULT_OK, picked);
		// BOND_NONE for the chosen device is how the rejected pairing reaches the connect screen.
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, others[1])
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(connect.isFinishing());
		// Cancel finishes the connect screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
	}

	@Test
	public void storedInvalidSwingsAreShownOnceWhenNoSwingWaits() {
		new BluetoothConfig(mApp).saveInvalidSwingCount(2);
		startConnected();
		BtMessageDialogActivity dialog = Robolectric.buildActivity(BtMessageDialogActivity.class, awaitStarted(BtMessageDialogActivity.class)).setup().get();
		assertEquals(mApp.getString(R.string.bt_dialog_msg_unrecorded_swings), text(dialog, R.id.dialog_message_text));
		assertEquals(mApp.getString(R.string.bt_dialog_msg_invalid_swings, "2"), text(dialog, R.id.dialog_invalid_message_text));
		// The stored count is reset after being shown, so it appears only once.
		assertEquals(0, new BluetoothConfig(mApp).getInvalidSwingCount());
	}

	@Test
	public void packetsSentBackToBackAreEachRead() {
		// One parser reads two pings in turn.
		BluetoothDataParser parser = new BluetoothDataParser(true);
		for (int milliVolt : new int[] {3900, 3300}) {
			// A 20-byte header starting with the letters PDPK, then a 4-byte payload whose first
			// two bytes hold the millivolts, low byte first.
			byte[] ping = {'P', 'D', 'P', 'K', 3, 0, 4, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) milliVolt, (byte) (milliVolt >> 8), 0, 0};
			// The checksum is computed over the whole packet while byte 12 is still zero, then
			// written into byte 12.
			ping[12] = parser.calculateChecksum(ping, ping.length);
			assertTrue(parser.readHeader(ping, ping.length));
			// The payload is read on its own after the header, as bytes 20 to 23.
			parser.read(Arrays.copyOfRange(ping, 20, 24), 4);
			parser.readPacket();
			assertEquals(milliVolt, parser.getBatteryLevel());
		}
		// The sensor sends both pings in one write: their mean, 17 %, is low.
		startConnected();
		// Both pings go out in one write, so the app must split them itself.
		mSensor.ping(3900, 3300);
		Intent low = awaitStarted(BtMessageDialogActivity.class);
		assertTrue(low.getBooleanExtra(BtMessageDialogActivity.EXTRA_IS_LOW_BATTERY_DIALOG, false));
	}

	/** A discoverable sensor other than the paired one. */
	private static BluetoothDevice device(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(MotionSensor.NAME);
		return device;
	}

	/** The paired sensor's address is saved, the main screen is up and the service started. */
	private void startConnected() {
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		new BluetoothConfig(mApp).saveGolfDeviceMacAddress(MotionSensor.ADDRESS);
		// Marks the launch so that MainActivity can be built directly, without the splash screens.
		SplashActivity.mIsPushPlay = true;
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Android hands a receiver the activity that registered it; Robolectric hands it the sender's context.
		for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
			BroadcastReceiver receiver = w.broadcastReceiver;
			// Only the main screen's own BluetoothMsgReceiver is wrapped; receivers registered
			// from other contexts stay as they are.
			if (receiver instanceof BluetoothMsgReceiver && w.context == mMain.getBaseContext()) {
				w.broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						receiver.onReceive(mMain, intent);
					}
				};
			}
		}
		// Starts the service with flags 0 and start id 1, then waits until the sensor reports a
		// link.
		mService = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
		await(mSensor::isLinked);
	}

	/** Idles until the app starts an activity of the class, passing over others started meanwhile. */
	private static Intent awaitStarted(Class<?> activity) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		// Each poll takes one started intent off the queue, so starts of other classes are dropped
		// for good.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(activity.getName()));
		return next[0];
	}

	private int batteryLevel() {
		return ((ImageView) mMain.findViewById(R.id.top_panel_icon_battery)).getDrawable().getLevel();
	}

	/** The current swing's value on a drawer button, without its unit. */
	private static float number(DrawerButton button) {
		// The second text of the button holds the value. Everything except digits and dots is
		// removed, so a value such as "38.5 m/s" gives 38.5.
		return Float.parseFloat(button.getText()[1].toString().replaceAll("[^0-9.]", ""));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int connectIcon() {
		ImageView icon = mMain.findViewById(R.id.top_panel_icon_no_connect);
		// Compares by the resource the icon's drawable was made from, such as batt_connect or
		// batt_nc.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** The socket of the app's current link: what the sensor's radio sees. */
	private BluetoothSocket link() {
		try {
			// With no service, field() returns null, and the null thread then gives a null socket;
			// no exception is thrown.
			Object thread = field(mService == null ? null : mService.get(), "mDataTransferThread");
			return (BluetoothSocket) field(thread, "mmBtSocket");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		if (o == null) {
			return null;
		}
		// getDeclaredField finds only fields declared on the object's own class, not on its
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Idles the main looper (delivering the service's broadcasts) until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// A 30-second wall-clock limit, since the condition may depend on service or sensor
		// threads outside the looper.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Steps 10 ms of looper time and sleeps 10 ms of real time, so queued work runs and
			// other threads get time to post broadcasts.
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
