/*
 * Sets up a DampingGallery as a pager and puts its own selection listener in place. A touch down
 * marks the pages as moving. A release or cancel starts mSettleCheck, which polls every frame
 * until the selected page stays still and centred, or until the check limit is reached. onSettled
 * then reports a pending switch and the end of the scroll. While the pages move, a selection only
 * sets mIsSwitchPending, so several selections during one movement end in a single onSwitched for
 * the page they come to rest on.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.pd.golfapp.adapter.ImageGalleryAdapter;

/**
 * Horizontal pager showing one page a screen: a DampingGallery whose pages fill it and whose
 * flings move one page. Selection changes reach the ViewSwitchListener only once the pages
 * have come to rest.
 */
public class ViewFlow extends DampingGallery {

	/** Polls for the end of a movement every frame, for at most about two seconds. */
	private static final int SETTLE_CHECK_DELAY = 16;
	/**
	 * The counter mSettleChecks is reset on every release.
	 */
	private static final int SETTLE_CHECK_MAX = 120;

	public interface ViewSwitchListener {
		public void onSwitched(View view, int position);
	}

	/**
	 * The same listener object is also given to the gallery through setOnGalleryScrollListener.
	 */
	public interface onViewFlowMotionListener extends onGalleryMotionListener {
		public void onTouchMove();

		public void onScrollComplete();
	}

	public interface MakeViewListener {
		public void onMakeView(View view);
	}

	private ViewSwitchListener mViewSwitchListener;
	private onViewFlowMotionListener mOnViewFlowMotionListener;
	private MakeViewListener mMakeViewListener;

	private boolean mIsTouching = false;
	/**
	 * This stays false until the first touch, so a selection made before then is reported at once.
	 */
	private boolean mIsMoving = false;
	private boolean mIsSwitchPending = false;
	/**
	 * Set to Integer.MIN_VALUE on release, so the first check can never match it and a second
	 * check always follows.
	 */
	private int mLastLeft;
	private int mSettleChecks;

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSpacing(0);
		setUnselectedAlpha(1.0f);
		setCallbackDuringFling(false);
		setOnFlingForOnePage(true);
		// onViewSwitched depends on this listener, so it is set on super.
		super.setOnItemSelectedListener(mOnItemSelectedListener);
	}

	/**
	 * Pages without layout params of their own fill the flow.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setAdapter(SpinnerAdapter adapter, int initialPosition) {
		setAdapter(adapter);
		// When its selection arrives while mIsMoving is false, onSettled reports it at once
		// without waiting.
		setSelection(initialPosition);
	}

	/**
	 * One page per layout id, each passed to the MakeViewListener when it is made.
	 */
	public void setList(int[] layoutIds) {
		// The listener runs after super builds or rebinds a page, including a recycled
		// convertView, so it sees every page that is bound.
		setAdapter(new ImageGalleryAdapter(getContext(), layoutIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View page = super.getView(position, convertView, parent);
				if (mMakeViewListener != null) {
					mMakeViewListener.onMakeView(page);
				}
				return page;
			}
		}, 0);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public void setOnViewFlowScrollListener(onViewFlowMotionListener listener) {
		mOnViewFlowMotionListener = listener;
		setOnGalleryScrollListener(listener);
	}

	public void setOnMakeViewListener(MakeViewListener listener) {
		mMakeViewListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mIsTouching = true;
			mIsMoving = true;
			// Cancels a poll left over from the previous release, so a new drag is not reported as
			// settled while it runs.
			removeCallbacks(mSettleCheck);
		} else if (action == MotionEvent.ACTION_MOVE && mOnViewFlowMotionListener != null) {
			mOnViewFlowMotionListener.onTouchMove();
		}
		// The flags are set before super handles the down, so selections it causes are deferred.
		boolean handled = super.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIsTouching = false;
			mSettleChecks = 0;
			mLastLeft = Integer.MIN_VALUE;
			removeCallbacks(mSettleCheck);
			// The removal before posting keeps a single poll chain running.
			postDelayed(mSettleCheck, SETTLE_CHECK_DELAY);
		}
		return handled;
	}

	/**
	 * The pages have come to rest when the selected one is centred and has not moved since the
	 * previous check.
	 */
	private final Runnable mSettleCheck = new Runnable() {
		@Override
		public void run() {
			View selected = getSelectedView();
			// With no selected view, or once the limit is reached, polling stops and the pages
			// count as settled anyway.
			if (selected != null && ++mSettleChecks < SETTLE_CHECK_MAX) {
				int left = selected.getLeft();
				// Example: width 1080 with no padding gives a center of 540, so a 1080-wide page
				// at left 0 is centred, since 0 + 540 = 540.
				int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
				// Settling needs two checks in a row with the same left edge, as well as the page
				// being centred.
				if (left != mLastLeft || left + selected.getWidth() / 2 != center) {
					mLastLeft = left;
					postDelayed(this, SETTLE_CHECK_DELAY);
					return;
				}
			}
			mIsMoving = false;
			onSettled();
		}
	};

	private void onSettled() {
		if (mIsSwitchPending) {
			mIsSwitchPending = false;
			// A position of -1 drops the pending switch without a call.
			if (mViewSwitchListener != null && getSelectedItemPosition() >= 0) {
				mViewSwitchListener.onSwitched(getSelectedView(), getSelectedItemPosition());
			}
		}
		if (mOnViewFlowMotionListener != null) {
			// This fires on every settle, whether or not the page changed.
			mOnViewFlowMotionListener.onScrollComplete();
		}
	}

	private final AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mIsSwitchPending = true;
			if (!mIsMoving) {
				onSettled();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
