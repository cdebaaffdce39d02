/*
 * Runs a guided demo of a swing sensor that moves through a welcome screen, an instruction screen
 * with a blinking device image, a short connected screen, and a result screen that draws the
 * reported force as an arc over an energy-bar image. One Handler drives the flow. setState clears
 * timers, swaps the visible layouts, then posts the runnable for the next step: the connection
 * poll leads to CONNECTED, a one-second delay leads to RESULT, and acceleration broadcasts then
 * redraw the bar. An idle timer and a connect timeout each show a dialog that can end the
 * activity. onDestroy cancels posted work, recycles decoded bitmaps and broadcasts that test mode
 * is finished.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.gsapro.R;

import java.text.DecimalFormat;

public class TryMeActivity extends Activity implements View.OnClickListener{
	private static final int REQUEST_CODE_MSG_DIALOG = 0;
	private static final int ENERGY_BAR_DURATION_PER_PERCENTAGE_DEFAULT = 24;
	private static final int MAX_FORCE_VALUE = 100;
	/**
	 * Five minutes (300000 ms) without a reading above MIN_IDLE_FORCE_VALUE ends the session.
	 */
	private static final int TRY_ME_IDLE_DELAY = 1000*60*5;
	private static final int CONNECTED_STATE_DELAY = 1000;
	private static final int GSA_BLINK_INTERVAL = 150;
	private static final int CONNECTION_STATUS_REFRESH_PERIOD = 500;
	/**
	 * 30000 ms on the instruction screen without a connection brings up the quit dialog.
	 */
	private static final int CONNECTED_DEVICE_TIMEOUT = 1000*30;
	/**
	 * Readings of 2 or less do not restart the idle timer, so a resting sensor cannot keep the
	 * session alive.
	 */
	private static final int MIN_IDLE_FORCE_VALUE = 2;
	private enum State {WELCOME, INSTRUCTION, CONNECTED, RESULT};
	/**
	 * Holds the State ordinal as an int, and every check compares it with State.X.ordinal().
	 */
	private int mState = State.WELCOME.ordinal();
	
	private LinearLayout mBodyWelcomeLayout;
	private RelativeLayout mBodyInstructionLayout;
	private RelativeLayout mBodyConnectedLayout;
	private LinearLayout mBodyForceResultLayout;
	private TextView mHeaderTextView;
	private TextView mForceResultTextView;
	private Button mStartButton;
	private Button mExitButton;
	private Button mFinishButton;
	private RelativeLayout mRootViewLayout;
	private DecimalFormat mForceValueFormatter;
	private ImageView mGSABlueImageView;
	private ImageView mGSABlackImageView;
	private AlertDialog mAlert;
	private Handler mHandler;
	private ImageView mEnergyBarImageView;
	private Bitmap mEnergyBarBitmap;
	private Bitmap mEnergyBarCanvasBitmap;
	private long mEnergyBarAnimationStartTime = 0;
	private Paint mPaint;
	/**
	 * 100 percent sweeps 308 degrees, so the arc runs from 16 to 16 + 308 = 324 degrees, matching
	 * ENERGY_BAR_END_DEGREE.
	 */
	private static final float DEGREE_PER_PERCENTAGE = 3.08f;
	private RectF mRectMask;
	/**
	 * These factors make the arc's oval larger than the bitmap so the wedge covers the whole bar
	 * image; for a 200x100 bitmap the rect is (-30, -10, 210, 120).
	 */
	private static final float ENERGY_BAR_MASK_FACTOR_LEFT = -0.15f;
	private static final float ENERGY_BAR_MASK_FACTOR_TOP = -0.10f;
	private static final float ENERGY_BAR_MASK_FACTOR_RIGHT = 1.05f;
	private static final float ENERGY_BAR_MASK_FACTOR_BOTTOM = 1.2f;
	private int mResultForceValue;
	private int mResultForceValuePercentage;
	private Canvas mCanvas;
	private static final float ENERGY_BAR_START_DEGREE = 16.0f;
	private static final float ENERGY_BAR_END_DEGREE = 324.0f;
	private BluetoothMsgReceiver mBtMsgReceiver;
	private IntentFilter mBtMsgFilter = new IntentFilter();
	private boolean mTryMeConnected = false;
	
	/**
	 * While this is false, setResultScreen draws the final percentage at once instead of posting
	 * mEnergyBarGrowingRunnable.
	 */
	private static final boolean IS_ENERGY_BAR_ANIMATION_ON = false;
	private boolean mActivityIsDestroyed = false;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Readings are ignored until mResultScreenRunnable has moved the screen to RESULT, so
			// this receiver only updates a result screen that already exists.
			if (!mTryMeConnected || mState != State.RESULT.ordinal()) {
				return;
			}
			String action = intent.getAction();
			if ("com.pd.golfapp.bt.action.ACTION_REPORT_ACCEL_DATA".equals(action)) {
				// Values above 100 are clamped, so 150 shows as 100 percent.
				int forceValue = intent.getIntExtra("com.pd.golfapp.bt.extra.EXTRA_ACCEL_DATA", -1);
				if (forceValue > MIN_IDLE_FORCE_VALUE) {
					setIdleTimer();
				}
				forceValue = Math.min(MAX_FORCE_VALUE, forceValue);
				setResultScreen(forceValue);
			} else if ("com.pd.golfapp.bt.action.DEVICE_DISCONNECTED".equals(action)) {
				// A disconnect runs the idle handling at once instead of waiting five minutes.
				mHandler.post(mTryMeIdleRunnable);
			}
		}
	};
	
	/**
	 * Posted one second after CONNECTED, it enters RESULT with an empty bar until the first
	 * reading arrives.
	 */
	private Runnable mResultScreenRunnable = new Runnable() {
		public void run() {
			setResultScreen(0);
		}
	};
	private Runnable mGSABlinkAnimationRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Blue is toggled first, and black is then set to the opposite of blue's new state, so
			// exactly one image shows; the runnable reposts itself every 150 ms until it is
			// removed.
			mGSABlueImageView.setVisibility(mGSABlueImageView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			mGSABlackImageView.setVisibility(mGSABlueImageView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			mHandler.postDelayed(this, GSA_BLINK_INTERVAL);
		}
	};
	private Runnable mConnectionStatusRunnable = new Runnable() {
		public void run() {
			// Polls every 500 ms. While on WELCOME it only keeps polling; on INSTRUCTION a ready
			// device cancels the connect timeout, moves to CONNECTED and stops the polling.
			mTryMeConnected = BluetoothService.isTestModeReady();
			
			if (mTryMeConnected && mState == State.INSTRUCTION.ordinal()) {
				postConnectTimeOut(false);
				setState(State.CONNECTED);
			} else {
				mHandler.postDelayed(this, CONNECTION_STATUS_REFRESH_PERIOD);
			}
		}
	};
	private Runnable mTryMeIdleRunnable = new Runnable() {
		public void run() {
			// Tells the service to leave test mode, then shows a non-cancelable dialog whose OK
			// button finishes the activity. The dialog is built once and reused on later calls.
			sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_TEST_MODE_FINISH"));
			if (mAlert == null && !mActivityIsDestroyed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TryMeActivity.this);
				builder.setMessage(getResources().getString(R.string.try_me_disconnected)).setCancelable(false).setPositiveButton(getResources().getString(R.string.try_me_ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				mAlert = builder.create();
			}
			if (!mAlert.isShowing()) {
				mAlert.show();
			}
		}
	};
	private ConfirmDialog mReconnectDialog;
	/**
	 * Connect timeout. Confirming the dialog finishes the activity; cancelling it re-arms the
	 * 30-second timeout through onCancel.
	 */
	private Runnable mQuitConnectWizard = new Runnable() {
		public void run() {
			if (mReconnectDialog != null && !mReconnectDialog.isShowing() && !mActivityIsDestroyed) {
				mReconnectDialog.show();
				mReconnectDialog.setMsg(R.string.try_me_quit);
			}
		}
	};
	
	private Runnable mEnergyBarGrowingRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Example: 240 ms after the start gives 240 / 24 = 10 percent, capped at the target;
			// it reposts every 24 ms, so a bar reaching 100 percent takes about 2.4 s.
			long timeAfterAnimation = System.currentTimeMillis() - mEnergyBarAnimationStartTime;
			float percentage = Math.min(timeAfterAnimation / (float)ENERGY_BAR_DURATION_PER_PERCENTAGE_DEFAULT, mResultForceValuePercentage);
			setEnergyBarPercentage(percentage);
			mForceResultTextView.setText(String.format("%03d", (int)percentage));
			if (percentage < mResultForceValuePercentage) {
				mHandler.postDelayed(this, ENERGY_BAR_DURATION_PER_PERCENTAGE_DEFAULT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.try_me);
		mHandler = new Handler();
		// Must be created before initView, because setState goes through postConnectTimeOut, which
		// reads this dialog.
		mReconnectDialog = new ConfirmDialog(this, R.layout.confirm_quit_dialog, new ConfirmDialog.OnBtnPressListener() {
			
			@Override
			public void onConfirm() {
				finish();
			}
			
			@Override
			public void onCancel() {
				postConnectTimeOut(true);
			}
		});
		mReconnectDialog.setBackForCancel(true);
		
		initView();
		
		IntentFilter filter = new IntentFilter("com.pd.golfapp.bt.action.ACTION_REPORT_ACCEL_DATA");
		filter.addAction("com.pd.golfapp.bt.action.DEVICE_DISCONNECTED");
		// This receiver stays registered for the whole activity lifetime, while mBtMsgReceiver is
		// registered only between onResume and onPause.
		registerReceiver(mReceiver, filter);
		setupBtMsgReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityIsDestroyed = true;
		removeAllRunnableCallbacks();
		// removeAllRunnableCallbacks does not cover the connection poll, the blink or the result
		// screen, so they are removed here.
		mHandler.removeCallbacks(mConnectionStatusRunnable);
		mHandler.removeCallbacks(mGSABlinkAnimationRunnable);
		mHandler.removeCallbacks(mResultScreenRunnable);
		// With false, this only cancels the pending timeout and dismisses the reconnect dialog.
		postConnectTimeOut(false);
		if (mAlert != null) {
			mAlert.dismiss();
		}
		if (mEnergyBarBitmap != null) {
			mEnergyBarBitmap.recycle();
		}
		if (mEnergyBarCanvasBitmap != null) {
			mEnergyBarCanvasBitmap.recycle();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		// initView stored the decoded background bitmap in this tag so it can be recycled here.
		Bitmap backgroundBitmap = (Bitmap) mRootViewLayout.getTag();
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		// With readFile false, this recycles the bitmaps that setResultScreen tagged on these
		// views.
		setAndFreeImageView(R.id.try_me_energy_bar_bottom_background, 0, false);
		setAndFreeImageView(R.id.try_me_energy_bar_background, 0, false);
		sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_TEST_MODE_FINISH"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBtMsgReceiver);
	}
	
	@Override
	protected void onResume() {
		registerReceiver(mBtMsgReceiver, mBtMsgFilter);
		// When returning from an in-app dialog activity, the Bluetooth check is skipped, and the
		// flag is then reset. Otherwise it asks once to enable Bluetooth when it is off and not
		// yet asked, and clears the mark so a later resume can ask again.
		if (!BtMessageDialogActivity.isInAppNavigation()) {
			if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
				BluetoothChecker.setBluetoothChecked(true);
				BluetoothChecker.requestEnableBt(this);
			} else {
				BluetoothChecker.setBluetoothChecked(false);
			}
		}
		BtMessageDialogActivity.setIsInAppNavigation(false);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MSG_DIALOG) {
			if(resultCode == RESULT_OK && data != null) {
				// A dialog result either finishes this activity and flags the main screen for
				// refresh, or leaves the database insert to run in the background.
				boolean backgroundProcess = data.getBooleanExtra("insertDbInBackground", false);
				if(!backgroundProcess) {
					MainActivity.setNeedUpdateScreen(true);
					finish();
				} else {
					MainActivity.setNeedUpdateDbInBackground(true);
				}
			}
		} else if (requestCode == 3) {
			// result of the Bluetooth enable request
			if (resultCode == RESULT_OK) {
				// Once past WELCOME, the service is started with the test-mode start action so the
				// demo session resumes after Bluetooth comes on; declining the request finishes
				// the activity.
				if (mState != State.WELCOME.ordinal()) {
					BluetoothChecker.startBtService(this, "com.pd.golfapp.bt.action.ACTION_TEST_MODE_START");
				} else {
					BluetoothChecker.startBtService(this);
				}
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == mStartButton) {
			// Asks the service to enter test mode. The connection poll posted on WELCOME is still
			// running and detects readiness once the state is INSTRUCTION.
			sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_TEST_MODE_START"));
			setState(State.INSTRUCTION);
		} else if (v == mExitButton || v == mFinishButton) {
			finish();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back acts like the Exit button and consumes the event.
			onClick(mExitButton);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void setupBtMsgReceiver() {
		mBtMsgReceiver = new BluetoothMsgReceiver(0);
		// The actions are added only once because this is called only from onCreate.
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
	}
	
	private void initView() {
		mHeaderTextView = findViewById(R.id.try_me_body_header_text);
		mForceResultTextView = findViewById(R.id.try_me_force_result_text);
		mEnergyBarImageView = findViewById(R.id.try_me_energy_bar);
		mBodyForceResultLayout = findViewById(R.id.try_me_body_force_result_layout);
		mBodyWelcomeLayout = findViewById(R.id.try_me_body_welcome_layout);
		mRootViewLayout = findViewById(R.id.try_me_root_view);
		mBodyInstructionLayout = findViewById(R.id.try_me_body_instruction_layout);
		mBodyConnectedLayout = findViewById(R.id.try_me_body_connected_layout);
		mStartButton = findViewById(R.id.try_me_start_button);
		mExitButton = findViewById(R.id.try_me_exit_button);
		mFinishButton = findViewById(R.id.try_me_finish_button);
		mGSABlackImageView = findViewById(R.id.try_me_instruction_image_black);
		mGSABlueImageView = findViewById(R.id.try_me_instruction_image_blue);
		
		// The bitmap is kept in the root view's tag so onDestroy can recycle it.
		Bitmap bitmap = ImageFlipper.decodeImageBaseScreenSize(this, R.drawable.swipe_view_bg);
		mRootViewLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		if (bitmap != null) {
			mRootViewLayout.setTag(bitmap);
		}
		
		mStartButton.setOnClickListener(this);
		mExitButton.setOnClickListener(this);
		mFinishButton.setOnClickListener(this);
		
		setState(State.WELCOME);
	}
	
	/**
	 * The state is stored first, then the idle timer, connect timeout and bar animation are
	 * cleared and all body layouts hidden; each case posts its own follow-up. The blink and poll
	 * runnables are not cleared here.
	 */
	private void setState(State state) {
		mState = state.ordinal();
		removeAllRunnableCallbacks();
		hideAllBodyViews();
		mHeaderTextView.setVisibility(View.VISIBLE);
		
		switch (state) {
		case WELCOME:
			setWelcomeScreen();
			mHandler.post(mConnectionStatusRunnable);
			break;
		case INSTRUCTION:
			setInstructionScreen();
			postConnectTimeOut(true);
			break;
		case CONNECTED:
			setConnectedScreen();
			mHandler.postDelayed(mResultScreenRunnable, CONNECTED_STATE_DELAY);
			Intent intent = new Intent("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT");
			BluetoothConfig config = new BluetoothConfig(getApplicationContext());
			intent.putExtra("com.pd.golfapp.bt.extra.BATTERY_LEVEL", config.getGolfDeviceBatteryLevel());
			sendBroadcast(intent);
			break;
		case RESULT:
			setEnergyBarCanvasBitmap();
			break;
		}
		
	}

	private void setWelcomeScreen() {
		mHeaderTextView.setText(R.string.try_me_welcome_header);
		mBodyWelcomeLayout.setVisibility(View.VISIBLE);
	}

	private void setInstructionScreen() {
		// The welcome layout is removed and nulled because the flow never goes back to WELCOME.
		mRootViewLayout.removeView(mBodyWelcomeLayout);
		mBodyWelcomeLayout = null;
		mHeaderTextView.setText(R.string.try_me_instruction_header);
		mGSABlueImageView.setImageResource(R.drawable.try_me_instruction_blue);
		mGSABlackImageView.setImageResource(R.drawable.try_me_instruction_black);
		mBodyInstructionLayout.setVisibility(View.VISIBLE);
		mHandler.post(mGSABlinkAnimationRunnable);
	}
	
	private void setConnectedScreen() {
		findViewById(R.id.try_me_swipe_layer).setVisibility(View.GONE);
		findViewById(R.id.try_me_background).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.try_me_background)).setImageResource(R.drawable.try_me_blank_background);
		
		// The blink is stopped right after the image views are nulled, because its runnable reads
		// those views.
		mGSABlackImageView = mGSABlueImageView = null;
		mHandler.removeCallbacks(mGSABlinkAnimationRunnable);
		mRootViewLayout.removeView(mBodyInstructionLayout);
		mBodyInstructionLayout = null;
		mHeaderTextView.setVisibility(View.GONE);
		mBodyConnectedLayout.setVisibility(View.VISIBLE);
	}

	private void setResultScreen(int forceValue) {
		// Only the first call builds the result screen. setState(RESULT) clears the idle timer, so
		// setIdleTimer arms it again; later calls only update the value.
		if (mState != State.RESULT.ordinal()) {
			setState(State.RESULT);
			setIdleTimer();
			findViewById(R.id.swipe_layer_close_image_layout).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.try_me_background)).setImageResource(R.drawable.try_me_black_background);
			mForceResultTextView.setText(R.string.try_me_force_init);
			mHeaderTextView.setVisibility(View.GONE);
			setAndFreeImageView(R.id.try_me_energy_bar_bottom_background, R.drawable.try_me_force_grid_background, true);
			setAndFreeImageView(R.id.try_me_energy_bar_background, R.drawable.try_me_energybar_background, true);
			mBodyForceResultLayout.setVisibility(View.VISIBLE);
			mForceValueFormatter = new DecimalFormat("000");
			findViewById(R.id.try_me_body_battery_view).setVisibility(View.VISIBLE);
		}
		mResultForceValue = forceValue;
		// Example: 73 gives 73 / 100.0 * 100 = 73 percent, shown as "073" by the formatter.
		mResultForceValuePercentage = (int) (mResultForceValue / (double)MAX_FORCE_VALUE * 100);
		if (IS_ENERGY_BAR_ANIMATION_ON) {
			mEnergyBarAnimationStartTime = System.currentTimeMillis();
			mHandler.post(mEnergyBarGrowingRunnable);
		} else {
			setEnergyBarPercentage(mResultForceValuePercentage);
			mForceResultTextView.setText(mForceValueFormatter.format(mResultForceValuePercentage));
		}
	}
	
	private void setIdleTimer() {
		// Removing before posting keeps a single pending idle callback, so each strong reading
		// moves the deadline five minutes out.
		mHandler.removeCallbacks(mTryMeIdleRunnable);
		mHandler.postDelayed(mTryMeIdleRunnable, TRY_ME_IDLE_DELAY);
	}

	/**
	 * Null checks are needed because the welcome and instruction layouts are removed and nulled by
	 * earlier transitions; each if runs independently.
	 */
	private void hideAllBodyViews() {
		if (mBodyForceResultLayout != null) {
			mBodyForceResultLayout.setVisibility(View.GONE);
		} if (mBodyWelcomeLayout != null) {
			mBodyWelcomeLayout.setVisibility(View.GONE);
		} if (mBodyInstructionLayout != null) {
			mBodyInstructionLayout.setVisibility(View.GONE);
		} if (mBodyConnectedLayout != null) {
			mBodyConnectedLayout.setVisibility(View.GONE);
		}
	}
	
	private void removeAllRunnableCallbacks() {
		mHandler.removeCallbacks(mEnergyBarGrowingRunnable);
		mHandler.removeCallbacks(mTryMeIdleRunnable);
		// Also dismisses a showing reconnect dialog.
		postConnectTimeOut(false);
	}
	
	private void setEnergyBarCanvasBitmap() {
		// The level image is decoded once; the clamped shader makes the arc paint that image's
		// pixels.
		if (mEnergyBarBitmap == null) {
			mEnergyBarBitmap = ImageFlipper.decodeImageBaseScreenSize(this, R.drawable.try_me_energybar_level);
			BitmapShader shader = new BitmapShader(mEnergyBarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setShader(shader);
		}
		
		if (mEnergyBarCanvasBitmap == null) {
			// The canvas bitmap matches the level image's size, and its alpha channel lets cleared
			// areas show the background through.
			mEnergyBarCanvasBitmap = Bitmap.createBitmap(mEnergyBarBitmap.getWidth(), mEnergyBarBitmap.getHeight(), Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mEnergyBarCanvasBitmap);
			mEnergyBarImageView.setImageBitmap(mEnergyBarCanvasBitmap);
			float width = mEnergyBarCanvasBitmap.getWidth();
			float height = mEnergyBarCanvasBitmap.getHeight();
			mRectMask = new RectF(ENERGY_BAR_MASK_FACTOR_LEFT * width, ENERGY_BAR_MASK_FACTOR_TOP * height,
					ENERGY_BAR_MASK_FACTOR_RIGHT * width, ENERGY_BAR_MASK_FACTOR_BOTTOM * height);
		}
	}
	
	/**
	 * Redraw the energy bar arc for the given percentage.
	 * @param percentage force percentage to draw
	 */
	private void setEnergyBarPercentage(float percentage) {
		// Clears the canvas, then draws a wedge from the centre starting at 16 degrees clockwise
		// from three o'clock; 50 percent sweeps 154 degrees.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mCanvas.drawArc(mRectMask, ENERGY_BAR_START_DEGREE, percentage * DEGREE_PER_PERCENTAGE, true, mPaint);
	}
	
	/**
	 * With readFile true, this decodes the drawable and keeps it in the view's tag; with false, it
	 * recycles the tagged bitmap. A missing view is ignored.
	 */
	private void setAndFreeImageView(int id, int drawableId, boolean readFile) {
		ImageView imageView = findViewById(id);
		if (imageView == null) {
			return;
		}
		if (readFile) {
			Bitmap bitmap = ImageFlipper.decodeImageBaseScreenSize(this, drawableId);
			imageView.setImageBitmap(bitmap);
			imageView.setTag(bitmap);
		} else {
			Bitmap tagBitmap = (Bitmap) imageView.getTag();
			if (tagBitmap != null) {
				tagBitmap.recycle();
			}
		}
	}
	
	/**
	 * Any pending timeout is removed first, so at most one is queued; true then re-arms it for 30
	 * seconds.
	 */
	private void postConnectTimeOut(boolean postNewTimeOutCallback) {
		mHandler.removeCallbacks(mQuitConnectWizard);
		if (mReconnectDialog.isShowing()) {
			mReconnectDialog.dismiss();
		}

		if (postNewTimeOutCallback) {
			mHandler.postDelayed(mQuitConnectWizard, CONNECTED_DEVICE_TIMEOUT);
		}
	}
}
