/*
 * Settings screen that shows the user's preferences, writes changes back to SystemSettings and
 * opens pairing, usage help, an information panel and a shaft-length editor. The pages are sibling
 * views, and back() walks them in a fixed order: help overlay, locus-colour page, information
 * page, shaft-length page, and finally finishing the activity. SettingsItem widgets report choices
 * through onValueUpdate, which maps each widget id to a SystemSettings setter. The static
 * BtMessageDialogActivity in-app-navigation flag is set before every in-app transition, so
 * onResume runs the bluetooth check and the swing-data-count request only when returning from
 * outside the app.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.SaveFile;
import com.pd.golfapp.tool.Snapshot;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.golfapp.view.SettingsItem;
import com.pd.golfapp.view.SettingsItem.OnValueUpdateListener;
import com.pd.golfapp.view.TopPanel;
import com.pd.gsapro.R;

/**
 * Settings page.
 */
public class SettingsActivity extends Activity implements OnClickListener, OnValueUpdateListener {
    private static final String TAG = "SettingsActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; code 3 has
     * no constant here and is matched as a literal there.
     */
    private static final int REQUEST_CODE_PAIRING = 0;
    private static final int REQUEST_CODE_MSG_DIALOG = 1;
    private static final int REQUEST_CODE_FIRST_START = 2;
    private static final int REQUEST_CODE_HOW_TO = 4;

    // Units (distance, speed, force) for each unit type
    private static final int[][] SETTINGS_UNIT = new int[][] { { R.string.unit_yds, R.string.unit_mph, R.string.unit_lbs },
            { R.string.unit_m, R.string.unit_kmh, R.string.unit_kg }, { R.string.unit_m, R.string.unit_mps, R.string.unit_kg },
            { R.string.unit_m, R.string.unit_mph, R.string.unit_kg }, { R.string.unit_yds, R.string.unit_mps, R.string.unit_kg }, };

    /**
     * Root view handed to Snapshot.share when the share button is tapped.
     */
    private View mMainLayout;
    private TextView settingUnit = null;
    /**
     * Text shown in settingUnit, built as "distance, speed, force" from three unit string
     * resources.
     */
    private String swing_data_unit = null;

    /**
     * Created lazily on the first help-button tap and reused after that; dismissed in onDestroy if
     * still showing.
     */
    private ConfirmDialog mHelpDialog;

    private TopPanel mTopPanel;
    private View mHelpMenu;
    private View mLayoutSetLociColor;

    private BluetoothConfig mBluetoothConfig;

    private BluetoothMsgReceiver mBtMsgReceiver;
    /**
     * Actions are added once in setupBtMsgReceiver; the receiver is registered with this filter in
     * onResume and unregistered in onPause, so it only receives while the activity is in the
     * foreground.
     */
    private IntentFilter mBtMsgFilter = new IntentFilter(); // actions broadcast by the bluetooth service

    /**
     * Last known device battery percentage; -1 is shown as dashes instead of a number, and it
     * starts at 0 until initView or onResume reads it from BluetoothConfig.
     */
    private int batteryLevel = 0;

    /**
     * Labels of the open shaft-length picker; showPicker writes this field and its dialog listener
     * reads it, so it always holds the array of the most recent picker.
     */
    private String[] mValue;

    /**
     * The flag is set before initView and the receiver setup so that the first onResume treats
     * this start as in-app navigation and skips the bluetooth check; setupBtMsgReceiver must run
     * before onResume registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BtMessageDialogActivity.setIsInAppNavigation(true);

        setContentView(R.layout.settings);

        mBluetoothConfig = new BluetoothConfig(this);

        initView();

        setupBtMsgReceiver();
    }

    /**
     * Resolves the title resource to a string and delegates to the String overload.
     */
    private View initSettingsItem(final int id, final int iconRes, final int titleRes, final OnClickListener listener) {
        return initSettingsItem(id, iconRes, getResources().getString(titleRes), listener);
    }

