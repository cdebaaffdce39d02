/*
 * Plays back a recorded golf swing as a timed sequence. setPts turns the swing's trail points, or
 * its per-sample front angles, into a table of start times, one for each golfer sprite frame. Each
 * tick of run, posted on a Handler about every 50 ms, converts elapsed uptime into playback
 * milliseconds, redraws the trail through LocusGenerator and swaps the golfer image when the frame
 * changes. An optional best swing, chosen by setBestData, is drawn alongside and lengthens the
 * duration when it is longer. Call setupView, setViewSide and setBestData before setPts, because
 * setPts reads the view side, best points and best sample rate when it builds the table.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import com.pd.golfapp.data.LocusDirectionMarker;
import com.pd.golfapp.data.LocusPt;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.golfapp.tool.LocusGenerator;
import com.pd.gsapro.R;

/**
 * Acts as its own Runnable: each tick reposts itself on mHandler until the duration is reached,
 * and pause removes any pending tick.
 */
public abstract class GolferAnimation implements Runnable {

	/**
	 * Sprite indexes below this are upswing frames; calculateBoundary spaces them 15 degrees apart
	 * from 0 upward, so index 18 starts at 270.
	 */
	private static final int UP_SWING_FRAME_NUM = 19;

	private static final int ANGULAR_POSITION_PER_FRAME = 15;

	/**
	 * Target gap in milliseconds between ticks; run subtracts the time its own work has taken
	 * before reposting.
	 */
	private static final int REFRESH_PERIOD = 50;

	/**
	 * 1-based sprite frame ids reached at each 90-degree step of the front angle. Entries 0 to 3
	 * cover the upswing from 0 to 270 degrees, and entries 3 to 11 cover the rest from -270 to 450
	 * degrees. setPts interpolates linearly between neighbours.
	 */
	private static final int[] mMaleKeyFrame = new int[] { 1, 7, 13, 19, 25, 31, 37, 43, 49, 55, 61, 67 };

	/**
	 * Same role for the female frame sets, whose tables hold 60 entries each.
	 */
	private static final int[] mFemaleKeyFrame = new int[] { 1, 6, 13, 19, 24, 30, 36, 42, 48, 57, 59, 59 };

	/**
	 * Male front-view sprites in playback order; mFrameTime gets one entry per element, and the
	 * same table length is used for the side view.
	 */
	private static final int[] mFrontFrameIds = new int[] { R.drawable.golfer_front_01, R.drawable.golfer_front_02, R.drawable.golfer_front_03,
			R.drawable.golfer_front_04, R.drawable.golfer_front_05, R.drawable.golfer_front_06, R.drawable.golfer_front_07, R.drawable.golfer_front_08,
			R.drawable.golfer_front_09, R.drawable.golfer_front_10, R.drawable.golfer_front_11, R.drawable.golfer_front_12, R.drawable.golfer_front_13,
			R.drawable.golfer_front_14, R.drawable.golfer_front_15, R.drawable.golfer_front_16, R.drawable.golfer_front_17, R.drawable.golfer_front_18,
			R.drawable.golfer_front_19, R.drawable.golfer_front_20, R.drawable.golfer_front_21, R.drawable.golfer_front_22, R.drawable.golfer_front_23,
			R.drawable.golfer_front_24, R.drawable.golfer_front_25, R.drawable.golfer_front_26, R.drawable.golfer_front_27, R.drawable.golfer_front_28,
			R.drawable.golfer_front_29, R.drawable.golfer_front_30, R.drawable.golfer_front_31, R.drawable.golfer_front_32, R.drawable.golfer_front_33,
			R.drawable.golfer_front_34, R.drawable.golfer_front_35, R.drawable.golfer_front_36, R.drawable.golfer_front_37, R.drawable.golfer_front_38,
			R.drawable.golfer_front_39, R.drawable.golfer_front_40, R.drawable.golfer_front_41, R.drawable.golfer_front_42, R.drawable.golfer_front_43,
			R.drawable.golfer_front_44, R.drawable.golfer_front_45, R.drawable.golfer_front_46, R.drawable.golfer_front_47, R.drawable.golfer_front_48,
			R.drawable.golfer_front_49, R.drawable.golfer_front_50, R.drawable.golfer_front_51, R.drawable.golfer_front_52, R.drawable.golfer_front_53,
			R.drawable.golfer_front_54, R.drawable.golfer_front_55, R.drawable.golfer_front_56, R.drawable.golfer_front_57, R.drawable.golfer_front_58,
			R.drawable.golfer_front_59, R.drawable.golfer_front_60, R.drawable.golfer_front_61, R.drawable.golfer_front_62, R.drawable.golfer_front_63,
			R.drawable.golfer_front_64, R.drawable.golfer_front_65, R.drawable.golfer_front_66, R.drawable.golfer_front_67 };

