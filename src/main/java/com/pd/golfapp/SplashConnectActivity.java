/*
 * Runs the first-start Bluetooth pairing flow for a GSA device: it asks for Bluetooth to be
 * enabled, animates a waiting screen while discovery runs, opens a device list, bonds with the
 * chosen address, then shows success or a retry dialog. Every screen change goes through
 * updateView, which stores mCurState first, because setTextAndBackground and setBackground read
 * that state to pick text styling and image scaling. One Handler carries the animation, the
 * discovery timeout, the delayed transitions and the PIN timeout, so clearing its callbacks stops
 * all of them at once. A receiver registered in onResume and unregistered in onPause turns bond,
 * discovery and adapter events into screen changes, and onActivityResult handles the device list
 * and enable-Bluetooth results. On success the address is saved, a start-service broadcast is
 * sent, and the activity finishes with RESULT_OK after a short delay.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.bt.BluetoothService;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.golfapp.tool.Log;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.gsapro.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Finishes with RESULT_OK after a confirmed pairing, and with RESULT_CANCELED when the user closes
 * the screen, refuses to enable Bluetooth, cancels the reconnect dialog or backs out of the device
 * list with no data.
 */
public class SplashConnectActivity extends Activity {
	
	private static final String TAG = "SplashConnectActivity";
	
	// for debug purpose
	private static final boolean LOG_ENABLED = false;
	
    // Intent request codes
    private static final int REQUEST_CODE_CONNECT_DEVICE     = 0;
    private static final int REQUEST_CODE_ENABLE_BT          = 1;
    
    // Screen display timeouts (ms)
    private static final int PIN_SCREEN_TIME_OUT             = 1 * 60 * 1000;
    /**
     * After this long with no GSA device found, discovery is cancelled and the reconnect dialog is
     * shown.
     */
    private static final int WAIT_DEVICE_TIME_OUT            = 30 * 1000;
    /**
     * Frame period of the waiting animation, which alternates between the two images in
     * mWaitAnimation.
     */
    private static final int ANIMATION_TIME                  = 200;
    private static final int PAIRED_SCREEN_TIME_OUT          = 1 * 1000;
    /**
     * The wait screen waits 2 s before starting discovery when nothing is paired, and 5 s before
     * opening the device list when a GSA device is already bonded.
     */
    private static final int PAIRING_SCREEN_TIME_OUT         = 2 * 1000;
    private static final int PAIRING_FOUND_SCREEN_TIME_OUT   = 5 * 1000;

    // screen states
    private static final int SCREEN_REQUEST_BT_SCREEN        = 0;
    /**
     * These values are stored in mCurState, which is -1 until the first updateView call.
     */
    private static final int SCREEN_WAIT_DEVICE              = 1;
    private static final int SCREEN_SHOW_DEVICE_LIST         = 2;
    private static final int SCREEN_ASK_PIN_INPUT            = 3;
    private static final int SCREEN_SHOW_PAIRED              = 4;
    private static final int SCREEN_SHOW_FAILED              = 5;
    
    
    // the background animation resources
    private static final int[] mWaitAnimation = {R.drawable.first_start_2_device_blue,
		                                        R.drawable.first_start_2_device_red
		                                        };

    // if this activity is still alive
    public static boolean mIsConnectScreen;
    
    // android local adapter of the current device
    private BluetoothAdapter mBtAdapter;
    
    // current connection socket
    private BluetoothSocket mBtSocket;
    
    // the GSA device user selected
    // mDeviceMacAddress: the MAC Address of the above GSA device
    private BluetoothDevice mRemoteDevice;
    /**
     * Written by DeviceConnectTask on its background thread and read in onPostExecute on the main
     * thread.
     */
    private boolean mConnectSucceeded = false;
    
    // if a GSA device has been found or is already paired
    private boolean mGSADeviceFound = false;
    
    // if scan GSA device time out
    private boolean mIsDiscoveryTimeout = false;

    // current screen value
    private int mCurState = -1;
    
    // MAC address of the GSA device selected by user
    private String mDeviceMacAddress = null;
    
