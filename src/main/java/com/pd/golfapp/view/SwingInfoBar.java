package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A fling that is faster vertically than horizontally calls onClose. Other gestures are passed on.
 */
public class SwingInfoBar extends LinearLayout{	
	public interface OnCloseListener {
		public void onClose();
	}
	private OnCloseListener mOnCloseListener = null;
	
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		public boolean onDown(MotionEvent e) {
			// Returning true makes the detector report the down event as handled, so
			// dispatchTouchEvent returns without passing it to super.
			return true;
		}
		public void onShowPress(MotionEvent e) {}
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {	
			return false;
		}
		public void onLongPress(MotionEvent e) {}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(Math.abs(velocityY) > Math.abs(velocityX)) {
				if(mOnCloseListener != null) {
					mOnCloseListener.onClose();
				}
			}
			// Returning false lets the event that ends the fling still reach super.
			return false;
		}
	});
	
	public SwingInfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwingInfoBar(Context context) {
		super(context);
	}
	
	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
