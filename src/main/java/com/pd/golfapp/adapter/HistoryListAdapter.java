/*
 * Binds a cursor of swing history to list rows at a level chosen when the adapter is built. For
 * each list position it picks a cursor row, then fills the row's text, summary and icon views, and
 * in edit mode it tracks which rows the user has checked. Level 1 puts two header rows before the
 * cursor rows, level 6 shows three fixed rows, and levels 2, 3 and 4 show one row per cursor row.
 * Checked rows are stored as date strings for level 2 and as item ids otherwise; the check icon's
 * click handler, setSelectAll and getView all change these lists, and getDeleteList or
 * getDeleteDayList hand them to the caller.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pd.golfapp.tool.DateFormatConverter;
import com.pd.gsapro.R;

import java.util.LinkedList;

public class HistoryListAdapter extends SimpleCursorAdapter{
	
	/**
	 * View lookups cached in each row view's tag, so a recycled row skips findViewById.
	 */
	class Holder {
		ImageView icon;
		TextView text;
		TextView summary;
		Button button;
		ImageView editicon;
	}
	private Context mContext;
	/**
	 * Picks the row layout rules and cursor columns; the code handles the values 1, 2, 3, 4 and 6.
	 */
	private int mLevel ;
	private AdapterOnButtonClickListener.OnButtonClickListener mOnButtonClickListener;
	private AdapterOnButtonClickListener.OnButtonLongClickListener mOnButtonLongClickListener;
	private onListItemSelectedListener mOnListItemSelectedListener;
	/**
	 * In level 3 this is compared with the cursor count to choose which count the row numbers
	 * count down from.
	 */
	private int mDisplayRow = 0;
	private boolean isEditMode = false;
	/**
	 * Rows checked in edit mode: ids from getItemId for levels other than 2, and cursor column 1
	 * date strings for level 2.
	 */
	private LinkedList<Long> clickedItemList;
	private LinkedList<String> clickedItemDayList;

	public HistoryListAdapter(Context context, int layout, Cursor c, int level){
		// The empty from/to arrays make the parent bind no columns, so getView fills every view
		// itself.
		super(context, layout, c, new String[]{}, new int[]{});
		mContext = context;
		mLevel = level;
		clickedItemList = new LinkedList<Long>();
		clickedItemDayList = new LinkedList<String>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Maps the list position to a cursor row. Level 1 shifts it by the two header rows, so
		// positions 0 and 1 both read row 0 and position 2 reads row 0. Any result past the
		// cursor's end falls back to row 0; for example, level 1 with 5 cursor rows maps position
		// 6 to row 4.
		int parsePosition = position;
		int parseFormat = -1;
		if(mLevel == 1 ){
			if (parsePosition >= 2){
				parsePosition -= 2;
			} else {
				parsePosition = 0;
			}
			if (parsePosition >= getCursor().getCount()) {
				parsePosition = 0;
			}
		} else {
			if (parsePosition >= getCursor().getCount()){
				parsePosition = 0;
			}
		}
		if(convertView == null){
			// Only a new row is inflated through the parent; a recycled row keeps its views and
			// only gets new content below.
			convertView = super.getView(parsePosition, convertView, parent);
			holder = new Holder();
			holder.icon = convertView.findViewById(R.id.list_best_icon);
			holder.text = convertView.findViewById(R.id.list_entry_text);
			holder.summary = convertView.findViewById(R.id.list_entry_summary);
			holder.button = convertView.findViewById(R.id.list_entry_button);
			holder.editicon = convertView.findViewById(R.id.list_edit_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		Cursor cursor = getCursor();
		// Every cursor read below depends on this move, and the header scans further down move the
		// cursor on from here.
		cursor.moveToPosition(parsePosition);
		// The summary starts hidden and is shown again only for rows whose text is filled from a
		// date format.
		if (holder.summary != null) holder.summary.setVisibility(View.INVISIBLE); 
		switch(mLevel){
		case 1:
			parseFormat = R.string.parse_entry_format_month;
			holder.text.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER);
			holder.summary.setText("");
			// The header rows start without an icon and get it from the scan further down, not from
			// their own cursor row.
			if(position >= 2){
				showIcon(cursor.getInt(3), holder.icon);
			} else {
				showIcon(0, holder.icon);
			}
			break;
		case 2:
			parseFormat = R.string.parse_entry_format_day;
			holder.text.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			holder.summary.setText(DateFormatConverter.parse(
					mContext, cursor.getString(1), R.string.parse_entry_format_day_summary));
			showIcon(cursor.getInt(3), holder.icon);
			break;
		case 3:
			parseFormat = R.string.parse_entry_format_swing;
			holder.text.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
			// Numbers swings downward from the total, so with 10 rows position 0 shows (10) and
			// position 9 shows (1); for level 3, getCount equals the cursor count, so both
			// branches give the same number.
			if (cursor.getCount() < mDisplayRow) {
				holder.summary.setText("(" + (cursor.getCount() - position) + ")");
			} else {
				holder.summary.setText("(" + (getCount() - position) + ")");
			}
			// Levels 3 and 4 read the icon flag from column 2, while levels 1 and 2 read it from
			// column 3.
			showIcon(cursor.getInt(2), holder.icon);
			break;
		case 4:
			parseFormat = R.string.parse_entry_format_best_swing;
			showIcon(cursor.getInt(2), holder.icon);
			break;
		}
		if((mLevel == 1 && position < 2)){
			// the first two rows of level 1 are header rows
			if( position == 0 ){
				holder.text.setText( mContext.getResources().getString(R.string.history_best_swings) );
				// Walks forward from row 0 to the first row whose column 3 is positive and shows
				// the icon there. If no row matches, the icon stays hidden from the earlier call.
				do{
					if(cursor.getInt(3) > 0){
						showIcon(cursor.getInt(3), holder.icon);
						break;
					}
				}while(cursor.moveToNext());

			} else {
				holder.text.setText( mContext.getResources().getString(R.string.history_last_swing_day) );
				// Same scan as the first header row, but it tests column 4.
				do{
					if(cursor.getInt(4) > 0){
						showIcon(cursor.getInt(4), holder.icon);
						break;
					}
				}while(cursor.moveToNext());
			}
		} else if((mLevel == 1 && position >= getCursor().getCount()+2) 
				|| (mLevel == 6 && position >= 3 ) 
				|| (mLevel == 2 && position >= getCursor().getCount())
				|| (mLevel == 3 && position >= getCursor().getCount())
				|| (mLevel == 4 && position >= getCursor().getCount())	){
			// Positions past the data rows are shown blank and without a check icon.
			if(holder.summary != null)
				holder.summary.setText("");
			holder.text.setText("");
			if(holder.editicon != null){
				holder.editicon.setVisibility(View.GONE);
			}
		}else if(mLevel == 6 && position < 3){
			// Level 6 rows are fixed labels taken from resources, not from the cursor.
			if(position == 0)
				holder.text.setText(mContext.getResources().getString(R.string.pgrprofile_pga_info));
			else if(position == 1)
				holder.text.setText(mContext.getResources().getString(R.string.pgrprofile_view_swing));
			else 
				holder.text.setText(mContext.getResources().getString(R.string.pgrprofile_use_as_ref));
		}else if( parseFormat != -1){
			// Data rows show cursor column 1 in the level's date format, and the summary set in
			// the switch becomes visible.
			holder.text.setText(DateFormatConverter.parse(
					mContext, cursor.getString(1), parseFormat));
			if(holder.summary != null)
				holder.summary.setVisibility(View.VISIBLE);	

			// set the default unselect icon
			if (holder.editicon != null){
				// Reset to unchecked first, because a recycled view may still show another row's
				// check.
				holder.editicon.setImageResource(R.drawable.history_check_box_normal);
			}
			// set the checked icon
			if(isEditMode){
				if(holder.editicon != null){
					holder.editicon.setVisibility(View.VISIBLE);
					// Level 2 looks up the row's date; other levels look up getItemId, which is
					// the position itself except for levels 3 and 4.
					if (mLevel == 2 ? 
							clickedItemDayList.contains(getItemDateString(position)) : clickedItemList.contains(getItemId(position))) {
						holder.editicon.setImageResource(R.drawable.history_check_box_checked);
					}
				}
			}else{
				if(holder.editicon != null){
					holder.editicon.setVisibility(View.GONE);
					holder.editicon.setImageResource(R.drawable.history_check_box_normal);
					// With edit mode off, drawing any data row that has a check icon empties both
					// checked lists.
					clickedItemList.clear();
					clickedItemDayList.clear();
				}
			}
		}		 
		// Listeners are set again on each call, so a recycled button reports the position it now
		// shows.
		holder.button.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mOnButtonClickListener != null){
					mOnButtonClickListener.onButtonClick( position );
				}
			}
		});
		holder.button.setOnLongClickListener( new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(mOnButtonLongClickListener != null){ 
					mOnButtonLongClickListener.onButtonLongClick(position, getItemId(position));
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		if(holder.editicon != null){
			holder.editicon.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Boolean checkExistList;
					if( mLevel == 2) 
						checkExistList = clickedItemDayList.contains(getItemDateString(position));
					else 
						checkExistList = clickedItemList.contains(getItemId(position));
					
					// Toggles the row: if it is absent it is added and the check shown, otherwise
					// it is removed and the check cleared.
					if ( checkExistList == false) {
						holder.editicon.setImageResource(R.drawable.history_check_box_checked);
						if (mLevel == 2)
							clickedItemDayList.add(getItemDateString(position));
						else
							clickedItemList.add(getItemId(position));
					} else {
						holder.editicon.setImageResource(R.drawable.history_check_box_normal);
						// For the id list the long is boxed to Long, so remove(Object) drops the
						// matching id instead of an index.
						if (mLevel == 2)
							clickedItemDayList.remove(getItemDateString(position));
						else
							clickedItemList.remove(getItemId(position));
					}
					int listItemCount = (mLevel == 2) ? 
							clickedItemDayList.size() : clickedItemList.size();
					if (mOnListItemSelectedListener != null) {
						// Sends true only when this check makes the count reach the cursor count,
						// and false only when an uncheck drops it from full to one less. With 4
						// rows, checking the fourth sends true, and unchecking one then sends
						// false.
						if (checkExistList == false && listItemCount == (getCursor().getCount() ))
							mOnListItemSelectedListener.isAllItemsSelected(true);
						else if (checkExistList == true && listItemCount == (getCursor().getCount()-1 ))
							mOnListItemSelectedListener.isAllItemsSelected(false);
					}
				}
			});
		}
		return convertView;
	}
	@Override
	public int getCount() {
		// level 1 gets two header rows, level 6 always shows three rows
		int maxCount = getCursor().getCount();
		// Level 1 adds its two header rows only when the cursor has rows, so an empty history
		// shows nothing.
		if( mLevel == 1 && maxCount != 0){
			maxCount += 2; 
		}else if( mLevel == 6){
			maxCount = 3; 
		}
		return maxCount;
	}
	
	@Override
	public long getItemId(int position) {
		// Levels 3 and 4 use cursor column 0, read as an int, as the id. Other levels, a closed
		// cursor or a position past the end fall back to the position.
		if (mLevel == 3 || mLevel == 4) {
			Cursor cs = getCursor();
			if(cs != null && !cs.isClosed()) {
				if(position < cs.getCount()){
					cs.moveToPosition(position);
					return cs.getInt(0);
				}
			}
		}
		return position;
	}

	private void showIcon( int isShow, ImageView view ){
		// Any positive flag shows the icon; INVISIBLE keeps the icon's space, so the row text does
		// not shift.
		if( isShow > 0 ){
			view.setVisibility(ImageView.VISIBLE);
		}else{
			view.setVisibility(ImageView.INVISIBLE);
		}		
	}
	
	public String getItemDateString (int position) {
		// Only level 2 has dates to return; any other level, or an out-of-range position, gives an
		// empty string.
		if (mLevel == 2) {
			Cursor cs = getCursor();
			if(cs != null && !cs.isClosed()) {
				if(position < cs.getCount()){
					cs.moveToPosition(position);
					return cs.getString(1);
				}
			}
		}
		return "";
		
	}
	
	public void setOnButtonClickListener( AdapterOnButtonClickListener.OnButtonClickListener listener ){
		mOnButtonClickListener = listener;
	}
	
	public void setOnButtonLongClickListener( AdapterOnButtonClickListener.OnButtonLongClickListener listener ){
		mOnButtonLongClickListener = listener;
	}

	public void setDisplayRow(int displayRow) {
		mDisplayRow = displayRow;
		notifyDataSetChanged();
	}
    
    public void setEditButton(boolean enable) {
    	// Redraws so every visible row shows or hides its check icon, and turning edit mode off
    	// empties the lists as rows redraw.
    	isEditMode = enable;
    	notifyDataSetChanged();
    }
    
    public void setSelectAll( boolean isSelect ) {
    	clickedItemList.clear();
    	clickedItemDayList.clear();
    	// Passing true fills the list with every cursor row's id (levels 3 and 4) or date (level
    	// 2); other levels add nothing, and false leaves both lists empty.
    	if ( isSelect ) {
    		Cursor cs = getCursor();
    		int listCount = cs.getCount();
	    	for (int i = 0; i < listCount; i++) {
	    		if(cs != null && !cs.isClosed()) {
	    			cs.moveToPosition(i);
	    			if (mLevel == 3 || mLevel == 4) {
	    				long curId = cs.getInt(0);
	    				clickedItemList.add(curId);
	    			} else if (mLevel == 2) {
	    				String curDate = cs.getString(1);
	    				clickedItemDayList.add(curDate);
	    			}
                }
	    	} 
    	}
    	notifyDataSetChanged();
    }
    
    public int[] getDeleteList() {
    	int size = clickedItemList.size();
    	int[] listIdArray = new int[size];
    	for (int i = 0; i< size; i++) {
    		// The ids came from getInt or from positions, so narrowing them back to int loses
    		// nothing.
    		listIdArray[i] = clickedItemList.get(i).intValue();
    	}
    	return listIdArray;
    }
    
    public String[] getDeleteDayList() {
    	int size = clickedItemDayList.size();
    	String[] listDayArray = new String[size];
    	for (int i = 0; i< size; i++) {
    		listDayArray[i] = clickedItemDayList.get(i);
    	}
    	return listDayArray;
    }
    
    public void clearDeleteList() {
    	// No redraw is requested, so visible checks stay until the rows are drawn again.
    	clickedItemList.clear();
    	clickedItemDayList.clear();
    }
    
    public void setOnListItemSelectedListener( onListItemSelectedListener listener ){
		mOnListItemSelectedListener = listener;
	}
    
    public interface onListItemSelectedListener {
		void isAllItemsSelected(boolean isSelect); 
	}
}
