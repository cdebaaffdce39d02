/*
 * Turns raw swing sensor bytes into swing metrics through the native "locus-jni" library, which is
 * reached only through LocusModule(action, buffer, len); the action constant picks the operation
 * and the float result is a status or a value. Each analysis first calls initJNILib to load the
 * club-head parameters, then isSwingDataValid to feed the raw bytes, then calculateLocus, and only
 * after that reads the metrics and locus arrays into ContentValues or a packed profile byte array.
 * Consistency loads one swing as reference (swing 1) and one as compared swing (swing 2), then
 * asks the library to compare them. Static fields keep init state across instances and calls: the
 * last parameters and gyro offset sent, the club-change and reload flags, and the sample-rate
 * flag. convertToSwingData and IsSwingDataValidChecker hold a static lock for their whole
 * sequence.
 */
package com.pd.golfapp.jni;

import android.content.ContentValues;
import android.content.Context;

import com.pd.golfapp.MainActivity;
import com.pd.golfapp.bt.BluetoothDataParser;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DummyDataGenerator;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.Log;
import com.pd.golfapp.tool.PGAProfileUtil;
import com.pd.golfapp.tool.TrimData;
import com.pd.golfapp.tool.UnitConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * All the JNI related functions.
 *
 */
public class SwingDataParseByNative {
	
	private static final String TAG = "SwingDataParserLibrary";
	private static final boolean LOG_ENABLED		= false;
	
	/**
	 * Five-byte version buffer filled by MSG_PM_VER_ENQ. It is allocated lazily by initJNILib or
	 * getLibraryVersion and then reused by every instance.
	 */
	private static byte[] mByteDataVer = null;
	/**
	 * Static lock created in the static initializer. Both convertToSwingData and
	 * IsSwingDataValidChecker synchronize on it, so their init, parse and read sequences never
	 * interleave with each other.
	 */
	private static Object mlock;
	
	/**
	 * Written into all three SCALE_ACC slots of the init parameters; GYRO_SCALE_DEFAULT fills the
	 * three SCALE_GYRO slots the same way.
	 */
	public static final float ACC_SCALE_DEFAULT		= 1333.33f;
	public static final float SENSOR_SAMPLE_RATE_DEFAULT 	= 800.0f;
	public static final float SENSOR_SAMPLE_RATE_800       	= 800.0f;
	public static final int GYRO_SCALE_DEFAULT 		= 5143;
	/**
	 * Replaces the trailing zero speeds in the array built by getLocusSpeedArray.
	 */
	public static final int LOCUS_INVALID_SPEED = 999;
	
	/**
	 * getLocusSpeedArray divides the trim locus byte length by this to get its number of speed
	 * entries.
	 */
	public static final int NUM_OF_MARKER = 6;
	
	public static final int PATH_DIRECTION_SQUARE	= 1;
	public static final int PATH_DIRECTION_OUTSIDE	= 2;
	public static final int PATH_DIRECTION_INSIDE	= 3;
	
	/**
	 * Selects the view flag in byte 2 of a locus read header: FRONT_VIEW writes 1 and any other
	 * value writes 0.
	 */
	public static final int FRONT_VIEW = 0;
	public static final int SIDE_VIEW = 1;
	
	/**
	 * Size of one float in bytes. It is used both to pack float arrays and to size locus buffers
	 * as locusSize * 4.
	 */
	public static final int BYTE_PER_SAMPLE = 4;
	/**
	 * Gyro offset sent with the last MSG_PM_CHANGE_INIT_INFO. initJNILib compares it with the
	 * current offset to decide whether to re-initialise.
	 */
	public static int[] mTempGyroOffset = {0, 0, 0};
	
	/**
	 * When true, initJNILib keeps forcing a re-initialise until sIsSampleRatePassedToJni has been
	 * set.
	 */
	public static boolean sIsDeviceVersionReady = false;
	/**
	 * Setting either this flag or sReloadJNI forces the next negative init result to send
	 * MSG_PM_CHANGE_INIT_INFO. Both flags are cleared after that call, whatever it returns.
	 */
	public static boolean sClubHeadChanged = false;
	public static boolean sIsSampleRatePassedToJni = false;
	public static float sPreviousInitSampleRate = SENSOR_SAMPLE_RATE_DEFAULT;
	public static boolean sReloadJNI = false;
	/** The parameters last handed to the library; others (club, length, sex) re-initialise it. */
	private static byte[] sLastInitInfo = null;
	
	/**
	 * When true, initJNILib takes its offsets from DummyDataGenerator and a nonzero club length
	 * from the raw data header, and it re-initialises on every negative init result.
	 */
	public static boolean sIsInsertDataFromSdcard = false;
	
	/**
	 * Single native entry point. The buffer may be read or filled depending on the action, and len
	 * means a float count for the init messages and a byte count for data messages.
	 */
	public native float LocusModule(int action, byte[] input, int len);
	public native int SensorCalibration();

	
	static {
		// The library is loaded when the class is initialised, before any native method can run;
		// if loading fails, class initialisation throws UnsatisfiedLinkError.
		System.loadLibrary("locus-jni");
	    mlock = new Object();
	}
	
	/**
	 * The ordinals give the float slots of the header that precedes a trim locus in
	 * MSG_DP_PUT_SWING_1/2. ALL_INPUT_SWING_HDR_NUM has ordinal 7, so the header is 7 floats or 28
	 * bytes.
	 */
	public enum putSwingDatHdr
	{
		SWING_NUM,	
		STEADY_TM,
		UP_SWING_TM,
		HLD_AT_TOP_TM,
		DN_SWING_TM,
		SAMPLE_RATE,
		SOUTHPAW_DAT,
		ALL_INPUT_SWING_HDR_NUM,
		SWING_DAT
	}
	
