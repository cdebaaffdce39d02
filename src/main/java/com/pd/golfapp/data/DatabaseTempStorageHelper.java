package com.pd.golfapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pd.golfapp.tool.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQL-Lite helper class.
 * 
 */
public class DatabaseTempStorageHelper extends SQLiteOpenHelper {
	
	/**
	 * Index of the record ID field obtained from a cursor.
	 */
	public static final int COL_INDEX_ID = 0;
	/**
	 * Index of the swing data field obtained from a cursor.
	 */
	public static final int COL_INDEX_SWING_DATA = 1;
	/**
	 * Index of the date field obtained from a cursor.
	 */
	public static final int COL_INDEX_DATE = 2;	
	
	/** Table name for storing swing data received via Bluetooth. */
	public static final String TABLE_BT_SWING_DATA = "bt_swing_data";
	
	/** The Record ID field name. */
	public static final String FIELD_ID = "_id";
	
	/** Swing data field name. */
	public static final String FIELD_SWING_DATA = "swing_data";
	
	/** Date field name. */
	public static final String FIELD_DATE = "date";	

	/** TAG. */
	private static final String TAG = "DatabaseTempStorageHelper";
	
	/** Database version */
	private static final int DATABASE_VERSION = 1;	
	
	private static final String DATABASE_NAME = "golftemp.db";
	
	private static DatabaseTempStorageHelper mInstance;
	