	private static final int[] mSideFrameIds = new int[] { R.drawable.golfer_side_01, R.drawable.golfer_side_02, R.drawable.golfer_side_03, R.drawable.golfer_side_04, R.drawable.golfer_side_05, R.drawable.golfer_side_06,
			R.drawable.golfer_side_07, R.drawable.golfer_side_08, R.drawable.golfer_side_09, R.drawable.golfer_side_10, R.drawable.golfer_side_11, R.drawable.golfer_side_12, R.drawable.golfer_side_13, R.drawable.golfer_side_14,
			R.drawable.golfer_side_15, R.drawable.golfer_side_16, R.drawable.golfer_side_17, R.drawable.golfer_side_18, R.drawable.golfer_side_19, R.drawable.golfer_side_20, R.drawable.golfer_side_21, R.drawable.golfer_side_22,
			R.drawable.golfer_side_23, R.drawable.golfer_side_24, R.drawable.golfer_side_25, R.drawable.golfer_side_26, R.drawable.golfer_side_27, R.drawable.golfer_side_28, R.drawable.golfer_side_29, R.drawable.golfer_side_30,
			R.drawable.golfer_side_31, R.drawable.golfer_side_32, R.drawable.golfer_side_33, R.drawable.golfer_side_34, R.drawable.golfer_side_35, R.drawable.golfer_side_36, R.drawable.golfer_side_37, R.drawable.golfer_side_38,
			R.drawable.golfer_side_39, R.drawable.golfer_side_40, R.drawable.golfer_side_41, R.drawable.golfer_side_42, R.drawable.golfer_side_43, R.drawable.golfer_side_44, R.drawable.golfer_side_45, R.drawable.golfer_side_46,
			R.drawable.golfer_side_47, R.drawable.golfer_side_48, R.drawable.golfer_side_49, R.drawable.golfer_side_50, R.drawable.golfer_side_51, R.drawable.golfer_side_52, R.drawable.golfer_side_53, R.drawable.golfer_side_54,
			R.drawable.golfer_side_55, R.drawable.golfer_side_56, R.drawable.golfer_side_57, R.drawable.golfer_side_58, R.drawable.golfer_side_59, R.drawable.golfer_side_60, R.drawable.golfer_side_61, R.drawable.golfer_side_62,
			R.drawable.golfer_side_63, R.drawable.golfer_side_64, R.drawable.golfer_side_65, R.drawable.golfer_side_66, R.drawable.golfer_side_67 };

	private static final int[] mFemaleFront = new int[] { R.drawable.f0_female, R.drawable.f1_female, R.drawable.f2_female, R.drawable.f3_female, R.drawable.f4_female, R.drawable.f5_female, R.drawable.f6_female, R.drawable.f7_female,
			R.drawable.f8_female, R.drawable.f9_female, R.drawable.f10_female, R.drawable.f11_female, R.drawable.f12_female, R.drawable.f13_female, R.drawable.f14_female, R.drawable.f15_female, R.drawable.f16_female,
			R.drawable.f17_female, R.drawable.f18_female, R.drawable.f19_female, R.drawable.f20_female, R.drawable.f21_female, R.drawable.f22_female, R.drawable.f23_female, R.drawable.f24_female, R.drawable.f25_female,
			R.drawable.f26_female, R.drawable.f27_female, R.drawable.f28_female, R.drawable.f29_female, R.drawable.f30_female, R.drawable.f31_female, R.drawable.f32_female, R.drawable.f33_female, R.drawable.f34_female,
			R.drawable.f35_female, R.drawable.f36_female, R.drawable.f37_female, R.drawable.f38_female, R.drawable.f39_female, R.drawable.f40_female, R.drawable.f41_female, R.drawable.f42_female, R.drawable.f43_female,
			R.drawable.f44_female, R.drawable.f45_female, R.drawable.f46_female, R.drawable.f47_female, R.drawable.f48_female, R.drawable.f49_female, R.drawable.f50_female, R.drawable.f51_female, R.drawable.f52_female,
			R.drawable.f53_female, R.drawable.f54_female, R.drawable.f55_female, R.drawable.f56_female, R.drawable.f57_female, R.drawable.f58_female, R.drawable.f59_female };

