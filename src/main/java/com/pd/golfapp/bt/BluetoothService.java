/*
 * Keeps a Bluetooth RFCOMM link to the paired device whose address BluetoothConfig holds, pulls
 * recorded swing sessions from it over a packet protocol, checks and stores them, and reports each
 * step as a broadcast. onCreate prepares the adapter, the temp database, the native parser, two
 * receivers and a call-state listener. onStart resolves the device and starts DeviceConnectThread,
 * which every 3 s connects whenever the state is idle and hands the socket to a new
 * DataTransferThread. That thread calls readBTProtocolMsg in a loop; each call sends at most one
 * request, assembles one packet in a shared byte buffer and acts on it, and once all sessions are
 * in, processData and saveSession write them to the database and to files. Threads and receivers
 * coordinate through mState, which only the synchronized setServiceState assigns and which it
 * broadcasts on each change, through mIsServiceRunning, and through the static test-mode flags.
 */
package com.pd.golfapp.bt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pd.golfapp.UploadService;
import com.pd.golfapp.data.DatabaseTempStorageHelper;
import com.pd.golfapp.data.VoltageLogHelper;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.DateFormatConverter;
import com.pd.golfapp.tool.Log;
import com.pd.golfapp.tool.SaveFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * A started service only: onBind returns null, so other components drive it through startService
 * and the broadcast actions registered in onCreate.
 */
public class BluetoothService extends Service {

	private static final String TAG = "BluetoothService";
	
	/**
	 * Set by the CMD extra in onStart or by ACTION_TEST_MODE_START, and cleared by
	 * ACTION_TEST_MODE_FINISH. When a TEST_MODE packet arrives, this decides between entering test
	 * mode and sending power-off.
	 */
	private static boolean isTestModeEnabled = false;
	/**
	 * True once the device has answered a TEST_MODE packet while test mode was enabled. While it
	 * is set, each readBTProtocolMsg call asks for acceleration data instead of swing sessions.
	 */
	private static boolean isTestModeReady = false;
	/**
	 * Set by ACTION_TEST_MODE_FINISH. The next readBTProtocolMsg call sends the power-off command
	 * and clears it, which gives it priority over every other request.
	 */
	private static boolean isGoToPowerOffMode = false;

	// Well known SPP UUID
	public static final UUID mUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static final boolean LOG_ENABLED = false;
	/**
	 * Fixed RFCOMM channels for the reflective socket methods 2 and 4. isBluetoothDevice_CSR
	 * chooses which of the two channels is used.
	 */
	private static final int RFCOMM_REMOTE_PORT_CSR = 1;
	private static final int RFCOMM_REMOTE_PORT_ISSC = 6;
	/**
	 * From this SDK level on, the insecure socket methods are tried; below it, only the secure
	 * methods are tried.
	 */
	private static final int NEW_METHOD_MIN_SDK_INT = 10;
	
	// Constants that indicate the current connection state
	public static final int STATE_IDLE = 0;
	/**
	 * The usual path is idle, connecting, connected, receiving, processing, and back to connected
	 * after a full transfer. Any socket failure sets idle, and idle is the only state in which
	 * DeviceConnectThread tries to connect again.
	 */
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_RECEIVING_DATA = 3;
	public static final int STATE_PROCESSING_DATA = 4;
	
	/**
	 * Mirrors whether mState is connected, receiving or processing. Only setServiceState writes
	 * it; the static accessor lets other components poll it.
	 */
	private static boolean isBtConnected = false;
	/**
	 * Cleared in onCreate and set at the end of onDestroy.
	 * DataTransferThread.handleSocketException returns early when it is set, so no completion
	 * broadcast goes out for a service that has been stopped.
	 */
	public static boolean gIsBtServiceStop = false;
	
	/**
	 * Fixed to true, so run always takes the receiveDataWithBtProtocol path.
	 */
	private final boolean	mIsUsingBtProtocol			= true;
	private final boolean 	mIsUsingHtcTypeConnectionScheme = true;

	/**
	 * Sleep in milliseconds between the connection checks in DeviceConnectThread.run.
	 */
	private final int mDeviceReconnectTime = 3000;
	
	/**
	 * Sleep lengths in milliseconds for the timeout thread classes further down, one value per
	 * class.
	 */
	private final int mReceiveDataTimeOut			= 60 * 1000; 	// 60s
	private final int mConnectionTimeOut			= 20 * 1000;	// 20s
	private final int mTryMeTimeOut					=  6 * 1000;	// 6s
	private final int mSocketInitializationTimeOut	= 25 * 1000;    // 25s
	
	
	/**
	 * Written only through the synchronized setServiceState. mBtAdapterReceiver reads it directly
	 * rather than through getServiceState.
	 */
	private int mState;

	/**
	 * Loop guard for both worker threads. stopServiceThreads clears it, and so does each early
	 * stop in onCreate and onStart.
	 */
	private boolean mIsServiceRunning = false;
	
	/**
	 * Updated from call-state callbacks. At a session head it decides mFourSectionsPerSession, and
	 * during a four-section transfer it makes the transfer stop early.
	 */
	private boolean mPhoneIsTalking = false;
	
	/**
	 * Set when a transfer starts. On a disconnect with no stored swing, it turns the error count
	 * in the completion broadcast into 1, and it is cleared after each report.
	 */
	private boolean mShouldShowError = false;
	
	/**
	 * Kept so that onDestroy can unregister the same listener instance.
	 */
	private PhoneStateListener mPhoneListener = null;
	
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Resolved in onStart from the configured MAC address. DeviceConnectThread dereferences it
	 * without a null check, so it must be set before that thread starts.
	 */
	private BluetoothDevice mRemoteDevice = null;

	// Bluetooth connection threads
	private DeviceConnectThread mDeviceConnectThread = null;
	/**
	 * At most one live transfer thread. A reconnect, a link-disconnect request or a service stop
	 * cancels it and drops it.
	 */
	private DataTransferThread mDataTransferThread = null;

	// Swing Data parsing
	private SwingDataParseByNative libParser = null;

	// Database helper for temporary storage
	private DatabaseTempStorageHelper mDbTempStorageHelper = null;

	/**
	 * Valid sessions counted in processData for the current transfer; a session-head packet resets
	 * it.
	 */
	private int mValidSwingDataNum;
	/**
	 * Copied from the persisted invalid total in BluetoothConfig and then increased. The
	 * completion broadcast reports it, and it is then reset to 0.
	 */
	private int mInValidSwingDataNum;
	/**
	 * Return value of the last failing saveSession, or -1 when there is none or when the invalid
	 * sessions were never received.
	 */
	private int mInValidSwingReason = -1;
	/**
	 * Sections dropped after every request write failed. Reported as the error count when a
	 * transfer completes.
	 */
	private int mErrorSwingDataNum;
	/**
	 * Copied from the invalid count when a read fails, and cleared after each successful read.
	 * reportTempSwingDataCount broadcasts a count of -1 when this is positive and nothing is
	 * stored.
	 */
	private int mErrorConnectionNum;

	//--------------------------------
	// TEST DATA
	//--------------------------------
	private int mReplyAccelDataCount = 0;
	/**
	 * Last smoothed acceleration value that was broadcast, compared against each new group
	 * maximum.
	 */
	private int mReplyAccelDataPrev = 0;
	/**
	 * Largest scaled magnitude within the current group of five samples. These test fields live on
	 * the service, so a group can span several packets.
	 */
	private int mReplyAccelDataMax = 0;
	
	//--------------------------------
	// Constructor
	//--------------------------------
	public BluetoothService() {

	}
	
	/**
	 * Static accessors let screens poll the link without binding to the service.
	 */
	public static boolean isTestModeReady() {
		return BluetoothService.isTestModeReady;
	}

	public static boolean isBtConnected() {
		return isBtConnected;
	}
	
