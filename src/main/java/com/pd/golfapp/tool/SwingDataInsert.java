package com.pd.golfapp.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DatabaseTempStorageHelper;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;

import java.util.Arrays;

public class SwingDataInsert
{
	public static int totalCount = 0;
	
	/**
	 * Both overloads are synchronized on the class, so imports run one at a time.
	 */
	public synchronized static void insertSwingDataFromTempDB(Context context, String fromWhere)
	{
		insertSwingDataFromTempDB(context, fromWhere, 0);
	}
	
	public synchronized static void insertSwingDataFromTempDB(Context context, String fromWhere, int offset)
	{
        // Save signal source raw data name 
		SaveFile.renameTempRawDataFile(context);
		
		// Update club head after the raw data file has been renamed
		SystemSettings.saveClubHead(SystemSettings.getClubHead(), true);
		
		SwingDataParseByNative swingDataParse = new SwingDataParseByNative();		

		// Open database
		DatabaseHelper.init(context);
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		dbHelper.openDatabase();
		
		// Open temp database and get temp swing data
		DatabaseTempStorageHelper.init(context);
		DatabaseTempStorageHelper dbTempHelper = DatabaseTempStorageHelper.getInstance();
		dbTempHelper.openDatabase();
        
		Cursor btSwingDataIdCursor = dbTempHelper.getBtSwingDataIdCursor(context);
		// Public and shared: it holds the row count while rows are processed and is reset to 0
		// once the temp rows are deleted.
		totalCount = btSwingDataIdCursor.getCount();
		
		Cursor btSwingDataCursor;
		int[] tempIDNoArray;
		int i = 0;
		
		tempIDNoArray = new int[totalCount];
		if (totalCount != 0) {
			btSwingDataIdCursor.moveToFirst();
			// Parse all swing datas from temp database and write to swing table in main database
			do {
				int tempID = btSwingDataIdCursor.getInt(0);
				btSwingDataCursor = dbTempHelper.getBtSwingDataCursor(context, tempID);
				btSwingDataCursor.moveToFirst();
				String submodel = btSwingDataCursor.getString(2);
				// A row whose conversion returns null is not inserted, but its id is still
				// recorded and deleted from the temp database below.
				ContentValues cvSwingData = swingDataParse.convertToSwingData(btSwingDataCursor.getBlob(1), submodel, fromWhere);
				if (cvSwingData != null)
					dbHelper.insertSwingDataBatch(context, cvSwingData, offset, fromWhere);
				btSwingDataCursor.close();
				tempIDNoArray[i] = tempID;
				i++;
			} while (btSwingDataIdCursor.moveToNext());
			
			// Delete swing data in temp database
			String noList = Arrays.toString(tempIDNoArray);
			// Strips the brackets from Arrays.toString, e.g. "[3, 7, 12]" becomes "3, 7, 12".
			dbTempHelper.deleteBtSwingData(context, noList.substring(1, noList.length() - 1));
			
			totalCount = 0;
		}
		
		// Reached whether or not there were rows; exceptions from closing are ignored.
		try {
			btSwingDataIdCursor.close();
			dbHelper.closeDatabase();      
			dbTempHelper.closeDatabase(); 
		} catch(Exception e) {
			// nothing to do
		}
	}
}
