package com.pd.golfapp.data;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The type for all default club head values.
 * 
 */
public class ClubHeadEntity {
	/** Wood is a kind of club type */
	public static final float CT_WOD = 1f;
	/** Iron is a kind of club type */
	public static final float CT_IRO = 3f;
	/** Rescue is a kind of club type */
	public static final float CT_RES = 2f;
	/** Driver is a kind of club type */
	public static final float CT_DRI = 0f;
	/** Default club type, used by the wedges */
	public static final float CT_DEF = 4f;
	
	/**
	 * Keys of each map in sClubHeadKeyList. FIELD_KEY holds the club key and FIELD_TITLE holds the
	 * string resource ID as decimal text.
	 */
	public static final String FIELD_KEY = "clubhead_key";
	public static final String FIELD_TITLE = "clubhead_title";
	
	/**
	 * These keys index sClubHeadMap, fill FIELD_KEY in sClubHeadKeyList and are passed to
	 * SystemSettings for per-club lengths. Renaming one loses any length saved under the old key.
	 */
	public static final String KEY_DRIVER	= "Dri";
	
	public static final String KEY_3_WOOD	= "3Wd";
	public static final String KEY_4_WOOD	= "4Wd";
	public static final String KEY_5_WOOD	= "5Wd";
	public static final String KEY_7_WOOD	= "7Wd";
	
	public static final String KEY_3_RESCUE	= "3Rs";
	public static final String KEY_4_RESCUE	= "4Rs";
	public static final String KEY_5_RESCUE	= "5Rs";
	public static final String KEY_7_RESCUE	= "7Rs";
	
	public static final String KEY_3_IRON	= "3Ir";
	public static final String KEY_4_IRON	= "4Ir";
	public static final String KEY_5_IRON	= "5Ir";
	public static final String KEY_6_IRON	= "6Ir";
	public static final String KEY_7_IRON	= "7Ir";
	public static final String KEY_8_IRON	= "8Ir";
	public static final String KEY_9_IRON	= "9Ir";
	
	public static final String KEY_PW		= "PW";
	
	public static final String KEY_AW		= "AW";
	
	public static final String KEY_SW		= "SW";
	
	public static final String KEY_48_WEDGE	= "48W";
	
	public static final String KEY_52_WEDGE	= "52W";
	
	public static final String KEY_56_WEDGE	= "56W";
	
	public static final String KEY_60_WEDGE	= "60W";
	
	public static final String KEY_64_WEDGE	= "64W";
	
	/**
	 * Lookup by key. HashMap keeps no order, so iterate sClubHeadKeyList when the listing order
	 * matters.
	 */
	public static final HashMap<String, ClubHeadEntity> sClubHeadMap;
	/**
	 * One entry per addClubHeadEntry call, in static block order: driver, woods, rescues, irons,
	 * PW, AW, SW, then the degree wedges.
	 */
	public static final ArrayList<HashMap<String, String>> sClubHeadKeyList;
	
