/*
 * Shows stored swing records as a drill-down list of club heads, months, days, swings, best swings
 * and PGA profile entries, and hands the chosen item back to the calling activity as a result.
 * setDataLevel is the one place that rebuilds the list for a level. It queries DatabaseHelper with
 * the key kept in mSelection for that level, installs a new adapter and keeps the new cursor open
 * in mCursor. Row taps arrive in onButtonClick, which stores the tapped row's key for the next
 * level and calls setDataLevel; back() walks the levels upward and finishes with a result at the
 * top. An edit mode with a confirm panel deletes one or many records, a help overlay explains the
 * current level, and a Bluetooth message receiver is registered only between onResume and onPause.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pd.golfapp.adapter.AdapterOnButtonClickListener;
import com.pd.golfapp.adapter.ClubHeadListAdapter;
import com.pd.golfapp.adapter.HistoryListAdapter;
import com.pd.golfapp.adapter.PGAProfileDetailAdapter;
import com.pd.golfapp.adapter.PGAProfileListAdapter;
import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.DateFormatConverter;
import com.pd.golfapp.tool.Snapshot;
import com.pd.golfapp.view.BottomPanel;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.golfapp.view.TopPanel;
import com.pd.gsapro.R;

/**
 * Acts as the click listener for the top and bottom panel buttons, and as the adapter callback
 * that reports row taps and long presses by row index.
 */
