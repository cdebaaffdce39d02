/*
 * Presents the first-use guide as two pages in a ViewFlow and, while it is visible, listens for
 * swing-data, transfer-progress, swing-count and low-battery broadcasts. onCreate reads the mode
 * extra, loads the pages and builds the receiver and its filter; onResume registers the receiver
 * and onPause unregisters it, so it is only active between those two calls. The static
 * in-app-navigation flag on BtMessageDialogActivity is shared with other screens: it is set in
 * onCreate, cleared at the end of each onResume, and left set on leaving only in MODE_FINISH.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.view.ViewFlow;
import com.pd.gsapro.R;

/**
 * Shows the first-use guide pages and listens to Bluetooth messages while
 * they are displayed.
 */
public class FirstStartActivity extends Activity {

	private static final String TAG = "FirstStartActivity";

	private static final int REQUEST_CODE_MSG_DIALOG = 0;

	/**
	 * Layouts handed to the ViewFlow as its pages, shown in this order.
	 */
	private static final int[] mList = { R.layout.first_use_try_connect, R.layout.start_to_play };

	public static final String START_OR_FINISH = "start_or_finish";

	public static final String EXTRA_EXIT_FIRST_START = "EXTRA_EXIT_FIRST_START";

	/**
	 * Mode passed in START_OR_FINISH; MODE_FINISH changes the start button
	 * text and keeps in-app navigation on finish.
	 */
	private int mMode = 0;

	public static final int MODE_FINISH = 1;

	private ViewFlow mViewFlow;

	private IntentFilter mBtMsgFilter = new IntentFilter();
	private BluetoothMsgReceiver mBtMsgReceiver;
	private BluetoothConfig mBluetoothConfig;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.first_use_main);
		mViewFlow = findViewById(R.id.frist_use);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the extra is absent, so any mode other than MODE_FINISH keeps
			// the default button text.
			mMode = extras.getInt(START_OR_FINISH);

			if (mMode == MODE_FINISH) {
				mViewFlow.setOnMakeViewListener(new ViewFlow.MakeViewListener() {
					@Override
					public void onMakeView(View view) {
						if (view == null) {
							return;
						}
						// findViewById returns null on a page whose layout lacks this id, so only
						// the page with the start button gets the alternate text.
						TextView btn = view.findViewById(R.id.start_to_play);
						if (btn != null) {
							btn.setText(R.string.first_start_to_play_button_text2);
						}
					}
				});
			}
		}
		mViewFlow.setList(mList);
		// Set here so that the first onResume after creation skips the Bluetooth check and the
		// count request.
		BtMessageDialogActivity.setIsInAppNavigation(true);
		mBluetoothConfig = new BluetoothConfig(this);
		setupBtMsgReceiver();
	}

	@Override
	protected void onResume() {
		// The filter built in setupBtMsgReceiver must already hold its actions, which onCreate
		// guarantees by running before onResume.
		registerReceiver(mBtMsgReceiver, mBtMsgFilter);
		// The check is skipped when the previous screen set the flag before navigating here, so it
		// only runs on returns from outside the app.
		if (!BtMessageDialogActivity.isInAppNavigation()) {
			// With Bluetooth still off, successive outside resumes alternate: the first prompts
			// and sets the checked flag, and the next only clears it.
			if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
				BluetoothChecker.setBluetoothChecked(true);
				BluetoothChecker.requestEnableBt(this);
			} else {
				BluetoothChecker.setBluetoothChecked(false);
			}
			requestTempSwingDataCountIntent();
		}
		BtMessageDialogActivity.setIsInAppNavigation(false);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBtMsgReceiver);
		super.onPause();
	}

	private void setupBtMsgReceiver() {
		// The 0 passed here equals REQUEST_CODE_MSG_DIALOG, which is the case in onActivityResult
		// that handles the message-dialog result.
		mBtMsgReceiver = new BluetoothMsgReceiver(0);
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
	}

	private void requestTempSwingDataCountIntent() {
		Intent i = new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
		sendBroadcast(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MSG_DIALOG:
			// A result without insertDbInBackground closes this screen with RESULT_OK; with it
			// set, only the background update is flagged and the guide stays open.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (!data.getBooleanExtra("insertDbInBackground",
							false)) {
						MainActivity.setNeedUpdateScreen(true);
						finishAndSetResult(RESULT_OK, null);
					} else {
						MainActivity.setNeedUpdateDbInBackground(true);
					}
				}
			}
			break;
		case 3:
			// Bluetooth enable request
			if (resultCode == RESULT_OK) {
				BluetoothChecker.startBtService(this);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.start_to_play) {
			finishAndSetResult(RESULT_CANCELED, null);
		}
	}

	public void doCloseButton(View view) {
		finishAndSetResult(RESULT_CANCELED, null);
	}

	/**
	 * Both buttons pass RESULT_CANCELED, so RESULT_OK reaches the caller only through the
	 * message-dialog path.
	 */
	private void finishAndSetResult(int resultCode, Intent i) {
		if (i == null) {
			setResult(resultCode);
		} else {
			setResult(resultCode, i);
		}
		// The onResume methods in this document skip their Bluetooth check while this flag is
		// true.
		if (mMode == MODE_FINISH) {
			BtMessageDialogActivity.setIsInAppNavigation(true);
		} else {
			BtMessageDialogActivity.setIsInAppNavigation(false);
		}
		finish();
	}
}