	static {
		// Each row passes, in constructor order: loft, lie, inch length, head mass, club weight,
		// ball mass, ideal ball angle, speed limit, COR, distance factor, speed and carry
		// thresholds, two slopes, club type, last used, then male and female default inches. Every
		// row passes -1 for the inch length. The club type column matches the CT_* constants: 0
		// driver, 1 woods, 2 rescues, 3 irons, 4 PW, AW, SW and the degree wedges.
		sClubHeadMap = new HashMap<String, ClubHeadEntity>();
		sClubHeadKeyList = new ArrayList<HashMap<String,String>>();
		
		// driver
		addClubHeadEntry(KEY_DRIVER, R.string.clubhead_entity_driver, new ClubHeadEntity(KEY_DRIVER, R.string.clubhead_entity_driver_display,
									true, 10.5f, 61f, -1f, 206f, 297f, 45.93f, 14F, 145, 0.83f, 0.9304f, 95f, 224f, 3.8f, 2.6f, CT_DRI, 0, 45f, 44f));
		
		// wood
		addClubHeadEntry(KEY_3_WOOD, R.string.clubhead_entity_3_wood, new ClubHeadEntity(KEY_3_WOOD, R.string.clubhead_entity_3_wood_display,
									true, 15f, 59f, -1f, 208f, 316f, 45.93f, 11.2F, 140, 0.83f, 1.083f, 90f, 199f, 3.0f, 2.5f, CT_WOD, 1, 43f, 42f));
		addClubHeadEntry(KEY_4_WOOD, R.string.clubhead_entity_4_wood, new ClubHeadEntity(KEY_4_WOOD, R.string.clubhead_entity_4_wood_display,
									true, 17f, 59.5f, -1f, 213f, 316f, 45.93f, 11.7F, 140, 0.78f, 1.058f, 90f, 196f, 3.0f, 2.5f, CT_WOD, 0, 42.5f, 41.5f));
		addClubHeadEntry(KEY_5_WOOD, R.string.clubhead_entity_5_wood, new ClubHeadEntity(KEY_5_WOOD, R.string.clubhead_entity_5_wood_display,
									true, 18f, 59.5f, -1f, 218f, 316f, 45.93f, 12.2F, 135, 0.78f, 1.0283f, 90f, 194f, 3.0f, 2.5f, CT_WOD, 0, 42f, 41f));
		addClubHeadEntry(KEY_7_WOOD, R.string.clubhead_entity_7_wood, new ClubHeadEntity(KEY_7_WOOD, R.string.clubhead_entity_7_wood_display,
									true, 21f, 60f, -1f, 228f, 316f, 45.93f, 12.7F, 135, 0.78f, 1.03565f, 85f, 177f, 3.0f, 2.5f, CT_WOD, 0, 41f, 40f));
		
		// rescue
		addClubHeadEntry(KEY_3_RESCUE, R.string.clubhead_entity_3_rescue, new ClubHeadEntity(KEY_3_RESCUE, R.string.clubhead_entity_3_rescue_display,
									true, 18f, 60.5f, -1f, 242f, 337f, 45.93f, 12F, 140, 0.78f, 1.0021f, 85f, 180f, 3.0f, 2.5f, CT_RES, 0, 39.5f, 39.5f));
		addClubHeadEntry(KEY_4_RESCUE, R.string.clubhead_entity_4_rescue, new ClubHeadEntity(KEY_4_RESCUE, R.string.clubhead_entity_4_rescue_display,
									true, 21f, 61f, -1f, 249f, 344f, 45.93f, 12.8F, 140, 0.78f, 0.99997f, 85f, 178f, 3.0f, 2.5f, CT_RES, 0, 39f, 38.5f));
		addClubHeadEntry(KEY_5_RESCUE, R.string.clubhead_entity_5_rescue, new ClubHeadEntity(KEY_5_RESCUE, R.string.clubhead_entity_5_rescue_display,
									true, 24f, 61.5f, -1f, 257f, 352f, 45.93f, 13.6F, 135, 0.78f, 1.00734f, 85f, 176f, 3.0f, 2.5f, CT_RES, 0, 38.5f, 38f));
		addClubHeadEntry(KEY_7_RESCUE, R.string.clubhead_entity_7_rescue, new ClubHeadEntity(KEY_7_RESCUE, R.string.clubhead_entity_7_rescue_display,
									true, 27f, 62f, -1f, 263f, 358f, 45.93f, 14.4F, 135, 0.78f, 1.05782f, 80f, 162f, 3.0f, 2.5f, CT_RES, 0, 37.5f, 37f));
		
		// iron
		addClubHeadEntry(KEY_3_IRON, R.string.clubhead_entity_3_iron, new ClubHeadEntity(KEY_3_IRON, R.string.clubhead_entity_3_iron_display,
									false, 21f, 60f, -1f, 243f, 404f, 45.93f, 14F, 135, 0.78f, 1.00107f, 80f, 175f, 2.4f, 2.4f, CT_IRO, 0, 39.5f, 38.5f));
		addClubHeadEntry(KEY_4_IRON, R.string.clubhead_entity_4_iron, new ClubHeadEntity(KEY_4_IRON, R.string.clubhead_entity_4_iron_display,
									false, 24f, 61f, -1f, 250f, 404f, 45.93f, 14.3F, 135, 0.78f, 1.02793f, 80f, 170f, 2.3f, 2.3f, CT_IRO, 0, 39f, 38f));
		addClubHeadEntry(KEY_5_IRON, R.string.clubhead_entity_5_iron, new ClubHeadEntity(KEY_5_IRON, R.string.clubhead_entity_5_iron_display,
									false, 27f, 62f, -1f, 257f, 404f, 45.93f, 14.8F, 130, 0.78f, 1.00462f, 80f, 165f, 2.2f, 2.2f, CT_IRO, 0, 38.5f, 37.5f));
		addClubHeadEntry(KEY_6_IRON, R.string.clubhead_entity_6_iron, new ClubHeadEntity(KEY_6_IRON, R.string.clubhead_entity_6_iron_display,
									false, 31f, 62.5f, -1f, 264f, 404f, 45.93f, 17.1F, 130, 0.78f, 0.94906f, 80f, 160f, 2.1f, 2.1f, CT_IRO, 0, 38f, 37f));
		addClubHeadEntry(KEY_7_IRON, R.string.clubhead_entity_7_iron, new ClubHeadEntity(KEY_7_IRON, R.string.clubhead_entity_7_iron_display,
									false, 35f, 63f, -1f, 271f, 404f, 45.93f, 19F, 125, 0.78f, 0.92276f, 75f, 142f, 2.1f, 2.0f, CT_IRO, 0, 37.5f, 36.5f));
		addClubHeadEntry(KEY_8_IRON, R.string.clubhead_entity_8_iron, new ClubHeadEntity(KEY_8_IRON, R.string.clubhead_entity_8_iron_display,
									false, 39f, 63.5f, -1f, 278f, 404f, 45.93f, 20.6F, 125, 0.78f, 0.83705f, 75f, 138f, 2.1f, 1.85f, CT_IRO, 0, 37f, 36f));
		addClubHeadEntry(KEY_9_IRON, R.string.clubhead_entity_9_iron, new ClubHeadEntity(KEY_9_IRON, R.string.clubhead_entity_9_iron_display,
									false, 43f, 64f, -1f, 285f, 404f, 45.93f, 23.9F, 120, 0.78f, 0.88455f, 75f, 130f, 2.1f, 1.7f, CT_IRO, 0, 36.5f, 35.5f));
		addClubHeadEntry(KEY_PW, R.string.clubhead_entity_pw, new ClubHeadEntity(KEY_PW, R.string.clubhead_entity_pw_display,
									false, 47f, 64f, -1f, 292f, 429f, 45.93f, 25.6F, 120, 0.78f, 1.0f, 75f, 110f, 1.5f, 1.5f, CT_DEF, 0, 35.75f, 34.75f));
		addClubHeadEntry(KEY_AW, R.string.clubhead_entity_aw, new ClubHeadEntity(KEY_AW, R.string.clubhead_entity_aw_display,
									false, 51f, 64f, -1f, 299f, 432f, 45.93f, 40F, 120, 0.78f, 1.0f, 75f, 105f, 1.5f, 1.5f, CT_DEF, 0, 35.75f, 34.75f));
		addClubHeadEntry(KEY_SW, R.string.clubhead_entity_sw, new ClubHeadEntity(KEY_SW, R.string.clubhead_entity_sw_display,
									false, 52f, 64f, -1f, 305f, 435f, 45.93f, 30F, 120, 0.78f, 1.0f, 75f, 103f, 1.5f, 1.5f, CT_DEF, 0, 35.75f, 34.75f));
		addClubHeadEntry(KEY_48_WEDGE, R.string.clubhead_entity_48_wedge, new ClubHeadEntity(KEY_48_WEDGE, R.string.clubhead_entity_48_wedge_display,
									false, 48f, 64f, -1f, 273f, 430f, 45.93f, 32F, 120, 0.78f, 1.0f, 75f, 110f, 1.5f, 1.5f, CT_DEF, 0, 35.75f, 34.75f));
		addClubHeadEntry(KEY_52_WEDGE, R.string.clubhead_entity_52_wedge, new ClubHeadEntity(KEY_52_WEDGE, R.string.clubhead_entity_52_wedge_display,
									false, 52f, 64f, -1f, 277f, 435f, 45.93f, 34F, 120, 0.78f, 1.0f, 70f, 95f, 1.5f, 1.5f, CT_DEF, 0, 35.5f, 34.5f));
		addClubHeadEntry(KEY_56_WEDGE, R.string.clubhead_entity_56_wedge, new ClubHeadEntity(KEY_56_WEDGE, R.string.clubhead_entity_56_wedge_display,
									false, 56f, 64f, -1f, 281f, 478f, 45.93f, 36F, 120, 0.78f, 1.0f, 70f, 85f, 1.3f, 1.3f, CT_DEF, 0, 35.25f, 34.25f));
		addClubHeadEntry(KEY_60_WEDGE, R.string.clubhead_entity_60_wedge, new ClubHeadEntity(KEY_60_WEDGE, R.string.clubhead_entity_60_wedge_display,
									false, 60f, 64f, -1f, 281f, 479f, 45.93f, 38F, 120, 0.78f, 1.0f, 70f, 80f, 1.3f, 1.3f, CT_DEF, 0, 35f, 34f));
		addClubHeadEntry(KEY_64_WEDGE, R.string.clubhead_entity_64_wedge, new ClubHeadEntity(KEY_64_WEDGE, R.string.clubhead_entity_64_wedge_display,
									false, 64f, 64f, -1f, 281f, 479f, 45.93f, 40F, 120, 0.78f, 1.0f, 70f, 75f, 1.3f, 1.3f, CT_DEF, 0, 34.75f, 33.75f));

	}
	
