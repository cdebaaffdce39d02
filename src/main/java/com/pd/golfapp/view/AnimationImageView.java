/*
 * Cycles the image through a list of drawable resource ids, showing each for mDuration
 * milliseconds (500 by default). Drawing and the handler drive each other: each draw queues one
 * delayed message if none is pending, and the handler advances the frame and invalidates, which
 * draws again.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {

	private int[] mImageList;
	
	private int mFrameIndex = 0;
	private int mDuration = 500;
	private static final int UPDATE_IMAGE = 0;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == UPDATE_IMAGE){
				if(mImageList != null){
					mFrameIndex++;
					// Wraps to the first frame; for example, with three frames, index 2 steps to 3
					// and becomes 0.
					if(mFrameIndex >= mImageList.length)
						mFrameIndex = 0;
					setImageResource(mImageList[mFrameIndex]);
					invalidate();
				}
			}
		}
	};
	
	public AnimationImageView(Context context) {
		super(context);
	}

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageList(int[] list){
		mImageList = list;
		if(mImageList != null){
			mFrameIndex = 0;
			setImageResource(mImageList[mFrameIndex]);
		}
		// Drops any pending step so the new list starts its timing afresh at frame 0.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void setDuration(int duration){
		mDuration = duration;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only one step is queued at a time, so repeated redraws don't speed the animation up.
		if(!mHandler.hasMessages(UPDATE_IMAGE))
			mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_IMAGE), mDuration);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacksAndMessages(null);
	}
	
}
