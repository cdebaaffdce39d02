package com.pd.golfapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothConfig;
import com.pd.golfapp.tool.Log;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.gsapro.R;

import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and devices
 * detected in the area after discovery. When a device is chosen by the user,
 * the MAC address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class BluetoothDeviceListActivity extends Activity {
	
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_MODE = "mode";
	public static String EXTRA_PAIRED = "paired";
	
	public static int UNPAIR_MODE = 1;
	
	/**
	 * Stays 0 when the caller passes no extras, which selects the plain pick-a-device flow.
	 */
	private int mMode = 0;
	
	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private Button mRescanBtn;
	
	private ListView pairedListView;
	private ListView newDevicesListView;
	
	private BluetoothConfig mBtConfig;
	
	private ConfirmDialog mConfirmDeleteDialog;
	// The address that confirming the re-pairing dialog returns: the device clicked last.
	private String mRePairingAddress;
	
	private static final String TAG = "DeviceListActivity";
	private static final boolean LOG_ENABLE = true;
	private static final int MAC_ADDRESS_LENGTH = 17;
	private static final int NUM_OF_ROUND_PER_SCAN = 2;
	private int mScanningRound = 0; // total two rounds
	
	private boolean mIsPairedDeviceFound = false;
	
	private boolean mIsPaused = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mMode = extras.getInt(EXTRA_MODE);
		}
		
		// Setup the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Example: 1080 pixels wide gives 54 pixels of side padding; 1920 high gives 426 pixels at
		// the top.
		int horizontalPadding = ScreenUtils.getPortraitScreenWidth(this) / 20;
		int verticalPadding = ScreenUtils.getScreenHeight(this) * 2 / 9;
		LayoutInflater inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.bluetooth_device_list, null));
		LinearLayout root = findViewById(R.id.bt_devices_list_root);
		if(root != null) {
			root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding);
		}

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);

		// Find and set up the ListView for paired devices
		pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both receivers are registered here; onPause unregisters them and onResume registers
		// them again.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mBtConfig = new BluetoothConfig(this);

		mRescanBtn = findViewById(R.id.rescan_btn);
		mRescanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mNewDevicesArrayAdapter.clear();
				// The list may have been fixed at three rows' height; a rescan lets it wrap its
				// content again.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				newDevicesListView.setLayoutParams(params);
				doDiscovery();
				// Hidden until the final discovery round finishes and shows it again.
				mRescanBtn.setVisibility(View.GONE);
				
			}
		});
		
		doDiscovery();
		
		if(mMode == UNPAIR_MODE) {
		    getPairedDevices();
		}
	}

	@Override
	protected void onPause() {
	    if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
	    try{
	        // unregisterReceiver throws when nothing is registered.
	        this.unregisterReceiver(mReceiver); 
	    }catch(Exception e){
	        Log.w(TAG, "receiver not registered");
	    }
	    mIsPaused = true;
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause the receivers are registered again, and a scan that the pause cancelled
		// starts over.
		if (mIsPaused) {
			mIsPaused = false;
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(mReceiver, filter);
			if (mRescanBtn.getVisibility() != View.VISIBLE) {
				doDiscovery();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getPairedDevices() {
		
		// Address of the golf device paired earlier
		String pairedDeviceAddress = mBtConfig.getGolfDeviceMacAddress();
		
        boolean noDevices = true;
		
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		// If there are paired devices, add the golf devices among them to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			mPairedDevicesArrayAdapter.clear();
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			boolean hasListedDevice = false;
			for (BluetoothDevice device : pairedDevices) {
				if(device != null && device.getAddress() != null && device.getName() != null) {
					// The stored device goes to the top. Backing out still returns CANCELED, but
					// now with its address.
					if(device.getAddress().equals(pairedDeviceAddress)) {
						Intent intent = new Intent();
						intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
						setResult(Activity.RESULT_CANCELED, intent);
						mPairedDevicesArrayAdapter.insert(device.getName() + "\n" + device.getAddress(), 0);
						mIsPairedDeviceFound = true;
						hasListedDevice = true;
					} else {
					    // Other bonded devices are listed only when their name contains this text,
					    // in any letter case.
					    if(device.getName().toLowerCase().contains(BluetoothChecker.BT_DEVICE_TAG)) {
					        mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
						    hasListedDevice = true;
					    }
					}
				}
			}

            // True when nothing was bonded or nothing matched; the title and list are then hidden.
            noDevices = !hasListedDevice;
            restrictListViewHeight(pairedListView);
		}
		if (noDevices) {
			findViewById(R.id.title_paired_devices).setVisibility(View.GONE);
			pairedListView.setVisibility(View.GONE);
			String noDevicesText = getResources().getText(R.string.bt_none_paired).toString();
			mPairedDevicesArrayAdapter.add(noDevicesText);
			mIsPairedDeviceFound = false;
		}
	}
	
	private void restrictListViewHeight(ListView listView) {
	    if(listView != null) {
	        int count = listView.getCount();
	        // Three rows or fewer keep their natural height.
	        if(count <= 3) return;
	        int height = 0;
	        ListAdapter adapter = listView.getAdapter();
	        if(adapter != null) {
	            View view = adapter.getView(0, null, pairedListView);
	            if(view != null) {
	                 view.measure(0, 0);
	                 height = view.getMeasuredHeight();
	                 // Every row is taken to be as tall as the first. Example: 48-pixel rows give
	                 // a 144-pixel list.
	                 height *= 3; // restrict 3 items
	                 
	                 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
	                 listView.setLayoutParams(params);
	            }
	        }
	    }
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (LOG_ENABLE) {
			Log.d(TAG, "doDiscovery()");
		}

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.bt_scanning);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();
			
			// Setting the round past its limit means a late discovery-finished broadcast does not
			// start another scan, and nameless devices are refused from now on.
			mScanningRound = NUM_OF_ROUND_PER_SCAN;
			String info = ((TextView) v).getText().toString();
			
			// Rows read "name\naddress" with a 17-character address, so shorter text cannot hold
			// one.
			if(info.length() < MAC_ADDRESS_LENGTH) {
				setResult(Activity.RESULT_CANCELED);
				finish(); return;
			}

			// The name keeps its trailing newline, which later separates it from the address in
			// the dialog message.
			String name = info.substring(0, info.length() - MAC_ADDRESS_LENGTH);

			final String address = info.substring(info.length() - MAC_ADDRESS_LENGTH);

			// Picking the device already paired returns CANCELED with the paired flag, not a new
			// address.
			if(address.equals(mBtConfig.getGolfDeviceMacAddress()) && mIsPairedDeviceFound == true) {
				// user wants to re-pair the golf device.
				Intent intent = new Intent();
	            intent.putExtra(EXTRA_PAIRED, true);
	            setResult(Activity.RESULT_CANCELED, intent);
	            finish();
	            
			} else {
				if(mMode != UNPAIR_MODE) {
					// Create the result Intent and include the MAC address
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// unpair golf device first
					if(mIsPairedDeviceFound == false) {
						Intent intent = new Intent();
						intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						// The dialog is created on first use and reused after that.
						if(mConfirmDeleteDialog == null) {
							ConfirmDialog.OnBtnPressListener onDeleteListener = new ConfirmDialog.OnBtnPressListener() {
								
								@Override
								public void onConfirm() {
									Intent intent = new Intent();
									intent.putExtra(EXTRA_DEVICE_ADDRESS, mRePairingAddress);
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
								
								@Override
								public void onCancel() {
									
								}
							};
							mConfirmDeleteDialog = new ConfirmDialog(BluetoothDeviceListActivity.this,
									R.layout.confirm_re_pairing_dialog,
									onDeleteListener
									);
						}
						
						String pairedDeviceAddress = mBtConfig.getGolfDeviceMacAddress();
						// With no stored address there is nothing to replace, so the choice
						// returns at once.
						if(pairedDeviceAddress != null && pairedDeviceAddress.length() > 0) {
							mRePairingAddress = address;
							mConfirmDeleteDialog.show();
							String msg = getResources().getString(R.string.connect_gsa_confirm_re_pairing) + name + address;
							mConfirmDeleteDialog.setMsg(msg);
						} else {
							Intent intent = new Intent();
							intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		}
	};

	/**
	 * The BroadcastReceiver that listens for discovered devices and
	 * changes the title when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				boolean isGolfDevice = BluetoothChecker.isGSADevice(device);
				
				if(device != null && device.getAddress() != null) {
					String deviceAddress = mBtConfig.getGolfDeviceMacAddress();
					boolean isPairedDevice = device.getAddress().equals(deviceAddress);
					boolean isBonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
					// In unpair mode the bonded stored device is already at the top of the paired
					// list.
					if(mMode == UNPAIR_MODE && 
							isBonded == true && isPairedDevice == true) {
						return;
					}
					
					if(!isGolfDevice) {
						return;
					}
				} else {
					return;
				}
				
				String name = device.getName();
				String address = device.getAddress();
				if(name == null) {
					// Rounds count from 0, so nameless devices are accepted only during the second
					// of the two scans.
					if(mScanningRound != 1) {
						// only the second round accepts devices without a name
						return;
					}
				}
				// skip devices that are listed already
				boolean isListed = false;
				for(int i = 0; i < mNewDevicesArrayAdapter.getCount(); i ++) {
					// Matched by address alone, since the same device may show up in both rounds.
					if(mNewDevicesArrayAdapter.getItem(i).contains(address)) {
						isListed = true;
						break;
					}
				}
				if(isListed) {
					return;
				}

					// Entries shown in the paired list are not repeated among new devices.
					if(mPairedDevicesArrayAdapter.getPosition(name + "\n" + address) == -1) {
					// Add the name and address to an array adapter to show in a ListView
						mNewDevicesArrayAdapter.add(name + "\n" + address);
						restrictListViewHeight(newDevicesListView);
					}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                
			    mScanningRound ++;
			    // Discovery runs NUM_OF_ROUND_PER_SCAN times before the results are offered; the
			    // counter is reset for the next rescan.
			    if(mScanningRound < NUM_OF_ROUND_PER_SCAN) {
		            doDiscovery();
		            return;
		        }
			    mScanningRound = 0;
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.bt_select_device);
				mRescanBtn.setVisibility(View.VISIBLE);
				// A placeholder row stands in for an empty list; it is shorter than an address, so
				// clicking it cancels.
				if(mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.bt_none_found).toString();
					mNewDevicesArrayAdapter.add(noDevices);
					restrictListViewHeight(newDevicesListView);
				}
			}
		}
	};
	
	

	public void doCloseButton(View v) {
		setResult(Activity.RESULT_CANCELED);
    	finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back closes like the close button, returning CANCELED and consuming the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doCloseButton(null);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
