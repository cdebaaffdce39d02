/*
 * Shows the swing consistency graph for the current club head in a DampingGallery and drives its
 * zoom, pan, buttons and help overlay. onCreate opens the database and runs
 * SwingDataConsistencyUpdateTask, which recomputes consistency against the best swing off the UI
 * thread, writes the results back in batches, and then calls setData on the UI thread to build the
 * adapter. Touches pass through dispatchTouchEvent to a scale detector and a gesture detector:
 * onScale asks the adapter to zoom and stores its answer in the gallery, and onScroll pans the
 * graph only while that stored value is true. Bottom-panel buttons finish with RESULT_FIRST_USER,
 * and the back key closes the help menu first.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.pd.golfapp.adapter.GraphAdapter;
import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.tool.Snapshot;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.golfapp.view.DampingGallery;
import com.pd.golfapp.view.TopPanel;
import com.pd.gsapro.R;

/**
 * Shows the consistency graph of swings and handles its gestures, buttons
 * and help menu.
 */
public class GraphActivity extends Activity implements View.OnClickListener,
		ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

	private static final String TAG = "GraphActivity";

	public static final int GRAPH_RECORD_DISPLAY_LIMIT = 0;

	private static final boolean DISABLE_SINGLE_TAP_GO_TO_SWING = true;

	private static final long MAX_FLING_WAIT_TIME = 1000L;

	private static final int REQUEST_CODE_MSG_DIALOG = 0;

	public static final String EXTRA_GRAPH_INDEX = "extra_graph_index";

	private View mMainLayout;
	private View mHelpMenu;

	private TopPanel mTopPanel;

	private DampingGallery mGallery;
	private GraphAdapter mAdapter;

	private DatabaseHelper mHelper;

	private IntentFilter mBtMsgFilter = new IntentFilter();
	private BluetoothMsgReceiver mBtMsgReceiver;
	private BluetoothConfig mBluetoothConfig;

	private ConfirmDialog mHelpDialog;

	private String mCurrentDisplayClubHead = null;
	private long mCurrentTime;

	private ProgressDialog dialog;

	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;

	private boolean mIsScalePerformed;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		BtMessageDialogActivity.setIsInAppNavigation(true);

		setContentView(R.layout.graph);
		// Leaving without a bottom-panel button reports RESULT_CANCELED; setResultAndFinish
		// replaces this with RESULT_FIRST_USER.
		setResult(RESULT_CANCELED);

		mCurrentTime = System.currentTimeMillis();

		mBluetoothConfig = new BluetoothConfig(this);

		initView();

		DatabaseHelper.init(this);
		mHelper = DatabaseHelper.getInstance();
		mHelper.openDatabase();

		// Created before updateData because the task's onPreExecute shows it.
		dialog = new ProgressDialog(GraphActivity.this);
		dialog.setMessage(getResources().getString(R.string.graph_loading_dialog_message));
		dialog.setCancelable(false);

		updateData();

		setupBtMsgReceiver();
	}

	@Override
	protected void onResume() {
		mTopPanel.registerBatteryReceiver(this);
		registerReceiver(mBtMsgReceiver, mBtMsgFilter);
		if (!BtMessageDialogActivity.isInAppNavigation()) {
			if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
				BluetoothChecker.setBluetoothChecked(true);
				BluetoothChecker.requestEnableBt(this);
				mTopPanel.setBatteryLevel(TopPanel.BATTERY_LEVEL_NOT_CONNECTED);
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
		try {
			// unregisterReceiver throws for a receiver that is not registered; every exception is
			// swallowed so super.onPause is still reached.
			unregisterReceiver(mBtMsgReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			mTopPanel.unregisterBatteryReceiver(this);
		} catch (Exception e) {
		}

		if (mHelpDialog != null && mHelpDialog.isShowing()) {
			mHelpDialog.dismiss();
		}
		// mHelpMenu is assigned in initView during onCreate, so it is non-null here.
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			mHelpMenu.setVisibility(View.GONE);
		}

		if (dialog != null) {
			dialog.dismiss();
		}
		// Closes the database opened in onCreate; the background task opens and closes its own
		// handle separately.
		mHelper.closeDatabase();
		super.onDestroy();
	}

	private void setupBtMsgReceiver() {
		mBtMsgReceiver = new BluetoothMsgReceiver(REQUEST_CODE_MSG_DIALOG);
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
	}

	private void requestTempSwingDataCountIntent() {
		sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT"));
	}

	private void initView() {
		mHelpMenu = findViewById(R.id.help_menu);
		mMainLayout = findViewById(R.id.root_view);

		mTopPanel = findViewById(R.id.top_panel);
		mTopPanel.initView(TopPanel.DEFAULT_COLOR, this);
		mTopPanel.setTitle(R.string.title_graph);
		mGallery = findViewById(R.id.gallery);

		mScaleGestureDetector = new ScaleGestureDetector(this, this);
		mGestureDetector = new GestureDetector(this, this);
	}

	/**
	 * The task rereads the club head itself in doInBackground, so this assignment only covers the
	 * time before it runs.
	 */
	private void updateData() {
		mCurrentDisplayClubHead = SystemSettings.getClubHead();
		new SwingDataConsistencyUpdateTask().execute();
	}

	private class SwingDataConsistencyUpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mCurrentDisplayClubHead = SystemSettings.getClubHead();
			SwingData best = SystemSettings.getBestSwing();

			// With no best swing the task writes nothing, but onPostExecute still runs and builds
			// the adapter.
			if (best == null) {
				return null;
			}
			DatabaseHelper.init(GraphActivity.this);
			DatabaseHelper db = DatabaseHelper.getInstance();
			db.openDatabase();
			// GRAPH_RECORD_DISPLAY_LIMIT and the best swing id are both passed through to the
			// query.
			Cursor c = db.getLatestNumRecord(GraphActivity.this, GRAPH_RECORD_DISPLAY_LIMIT,
					best.getId());
			int size = c.getCount();
			if (size > 0) {
				SwingDataParseByNative parse = new SwingDataParseByNative();
				parse.calculateConsistencySetBestSwing(mCurrentDisplayClubHead, best);

				// Consistency values are written back in batches of this size.
				int maximum = 1000;
				float[] consistencies = new float[maximum];
				int[] swingIds = new int[maximum];

				// size/maximum+1 passes cover every row; for size 2500 the passes take rows 0-999,
				// 1000-1999 and 2000-2499, and for size 2000 the third pass has an empty range,
				// leaves index at 0 and writes nothing.
				for (int i = 0; i < ((size / maximum) + 1); i++) {
					int index = 0;
					for (int j = i * maximum; j < Math.min(maximum * (i + 1), size); j++) {
						long swingDataId = -1;
						if (c != null && c.moveToPosition(j)) {
							swingDataId = c.getLong(c.getColumnIndex("_id"));
						}
						SwingData swingData = null;
						if (swingDataId >= 0) {
							swingData = db.getSwingDataById(SystemSettings.getClubHead(),
									(int) swingDataId);
						}

						// Swings whose target best id already equals this best swing's id are
						// skipped, so only the rest are recalculated and written.
						if (best != null && swingData != null
								&& swingData.getTargetBestLocusId() != best.getId()) {
							float result = parse.calculateConsistencySetSwing(swingData, db);
							// A -1 result from the native calculation is stored as a consistency
							// of 0.
							if (result == -1.0f) {
								result = 0.0f;
							}
							// consistencies and swingIds are reused by every batch; only the first
							// index entries go to updateConsistencyBatch, so values left over from an
							// earlier batch are never written.
							consistencies[index] = result;
							swingIds[index] = swingData.getId();
							index++;
						}
					}
					if (index > 0) {
						db.updateConsistencyBatch(GraphActivity.this, mCurrentDisplayClubHead, swingIds,
								consistencies, best.getId(), index);
					}
				}
			}
			// Runs on every path after a query, including when size is 0.
			c.close();
			db.closeDatabase();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the adapter is built and attached to the
			// gallery there.
			setData();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null) {
				dialog.show();
			}
		}

	}

	private void setData() {
		mAdapter = new GraphAdapter(this, SystemSettings.getClubHead(),
				findViewById(R.id.graph_summary));
		mGallery.setAdapter(mAdapter);

		mGallery.setDampingFactor(1.0f);
		mGallery.setOnFlingForOnePage(true);

		// The index extra defaults to 0 and is mapped through GraphAdapter.startupPos before
		// selecting.
		int selection = GraphAdapter.startupPos(getIntent().getIntExtra(EXTRA_GRAPH_INDEX, 0));
		mGallery.setSelection(selection);

		// Bit 4 of the first-time-help flags marks the graph hint as shown.
		if ((SystemSettings.getFirstTimeShowHelp() & SystemSettings.FIRST_TIME_SHOW_GRAPH) == 0) {
			// The flag bit is set only once the hint is actually shown, so with fewer than 5
			// swings the hint is checked again on the next load.
			if (mAdapter.getTotalDataSize() >= GRAPH_SHOW_HINT_NUM_MIN_NUM) {
				setHintVisibility(true);
				SystemSettings.setFirstTimeShowHelp(
						SystemSettings.getFirstTimeShowHelp() | SystemSettings.FIRST_TIME_SHOW_GRAPH);
			}
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both detectors see every event before normal dispatch, so gestures are detected even
		// when a child view consumes the touch.
		mScaleGestureDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.top_panel_btn_back:
			back();
			break;

		case R.id.bottom_panel_btn_history:
		case R.id.bottom_panel_btn_best:
		case R.id.bottom_panel_btn_settings:
			setResultAndFinish(id);
			break;

		case R.id.bottom_panel_btn_share:
			// Clears the pressed look before the main layout is captured for sharing.
			view.setPressed(false);
			Snapshot.share(this, mMainLayout, getScreenRotationForSnapShot());
			break;

		case R.id.bottom_panel_btn_help:
			mHelpMenu.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	public void onHelpBtnClick(View view) {
		int id = view.getId();
		int resId = 0;
		switch (id) {
		case R.id.help_graph_back:
			resId = R.string.help_menu_text_btn_back;
			break;
		case R.id.help_graph_top_clubhead:
			resId = R.string.help_menu_text_top_panel_clubhead;
			break;
		case R.id.help_graph_bottom_history:
			resId = R.string.help_menu_text_bottom_panel_history;
			break;
		case R.id.help_graph_bottom_best:
			resId = R.string.help_menu_text_bottom_panel_best;
			break;
		case R.id.help_graph_bottom_settings:
			resId = R.string.help_menu_text_bottom_panel_settings;
			break;
		case R.id.help_graph_bottom_share:
			resId = R.string.help_menu_text_bottom_panel_share;
			break;
		case R.id.help_graph_summary:
			resId = R.string.help_menu_text_graph_title;
			break;
		case R.id.help_graph_statistical_data:
			resId = R.string.help_menu_text_graph_graph;
			break;
		case R.id.help_graph_lower_limit:
			resId = R.string.help_menu_text_graph_lower;
			break;
		case R.id.help_graph_upper_limit:
			resId = R.string.help_menu_text_graph_upper;
			break;
		case R.id.help_graph_zoom:
			resId = R.string.help_menu_text_graph_zoom;
			break;
		default:
			resId = -1;
			break;
		}
		// One dialog is created lazily and reused; clearing the dim flag leaves the help menu
		// undimmed behind it.
		if (mHelpDialog == null) {
			mHelpDialog = new ConfirmDialog(this, R.layout.help_dialog, null);
			mHelpDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		// Any view not in the switch, such as the menu's own background, closes the help menu
		// instead of showing text.
		if (resId == -1) {
			mHelpMenu.setVisibility(View.GONE);
		} else {
			mHelpDialog.show();
			mHelpDialog.setMsg(resId);
		}
	}

	private void setResultAndFinish(int startNew) {
		Intent i = new Intent();
		i.putExtra("start_new", startNew);
		// RESULT_FIRST_USER hands the clicked button's view id to the caller in start_new.
		setResult(RESULT_FIRST_USER, i);
		BtMessageDialogActivity.setIsInAppNavigation(true);
		finish();
		// Passing 0 for both animations makes the close happen with no transition.
		overridePendingTransition(0, 0);
	}

	private void back() {
		// The first back press only hides an open help menu; the next one leaves the screen.
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			mHelpMenu.setVisibility(View.GONE);
		} else {
			BtMessageDialogActivity.setIsInAppNavigation(true);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	private int getScreenRotationForSnapShot() {
		int rotation = ScreenUtils.getScreenRotation(getApplicationContext());
		int orientation = ScreenUtils.getScreenOrientation(getApplicationContext());

		// A 90/270 rotation while in portrait orientation is treated as
		// unrotated; a 0 rotation while in landscape is treated as 90.
		boolean setToPortrait = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90)
				&& orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean setToLand = (rotation == Surface.ROTATION_0 && orientation == Configuration.ORIENTATION_LANDSCAPE);
		// The two flags need different orientations, so at most one is true; for example rotation
		// 180 in portrait stays 180.
		rotation = setToLand ? Surface.ROTATION_90
				: (setToPortrait ? Surface.ROTATION_0 : rotation);
		return rotation;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// While the help menu is open no zoom is applied.
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			return false;
		}

		// focusX is the gesture's focus x in pixels, not a scale; zoom direction comes only
		// from whether the scale factor exceeds 1.
		float focusX = detector.getFocusX();
		boolean isZoomIn = detector.getScaleFactor() > 1.0f;

		int position = mGallery.getSelectedItemPosition();
		int pos = (int) mGallery.getItemIdAtPosition(position);

		View targetView = mGallery.getChildAt(mGallery.getChildCount() - 1);

		boolean canScroll = mAdapter.zoomGraph(isZoomIn, targetView, pos, focusX);
		mGallery.setIsDisableScroll(canScroll);
		// Returning false leaves the event unhandled, so the detector keeps accumulating and the
		// next scale factor is measured from the last handled span.
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			// Returning false from onScaleBegin makes the detector ignore the rest of this
			// gesture.
			return false;
		}
		mAdapter.setIsGraphZooming(true);
		mIsScalePerformed = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mAdapter.setIsGraphZooming(false);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each new touch clears the flag that onScaleBegin sets.
		mIsScalePerformed = false;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mCurrentTime = System.currentTimeMillis();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			return true;
		}

		int position = mGallery.getSelectedItemPosition();
		int pos = (int) mGallery.getItemIdAtPosition(position);

		// Panning happens only when the value returned by zoomGraph in onScale is true; distanceX
		// is truncated, so 3.7 pixels pans by 3.
		if (mGallery.getIsDisableScroll()) {
			View targetView = mGallery.getChildAt(0);
			mAdapter.panGraph((int) distanceX, targetView, pos);
		}
		return true;
	}

	public int getNotificationBarHeight() {
		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is the height taken above the window, such as the
		// status bar.
		return rect.top;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MSG_DIALOG:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (!data.getBooleanExtra("insertDbInBackground",
							false)) {
						MainActivity.setNeedUpdateScreen(true);
						// Unlike the bottom-panel buttons, this finishes without setting a result,
						// so the RESULT_CANCELED set in onCreate stands.
						finish();
					} else {
						MainActivity.setNeedUpdateDbInBackground(true);
					}
				}
			}
			break;
		case MainActivity.REQUEST_CODE_ENABLE_BT:
			// Bluetooth enable request
			if (resultCode == RESULT_OK) {
				BluetoothChecker.startBtService(this);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// mAdapter is null until the background task finishes, so a configuration change before
		// then does nothing.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/** Minimum number of swings before the first-time graph hint is shown. */
	private static final int GRAPH_SHOW_HINT_NUM_MIN_NUM = 5;

	public void onHintGraphOkPressed(View v) {
		setHintVisibility(false);
	}

	private void setHintVisibility(boolean vis) {
		View hint = findViewById(R.id.first_hint_graph);
		// findViewById returns null if the layout has no hint view, in which case nothing changes.
		if (hint == null) {
			return;
		}
		if (vis) {
			hint.setVisibility(View.VISIBLE);
		} else {
			hint.setVisibility(View.GONE);
		}
	}
}