	private static final int[] mFemaleSide = new int[] { R.drawable.s0_female, R.drawable.s1_female, R.drawable.s2_female, R.drawable.s3_female, R.drawable.s4_female, R.drawable.s5_female, R.drawable.s6_female,
			R.drawable.s7_female, R.drawable.s8_female, R.drawable.s9_female, R.drawable.s10_female, R.drawable.s11_female, R.drawable.s12_female, R.drawable.s13_female, R.drawable.s14_female, R.drawable.s15_female,
			R.drawable.s16_female, R.drawable.s17_female, R.drawable.s18_female, R.drawable.s19_female, R.drawable.s20_female, R.drawable.s21_female, R.drawable.s22_female, R.drawable.s23_female, R.drawable.s24_female,
			R.drawable.s25_female, R.drawable.s26_female, R.drawable.s27_female, R.drawable.s28_female, R.drawable.s29_female, R.drawable.s30_female, R.drawable.s31_female, R.drawable.s32_female, R.drawable.s33_female,
			R.drawable.s34_female, R.drawable.s35_female, R.drawable.s36_female, R.drawable.s37_female, R.drawable.s38_female, R.drawable.s39_female, R.drawable.s40_female, R.drawable.s41_female, R.drawable.s42_female,
			R.drawable.s43_female, R.drawable.s44_female, R.drawable.s45_female, R.drawable.s46_female, R.drawable.s47_female, R.drawable.s48_female, R.drawable.s49_female, R.drawable.s50_female, R.drawable.s51_female,
			R.drawable.s52_female, R.drawable.s53_female, R.drawable.s54_female, R.drawable.s55_female, R.drawable.s56_female, R.drawable.s57_female, R.drawable.s58_female, R.drawable.s59_female };

	/**
	 * Resource id of the golfer image now shown; -1 forces the first drawFrame to decode one.
	 */
	private int mResId = -1;

	/**
	 * Slowdown divisor: run divides elapsed uptime by it, so 2 plays at half speed.
	 */
	private int mPlaybackSpeed;

	private boolean mPlaying;

	/**
	 * Uptime at which playback millisecond 0 would have fallen, backdated by currentMillis times
	 * speed whenever playback starts or seeks.
	 */
	private long mStartTime;

	/**
	 * mIsSouthpaw of 1 mirrors the golfer image; 0 is passed as right-handed to the angle mapping.
	 */
	private int mId, mIsSouthpaw;

	/**
	 * Id of the best swing, or -1 when there is none or it is a PGA profile; drawFrame compares it
	 * with mId.
	 */
	private int mBestId;

	private boolean mFront, mBestOnly = false;

	private int mDuration;

	/**
	 * mFrameTime holds, for each entry of mFrame, the playback millisecond at which that sprite
	 * starts.
	 */
	private int[] mFrameTime, mFrame;

	private LocusPt[] mPts, mBestPts;

	private short[] mLocusSpeedArr, mFrontLocusAngle, mBestLocusSpeedArr;

	/**
	 * Upswing times are in seconds and sample rates in samples per second.
	 */
	private float mUpswingTime, mBestUpswingTime, mSampleRate, mBestSampleRate;

	private Handler mHandler = new Handler();

	private Context mContext;

	private LocusDirectionMarker[] mMarker, mBestMarker;

