/*
 * Stores golf swing records in SQLite, with one swing_record_ table for each club head name and a
 * set of tables for professional reference swings that carry localized names, descriptions,
 * pictures and genders. One shared instance is created by init and fetched by getInstance.
 * openDatabase and closeDatabase keep a reference count around one shared handle, mDB, which every
 * query and update then uses. Callers must call init and then openDatabase before anything else,
 * because getWritableDatabase only hands back that handle and most methods read mDB directly.
 * Failures are logged and turned into false, -1, null or empty results instead of being thrown.
 */
package com.pd.golfapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends SQLiteOpenHelper, so the platform runs onCreate for a new golf.db, or onUpgrade when the
 * stored version is below DATABASE_VERSION, the first time a handle is opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Meant to have a row id appended straight after it; the leading and trailing spaces let it be
	 * concatenated without extra padding.
	 */
	public static final String CONDITION_BY_SWING_ID = " Where _id = ";
	/**
	 * Raising this makes the platform call onUpgrade with the old value, and each step there is
	 * keyed on the version that introduced it, so onCreate and the upgrade chain must end in the
	 * same layout.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final String DATABASE_NAME = "golf.db";
	private static final String TAG = "DatabaseHelper";
	private static final boolean LOG_ENABLED = false;

	public static final String TABLE_PGA_SWING = "pga_swing";
	public static final String TABLE_PGA_NAME = "pga_name";
	public static final String TABLE_PGA_DESC = "pga_desc";
	public static final String TABLE_PGA_THUMBNAIL = "pga_thumbnail";
	public static final String TABLE_PGA_PROFILE = "pga_profile";
	public static final String TABLE_PGA_PICTURE = "pga_picture";
	public static final String TABLE_PGA_GENDER = "pga_gender";

	/**
	 * Column names shared by every swing_record_ table and by pga_swing, since both are built by
	 * sCreateTableSQLCmd.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_CLUBHEAD = "clubhead";
	public static final String FIELD_CLUBHEAD_SPEED = "clubhead_speed";
	public static final String FIELD_UP_SWING_SPEED = "up_swing_speed";
	public static final String FIELD_DOWN_SWING_SPEED = "down_swing_speed";
	public static final String FIELD_UP_SWING_TIME = "up_swing_time";
	public static final String FIELD_DOWN_SWING_TIME = "down_swing_time";
	public static final String FIELD_FACE_ANGLE = "face_angle";
	public static final String FIELD_LOFT_ANGLE = "loft_angle";
	public static final String FIELD_IMPACT_FORCE = "impact_force";
	public static final String FIELD_BALL_SPEED = "ball_speed";
	public static final String FIELD_BALL_DIRECTION = "ball_direction";
	public static final String FIELD_BALL_DISTANCE = "ball_distance";
	public static final String FIELD_CONSISTENCY = "consistency";
	public static final String FIELD_IS_BEST = "is_best";
	public static final String FIELD_IS_BEST_LIST = "is_best_list";
	public static final String FIELD_TRIM_LOCUS = "trim_locus";
	public static final String FIELD_LOCUS_SPEED_INFO = "locus_speed_info";
	public static final String FIELD_LOCUS_DIRECTION_MARKER_INFO = "locus_direction_marker_info";
	public static final String FIELD_PATH_DIRECTION = "path_direction";
	public static final String FIELD_IS_SOUTHPAW = "is_southpaw";
	public static final String FIELD_HOLD_AT_TOP_TIME = "hold_at_top_time";
	public static final String FIELD_TARGET_BEST_LOCUS_ID = "target_best_locus_id";
	public static final String FIELD_SENSOR_SAMPLE_RATE = "sensor_sample_rate";
	public static final String FIELD_STEADY_TIME = "steady_time";
	public static final String FIELD_FRONT_LOCUS_ANGLE = "front_locus_angle";
	/**
	 * Positions in the select list built by sQuerySQLCmd, not in the table itself: the table has
	 * clubhead at position 2, so these only hold for cursors from that query. Adding a column to
	 * one side means updating the other, or readSwingDataFromCursor reads the wrong values.
	 */
	public static final int COL_INDEX_ID = 0;
	public static final int COL_INDEX_DATE = 1;
	public static final int COL_INDEX_CLUBHEAD_SPEED = 2;
	public static final int COL_INDEX_UP_SWING_SPEED = 3;
	public static final int COL_INDEX_DOWN_SWING_SPEED = 4;
	public static final int COL_INDEX_UP_SWING_TIME = 5;
	public static final int COL_INDEX_DOWN_SWING_TIME = 6;
	public static final int COL_INDEX_FACE_ANGLE = 7;
	public static final int COL_INDEX_LOFT_ANGLE = 8;
	public static final int COL_INDEX_IMPACT_FORCE = 9;
	public static final int COL_INDEX_BALL_SPEED = 10;
	public static final int COL_INDEX_BALL_DIRECTION = 11;
	public static final int COL_INDEX_BALL_DISTANCE = 12;
	public static final int COL_INDEX_CONSISTENCY = 13;
	public static final int COL_INDEX_IS_BEST = 14;
	public static final int COL_INDEX_IS_SOUTHPAW = 15;
	public static final int COL_INDEX_HOLD_AT_TOP_TIME = 16;
	public static final int COL_INDEX_TARGET_BEST_LOCUS_ID = 17;
	public static final int COL_INDEX_PATH_DIRECTION = 18;
	public static final int COL_INDEX_SENSOR_SAMPLE_RATE = 19;
	public static final int COL_INDEX_STEADY_TIME = 20;
	
	/**
	 * Columns of pga_profile that point at rows in the other PGA tables, followed by the value
	 * columns of those tables; pga_name and pga_desc rows also carry a locale.
	 */
	public static final String FIELD_PGA_SWING_ID = "pga_swing_id";
	public static final String FIELD_PGA_NAME_ID = "pga_name_id";
	public static final String FIELD_PGA_DESC_ID = "pga_desc_id";
	public static final String FIELD_PGA_THUMBNAIL_ID = "pga_thumbnail_id";
	public static final String FIELD_PGA_NAME = "pga_name";
	public static final String FIELD_PGA_DESC = "pga_desc";
	public static final String FIELD_PGA_THUMBNAIL = "pga_thumbnail";
	public static final String FIELD_PGA_PICTURE = "pga_picture";
	public static final String FIELD_PGA_PICTURE_ID = "pga_picture_id";
	public static final String FIELD_PGA_GENDER_ID = "pga_gender_id";
	public static final String FIELD_PGA_GENDER = "pga_gender";
	public static final String FIELD_LOCALE = "locale";

	/**
	 * Levels understood by queryHistory; any value it does not list falls through to the
	 * LEVEL_CLUBHEAD query.
	 */
	public static final int LEVEL_CLUBHEAD = 0;
	public static final int LEVEL_MONTH = 1;
	public static final int LEVEL_DAY = 2;
	public static final int LEVEL_SWING = 3;
	public static final int LEVEL_BEST_SWING = 4;
	public static final int LEVEL_PGA_PROFILE = 5;
	public static final int LEVEL_PGA_PROFILE_DETAIL = 6;
	public static final int LEVEL_PGA_PROFILE_INFO = 7;
	public static final int LEVEL_NUM = 8;
	/**
	 * Id given to the placeholder row that createDbV15Table inserts and deletes, so later PGA
	 * swing rows get ids above it.
	 */
	private static final int PGA_SWING_START_ID = 100000;
	public static final String LAST_DAY = "last_day";
	public static final boolean IS_PGA_PROFILE = true;
	public static final boolean NON_PGA_PROFILE = false;
	/**
	 * Gender ids; getPgaGender returns PGA_GENDER_MALE when no profile row matches.
	 */
	public static final int PGA_GENDER_MALE = 1;
	public static final int PGA_GENDER_FEMALE = 2;
	
	private static final String ORDER_BY_DESC_DATE = " order by " + FIELD_DATE
			+ " desc";

	private static final String ORDER_BY_ASC_DATE = " order by " + FIELD_DATE
			+ " asc";

	/**
	 * Locale whose name and description must be present for insertPGAProfileSwingData to store
	 * anything, and the fallback used when no stored name matches the device language.
	 */
	private static final String DEFAULT_LOCALE = "en_US";
	/**
	 * Shared handle set by openDatabase and cleared by closeDatabase; it is null before the first
	 * open and after the last close, which is why most methods catch NullPointerException.
	 */
	private SQLiteDatabase mDB;
	private static DatabaseHelper mInstance = null;
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; getReadableDatabase can raise
	 * it too.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	/**
	 * Removes every character other than letters, digits and underscore, so a club head named
	 * "Driver 1" maps to swing_record_Driver1; two names that differ only in such characters share
	 * one table.
	 */
	private static final String getSwingRecordTable(String clubhead) {
		return "swing_record_" + clubhead.replaceAll("[^\\w]", "");
	}

	/**
	 * With a speed limit of 60.0 this yields "clubhead_speed <= 60.0"; the lookup for clubhead
	 * must give a non-null entity, otherwise the call throws NullPointerException.
	 */
	public static final String getLimitClubHeadSpeedCondition(String clubhead) {
		return FIELD_CLUBHEAD_SPEED
				+ " <= "
				+ ClubHeadEntity.sClubHeadMap.get(clubhead)
						.getClubHeadSpeedLimit();
	}

	/**
	 * Builds the table for a user's club head, naming it through getSwingRecordTable.
	 */
	private static final String sCreateTableSQLCmd(String tableName) {

		return sCreateTableSQLCmd(tableName, false);

	}

	/**
	 * When isPGAProfile is true tableName is used as given, otherwise it goes through
	 * getSwingRecordTable. The defaults of -1 for path_direction and 800 for sensor_sample_rate
	 * fill rows inserted without those keys. This layout must stay in step with the ALTER TABLE
	 * steps in onUpgrade, so new and upgraded databases hold the same columns.
	 */
	private static final String sCreateTableSQLCmd(String tableName,
			boolean isPGAProfile) {

		String cmd = "create table "
				+ (isPGAProfile ? tableName : getSwingRecordTable(tableName))
				+ " (" + FIELD_ID + " integer primary key autoincrement, "
				+ FIELD_DATE + " VARCHAR(20)" + ", " + FIELD_CLUBHEAD + " TEXT"
				+ ", " + FIELD_CLUBHEAD_SPEED + " FLOAT" + ", "
				+ FIELD_UP_SWING_SPEED + " FLOAT" + ", "
				+ FIELD_DOWN_SWING_SPEED + " FLOAT" + ", " + FIELD_UP_SWING_TIME
				+ " FLOAT" + ", " + FIELD_DOWN_SWING_TIME + " FLOAT" + ", "
				+ FIELD_FACE_ANGLE + " FLOAT" + ", " + FIELD_LOFT_ANGLE
				+ " FLOAT" + ", " + FIELD_IMPACT_FORCE + " FLOAT" + ", "
				+ FIELD_BALL_SPEED + " FLOAT" + ", " + FIELD_BALL_DIRECTION
				+ " FLOAT" + ", " + FIELD_BALL_DISTANCE + " FLOAT" + ", "
				+ FIELD_CONSISTENCY + " FLOAT" + ", " + FIELD_IS_BEST
				+ " INTEGER" + ", " + FIELD_IS_BEST_LIST + " INTEGER" + ", "
				+ FIELD_IS_SOUTHPAW + " INTEGER" + ", " + FIELD_HOLD_AT_TOP_TIME
				+ " FLOAT" + ", "
				+ FIELD_TARGET_BEST_LOCUS_ID + " INTEGER" + ","
				+ FIELD_TRIM_LOCUS + " BLOB" + ", " + FIELD_LOCUS_SPEED_INFO
				+ " BLOB" + ", " + FIELD_LOCUS_DIRECTION_MARKER_INFO + " BLOB"
				+ ", " + FIELD_PATH_DIRECTION
				+ " INTEGER NOT NULL DEFAULT -1, " + FIELD_SENSOR_SAMPLE_RATE
				+ " INTEGER NOT NULL DEFAULT "
				+ 800 + ", "
				+ FIELD_FRONT_LOCUS_ANGLE + " BLOB," + FIELD_STEADY_TIME + " FLOAT" + ");";
		return cmd;
	}

	/**
	 * Reads a user's club head table through the overload below.
	 */
	private static final String sQuerySQLCmd(String tableName) {

		return sQuerySQLCmd(tableName, false);
	}

	/**
	 * Selects 21 columns in exactly the order of the COL_INDEX constants; clubhead and the blob
	 * columns are left out. With isPGAProfile true the tableName argument is ignored and pga_swing
	 * is read instead.
	 */
	private static final String sQuerySQLCmd(String tableName,
			boolean isPGAProfile) {

		return String
				.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s",
						FIELD_ID,
						FIELD_DATE,
						FIELD_CLUBHEAD_SPEED,
						FIELD_UP_SWING_SPEED,
						FIELD_DOWN_SWING_SPEED,
						FIELD_UP_SWING_TIME,
						FIELD_DOWN_SWING_TIME,
						FIELD_FACE_ANGLE,
						FIELD_LOFT_ANGLE,
						FIELD_IMPACT_FORCE,
						FIELD_BALL_SPEED,
						FIELD_BALL_DIRECTION,
						FIELD_BALL_DISTANCE,
						FIELD_CONSISTENCY,
						FIELD_IS_BEST,
						FIELD_IS_SOUTHPAW,
						FIELD_HOLD_AT_TOP_TIME,
						FIELD_TARGET_BEST_LOCUS_ID,
						FIELD_PATH_DIRECTION,
						FIELD_SENSOR_SAMPLE_RATE,
						FIELD_STEADY_TIME,
						(isPGAProfile ? TABLE_PGA_SWING
								: getSwingRecordTable(tableName)));
	}

	/**
	 * Normally reached only through init, so the whole app shares one helper and one handle.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the instance on the first call only; later calls keep the helper built from the
	 * first context.
	 */
	public static synchronized void init(Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context);
		}
	}

	/**
	 * Throws until init has run, so init must come first in the startup order.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (mInstance == null) {
			throw new IllegalStateException(DatabaseHelper.class
					.getSimpleName()
					+ " is not initialized, call init() method first.");
		}
		return mInstance;
	}

	/**
	 * Opens only on the first call of a balanced pair, or when the handle is missing. It calls
	 * super because the getWritableDatabase override here never opens anything. Two openDatabase
	 * calls followed by one closeDatabase keep the handle; the second close shuts it.
	 */
	public synchronized void openDatabase() {

		if (mOpenCounter.incrementAndGet() == 1 || mDB == null) {

			mDB = super.getWritableDatabase();

		}
	}

	/**
	 * Closes only when the last outstanding open is released; a close without a matching open
	 * drives the counter below zero, and the next open then does not reach 1.
	 */
	public synchronized void closeDatabase() {

		if (mOpenCounter.decrementAndGet() == 0 && mDB != null) {

			mDB.close();
			mDB = null;

		}
	}

	/**
	 * Runs once, for a brand new database: one swing table for each key present in
	 * ClubHeadEntity.sClubHeadMap at that moment, then every PGA table through createDbV16Table. A
	 * club head added to the map later gets no table here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Object[] clubhead = ClubHeadEntity.sClubHeadMap.keySet().toArray();
		for (Object string : clubhead) {
			db.execSQL(sCreateTableSQLCmd((String) string));
		}
		createDbV16Table(db);
	}

	/**
	 * Also returns a writable handle. When mDB is null the counter is left alone, because || stops
	 * at the first true test; when mDB exists the call counts as an open and must be paired with
	 * closeDatabase.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {

		if (mDB == null || mOpenCounter.incrementAndGet() == 1) {

			mDB = super.getWritableDatabase();

		}

		return mDB;
	}

	/**
	 * Never opens a database: it returns mDB, which stays null until openDatabase has run.
	 * Whenever a handle exists, each call also reapplies the cache size and temp_store=2, which
	 * keeps temporary tables in memory.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (mDB != null) {
			mDB.execSQL("PRAGMA cache_size = 100000");
			mDB.execSQL("PRAGMA temp_store=2");
		}

		return mDB;
	}

	/**
	 * A database already at 16 returns at once. Below 16, every step whose version is above
	 * oldVersion runs, in order, so an old file reaches the current layout in one pass: from 12,
	 * for example, each club table gains front_locus_angle and steady_time, then the PGA tables
	 * are created, then the gender changes apply. Any other version goes to onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion == 16) {
			return;
		}

		if (oldVersion < 16) {
			// Uses the club heads in the map now, so each of them needs an existing table; ALTER
			// TABLE on a missing table throws SQLiteException and ends the upgrade.
			Object[] clubhead = ClubHeadEntity.sClubHeadMap.keySet().toArray();
			for (Object string : clubhead) {
				if (oldVersion < 6) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_IS_SOUTHPAW
							+ " INTEGER NOT NULL DEFAULT 0");
				}
				if (oldVersion < 7) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_HOLD_AT_TOP_TIME
							+ " FLOAT NOT NULL DEFAULT 0");
				}
				if (oldVersion < 8) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_LOCUS_SPEED_INFO
							+ " BLOB");
				}
				if (oldVersion < 9) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN "
							+ FIELD_LOCUS_DIRECTION_MARKER_INFO + " BLOB");
				}
				if (oldVersion < 10) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_TARGET_BEST_LOCUS_ID
							+ " INTEGER NOT NULL DEFAULT 0");
				}
				if (oldVersion < 11) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_PATH_DIRECTION
							+ " INTEGER NOT NULL DEFAULT -1");
				}
				// The float literal is written into the SQL as 800.0, the same value
				// sCreateTableSQLCmd uses for new tables.
				if (oldVersion < 12) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_SENSOR_SAMPLE_RATE
							+ " INTEGER NOT NULL DEFAULT "
							+ 800.0F);
				}
				if (oldVersion < 13) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_FRONT_LOCUS_ANGLE
							+ " BLOB");
				}
				if (oldVersion < 14) {
					db.execSQL("ALTER TABLE " + getSwingRecordTable((String) string)
							+ " ADD COLUMN " + FIELD_STEADY_TIME
							+ " FLOAT DEFAULT 0");
				}
			}
			// The PGA tables are created once, after all club tables have been altered, and not
			// once per club head.
			if (oldVersion < 15) {
				createDbV15Table(db);
			}
			// Existing profile rows get gender id 0; gender ids from the AUTOINCREMENT key start
			// at 1, so those rows match no gender row in the LEVEL_PGA_PROFILE_DETAIL join.
			if (oldVersion < 16) {
			    db.execSQL("ALTER TABLE " + TABLE_PGA_PROFILE
			            + " ADD COLUMN " + FIELD_PGA_GENDER_ID
			            + " INTEGER DEFAULT 0");
			    db.execSQL("create table " + TABLE_PGA_GENDER + " ("
			            + FIELD_ID + " integer primary key autoincrement"
			            + ", " + FIELD_PGA_GENDER + " TEXT);");
			}
		} else {
			onCreate(db);
		}
	}

	/**
	 * Moves the cursor to position and copies its columns by COL_INDEX into a new SwingData, so
	 * the cursor must come from sQuerySQLCmd. It returns null when position is not a row, for
	 * example on an empty cursor, and it leaves the cursor open for the caller.
	 */
	public static SwingData readSwingDataFromCursor(Cursor cursor,
			final int position) {
		SwingData swingData = null;
		if (cursor.moveToPosition(position)) {
			swingData = new SwingData();
			swingData.setId(cursor.getInt(COL_INDEX_ID));
			swingData.setSwingDataTime(cursor.getString(COL_INDEX_DATE));
			swingData.setClubHeadSpeed(cursor.getFloat(COL_INDEX_CLUBHEAD_SPEED));
			swingData.setUpSwingSpeed(cursor.getFloat(COL_INDEX_UP_SWING_SPEED));
			swingData.setDownSwingSpeed(cursor
					.getFloat(COL_INDEX_DOWN_SWING_SPEED));
			swingData.setUpSwingTime(cursor.getFloat(COL_INDEX_UP_SWING_TIME));
			swingData.setDownSwingTime(cursor
					.getFloat(COL_INDEX_DOWN_SWING_TIME));
			swingData.setFaceAngle(cursor.getFloat(COL_INDEX_FACE_ANGLE));
			swingData.setLoftAngle(cursor.getFloat(COL_INDEX_LOFT_ANGLE));
			swingData.setImpactForce(cursor.getFloat(COL_INDEX_IMPACT_FORCE));
			swingData.setBallSpeed(cursor.getFloat(COL_INDEX_BALL_SPEED));
			swingData.setBallDirection(cursor
					.getFloat(COL_INDEX_BALL_DIRECTION));
			swingData.setBallDistance(cursor.getFloat(COL_INDEX_BALL_DISTANCE));
			swingData.setConsistency(cursor.getFloat(COL_INDEX_CONSISTENCY));
			swingData.setIsBest(cursor.getInt(COL_INDEX_IS_BEST));
			swingData.setIsSouthpaw(cursor.getInt(COL_INDEX_IS_SOUTHPAW));
			swingData.setHoldAtTopTime(cursor
					.getFloat(COL_INDEX_HOLD_AT_TOP_TIME));
			swingData.setTargetBestLocusId(cursor
					.getInt(COL_INDEX_TARGET_BEST_LOCUS_ID));
			swingData.setPathDirection(cursor.getInt(COL_INDEX_PATH_DIRECTION));
			swingData.setSensorSampleRate(cursor
					.getFloat(COL_INDEX_SENSOR_SAMPLE_RATE));
			swingData.setSteadyTime(cursor.getFloat(COL_INDEX_STEADY_TIME));
		}
		return swingData;
	}

	/**
	 * Inserts one row into the club head's table; the keys of data must be column names of that
	 * table. Returns false on an SQLite error or when no handle is open.
	 */
	public synchronized boolean insertSwingData(Context context, ContentValues data, String clubhead) {

		boolean result = false;
		try {

			getWritableDatabase().insertOrThrow(getSwingRecordTable(clubhead),
					null, data);

			result = true;

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "Could not insert to database",
					sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Everything happens inside one transaction: the en_US name and description rows are found or
	 * created, rows for other locales are added under the same ids, the swing row is inserted, and
	 * a profile row links all of them. pgaNames maps a locale to an array of name then
	 * description. Without en_US nothing is written and false is returned; on any caught failure
	 * the transaction is never marked successful, so the finally block rolls it back.
	 */
	public synchronized boolean insertPGAProfileSwingData(String clubHeadName, ContentValues data, Map<String, String[]> pgaNames, int pictureId,  int genderId) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {			
			db = getWritableDatabase();

			long pgaSwingId = 0;
			db.beginTransaction();
			long pgaNameId, pgaDescId;
			// One map serves both lookups and is cleared between them, so the description lookup
			// does not also match on the name column.
			Map<String, String> keys = new HashMap<String, String>();
			if(pgaNames.containsKey(DEFAULT_LOCALE)){//store the default locale's name and desc first, other locales reuse their ids
				keys.put(FIELD_PGA_NAME, pgaNames.get(DEFAULT_LOCALE)[0]);
				keys.put(FIELD_LOCALE, DEFAULT_LOCALE);
				pgaNameId = getKeyIdForName(TABLE_PGA_NAME, FIELD_ID, keys);
				keys.clear();				
				keys.put(FIELD_PGA_DESC, pgaNames.get(DEFAULT_LOCALE)[1]);
				keys.put(FIELD_LOCALE, DEFAULT_LOCALE);
				pgaDescId = getKeyIdForName(TABLE_PGA_DESC, FIELD_ID, keys);
			}else{
				return result;
			}


			// Works on a copy, so removing en_US leaves the caller's map untouched.
			Map<String, String[]> otherLanguageNames = new HashMap<String, String[]>();
			otherLanguageNames.putAll(pgaNames);
			otherLanguageNames.remove(DEFAULT_LOCALE);
			setNameForKey(TABLE_PGA_NAME, pgaNameId,
					otherLanguageNames, 0);
			setNameForKey(TABLE_PGA_DESC, pgaDescId,
					otherLanguageNames, 1);

			// The new row id, which lands above PGA_SWING_START_ID, becomes the profile's
			// pga_swing_id.
			pgaSwingId = db.insertOrThrow(TABLE_PGA_SWING, null, data);

			ContentValues profileData = new ContentValues();

			profileData.put(FIELD_PGA_NAME_ID, pgaNameId);
			profileData.put(FIELD_PGA_DESC_ID, pgaDescId);
			profileData.put(FIELD_PGA_SWING_ID, pgaSwingId);
			profileData.put(FIELD_PGA_PICTURE_ID, pictureId);
			profileData.put(FIELD_PGA_GENDER_ID, genderId);
			db.insertOrThrow(TABLE_PGA_PROFILE, null, profileData);

			// Ending the transaction here makes inTransaction false, so the finally block does
			// nothing after a successful run.
			db.setTransactionSuccessful();
			db.endTransaction();
			result = true;

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "Could not insert to database",
					sqlError);
			sqlError.printStackTrace();
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		} finally {
			// ends the transaction that an early return or a failure left open
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}

		return result;
	}

	/**
	 * Find-or-create lookup where every entry of keys must match its column. No match inserts a
	 * row with the next id and reads it back, one match returns its id, and several matches are
	 * logged and give -1, as does an empty or null keys map. Column 0 of the tables it is used on
	 * is _id.
	 */
	private long getKeyIdForName(String tableName, String idFieldName, Map<String, String> keys){

		long keyId = -1;
		if(keys == null || keys.size() == 0) {
			return keyId;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			String[] keysArray = new String[keys.size()];
			String[] valuesArray = new String[keys.size()];
			String where = "";
			String fields = "";
			String values = "";
			// Builds all three strings in one pass, so the n-th ? in each of them lines up with
			// valuesArray[n]. For keys {pga_name, locale} this gives "pga_name=? and locale=?",
			// "pga_name,locale" and "?,?", in whatever order the map iterates, the same order for
			// all three.
			Iterator<Map.Entry<String, String>> it = keys.entrySet().iterator();
			int i=0;
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it
						.next();
				keysArray[i]= entry.getKey();
				valuesArray[i] = entry.getValue();
				if(i< keys.size()-1){
					where += keysArray[i]+"=? and ";
					fields += keysArray[i]+",";
					values += "?,";
				}else{
					where += keysArray[i]+"=?";
					fields += keysArray[i];
					values += "?";
				}				
				i++;
			}
			Cursor cursor = db.query(tableName, null, where, valuesArray, null, null, null);
			Log.v(TAG, String.format("The count is %d,%s.", cursor.getCount(),valuesArray));
			switch(cursor.getCount()){			
			case 0:				
				// The id is computed in SQL as the current maximum plus one, so an empty table
				// gives 1 and a table whose highest id is 7 gives 8; pga_name and pga_desc have no
				// autoincrement key because several locale rows share one id.
				db.execSQL("INSERT INTO "+ tableName + "("
						+ idFieldName + "," + fields + ") VALUES ( "
						+ "(SELECT IFNULL(MAX(" +  idFieldName + "), 0) + 1 FROM " + tableName + ")," + values + ")", valuesArray);
				if(cursor != null) {
					cursor.close();
				}
				// Queries again with the same conditions to read back the id the insert just
				// assigned.
				cursor = db.query(tableName, null, where, valuesArray, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					keyId = cursor.getLong(0);
				}
				break;
			case 1:
				cursor.moveToFirst();
				keyId = cursor.getLong(0);
				break;
			default:
				Log.e(TAG, "Multiple entries in table "+tableName+" for key "+ keysArray);
			}
			cursor.close();
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return keyId;
	}

	/**
	 * For each locale entry it adds a row of id, text and locale unless a row with the same text
	 * and locale already exists; that check ignores the id. type 0 takes value[0], the name, and
	 * any other type takes value[1], the description. A failure on one entry is printed and the
	 * loop moves on.
	 */
	private void setNameForKey(String tableName, long pgaNameId, Map<String, String[]> pgaNames, int type){

		if(pgaNames == null || pgaNames.size() == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor;
		String fieldName = (type == 0 ? FIELD_PGA_NAME:FIELD_PGA_DESC);
		Iterator<Map.Entry<String, String[]>> it = pgaNames.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String[]> entry = it
					.next();
			String key = entry.getKey();
			String[] value = entry.getValue();
			String where = fieldName+"=? and "+FIELD_LOCALE+"=?";
			String[] values = new String[]{
					value[type],
					key
			};
			try{
				cursor = db.query(tableName, null, where, values, null, null, null); 
				if(cursor.getCount() == 0){
					db.execSQL("INSERT INTO "+ tableName + "("
							+ FIELD_ID + ","+ fieldName +"," + FIELD_LOCALE + ") VALUES (?, ?, ?)",
							new Object[] { pgaNameId, value[type], key });						
				}
				cursor.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * With count above 1, copies of data are inserted in one transaction; the date must parse as
	 * "yyyy-MM-dd HH:mm:ss", and a parse failure is caught by the last catch and gives false. The
	 * loop runs i from 0 to count inclusive, so count 3 writes four rows at +0, +1, +2 and +3
	 * seconds. data's date is overwritten each time, so the caller's values end with the last
	 * stamp. With count 1 or less a single insert runs, and result becomes true once that call
	 * returns.
	 */
	public synchronized boolean insertSwingDataBatch(Context context, ContentValues data, int count, String clubhead) {

		boolean result = false;
		SQLiteDatabase db = null;
		try {

			db = getWritableDatabase();

			if(count > 1){
				db.beginTransaction();
				String datestr = data.getAsString(FIELD_DATE);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 					
				Date tempDate = dateformat.parse(datestr);
				long datetime = tempDate.getTime();
				// each copy is stamped one second after the previous one
				for(int i=0; i<=count; ++i){
					tempDate.setTime(i*1000 + datetime);
					data.put(FIELD_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tempDate));
					db.insertOrThrow(getSwingRecordTable(clubhead),
							null, data);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}else{
				db.insert(getSwingRecordTable(clubhead), null, data);
			}       

			result = true;

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "Could not insert to database",
					sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		catch (Exception e) {
		} finally {
			// ends the transaction that a failed parse or insert left open
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}

		return result;
	}

	/**
	 * Returns the new row id cast to int, or -1 when the insert reports failure or an exception is
	 * caught; callers pass this id as pictureId to insertPGAProfileSwingData.
	 */
	public synchronized int insertPgaPicture(Context context, byte[] picture) {

		int result = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(FIELD_PGA_PICTURE, picture);
			result = (int) db.insert(TABLE_PGA_PICTURE, null, values);

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "Could not insert to database",
					sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		catch (Exception e) {
		}

		return result;
	}

    /**
     * Returns the new row id, the value profile rows store as pga_gender_id, or -1 on failure.
     */
    public synchronized int insertPgaGender(Context context, String gender) {

        int result = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FIELD_PGA_GENDER, gender);
            result = (int) db.insert(TABLE_PGA_GENDER, null, values);

        } catch (SQLiteException sqlError) {
            Log.e(TAG, "Could not insert to database",
                    sqlError);
        }
        catch (Exception e) {
        }

        return result;
    }

	/**
	 * Takes the gender id of the profile rows for that name id, ordered so the smallest gender id
	 * comes first, and falls back to male when no row matches. Rows upgraded from version 15 yield
	 * 0.
	 */
	public synchronized int getPgaGender(Context context, int pgaNameId) {

		int result = PGA_GENDER_MALE;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String where = FIELD_PGA_NAME_ID + " = " + pgaNameId;
			Cursor cursor = db.query(TABLE_PGA_PROFILE, new String[]{FIELD_PGA_GENDER_ID}, where, null, null, null, FIELD_PGA_GENDER_ID);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result =  cursor.getInt(0);
			}
			cursor.close();
		} catch (SQLiteException error) {
			Log.e(TAG, "Error getting pga gender");
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return result;
	}

	/**
	 * Sets or clears the best-list flag of one row; a swingId with no row changes nothing and
	 * still returns true.
	 */
	public synchronized boolean setBestSwingList(Context context, String tableName, int swingId, boolean add) {

		boolean result = false;

		String updateSql = String.format("update %s set %s=%d where %s=%d",
				getSwingRecordTable(tableName),
				FIELD_IS_BEST_LIST,
				add ? 1 : 0,
				FIELD_ID,
				swingId);

		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(updateSql);

			result = true;

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query fail: " + updateSql, sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Locale.US keeps a dot as the decimal separator in %f: under a comma locale 0.75 would become
	 * "0,750000" and SQL would read it as a second value. %f also rounds to six places, so
	 * 0.123456789 is stored as 0.123457.
	 */
	public synchronized boolean updateConsistency(Context context, String tableName, int swingId, float consistency, int locusId) {

		boolean result = false;

		String updateSql = String.format(Locale.US, "update %s set %s=%f, %s=%d where %s=%d",
				getSwingRecordTable(tableName),
				FIELD_CONSISTENCY,
				consistency,
				FIELD_TARGET_BEST_LOCUS_ID,
				locusId,
				FIELD_ID,
				swingId);

		try {
			SQLiteDatabase db = getWritableDatabase();

			try{
				db.execSQL(updateSql);
				result = true;
			} catch (SQLException se) {
				Log.e(TAG, "update fail: " + updateSql, se);
			} catch (NullPointerException npe) {
				Log.e(TAG, "Database not opened: " + npe);
			}
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "db open fail", sqlError);

		}

		return result;
	}

	/**
	 * Updates the first numOfItem pairs of swingIds[i] and consistencies[i] in one transaction
	 * with synchronous writes turned off. Arrays shorter than numOfItem throw
	 * ArrayIndexOutOfBoundsException, which is not caught: the finally block rolls back and
	 * restores the settings, and the exception then reaches the caller.
	 */
	public synchronized boolean updateConsistencyBatch(Context context, String tableName, int[]  swingIds, float[] consistencies, int locusId, int numOfItem) {

		boolean result = false;

		String swingRecordTable = getSwingRecordTable(tableName);
		String updateSql = "";
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.setLockingEnabled(false);
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			for(int i=0; i< numOfItem; ++i){
				updateSql = String.format(Locale.US, "update %s set %s=%f, %s=%d where %s=%d",
						swingRecordTable,
						FIELD_CONSISTENCY,
						consistencies[i],
						FIELD_TARGET_BEST_LOCUS_ID,
						locusId,
						FIELD_ID,
						swingIds[i]);

				db.execSQL(updateSql);				
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=ON");
			db.setLockingEnabled(true);
			result = true;
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "db batch update fail", sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		} finally {
			// after a failed update: ends the transaction and restores the settings changed above
			if (db != null && db.inTransaction()) {
				db.endTransaction();
				db.execSQL("PRAGMA synchronous=ON");
				db.setLockingEnabled(true);
			}
		}

		return result;
	}

	/**
	 * Makes every stored swing of the pro named by nameID the best swing. Inside one transaction
	 * it resets the user rows that point at that pro's swings, clears the flags of whichever PGA
	 * swings were on the best list, then flags all of that pro's swings. Any failure rolls back
	 * all three steps.
	 */
	public synchronized boolean setAllClubPGABestSwing(Context context, int nameID) {

		boolean result = false;		

		String updateSql = String
				.format("update %s set %s=1, %s=1 where %s in (select %s from %s where %s = %d)",
						TABLE_PGA_SWING,
						FIELD_IS_BEST,
						FIELD_IS_BEST_LIST,
						FIELD_ID,
						FIELD_PGA_SWING_ID,
						TABLE_PGA_PROFILE,
						FIELD_PGA_NAME_ID,
						nameID);

		// Runs before updateSql, so after both only nameID's PGA swings keep the flags; in the
		// opposite order the fresh flags would be wiped.
		String clearSql = String.format("update %s set %s=0, %s=0 where %s=1",
				TABLE_PGA_SWING, FIELD_IS_BEST,FIELD_IS_BEST_LIST, FIELD_IS_BEST_LIST);

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			String setBestIdForAll;
			db.beginTransaction();
			Object[] clubheads = ClubHeadEntity.sClubHeadMap.keySet().toArray();

			// In every club table, rows whose target_best_locus_id is one of that pro's swing ids
			// get -1 and a consistency of 0.
			for(Object tmp : clubheads){
				setBestIdForAll = String
						.format("update %s set %s=%d, %s=%d where %s in (select %s from %s where %s = %d)",
								getSwingRecordTable((String) tmp), 
								FIELD_TARGET_BEST_LOCUS_ID,
								-1,
								FIELD_CONSISTENCY,
								0,
								FIELD_TARGET_BEST_LOCUS_ID,
								FIELD_PGA_SWING_ID,
								TABLE_PGA_PROFILE,
								FIELD_PGA_NAME_ID,
								nameID);
				db.execSQL(setBestIdForAll);
			}                
			db.execSQL(clearSql);
			db.execSQL(updateSql);
			db.setTransactionSuccessful();
			db.endTransaction();
			result = true;

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "set pga best swing to all club failed");

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		} finally {
			// ends the transaction that a failed update left open
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}

		return result;
	}

	public synchronized boolean setBestSwing(Context context, String tableName, int swingId) {
		return setBestSwing(context, tableName, swingId, false);
	}

	/**
	 * Flags one swing as best and unflags the previous best both in the club's table and among PGA
	 * swings of that club head, so when all three statements succeed the chosen row is the only
	 * flagged one for this club head across those tables. They run outside any transaction: a
	 * failed clear still lets the update run, and the result reflects the update alone.
	 */
	public synchronized boolean setBestSwing(Context context, String tableName, int swingId, boolean isPGA) {

		String swingRecordTable = getSwingRecordTable(tableName);
		boolean result = false;
		String updateSql = String.format("update %s set %s=1, %s=1 where %s=%d",
				isPGA ? TABLE_PGA_SWING : swingRecordTable,
						FIELD_IS_BEST_LIST,
						FIELD_IS_BEST,
						FIELD_ID,
						swingId);

		// Always clears the user's club table, even when isPGA is true.
		String clearSql = String.format("update %s set %s=0 where %s=1",
				swingRecordTable,
				FIELD_IS_BEST,
				FIELD_IS_BEST);

		// tableName is bound as the clubhead value, so only PGA swings stored for this club head
		// are cleared.
		String clearPGASql =  String.format(
				"update %s set %s=0 where %s=1 and %s=?",
				TABLE_PGA_SWING, FIELD_IS_BEST,
				FIELD_IS_BEST, FIELD_CLUBHEAD);

		try {
			SQLiteDatabase db = getWritableDatabase();

			try{
				db.execSQL(clearSql);
			} catch (SQLException se) {
				Log.e(TAG, "clear fail: " + clearSql, se);
			} catch (NullPointerException npe) {
				Log.e(TAG, "Database not opened: " + npe);
			}

			try{
				db.execSQL(clearPGASql, new Object[] { tableName });
			} catch (SQLException se) {
				Log.e(TAG, "clear fail: " + clearPGASql, se);
			} catch (NullPointerException npe) {
				Log.e(TAG, "Database not opened: " + npe);
			}
			try{
				db.execSQL(updateSql);
				result = true;
			} catch (SQLException se) {
				Log.e(TAG, "update fail: " + updateSql, se);
			} catch (NullPointerException npe) {
				Log.e(TAG, "Database not opened: " + npe);
			}
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "db open fail", sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Returns a cursor of _id values alone, which the caller must close, or null on failure or
	 * when no handle is open. Rows whose target_best_locus_id equals excludeId are dropped and
	 * NULL targets are kept; num of 0 or less removes the limit.
	 */
	public synchronized Cursor getLatestNumRecord(Context context, int num, int excludeId) {
		Cursor cursor = null;

		String clubhead = SystemSettings.getClubHead();
		String sql;

		sql = "SELECT " + FIELD_ID + " FROM "+ getSwingRecordTable(clubhead) ;

		sql += " WHERE (" + FIELD_TARGET_BEST_LOCUS_ID + " != "
				+ excludeId
				+ " OR " + FIELD_TARGET_BEST_LOCUS_ID + " IS NULL)";

		// The subquery picks the num newest rows by date before the exclusion applies, so fewer
		// than num ids can come back: with num 5 and one of the newest five pointing at excludeId,
		// four ids are returned.
		if (num > 0) {
			sql += " AND " + FIELD_ID + " IN (" + "SELECT " + FIELD_ID + " FROM "
					+ getSwingRecordTable(clubhead);
			sql += " ORDER BY " + FIELD_DATE + " DESC";
			sql += " LIMIT 0, " + String.valueOf(num);
			sql += ")";
		}

		try {
			cursor = mDB.rawQuery(sql, null);
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query fail: " + sql, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return cursor;
	}

	public synchronized Cursor query(String dateStr) {

		return query(dateStr, false);
	}

	/**
	 * Returns a cursor of _id values ordered by date ascending for the club head from
	 * SystemSettings.getClubHead(), or null on failure.
	 */
	public synchronized Cursor query(String dateStr, boolean isPGA) {

		Cursor cursor = null;
		SQLiteDatabase db = mDB;
		String clubhead = SystemSettings.getClubHead();
		String sql;
		String[] selectionArgs = null;

		sql = "SELECT " + FIELD_ID + " FROM "
				+ (isPGA ? TABLE_PGA_SWING : getSwingRecordTable(clubhead));

		if (dateStr == null) {
			dateStr = "";
		}
		if (dateStr != null && dateStr.length() > 0) {
			if (isPGA) {
				// For PGA a non-empty dateStr is appended as it stands, so it must be a complete
				// clause that begins with a space.
				sql += dateStr;
			} else if (FIELD_IS_BEST_LIST.equals(dateStr)) {
				sql += " WHERE " + FIELD_IS_BEST_LIST + "=1";
			} else {
				sql += " WHERE date(date) = date(?)";
				selectionArgs = new String[] { dateStr };
			}
		} else {
			// An empty dateStr takes the day of the highest-id row in the club table, even when
			// isPGA is true and pga_swing is the table being read.
			sql += " WHERE date(date) = date(" + "(SELECT " + FIELD_DATE
					+ " FROM " + getSwingRecordTable(clubhead) + " ORDER BY "
					+ FIELD_ID + " desc LIMIT 1))";
		}

		sql += " ORDER BY " + FIELD_DATE + " ASC";

		try {
			cursor = db.rawQuery(sql, selectionArgs);
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query fail: " + sql, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return cursor;
	}

	/**
	 * True when date is null. False for the best-list marker, an empty table or any error.
	 * Otherwise true when the date-time of the highest-id row contains date as text, so a
	 * "yyyy-MM-dd" day matches any time on that day.
	 */
	public synchronized boolean isLastDay(String clubhead, String date) {

		boolean result = true;

		if (date == null) {
			return result;
		}

		if (FIELD_IS_BEST_LIST.equals(date)) {
			return false;
		}

		try {

			Cursor cursor = mDB.query(getSwingRecordTable(clubhead),
					new String[] { FIELD_DATE }, FIELD_ID + " = " + "(select max("+ FIELD_ID +") from "
							+ getSwingRecordTable(clubhead) + ")", null, null, null, null);
			if (cursor == null) {
				return false;
			}
			if (cursor.getCount() <= 0) {
				result = false;
			} else {
				cursor.moveToFirst();
				String lastDay = cursor.getString(0);
				if(lastDay != null) {
					result = lastDay.contains(date);
				}
			}
			cursor.close();

		} catch (SQLiteException sqlError) {
			result = false;
			Log.e(TAG, "query last day fail: " + date,
					sqlError);

		} catch (NullPointerException npe) {
			result = false;
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Date-time of the row with the highest id; "" when the table is empty or the query fails.
	 */
	public synchronized String getLastDayDate(String clubhead){
		String lastDay = "";

		try {

			Cursor cursor = mDB.query(getSwingRecordTable(clubhead),
					new String[] { FIELD_DATE }, FIELD_ID + " = " + "(select max("+ FIELD_ID +") from "
							+ getSwingRecordTable(clubhead) + ")", null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					lastDay = cursor.getString(0);
				}
				cursor.close();
			}

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query last day date fail",
					sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return lastDay;
	}

	/**
	 * Matches with LIKE on locale followed by %, so "en" finds "en_US"; true when any stored name
	 * carries such a locale.
	 */
	private synchronized boolean isLocaleExist(String locale){
		boolean result = false;
		String selectSql = "select * from "+TABLE_PGA_NAME+" where "+FIELD_LOCALE+" like ?";
		Cursor cursor = null;
		try{
			cursor = mDB.rawQuery(selectSql, new String[] { locale + "%" });
			if(cursor != null && cursor.getCount() > 0){
				result = true;
			}
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query LocalExist fail: " + selectSql, sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Builds one SQL statement per level and appends ORDER BY date descending to all of them; the
	 * caller owns the returned cursor, and null comes back on failure. dbName is always a club
	 * head name: it picks the table for user levels and is compared with swing.clubhead at the PGA
	 * levels.
	 */
	public synchronized Cursor queryHistory(Context mContext, String dbName, int level, String selection) {

		Cursor cursor = null;
		SQLiteDatabase db = mDB;
		String sql;
		List<String> args = new ArrayList<String>();

		switch (level) {
		case LEVEL_MONTH:
			// Columns are _id, date, is_best_list, the number of best-list rows in the month, and
			// the number of best-list rows dated on the same day as the highest-id row; that
			// expression is 0 or 1 for each row, so its sum is a count. The first three columns
			// come from one row of each group.
			sql = String.format("select %s, %s, %s, sum(%s), sum(%s) from %s ",
					FIELD_ID,
					FIELD_DATE,
					FIELD_IS_BEST_LIST,
					FIELD_IS_BEST_LIST,
					String.format("%s=1 and (date(%s)=date((select %s from %s where %s=(select max(%s) from %s))))",
							FIELD_IS_BEST_LIST,
							FIELD_DATE,
							FIELD_DATE,
							getSwingRecordTable(dbName),
							FIELD_ID,
							FIELD_ID,
							getSwingRecordTable(dbName)),
							getSwingRecordTable(dbName));

			sql += "group by strftime('%m %Y', date) ";

			break;
		case LEVEL_DAY:
			sql = String
			.format("select %s, %s, %s, sum(%s) from %s ",
					FIELD_ID,
					FIELD_DATE,
					FIELD_IS_BEST_LIST,
					FIELD_IS_BEST_LIST,
					getSwingRecordTable(dbName));

			// selection is a date; the rows of that month and year are grouped by day, and the
			// fourth column counts best-list rows for the day.
			sql += "where strftime('%m %Y', date) = strftime('%m %Y', ?) group by date(date) ";
			args.add(String.valueOf(selection));

			break;
		case LEVEL_SWING:
			sql = String.format("select %s, %s, %s from %s ", FIELD_ID,
					FIELD_DATE, FIELD_IS_BEST_LIST, getSwingRecordTable(dbName));

			// Every row on the day given in selection, one cursor row each.
			sql += "where date(date) = date(?) ";
			args.add(String.valueOf(selection));

			break;
		case LEVEL_BEST_SWING:
			sql = String.format("select %s, %s, %s from %s ", FIELD_ID,
					FIELD_DATE, FIELD_IS_BEST_LIST, getSwingRecordTable(dbName));

			sql += "where " + FIELD_IS_BEST_LIST + "=1 ";

			break;

		case LEVEL_PGA_PROFILE:
			// Device language, falling back to en_US when no stored name carries it.
			String locale = Locale.getDefault().getLanguage();
			// Gives swing id, name, description and name id, one row per name text for the club
			// head; the unqualified date in ORDER BY resolves to pga_swing, the only joined table
			// with that column.
			sql = String.format("select swing.%s, name.%s, desc.%s, name.%s from %s profile "
					+ "inner join %s swing on swing.%s=profile.%s inner join %s name on name.%s = profile.%s "
					+ "inner join %s desc on desc.%s = profile.%s where swing.%s = ? and name.%s like ? group by name.%s", 
					FIELD_ID, FIELD_PGA_NAME, FIELD_PGA_DESC, FIELD_ID, TABLE_PGA_PROFILE,
					TABLE_PGA_SWING, FIELD_ID, FIELD_PGA_SWING_ID, TABLE_PGA_NAME, FIELD_ID, FIELD_PGA_NAME_ID,
					TABLE_PGA_DESC, FIELD_ID, FIELD_PGA_DESC_ID, FIELD_CLUBHEAD, FIELD_LOCALE,
					FIELD_PGA_NAME
					);
			args.add(String.valueOf(dbName));
			args.add((isLocaleExist(locale)? locale : DEFAULT_LOCALE) + "%");
			break;
		case LEVEL_PGA_PROFILE_DETAIL:
			locale = Locale.getDefault().getLanguage();
			// The picture and gender table names double as their value column names, so these
			// select the picture blob and the gender text. selection is the name id. Inner joins
			// leave out profiles whose picture or gender id matches no row.
			sql = String.format("select swing.%s, name.%s, desc.%s, name.%s , picture.%s, gender.%s from %s profile "
					+ "inner join %s swing on swing.%s=profile.%s inner join %s name on name.%s = profile.%s "
					+ "inner join %s desc on desc.%s = profile.%s "
					+ "inner join %s picture on picture.%s = profile.%s "
					+ "inner join %s gender on gender.%s = profile.%s "
					+ "where swing.%s = ? and profile.%s = ? and name.%s like ? group by name.%s",
					FIELD_ID, FIELD_PGA_NAME, FIELD_PGA_DESC, FIELD_ID,
					TABLE_PGA_PICTURE, TABLE_PGA_GENDER, TABLE_PGA_PROFILE,
					TABLE_PGA_SWING, FIELD_ID, FIELD_PGA_SWING_ID,
					TABLE_PGA_NAME, FIELD_ID, FIELD_PGA_NAME_ID,
					TABLE_PGA_DESC, FIELD_ID, FIELD_PGA_DESC_ID,
					TABLE_PGA_PICTURE, FIELD_ID, FIELD_PGA_PICTURE_ID,
					TABLE_PGA_GENDER, FIELD_ID, FIELD_PGA_GENDER_ID, FIELD_CLUBHEAD,
					FIELD_PGA_NAME_ID,
							FIELD_LOCALE,
							FIELD_PGA_NAME
					);
			args.add(String.valueOf(dbName));
			args.add(String.valueOf(selection));
			args.add((isLocaleExist(locale)?locale:DEFAULT_LOCALE) + "%");
			break;
		case LEVEL_CLUBHEAD:
		default:
			sql = String
			.format("select %s, %s, %s, sum(%s), sum(%s) from %s ",
					FIELD_ID,
					FIELD_DATE,
					FIELD_IS_BEST_LIST,
					FIELD_IS_BEST_LIST,
					String.format("%s=1 and (date(%s)=date((select %s from %s where %s=(select max(%s) from %s))))",
							FIELD_IS_BEST_LIST,
							FIELD_DATE,
							FIELD_DATE,
							getSwingRecordTable(dbName),
							FIELD_ID,
							FIELD_ID,
							getSwingRecordTable(dbName)),
							getSwingRecordTable(dbName));

			sql += "group by strftime('%m %Y', date) ";
			break;
		}

		sql += ORDER_BY_DESC_DATE;

		try {
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			return cursor;
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query history fail: " + sql, sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return null;
	}

	/**
	 * Reads from the club head returned by SystemSettings.getClubHead().
	 */
	public synchronized SwingData getSwingDataById(long id) {

		return getSwingDataById(SystemSettings.getClubHead(), id);
	}

	public synchronized SwingData getSwingDataById(String clubhead, long id) {

		return getSwingDataById(clubhead, id, false);

	}

	/**
	 * Null when no row has that id; for PGA the null then throws on setIsPGAProfile, which the
	 * catch turns into a null result. With isPGA true clubhead is ignored and pga_swing is read.
	 */
	public synchronized SwingData getSwingDataById(String clubhead, long id, boolean isPGA) {

		SwingData swingData = null;
		try {

			String sql = sQuerySQLCmd(clubhead, isPGA) + " WHERE "
					+ FIELD_ID + " = " + id;
			Cursor cursor = mDB.rawQuery(sql, null);
			swingData = readSwingDataFromCursor(cursor, 0);	            
			if(isPGA){
				swingData.setIsPGAProfile(1);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query swing data fail with id: "
					+ id, sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return swingData;
	}

	/**
	 * Returns true even when no row had that id; false only when the delete throws or no handle is
	 * open.
	 */
	public synchronized boolean deleteSwingDataById(String clubhead, int id) {

		boolean result = true;
		try {
			SQLiteDatabase db = getWritableDatabase();

			db.delete(getSwingRecordTable(clubhead),
					String.format("%s=%d", FIELD_ID, id), null);

		} catch (SQLiteException sqlError) {
			Log.e(
					TAG,
					"delete data fail from clubhead <" + clubhead
					+ "> with id: " + id, sqlError);
			result = false;

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
			result = false;
		}

		return result;
	}

	/**
	 * Clears both the best flag and the best-list flag of one row; a missing id still gives true.
	 */
	public synchronized boolean removeSwingFromBestList(String clubhead, int id) {

		boolean result = true;
		try {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put(FIELD_IS_BEST, 0);
			values.put(FIELD_IS_BEST_LIST, 0);
			db.update(getSwingRecordTable(clubhead), values, String.format(
					"%s=%d", FIELD_ID, id), null);

		} catch (SQLiteException sqlError) {
			Log.e(TAG,
					"remove swing from best list fail from clubhead <"
							+ clubhead + "> with id: " + id, sqlError);

			result = false;

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
			result = false;
		}

		return result;
	}

	public synchronized byte[] getTrimLocus(String clubhead, int id) {
		return getTrimLocus(clubhead, id, false);
	}

	/**
	 * Returns the blob of that row, or null when no row matches or the column holds no value. With
	 * isPGA true clubhead is ignored.
	 */
	public synchronized byte[] getTrimLocus(String clubhead, int id, boolean isPGA) {

		byte[] data = null;
		try {
			String table = isPGA ? TABLE_PGA_SWING : getSwingRecordTable(clubhead);
			Cursor cursor = mDB.query(table,
					new String[] { FIELD_TRIM_LOCUS }, FIELD_ID + "="
							+ id, null, null, null, null);
			if (cursor.moveToFirst()) {
				data = cursor.getBlob(0);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query locus fail with id: " + id,
					sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return data;
	}

	public synchronized byte[] getLocusSpeed(String clubhead, int id) {

		return getLocusSpeed(clubhead, id, false);
	}

	/**
	 * Same lookup as getTrimLocus, applied to the locus speed blob.
	 */
	public synchronized byte[] getLocusSpeed(String clubhead, int id, boolean isPGA) {

		byte[] data = null;
		try {
			Cursor cursor = mDB.query(isPGA ? TABLE_PGA_SWING
					: getSwingRecordTable(clubhead),
					new String[] { FIELD_LOCUS_SPEED_INFO }, FIELD_ID + "="
					+ id, null, null, null, null);
			if (cursor.moveToFirst()) {

				data = cursor.getBlob(0);
			}

			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query locus speed fail with id: "
					+ id, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return data;
	}

	public synchronized byte[] getFrontLocusAngle(String clubhead, int id) {

		return getFrontLocusAngle(clubhead, id, false);
	}

	/**
	 * Same lookup as getTrimLocus, applied to the front locus angle blob.
	 */
	public synchronized byte[] getFrontLocusAngle(String clubhead, int id, boolean isPGA) {

		byte[] data = null;
		try {
			Cursor cursor = mDB.query(isPGA ? TABLE_PGA_SWING
					: getSwingRecordTable(clubhead),
					new String[] { FIELD_FRONT_LOCUS_ANGLE }, FIELD_ID + "="
					+ id, null, null, null, null);
			if (cursor.moveToFirst()) {

				data = cursor.getBlob(0);
			}

			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query front locus angle fail with id: "
					+ id, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return data;
	}
	
	public synchronized byte[] getLocusDirectionMarker(String clubhead, int id) {
		return getLocusDirectionMarker(clubhead, id, false);
	}

	/**
	 * Same lookup as getTrimLocus, applied to the direction marker blob.
	 */
	public synchronized byte[] getLocusDirectionMarker(String clubhead,
			int id, boolean isPGA) {
		byte[] data = null;
		try {
			Cursor cursor = mDB.query(isPGA ? TABLE_PGA_SWING
					: getSwingRecordTable(clubhead),
					new String[] { FIELD_LOCUS_DIRECTION_MARKER_INFO },
					FIELD_ID + "=" + id, null, null, null, null);
			if (cursor.moveToFirst()) {

				data = cursor.getBlob(0);
			}
			cursor.close();

		} catch (SQLiteException sqlError) {
			Log.e(TAG,
					"query locus direction marker fail with id: " + id,
					sqlError);

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return data;
	}

	public synchronized byte[][] queryByteArray(String clubhead, int id) {

		return queryByteArray(clubhead, id, false);
	}

	/**
	 * Returns null for PGA without querying; otherwise three blobs in the order trim locus, speed
	 * info, direction marker, or null when no row matches.
	 */
	public synchronized byte[][] queryByteArray(String clubhead, int id, boolean isPGA) {

		byte[][] data = null;
		if(isPGA){
			return data;
		}
		try {
			Cursor cursor = mDB.query(getSwingRecordTable(clubhead),
					new String[] { FIELD_TRIM_LOCUS,
							FIELD_LOCUS_SPEED_INFO,
							FIELD_LOCUS_DIRECTION_MARKER_INFO }, FIELD_ID + "="
									+ id, null,null, null, null);
			if (cursor.moveToFirst()) {
				data = new byte[3][];
				data[0] = cursor.getBlob(0);
				data[1] = cursor.getBlob(1);
				data[2] = cursor.getBlob(2);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query locus speed fail with id: "
					+ id, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return data;
	}

	/**
	 * position counts from zero in newest-first date order, and "position , 1" is SQLite's
	 * offset,count form of LIMIT, so 0 gives the newest swing and 2 the third newest. where may be
	 * null or a raw condition. Returns -1 past the end or on error.
	 */
	public synchronized int getSwingIdAtPosition(String clubhead, int position,
			String where) {

		int result = -1;
		try {

			Cursor cursor = mDB.query(getSwingRecordTable(clubhead),
					new String[] { FIELD_ID }, where, null, null, null,
					FIELD_DATE + " DESC", String.format("%d , %d", position, 1));
			if (cursor.getCount() == 0) {
				cursor.close();
				return -1;
			}

			cursor.moveToFirst();
			result = cursor.getInt(0);

			cursor.close();

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query swing id at position falied");

		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Counts rows on the same day with a larger id, which is the swing's place in newest-first
	 * order when ids rise with time: for ids 10, 11 and 12 on one day, id 10 gives 2. The day is
	 * the text before the first space of the stored date-time, and LIKE matches any date
	 * containing it. Returns -1 when no row has that id.
	 */
	public synchronized int getSwingPositionAtDateById(String clubhead, int id) {

		int position = -1;
		try {
			SwingData data = getSwingDataById(clubhead, id);
			if (data == null) {
				return -1;
			}

			String dateTime = data.getSwingDataTime();
			String date = dateTime.substring(0, dateTime.indexOf(" "));

			SQLiteDatabase db = mDB;

			String where = String.format(" where %s like ? and %s > %s ", FIELD_DATE,
					FIELD_ID, id);
			String sql = String.format(" order by %s desc", FIELD_ID);

			Cursor cursor = db.rawQuery("select count(*) from " + getSwingRecordTable(clubhead) + where + sql,
					new String[] { "%" + date + "%" });
			cursor.moveToFirst();
			position = cursor.getInt(0);
			cursor.close();
		} catch (SQLiteException sqlError) {

			Log.e(TAG, "query swing position by id falied");

		} catch (NullPointerException npe) {

			Log.e(TAG, "Database not opened: " + npe);
		}

		return position;
	}

	/**
	 * Result is column-major: data[column][row] with 8 columns in select order, rows newest first.
	 * With num 10 and 25 stored rows, this gives 8 arrays of 10. whereCondition is inserted as a
	 * WHERE condition. Returns null when no row matches.
	 */
	public synchronized float[][] getGraphData(String clubhead, int num, String whereCondition) {

		float[][] data = null;
		Cursor cursor = null;
		String sql = "select consistency, up_swing_time/down_swing_time, " +
				"up_swing_time, down_swing_time, clubhead_speed, " +
				"impact_force, ball_speed, ball_distance from " +
				getSwingRecordTable(clubhead);

		// A null condition adds no WHERE; any other condition is pasted in as raw SQL.
		if(whereCondition != null && whereCondition != "")
			sql += " where "+whereCondition+" ";
		sql += " ORDER BY "+ FIELD_DATE +" DESC";

		if (num > 0) {
			sql += " LIMIT " + num;
		}
		try {
			cursor = mDB.rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnCount = cursor.getColumnCount();
					data = new float[columnCount][];
					for (int i = 0; i < columnCount; i++) {
						data[i] = new float[cursor.getCount()];
					}

					// Each pass of the outer loop takes one result row and spreads its values
					// across the column arrays, then advances the cursor.
					for (int i = 0; i < cursor.getCount(); i++) {
						for (int j = 0; j < columnCount; j++) {
							data[j][i] = cursor.getFloat(j);
						}
						cursor.moveToNext();
					}
				}
			}
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query fail: " + sql, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Uses the same condition, order and limit as getGraphData, so entry i here is the date of
	 * entry i in each of its arrays. Gives a zero-length array when nothing matches and null only
	 * on error.
	 */
	public synchronized String[] getGraphDataDateTime(String clubhead,int num, String whereCondition) {

		String[] data = null;
		String sql;
		sql = "select " + FIELD_DATE + " from " + getSwingRecordTable(clubhead);

		if(whereCondition != null && whereCondition != "")
			sql += " where "+whereCondition+" ";
		sql += " ORDER BY "+ FIELD_DATE +" DESC";
		if (num > 0) {
			sql += " LIMIT " + num;
		}
		try {
			Cursor cursor = mDB.rawQuery(sql, null);
			cursor.moveToFirst();
			data = new String[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				data[i] = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "get graph data date time");
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return data;
	}

	/**
	 * Returns five ints: the constant 10, then counts of rows dated today, in the last seven days
	 * including today, in the last month and in the last year. date('now') is UTC, and each window
	 * contains the ones before it, so the counts never decrease from left to right.
	 */
	public synchronized int[] getGraphLevelSize(String clubhead) {

		int[] data = null;
		Cursor cursor = null;
		String sql = "select 10, ";

		sql += "sum(case when (date(date) = date('now')) then 1 else 0 end), ";

		sql += "sum(case when (date(date) > date('now', '-7 day')) then 1 else 0 end), ";

		sql += "sum(case when (date(date) > date('now', '-1 month')) then 1 else 0 end), ";

		sql += "sum(case when (date(date) > date('now', '-1 year')) then 1 else 0 end) ";
		sql += "from " + getSwingRecordTable(clubhead);
		try {
			cursor = mDB.rawQuery(sql, null);

			if ((cursor != null) && (cursor.moveToFirst())) {
				int columnCount = cursor.getColumnCount();
				data = new int[columnCount];
				for (int i = 0; i < columnCount; i++) {
					data[i] = cursor.getInt(i);
				}
			}
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "get graph level fail:", sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Prefers a PGA swing flagged best for this club head, naming it through getPGAName with the
	 * id in column 0; otherwise it reads the best row of the user's table. Returns null when
	 * neither exists. When several rows are flagged, the first one the cursor returns is used.
	 */
	public synchronized SwingData getBestSwing(String clubhead) {

		SwingData swingData = null;
		try {
			SQLiteDatabase db = mDB;
			String sql;
			Cursor cursor;

			sql = sQuerySQLCmd(TABLE_PGA_SWING, true)
					+ " WHERE " + FIELD_IS_BEST + " = 1" + " AND "
					+ FIELD_CLUBHEAD + " = ?";

			cursor = db.rawQuery(sql, new String[] { String.valueOf(clubhead) });

			if (cursor != null && cursor.getCount() > 0) {
				swingData = readSwingDataFromCursor(cursor, 0);	                
				swingData.setIsPGAProfile(1);
				swingData.setPGAProfileName(getPGAName(cursor.getInt(0)));
			} else {
				cursor.close();
				sql = sQuerySQLCmd(clubhead) + " WHERE "
						+ FIELD_IS_BEST + " = 1";
				cursor = db.rawQuery(sql, null);
				swingData = readSwingDataFromCursor(
						cursor, 0);
			}

			cursor.close();
		} catch (SQLiteException sqlError) {

			Log.e(TAG,
					"get best swing fail with clubhead: " + clubhead, sqlError);

		} catch (NullPointerException npe) {

			Log.e(TAG, "Database not opened: " + npe);
		}

		return swingData;
	}

	/**
	 * Row count of the club head's table; 0 on error or when no handle is open.
	 */
	public synchronized int getSwingCount(String clubhead) {

		int count = 0;

		try {

			Cursor cursor = mDB.rawQuery("select count(1) from "+ getSwingRecordTable(clubhead), null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();

		} catch (SQLiteException sqlError) {

			Log.e(TAG, "query swing position by id falied");

		} catch (NullPointerException npe) {

			Log.e(TAG, "Database not opened: " + npe);
		}

		return count;

	}

	/**
	 * Builds every PGA table at the version 15 layout. pga_name and pga_desc have no primary key,
	 * so one _id can hold a row for each locale; the other tables use AUTOINCREMENT keys.
	 */
	private void createDbV15Table(SQLiteDatabase db) {	                
		db.execSQL(sCreateTableSQLCmd(TABLE_PGA_SWING, true));
		// insert and delete a placeholder row so the autoincrement ids start after PGA_SWING_START_ID
		ContentValues data = new ContentValues();
		data.put(FIELD_ID, PGA_SWING_START_ID);
		data.put(FIELD_DATE, "");
		data.put(FIELD_CLUBHEAD_SPEED, 0);
		data.put(FIELD_UP_SWING_SPEED, 0);
		data.put(FIELD_DOWN_SWING_SPEED, 0);
		data.put(FIELD_STEADY_TIME, 0);
		data.put(FIELD_UP_SWING_TIME, 0);
		data.put(FIELD_DOWN_SWING_TIME, 0);
		data.put(FIELD_FACE_ANGLE, 0);
		data.put(FIELD_LOFT_ANGLE, 0);
		data.put(FIELD_BALL_SPEED, 0);
		data.put(FIELD_BALL_DIRECTION, 0);
		data.put(FIELD_BALL_DISTANCE, 0);
		data.put(FIELD_CONSISTENCY, 0);
		data.put(FIELD_IS_BEST, false);
		data.put(FIELD_TRIM_LOCUS, 0);
		data.put(FIELD_IMPACT_FORCE, 0);
		data.put(FIELD_IS_SOUTHPAW, 0);
		data.put(FIELD_HOLD_AT_TOP_TIME, 0);
		data.put(FIELD_LOCUS_SPEED_INFO, 0);
		data.put(FIELD_LOCUS_DIRECTION_MARKER_INFO, 0);
		data.put(FIELD_PATH_DIRECTION, 0);
		data.put(FIELD_SENSOR_SAMPLE_RATE, 0);
		data.put(FIELD_FRONT_LOCUS_ANGLE, 0);
		try {
			db.insertOrThrow(TABLE_PGA_SWING, null, data);
			db.execSQL("delete from "+TABLE_PGA_SWING);
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "Could not insert to database",
					sqlError);
		}
		db.execSQL("create table " + TABLE_PGA_NAME + " (" + FIELD_ID + " integer" + ", " + FIELD_PGA_NAME + " TEXT"+ ", " + FIELD_LOCALE + " VARCHAR(10));");
		db.execSQL("create table " + TABLE_PGA_DESC + " (" + FIELD_ID + " integer" + ", " + FIELD_PGA_DESC + " TEXT"+ ", " + FIELD_LOCALE + " VARCHAR(10));");
		db.execSQL("create table " + TABLE_PGA_THUMBNAIL + " (" + FIELD_ID + " integer primary key autoincrement" + ", " + FIELD_PGA_THUMBNAIL + " BLOB);");
		db.execSQL("create table " + TABLE_PGA_PROFILE + " (" + FIELD_ID + " integer primary key autoincrement" + ", " + FIELD_PGA_SWING_ID + " integer" + ", " + FIELD_PGA_NAME_ID + " integer" +  ", " + FIELD_PGA_DESC_ID + " integer" + ", " + FIELD_PGA_THUMBNAIL_ID + " integer" + ","+ FIELD_PGA_PICTURE_ID + " integer" + ");");
		db.execSQL("create table " + TABLE_PGA_PICTURE + " (" + FIELD_ID + " integer primary key autoincrement" + ", " + FIELD_PGA_PICTURE + " BLOB);");
	}

	/**
	 * Gives a new database the same layout that the version 16 upgrade step produces.
	 */
	private void createDbV16Table(SQLiteDatabase db) {
	    createDbV15Table(db);
        db.execSQL("ALTER TABLE " + TABLE_PGA_PROFILE
                 + " ADD COLUMN " + FIELD_PGA_GENDER_ID
                 + " INTEGER DEFAULT 0");
        db.execSQL("create table " + TABLE_PGA_GENDER + " ("
                + FIELD_ID + " integer primary key autoincrement"
                + ", " + FIELD_PGA_GENDER + " TEXT);");
    }

	/**
	 * Name of the pro linked to a PGA swing id, in the device language or en_US; "" when nothing
	 * matches or the query fails.
	 */
	public synchronized String getPGAName(int swingid) {
		String pgaName = "";
		String locale = Locale.getDefault().getLanguage();
		locale = isLocaleExist(locale)? locale : DEFAULT_LOCALE;
		String selection = String.format("select name.%s from %s name "
				+ "inner join %s profile on name.%s=profile.%s "
				+ "where profile.%s = '%s' and name.%s like ?",
				FIELD_PGA_NAME,
				TABLE_PGA_NAME,
				TABLE_PGA_PROFILE, 
				FIELD_ID,
				FIELD_PGA_NAME_ID,
				FIELD_PGA_SWING_ID,
				swingid,
				FIELD_LOCALE);

		try {
			Cursor cursor = mDB .rawQuery(selection, new String[] { locale + "%" });
			if (cursor.moveToFirst()) {

				pgaName = cursor.getString(0);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query PGA Name fail with id: "
					+ swingid, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return pgaName;
	}

	/**
	 * Same as getPGAName, but keyed on the name id instead of a swing id.
	 */
	public synchronized String getPGANameById(int id) {
		String pgaName = "";
		String locale = Locale.getDefault().getLanguage();
		locale = isLocaleExist(locale)? locale : DEFAULT_LOCALE;
		String selection = String.format("select %s from %s where %s ='%s' and %s like ?",
				FIELD_PGA_NAME,
				TABLE_PGA_NAME,
				FIELD_ID,
				id,
				FIELD_LOCALE);

		try {			
			Cursor cursor = mDB .rawQuery(selection, new String[] { locale + "%" });
			if (cursor.moveToFirst()) {
				pgaName = cursor.getString(0);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query PGA Name fail with id: "
					+ id, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		return pgaName;
	}

	public synchronized Cursor queryPGAProfile(Context context) {

		return queryHistory(context, SystemSettings.getClubHead(), LEVEL_PGA_PROFILE, null);
	}

	public synchronized Cursor queryBestSwing(Context context) {

		return queryHistory(context, SystemSettings.getClubHead(), LEVEL_BEST_SWING, null);
	}

	/**
	 * PGA swing id for that pro and club head, or -1 when none is stored.
	 */
	public synchronized int getSwingIdByPgaName(Context context, int pgaNameId, String clubHead) {

		int result = -1;

		try {
			String selection = String.format("select swing.%s from %s swing "
					+ "inner join %s profile on swing.%s=profile.%s where profile.%s = %d and swing.%s = ?",
					FIELD_ID, TABLE_PGA_SWING, 
					TABLE_PGA_PROFILE,
					FIELD_ID,
					FIELD_PGA_SWING_ID,
					FIELD_PGA_NAME_ID,
					pgaNameId,
					FIELD_CLUBHEAD);

			Cursor cursor = mDB .rawQuery(selection, new String[] { String.valueOf(clubHead) });
			if (cursor.moveToFirst()) {

				result = cursor.getInt(0);
			}
			cursor.close();
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query Swing id fail with pga_name_id: "
					+ pgaNameId, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}

	/**
	 * Drops all seven PGA tables; tables that do not exist are skipped without an error.
	 */
	private void dropPgaProfileTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_SWING + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_DESC + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_THUMBNAIL + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_PROFILE + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_PICTURE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PGA_GENDER + ";");		
	}

	/**
	 * Deletes all PGA data by dropping and rebuilding the tables, and createDbV16Table reseeds
	 * pga_swing so new ids again start above PGA_SWING_START_ID.
	 */
	public synchronized void cleanPgaProfileTable(){
		try {
			dropPgaProfileTable(mDB);		    
			createDbV16Table(mDB);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query history fail: " + sqlError);
		}
	}

	/**
	 * Also returns true when the query fails or no handle is open, because the cursor stays null.
	 */
	public synchronized boolean isGenderTableEmpty(){
		String sql = String.format("select %s from %s", FIELD_ID, TABLE_PGA_GENDER);
		Cursor cursor = null;
		try{
			cursor = mDB.rawQuery(sql, null);

		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query history fail: " + sql, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}		
		boolean empty = (cursor == null || cursor.getCount() <= 0);
		if (cursor != null) {
			cursor.close();
		}
		return empty;
	}
	
	/**
	 * Every row that points at id gets a target of -1 and a consistency of 0, the same reset
	 * setAllClubPGABestSwing applies.
	 */
	public synchronized boolean resetTargetBestId(Context context, String tableName, int id) {

		boolean result = false;
		String updateSql = String.format("update %s set %s=%d, %s=%d where %s = %d",
				getSwingRecordTable(tableName),
				FIELD_TARGET_BEST_LOCUS_ID,
				-1,
				FIELD_CONSISTENCY,
				0,
				FIELD_TARGET_BEST_LOCUS_ID,
				id);
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(updateSql);
			result = true;
		} catch (SQLiteException sqlError) {
			Log.e(TAG, "query fail: " + updateSql, sqlError);
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}

		return result;
	}
	
	/**
	 * Ids of the swings on that day, newest first; an empty array when there are none, and null
	 * when the query fails or no handle is open.
	 */
	public synchronized int[] getSwingIdByDate(String clubhead, String dateStr) {

		Cursor cursor = null;
		int[] result = null;
		SQLiteDatabase db = mDB;
		StringBuilder sb = new StringBuilder();

		sb.append(String.format("select %s, %s, %s from %s ", FIELD_ID,
				FIELD_DATE, FIELD_IS_BEST_LIST, getSwingRecordTable(clubhead)));
		sb.append("where date(date) = date(?) ");

		sb.append(ORDER_BY_DESC_DATE);
		String sql = sb.toString();
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(dateStr) });
		} catch (SQLiteException sqlError) {
			// a failed query leaves the result null
		} catch (NullPointerException npe) {
			Log.e(TAG, "Database not opened: " + npe);
		}
		
		if(cursor != null){
			int number = cursor.getCount();
			result = new int[number];
			for(int i=0; i<number; i++){
				if(cursor != null && !cursor.isClosed()){
					cursor.moveToPosition(i);
					result[i] = cursor.getInt(0);				
				}
			}
		}
		return result;
	}
}
