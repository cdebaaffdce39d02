/*
 * Runs the screen shown after a Bluetooth swing-data message. It reports how many new and invalid
 * swings arrived, lets the user pick a club head, and on Update moves swings from the temp
 * database in a background task while starting UploadService. A BroadcastReceiver drives the
 * screen through its states: transfer coming with a progress bar, transfer complete with new
 * swings or an error, and battery level reports. mDialogType decides whether back() may close the
 * screen, and the result handed back tells the caller whether it still has to do the insert
 * itself. Static flags are shared with other screens through the public static methods.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.SwingDataInsert;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.golfapp.view.TopPanel;
import com.pd.gsapro.R;

public class BtMessageDialogActivity extends Activity implements View.OnClickListener {
    /**
     * Extra keys: type, low-battery flag and message are read from the launching intent in
     * onCreate, while the background-insert flag and club head are written into the result by
     * back() and by the insert task.
     */
    public final static String EXTRA_IS_LOW_BATTERY_DIALOG = "isLowBatteryDialog";
    public final static String EXTRA_DIALOG_MESSAGE = "dialogMessage";
    public final static String EXTRA_DIALOG_TYPE = "dialogType";
    public final static String EXTRA_INSERT_DB_IN_BACKGROUND = "insertDbInBackground";
    public final static String EXTRA_INSERT_CLUBHEAD = "insertClubhead";
    /**
     * With DIALOG_TYPE_NON_CANCELABLE, back() only closes the help menu. The type changes at
     * runtime: transfers and the insert task set it, and the end of the insert or the low-battery
     * dialog resets it.
     */
    public final static int DIALOG_TYPE_NORMAL = 0;
    public final static int DIALOG_TYPE_NON_CANCELABLE = 1;

    private static final String TAG = "BtMessageDialogActivity";
    /**
     * Delay in milliseconds before updateRunnable presses Update automatically when club select is
     * automatic.
     */
    private static final int UPDATE_DELAY = 1000;

    /**
     * Request code for the HistoryActivity club head picker, matched in onActivityResult.
     */
    public final int REQUEST_SELECT_CLUBHEAD = 0;

    /**
     * Static, so it outlives a single activity instance. It counts transfers that started while an
     * insert was running. onPostExecute uses up one count instead of finishing, so the dialog
     * stays open for that transfer's result. onDestroy and an OK press during processing reset it
     * to 0.
     */
    private static int mHoldDialogNumber;
    /**
     * Read by other screens through isInAppNavigation(). onCreate sets it true; onDestroy sets it
     * false only when isCalledFromMsg is false at that moment.
     */
    private static boolean isInAppNavigation = true;
    /**
     * Must be set true through setIsCalledFromMsg before this activity starts, or onCreate calls
     * finish().
     */
    private static boolean isCalledFromMsg;

    private TopPanel mTopPanel;
    private Button mBackBtn;
    private View mBackBtnLayout;

    private LinearLayout mButtonAreaLayout;
    private RelativeLayout mClubHeadSelectLayout;
    private Button mOkBtn;
    private Button mUpdateBtn;
    private Button mClubHeadBtn;
    private ImageView mClubHeadImage;
    private TextView mMessageTextView;
    private TextView mMessageInvalidTextView;
    private ImageButton mBottomHelpBtn;
    private ProgressBar mProgressBar;
    private ConfirmDialog mHelpDialog;

    private Button mDummy100Btn;
    private Button mDummy050Btn;
    private Button mDummy010Btn;
    private Button mDummy500Btn;

    private View mHelpMenu;

    private BluetoothConfig mBtConfig;

    private int mDialogType = DIALOG_TYPE_NORMAL;
    /**
     * -1 means no BATTERY_LEVEL_REPORT has arrived yet. checkShowLowBatteryDialog rejects negative
     * values, so an unknown level never triggers the low-battery dialog.
     */
    private int mBatteryPercentage = -1;

    /**
     * True while unsaved swings are on screen. back() then returns RESULT_OK asking the caller to
     * insert them, and updateHelpLayout shows the matching help body.
     */
    private boolean mIsNewDataAvailable = false;
    private boolean mIsLowBatteryDialog = false;
    /**
     * True from the Update click until onPostExecute. While it is set, OK shows the processing
     * message instead of finishing, and a TRANSFER_COMPLETE with no held dialog is ignored.
     */
    private boolean mIsProcessingData = false;

    /**
     * Set when the low-battery dialog follows a finished insert. back() then still returns
     * RESULT_OK with the background-insert flag false.
     */
    private boolean mLowBatteryUpdateData = false;
    /**
     * Key into ClubHeadEntity.sClubHeadMap, set by setClubHead. It is passed to the insert task
     * and put into the result by back().
     */
    private String mSelectedClubHead = "";
    private boolean mIsDebuggable = false;
    private Handler mHandler;

    /**
     * Repeat count passed to the insert task. It stays 0 unless a dummy button set it in
     * checkDummyBtnClick.
     */
    private int mDuplicateSwing = 0;
    /**
     * Copy of the invalid swing count stored in BluetoothConfig. It is set from TRANSFER_COMPLETE
     * and zeroed by resetInvalidCount.
     */
    private int totalInvalidCount = 0;

    /**
     * Presses Update on its own after UPDATE_DELAY. If no Update button was created, as with
     * automatic club select, mUpdateBtn is null, and onClick(null) still matches the update branch
     * because null equals null.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending post of this runnable so the automatic update runs once per
            // post.
            mHandler.removeCallbacks(updateRunnable);
            onClick(mUpdateBtn);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only meant to be opened from a Bluetooth message
        if (!isCalledFromMsg) {
            // finish() only schedules the close, so the rest of onCreate still runs.
            finish();
        }

        mHandler = new Handler();

        mIsDebuggable = isDebuggable();

        // Marks navigation as inside the app for as long as this screen is alive.
        setIsInAppNavigation(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bt_message_dialog);

        // Default result, so closing without an explicit result reports RESULT_CANCELED to the
        // caller.
        setResult(Activity.RESULT_CANCELED);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // The launching intent must carry extras; getExtras() returning null would throw on this
        // call.
        mDialogType = extras.getInt(EXTRA_DIALOG_TYPE,
                DIALOG_TYPE_NORMAL);
        mIsLowBatteryDialog = extras.getBoolean(EXTRA_IS_LOW_BATTERY_DIALOG);

        mBtConfig = new BluetoothConfig(this);

        // Set up views
        mHelpMenu = findViewById(R.id.help_menu);
        mButtonAreaLayout = findViewById(R.id.dialog_button_area);
        mClubHeadSelectLayout = findViewById(R.id.dialog_clubhead_select_layout);
        mMessageTextView = findViewById(R.id.dialog_message_text);
        mMessageInvalidTextView = findViewById(R.id.dialog_invalid_message_text);
        mClubHeadBtn = findViewById(R.id.dialog_btn_clubhead);
        mClubHeadImage = findViewById(R.id.dialog_icon_clubhead);

        mTopPanel = findViewById(R.id.top_panel);
        mTopPanel.initViewOnlyBackBtn(this);
        mBackBtn = findViewById(R.id.top_panel_btn_back);
        mBackBtnLayout = findViewById(R.id.top_panel_back_layout);
        mBottomHelpBtn = findViewById(R.id.bottom_panel_btn_help);

        // showBackButton(false) also broadcasts SHOW_TOP_LEFT_BUTTONS, unless the share screen is
        // showing.
        showBackButton(false);


        mDummy010Btn = findViewById(R.id.dialog_btn_dummy_010);
        mDummy010Btn.setOnClickListener(this);
        mDummy050Btn = findViewById(R.id.dialog_btn_dummy_050);
        mDummy050Btn.setOnClickListener(this);
        mDummy100Btn = findViewById(R.id.dialog_btn_dummy_100);
        mDummy100Btn.setOnClickListener(this);
        mDummy500Btn = findViewById(R.id.dialog_btn_dummy_500);
        mDummy500Btn.setOnClickListener(this);

        if (!mIsLowBatteryDialog) {
            setDialogMessage(extras.getString(EXTRA_DIALOG_MESSAGE));
            // Number of swings waiting in the temp database. A positive value offers club head and
            // Update. Zero on a non-cancelable dialog means a transfer is still running. A
            // negative value shows OK.
            final int tempDbSwingCount = extras.getInt("com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT", 0);


            totalInvalidCount = mBtConfig.getInvalidSwingCount();
            int invalidCount = totalInvalidCount;

            // With no temp swing data, the stored invalid count is cleared after being read, so it
            // is shown only this once. invalidCount keeps the value from before the reset for the
            // message and the OK-button test below.
            if (!(tempDbSwingCount > 0)) {
                resetInvalidCount();
            }

            String msg;
            // Example: an invalidCount of 3 gives the plural string filled with "3", 1 gives the
            // singular string, and 0 gives an empty line.
            if (invalidCount > 1) {
                msg = String.format(getResources().getString(R.string.bt_dialog_msg_invalid_swings, String.valueOf(invalidCount)));
            } else if (invalidCount == 1) {
                msg = getResources().getString(R.string.bt_dialog_msg_one_invalid_swing);
            } else {
                msg = "";
            }

            setDialogInvalidMessage(msg);

            // Branch order matters. Zero temp swings on a non-cancelable dialog waits with a
            // progress bar. Positive temp swings win over any invalid count. If neither holds, an
            // OK button appears only for a negative count or at least one invalid swing. Otherwise
            // no button is added, for example with type normal, a count of 0 and no invalid
            // swings.
            if (mDialogType == DIALOG_TYPE_NON_CANCELABLE && tempDbSwingCount == 0) {
                // Setup progress bar
                setupProgressBar();
            } else if (tempDbSwingCount > 0) {
                // Add club head and update buttons
                showBackButton(false);

                setupClubHeadButton();
                setupUpdateButton();

                // Lets back() hand the insert to the caller with the chosen club head.
                mIsNewDataAvailable = true;
            } else if (tempDbSwingCount < 0 || invalidCount > 0) {
                showBackButton(false);

                setupOkButton();
            }
        } else {
            // Opened straight for low battery, so back() returns RESULT_CANCELED unless later
            // steps change it.
            mLowBatteryUpdateData = false;

            showLowBatteryDialog();
        }

        // Registered on every onCreate path and unregistered in onDestroy.
        setupMsgReceiver();

        /* check free storage */
        try {
            // Block counts are multiplied as longs so large volumes do not overflow int.
            StatFs stat = new StatFs(Environment.getDataDirectory().toString());
            long availSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            // 20971520 bytes is 20 × 1024 × 1024, so the warning appears when less than 20 MiB is
            // free.
            if (availSize < 20971520L)
            {
                ConfirmDialog lowStorageDialog = new ConfirmDialog(this, R.layout.confirm_low_storage, null);
                Window window = lowStorageDialog.getWindow();
                // Clears the dim flag so the dialog window does not darken the screen behind it.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                lowStorageDialog.show();
            }
        } catch (Exception e)
        {
            // ignore
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled by back()
        switch (keyCode) {
            // Back is taken on key-up and sent to back(), so a non-cancelable dialog can ignore
            // it; returning true keeps the default handling from closing the activity.
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The counter is static, so it is zeroed here to keep it from carrying over to the next
        // dialog.
        mHoldDialogNumber = 0;

        // Gives other screens back their top-left buttons whatever state this dialog was in.
        sendBroadcast(new Intent("com.pd.golfapp.view.action.SHOW_TOP_LEFT_BUTTONS"));

        try {
            // Unregistering a receiver that is not registered throws, so the exception is
            // swallowed.
            unregisterReceiver(mMsgReceiver);
        } catch (Exception e) {
            // ignore
        }

        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }

        // mHelpMenu is looked up in onCreate, so this assumes onCreate reached findViewById.
        if (mHelpMenu.getVisibility() == View.VISIBLE) {
            mHelpMenu.setVisibility(View.GONE);
        }

        if (!isCalledFromMsg) {
            setIsInAppNavigation(false);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Dummy buttons count as an update click only when mIsDebuggable is set.
        boolean isDummyClick = mIsDebuggable ? checkDummyBtnClick(v) : false;

        if ((v == mBackBtn)) {
            back();
        } else if ((v == mClubHeadBtn)) {
            // Opens the club head picker. NO_HISTORY keeps HistoryActivity off the back stack, and
            // the pick comes back through onActivityResult with REQUEST_SELECT_CLUBHEAD.
            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("extra_start_from_clubhead", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(intent, REQUEST_SELECT_CLUBHEAD);
        } else if (v == mUpdateBtn || isDummyClick) {
            // UploadService is started twice on this path: once with status false before the
            // insert, and again without extras after the task is launched.
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("status", false);
            startService(intent);

            mBottomHelpBtn.setVisibility(View.INVISIBLE);
            // The help body switches to its no-new-data variant, and the processing flag makes
            // later OK presses and transfer results wait for onPostExecute.
            mIsNewDataAvailable = false;
            mIsProcessingData = true;
            showBackButton(false);

            if (mIsDebuggable) {
                setVisibleDummyView(false);
            }


            // The message, club head row and buttons are replaced by the processing text until the
            // task ends.
            clearMessageAreaClubHeadButton();
            clearButtonArea();
            setDialogMessage(getResources().getString(
                    R.string.bt_dialog_msg_swing_data_processing));

            // Move swing data from the temp database in the background
            insertSwingDataFromTempDbTask insertTempDB = new insertSwingDataFromTempDbTask();
            // mDuplicateSwing becomes params[0] in doInBackground; AsyncTask.execute runs the work
            // off the UI thread.
            insertTempDB.execute(mDuplicateSwing);

            // Clears the invalid count in both the field and BluetoothConfig once the swings are
            // taken.
            resetInvalidCount();

            // start the upload service
            Intent serviceIntent = new Intent(this, UploadService.class);
            startService(serviceIntent);
        } else if (v == mOkBtn) {
            // The flag is set by showLowBatteryDialog and cleared when a battery report comes in
            // above LOW_BATTERY_PERCENTAGE.
            boolean isDialogShownBefore = new BluetoothConfig(this).getBatteryDialogShownFromPrefs();

            // The invalid count is cleared only on the OK press that comes before the low-battery
            // dialog, so the second OK press leaves it alone.
            if (!isDialogShownBefore)
                resetInvalidCount();

            // First OK press with a known low level and Bluetooth connected: the low-battery
            // dialog replaces this one and sets the shown flag. Its own OK comes back here, sees
            // the flag and falls through to finishing.
            if (checkShowLowBatteryDialog(this, mBatteryPercentage) && !isDialogShownBefore) {
                mLowBatteryUpdateData = false;
                showLowBatteryDialog();
            } else {
                // Press OK when upload data is processing.
                // Show processing dialog
                if (mIsProcessingData) {
                    showBackButton(false);

                    clearMessageAreaClubHeadButton();
                    clearButtonArea();
                    setDialogMessage(getResources().getString(
                            R.string.bt_dialog_msg_swing_data_processing));
                    // With the hold counter at 0, onPostExecute finishes the activity once the
                    // insert is done.
                    mHoldDialogNumber = 0;
                } else {
                    sendBroadcast(new Intent("com.pd.golfapp.view.action.SHOW_TOP_LEFT_BUTTONS"));
                    finish();
                }
            }
        } else if (v == mBottomHelpBtn) {
            updateHelpLayout();
            mHelpMenu.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a club head string is applied. It is saved in
        // SystemSettings and shown on the button.
        if (requestCode == REQUEST_SELECT_CLUBHEAD
                && resultCode == Activity.RESULT_OK && data != null) {
            String clubHead = data
                    .getStringExtra("clubhead");
            if (clubHead != null) {
                SystemSettings.setClubHead(this, clubHead);
                setClubHead(clubHead);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the pressed help entry to its text. An unknown view leaves stringId at -1, which closes
     * the help menu instead of opening the dialog.
     */
    public void onHelpBtnClick(View view) {
        int stringId = -1;
        switch (view.getId()) {
            case R.id.help_bt_dialog_view_it_now:
                stringId = R.string.help_menu_text_bt_dialog_view;
                break;
            case R.id.help_bt_dialog_clubhead_selection:
                stringId = R.string.help_menu_text_bt_dialog_clubhead;
                break;
            case R.id.help_bt_dialog_back:
                stringId = R.string.help_menu_text_btn_back;
                break;
        }

        // The help dialog is created once and reused for later entries.
        if (mHelpDialog == null) {
            mHelpDialog = new ConfirmDialog(this, R.layout.help_dialog, null);
            Window window = mHelpDialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (stringId == -1) {
            mHelpMenu.setVisibility(View.GONE);
        } else {
            // The dialog is shown before setMsg is called with the chosen text.
            mHelpDialog.show();
            mHelpDialog.setMsg(stringId);
        }
    }

    /**
     * Shows exactly one of the two help bodies, picked by whether new data is on screen.
     */
    private void updateHelpLayout() {
        mHelpMenu.findViewById(R.id.help_bt_dialog_body_layout).setVisibility(
                mIsNewDataAvailable ? View.VISIBLE : View.GONE);

        mHelpMenu
                .findViewById(R.id.help_bt_dialog_body_filling_layout)
                .setVisibility(!mIsNewDataAvailable ? View.VISIBLE : View.GONE);
    }

    private void back() {
        if (mHelpMenu.getVisibility() == View.VISIBLE) {
            mHelpMenu.setVisibility(View.GONE);
        } else {
            // A non-cancelable dialog ignores back entirely, so a transfer or insert cannot be
            // left halfway.
            if (mDialogType == DIALOG_TYPE_NORMAL) {
                // Unsaved swings: the caller gets RESULT_OK with insert-in-background true and the
                // club head, so it can do the insert itself.
                if (mIsNewDataAvailable) {
                    Intent intentData = new Intent();
                    intentData
                            .putExtra(EXTRA_INSERT_DB_IN_BACKGROUND, true);
                    intentData.putExtra(EXTRA_INSERT_CLUBHEAD, mSelectedClubHead);
                    setResult(Activity.RESULT_OK, intentData);
                } else {
                    // After an insert that ended in the low-battery dialog, the result says OK
                    // with no insert left to do. In every other case it says canceled.
                    if (mLowBatteryUpdateData) {
                        Intent intentData = new Intent();
                        intentData
                                .putExtra(EXTRA_INSERT_DB_IN_BACKGROUND, false);
                        setResult(Activity.RESULT_OK, intentData);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }

                    mLowBatteryUpdateData = false;
                }
                finish();
            }
        }
    }

    /**
     * Actions are tested in sequence: PROCESSING does nothing, COMING reshapes the screen, and the
     * later independent ifs handle completion, progress and battery.
     */
    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action
                    .equals("com.pd.golfapp.bt.action.SWING_DATA_PROCESSING")) {
            } else if ((action
                    .equals("com.pd.golfapp.bt.action.SWING_DATA_COMING"))) {
                // Dismiss help menu if it currently showing
                if (mHelpMenu != null
                        && mHelpMenu.getVisibility() == View.VISIBLE) {
                    mHelpMenu.setVisibility(View.GONE);
                }

                // A transfer starting during an insert is held, so onPostExecute keeps the dialog
                // open for its result.
                if (mIsProcessingData) {
                    mHoldDialogNumber += 1;
                }

                // Back is blocked while the transfer runs.
                mDialogType = DIALOG_TYPE_NON_CANCELABLE;

                showBackButton(false);

                clearMessageAreaClubHeadButton();
                clearButtonArea();

                setDialogMessage(getResources().getString(
                        R.string.bt_dialog_msg_swing_data_coming));

                // clearButtonArea has already detached the old bar, so it can be reset to 0 and
                // added again; setupProgressBar runs only the first time.
                if (mProgressBar != null) {
                    mProgressBar.setProgress(0);
                    mButtonAreaLayout.addView(mProgressBar);
                } else {
                    setupProgressBar();
                }

                mBottomHelpBtn.setVisibility(View.INVISIBLE);

            }
            if (action
                    .equals("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE")) {

                // A completion that arrives while an insert runs, with no held transfer, is
                // dropped so the processing screen stays.
                if (mIsProcessingData && mHoldDialogNumber == 0) {
                    return;
                }

                int newSwingNumber = intent
                        .getIntExtra(
                                "com.pd.golfapp.bt.extra.SWING_DATA_VALID_COUNT",
                                0);

                int invalidNumber = intent.getIntExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", 0);
                int invalidReason = intent.getIntExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_RET", -1);

                // The service reports the running total of invalid swings. It is saved to
                // BluetoothConfig so a later dialog can show it.
                if (invalidNumber > 0) {
                    totalInvalidCount = invalidNumber;
                    setInvalidCount(totalInvalidCount);
                }

                int swingError = intent.getIntExtra(
                        "com.pd.golfapp.bt.extra.SWING_DATA_ERROR_COUNT", 0);

                // Subtracts SwingDataInsert.totalCount from the reported valid count. Example: a
                // valid count of 5 with totalCount 2 gives 3, which shows the plural new-swings
                // message with "3".
                newSwingNumber = newSwingNumber - SwingDataInsert.totalCount;
                String msg;
                String invalidMsg;

                boolean isInvalidReason = false;

                // Priority: new swings first, then a nonzero error count, then an invalid count
                // with its reason text. If none applies, the broadcast is ignored and the screen
                // is left as it was.
                if (newSwingNumber > 0) {
                    // we get some swings, display uploads swing to screen.
                    if (newSwingNumber > 1) {
                        msg = String
                                .format(getResources()
                                                .getString(R.string.bt_dialog_msg_new_swings),
                                        String.valueOf(newSwingNumber));
                    } else {
                        msg = getResources().getString(
                                R.string.bt_dialog_msg_one_new_swing);
                    }

                    // The invalid line uses the saved running total, so it can also count swings
                    // from earlier transfers.
                    if (totalInvalidCount > 1)
                        invalidMsg = String.format(getResources()
                                .getString(R.string.bt_dialog_msg_invalid_swings,
                                        String.valueOf(totalInvalidCount)));
                    else if (totalInvalidCount == 1)
                        invalidMsg = getResources().getString(R.string.bt_dialog_msg_one_invalid_swing);
                    else
                        invalidMsg = "";
                } else if (swingError != 0) {
                    msg = getResources().getString(
                            R.string.bt_dialog_msg_connection_error);
                    invalidMsg = "";
                } else if (invalidNumber != 0) {
                    invalidMsg = "";
                    msg = buildInvalidMessage(invalidReason);
                    isInvalidReason = true;
                } else {
                    return;
                }

                // Stays non-cancelable until the user presses Update or OK.
                mDialogType = DIALOG_TYPE_NON_CANCELABLE;

                showBackButton(false);

                // The progress bar is detached but kept, so a later COMING can reuse it.
                removeProgressBar();
                clearButtonArea();

                // The test is nonzero rather than positive, so this branch depends on the sign of
                // the difference computed above.
                if (newSwingNumber != 0) {
                    setupClubHeadButton();

                    // With automatic club select no Update button is made, and the runnable posted
                    // below presses Update after UPDATE_DELAY.
                    if (!SystemSettings.getIsAutoClubSelect()) {
                        setupUpdateButton();
                    }

                    mIsNewDataAvailable = true;

                    setDialogMessage(msg, getResources().getColor(
                            R.color.text_color_yellow));

                } else {
                    setupOkButton();

                    // Reason text spans several lines, so it is left-aligned; other messages are
                    // centered.
                    setDialogMessage(msg, getResources().getColor(R.color.text_color_white), isInvalidReason);
                }

                // Set after clearButtonArea, which had hidden the invalid line; this makes it
                // visible again, even when the text is empty.
                setDialogInvalidMessage(invalidMsg);

                if (SystemSettings.getIsAutoClubSelect() && newSwingNumber != 0) {
                    mHandler.postDelayed(updateRunnable,
                            UPDATE_DELAY);
                }

            }
            if (action
                    .equals("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE")) {
                // Expected to be 0 to 100 to match setMax(100) on the bar.
                int percentage = intent
                        .getIntExtra(
                                "com.pd.golfapp.bt.extra.SWING_DATA_TRANSFER_PERCENTAGE",
                                0);
                setProgressBarValue(percentage);

                mBottomHelpBtn.setVisibility(View.INVISIBLE);
            }

            if (action.equals("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT")) {
                mBatteryPercentage = intent
                        .getIntExtra(
                                "com.pd.golfapp.bt.extra.BATTERY_LEVEL", -1);

                // Check if device battery is larger than low battery, clear battery dialog shown flag
                if (mBatteryPercentage > BluetoothConfig.LOW_BATTERY_PERCENTAGE) {
                    new BluetoothConfig(BtMessageDialogActivity.this).saveBatteryDialogShownToPrefs(false);
                }

            }
        }
    };

    /**
     * Every action tested in mMsgReceiver is listed here; an action missing from the filter never
     * reaches onReceive.
     */
    private void setupMsgReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
        intentfilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_PROCESSING");
        intentfilter
                .addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
        intentfilter
                .addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
        intentfilter.addAction("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT");
        registerReceiver(mMsgReceiver, intentfilter);
    }

    /**
     * Resets the color to white but leaves the gravity as the last three-argument call set it.
     */
    private void setDialogMessage(String msg) {
        if (mMessageTextView != null) {
            mMessageTextView.setText(msg);
            mMessageTextView.setTextColor(getResources().getColor(
                    R.color.text_color_white));
        }
    }

    private void setDialogMessage(String msg, int color) {
        setDialogMessage(msg, color, false);
    }

    private void setDialogMessage(String msg, int color, boolean left) {
        if (mMessageTextView != null) {
            mMessageTextView.setText(msg);
            mMessageTextView.setTextColor(color);

            if (left)
                mMessageTextView.setGravity(Gravity.LEFT);
            else
                mMessageTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Always makes the line visible, even for an empty string; clearButtonArea is what hides it.
     */
    private void setDialogInvalidMessage(String msg) {
        if (mMessageInvalidTextView != null) {
            mMessageInvalidTextView.setText(msg);
            mMessageInvalidTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the club head row with the saved club head. It is clickable only when club select is
     * manual.
     */
    private void setupClubHeadButton() {
        setClubHead(SystemSettings.getClubHead());

        if (!SystemSettings.getIsAutoClubSelect())
            mClubHeadBtn.setOnClickListener(this);

        mClubHeadBtn.setVisibility(View.VISIBLE);
        mClubHeadImage.setVisibility(View.VISIBLE);
        mClubHeadSelectLayout.setVisibility(View.VISIBLE);
    }

    /**
     * text must be a key in sClubHeadMap, or entity is null and the next line throws. Image level
     * 0 is used for woods and 1 for everything else.
     */
    private void setClubHead(String text) {
        mSelectedClubHead = text;
        ClubHeadEntity entity = ClubHeadEntity.sClubHeadMap.get(text);
        mClubHeadBtn.setText(entity.getDisplay());
        mClubHeadImage.setImageLevel(entity.isWood() ? 0 : 1);
    }

    /**
     * Built in code as a horizontal bar with a 0 to 100 range and sized from dimens; the field
     * keeps it for reuse.
     */
    private void setupProgressBar() {
        int progressBarWidth = (int) getResources().getDimension(
                R.dimen.message_dialog_progress_bar_width);
        int progressBarHeight = (int) getResources().getDimension(
                R.dimen.message_dialog_progress_bar_height);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(progressBarWidth,
                progressBarHeight);

        mProgressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setLayoutParams(layoutParams);
        mProgressBar.setMax(100);
        mProgressBar.setProgressDrawable(getResources().getDrawable(
                R.drawable.dialog_progress_bar));

        mButtonAreaLayout.addView(mProgressBar);
    }

    /**
     * Each call creates a new button and replaces the field, so mUpdateBtn always points at the
     * latest one.
     */
    private void setupUpdateButton() {
        mUpdateBtn = createButton();
        mUpdateBtn.setText(getResources().getString(
                R.string.bt_dialog_btn_update));
        mUpdateBtn.setOnClickListener(this);

        mButtonAreaLayout.addView(mUpdateBtn);

        // Dummy controls appear only when mIsDebuggable is set.
        if (mIsDebuggable) {
            setVisibleDummyView(true);
        }
    }

    private void setupOkButton() {
        mOkBtn = createButton();
        mOkBtn.setText(getResources().getString(R.string.bt_dialog_btn_ok));
        mOkBtn.setOnClickListener(this);

        mButtonAreaLayout.addView(mOkBtn);
    }

    /**
     * Removes every dynamic button and the progress bar, and also hides the invalid-swing line.
     */
    private void clearButtonArea() {
        mButtonAreaLayout.removeAllViews();

        mMessageInvalidTextView.setVisibility(View.GONE);
    }

    private void clearMessageAreaClubHeadButton() {
        mClubHeadSelectLayout.setVisibility(View.GONE);
    }

    /**
     * Shared style for Update and OK: dimension-based size, top-panel background, white text.
     */
    private Button createButton() {
        Button btn = new Button(this);
        int buttonWidth = (int) getResources().getDimension(
                R.dimen.message_dialog_btn_width);
        int buttonHeight = (int) getResources().getDimension(
                R.dimen.message_dialog_btn_height);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(buttonWidth, buttonHeight);

        btn.setLayoutParams(lp);
        btn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.top_panel_button_background));
        btn.setTextSize(getResources().getInteger(
                R.integer.message_dialog_btn_text_size));
        btn.setTextColor(getResources().getColor(R.color.text_color_white));

        return btn;
    }

    private void setProgressBarValue(int percentage) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(percentage);
        }
    }

    /**
     * Only detaches the bar; mProgressBar is not cleared, so setProgressBarValue still updates the
     * detached bar.
     */
    private void removeProgressBar() {
        if (mProgressBar != null) {
            mButtonAreaLayout.removeView(mProgressBar);
        }

    }

    /**
     * show true broadcasts HIDE and false broadcasts SHOW, so other screens' top-left buttons are
     * hidden exactly while this back button is visible.
     */
    private void showBackButton(boolean show) {
        if (mBackBtnLayout == null)
            return;

        mBackBtnLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        // Tell other screens to hide or show their top-left buttons, unless the share screen is showing
        if (!ShareActivity.isShowingShareScreen())
            sendBroadcast(new Intent(show ? "com.pd.golfapp.view.action.HIDE_TOP_LEFT_BUTTONS"
                    : "com.pd.golfapp.view.action.SHOW_TOP_LEFT_BUTTONS"));
    }

    /**
     * Moves swings from the temp database to the local one. While it runs the dialog is
     * non-cancelable; afterwards the result and the next screen depend on battery and held
     * transfers.
     */
    private class insertSwingDataFromTempDbTask extends AsyncTask<Integer, Void, Void> {
        int repeatCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialogType = DIALOG_TYPE_NON_CANCELABLE;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            repeatCount = params[0];

            // start to insert swing data from temp db to local db
            SwingDataInsert.insertSwingDataFromTempDB(
                    getApplicationContext(), mSelectedClubHead, repeatCount);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Back is allowed again, and the result tells the caller the insert is already done.
            mDialogType = DIALOG_TYPE_NORMAL;

            Intent intentData = new Intent();
            intentData.putExtra(EXTRA_INSERT_DB_IN_BACKGROUND, false);
            setResult(Activity.RESULT_OK, intentData);

            mIsProcessingData = false;

            // Order: a low battery shows its dialog and keeps the screen, a held transfer uses up
            // one hold and keeps the screen, and otherwise the activity finishes.
            if (checkShowLowBatteryDialog(BtMessageDialogActivity.this, mBatteryPercentage)) {
                mLowBatteryUpdateData = true;
                showLowBatteryDialog();
            } else if (mHoldDialogNumber > 0) {
                mHoldDialogNumber -= 1;
            } else {
                finish();
            }
        }
    }

    /**
     * Records that the dialog was shown, so an OK press does not show it again. It makes the
     * dialog cancelable and offers only OK.
     */
    private void showLowBatteryDialog() {
        BluetoothConfig btConfig = new BluetoothConfig(BtMessageDialogActivity.this);
        btConfig.saveBatteryDialogShownToPrefs(true);

        mDialogType = DIALOG_TYPE_NORMAL;
        clearButtonArea();
        setupOkButton();

        setDialogMessage(getResources().getString(R.string.bt_dialog_msg_gsa_low_battery));
    }

    /**
     * True only for a known level from 0 up to LOW_BATTERY_PERCENTAGE inclusive while Bluetooth is
     * connected; the -1 default fails the first test.
     */
    public static boolean checkShowLowBatteryDialog(Context context, int batteryRemainPercentage) {
        return (batteryRemainPercentage >= 0 && batteryRemainPercentage <= BluetoothConfig.LOW_BATTERY_PERCENTAGE
                && BluetoothService.isBtConnected());
    }

    public static boolean isInAppNavigation() {
        return isInAppNavigation;
    }

    public static void setIsCalledFromMsg(boolean on) {
        BtMessageDialogActivity.isCalledFromMsg = on;
    }

    public static void setIsInAppNavigation(boolean isInApp) {
        BtMessageDialogActivity.isInAppNavigation = isInApp;
    }

    /**
     * Returns false, so mIsDebuggable stays false and the dummy buttons neither show nor trigger
     * an update.
     */
    private boolean isDebuggable() {
        return false;
    }

    /**
     * Stores the repeat count tied to the pressed dummy button and reports whether v was one of
     * them.
     */
    private boolean checkDummyBtnClick(View v) {

        if (v == mDummy010Btn) {
            mDuplicateSwing = 9;
            return true;
        } else if (v == mDummy050Btn) {
            mDuplicateSwing = 49;
            return true;
        } else if (v == mDummy100Btn) {
            mDuplicateSwing = 99;
            return true;
        } else if (v == mDummy500Btn) {
            mDuplicateSwing = 499;
            return true;
        }
        return false;
    }

    /**
     * Each dummy view is null-checked, so layouts without them are handled.
     */
    private void setVisibleDummyView(boolean show) {
        LinearLayout dummyBtn = findViewById(R.id.dialog_dummy_btn_layout);

        if (dummyBtn != null)
            dummyBtn.setVisibility(show ? View.VISIBLE : View.GONE);

        TextView dummyInfoTv = findViewById(R.id.dialog_message_dummydata);

        if (dummyInfoTv != null)
            dummyInfoTv.setVisibility(show ? View.VISIBLE : View.GONE);

        LinearLayout dummyAreaLayout = findViewById(R.id.layout_dummy_area);

        if (dummyAreaLayout != null)
            dummyAreaLayout.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * Clears both the field and the stored count, so a later dialog starts from zero.
     */
    private void resetInvalidCount() {
        totalInvalidCount = 0;
        mBtConfig.clearInvalidSwingCount();
    }

    /**
     * Only the stored count changes here; callers keep totalInvalidCount in step.
     */
    private void setInvalidCount(int count) {
        mBtConfig.saveInvalidSwingCount(count);
    }

    // Builds the message explaining why a swing could not be analysed; null for non-negative codes
    private String buildInvalidMessage(int invalidReason) {
        // Negative codes carry on to build the text; zero and positive codes return null.
        if (invalidReason < 0) {

        } else {
            return null;
        }

        String errMsg;

        // Example: code -9 starts the text with a newline, the analysis-fail string, " (-9)" and a
        // blank line, then adds reasons a, b, f and g.
        errMsg = "\n" + getResources().getString(R.string.bt_dialog_msg_invalid_analysis_fail) + " (" + invalidReason + ")\n\n";


        // -7 and -10 share reasons a, e and f. An unlisted negative code such as -8 falls to the
        // last branch with a, b and f.
        if (invalidReason == -7 || invalidReason == -10) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_e)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f);
        } else if (invalidReason == -9) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_b)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_g);
        } else if (invalidReason == -11) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_c)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f);
        } else if (invalidReason == -12) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f);
        } else if (invalidReason == -13) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_c)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f);
        } else if (invalidReason == -14) {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_d);
        } else {
            errMsg += getResources().getString(R.string.bt_dialog_msg_invalid_reason_a)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_b)
                    + getResources().getString(R.string.bt_dialog_msg_invalid_reason_f);
        }
        return errMsg;
    }
}