	/**
	 * Use this method to add caller's entry data. 
	 * 
	 * @param key
	 *        Use {@link #KEY_3_WOOD} and other same type String constant.
	 * @param titleResId
	 *        The string ref ID fit to the key parameter.
	 * @param value
	 *        A new instance of the object.
	 */
	static void addClubHeadEntry(String key, int titleResId, ClubHeadEntity value) {
		// The list title uses the plain name resource, while the entity keeps the _display
		// resource, so the two can differ.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FIELD_KEY, key);
		// Stored as text because the map holds only Strings. Readers must parse it back to an int
		// before resolving the resource.
		map.put(FIELD_TITLE, String.valueOf(titleResId));
		sClubHeadKeyList.add(map);
		
		// A repeated key replaces the map entry but adds a second list entry, so keys must stay
		// unique.
		sClubHeadMap.put(key, value);
	}
	
	/** The key of the club head. */
	private String mClubHead;
	
	/** The string resource ID of the display name of club head. */
	private int mDisplay;
	
	/** Whether this club is a wood. */
	private boolean mIsWood;
	
	/**
	 * The loft angle of the club in degrees.
	 */
	private float mLoftAngle;
	
	/**
	 * The lie angle of the club in degrees.
	 */
	private float mLieAngle;
	
	/**
	 * The length of the club in cm.
	 */
	private float mLength;
	
