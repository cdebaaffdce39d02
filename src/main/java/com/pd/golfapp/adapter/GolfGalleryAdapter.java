package com.pd.golfapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.LocusPt;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.golfapp.tool.LocusGenerator;
import com.pd.golfapp.view.LocusImage;
import com.pd.gsapro.R;

import java.util.HashMap;

/**
 * One page per swing of a cursor holding the swings' _id. Each page keeps its SwingData in its
 * tag, and its golfer view shows the golfer still of the current view side.
 */
public class GolfGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private int mLayout;
	private Cursor mCursor;
	private DatabaseHelper mHelper;
	/**
	 * The club head the cursor was queried for.
	 */
	private String mClubHead;
	/**
	 * Only the swing itself is drawn, in the best colour: the best list and preloaded swings.
	 */
	private boolean mBestOnly;
	private boolean mFront = true;
	private boolean mIsPreloadedSwingMode = false;
	/**
	 * While a playback runs, updateEntry leaves the golfer frame the animation drew.
	 */
	private boolean mIsInAnimation = false;
	/**
	 * Golfer stills shared by all pages, keyed by drawable id (negated when flipped for a left
	 * hander). Shared bitmaps never go into a view's tag, which GolferAnimation recycles.
	 */
	private HashMap<Integer, Bitmap> mGolferBitmaps = new HashMap<Integer, Bitmap>();

	public GolfGalleryAdapter(Context context, int layout, Cursor cursor, boolean bestOnly, DatabaseHelper helper) {
		mContext = context;
		mLayout = layout;
		mCursor = cursor;
		mBestOnly = bestOnly;
		mHelper = helper;
		mClubHead = SystemSettings.getClubHead();
	}

	@Override
	public int getCount() {
		return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getCurrentSwingData(position, null);
	}

	@Override
	public long getItemId(int position) {
		if (getCount() > 0 && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mCursor.getColumnIndex("_id"));
		}
		return -1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View page = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mLayout, null);
		page.setTag(getCurrentSwingData(position, null));
		setGolfer(page);
		return page;
	}

	/**
	 * The swing of the given page, or read from the database when no page is given.
	 */
	public SwingData getCurrentSwingData(int position, View view) {
		if (view != null && view.getTag() instanceof SwingData) {
			return (SwingData) view.getTag();
		}
		long id = getItemId(position);
		return id < 0 ? null : mHelper.getSwingDataById(mClubHead, id, mIsPreloadedSwingMode);
	}

	/**
	 * Draws the whole swing path as GolferAnimation draws its last frame: with the best swing
	 * behind it when that is shown and of the same hand, or alone in the best colour when it is
	 * the best swing or only best swings are listed.
	 */
	public void setEntryLocus(SwingData swingData, LocusImage locus) {
		if (locus == null) {
			return;
		}
		LocusPt[] pts = swingData != null ? swingData.getLocusPts(mContext) : null;
		if (pts == null || pts.length == 0) {
			LocusGenerator.getLocusBitmap(locus.mLocus, null, null, mFront, -1, 0, 0, 0, null, null, 0, 0);
		} else {
			SwingData best = (!mBestOnly && SystemSettings.getShowBestLocus()) ? SystemSettings.getBestSwing() : null;
			if (best != null && best.getIsSouthpaw() != swingData.getIsSouthpaw()) {
				best = null;
			}
			float upSwing = swingData.getUpSwingTime() + swingData.getSteadyTime();
			if (mBestOnly || (best != null && best.getIsPGAProfile() != 1 && best.getId() == swingData.getId())) {
				LocusGenerator.getLocusBitmap(locus.mLocus, null, pts, mFront, -1, upSwing, upSwing, swingData.getIsSouthpaw(),
						swingData.getLocusDirectionMarker(mContext), swingData.getLocusDirectionMarker(mContext),
						swingData.getSensorSampleRate(), swingData.getSensorSampleRate());
			} else {
				LocusPt[] bestPts = best != null ? best.getLocusPts(mContext) : null;
				if (bestPts != null && bestPts.length == 0) {
					bestPts = null;
				}
				LocusGenerator.getLocusBitmap(locus.mLocus, pts, bestPts, mFront, -1, upSwing,
						best != null ? best.getUpSwingTime() + best.getSteadyTime() : 0, swingData.getIsSouthpaw(),
						swingData.getLocusDirectionMarker(mContext), best != null ? best.getLocusDirectionMarker(mContext) : null,
						swingData.getSensorSampleRate(), best != null ? best.getSensorSampleRate() : SwingDataParseByNative.SENSOR_SAMPLE_RATE_DEFAULT);
			}
		}
		locus.setImageBitmap(locus.mLocus);
	}

	public void updateEntry(View page) {
		if (page != null && !mIsInAnimation) {
			setGolfer(page);
		}
	}

	private void setGolfer(View page) {
		ImageView golfer = page.findViewById(R.id.golfer);
		if (golfer == null) {
			return;
		}
		SwingData swingData = page.getTag() instanceof SwingData ? (SwingData) page.getTag() : null;
		golfer.setImageBitmap(swingData == null || SystemSettings.getIsHideGolfer() ? null
				: getGolferBitmap(swingData.getIsSouthpaw() == 1));
		// A frame a playback left in the tag is no longer shown.
		Bitmap frame = (Bitmap) golfer.getTag();
		if (frame != null) {
			golfer.setTag(null);
			frame.recycle();
		}
	}

	private Bitmap getGolferBitmap(boolean flip) {
		int resId = SystemSettings.getIsFemaleGolf() ? (mFront ? R.drawable.f0_female : R.drawable.s0_female)
				: (mFront ? R.drawable.golfer_front_01 : R.drawable.golfer_side_01);
		int key = flip ? -resId : resId;
		Bitmap bmp = mGolferBitmaps.get(key);
		if (bmp == null) {
			bmp = flip ? ImageFlipper.flip(mContext, resId, 1.0f) : ImageFlipper.decodeImageBaseScreenSize(mContext, resId);
			if (bmp != null) {
				mGolferBitmaps.put(key, bmp);
			}
		}
		return bmp;
	}

	/**
	 * true for the front view, false for the side view.
	 */
	public void setViewSide(boolean front) {
		mFront = front;
	}

	public void setPreloadedSwingMode(boolean isPreloaded) {
		mIsPreloadedSwingMode = isPreloaded;
	}

	public void setIsInAnimation(boolean isInAnimation) {
		mIsInAnimation = isInAnimation;
	}

	/**
	 * Recycles the golfer stills; call it before the pages are dropped.
	 */
	public void freeGolferBitmap() {
		for (Bitmap bmp : mGolferBitmaps.values()) {
			bmp.recycle();
		}
		mGolferBitmaps.clear();
	}
}
