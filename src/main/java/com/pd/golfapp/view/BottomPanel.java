/*
 * Inflates the bottom_panel layout into itself and shows or hides its share, best, history and
 * settings buttons together. Every constructor path runs init, since the one-argument constructor
 * delegates to the two-argument one. INVISIBLE keeps the hidden buttons' space in the layout, so
 * the panel's arrangement doesn't shift when they are hidden.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pd.gsapro.R;

public class BottomPanel extends LinearLayout {

	public BottomPanel(Context context) {
		this(context, null);
	}

	public BottomPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BottomPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_panel, this, true);
	}
	
	public void ShowHelpOnly(boolean helpOnly){
		findViewById(R.id.bottom_panel_btn_share).setVisibility(helpOnly?View.INVISIBLE:View.VISIBLE);
		findViewById(R.id.bottom_panel_btn_best).setVisibility(helpOnly?View.INVISIBLE:View.VISIBLE);
		findViewById(R.id.bottom_panel_btn_history).setVisibility(helpOnly?View.INVISIBLE:View.VISIBLE);
		findViewById(R.id.bottom_panel_btn_settings).setVisibility(helpOnly?View.INVISIBLE:View.VISIBLE);
	}
	
	/**
	 * Reports true only when all four buttons are invisible; a mix of states, or GONE set
	 * elsewhere, counts as false.
	 */
	public boolean isShowHelpOnly(){
		return findViewById(R.id.bottom_panel_btn_share).getVisibility() == View.INVISIBLE &&
				findViewById(R.id.bottom_panel_btn_best).getVisibility() == View.INVISIBLE &&
				findViewById(R.id.bottom_panel_btn_history).getVisibility() == View.INVISIBLE &&
				findViewById(R.id.bottom_panel_btn_settings).getVisibility() == View.INVISIBLE;
	}
}
