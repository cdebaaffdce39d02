package com.pd.golfapp.adapter;

/**
 * Callbacks from a button inside an adapter's row.
 */
public class AdapterOnButtonClickListener {
	public interface OnButtonClickListener {
		public void onButtonClick(int position);
	}

	public interface OnButtonLongClickListener {
		public void onButtonLongClick(int position, long id);
	}
}