	public DatabaseTempStorageHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);		
	}
	
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase. All users of the instance share
	 * mDB.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private SQLiteDatabase mDB;
	
	/**
	 * The first context creates the instance. Later calls keep it and ignore their context.
	 */
	public static synchronized void init(Context context) {
		if( mInstance == null )
			mInstance = new DatabaseTempStorageHelper(context);
	}
	
	/**
	 * Throws IllegalStateException until init has run.
	 */
	public static synchronized DatabaseTempStorageHelper getInstance(){
        if (mInstance == null) {
            throw new IllegalStateException(DatabaseHelper.class.getSimpleName()
              + " is not initialized, call init() method first.");
    }
    return mInstance;        
  }	
	
	/**
	 * Open the database for read/write. If the database is already open, then nothing will be done.
	 * <br /> The counter {@link #mOpenCounter} increases by 1 here. 
	 */
	public synchronized void openDatabase() {
		// Opens on the first call, or again if an earlier close left mDB null.
		if( mOpenCounter.incrementAndGet() == 1 || mDB == null )
			mDB = getWritableDatabase();
	}
	
	/**
	 * Close the database for read/write. The counter {@link #mOpenCounter} decreases by 1 here.
	 * <br /> If the counter becomes 0, then close the database.
	 */
	public synchronized void closeDatabase() {
		// Only the close that brings the count back to 0 releases the handle.
		if( mOpenCounter.decrementAndGet() == 0 && mDB != null ) {
			mDB.close();
			mDB = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Autoincrement keeps _id values from being reused after deletes.
		db.execSQL("create table " + TABLE_BT_SWING_DATA + " (" + FIELD_ID + " integer primary key autoincrement, " + 
					FIELD_SWING_DATA + " BLOB, " + FIELD_DATE + " VARCHAR(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 needs no change. Any other old version drops the table, discarding the stored
		// swing data.
		if(oldVersion == 1) {
			// do nothing
		} else {
			// simply drop the old table and create a new one
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BT_SWING_DATA);
			onCreate(db);
		}
	}			
	
	/**
	 * Insert a new record to store a new swing shot.
	 * 
	 * @param context The context.
	 * @param data	Swing data bytes.
	 * @param dateStr The date string of this swing. 
	 * @return
	 *      True if record is inserted successfully. Otherwise, false. 
	 */
	public synchronized boolean insertBtSwingData(Context context, byte[] data, String dateStr) {
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put(FIELD_SWING_DATA, data);
		values.put(FIELD_DATE, dateStr);
		
		try {
			// insertOrThrow reports a failed insert as SQLiteException, which is logged and
			// returned as false.
			mDB.insertOrThrow(TABLE_BT_SWING_DATA, null, values);
			
			success = true;
		}catch(SQLiteException e) {
			Log.e(TAG, "Could not insert to database", e);
			
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Get cursor for all rows in the BT_SWING_DATA_TABLE.
	 * 
	 * @param context
	 * 			  Context.
	 * @return
	 *         Cursor Cursor for all rows in the BT_SWING_DATA_TABLE.
	 *         </br>FIELD_ID is at index {@link #COL_INDEX_ID}.
	 *         </br>FIELD_SWING_DATA is at index {@link #COL_INDEX_SWING_DATA}.
	 *         </br>FIELD_DATE is at index {@link #COL_INDEX_DATE}. 
	 */
	public synchronized Cursor getBtSwingDataCursor(Context context) {
		return getBtSwingDataCursor(context, -1);
	}	

	/**
	 * Get the cursor corresponding to the record with specified row ID. If rowID = -1, then return the cursor of all rows.
	 * 
	 * @param context
	 *            Context.
	 * @param rowId
	 *           Row ID.
	 * @return
	 *         Cursor for the selected rows in the BT_SWING_DATA_TABLE.
	 */
	public synchronized Cursor getBtSwingDataCursor(Context context, int rowId) {
		String[] columns = new String[] {FIELD_ID, FIELD_SWING_DATA, FIELD_DATE};
		
		// mDB is set only between openDatabase and the last closeDatabase. The caller owns the
		// returned cursor and must close it.
		SQLiteDatabase db = mDB;
		Cursor cursor;
		
		// -1 selects every row. Any other value matches at most one _id.
		if (rowId == -1)
			cursor = db.query(TABLE_BT_SWING_DATA, columns, null, null, null, null, null);
		else
			cursor = db.query(TABLE_BT_SWING_DATA, columns, FIELD_ID + " = ?", new String[] {String.valueOf(rowId)}, null, null, null);
		
		return cursor;
	}	
	
	/**
	 * Get cursor for only the IDs in the BT_SWING_DATA_TABLE, ordered by date.
	 * 
	 * @param context
	 * 			  Context.
	 * @return
	 *         Cursor for the IDs of all rows in the BT_SWING_DATA_TABLE.
	 */
	public synchronized Cursor getBtSwingDataIdCursor(Context context) {
		String[] columns = new String[] {FIELD_ID};
		
		SQLiteDatabase db = mDB;
		
		// Ordered by the date text, so rows come back in time order only if the dateStr values
		// sort lexically by time.
		Cursor cursor = db.query(TABLE_BT_SWING_DATA, columns, null, null, null, null, FIELD_DATE);
		
		return cursor;
	}	
	
	/**
	 * Delete all BT swing data.
	 * 
	 * @param context The context.
	 * 
	 * @return
	 *         Number of deleted rows.
	 */		
	public synchronized int deleteBtSwingData(Context context) {
		return deleteBtSwingData(context, -1);
	}	
	
	/**
	 * 
	 * Delete the specified BT swing data.
	 * 
	 * @param context The context.
	 * @param rowId
	 *        Row ID.
	 * 
	 * @return
	 *         Number of deleted rows.
	 */
	public synchronized int deleteBtSwingData(Context context, int rowId) {
		int result = 0;
		
		int nDeleted = 0;
		SQLiteDatabase db = mDB;			
		
		// The where clause "1" matches all rows and makes SQLite report the number deleted.
		if( rowId == -1)
			nDeleted = db.delete(TABLE_BT_SWING_DATA, "1", null);
		else
			nDeleted = db.delete(TABLE_BT_SWING_DATA, FIELD_ID + " = ?", new String[] {String.valueOf(rowId)});						
		
		if (nDeleted != 0)
			result = nDeleted;
		
		return  result;		
	}	
	
	/**
	 * 
	 * Delete BT swing data specified by an IDs string.
	 * 
	 * @param context The context.
	 * @param idStrings
	 *        Row IDs in string (e.g. "1,2,3,4,5,6,7").
	 *    
	 * @return
	 *         Number of deleted rows.
	 */
	public synchronized int deleteBtSwingData(Context context, String idStrings) {
		int result = 0;
		
		int nDeleted = 0;
		SQLiteDatabase db = mDB;			
		
		// idStrings is placed inside IN ( ) as given, so it must be a comma-separated list of IDs.
		nDeleted = db.delete(TABLE_BT_SWING_DATA, FIELD_ID + " in (" + idStrings + ")", null);						
		
		if (nDeleted != 0)
			result = nDeleted;
		
		return  result;		
	}		

	/**
	 * Get the number of stored records in BT_SWING_DATA_TABLE.
	 * 
	 * @param context The context.
	 * 
	 * @return
	 *         Number of stored records in BT_SWING_DATA_TABLE.
	 */
	public int getBtSwingDataRecordCount(Context context) {
        SQLiteDatabase db = mDB;
        int count = 0;
        
        // count(*) always yields one row, so column 0 exists even for an empty table, where it is
        // 0.
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_BT_SWING_DATA, null);
        cursor.moveToFirst();
        
        count = cursor.getInt(0);
        
        cursor.close();
        
        return count;
    }
}
