/*
 * Keeps the app's user settings in static fields, backed by a private SharedPreferences file named
 * "settings", so any code can read them without a Context. loadSettings must run first: it opens
 * the preference file once, resets it on a version mismatch, and copies each stored value into a
 * static field. Getters read only those fields, and each setter updates a field and then writes it
 * back through saveSettings. Choice-style settings are stored as small index numbers but exchanged
 * with callers as string resource ids. The class also tracks the best swing for the selected club
 * head, a device identifier, upload settings, per-club lengths and the storage folder used for
 * golf files.
 */
package com.pd.golfapp.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.pd.golfapp.MainActivity;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.SwingData;
import com.pd.gsapro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class SystemSettings {
    /**
     * Preference keys; each one names a value in the "settings" file that loadSettings reads and a
     * setter writes.
     */
    private static final String SETTINGS_PREF_NAME    = "settings";
    private static final String PREF_VERSION          = "settings_pref_version";
    private static final String PREF_CLUBHEAD         = "settings_pref_clubhead";
    private static final String PREF_COLOR_BEST       = "settings_pref_color_best";
    private static final String PREF_COLOR_CUR        = "settings_pref_color_current";
    private static final String PREF_UNIT_TYPE        = "settings_pref_unit_type";
    private static final String PREF_UNIT_SPEED       = "settings_pref_unit_speed";
    private static final String PREF_UNIT_DISTANCE    = "settings_pref_unit_distance";
    private static final String PREF_UNIT_FORCE       = "settings_pref_unit_force";
    private static final String PREF_DATE_FORMAT      = "settings_pref_date_format";
    private static final String PREF_SHOW_BEST_LOCUS  = "settings_pref_show_best_locus";
    private static final String PREF_SHOW_LOCUS_EXTRA_INFO = "settings_pref_show_locus_extra_info";
    private static final String PREF_IS_HOW_TO_USE_SHOWN  = "settings_pref_is_how_to_use_shown";
    private static final String PREF_IS_FIRST_CONNECT_WIZARD = "settings_pref_first_connect_wizard";
    private static final String PREF_IS_FIRST_START = "settings_pref_first_start";
    private static final String PREF_IS_FEMALE_GOLFER = "settings_pref_is_female_golfer";
    /**
     * Despite the word "show" in the key text, the boolean stored under this key is true when the
     * golfer is hidden.
     */
    private static final String PREF_IS_HIDE_GOLFER   = "settings_pref_is_show_golfer";
    private static final String PREF_IS_AUTO_CLUB_SELECT = "settings_pref_is_auto_club_select";
    private static final String PREF_IS_TERMS_AGREED  = "settings_pref_is_terms_agreed";
    private static final String PREF_TRANS_BEST       = "settings_pref_transparency_best";
    private static final String PREF_TRANS_CUR        = "settings_pref_transparency_current";
    private static final String PREF_FW_VERSION       = "settings_pref_fw_version";
    private static final String PREF_FIRST_TIME_SHOW_HELP = "settings_pref_first_time_show_help";
    private static final String PREF_SHARE_FILE_INDEX = "settings_pref_share_file_index";
    private static final String PREF_PGA_PROFILE_VERSION = "settings_pref_pga_profile_version";

    public static final int COLOR_BLACK                 = 0xFF000000;
    public static final int COLOR_GREY                  = 0xFF7F7F7F;

    /**
     * Distance unit indices held in mUnitDistance; getUnitDistance turns them into string resource
     * ids.
     */
    public static final int UNIT_YDS                  = 0;
    public static final int UNIT_M                    = 1;

    public static final int UNIT_MPH                  = 0;
    public static final int UNIT_KMH                  = 1;
    public static final int UNIT_MPS                  = 2;

    /**
     * Unit system indices held in mUnitType; they are what gets persisted, while callers see
     * matching string resource ids.
     */
    public static final int IMPERIAL_UNIT             = 0;
    public static final int METRIC_1_UNIT             = 1;
    public static final int METRIC_2_UNIT             = 2;
    public static final int METRIC_3_UNIT             = 3;
    public static final int METRIC_4_UNIT             = 4;

    public static final int UNIT_LBS                  = 0;
    public static final int UNIT_KG                   = 1;

    /**
     * Date format indices held in mDateFormat and persisted; getDateFormat and setDateFormat
     * translate between these and string resource ids.
     */
    public static final int DATE_FORMAT_DD_MM         = 0;
    public static final int DATE_FORMAT_DMY_1         = 1;
    public static final int DATE_FORMAT_DMY_2         = 2;
    public static final int DATE_FORMAT_DMY_3         = 3;
    public static final int DATE_FORMAT_DMY_4         = 4;
    
    /**
     * Bit flags for mFirstShowHelp that can be combined; ALL is 0x1 | 0x2 | 0x4 = 0x7.
     */
    public static final int FIRST_TIME_SHOW_TOP_PANEL = 0x0001;
    public static final int FIRST_TIME_SHOW_MAIN      = 0x0002;
    public static final int FIRST_TIME_SHOW_GRAPH     = 0x0004;
    public static final int FIRST_TIME_SHOW_ALL       = 0x0007;

    /**
     * Indices into sColorList and sTransparentValueList: the current swing defaults to
     * sColorList[2] (0xFFFF6600), the best swing to sColorList[7] (Color.GREEN), and both
     * transparencies to sTransparentValueList[5] = 50.
     */
    public static final int DEFAULT_CUR_COLOR_INDEX   = 2;
    public static final int DEFAULT_BEST_COLOR_INDEX  = 7;
    public static final int DEFAULT_TRANSPARENT_INDEX = 5;
    public static final int DEFAULT_UNIT_TYPE         = IMPERIAL_UNIT;
    /**
     * IMPERIAL_UNIT is 0, so the default speed index is the same value as UNIT_MPH, and the
     * default distance index is the same as UNIT_YDS.
     */
    public static final int DEFAULT_UNIT_SPEED        = IMPERIAL_UNIT;
    public static final int DEFAULT_UNIT_DISTANCE     = IMPERIAL_UNIT;
    public static final int DEFAULT_UNIT_FORCE        = UNIT_LBS;
    public static final int DEFAULT_DATE_FORMAT       = DATE_FORMAT_DD_MM;

    public static final String DEFAULT_CLUBHEAD       = "Dri";
    /**
     * Palette the default colours are picked from by index; setColorBest and setColorCurrent store
     * any int they are given, not just an entry from this list.
     */
    public static final int[] sColorList                    = new int[]{ COLOR_BLACK,
                                                                         Color.YELLOW,
                                                                         0xFFFF6600, // Vivid Orange
                                                                         Color.MAGENTA,
                                                                         Color.RED,
                                                                         0xFF00CCFF, // Neon Blue
                                                                         Color.BLUE,
                                                                         Color.GREEN,
                                                                         0xFF9900CC // Purple
                                                                       };

    /**
     * Parallel arrays of equal length (11): a value at index i is shown as the label at the same
     * index, e.g. 50 is shown as "50%".
     */
    public static final int[] sTransparentValueList         = new int[]{ 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
    public static final String[] sTransparentDisplayList    = new String[]{ "0%", "10%", "20%", "30%", "40%", "50%",
                                                                            "60%", "70%", "80%", "90%", "100%" };

    /**
     * Stored under PREF_VERSION; loadSettings clears the whole preference file when the stored
     * number differs from this one.
     */
    private static final int VERSION_NUMBER  = 1;

    /**
     * Null until loadSettings runs and again after clearSharedPreferences. While it is null,
     * loadSettings will reload, saveSettings writes nothing, and getClubHeadLength returns -1.
     */
    private static SharedPreferences mPref     = null;
    /**
     * Filled by refreshBestSwing for the current club head; stays null when the database has no
     * best swing for it.
     */
    private static SwingData mBestSwing        = null;

    /**
     * In-memory defaults used before loadSettings. loadSettings replaces every field below from
     * the preferences, and for mIsFirstStart and mIsAutoClubSelect the default it passes to the
     * preferences is true, unlike the initial values here.
     */
    private static String mClubHead            = DEFAULT_CLUBHEAD;
    private static int    mColorBest           = sColorList[DEFAULT_BEST_COLOR_INDEX];
    private static int    mColorCurrent        = sColorList[DEFAULT_CUR_COLOR_INDEX];
    private static int    mDateFormat          = DEFAULT_DATE_FORMAT;
    private static boolean mShowBestLocus      = true;
    private static boolean mShowLocusExtraInfo = true;
    private static boolean mIsHowToUseShown    = false;
    private static boolean mIsFirstConnectWizard = true;
    private static boolean mIsFirstStart = false;
    private static boolean mIsFemaleGolf       = false;
    private static boolean mIsHideGolfer       = false;
    private static boolean mIsAutoClubSelect   = false;
    private static boolean mIsTermsAgreed      = false;
    private static int    mFirstShowHelp       = 0;
    private static int    mTransparencyBest    = sTransparentValueList[DEFAULT_TRANSPARENT_INDEX];
    private static int    mTransparencyCurrent = sTransparentValueList[DEFAULT_TRANSPARENT_INDEX];
    private static int    mUnitType            = DEFAULT_UNIT_TYPE;
    private static int    mUnitSpeed           = DEFAULT_UNIT_SPEED;
    private static int    mUnitDistance        = DEFAULT_UNIT_DISTANCE;
    private static int    mUnitForce           = DEFAULT_UNIT_FORCE;
    private static int    mFwVersion           = 0;
    private static int    mShareFileIndex      = 0;
    private static float  mPGAProfileVersion   = 0;

    public static SwingData getBestSwing()      {
        return mBestSwing;
    }
    
    public static String getClubHead() {
        return mClubHead;
    }

    public static int getColorBest() {
        return mColorBest;
    }

    public static int getColorCurrent() {
        return mColorCurrent;
    }

    /**
     * Maps the stored index to a string resource id; an index outside 0 to 4 falls through the
     * switch and keeps the dd_mmm id set before it.
     */
    public static int getDateFormat() {
        int dateFormat = R.string.settings_format_date_dd_mmm;
        switch ( mDateFormat ) {
        case DATE_FORMAT_DD_MM:
            dateFormat = R.string.settings_format_date_dd_mmm;
            break;
        case DATE_FORMAT_DMY_1:
            dateFormat = R.string.settings_format_date_dmy_1;
            break;
        case DATE_FORMAT_DMY_2:
            dateFormat = R.string.settings_format_date_dmy_2;
            break;
        case DATE_FORMAT_DMY_3:
            dateFormat = R.string.settings_format_date_dmy_3;
            break;
        case DATE_FORMAT_DMY_4:
            dateFormat = R.string.settings_format_date_dmy_4;
            break;
        }
        return dateFormat;
    }

    public static boolean getShowBestLocus() {
        return mShowBestLocus;
    }

    public static boolean getShowLocusExtraInfo() {
        return mShowLocusExtraInfo;
    }

    public static boolean getIsHowToUseShown() {
        return mIsHowToUseShown;
    }

    public static boolean getIsFirstConnectWizard() {
        return mIsFirstConnectWizard;
    }

    public static boolean getIsFirstStart() {
        return mIsFirstStart;
    }

    /**
     * In PGA display mode the answer comes from the gender chosen in MainActivity, not from the
     * saved preference. getSex, by contrast, always reads the saved flag.
     */
    public static boolean getIsFemaleGolf() {
        if ( MainActivity.sIsShowPgaMode ) {
            return ( MainActivity.sPgaDisplayGender == DatabaseHelper.PGA_GENDER_FEMALE );
        }
        else {
            return mIsFemaleGolf;
        }
    }

    public static boolean getIsHideGolfer() {
        return mIsHideGolfer;
    }

    public static boolean getIsAutoClubSelect() {
        return mIsAutoClubSelect;
    }

    public static boolean getIsTermsAgreed() {
        return mIsTermsAgreed;
    }
    
    public static int getFirstTimeShowHelp() {
        return mFirstShowHelp;
    }

    public static int getTransparencyBest() {
        return mTransparencyBest;
    }

    public static int getTransparencyCurrent() {
        return mTransparencyCurrent;
    }

    public static int getUnitDistance() {
        // Only UNIT_YDS gives the yards label; any other stored value, not just UNIT_M, gives
        // meters.
        return ( mUnitDistance == UNIT_YDS ) ? R.string.unit_yds : R.string.unit_m;
    }

    public static int getUnitForce() {
        return ( mUnitForce == UNIT_LBS ) ? R.string.unit_lbs : R.string.unit_kg;
    }

    public static int getUnitSpeed() {
        // An unknown index keeps the mph id, matching what setUnitSpeed stores for an unknown
        // resource id.
        int unitSpeed = R.string.unit_mph;
        switch ( mUnitSpeed ) {
        case UNIT_MPH:
            unitSpeed = R.string.unit_mph;
            break;
        case UNIT_KMH:
            unitSpeed = R.string.unit_kmh;
            break;
        case UNIT_MPS:
            unitSpeed = R.string.unit_mps;
            break;
        }
        return unitSpeed;
    }

    public static int getUnitType() {
        // Same scheme as getDateFormat: a stored index outside 0 to 4 reports the imperial label.
        int unitType = R.string.setting_swing_data_unit_imperial;
        switch (mUnitType) {
        case IMPERIAL_UNIT:
            unitType = R.string.setting_swing_data_unit_imperial;
            break;
        case METRIC_1_UNIT:
            unitType = R.string.setting_swing_data_unit_metric1;
            break;
        case METRIC_2_UNIT:
            unitType = R.string.setting_swing_data_unit_metric2;
            break;
        case METRIC_3_UNIT:
            unitType = R.string.setting_swing_data_unit_metric3;
            break;
        case METRIC_4_UNIT:
            unitType = R.string.setting_swing_data_unit_metric4;
            break;
        }
        return unitType;
    }

    public static int getSex() {
        // Reads the stored flag directly, so unlike getIsFemaleGolf it is not affected by PGA
        // display mode.
        return mIsFemaleGolf ? R.string.sex_female : R.string.sex_male;
    }

    /**
     * 取得顯示或隱藏
     *
     * @return 顯示或隱藏
     */
    public static int getShowHideGolfer() {
        return mIsHideGolfer ? R.string.settings_item_hide_golfer : R.string.settings_item_show_golfer;
    }

    public static int getAutoClubSelect() {
        return mIsAutoClubSelect ? R.string.settings_item_auto_club_select : R.string.settings_item_manual_club_select;
    }
    
    public static int getFwVersion() {
        return mFwVersion;
    }

    public static int getShareFileIndex() {
        return mShareFileIndex;
    }

    public static float getPGAProfileVersion() {
        return mPGAProfileVersion;
    }

    public static void clearSharedPreferences() {
        // Only drops the cached preference handle; the static values stay, and the next
        // loadSettings call opens the file again and reloads every field from it.
        mPref = null;
    }

    /**
     * Runs its body only while mPref is null, so repeated calls are cheap and only the first one,
     * or the first after clearSharedPreferences, reads from storage.
     */
    public static void loadSettings( Context context ) {
        if ( mPref == null ) {
            mPref = context.getSharedPreferences( SETTINGS_PREF_NAME, Context.MODE_PRIVATE );

            // -1 marks a file with no version key, such as a first install. Any stored version
            // other than VERSION_NUMBER makes the editor wipe every key before the reads below, so
            // they all return their defaults.
            int version = mPref.getInt( PREF_VERSION, -1 );
            if ( version != VERSION_NUMBER ) {
                SharedPreferences.Editor editor = mPref.edit();
                editor.clear();
                editor.commit();

                // 這裡不存檔, 改到後面的 if ( version == -1 )
            }
            // Goes through setClubHead rather than assigning the field, so an unknown stored name
            // is replaced by DEFAULT_CLUBHEAD and the best swing is loaded from the database
            // during this call.
            setClubHead( context, mPref.getString( PREF_CLUBHEAD, DEFAULT_CLUBHEAD ) );
            mUnitType = mPref.getInt( PREF_UNIT_TYPE, DEFAULT_UNIT_TYPE );
            mUnitSpeed = mPref.getInt( PREF_UNIT_SPEED, DEFAULT_UNIT_SPEED );
            mUnitDistance = mPref.getInt( PREF_UNIT_DISTANCE, DEFAULT_UNIT_DISTANCE );
            mUnitForce = mPref.getInt( PREF_UNIT_FORCE, DEFAULT_UNIT_FORCE );
            mDateFormat = mPref.getInt( PREF_DATE_FORMAT, DEFAULT_DATE_FORMAT );
            mShowBestLocus = mPref.getBoolean( PREF_SHOW_BEST_LOCUS, true );
            mShowLocusExtraInfo = mPref.getBoolean( PREF_SHOW_LOCUS_EXTRA_INFO, true );
            mIsHowToUseShown = mPref.getBoolean( PREF_IS_HOW_TO_USE_SHOWN, false );
            mIsFirstConnectWizard = mPref.getBoolean( PREF_IS_FIRST_CONNECT_WIZARD, true );
            // A missing key reads as true here even though the field starts as false, so a fresh
            // install reports a first start.
            mIsFirstStart = mPref.getBoolean( PREF_IS_FIRST_START, true );
            mIsFemaleGolf = mPref.getBoolean( PREF_IS_FEMALE_GOLFER, false );
            mIsHideGolfer = mPref.getBoolean( PREF_IS_HIDE_GOLFER, false );
            mIsAutoClubSelect = mPref.getBoolean( PREF_IS_AUTO_CLUB_SELECT, true );
            mIsTermsAgreed = mPref.getBoolean( PREF_IS_TERMS_AGREED, false );
            mFirstShowHelp = mPref.getInt( PREF_FIRST_TIME_SHOW_HELP, 0 );
            mColorBest = mPref.getInt( PREF_COLOR_BEST, sColorList[DEFAULT_BEST_COLOR_INDEX] );
            mColorCurrent = mPref.getInt( PREF_COLOR_CUR, sColorList[DEFAULT_CUR_COLOR_INDEX] );
            mTransparencyBest = mPref.getInt( PREF_TRANS_BEST, sTransparentValueList[DEFAULT_TRANSPARENT_INDEX] );
            mTransparencyCurrent = mPref.getInt( PREF_TRANS_CUR, sTransparentValueList[DEFAULT_TRANSPARENT_INDEX] );            
            mFwVersion = mPref.getInt( PREF_FW_VERSION, 0 );
            mShareFileIndex = mPref.getInt( PREF_SHARE_FILE_INDEX, 0 );
            mPGAProfileVersion = mPref.getFloat( PREF_PGA_PROFILE_VERSION, 0 );
            // Upload and identifier values are restored here as well. mUploadParam and mQueryURL
            // are not stored in preferences and keep their constant defaults.
            mUploadCondition = mPref.getInt( PREF_UPLOAD_CONDITION, UPLOAD_CONDITION_ALWAYS );
            mUploadMD5 = mPref.getString( PREF_UPLOAD_MD5, DEFAULT_UPLOAD_MD5 );
            mUploadURL = mPref.getString( PREF_UPLOAD_URL, DEFAULT_UPLOAD_URL );
            mWifiMacAddress = mPref.getString( PREF_WIFI_MAC_ADDRESS, DEFAULT_WIFI_MAC_ADDRESS );
            mUsedDefaultLength = mPref.getBoolean( PREF_USED_DEFAULT_LENGTH, true );

            mPref.getFloat( PREF_LENGTH + "Dri", -1 );
            mPref.getFloat( PREF_LENGTH + "3Wd", -1 );
            mPref.getFloat( PREF_LENGTH + "4Wd", -1 );
            mPref.getFloat( PREF_LENGTH + "5Wd", -1 );
            mPref.getFloat( PREF_LENGTH + "7Wd", -1 );
            mPref.getFloat( PREF_LENGTH + "3Rs", -1 );
            mPref.getFloat( PREF_LENGTH + "4Rs", -1 );
            mPref.getFloat( PREF_LENGTH + "5Rs", -1 );
            mPref.getFloat( PREF_LENGTH + "7Rs", -1 );
            mPref.getFloat( PREF_LENGTH + "3Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "4Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "5Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "6Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "7Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "8Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "9Ir", -1 );
            mPref.getFloat( PREF_LENGTH + "PW", -1 );
            mPref.getFloat( PREF_LENGTH + "AW", -1 );
            mPref.getFloat( PREF_LENGTH + "SW", -1 );
            mPref.getFloat( PREF_LENGTH + "48W", -1 );
            mPref.getFloat( PREF_LENGTH + "52W", -1 );
            mPref.getFloat( PREF_LENGTH + "56W", -1 );
            mPref.getFloat( PREF_LENGTH + "60W", -1 );
            mPref.getFloat( PREF_LENGTH + "64W", -1 );

            // The version key is written only when none was stored, so this block runs once for a
            // new file and not on later loads.
            if ( version == -1 ) {
                // Only run the following code once...
                SharedPreferences.Editor editor = mPref.edit();
                editor.putInt( PREF_VERSION, VERSION_NUMBER );
                editor.commit();
            }
        }
    }

    /**
     * Chooses the typed put method from the value's runtime class. Anything that is not a String,
     * Boolean or Float is cast to Integer, so callers must pass boxed ints for everything else.
     * With mPref still null the value is not written, although the setter has already changed its
     * field.
     */
    public static void saveSettings( String key, Object value ) {
        if ( mPref != null ) {
            SharedPreferences.Editor editor = mPref.edit();
            if ( value instanceof String ) {
                editor.putString( key, (String)value );
            }
            else if ( value instanceof Boolean ) {
                editor.putBoolean( key, (Boolean)value );
            }
            else if ( value instanceof Float ) {
                editor.putFloat( key, (Float)value );
            }
            else {
                editor.putInt( key, (Integer)value );
            }
            // commit writes synchronously, so the value is on disk before this method returns.
            editor.commit();
        }
    }

    /**
     * Replaces mBestSwing with the database's best swing for the given club head, or with null
     * when it has none.
     */
    public static void refreshBestSwing( Context context, String clubHead ) {
        // init has to come before getInstance. The database is opened only around the single query
        // and closed before the swing's derived data is requested.
        DatabaseHelper.init( context );
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        dbHelper.openDatabase();
        mBestSwing = dbHelper.getBestSwing( clubHead );
        dbHelper.closeDatabase();

        // 如果 Best Swing 有資料的話，需要預先取得計算後的資料
        if ( mBestSwing != null ) {
            // The return values are not kept here; the calls are made on the loaded swing and only
            // when one was found.
            mBestSwing.getLocusPts( context );
            mBestSwing.getSteadyTime();
            mBestSwing.getUpSwingTime();
            mBestSwing.getLocusDirectionMarker( context );
            mBestSwing.getLocusSpeed( context );
        }
    }

    public static void setIsHowToUseShown( Context context, boolean isShown ) {
        mIsHowToUseShown = isShown;
        saveSettings( PREF_IS_HOW_TO_USE_SHOWN, isShown );
    }

    public static void setIsFirstConnectWizard( boolean isFirstConnectWizard ) {
        saveSettings( PREF_IS_FIRST_CONNECT_WIZARD, isFirstConnectWizard );
        mIsFirstConnectWizard = isFirstConnectWizard;
    }

    public static void setIsFirstStart( boolean isFirstStart ) {
        mIsFirstStart = isFirstStart;
        saveSettings( PREF_IS_FIRST_START, mIsFirstStart );
    }

    public static void setIsFemaleGolfer(boolean isFemale) {
        mIsFemaleGolf = isFemale;
        saveSettings( PREF_IS_FEMALE_GOLFER, mIsFemaleGolf );
    }

    public static void setIsHideGolfer(boolean isHide) {
        mIsHideGolfer = isHide;
        saveSettings(PREF_IS_HIDE_GOLFER, mIsHideGolfer);
    }

    public static void setIsAutoClubSelect(boolean isAuto) {
        mIsAutoClubSelect = isAuto;
        saveSettings(PREF_IS_AUTO_CLUB_SELECT, mIsAutoClubSelect);
    }

    public static void setIsTermsAgreed( boolean isAgreed ) {
        mIsTermsAgreed = isAgreed;
        saveSettings( PREF_IS_TERMS_AGREED, mIsTermsAgreed );
    }

    /**
     * Stores the whole bit mask, so callers that want to set one flag must OR it with
     * getFirstTimeShowHelp first, e.g. 0x1 | 0x4 = 0x5.
     */
    public static void setFirstTimeShowHelp( int status ) {
        mFirstShowHelp = status;
        saveSettings( PREF_FIRST_TIME_SHOW_HELP, mFirstShowHelp );
    }

    /**
     * Validates and selects the club head without writing it to preferences, then reloads the best
     * swing for the head that was actually chosen, which may be DEFAULT_CLUBHEAD.
     */
    public static void setClubHead( Context context, String clubHead ) {
        saveClubHead( clubHead, false );
        refreshBestSwing( context, mClubHead );
    }

    /**
     * Accepts only names found as keys in ClubHeadEntity.sClubHeadMap; anything else, null
     * included, becomes DEFAULT_CLUBHEAD. Example: saveClubHead("XYZ", true) sets and saves "Dri".
     * It persists only when isBackupDB is true.
     */
    public static void saveClubHead( String clubHead, boolean isBackupDB ) {
        if ( ClubHeadEntity.sClubHeadMap.get( clubHead ) != null ) {
            mClubHead = clubHead;
        }
        else {
            mClubHead = DEFAULT_CLUBHEAD;
        }
        if ( isBackupDB ) {
            saveSettings( PREF_CLUBHEAD, mClubHead );
        }
    }

    public static void setColorBest( int color ) {
        mColorBest = color;
        saveSettings( PREF_COLOR_BEST, mColorBest );
    }

    public static void setColorCurrent( int color ) {
        mColorCurrent = color;
        saveSettings( PREF_COLOR_CUR, mColorCurrent );
    }

    /**
     * Reverse of getDateFormat: takes a string resource id and stores its index. Any other id
     * stores DATE_FORMAT_DD_MM, e.g. passing R.string.unit_mph saves 0.
     */
    public static void setDateFormat( int dateFormat ) {
        switch ( dateFormat ) {
        case R.string.settings_format_date_dd_mmm:
            mDateFormat = DATE_FORMAT_DD_MM;
            break;
        case R.string.settings_format_date_dmy_1:
            mDateFormat = DATE_FORMAT_DMY_1;
            break;
        case R.string.settings_format_date_dmy_2:
            mDateFormat = DATE_FORMAT_DMY_2;
            break;
        case R.string.settings_format_date_dmy_3:
            mDateFormat = DATE_FORMAT_DMY_3;
            break;
        case R.string.settings_format_date_dmy_4:
            mDateFormat = DATE_FORMAT_DMY_4;
            break;
        default:
            mDateFormat = DATE_FORMAT_DD_MM;
        }
        saveSettings( PREF_DATE_FORMAT, mDateFormat );
    }

    /**
     * An unrecognized resource id is treated as male. The saved flag changes only the non-PGA
     * result of getIsFemaleGolf.
     */
    public static void setSex( int sex ) {
        switch ( sex ) {
        case R.string.sex_male:
            mIsFemaleGolf = false;
            break;
        case R.string.sex_female:
            mIsFemaleGolf = true;
            break;
        default:
            mIsFemaleGolf = false;
            break;
        }
        saveSettings( PREF_IS_FEMALE_GOLFER, mIsFemaleGolf );
    }


    /**
     * An unrecognized id shows the golfer, i.e. stores false.
     */
    public static void setShowHideGolfer( int showHide ) {
        switch ( showHide ) {
            case R.string.settings_item_show_golfer:
                mIsHideGolfer = false;
                break;
            case R.string.settings_item_hide_golfer:
                mIsHideGolfer = true;
                break;
            default:
                mIsHideGolfer = false;
                break;
        }
        saveSettings( PREF_IS_HIDE_GOLFER, mIsHideGolfer );
    }

    /**
     * An unrecognized id selects manual mode, which differs from the true default that
     * loadSettings uses when nothing is stored.
     */
    public static void setAutoManualClubSelect( int autoManual ) {
        switch ( autoManual ) {
        case R.string.settings_item_auto_club_select:
            mIsAutoClubSelect = true;
            break;
        case R.string.settings_item_manual_club_select:
            mIsAutoClubSelect = false;
            break;
        default:
            mIsAutoClubSelect = false;
            break;
        }
        saveSettings( PREF_IS_AUTO_CLUB_SELECT, mIsAutoClubSelect );
    }
    
    /**
     * Each call flips the flag and persists it immediately, so two calls restore the starting
     * state.
     */
    public static void toggleShowBestLocus() {
        mShowBestLocus = !mShowBestLocus;
        saveSettings( PREF_SHOW_BEST_LOCUS, mShowBestLocus );
    }

    public static void toggleShowLocusExtraInfo() {
        mShowLocusExtraInfo = !mShowLocusExtraInfo;
        saveSettings( PREF_SHOW_LOCUS_EXTRA_INFO, mShowLocusExtraInfo );
    }

    /**
     * Stores the raw percentage given, without checking it against sTransparentValueList.
     */
    public static void setTransparencyBest( int transparent ) {
        mTransparencyBest = transparent;
        saveSettings( PREF_TRANS_BEST, mTransparencyBest );
    }

    public static void setTransparencyCurrent( int transparent ) {
        mTransparencyCurrent = transparent;
        saveSettings( PREF_TRANS_CUR, mTransparencyCurrent );
    }

    public static void setUnitDistance( int unit ) {
        // Only R.string.unit_m selects meters; any other id stores yards.
        mUnitDistance = ( unit == R.string.unit_m ) ? UNIT_M : UNIT_YDS;
        saveSettings( PREF_UNIT_DISTANCE, mUnitDistance );
    }

    public static void setUnitForce( int unit ) {
        // Only R.string.unit_kg selects kilograms; any other id stores pounds.
        mUnitForce = ( unit == R.string.unit_kg ) ? UNIT_KG : UNIT_LBS;
        saveSettings( PREF_UNIT_FORCE, mUnitForce );
    }

    /**
     * Example: setUnitSpeed(R.string.unit_kmh) stores 1, which getUnitSpeed maps back to
     * R.string.unit_kmh; an unrecognized id stores mph.
     */
    public static void setUnitSpeed( int unit ) {
        switch ( unit ) {
        case R.string.unit_mph:
            mUnitSpeed = UNIT_MPH;
            break;
        case R.string.unit_kmh:
            mUnitSpeed = UNIT_KMH;
            break;
        case R.string.unit_mps:
            mUnitSpeed = UNIT_MPS;
            break;
        default:
            mUnitSpeed = UNIT_MPH;
        }
        saveSettings( PREF_UNIT_SPEED, mUnitSpeed );
    }

    /**
     * Unrecognized resource ids store IMPERIAL_UNIT, so getUnitType then reports the imperial
     * label.
     */
    public static void setUnitType( int unit ) {
        switch ( unit ) {
        case R.string.setting_swing_data_unit_imperial:
            mUnitType = IMPERIAL_UNIT;
            break;
        case R.string.setting_swing_data_unit_metric1:
            mUnitType = METRIC_1_UNIT;
            break;
        case R.string.setting_swing_data_unit_metric2:
            mUnitType = METRIC_2_UNIT;
            break;
        case R.string.setting_swing_data_unit_metric3:
            mUnitType = METRIC_3_UNIT;
            break;
        case R.string.setting_swing_data_unit_metric4:
            mUnitType = METRIC_4_UNIT;
            break;
        default:
            mUnitType = IMPERIAL_UNIT;
        }
        saveSettings(PREF_UNIT_TYPE, mUnitType);
    }

    public static void setFwVersion( int version ) {
        mFwVersion = version;
        saveSettings( PREF_FW_VERSION, mFwVersion );
    }

    public static void setShareFileIndex( int index ) {
        mShareFileIndex = index;
        saveSettings( PREF_SHARE_FILE_INDEX, mShareFileIndex );
    }

    /**
     * Saved as a Float, so saveSettings uses putFloat, which matches the getFloat read in
     * loadSettings.
     */
    public static void setPGAProfileVersion( float version ) {
        mPGAProfileVersion = version;
        saveSettings( PREF_PGA_PROFILE_VERSION, version );
    }

    /**
     * Identifier and upload settings; only the MAC address, the upload URL, the MD5 value and the
     * upload condition are persisted.
     */
    private static final String PREF_WIFI_MAC_ADDRESS = "settings_pref_wifi_mac_address";
    /**
     * setWifiMacAddress(Context) compares against this default value to tell whether an identifier
     * has already been stored or generated.
     */
    public static final String DEFAULT_WIFI_MAC_ADDRESS = "000000000000";
    public static final String DEFAULT_UPLOAD_URL =
            "https://dev.golf-upload.example/~g102/upload_file.php";
    public static final String DEFAULT_QUERY_URL = "https://cloud.golf-domain.example/~g102/getDomain.php";
    public static final String DEFAULT_UPLOAD_MD5 = "UPLOAD_SECRET_PLACEHOLDER";
    public static final String DEFAULT_UPLOAD_PARAM = "?model=G102a&secret=";
    private static String mWifiMacAddress = DEFAULT_WIFI_MAC_ADDRESS;
    private static String mUploadURL = DEFAULT_UPLOAD_URL;
    private static String mUploadParam = DEFAULT_UPLOAD_PARAM;
    private static String mQueryURL = DEFAULT_QUERY_URL;
    private static String mUploadMD5 = DEFAULT_UPLOAD_MD5;

    private static final String PREF_UPLOAD_CONDITION = "settings_pref_upload_condition";
    private static final String PREF_UPLOAD_URL = "settings_pref_upload_URL";
    private static final String PREF_UPLOAD_MD5 = "settings_pref_upload_md5";
    /**
     * Values for mUploadCondition; the default, both here and when nothing is stored, is
     * UPLOAD_CONDITION_ALWAYS.
     */
    public static final int UPLOAD_CONDITION_DISABLED = 0;
    public static final int UPLOAD_CONDITION_WIFI = 1;
    public static final int UPLOAD_CONDITION_ALWAYS = 2;
    private static int mUploadCondition = UPLOAD_CONDITION_ALWAYS;

    public static int getUploadCondition() {
        return mUploadCondition;
    }

    public static String getUploadURL() {
        return mUploadURL;
    }

    public static String getUploadParam() {
        return mUploadParam;
    }

    public static String getQueryURL() {
        return mQueryURL;
    }

    public static String getUploadMD5() {
        return mUploadMD5;
    }

    /**
     * Refreshes the stored identifier from the Wi-Fi service first, so this needs a Context and
     * can write to preferences.
     */
    public static String getWifiMacAddress(Context context) {
        setWifiMacAddress(context);
        return mWifiMacAddress;
    }

    /**
     * Stores the string exactly as given; the normalization to 12 uppercase characters happens in
     * the Context overload.
     */
    public static void setWifiMacAddress(String macAddress) {
        mWifiMacAddress = macAddress;
        saveSettings(PREF_WIFI_MAC_ADDRESS, mWifiMacAddress);
    }

    /**
     * Produces a 12-character uppercase identifier. It uses the real Wi-Fi MAC when one is
     * available; otherwise it generates a random one once and keeps it. A value is written only
     * when it differs from the stored one, so unchanged calls do not touch preferences.
     */
    public static void setWifiMacAddress( Context context ) {
        WifiManager wifiMan = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        // Android 6 and later return the fixed placeholder 02:00:00:00:00:00 instead of null.
        if ( macAddress == null || macAddress.equals( "02:00:00:00:00:00" ) ) {
            // 還沒有連線過的話，就用 UUID 亂數來產生
            if ( mWifiMacAddress.equalsIgnoreCase( DEFAULT_WIFI_MAC_ADDRESS ) ) {
                // A UUID string is 36 characters in 8-4-4-4-12 groups, so substring(24) keeps the
                // final 12 hex digits and no dashes.
                macAddress = UUID.randomUUID().toString();
                // > Strip the dashes
                macAddress = macAddress.substring( 24 );
                // > Convert characters to typical MAC Address notation
                macAddress = macAddress.toUpperCase();
                // Saving the generated value replaces the default, so later calls without a
                // hardware MAC take the else branch and keep it.
                setWifiMacAddress( macAddress );
            }
            else {
                // > 如果已經用上面的方法產生過亂數 macAddress, 則不需要更新
            }
        }
        else {
            // Six colon-separated hex pairs collapse to 12 characters, which are uppercased so the
            // comparison and the stored form match the generated identifiers.
            macAddress = macAddress.replace( ":", "" );
            // > Convert characters to typical MAC Address notation
            macAddress = macAddress.toUpperCase();
            // The comparison ignores case, so a stored value that differs only in letter case is
            // not rewritten.
            if ( mWifiMacAddress.equalsIgnoreCase( macAddress ) ) {
                // > 如果已經存過相同的 macAddress, 則不需要更新
            }
            else {
                setWifiMacAddress( macAddress );
            }
        }
    }
    
    /**
     * The value is not checked against the three UPLOAD_CONDITION constants.
     */
    public static void setUploadCondition( int condition ) {
        mUploadCondition = condition;
        saveSettings( PREF_UPLOAD_CONDITION, mUploadCondition );
    }

    /**
     * Writes only to preferences: mUploadURL and getUploadURL keep the old value until
     * loadSettings reads the file again after clearSharedPreferences.
     */
    public static void setPrefUploadURL( String strUrl ) {
        saveSettings( PREF_UPLOAD_URL, strUrl );
    }

    /**
     * Per-club length keys are this prefix plus the club head name, e.g. "settings_length_of_7Ir".
     */
    private static final String PREF_LENGTH                  = "settings_length_of_";
    private static final String PREF_USED_DEFAULT_LENGTH     = "settings_default_length";
    private static boolean mUsedDefaultLength                = true;

    /**
     * True unless set otherwise; it is loaded from preferences with true as the default.
     */
    public static boolean isUsedDefaultLength() {
        return mUsedDefaultLength;
    }

    public static void setUsedDefaultLength( boolean isDefault ) {
        mUsedDefaultLength = isDefault;
        saveSettings( PREF_USED_DEFAULT_LENGTH, mUsedDefaultLength );
    }

    /**
     * Returns -1 when no length has been stored for that club or when loadSettings has not run.
     */
    public static float getClubHeadLength( String clubHead ) {
        if ( mPref != null ) {
            return mPref.getFloat( PREF_LENGTH + clubHead, -1 );
        }
        return -1;
    }

    /**
     * Persists right away through saveSettings; the Float boxing selects putFloat. It does nothing
     * while mPref is null.
     */
    public static void setClubHeadLength( String clubHead, float length ) {
        saveSettings( PREF_LENGTH + clubHead, length );
    }

    /**
     * Builds candidate external storage roots from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
     * EMULATED_STORAGE_TARGET environment variables; any of them may be unset, and each case has a
     * fallback.
     */
    private static String[] getExternalSDCardDirectory() {
        Pattern sDirSeparator = Pattern.compile("/");
        // A set, so a path reported twice is kept once; its iteration order, and so the order of
        // the returned array, is not defined.
        Set<String> dirs = new HashSet<String>();

        // Primary physical SD-CARD (not emulated)
        String rawExternalStorage = System.getenv( "EXTERNAL_STORAGE" );
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        String rawSecondaryStoragesStr = System.getenv( "SECONDARY_STORAGE" );
        // Primary emulated SD-CARD
        String rawEmulatedStorageTarget = System.getenv( "EMULATED_STORAGE_TARGET" );

        // With no emulated target, the primary root is EXTERNAL_STORAGE, or a fixed fallback path
        // when that is empty.
        if( TextUtils.isEmpty( rawEmulatedStorageTarget ) ) {
            // Device has physical external storage; use plain paths.
            if( TextUtils.isEmpty( rawExternalStorage ) ) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                dirs.add( "/storage/sdcard0" );
            } else {
                dirs.add( rawExternalStorage );
            }
        } else {
            // Device has emulated storage; external storage paths should have userId burned into them.
            String rawUserId = "";
            // Below API 17 no user id is appended.
            if( Build.VERSION.SDK_INT < 17 ) {
                rawUserId = "";
            } else {
                // Takes the last path segment of the primary external storage directory and treats
                // it as a user id only if Integer.valueOf accepts it. Example: a path ending in
                // "/emulated/0" gives "0"; a segment like "sdcard0" fails to parse, giving "".
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = sDirSeparator.split( path );
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf( lastFolder );
                    isDigit = true;
                } catch( NumberFormatException ignored ) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if( TextUtils.isEmpty( rawUserId ) ) {
                dirs.add( rawEmulatedStorageTarget );
            } else {
                // Example: target "/storage/emulated" with user id "0" becomes
                // "/storage/emulated/0" using the platform separator.
                dirs.add( rawEmulatedStorageTarget + File.separator + rawUserId );
            }
        }

        // Add all secondary storages
        if( !TextUtils.isEmpty( rawSecondaryStoragesStr ) ) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split( File.pathSeparator );
            // Secondary roots are split on the path separator (":" on Android) and merged into the
            // set.
            Collections.addAll( dirs, rawSecondaryStorages );
        }

        // The array may contain paths that do not exist; getDirectory checks them by creating
        // folders.
        return dirs.toArray( new String[dirs.size()] );
    }

    /**
     * The app's internal files folder is always at index 0, followed by the external candidates in
     * the set's order.
     */
    public static String[] getDirectories( Context context ) {
        List<String> folders = new ArrayList<String>();
        folders.add( context.getFilesDir().toString() );

        String[] paths = getExternalSDCardDirectory();
        for( int i = 0; i < paths.length; i++ ) {
            folders.add( paths[i] );
        }

        return folders.toArray( new String[folders.size()] );
    }

    /**
     * Tries candidates from the end of getDirectories' array toward the start, so external roots
     * are tried before the internal files folder at index 0. It returns the first root whose
     * golf/files folder exists or can be created.
     */
    public static String getDirectory( Context context ) {
        final String GOLF_FOLDER = "/golf/";
        final String FILES_FOLDER = GOLF_FOLDER + "files";
        String[] folders = getDirectories( context );
        int i = 0;

        // The loop variable is declared outside the loop so that, after the break, it still holds
        // the index of the root that worked.
        for( i = folders.length - 1; i >= 0; i-- ) {
            File file = new File( folders[i] + GOLF_FOLDER );
            // The result of this mkdir is not checked; if it fails, the nested mkdir below also
            // fails and the loop moves on to the next root.
            if( !file.exists() ) file.mkdir();
            file = new File( folders[i] + FILES_FOLDER );
            if( !file.exists() ) {
                if( file.mkdir() ) break;
            } else {
                break;
            }
        }

        // Returns the root itself, not the golf/files subfolder, so callers add that suffix
        // themselves.
        return folders[i];
    }
}
