/*
 * Keeps a SQLite table of time and voltage text pairs. insert adds one row, getCursor returns
 * every row, and printLog walks that cursor and writes each pair through Log.e into the app's log
 * file. The methods are synchronized on the helper instance, so calls from several threads run one
 * at a time.
 */
package com.pd.golfapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pd.golfapp.tool.Log;

public class VoltageLogHelper extends SQLiteOpenHelper {
	private static final String TAG = "VoltageLogHelper";
	private static final String DATABASE_NAME = "voltage_log.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * These are column positions in a cursor from getCursor. They hold because the query passes a
	 * null projection, which returns the columns in their create order: _id, time, voltage.
	 */
	public static final int COL_INDEX_ID = 0;
	public static final int COL_INDEX_TIME = 1;
	public static final int COL_INDEX_DATA = 2;
	
	public final static String TABLE_VOLTAGE = "battery";
	public final static String FIELD_ID = BaseColumns._ID;
	public final static String FIELD_TIME = "time";
	public final static String FIELD_DATA = "voltage";
	
	public VoltageLogHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	

	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = "create table " + TABLE_VOLTAGE + " "
				+ "(" + FIELD_ID + " integer primary key autoincrement, "
				+ FIELD_TIME + " TEXT, "
				+ FIELD_DATA + " TEXT)";
		db.execSQL(query);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For any stored version other than 1, the table is dropped and recreated, which loses all
		// rows.
		if (oldVersion != 1) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOLTAGE);
			onCreate(db);
		}
	}
	
	public synchronized boolean insert(Context context, String time, String voltage) {
		ContentValues insert = new ContentValues();
		insert.put(FIELD_TIME, time);
		insert.put(FIELD_DATA, voltage);
		
		try {
			// insertOrThrow raises on failure instead of returning -1. A SQLiteException is
			// written to the log and reported as false.
			getWritableDatabase().insertOrThrow(TABLE_VOLTAGE, null, insert);
		} catch (SQLiteException e) {
			Log.e(TAG, "Could not insert to database", e);
			return false;
		}
		
		return true;
	}

	/**
	 * The caller owns the returned cursor and must close it, as printLog does.
	 */
	public synchronized Cursor getCursor(Context context) {
		return getReadableDatabase().query( TABLE_VOLTAGE,
                null,
                null,
                null,
                null,
                null,
                null);
	}
	
	public synchronized void printLog(Context context) {
		Cursor cur;
		cur = getCursor(context);
		if(cur != null) {
			if(cur.moveToFirst()) {
				do {
					Log.e(TAG, String.format("Battery Log: %s - <%s>", cur.getString(VoltageLogHelper.COL_INDEX_TIME),cur.getString(COL_INDEX_DATA)));
				} while(cur.moveToNext());
			}
			cur.close();
		}
	}
}
