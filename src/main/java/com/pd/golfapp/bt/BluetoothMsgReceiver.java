/*
 * Turns Bluetooth broadcast intents into a popup dialog activity. A transfer-complete action
 * launches nothing and only broadcasts a request for the stored swing count. Other actions fill in
 * dialog type and message extras, and an unlisted action still opens the dialog without them.
 * Before launching, static flags are set on MainActivity and the dialog activity.
 */
package com.pd.golfapp.bt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pd.golfapp.BtMessageDialogActivity;
import com.pd.golfapp.MainActivity;
import com.pd.gsapro.R;

/**
 * This is a common Bluetooth Intent Receiver, therefore, if the intent has
 * something different then expected, an alert dialog will popup.
 * 
 */
public class BluetoothMsgReceiver extends BroadcastReceiver {
	
	/**
	 * -1 means no request code, so the dialog is started with plain startActivity and no result
	 * comes back.
	 */
	private int mDialogRequestCode = -1;
	
	public BluetoothMsgReceiver() {
		// no-op
	}
	
	/**
	 * With any code other than -1, onReceive casts the context to Activity, so this receiver must
	 * then get an Activity context.
	 */
	public BluetoothMsgReceiver(int dialogRequestCode) {
		mDialogRequestCode = dialogRequestCode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// If the count reply arrives as the report action, it is handled by the branch below.
		if( action.equals("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE")) {
			context.sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT"));
			return;
		}
		
		// after receiving message, pop up the dialog to show more details
		Intent msgDialogIntent = new Intent(context, BtMessageDialogActivity.class);
		
		if( action.equals("com.pd.golfapp.bt.action.SWING_DATA_COMING") ) {
			msgDialogIntent.putExtra("dialogType", BtMessageDialogActivity.DIALOG_TYPE_NON_CANCELABLE);
			msgDialogIntent.putExtra("dialogMessage", context.getResources().getString(R.string.bt_dialog_msg_swing_data_coming));
		}
		else if( action.equals("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT") ) {
			int recordCount = intent.getIntExtra("com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT", 0);
			int invalidCount = intent.getIntExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", 0);
			// Both counts zero means nothing to show, so no dialog opens.
			if( recordCount == 0 && invalidCount == 0 )
				// if there is no data to be shown, no need to use the dialog
				return;
			
			msgDialogIntent.putExtra("com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT", recordCount);
			// recordCount 3 gives the new-swings text formatted with "3"; recordCount 0 with
			// invalidCount 2 gives the unrecorded text; both zero never reaches here.
			msgDialogIntent.putExtra("dialogMessage", 
					recordCount > 0 ? String.format(context.getResources().getString(R.string.bt_dialog_msg_new_swings), String.valueOf(recordCount)) : (
						invalidCount != 0 ? String.format(context.getResources().getString(R.string.bt_dialog_msg_unrecorded_swings)) : 
							String.format(context.getResources().getString(R.string.bt_dialog_msg_connection_error))));
		}
		else if( action.equals("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE") ) {
			msgDialogIntent.putExtra("dialogType", BtMessageDialogActivity.DIALOG_TYPE_NON_CANCELABLE);
			msgDialogIntent.putExtra("dialogMessage", context.getResources().getString(R.string.bt_dialog_msg_swing_data_coming));
		}
		else if( action.equals("com.pd.golfapp.bt.action.GSA_LOW_BATTERY") ) {
			msgDialogIntent.putExtra("isLowBatteryDialog", true);
		}
		
		// If the dialog activity is already in the task, the activities above it are cleared and
		// that instance gets this intent instead of a new one.
		msgDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// clear the flag in case the user is still on MainActivity
		MainActivity.setIsTopPanelReceiverCanUnregister(false);
		MainActivity.setIsHideHelpMenu(true);
		
		BtMessageDialogActivity.setIsCalledFromMsg(true);
		
		// startActivityForResult needs an Activity, hence the cast.
		if( mDialogRequestCode != -1 ) {
			((Activity) context).startActivityForResult(msgDialogIntent, mDialogRequestCode);
		} else
			context.startActivity(msgDialogIntent);
	}
}
