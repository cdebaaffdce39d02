/*
 * Writes tagged error, warning and info lines to a per-session file under the app's files
 * directory, and sends nothing to logcat while that output is switched off. initGSALog must run
 * first: it names the session file, creates the golf/log and golf/files folders, and moves earlier
 * sessions' logs into golf/files. Until then, appendLog drops every message. putLog2UploadQueue
 * copies the current session file into golf/files as well.
 */
package com.pd.golfapp.tool;

import android.content.Context;
import android.content.ContextWrapper;

import com.pd.golfapp.setting.SystemSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログクラス
 */
public class Log{
	/**
	 * With this set to false, d and v produce nothing, and e, w and i reach only the file.
	 */
	private static final boolean LOG_ENABLED = false;	/** ログを出力する<code>true</code> */
	private static final boolean UPLOAD_LOG = true;		/** ログをアップロード用のファイルに出力するか */
	
	private static Context context;
	private static boolean isInited = false;
	private static String logfilename;
	private static String session;

	/**
	 * ログシステム初期化
	 */
	public static void initGSALog(Context context) {
		Date date = new Date();
		session = (new SimpleDateFormat("yyyyMMddHHmmss").format(date));
		Log.context = context;
		// The file name is the Wi-Fi MAC value from SystemSettings plus the start time, as
		// <mac>_<yyyyMMddHHmmss>.log.
		logfilename = String.format("%s_%s.log",SystemSettings.getWifiMacAddress(context),session);

		String path = (new ContextWrapper(Log.context)).getFilesDir().toString();
		try {
			File dir = new File(path+"/golf/");
			// mkdir creates only one level, so golf is made before its log and files subfolders.
			if (dir.exists() == false) {
				dir.mkdir();
			}
			dir = new File(path+"/golf/log");
			if (dir.exists() == false) {
				dir.mkdir();
			}
			dir = new File(path+"/golf/files");
			if (dir.exists() == false) {
				dir.mkdir();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// 過去のログ(golf/log/*.log)をgolf/files/にコピーし、削除する。
		clearPreviousLog();
		// isInited is set only after older logs are moved. This session's file does not exist yet,
		// so it is never among those moved.
		isInited = true;
		
	}
	
	public static void e(String tag, String message, Exception e) {
		String errorMessage = "[" + tag + "] ERROR: " + message +
				" Exception:" + android.util.Log.getStackTraceString(e);
		
		if(UPLOAD_LOG) {
			appendLog(errorMessage);
		}
		if(LOG_ENABLED) {
			android.util.Log.e(tag, errorMessage);
		}		
	}
	
	public static void e(String tag, String message) {
		String errorMessage = "[" + tag + "] ERROR: " + message;
		
		if(UPLOAD_LOG) {
			appendLog(errorMessage);
		}
		if(LOG_ENABLED) {
			android.util.Log.e(tag, errorMessage);
		}
	}
	
	public static void w(String tag, String message) {
		String errorMessage = "[" + tag + "]  WARN: " + message;
		
		if(UPLOAD_LOG) {
			appendLog(errorMessage);
		}
		if(LOG_ENABLED) {
			android.util.Log.w(tag, errorMessage);
		}
		
	}
	
	public static void i(String tag, String message) {
		String errorMessage = "[" + tag + "]  INFO: " + message;
		
		if(UPLOAD_LOG) {
			appendLog(errorMessage);
		}
		if(LOG_ENABLED) {
			android.util.Log.i(tag, errorMessage);
		}
		
	}
	
	public static void d(String tag, String message) {
		if(LOG_ENABLED) {
			android.util.Log.d(tag, message);
		}
	}
	
	public static void v(String tag, String message) {
		if(LOG_ENABLED) {
			android.util.Log.v(tag, message);
		}
	}
	
    private static void appendLog(String message) {
    	if(isInited == false) {
    		return;
    	}
    	String filesDir = (new ContextWrapper(context)).getFilesDir().toString();
        // The file is opened in append mode and closed on each call. Any failure is ignored, and
        // that line is lost.
        try (FileWriter fileWrite = new FileWriter(filesDir+"/golf/log/"+logfilename, true)) {
            Date date = new Date();
			fileWrite.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
            fileWrite.write(" " + message + "\n");
            fileWrite.close();
        }catch (Exception e){
        }
    }

    /**
     * 現在のログ（golf/log/ 内）を（golf/files/）にコピー
     */
    public static boolean putLog2UploadQueue() {
    	// The file is copied without being deleted, so later lines keep going to golf/log and a
    	// later call copies the grown file again.
    	String filesDir = (new ContextWrapper(context)).getFilesDir().toString();
    	
    	try {
	    	File fs = new File(filesDir+"/golf/log/"+logfilename);		// ログファイル
	    	File fd = new File(filesDir+"/golf/files/"+logfilename);	// 送信ディレクトリ
			SaveFile.copyFile(fs, fd);
    	} catch (IOException e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * 過去のログ(golf/log/*.log)をgolf/files/にコピーし、削除する。
     * @return 成否
     */
    private static boolean clearPreviousLog() {
    	String logdirectory = (new ContextWrapper(context)).getFilesDir().toString()+"/golf/log/";
    	String transferdir = (new ContextWrapper(context)).getFilesDir().toString()+"/golf/files/";
    	File file;
    	File [] files;
    	try{
	    	file = new File(logdirectory);
	    	files = file.listFiles();
	    	// If the log folder cannot be listed, files is null and the resulting exception ends
	    	// in false. A failure part way through leaves the files already moved in golf/files.
	    	for(int i = 0; i < files.length; i++) {
	    		File ff = files[i];
	    		if(ff.isFile()) {
	    			// Any name containing .log matches, not only names ending with it. Each match
	    			// is copied to golf/files and then deleted.
	    			if(ff.getName().indexOf(".log") != -1) {
	    				SaveFile.copyFile(new File(logdirectory+files[i].getName()), new File(transferdir+files[i].getName()));
	    				ff.delete();
	    			}
	    		}
	    	}
    	}catch(Exception e) {
    		return false;
    	}
    	
		return true;
	}
}
