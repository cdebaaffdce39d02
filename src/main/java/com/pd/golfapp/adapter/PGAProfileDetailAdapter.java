/*
 * Extends ArrayAdapter so the parent builds each row from its items, then adds a click handler to
 * the row's button. The handler reports the row position to a listener set by the caller.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pd.gsapro.R;

public class PGAProfileDetailAdapter extends ArrayAdapter{
	
	class Holder {
		TextView text;
		Button button;
	}
	
	private OnButtonClickListener mOnButtonClickListener;
	private int mDisplayRow = 0;
	
	public PGAProfileDetailAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// The parent inflates or reuses the row and sets the text of the text view id given to the
		// constructor.
		View detailView = super.getView(position, convertView, parent);
		if (detailView != null) {
			holder = (Holder) detailView.getTag();
			// A new Holder is built whenever the row has no tag, finding the text and button views
			// by id.
			if (holder == null) {
				holder = new Holder();
				holder.text = detailView.findViewById(R.id.list_entry_text);
				holder.button = detailView.findViewById(R.id.list_entry_button);
			}
			// The handler is set on each call so a reused button reports its current position;
			// with no listener, presses are ignored.
			holder.button.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onButtonClick(position);
					}
				}
			});
		}
		return detailView;
	}
	
	public void setOnButtonClickListener( OnButtonClickListener listener ) {
		mOnButtonClickListener = listener;
	}
	
	public interface OnButtonClickListener{
		void onButtonClick( int position );
	}
	
	public void setDisplayRow(int displayRow) {
		mDisplayRow = displayRow;
		notifyDataSetChanged();
	}
}