	private ImageView mGolfer;

	private LocusImage mLocusImage;

	public GolferAnimation(Context context) {
		mContext = context;
	}

	/**
	 * The rate is truncated to an int before dividing; at 500 samples per second, sample 250 gives
	 * 500 ms. The best flag picks the best swing's rate.
	 */
	private int sampleToMillis(int sample, boolean best) {
		return sample * 1000 / (int) (best ? mBestSampleRate : mSampleRate);
	}

	/**
	 * Inverse of sampleToMillis with the same truncation: 500 ms at 500 samples per second gives
	 * sample 250.
	 */
	private int millisToSample(int millis, boolean best) {
		return millis * (int) (best ? mBestSampleRate : mSampleRate) / 1000;
	}

	/**
	 * Turns a trail point into an angle around a pivot lifted 220 units in front view and 190 in
	 * side view. atan yields -90 to 90 degrees, truncated toward zero, and the quadrant offsets
	 * spread it over 0 to 360. For example, x=10 and y=-10 after the shift give -45, which becomes
	 * 45 right-handed and 315 left-handed.
	 */
	private int ptToAngle(int x, int y, boolean isRightHand) {
		x += 0;
		y -= (mFront ? 220 : 190);

		// A vertical line has no atan, so points with positive y map to 180 and all others to 0.
		if (x == 0) {
			if (y > 0) {
				return 180;
			}

			else {
				return 0;
			}
		}

		int result = (int) (Math.atan((double) y / (double) x) * 180 / Math.PI);

		if (isRightHand) {
			if (x < 0) {
				result += 270;
			}

			else {
				result += 90;
			}
		}

		else {
			if (x >= 0) {
				result = 270 - result;
			}

			else {
				result = 90 - result;
			}
		}

		return result;
	}

	/**
	 * Angle at which a sprite index starts. Upswing frames climb 15 degrees each, so index 5 gives
	 * 75. From index 19 the angle falls 15 degrees per frame, starting at 255 and wrapping through
	 * 0: index 36 gives 0 and index 37 gives 345.
	 */
	private int calculateBoundary(int index) {
		int result = 0;

		if (index >= UP_SWING_FRAME_NUM) {
			result = (990 - (((index - UP_SWING_FRAME_NUM) + 1) * ANGULAR_POSITION_PER_FRAME)) % 360;
		}

		else {
			result = index * ANGULAR_POSITION_PER_FRAME;
		}

		return result;
	}

	/**
	 * Tells whether the angle has reached the boundary of a sprite index. An upswing frame needs
	 * an angle at or above its boundary and below 270.
	 */
	private boolean checkAngle(final int index, final int angle) {
		int pivot = calculateBoundary(index);

		if (index < UP_SWING_FRAME_NUM) {
			if (angle < pivot) {
				return false;
			}

			if (angle >= calculateBoundary(UP_SWING_FRAME_NUM - 1)) {
				return false;
			}

			return true;
		}

		else {
			// Near the 0/360 wrap, both values are rotated 180 degrees so the comparison stays
			// continuous. For example, pivot 15 becomes 195 and angle 350 becomes 170, which
			// passes.
			if ((pivot < 90) || (pivot > 270)) {
				pivot += 180;
				pivot %= 360;

				int dest = angle + 180;
				dest %= 360;

				if (dest > pivot) {
					return false;
				}

				else {
					return true;
				}
			}

		}

		// Downswing boundaries between 90 and 270 pass once the angle has fallen to or below them.
		if (angle > pivot) {
			return false;
		}

		else {
			return true;
		}
	}