	/**
	 * The ordinals give the slot of each parameter in the array sent with MSG_PM_INIT.
	 * TOTAL_NUM_INIT_INFO has ordinal 27 and so sets the array length, and reordering entries
	 * changes the layout the library receives.
	 */
	public enum initInfo
	{
		LOFT_ANGLE,
		LIE_ANGLE,
		CLUB_LEN,
		CLUB_WEIGHT,
		CLUB_HEAD_MASS,
		IDEAL_BALL_ANGLE,
		COR,
		DIST_FACTOR,
		DIST_SPEED_TH,
		DIST_CARRY_TH,
		DIST_SLOPE,
		DIST_SLOPE2,
		CLUB_TYPE,
		BALL_MASS,
		OFF_ACC_X,
		OFF_ACC_Y,
		OFF_ACC_Z,
		SCALE_ACC_X,
		SCALE_ACC_Y,
		SCALE_ACC_Z,
		SEN_SAMPLE_RATE,
		OFF_GYRO_X,
		OFF_GYRO_Y,
		OFF_GYRO_Z,
		SCALE_GYRO_X,
		SCALE_GYRO_Y,
		SCALE_GYRO_Z,
		TOTAL_NUM_INIT_INFO
	};
	
	/**
	 * Always returns 800, which equals the initial sPreviousInitSampleRate.
	 */
	public static float getSampleRate(){
		return SENSOR_SAMPLE_RATE_800;
	}
	
	/**
	 * Queries the version, builds the 27 init parameters from the named club head and the sensor
	 * offsets, sends MSG_PM_INIT, and on a negative result may send MSG_PM_CHANGE_INIT_INFO. It
	 * returns false if the version query returns 0, the club head is unknown, or the final init
	 * result is 0.
	 */
	public boolean initJNILib(String clubHead) {
		if (mByteDataVer == null) {
			mByteDataVer = new byte[5];
		}
		
		float floatArrInitInfo[] = new float[initInfo.TOTAL_NUM_INIT_INFO.ordinal()];
		float fVal = -1;
		// Also fills mByteDataVer, so getLibraryVersion later returns this buffer without querying
		// again.
		fVal = LocusModule(LocusModuleMessage.MSG_PM_VER_ENQ, mByteDataVer, 5);
		if (fVal == 0) {
			Log.e(TAG, "Version fail");
			return false;
		}
		
		ClubHeadEntity ch = ClubHeadEntity.sClubHeadMap.get(clubHead);
		
		if (ch == null) {
			return false;
		}
		
		Log.w("ROBIN_TEST", "cluhead: " + clubHead + " length: " + ch.getLength());
		
		String deviceVersion = BluetoothDataParser.getDeviceVersion();
		// A non-numeric device version throws NumberFormatException here. A parsed 0 is not stored
		// as firmware version.
		int tempFwVersion = Integer.parseInt(deviceVersion);
		
		if (tempFwVersion != 0) {
			SystemSettings.setFwVersion(tempFwVersion);
		}
		
		float sampleRate = getSampleRate();
		
		// A new sample rate clears the passed flag, so the next negative init result forces
		// MSG_PM_CHANGE_INIT_INFO.
		if (sampleRate != sPreviousInitSampleRate) {
			sIsSampleRatePassedToJni = false;
			sPreviousInitSampleRate = sampleRate;
		}
		
		Log.e(TAG, "Jordan: lastClubHead.getLength()=" + ch.getLength() +")");
		
		// The stored length is divided by 100 as a double before narrowing; for example 115
		// becomes 1.15f.
		floatArrInitInfo[initInfo.CLUB_LEN.ordinal()] = (float) (((double)ch.getLength())/100);
		floatArrInitInfo[initInfo.LOFT_ANGLE.ordinal()] = ch.getLoftAngle();
		floatArrInitInfo[initInfo.LIE_ANGLE.ordinal()] = ch.getLieAngle();
		floatArrInitInfo[initInfo.CLUB_HEAD_MASS.ordinal()] = ch.getClubHeadMass();
		floatArrInitInfo[initInfo.CLUB_WEIGHT.ordinal()] = ch.getClubWeight();
		floatArrInitInfo[initInfo.BALL_MASS.ordinal()] = ch.getBallMass();
		floatArrInitInfo[initInfo.IDEAL_BALL_ANGLE.ordinal()] = ch.getIdealBallAngle();
		floatArrInitInfo[initInfo.SEN_SAMPLE_RATE.ordinal()] = sampleRate;
		floatArrInitInfo[initInfo.COR.ordinal()] = ch.getCor();
		floatArrInitInfo[initInfo.DIST_FACTOR.ordinal()] = ch.getDistanceFactor();
		floatArrInitInfo[initInfo.DIST_SPEED_TH.ordinal()] = ch.getSpeedThreshold();
		floatArrInitInfo[initInfo.DIST_CARRY_TH.ordinal()] = ch.getCarryThreshold();
		floatArrInitInfo[initInfo.DIST_SLOPE.ordinal()] = ch.getDistanceSlope();
		floatArrInitInfo[initInfo.DIST_SLOPE2.ordinal()] = ch.getDistanceSlope2();
		floatArrInitInfo[initInfo.CLUB_TYPE.ordinal()] = ch.getClubType();
		
		int[] accOffset = null;
		int[] gyroOffset = null;
		
		accOffset = BluetoothDataParser.getAccelerometerOffset();
		BluetoothDataParser.getAccelerometerScale();
		gyroOffset = BluetoothDataParser.getGyroOffset();
		
		// Device offsets are used for live data. For SD card replay the dummy offsets are used,
		// and a nonzero header club length overrides CLUB_LEN as is, without the division by 100.
		if (!sIsInsertDataFromSdcard) {	
			floatArrInitInfo[initInfo.OFF_ACC_X.ordinal()] = accOffset[0];
			floatArrInitInfo[initInfo.OFF_ACC_Y.ordinal()] = accOffset[1];
			floatArrInitInfo[initInfo.OFF_ACC_Z.ordinal()] = accOffset[2];
			
			floatArrInitInfo[initInfo.OFF_GYRO_X.ordinal()] = gyroOffset[0];
			floatArrInitInfo[initInfo.OFF_GYRO_Y.ordinal()] = gyroOffset[1];
			floatArrInitInfo[initInfo.OFF_GYRO_Z.ordinal()] = gyroOffset[2];
		} else {
			floatArrInitInfo[initInfo.OFF_ACC_X.ordinal()] = DummyDataGenerator.dummyAccelerometerOffset[0];
			floatArrInitInfo[initInfo.OFF_ACC_Y.ordinal()] = DummyDataGenerator.dummyAccelerometerOffset[1];
			floatArrInitInfo[initInfo.OFF_ACC_Z.ordinal()] = DummyDataGenerator.dummyAccelerometerOffset[2];
			
			floatArrInitInfo[initInfo.OFF_GYRO_X.ordinal()] = DummyDataGenerator.dummyGyroOffset[0];
			floatArrInitInfo[initInfo.OFF_GYRO_Y.ordinal()] = DummyDataGenerator.dummyGyroOffset[1];
			floatArrInitInfo[initInfo.OFF_GYRO_Z.ordinal()] = DummyDataGenerator.dummyGyroOffset[2];
			
			if (DummyDataGenerator.rawDataHeaderClubLength != 0) {
				Log.e("Jordan", "sIsInsertDataFromSdcard, CLUB_LEN=" + DummyDataGenerator.rawDataHeaderClubLength);
				floatArrInitInfo[initInfo.CLUB_LEN.ordinal()] = DummyDataGenerator.rawDataHeaderClubLength;
			} else {
				Log.e("Jordan", "sIsInsertDataFromSdcard, CLUB_LEN=0");
			}
		}
		
		floatArrInitInfo[initInfo.SCALE_ACC_X.ordinal()] = ACC_SCALE_DEFAULT;
		floatArrInitInfo[initInfo.SCALE_ACC_Y.ordinal()] = ACC_SCALE_DEFAULT;
		floatArrInitInfo[initInfo.SCALE_ACC_Z.ordinal()] = ACC_SCALE_DEFAULT;
		
		floatArrInitInfo[initInfo.SCALE_GYRO_X.ordinal()] = GYRO_SCALE_DEFAULT;
		floatArrInitInfo[initInfo.SCALE_GYRO_Y.ordinal()] = GYRO_SCALE_DEFAULT;
		floatArrInitInfo[initInfo.SCALE_GYRO_Z.ordinal()] = GYRO_SCALE_DEFAULT;
		
		// Packs 27 floats into 108 bytes in native order. The length passed to MSG_PM_INIT is the
		// float count (27), not the byte count.
		byte[] byteArrInitInfo = floatArr2ByteArrConvert(floatArrInitInfo);
		
		int validInitJni = (int) LocusModule(LocusModuleMessage.MSG_PM_INIT, byteArrInitInfo, floatArrInitInfo.length);
		
		// 0 aborts. A negative result asks for a re-initialise check. A positive result is
		// returned without calling MSG_PM_CHANGE_INIT_INFO.
		if (validInitJni == 0) {
			Log.e(TAG, "Init fail");
		} else if (validInitJni < 0) {
			boolean isGyroOffsetChanged = false;
			
			// Re-initialise on a club or shaft length change, or on parameters other than the last
			// ones sent, when the sample rate has not yet been passed for a ready device, when
			// replaying SD card data, or when any gyro offset differs from the last one sent.
			if (sClubHeadChanged || sReloadJNI || !Arrays.equals(byteArrInitInfo, sLastInitInfo)
					|| (sIsDeviceVersionReady && !sIsSampleRatePassedToJni) || sIsInsertDataFromSdcard) {
				isGyroOffsetChanged = true;
			} else {
				// Checks the three gyro components against the last values sent; one difference is
				// enough to re-initialise.
				for (int i = 0; i < 3; i++) {
					if (mTempGyroOffset[i] != gyroOffset[i]) {
						isGyroOffsetChanged = true;
						break;
					}
				}
			}
			
			if (isGyroOffsetChanged) {
				if (sIsDeviceVersionReady) {
					// The flag is set only for a ready device, so until then the sample-rate
					// condition above stays false and cannot force a re-init.
					sIsSampleRatePassedToJni = true;
				}
				
				// Keeps a private copy, so later changes to the array returned by the parser do
				// not change the stored comparison values.
				mTempGyroOffset = gyroOffset.clone();
				
				// Re-initialise the algorithm with the new parameters
				validInitJni = (int) LocusModule(LocusModuleMessage.MSG_PM_CHANGE_INIT_INFO, byteArrInitInfo, floatArrInitInfo.length);
				sClubHeadChanged = false;
				sReloadJNI = false;
			}
		}
		
		// If MSG_PM_CHANGE_INIT_INFO ran, its result replaces the negative value. Any nonzero result, negative
		// included, counts as success.
		if (validInitJni != 0) {
			// The stored bytes feed the Arrays.equals check on the next call; after a failed init
			// the old value is kept, so the next negative result still re-initialises.
			sLastInitInfo = byteArrInitInfo;
		}
		return (validInitJni != 0);
	}

