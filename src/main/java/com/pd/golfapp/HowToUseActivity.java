/*
 * Shows a paged how-to guide. onCreate fills a ViewFlow with ten page layouts and gives any page
 * holding the background animation view a seven-frame image list. A static in-app navigation flag
 * on BtMessageDialogActivity decides whether onResume runs the Bluetooth check and asks for the
 * swing data count. onCreate sets the flag so the first resume skips both, onResume clears it, and
 * leaving through finishAndSetResult sets it again. The Bluetooth message receiver is registered
 * in onResume and unregistered in onPause, so it listens only while this screen is in front.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.view.AnimationImageView;
import com.pd.golfapp.view.ViewFlow;
import com.pd.gsapro.R;

public class HowToUseActivity extends Activity {
	
	private static final String TAG = "HowToUseActivity";
    private static final int REQUEST_CODE_MSG_DIALOG = 0;
    
    private BluetoothMsgReceiver mBtMsgReceiver;
    private IntentFilter mBtMsgFilter = new IntentFilter();
    private ViewFlow mViewFlow;
    private BluetoothConfig mBluetoothConfig;
    
    /**
     * Page layouts in display order; the ViewFlow receives them through setList in onCreate.
     */
    private static final int[] mList=new int[]{R.layout.how_to_use_1,
    	R.layout.how_to_use_2, R.layout.how_to_use_3, R.layout.how_to_use_4, R.layout.how_to_use_5, 
    	R.layout.how_to_use_6, R.layout.how_to_use_7, R.layout.how_to_use_8, R.layout.how_to_use_9, 
    	R.layout.how_to_use_10};
        
	private ViewFlow.onViewFlowMotionListener mViewFlowOnMotionListener = new ViewFlow.onViewFlowMotionListener() {
		
		@Override
		public void onTouchUp() {
			
		}
		
		@Override
		public void onTouchMove() {
			
		}
		
		@Override
		public void onTouchDown() {
			
		}
		
		@Override
		public void onScrollComplete() {
			
		}
		
		@Override
		public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
		}
		
		@Override
		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
		}
	};
    /**
     * Frames for the first page's background animation: one blue frame followed by six black ones.
     */
    private static final int[] how_to_1_animation_list = {R.drawable.how_to_use_1_blue, R.drawable.how_to_use_1_black, 
    	R.drawable.how_to_use_1_black, R.drawable.how_to_use_1_black, R.drawable.how_to_use_1_black, 
    	R.drawable.how_to_use_1_black, R.drawable.how_to_use_1_black};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.how_to_use_main);
        mViewFlow = findViewById(R.id.main_gallery);
        mViewFlow.setOnViewFlowScrollListener(mViewFlowOnMotionListener);
        mViewFlow.setOnMakeViewListener(new ViewFlow.MakeViewListener(){
			@Override
			public void onMakeView(View v) {
				AnimationImageView animaImage;
				if(v != null){
					animaImage = v.findViewById(R.id.how_to_1_background_anim);
					if(animaImage != null){
						animaImage.setImageList(how_to_1_animation_list);
						animaImage.setDuration(500);
					}
				}
			}
        });
        mViewFlow.setList(mList);
        // in-app navigation does not need to go to bluetooth setting
        BtMessageDialogActivity.setIsInAppNavigation(true);
        
        mBluetoothConfig = new BluetoothConfig(this);
        
        setupBtMsgReceiver();

    }
    
    @Override
    protected void onResume() {
        registerReceiver(mBtMsgReceiver, mBtMsgFilter);
        // When the flag is clear, the checked flag stops the enable prompt from repeating on
        // back-to-back resumes: with Bluetooth off, the first resume sets it and prompts, the next
        // finds it set and clears it without prompting, and the one after prompts again.
        if(!BtMessageDialogActivity.isInAppNavigation()) {
            // Bluetooth must be on. Verify this first.
            if(!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
                BluetoothChecker.setBluetoothChecked(true);
                BluetoothChecker.requestEnableBt(this);
            } else {
                BluetoothChecker.setBluetoothChecked(false);
            }
            
            // Send intent to get a response of number of swing data
            // sitting in GSA
            requestTempSwingDataCountIntent();
        }
        
        // reset the flag
        BtMessageDialogActivity.setIsInAppNavigation(false);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        unregisterReceiver(mBtMsgReceiver);
        super.onPause();
    }
    
    private void setupBtMsgReceiver() {
        // The filter is built once here and reused by every registerReceiver call in onResume.
        mBtMsgReceiver = new BluetoothMsgReceiver(0);
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
        mBtMsgFilter
                .addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
        mBtMsgFilter
                .addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
    }

    private void requestTempSwingDataCountIntent() {
        Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
        sendBroadcast(intent);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For the message dialog, a RESULT_OK that carries an intent finishes this screen with
        // RESULT_FIRST_USER when insertDbInBackground is false or missing, and otherwise only
        // marks MainActivity for a background database update and stays. For request code 3,
        // RESULT_OK starts the Bluetooth service.
        switch(requestCode) {
            case REQUEST_CODE_MSG_DIALOG:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    if (!intent.getBooleanExtra("insertDbInBackground",
                            false)) {
                        // Go back to Main screen
                        MainActivity.setNeedUpdateScreen(true);
                        finishAndSetResult(Activity.RESULT_FIRST_USER);
                    } else {
                        MainActivity.setNeedUpdateDbInBackground(true);
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothChecker.startBtService(this);
                } 
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }   
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled on key up and routed through the close path, so it returns
            // RESULT_CANCELED like the close button.
            case KeyEvent.KEYCODE_BACK:
                doCloseButton(null);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * The view argument is never read, which is why onKeyUp can pass null.
     */
    public void doCloseButton(View view) {
        finishAndSetResult(Activity.RESULT_CANCELED);
    }
    
    private void finishAndSetResult(int resultCode) {
        // Setting the flag before finish makes the next onResume that reads it treat the return as
        // in-app navigation and skip the Bluetooth check.
        setResult(resultCode);
        // tell BtMessageDialogActivity it is from in-app navigation
        BtMessageDialogActivity.setIsInAppNavigation(true);
        finish();
    }
}