	/**
	 * Writes sample i's time into every frame whose boundary the angle has reached, starting at
	 * index, and returns the next unfilled index. If the angle drops below the midpoint of the
	 * boundaries two and three frames back, the upswing counts as over. Outside the upswing, one
	 * remaining upswing frame is filled without an angle check. Example: at index 5 with angle 80,
	 * the midpoint of 30 and 45 is 37, so it is still upswing. checkAngle(5, 80) passes against 75
	 * and index 6 fails against 90, so 6 is returned.
	 */
	private int setFrameTime(int index, int angle, int i, int upSwingFrame) {
		boolean upSwingState = i < upSwingFrame;
		int milsec = sampleToMillis(i, false);

		if (upSwingState && (index < UP_SWING_FRAME_NUM) && (index > 3) && (angle < (calculateBoundary(index - 2) + calculateBoundary(index - 3)) / 2)) {
			upSwingState = false;
		}

		if (!upSwingState && (index < UP_SWING_FRAME_NUM)) {
			mFrameTime[index++] = milsec;
		}

		while (index < mFrameTime.length) {
			if (checkAngle(index, angle)) {
				mFrameTime[index++] = milsec;
			}

			else {
				break;
			}
		}

		return index;
	}

	/**
	 * Builds mFrameTime from the swing. Without front angles, trail points are turned into angles
	 * and fed through setFrameTime; with them, each sample's angle is interpolated into a 1-based
	 * key frame id. Null pts leave the duration at 0, so drawFrame draws nothing.
	 */
	public void setPts(int id, LocusPt[] pts, float upSwingTime, int isSouthpaw, short[] locusSpeedArr, LocusDirectionMarker[] marker, float sampleRate,
			short[] frontLocusAngle) {
		mId = id;
		mIsSouthpaw = isSouthpaw;
		mUpswingTime = upSwingTime;
		mPts = pts;
		mMarker = marker;
		mLocusSpeedArr = locusSpeedArr;
		mSampleRate = sampleRate;
		mFrontLocusAngle = frontLocusAngle;
		int index = 0;

		if (mPts == null) {
			mDuration = 0;
		}

		else {
			// The duration covers the longer of the two swings so the best trail can finish.
			if ((mBestPts != null) && (mBestPts.length > mPts.length)) {
				mDuration = sampleToMillis(mBestPts.length, true);
			}

			else {
				mDuration = sampleToMillis(mPts.length, false);
			}

			// The sprite set is fixed here from mFront, so setViewSide alone does not switch
			// sprites until setPts runs again.
			if (SystemSettings.getIsFemaleGolf()) {
				mFrameTime = new int[mFemaleFront.length];
				mFrame = mFront ? mFemaleFront : mFemaleSide;
			}

			else {
				mFrameTime = new int[mFrontFrameIds.length];
				mFrame = mFront ? mFrontFrameIds : mSideFrameIds;
			}

			mFrameTime[index++] = 0;
			// Sample index where the upswing ends: 0.8 s at 500 samples per second gives 400.
			int upSwingFrame = (int) (mUpswingTime * (int) mSampleRate);

			if (mFrontLocusAngle == null) {
				int angle = 0, lastAngle = 0;

				for (int i = 1; i < mPts.length; ++i) {
					// Height is taken relative to the first point, while x is used as stored.
					int y = (int) (mPts[i].y - mPts[0].y);
					angle = ptToAngle(mPts[i].x, y, mIsSouthpaw == 0);

					// Only a changed angle can advance frames, so repeated equal angles fill
					// nothing.
					if (angle != lastAngle) {
						lastAngle = angle;
						index = setFrameTime(index, angle, i, upSwingFrame);
					}

					if (index >= mFrameTime.length) {
						break;
					}
				}

				// frames that were not reached are placed after the end of the playback
				while (index < mFrameTime.length) {
					mFrameTime[index++] = mDuration + 1;
				}
			}

			else {
				int frameId = 0;
				int length = mFrontLocusAngle.length < mPts.length ? mFrontLocusAngle.length : mPts.length;
				int lastFrameId = 0;
				int[] frameRanges = SystemSettings.getIsFemaleGolf() ? mFemaleKeyFrame : mMaleKeyFrame;

				for (int i = 1; i < length; ++i) {
					// Southpaw angles are negated so both hands share one mapping.
					int angle = mIsSouthpaw == 0 ? mFrontLocusAngle[i] : -mFrontLocusAngle[i];

					if (i < upSwingFrame) {
						// Upswing angles run negative, so they are flipped into 0 to 270. With the
						// male table, angle 45 gives round(0.5*6)+1 = 4.
						angle *= -1;

						if (angle < 0) {
							frameId = frameRanges[0];
						}

						else if (angle < 90) {
							frameId = (int) Math.round((double) (angle) / 90 * (frameRanges[1] - frameRanges[0])) + frameRanges[0];
						}

						else if (angle < 180) {
							frameId = (int) Math.round((double) (angle - 90) / 90 * (frameRanges[2] - frameRanges[1])) + frameRanges[1];
						}

						else if (angle < 270) {
							frameId = (int) Math.round((double) (angle - 180) / 90 * (frameRanges[3] - frameRanges[2])) + frameRanges[2];
						}

						else {
							frameId = frameRanges[3];
						}
					}

					else {
						// After the upswing the angle spans -270 to 450 across eight 90-degree
						// segments. With the male table, angle 0 lands on key frame 37 and angle
						// 45 on round(0.5*6)+37 = 40.
						if (angle < -270) {
							frameId = frameRanges[3];
						}

						else if (angle < -180) {
							frameId = (int) Math.round((double) (angle + 270) / 90 * (frameRanges[4] - frameRanges[3])) + frameRanges[3];
						}

						else if (angle < -90) {
							frameId = (int) Math.round((double) (angle + 180) / 90 * (frameRanges[5] - frameRanges[4])) + frameRanges[4];
						}

						else if (angle < 0) {
							frameId = (int) Math.round((double) (angle + 90) / 90 * (frameRanges[6] - frameRanges[5])) + frameRanges[5];
						}

						else if (angle < 90) {
							frameId = (int) Math.round((double) (angle - 0) / 90 * (frameRanges[7] - frameRanges[6])) + frameRanges[6];
						}

						else if (angle < 180) {
							frameId = (int) Math.round((double) (angle - 90) / 90 * (frameRanges[8] - frameRanges[7])) + frameRanges[7];
						}

						else if (angle < 270) {
							frameId = (int) Math.round((double) (angle - 180) / 90 * (frameRanges[9] - frameRanges[8])) + frameRanges[8];
						}

						else if (angle < 360) {
							frameId = (int) Math.round((double) (angle - 270) / 90 * (frameRanges[10] - frameRanges[9])) + frameRanges[9];
						}

						else if (angle < 450) {
							frameId = (int) Math.round((double) (angle - 360) / 90 * (frameRanges[11] - frameRanges[10])) + frameRanges[10];
						}

						else {
							frameId = frameRanges[11];
						}
					}

					// Key frames are 1-based; lastFrameId holds the last frame id written so a
					// repeat keeps its first time. Frames never hit stay 0 and getFrameIndex skips
					// them.
					if ((lastFrameId != frameId) && (frameId > 0) && (frameId <= mFrameTime.length)) {
						mFrameTime[frameId - 1] = sampleToMillis(i, false);
						lastFrameId = frameId;
					}
				}
			}
		}
	}

