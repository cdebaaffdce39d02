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
			// dispatchTouchEvent reports it taken and the bar gets the rest of the gesture.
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
			// super gets every event, whatever this returns.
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
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