	/**
	 * Writes four bytes per float in the platform's native order; for example, the 7-float swing
	 * header becomes 28 bytes.
	 */
	public static byte[] floatArr2ByteArrConvert(float[] floatArr)
	{
		byte[] byteArr = new byte[floatArr.length * BYTE_PER_SAMPLE];
		ByteBuffer.wrap(byteArr).order(ByteOrder.nativeOrder()).asFloatBuffer().put(floatArr);
		return byteArr;
	}
	
	/**
	 * The length is divided by four and any remainder is dropped; for example, 10 bytes give 2
	 * floats and the last 2 bytes are ignored.
	 */
	public static float[] ByteArr2FloatArrConvert(byte[] arrByte)
	{
	    float[] arrFloat = new float[arrByte.length / BYTE_PER_SAMPLE];
	    FloatBuffer floatBuf = ByteBuffer.wrap(arrByte).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    floatBuf.get(arrFloat);
	    return arrFloat;
	}

    /**
     * A null input gives null. Otherwise it writes two bytes per short in native order.
     */
    public static byte[] shortArr2ByteArrConvert(short[] shortArr)
    {
        if(shortArr == null)
            return null;

        byte[] shortToByteArr = new byte[shortArr.length * 2];
        ByteBuffer.wrap(shortToByteArr).order(ByteOrder.nativeOrder()).asShortBuffer().put(shortArr);
        return shortToByteArr;
    }