	/**
	 * The mass of the club head in grams. This should be nothing but the club head - so no
	 * extra shaft, grip, etc.
	 */
	private float mClubHeadMass;
	
	/**
	 * The total weight of the club in grams. This needs to be the mass of the club - all up,
	 * shaft, grip etc.
	 */
	private float mClubWeight;
	
	/**
	 * The mass of the ball in grams.
	 */
	private float mBallMass;
	
	/** Last-used marker of this entity. */
	private float mLastUsed;
	
	/**
	 * Accepted (or estimated) "ideal" ball angle [deg].
	 */
	private float mIdealBallAngle;
	
	/**
	 * Max club head speed limit that the system expects.
	 */
	private int mClubHeadSpeedLimit;
	
	/**
	 * The coefficient of restitution(COR) for the club.
	 */
	private float mCor;
	
	/**
	 * A factor for converting club speed to distance.
	 */
	private float mDistanceFactor;
	
	/**
	 * Speed threshold of the club.
	 */
	private float mSpeedThreshold;
	
	/**
	 * Carry threshold of the club.
	 */
	private float mCarryThreshold;
	
	/**
	 * Used for determining how to calculate the carry distance
	 */
	private float mDistanceSlope;
	
	/**
	 * Used for determining how to calculate the carry distance
	 */
	private float mDistanceSlope2;
	