    /**
     * Finds the container view by id, fills in its optional icon and title, and wires the
     * listener; the returned view is the inner main view, not the container.
     */
    private View initSettingsItem(final int id, final int iconRes, final String title, final OnClickListener listener) {
        View item = findViewById(id);
        // -1 means no icon; the icon is also skipped when the layout has no icon view.
        if (iconRes != -1) {
            ImageView icon = item.findViewById(R.id.settings_item_icon);
            if (icon != null) {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
            }
        }
        // From here on item is the main view, so the title and listeners go to it and not to the
        // container.
        item = item.findViewById(R.id.settings_item_main);
        ((TextView) item).setText(title);
        // A Button main view takes the click itself; otherwise the listener goes to the left and
        // right image buttons, and whichever of the two is absent is skipped.
        if (listener != null) {
            if (item instanceof Button) {
                item.setOnClickListener(listener);
            } else {
                for (int i : new int[] { R.id.settings_item_btn_left, R.id.settings_item_btn_right }) {
                    View btn = item.findViewById(i);
                    if (btn != null) {
                        ((ImageButton) btn).setOnClickListener(listener);
                    }
                }
            }
        }

        return item;
    }

    /**
     * Builds the whole main page: the top panel, every SettingsItem loaded with its current
     * SystemSettings value, the buttons that open sub-pages or activities, and the version and
     * battery text of the information page.
     */
    private void initView() {
        mMainLayout = findViewById(R.id.root_view);
        mHelpMenu = findViewById(R.id.help_menu);

        mTopPanel = findViewById(R.id.top_panel);
        mTopPanel.initView(0, this);
        mTopPanel.setTitle(R.string.title_settings);
        mTopPanel.setBtnClubHeadVisible(false);

        mLayoutSetLociColor = findViewById(R.id.settings_page_locus_color);

        // Five unit options; their order must match the five rows of SETTINGS_UNIT, because
        // onValueUpdate uses the chosen index as a row.
        initItem(R.id.settings_swing_data_unit, new int[] { R.string.setting_swing_data_unit_imperial,
                R.string.setting_swing_data_unit_metric1, R.string.setting_swing_data_unit_metric2, R.string.setting_swing_data_unit_metric3,
                R.string.setting_swing_data_unit_metric4 }, SystemSettings.getUnitType(), R.drawable.settings_page_icon_unit_distance, this);

        settingUnit = findViewById(R.id.settings_unit_show);
        // Initial unit text comes from the unit resources saved in SystemSettings, not from the
        // unit type, so it reflects whatever onValueUpdate last stored.
        swing_data_unit = String.format("%s, %s, %s", getResources().getString(SystemSettings.getUnitDistance()), getResources().getString(
                SystemSettings.getUnitSpeed()), getResources().getString(SystemSettings.getUnitForce()));
        settingUnit.setText(swing_data_unit);

        // Display strings shown for each of the five date-format values; both arrays must keep the
        // same order and length.
        String[] dateFormats = { getResources().getString(R.string.settings_format_date_1), getResources().getString(R.string.settings_format_date_2),
                getResources().getString(R.string.settings_format_date_3), getResources().getString(R.string.settings_format_date_4),
                getResources().getString(R.string.settings_format_date_5) };

        initItem(R.id.settings_item_format_date, new int[] { R.string.settings_format_date_dd_mmm, R.string.settings_format_date_dmy_1,
                R.string.settings_format_date_dmy_2, R.string.settings_format_date_dmy_3, R.string.settings_format_date_dmy_4 },
                SystemSettings.getDateFormat(), R.drawable.settings_page_icon_format_date, dateFormats, this);

        initItem(R.id.settings_item_sex, new int[] { R.string.sex_male, R.string.sex_female }, SystemSettings.getSex(),
                R.drawable.settings_page_icon_sex, this);

        initItem(R.id.settings_item_display_golfer, new int[] { R.string.settings_item_hide_golfer, R.string.settings_item_show_golfer },
                SystemSettings.getShowHideGolfer(), R.drawable.settings_page_icon_showhide_golfer, this);

        initItem(R.id.settings_item_auto_club_select, new int[] { R.string.settings_item_manual_club_select, R.string.settings_item_auto_club_select },
                SystemSettings.getAutoClubSelect(), R.drawable.icon_clubhead_iron, this);

        // Both transparency items share one value list and one display list; the colour items
        // below pass no display list.
        initItem(R.id.settings_item_best_locus_transparency, SystemSettings.sTransparentValueList, SystemSettings.getTransparencyBest(), -1,
                SystemSettings.sTransparentDisplayList, this);

        initItem(R.id.settings_item_current_locus_transparency, SystemSettings.sTransparentValueList, SystemSettings.getTransparencyCurrent(), -1,
                SystemSettings.sTransparentDisplayList, this);

        initItem(R.id.settings_item_best_locus_color, SystemSettings.sColorList, SystemSettings.getColorBest(), -1, this);

        initItem(R.id.settings_item_current_locus_color, SystemSettings.sColorList, SystemSettings.getColorCurrent(), -1, this);

        // The locus-colour page replaces the main page; back() reverses this.
        initSettingsItem(R.id.settings_item_set_loci_color, R.drawable.settings_page_icon_set_locus_color, R.string.settings_item_loci_color,
                new OnClickListener() {
                    public void onClick(View view) {
                        mLayoutSetLociColor.setVisibility(View.VISIBLE);
                        findViewById(R.id.settings_page_main).setVisibility(View.GONE);
                    }
                });

        initSettingsItem(R.id.settings_item_pairing, R.drawable.settings_page_icon_pairing, R.string.settings_item_pairing, new OnClickListener() {
            public void onClick(View view) {
                // The bluetooth service is stopped before pairing starts; onActivityResult
                // restarts it if pairing does not return RESULT_OK.
                stopService(new Intent(SettingsActivity.this, BluetoothService.class));
                Intent intent = new Intent(SettingsActivity.this, SplashConnectActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PAIRING);
            }
        });

        initSettingsItem(R.id.settings_item_how_to_use, R.drawable.settings_page_icon_how_to_use, R.string.settings_item_how_to_use,
                new OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(SettingsActivity.this, HowToUseActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_HOW_TO);
                    }
                });

        initSettingsItem(R.id.settings_information, R.drawable.settings_page_icon_info, R.string.settings_item_information, new OnClickListener() {
            public void onClick(View view) {
                // The battery log is saved on every tap, before the page toggles either way.
                SaveFile.saveBatteryLog(SettingsActivity.this);
                toggleInformationPage();
            }
        });

        initSettingsItem(R.id.settings_golf_tips, R.drawable.settings_page_icon_golf_tips, R.string.settings_item_golf_tips, new OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse(GOLF_TIPS_WEBSITE_URL);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        // The shaft-length entry exists only in layouts that contain this view; when it is
        // missing, no click handler is attached.
        View shaftLength = findViewById(R.id.settings_shaft_length);
        if (shaftLength != null) {
            shaftLength.setVisibility(View.VISIBLE);
            initSettingsItem(R.id.settings_shaft_length, R.drawable.settings_page_icon_shaft_length, R.string.settings_item_shaft_length,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleShaftLength();
                        }
                    });
        }

        // The information title is underlined over its full length.
        String s = getString(R.string.settings_item_information);
        SpannableString sp = new SpannableString(s);
        sp.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.settings_information_title)).setText(sp);

        try {
            // Firmware version 0 prints " -- " instead of a number; any other value is zero-padded
            // to four digits, e.g. 123 becomes "0123". When 0 is used, the format has no slot for
            // it and String.format ignores the surplus argument.
            int fwVersion = SystemSettings.getFwVersion();
            batteryLevel = mBluetoothConfig.getGolfDeviceBatteryLevel();
            String versionAndBattery = String.format("%s %s \n %s" + (fwVersion == 0 ? " -- " : " %04d"), getResources().getString(
                    R.string.connect_gsa_app_version_full), getPackageManager().getPackageInfo(getPackageName(), 0).versionName, getResources()
                    .getString(R.string.connect_gsa_fw_version), fwVersion);
            // A level of -1 prints "---%", otherwise the number followed by a percent sign, e.g.
            // 85 gives "85%"; "%%" is the escaped percent sign.
            String battery = String.format("%s" + ((batteryLevel == -1) ? " ---%%" : " %d%%"), getResources()
                    .getString(R.string.connect_gsa_battery_level), batteryLevel);

            ((TextView) findViewById(R.id.settings_information_version)).setText(versionAndBattery);
            ((TextView) findViewById(R.id.settings_battery_level)).setText(battery);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the main page and the information page; isShownInfo is true when the main page was
     * visible, i.e. when the information page is being opened.
     */
    private void toggleInformationPage() {
        boolean isVisible = findViewById(R.id.settings_page_main).getVisibility() == View.VISIBLE;
        boolean isShownInfo = isVisible;

        findViewById(R.id.settings_page_main).setVisibility(isVisible ? View.GONE : View.VISIBLE);
        findViewById(R.id.settings_page_information).setVisibility(isShownInfo ? View.VISIBLE : View.GONE);
        if (isShownInfo) {
            // The battery text is refreshed only when the information page is opened, using the
            // stored batteryLevel.
            showBatteryLevel();
        }
    }

    /**
     * Swaps the main page and the shaft-length page, then rebuilds the club rows on every toggle,
     * whether the page is being opened or closed.
     */
    private void toggleShaftLength() {
        View main = findViewById(R.id.settings_page_main);
        View shaftLength = findViewById(R.id.settings_page_shaft_length);
        // Layouts without either page leave the toggle as a no-op.
        if (main == null || shaftLength == null) {
            return;
        }

        boolean isVisible = main.getVisibility() == View.VISIBLE;

        if (isVisible) {
            main.setVisibility(View.GONE);
            shaftLength.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.VISIBLE);
            shaftLength.setVisibility(View.GONE);
        }

        int clubHeadNum = ClubHeadEntity.sClubHeadKeyList.size();
        LinearLayout layout = findViewById(R.id.settings_page_shaft_length);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The first child of the page is kept, and all club rows from earlier toggles are removed
        // so that rows are not duplicated.
        if (layout.getChildCount() > 1) {
            // remove all views except the first one
            layout.removeViews(1, layout.getChildCount() - 1);
        }

        for (int i = 0; i < clubHeadNum; i++) {
            View item = inflater.inflate(R.layout.settings_shaft_length_item, null);

            // set club head name.
            TextView clubHeadName = item.findViewById(R.id.clube_head_name);
            String name = ClubHeadEntity.sClubHeadKeyList.get(i).get("clubhead_title");
            // The stored title is a resource id held as text; parsing it gives setText(int), which
            // loads that string resource. A value that is not a number throws
            // NumberFormatException.
            clubHeadName.setText(Integer.parseInt(name));

            // set club head shaft length
            TextView shaftLengthEdit = item.findViewById(R.id.right_text_edit);
            String key = ClubHeadEntity.sClubHeadKeyList.get(i).get("clubhead_key");
            ClubHeadEntity club = ClubHeadEntity.sClubHeadMap.get(key);
            // Lengths are stored in centimetres and shown in inches, e.g. 114.3 cm shows as 45.0.
            // Rows whose key has no entry in sClubHeadMap get no text and no tag, so showPicker
            // ignores clicks on them.
            if (club != null) {
                shaftLengthEdit.setText(String.valueOf(club.getLength() / 2.54f));
                shaftLengthEdit.setTag(club);
            }

            layout.addView(item);
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler for the shaft-length text
     * views.
     */
    public void onShaftLengthClick(View v) {
        showPicker(v);
    }

    /**
     * click to pick shaft length, 0.25 inches per step
     * @param v
     */
    private void showPicker(final View v) {
        // Needs the clicked view to carry a ClubHeadEntity tag, set in toggleShaftLength;
        // otherwise the picker does not open.
        if (v == null) {
            return;
        }
        final ClubHeadEntity ce = (ClubHeadEntity)v.getTag();
        if (ce == null) {
            return;
        }
        // use inches to display
        final float DEFAULT = ce.getDefaultLength()/2.54f;
        // Choices span 5 inches either side of the club's default length. Example: a default of
        // 114.3 cm is 45.0 in, giving start 40.0, end 50.0 and (10 / 0.25) + 1 = 41 entries.
        float current = ce.getLength()/2.54f;
        float STEP = 0.25f;
        float start = DEFAULT - 5.0f;
        float end = DEFAULT + 5.0f;
        int count = (int)((end - start) / STEP + 1);
        
        // Entries are start plus i steps, so the 41 labels of the example run "40.0", "40.25", up
        // to "50.0".
        mValue = new String[count];
        for (int i = 0; i < count; i++) {
            mValue[i] = String.valueOf(i * STEP + start);
        }

        // The current length picks the preselected row: 116.84 cm is 46.0 in, and (46.0 - 40.0) /
        // 0.25 gives index 24. The cast truncates, so a length between steps selects the step
        // below it.
        int defaultValue = (int)((current-start)/STEP);
        // A current length outside the plus-or-minus 5 inch range preselects the first entry.
        if ((defaultValue < 0) || (defaultValue >= count)) {
            defaultValue = 0;
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, mValue);

        // Each tap writes the chosen label into the clicked view, converts it back to centimetres,
        // stores it if it changed, and closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.settings_item_shaft_length_title_unit)
                .setSingleChoiceItems(adapter, defaultValue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores indexes that lie outside the current label array.
                        if ((which < 0) || (which >= mValue.length)) {
                            return;
                        }
                        ((TextView)v).setText(mValue[which]);
                        
                        // convert from inches to cm : 2.54 cm per inch
                        float length;
                        try {
                            // Inches back to centimetres, e.g. "46.5" × 2.54 = 118.11 cm; a label
                            // that cannot be parsed keeps the existing length, so the comparison
                            // below finds no change.
                            length = Float.valueOf(mValue[which]) * 2.54f;
                        } catch (NumberFormatException e1) {
                            length = ce.getLength();
                        }
                        
                        // Only an actual change marks the lengths as no longer default and sets
                        // the native reload flag; picking the current value leaves both untouched.
                        if (ce.getLength() != length) {
                            ce.setLength(length);
                            SystemSettings.setUsedDefaultLength(false);

                            SwingDataParseByNative.sReloadJNI = true;
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows dashes when the stored level is -1 or bluetooth is not connected, otherwise the stored
     * percentage; it does not read a fresh level.
     */
    private void showBatteryLevel() {
        try {
            String battery = String.format("%s" + ((batteryLevel == -1 || !BluetoothService.isBtConnected())
                    ? " ---%%"
                    : " %d%%"), getResources().getString(R.string.connect_gsa_battery_level), batteryLevel);

            ((TextView) findViewById(R.id.settings_battery_level)).setText(battery);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload for items without separate display strings; it passes null as the display list.
     */
    private void initItem(int id, int[] items, int value, int icon, OnValueUpdateListener listener) {
        initItem(id, items, value, icon, null, listener);
    }

    /**
     * Items whose id is not in the loaded layout are skipped, so layouts may leave out any of
     * them.
     */
    private void initItem(int id, int[] items, int value, int icon, String[] displayItems, OnValueUpdateListener listener) {
        SettingsItem item = findViewById(id);
        if (item != null) {
            item.init(items, value, icon, displayItems, listener);
        }
    }

    @Override
    protected void onResume() {
        // The top panel's battery receiver is registered on every resume but unregistered only in
        // onDestroy.
        mTopPanel.registerBatteryReceiver(this);

        registerReceiver(mBtMsgReceiver, mBtMsgFilter);

        // The bluetooth check and the swing-data count request run only when the activity resumes
        // from outside the app, i.e. when no in-app transition set the flag.
        if (!BtMessageDialogActivity.isInAppNavigation()) {
            // if need to show bluetooth enable one message
            if (!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
                // The enable request is made once: the checked flag stays set until a later resume
                // finds bluetooth enabled, or finds it disabled but already checked.
                BluetoothChecker.setBluetoothChecked(true);

                BluetoothChecker.requestEnableBt(this);

                mTopPanel.setBatteryLevel(0);
            } else {
                BluetoothChecker.setBluetoothChecked(false);

                // With bluetooth available, or after it was already requested, the stored battery
                // level is refreshed from the device config.
                batteryLevel = mBluetoothConfig.getGolfDeviceBatteryLevel();
            }

            requestTempSwingDataCountIntent();
        }

        // The flag is cleared after each resume so that the next resume counts as outside
        // navigation unless an in-app step sets it again.
        BtMessageDialogActivity.setIsInAppNavigation(false);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Matches the registerReceiver in onResume; each pause undoes exactly one registration.
        unregisterReceiver(mBtMsgReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Any failure while unregistering is swallowed so that the rest of the teardown still
        // runs.
        try {
            mTopPanel.unregisterBatteryReceiver(this);
        } catch (Exception e) {
        }

        // A help dialog still showing would outlive the activity window, so it is dismissed before
        // destruction.
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }

        if (mHelpMenu.getVisibility() == View.VISIBLE) {
            mHelpMenu.setVisibility(View.GONE);
        }

        super.onDestroy();
    }

    private static final String GOLF_TIPS_WEBSITE_URL = "http://www.golf-tips.example";

    private void requestTempSwingDataCountIntent() {
        // ask the bluetooth service how many temporary swing data are stored
        Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
        // The answer arrives as the report action added to mBtMsgFilter, which mBtMsgReceiver
        // handles.
        sendBroadcast(intent);
    }

    // //////////////////////////////////////////////////////////
    // / Event handler
    // //////////////////////////////////////////////////////////
    public void onClick(View view) {
        // Handles the bottom and top panel buttons; ids not listed here are ignored.
        switch (view.getId()) {
        case R.id.bottom_panel_btn_best:
            // The best and history buttons finish with RESULT_FIRST_USER and put the tapped
            // button's id under "start_new".
            Intent intent = new Intent();
            // The id of the tapped bottom button is returned to the caller.
            intent.putExtra("start_new", R.id.bottom_panel_btn_best);
            finishAndResult(RESULT_FIRST_USER, intent);
            break;

        case R.id.bottom_panel_btn_history:
            Intent hisIntent = new Intent();
            hisIntent.putExtra("start_new", R.id.bottom_panel_btn_history);
            finishAndResult(RESULT_FIRST_USER, hisIntent);
            break;

        // The help sections are chosen for the page on display before the overlay becomes visible.
        case R.id.bottom_panel_btn_help:
            updateHelpLayout();
            mHelpMenu.setVisibility(View.VISIBLE);
            break;

        case R.id.bottom_panel_btn_share:
            // The pressed state is cleared first so the snapshot of mMainLayout does not show the
            // button held down.
            view.setPressed(false);
            Snapshot.share(this, mMainLayout, 0);
            break;

        case R.id.top_panel_btn_back:
            back();
            break;

        default:
            break;
        }
    }

    /**
     * Picks which help sections to show for the page on display: the locus sections on the colour
     * page, the filling section plus the help text on the information or shaft-length pages, and
     * the body sections otherwise.
     */
    private void updateHelpLayout() {
        boolean isVisible = findViewById(R.id.settings_page_main).getVisibility() == View.VISIBLE;
        boolean isInLoci = mLayoutSetLociColor.getVisibility() == View.VISIBLE;

        // By default the body help shows on the main page and the locus help with its text on the
        // colour page.
        mHelpMenu.findViewById(R.id.help_setting_body_container_layout).setVisibility(isInLoci ? View.GONE : View.VISIBLE);
        mHelpMenu.findViewById(R.id.help_setting_locus_layout).setVisibility(isInLoci ? View.VISIBLE : View.GONE);
        mHelpMenu.findViewById(R.id.help_setting_help_text).setVisibility(isInLoci ? View.VISIBLE : View.GONE);

        boolean isShownInfo = findViewById(R.id.settings_page_information).getVisibility() == View.VISIBLE;
        boolean isShownShaft = findViewById(R.id.settings_page_shaft_length).getVisibility() == View.VISIBLE;

        mHelpMenu.findViewById(R.id.help_setting_body_filling_layout).setVisibility(
                (isShownInfo || isShownShaft) ? View.VISIBLE : View.GONE);
        // The information and shaft-length pages override the choice above: only the filling
        // section and the help text remain.
        if (isShownInfo || isShownShaft) {
            mHelpMenu.findViewById(R.id.help_setting_help_text).setVisibility(View.VISIBLE);
            mHelpMenu.findViewById(R.id.help_setting_body_container_layout).setVisibility(View.GONE);
            mHelpMenu.findViewById(R.id.help_setting_locus_layout).setVisibility(View.GONE);
        }

        if (isVisible) {
            // The help layers are scrolled to the settings list's scroll offset so that each hint
            // lines up with its settings row.
            findViewById(R.id.help_setting_body_layout).scrollTo(0, findViewById(R.id.settings_body_scroll_view).getScrollY());
            findViewById(R.id.help_setting_body_hint_text_layout).scrollTo(0, findViewById(R.id.settings_body_scroll_view).getScrollY());
        }

        // On the colour page only the locus help layer is aligned, using the same scroll offset.
        if (isInLoci) {
            findViewById(R.id.help_setting_locus_layout).scrollTo(0, findViewById(R.id.settings_body_scroll_view).getScrollY());
        }
    }

    /**
     * Maps the tapped help button to its message; an id with no message, i.e. msgId still -1,
     * closes the help overlay instead of opening the dialog.
     */
    public void onHelpBtnClick(View view) {
        int msgId = -1;
        switch (view.getId()) {
        case R.id.help_setting_back:
            msgId = R.string.help_menu_text_btn_back;
            break;

        case R.id.help_setting_sex:
            msgId = R.string.help_menu_text_settings_sex;
            break;

        case R.id.help_setting_auto_club_select:
            msgId = R.string.help_menu_text_settings_auto_club_select;
            break;

        case R.id.help_setting_shaft_length:
            msgId = R.string.help_menu_text_settings_shaft_length;
            break;

        case R.id.help_setting_display_golfer:
            msgId = R.string.help_menu_text_settings_display_golfer;
            break;

        case R.id.help_setting_item_best_locus_color:
            msgId = R.string.help_menu_text_settings_best_color;
            break;

        case R.id.help_setting_item_best_locus_transparency:
            msgId = R.string.help_menu_text_settings_best_transparency;
            break;

        case R.id.help_setting_item_current_locus_color:
            msgId = R.string.help_menu_text_settings_current_color;
            break;

        case R.id.help_setting_item_current_locus_transparency:
            msgId = R.string.help_menu_text_settings_current_transparency;
            break;

        case R.id.help_setting_date:
            msgId = R.string.help_menu_text_settings_format_date;
            break;

        case R.id.help_setting_distance:
            msgId = R.string.help_menu_text_settings_unit_distance;
            break;

        case R.id.help_setting_loci_color:
            msgId = R.string.help_menu_text_settings_locus;
            break;

        case R.id.help_setting_pairing:
            msgId = R.string.help_menu_text_settings_pairing;
            break;

        case R.id.help_setting_how_to_use:
            msgId = R.string.help_menu_text_settings_how_to_use;
            break;

        case R.id.help_setting_information:
            msgId = R.string.help_menu_text_settings_information;
            break;

        case R.id.help_setting_golf_tips:
            msgId = R.string.help_menu_text_settings_golf_tips;
            break;

        case R.id.help_setting_bottom_history:
            msgId = R.string.help_menu_text_bottom_panel_history;
            break;

        case R.id.help_setting_bottom_best:
            msgId = R.string.help_menu_text_bottom_panel_best;
            break;

        case R.id.help_setting_bottom_settings:
            msgId = R.string.help_menu_text_bottom_panel_settings;
            break;

        case R.id.help_setting_bottom_share:
            msgId = R.string.help_menu_text_bottom_panel_share;
            break;

        default:
            break;
        }

        // The dialog is created once and reused; the dimming is removed so the settings page stays
        // fully visible behind it.
        if (mHelpDialog == null) {
            mHelpDialog = new ConfirmDialog(this, R.layout.help_dialog, null);
            mHelpDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (msgId == -1) {
            mHelpMenu.setVisibility(View.GONE);
        } else {
            mHelpDialog.show();
            mHelpDialog.setMsg(msgId);
        }
    }

    /**
     * Every branch except request code 3 sets the in-app flag, so the onResume that follows skips
     * the bluetooth check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_PAIRING:
            // start blue tooth
            BtMessageDialogActivity.setIsInAppNavigation(true);

            // A successful pairing continues to the first-start screen in finish mode; any other
            // result restarts the bluetooth service that was stopped before pairing.
            if (resultCode == RESULT_OK) {
                Intent firstStart = new Intent(this, FirstStartActivity.class);
                firstStart.putExtra("start_or_finish", FirstStartActivity.MODE_FINISH);
                startActivityForResult(firstStart, REQUEST_CODE_FIRST_START);
            } else {
                BluetoothChecker.startBtService(this);
            }
            break;

        case REQUEST_CODE_MSG_DIALOG:
            BtMessageDialogActivity.setIsInAppNavigation(true);
            // will call onResume
            if (resultCode == RESULT_OK && data != null) {
                // Without the background-insert extra, or when it is false, the main screen is
                // asked to refresh and this activity closes; with it set, the main screen is asked
                // to update the database in the background and this page stays open.
                if (!data.getBooleanExtra("insertDbInBackground", false)) {
                    MainActivity.setNeedUpdateScreen(true);
                    finish();
                } else {
                    MainActivity.setNeedUpdateDbInBackground(true);
                }
            }
            break;

        case REQUEST_CODE_FIRST_START:
            BtMessageDialogActivity.setIsInAppNavigation(true);

            if (resultCode == RESULT_OK) {
                finish();
            }
            break;

        // Request code 3 restarts the bluetooth service only on RESULT_OK.
        case 3:
            if (resultCode == RESULT_OK) {
                BluetoothChecker.startBtService(this);
            }
            break;

        case REQUEST_CODE_HOW_TO:
            if (resultCode == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from the how-to screen closes this page as well, via the
                // message handler; on API level 13 the message is posted 100 ms later instead of
                // immediately.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // on API level 13 the finish is delayed
                    mMessageHandler.sendEmptyMessageDelayed(0, 100);
                } else {
                    mMessageHandler.sendEmptyMessage(0);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * The back key goes through back() and is always consumed, so the default back handling never
     * runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            back();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Any message finishes the activity; the what value is not checked.
     */
    private Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            finish();
        };
    };

    /** Sets up the receiver for messages of the bluetooth service. */
    private void setupBtMsgReceiver() {
        // The four actions below are those received while the activity is in the foreground.
        mBtMsgReceiver = new BluetoothMsgReceiver(1);

        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
    }

    /**
     * Closes the innermost open layer, one per call, in this order: help overlay, locus-colour
     * page, information page, shaft-length page; only when none is open does the activity finish,
     * with no transition animation.
     */
    private void back() {
        if (mHelpMenu.getVisibility() == View.VISIBLE) {
            mHelpMenu.setVisibility(View.GONE);
        } else if (mLayoutSetLociColor.getVisibility() == View.VISIBLE) {
            mLayoutSetLociColor.setVisibility(View.GONE);
            findViewById(R.id.settings_page_main).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.settings_page_information).getVisibility() == View.VISIBLE) {
            toggleInformationPage();
        } else if (findViewById(R.id.settings_page_shaft_length).getVisibility() == View.VISIBLE) {
            toggleShaftLength();
        } else {
            // The flag is set before finishing because the screen that resumes next is part of the
            // app.
            BtMessageDialogActivity.setIsInAppNavigation(true);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private void finishAndResult(int resultCode, Intent intent) {
        // The result is set before finish() so the caller receives it, and the flag tells the next
        // resumed screen that this was in-app navigation.
        setResult(resultCode, intent);

        BtMessageDialogActivity.setIsInAppNavigation(true);
        finish();
        overridePendingTransition(0, 0);
    }

    // Stores the changed setting values.
    public void onValueUpdate(View view, int itemIndex, int value) {
        // Persists each SettingsItem change through the matching SystemSettings setter; ids not
        // listed are ignored.
        switch (view.getId()) {
        case R.id.settings_item_format_date:
            SystemSettings.setDateFormat(value);
            break;

        case R.id.settings_item_display_golfer:
            SystemSettings.setShowHideGolfer(value);
            break;

        case R.id.settings_item_sex:
            SystemSettings.setSex(value);
            break;

        case R.id.settings_item_current_locus_color:
            SystemSettings.setColorCurrent(value);
            break;

        case R.id.settings_item_current_locus_transparency:
            SystemSettings.setTransparencyCurrent(value);
            break;

        case R.id.settings_item_best_locus_transparency:
            SystemSettings.setTransparencyBest(value);
            break;

        case R.id.settings_item_best_locus_color:
            SystemSettings.setColorBest(value);
            break;

        case R.id.settings_item_auto_club_select:
            SystemSettings.setAutoManualClubSelect(value);
            break;
        case R.id.settings_swing_data_unit:
            // itemIndex selects the SETTINGS_UNIT row and must be 0 to 4, e.g. index 1 gives "m,
            // km/h, kg" if those are the resource texts. The text shown is updated before the
            // values are stored.
            swing_data_unit = String.format("%s, %s, %s", getResources().getString(SETTINGS_UNIT[itemIndex][0]), getResources().getString(
                    SETTINGS_UNIT[itemIndex][1]), getResources().getString(SETTINGS_UNIT[itemIndex][2]));
            settingUnit.setText(swing_data_unit);

            // The unit type stores value, while the three unit resources come from the row chosen
            // by itemIndex.
            SystemSettings.setUnitType(value);

            SystemSettings.setUnitDistance(SETTINGS_UNIT[itemIndex][0]);
            SystemSettings.setUnitSpeed(SETTINGS_UNIT[itemIndex][1]);
            SystemSettings.setUnitForce(SETTINGS_UNIT[itemIndex][2]);
            break;

        default:
            break;
        }
    }
}