    /**
     * Created with the activity on the main thread, so every posted runnable runs on the UI thread
     * and can touch views directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Decoded once in onCreate and recycled in onDestroy.
     */
    private Bitmap mBackground;
    /**
     * Index into mWaitAnimation; reset to 0 each time the wait screen is entered.
     */
    private int mWaitAnimIndex = 0;
    
    private DeviceConnectTask mDeviceConnectTask;
    private TextView splash_pair_title;
    private TextView splash_pair_text1;
    private View splash_pair_ok;
    /**
     * The view's tag holds the bitmap it currently shows, so setBackground can recycle it before
     * decoding the next one.
     */
    private ImageView splash_pair_image;

    /**
     * Posted when the PIN screen is entered and again in onResume while still on it; removed in
     * onPause so it cannot fire while the screen is hidden.
     */
    private Runnable mPinScreenTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
		    showPinTimeOutDialog();
		}
	};
    
    private ConfirmDialog mPinTimeOutDialog;
	
	/**
	 * Reads and saves the MAC address of the last paired GSA device.
	 */
	private BluetoothConfig mBtConfig;
    
    /**
     * Built once here and used each time the receiver is registered in onResume.
     */
    private IntentFilter mIntentFilter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_pair_view);
        // Stops BluetoothService while pairing runs; the start-service broadcast is sent only when
        // the paired screen is reached.
        stopService(new Intent(this, BluetoothService.class));
        
        // May be null on hardware without Bluetooth; isBluetoothEnabled and doWaitForDevice check
        // for that.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        mBtConfig = new BluetoothConfig(this);

        splash_pair_title = findViewById(R.id.splash_pair_title);
        splash_pair_text1 = findViewById(R.id.splash_pair_text1);
        splash_pair_ok = findViewById(R.id.splash_pair_ok);
        splash_pair_image = findViewById(R.id.splash_pair_image);
        
        mBackground = ImageFlipper.decodeImageBaseScreenSize(this, R.drawable.swipe_view_bg);
        View backgroundView = findViewById(R.id.splash_pairing_view_background);
        if (backgroundView != null) {
        	backgroundView.setBackgroundDrawable(new BitmapDrawable(mBackground));
        }
        
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);  // adapter state change
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // device bond (paired) state change
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);  // find new device
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  // find process finished

        // Created here, before onResume can reach showReconnectDialog. Confirm restarts the search
        // from the wait screen, and cancel leaves with RESULT_CANCELED.
        mReconnectDialog = new ConfirmDialog(this,
        		                             R.layout.confirm_connect_dialog,
        		                             new ConfirmDialog.OnBtnPressListener() {
    	@Override
    	public void onConfirm() {
    	    updateView(SCREEN_WAIT_DEVICE);
    	}

    	@Override
    	public void onCancel() {
    	    finishAndSetResult(RESULT_CANCELED);
    	}
        });
        
        // Public static flag that is set while the activity exists and cleared in onDestroy.
        mIsConnectScreen = true;
    }
    
    /**
     * mCurState must be set before the view helpers run, because they branch on it.
     */
    private void updateView(int state) {
        mCurState = state;
        
        switch (state) {
        
        // if BT not opened, set background
        case SCREEN_REQUEST_BT_SCREEN:

        	// Blanks the title, text and image while the system enable-Bluetooth prompt is shown.
        	setTextAndBackground(true, 0, 0, 0, 0);
        	
            requestEnableBt();
            
            break;

         // if BT is opened, show wait animation
        case SCREEN_WAIT_DEVICE:
        {

        	// reset GSA device found state
        	mGSADeviceFound = false;
        	mIsDiscoveryTimeout = false;
        	mWaitAnimIndex = 0;
        	
        	setTextAndBackground(true,
                                 mWaitAnimation[mWaitAnimIndex],
                                 R.string.splash_connect_pair_title,
                                 R.string.splash_connect_wait_device, 0);
            
            // Drops any earlier animation, timeout or delayed transition so only the runnables
            // posted below are live.
            mHandler.removeCallbacksAndMessages(null);
            // Reposts itself every 200 ms; with two frames the index goes 0, 1, then wraps back to
            // 0.
            mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(++mWaitAnimIndex >= mWaitAnimation.length)
						mWaitAnimIndex = 0;
					
					setBackground(mWaitAnimation[mWaitAnimIndex]);
					
					mHandler.postDelayed(this, ANIMATION_TIME);
				}
            }, ANIMATION_TIME);
            
            // if Android device has already paired to the GSA device
            String macAddress = mBtConfig.getGolfDeviceMacAddress();
    		
    		// True if any bonded device's lowercased name contains BluetoothChecker.BT_DEVICE_TAG,
    		// or below if the saved address is still bonded.
    		mGSADeviceFound = hasPairedDevice();
    		
    		if(macAddress != null) {
    			if (isPairedDevice(macAddress)) {
    	    		mGSADeviceFound = true;
    	    	}
    		}
    		
            // If a device was found, the device list opens after 5 s; otherwise discovery starts
            // after 2 s.
            mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mGSADeviceFound) {
						updateView(SCREEN_SHOW_DEVICE_LIST);
					} else {
						doWaitForDevice(true);
					}
				}
            }, mGSADeviceFound ? PAIRING_FOUND_SCREEN_TIME_OUT : PAIRING_SCREEN_TIME_OUT);
        
            break;
        }

        case SCREEN_SHOW_DEVICE_LIST:
        	
        	// Setting this stops the discovery-finished handler from restarting the scan, and
        	// makes onResume keep this screen instead of restarting the flow.
        	mGSADeviceFound = true;

            // Stops the animation and any pending discovery timeout; doWaitForDevice(false) then
            // cancels a running scan without starting another.
            mHandler.removeCallbacksAndMessages(null);
            
        	doWaitForDevice(false);
        	
        	setTextAndBackground(true,
                                 0,
                                 R.string.splash_connect_select_device,
                                 R.string.splash_connect_password, 0);
            // The list runs in UNPAIR_MODE, and its result comes back in onActivityResult under
            // REQUEST_CODE_CONNECT_DEVICE.
            showDeviceListDialog();
            
            break;
            
        case SCREEN_ASK_PIN_INPUT:
            
            // Shows the PIN timeout dialog if no bond result arrives within one minute.
            mHandler.postDelayed(mPinScreenTimeOutRunnable, PIN_SCREEN_TIME_OUT);
            
            setTextAndBackground(true,
                    			 R.drawable.first_start_request_pair,
                    			 R.string.splash_connect_pair_title,
                    			 R.string.splash_connect_ask_pin, 0);

            break;
        
        case SCREEN_SHOW_PAIRED:
        {
        	Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_START_SERVICE");
        	sendBroadcast(intent);
        	
        	// Only a non-null, non-empty address is saved.
        	if (mDeviceMacAddress != null && !mDeviceMacAddress.equals("")) {
        		mBtConfig.saveGolfDeviceMacAddress(mDeviceMacAddress);
            }

            // Passing false hides the text and image and shows the OK view; title 0 clears the
            // title.
            setTextAndBackground(false,
            		             0,
            		             0, 0,
            		             R.string.splash_connect_paired_ok);
            
            mHandler.removeCallbacksAndMessages(null);
            // Keeps the success screen visible for one second before finishing with RESULT_OK.
            mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finishAndSetResult(RESULT_OK);
				}
            }, PAIRED_SCREEN_TIME_OUT);
            
            // Clears the first-start flag so the app knows pairing has been completed once.
            SystemSettings.setIsFirstStart(false);

            break;
        }

        case SCREEN_SHOW_FAILED:

            // Pairing failed: the PIN timeout is dropped and the user may search again or leave.
            mHandler.removeCallbacksAndMessages(null);
            showReconnectDialog(true);

            break;
        }
    }
    
    /**
     * A title or text of 0 shows an empty string. With showText false, only visibility changes and
     * the image is left as it is.
     */
    private void setTextAndBackground(boolean showText,
    		                          int background,
    		                          int title,
    		                          int text, int okText) {
    	
    	if(title == 0) {
    		splash_pair_title.setText("");
    	} else {
    		splash_pair_title.setText(title);
    	}
    	
    	if(showText) {
    		splash_pair_text1.setVisibility(View.VISIBLE);
        	splash_pair_image.setVisibility(View.VISIBLE);
            
            // On the device list screen the text is split at its last colon. For "ab:cd" the colon
            // is at index 2, so 0–3 ("ab:") is drawn large and 3–5 ("cd") in yellow at the
            // extra-large size. Without a colon, the text is shown with no spans.
            if(mCurState == SCREEN_SHOW_DEVICE_LIST) {

                String textString = (String) getResources().getText(text);
                int colorBeginIndex = textString.lastIndexOf(":");     // begin index of color

                SpannableString ss = new SpannableString(textString);
                if(colorBeginIndex != -1) {
                    int dimensValue = (int) getResources().getDimension(R.dimen.splash_text_size_large);
                    AbsoluteSizeSpan textSizeLarger = new AbsoluteSizeSpan(dimensValue);        // set span for large text size
                    ss.setSpan(textSizeLarger, 0, colorBeginIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.YELLOW);          // set span for yellow color
                    ss.setSpan(colorSpan, colorBeginIndex + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    int dimensValueXXLarge = (int) getResources().getDimension(R.dimen.splash_text_size_xxlarge);
                    AbsoluteSizeSpan textSizeXXLarger = new AbsoluteSizeSpan(dimensValueXXLarge);        // set span for extra large text size
                    ss.setSpan(textSizeXXLarger, colorBeginIndex + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                splash_pair_text1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                splash_pair_text1.setText(ss);
            } else {
                splash_pair_text1.setGravity(Gravity.CENTER);
                // Resets the text style, since the device list branch sizes and colours its text
                // with spans instead.
                splash_pair_text1.setTextAppearance(this, R.style.splash_text_normal);
                if(text == 0) {
    				splash_pair_text1.setText("");
    	    	} else {
    	    		splash_pair_text1.setText(text);
    	    	}
            }
        	
        	splash_pair_ok.setVisibility(View.GONE);
    		
        	setBackground(background);
    		
    	} else {
    		splash_pair_text1.setVisibility(View.GONE);
    		splash_pair_image.setVisibility(View.GONE);
    		splash_pair_ok.setVisibility(View.VISIBLE);
    	}
    }
    
	/**
	 * Recycles the previously shown bitmap before decoding the new one. Wait-screen animation
	 * frames are decoded at their resource size; every other image goes through ImageFlipper's
	 * screen-size decode.
	 */
	private void setBackground(int resId) {
    	
    	Bitmap background = (Bitmap) splash_pair_image.getTag();

        if(background != null) {
	        // free memory of the previous image
	    	background.recycle();
        }
    	
    	Bitmap bitmap;
    	
    	if(resId != 0 &&  mCurState == SCREEN_WAIT_DEVICE)
   			bitmap = BitmapFactory.decodeResource(getResources(), resId);
    	else
    		bitmap = ImageFlipper.decodeImageBaseScreenSize(this, resId);
		
	    splash_pair_image.setImageBitmap(bitmap);
	    
	    // On the PIN screen the image sits at the bottom-right with padding; every other screen
	    // centres it with no padding.
	    if (mCurState == SCREEN_ASK_PIN_INPUT) {
	    	int padding = (int) getResources().getDimension(R.dimen.splash_pairing_padding);
	    	splash_pair_image.setScaleType(ImageView.ScaleType.FIT_END);
	    	splash_pair_image.setPadding(0, 0, padding, padding);
	    } else {
	    	splash_pair_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	splash_pair_image.setPadding(0, 0, 0, 0);
	    }
	    
	    if(bitmap != null)
	    	splash_pair_image.setTag(bitmap);
    }
    
    /**
     * Turns system Bluetooth broadcasts into screen changes; it is active only between onResume
     * and onPause.
     */
    private BroadcastReceiver mConnectGsaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // bond state of a device changed: check if it is the selected device
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            	
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                
                try {
                    // An address that is not a valid Bluetooth address makes getRemoteDevice throw
                    // IllegalArgumentException, which is logged and the event ignored.
                    BluetoothDevice device = mBtAdapter.getRemoteDevice(mDeviceMacAddress);
                    
                    // Only events for the selected device count: bonded leads to success, a drop
                    // to no bond leads to failure, and BOND_BONDING is ignored.
                    if(newState == BluetoothDevice.BOND_BONDED && device.equals(bondDevice)) {
                        updateView(SCREEN_SHOW_PAIRED);
                    } else if(newState == BluetoothDevice.BOND_NONE && device.equals(bondDevice)) {
                    	updateView(SCREEN_SHOW_FAILED);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "error: " + e);
                }
            // discovery found a device: show the list if it is a GSA device
            } else if(action.equals(BluetoothDevice.ACTION_FOUND)) {
            	
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // Any GSA device found opens the device list, which also cancels discovery and
                // marks the device as found.
                if (BluetoothChecker.isGSADevice(device)) {
				    updateView(SCREEN_SHOW_DEVICE_LIST);
				}
                
            // if user turns BT off, request to enable it again
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            	
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                
                // If Bluetooth is switched off mid-flow, the enable request is shown again and its
                // result handled in onActivityResult.
                if(newState == BluetoothAdapter.STATE_OFF) {
                    requestEnableBt();
                }
                
            // discovery find process finished
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            	
                // no GSA device found yet and not timed out: scan again
                if (!mGSADeviceFound && !mIsDiscoveryTimeout) {
                	// Discovery keeps restarting after each pass until a GSA device is found or
                	// the 30 s timeout sets mIsDiscoveryTimeout.
                	if(mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    }

                    mBtAdapter.startDiscovery();
                }
            }
        }
    };
    
    /**
     * Always cancels a running scan first. With true it starts a new scan and arms the 30 s
     * timeout; with false it only stops scanning.
     */
    private void doWaitForDevice(boolean beginDiscovery) {
    	
    	if(mBtAdapter == null)
    		return;
    	
    	if(mBtAdapter.isDiscovering())
        	mBtAdapter.cancelDiscovery();
    	
    	if(beginDiscovery) {
    		
    		mBtAdapter.startDiscovery();
    	
    	    mHandler.postDelayed(new Runnable() {
			
                @Override
                public void run() {
					// Set before cancelling, so the discovery-finished broadcast that follows does
					// not start another scan.
					mIsDiscoveryTimeout = true;
					
					doWaitForDevice(false);
					
					// if scanning has not finished in about 30s, and the GSADevice is not in list,
                    //   user can manual choose to scan again
					showReconnectDialog(true);
                }
            }, WAIT_DEVICE_TIME_OUT);
    	}
    }
    
    // close button handler, exits this screen without connection
    public void doCloseButton(View view) {
    	finishAndSetResult(RESULT_CANCELED);
    }
    
    /**
     * Falls back to the enable-Bluetooth request if the adapter is off or missing.
     */
    private void showDeviceListDialog() {
        if(isBluetoothEnabled()) {
        	// show device select list
        	Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
            serverIntent.putExtra(BluetoothDeviceListActivity.EXTRA_MODE, BluetoothDeviceListActivity.UNPAIR_MODE);

            startActivityForResult(serverIntent, REQUEST_CODE_CONNECT_DEVICE);
        } else {
            requestEnableBt();
        }
    }
    
    // asks the user whether to scan again after the device search timed out or pairing failed
    private ConfirmDialog mReconnectDialog;
    
    // shown when the PIN input screen times out
    private void showPinTimeOutDialog() {
    	
    	// Built lazily on first use and reused after that. Confirm restarts at the
    	// enable-Bluetooth screen; cancel leaves the PIN screen as it is.
    	if (mPinTimeOutDialog == null) {
	        mPinTimeOutDialog = new ConfirmDialog(this,
                                                  R.layout.confirm_pin_time_out_dialog,
                                                  new ConfirmDialog.OnBtnPressListener() {

		    	@Override
		    	public void onConfirm() {
		    		updateView(SCREEN_REQUEST_BT_SCREEN);
		    	}

                @Override
                public void onCancel() {}
	        });
    	}

    	mPinTimeOutDialog.show();
        mPinTimeOutDialog.setDoubleBackForConfirm(true);
    }

    /**
     * The isShowing checks keep the dialog from being shown twice or dismissed when it is not
     * showing.
     */
    private void showReconnectDialog(boolean show) {
    	if(show) {
        	if(!mReconnectDialog.isShowing())
        		mReconnectDialog.show();
    	} else {
    		if(mReconnectDialog.isShowing())
        		mReconnectDialog.dismiss();
    	}
    }
    
    private void finishAndSetResult(int result) {

    	setResult(result);
        finish();
    }
    
    private void requestEnableBt() {
    	// the result is handled in onActivityResult
    	startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
    			               REQUEST_CODE_ENABLE_BT);   // 1
    }
    
    private boolean isBluetoothEnabled() {

        if(mBtAdapter != null && mBtAdapter.isEnabled()) {
            return true;
        }

        return false;
    }
    
    /**
     * Runs the direct RFCOMM connection attempt off the main thread; it is started only when
     * createBond cannot be looked up.
     */
    private void connectToDevice() {
        mDeviceConnectTask = new DeviceConnectTask();
        mDeviceConnectTask.execute();
    }
    
    /**
     * Resolves the selected device, opens an RFCOMM socket and connects. It counts as success only
     * if the connect succeeds and the address then appears among the bonded devices.
     */
    private class DeviceConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onCancelled() {
    		super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mRemoteDevice = mBtAdapter.getRemoteDevice(mDeviceMacAddress);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "get remote device error, invalid mac address");
                mConnectSucceeded = false;
                return null;
            }
    		
            try {
                // Tries the reflective createRfcommSocket on channel 1 first; any reflection
                // failure leaves mBtSocket null, so the UUID-based socket below is used instead.
                Method m = mRemoteDevice.getClass().getMethod("createRfcommSocket", int.class);
                mBtSocket = (BluetoothSocket) m.invoke(mRemoteDevice, 1);
            } catch (NoSuchMethodException e1) {
                
            } catch (IllegalAccessException e1) {
                
            } catch (InvocationTargetException e1) {
                
            }
            
    		if(mBtSocket == null) {
	    		try {
	                mBtSocket = mRemoteDevice.createRfcommSocketToServiceRecord(BluetoothService.mUuid);
                } catch (IOException e2) {
                }
    		}
    		
			try {
				// If both ways of creating the socket failed, mBtSocket is null and the
				// NullPointerException branch reports failure.
				mBtSocket.connect();    // if service not open, throws IOException
            } catch (IOException e) {
    			mConnectSucceeded = false;
    			closeConnection();
                return null;
            } catch (NullPointerException e) {
            	mConnectSucceeded = false;
            	closeConnection();
                return null;
            }
    		
            // The connection alone is not enough; the device must also be bonded by now.
            mConnectSucceeded = isPairedDevice(mDeviceMacAddress);
			
			return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	
        	// Runs on the main thread, so updateView can change the UI here. On the success path
        	// the socket is still open and is closed below; on failure it was already closed and
        	// set to null.
        	if (mConnectSucceeded) {
        		updateView(SCREEN_SHOW_PAIRED);
        	} else {
        		updateView(SCREEN_SHOW_FAILED);
        	}
        	
        	closeConnection();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        
        /**
         * A null socket raises NullPointerException, which is caught and logged instead of
         * rethrown.
         */
        private void closeConnection() {
			try {
				mBtSocket.close();
				mBtSocket = null;
            } catch (IOException e) {
            	Log.e(TAG, "close() of connect socket failed", e);
            } catch (NullPointerException e) {
            	Log.e(TAG, "socket not initialized");
            }
        }
    }
    
    /**
     * Exact, case-sensitive comparison of the given address with each bonded device's address;
     * null devices or addresses are skipped.
     */
    private boolean isPairedDevice(String mac) {

        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();

        if(devices.size() > 0) {
            for(BluetoothDevice device : devices) {
                if(device != null && device.getAddress() != null && device.getAddress().equals(mac)) {
                	return true;
                }
            }
        }

    	return false;
    }
    
    /**
     * Matches by name instead of address: a bonded device whose lowercased name contains
     * BT_DEVICE_TAG counts.
     */
    private boolean hasPairedDevice() {

        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();

        if(devices.size() > 0) {
            for(BluetoothDevice device : devices) {
                if(device != null && device.getName() != null && device.getName().toLowerCase().contains(BluetoothChecker.BT_DEVICE_TAG)) {
                	return true;
                }
            }
        }

    	return false;
    }
    
    @Override
    protected void onResume() { 
    	// Restarts the flow when no device has been found yet or the wait screen is still up. Once
    	// the device list or a later screen is reached, coming back from a child activity keeps
    	// the current screen.
    	if (!mGSADeviceFound ||
    	    (mGSADeviceFound && mCurState == SCREEN_WAIT_DEVICE)) {
	        updateView(isBluetoothEnabled() ?
	        		   SCREEN_WAIT_DEVICE :
	        		   SCREEN_REQUEST_BT_SCREEN);
    	}
    	
    	// Restores the PIN timeout that onPause removed.
    	if (mCurState == SCREEN_ASK_PIN_INPUT) {
    		mHandler.postDelayed(mPinScreenTimeOutRunnable, PIN_SCREEN_TIME_OUT);
    	}
    	
    	super.onResume();
    	
        registerReceiver(mConnectGsaReceiver, mIntentFilter);
    }
    
    @Override
    protected void onPause() {    	
    	super.onPause();
    	
    	// Removes the PIN timeout and the receiver. Unless the paired screen is showing, all
    	// handler tasks and discovery are stopped; the paired screen's pending finish is kept.
    	mHandler.removeCallbacks(mPinScreenTimeOutRunnable);
    	
        unregisterReceiver(mConnectGsaReceiver);

        if (mCurState != SCREEN_SHOW_PAIRED) {
            mHandler.removeCallbacksAndMessages(null);
            doWaitForDevice(false);
        }
    }
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
    	// Stops discovery and every pending runnable before bitmaps are recycled, so the animation
    	// cannot draw a recycled image.
    	doWaitForDevice(false);

        mHandler.removeCallbacksAndMessages(null);
        
        // Recycles the bitmap held in the image view's tag.
        setBackground(0);

        if(mBackground != null)
        	mBackground.recycle();
        
        mIsConnectScreen = false;
        
        // Closes the device list activity if it is still open.
        finishActivity(REQUEST_CODE_CONNECT_DEVICE);

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// On RESULT_OK with data, the chosen address is stored, the PIN screen is shown and
    	// bonding is attempted.
    	if (requestCode == REQUEST_CODE_CONNECT_DEVICE) {  // 0
    		
            if (resultCode == Activity.RESULT_OK) {
                
                if (data != null) {
                    mDeviceMacAddress = data.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    
                    updateView(SCREEN_ASK_PIN_INPUT);
                    
                    // stays true only when createBond is unavailable; then connect directly
                    boolean needUserInput = true;
                    
                    // try to pair first
                    try {
                        BluetoothDevice device = mBtAdapter.getRemoteDevice(mDeviceMacAddress);
                        
                        // BOND_NONE starts bonding through reflection, with the outcome arriving
                        // via the bond broadcast. BOND_BONDED jumps straight to success.
                        // BOND_BONDING leaves the PIN screen waiting for that broadcast.
                        if(device.getBondState() == BluetoothDevice.BOND_NONE) {
    							BluetoothDevice.class.getMethod("createBond").invoke(device);  
                        } else if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            updateView(SCREEN_SHOW_PAIRED);
                        }
                        
                        needUserInput = false;
                    } catch (NoSuchMethodException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                        needUserInput = false;
                    }

                    if(needUserInput) {
                        connectToDevice();
                    }
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                
                // A cancel that carries data moves to success only if the list reports the device
                // as paired; otherwise the current screen stays. A cancel with no data leaves the
                // activity.
                if(data != null) {
                    boolean paired = data.getBooleanExtra(BluetoothDeviceListActivity.EXTRA_PAIRED, false);
                    
                    if(paired) {
                        updateView(SCREEN_SHOW_PAIRED);
                    }
                } else {
                    finishAndSetResult(RESULT_CANCELED);
                }
            }
        } else if(requestCode == REQUEST_CODE_ENABLE_BT) {
        	if(resultCode == Activity.RESULT_OK) {  // or == -1
        		updateView(SCREEN_WAIT_DEVICE);
        	} else {
        		finishAndSetResult(RESULT_CANCELED);
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
