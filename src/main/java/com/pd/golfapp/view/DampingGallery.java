/*
 * A Gallery whose flings are slowed by a damping factor, with switches to freeze scrolling or
 * flinging and a listener that mirrors touch, scroll and fling events. The factor comes from the
 * attribute at index 0 of the DampingGallery styleable when built from XML, otherwise 2.0, and can
 * be changed with setDampingFactor. With fling-for-one-page on, a fling becomes a single left or
 * right key step instead of a free fling.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.pd.gsapro.R;

public class DampingGallery extends Gallery {

	private static final float DEFAULT_DAMPING = 2.0F;
	private float mDamping = DEFAULT_DAMPING;
	private onGalleryMotionListener mOnGalleryMotionListener;

	private boolean mIsScrollDisabled = false;
	private boolean mIsFlingDisabled = false;
	private boolean mFlingForOnePage = false;

	public interface onGalleryMotionListener {
		public void onTouchDown();

		public void onTouchUp();

		public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY);

		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	public DampingGallery(Context context) {
		super(context);
	}

	public DampingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		readCustomAttrs(context, attrs);
	}

	public DampingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readCustomAttrs(context, attrs);
	}

	private void readCustomAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DampingGallery);

		mDamping = a.getFloat(0,
				DEFAULT_DAMPING);
		a.recycle();
	}

	public void setDampingFactor(float damping) {
		mDamping = damping;
	}

	public void setOnGalleryScrollListener(onGalleryMotionListener listener) {
		mOnGalleryMotionListener = listener;
	}

	public void setIsDisableScroll(boolean isDisable) {
		mIsScrollDisabled = isDisable;
	}

	public boolean getIsDisableScroll() {
		return mIsScrollDisabled;
	}
	
	/**
	 * Gallery animates its pages by posting a step at a time; each step waits for the next
	 * display frame.
	 */
	@Override
	public boolean post(Runnable action) {
		// Always reports success, since postOnAnimation returns nothing.
		postOnAnimation(action);
		return true;
	}

	public void setIsDisableFling(boolean isDisable) {
		mIsFlingDisabled = isDisable;
	}
	
	public void setOnFlingForOnePage(boolean isOnePage) {
		mFlingForOnePage = isOnePage;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Disabling scroll also disables flinging; either flag makes the fling consumed without
		// moving.
		if (!mIsScrollDisabled && !mIsFlingDisabled) {
			if(mFlingForOnePage){
				// A positive velocityX maps to DPAD_LEFT, the previous item, and the listener is
				// not told about this fling.
				onKeyDown((velocityX > 0) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
				return true;
			}
			if(mOnGalleryMotionListener != null){
				mOnGalleryMotionListener.onFling(e1, e2, velocityX, velocityY);
			}
			// For example, with damping 2.0 a fling of 3000 px/s is handed on as 1500 px/s, so it
			// travels less far.
			return super.onFling(e1, e2, velocityX / mDamping, velocityY
					/ mDamping);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Returning true consumes the scroll so the gallery stays put, and the listener is not
		// notified.
		if(mIsScrollDisabled){
			return true;
		}
		if (mOnGalleryMotionListener != null) {
			mOnGalleryMotionListener.onScroll(e1, e2, distanceX, distanceY);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Listener calls are only notifications; the event still goes to Gallery's own handling
		// below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mOnGalleryMotionListener != null) {
				mOnGalleryMotionListener.onTouchDown();
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mOnGalleryMotionListener != null) {
				mOnGalleryMotionListener.onTouchUp();
			}
		}
		return super.onTouchEvent(event);
	}
}
