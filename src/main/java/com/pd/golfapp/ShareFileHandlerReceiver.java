package com.pd.golfapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.pd.golfapp.tool.WildcardFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Alarm-driven receiver that deletes screenshot*.jpg files in the external Download/ folder once they
 * are older than TIMEOUT. It then arms a single alarm for the oldest remaining file.
 */
public class ShareFileHandlerReceiver extends BroadcastReceiver {
	/**
	 * 60*60*1000 = 3,600,000 ms.
	 */
	private static final int TIMEOUT = 60*60*1000;	///< 60 mins
	private PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		// This broadcast receiver receive the alarm manager message.
		// 1. Delete all expired files.
		// 2. Work out the next expired file set by them and set them.
		// 3. So the scheduler is only one at a time. And it doesn't trigger too often
		//    even though there are multiple files.
		List<String> expiredFileList = findExpiredShareFile();
		// Deletion runs off the main thread; setScheduler runs in onPostExecute so the next alarm
		// is computed from surviving files only. goAsync keeps the broadcast, and so the process,
		// alive until then.
		mPendingResult = goAsync();
		deleteExpiredShareFileTask deleteTask = new deleteExpiredShareFileTask(expiredFileList, context);
		deleteTask.execute();
		
	}

	private class deleteExpiredShareFileTask extends AsyncTask<Void, Void, Void> {
		private Context mContext;
		List<String> mExpiredFileList;
		
		public deleteExpiredShareFileTask(List<String> expiredFileList, Context context) {
			mExpiredFileList = expiredFileList;
			mContext = context;
		}
		@Override
		protected Void doInBackground(Void... params) {
			for (String expiredFile : mExpiredFileList) {	
				deleteFile(expiredFile);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setScheduler(mContext);
			mPendingResult.finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		private void deleteFile(String file) {
			File fileToDelete = new File(file);
			fileToDelete.delete();
		}
		
	}
	
	// find screenshot* files, and return expired files
	private List<String> findExpiredShareFile() {
		List<String> result = new ArrayList<String>();
		File externalStorage = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath(), "Download");
		File[] files = externalStorage.listFiles(new WildcardFileFilter(
				"screenshot*.jpg"));

		// listFiles returns null when the directory cannot be listed, giving an empty result.
		if (files != null) {
			// a file expires TIMEOUT after its last modification
			long currentTime = new Date().getTime();
			for (File file : files) {
				// Example: modified at 1,000,000 ms, the file expires once the current time
				// exceeds 4,600,000 ms. File.lastModified returns 0 for a missing file, which
				// counts as expired.
				if (getFileLastModified(file.getPath()) + TIMEOUT < currentTime) {
					result.add(file.getPath());
				}
			}
		}
		return result;
	}
	
	// find and return oldest screenshot* files (with expiry times),
	private String findOldestShareFile() {
		File externalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Download");
		File[] files = externalStorage.listFiles(new WildcardFileFilter("screenshot*.jpg"));

		File oldest = null;
		if(files!=null) {
			long oldestLastModified = -1;
			
			for(File file : files) {
				long lastModified = getFileLastModified(file.getPath());
				if (lastModified != -1) {
					// Keeps the smallest last-modified time, i.e. the file that expires soonest.
					if (oldest == null || lastModified < oldestLastModified) {
						oldestLastModified = lastModified; 
						oldest = file;
					}
				}	
			}
			if (oldest != null) {
				return oldest.getPath();
			}
		}
		return null;
	}
	
	private long getFileLastModified (String filename) {
		File lastModifiedFile = new File(filename);
		Date lastModified = new Date(lastModifiedFile.lastModified());
		return lastModified.getTime();
	}
	
	private void setScheduler(Context context) {
		//create calendar instance holding the next expiry time
		String nextExpiredFile = findOldestShareFile();
		if (nextExpiredFile != null) {
			// Example: oldest file modified at 5,000,000 ms gives an alarm at 8,600,000 ms. With
			// no files left, no alarm is set until startScheduler runs again.
			long expiryTime = getFileLastModified(nextExpiredFile) + TIMEOUT;
			// A file that expired but could not be deleted is tried again a TIMEOUT later, not at once.
			if (expiryTime <= System.currentTimeMillis()) {
				expiryTime = System.currentTimeMillis() + TIMEOUT;
			}
	
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(expiryTime);
			
			//set intent to this class as target of intent and pass to pending intent
			Intent intent = new Intent(context, ShareFileHandlerReceiver.class);
			PendingIntent sender;
			// Android 12 and later require a mutability flag on every PendingIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			}
			
			//Use AlarmManager to setup a alarm
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		
			//clear any existing pending intent with this service by hand, otherwise there may be other
			//intents coming after the update of setting
			try {
				// Request code 0 here and 1 in startScheduler make separate PendingIntents, so
				// this cancel replaces only the previous code-0 alarm.
				am.cancel(sender);
				am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
			} catch (Exception e) {
			
			}
		}
	}
	
	public static void startScheduler(Context context) {
		Intent intent = new Intent(context, ShareFileHandlerReceiver.class);
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Triggers the first cleanup pass about one second later. RTC alarms do not wake the
		// device, so on a sleeping device they fire at the next wake.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
	}
}
