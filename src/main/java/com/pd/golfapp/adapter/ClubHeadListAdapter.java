/*
 * Rows come from history_list_entry, and count, item and row text are read from the shared static
 * list on every call, with no copy kept, so the adapter follows that list as it stands.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.gsapro.R;

/**
 * One row per entry of ClubHeadEntity.sClubHeadKeyList, in that order, labelled by the string id
 * its title holds. A row's button reports its position.
 */
public class ClubHeadListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * May stay null; it is read at click time, so a listener set after rows were drawn still gets
	 * their clicks.
	 */
	private AdapterOnButtonClickListener.OnButtonClickListener mOnButtonClickListener;

	public ClubHeadListAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return ClubHeadEntity.sClubHeadKeyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Gives only the entry's key, so getItem(0) is the first entry's FIELD_KEY value.
		return ClubHeadEntity.sClubHeadKeyList.get(position).get(ClubHeadEntity.FIELD_KEY);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A reused row gets its text and click listener set again below, so it never keeps an
		// earlier position's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.history_list_entry, parent, false);
		}
		// The title is a string resource id kept as decimal text.
		String title = ClubHeadEntity.sClubHeadKeyList.get(position).get(ClubHeadEntity.FIELD_TITLE);
		((TextView) convertView.findViewById(R.id.list_entry_text)).setText(Integer.parseInt(title));
		((Button) convertView.findViewById(R.id.list_entry_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnButtonClickListener != null) {
					// Reports the position this row was last bound to.
					mOnButtonClickListener.onButtonClick(position);
				}
			}
		});
		return convertView;
	}

	public void setOnButtonClickListener(AdapterOnButtonClickListener.OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}
}