	/**
	 * Club type (as defined using CT_* constants) of this club entity.
	 */
	private float mClubType;
	
	/**
	 * Male default length in cm, from maleDefaultInches.
	 */
	private float mMaleDefaultLength;
	
	/**
	 * Female default length in cm, from femaleDefaultInches.
	 */
	private float mFemaleDefaultLength;
	
	/**
	 * @param lastUsed
	 *        See {@link #mLastUsed}.
	 * @param loftAngle
	 *        See {@link #mLoftAngle}.
	 * @param lieAngle
	 *        See {@link #mLieAngle}.
	 * @param inchLength
	 *        Length of the club in inches.
	 * @param clubHeadMass
	 *        See {@link #mClubHeadMass}.
	 * @param clubWeight
	 *        See {@link #mClubWeight}.
	 * @param ballMass
	 *        See {@link #mBallMass}.
	 */
	public ClubHeadEntity(String clubHead, int display, boolean isWood, float loftAngle, 
			float lieAngle, float inchLength, float clubHeadMass, float clubWeight,
			float ballMass, float idealBallAngle, int clubHeadSpeedLimit, 
			float cor, float distanceFactor, float speedThreshold, float carryThreshold, float distanceSlope, float distanceSlope2,
			float clubType, int lastUsed, float maleDefaultInches, float femaleDefaultInches) {
		// Only the three lengths are converted (inches × 2.54). All other values are stored as
		// given.
		mClubHead = clubHead;
		mDisplay = display;
		mIsWood = isWood;
		mLoftAngle = loftAngle;
		mLieAngle = lieAngle;
		// Inches to cm. The default table passes -1, so mLength starts at -2.54 cm until setLength
		// is called.
		mLength = inchLength * 2.54f;
		mClubHeadMass = clubHeadMass;
		mClubWeight = clubWeight;
		mBallMass = ballMass;
		// The int is widened to float. In the default table only the 3 Wood passes 1; all others
		// pass 0.
		mLastUsed = lastUsed;
		mIdealBallAngle = idealBallAngle;
		mClubHeadSpeedLimit = clubHeadSpeedLimit;
		mCor = cor;
		mDistanceFactor = distanceFactor;
		mSpeedThreshold = speedThreshold;
		mCarryThreshold = carryThreshold;
		mDistanceSlope = distanceSlope;
		mDistanceSlope2 = distanceSlope2;
		mClubType = clubType;
		// Example: the driver's 45 in becomes 114.3 cm, and its female 44 in becomes 111.76 cm.
		mMaleDefaultLength = maleDefaultInches * 2.54f;
		mFemaleDefaultLength = femaleDefaultInches * 2.54f;
	}
	
	/**
	 * Returns the key of the club head.
	 * 
	 * @return The String value of the key.
	 */
	public String getClubHead() {
		return mClubHead;
	}
	
	/**
	 * Returns the string resource ID of the display name of club head.
	 * 
	 * @return The resource ID.
	 */
	public int getDisplay() {
		return mDisplay;
	}
	
	/**
	 * Returns the last-used marker of this entity.
	 * 
	 * @return See {@link #mLastUsed}.
	 */
	public float getLastUsed() {
		return mLastUsed;
	}
	
	/**
	 * Returns the loft angle of the club in degrees.
	 * 
	 * @return See {@link #mLoftAngle}.
	 */
	public float getLoftAngle() {
		return mLoftAngle;
	}
	
	/**
	 * Returns the lie angle of the club in degrees.
	 * 
	 * @return See {@link #mLieAngle}.
	 */
	public float getLieAngle() {
		return mLieAngle;
	}
	
