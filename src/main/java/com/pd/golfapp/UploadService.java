package com.pd.golfapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the send queue (golf/files/ in the files dir) to the upload server off the main thread,
 * deletes each file the server accepted and stops itself. Refused files wait for the next start.
 * A start with the boolean extra "status" false sends nothing.
 */
public class UploadService extends Service {

	private static final String TAG = "UploadService";
	private static final String BOUNDARY = "----GolfAppUploadBoundary";
	private static final int TIMEOUT = 30 * 1000;	// 30s

	private UploadThread mUploadThread = null;
	/** Set when a start asks to send while a pass is running, so one more pass follows. */
	private boolean mSendAgain = false;
	/** Only stopSelf with the latest start id stops the service. */
	private int mLastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean send = (intent == null || intent.getBooleanExtra("status", true)) && isUploadAllowed();
		synchronized (this) {
			mLastStartId = startId;
			if (mUploadThread != null) {
				mSendAgain |= send;
			} else if (send) {
				mUploadThread = new UploadThread();
				mUploadThread.start();
			} else {
				stopSelf(startId);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isUploadAllowed() {
		switch (SystemSettings.getUploadCondition()) {
		case SystemSettings.UPLOAD_CONDITION_ALWAYS:
			return true;
		case SystemSettings.UPLOAD_CONDITION_WIFI:
			NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		default:
			return false;
		}
	}

	private class UploadThread extends Thread {
		@Override
		public void run() {
			boolean again;
			do {
				uploadQueue();
				synchronized (UploadService.this) {
					again = mSendAgain;
					mSendAgain = false;
					if (!again) {
						mUploadThread = null;
						stopSelf(mLastStartId);
					}
				}
			} while (again);
		}
	}

	private void uploadQueue() {
		File[] files = new File(getFilesDir(), "golf/files").listFiles();
		if (files == null) {
			return;
		}
		String url = SystemSettings.getUploadURL() + SystemSettings.getUploadParam() + SystemSettings.getUploadMD5();
		for (File file : files) {
			String name = file.getName();
			boolean queued = (Config.UPLOAD_SWING && name.endsWith(".bin")) || (Config.UPLOAD_LOG_ENABLE && name.endsWith(".log"));
			if (file.isFile() && queued && uploadFile(url, file)) {
				file.delete();
			}
		}
	}

	/**
	 * Posts the file as multipart/form-data.
	 *
	 * @return true when the server answered HTTP 200
	 */
	private boolean uploadFile(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			int code = conn.getResponseCode();
			Log.i(TAG, "upload " + file.getName() + ": HTTP " + code);
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(TAG, "upload " + file.getName() + " failed", e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
