/*
 * Main swing-viewing screen: it loads one club's swing records through the DatabaseHelper
 * singleton into a cursor and shows them in a ViewFlow fed by a GolfGalleryAdapter. The top panel,
 * index text, page bar, drawer, locus view and playback panel are kept in step with the selected
 * swing. The String mCondition chooses what is listed: null, "is_best_list", a swing's date text,
 * or a " Where _id = " clause for preloaded PGA profile swings, and setData rebuilds every view
 * from it. Child screens return through onActivityResult, which resets mCondition and reloads.
 * Bluetooth message receivers are paired across onResume and onPause. Consistency against the best
 * swing is computed lazily per displayed swing and cached in two parallel lists.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pd.golfapp.adapter.GolfGalleryAdapter;
import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DummyDataGenerator;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.Log;
import com.pd.golfapp.tool.PGAProfileUtil;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.tool.Snapshot;
import com.pd.golfapp.tool.SwingDataInsert;
import com.pd.golfapp.view.BottomPanel;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.golfapp.view.DragController;
import com.pd.golfapp.view.DrawerView;
import com.pd.golfapp.view.LocusImage;
import com.pd.golfapp.view.PageBar;
import com.pd.golfapp.view.PlaybackPanel;
import com.pd.golfapp.view.SwingInfoBar;
import com.pd.golfapp.view.TopPanel;
import com.pd.golfapp.view.ViewFlow;
import com.pd.golfapp.view.WallpaperImageView;
import com.pd.gsapro.R;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, ViewFlow.ViewSwitchListener {
	private static final String TAG = "MainActivity";
	
	/**
	 * Static, and filled by PGAProfileUtil.getKey with the application context as the first step
	 * of onCreate.
	 */
	public static byte[] key;
	
	// Message and trigger id
	public static final int REQUEST_CODE_HISTORY = 0;
	/**
	 * Request codes passed to startActivityForResult here and matched by the branches of
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_SETTINGS = 1;
	public static final int REQUEST_CODE_BEST_SWING = 2;
	/**
	 * Used for the system enable-Bluetooth request that mBtEnableReceiver launches; a RESULT_OK
	 * result starts the Bluetooth service.
	 */
	public static final int REQUEST_CODE_ENABLE_BT = 3;
	/**
	 * Handed to BluetoothMsgReceiver when it is built; results under this code carry the
	 * insertDbInBackground and insertClubhead extras.
	 */
	public static final int REQUEST_CODE_MSG_DIALOG = 4;
	public static final int REQUEST_CODE_UNPAIR = 5;
	public static final int REQUEST_CODE_GRAPH = 6;
	/**
	 * Splash result: non-null data finishes this activity, while null data may show the first-run
	 * top panel hint.
	 */
	public static final int REQUEST_CODE_SPLASH = 7;
	public static final int REQUEST_CODE_CONNECT_WIZARD = 8;
	public static final int REQUEST_CODE_PGA_PROFILE = 9;
	
	/**
	 * Read from RESULT_FIRST_USER results; its int value is used as a view id, which
	 * mMessageHandler looks up and replays through onClick.
	 */
	public static final String EXTRA_START_NEW_APP = "start_new";
	public static final String EXTRA_FINISH_APP = "finish_app";
	public static final String EXTRA_CLUBHEAD = "clubhead";
	/**
	 * Same text as the literal "select_position" key read from returned intents in
	 * onActivityResult.
	 */
	public static final String EXTRA_SELECT_POSITION = "select_position";
	
	/**
	 * Static so that other screens can set it; while false, onPause leaves the top panel battery
	 * receiver registered. onResume sets it back to true unless it is launching the splash.
	 */
	private static boolean sIsTopPanelReceiverCanUnregister = true;
	
	/**
	 * When raised before onPause, the help dialog and help overlay are closed there; onResume and
	 * onActivityResult clear it again.
	 */
	private static boolean sIsHideHelpMenu = false;

	/**
	 * Both are set from PGA profile results: the mode flag from an extra, the gender from the
	 * helper for the chosen profile name id.
	 */
	public static boolean sIsShowPgaMode = false;
	public static int sPgaDisplayGender = 1;
	
	/**
	 * When true, updateViews computes no new consistencies, only reapplying cached ones. It is set
	 * after the graph screen returns while a best swing exists, and cleared whenever the data or
	 * the reference swing may differ.
	 */
	private boolean mIsConsistencyAllUpdated = false;
	
	// SQLite
	private DatabaseHelper mHelper;
	/**
	 * Query selector for mHelper.query and isLastDay; isBestSwingMode and isPreloadedSwingMode
	 * recognise its two tagged forms.
	 */
	private String mCondition = null;
	
	private DragController mDragController;
	private DrawerView mDrawer;
			
	private View mMainLayout;
	private GolfGalleryAdapter mGalleryAdapter;
	private Button mBtnChangeView;
	private Button mBtnPlayback;
	/**
	 * Front or side view; setData reapplies it to each new adapter, so the choice survives
	 * reloads.
	 */
	private boolean mFront = true;
	/**
	 * Result of mHelper.isLastDay for the current condition; it picks the top panel colour, the
	 * top-left buttons and several help items.
	 */
	private boolean mIsShowingLastDay = true;
	
	/**
	 * Raised on back key down so that back() runs only on a key-up whose down this activity saw.
	 */
	private boolean mIsBackKeyDown = false;
	
	/**
	 * False from gallery touch-down until touch-up; onScrollComplete refreshes the locus only
	 * while it is true, so the locus is not rebuilt during a drag.
	 */
	private boolean mIsGalleryTouchUp = true;
	
	/**
	 * Kept by the drawer's open and close callbacks and by the swing info bar's close; back() and
	 * the help layout read it.
	 */
	private boolean mIsDrawerOpen = false;
	
	/**
	 * Set when history is opened from the bottom button, so that a plain return reloads at
	 * mCurrentItemPosition rather than at the newest swing; the history result path clears it.
	 */
	private boolean mIsHistoryBtn = false;
	
	// Layout for best swing label and current swing label
	private View mLabelLayout;
	private View mLabelLayoutCurrent;
	private View mLabelLayoutBest;
	LocusImage mLocus;
	private SwingInfoBar mSwingInfoTitle;
	private ConfirmDialog mConfirmDeleteDialog;
	private ConfirmDialog mNoRecordDialog;
	private ConfirmDialog mHelpDialog;
	private ConfirmDialog mConfirmQuitDialog;
	private View mHelpMenu;
	/**
	 * Screen width in pixels, the divisor for the page bar scroll rate.
	 */
	private int mScreenWidth = 0;
	private TextView mTextSwingIndex;
	/**
	 * Last total and clamped zero-based index shown by setIndex; the drawer callbacks read the
	 * total to decide whether the index text may show.
	 */
	private int mIndexTotal = 0;
	private int mIndexCur = 0;
	/**
	 * Position of the last selected or switched gallery item; reloads after history, graph,
	 * force-update and temp-db import reuse it.
	 */
	private int mCurrentItemPosition = 0;
	private TextView mTextPgaName;

	/**
	 * Parallel lists: the consistency at index i belongs to the swing id at index i. They are
	 * always cleared together, on a club change, a new reference swing or a return from history.
	 */
	private ArrayList<Integer> mUpdatedConsistencySwingIds;
	private ArrayList<Float> mUpdatedConsistencyValues;
	
	private PageBar mPageBar;
	
	private PlaybackPanel mPlaybackPanel;
	
	private WallpaperImageView mWallpaperImageView;

	// for swing data parsing
	private SwingDataParseByNative mSwingDataParser;
	/**
	 * Owned by this activity: closed before each re-query in setData and again in onDestroy.
	 */
	private Cursor mCursor;

	private BluetoothConfig mBluetoothConfig;
	private BluetoothMsgReceiver mBtMsgReceiver;
	/**
	 * mBtMsgFilter and mBtEnableFilter are filled in setupBtMsgReceiver and registered in
	 * onResume; mBtServiceFilter is filled and registered in onCreate.
	 */
	private IntentFilter mBtMsgFilter = new IntentFilter();
	private IntentFilter mBtEnableFilter = new IntentFilter();
	private IntentFilter mBtServiceFilter = new IntentFilter();
	
	//Top+bottom+label panels
	private TopPanel mTopPanel;
	private TopPanel mBestTopPanel;
	private TextView mTextLabelCurrent;
	private TextView mTextLabelBest;
	private TextView mTextLabelCurrentSpeed;
	private TextView mTextLabelBestSpeed;

	private View mBestMenu;
	private Button mBestMenuBtnShow;
	
	/**
	 * Club head saved back to settings in onPause and onDestroy; it is also compared against the
	 * setting after the PGA profile screen returns.
	 */
	private String mClubHead;
	
	/**
	 * Club whose swings are loaded now. setData compares it to the setting to drop cached
	 * consistencies, and the temp-db task restores it when another club's import ends.
	 */
	private String mCurrentDisplayClubHead = null;

	private ViewFlow mViewFlow;

	BottomPanel bottomPanel;
	
    /**
     * Still true when onCreate runs; the first onResume that launches the splash clears it, and so
     * does any activity result.
     */
    private boolean mShowSplash = true;
    
    /**
     * Profile name id from PGA profile results; it is used to rebuild the preloaded condition and
     * the title, and is sent back to history from back().
     */
    private int mPgaNameId = -1;
    
    /**
     * Static flags raised from outside this activity and consumed once in the next onResume.
     */
    private static boolean sNeedUpdateScreenForNewData = false;
    
    private static boolean sNeedUpdateDbInBackground = false;
    
    /**
     * Makes the next onResume reload the newest data and recompute consistencies.
     */
    public static void setNeedUpdateScreen(boolean isNeedUpdate) {
    	sNeedUpdateScreenForNewData = isNeedUpdate;
    }
    
    /**
     * Makes the next onResume import from the temp database for the current club in the
     * background.
     */
    public static void setNeedUpdateDbInBackground(boolean isNeedUpdate) {
    	sNeedUpdateDbInBackground = isNeedUpdate;
    }


	/**
	 * Setup order matters: database and settings first, then the layout, views, initial data and
	 * receivers, because initView and setLastData use what the earlier steps prepare.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		key = PGAProfileUtil.getKey(getApplicationContext());
		// finish() only schedules the close, so the rest of onCreate still runs, which keeps the
		// unregister call in onDestroy matched to the register below.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				finish();
			}
		}
		// The helper singleton must be given a context before getInstance; the database opened
		// here stays open until onDestroy.
		DatabaseHelper.init(this);
		mHelper = DatabaseHelper.getInstance();
		
		mHelper.openDatabase();
		
		SystemSettings.loadSettings(getApplicationContext());
		Log.initGSALog(getApplicationContext());
		
		// Marks the first onResume as in-app navigation, so its Bluetooth enable check and
		// temp-count request are skipped.
		BtMessageDialogActivity.setIsInAppNavigation(true);
		
		setContentView(R.layout.main);

		mSwingDataParser = new SwingDataParseByNative();
		mBluetoothConfig = new BluetoothConfig(this);
		
		mUpdatedConsistencySwingIds = new ArrayList<Integer>();
		mUpdatedConsistencyValues = new ArrayList<Float>();
		
		// initView must come before setLastData, which writes into the views it looks up.
		initView();

		setLastData();
		
		setFrontSide(mFront);

		// Simulator builds create no Bluetooth message receiver; onResume and onPause test the
		// same flag, so registration stays paired.
		if (!BluetoothConfig.SIMULATOR) {
			setupBtMsgReceiver();
			if (!mShowSplash) {
				startBtService();
			}
		}
		// Registered here and removed only in onDestroy, so Bluetooth state changes and start
		// requests are handled even while child screens are in front.
		mBtServiceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mBtServiceFilter.addAction("com.pd.golfapp.bt.action.ACTION_START_SERVICE");
		registerReceiver(mStartServiceReceiver, mBtServiceFilter);
		// UploadService runs for this activity's lifetime and is stopped in onDestroy.
		startService(new Intent(this, UploadService.class));
		bottomPanel = findViewById(R.id.bottom_panel);
	}

	@Override
	protected void onDestroy() {
		
		// Resources are released before the club head is saved and before super.onDestroy.
		stopService(new Intent(this, UploadService.class));
		if (mGalleryAdapter != null)
			mGalleryAdapter.freeGolferBitmap();
		if (mCursor != null) {
			mCursor.close();
		}
		if (mHelper != null) {
			mHelper.closeDatabase();
		}
		// onPause may already have unregistered the battery receiver, so any exception here is
		// ignored.
		try {
			mTopPanel.unregisterBatteryReceiver(this);
		} catch (Exception e) {
		}
		unregisterReceiver(mStartServiceReceiver);
		
		// The club head is saved again, as in onPause, with the same true flag.
		mClubHead = SystemSettings.getClubHead();
		SystemSettings.saveClubHead(mClubHead, true);
		SplashActivity.mIsPushPlay = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Paired with the unregister calls in onPause.
		if (!BluetoothConfig.SIMULATOR) {
			registerReceiver(mBtMsgReceiver, mBtMsgFilter);
			registerReceiver(mBtEnableReceiver, mBtEnableFilter);
		}

		sIsHideHelpMenu = false;
		
		// Registration here matches the conditional unregister in onPause.
		mTopPanel.registerBatteryReceiver(this);
		// show the current battery state of the top panel
		if (BluetoothService.isBtConnected() && BluetoothChecker.isBluetoothEnabled()) {
			// The device battery level is shown only when the service reports a connection and the
			// adapter is enabled; otherwise the panel shows disconnected.
			mTopPanel.setBatteryLevel(mBluetoothConfig.getGolfDeviceBatteryLevel());
		} else {
			mTopPanel.setBatteryDisconnected();
		}

		// The connect wizard flash started here is removed in onPause.
		mTopPanel.ConnectWizardFlash();
		
		mTopPanel.showTopLeftButtons(mIsShowingLastDay);
		
		// Runs only when the resume did not follow in-app navigation. The checked flag keeps the
		// enable request from being made on two such resumes in a row: a request sets it, and the
		// next pass clears it.
		if (!BtMessageDialogActivity.isInAppNavigation()) {
	    	if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
	    		BluetoothChecker.setBluetoothChecked(true);
	    		BluetoothChecker.requestEnableBt(this);
	    		mTopPanel.setBatteryLevel(TopPanel.BATTERY_LEVEL_NOT_CONNECTED);
	    	} else {
		    	// Bluetooth is on or was already requested: the service is restarted only if it is
		    	// stopped and the splash has been handled or push-play is set.
		    	BluetoothChecker.setBluetoothChecked(false);
			    // check if service shall be started
    	        if (BluetoothService.gIsBtServiceStop &&
    	        		(!mShowSplash || SplashActivity.mIsPushPlay)) {	        	
    	        	startBtService();
    	        }
    		}
	    	// Asks for the count of swings waiting in the temp store; the report action is among
	    	// those in mBtMsgFilter.
	    	requestTempSwingDataCountIntent();
		}
		// Cleared after every resume, so only a resume preceded by a new
		// setIsInAppNavigation(true) skips the checks above.
		BtMessageDialogActivity.setIsInAppNavigation(false);
    	
		// New data: the best menu is closed and the newest swing shown, with consistencies
		// recomputed.
		if (sNeedUpdateScreenForNewData) {
			mIsConsistencyAllUpdated = false;
			sNeedUpdateScreenForNewData = false;
			showBestMenu(false);
			
			setLastData();
		}
		// Background import for the current club; its onPostExecute decides whether the screen
		// reloads.
		if (sNeedUpdateDbInBackground) {
			sNeedUpdateDbInBackground = false;
			mIsConsistencyAllUpdated = false;
			new insertSwingDataFromTempDbTask().execute(SystemSettings.getClubHead());
		}
		
		// A delete confirmation left open is cancelled, since the selection it applied to may have
		// changed.
		if (mConfirmDeleteDialog != null && mConfirmDeleteDialog.isShowing()) {
			mConfirmDeleteDialog.cancel();
		}
		
		super.onResume();
		
		// Only the first resume of a normal launch shows the splash; clearing mShowSplash stops a
		// repeat, and keeping the battery receiver registered covers the splash's time in front.
		if (mShowSplash && !SplashActivity.mIsPushPlay) {
			mShowSplash = false;
			setIsTopPanelReceiverCanUnregister(false);
			startActivityForResult(new Intent(MainActivity.this, SplashActivity.class), REQUEST_CODE_SPLASH);
		} else {
			setIsTopPanelReceiverCanUnregister(true);
		}
	}
	
	@Override
	protected void onPause() {
		// Help UI is closed only when another component asked for it through setIsHideHelpMenu.
		if (sIsHideHelpMenu) {
			if (mHelpDialog != null && mHelpDialog.isShowing()) {
				mHelpDialog.dismiss();
			}
			if (mHelpMenu.getVisibility() == View.VISIBLE) {
				if (mPageBar.isShow()) {
					mPageBar.hide(true);
				}
				
				mHelpMenu.setVisibility(View.GONE);
			}
		}
		
		if (!BluetoothConfig.SIMULATOR) {
			unregisterReceiver(mBtMsgReceiver);
			unregisterReceiver(mBtEnableReceiver);
		}

		// Child screens opened from here set the flag to false, so the battery receiver keeps
		// working behind them.
		if (sIsTopPanelReceiverCanUnregister) {
			mTopPanel.unregisterBatteryReceiver(this);
		}
		mTopPanel.removeConnectWizardFlash();
		
		mClubHead = SystemSettings.getClubHead();
		SystemSettings.saveClubHead(mClubHead, true);
		
		// Playback is stopped whenever the screen leaves the foreground.
		mPlaybackPanel.setPlaySpeed(PlaybackPanel.SPEED_STOP);

		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// True makes updateBestLabel read the profile name through getPGAProfileName(this) instead
		// of the no-argument form.
		updateBestLabel(true);
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Looks up and wires every view and listener; it assumes the main layout is set and that
	 * mGalleryAdapter exists before the drawer callbacks fire.
	 */
	private void initView() {
		mMainLayout = findViewById(R.id.root_view);
		// Stored once for the page bar scroll rate in mViewFlowOnMotionListener.
		mScreenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
		
		mPageBar = findViewById(R.id.page_bar);
		mPageBar.setOnPageBarButtonClickedListener(mOnPageBarButtonClickedListener);
		mPageBar.setOnPageBarMotionListener(mOnPageBarMotion);
		
		mViewFlow = findViewById(R.id.gallery);
		mViewFlow.setOnViewFlowScrollListener(mViewFlowOnMotionListener);
		
		mLocus = findViewById(R.id.stanalonelocus);
		mTopPanel = findViewById(R.id.top_panel);
		mBestTopPanel = findViewById(R.id.top_panel_best);

		// Drawer and controller reference each other: the controller drives the drag and the
		// drawer listens to it.
		mDragController = new DragController(this);

		mDrawer = findViewById(R.id.main_drawer_panel);
		mDrawer.setDragController(mDragController);
		mDragController.setDragListener(mDrawer);
		// A drag hides the main-screen items; open or close then restores them from state in
		// setOpen.
		mDrawer.setOnOpenCloseListener(new DrawerView.OnOpenCloseListener() {

			@Override
			public void onMove() {
				mLabelLayout.setVisibility(View.GONE);
				mBtnChangeView.setVisibility(View.GONE);
				mBtnPlayback.setVisibility(View.GONE);
				mViewFlow.setVisibility(View.GONE);
				mLocus.setVisibility(View.GONE);
				mTextSwingIndex.setVisibility(View.GONE);
				mTextPgaName.setVisibility(View.GONE);
			}

			@Override
			public void onOpen() {
				mIsDrawerOpen = true;
				setOpen(true);
			}

			@Override
			public void onClose() {
				mIsDrawerOpen = false;
				setOpen(false);
			}
			
			// Open shows only the swing info bar; closed restores the labels, buttons and gallery.
			private void setOpen(boolean open) {
				mSwingInfoTitle.setVisibility(open ? View.VISIBLE : View.GONE);

				mLabelLayout.setVisibility(open ? View.GONE : View.VISIBLE);
				mBtnChangeView.setVisibility(open ? View.GONE : View.VISIBLE);
				mBtnPlayback.setVisibility(open ? View.GONE : View.VISIBLE);

				mViewFlow.setVisibility(open ? View.GONE : View.VISIBLE);
				// The index text needs a closed drawer, a list that is not preloaded, and at least
				// one swing.
				mTextSwingIndex.setVisibility(!open && !isPreloadedSwingMode() && mIndexTotal>0 ? View.VISIBLE : View.GONE);
				// The locus stays hidden with the drawer open or an empty gallery.
				mLocus.setVisibility(open || mGalleryAdapter.getCount() <= 0 ? View.GONE : View.VISIBLE);
				// The PGA name shows only for preloaded swings with the drawer closed.
				mTextPgaName.setVisibility(open || !isPreloadedSwingMode() ? View.GONE : View.VISIBLE);
			}
		});
		
		// Swap mode retitles the drawer header and gives it the non-last-day panel colour;
		// otherwise the background is transparent.
		mDrawer.setOnModeChangedListener(new DrawerView.OnModeChangedListener() {
			@Override
			public void onModeChange(boolean swapMode) {
				((TextView)findViewById(R.id.drawer_view_title_text)).setText(swapMode ? R.string.swap_mode_title : R.string.swing_info_title);
				((TextView)findViewById(R.id.drawer_view_title_text)).setBackgroundColor(swapMode ? getResources().getColor(R.color.top_panel_background_non_last_day) : Color.TRANSPARENT);
			}
		});

		mSwingInfoTitle = findViewById(R.id.swing_info_title);
		// Closing from the swing info bar mirrors the drawer's close and also tells the drawer to
		// shut.
		mSwingInfoTitle.setOnCloseListener(new SwingInfoBar.OnCloseListener() {

			@Override
			public void onClose() {
				mIsDrawerOpen = false;
				setOpen(false);
				if (mDrawer != null) {
					mDrawer.setDrawerOpen(false);
				}
			}

			private void setOpen(boolean open) {
				mSwingInfoTitle.setVisibility(open ? View.VISIBLE : View.GONE);

				mLabelLayout.setVisibility(open ? View.GONE : View.VISIBLE);
				mBtnChangeView.setVisibility(open ? View.GONE : View.VISIBLE);
				mBtnPlayback.setVisibility(open ? View.GONE : View.VISIBLE);

				mViewFlow.setVisibility(open ? View.GONE : View.VISIBLE);
				// Unlike the drawer's version, this restore leaves the index and PGA name texts as
				// they are.
				mLocus.setVisibility(!open && mGalleryAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
			}

		});

		mTextLabelCurrent = findViewById(R.id.main_label_current);
		mTextLabelBest = findViewById(R.id.main_label_best);
		mTextSwingIndex = findViewById(R.id.swing_index);
		mTextLabelCurrentSpeed = findViewById(R.id.main_label_current_speed);
		mTextLabelBestSpeed = findViewById(R.id.main_label_best_speed);
		mTextPgaName = findViewById(R.id.pganame_text);
		
		mPlaybackPanel = findViewById(R.id.playback_panel);
		mPlaybackPanel.setOnPlaybackPanelSpeedChangeListener(mOnPlaybackPanelSpeedChangeListener);
		mPlaybackPanel.setCurrentSpeedView(mTextLabelCurrentSpeed);
		mPlaybackPanel.setBestSpeedView(mTextLabelBestSpeed);
		
		mBtnChangeView = findViewById(R.id.main_btn_change_view);
		mBtnPlayback = findViewById(R.id.main_btn_playback);
		
		mWallpaperImageView = findViewById(R.id.wallpaperImageView);
		mWallpaperImageView
				.setGolferSlideImageView(findViewById(R.id.golfer_slide_image_view));
		mWallpaperImageView.setGalleryView(mViewFlow);
		mWallpaperImageView.setSwitchViewButton(mBtnChangeView);
		
		mBestMenu = findViewById(R.id.best_menu);
		mHelpMenu = findViewById(R.id.help_menu);
		mBestMenuBtnShow = mBestMenu.findViewById(R.id.best_menu_btn_show);

		mLabelLayout = findViewById(R.id.main_label_layout);
		mLabelLayoutCurrent = findViewById(R.id.main_label_layout_current);
		mLabelLayoutBest = findViewById(R.id.main_label_layout_best);
		// Tapping the best label opens the PGA profile screen through insertPGAProfile, unless the
		// labels are hidden because there are no swings or the list is the best list or preloaded.
		mLabelLayoutBest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTextLabelBest.getVisibility() == View.INVISIBLE || isBestSwingMode() || isPreloadedSwingMode()) {
					return;
				}
				new insertPGAProfile(insertPGAProfile.TASK_PROFILE).execute();
			}
		});
		// The panel starts as not connected; onResume sets the real level.
		mTopPanel.setBatteryLevel(TopPanel.BATTERY_LEVEL_NOT_CONNECTED);
		setLabelColor();
	}
	
	/**
	 * Static so that child screens can also change it; see the field for its effect in onPause.
	 */
	public static void setIsTopPanelReceiverCanUnregister(boolean is) {
		sIsTopPanelReceiverCanUnregister = is;
	}

	public static void setIsHideHelpMenu(boolean is) {
		sIsHideHelpMenu = is;
	}
	
	/**
	 * Current and best labels take the colours from settings, each shared by its name text and its
	 * speed text.
	 */
	private void setLabelColor() {
		mTextLabelCurrent.setTextColor(SystemSettings.getColorCurrent());
		mTextLabelBest.setTextColor(SystemSettings.getColorBest());
		mTextLabelCurrentSpeed.setTextColor(SystemSettings.getColorCurrent());
		mTextLabelBestSpeed.setTextColor(SystemSettings.getColorBest());
	}

	/**
	 * Best-list mode is marked by assigning the literal "is_best_list" to mCondition, as the
	 * result paths do.
	 */
	private boolean isBestSwingMode() {
		return mCondition == "is_best_list";
	}
	
	/**
	 * Preloaded mode is recognised by the " Where _id = " text that the profile paths build: "
	 * Where _id = 42" counts as preloaded, while "is_best_list" or a date string does not.
	 */
	private boolean isPreloadedSwingMode() {
		return mCondition != null && mCondition.indexOf(" Where _id = ") != -1; 
	}
	
	/**
	 * Index 0 counted from the end is the newest swing.
	 */
	private void setLastData() {
		setDataFromEnd(0);
	}

	private void setDataFromEnd(int index) {
		setData(index, true);
	}
	
	/**
	 * Keeps the current top panel title by passing null.
	 */
	private void setData(int index, boolean forwardPath) {
		setData(index, forwardPath, null);
	}

	/**
	 * @param forwardPath
	 *            If true, the index counts from the end and is translated to
	 *            a position from the beginning
	 * @param titleForPgaName
	 *            title shown on the top panel, or null to keep it
	 */
	@SuppressWarnings({ "deprecation" })
	private void setData(int index, boolean forwardPath, String titleForPgaName) {
		// Each club numbers its own swings, so the worked-out consistencies belong to one club.
		if (!SystemSettings.getClubHead().equals(mCurrentDisplayClubHead)) {
			// Consistencies are per club, so a change of club empties the cache.
			mUpdatedConsistencySwingIds.clear();
			mUpdatedConsistencyValues.clear();
		}
		mCurrentDisplayClubHead = SystemSettings.getClubHead();
		// The previous cursor is closed before it is replaced; the old adapter still refers to it
		// until the new adapter is set below.
		if (mCursor != null) {
			mCursor.close();
		}
		// The second argument asks the helper for preloaded rows when the condition is a preloaded
		// clause.
		mCursor = mHelper.query(mCondition, isPreloadedSwingMode());
		
		// Set the last date flag
		mIsShowingLastDay = mHelper.isLastDay(SystemSettings.getClubHead(), mCondition);
		
		// Latest-day colour wins, then the preloaded colour, then the default.
		mTopPanel.initView(mIsShowingLastDay ? TopPanel.LAST_DAY_COLOR : (isPreloadedSwingMode() ? TopPanel.PRELOAD_COLOR : TopPanel.DEFAULT_COLOR), this);
		if (titleForPgaName != null) {
			mTopPanel.setTitleFont(R.dimen.top_panel_text_date);
			mTopPanel.setTitle(titleForPgaName);
		}
		// Frees the old adapter's golfer bitmaps before it is replaced.
		if (mGalleryAdapter != null) {
			mGalleryAdapter.freeGolferBitmap();
		}

		// The flag tells the adapter that the rows are best-list or preloaded swings.
		mGalleryAdapter = new GolfGalleryAdapter(this, R.layout.gallery_entry,
				mCursor, isBestSwingMode() || isPreloadedSwingMode(), mHelper);

		int count = mCursor.getCount();

		// An out-of-range index, including -1 from a missing extra, becomes the last row. For
		// example, count 5 and index 7 gives 4; with forwardPath that 4 then maps to position 0.
		// With count 0 the index becomes 0.
		if (index < 0 || index >= count) {
			index = Math.max(0, count - 1);
		}

		// translate index from backward (from end) to forward (from
		// beginning) path if needed
		if (count > 0) {
			// Counting from the end: with count 5, index 0 becomes position 4, the newest row.
			if (forwardPath) {
				index = count - 1 - index;
			}
			
			// The switch listener is attached only when there are rows to switch between.
			mViewFlow.setOnViewSwitchListener(this);
		}
		
		mGalleryAdapter.setPreloadedSwingMode(isPreloadedSwingMode());
		mViewFlow.setAdapter(mGalleryAdapter, index);

		// The page bar gets the new count before updateViews sets its current number.
		mPageBar.setSwingCount(count);
		// Label layouts follow the mode: preloaded shows only the PGA name, the best list only the
		// best label, and the normal list current plus best as set in settings.
		if (isPreloadedSwingMode()) {
			mLabelLayoutCurrent.setVisibility(View.GONE);
			mLabelLayoutBest.setVisibility(View.GONE);
			mTextPgaName.setVisibility(View.VISIBLE);
		} else if (isBestSwingMode()) {
			mLabelLayoutCurrent.setVisibility(View.GONE);
			mLabelLayoutBest.setVisibility(View.VISIBLE);
			mTextPgaName.setVisibility(View.GONE);
		} else {
			mLabelLayoutCurrent.setVisibility(View.VISIBLE);
			mLabelLayoutBest.setVisibility(SystemSettings.getShowBestLocus() ? View.VISIBLE : View.GONE);
			mTextPgaName.setVisibility(View.GONE);
		}
		// The best label is updated before updateViews, which may compute consistencies against
		// the best swing.
		updateBestLabel();
		updateViews(index, null);
		
		// With no rows the labels are made INVISIBLE, which the best-label click handler checks.
		if (count < 1) {
			mTextLabelCurrent.setVisibility(View.INVISIBLE);
			mTextLabelBest.setVisibility(View.INVISIBLE);
		} else {
			mTextLabelCurrent.setVisibility(View.VISIBLE);
			mTextLabelBest.setVisibility(View.VISIBLE);
		}
		
		// Reapplies the view side to the new adapter, which also refreshes the gallery entries and
		// the locus.
		setFrontSide(mFront);

	}

	/**
	 * Only child views currently held by the ViewFlow are updated; the locus is rebuilt for the
	 * selected swing afterwards.
	 */
	private void refreshGalleryEntries() {
		int count = mViewFlow.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = mViewFlow.getChildAt(i);
			mGalleryAdapter.updateEntry(v);
		}

		refreshLocus();
	}

	/**
	 * Updates UI. Switch between front and side view.
	 * 
	 * @param front
	 */
	private void setFrontSide(boolean front) {
		// The side is passed to both the adapter and the playback panel; the button then shows the
		// other side's icon.
		mFront = front;
		mGalleryAdapter.setViewSide(mFront);
		refreshGalleryEntries();
		mPlaybackPanel.setViewSide(mFront);
		mBtnChangeView.setBackgroundResource(mFront ? 
				R.drawable.button_side_view : R.drawable.button_front_view);
	}

	/**
	 * Starting goes through BluetoothChecker; stopping below calls stopService directly and is
	 * skipped in simulator builds.
	 */
	private void startBtService() {
		BluetoothChecker.startBtService(this);
	}

	private void stopBtService() {
		if (!BluetoothConfig.SIMULATOR) {
			stopService(new Intent(this, BluetoothService.class));
		}
	}
	
	/**
	 * The reply comes back as ACTION_REPORT_TEMP_SWING_DATA_COUNT, which mBtMsgFilter includes.
	 */
	private void requestTempSwingDataCountIntent() {
		sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT"));
	}
	
	/**
	 * Only builds the receiver and fills the two filters; onResume does the registration.
	 */
	private void setupBtMsgReceiver() {
		mBtMsgReceiver = new BluetoothMsgReceiver(REQUEST_CODE_MSG_DIALOG);
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
		mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
		mBtEnableFilter.addAction("com.pd.golfapp.bt.action.REQUEST_BT_ENABLE");
	}
	
	/**
	 * Opens the system enable-Bluetooth dialog; its result returns under REQUEST_CODE_ENABLE_BT.
	 */
	private BroadcastReceiver mBtEnableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pd.golfapp.bt.action.REQUEST_BT_ENABLE")) {
				Intent requestBtEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				MainActivity.this.startActivityForResult(requestBtEnableIntent, REQUEST_CODE_ENABLE_BT);
			}
		}
	};
	
    /**
     * Starts the service when the adapter reaches STATE_ON, unless the splash connect screen is
     * up, and on every app start-service broadcast.
     */
    private BroadcastReceiver mStartServiceReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){				
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                // A missing state extra reads as BluetoothAdapter.ERROR, which never equals
                // STATE_ON.
                if(bluetoothState == BluetoothAdapter.STATE_ON && !SplashConnectActivity.mIsConnectScreen) {
                	startBtService();
                }
			} else if("com.pd.golfapp.bt.action.ACTION_START_SERVICE".equals(action)){
			    startBtService();
			}
		}

	};
	
	/**
	 * Each time the menu opens, its own top panel is reset with the default colour, the best-swing
	 * title and no club button.
	 */
	private void showBestMenu(boolean show) {
		mBestMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			mBestTopPanel.initView(TopPanel.DEFAULT_COLOR, this);
			mBestTopPanel.setTitle(getResources().getString(R.string.title_best_swing));
			mBestTopPanel.setBtnClubHeadVisible(false);
		}
	}

	/**
	 * Shows the pop-up with the text for the given button and schedules its own hide 1500 ms
	 * later; any other id leaves the previous text in place.
	 */
	private void showTextDialog(boolean show, int btnId) {
		if (show) {
			TextView text = findViewById(R.id.text_dialog_popup_text);
			switch (btnId) {
			case R.id.best_menu_btn_save_as:
				text.setText(R.string.best_dialog_saved_as_best_swing);
				break;
			case R.id.best_menu_btn_use_as:
				text.setText(R.string.best_dialog_used_as_best_swing);
				break;
			}
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showTextDialog(false, 0);
				}
			}, 1500);
		}

		// Runs for both show and hide; the delayed call passes false and id 0.
		findViewById(R.id.pop_up_text_dialog).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Also reached from mMessageHandler, with a view looked up from an id a child screen returned.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The best menu's show or hide text follows the setting; best-list and preloaded views get
		// the remove-only button set.
		case R.id.bottom_panel_btn_best:
			mBestMenuBtnShow.setText(SystemSettings.getShowBestLocus() ? R.string.best_menu_hide_best_locus
					: R.string.best_menu_show_best_locus);
			
			showBestMenu(true);
			hideBestMenuBtnForBestSwingView(isBestSwingMode() || isPreloadedSwingMode());
			
			overridePendingTransition(0, 0);
			break;
		case R.id.bottom_panel_btn_help:
			updateHelpLayout();
			mHelpMenu.setVisibility(View.VISIBLE);
			break;
		case R.id.bottom_panel_btn_history:
			// Keeps the battery receiver across the history screen; mIsHistoryBtn makes a plain
			// return keep the current position.
			setIsTopPanelReceiverCanUnregister(false);
			mIsHistoryBtn = true;
			startActivityForResult(
					new Intent(MainActivity.this, HistoryActivity.class),
					REQUEST_CODE_HISTORY);
			overridePendingTransition(0, 0);
			break;
		case R.id.bottom_panel_btn_settings:
			setIsTopPanelReceiverCanUnregister(false);
			startActivityForResult(new Intent(MainActivity.this,
					SettingsActivity.class), REQUEST_CODE_SETTINGS);
			overridePendingTransition(0, 0);
			break;
		case R.id.bottom_panel_btn_share:
			// Clears the pressed state before the snapshot of the main layout is taken.
			v.setPressed(false);
			Snapshot.share(this, mMainLayout, Surface.ROTATION_0);
			break;
		case R.id.top_panel_btn_clubhead:
			setIsTopPanelReceiverCanUnregister(false);
			Intent intent = new Intent(MainActivity.this,
					HistoryActivity.class);
			intent.putExtra("extra_start_from_clubhead", true);
			startActivityForResult(intent, REQUEST_CODE_HISTORY);
			overridePendingTransition(0, 0);
			break;
		case R.id.top_panel_btn_back:
			back();
			break;
		case R.id.main_btn_change_view:
			// The golfer slide animation runs only when there are swings; the wallpaper scrolls
			// left for the front view and right for the side view.
			setFrontSide(!mFront);
			mWallpaperImageView.setIsDisplayGolferSlideAnimation(mGalleryAdapter.getCount() > 0);
			if (mFront) {
				mWallpaperImageView.scrollToLeft(true);
			} else {
				mWallpaperImageView.scrollToRight(true);
			}
			break;
		case R.id.main_btn_playback:
			// Toggle: opening hides the drawer, puts the entries in animation mode and starts at
			// 1x; closing stops, resets, and hides and clears the speed labels.
			mPageBar.hide(false);
	
			boolean show = mPlaybackPanel.getVisibility() != View.VISIBLE;
	
			mDrawer.setVisibility(show ? View.GONE : View.VISIBLE);
			mGalleryAdapter.setIsInAnimation(show);
			refreshGalleryEntries();
	
			mPlaybackPanel.setVisibility(show ? View.VISIBLE : View.GONE);
			mBtnPlayback.setBackgroundResource(
					show ? R.drawable.button_playback_back : R.drawable.button_playback_play);
	
			if (show) {
				mPlaybackPanel.setPlaySpeed(PlaybackPanel.SPEED_1X);
				// The current speed label is shown only when the current label itself is visible,
				// meaning there is at least one swing.
				if (mTextLabelCurrent.getVisibility() == View.VISIBLE) {
					mTextLabelCurrentSpeed.setVisibility(View.VISIBLE);
				}
			} else {
				mPlaybackPanel.setPlaySpeed(PlaybackPanel.SPEED_STOP);
				mPlaybackPanel.reset();
				mTextLabelCurrentSpeed.setVisibility(View.INVISIBLE);
				mTextLabelCurrentSpeed.setText("");
				mTextLabelBestSpeed.setText("");
			}
			break;

		// Debug only
		case R.id.debug_swing_data_insert:
			// Debug path that runs insertSwingDataFromSdCardTask.
			new insertSwingDataFromSdCardTask().execute();
			break;
		}
	}
	
	/**
	 * Builds the help overlay to match what is visible now: drawer state, latest day or not, list
	 * mode, playback panel and best menu. The best-menu branch overrides earlier choices, so it
	 * must stay after the general settings.
	 */
	private void updateHelpLayout() {
		// A page bar that reports itself shown is shown again before the overlay reads its state.
		if (mPageBar.isShow()) {
			mPageBar.show();
		}
		
		mHelpMenu.findViewById(R.id.help_main_page_bar_layout).setVisibility(mPageBar.isShow() ? View.VISIBLE : View.INVISIBLE);
		mHelpMenu.findViewById(R.id.help_main_body_layout).setVisibility(mIsDrawerOpen ? View.GONE : View.VISIBLE);
		
		mHelpMenu.findViewById(R.id.help_main_drawer_up_arrow).setVisibility(mIsDrawerOpen ? View.GONE : View.VISIBLE);
		mHelpMenu.findViewById(R.id.main_help_drawer_top_margin_layout).setVisibility(mIsDrawerOpen ? View.GONE : View.VISIBLE);
		mHelpMenu.findViewById(R.id.help_main_drawer_down_arrow_layout).setVisibility(mIsDrawerOpen ? View.VISIBLE : View.GONE);
		mHelpMenu.findViewById(R.id.help_main_swing_info_title_layout).setVisibility(mIsDrawerOpen ? View.VISIBLE : View.GONE);
		
		// The down-arrow hint appears only with an open drawer that has no selected button (-1) or
		// no drawer at all.
		if (mIsDrawerOpen && (mDrawer == null || mDrawer.getSelectBtn() == -1)) {
			mHelpMenu.findViewById(R.id.help_main_drawer_down_arrow).setVisibility(View.VISIBLE);
		} else {
			mHelpMenu.findViewById(R.id.help_main_drawer_down_arrow).setVisibility(View.GONE);
		}
		
		// Battery and wizard hints apply only to the latest-day view; other views get the
		// back-button hint instead.
		mHelpMenu.findViewById(R.id.help_main_top_battery).setVisibility(mIsShowingLastDay ? View.VISIBLE : View.GONE);
		mHelpMenu.findViewById(R.id.help_main_connect_wizard).setVisibility(mIsShowingLastDay ? View.VISIBLE : View.GONE);
		mHelpMenu.findViewById(R.id.help_main_back).setVisibility(mIsShowingLastDay ? View.GONE : View.VISIBLE);
		mHelpMenu.findViewById(R.id.help_main_drawer_current).setVisibility(isBestSwingMode() || isPreloadedSwingMode() ? View.GONE : View.VISIBLE);

		mHelpMenu.findViewById(R.id.help_main_drawer_layout).setVisibility(mPlaybackPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		mHelpMenu.findViewById(R.id.help_main_play_back_panel_layout).setVisibility(mPlaybackPanel.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		mHelpMenu.findViewById(R.id.help_main_drawer_best).setVisibility(isBestSwingMode() || isPreloadedSwingMode() ? View.GONE : View.VISIBLE);
		// With the best menu up, body, drawer, playback and top items are hidden, and the
		// best-menu hints follow the list mode.
		boolean bestMenuShown = mBestMenu.getVisibility() == View.VISIBLE;
		mHelpMenu.findViewById(R.id.help_main_best_menu_layout).setVisibility(bestMenuShown ? View.VISIBLE : View.GONE);
		if (bestMenuShown) {
			mHelpMenu.findViewById(R.id.help_main_top_date).setVisibility(View.INVISIBLE);
			mHelpMenu.findViewById(R.id.help_main_top_clubhead).setVisibility(View.INVISIBLE);
			
			mHelpMenu.findViewById(R.id.help_main_body_layout).setVisibility(View.GONE);
			mHelpMenu.findViewById(R.id.help_main_drawer_layout).setVisibility(View.GONE);
			mHelpMenu.findViewById(R.id.help_main_play_back_panel_layout).setVisibility(View.GONE);
			mHelpMenu.findViewById(R.id.help_main_top_battery).setVisibility(View.GONE);
			mHelpMenu.findViewById(R.id.help_main_connect_wizard).setVisibility(View.GONE);
			mHelpMenu.findViewById(R.id.help_main_back).setVisibility(View.VISIBLE);
			mHelpMenu.findViewById(R.id.help_main_drawer_down_arrow_layout).setVisibility(View.GONE);
			
			mHelpMenu.findViewById(R.id.help_main_best_save_as).setVisibility(isBestSwingMode() || isPreloadedSwingMode() ? View.GONE : View.VISIBLE);
			mHelpMenu.findViewById(R.id.help_main_best_hide).setVisibility(isBestSwingMode() || isPreloadedSwingMode() ? View.GONE : View.VISIBLE);
			mHelpMenu.findViewById(R.id.help_main_best_remove).setVisibility(isBestSwingMode() || isPreloadedSwingMode() ? View.VISIBLE : View.GONE);
		} else {
			mHelpMenu.findViewById(R.id.help_main_top_date).setVisibility(View.VISIBLE);
			mHelpMenu.findViewById(R.id.help_main_top_clubhead).setVisibility(View.VISIBLE);
		}
		// Switches between the main instruction text and the best-menu instruction text.
		updateHelpMainInstruction(bestMenuShown, isBestSwingMode() || isPreloadedSwingMode());
		
		// In help-only mode the bottom buttons and some top and label targets are made INVISIBLE,
		// keeping their space in the layout.
		if(bottomPanel != null){
			if(bottomPanel.isShowHelpOnly()){
				mHelpMenu.findViewById(R.id.help_main_bottom_share).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_bottom_best).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_bottom_history).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_bottom_settings).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_top_index).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_top_date).setVisibility(View.INVISIBLE);
				mHelpMenu.findViewById(R.id.help_main_color_label).setVisibility(View.INVISIBLE);
			}
		}

	}
	
	/**
	 * Only the first flag decides which instruction text is visible.
	 */
	private void updateHelpMainInstruction(boolean bestMenu, boolean bestSwingMode) {
		if (bestMenu) {
			findViewById(R.id.help_main_text).setVisibility(View.GONE);
			findViewById(R.id.help_main_best_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.help_main_text).setVisibility(View.VISIBLE);
			findViewById(R.id.help_main_best_text).setVisibility(View.GONE);
		}
	}
	
	/**
	 * True selects the set used for best-list and preloaded swings: save-as and show/hide are
	 * hidden and remove is shown.
	 */
	private void hideBestMenuBtnForBestSwingView(boolean show) {
		findViewById(R.id.best_menu_btn_save_as).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.best_menu_btn_show).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.best_menu_btn_remove).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Built once and reused; neither button does anything beyond closing the dialog.
	 */
	private void showNoRecordDialog() {
		if (mNoRecordDialog == null) {
			mNoRecordDialog = new ConfirmDialog(this, R.layout.confirm_no_swing_record_dialog, new ConfirmDialog.OnBtnPressListener() {
				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
				}
			});
		}
		mNoRecordDialog.show();
	}
	
	/**
	 * Deletes the selected swing by row id for the current club, refreshes the best swing, and
	 * reloads the list; an emptied best list is left through back().
	 */
	private void confirmDelete() {
		showBestMenu(false);
		if (mHelper.deleteSwingDataById(SystemSettings.getClubHead(), (int)mViewFlow.getSelectedItemId())) {
			SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
			// Reloads at the same position counted from the start. If the last row was deleted,
			// setData clamps it: position 4 of 5 becomes 3 of 4.
			setData(mViewFlow.getSelectedItemPosition(), false);
			if (mCursor == null || mCursor.getCount() == 0) {
				if (isBestSwingMode()) {
					back();
				}
			}
		}
	}
	
	
	/**
	 * Maps a help target to its message and shows it in a shared dialog; a view id not listed
	 * leaves msgId at -1 and closes the help overlay instead.
	 */
	public void onHelpBtnClick(View v) {
		int msgId = -1;
		switch (v.getId()) {
// from top		
		case R.id.help_main_top_battery:
			msgId = R.string.help_menu_text_top_panel_battery;
			break;
		case R.id.help_main_top_clubhead:
			msgId = isBestSwingMode() || isPreloadedSwingMode() ?  R.string.help_menu_text_top_panel_clubhead_selected : R.string.help_menu_text_top_panel_clubhead;
			break;
		case R.id.help_main_top_date:
			msgId = R.string.help_menu_text_top_panel_date;
			break;
		case R.id.help_main_top_index:
			msgId = R.string.help_menu_text_top_panel_index;
			break;
		case R.id.help_main_connect_wizard:
			msgId = R.string.help_main_connect_wizard;
			break;
// from body
		case R.id.help_main_change_view_btn:
			msgId = mFront ? R.string.help_menu_text_main_side_view : R.string.help_menu_text_main_front_view;
			break;
		case R.id.help_main_color_label:
			msgId = R.string.help_menu_text_main_label;
			break;
		case R.id.help_main_locus:
			msgId = isBestSwingMode() || isPreloadedSwingMode()  ? R.string.help_menu_text_main_best_locus : R.string.help_menu_text_main_compare_locus;
			break;
		case R.id.help_main_page_bar_middle:
			msgId = R.string.help_menu_text_main_current_swing;
			break;
		case R.id.help_main_page_bar_left_btn:
			msgId = R.string.help_menu_text_main_first_swing;
			break;
		case R.id.help_main_page_bar_right_btn:
			msgId = R.string.help_menu_text_main_last_swing;
			break;
// from drawer
		case R.id.help_main_drawer_down_arrow:
			msgId = R.string.help_menu_text_main_drawer_down_arrow;
			break;
		case R.id.help_main_drawer_up_arrow:
			msgId = R.string.help_menu_text_main_drawer_up_arrow;
			break;
		case R.id.help_main_drawer_current:
			msgId = R.string.help_menu_text_main_drawer_current;
			break;
		case R.id.help_main_drawer_best:
			msgId = R.string.help_menu_text_main_drawer_best;
			break;
		case R.id.help_main_drawer_clubhead_speed:
			msgId = mDrawer!=null&&mDrawer.getSwapMode() ? R.string.help_menu_text_main_drawer_swap_mode_btn : R.string.help_menu_text_main_drawer_btn;
			break;
		case R.id.help_main_playback_btn:
			msgId = mPlaybackPanel.getVisibility() == View.VISIBLE ? R.string.help_menu_text_main_playback_back : R.string.help_menu_text_main_playback;
			break;
// from play back panel
		case R.id.help_main_playback_btn_1x:
			msgId = R.string.help_menu_text_playback_speed_1x;
			break;
		case R.id.help_main_playback_btn_4x:
			msgId = R.string.help_menu_text_playback_speed_4x;
			break;
		case R.id.help_main_playback_btn_8x:
			msgId = R.string.help_menu_text_playback_speed_8x;
			break;
		case R.id.help_main_playback_text:
			msgId = R.string.help_menu_text_playback_time;
			break;
		case R.id.help_main_playback_seekbar:
			msgId = R.string.help_menu_text_playback_seekbar;
			break;
// from bottom panel
		case R.id.help_main_bottom_history:
			msgId = R.string.help_menu_text_bottom_panel_history;
			break;
		case R.id.help_main_bottom_best:
			msgId = R.string.help_menu_text_bottom_panel_best;
			break;
		case R.id.help_main_bottom_settings:
			msgId = R.string.help_menu_text_bottom_panel_settings;
			break;
		case R.id.help_main_bottom_share:
			msgId = R.string.help_menu_text_bottom_panel_share;
			break;
// from best menu
		case R.id.help_main_best_delete:
			msgId = R.string.help_menu_text_best_delete;
			break;
		case R.id.help_main_best_remove:
			msgId = R.string.help_menu_text_best_remove;
			break;
		case R.id.help_main_best_save_as:
			msgId = R.string.help_menu_text_best_save;
			break;
		case R.id.help_main_best_pgaprofile:
			msgId = R.string.help_menu_text_best_pgaprofile;
			break;	
		case R.id.help_main_best_use_as:
			msgId = R.string.help_menu_text_best_use;
			break;
		case R.id.help_main_best_view:
			msgId = R.string.help_menu_text_best_view;
			break;
		case R.id.help_main_best_hide:
			msgId = SystemSettings.getShowBestLocus() ? R.string.help_menu_text_best_hide :  R.string.help_menu_text_best_show;
			break;
// button
		case R.id.help_main_back:
			msgId = R.string.help_menu_text_btn_back;
			break;		
			
		}
		
		// Created once without a listener, and with the dim-behind flag cleared so the overlay
		// stays visible.
		if (mHelpDialog == null) {
			mHelpDialog = new ConfirmDialog(this, R.layout.help_dialog, null);
			mHelpDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		if (msgId == -1) {
			if (mPageBar.isShow()) {
				mPageBar.hide(true);
			}
			
			mHelpMenu.setVisibility(View.GONE);
		} else {
			// The message is set after show().
			mHelpDialog.show();
			mHelpDialog.setMsg(msgId);
		}
	}

	/**
	 * Clears the first-time wizard flag and keeps the battery receiver while the wizard screen is
	 * in front.
	 */
	public void goConnectWizard(View v) {
		SystemSettings.setIsFirstConnectWizard(false);
		setIsTopPanelReceiverCanUnregister(false);
		startActivityForResult(new Intent(MainActivity.this, TryMeActivity.class), REQUEST_CODE_CONNECT_WIZARD);
	}
	
	/**
	 * Handles the best menu buttons; delete, save-as, remove and use-as act on the selected
	 * gallery item's row id.
	 */
	public void onBestMenuBtnClick(View v) {
		switch (v.getId()) {
		case R.id.best_menu_btn_pga_profile:
			new insertPGAProfile(insertPGAProfile.TASK_HISTORY).execute();
			break;
		// The confirmation is built once and reused; with no rows the no-record dialog appears
		// instead.
		case R.id.best_menu_btn_delete:
			if (mCursor == null) {
				return;
			}
			
			if (mCursor.getCount() > 0) {
			    if (mConfirmDeleteDialog == null) {
			        mConfirmDeleteDialog = new ConfirmDialog(this, R.layout.confirm_delete_dialog, new ConfirmDialog.OnBtnPressListener() {
			            @Override
			            public void onConfirm() {
			                confirmDelete();
			            }

			            @Override
			            public void onCancel() {
			            }                            
			        });
			    }
			    mConfirmDeleteDialog.show();
			} else {
			    showNoRecordDialog();
			}
			break;

		case R.id.best_menu_btn_view:
			Intent intent = new Intent(MainActivity.this,
					HistoryActivity.class);
			intent.putExtra("extra_start_from_best_swing", true);
			startActivityForResult(intent, REQUEST_CODE_BEST_SWING);
			overridePendingTransition(0, 0);
			break;

		// The swing is marked before the cursor is checked, so the pop-up and menu close happen
		// only when rows exist.
		case R.id.best_menu_btn_save_as:
			mHelper.setBestSwingList(this, SystemSettings.getClubHead(),
					(int)mViewFlow.getSelectedItemId(), true);

			// A non-default list hides the top-left buttons again after the best menu was used.
			if (mCondition != null) {
				mTopPanel.showTopLeftButtons(false);
			}

			if (mCursor == null) {
				return;
			}
			if (mCursor.getCount() > 0) {

				showBestMenu(false);
				showTextDialog(true, R.id.best_menu_btn_save_as);
			} else {
				showNoRecordDialog();
			}
			break;

		case R.id.best_menu_btn_remove:
			if (mCursor == null) {
				return;
			}
			if (mCursor.getCount() > 0) {
				showBestMenu(false);
				// On success the list is reloaded at the same forward position; an emptied best
				// list is left through back().
				if (mHelper.removeSwingFromBestList(SystemSettings.getClubHead(), (int)mViewFlow.getSelectedItemId())) {
					SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
					setData(mViewFlow.getSelectedItemPosition(), false);
					
					if (mCursor == null || mCursor.getCount() == 0) { // No other best swing left
						back();
					}
				}
			} else {
				showNoRecordDialog();
			}
			break;

		// A new reference swing makes every cached consistency stale, so both lists are cleared
		// and updates re-enabled before redrawing.
		case R.id.best_menu_btn_use_as:
			if (mHelper.setBestSwing(this, SystemSettings.getClubHead(), (int)mViewFlow.getSelectedItemId())) {
				SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
				// The helper resets the target best id for the current club and the selected
				// swing.
				mHelper.resetTargetBestId(this, SystemSettings.getClubHead(), (int)mViewFlow.getSelectedItemId());
				mGalleryAdapter.notifyDataSetChanged();
				mUpdatedConsistencySwingIds.clear();
				mUpdatedConsistencyValues.clear();
				mIsConsistencyAllUpdated = false;
				refreshGalleryEntries();
				updateViews(mViewFlow.getSelectedItemPosition(), null);
				updateBestLabel();
			}

			if (mCondition != null) {
				mTopPanel.showTopLeftButtons(false);
			}

			if (mCursor == null) {
				return;
			}
			if (mCursor.getCount() > 0) {
				showBestMenu(false);
				showTextDialog(true, R.id.best_menu_btn_use_as);
			} else {
				showNoRecordDialog();
			}
			break;

		// Toggles the best locus setting; the best label shows only when it is on and the list is
		// not preloaded.
		case R.id.best_menu_btn_show:
			SystemSettings.toggleShowBestLocus();
			mBestMenuBtnShow.setText(SystemSettings.getShowBestLocus() ? R.string.best_menu_hide_best_locus
					: R.string.best_menu_show_best_locus);
			
			mLabelLayoutBest.setVisibility(SystemSettings.getShowBestLocus() && !isPreloadedSwingMode() ? View.VISIBLE : View.GONE);
			
			refreshGalleryEntries();
			updateViews(mViewFlow.getSelectedItemPosition(), null);
			break;
		}
	}
	

	/**
	 * Hides the top panel hint; setHintsHelp changes only a VISIBLE view.
	 */
	public void onTopPanelHelpOKClick(View v) {
		setHintsHelp(R.id.top_panel_help, false);
	}
	
	public void onMainHelpOKClick(View v) {
		setHintsHelp(R.id.first_main_help, false);
	}

	/**
	 * Back is consumed on key down and acted on at key up; see mIsBackKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsBackKeyDown = true;

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsBackKeyDown) {
			mIsBackKeyDown = false;
			back();

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Steps out one layer per press, in this order: help overlay, best menu, open drawer,
	 * preloaded profile swings (back to the profile detail in history), a non-default list (back
	 * to the newest data), and finally the quit dialog.
	 */
	private void back() {
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			if (mPageBar.isShow()) {
				mPageBar.hide(true);
			}
			
			mHelpMenu.setVisibility(View.GONE);
 		} else if (mBestMenu.getVisibility() == View.VISIBLE) {
			showBestMenu(false);
			if (mCondition != null) {
				mTopPanel.showTopLeftButtons(false);
			}
		} else if (mIsDrawerOpen) {
			mDrawer.setDrawerOpen(false);
		} else if (isPreloadedSwingMode()) {
			// Passes mPgaNameId so history can reopen that profile's detail; the result comes back
			// as REQUEST_CODE_PGA_PROFILE.
			Intent intent = new Intent(MainActivity.this,
					HistoryActivity.class);
			intent.putExtra("extra_is_show_pga_profile_detail", true);
			intent.putExtra("extra_pga_name_id", mPgaNameId);
			startActivityForResult(intent, REQUEST_CODE_PGA_PROFILE);
			overridePendingTransition(0, 0);
		} else if (mCondition != null) {
			// Any other condition, such as the best list or an earlier day, returns to the default
			// list and its newest swing.
			mCondition = null;
			setLastData();
		} else {
			showQuitDialog();
		}
	}
	
	/**
	 * Confirming stops the Bluetooth service and clears push-play before finishing.
	 */
	private void showQuitDialog() {
		if (mConfirmQuitDialog == null) {
			mConfirmQuitDialog = new ConfirmDialog(this, R.layout.confirm_quit_dialog, new ConfirmDialog.OnBtnPressListener() {
				@Override
				public void onConfirm() {
					SplashActivity.mIsPushPlay = false;
					stopBtService();
					finish();
				}

				@Override
				public void onCancel() {
				}
			});
		}
		
		mConfirmQuitDialog.show();
		// Applied after show() on every call.
		mConfirmQuitDialog.setDoubleBackForConfirm(true);
	}
	
	private void setGallerySelectedPosition(int position) {
		int index = (position < 0 && position >= mViewFlow.getCount()) ? mViewFlow.getCount() - 1 : position;
		
		mViewFlow.setSelection(index);
	}

	/**
	 * Both selection paths hide the speed labels and record the position before refreshing the
	 * views.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mTextLabelCurrentSpeed.setVisibility(View.INVISIBLE);
		mTextLabelBestSpeed.setVisibility(View.INVISIBLE);
		
		mCurrentItemPosition = position;
		updateViews(position, view);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSwitched(View view, int position) {
		mTextLabelCurrentSpeed.setVisibility(View.INVISIBLE);
		mTextLabelBestSpeed.setVisibility(View.INVISIBLE);
		
		mCurrentItemPosition = position;
		updateViews(position, view);
	}
	
	/**
	 * Finds the swing at position, from the adapter or else by reading _id from the cursor and
	 * loading the row. It makes sure the swing's consistency against the best swing is known, then
	 * updates the index, date, drawer and page bar.
	 */
	private void updateViews(int position, View view) {
		// Reads the count before any null check on mCursor, so setData must have run first.
		int count = mCursor.getCount();
		SwingData swingData = null;
		
		if (mGalleryAdapter != null) {
			swingData = mGalleryAdapter.getCurrentSwingData(position, view);
		}
		// Fallback when the adapter has no data for this view; a failed moveToPosition leaves id
		// at -1 and swingData null.
		if (swingData == null && count > 0) {
			long id = -1;
			if (mCursor != null) {
				if (mCursor.moveToPosition(position)) {
					id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				}
			}
			
			if (id >= 0) {
				swingData = mHelper.getSwingDataById(SystemSettings.getClubHead(), id, isPreloadedSwingMode());
			}
		}
		// Consistency needs both the swing and a reference best swing; without a best swing
		// nothing is computed or restored.
		SwingData bestSwing = SystemSettings.getBestSwing();
		if (swingData != null && bestSwing != null) {
			
			// flag to check if the consistency has been updated previously
			boolean isUpdated = mUpdatedConsistencySwingIds.contains(swingData.getId());
			
			// Computed only when the swing was last measured against another best swing, is not
			// cached, belongs to the normal list, and updates are not turned off. A result of
			// exactly 1.0 is not written to the database.
			if ((swingData.getTargetBestLocusId() != bestSwing.getId()) && !isUpdated 
					&& !isBestSwingMode() && !isPreloadedSwingMode()
					&& !mIsConsistencyAllUpdated) {
				float consistency = mSwingDataParser.calculateConsistency(this, mCurrentDisplayClubHead, swingData, bestSwing);
				if (consistency != 1.0f) {
					mHelper.updateConsistency(this, mCurrentDisplayClubHead, swingData.getId(), consistency, bestSwing.getId());
					swingData.setConsistency(consistency);
				}
				// add current swing data to isUpdated array
				mUpdatedConsistencySwingIds.add(swingData.getId());
				mUpdatedConsistencyValues.add(swingData.getConsistency());
			} else if (isUpdated) {
				// No need to compute consistency again
				int index = mUpdatedConsistencySwingIds.indexOf(swingData.getId());
				// A cached value is copied onto the freshly loaded SwingData; 1.0 is used if the
				// two lists are out of step.
				try {
					swingData.setConsistency(mUpdatedConsistencyValues.get(index));
				} catch (IndexOutOfBoundsException e) {
					swingData.setConsistency(1.0f);
				}
			}
		}
		setIndex(position, count);
		// Preloaded swings show no date.
		mTopPanel.setDateTime(isPreloadedSwingMode() ? null : swingData);
		mDrawer.updateDrawer(swingData, isBestSwingMode() || isPreloadedSwingMode());
		mPageBar.setCurrentSwingNum(position);
	}

	/**
	 * Shows the one-based position over the total, padded to three digits: index 4 of 12 reads
	 * "005/012". An index past the end is clamped to the last; total 0 hides the text, which then
	 * reads "000/000".
	 */
	public void setIndex(int index, int total) {
		if (isPreloadedSwingMode()) {
			mTextSwingIndex.setVisibility(View.INVISIBLE);
			return;
		}
		
		// The index text shows only while the drawer is closed; with the drawer open its
		// visibility is left as it is.
		if (total == 0) {
			mTextSwingIndex.setVisibility(View.INVISIBLE);
		} else if (!mIsDrawerOpen) {
			mTextSwingIndex.setVisibility(View.VISIBLE);
		}
		mIndexCur = index >= total ? total - 1 : index;
		mIndexTotal = total;
		mTextSwingIndex.setText(String.format("%03d/%03d", mIndexCur + 1, mIndexTotal));
	}

	/**
	 * Dispatches on the request code; every branch runs before super.onActivityResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result ends the splash phase and cancels a pending help hide.
		mShowSplash = false;
		sIsHideHelpMenu = false;
		
		if (requestCode == REQUEST_CODE_BEST_SWING) {
			// Switches club if the best-swing screen chose another, then lists the best swings at
			// the returned position counted from the end.
			if (resultCode == RESULT_OK && data != null) { // back from best swing
				String clubhead = data.getStringExtra("clubhead");
				if (clubhead != null) {
					if (!SystemSettings.getClubHead().equals(clubhead)) {
						SystemSettings.setClubHead(this, clubhead);
					}
				}

				mCondition = "is_best_list";

				showBestMenu(false);

				int pos = data.getIntExtra("select_position", -1);
				setDataFromEnd(pos);
			} else if (resultCode == RESULT_FIRST_USER && data != null) {
				// A child screen can ask for a main-screen button to be pressed; mMessageHandler
				// replays it.
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(0, data.getIntExtra(EXTRA_START_NEW_APP, -1), 0));
			}
		} else if (requestCode == REQUEST_CODE_HISTORY) {
			
			mIsConsistencyAllUpdated = false;
			// History may have set another reference swing, so kept consistencies are dropped.
			mUpdatedConsistencySwingIds.clear();
			mUpdatedConsistencyValues.clear();
			
			// Normal return from history: the club, best swing and list mode are taken from the
			// extras.
			if (resultCode == RESULT_OK && data != null) { // back from history
				boolean isBestShown = data.getBooleanExtra("extra_is_show_best_swing", false);
				
				boolean isClubHeadChanged = false;
				String clubhead = data.getStringExtra("clubhead");
				// A club change counts only when the best list was showing, because that list must
				// then be reloaded for the new club.
				if (!SystemSettings.getClubHead().equals(clubhead)) {
					SystemSettings.setClubHead(this, clubhead);
					if (isBestSwingMode()) {
						isClubHeadChanged = true;
					}
				}

				SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
				mClubHead = SystemSettings.getClubHead();
				// Best list, a club change in best mode, or preloaded swings are rebuilt from
				// scratch; otherwise history may have picked a swing to jump to.
				if (isBestShown || isClubHeadChanged || isPreloadedSwingMode()) {
					//is best mode or user select best if non best swing, load best swing history or preloaded swing mode
					showBestMenu(false);
					if (isPreloadedSwingMode()) {
						// The preloaded clause is rebuilt from mPgaNameId for the current club,
						// and the profile name becomes the title.
						mCondition = " Where _id = " + mHelper.getSwingIdByPgaName(this, mPgaNameId, mClubHead);
						setData(data.getIntExtra("select_position", -1), true, mHelper.getPGANameById(mPgaNameId));
					} else {
						mCondition = "is_best_list";
						setDataFromEnd(data.getIntExtra("select_position", -1));	
					}
				} else {
					//not shown best and clubhead not changed, can use current view
					int backToId = data.getIntExtra("_id", -1);
					// With a returned _id, the swing's date text becomes the condition. If it
					// contains the latest day's date, taken as the text before the first space of
					// getLastDayDate, null is used instead so the default list shows.
					boolean isJumpedToDate = false;
					mCondition = null;
					if (backToId != -1) {
						int pos = data.getIntExtra("select_position", -1);
						SwingData swingData = mHelper.getSwingDataById(clubhead, backToId);
						String lastDay = mHelper.getLastDayDate(clubhead);
						String lastDayDate = lastDay.substring(0, lastDay.indexOf(" "));
						if (swingData != null) {
							mCondition = swingData.getSwingDataTime();
							if (mCondition.contains(lastDayDate)) {
								mCondition = null;
							}
							setDataFromEnd(pos);
							isJumpedToDate = true;
						}
					}
					// No jump took place: the newest swing is shown, or the current position is
					// kept when history was opened from the bottom button.
					if ((mCondition == null) && (!isJumpedToDate)){
						//not find the back to id or (mCondition == null)
						if (!mIsHistoryBtn) {
							setLastData();
						} else {
							setData(mCurrentItemPosition, false);
						}
					}
					// The bottom-button marker is used by one return only.
					if (mIsHistoryBtn) {
						mIsHistoryBtn = false;
					}
				}
			}
			
			// Runs for every history result, not only RESULT_OK.
			showBestMenu(false);
			if (mCondition != null) {
				mTopPanel.showTopLeftButtons(false);
			}

			if (resultCode == RESULT_FIRST_USER && data != null) {
				// A forced update reloads at the current position before the replayed click.
				if (data.getBooleanExtra("extra_is_force_update", false)) {
					setData(mCurrentItemPosition, false);
				}
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(0, data.getIntExtra(EXTRA_START_NEW_APP, -1), 0));
			}
		} else if (requestCode == REQUEST_CODE_SETTINGS) {
			// Label colours, the selected swing's views and the gallery side are reapplied after
			// the settings screen.
			showBestMenu(false);
			if (mCondition != null) {
				mTopPanel.showTopLeftButtons(false);
			}

			setLabelColor();
			updateViews(mViewFlow.getSelectedItemPosition(), mViewFlow.getSelectedView());
			setFrontSide(mFront);
			if (resultCode == RESULT_FIRST_USER && data != null) {
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(0, data.getIntExtra(EXTRA_START_NEW_APP, -1), 0));
			}
		} else if (requestCode == REQUEST_CODE_ENABLE_BT) {
		    // The service starts only if the user enabled Bluetooth.
		    if (resultCode == RESULT_OK) {
		    	startBtService();
		    }
		} else if (requestCode == REQUEST_CODE_MSG_DIALOG) {
			// New swing data: either show it now and close every overlay, or import from the temp
			// database in the background for the named club, falling back to the current club when
			// the name is null or empty.
			if (resultCode == RESULT_OK && data != null) {
				mIsConsistencyAllUpdated = false;
				
				// The foreground path resets to the newest swing and restores drawer and
				// bottom-panel actions for the non-preloaded list.
				if (!data.getBooleanExtra("insertDbInBackground", false)) {
					mCondition = null;
					setLastData();
					if (mDrawer != null) {
						mDrawer.setNoActionOnButton(isPreloadedSwingMode());
					}
					if(bottomPanel != null) {
						bottomPanel.ShowHelpOnly(isPreloadedSwingMode());
					}
					mHelpMenu.setVisibility(View.GONE);
					if (mHelpDialog != null && mHelpDialog.isShowing()) {
						mHelpDialog.dismiss();
					}
					
					if (mConfirmQuitDialog != null && mConfirmQuitDialog.isShowing()) {
						mConfirmQuitDialog.cancel();
					}
					showBestMenu(false);
					if (mIsDrawerOpen) {
						mDrawer.setDrawerOpen(false);
					}				
				} else {
					String clubhead = data.getStringExtra("insertClubhead");
					
					if (clubhead == null || clubhead.isEmpty()) {
						clubhead = SystemSettings.getClubHead();						
					}
					new insertSwingDataFromTempDbTask().execute(clubhead);
				}

				// The first-run main hint is shown once; a bit in the FirstTimeShowHelp mask
				// records it.
				if ((SystemSettings.getFirstTimeShowHelp() & SystemSettings.FIRST_TIME_SHOW_MAIN) == 0) {
					setHintsHelp(R.id.first_main_help, true);
					SystemSettings.setFirstTimeShowHelp(SystemSettings.getFirstTimeShowHelp() | SystemSettings.FIRST_TIME_SHOW_MAIN);
				}
			}
		} else if (requestCode == REQUEST_CODE_GRAPH) {
			// Returning from the graph screen turns further consistency computation off, since the
			// graph path has produced them.
			if (SystemSettings.getBestSwing() != null) {
				mIsConsistencyAllUpdated = true;
				
				// A cancelled graph result reloads so that stored consistencies are re-read.
				if (resultCode == RESULT_CANCELED) {
					setData(mCurrentItemPosition, false);
				}
			}
			// Same jump-to-date rule as the history return, but using the displayed club.
			if (resultCode == RESULT_OK && data != null) {
				mCondition = null;
				int id = data.getIntExtra("_id", -1);
				int pos = data.getIntExtra("select_position", -1);
				SwingData swingData = mHelper.getSwingDataById(mCurrentDisplayClubHead, id);
				String lastDay = mHelper.getLastDayDate(mCurrentDisplayClubHead);
				String lastDayDate = lastDay.substring(0, lastDay.indexOf(" "));

				if (swingData != null) {
					mCondition = swingData.getSwingDataTime();
					if (mCondition.contains(lastDayDate)) {
						mCondition = null;
					}
					setDataFromEnd(pos);
				}

			}
			
			if (resultCode == RESULT_FIRST_USER && data != null) {
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(0, data.getIntExtra(EXTRA_START_NEW_APP, -1), 0));
			}
		} else if (requestCode == REQUEST_CODE_SPLASH) {
			// Non-null splash data closes the app; otherwise the top-panel hint is shown once,
			// controlled by its bit in the mask.
			if (data != null) {
				finish();
			} else {
				if ((SystemSettings.getFirstTimeShowHelp() & SystemSettings.FIRST_TIME_SHOW_TOP_PANEL) == 0) {
                    setHintsHelp(R.id.top_panel_help, true);
                    SystemSettings.setFirstTimeShowHelp(SystemSettings.getFirstTimeShowHelp() | SystemSettings.FIRST_TIME_SHOW_TOP_PANEL);
                }
			}
			// The Bluetooth service start was deferred in onCreate while the splash was pending;
			// it happens here, unless the app closes.
			if (!isFinishing()) {
				startBtService();
			}
		} else if (requestCode == REQUEST_CODE_PGA_PROFILE) {
			
			// A club changed on the profile screens reloads the newest data with that club's best
			// swing.
			if (!SystemSettings.getClubHead().equals(mClubHead)) {
				mClubHead = SystemSettings.getClubHead();
				SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
				setLastData();
			}
			
			// Leaving preloaded swings returns to the newest data and reopens the best menu with
			// the regular button set.
			if (isPreloadedSwingMode()) {
				sIsShowPgaMode = false;
				mCondition = null;
				setLastData();
				mBestMenuBtnShow.setText(SystemSettings.getShowBestLocus() ? R.string.best_menu_hide_best_locus
						: R.string.best_menu_show_best_locus);
				showBestMenu(true);

				hideBestMenuBtnForBestSwingView(isBestSwingMode() || isPreloadedSwingMode());
			}
			
			// Profile results: the mode flag and name id always come from the extras, and the best
			// menu is closed.
			if (data != null) {
				boolean isSetPgaProfile = data.getBooleanExtra("extra_is_set_pga_profile", false);
				boolean isSetAllPgaProfile = data.getBooleanExtra("extra_is_set_all_pga_profile", false);
				int id = data.getIntExtra("_id", -1);
				sIsShowPgaMode = data.getBooleanExtra("extra_is_show_pga_profile", false);
				mPgaNameId = data.getIntExtra("extra_pga_name_id", -1);
				showBestMenu(false);		
				// Only viewing a profile: the preloaded clause is built from the returned _id and
				// shown with the profile name as title.
				if (!isSetPgaProfile && !isSetAllPgaProfile) {
					if (sIsShowPgaMode) {
						mHelper.getSwingIdByPgaName(this, mPgaNameId, mClubHead);
						sPgaDisplayGender = mHelper.getPgaGender(this, mPgaNameId);
						mCondition = " Where _id = " + data.getIntExtra("_id", -1);
						setData(0, false, mHelper.getPGANameById(mPgaNameId));
					}
					
				} else {
					// A profile was set as the reference swing: the best swing is refreshed and
					// cached consistencies dropped, as in the use-as path. Target ids are reset
					// only for a single profile, not for the set-all case.
					SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
					if (isSetPgaProfile) {
						mHelper.resetTargetBestId(this, SystemSettings.getClubHead(), id);
					}
					mGalleryAdapter.notifyDataSetChanged();
					mUpdatedConsistencySwingIds.clear();
					mUpdatedConsistencyValues.clear();
					mIsConsistencyAllUpdated = false;
					refreshGalleryEntries();
					updateViews(mViewFlow.getSelectedItemPosition(), null);
					updateBestLabel();
	
				}
				
			}
			
			if (resultCode == RESULT_FIRST_USER && data != null) {
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(0, data.getIntExtra(EXTRA_START_NEW_APP, -1), 0));
			}	
			// While preloaded swings show, the drawer buttons do nothing and the bottom panel
			// offers help only.
			if (mDrawer != null) {
				mDrawer.setNoActionOnButton(isPreloadedSwingMode());
			}
			if(bottomPanel != null) {
				bottomPanel.ShowHelpOnly(isPreloadedSwingMode());
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Replays a click on the view whose id is in arg1; 0 means there is nothing to replay.
	 */
	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.arg1 != 0) {
				onClick(findViewById(msg.arg1));
			}
		}
	};
	
	/**
	 * Returning false for both leaves the page bar gestures to their default handling.
	 */
	private PageBar.onPageBarMotionListener mOnPageBarMotion = new PageBar.onPageBarMotionListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
	};

	/**
	 * Jumps the gallery to the chosen swing and hides the bar.
	 */
	private PageBar.onPageBarButtonClickedListener mOnPageBarButtonClickedListener = new PageBar.onPageBarButtonClickedListener() {

		@Override
		public void onPageBarIndexChanged(int pageIndex) {
			mViewFlow.setSelection(pageIndex);
			mPageBar.hide(true);
		}
	};
	
	private PlaybackPanel.onPlaybackPanelSpeedChangeListener mOnPlaybackPanelSpeedChangeListener = new PlaybackPanel.onPlaybackPanelSpeedChangeListener() {
		
		@Override
		public void onSpeedChange(int speedMode) {
			// Any speed other than stop puts the gallery entries in animation mode.
			mGalleryAdapter.setIsInAnimation(speedMode != PlaybackPanel.SPEED_STOP);
		}
	};

	/**
	 * Listener to dynamically update the position of PageBar location based on gallery scroll 
	 */
	private ViewFlow.onViewFlowMotionListener mViewFlowOnMotionListener = new ViewFlow.onViewFlowMotionListener() {

		// Moves the page bar by the share of screen width scrolled in this step. With width 1080
		// and distanceX 54, unitDistance is 0.95 and rate 0.05, scrolling left because distanceX
		// is positive.
		@Override
		public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean isScrollToLeft = distanceX >= 0;
			float scrolledDistance = Math.abs(distanceX);
			float unitDistance = (mScreenWidth - scrolledDistance) / mScreenWidth;

			float rate = 1 - unitDistance;
			
			mPageBar.scrollTo(isScrollToLeft, rate);
		}

		@Override
		public void onTouchUp() {
			// Marks the drag as over, so the next onScrollComplete can refresh the locus.
			mIsGalleryTouchUp = true;
			mPageBar.hide(true);
		}

		@Override
		public void onTouchDown() {
			// A touch on the gallery stops and resets playback, redraws the selected entry and
			// shows the page bar.
			mPlaybackPanel.setPlaySpeed(PlaybackPanel.SPEED_STOP);
			mGalleryAdapter.updateEntry(mViewFlow.getSelectedView());
			mPlaybackPanel.reset();
			mIsGalleryTouchUp = false;
			
			mPageBar.show();
		}

		@Override
		public void onScrollComplete() {
			// The page bar follows the final position even during a drag; the locus waits for
			// touch-up.
			mPageBar.setCurrentSwingNum(mViewFlow.getSelectedItemPosition());
			
			if (mIsGalleryTouchUp) {
				refreshLocus();
			}
		}

		@Override
		public void onTouchMove() {
			// The locus is hidden while dragging; refreshLocus shows it again.
			mLocus.setVisibility(View.INVISIBLE);
		}

		/*	Interface is implemented but not currently being used */
		@Override
		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		}
	};
	
	private View.OnTouchListener mGalleryOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * Uses the same lookup as updateViews plus a closed-cursor check. The locus is visible only
	 * when a view is selected, and the playback panel is rebound to this swing and the best data.
	 */
	private void refreshLocus() {
		View v = mViewFlow.getSelectedView();

		int pos = mViewFlow.getSelectedItemPosition();
		SwingData swingData = null;
		if (mGalleryAdapter != null) {
			swingData = mGalleryAdapter.getCurrentSwingData(pos, v);
		}
		
		if (swingData == null) {
			long id = -1;
			if (mCursor != null) {
				if (mCursor.moveToPosition(pos)
						&& !mCursor.isClosed()) {
					id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				}
			}
			if (id >= 0) {
				swingData = mHelper.getSwingDataById(SystemSettings.getClubHead(), id, isPreloadedSwingMode());
			}
		}
		
		// Called even with null swingData, so the adapter decides how an empty locus looks.
		mGalleryAdapter.setEntryLocus(swingData, mLocus);

		if (v != null) {
			mLocus.setVisibility(View.VISIBLE);
		} else {
			mLocus.setVisibility(View.INVISIBLE);
		}
		
		mPlaybackPanel.setupView(v, mLocus);
		mPlaybackPanel.updateBestData(this, isBestSwingMode() || isPreloadedSwingMode(), swingData);
		mPlaybackPanel.setSwingData(swingData);
	}
	
	private void updateBestLabel() {
		updateBestLabel(false);
	}
	
	/**
	 * The best label shows the PGA profile name when the reference swing is a profile (flag 1) in
	 * the normal list; otherwise it shows the generic best label.
	 */
	private void updateBestLabel(boolean updateLabel) {
		SwingData swingdata = SystemSettings.getBestSwing();
		// The best label layout follows the show-best setting and is hidden for preloaded swings.
		mLabelLayoutBest.setVisibility(SystemSettings.getShowBestLocus() && !isPreloadedSwingMode() ? View.VISIBLE : View.GONE);
		if (swingdata != null && swingdata.getIsPGAProfile() == 1 && !isBestSwingMode() && !isPreloadedSwingMode()) {
			String pgaProfileName;
			if (updateLabel) {
				pgaProfileName = swingdata.getPGAProfileName(this);
			} else {
				pgaProfileName = swingdata.getPGAProfileName();
			}
			mTextLabelBest.setText(pgaProfileName);
		} else {
			mTextLabelBest.setText(R.string.main_label_best);
		}
		
	}
	
	/**
	* @param resId
	*            help id
	*/
	private void setHintsHelp(int resId, boolean show) {
		// Changes a hint only between GONE and VISIBLE; an INVISIBLE view, a missing view or a
		// non-positive id is left unchanged.
		if (resId > 0) {
			View view = findViewById(resId);
			if (view != null) {
				if (view.getVisibility() == View.GONE && show) {
					view.setVisibility(View.VISIBLE);
				} else if (view.getVisibility() == View.VISIBLE && !show) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/*
	 * ***********************************INNER
	 * CLASS***********************************
	 */
	private class insertPGAProfile extends AsyncTask<Void, Void, Void> {
		/**
		 * The progress dialog is created only if the delayed post runs, so it may stay null.
		 */
		private ProgressDialog mDialog = null;
		private Handler handler = new Handler();
		public static final int TASK_PROFILE = 0;
		public static final int TASK_HISTORY = 1;
		
		private int mType;

		/**
		 * TASK_PROFILE opens the profile screen for the current best swing; TASK_HISTORY opens
		 * history in profile mode.
		 */
		public insertPGAProfile(int type) {
			mType = type;
		}
		
		Runnable delayDialog = new Runnable() {
			
			@Override
			public void run() {
				// Runs on the main thread through the task's Handler, 200 ms after onPreExecute,
				// unless onPostExecute has removed it first.
				mDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.pgrprofile_loading), true);
			}
		};

		@Override
		protected Void doInBackground(Void... params) {
			
			// The only background step; both follow-up screens are opened from onPostExecute.
			PGAProfileUtil.doInsertPGAProfile(getApplicationContext());
						
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A quick run removes the pending post, so no dialog ever appears; a slow one
			// dismisses the dialog that is showing.
			handler.removeCallbacks(delayDialog);

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (mType == TASK_PROFILE) {
				Intent intent = new Intent(getApplicationContext(), PGAProfileActivity.class);
				SwingData swingData = SystemSettings.getBestSwing();
				if (swingData != null) {
					intent.putExtra("extra_pga_profile_name", swingData.getPGAProfileName());
					intent.putExtra("extra_swing_id", swingData.getId());
					// extra_type is 0 when the best swing is already a profile and 1 otherwise;
					// with no best swing, none of these extras is set.
					int type = swingData.getIsPGAProfile() == 1 ? 0 : 1;
					intent.putExtra("extra_type", type);
				}
				// Both task types return under REQUEST_CODE_PGA_PROFILE.
				startActivityForResult(intent, REQUEST_CODE_PGA_PROFILE);
			} else if (mType == TASK_HISTORY) {
				Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
				intent.putExtra("extra_is_show_pga_profile", true);
				startActivityForResult(intent, REQUEST_CODE_PGA_PROFILE);
				overridePendingTransition(0, 0);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.postDelayed(delayDialog, 200);
		}
	}
	
	/**
	 * Debug import: the static flag on SwingDataParseByNative stays raised from onPreExecute until
	 * onPostExecute, while DummyDataGenerator.insertDummyIfEmpty runs in the background.
	 */
	private class insertSwingDataFromSdCardTask extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SwingDataParseByNative.sIsInsertDataFromSdcard = true;
			dialog = ProgressDialog.show(MainActivity.this, "", "Reading raw data from sdcard...", true);

		}

		@Override
		protected Void doInBackground(String... params) {
			// The screen is not reloaded afterwards; the toast directs the user to History.
			DummyDataGenerator.insertDummyIfEmpty(MainActivity.this.getApplicationContext());
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Toast.makeText(MainActivity.this, "Read swing complete\nPlease browse your swings in History", Toast.LENGTH_LONG).show();
			SwingDataParseByNative.sIsInsertDataFromSdcard = false;
		}

	}
	
	// Insert swing data from temp db to GSA db folder
	private class insertSwingDataFromTempDbTask extends AsyncTask<String, Void, Void> {
		/**
		 * Club passed to execute, kept for onPostExecute to compare with the displayed club.
		 */
		String insertClubhead = null;

		@Override
		protected Void doInBackground(String... params) {
			insertClubhead = params[0];
			// The temp-database import runs off the main thread with the application context.
			SwingDataInsert.insertSwingDataFromTempDB(MainActivity.this.getApplicationContext(), insertClubhead);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen is reloaded at the current position only when the import was for the
			// displayed club and the latest day is showing. Otherwise the club setting is set back
			// to mCurrentDisplayClubHead.
			super.onPostExecute(result);

			// Check if is the same clubhead of current display
			if (insertClubhead.equals(mCurrentDisplayClubHead) && mIsShowingLastDay) {
				// Update data and consistency
				setData(mCurrentItemPosition, false);
			} else {
				// Restore the clubhead of current display
				SystemSettings.setClubHead(getApplicationContext(), mCurrentDisplayClubHead);
			}
		}
	}
}
