/*
 * Provides a settings row that cycles through a fixed array of int values with left and right
 * buttons, showing the current one as text or as a background colour. init must be called once the
 * layout's children exist, since it looks up the value view and both buttons there. Each click
 * moves the index with wraparound, redraws the value and reports the new index and value to the
 * listener.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.gsapro.R;

public class SettingsItem extends RelativeLayout implements OnClickListener{
	public interface OnValueUpdateListener {
		public void onValueUpdate(View view, int index, int value);
	}

	/**
	 * When this is a TextView the value is shown as text; any other view gets the value as its
	 * background colour.
	 */
	protected View mView;
	protected int[] mValueArray;
	protected String[] mDisplayArray;
	protected int mIndex;
	private OnValueUpdateListener mListener;
	
	public SettingsItem(Context context) {
		super(context);
	}

	public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(int[] valueArray, int defaultValue, int iconResId, String[] displayArray, OnValueUpdateListener listener) {
		mView = findViewById(R.id.settings_item_main);
		mValueArray = valueArray;
		mDisplayArray = displayArray;
		// setValue runs before mListener is assigned, so the default value is never reported.
		setValue(defaultValue);
		mListener =listener;

		// -1 leaves the icon as the layout defines it.
		if(iconResId != -1) {
			ImageView icon = findViewById(R.id.settings_item_icon);
			if(icon != null) {
				icon.setImageResource(iconResId);
				icon.setVisibility(VISIBLE);
			}
		}
		
		View left = findViewById(R.id.settings_item_btn_left);
		left.setOnClickListener(this);
		
		View right = findViewById(R.id.settings_item_btn_right);
		right.setOnClickListener(this);
	}
	
	public void setValue(int value) {
		// A value not in the array selects index 0; with duplicates the first match wins.
		mIndex = 0;
		for(int i=0; i<mValueArray.length; i++) {
			if(mValueArray[i] == value) {
				mIndex = i;
				break;
			}
		}
		updateViewValue();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.settings_item_btn_left:
			// Left wraps from the first entry to the last: with three values, index 0 becomes 2,
			// and right turns 2 back into 0.
			mIndex = (mIndex > 0 ? mIndex : mValueArray.length) - 1;
			break;
		case R.id.settings_item_btn_right:
			mIndex++;
			mIndex = (mIndex < mValueArray.length ? mIndex : 0);
			break;
		}
		
		updateViewValue();
		
		if(mListener != null) {
			mListener.onValueUpdate(this, mIndex, mValueArray[mIndex]);
		}
	}

	protected void updateViewValue() {
		if(mView instanceof TextView) {
			// With no display array the int goes to setText(int), which TextView reads as a string
			// resource id.
			if(mDisplayArray != null) {
				((TextView)mView).setText(mDisplayArray[mIndex]);
			} else {
				((TextView)mView).setText(mValueArray[mIndex]);
			}
		} else {
			mView.setBackgroundColor(mValueArray[mIndex]);
		}
	}
}
