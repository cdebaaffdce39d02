/*
 * Keeps the paired golf device's MAC address, last battery level, invalid swing count and whether
 * the low-battery dialog was shown, in one private SharedPreferences file. It also holds static
 * flags for logging and simulator mode. Each save writes right away through commit(), and each
 * clear stores a default value instead of removing the key.
 */
package com.pd.golfapp.bt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class BluetoothConfig {

    public static final boolean LOG_ENABLED = false;

    // Flag to bypass the Bluetooth logic ( For use with simulator )
    public static final boolean SIMULATOR = Build.MODEL.equalsIgnoreCase("sdk") && Build.PRODUCT.equalsIgnoreCase("sdk");

    // Low battery charge percentage
    public static final int LOW_BATTERY_PERCENTAGE = 18;

    /**
     * All keys below live in this one file, so every BluetoothConfig instance reads and writes the
     * same values.
     */
    private static final String PREFS_NAME = "golfAppBtConfig";
    private static final String PREF_BT_MAC_ADDRESS = "prefBtMacAddress";
    private static final String PREF_BT_BATTERY_LEVEL = "prefBtBatteryLevel";
    private static final String PREF_BT_INVALID_SWING_COUNT = "prefBtInvalidSwingCount";
    private static final String PREF_IS_BATTERY_DIALOG_SHOWN = "prefIsBatteryDialogShown";

    private SharedPreferences prefs;

    public BluetoothConfig(Context pContext) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getGolfDeviceMacAddress() {
        return getMacAddressFromPrefs();
    }

    public void saveGolfDeviceMacAddress(String pMacAddress) {
        saveMacAddressToPrefs(pMacAddress);
    }

    public void clearGolfDeviceMacAddress() {
        // Clearing stores an empty string, which is also what the getter returns when nothing was
        // ever saved, so callers cannot tell the two apart.
        saveGolfDeviceMacAddress("");
    }

    public int getGolfDeviceBatteryLevel() {
        return getBatteryLevelFromPrefs();
    }

    public void saveGolfDeviceBatteryLevel(int pBatteryLevel) {
        saveBatteryLevelToPrefs(pBatteryLevel);
    }

    public void clearGolfDeviceBatteryLevel() {
        // Clearing stores 0, while a never-saved level reads as -1, so after a clear the getter
        // returns 0, not -1.
        saveBatteryLevelToPrefs(0);
    }

    public int getInvalidSwingCount() {
        return getInvalidSwingCountFromPrefs();
    }

    public void saveInvalidSwingCount(int pInvalidSwingCount) {
        saveInvalidSwingCountToPrefs(pInvalidSwingCount);
    }

    public void clearInvalidSwingCount() {
        saveInvalidSwingCountToPrefs(0);
    }

    private String getMacAddressFromPrefs() {
        return prefs.getString(PREF_BT_MAC_ADDRESS, "");
    }

    private void saveMacAddressToPrefs(String pMacAddr) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_BT_MAC_ADDRESS, pMacAddr);
        // commit() writes the change to disk before returning.
        editor.commit();
    }

    private int getBatteryLevelFromPrefs() {
        // The -1 default marks a level that was never saved.
        return prefs.getInt(PREF_BT_BATTERY_LEVEL, -1);
    }

    private void saveBatteryLevelToPrefs(int pBatteryLevel) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_BT_BATTERY_LEVEL, pBatteryLevel);
        editor.commit();
    }

    private int getInvalidSwingCountFromPrefs() {
        return prefs.getInt(PREF_BT_INVALID_SWING_COUNT, 0);
    }

    private void saveInvalidSwingCountToPrefs(int pInvalidSwingCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_BT_INVALID_SWING_COUNT, pInvalidSwingCount);
        editor.commit();
    }

    public boolean getBatteryDialogShownFromPrefs() {
        // Defaults to false, so the dialog counts as not shown until true is saved.
        return prefs.getBoolean(PREF_IS_BATTERY_DIALOG_SHOWN, false);
    }

    public void saveBatteryDialogShownToPrefs(boolean pIsBatteryDialogShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_IS_BATTERY_DIALOG_SHOWN, pIsBatteryDialogShown);
        editor.commit();
    }
    
}