	/**
	 * Returns the length of the club in cm, from the settings or, if none is stored or the
	 * default is chosen, the default length.
	 * 
	 * @return The club length.
	 */
	public float getLength() {
		// get length from SystemSettings
		float len = SystemSettings.getClubHeadLength(mClubHead);
		// if length is not saved, use the default
		if( SystemSettings.isUsedDefaultLength() || len < 0 ) {
			// The default is used when the user chose defaults globally or no length is stored for
			// this key (negative value). The female setting picks which default.
			if( SystemSettings.getIsFemaleGolf() )
				len = mFemaleDefaultLength;
			else
				len = mMaleDefaultLength;
		}

		// Returns cm, either the stored setting or the default. mLength is not read here.
		return len;
	}
	
	/**
	 * Set length for the selected club
	 * 
	 * @param length
	 *        See {@link #mLength}.
	 */
	public void setLength(float length) {
		// Updates the field and the per-key setting that getLength reads. The value should be in
		// cm to match the defaults.
		mLength = length;
		SystemSettings.setClubHeadLength(mClubHead, length);
	}
	
	/**
	 * Returns default length calculated
	 * 
	 * @return default length
	 */
	public float getDefaultLength() {
		float defaultLength;
		
		// Same choice as the fallback in getLength, but any stored length is ignored.
		if( SystemSettings.getIsFemaleGolf() )
			defaultLength = mFemaleDefaultLength;
		else
			defaultLength = mMaleDefaultLength;

		return defaultLength;
	}
	
	/**
	 * Returns the mass of the club head in grams. This should be nothing but the club head - so no
	 * extra shaft, grip, etc.
	 * 
	 * @return See {@link #mClubHeadMass}.
	 */
	public float getClubHeadMass() {
		return mClubHeadMass;
	}
	
	/**
	 * Returns the total weight of the club in grams. This needs to be the mass of the club - all up,
	 * shaft, grip etc.
	 * 
	 * @return See {@link #mClubWeight}.
	 */
	public float getClubWeight() {
		return mClubWeight;
	}
	
	/**
	 * Returns the mass of the ball in grams.
	 * 
	 * @return See {@link #mBallMass}.
	 */
	public float getBallMass() {
		return mBallMass;
	}
	
	/**
	 * Returns accepted (or estimated) "ideal" ball angle [deg].
	 * 
	 * @return See {@link #mIdealBallAngle}.
	 */
	public float getIdealBallAngle() {
		return mIdealBallAngle;
	}
	
	/**
	 * Returns max club head speed limit that the system expects.
	 * 
	 * @return See {@link #mClubHeadSpeedLimit}.
	 */
	public int getClubHeadSpeedLimit() {
		return mClubHeadSpeedLimit;
	}
	
	/**
	 * Returns the coefficient of restitution(COR) for the club.
	 * 
	 * @return See {@link #mCor}.
	 */
	public float getCor() {
		return mCor;
	}
	
	/**
	 * Returns a factor for converting club speed to distance.
	 * 
	 * @return See {@link #mDistanceFactor}.
	 */
	public float getDistanceFactor() {
		return mDistanceFactor;
	}
	
	/**
	 * Return the Speed Threshold
	 * 
	 * @return See {@link #mSpeedThreshold}
	 */
	public float getSpeedThreshold() {
		return mSpeedThreshold;
	}

	/**
	 * Return the carry Threshold
	 *
	 * @return See {@link #mCarryThreshold}
	 */
	public float getCarryThreshold() {
		return mCarryThreshold;
	}

	/**
	 * Return the carry distance slope (determine how to calculate the carry distance)
	 *
	 * @return See {@link #mDistanceSlope}
	 */
	public float getDistanceSlope() {
		return mDistanceSlope;
	}

	/**
	 * Return the carry distance slope2 (determine how to calculate the carry distance)
	 *
	 * @return See {@link #mDistanceSlope2}
	 */
	public float getDistanceSlope2() {
		return mDistanceSlope2;
	}

	/**
	 * Returns one of the CT_* values as a float, so compare against those constants.
	 */
	public float getClubType() {
		return mClubType;
	}
	
	/** Returns whether this club is a wood. */
	public boolean isWood() {
		return mIsWood;
	}
	
}
