package com.pd.golfapp;

/**
 * Global configuration.
 */
public final class Config {

	/**
	 * If you need to check GSApro raw data, please use internal build and
	 * turn this variable to true.
	 */
	public static final boolean SAVE_RAW_DATA = true;

	public static final boolean PGA_PROFILE_ENABLE = true;
	
	/**
	 * Write profile info to file, for debugging only!
	 */
	public static final boolean PGA_PROFILE_WRITE_FILE_ENABLE = false;

	/**
	 * These flags are compile-time constants, so javac drops code guarded by a false flag, and
	 * changing any value needs a rebuild of every class that reads it.
	 */
	public static final boolean LOG_ENABLE = false;

	/**
	 * GSA Pro Bluetooth Log, for debugging only!
	 */
	public static final boolean BT_LOG_ENABLE = false;

	public static final boolean UPLOAD_LOG_ENABLE = true;

	public static final boolean UPLOAD_SWING = true;
	
	public static final boolean JNI_LOG_ENABLE = false;

	public static final boolean DATABASE_LOG_ENABLE = false;
	
	public static final boolean DEBUG_DIALOG = false;
	
	public static final boolean DEBUG_BUILD = false;

}