	//--------------------------------
	// Service Life cycle
	//--------------------------------
	@Override
	public void onCreate() {
		// Any connection attempt is preceded by cancelling an ongoing discovery.
		super.onCreate();

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		
		// Reset here because the static flag keeps the value left by a previous instance's
		// onDestroy.
		gIsBtServiceStop = false;
		mIsServiceRunning = true;

		// Stop if Bluetooth is not enabled
		if (isBluetoothEnabled() == false) {
			mIsServiceRunning = false;
			stopSelf();
			return;
		}

		// Setup temp swing data DB
		DatabaseTempStorageHelper.init(getApplicationContext());
		mDbTempStorageHelper = DatabaseTempStorageHelper.getInstance();
		mDbTempStorageHelper.openDatabase();

		// Swing data parser instance
		libParser = new SwingDataParseByNative();

		// The four actions are handled in mTempSwingDataInfoRequestReceiver;
		// ACTION_REQ_LINK_DISCON is also broadcast by this service itself when the device asks to
		// reconnect.
		IntentFilter filterTmpDataCountRequest = new IntentFilter();
		filterTmpDataCountRequest.addAction("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
		filterTmpDataCountRequest.addAction("com.pd.golfapp.bt.action.ACTION_TEST_MODE_START");
		filterTmpDataCountRequest.addAction("com.pd.golfapp.bt.action.ACTION_TEST_MODE_FINISH");
		filterTmpDataCountRequest.addAction("com.pd.golfapp.bt.action.ACTION_REQ_LINK_DISCON");
		registerReceiver(mTempSwingDataInfoRequestReceiver, filterTmpDataCountRequest);

		IntentFilter filterBtStateChanged = new IntentFilter();
		filterBtStateChanged.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBtAdapterReceiver, filterBtStateChanged);

		// Tells the UI at startup about swings stored by earlier runs.
		reportTempSwingDataCount();
		setUpPhoneStateListener();
		// Broadcasts BT_IDLE and opens the way for the first connection check in
		// DeviceConnectThread.
		setServiceState(STATE_IDLE);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The CMD extra enables test mode before any connection, just as the
		// ACTION_TEST_MODE_START broadcast does.
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if(extras != null) {
			String cmd = extras.getString("CMD");
			if( cmd != null ) {
				if( cmd.equals("com.pd.golfapp.bt.action.ACTION_TEST_MODE_START") ) {
					isTestModeEnabled = true;
				}
			}
		}
		
		// Verify target device.
		String golfDeviceMacAddress = new BluetoothConfig(getApplicationContext())
				.getGolfDeviceMacAddress();
		// An empty address means no device is configured, and the service stops itself.
		if (golfDeviceMacAddress.equals("") == false) {

			// Get the remote BluetoothDevice
			try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address, which
				// also stops the service.
				mRemoteDevice = mBluetoothAdapter
						.getRemoteDevice(golfDeviceMacAddress);
			} catch (IllegalArgumentException e) {
				mIsServiceRunning = false;
				stopSelf();
				return;
			}

			// Start device connection
			if (mDeviceConnectThread == null) {
				mDeviceConnectThread = new DeviceConnectThread();
				mDeviceConnectThread.start();
			}
		} else {
			mIsServiceRunning = false;
			stopSelf();
			return;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when onCreate returned early; the empty catch absorbs it.
		try {
			unregisterReceiver(mTempSwingDataInfoRequestReceiver);
		} catch (Exception e) { }

		try {
			unregisterReceiver(mBtAdapterReceiver);
		} catch (Exception e) { }
		
		// Clears mIsServiceRunning so both loops end, and closes the transfer socket. The connect
		// thread is not interrupted and leaves at its next loop check.
		stopServiceThreads();

		if (mPhoneListener != null) {
			((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
					.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		}

		if (mDbTempStorageHelper != null) {
			mDbTempStorageHelper.closeDatabase();
		}
		
		// Set last, after the threads and database are shut down;
		// DataTransferThread.handleSocketException checks it.
		gIsBtServiceStop = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//--------------------------------
	// Thread control
	//--------------------------------
	private void stopServiceThreads() {
		// DeviceConnectThread sees this after its current sleep or blocking connect. If connect
		// succeeds after this point, the socket is closed instead of being handed on.
		mIsServiceRunning = false;

		if (mDeviceConnectThread != null) {
			mDeviceConnectThread = null;
		}

		if (mDataTransferThread != null) {
			mDataTransferThread.cancel();
			mDataTransferThread = null;
		}
	}

	//--------------------------------
	// Notify methods
	//--------------------------------
	private void connectionFailed() {
		// Going back to idle makes the connection loop try again after its next 3 s sleep.
		setServiceState(STATE_IDLE);
	}

	private void connectionLost() {
	}

	private void setUpPhoneStateListener() {
		// Off-hook sets the talking flag and idle clears it; ringing leaves it unchanged, so a
		// call only counts once it is answered.
		mPhoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					mPhoneIsTalking = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					mPhoneIsTalking = false;
					break;
				default:
					break;
				}
			}
		};

		// The listener object is kept in a field so that onDestroy can unregister it with
		// LISTEN_NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	//--------------------------------
	// Bluetooth I/O threads
	//--------------------------------
	private class DeviceConnectThread extends Thread {
		/**
		 * Socket of the current attempt. It stays referenced after being handed to
		 * DataTransferThread, and the next connectToRemoteDevice closes it first.
		 */
		private BluetoothSocket mmBtSocket = null;
		/**
		 * Set by a successful closeConnection. If cancel closes the socket while connect is
		 * blocked, this flag stops a transfer thread from being started on it.
		 */
		private boolean isConnectionClosed = false;

		public void run() {
			setName("DeviceConnectThread");

			// Polls until the service stops. A device that is not bonded, or a disabled adapter,
			// only costs one check every 3 s.
			while (mIsServiceRunning) {
				// Insures that the device is ready for connection
				if (getServiceState() == STATE_IDLE
						&& mBluetoothAdapter.isEnabled()
						&& mRemoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					isConnectionClosed = false;
					connectToRemoteDevice();
				}

				// Wait for next reconnection or exit instruction
				try {
					// An interrupt only cuts the wait short, and the loop goes on.
					sleep(mDeviceReconnectTime);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Insecure socket found through the SPP UUID service record. Returns null on IOException,
		 * and the caller then moves on to the next method.
		 */
		@SuppressLint("NewApi")
		private BluetoothSocket btConnectMethod1() {
			BluetoothSocket temp = null;
			
			try {
				temp = mRemoteDevice.createInsecureRfcommSocketToServiceRecord(mUuid);
			} catch (IOException e) {
			}
			
			return temp;
		}

		/**
		 * Reflective call to the hidden createInsecureRfcommSocket(int) with a fixed channel
		 * instead of an SDP lookup. Any reflection failure yields null.
		 */
		private BluetoothSocket btConnectMethod2() {
			BluetoothSocket temp = null;
			
			try {
				Method m = mRemoteDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
				
				if( isBluetoothDevice_CSR() == true ) {
					// CSR
					temp = (BluetoothSocket) m.invoke(mRemoteDevice, Integer.valueOf(RFCOMM_REMOTE_PORT_CSR));
				} else {
					// ISSC
					temp = (BluetoothSocket) m.invoke(mRemoteDevice, Integer.valueOf(RFCOMM_REMOTE_PORT_ISSC));
				}			
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
			
			return temp;
		}
		
		/**
		 * Secure socket found through the SPP UUID service record, used as the fallback below the
		 * SDK threshold.
		 */
		private BluetoothSocket btConnectMethod3() {
			BluetoothSocket temp = null;
			
			try {
				temp = mRemoteDevice.createRfcommSocketToServiceRecord(mUuid);
			} catch (IOException e) {
			}
			
			return temp;
		}	
		
		/**
		 * Reflective call to the hidden createRfcommSocket(int) with a fixed channel, the first
		 * choice below the SDK threshold.
		 */
		private BluetoothSocket btConnectMethod4() {
			BluetoothSocket temp = null;
			
			try {
				Method m = mRemoteDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				if( isBluetoothDevice_CSR() == true ) {
					// CSR
					temp = (BluetoothSocket) m.invoke(mRemoteDevice, Integer.valueOf(RFCOMM_REMOTE_PORT_CSR));
				} else {
					temp = (BluetoothSocket) m.invoke(mRemoteDevice, Integer.valueOf(RFCOMM_REMOTE_PORT_ISSC));	
				}		
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
			
			return temp;
		}	
		
		/**
		 * Runs on DeviceConnectThread only while the state is idle. It closes the previous link,
		 * builds a socket with one of four methods, blocks in connect, and then starts a
		 * DataTransferThread.
		 */
		private void connectToRemoteDevice() {
			Log.i("BluetoothService", "DeviceConnectThread::connectToRemoteDevice()");
			
			BluetoothSocket socket = null;
			// Closes the socket left by the previous connection, which the old transfer thread may
			// still be using.
			if (mmBtSocket != null) {
				try {
					mmBtSocket.close();
					mmBtSocket = null;
				} catch (IOException e) {
					Log.i("BluetoothService", "Error in closing socket in DeviceConnectThread");
					e.printStackTrace();
				}
			}

			// Reads the field into a local so that a receiver nulling it between the check and
			// cancel cannot cause a NullPointerException.
			DataTransferThread transferThread = mDataTransferThread;
			if (transferThread != null) {
				transferThread.cancel();
				mDataTransferThread = null;
			}

			// Ensures that the application is ready for a bluetooth connection
			setServiceState(STATE_CONNECTING);

			// Change socket connection method.
			if (android.os.Build.VERSION.SDK_INT >= NEW_METHOD_MIN_SDK_INT) {
				// The device lists exclude a method for matching phones. scheme1DeviceList is
				// empty, so its check is always false. For example, on a phone matching the second
				// entry of scheme2DeviceList at SDK 15, method 1 is skipped and method 2, the
				// reflective insecure fixed channel, is used.
				if (isUseMethod(scheme2DeviceList) == false) {
					socket = btConnectMethod1();
				}
				
				if (socket == null && isUseMethod(scheme1DeviceList) == false) {
					socket = btConnectMethod2();
				}
			} else {
				// Below the threshold the order is reversed: the secure fixed channel is tried
				// first, then the secure service-record socket.
				if (isUseMethod(scheme1DeviceList) == false) {
					socket = btConnectMethod4();
				}
				
				if (socket == null && isUseMethod(scheme2DeviceList) == false) {
					socket = btConnectMethod3();
				}
			}
			
			// A null socket is still stored. The connect call below then throws
			// NullPointerException, which ends in handleSocketException just like a failed
			// connect.
			if (socket == null) {
				Log.e("BluetoothService", "Failed to find bluetooth socket");
			}
			mmBtSocket = socket;

			if (mBluetoothAdapter != null) {
				for (int n = 0; n < 30; n++) {
					mBluetoothAdapter.cancelDiscovery();
				}
			}

			// Makes a connection attempt
			try {
				// connect blocks until it succeeds or throws; cancel from another thread closes
				// the socket, which makes it throw.
				Log.i("BluetoothService", "DeviceConnectThread::connectToRemoteDevice() - A");
				// Creates a socket then tries to connect, this is a blocking
				// call
				mmBtSocket.connect();
			} catch (IOException e) {
				// Connection attempt failed
				e.printStackTrace();
				handleSocketException();

				return;
			} catch (NullPointerException e) {
				// Connection attempt failed
				handleSocketException();
				return;
			}

			// Stops if the service is not running
			if (!mIsServiceRunning) {
				// The service stopped during the blocking connect, so the new socket is closed and
				// no transfer thread starts.
				Log.i("BluetoothService", "DeviceConnectThread::connectToRemoteDevice() - D");
				closeConnection();
				return;
			}

			// Validate device
			if (isConnectionClosed == false) {
				// Ownership of the stream I/O passes to DataTransferThread; its constructor sets
				// the connected state.
				Log.i("BluetoothService", "DeviceConnectThread::connectToRemoteDevice() - E");
				// Setup data transfer
				mDataTransferThread = new DataTransferThread(mmBtSocket);
				mDataTransferThread.start();
			} else {
				Log.i("BluetoothService", "DeviceConnectThread::connectToRemoteDevice() - F");
				// The socket was closed while connecting, so the state returns to idle and the
				// loop tries again.
				connectionFailed();
			}
		}
		
		/**
		 * connectionFailed first sets idle and broadcasts it, then the socket is closed. The last
		 * check covers the state being changed elsewhere in between.
		 */
		private void handleSocketException() {
			Log.i("BluetoothService", "DeviceConnectThread::handleSocketException()");

			// Notify connection error
			connectionFailed();

			// Stop the device connecting thread
			closeConnection();

			// Start the service again over
			if (getServiceState() != STATE_IDLE) {
				setServiceState(STATE_IDLE);
			}
		}
		
		
		/**
		 * isConnectionClosed is set only when close succeeds, so a failed close does not block the
		 * transfer thread from starting.
		 */
		private void closeConnection() {
			Log.i("BluetoothService", "DeviceConnectThread::closeConnection()");

			if (mmBtSocket != null) {
				try {
					mmBtSocket.close();
					mmBtSocket = null;

					isConnectionClosed = true;
				} catch (IOException e) {
					Log.i("BluetoothService", "Error in closing socket in DeviceConnectThread::closeConnection()");
					 e.printStackTrace();
				}
			}
		}

		/**
		 * Closes the pending socket and returns the state to idle so a fresh attempt follows.
		 */
		public void cancel() {
			closeConnection();

			// Start the service again over
			if (getServiceState() != STATE_IDLE) {
				setServiceState(STATE_IDLE);
			}
		}
	}

	/**
	 * Owns one connected socket. It runs the request-and-read protocol until the read fails or the
	 * state becomes idle, and it keeps the per-transfer session bookkeeping.
	 */
	private class DataTransferThread extends Thread {
		/**
		 * Packets are assembled in a 64 KB buffer that is filled by reads of up to 1 KB.
		 */
		private static final int BT_MAX_BUFFER_SIZE	= 65536;
		private static final int BT_READ_BUFFER_SIZE = 1024;
		/**
		 * Inside one session-data packet, a progress broadcast goes out after every 6 partial
		 * reads.
		 */
		private static final int PROGRESS_UPDATE_DURATION = 6;		// in received packets
		/**
		 * Battery readings are averaged over the last 10 samples.
		 */
		private static final int MAX_AVERAGING_COUNT = 10;
		/**
		 * A section request is written up to 3 times before the section is counted as an error and
		 * its session is skipped.
		 */
		private static final int REQUEST_RETRY_COUNT = 3;

		private BluetoothSocket mmBtSocket = null;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		/**
		 * Number of sessions announced by the first-session-head packet. 0 means no transfer is
		 * running, and every protocol branch tests for it.
		 */
		private int mSessionNum = 0;
		/**
		 * Index of the session being requested; it reaching mSessionNum ends the transfer.
		 */
		private int mCurrentSession = 0;
		/**
		 * Section index sent with each request. It moves forward after each session-data packet
		 * until the session is complete.
		 */
		private int mCurrentSection = 0;
		private int currentUpdateDurationCount = 0;
		private int totalProgressPercentage = 0;
		private int currentSessionProgress = 0;
		/**
		 * Fixed at each session head as the inverse of the call state and passed to getOutput.
		 * Only in this mode does an answered call cut the transfer short.
		 */
		private boolean mFourSectionsPerSession = true;

		/**
		 * One entry per session index, grown on demand by getReceivedData and emptied after
		 * processing.
		 */
		ArrayList<ReceivedData> mReceivedDataArray = new ArrayList<ReceivedData>();
		
		/**
		 * Set when every session has been requested or when a call cuts the transfer; the outer
		 * receive loop consumes it and runs processData.
		 */
		private boolean mDataReadyForProcess = false;
		/**
		 * The link-disconnect receiver clears it before cancel, and cancel sets it back to true.
		 */
		private boolean mNeedSendDisconPkt = true;
		/**
		 * Sliding window of raw battery readings used for averaging.
		 */
		private ArrayList<Integer> mBatteryLvBuffer = new ArrayList<Integer>();
		
		/**
		 * Runs on DeviceConnectThread, so the connected state is broadcast before this thread
		 * starts.
		 */
		public DataTransferThread(BluetoothSocket btSocket) {
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			setServiceState(STATE_CONNECTED);

			mmBtSocket = btSocket;

			// Get the BluetoothSocket input and output streams
			try {
				// A null socket or an IOException leaves the streams null. The first read then
				// throws NullPointerException, which the read loop treats as a lost connection.
				tmpIn = mmBtSocket.getInputStream();
				tmpOut = mmBtSocket.getOutputStream();
			} catch (IOException | NullPointerException e) {
			}
			
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			setName("DataTransferThread");
			Log.i("BluetoothService", "Start data transfer");

			// mIsUsingBtProtocol is fixed to true, so the protocol path is the one in use.
			if (mIsUsingBtProtocol == true) {
				receiveDataWithBtProtocol();
			} else {
				receiveDataWithoutBtProtocol();
			}
		}

		// For debug purpose.
		private void receiveDataWithoutBtProtocol() {
			// Collects raw reads until a read throws. If the parser then finds the end marker,
			// everything received is stored as one swing record.
			byte[] buffer = new byte[BT_READ_BUFFER_SIZE]; // buffer store for
															// the stream
			int bytes = 0; // bytes returned from read()
			BluetoothDataParser dataParser = new BluetoothDataParser(true);

			for (;;) {
				try {
					bytes = mmInStream.read(buffer);
					if ( getServiceState() != STATE_RECEIVING_DATA ) {
						setServiceState(STATE_RECEIVING_DATA);
					}

					dataParser.addReceivedData(buffer, bytes);
				} catch (IOException | NullPointerException e) {

					// Notify of connection lost
					connectionLost();

					closeConnection();

					setServiceState(STATE_PROCESSING_DATA);

					// The check for the end marker is made on the last read buffer.
					if (dataParser.isReachEndOfData(buffer) == true) {
						// Save swing data
						ArrayList<Byte> theByteArray = dataParser.getReceivedDataByteArray();
						// Converts the boxed list into the byte array that insertBtSwingData
						// takes.
						byte[] swingData = new byte[theByteArray.size()];
						for (int n = 0; n < theByteArray.size(); n++) {
							swingData[n] = theByteArray.get(n);
						}

						mDbTempStorageHelper.insertBtSwingData( getApplicationContext(), swingData, getCurrentDateTime());
					}

					dataParser.clearReceivedData();

					// Start the service over to restart listening mode
					setServiceState(STATE_IDLE);
					Intent transferCompleteIntent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
					sendBroadcast(transferCompleteIntent);
					return;
				}
			}
		}

		//--------------------------------
		// Bluetooth protocol transfer
		//--------------------------------
		private void receiveDataWithBtProtocol() {
			// The buffer lives across readBTProtocolMsg calls, and the returned length tells how
			// many leftover bytes it holds.
			byte[] buffer = new byte[BT_MAX_BUFFER_SIZE]; // buffer store for the stream
			// Passed by value as an Integer, so the callee cannot change it; only the returned
			// value carries the length forward.
			Integer buffer_len = 0;

			// The loop ends when the service stops or when handleSocketException sets the state to
			// idle.
			while( mIsServiceRunning == true && getServiceState() != STATE_IDLE ) {
				// Bytes read past the end of a packet stay in the buffer for the next call.
				buffer_len = readBTProtocolMsg(buffer, buffer_len);
				if ( mDataReadyForProcess == true ) {
					mDataReadyForProcess = false;
					mShouldShowError = false;

					// processData runs once per finished transfer; the received sessions are then
					// released.
					processData(mReceivedDataArray);
					emptyReceivedDataArray();
					// Sessions cut off (by a call) are counted once above; none is asked for again.
					mSessionNum = 0;
					// Read from the database instead of mValidSwingDataNum, so the count also
					// includes records stored by earlier transfers.
					int validSwingNum = mDbTempStorageHelper.getBtSwingDataRecordCount(getApplicationContext());

					Intent transferCompleteIntent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
					transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_VALID_COUNT", validSwingNum);
					transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", mInValidSwingDataNum);

					transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_RET", mInValidSwingReason);

					transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_ERROR_COUNT", mErrorSwingDataNum);
					sendBroadcast(transferCompleteIntent);

					mInValidSwingReason = -1; // reset
					mInValidSwingDataNum = 0; // reset

					// Returns to connected after a transfer. Progress counters are reset so the
					// next transfer starts at 0 %.
					setServiceState(STATE_CONNECTED);
					totalProgressPercentage = 0;
					currentSessionProgress = 0;
					currentUpdateDurationCount = 0;
				}
			}
		}

		private void emptyReceivedDataArray() {
			// Empty all received data array
			for( ReceivedData rd : mReceivedDataArray ) {
				if( rd.mData != null ) {
					rd.mData.clear();
				}
			}

			mReceivedDataArray.clear();
		}
		
		/**
		 * Sends at most one request, then reads until the parser reports a complete packet,
		 * handles that packet, and returns the number of bytes left in the buffer. Several paths
		 * return early after a request or a failure without reading anything.
		 */
		private int readBTProtocolMsg(byte[] buffer, Integer buffer_len) {
			byte data_read[] = new byte[BT_READ_BUFFER_SIZE];
			int bytes = 0;
			boolean isRequestOutputFailed = false;

			// A fresh parser on each call means header parsing starts from scratch for every
			// packet.
			BluetoothDataParser dataParser = new BluetoothDataParser(true);

			// Start reading BT data
			setServiceState(STATE_RECEIVING_DATA);
			// A pending power-off takes priority over test-mode and session requests.
			if( isGoToPowerOffMode == true ) {
				isTestModeReady = false;
				isGoToPowerOffMode = false;
				mDataTransferThread.sendPowerOffCommand();
			} else if( isTestModeReady ) {
				byte[] data = dataParser.requestAccelerationData();
				requestData(data);
			} else if( mSessionNum > 0 ) {
				// Request swing data.
				if( mCurrentSession == mSessionNum ) {
					// Every session has been requested. getReceivedData pads the list to
					// mSessionNum entries, so sessions that got no data still reach processData:
					// with 3 sessions and data only for session 0, two empty entries are added and
					// later counted as invalid.
					getReceivedData(mSessionNum - 1);
					mDataReadyForProcess = true;
					mSessionNum = 0;

					// Tells the device the transfer is done. The call returns without waiting for
					// a reply.
					byte[] completeTransfer = dataParser.completeTransfer();
					requestData(completeTransfer);

					return buffer_len;
				} else {
					// Send RequestOutput packet.
					for( int n = 0; n < REQUEST_RETRY_COUNT; n++ ) {
						// Asks for one section of the current session. A retry happens only when
						// the write itself fails, because requestData returns false only then.
						byte[] reqPkt = dataParser.getOutput(mCurrentSession, mCurrentSection, mFourSectionsPerSession);
						if( requestData(reqPkt) == true ) {
							isRequestOutputFailed = false;
							break;
						} else {
							isRequestOutputFailed = true;
						}
					}

					// After three failed writes the whole session is skipped. For example, failing
					// at session 2 section 1 adds one error and moves on to session 3 section 0.
					if( isRequestOutputFailed == true ) {
						Log.e("BluetoothService", String.format("request output failed for [%d - %d]", mCurrentSession, mCurrentSection));
						mErrorSwingDataNum++;
						mCurrentSession++;
						mCurrentSection = 0;

						return buffer_len;
					}
				}
			}
			
			int pktType;
			// Bytes left over from the previous call are parsed once before the stream is read
			// again.
			boolean isBufferPending = buffer_len > 0;
			for (;;) {
				try {
					// Bytes kept from the last call are parsed before the stream is read again
					bytes = isBufferPending ? 0 : mmInStream.read(data_read);
					// Pending bytes count only on the first pass; later passes always read.
					isBufferPending = false;
				} catch (IOException | NullPointerException e) {
					// ********************************
					// Read Thread Error Handling
					// ********************************
					if( mSessionNum > 0 ) {
						// A read failure in the middle of a transfer still saves the sessions that
						// were received, partly or fully.
						processData(mReceivedDataArray);
						emptyReceivedDataArray();
					}

					// The invalid count is kept so that reportTempSwingDataCount can flag the
					// failure; it is then reset after the disconnect broadcast has reported it.
					mErrorConnectionNum = mInValidSwingDataNum;
					handleSocketException();
					
					mInValidSwingDataNum = 0;
					mInValidSwingReason = -1;
					return buffer_len;
				}

				// Clear the previous error code (if any)
				mErrorConnectionNum = 0;

				// An answered call during a four-section transfer ends it. The outer loop
				// processes what arrived, and the device is told to power off.
				if( mSessionNum > 0 && mFourSectionsPerSession && mPhoneIsTalking ) {
					mDataReadyForProcess = true;
					requestData(dataParser.powerOffDevice());
					connectionLost();
					return buffer_len;
				}

				try {
					// More data than the 64 KB buffer can hold counts as a link failure and leads
					// to a reconnect.
					System.arraycopy(data_read, 0, buffer, buffer_len, bytes);
				} catch (ArrayIndexOutOfBoundsException e) {
					handleSocketException();
					return buffer_len;
				}
				buffer_len += bytes;

				// Header search runs only until the parser has accepted a header.
				if( dataParser.isInit() == false ) {
					// Resync during head searching
					if( buffer_len >= BluetoothDataParser.HEADER_SIZE && dataParser.isHead(buffer) == false ) {
						// Scans for a fixed two-byte marker and moves it to offset 2, then writes
						// the fixed header bytes in front of it. With the marker at n = 5, index 3
						// drops three bytes; with n = 0, index -2 shifts everything right by two.
						boolean matched = false;
						for( int n = 0; n < buffer_len; n++ ) {
							if( buffer[n] == (byte)0x50 && buffer[n + 1] == (byte)0x4b ) {
								matched = true;
								buffer_len = consumeBufferData(buffer, buffer_len, n - 2);
								buffer[0] = 0x50;
								buffer[1] = 0x44;
								break;
							}
						}

						// With no marker, only the last 4 bytes are kept, in case a marker spans
						// two reads. For example, 10 bytes become bytes 6 to 9 moved to the front.
						if( matched == false && buffer_len > 4 ) {
							// Keep only the last 4 bytes
							for( int n = 0; n < 4; n++ ) {
								buffer[n] = buffer[buffer_len - 4 + n];
							}

							buffer_len = 4;
						}
					}

					// Too few bytes for a header, so the loop reads more.
					if( buffer_len < BluetoothDataParser.HEADER_SIZE ) {
						// Wait for a complete header
						continue;
					}

					// On a checksum failure the whole buffer is thrown away by returning length 0;
					// any other rejection waits for more data.
					boolean readHead = dataParser.readHeader(buffer, buffer_len);
					if( readHead == false ) {
						if( dataParser.getErrorCode() == BluetoothDataParser.ERROR_CODE_CHECKSUM ) {
							// A packet failing its checksum is dropped with the rest of the buffer
							return 0;
						}
						continue;
					}

					// The header is removed from the buffer, which leaves only payload bytes for
					// parser.read.
					buffer_len = consumeBufferData(buffer, buffer_len, BluetoothDataParser.HEADER_SIZE);

					// Report error if any
					int errCode = dataParser.getErrorCode();
					// Header errors are reported back to the device unless it is in test mode, and
					// the call ends with the remaining bytes kept.
					if( errCode != BluetoothDataParser.ERROR_CODE_NONE ) {
						if( isTestModeReady == false ) {
							requestData(dataParser.reportError(errCode));
						}

						// An unsupported packet version also closes the link so that it
						// reconnects.
						if( errCode == BluetoothDataParser.ERROR_CODE_UNSUPPORT_PACKET_VERSION ) {
							handleSocketException();
							return buffer_len;
						}

						return buffer_len;
					}
				}

				// Read incoming packet data
				pktType = dataParser.receivedPacketType();
				// parser.read takes payload bytes from the front of the buffer and returns how
				// many it used; those bytes are then removed.
				int dataLen = dataParser.read(buffer, buffer_len);
				if (dataLen > 0) {
					buffer_len = consumeBufferData(buffer, buffer_len, dataLen);
				}

				if (dataParser.readCompleted() == true) {
					break;
				}

				// Progress while a session-data packet is still incomplete. With 4 sessions,
				// session index 1 and half of its size received: 50 * 0.25 + 1 * 0.25 * 100 =
				// 37.5, which is truncated to 37.
				if( pktType == BluetoothDataParser.PACKET_TYPE_SESSION_DATA ) {
					currentUpdateDurationCount++;
					currentSessionProgress += dataLen;

					double progress = currentSessionProgress;
					double total = dataParser.getSessionSize();
					int sessionProgress = (int) (progress / (total * 1.0) * 100.0);

					float sessionWeight = 1.0f / mSessionNum;
					totalProgressPercentage = (int) (sessionProgress * sessionWeight + mCurrentSession * sessionWeight * 100.0f);

					if( currentUpdateDurationCount >= PROGRESS_UPDATE_DURATION ) {
						// Update progress to UI
						broadcastTransferPercentageIntent(totalProgressPercentage);
						currentUpdateDurationCount = 0;
					}
				}
			}

			// Finalizes the completed packet so that the getters below return its fields.
			dataParser.readPacket();

			// During a transfer, any packet that is not session data is dropped without being
			// handled.
			if( mSessionNum > 0 && pktType != BluetoothDataParser.PACKET_TYPE_SESSION_DATA ) {
				return buffer_len;
			}

			// Process the request
			switch( pktType ) {
				// Start of a transfer: the UI is notified, the section mode is fixed from the call
				// state, and all counters start from zero.
				case BluetoothDataParser.PACKET_TYPE_FIRST_SESSION_HEAD: {
					// Session information
					Intent intent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_COMING");
					sendBroadcast(intent);

					// Save the number of session to get
					mShouldShowError = true;
					mFourSectionsPerSession = !mPhoneIsTalking;

					int batteryLevel = dataParser.getBatteryLevel();
					broadcastBatteryLevel(batteryLevel);

					// The newest session index is zero-based, so newest 4 means 5 sessions,
					// indexes 0 to 4.
					mSessionNum = dataParser.getNewestSession() + 1;

					if( mReceivedDataArray.size() > 0 ) {
						emptyReceivedDataArray();
					}
					
					mCurrentSession = 0;
					mCurrentSection = 0;
					mValidSwingDataNum = 0;
					mInValidSwingDataNum = 0;
					mErrorSwingDataNum = 0;
					break;
				}

				// Appends one section to the current session and moves to the next section, or to
				// the next session once the session size is reached.
				case BluetoothDataParser.PACKET_TYPE_SESSION_DATA: {
					// Swing data output
					int errorCode = dataParser.getErrorCode();
					if( errorCode != BluetoothDataParser.ERROR_CODE_NONE ) {
						return buffer_len;
					} else {
						// Store partial array
						if( mCurrentSession < 0 || mCurrentSession >= mSessionNum ) {
							return buffer_len;
						}
						ReceivedData rcvedData = getReceivedData(mCurrentSession);
						byte[] rawData = dataParser.getRawData();

						if( rcvedData == null ) {
							return buffer_len;
						}

						if( rawData == null ) {
							return buffer_len;
						}

						// The time of the first received section becomes the session's timestamp
						// and later its file name.
						if( rcvedData.mTimeTag == null ) {
							rcvedData.mTimeTag = getCurrentDateTime();
						}
						
						for( byte b : rawData ) {
							rcvedData.mData.add( b );
						}

						// Update battery level
						broadcastBatteryLevel(dataParser.getBatteryLevel());
						float updatePercentage = 0.0f;
						float currentSessionPercentage = 0.0f;
						int sessionSize = dataParser.getSessionSize();
						// The loop body runs once; break picks between a completed session and one
						// more section.
						while( true ) {
							currentSessionPercentage = mCurrentSession;
							// Example with 5 sessions at session 1 and a size of 1200: after 300
							// bytes, progress is 1.25 * 100 / 5 = 25 %; at 1200 bytes the session
							// is complete and progress is 2 * 100 / 5 = 40 %.
							if( rcvedData.mData.size() >= sessionSize ) {
								totalProgressPercentage = 0;
								currentSessionProgress = 0;

								mCurrentSession++;
								mCurrentSection = 0;
								currentSessionPercentage += 1.0;

								break;
							}

							mCurrentSection++;
							int currentSize = rcvedData.mData.size();
							currentSessionPercentage += ((currentSize * 1.0) / (sessionSize * 1.0));
							break;
						}
						
						updatePercentage = currentSessionPercentage * 100.0f / mSessionNum;
						totalProgressPercentage = (int) updatePercentage;
						broadcastTransferPercentageIntent(totalProgressPercentage);
					}
					break;
				}

				// Keep-alive: acknowledged immediately, and it also carries a battery reading.
				case BluetoothDataParser.PACKET_TYPE_ALIVE_PING:
					// Check alive
					requestData(dataParser.aliveAck());
					int batteryLevel = dataParser.getBatteryLevel();
					broadcastBatteryLevel(batteryLevel);
					break;
					
				// The device asks to drop the link. The service's own receiver cancels this thread
				// without a disconnect packet, and the connect loop reconnects.
				case BluetoothDataParser.PACKET_TYPE_REQ_RECONNECT:
					// Device close
					sendBroadcast(new Intent("com.pd.golfapp.bt.action.ACTION_REQ_LINK_DISCON"));
					break;

				// With test mode enabled the device enters it, and later calls ask for
				// acceleration data; otherwise the device is told to power off.
				case BluetoothDataParser.PACKET_TYPE_TEST_MODE:
					// Power off acknowledgement
					if( isTestModeEnabled == true ) {
						isTestModeReady = true;
					} else {
						mDataTransferThread.sendPowerOffCommand();
					}
					break;

				// The values are taken as 16-bit fields. A field with bit 15 set becomes 65536
				// minus the raw value, the magnitude of the negative number.
				case BluetoothDataParser.PACKET_TYPE_REPLY_ACCEL_DATA: {
					// Acceleration test data
					int accelArray[] = dataParser.getTestModeData();
					if( accelArray.length >= 3 ) {
						double accel_total = 0.0f;
						Intent intent = null;

						for( int n = 0; n < accelArray.length; n++ ) {
							int value;
							if( (accelArray[n] & 0x8000) == 0x8000 ) {
								// Negative value
								value = 65536 - accelArray[n];
							} else {
								value = accelArray[n];
							}

							accel_total += (value * value);

							// One x/y/z sample is complete
							if( n % 3 == 2 ) {
								double average_accel_total;

								if( Math.sqrt(accel_total) <= 1383 ) {
									average_accel_total = 0;
								} else {
									average_accel_total = Math.sqrt(accel_total) - 1383;
									average_accel_total /= 80.0f;
								}

								mReplyAccelDataMax = Math.max(mReplyAccelDataMax, (int) average_accel_total);
								mReplyAccelDataCount++;

								// Every five samples, a group maximum that differs from the
								// previous value is smoothed and broadcast. For example, previous
								// 0 and maximum 9 give (0 + 18) / 3 = 6.
								if( mReplyAccelDataCount % 5 == 0 ) {
									if( mReplyAccelDataMax != mReplyAccelDataPrev ) {
										mReplyAccelDataPrev = (mReplyAccelDataPrev + (mReplyAccelDataMax * 2)) / 3;
										intent = new Intent("com.pd.golfapp.bt.action.ACTION_REPORT_ACCEL_DATA");
										intent.putExtra("com.pd.golfapp.bt.extra.EXTRA_ACCEL_DATA", mReplyAccelDataPrev);
										sendBroadcast(intent);
									}

									mReplyAccelDataMax = 0;
									mReplyAccelDataCount = 0;
								}

								accel_total = 0;
							}
						}
					}
					break;
				}

				// Only packet version 3 and above carry the firmware version; a parsed value of 0
				// is not stored.
				case BluetoothDataParser.PACKET_TYPE_REQ_FW_BATTERY: {
					// Program parameter acknowledgement
					if (dataParser.getPacketVersion() >= 3) {
						// Look for device version and battery level.
						int deviceVersion = Integer.parseInt(BluetoothDataParser.getDeviceVersion());

						broadcastBatteryLevel(dataParser.getBatteryLevel());
						if (deviceVersion != 0) {
							// Store firmware version in SystemSettings.
							SystemSettings.setFwVersion(deviceVersion);
						}
					}

					break;
				}
			}

			return buffer_len;
		}

		/**
		 * Pads the list with empty entries up to the index, so a session index of 2 on an empty
		 * list adds three entries. A negative index adds nothing and returns null.
		 */
		private ReceivedData getReceivedData(int session) {
			while( mReceivedDataArray.size() <= session ) {
				mReceivedDataArray.add( new ReceivedData() );
			}
			return session >= 0 ? mReceivedDataArray.get(session) : null;
		}

		/**
		 * Removes the first index bytes and moves the rest to the front: length 10 with index 4
		 * gives length 6. A negative index inserts that many zero bytes in front instead. If the
		 * result would not fit, the length is returned unchanged.
		 */
		private int consumeBufferData(byte[] buf, int len, int index) {
			// Consume data.
			int newLen = len - index;

			if (newLen <= buf.length) {
				// Index 0 leaves the buffer as it is, and a result of 0 only shortens the logical
				// length.
				if (newLen > 0 && index != 0) {
					byte b[] = new byte[newLen];

					Arrays.fill(b, (byte) 0);
					if (index > 0) {
						System.arraycopy(buf, index, b, 0, newLen);
					} else {
						System.arraycopy(buf, 0, b, -index, len);
					}

					// Clear buffer.
					Arrays.fill(buf, (byte) 0);
					System.arraycopy(b, 0, buf, 0, newLen);
				}
				len = newLen;
			}

			return len;
		}

		/**
		 * Sets the processing state, saves each received session and counts it as valid or
		 * invalid, then adds the sessions that never arrived to the persisted invalid total.
		 */
		private void processData(ArrayList<ReceivedData>array) {

			// Update sensor data receiving status
			setServiceState(STATE_PROCESSING_DATA);

			for( ReceivedData data : array ) {
				int valid = saveSession(data);
				if( valid > 0 ) {
					mValidSwingDataNum++;
				} else {
					// The invalid total is persisted in BluetoothConfig and grows by one per
					// invalid session, so it adds up across transfers.
					BluetoothConfig btconfig = new BluetoothConfig(getApplicationContext());
					mInValidSwingDataNum = btconfig.getInvalidSwingCount();
					mInValidSwingDataNum++;
					mInValidSwingReason = valid;
					btconfig.saveInvalidSwingCount(mInValidSwingDataNum);
				}
			}

			// Sessions that were never received count as invalid
			int missing = mSessionNum - array.size();
			// Example: 5 sessions announced but 3 entries received adds 2 to the stored total. The
			// sum is computed as a long and capped at Integer.MAX_VALUE.
			if( missing > 0 ) {
				BluetoothConfig btconfig = new BluetoothConfig(getApplicationContext());
				long total = (long) btconfig.getInvalidSwingCount() + missing;
				mInValidSwingDataNum = (int) Math.min(Integer.MAX_VALUE, total);
				mInValidSwingReason = -1;
				btconfig.saveInvalidSwingCount(mInValidSwingDataNum);
			}

		}

		/***
		 * 
		 * @param data received session data
		 * @return positive: data is valid. others: invalid
		 */
		private int saveSession(ReceivedData data) {
			// Returns -1 for a missing or empty session; otherwise it returns the native checker's
			// result, where a positive value means valid.
			int valid = -1;

			if( data == null || data.mData == null || data.mData.size() <= 0 ) {
				// Length of received data is invalid.
				return valid;
			}

			if( data.mTimeTag == null ) {
				data.mTimeTag = getCurrentDateTime();
			}
			
			int len = data.mData.size();
			byte[] swingData = new byte[len];
			for( int n = 0; n < len; n++ ) {
				swingData[n] = data.mData.get(n);
			}
			
			// Do validity checking of swing data before saving them to DB.
			String model = SystemSettings.getClubHead();
			// Every session is first written as a temp file named after its timestamp, before the
			// validity check.
			String strSwingDataFile = String.format("data_%s_%s.bin", DateFormatConverter.parse(data.mTimeTag, "yyyyMMdd_HHmmss"), "temp");
			SaveFile.saveByteArrayFile(strSwingDataFile, swingData, getApplicationContext(), libParser.getLibraryVersion());

			valid = libParser.IsSwingDataValidChecker(swingData, model);

			// Save valid sensor data to data folder.
			String deviceWifiMacAddress = SystemSettings.getWifiMacAddress( BluetoothService.this.getApplication() );
			// Version tag for the file names, "DEBUG" when parsing fails. For example, "1.5_x" is
			// cut to "1.5" and formatted as "01.50", which gives "01v50".
			String strVersion = "DEBUG";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionName = packageInfo.versionName;
				if( versionName.indexOf("_") > -1 ) {
					versionName = versionName.substring(0, versionName.indexOf("_"));
				}
				
				float fVersion = Float.parseFloat(versionName);
				strVersion = String.format("%05.2f", fVersion).replace(".", "v");
			} catch( Exception e ) { }
			
			String strDataDateTime = DateFormatConverter.parse(data.mTimeTag, "yyyyMMddHHmmss");
			// Valid sessions go to the temp database and to a file ending in _temp; invalid ones
			// only to a file ending in _Invalid, with the last flag set to false.
			if(valid > 0) {
				
				// Create valid swing data
				mDbTempStorageHelper.insertBtSwingData(getApplicationContext(), swingData, data.mTimeTag);

				String strDataFileName = String.format("%s_%s_%s_%s.bin", deviceWifiMacAddress, strVersion, strDataDateTime, "temp");
				SaveFile.saveByteArrayFileToData(strDataFileName, swingData, getApplicationContext(), libParser.getLibraryVersion(), true);
			} else {
				// Create invalid swing data
				String strDataFileName = String.format("%s_%s_%s_Invalid.bin", deviceWifiMacAddress, strVersion, strDataDateTime);
				SaveFile.saveByteArrayFileToData(strDataFileName, swingData, getApplicationContext(), libParser.getLibraryVersion(), false);
			}
		
			// The upload service is started once for each saved session, valid or not.
			Intent intent = new Intent(getApplicationContext(), UploadService.class);
			getApplication().startService(intent);

			return valid;
		}
		
		/**
		 * Negative readings are ignored. Otherwise the average of the last 10 readings is saved as
		 * a percentage, broadcast, and its raw value logged with a timestamp. For example, 100,
		 * 102 and 104 average to 102.
		 */
		private void broadcastBatteryLevel(int battery) {
			if (battery >= 0) {

				mBatteryLvBuffer.add(battery);
				// Remove the items that are added before MAX_AVERAGING_COUNT
				// times.
				if (mBatteryLvBuffer.size() > MAX_AVERAGING_COUNT) {
					mBatteryLvBuffer.remove(0);
				}

				// Average battery level counting
				int totalBatteryLevel = 0;
				
				for( Integer n : mBatteryLvBuffer ) {
					totalBatteryLevel += n;
				}
				
				int averageBatteryLevel = totalBatteryLevel / mBatteryLvBuffer.size();
				int batteryLevel = BluetoothDataParser.convertBatteryLevelToPercentage(averageBatteryLevel);

				BluetoothConfig btConfig = new BluetoothConfig(getApplicationContext());
				btConfig.saveGolfDeviceBatteryLevel(batteryLevel);

				// Update battery level on screen
				Intent intent = new Intent("com.pd.golfapp.bt.action.BATTERY_LEVEL_REPORT");
				intent.putExtra("com.pd.golfapp.bt.extra.BATTERY_LEVEL", batteryLevel);
				sendBroadcast(intent);
				
				VoltageLogHelper helper = new VoltageLogHelper(BluetoothService.this);
				helper.insert(BluetoothService.this, getCurrentDateTime(), averageBatteryLevel + "");
				helper.close();
			}
		}

		/**
		 * Returns true when there is nothing to send, and false only when the write fails or there
		 * is no output stream; the section retry loop depends on that.
		 */
		private boolean requestData(byte[] reqData) {
			if (reqData != null && reqData.length > 0) {
				try {
					mmOutStream.write(reqData, 0, reqData.length);
				} catch (IOException e) {
					return false;
				} catch (NullPointerException e) {
					return false;
				}
			}

			return true;
		}
		
		private void broadcastTransferPercentageIntent(int percentage) {
			Intent intent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
			intent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_TRANSFER_PERCENTAGE", percentage);
			sendBroadcast(intent);
		}

		/**
		 * Reports the end of the link to the UI, closes the streams and sets idle, which ends the
		 * receive loop and lets the connect thread reconnect.
		 */
		private void handleSocketException() {
			if (gIsBtServiceStop) {
				return;
			}

			int validSwingNum = mDbTempStorageHelper.getBtSwingDataRecordCount(
					getApplicationContext());

			Intent transferCompleteIntent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
			transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_VALID_COUNT", validSwingNum);
			transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", mInValidSwingDataNum);

			transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_RET", mInValidSwingReason);

			// Error count is 1 only when the database holds no swing and a transfer had started;
			// otherwise it is 0.
			int value = (validSwingNum > 0 ? 0 : (mShouldShowError ? 1 : 0));
			transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_ERROR_COUNT", value);
			mShouldShowError = false;
			sendBroadcast(transferCompleteIntent);

			connectionLost();

			// Close any outstanding connection and try reconnecting.
			closeConnection();
			setServiceState(STATE_IDLE);
		}

		/**
		 * Broadcasts DEVICE_DISCONNECTED on every call and clears the test-mode flags. Closed
		 * streams are set to null so repeated calls skip them, and close errors are swallowed.
		 */
		private void closeConnection() {
			Log.i("BluetoothService", "*** DataTransferThread::closeConnection() ***");
			
			isTestModeReady = false;
			isGoToPowerOffMode = false;
			sendBroadcast(new Intent("com.pd.golfapp.bt.action.DEVICE_DISCONNECTED"));

			if (mmInStream != null) {
				try {
					Log.i("BluetoothService", "*** DataTransferThread::closeConnection() - try to close input stream ***");
					mmInStream.close();
					mmInStream = null;
				} catch (Exception e) {
				}
			}
			
			if (mmOutStream != null) {
				try {
					Log.i("BluetoothService", "*** DataTransferThread::closeConnection() - try to close output stream ***");
					mmOutStream.close();
					mmOutStream = null;
				} catch (Exception e) {
				}
			}

			try {
				mmBtSocket.close();
				mmBtSocket = null;
			} catch (IOException | NullPointerException e) {
			}
		}

		/**
		 * Resets the disconnect-packet flag to its default before closing, so the next cancel
		 * starts from true.
		 */
		public void cancel() {
			if( mNeedSendDisconPkt == true ) {
				new BluetoothDataParser(true);
			}
			
			mNeedSendDisconPkt = true;
			closeConnection();
		}
		
		/**
		 * Builds the power-off packet with a fresh parser and writes it on the thread that calls
		 * this method.
		 */
		public void sendPowerOffCommand() {
			BluetoothDataParser parser = new BluetoothDataParser(true);
			requestData(parser.powerOffDevice());
		}
		
		public void setNeedSendDisconnectPacket(boolean b) {
			mNeedSendDisconPkt = b;
		}

		/**
		 * Per-session bytes as they arrive. The time tag is set on the first section and reused
		 * for the file names.
		 */
		private class ReceivedData {
			public String mTimeTag = null;
			public ArrayList<Byte> mData = new ArrayList<Byte>();
		}
	}

	//--------------------------------
	// Timeout threads
	//--------------------------------
	private class TryMeConnectTimeOutThread extends Thread {
		/**
		 * setDataReceived also interrupts the sleep. After waking, the transfer is cancelled only
		 * if test mode is on and no data came.
		 */
		private boolean isDataReceived = false;

		@Override
		public void run() {
			try {
				sleep(mTryMeTimeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isTestModeEnabled && !isDataReceived && mDataTransferThread != null) {
				mDataTransferThread.cancel();
			}
		}

		public void setDataReceived() {
			isDataReceived = true;
			interrupt();
		}
	}

	private class ReceiveDataTimeOutThread extends Thread {
		/**
		 * After the 60 s sleep, or an earlier interrupt, the transfer is cancelled unless data was
		 * received or the timer was stopped.
		 */
		private boolean isDataReceived = false;
		private boolean isStop = false;

		@Override
		public void run() {
			try {
				sleep(mReceiveDataTimeOut);
			} catch (InterruptedException e) {
			}

			if (!isDataReceived && !isStop && mDataTransferThread != null) {
				mDataTransferThread.cancel();
			}
		}

		public void stopTimer() {
			isStop = true;
			interrupt();
		}

		public void setDataReceived() {
			isDataReceived = true;
			interrupt();
		}
	}

	private class ConnectionTimeOutThread extends Thread {
		/**
		 * stopTimer and setConnected do not interrupt, so the thread always sleeps the full 20 s
		 * before checking the flags.
		 */
		private boolean isStop = false;
		private boolean isConnected = false;
		private boolean isCreatingSocket = true;

		@Override
		public void run() {
			try {
				sleep(mConnectionTimeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!isConnected && !isStop && mDeviceConnectThread != null) {
				mDeviceConnectThread.cancel();
			}
		}

		public void stopTimer() {
			isStop = true;
		}

		public void setConnected() {
			isConnected = true;
		}
	}

	private class SocketTimeOutThread extends Thread {
		/**
		 * If not stopped within 25 s, the service is stopped and started again through the
		 * application context.
		 */
		private boolean isStop = false;

		@Override
		public void run() {
			try {
				sleep(mSocketInitializationTimeOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!isStop) {
				// Restart the service if the socket hangs
				Context context = getApplicationContext();
				Log.e("BluetoothService", "SocketTimeOutThread stop service called due to socket hanging");
				context.stopService(new Intent(context, BluetoothService.class));
				Log.e("BluetoothService", "SocketTimeOutThread start servce called due to socket hanging");
				context.startService(new Intent(context, BluetoothService.class));
			}
		}

		public void stopTimer() {
			Log.d("BluetoothService", "SocketTimeOutThread stop timer");
			isStop = true;
		}
	}

	//--------------------------------
	// Private methods
	//--------------------------------
	private boolean isBluetoothEnabled() {
		if (mBluetoothAdapter.isEnabled() == false) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the default locale and time zone. saveSession later turns this text into file-name
	 * timestamps with DateFormatConverter.
	 */
	private String getCurrentDateTime() {
		Date date = new Date();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Synchronized with getServiceState because the worker threads and receivers change the state.
	 * Each call broadcasts; the receiving state only sets isBtConnected and gives the intent no
	 * action.
	 */
	private synchronized void setServiceState(int state) {
		mState = state;

		Intent intent = new Intent();
		switch (mState) {
		case STATE_IDLE:
			intent.setAction("com.pd.golfapp.bt.action.BT_IDLE");
			isBtConnected = false;
			break;
		case STATE_CONNECTING:
			intent.setAction("com.pd.golfapp.bt.action.DEVICE_CONNECTING");
			isBtConnected = false;
			break;
		case STATE_CONNECTED:
			intent.setAction("com.pd.golfapp.bt.action.DEVICE_CONNECTED");
			isBtConnected = true;
			break;
		case STATE_RECEIVING_DATA:
			isBtConnected = true;
			break;
		case STATE_PROCESSING_DATA:
			intent.setAction("com.pd.golfapp.bt.action.SWING_DATA_PROCESSING");
			isBtConnected = true;
			break;
		default:
			break;
		}

		sendBroadcast(intent);
	}

	private synchronized int getServiceState() {
		return mState;
	}

	/**
	 * Sends the stored and invalid counts when either is positive. With both at zero, it sends -1
	 * only once after a failed read, clearing mErrorConnectionNum.
	 */
	private void reportTempSwingDataCount() {
		int bt_swing_data_count = mDbTempStorageHelper.getBtSwingDataRecordCount(getApplicationContext());
		int invalid_swing_data_count = new BluetoothConfig(getApplicationContext()).getInvalidSwingCount();
		
		if( bt_swing_data_count <= 0 && invalid_swing_data_count <= 0 ) {
			if (mErrorConnectionNum > 0) {
				mErrorConnectionNum = 0;
				
				// broadcast intent.
				Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
				intent.putExtra("com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT", -1);
				sendBroadcast(intent);
			}
		} else {
			// Report to the UI if temp swing data is existed.
			Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
			intent.putExtra("com.pd.golfapp.bt.extra.EXTRA_TEMP_SWING_DATA_COUNT", bt_swing_data_count);
			intent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", invalid_swing_data_count);
			sendBroadcast(intent);
		}

	}

	// Receiver for request temporary swing data count broadcast from other
	// Activities.
	private BroadcastReceiver mTempSwingDataInfoRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT".equals(action)) {
				reportTempSwingDataCount();
			} else if ("com.pd.golfapp.bt.action.ACTION_TEST_MODE_START".equals(action)) {
				// Start entering test mode
				isTestModeEnabled = true;
			} else if ("com.pd.golfapp.bt.action.ACTION_TEST_MODE_FINISH".equals(action)) {
				// If the device is in test mode, its power-off is left to the next
				// readBTProtocolMsg call on the transfer thread.
				isTestModeEnabled = false;

				// Quit from test mode
				if( mDataTransferThread != null && isTestModeReady == true ) {
					isTestModeReady = false;
					isGoToPowerOffMode = true;
				}
			} else if( "com.pd.golfapp.bt.action.ACTION_REQ_LINK_DISCON".equals(action) ) {
				// The field is read into a local because the connect thread may replace it. The
				// cancel sends no disconnect packet, and the field is cleared so a later reconnect
				// does not cancel this thread again.
				DataTransferThread transferThread = mDataTransferThread;
				if( transferThread != null ) {
					transferThread.setNeedSendDisconnectPacket(false);
					
					transferThread.cancel();
					mDataTransferThread = null;
				}
			}
		}

	};

	// Receiver which process Bluetooth adapter state changed.
	private BroadcastReceiver mBtAdapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Integer.MIN_VALUE as the default matches no adapter state, so a missing extra is
				// ignored.
				int currState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

				if( (currState == BluetoothAdapter.STATE_OFF || currState == BluetoothAdapter.STATE_TURNING_OFF) ) {

					// A transfer in progress is reported as complete with the current counts
					// before the service stops. stopSelf leads to onDestroy and the thread
					// shutdown.
					if( mIsServiceRunning == true ) {
						if( mState == BluetoothService.STATE_RECEIVING_DATA || mState == BluetoothService.STATE_PROCESSING_DATA ) {
							Intent transferCompleteIntent = new Intent("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_COMPLETE");
							int value;

							if( mDbTempStorageHelper != null ) {
								int validSwingNum = mDbTempStorageHelper.getBtSwingDataRecordCount(getApplicationContext());
								transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_VALID_COUNT", validSwingNum);
								transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_INVALID_COUNT", mInValidSwingDataNum);

								value = (validSwingNum > 0 ? 0 : (mShouldShowError ? 1 : 0));
							} else {
								value = 1;
							}

							transferCompleteIntent.putExtra("com.pd.golfapp.bt.extra.SWING_DATA_ERROR_COUNT", value);
							mShouldShowError = false;

							sendBroadcast(transferCompleteIntent);
						}

						stopSelf();
					}
				}
			}
		}
	};

	//--------------------------------
	// Device consideration helper
	//--------------------------------
	private boolean isUseMethod(String[] deviceList) {
		// Each list is flat triples of manufacturer, model and SDK level. Manufacturer and model
		// are compared case-insensitively and the SDK level as an exact string; a list shorter
		// than 3 never matches.
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String model = Build.MODEL.toLowerCase();
		String sdk = new Integer(android.os.Build.VERSION.SDK_INT).toString();

		if( deviceList.length < 3 ) {
			return false;
		}

		for( int n = 0; n < deviceList.length; n += 3 ) {
			if( manufacturer.equals(deviceList[n].toLowerCase()) ) {
				if( model.equals(deviceList[n + 1].toLowerCase()) ) {
					if( sdk.equals(deviceList[n + 2]) ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Compares the device name in lower case against BluetoothChecker.BT_DEVICE_CSR_TAG; with no
	 * device it logs a warning and returns false, which selects the other channel.
	 */
	private boolean isBluetoothDevice_CSR() {
		boolean ret = false;

		if( mRemoteDevice != null ) {
			String btdeviceName = mRemoteDevice.getName();
			btdeviceName = btdeviceName.toLowerCase();
			
			if( btdeviceName.contains(BluetoothChecker.BT_DEVICE_CSR_TAG) == true ) {
				ret = true;
			}
		} else {
			Log.w("BluetoothService", "mRemoteDevice is null");
		}

		return ret;
	}

	/*
	Manufacturer = Samsung
	Model        = GT-S5360
	SDK          = 10
	
	Manufacturer = HTC
	Model        = HTC Sensation XE with Beats Audio Z715e
	SDK          = 15
	*/

	// HTC type
	private String scheme1DeviceList[] = {
	};

	// Samsung+ICS
	private String scheme2DeviceList[] = {
		"Samsung", "GT-S5360", "10",
		"HTC",	   "htc sensation xe with beats audio z715e", "15"
	};

	// Samsung+GB
	private String scheme3DeviceList[] = {
	};
}