public class HistoryActivity extends Activity implements OnClickListener,
		AdapterOnButtonClickListener.OnButtonClickListener, AdapterOnButtonClickListener.OnButtonLongClickListener {

    /**
     * onCreate reads these start flags in order: club head, best swing, PGA profile list, then PGA
     * profile detail. The first flag that is true picks the starting level; with none set, the
     * month list is shown.
     */
    public static final String EXTRA_START_FROM_CLUBHEAD = "extra_start_from_clubhead";
    public static final String EXTRA_START_FROM_BEST_SWING = "extra_start_from_best_swing";
    public static final String EXTRA_IS_SHOW_PGA_PROFILE = "extra_is_show_pga_profile";
    public static final String EXTRA_IS_SHOW_PGA_PROFILE_DETAIL = "extra_is_show_pga_profile_detail";
    /**
     * EXTRA_IS_SHOW_BEST_SWING, the force-update flag and both PGA "set" flags are only written
     * into result intents here, never read from this activity's own intent.
     */
    public static final String EXTRA_IS_SHOW_BEST_SWING = "extra_is_show_best_swing";
    public static final String EXTRA_IS_FORCE_UPDATE = "extra_is_force_update";
    public static final String EXTRA_IS_SET_PGA_PROFILE = "extra_is_set_pga_profile";
    public static final String EXTRA_IS_SET_ALL_PGA_PROFILE = "extra_is_set_all_pga_profile";
    
    /**
     * Read in onCreate to choose the profile shown at the detail level, and sent back in every PGA
     * result intent.
     */
    public static final String EXTRA_PGA_NAME_ID = "extra_pga_name_id";
    
    public static final int PGA_TYPE_VIEW_SWING = 0;
    public static final int PGA_TYPE_SET_SWING = 1;

    /**
     * Positions of the four fixed rows the detail level adds to its adapter. The add order in
     * setDataLevel must match these values, because the adapter's button listener switches on
     * them.
     */
    public static final int PGA_INFO_LIST_POSITION = 0;
    public static final int PGA_VIEW_LIST_POSITION = 1;
    public static final int PGA_USE_LIST_POSITION = 2;
    public static final int PGA_USE_ALL_LIST_POSITION = 3;

    /**
     * Number of 100 ms polls the row-count runnable in initView makes while the list still has no
     * height, so it waits about one second at most.
     */
    public static final int GET_LIST_VIEW_TIMEOUT = 10;

    /**
     * Fixed leading rows of the month list. Month rows from index 2 onward map to cursor rows at
     * index minus 2.
     */
    private static final int BEST_SWING_LIST_POSITION = 0;
    private static final int LAST_SWING_DAY_LIST_POSITION = 1;
    /**
     * Milliseconds between a configuration change and recounting how many rows fit in the list.
     */
    private static final int UPDATE_ROW_NUM_DELAY = 60;
    
    private static final String TAG = "HistoryActivity";
    /**
     * Request code handed to the Bluetooth message receiver; onActivityResult treats results
     * carrying it as message-dialog results.
     */
    private static final int REQUEST_CODE_MSG_DIALOG = 0;

    // Display levels
    private static final int LEVEL_CLUBHEAD = 0;
    /**
     * Levels double as indices into mSelection, so that array's size of 8 must cover
     * LEVEL_PGAPROFILEINFO (7). back() also steps to mLevel - 1 for the day, swing and detail
     * levels, which relies on these values being consecutive: 2 goes to 1, 3 to 2, 6 to 5.
     */
    private static final int LEVEL_MONTH = 1;
    private static final int LEVEL_DAY = 2;
    private static final int LEVEL_SWING = 3;
    private static final int LEVEL_BEST = 4;
    private static final int LEVEL_PGAPROFILE = 5;
    private static final int LEVEL_PGAPROFILEDETAIL = 6;
    private static final int LEVEL_PGAPROFILEINFO = 7;
    
    
    /**
     * Actions are added in setupBtMsgReceiver. The receiver is registered with this filter in
     * onResume and unregistered in onPause.
     */
    private IntentFilter mBtMsgFilter = new IntentFilter();
    private BluetoothMsgReceiver mBtMsgReceiver;
	private ListView mListView;
	private LinearLayout mTitleLayout;
	private TextView mTextNoData;
	private TextView mListTitle;
	private View mMainLayout;
	private TopPanel mTopPanel;
	private ConfirmDialog mHelpDialog;
	/**
	 * Cursor behind the current history or PGA profile list. setDataLevel closes the previous
	 * cursor when it stores a new one, and onDestroy closes the last one. The detail and info
	 * levels leave it holding the cursor of the list shown before them.
	 */
	private Cursor mCursor;
	private View mHelpMenu;

	private Handler mHandler;
	
	/**
	 * Set when the best list was opened from the month list's first row. back() and the best
	 * button then return to the month list instead of finishing.
	 */
	private boolean isViewBestSwingFromMonthLevel = false;          // Whether best swing list displayed from month list
	/**
	 * Set when the latest day's swings were opened from the month list's second row. back() then
	 * skips the day level and returns straight to the month list.
	 */
	private boolean isViewSwingFromMonthLevel = false;              // Whether view swing from view latest swing
    /**
     * Set after any delete attempt. It is passed to the caller as EXTRA_IS_FORCE_UPDATE when a
     * bottom panel button ends the activity.
     */
    private boolean isForceUpdate = false;

    //Delete swing
    private View mConfirmDelete;
    /**
     * Swing id picked by a long press. The confirm panel's OK button uses it outside edit mode; -1
     * means no swing is picked.
     */
    private int mSelectedDeleteSwingId = -1;
    private Button btn_ok;
    private Button btn_cancel;
    // PGA info member
	private View pgaInfo;
	/**
	 * pgaInfo and historyList swap visibility when the detail level opens the info page and again
	 * when back() leaves it.
	 */
	private View historyList;

	// LEVEL_MONTH = 1; LEVEL_DAY = 2; LEVEL_SWING = 3; LEVEL_BEST = 4;
	private String[] mSelection = new String[8];

	/**
	 * Filled from the PGA detail query. When that query finds no row, these keep the values of an
	 * earlier detail query, or their initial empty ones.
	 */
	private String mPgaName = "";
	private String mPgaDesc = "";
	private int mPgaNameId = -1;
	private int mPgaSwingId = -1;
	private String mPgaGender = "";
	/**
	 * Raw picture data of the profile, decoded into a Bitmap only when the info row is tapped.
	 */
	private byte[] mPgaPicture;
	
	// for row number per page
	private int mMaxRowNumber = 0;
	/**
	 * Edit mode ignores row taps, long presses and the club head button. It also makes the confirm
	 * panel delete every row checked in the adapter.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Mirrors the adapter's select-all state. It is toggled by the select icon and updated by the
	 * adapter's listener when the checks change.
	 */
	private boolean mIsSelectAll = false;
	private Button btn_edit;
	private ImageView btn_select;
	private ImageView btn_delete;
	
	private PGAProfileDetailAdapter mPGAProfileDetailArrayAdapter;
    
	/**
	 * The in-app navigation flag is set first so that the onResume following creation skips the
	 * Bluetooth check. initView must run before setDataLevel, which uses the views it finds.
	 * mClubHead is read from settings before the first query. mResumeLevel starts at
	 * LEVEL_CLUBHEAD (0); onButtonClick and back() read that value as "opened straight into the
	 * club head list".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BtMessageDialogActivity.setIsInAppNavigation(true);
		setContentView(R.layout.history);

		mHandler = new Handler();
		mConfirmDelete = findViewById(R.id.delete_dialog);
		pgaInfo = findViewById(R.id.pgaInfo);
		historyList = findViewById(R.id.historylist);
	    //User confirms deletion
		btn_ok = findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
            @Override
			public void onClick(View v) {
				// In edit mode, the rows checked in the adapter are deleted; outside edit mode,
				// only the long-pressed swing is deleted.
				if (mIsEditMode) {
					ListAdapter adapter = mListView.getAdapter();
					if (adapter instanceof HistoryListAdapter) {
						// At the day level each checked row is a date. Every swing id of that date
						// for the current club head is fetched and deleted, so a day with 4 swings
						// gives 4 calls to confirmDelete.
						if (mLevel == LEVEL_DAY) {
							String[] deleteDays = ((HistoryListAdapter)adapter).getDeleteDayList();
							for (int i = 0; i < deleteDays.length; i++) {
							    DatabaseHelper.init(HistoryActivity.this);
                                DatabaseHelper db = DatabaseHelper.getInstance();
                                db.openDatabase();
                                int[] swingId = db.getSwingIdByDate(mClubHead, deleteDays[i]);
                                // The database is closed before deleting because confirmDelete
                                // opens and closes it again for each id.
                                db.closeDatabase();
                                for (int j = 0; j < swingId.length; j++) {
                                    confirmDelete(swingId[j]);
                                }
							}
						} else {
							// At the best level the checked ids are only removed from the best
							// list; at other levels the swing records themselves are deleted.
							int[] deleteIds = ((HistoryListAdapter)adapter).getDeleteList();
							for (int i = 0; i < deleteIds.length; i++) {
							    if (mLevel == LEVEL_BEST) {
							        confirmDeleteBestSwing(deleteIds[i]);
							    } else {
							        confirmDelete(deleteIds[i]);
							    }
							}
						}
					}
					// Each successful delete calls setDataLevel, which installs a new adapter, so
					// the adapter is fetched again here. The loops above run over id arrays taken
					// before any reload. The new adapter is kept in edit mode and its delete list
					// is emptied.
					ListAdapter adapter2 = mListView.getAdapter();
					if (adapter2 instanceof HistoryListAdapter) {
						((HistoryListAdapter)adapter2).setEditButton(true);
						((HistoryListAdapter)adapter2).clearDeleteList();
					}
					
				} else {
					// The month and swing levels share the single-record delete. The best level
					// only removes the entry from the best list.
					switch (mLevel) {
					case LEVEL_MONTH:
						confirmDelete(mSelectedDeleteSwingId);
						break;
					case LEVEL_SWING:
						confirmDelete(mSelectedDeleteSwingId);
						break;
					case LEVEL_BEST:
						confirmDeleteBestSwing(mSelectedDeleteSwingId);
						break;
					}
				}
				
				// The panel is hidden after either path, even when a delete reported failure.
				mConfirmDelete.setVisibility(View.GONE);
			}
		});
	    //User click cancel button
		btn_cancel = findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling forgets the long-pressed id. back() then hides the panel, or hides
				// the help overlay first if that is showing.
				mSelectedDeleteSwingId = -1;
				back();
			}
		});
    
		mIsEditMode = false;
		initView();
		// Club head used by every query until the user picks another one in the club head list.
		mClubHead = SystemSettings.getClubHead();
        mResumeLevel = 0;

		mPgaNameId = getIntent().getIntExtra(EXTRA_PGA_NAME_ID, -1);
        BottomPanel bottomPanel = findViewById(R.id.bottom_panel);
		if (getIntent().getBooleanExtra(EXTRA_START_FROM_CLUBHEAD, false)) {
			setDataLevel(LEVEL_CLUBHEAD);
		} else if (getIntent().getBooleanExtra(EXTRA_START_FROM_BEST_SWING, false)) {
			setDataLevel(LEVEL_BEST);
		} else if (getIntent().getBooleanExtra(EXTRA_IS_SHOW_PGA_PROFILE, false)) {
			setDataLevel(LEVEL_PGAPROFILE);
			
			// At both PGA starting levels the bottom panel is put into help-only mode.
			// updateHelpLayout reads that mode back when it builds the club head help.
			if (bottomPanel != null) {
				bottomPanel.ShowHelpOnly(true);
			}
		} else if (getIntent().getBooleanExtra(EXTRA_IS_SHOW_PGA_PROFILE_DETAIL, false)) {
			setDataLevel(LEVEL_PGAPROFILEDETAIL);
			
			if (bottomPanel != null) {
				bottomPanel.ShowHelpOnly(true);
			}
		} else {
			setDataLevel(LEVEL_MONTH);
		}

        // The receiver and its filter are only prepared here; registration happens in onResume.
        setupBtMsgReceiver();
	}

	// Clean resource if necessary
	@Override
	protected void onDestroy() {
		// Any exception from unregistering the battery receiver is swallowed so the remaining
		// cleanup still runs.
		try {
			mTopPanel.unregisterBatteryReceiver(this);
		} catch (Exception e) {

		}
		if (mCursor != null) {
		    mCursor.close();
		}

        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }
        if (mHelpMenu.getVisibility() == View.VISIBLE) {
            mHelpMenu.setVisibility(View.GONE);
        }
        
		// The info page keeps its last decoded picture in the view's tag. The info click recycles
		// the previous picture only when it decodes a new one, so the last one is recycled here.
		ImageView pg = findViewById(R.id.pgaPicture);
		if (pg != null) {
			Bitmap picture = (Bitmap) pg.getTag();
			if (picture != null) {
				picture.recycle();
			}
		}
        super.onDestroy();
    }

	/**
	 * Registers both receivers, then runs the Bluetooth check and the swing count request only
	 * when the in-app navigation flag is clear. onCreate and setResultAndFinish set that flag, and
	 * this method clears it at the end.
	 */
	@Override
	protected void onResume() {
        mTopPanel.registerBatteryReceiver(this);
	    registerReceiver(mBtMsgReceiver, mBtMsgFilter);
        if (!BtMessageDialogActivity.isInAppNavigation()) {
            // With Bluetooth off and not yet marked as checked, the user is asked to enable it and
            // the battery icon shows "not connected". A resume that finds the check already marked
            // clears the mark, so the prompt can come again on the following resume.
            if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
                BluetoothChecker.setBluetoothChecked(true);
                BluetoothChecker.requestEnableBt(HistoryActivity.this);
                mTopPanel.setBatteryLevel(TopPanel.BATTERY_LEVEL_NOT_CONNECTED);
            } else {
                BluetoothChecker.setBluetoothChecked(false);
            }

            // Broadcasts a request for the count of temporary swing data; the reply comes back as
            // a broadcast.
            requestTempSwingDataCountIntent();
        }
        // Cleared so that a later resume that nothing flags runs the check above.
        BtMessageDialogActivity.setIsInAppNavigation(false);
		super.onResume();
	}

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume, so broadcasts reach mBtMsgReceiver only while
        // this activity is resumed.
        unregisterReceiver(mBtMsgReceiver);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The row count is read UPDATE_ROW_NUM_DELAY ms later instead of inside this callback.
        mHandler.postDelayed(updateAdapterRowRunnable, UPDATE_ROW_NUM_DELAY);
    }

    private void setupBtMsgReceiver() {
        mBtMsgReceiver = new BluetoothMsgReceiver(REQUEST_CODE_MSG_DIALOG);
        // Only these four broadcast actions reach mBtMsgReceiver.
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
    }

    private void requestTempSwingDataCountIntent() {
        //tell BTService to get latest temp swing data count and notify me
        Intent intentTmp = new Intent();
        intentTmp.setAction("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
        sendBroadcast(intentTmp);
    }

    /**
     * Recomputes rows per page for history lists only. For example, a 900 px list with 90 px
     * entries gives 10 rows; an unmeasured list gives 0. Unlike setDataLevel, it does not drop a
     * row for non-month levels.
     */
    private Runnable updateAdapterRowRunnable = new Runnable() {
        @Override
        public void run() {
            ListAdapter adapter = mListView.getAdapter();

            if (adapter instanceof HistoryListAdapter) {
                int entryHeight = getResources()
                    .getDimensionPixelSize(R.dimen.history_entry_height);

                if (mListView.getHeight() == 0) {
                    mMaxRowNumber = 0;
                } else {
                    mMaxRowNumber = mListView.getHeight() / entryHeight;
                }

                HistoryListAdapter historyAdapter = (HistoryListAdapter) adapter;
                historyAdapter.setDisplayRow(mMaxRowNumber);

                // notifyDataSetChanged redraws the list with the new row count.
                historyAdapter.notifyDataSetChanged();
            }
        }
    };
	/**
	 * Finds the shared views and wires the edit, select-all and delete icons. It runs once from
	 * onCreate before any level is set, so initPanelBgView here sees mLevel at its default of 0
	 * and picks the default colour.
	 */
	private void initView() {
		mHelpMenu = findViewById(R.id.help_menu);
		mMainLayout = findViewById(R.id.root_view);

		mTopPanel = findViewById(R.id.top_panel);
		initPanelBgView();
		mListTitle = findViewById(R.id.list_title);
		mTextNoData = findViewById(R.id.history_no_data);
		mListView = findViewById(R.id.list);
		//Edit button to switch to edit mode, which user can delete one or more records
		btn_edit = findViewById(R.id.btn_edit);
		mTitleLayout = findViewById(R.id.title_layout);
        btn_select = findViewById(R.id.list_select_icon);
        btn_delete = findViewById(R.id.list_delete_icon);
        
        // Toggles edit mode. The select and delete icons appear only while the title bar is
        // visible, which setDataLevel allows only at levels that have a list title and data.
        btn_edit.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
            	mIsEditMode = !mIsEditMode;
            	if (mIsEditMode) {
					btn_edit.setText(R.string.history_edit_button_done);
            	} else {
            		btn_edit.setText(R.string.history_edit_button);
            	}
            	ListAdapter adapter = mListView.getAdapter();
            	if (adapter instanceof HistoryListAdapter) {
					((HistoryListAdapter)mListView.getAdapter()).setEditButton(mIsEditMode);
            	}
            	if (mIsEditMode && (mTitleLayout.getVisibility() == View.VISIBLE)) {
            		btn_select.setVisibility(View.VISIBLE);
					btn_delete.setVisibility(View.VISIBLE);
            	} else if (!mIsEditMode){
            		btn_select.setVisibility(View.INVISIBLE);
					btn_delete.setVisibility(View.INVISIBLE);
					// Leaving edit mode also resets the select-all flag, so the next edit session
					// starts with nothing selected.
					mIsSelectAll = false;
            	}
            }
        });
        
        // Toggles select-all in the adapter; the icon then offers the opposite action.
        btn_select.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
            	mIsSelectAll = !mIsSelectAll;
            	setSelectAllImage(mIsSelectAll);
            	ListAdapter adapter = mListView.getAdapter();
            	if (adapter instanceof HistoryListAdapter) {
					((HistoryListAdapter)adapter).setSelectAll(mIsSelectAll);
            	}
            }
        });
        // The delete icon only opens the confirm panel; the panel's OK button does the deleting.
        btn_delete.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
            	mConfirmDelete.setVisibility(View.VISIBLE);
            }
        });

		// Every level key starts empty. Levels that never store a key (month, best, PGA list) pass
		// this empty string to queryHistory.
		for (int i = 0; i < mSelection.length; i++) {
			mSelection[i] = "";
		}
		// Wait for the list view to be laid out, then compute rows per page
		mListView.post(new Runnable() {
			// Runs on the UI thread after the queued layout work. It sleeps 100 ms per pass while
			// the list height is still 0, for at most GET_LIST_VIEW_TIMEOUT passes.
			@Override
			public void run() {
				int i = 0;
				do {
					try {
						Thread.sleep(100);
						i++;
					} catch (InterruptedException e) {
	
					}
				} while ((mListView.getHeight() == 0) && (i < GET_LIST_VIEW_TIMEOUT));
	
				// Rows per page is the list height divided by the entry height, for example 450 /
				// 75 = 6. The count goes to whichever of the three adapter types is installed; the
				// club head adapter gets none.
				int entryHeight = getResources()
						.getDimensionPixelSize(R.dimen.history_entry_height);

				if (mListView.getHeight() == 0) {
					mMaxRowNumber = 0;
				} else {
					mMaxRowNumber = mListView.getHeight() / entryHeight;
				}
	
				final ListAdapter adapter = mListView.getAdapter();
				if (adapter instanceof PGAProfileListAdapter) {
					((PGAProfileListAdapter)adapter).setDisplayRow(mMaxRowNumber);
				} else if (adapter instanceof HistoryListAdapter) { 
                    ((HistoryListAdapter)adapter).setDisplayRow(mMaxRowNumber);
                } else if(adapter instanceof PGAProfileDetailAdapter){
                	((PGAProfileDetailAdapter)adapter).setDisplayRow(mMaxRowNumber);
                }
			}
		});

	}
	
	/**
	 * When everything is selected, the icon shows unselect-all; otherwise it shows select-all.
	 */
	private void setSelectAllImage(boolean isSelect) {
		if (isSelect) {
			btn_select.setImageResource(R.drawable.history_unselect_all);
		} else {
			btn_select.setImageResource(R.drawable.history_select_all);
		}
	}

	/**
	 * The three PGA levels use PRELOAD_COLOR and the date-size title font; every other level uses
	 * the default colour and title size.
	 */
	private void initPanelBgView() {
		mTopPanel.initView(
				(mLevel == LEVEL_PGAPROFILE || mLevel == LEVEL_PGAPROFILEDETAIL || mLevel == LEVEL_PGAPROFILEINFO
				) ? TopPanel.PRELOAD_COLOR
						: TopPanel.DEFAULT_COLOR, this);
		mTopPanel.setTitleFont(mLevel == LEVEL_PGAPROFILEDETAIL || mLevel == LEVEL_PGAPROFILEINFO || mLevel == LEVEL_PGAPROFILE ? R.dimen.top_panel_text_date : R.dimen.top_panel_title_text_size);
	}

	/**
	 * Switches the screen to a level. mLevel is stored first, because initPanelBgView and the
	 * query both read it. The club head list needs no query. The detail level reads one profile
	 * row into fields and builds a fixed four-row adapter. Every other level runs queryHistory
	 * with mSelection[level], installs a cursor adapter and keeps that cursor in mCursor. Titles,
	 * the list title, the margins and the edit button are then set to match the level.
	 */
	private void setDataLevel(int level) {
		mLevel = level;
		initPanelBgView();
		// The edit button is shown here and hidden again at the end for the month and PGA levels.
		btn_edit.setVisibility(View.VISIBLE);
		boolean hasData = false;
		if (mLevel == LEVEL_CLUBHEAD) {
			mTextNoData.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// The club head adapter builds its rows itself with no query, so mCursor keeps the
			// previous level's cursor.
			ListAdapter clubheads = new ClubHeadListAdapter(this);
			((ClubHeadListAdapter) clubheads).setOnButtonClickListener(this);
			mListView.setAdapter(clubheads);
			mTopPanel.setBtnClubHeadVisible(false);
		} else if(mLevel == LEVEL_PGAPROFILEDETAIL){
			mTopPanel.setBtnClubHeadVisible(true);
			
			DatabaseHelper.init(this);
            DatabaseHelper db = DatabaseHelper.getInstance();
            db.openDatabase();
            // The detail query is filtered by the profile's name id as a string. Columns used are
            // 0 swing id, 1 name, 2 description, 4 picture and 5 gender.
            Cursor cur = db.queryHistory(HistoryActivity.this,
                    mClubHead,
                    mLevel,
                    String.valueOf(mPgaNameId));
            if(cur != null && cur.moveToFirst()){
            	mPgaSwingId = cur.getInt(0);
            	mPgaName = cur.getString(1);
            	mPgaDesc = cur.getString(2);
            	mPgaPicture = cur.getBlob(4);
	        	mPgaGender = cur.getString(5);
            }
            if (cur != null) {
            	cur.close();
            }
            db.closeDatabase();
            
	        mPGAProfileDetailArrayAdapter = new PGAProfileDetailAdapter(this, R.layout.pgaprofile_list_entry, R.id.list_entry_text);
	        // A gender of "F", in either case, selects the female wording for the info row.
	        if(mPgaGender.equalsIgnoreCase("F")){
	        	mPGAProfileDetailArrayAdapter.add(getResources().getString(R.string.pgrprofile_pga_info_female));	    		
	        }else{
	        	mPGAProfileDetailArrayAdapter.add(getResources().getString(R.string.pgrprofile_pga_info));
	        }
    		mPGAProfileDetailArrayAdapter.add(getResources().getString(R.string.pgrprofile_view_swing));
    		mPGAProfileDetailArrayAdapter.add(getResources().getString(R.string.pgrprofile_use_as_ref));
    		mPGAProfileDetailArrayAdapter.add(getResources().getString(R.string.pgrprofile_use_all_as_ref));
	        mListView.setAdapter(mPGAProfileDetailArrayAdapter);
	        
	        mPGAProfileDetailArrayAdapter.setOnButtonClickListener(new PGAProfileDetailAdapter.OnButtonClickListener() {
                @Override
				public void onButtonClick(int buttonNum) {
                	switch (buttonNum) {
						case PGA_INFO_LIST_POSITION:
							// The info page sets mLevel directly instead of calling setDataLevel.
							// The detail adapter and mCursor therefore stay in place, and back()
							// only has to swap the two views back.
							pgaInfo.setVisibility(View.VISIBLE);
							historyList.setVisibility(View.GONE);
							
							mLevel = LEVEL_PGAPROFILEINFO;
							
							ScrollView view = findViewById(R.id.pgaInfoScrollView);
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							// The scroll view's minimum height is twice the screen height; a 1920
							// px screen gives 3840 px.
							int dialogHeight = metrics.heightPixels * 2;
							view.setMinimumHeight(dialogHeight);
							TextView pgaName = findViewById(R.id.pgaTitle);
							pgaName.setText(mPgaName);
							TextView pgaDesc = findViewById(R.id.pgaDesc);
							pgaDesc.setText(mPgaDesc);
							ImageView pgaPicture = findViewById(R.id.pgaPicture);
							// The picture decoded on an earlier visit is recycled before a new one
							// replaces it in the view and its tag.
							Bitmap picture = (Bitmap) pgaPicture.getTag();
							if (picture != null) {
								picture.recycle();
							}
							picture = BitmapFactory.decodeByteArray(mPgaPicture, 0, mPgaPicture.length);
							pgaPicture.setImageBitmap(picture);
							pgaPicture.setTag(picture);
													
							mTopPanel.setBtnClubHeadVisible(false);
							break;
							
						case PGA_VIEW_LIST_POSITION:
							// Returns the profile's swing id and name id with the show-profile
							// flag; the caller opens that swing.
							Intent it = new Intent();
							it.putExtra("clubhead", mClubHead);
							it.putExtra(EXTRA_IS_SHOW_PGA_PROFILE, true);
							it.putExtra("_id", mPgaSwingId);
							it.putExtra(EXTRA_PGA_NAME_ID, mPgaNameId);
							setResultAndFinish(Activity.RESULT_OK, it);
							break;
							
						case PGA_USE_LIST_POSITION:
			    			DatabaseHelper.init(HistoryActivity.this);
			                DatabaseHelper db = DatabaseHelper.getInstance();
			                db.openDatabase();
							
			    			// Only when the current club head has at least one stored swing is the
			    			// profile swing marked as a best swing and returned. Otherwise a help
			    			// message is shown and the activity stays open.
			    			if(db.getSwingCount(mClubHead) > 0){
			    				confirmAddPGAProfile(mPgaSwingId);
		        				
		        				Intent intent = new Intent();
		        				intent.putExtra("clubhead", mClubHead);
		        				intent.putExtra(EXTRA_IS_SET_PGA_PROFILE, true);
		        				intent.putExtra("_id", mPgaSwingId);
		        				intent.putExtra(EXTRA_PGA_NAME_ID, mPgaNameId);
		        				
		        				setResultAndFinish(Activity.RESULT_OK, intent);
			    			}else{
			    				popUpHelpDialog(R.string.pgrprofile_no_data);
			    			}
			    			// closeDatabase still runs after setResultAndFinish, because finish
			    			// only schedules the end of the activity.
			    			db.closeDatabase();
			    			
							break;
						case PGA_USE_ALL_LIST_POSITION:
							DatabaseHelper.init(HistoryActivity.this);
	                        db = DatabaseHelper.getInstance();
	                        db.openDatabase();
			            	
	                        // Applies the profile to every club head, so this result carries no
	                        // club head extra.
	                        db.setAllClubPGABestSwing(HistoryActivity.this, mPgaNameId);
			            	
	            			db.closeDatabase();
			            	
	            			Intent intent = new Intent();
			            	intent.putExtra(EXTRA_IS_SET_ALL_PGA_PROFILE, true);
			            	intent.putExtra("_id", mPgaSwingId);
			                intent.putExtra(EXTRA_PGA_NAME_ID, mPgaNameId);
			                
			                setResultAndFinish(Activity.RESULT_OK, intent);
							break;
						default:
							break;
					}
                }
            });
		} else {
		    if (mLevel == LEVEL_PGAPROFILE || mLevel == LEVEL_PGAPROFILEINFO) {
			    initPanelBgView();
            }

			mTopPanel.setBtnClubHeadVisible(true);

			DatabaseHelper.init(this);
			DatabaseHelper db = DatabaseHelper.getInstance();
			db.openDatabase();
			// The query filter is the key stored for this level. Only the day and swing levels
			// ever store one; other levels pass the empty string set in initView.
			Cursor cur = db.queryHistory(HistoryActivity.this,
					mClubHead,
					mLevel,
					mSelection[mLevel]);

			

			// A null or empty cursor shows the no-data text. hasData then stays false, which hides
			// the title bar below.
			if ((cur == null) || (cur.getCount() < 1)) {
				mTextNoData.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);

			} else {
				mTextNoData.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				if (mLevel == LEVEL_PGAPROFILE) {
					// The PGA adapter's listener passes on only its click id, which onButtonClick
					// treats as the row index.
					PGAProfileListAdapter la = new PGAProfileListAdapter(this, R.layout.pgaprofile_list_entry, cur, null, -1, -1, 0);
					la.setDisplayRow(mMaxRowNumber);
					la.setOnButtonClickListener(new PGAProfileListAdapter.OnButtonClickListener() {
						@Override
						public void onButtonClick(int clickId, int positionId) {
							HistoryActivity.this.onButtonClick(clickId);
						}
					});
					mListView.setAdapter(la);
				} else {
                    HistoryListAdapter hla = new HistoryListAdapter(this,
                            mLevel == LEVEL_BEST ? R.layout.best_swing_list_entry
                                    : R.layout.history_list_entry, cur, mLevel);
                    // The adapter reports when a change of checks makes every row selected or not,
                    // keeping the flag and the icon in step.
                    hla.setOnListItemSelectedListener(new HistoryListAdapter.onListItemSelectedListener() {
                        @Override
                        public void isAllItemsSelected(boolean isSelectAll) {
                            mIsSelectAll = isSelectAll;
                            setSelectAllImage(isSelectAll);
                        }
                    });
                    hla.setOnButtonClickListener(this);
                    hla.setOnButtonLongClickListener(this);
                    mListView.setAdapter(hla);
                    // The month list gets the full row count. The other history levels, which show
                    // a list title, get one fewer: 10 becomes 9. When the list is not yet measured
                    // (0), no count is set here.
                    if (mLevel == LEVEL_MONTH) {
                        hla.setDisplayRow(mMaxRowNumber);
                    } else if (mMaxRowNumber > 0) {
                        hla.setDisplayRow(mMaxRowNumber - 1);
					}
				}
				hasData = true;
			}
			// The old cursor is closed only after the new adapter is installed.
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = cur;
			db.closeDatabase();
		}
		switch (mLevel) {
		case LEVEL_CLUBHEAD:
			mTopPanel.setTitle(R.string.title_clubhead);
			break;

		case LEVEL_PGAPROFILE:
			mTopPanel.setTitle(R.string.title_pga_profile);
			break;

		case LEVEL_BEST:
			mTopPanel.setTitle(R.string.title_best_swing);
			break;

		case LEVEL_PGAPROFILEINFO:
			// The info page has no title; the detail level shows the profile name read just above.
			mTopPanel.setTitle("");
			break;
		case LEVEL_PGAPROFILEDETAIL:
			mTopPanel.setTitle(mPgaName);
			break;
		default:
			mTopPanel.setTitle(R.string.title_history);
			break;
		}

		setListTitle();
		// Without data the title bar is hidden, even when setListTitle has just shown it.
		if (!hasData) {
			mTitleLayout.setVisibility(View.GONE);
			mListTitle.setVisibility(View.INVISIBLE);
		}
		
		if ((mLevel == LEVEL_MONTH) || (mLevel == LEVEL_PGAPROFILE) || (mLevel == LEVEL_PGAPROFILEDETAIL) || (mLevel == LEVEL_PGAPROFILEINFO)) {
			btn_edit.setVisibility(View.GONE);
		}
	}

	/**
	 * The day and swing levels show their stored key formatted as a date; the best level shows a
	 * fixed title. Levels with a title drop the list's top margin because the title takes that
	 * space. All other levels get full margins and a hidden title.
	 */
	private void setListTitle() {

		int formatId = -1;

		switch (mLevel) {
		case LEVEL_DAY:
			formatId = R.string.parse_title_format_day;
			break;

		case LEVEL_SWING:
			formatId = R.string.parse_title_format_swing;
			break;
		}

		ViewGroup.MarginLayoutParams listViewParams = (ViewGroup.MarginLayoutParams) mListView
				.getLayoutParams();
		int listMargin= (int) getResources().getDimension(
				R.dimen.history_list_margin);

		if ((formatId != -1) || (mLevel == LEVEL_BEST)) {
			listViewParams.setMargins(listMargin, 0, listMargin, listMargin);
			if (mLevel == LEVEL_BEST) {
				mListTitle.setText(R.string.title_best_swing);
			} else {
				mListTitle.setText(DateFormatConverter.parse(this, mSelection[mLevel],
						formatId));
			}
			mTitleLayout.setVisibility(View.VISIBLE);
			mListTitle.setVisibility(View.VISIBLE);
		} else {
			listViewParams.setMargins(listMargin, listMargin, listMargin,
					listMargin);

			mTitleLayout.setVisibility(View.GONE);
			mListTitle.setVisibility(View.INVISIBLE);
		}
	}

	// Update help layout views
	private void showHelpLayoutOnly(boolean hide) {
        // Help-only mode hides the help targets of the four bottom panel buttons; false shows them
        // again.
        findViewById(R.id.help_history_bottom_share).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.help_history_bottom_best).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	    findViewById(R.id.help_history_bottom_history).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.help_history_bottom_settings).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Hides every help section, then shows the ones for the current state. An open confirm panel
	 * wins over the club head level, which wins over an empty list, which wins over the per-level
	 * section. Each of the first three returns early.
	 */
	private void updateHelpLayout() {
		View helpMonth = mHelpMenu
				.findViewById(R.id.help_history_body_level_month_layout);
		View helpSwing = mHelpMenu
				.findViewById(R.id.help_history_body_level_swing_layout);

		View helpFillings = mHelpMenu
				.findViewById(R.id.help_history_body_filling_layout);
		View helpBestSwing = mHelpMenu
				.findViewById(R.id.help_history_body_level_best_layout);
		View helpClubHead = mHelpMenu
				.findViewById(R.id.help_history_body_level_clubhead_layout);

		View helpDeleteSwing = mHelpMenu
				.findViewById(R.id.help_history_delete_swing_layout);

		View helpMainText = mHelpMenu
				.findViewById(R.id.help_history_main_help_text);

		View helpTopPanelClubHead = mHelpMenu
				.findViewById(R.id.help_history_top_clubhead);
		
		View helpPGAProfileList = mHelpMenu
				.findViewById(R.id.help_history_pgaprofile_layout);
		
		View helpPGAProfileDetail = mHelpMenu
				.findViewById(R.id.help_history_pgaprofiledetail_layout);
		
		View helpPGAProfileInfo = mHelpMenu
				.findViewById(R.id.help_history_pgaprofileinfo_layout);

		helpMonth.setVisibility(View.GONE);
		helpSwing.setVisibility(View.GONE);
		helpFillings.setVisibility(View.GONE);
		helpBestSwing.setVisibility(View.GONE);
		helpClubHead.setVisibility(View.GONE);
		helpPGAProfileList.setVisibility(View.GONE);
		helpPGAProfileDetail.setVisibility(View.GONE);
		helpPGAProfileInfo.setVisibility(View.GONE);
		
		showHelpLayoutOnly(false);
				
        helpTopPanelClubHead.setVisibility(View.VISIBLE);
		helpDeleteSwing.setVisibility(View.GONE);
		helpTopPanelClubHead.setVisibility((mLevel == LEVEL_MONTH) ? View.GONE
		                : View.VISIBLE);
	    // The title and check box help appear only in edit mode, where those controls are active.
	    mHelpMenu.findViewById(R.id.help_history_body_level_toptitle_layout)
	            .setVisibility(mIsEditMode ? View.VISIBLE : View.INVISIBLE);
	    mHelpMenu.findViewById(R.id.help_history_swing_check_box)
	            .setVisibility(mIsEditMode ? View.VISIBLE : View.INVISIBLE);
					
		// While the confirm panel is open, only the delete help is shown.
		if (mConfirmDelete.getVisibility() != View.GONE) {
    		helpBestSwing.setVisibility(View.GONE);
    		helpMainText.setVisibility(View.GONE);
    		helpDeleteSwing.setVisibility(View.VISIBLE);
    		return;
    	}
    	helpDeleteSwing.setVisibility(View.GONE);
		
	    helpMainText.setVisibility(View.VISIBLE);

		if (mLevel == LEVEL_CLUBHEAD) {
			helpClubHead.setVisibility(View.VISIBLE);
			helpTopPanelClubHead.setVisibility(View.INVISIBLE);

			BottomPanel panel = findViewById(R.id.bottom_panel);
	        if (panel != null) {
	            showHelpLayoutOnly(panel.isShowHelpOnly());
	        }
	        return;
		}

		// mCursor comes from the last query. At the detail and info levels it still holds the
		// cursor of the list shown before them.
		if (mCursor != null && mCursor.getCount() == 0) {
			helpFillings.setVisibility(View.VISIBLE);
			return;
		}

		switch (mLevel) {
		case LEVEL_MONTH:
			helpMonth.setVisibility(View.VISIBLE);
			break;
		case LEVEL_DAY:
		case LEVEL_SWING:
			helpSwing.setVisibility(View.VISIBLE);
			break;
		case LEVEL_BEST:
			helpBestSwing.setVisibility(View.VISIBLE);
			break;
		case LEVEL_PGAPROFILE:
			helpTopPanelClubHead.setVisibility(View.GONE);
			helpPGAProfileList.setVisibility(View.VISIBLE);
			showHelpLayoutOnly(true);
			break;
		case LEVEL_PGAPROFILEDETAIL:
			helpTopPanelClubHead.setVisibility(View.GONE);
			helpPGAProfileDetail.setVisibility(View.VISIBLE);
			showHelpLayoutOnly(true);
			break;
		case LEVEL_PGAPROFILEINFO:
			helpTopPanelClubHead.setVisibility(View.GONE);
			helpPGAProfileInfo.setVisibility(View.VISIBLE);
			showHelpLayoutOnly(true);
			break;
		}
	}

	/**
	 * Dispatches the top and bottom panel buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_panel_btn_back:
            // In edit mode this uses performClick so the same handlers run: select-all is cleared
            // first, then edit mode is left, so the adapter and icons are reset before back().
            if (mIsEditMode) {
            	if (mIsSelectAll) {
            		btn_select.performClick();
            	}
            	btn_edit.performClick();
            }
            mIsEditMode = false;
            mIsSelectAll = false;
            back();
			break;
		case R.id.top_panel_btn_clubhead:
			if (!mIsEditMode) {
				// mResumeLevel remembers the level to restore after a club head is picked or after
				// back() from the club head list.
				if (mLevel != LEVEL_CLUBHEAD) {
					mResumeLevel = mLevel;
					setDataLevel(LEVEL_CLUBHEAD);
				}
			}
			break;
		case R.id.bottom_panel_btn_share:
			// The button is unpressed before the snapshot of the main layout is taken and shared.
			view.setPressed(false);
			Snapshot.share(this, mMainLayout, Surface.ROTATION_0); 
			break;
		case R.id.bottom_panel_btn_best:
			// From a best list opened directly, the button just cancels. Otherwise the caller is
			// told which button was pressed and whether records were deleted.
			if (mLevel == LEVEL_BEST && !isViewBestSwingFromMonthLevel) {
				setResultAndFinish(Activity.RESULT_CANCELED, null);
			} else {
				Intent intent = new Intent();
				intent.putExtra("start_new",
						R.id.bottom_panel_btn_best);
				intent.putExtra(EXTRA_IS_FORCE_UPDATE, isForceUpdate);
				setResultAndFinish(Activity.RESULT_FIRST_USER, intent);
			}
			break;
		case R.id.bottom_panel_btn_history:
			// Acts only at a club head list that was opened directly or at the PGA profile list;
			// at every other level the press is ignored.
			if (!((mLevel == LEVEL_CLUBHEAD && mResumeLevel == LEVEL_CLUBHEAD) || mLevel == LEVEL_PGAPROFILE)) {
				return;
			}

			Intent intent = new Intent();
			intent.putExtra("start_new",
					R.id.bottom_panel_btn_history);
			intent.putExtra(EXTRA_IS_FORCE_UPDATE, isForceUpdate);
			setResultAndFinish(Activity.RESULT_FIRST_USER, intent);

			break;
		case R.id.bottom_panel_btn_settings:
			Intent intent2 = new Intent();
			intent2.putExtra("start_new",
					R.id.bottom_panel_btn_settings);
			intent2.putExtra(EXTRA_IS_FORCE_UPDATE, isForceUpdate);
			setResultAndFinish(Activity.RESULT_FIRST_USER, intent2);
			break;
		case R.id.bottom_panel_btn_help:
			// The help sections are rebuilt for the current state before the overlay is shown.
			updateHelpLayout();
			mHelpMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * index is the tapped row's position. Taps are ignored while the confirm panel is visible or
	 * edit mode is on.
	 */
	@Override
	public void onButtonClick(int index) {
        if (mConfirmDelete.getVisibility() == View.VISIBLE){
        	return;
        }
        if (mIsEditMode) {
        	return;
        }
		switch (mLevel) {
		case LEVEL_CLUBHEAD:
			// The row index selects a key in the static club head key list.
			mClubHead = ClubHeadEntity.sClubHeadKeyList.get(index).get(
					"clubhead_key");
			// The native parser is flagged either way. mResumeLevel stays LEVEL_CLUBHEAD only
			// when the activity was opened straight into the club head list. In that case the
			// chosen club head is returned to the caller. Otherwise the setting is saved and the
			// level shown before the club head button was pressed is restored.
			SwingDataParseByNative.sClubHeadChanged = true;
			if (mResumeLevel == LEVEL_CLUBHEAD) {
                Intent it = new Intent();
                it.putExtra("clubhead", mClubHead);
                setResultAndFinish(Activity.RESULT_OK, it);
				return;
			}
			SystemSettings.setClubHead(this, mClubHead);
			mTopPanel.setClubHead(mClubHead);
			setDataLevel(mResumeLevel);
			return;
		case LEVEL_MONTH:
			// Rows 0 and 1 are the fixed best-swing and latest-day entries.
			if (index < 2) {
				if (index == BEST_SWING_LIST_POSITION) {
					setDataLevel(LEVEL_BEST);
					isViewBestSwingFromMonthLevel = true;
				} else if (index == LAST_SWING_DAY_LIST_POSITION) {
		            DatabaseHelper.init(this);
		            DatabaseHelper db = DatabaseHelper.getInstance();
		            db.openDatabase();
					String latestDayDate = db.getLastDayDate(mClubHead);
					// The swing level filters by date(?), so the newest swing's date and time opens
					// the swings of its day, whichever swing each month row carries.
					mLevel = LEVEL_SWING;
					db.closeDatabase();
					mSelection[mLevel] = latestDayDate;
					setDataLevel(mLevel);
					isViewSwingFromMonthLevel = true;
				}
			} else if ((index - 2) < mCursor.getCount()) {
				mLevel = LEVEL_DAY;
				mCursor.moveToPosition(index - 2);
				mSelection[mLevel] = mCursor.getString(1);
				setDataLevel(mLevel);
			}
			break;
			
		case LEVEL_DAY:
			// Day rows map one-to-one to cursor rows; column 1 becomes the swing level's key.
			if (index >= mCursor.getCount()) {
				return;
			}
			mLevel = LEVEL_SWING;
			mCursor.moveToPosition(index);
			mSelection[mLevel] = mCursor.getString(1);
			setDataLevel(mLevel);
			break;
			
		case LEVEL_SWING:
			// Returns the row position together with the swing id from column 0.
			final Intent it = new Intent();
			it.putExtra("select_position", index);
			mCursor.moveToPosition(index);
			it.putExtra("_id", mCursor.getInt(0));
			it.putExtra("clubhead", mClubHead);
			
			setResultAndFinish(Activity.RESULT_OK, it);
			break;
			
		case LEVEL_BEST:
			final Intent intent = new Intent();
			// Only the row position is returned, together with the flag asking the caller to show
			// a best swing.
			intent.putExtra("select_position", index);
			intent.putExtra("clubhead", mClubHead);
			intent.putExtra(EXTRA_IS_SHOW_BEST_SWING, true);

			setResultAndFinish(Activity.RESULT_OK, intent);
			break;
			
		case LEVEL_PGAPROFILE:
			// The adapter's item id is taken as the profile's swing id, and its name id selects
			// the profile for the detail query.
			mPgaSwingId = (int) mListView.getAdapter().getItemId(index);
        	mPgaNameId = ((PGAProfileListAdapter)mListView.getAdapter()).getNameId(index);
        	((PGAProfileListAdapter)mListView.getAdapter()).getName(index);
        	
        	setDataLevel(LEVEL_PGAPROFILEDETAIL);
			
			break;
		}
	}

    /**
     * Stores the swing id passed by the adapter and opens the confirm panel. The OK button then
     * deletes the swing, or at the best level only removes it from the best list.
     */
    @Override
    public void onButtonLongClick(int index, long id) {
        // Only rows of the swing and best levels carry a swing id.
        if (mIsEditMode || (mLevel != LEVEL_SWING && mLevel != LEVEL_BEST)) {
            return;
        }
        mSelectedDeleteSwingId = (int) id;
        mConfirmDelete.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the tapped help target to its message. An unknown view id keeps -1, which
     * popUpHelpDialog treats as a request to close the help overlay.
     */
    public void onHelpBtnClick(View view) {

		int messageId = -1;

		switch (view.getId()) {
		case R.id.help_history_back:
			messageId = R.string.help_menu_text_btn_back;
			break;

		case R.id.help_history_top_clubhead:
			messageId = R.string.help_menu_text_top_panel_clubhead;
			break;

		case R.id.help_history_related_swing:
			messageId = R.string.help_menu_text_history_related;
			break;

		case R.id.help_history_best_swing:
			messageId = R.string.help_menu_text_history_best;
			break;

		case R.id.help_history_clubhead_select:
			messageId = R.string.help_menu_text_history_clubhead;
			break;

		case R.id.help_history_view_last_day:
			messageId = R.string.help_menu_text_history_latest;
			break;

		case R.id.help_history_view_best:
			messageId = R.string.help_menu_text_best_view;
			break;
		case R.id.help_history_pgaprofile:
			messageId = R.string.help_menu_text_pgaprofile;
			break;
		case R.id.help_history_pgaprofiledetail_lv0:
			messageId = R.string.help_menu_text_pgrprofile_pga_info;
			break;
		case R.id.help_history_pgaprofiledetail_lv1:
			messageId = R.string.help_menu_text_pgrprofile_view_swing;
			break;
		case R.id.help_history_pgaprofiledetail_lv2:
			messageId = R.string.help_menu_text_pgrprofile_use_as_ref;
			break;
		case R.id.help_history_bottom_history:
			messageId = R.string.help_menu_text_bottom_panel_history;
			break;
		case R.id.help_history_bottom_best:
			messageId = R.string.help_menu_text_bottom_panel_best;
			break;
		case R.id.help_history_bottom_share:
			messageId = R.string.help_menu_text_bottom_panel_share;
			break;
		case R.id.help_history_bottom_settings:
			messageId = R.string.help_menu_text_bottom_panel_settings;
			break;
		case R.id.help_history_swing_check_box:
			messageId = R.string.help_menu_text_history_checkbox;
			break;
		case R.id.help_history_swing_title_check_all:
			messageId = R.string.help_menu_text_history_select_all;
			break;
		case R.id.help_history_swing_title_rubbish:
			messageId = R.string.help_menu_text_history_delete_record;
			break;
		case R.id.help_history_delete_swing:
			messageId = R.string.help_menu_text_history_confirm_delete;
			break;
		}

		popUpHelpDialog(messageId);
	}

	/**
	 * The dialog is created on first use and reused afterwards.
	 */
	private void popUpHelpDialog(int textId) {
		if (mHelpDialog == null) {
			mHelpDialog = new ConfirmDialog(this, R.layout.help_dialog,
					null);
			mHelpDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

		if (textId == -1) {
			mHelpMenu.setVisibility(View.GONE);
		} else {
			mHelpDialog.show();
			mHelpDialog.setMsg(textId);
		}
	}
	
	
	/**
	 * On a successful delete at the month level, the panel is hidden and back() finishes with an
	 * OK result carrying the club head. At other levels the list is reloaded. isForceUpdate is set
	 * even when the delete fails.
	 */
	private void confirmDelete(int swingId) {
        DatabaseHelper.init(this);
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.openDatabase();
        if (db.deleteSwingDataById(mClubHead, swingId)) {
            if (mLevel == LEVEL_MONTH) {
            	mConfirmDelete.setVisibility(View.GONE);
            	back();
            } else {
            	setDataLevel(mLevel);
            }
        }
        db.closeDatabase();
        isForceUpdate = true;                     // this will refresh list view in main activity
	}
	
	/**
	 * After a successful removal, the settings' best swing is refreshed for the club head in
	 * settings and the best list is reloaded.
	 */
	private void confirmDeleteBestSwing(int swingId) {
        DatabaseHelper.init(this);
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.openDatabase();
        if (db.removeSwingFromBestList(mClubHead, swingId)) {
            SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
            setDataLevel(mLevel);
        }
        db.closeDatabase();
	}
	
	/**
	 * The back key is handled on release by back() and consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * mLevel is the level on screen; mResumeLevel is the level to restore after the club head
	 * list, where 0 means that list was the starting point; mClubHead is the key every query
	 * filters by.
	 */
	private int mLevel;
	private int mResumeLevel;
	private String mClubHead;

	/**
	 * Open overlays close first: help, then the confirm panel. Only when neither is open does the
	 * level change.
	 */
	private void back() {
		if (mHelpMenu.getVisibility() == View.VISIBLE) {
			mHelpMenu.setVisibility(View.GONE);
			return;
		}
		if (mConfirmDelete.getVisibility() == View.VISIBLE) {
			mConfirmDelete.setVisibility(View.GONE);
			return;
		}

		switch (mLevel) {
		case LEVEL_MONTH:
			final Intent it = new Intent();
			it.putExtra("clubhead", mClubHead);
			setResultAndFinish(Activity.RESULT_OK, it);
			break;

		case LEVEL_SWING:
			// Swings opened from the month list's latest-day row return straight to the month
			// list.
			if (isViewSwingFromMonthLevel) {
				setDataLevel(LEVEL_MONTH);
				isViewSwingFromMonthLevel = false;
			} else {
				// 3 - 1 gives the day level, whose key is still in mSelection.
				setDataLevel(mLevel - 1);
			}
			break;
		case LEVEL_PGAPROFILE:
			finish();
			break;
			
		case LEVEL_PGAPROFILEDETAIL:
            // 6 - 1 gives the PGA profile list, which is queried again.
            setDataLevel(mLevel - 1);
			break;

		// Leaving the info page only swaps the views back; the detail adapter is still installed.
		case LEVEL_PGAPROFILEINFO:
			historyList.setVisibility(View.VISIBLE);
			pgaInfo.setVisibility(View.GONE);
			
			mLevel = LEVEL_PGAPROFILEDETAIL;
			
			mTopPanel.setBtnClubHeadVisible(true);
			break;

		// A club head list reached through the top panel button returns to the level stored in
		// mResumeLevel.
		case LEVEL_CLUBHEAD:
			if (mResumeLevel != mLevel) {
				setDataLevel(mResumeLevel);
				break;
			}
			// falls through to the best swing handling
			
		case LEVEL_BEST:
			// A best list opened from the month list returns there; otherwise the activity ends
			// cancelled.
			if (isViewBestSwingFromMonthLevel) {
				setDataLevel(LEVEL_MONTH);
				isViewBestSwingFromMonthLevel = false;
			} else {
				setResultAndFinish(Activity.RESULT_CANCELED, null);
			}
			break;
			
		default:
			// Only the day level reaches here: 2 - 1 gives the month list.
			setDataLevel(mLevel - 1);
			break;

		}

	}

    /**
     * Sets the same in-app navigation flag that onResume reads before finishing, and turns off the
     * transition animation.
     */
    private void setResultAndFinish(int resultCode, Intent data) {
        setResult(resultCode, data);
        BtMessageDialogActivity.setIsInAppNavigation(true);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MSG_DIALOG) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // When the data was not inserted in the background, MainActivity is flagged to
                // refresh and this activity finishes without a result. Otherwise MainActivity is
                // flagged to update from the background insert.
                if (!data.getBooleanExtra("insertDbInBackground", false)) {// data not inserted in background, refresh screen directly
                    MainActivity.setNeedUpdateScreen(true);
                    finish();
                } else {// data inserted in background
                       MainActivity.setNeedUpdateDbInBackground(true);
                }
            }
		} else if (requestCode == MainActivity.REQUEST_CODE_ENABLE_BT) { // enable Bluetooth request
            // Once the user grants the enable-Bluetooth request, the Bluetooth service is started.
            if (resultCode == RESULT_OK) {
                BluetoothChecker.startBtService(HistoryActivity.this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Marks the swing as a best swing for the current club head, then refreshes the settings' best
	 * swing for the club head stored in settings.
	 */
	private void confirmAddPGAProfile(int swingId) {
	    DatabaseHelper.init(this);
        DatabaseHelper db = DatabaseHelper.getInstance();
		db.openDatabase();
		db.setBestSwing(this, mClubHead, swingId, true);
        db.closeDatabase();
        SystemSettings.refreshBestSwing(this, SystemSettings.getClubHead());
	}
	
}