	/**
	 * Playback length in milliseconds; 0 until setPts receives points.
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * drawFrame uses both views whenever the duration is positive, so call this before playing or
	 * seeking.
	 */
	public void setupView(ImageView golfer, LocusImage locusImage) {
		mGolfer = golfer;
		mLocusImage = locusImage;
	}

	/**
	 * Chooses the best swing to compare against. It is loaded only when not in best-only mode and
	 * the show-best setting is on, and it is dropped if there is no current swing or the two
	 * differ in handedness. The best upswing time adds steady time. Without a best swing, the
	 * sample rate falls back to the native parser's default.
	 */
	public void setBestData(Context context, boolean bestOnly, SwingData data) {
		mBestOnly = bestOnly;

		if (data != null) {
			// The current swing's handedness is stored first so the comparison below can use it.
			mIsSouthpaw = data.getIsSouthpaw();
		}

		SwingData bestSwingData = null;

		if (!mBestOnly && SystemSettings.getShowBestLocus()) {
			bestSwingData = SystemSettings.getBestSwing();
		}

		if (bestSwingData != null) {
			if ((data == null) || (mIsSouthpaw != bestSwingData.getIsSouthpaw())) {
				bestSwingData = null;
			}
		}

		// A PGA profile keeps id -1, so drawFrame does not match it against the current swing's
		// id.
		if ((bestSwingData != null) && (bestSwingData.getIsPGAProfile() != 1)) {
			mBestId = bestSwingData.getId();
		}

		else {
			mBestId = -1;
		}

		mBestPts = bestSwingData != null ? bestSwingData.getLocusPts(context) : null;
		mBestUpswingTime = bestSwingData != null ? bestSwingData.getUpSwingTime() + bestSwingData.getSteadyTime() : 0;
		mBestMarker = bestSwingData != null ? bestSwingData.getLocusDirectionMarker(context) : null;
		mBestLocusSpeedArr = bestSwingData != null ? bestSwingData.getLocusSpeed(context) : null;
		mBestSampleRate = bestSwingData != null ? bestSwingData.getSensorSampleRate() : SwingDataParseByNative.SENSOR_SAMPLE_RATE_DEFAULT;
	}

