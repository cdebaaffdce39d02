/*
 * Shows share targets held as maps of strings. SimpleAdapter builds each row, then the map's app
 * name is written onto the row's button and presses are reported with the row position. The data
 * list given to the constructor is kept so getView can read the app name by position.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.pd.gsapro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareListAdapter extends SimpleAdapter{
	
	private ArrayList<HashMap<String, String>> mShareIntentArrayList;
	
	class Holder {
		Button button;
	}
	private AdapterOnButtonClickListener.OnButtonClickListener mOnButtonClickListener;
	
	public ShareListAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mShareIntentArrayList = data;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		View detailView = super.getView(position, convertView, parent);
		if (detailView != null) {
			holder = (Holder) detailView.getTag();
			if (holder == null) {
				holder = new Holder();
				// The button is the row layout's view with the text id.
				holder.button = detailView.findViewById(R.id.list_entry_text);
			}
			// The name comes from the kept data list at the same position SimpleAdapter drew from.
			String appName = mShareIntentArrayList.get(position).get("key_app_name");
			holder.button.setText(appName);
			// The handler is set again on each call so a reused button reports the position it now
			// shows.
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
	public void setOnButtonClickListener( AdapterOnButtonClickListener.OnButtonClickListener listener ){
		mOnButtonClickListener = listener;
	}

}
