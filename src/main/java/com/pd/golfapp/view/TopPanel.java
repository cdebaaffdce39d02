/*
 * Header bar that inflates the top_panel layout and shows a golf device's battery and connection
 * state, a swing counter, a swing's date and time, the selected club head, an optional title and a
 * back button. Battery state arrives through a BroadcastReceiver added by registerBatteryReceiver,
 * which also starts a 3-second Handler loop that alternates the battery icon with the connection
 * icon. unregisterBatteryReceiver stops both the receiver and that loop. A separate half-second
 * loop blinks the connect-wizard button while SystemSettings reports the first-connect wizard as
 * active. initView or initViewOnlyBackBtn choose the mode and send clicks from the back and
 * club-head buttons to one listener.
 */
package com.pd.golfapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.golfapp.BtMessageDialogActivity;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.DateFormatConverter;
import com.pd.gsapro.R;

public class TopPanel extends RelativeLayout {

    /**
     * Period in milliseconds of the loop that alternates the battery and connection icons.
     */
    private static final int BATTERY_UPDATE_TIME = 3000;
    /**
     * Period in milliseconds between brightness toggles of the connect-wizard button.
     */
    private static final int CONNECT_WIZARD_FLASH_TIME = 500;

    /**
     * Mode selectors for initView; any value other than LAST_DAY_COLOR or PRELOAD_COLOR gets the
     * non-last-day background.
     */
    public static final int DEFAULT_COLOR = 0;
    public static final int LAST_DAY_COLOR = 1;
    public static final int PRELOAD_COLOR = 2;

    public static final int BATTERY_LEVEL_NOT_CONNECTED = 0;

    /**
     * Handled by mBatteryLevelReceiver to hide or show the date layout; the show action only takes
     * effect in last-day mode.
     */
    public static final String ACTION_SHOW_TOP_LEFT_BUTTONS = "com.pd.golfapp.view.action.SHOW_TOP_LEFT_BUTTONS";
    public static final String ACTION_HIDE_TOP_LEFT_BUTTONS = "com.pd.golfapp.view.action.HIDE_TOP_LEFT_BUTTONS";

    private Context mContext;
    private BluetoothConfig mConfig;

    /**
     * Set by initView; gates ACTION_SHOW_TOP_LEFT_BUTTONS.
     */
    private boolean mIsLastDay = false;
    /**
     * True after any battery report, false after a disconnect; decides which connection image is
     * drawn and whether the battery icon may appear.
     */
    private boolean mIsConnect = false;

    /**
     * Phase of the icon alternation, flipped on each loop tick while connected.
     */
    private boolean mShowBatteryText = false;
    private boolean mConnectWizardFlash = false;
    private Handler mBatteryUpdateHandler = new Handler();
    private Handler mConnectWizardHandler = new Handler();