    /**
     * A null input gives null; with an odd length the last byte is dropped.
     */
    public static short[] byteArr2ShortArrConvert(byte[] byteArr)
    {
        if(byteArr == null)
            return null;

        short[] arrShort = new short[byteArr.length / 2];
        ByteBuffer.wrap(byteArr).order(ByteOrder.nativeOrder()).asShortBuffer().get(arrShort);
        return arrShort;
    }
	
	/**
	 * Feeds raw bytes to the shaft-handling stage and returns true only when MSG_SH_IS_END is
	 * positive before the data runs out. If no end is reported by the last block, it returns
	 * false.
	 */
	private synchronized boolean isSwingDataValid(byte[] rawData) {
		float fVal = -1;

		
		// Rejects early only when MSG_SH_IS_RDY reports 0 and MSG_SH_RST is negative.
		if ( (LocusModule(LocusModuleMessage.MSG_SH_IS_RDY, null, 0) == 0) && 
		     (LocusModule(LocusModuleMessage.MSG_SH_RST, null, 0) < 0)
		   ) {
			return false;
		}

		// Re-queries readiness, because the reset above may have changed it; a non-positive value
		// rejects the data.
		if (LocusModule(LocusModuleMessage.MSG_SH_IS_RDY, null, 0) > 0) {
			int size = rawData.length;
			// The data is fed in 512-byte chunks, with the real chunk length passed each time; for
			// example, 1300 bytes go as 512, 512 and 276.
			final int RAW_DATA_BLOCK = 512;
			byte[] byteBlock = new byte[RAW_DATA_BLOCK];
			
			// Feed the raw data to the native module block by block
			for (int i = 0; i < size; i += RAW_DATA_BLOCK) {
				int copySize = Math.min(RAW_DATA_BLOCK, size - i);
				System.arraycopy(rawData, i, byteBlock, 0, copySize);

				fVal = LocusModule(LocusModuleMessage.MSG_SH_PARSE_DAT, byteBlock, copySize);
				
				if (fVal >= 0) {
					
					fVal = LocusModule(LocusModuleMessage.MSG_SH_IS_START, null, 0);
					
					// A zero from MSG_SH_IS_START rejects the data only on the first block. Later blocks
					// keep feeding.
					if ( (fVal == 0) && (i == 0) ) {
						//No swinging detected in the first block
						return false;
					}
				} else {
					return false;
				}

				// Stops at the first block after which the end of the swing is reported, so any
				// bytes left after that block are never fed.
				if (LocusModule(LocusModuleMessage.MSG_SH_IS_END, null, 0) > 0) {
					//End of the swing
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}
	
	/**
	 * Has the data processor compute the locus and returns its size in samples. A negative native
	 * status from MSG_DP_CAL_LOCUS is returned as is, and other failures give -1.
	 */
	private int calculateLocus(){
		float fVal = -1;
		byte[] byteData;
		
		fVal = LocusModule(LocusModuleMessage.MSG_DP_ST_IS_RDY, null, 0);
		// Unlike the shaft-handler check, a reset failure here is a result of 0, not a negative
		// one.
		if ( (fVal == 0) && (LocusModule(LocusModuleMessage.MSG_DP_RST, null, 0) == 0)) {	
			Log.e(TAG, "Data processor reset fail");
			return -1;
		}
		
		if (LocusModule(LocusModuleMessage.MSG_DP_ST_IS_RDY, null, 0) > 0) {
			byteData = new byte[2];
			// The library writes the locus size into the two-byte buffer, low byte first.
			fVal = LocusModule(LocusModuleMessage.MSG_DP_CAL_LOCUS, byteData, byteData.length);
			float fValidSwing = LocusModule(LocusModuleMessage.MSG_DP_IS_VALID_SWING, null, 0);
			
			// The size is returned only when MSG_DP_IS_VALID_SWING reports exactly 1. A negative read status is
			// passed through, and every other case gives -1.
			if ( (fVal>=0) && (fValidSwing == 1) ) {
				short locusSize;
				// Assembles the size low byte first; for example, {0x2C, 0x01} gives 0x012C, which
				// is 300. Because the value is held in a short, sizes above 32767 come out
				// negative.
				locusSize = (short) (byteData[1] & 0xFF);
				locusSize = (short) (locusSize << 8 | byteData[0] & 0xFF);
				return locusSize;
			} 
			else if (fVal<0) {
				return (int)fVal;
			}
		}
		
		return -1;
	}
	
	/**
	 * Builds a buffer of the 28-byte float header followed by the trim locus bytes and loads it as
	 * swing 1 or swing 2. A null locus returns false.
	 */
	private boolean prepareConsistencyData(boolean isReference, byte[] trimLocus, 
			float steadyTime, float upSwingTime, float downSwingTime, float holdTime, 
			float sampleRate, int isSouthpaw) {
		float fval = 1.0f;
		
		if (trimLocus == null) {
			return false;
		}
		
		int headerSize = putSwingDatHdr.ALL_INPUT_SWING_HDR_NUM.ordinal() * BYTE_PER_SAMPLE;
		float[] header = new float[putSwingDatHdr.ALL_INPUT_SWING_HDR_NUM.ordinal()];
		
		// 1 loads the reference swing with MSG_DP_PUT_SWING_1, and 0 loads the compared swing with
		// MSG_DP_PUT_SWING_2. The native call returns 0 on success.
		header[putSwingDatHdr.SWING_NUM.ordinal()] = (isReference? 1: 0);
		header[putSwingDatHdr.STEADY_TM.ordinal()] = steadyTime;
		header[putSwingDatHdr.UP_SWING_TM.ordinal()] = upSwingTime;
		header[putSwingDatHdr.HLD_AT_TOP_TM.ordinal()] = holdTime;
		header[putSwingDatHdr.DN_SWING_TM.ordinal()] = downSwingTime;
		header[putSwingDatHdr.SAMPLE_RATE.ordinal()] = sampleRate;
		header[putSwingDatHdr.SOUTHPAW_DAT.ordinal()] = isSouthpaw;
		
		byte[] headerData = floatArr2ByteArrConvert(header);
	
		byte[] dataToBePut = new byte[headerData.length+trimLocus.length];
		System.arraycopy(headerData, 0, dataToBePut, 0, headerData.length);
		// The locus starts at headerSize, which equals headerData.length, so the header and locus
		// sit end to end with no gap.
		System.arraycopy(trimLocus, 0, dataToBePut, headerSize, trimLocus.length);
		
		fval = LocusModule(isReference? LocusModuleMessage.MSG_DP_PUT_SWING_1: LocusModuleMessage.MSG_DP_PUT_SWING_2, dataToBePut, dataToBePut.length);
		if (fval == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the stored best swing as the reference, then reads the just-computed front and side
	 * loci, trims them and loads them as the compared swing. It returns -1 for a non-positive
	 * size, no best swing, or any native failure.
	 */
	private float getConsistency(int locusSize) {
		boolean valid;	
		float fVal = -1;
		
		SwingData bestSwingData = SystemSettings.getBestSwing();
		
		if ( (locusSize <= 0) || (bestSwingData == null) ) {
			return fVal;
		}
		
		valid = prepareConsistencyData(true, bestSwingData.getTrimLocus(), bestSwingData.getSteadyTime(), bestSwingData.getUpSwingTime(), 
				bestSwingData.getDownSwingTime(), bestSwingData.getHoldAtTopTime(), bestSwingData.getSensorSampleRate(), bestSwingData.getIsSouthpaw());
		
		if (valid) {
			byte[] frontLocus = new byte[locusSize*BYTE_PER_SAMPLE];
			byte[] sideLocus = new byte[locusSize*BYTE_PER_SAMPLE];
			
			// The first four bytes of each buffer are a read request, and MSG_DP_DRAW_LOCUS fills the
			// rest. As in convertToSwingData, the two reads fetch the front and side views of the
			// swing just calculated, not the stored best swing.
			prepareReadLocusHeader(frontLocus, FRONT_VIEW, true);
			prepareReadLocusHeader(sideLocus, SIDE_VIEW, true);
			
			fVal = LocusModule(LocusModuleMessage.MSG_DP_DRAW_LOCUS, frontLocus, frontLocus.length);
			if (fVal <= 0) {
				return -1;
			}
			fVal = LocusModule(LocusModuleMessage.MSG_DP_DRAW_LOCUS, sideLocus, sideLocus.length);
			if (fVal <= 0) {
				return -1;
			}
			
			byte[] trimLocus = TrimData.trimLocus(frontLocus, sideLocus);
			float sampleRate = getSampleRate();
			
			valid = prepareConsistencyData(false, trimLocus, 
										   LocusModule(LocusModuleMessage.MSG_DP_GET_STEADY_TIME, null, 0),
										   LocusModule(LocusModuleMessage.MSG_DP_GET_UP_SWING_TIME, null, 0),
										   LocusModule(LocusModuleMessage.MSG_DP_GET_DW_SWING_TIME, null, 0),
										   LocusModule(LocusModuleMessage.MSG_DP_GET_HOLD_AT_TOP_TIME, null, 0),
										   sampleRate,
										   (int) LocusModule(LocusModuleMessage.MSG_DP_IS_SOUTHPAW, null, 0));
			
			if (valid) {
				// Each swing number is cast to byte before the -1 check. A -1 for either number,
				// or a nonzero result from MSG_DP_CAL_CONSISTENCY, returns -1.
				if( ((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_1_NUM, null, 0) == -1) ||
    				((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_2_NUM, null, 0) == -1) ||
				    LocusModule(LocusModuleMessage.MSG_DP_CAL_CONSISTENCY, null, 0) != 0
				  ) {
					return -1;
				}
				fVal = LocusModule(LocusModuleMessage.MSG_DP_GET_CONSISTENCY, null, 0);
			} else {
				return -1;
			}
		}

		return fVal;
	}
	
	/**
	 * Asks for trimLocusSize * 6 bytes and reads the first two bytes of each 6-byte record as a
	 * little-endian short, keeping trimLocusSize / 6 of them. For example, a size of 600 gives a
	 * 3600-byte buffer, of which the first 600 bytes are read as 100 speeds.
	 */
	private byte[] getLocusSpeedArray(int trimLocusSize) {
		
		byte[] byteData = new byte[trimLocusSize * 2 * 3];

		if (LocusModule(LocusModuleMessage.MSG_DP_GET_LOCUS_ANGLE_N_SPEED_INFO, byteData, byteData.length) > 0) {
			
			byte highNumByte = 0;
			byte lowNumByte = 0;
			int speedArrayIndex = 0;
			int locusMarkerArraySize = trimLocusSize/NUM_OF_MARKER;
			short speedInShort[] = new short [locusMarkerArraySize];

			int index;
			for (index=0;
					( index < byteData.length) && (speedArrayIndex != speedInShort.length);
					index = index + 6 ) {

				highNumByte = byteData[index + 1];
				lowNumByte = byteData[index];
				short speedInShortVal = (short)( highNumByte << 8 & 0xFF00 | lowNumByte & 0xFF);
				speedInShort[speedArrayIndex++] = speedInShortVal;
			}
			
			//mark trailing zero speeds as invalid, from the end of the array
			for (int idx = speedInShort.length -1; idx>=0; idx--) {
				
				if (speedInShort[idx] != 0)
					break;
				
				// Only the zeros at the end are replaced, so {12, 0, 30, 0, 0} becomes {12, 0, 30,
				// 999, 999}; the inner zero stays.
				speedInShort[idx] = (short) LOCUS_INVALID_SPEED;
			}

			return shortArr2ByteArrConvert(speedInShort);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the fixed 84-byte buffer whether or not the native call filled it.
	 */
	private byte[] getLocusDirectionMarkerArray() {
		byte[] byteData = new byte[84];
		
		LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_DIRECTION_MARKER, byteData, byteData.length);
		
		return byteData;
	}
	
	/**
	 * Writes the four-byte read request that MSG_DP_DRAW_LOCUS expects at the start of its buffer:
	 * a fixed first byte, a zero, the view flag and the trim flag.
	 */
	private void prepareReadLocusHeader(byte locusBuffer[], int swingView, boolean isTrim) {
		locusBuffer[0] = (byte) 190;
		locusBuffer[1] = 0;
		locusBuffer[2] = (byte) (swingView==FRONT_VIEW? 1 : 0);
		locusBuffer[3] = (byte) (isTrim? 1:0);
	}
	
	
	/**
	 * Returns null unless MSG_DP_ST_IS_END is positive and the draw call returns a positive value.
	 * The returned buffer still begins with its four request bytes.
	 */
	private byte[] getLocusByteArray(int swingView, int locusSize, boolean isTrim) {
		
		if (LocusModule(LocusModuleMessage.MSG_DP_ST_IS_END, null, 0) > 0) {
			//valid
			byte[] trimLocus = new byte[locusSize * BYTE_PER_SAMPLE];
			
			prepareReadLocusHeader(trimLocus, swingView, isTrim);
			
			if (LocusModule(LocusModuleMessage.MSG_DP_DRAW_LOCUS, trimLocus, trimLocus.length) > 0) {
				return trimLocus;
			}

		} 
		
		return null;
	}
	
	/**
	 * Reads locusSize little-endian shorts, two bytes each, then re-packs them in native order. It
	 * returns null if the native call is not positive.
	 */
	private byte[] getFrontLocusAngle(int locusSize) {
		
		byte[] byteData = new byte[locusSize * 2];

		if (LocusModule(LocusModuleMessage.MSG_DP_GET_FRONT_LOCUS_ANGLE, byteData, byteData.length) > 0) {
			
			byte highNumByte = 0;
			byte lowNumByte = 0;
			int frontLocusAngleArrayIndex = 0;
			
			short frontLocusAngleInShort[] = new short [locusSize];

			int index;
			for (index=0;
					( index < byteData.length) && (frontLocusAngleArrayIndex != frontLocusAngleInShort.length);
					index = index + 2) {

				highNumByte = byteData[index + 1];
				lowNumByte = byteData[index];
				short frontLocusAngleInShortVal = (short)( highNumByte << 8 & 0xFF00 | lowNumByte & 0xFF);
				frontLocusAngleInShort[frontLocusAngleArrayIndex++] = frontLocusAngleInShortVal;
			}

			return shortArr2ByteArrConvert(frontLocusAngleInShort);
		} else {
			return null;
		}
	}
	
	/**
	 * Runs init, parse and locus calculation under mlock, then reads every metric into
	 * ContentValues keyed by column name. It returns null if init or parsing fails; if the locus
	 * size is not positive or the face angle is above 360 it also returns null, because no values
	 * object is created.
	 */
	public ContentValues convertToSwingData(byte[] rawData, String date, String clubHead) {
		
		boolean valid = false;
		byte[] trimLocus = null;
		ContentValues cv = null;
		synchronized (mlock) {

			valid = initJNILib(clubHead);
			
			if (valid) {
				valid = isSwingDataValid(rawData);
			} else {
				return null;
			}
			
			if (!valid) {
				return null;
			}
			
			int locusSize = calculateLocus();
			
			// The face angle is read even when the locus size is already invalid; it is used only
			// in the check below.
			float faceAngle = LocusModule(LocusModuleMessage.MSG_DP_GET_FACE_ANGLE, null, 0);
			
			if ( (locusSize > 0) && (faceAngle <= 360.0f) ){
				int trimLocusSize = 0;
				cv = new ContentValues();
				
				cv.put("date", date);
				cv.put("clubhead_speed", LocusModule(LocusModuleMessage.MSG_DP_GET_CLUB_HEAD_SPEED, null, 0));
				cv.put("up_swing_speed", LocusModule(LocusModuleMessage.MSG_DP_GET_UP_SWING_SPEED, null, 0));
				cv.put("down_swing_speed", LocusModule(LocusModuleMessage.MSG_DP_GET_DW_SWING_SPEED, null, 0));
				cv.put("steady_time", LocusModule(LocusModuleMessage.MSG_DP_GET_STEADY_TIME, null, 0));
				cv.put("up_swing_time", LocusModule(LocusModuleMessage.MSG_DP_GET_UP_SWING_TIME, null, 0));
				cv.put("down_swing_time", LocusModule(LocusModuleMessage.MSG_DP_GET_DW_SWING_TIME, null, 0));
				cv.put("face_angle", faceAngle);
				cv.put("loft_angle", LocusModule(LocusModuleMessage.MSG_DP_GET_LOFT_ANGLE, null, 0));
				cv.put("ball_speed", LocusModule(LocusModuleMessage.MSG_DP_GET_BALL_SPEED, null, 0));
				// Ball direction is not computed; stored as 0
				cv.put("ball_direction", 0.0f);
				cv.put("ball_distance", LocusModule(LocusModuleMessage.MSG_DP_GET_BALL_DISTANCE, null, 0));
				// Consistency is not computed here
				cv.put("consistency", -1f);			
				cv.put("is_best", false);
				
				byte[] frontLocus_origin = getLocusByteArray(FRONT_VIEW, locusSize, true);
				byte[] sideLocus_origin = getLocusByteArray(SIDE_VIEW, locusSize, true);
				
				// Both trimmed views are merged into one array, and its byte length then sizes the
				// speed array request.
				trimLocus = TrimData.trimLocus(frontLocus_origin, sideLocus_origin);
				
				cv.put("trim_locus", trimLocus);
				cv.put("impact_force", LocusModule(LocusModuleMessage.MSG_DP_GET_IMPACT_FORCE, null, 0));
				cv.put("is_southpaw", LocusModule(LocusModuleMessage.MSG_DP_IS_SOUTHPAW, null, 0));
				cv.put("hold_at_top_time", LocusModule(LocusModuleMessage.MSG_DP_GET_HOLD_AT_TOP_TIME, null, 0));
				trimLocusSize = trimLocus.length;
				cv.put("locus_speed_info", getLocusSpeedArray(trimLocusSize));
				cv.put("locus_direction_marker_info", getLocusDirectionMarkerArray());
				cv.put("path_direction", LocusModule(LocusModuleMessage.MSG_DP_PATH_DIRECTION, null, 0));
				cv.put("sensor_sample_rate", getSampleRate());
				cv.put("front_locus_angle", getFrontLocusAngle(locusSize));
			}
		}
		return cv;
	}
	
	/**
	 * Loads the second swing as reference and the first as compared swing, then computes their
	 * consistency. Every failure returns 1, not -1; only the first swing's locus is read through
	 * the context.
	 */
	public float calculateConsistency(Context cxt, String clubHead, SwingData first, SwingData second) {
		boolean valid = initJNILib(clubHead);
		
		if (valid == false) {
			return 1f;
		}
		
		valid = prepareConsistencyData(true, second.getTrimLocus(), second.getSteadyTime(), second.getUpSwingTime(), 
				second.getDownSwingTime(), second.getHoldAtTopTime(), second.getSensorSampleRate(), second.getIsSouthpaw());
		if (valid == false) {
			return 1f;
		}
		
		valid = prepareConsistencyData(false, first.getTrimLocus(cxt), first.getSteadyTime(), first.getUpSwingTime(), 
				first.getDownSwingTime(), first.getHoldAtTopTime(), first.getSensorSampleRate(), first.getIsSouthpaw());
		if (valid == false) {
			return 1f;
		}
		
		if( ((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_1_NUM, null, 0) == -1) ||
			((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_2_NUM, null, 0) == -1) ||
		    LocusModule(LocusModuleMessage.MSG_DP_CAL_CONSISTENCY, null, 0) != 0
		  ) {

			return 1f;
		}
		else
			return LocusModule(LocusModuleMessage.MSG_DP_GET_CONSISTENCY, null, 0);
		
	}
	
	
	/**
	 * Only loads the reference swing. calculateConsistencySetSwing must follow, since it loads the
	 * compared swing and computes the consistency without re-initialising.
	 */
	public boolean calculateConsistencySetBestSwing(String clubHead, SwingData second) {
		boolean valid = initJNILib(clubHead);
		
		if (valid == false) {
			return false;
		}
		
		valid = prepareConsistencyData(true, second.getTrimLocus(), second.getSteadyTime(), second.getUpSwingTime(), 
				second.getDownSwingTime(), second.getHoldAtTopTime(), second.getSensorSampleRate(), second.getIsSouthpaw());
		
		return valid;
		
	}

	/**
	 * Takes the compared swing's locus from the database by club head and id. Failures return -1,
	 * unlike calculateConsistency, which returns 1.
	 */
	public float calculateConsistencySetSwing(SwingData first, DatabaseHelper dbHelper) {
		boolean valid;
		byte[] trimLocus = null;

		trimLocus = dbHelper.getTrimLocus(first.getClubHead(), first.getId());
		
		valid = prepareConsistencyData(false, trimLocus, first.getSteadyTime(), first.getUpSwingTime(), 
				first.getDownSwingTime(), first.getHoldAtTopTime(), first.getSensorSampleRate(), first.getIsSouthpaw());
		if (valid == false) {
			return -1f;
		}
		
		if( ((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_1_NUM, null, 0) == -1) ||
			((byte) LocusModule(LocusModuleMessage.MSG_DP_GET_SWING_2_NUM, null, 0) == -1) ||
		    LocusModule(LocusModuleMessage.MSG_DP_CAL_CONSISTENCY, null, 0) != 0
		  ) {

			return -1;
		} else
			return LocusModule(LocusModuleMessage.MSG_DP_GET_CONSISTENCY, null, 0);
	}
	
	/** Checks whether the swing data waveform is valid.
	 * return the locus size if locus && face angle are valid,
	 *        a negative value otherwise
	 */
	public int IsSwingDataValidChecker(byte[] rawData, String clubHead){
		int locusSizeData = -1;
		boolean valid;
		
		synchronized(mlock){

			valid = initJNILib(clubHead);
			
			if (valid) {
				valid = isSwingDataValid(rawData);
			} else {
				return locusSizeData;
			}
			
			if (!valid) {
				return locusSizeData;
			}
			
			int locusSize = calculateLocus();
			float faceAngle = LocusModule(LocusModuleMessage.MSG_DP_GET_FACE_ANGLE, null, 0);
			
			if ( (locusSize > 0) && (faceAngle <= 360.0f) ){
				return locusSize;
			} else if( locusSize < 0 ){
				return locusSize;
			} else
				return -1;
			
		}
	}
	
	/**
	 * Reuses a buffer already filled by initJNILib. If the enquiry fails, the buffer is still
	 * cached and later calls return it without asking again.
	 */
	public byte[] getLibraryVersion(){
		
		if (mByteDataVer == null) {
			mByteDataVer = new byte[5];
			if (LocusModule(LocusModuleMessage.MSG_PM_VER_ENQ, mByteDataVer, mByteDataVer.length) == 0) {
				Log.e(TAG, "Version fail");
			}
		}
		return mByteDataVer;
	}
	
	/**
	 * Packs one swing as an int 1 and 17 floats (72 bytes), then four blocks, each with a 4-byte
	 * length in front: speeds, direction markers, front locus angles and the trim locus. Unlike
	 * convertToSwingData, it does not hold mlock. It returns null if init, parsing or the speed
	 * array fails, or if the size or face-angle check rejects the swing.
	 */
	public byte[] getPGAProfileHeader(byte[] rawData, String clubHead) {
		boolean valid = false;
		byte[] trimLocus = null;
		byte[] pgaHeader=null;

		valid = initJNILib(clubHead);
		
		if (valid) {
			valid = isSwingDataValid(rawData);
		} else {
			return pgaHeader;
		}
		
		if (!valid) {
			return pgaHeader;
		}
		
		int locusSize = calculateLocus();
		
		float faceAngle = LocusModule(LocusModuleMessage.MSG_DP_GET_FACE_ANGLE, null, 0);
		
		if ( (locusSize > 0) && (faceAngle <= 360.0f) ){
			int trimLocusSize = 0;
			
			byte[] frontLocus_origin = getLocusByteArray(FRONT_VIEW, locusSize, true);
			byte[] sideLocus_origin  = getLocusByteArray(SIDE_VIEW, locusSize, true);
			trimLocus = TrimData.trimLocus(frontLocus_origin, sideLocus_origin);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			try {
				outputStream.write(UnitConverter.int2byte(1));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_CLUB_HEAD_SPEED, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_UP_SWING_SPEED, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_DW_SWING_SPEED, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_STEADY_TIME, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_UP_SWING_TIME, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_DW_SWING_TIME, null, 0)));
				outputStream.write(UnitConverter.float2bytes(faceAngle));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_LOFT_ANGLE, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_BALL_SPEED, null, 0)));
				// Ball direction is not computed; stored as 0
				outputStream.write(UnitConverter.float2bytes(0.0f));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_BALL_DISTANCE, null, 0)));
				// Consistency is not computed here
				outputStream.write(UnitConverter.float2bytes(-1f));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_IMPACT_FORCE, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_IS_SOUTHPAW, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_GET_HOLD_AT_TOP_TIME, null, 0)));
				outputStream.write(UnitConverter.float2bytes(LocusModule(LocusModuleMessage.MSG_DP_PATH_DIRECTION, null, 0)));
				outputStream.write(UnitConverter.float2bytes(getSampleRate()));
				
				byte[] locusSpeedInfo = getLocusSpeedArray(trimLocus.length);
				if (locusSpeedInfo == null) {
					// Returns without any profile bytes, even though part of the stream has
					// already been written.
					return null;
				}
				outputStream.write(UnitConverter.int2byte(locusSpeedInfo.length));
				outputStream.write(locusSpeedInfo);
				
				byte[] locusDirectionMarkerInfo = getLocusDirectionMarkerArray();
				outputStream.write(UnitConverter.int2byte(locusDirectionMarkerInfo.length));
				outputStream.write(locusDirectionMarkerInfo);
				
				byte[] frontLocusAngleInfo = getFrontLocusAngle(locusSize);
				outputStream.write(UnitConverter.int2byte(frontLocusAngleInfo.length));
				outputStream.write(frontLocusAngleInfo);;
				
				outputStream.write(UnitConverter.int2byte(trimLocus.length));
				outputStream.write(trimLocus);
			} catch (IOException e) {
				// The bytes written so far are still turned into the result below.
				e.printStackTrace();
			}
			
			pgaHeader = outputStream.toByteArray();
		}
		
		return pgaHeader;
	}
	
	/**
	 * Reads the layout getPGAProfileHeader writes: a skipped 4-byte int, 17 floats from offset 4
	 * to 68, then four length-prefixed blocks starting at offset 72. Each length goes through
	 * readLengthField, which throws IllegalArgumentException when it is out of range.
	 */
	public ContentValues convertToPGAProfileData(byte[] protocolData, String date) {
		int index = 0;
		ContentValues cv = new ContentValues();
		
		// engine version, currently not used
		UnitConverter.byte2int(protocolData, index);
		index+=4;
		
		cv.put("date", date);
		cv.put("clubhead_speed", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("up_swing_speed", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("down_swing_speed", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("steady_time", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("up_swing_time", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("down_swing_time", UnitConverter.byte2float(protocolData, index));
		index+=4;
		// The stored face angle is skipped
		cv.put("face_angle", 0f);
		index+=4;
		cv.put("loft_angle", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("ball_speed", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("ball_direction", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("ball_distance", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("consistency", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("is_best", false);
		
		cv.put("impact_force", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("is_southpaw", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("hold_at_top_time", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("path_direction", UnitConverter.byte2float(protocolData, index));
		index+=4;
		cv.put("sensor_sample_rate", UnitConverter.byte2float(protocolData, index));
		index+=4;
		
		// For example, a length of 200 read at offset 72 covers bytes 76 to 275, and the next
		// length field starts at 276.
		int locusSpeedInfoArraySize = readLengthField(protocolData, index);
		index+=4;
		byte[] locusSpeedInfoArray = UnitConverter.copyByteArray(protocolData, index, locusSpeedInfoArraySize);
		index+=locusSpeedInfoArraySize;
		cv.put("locus_speed_info", locusSpeedInfoArray);
		
		int locusDirectionInfoArraySize = readLengthField(protocolData, index);
		index+=4;
		byte[] locusDirectionMarkerInfoArray = UnitConverter.copyByteArray(protocolData, index, locusDirectionInfoArraySize);
		index+=locusDirectionInfoArraySize;
		cv.put("locus_direction_marker_info", locusDirectionMarkerInfoArray);
		
		int frontLocusAngleInfoArraySize = readLengthField(protocolData, index);
		index+=4;
		byte[] frontLocusAngleInfoArray = UnitConverter.copyByteArray(protocolData, index, frontLocusAngleInfoArraySize);
		index+=frontLocusAngleInfoArraySize;
		cv.put("front_locus_angle", frontLocusAngleInfoArray);
		
		int trimLocusSize = readLengthField(protocolData, index);
		index+=4;
		byte[] trimLocusByteArray = UnitConverter.copyByteArray(protocolData, index, trimLocusSize);
	
		// Only the trim locus bytes are passed through PGAProfileUtil.convertByte with
		// MainActivity.key before they are stored.
		trimLocusByteArray = PGAProfileUtil.convertByte(trimLocusByteArray, MainActivity.key);
		cv.put("trim_locus", trimLocusByteArray);
		
		return cv;
	}
	
	/**
	 * Accepts a length only if it fits in the bytes that follow the 4-byte field. For example,
	 * with 100 bytes of data and an index of 72, the largest accepted length is 24.
	 */
	private static int readLengthField(byte[] data, int index) {
		int size = UnitConverter.byte2int(data, index);
		if (size < 0 || size > data.length - index - 4) {
			throw new IllegalArgumentException("Invalid length field at offset " + index);
		}
		return size;
	}
}
