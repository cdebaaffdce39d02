/*
 * Serves an array of layout resource ids as gallery items, inflating a new view from the id at
 * each position without reusing convertView.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ImageGalleryAdapter extends BaseAdapter{
	Bitmap mBackground;
	Context mContext;
	int[] mList;
	public ImageGalleryAdapter( Context context, int[] list ){
		mContext = context;
		mList = list;
	}
	
	@Override
	public int getCount() {
		return (mList != null ? mList.length : 0);
	}

	@Override
	public Object getItem(int position) {
		// No item object is kept; callers work from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// A null list or an out-of-range position gives id 0.
		return ( mList != null && position >= 0 && position < mList.length ) ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(mList[position], null);
	}
	
	public void freeResource(){
		if( mBackground != null ){
			// The bitmap is recycled only when one has been set.
			mBackground.recycle();
		}
	}
}
