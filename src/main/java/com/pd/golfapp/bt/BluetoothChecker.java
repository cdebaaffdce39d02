package com.pd.golfapp.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

/**
 * Static helpers only. The checked flag lives in process memory, so it resets when the process
 * restarts.
 */
public class BluetoothChecker {

    public static final String BT_DEVICE_TAG = "mx-g102";
    public static final String BT_DEVICE_CSR_TAG = "mx-g102a";

    // Flag to check if the Bluetooth is checked or not
    private static boolean isBluetoothChecked;

    public static boolean isBluetoothEnabled() {
        // Check whether Bluetooth is enabled or not in the device
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, which is reported as disabled.
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    public static void requestEnableBt(Context pContext) {
        // Ask user to enable Bluetooth
        if (!BluetoothConfig.SIMULATOR) {
            // pContext must be an Activity or the cast throws. The result returns with request
            // code 3.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) pContext).startActivityForResult(enableBtIntent, 3);
        }
    }

    public static boolean isBluetoothChecked() {
        return isBluetoothChecked;
    }

    public static void setBluetoothChecked(boolean isBluetoothChecked) {
        BluetoothChecker.isBluetoothChecked = isBluetoothChecked;
    }

    /**
     * Names containing BT_DEVICE_CSR_TAG also match, because "mx-g102a" contains "mx-g102".
     */
    public static boolean isGSADevice(BluetoothDevice pDevice) {
        // Check whether the device name contains "mx-g102"
        return (pDevice != null && pDevice.getName() != null && pDevice.getName().toLowerCase().contains(BT_DEVICE_TAG));
    }

    public static void startBtService(Context pContext) {
        startBtService(pContext, null);
    }

    public static void startBtService(Context pContext, String pCmd) {
        // For simulator don't start the bluetooth service
        if (!BluetoothConfig.SIMULATOR) {
            Intent intent = new Intent(pContext, BluetoothService.class);
            // A null command starts the service with no "CMD" extra.
            if (pCmd != null) {
                intent.putExtra("CMD", pCmd);
            }
            pContext.startService(intent);
        }
    }

}
