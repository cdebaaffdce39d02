/*
 * Holds one swing's scalar results and fetches its binary locus data from the database only when
 * asked. Each lazy getter takes a Context, opens the shared DatabaseHelper, queries by club head,
 * id and PGA-profile flag, closes the database and caches the result, so later calls skip the
 * query. setBinaryArray can preload the trim locus and the raw speed and marker bytes in one
 * query; getLocusSpeed and getLocusDirectionMarker parse those bytes on first use. Most speed,
 * time and distance setters store absolute values, while hold-at-top time, impact force,
 * directions and angles keep their sign.
 */
package com.pd.golfapp.data;

import android.content.Context;

import com.pd.golfapp.MainActivity;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.PGAProfileUtil;
import com.pd.golfapp.tool.TrimData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SwingData{
	private static final String TAG = "SwingData";
	private static final boolean LOG_ENABLED = false;
	
	/**
	 * Together with mClubHead and mIsPGAProfile, this id is the key every database loader in this
	 * class queries by.
	 */
	private int mId;
	private String mClubHead;
	private String mSwingDataTime;
	private float mBallDistance;
	private float mBallDirection;
	private float mClubHeadSpeed;
	private float mConsistency;
	private float mSteadyTime;
	private float mUpSwingTime;
	private float mDownSwingTime;
	private float mUpSwingSpeed;
	private float mDownSwingSpeed;
	private float mFaceAngle;
	private float mLoftAngle;
	private float mImpactForce;
	private float mBallSpeed;
	private int mIsBest;
	private int mIsSouthpaw;
	private float mHoldAtTopTime;
	private int mTargetBestLocusId;
	private byte[] mTrimLocus;
	private byte[] mTempLocusSpeed; // raw bytes, converted lazily in getLocusSpeed
	private byte[] mTempMarker; // raw bytes, parsed lazily in getLocusDirectionMarker
	/**
	 * These decoded caches stay null until a getter loads them or a setter injects them; a
	 * non-null value stops further queries.
	 */
	private short[] mLocusSpeed;
	private short[] mFrontLocusAngle;
	private LocusDirectionMarker[] mMarkerArray;
	private LocusPt[] mPts;
	private int mPathDirection;
	private float mSensorSampleRate;
	/**
	 * A value of 1 marks a PGA-profile swing. Loaders pass mIsPGAProfile==1, so any other value is
	 * queried as a regular swing.
	 */
	private int mIsPGAProfile;
	private String mPGAProfileName;
	
	/**
	 * Starts with id -1, the currently configured club head, a fixed placeholder timestamp and the
	 * native default sample rate, with all locus caches null.
	 */
	public SwingData() {
		mId = -1;
		mClubHead = SystemSettings.getClubHead();
		mSwingDataTime = "1970-07-01 00:00:00";
		mBallDistance = 0f;
		mBallDirection = 0f;
		mClubHeadSpeed = 0f;
		mConsistency = 0f;
		mSteadyTime = 0f;
		mUpSwingTime = 0f;
		mDownSwingTime = 0f;
		mUpSwingSpeed = 0f;
		mDownSwingSpeed = 0f;
		mFaceAngle = 0f;
		mLoftAngle = 0f;
		mBallSpeed = 0f;
		mIsBest = 0;
		mIsSouthpaw = 0;
		mHoldAtTopTime = 0f;
		mPathDirection = -1;
		mSensorSampleRate = SwingDataParseByNative.SENSOR_SAMPLE_RATE_DEFAULT;
		mTrimLocus = null;
		mPts = null;
		mIsPGAProfile = 0;
		mPGAProfileName = "";

		
	}

	/**
	 * Copies only the fields listed here. Impact force, target best locus id and the cached speed,
	 * angle, marker and point arrays start empty or zero in the copy.
	 */
	public SwingData(SwingData sdsrc) {
		mId = sdsrc.getId();
		mSwingDataTime = sdsrc.getSwingDataTime();
		mBallDistance = sdsrc.getBallDistance();
		mBallDirection = sdsrc.getBallDirection();
		mClubHeadSpeed = sdsrc.getClubHeadSpeed();
		mConsistency = sdsrc.getConsistency();
		mSteadyTime = sdsrc.getSteadyTime();
		mUpSwingTime = sdsrc.getUpSwingTime();
		mDownSwingTime = sdsrc.getDownSwingTime();
		mUpSwingSpeed = sdsrc.getUpSwingSpeed();
		mDownSwingSpeed = sdsrc.getDownSwingSpeed();
		mFaceAngle = sdsrc.getFaceAngle();
		mLoftAngle = sdsrc.getLoftAngle();
		mBallSpeed = sdsrc.getBallSpeed();
		mClubHead = sdsrc.getClubHead();
		mIsBest = sdsrc.getIsBest();
		mIsSouthpaw = sdsrc.getIsSouthpaw();
		mHoldAtTopTime = sdsrc.getHoldAtTopTime();
		// The trim locus array reference is shared with the source, not duplicated.
		mTrimLocus = sdsrc.getTrimLocus();
		mPathDirection = sdsrc.getPathDirection();
		mSensorSampleRate = sdsrc.getSensorSampleRate();
		mIsPGAProfile = sdsrc.getIsPGAProfile();
		mPGAProfileName = sdsrc.getPGAProfileName();
	}

	public float getBallDirection() {
		return mBallDirection;
	}

	public float getBallDistance() {
		return mBallDistance;
	}

	public float getBallSpeed() {
		return mBallSpeed;
	}

	public String getClubHead() {
		return mClubHead;
	}

	public float getClubHeadSpeed() {
		return mClubHeadSpeed;
	}

	public float getConsistency() {
		return mConsistency;
	}

	public float getDownSwingSpeed() {
		return mDownSwingSpeed;
	}

	public float getDownSwingTime() {
		return mDownSwingTime;
	}

	public float getFaceAngle() {
		return mFaceAngle;
	}

	public int getId() {
		return mId;
	}

	public float getImpactForce() {
		return mImpactForce;
	}

	public int getIsBest() {
		return mIsBest;
	}
	
	public int getIsSouthpaw() {
		return mIsSouthpaw;
	}

	public float getHoldAtTopTime() {
		return mHoldAtTopTime;
	}

	public int getTargetBestLocusId() {
		return mTargetBestLocusId;
	}
	
	public float getLoftAngle() {
		return mLoftAngle;
	}

	public String getSwingDataTime() {
		return mSwingDataTime;
	}

	public byte[] getTrimLocus() {		
		return mTrimLocus;
	}
	
	/**
	 * Queries only when a context is given and nothing is cached. With a null context it returns
	 * whatever is cached, possibly null.
	 */
	public byte[] getTrimLocus(Context context) {
		 if (context != null && mTrimLocus == null) {
			DatabaseHelper.init(context);
			DatabaseHelper dbInstance = DatabaseHelper.getInstance();
			dbInstance.openDatabase();
			mTrimLocus = dbInstance.getTrimLocus(mClubHead, mId, mIsPGAProfile==1);
			// PGA-profile blobs are passed through PGAProfileUtil.convertByte with
			// MainActivity.key before caching, so the cache holds the converted bytes.
			if(mIsPGAProfile==1) mTrimLocus = PGAProfileUtil.convertByte(mTrimLocus, MainActivity.key);
			dbInstance.closeDatabase();
		}

		return mTrimLocus;
	}
	
	/**
	 * The points are derived once from the trim locus and then reused, even if the trim locus is
	 * replaced later through setTrimLocus.
	 */
	public LocusPt[] getLocusPts(Context context) {
		if (mPts == null) {
			mPts = TrimData.convertDataToPoints(getTrimLocus(context));
		}
		
		return mPts;
	}
	
	/**
	 * When extra locus info is switched off, this returns null without touching the caches, so
	 * turning it on later still loads normally.
	 */
	public short[] getLocusSpeed(Context context) {
		// NULL if not enabled
		if (!SystemSettings.getShowLocusExtraInfo())
			return null;
		
		// Raw bytes preloaded by setBinaryArray are converted first, avoiding a database query.
		if (mLocusSpeed == null && mTempLocusSpeed != null) {
			mLocusSpeed = SwingDataParseByNative.byteArr2ShortArrConvert(mTempLocusSpeed);
		}
		
		// The database is only queried when nothing was preloaded and a context is available.
		if (context != null && mLocusSpeed == null) {
			DatabaseHelper.init(context);
			DatabaseHelper dbInstance = DatabaseHelper.getInstance();
			dbInstance.openDatabase();
			mTempLocusSpeed = dbInstance.getLocusSpeed(mClubHead, mId, mIsPGAProfile==1);
			dbInstance.closeDatabase();
			
			mLocusSpeed = SwingDataParseByNative.byteArr2ShortArrConvert(mTempLocusSpeed);
		}
		
		return mLocusSpeed;
	}
	
	/**
	 * Unlike the speed and marker getters, this one does not depend on the extra-info setting.
	 */
	public short[] getFrontLocusAngle(Context context) {
		if (context != null && mFrontLocusAngle == null) {
			DatabaseHelper.init(context);
			DatabaseHelper dbInstance = DatabaseHelper.getInstance();
			dbInstance.openDatabase();
			byte[] tmp = dbInstance.getFrontLocusAngle(mClubHead, mId, mIsPGAProfile==1);
			dbInstance.closeDatabase();
			
			mFrontLocusAngle = SwingDataParseByNative.byteArr2ShortArrConvert(tmp);
		}
		
		return mFrontLocusAngle;
	}
	
	/**
	 * Returns null when extra info is off. Raw marker bytes are fetched only if neither the parsed
	 * array nor the raw bytes are cached.
	 */
	public LocusDirectionMarker[] getLocusDirectionMarker(Context context) {
		// NULL if not enabled
		if (!SystemSettings.getShowLocusExtraInfo())
			return null;		
		
		if (mMarkerArray == null && context != null) {
			if (mTempMarker == null) {
				DatabaseHelper.init(context);
				DatabaseHelper dbInstance = DatabaseHelper.getInstance();
				dbInstance.openDatabase();
				mTempMarker = dbInstance.getLocusDirectionMarker(mClubHead, mId, mIsPGAProfile==1);
				dbInstance.closeDatabase();
			}
			
			// parse mTempMarker's byte sequence to ByteArr2FloatArrConvert.
			if (mTempMarker != null && mTempMarker.length >= 84) {
				// Byte layout: the first 12 bytes hold the 16-bit point indices, and bytes 12 to
				// 83 hold 18 floats, three per marker. If the data is shorter than 84 bytes,
				// mMarkerArray stays null and each call retries the parse on the cached raw bytes.
				byte[] floatByte = new byte[72];
				System.arraycopy(mTempMarker, 12, floatByte, 0, 72);
				float[] floatArr = SwingDataParseByNative.ByteArr2FloatArrConvert(floatByte);
				
				// construct the LocusDirectionMarker[] array.
				mMarkerArray = new LocusDirectionMarker[SwingDataParseByNative.NUM_OF_MARKER];
				for (int i = 0, pos = 0; i < SwingDataParseByNative.NUM_OF_MARKER; i++) {
					mMarkerArray[i] = new LocusDirectionMarker();
					// Each index is little-endian: bytes {0x2C, 0x01} at positions 2i and 2i+1
					// give 0x012C, which is 300.
					mMarkerArray[i].markerPointIndex = (short)((mTempMarker[2 * i + 1] & 0xFF) << 8 | (mTempMarker[2 * i] & 0xFF));
					mMarkerArray[i].markerUnitVector = new float[3];
					// the first two components are stored negated.
					mMarkerArray[i].markerUnitVector[0] = -floatArr[pos++];
					mMarkerArray[i].markerUnitVector[1] = -floatArr[pos++];
					mMarkerArray[i].markerUnitVector[2] = floatArr[pos++];
				}
			}
		}
		
		return mMarkerArray;
	}

	/**
	 * Preloads all three blobs in one query, but only when none of the trim, marker or speed
	 * caches is set. Speed and marker bytes stay raw until their getters decode them.
	 */
	public void setBinaryArray(Context context) {
		if (context != null && mTrimLocus == null && mMarkerArray == null && mLocusSpeed == null) {
			DatabaseHelper.init(context);
			DatabaseHelper dbInstance = DatabaseHelper.getInstance();
			dbInstance.openDatabase();
			// Row order is trim locus, then locus speed bytes, then marker bytes. A null result
			// leaves every field unchanged.
			byte[][] binaries = dbInstance.queryByteArray(mClubHead, mId, mIsPGAProfile==1);
			if (binaries != null) {
				mTrimLocus = binaries[0];
				mTempLocusSpeed = binaries[1];
				mTempMarker = binaries[2];
			}
			
			dbInstance.closeDatabase();
		}
	}
	
	public float getUpSwingSpeed() {
		return mUpSwingSpeed;
	}

	public float getSteadyTime() {
		return mSteadyTime;
	}
	
	public float getUpSwingTime() {
		return mUpSwingTime;
	}
	
	public int getPathDirection() {
		return mPathDirection;
	}

	public float getSensorSampleRate() {
		return mSensorSampleRate;
	}

	/**
	 * Time-weighted mean of up-swing and down-swing speed. For example, up 10 over 0.8 and down 30
	 * over 0.2 gives (8 + 6) / 1.0 = 14. A zero total time returns 0 instead of dividing 0 by 0.
	 */
	public float getWeightedSwingSpeed() {
		return (mUpSwingTime + mDownSwingTime == 0f) ? 0f : (mUpSwingSpeed * mUpSwingTime + mDownSwingSpeed * mDownSwingTime) / (mUpSwingTime + mDownSwingTime);
	}

	public int getIsPGAProfile() {
		return mIsPGAProfile;
	}
	
	public String getPGAProfileName() {
		return mPGAProfileName;
	}
	
	/**
	 * Always queries and overwrites the stored name, unlike the cached locus getters.
	 */
	public String getPGAProfileName(Context context) {
		DatabaseHelper.init(context);
		DatabaseHelper dbInstance = DatabaseHelper.getInstance();
		dbInstance.openDatabase();
		mPGAProfileName = dbInstance.getPGAName(mId);		
		dbInstance.closeDatabase();
		
		return mPGAProfileName;
	}

	public void setBallDirection(float ballDirection) {
		this.mBallDirection = ballDirection;
	}

	/**
	 * Negative inputs are stored as magnitudes, so -3.5 becomes 3.5. The speed, time and
	 * consistency setters below do the same.
	 */
	public void setBallDistance(float ballDistance) {
		this.mBallDistance = Math.abs(ballDistance);
	}

	public void setBallSpeed(float ballSpeed) {
		this.mBallSpeed = Math.abs(ballSpeed);
	}

	public void setClubHead(String clubHead) {
		// An empty string keeps the current club head.
		if(!clubHead.equals(""))
			this.mClubHead = clubHead;
	}

	public void setClubHeadSpeed(float clubHeadSpeed) {
		this.mClubHeadSpeed = Math.abs(clubHeadSpeed);
	}

	public void setConsistency(float consistency) {
		this.mConsistency = Math.abs(consistency);
	}

	public void setDownSwingSpeed(float downSwingSpeed) {
		this.mDownSwingSpeed = Math.abs(downSwingSpeed);
	}

	public void setDownSwingTime(float downSwingTime) {
		this.mDownSwingTime = Math.abs(downSwingTime);
	}

	public void setFaceAngle(float faceAngle) {
		this.mFaceAngle = faceAngle;
	}

	public void setId(int id) {
		this.mId = id;
	}
	
	public void setImpactForce(float impactForce) {
		mImpactForce = impactForce;
	}

	public void setIsBest(int isBest) {
		this.mIsBest = isBest;
	}
	
	public void setIsSouthpaw(int isSouthpaw) {
		this.mIsSouthpaw = isSouthpaw;
	}

	public void setHoldAtTopTime(float holdAtTopTime) {
		this.mHoldAtTopTime = holdAtTopTime;
	}
	
	public void setTargetBestLocusId(int targetBestLocusId) {
		this.mTargetBestLocusId = targetBestLocusId;
	}

	public void setLoftAngle(float loftAngle) {
		this.mLoftAngle = loftAngle;
	}

	public void setSwingDataTime() {
		 // Stamps the current time in the default time zone, in the same pattern that the string
		 // setter checks.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 mSwingDataTime = sdf.format(new Date());
	}

	/**
	 * Keeps the given text only if it parses with "yyyy-MM-dd HH:mm:ss"; null or unparsable text
	 * falls back to the current time.
	 */
	public void setSwingDataTime(String times) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				if(times!=null)
					date = sdf.parse(times);
			} catch (ParseException e) {
				date = null;
			}

		// The original string is stored as given, not reformatted from the parsed date.
		if(date != null)
			this.mSwingDataTime = times;
		else{
			setSwingDataTime();
		}

	}

	public void setTrimLocus(byte[] trimLocus) {
		this.mTrimLocus = trimLocus;
	}

	public void setUpSwingSpeed(float upSwingSpeed) {
		this.mUpSwingSpeed = Math.abs(upSwingSpeed);
	}

	public void setSteadyTime(float steadyTime) {
		this.mSteadyTime = Math.abs(steadyTime);
	}
	
	public void setUpSwingTime(float upSwingTime) {
		this.mUpSwingTime = Math.abs(upSwingTime);
	}
	
	public void setPathDirection(int pathDirection) {
		this.mPathDirection = pathDirection;
	}
	
	public void setSensorSampleRate(float sensorSampleRate) {
		this.mSensorSampleRate = sensorSampleRate;
	}

	public void setLocusSpeed(short[] val) {
		this.mLocusSpeed = val;
	}
	
	public void setMarkerArray(LocusDirectionMarker[] val) {
		this.mMarkerArray = val;
	}
	
	public void setPts(LocusPt[] val) {
		this.mPts = val;
	}

	public void setIsPGAProfile(int isPGAProfile) {
		this.mIsPGAProfile = isPGAProfile;
	}

	public void setPGAProfileName(String name) {
		this.mPGAProfileName = name;
	}
	
	@Override
	public String toString() {
		// The flags are shown as Y or N, where any non-zero value counts as Y. Impact force and
		// target best locus id are not printed.
		return String.format("Id: %d - ClubHead: %s\nDateTime: %s\nConsistency: %f\nBall[Distance/Direction/speed] ->%f/%f/%f\nSpeed[clubhead/up/down] = %f/%f/%f\nTime[steady/up/down] = %f/%f/%f\nAngle[face/loft] = [%f/%f]\nBestSwing? = [%s]\nIsSouthpaw? = [%s]\nHoldAtTopTime = %f\nIsPGAProfile = %s\nPGAProfileName = %s",
				mId, mClubHead, mSwingDataTime, mConsistency,
				mBallDistance, mBallDirection, mBallSpeed, mClubHeadSpeed,
				mUpSwingSpeed, mDownSwingSpeed, mSteadyTime, mUpSwingTime, mDownSwingTime, mFaceAngle,
				mLoftAngle, (mIsBest == 0 ? "N" : "Y"), mIsSouthpaw == 0 ? "N" : "Y",
				mHoldAtTopTime, (mIsPGAProfile == 0 ? "N" : "Y"), mPGAProfileName);
	}
}
