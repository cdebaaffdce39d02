/*
 * Defines string constants only, with no logic. ACTION_ names cover connection state, swing data
 * transfer progress and errors, battery reports, temp swing data counts, link disconnect and test
 * mode. EXTRA_ names cover a transfer percentage, battery level, accelerometer data and swing data
 * counts. Every value is prefixed with this package name followed by an .action. or .extra.
 * segment.
 */
package com.pd.golfapp.bt;

public class BluetoothMessage {

    public static final String ACTION_NEED_BT_ENABLE = "com.pd.golfapp.bt.action.REQUEST_BT_ENABLE";

    /**
     * The value ends in ACTION_START_SERVICE, which differs from the constant name.
     */
    public static final String ACTION_REQ_START_SERVICE = "com.pd.golfapp.bt.action.ACTION_START_SERVICE";

    public static final String ACTION_BT_IDLE = "com.pd.golfapp.bt.action.BT_IDLE";

    public static final String ACTION_DEVICE_CONNECTING = "com.pd.golfapp.bt.action.DEVICE_CONNECTING";
    public static final String ACTION_DEVICE_CONNECTED = "com.pd.golfapp.bt.action.DEVICE_CONNECTED";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.pd.golfapp.bt.action.DEVICE_DISCONNECTED";

    public static final String ACTION_SWING_DATA_COMING = "com.pd.golfapp.bt.action.SWING_DATA_COMING";
    public static final String ACTION_SWING_DATA_PROCESSING = "com.pd.golfapp.bt.action.SWING_DATA_PROCESSING";
    public static final String ACTION_SWING_DATA_TRANSFER_COMPLETE = "com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE";
    public static final String ACTION_SWING_DATA_ERROR = "com.pd.golfapp.bt.action.SWING_DATA_ERROR";
    public static final String ACTION_SWING_DATA_TRANSFER_PERCENTAGE = "com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE";
    /**
     * The value reverses the constant's wording and ends in BATTERY_LEVEL_REPORT, so a search by
     * value must use that order.
     */
    public static final String ACTION_REPORT_BATTERY_LEVEL = "com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT";
    public static final String ACTION_GSA_LOW_BATTERY = "com.pd.golfapp.bt.action.GSA_LOW_BATTERY";

    /**
     * From here to ACTION_REPORT_ACCEL_DATA, each value repeats the full constant name, ACTION_
     * prefix included, after the action segment.
     */
    public static final String ACTION_REQUEST_TEMP_SWING_DATA_COUNT = "com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT";
    public static final String ACTION_REPORT_TEMP_SWING_DATA_COUNT = "com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT";

    public static final String ACTION_REQ_LINK_DISCON = "com.pd.golfapp.bt.action.ACTION_REQ_LINK_DISCON";
    public static final String ACTION_TEST_MODE_START = "com.pd.golfapp.bt.action.ACTION_TEST_MODE_START";
    public static final String ACTION_TEST_MODE_FINISH = "com.pd.golfapp.bt.action.ACTION_TEST_MODE_FINISH";
    public static final String ACTION_REPORT_ACCEL_DATA = "com.pd.golfapp.bt.action.ACTION_REPORT_ACCEL_DATA";

    public static final String EXTRA_SWING_DATA_TRANSFER_PERCENTAGE = "com.pd.golfapp.bt.extra.SWING_DATA_TRANSFER_PERCENTAGE";
    /**
     * Like EXTRA_ACCEL_DATA, this value keeps the EXTRA_ prefix after the extra segment, unlike
     * the other extras.
     */
    public  static final String EXTRA_TEMP_SWING_DATA_COUNT= "com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT";

    public static final String EXTRA_ACCEL_DATA = "com.pd.golfapp.bt.extra.EXTRA_ACCEL_DATA";

    public static final String EXTRA_SWING_DATA_VALID_COUNT = "com.pd.golfapp.bt.extra.SWING_DATA_VALID_COUNT";
    public static final String EXTRA_SWING_DATA_INVALID_COUNT = "com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT";
    public static final String EXTRA_SWING_DATA_ERROR_COUNT = "com.pd.golfapp.bt.extra.SWING_DATA_ERROR_COUNT";
    public static final String EXTRA_SWING_DATA_INVALID_RET = "com.pd.golfapp.bt.extra.SWING_DATA_INVALID_RET";

    public static final String EXTRA_BATTERY_LEVEL = "com.pd.golfapp.bt.extra.BATTERY_LEVEL";

}