	/**
	 * Stops playback and resets it; the sprite set follows only once setPts is called again.
	 */
	public void setViewSide(boolean front) {
		mFront = front;
		reset();
	}

	/**
	 * Stops playback, signals the end, then reports position 0 with -1 as the no-speed value for
	 * both speeds.
	 */
	public void reset() {
		pause();
		onAnimationFinish();
		onAnimationChange(0, -1, -1);
	}

	public void pause() {
		mHandler.removeCallbacks(this);
		mPlaying = false;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * At the same speed while playing, this pauses. Otherwise playback starts, restarting from 0
	 * if currentMillis is at or past the end or the speed changed mid-play. The start time is
	 * backdated so run's first tick lands on currentMillis; 300 ms at speed 2 subtracts 600.
	 * Returns the new playing state.
	 */
	public boolean togglePlay(int playbackSpeed, int currentMillis) {
		if (mPlaying && (playbackSpeed == mPlaybackSpeed)) {
			pause();
		}

		else {
			if ((currentMillis >= mDuration) || (mPlaying && (playbackSpeed != mPlaybackSpeed))) {
				currentMillis = 0;
			}

			mPlaybackSpeed = playbackSpeed;
			mStartTime = SystemClock.uptimeMillis() - (currentMillis * mPlaybackSpeed);
			System.gc();
			mHandler.post(this);
			mPlaying = true;
		}

		return mPlaying;
	}

	/**
	 * Seeks only within 0 inclusive to the duration exclusive, ignoring other values, and draws at
	 * once. Backdating the start time lets a running playback continue from the new position.
	 */
	public void setProgress(int millis) {
		if ((millis >= 0) && (millis < mDuration)) {
			mStartTime = SystemClock.uptimeMillis() - (mPlaybackSpeed * millis);
			drawFrame(millis);
		}
	}

	/**
	 * Maps a playback time to an entry of mFrame. In front-angle mode it skips zero entries, which
	 * were never reached or are entry 0, and returns the last entry whose time has passed, or 0.
	 * Otherwise it returns the first entry whose time is still ahead, capped at the last entry;
	 * with times 0, 100, 200, 300 and a time of 150 ms it returns 2.
	 */
	private int getFrameIndex(final int currentMillis) {
		if (mFrontLocusAngle != null) {
			int last = 0;

			for (int i = 0, length = mFrameTime.length; i < length; ++i) {
				if (mFrameTime[i] != 0) {
					if (currentMillis < mFrameTime[i]) {
						return last;
					}

					else {
						last = i;
					}
				}
			}

			return last;
		}

		int index = 0;

		for (; index < mFrameTime.length - 1;) {
			if (currentMillis < mFrameTime[index]) {
				break;
			}

			++index;
		}

		return index;
	}

	/**
	 * Current swing's speed at this time. The sample position as a fraction of the trail, clamped
	 * to 1, scales into the speed array: for 1000 points, sample 500 and 200 speeds, index 100 is
	 * read. Returns -1 when there are no points or no speeds.
	 */
	private int getLocusSpeed(int currentMillis)
	{
		if (mPts == null) {
			return -1;
		}

		float fraction = (float) ((double) (millisToSample(currentMillis, false)) / ((double) (mPts.length) * 1.0));

		if (millisToSample(currentMillis, false) > mPts.length) {
			fraction = 1;
		}

		if (mLocusSpeedArr != null) {
			int index = (int)(mLocusSpeedArr.length * fraction);
			return mLocusSpeedArr[index > (mLocusSpeedArr.length - 1) ? (mLocusSpeedArr.length - 1) : index];
		}

		return -1;
	}

	/**
	 * Same lookup for the best swing, using its own sample rate, points and speed array.
	 */
	private int getBestLocusSpeed(int currentMillis)
	{
		if (mBestPts == null) {
			return -1;
		}

		float fraction = (float) ((double) (millisToSample(currentMillis, true)) / ((double) (mBestPts.length) * 1.0));

		if (millisToSample(currentMillis, true) > mBestPts.length) {
			fraction = 1;
		}

		if (mBestLocusSpeedArr != null) {
			int index = (int)(mBestLocusSpeedArr.length * fraction);
			return mBestLocusSpeedArr[index >= mBestLocusSpeedArr.length ? mBestLocusSpeedArr.length - 1 : index];
		}

		return -1;
	}

	private void drawFrame(int currentMillis) {
		if (mDuration > 0) {
			// When only one trail should show (best-only mode, or the current swing is the best
			// one), the current points go in the best slot and null goes in the current slot.
			if (mBestOnly || ((mId == mBestId) && SystemSettings.getShowBestLocus())) {
				LocusGenerator.getLocusBitmap(mLocusImage.mLocus, null, mPts, mFront, millisToSample(currentMillis, false), mUpswingTime, mUpswingTime, mIsSouthpaw, mMarker, mMarker,
						mSampleRate, mSampleRate);
			}

			else {
				LocusGenerator.getLocusBitmap(mLocusImage.mLocus, mPts, mBestPts, mFront, millisToSample(currentMillis, false), mUpswingTime, mBestUpswingTime, mIsSouthpaw, mMarker,
						mBestMarker, mSampleRate, mBestSampleRate);
			}

			mLocusImage.setImageBitmap(mLocusImage.mLocus);
			if (!SystemSettings.getIsHideGolfer()) {
				// The golfer image is decoded only when the frame changes. The previous bitmap,
				// kept in the view's tag, is recycled first.
				int resId = mFrame[getFrameIndex(currentMillis)];

				if (mResId != resId) {
					Bitmap bmp = (Bitmap) mGolfer.getTag();

					if (bmp != null) {
						bmp.recycle();
					}

					// Southpaw frames are mirrored while decoding.
					bmp = (mIsSouthpaw == 1) ? ImageFlipper.flip(mContext, resId, 1.0f) : ImageFlipper.decodeImageBaseScreenSize(mContext, resId);
					mGolfer.setImageBitmap(bmp);
					mGolfer.setTag(bmp);
					mResId = resId;
				}
			}
		}

		int locusSpeed = getLocusSpeed(currentMillis);
		int bestLocusSpeed = getBestLocusSpeed(currentMillis);
		// In best-only mode, the swing's own speed is reported as the best speed and the current
		// speed as -1.
		onAnimationChange(currentMillis, mBestOnly ? -1 : locusSpeed, mBestOnly ? locusSpeed : bestLocusSpeed);
	}

	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();
		int currentMillis = (int) ((now - mStartTime) / mPlaybackSpeed);
		currentMillis = Math.min(currentMillis, mDuration);

		if (currentMillis < mDuration) {
			now += REFRESH_PERIOD;
			now -= SystemClock.uptimeMillis();
			now = Math.max(now, 0);
			mHandler.postDelayed(this, now);
			drawFrame(currentMillis);
		}

		else {
			drawFrame(currentMillis);
			mPlaying = false;
			onAnimationFinish();
		}
	}

	/**
	 * Called on every draw with the playback time and both speeds, where -1 means no speed.
	 */
	protected abstract void onAnimationChange(int millis, int speed, int bestSpeed);

	protected abstract void onAnimationFinish();
}
