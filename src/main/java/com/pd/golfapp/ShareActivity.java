/*
 * Shows the screenshot whose file path arrives in the launching intent, and lists in a slide-up
 * drawer every activity that can handle the share intent Snapshot builds for that file. Tapping an
 * entry sends the screenshot to that app's package and starts ShareFileHandlerReceiver's cleanup
 * alarm. While resumed, the screen listens for Bluetooth broadcasts and, unless it was reached by
 * in-app navigation, checks Bluetooth and asks for the temporary swing data count. Leaving with
 * back deletes the screenshot, but only if no share was started. The path must be read before the
 * share list and views are built, since both use it.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pd.golfapp.adapter.AdapterOnButtonClickListener;
import com.pd.golfapp.adapter.ShareListAdapter;
import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.golfapp.tool.Snapshot;
import com.pd.golfapp.view.TopPanel;
import com.pd.gsapro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareActivity extends Activity implements AdapterOnButtonClickListener.OnButtonClickListener,
		View.OnClickListener {
	private static final String TAG = "ShareActivity";

	public static final String EXTRA_SCREEN_SHOT_PATH = "extra_screen_shot_path";
	public static final String EXTRA_SCREEN_ROTATION = "extra_screen_rotation";
	private static final String KEY_PACKAGE_NAME = "key_package_name";
	public static final String KEY_APP_NAME = "key_app_name";

	private static final int REQUEST_CODE_MSG_DIALOG = 0;

	private RelativeLayout mDrawerLayout;
	private ImageView mSnapShotImageView;
	private ListView mListView;
	private Animation mSlideUpAnimation;
	private Animation mSlideDownAnimation;

	private String mScreenShotPath;
	private int mScreenRotation;
	private IntentFilter mBtMsgFilter = new IntentFilter();
	private BluetoothMsgReceiver mBtMsgReceiver;
	private TopPanel mTopPanel;
	private TopPanel mTopPanelMenuPage;
	private Bitmap mSnapShotBitmap;
	private ArrayList<HashMap<String, String>> mShareIntentArrayList;
	/**
	 * Static, so the value is shared by every instance; onPause and back both clear it.
	 */
	private static boolean isShowingShareScreen;

	/**
	 * Becomes true once a share is launched, so back leaves the file for the cleanup alarm instead
	 * of deleting it.
	 */
	private boolean mSetScheduler = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skip the Bluetooth check on the first resume
		BtMessageDialogActivity.setIsInAppNavigation(true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.share);

		// Read before getShareIntentArrayList and initView, which both build on this path.
		mScreenShotPath = getIntent().getStringExtra(EXTRA_SCREEN_SHOT_PATH);
		mScreenRotation = getIntent().getIntExtra(EXTRA_SCREEN_ROTATION, 0);
		// The adapter in initView shows this list, and onButtonClick indexes it by list position.
		mShareIntentArrayList = getShareIntentArrayList();
		mSlideUpAnimation = AnimationUtils.loadAnimation(this,
				R.anim.share_drawer_slide_up);
		mSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The drawer turns visible when slide-up starts and gone when slide-down ends, so
				// it shows for the whole motion in both directions.
				mDrawerLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		mSlideDownAnimation = AnimationUtils.loadAnimation(this,
				R.anim.share_drawer_slide_down);
		mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				mDrawerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		initView();
		setupBtMsgReceiver();
	}

	@Override
	protected void onResume() {
		// Registered on every resume and unregistered in onPause, so broadcasts arrive only while
		// the screen is in front.
		registerReceiver(mBtMsgReceiver, mBtMsgFilter);
		// The flag is true on the first resume after onCreate and is cleared below, so a later
		// return from outside the app runs the check.
		if (BtMessageDialogActivity.isInAppNavigation() == false) {
			// With Bluetooth off, the first checked resume sets the checked flag and prompts, and
			// the next resume clears it, so the prompt appears at most every other resume.
			if (BluetoothChecker.isBluetoothEnabled() == false
					&& BluetoothChecker.isBluetoothChecked() == false) {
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
	protected void onDestroy() {
		super.onDestroy();
		if (mSnapShotBitmap != null) {
			// The bitmap was decoded in initView; once recycled, its pixels must not be drawn
			// again.
			mSnapShotBitmap.recycle();
		}
	}

	private void setupBtMsgReceiver() {
		mBtMsgReceiver = new BluetoothMsgReceiver(0);
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
		mBtMsgFilter
				.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
		mBtMsgFilter
				.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
		mBtMsgFilter
				.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
	}

	@Override
	public void onButtonClick(int position) {
		// The position follows the order of mShareIntentArrayList, which is the order the package
		// manager returned.
		String package_name = mShareIntentArrayList.get(position).get(
				KEY_PACKAGE_NAME);

		Intent intent = Snapshot.getShareIntent(this, mScreenShotPath);
		// Setting the package sends the intent straight to the chosen app, so no system chooser is
		// shown.
		intent.setPackage(package_name);
		startActivity(intent);

		mSetScheduler = true;
		// The alarm fires about one second later; the receiver then deletes expired screenshots
		// and re-arms itself for the oldest remaining one.
		ShareFileHandlerReceiver.startScheduler(getApplicationContext());

	}

	@Override
	protected void onPause() {
		setIsShowingShareScreen(false);
		try {

			// unregisterReceiver throws if the receiver is not registered; any exception here is
			// ignored so that super.onPause is still reached.
			unregisterReceiver(mBtMsgReceiver);
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and consumed, so the default finish does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_drawer_button:
			mDrawerLayout.startAnimation(mSlideUpAnimation);
			break;
		case R.id.top_panel_btn_back:
			// When the drawer is open, the first back press closes it and a second one leaves the
			// screen.
			if (mDrawerLayout.getVisibility() == View.VISIBLE) {
				mDrawerLayout.startAnimation(mSlideDownAnimation);
			} else {
				back();
			}
			break;
		}
	}

	private void requestTempSwingDataCountIntent() {
		sendBroadcast(new Intent(
				"com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT"));
	}

	private void back() {
		BtMessageDialogActivity.setIsInAppNavigation(true);
		ShareActivity.setIsShowingShareScreen(false);
		finish();
		// Zero for both animations turns off the exit transition.
		overridePendingTransition(0, 0);
		// now delete the file
		if (!mSetScheduler) {
			Snapshot.deleteFile(mScreenShotPath);
		}

	}

	private void initView() {
		mTopPanel = findViewById(R.id.top_panel);
		mTopPanel.initView(0, this);
		mTopPanel.setTitle(R.string.share_title);
		mTopPanel.setBtnClubHeadVisible(false);

		mTopPanelMenuPage = findViewById(R.id.top_panel_menu_page);
		mTopPanelMenuPage.initView(0, this);
		mTopPanelMenuPage.setTitle(R.string.share_title);
		mTopPanelMenuPage.setBtnClubHeadVisible(false);

		mSnapShotImageView = findViewById(R.id.share_snapshot_image_view);
		mSnapShotBitmap = ImageFlipper.decodeImageFromPath(
				getApplicationContext(), mScreenShotPath, mScreenRotation);
		mSnapShotImageView.setImageBitmap(mSnapShotBitmap);

		// Any rotation value other than 0 and 2 scrolls the image by a fixed dimension; 0 is also
		// the value used when the extra is missing.
		if (mScreenRotation != 0 && mScreenRotation != 2) {
			mSnapShotImageView.scrollBy(0, (int)getResources().getDimension(R.dimen.share_rotated_image_offset));
		}

		mDrawerLayout = findViewById(R.id.share_drawer);

		// Maps each entry's app name to the text view in one list row.
		String[] from = { KEY_APP_NAME };
		int[] to = { R.id.list_entry_text };
		mListView = findViewById(R.id.share_list);
		ShareListAdapter adapter = new ShareListAdapter(this,
				mShareIntentArrayList, R.layout.share_list_entry, from, to);
		adapter.setOnButtonClickListener(this);
		mListView.setAdapter(adapter);
	}

	private ArrayList<HashMap<String, String>> getShareIntentArrayList() {
		PackageManager pm = this.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				Snapshot.getShareIntent(this, mScreenShotPath), 0);
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// With no matching activities the list stays empty and the drawer shows no entries.
		if (activities.size() > 0) {
			for (ResolveInfo resolveInfo : activities) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(KEY_PACKAGE_NAME, resolveInfo.activityInfo.packageName);
				// loadLabel gives the name the user sees for the activity, not its package name.
				map.put(KEY_APP_NAME, resolveInfo.loadLabel(pm).toString());
				result.add(map);
			}
		}
		return result;
	}

	public static boolean isShowingShareScreen() {
		return isShowingShareScreen;
	}

	/**
	 * Static, so shared by all instances; Snapshot sets it before it starts this screen.
	 */
	public static void setIsShowingShareScreen(boolean isShowingShareScreen) {
		ShareActivity.isShowingShareScreen = isShowingShareScreen;
	}
	
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_MSG_DIALOG) {
			if(resultCode==RESULT_OK && data!=null) {
				// If the extra is absent or false, MainActivity is told to redraw and is brought
				// to the front; REORDER_TO_FRONT reuses an instance already in the task.
				boolean inBackground = data.getBooleanExtra("insertDbInBackground", false);
				if(inBackground==false) {
					MainActivity.setNeedUpdateScreen(true);
					
					Intent intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					this.finish();
				} else {
					MainActivity.setNeedUpdateDbInBackground(true);
				}
			}
		} 
		else if(requestCode == 3) {
			if(resultCode == RESULT_OK) {
				
				BluetoothChecker.startBtService(this);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