    /**
     * Drops any other queued copy of itself before batteryIconFlash posts the next tick, so
     * repeated starts do not stack up ticks.
     */
    private Runnable mBatteryUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            mBatteryUpdateHandler.removeCallbacks(mBatteryUpdateRunnable);
            batteryIconFlash();
        }
    };

    /**
     * Keeps the blink going while the wizard flag is set; once it clears, stops the chain and
     * leaves the dark image.
     */
    private Runnable mConnectWizardUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (SystemSettings.getIsFirstConnectWizard()) {
                ConnectWizardFlash();
            } else {
                mConnectWizardHandler.removeCallbacks(mConnectWizardUpdateRunnable);
                mConnectWizard.setBackgroundResource(R.drawable.connect_wizard_dark);
            }
        }

    };

    private View mDateLayout;
    private ImageView mBattery;
    private ImageView mConnectView;

    private View mBackLayout;
    private Button mBtnBack;
    private TextView mTextTitle;
    private TextView mTextTopPanelIndex;

    private TextView mTextDate;
    private TextView mTextTime;

    private View mClubHeadLayout;
    private Button mBtnClubHead;
    private ImageView mIconClubHead;
    private Button mConnectWizard;

    /**
     * Zero-based; the counter text shows it plus one.
     */
    private int mIndexCur;
    private int mIndexTotal;

    private int mColorLastDay;
    private int mColorNonLastDay;
    private int mColorPreloadSwing;

    public TopPanel(Context context) {
        this(context, null);
    }

    public TopPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all constructors: inflates the layout into this view, caches its children and
     * reads the three background colors once.
     */
    private void init(Context context) {
        mContext = context;
        mConfig = new BluetoothConfig(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_panel, this, true);

        mDateLayout = findViewById(R.id.top_panel_date_layout);
        mBattery = findViewById(R.id.top_panel_icon_battery);
        mConnectWizard = findViewById(R.id.top_panel_connect_wizard_icon);
        mTextTopPanelIndex = findViewById(R.id.top_panel_icon_swing_index);

        mBackLayout = findViewById(R.id.top_panel_back_layout);
        mBtnBack = findViewById(R.id.top_panel_btn_back);
        mTextTitle = findViewById(R.id.top_panel_text_title);

        mTextDate = findViewById(R.id.top_panel_text_date);
        mTextTime = findViewById(R.id.top_panel_text_time);

        mClubHeadLayout = findViewById(R.id.top_panel_clubhead_layout);
        mBtnClubHead = findViewById(R.id.top_panel_btn_clubhead);
        mIconClubHead = findViewById(R.id.top_panel_icon_clubhead);
        mConnectView = findViewById(R.id.top_panel_icon_no_connect);

        mColorLastDay = mContext.getResources().getColor(R.color.top_panel_background);
        mColorNonLastDay = mContext.getResources().getColor(R.color.top_panel_background_non_last_day);
        mColorPreloadSwing = mContext.getResources().getColor(R.color.top_panel_background_preload);
    }

    /**
     * Each call toggles the image and schedules mConnectWizardUpdateRunnable, which calls back
     * here, so one call starts a blink every 500 ms that ends when the wizard flag turns false.
     */
    public void ConnectWizardFlash() {
        if (SystemSettings.getIsFirstConnectWizard()) {
            if (mConnectWizardFlash == true) {
                mConnectWizard.setBackgroundResource(R.drawable.connect_wizard_bright);

                mConnectWizardFlash = false;
            } else {
                mConnectWizard.setBackgroundResource(R.drawable.connect_wizard_dark);

                mConnectWizardFlash = true;
            }
            mConnectWizardHandler.postDelayed(mConnectWizardUpdateRunnable, CONNECT_WIZARD_FLASH_TIME);
        } else {
            mConnectWizard.setBackgroundResource(R.drawable.connect_wizard_dark);
        }
    }

    /**
     * Cancels the pending blink tick; the button keeps whichever image it showed last.
     */
    public void removeConnectWizardFlash()
    {
        mConnectWizardHandler.removeCallbacks(mConnectWizardUpdateRunnable);
    }

    /**
     * The battery icon and the connection icon are shown one at a time.
     */
    private void showBatteryIcon(boolean on) {
        mBattery.setVisibility(on ? VISIBLE : GONE);
        mConnectView.setVisibility(on ? GONE : VISIBLE);
    }

    /**
     * Reschedules itself first, so the loop continues whatever follows. Example while connected
     * with a stored level of 60: one tick shows the connection icon and flips the phase, and the
     * next tick 3 s later shows the battery icon, so each icon stays for 3 s. A stored level of 0
     * or below keeps the connection icon.
     */
    private void batteryIconFlash() {
        mBatteryUpdateHandler.postDelayed(mBatteryUpdateRunnable, BATTERY_UPDATE_TIME);

        int batteryLevel = mConfig.getGolfDeviceBatteryLevel();
        if (mIsConnect) {
            showBatteryIcon(mShowBatteryText && batteryLevel > 0);
            mShowBatteryText = !mShowBatteryText;
        } else {
            showBatteryIcon(false);
            mShowBatteryText = false;
        }
    }

    private BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT".equals(action)) {
                // A missing extra gives -1, which setBatteryLevel draws as the empty level.
                int batteryLevel = intent.getIntExtra("com.pd.golfapp.bt.extra.BATTERY_LEVEL", -1);
                // Set before setBatteryLevel so that the connected image is chosen.
                mIsConnect = true;
                setBatteryLevel(batteryLevel);

                // The low-battery broadcast goes out only if the level check passes and the stored
                // preference says the dialog was not shown yet.
                boolean dialogShown = mConfig.getBatteryDialogShownFromPrefs();
                if (BtMessageDialogActivity.checkShowLowBatteryDialog(context, batteryLevel) && !dialogShown) {
                    Intent dialogIntent = new Intent("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
                    context.sendBroadcast(dialogIntent);
                }
            } else if ("com.pd.golfapp.bt.action.DEVICE_DISCONNECTED".equals(action)) {
                setBatteryDisconnected();
            } else if (ACTION_HIDE_TOP_LEFT_BUTTONS.equals(action)) {
                showTopLeftButtons(false);
            } else if (ACTION_SHOW_TOP_LEFT_BUTTONS.equals(action)) {
                if (mIsLastDay) {
                    showTopLeftButtons(true);
                }
            }
        }
    };

    /**
     * Maps the percentage to four drawable levels: 80 and up gives 100, 50–79 gives 50, 19–49
     * gives 25, and anything lower, including -1, gives 0. For example, 65 draws level 50.
     * Visibility is left to the flash loop.
     */
    public void setBatteryLevel(int level) {

        if (level >= 80) {
            mBattery.getDrawable().setLevel(100);
        } else if (level >= 50) {
            mBattery.getDrawable().setLevel(50);
        } else if (level >= 19) {
            mBattery.getDrawable().setLevel(25);
        } else {
            mBattery.getDrawable().setLevel(0);
        }

        if (mIsConnect) {
            mConnectView.setImageResource(R.drawable.batt_connect);
        } else {
            mConnectView.setImageResource(R.drawable.batt_nc);
        }
    }

    /**
     * Marks the device as disconnected and shows the not-connected icon at once, without waiting
     * for the next loop tick.
     */
    public void setBatteryDisconnected() {
        mIsConnect = false;
        mConnectView.setImageResource(R.drawable.batt_nc);
        showBatteryIcon(false);
    }

    /**
     * Draws the stored level and runs the first loop tick right away, so the icons are correct
     * before any broadcast arrives. Pair each call with unregisterBatteryReceiver.
     */
    public void registerBatteryReceiver(Context context) {
        setBatteryLevel(mConfig.getGolfDeviceBatteryLevel());
        batteryIconFlash();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT");
        filter.addAction("com.pd.golfapp.bt.action.DEVICE_DISCONNECTED");
        filter.addAction(ACTION_HIDE_TOP_LEFT_BUTTONS);
        filter.addAction(ACTION_SHOW_TOP_LEFT_BUTTONS);

        context.registerReceiver(mBatteryLevelReceiver, filter);
    }

    /**
     * Stops the icon loop before removing the receiver, so no ticks remain queued.
     */
    public void unregisterBatteryReceiver(Context context) {
        mBatteryUpdateHandler.removeCallbacks(mBatteryUpdateRunnable);
        context.unregisterReceiver(mBatteryLevelReceiver);
    }

    /**
     * Keeps the current index and clamps it against the new total.
     */
    public void setIndexTotal(int total) {
        setIndex(mIndexCur, total);
    }

    public void setIndex(int index) {
        setIndex(index, mIndexTotal);
    }

    /**
     * Clamps cur to total - 1 when cur is at or past total; negative values are not clamped. The
     * text is the 1-based "cur/total" below 100 and only the number from 100 on. Examples: (4, 10)
     * gives "5/10", (10, 10) is clamped to 9 and gives "10/10", and (120, 150) gives "121".
     */
    public void setIndex(int cur, int total) {

        mIndexCur = cur >= total ? total - 1 : cur;
        mIndexTotal = total;

        String swingNum;
        if ((mIndexCur + 1 < 100)) {
            swingNum = String.format("%d/%d", mIndexCur + 1, mIndexTotal);
        } else {
            swingNum = String.valueOf(mIndexCur + 1);
        }

        mTextTopPanelIndex.setText(swingNum);
    }

    /**
     * Null clears both fields. Otherwise the swing's time string is split on whitespace, and the
     * fields change only if it has exactly two parts: the whole string is reformatted to the
     * user's date format, and the second part is shown as the time. Any other shape leaves the
     * previous text.
     */
    public void setDateTime(SwingData swing) {
        if (swing == null) {
            mTextDate.setText(null);
            mTextTime.setText(null);
        } else {
            String dateTime = swing.getSwingDataTime();
            String[] strArray = dateTime.split("\\s");
            if (strArray.length == 2) {
                int target = SystemSettings.getDateFormat();
                mTextDate.setText(DateFormatConverter.parse(mContext, dateTime, target));
                mTextTime.setText(strArray[1]);
            }
        }
    }

    /**
     * Last-day mode shows the date layout and hides the back layout, and every other mode does the
     * reverse. The club head is refreshed from settings and the title is hidden until setTitle is
     * called.
     */
    public void initView(int color, OnClickListener onClickListener) {
        mIsLastDay = (color == LAST_DAY_COLOR);
        setBackgroundColor(color == LAST_DAY_COLOR ? mColorLastDay : (color == PRELOAD_COLOR ? mColorPreloadSwing : mColorNonLastDay));

        mDateLayout.setVisibility(color == LAST_DAY_COLOR ? VISIBLE : GONE);

        mBackLayout.setVisibility(color == LAST_DAY_COLOR ? GONE : VISIBLE);

        setClubHead(SystemSettings.getClubHead());
        mTextTitle.setVisibility(GONE);

        setOnClickListener(onClickListener);
    }

    /**
     * Hides the club-head button and icon directly and leaves mIsLastDay unchanged.
     */
    public void initViewOnlyBackBtn(OnClickListener onClickListener) {

        setBackgroundColor(DEFAULT_COLOR);
        mDateLayout.setVisibility(GONE);
        mBackLayout.setVisibility(VISIBLE);
        mTextTitle.setVisibility(GONE);
        mBtnClubHead.setVisibility(GONE);
        mIconClubHead.setVisibility(GONE);
        setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps its space.
     */
    public void showTopLeftButtons(boolean isShowButtons) {

        mDateLayout.setVisibility(isShowButtons ? VISIBLE : INVISIBLE);
    }

    /**
     * A key missing from the map falls back to the "Dri" entry. Image level 0 is used for woods
     * and 1 for all other clubs.
     */
    public void setClubHead(String clubHead) {
        if (!ClubHeadEntity.sClubHeadMap.containsKey(clubHead)) {
            clubHead = "Dri";
        }
        ClubHeadEntity entity = ClubHeadEntity.sClubHeadMap.get(clubHead);

        if (mBtnClubHead != null && mIconClubHead != null) {
            mBtnClubHead.setText(entity.getDisplay());
            mIconClubHead.setImageLevel(entity.isWood() ? 0 : 1);
        }
    }

    public void setTitle(int resId) {
        setTitle(mContext.getResources().getString(resId));
    }

    /**
     * Null hides the title view and leaves its old text in place.
     */
    public void setTitle(String title) {
        if (title != null) {
            mTextTitle.setText(title);
        }

        mTextTitle.setVisibility(title != null ? VISIBLE : GONE);
    }

    public void setBtnClubHeadVisible(boolean isVisible) {

        // INVISIBLE keeps the layout's space when hidden.
        mClubHeadLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Attaches the listener only to the back and club-head buttons, not to the panel itself, so
     * the listener must tell them apart by view.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mBtnBack.setOnClickListener(onClickListener);
        mBtnClubHead.setOnClickListener(onClickListener);
    }

    public void setTitleFont(int resId) {
        // Takes the size from a dimension resource and applies it in pixels, so no further scaling
        // is applied.
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(resId));
    }

    public void setTitlePadding(int resId) {
        // A resId of zero or less gives no horizontal padding; vertical padding is set to zero in
        // both cases.
        int padding = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
        mTextTitle.setPadding(padding, 0, padding, 0);
    }
}
