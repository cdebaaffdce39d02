/*
 * Shows a cursor of profiles, either PGA profiles or the user's best swings depending on the type,
 * as one row per cursor row. The selected item is drawn in orange. The selection is kept as an id
 * plus the type it belongs to, and a list marks a row only while its own type is the selected one.
 * The accessors move the cursor to a position and read a fixed column: 0 id, 1 name or date, 2
 * description, 3 name id, 4 picture blob. A button press records that row's id as the selection
 * and passes the position and type to the listener.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pd.golfapp.tool.DateFormatConverter;
import com.pd.gsapro.R;

public class PGAProfileListAdapter extends SimpleCursorAdapter{
	/**
	 * Values for the type and the selected type passed to the constructor and to setSelectedType.
	 */
	public static final int TYPE_PGA_PROFILE = 0;
	public static final int TYPE_BEST_SWING = 1;
	class Holder {
		TextView text;
		Button button;
	}
	private String mBestName;
	private Context mContext;
	private OnButtonClickListener mOnButtonClickListener;
	private int mCurrSelectedItemId = -1;
	private int mSelectedType = 0;
	private int mType = 0;
	private int mDisplayRow = 0;
	
	
	public PGAProfileListAdapter(Context context, int layout, Cursor c, String refName, int selectedItemId, int selectedType, int type){
		super(context, layout, c, new String[]{}, new int[]{});
		mContext = context;
		mBestName = refName;
		mType = type;
		// Ids of the PGA table and the user's table overlap, so only the chosen type's list marks it.
		mCurrSelectedItemId  = selectedType == type ? selectedItemId : -1;
		mSelectedType = selectedType;
	}
	
	public void setSelectedType (int type){
		mSelectedType = type;
		if (mType != mSelectedType ) {
			// current type is not select
			mCurrSelectedItemId  = -1;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One row per cursor row, with no header rows; none without a cursor.
		return  getCursor() != null ? getCursor().getCount() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		// With no open cursor the result is -1; callers must pass a position that lies within the
		// cursor.
		long ret = -1;
		Cursor cs = getCursor();
		if(cs != null && !cs.isClosed()) {
			cs.moveToPosition(position);
			ret = cs.getInt(0);
		}
		return ret;
	}
	
	public String getName(int position) {
		String ret = "";
		Cursor cs = getCursor();
		if(cs != null && !cs.isClosed()) {
			cs.moveToPosition(position);
			ret = cs.getString(1);
		}
		return ret;
	}
	
	public String getDesc(int position) {
		String ret = "";
		Cursor cs = getCursor();
		if(cs != null && !cs.isClosed()) {
			cs.moveToPosition(position);
			ret = cs.getString(2);
		}
		return ret;
	}
	
	public int getNameId(int position) {
		int ret = -1;
		Cursor cs = getCursor();
		if(cs != null && !cs.isClosed()) {
			cs.moveToPosition(position);
			ret = cs.getInt(3);
		}
		return ret;
	}
	
	public byte[] getPicture(int position) {
		byte[] valBlob = null;
		Cursor cs = getCursor();
		if(cs != null && !cs.isClosed()) {
			cs.moveToPosition(position);
			valBlob = cs.getBlob(4);
		}
		return valBlob;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		View detailView = super.getView(position, convertView, parent);
		if (detailView != null) {
			holder = (Holder) detailView.getTag();
			if (holder == null) {
				holder = new Holder();
				holder.text = detailView.findViewById(R.id.list_entry_text);
				holder.button = detailView.findViewById(R.id.list_entry_button);
			}
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			if (mType == TYPE_BEST_SWING) {
				// Best-swing rows show column 1 as a formatted date, and the text is left as it
				// was when the format gives null; PGA rows show column 1 unchanged.
				String curTime = DateFormatConverter.parse(
						mContext, cursor.getString(1), R.string.parse_entry_format_best_swing);
				if (curTime != null )
					holder.text.setText(curTime);
			} else {
				String pgaName = cursor.getString(1);
				holder.text.setText(pgaName);
			}
			
			// Column 0 is compared with the selected id, which is -1 while this list's type is not
			// the selected one.
			if (cursor.getInt(0) == mCurrSelectedItemId) {
				holder.text.setTextColor( mContext.getResources().getColor(R.color.text_color_orange) );
			} else {
				holder.text.setTextColor( mContext.getResources().getColor(R.color.text_color_white) );
			}
			holder.button.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Stores the button text as the best name and the row's cursor id as the new
					// selection, then tells the listener which position and list type were
					// pressed.
					mBestName = ((Button)v).getText().toString();
					notifyDataSetChanged();
					mCurrSelectedItemId  = (int) getItemId(position);
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onButtonClick(position, mType);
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
		void onButtonClick( int position, int type );
	}
	
	public void setDisplayRow(int displayRow) {
		mDisplayRow = displayRow;
		notifyDataSetChanged();
	}
}
