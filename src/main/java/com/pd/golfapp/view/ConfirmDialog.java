/*
 * A dialog built from a caller-supplied layout that reports OK and Cancel presses to an
 * OnBtnPressListener. onCreate sets the layout and wires whichever of btn_ok and btn_cancel it
 * contains: OK calls onConfirm then dismisses, and Cancel calls onCancel then cancels. The back
 * key can be redirected: if either back flag is set, onKeyDown swallows the press and onKeyUp
 * replays it as a click on OK, or failing that on Cancel.
 */
package com.pd.golfapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.golfapp.tool.ScreenUtils;
import com.pd.gsapro.R;

public class ConfirmDialog extends AlertDialog{

	public interface OnBtnPressListener{
		public void onConfirm();
		public void onCancel();
	}
	
	private LinearLayout mLayout;
	private TextView mMsg;
	private Button mBtnOK;
	private Button mBtnCancel;
	private Context mContext;
	private int mLayoutResource;
	OnBtnPressListener mListener;
	
	public ConfirmDialog(Context context, int layoutResource, OnBtnPressListener listener) 
	{
		super(context);
		mContext = context;
		mLayoutResource = layoutResource;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(mLayoutResource);
		
		int dialog_width = ScreenUtils.getPortraitScreenWidth(mContext);
		int dialog_height = ScreenUtils.getScreenHeight(mContext);
		
		mMsg = findViewById(R.id.confirm_dialog_msg);
		
		mBtnOK = findViewById(R.id.btn_ok);
		if(mBtnOK != null)
		{
			mBtnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					if(mListener != null)
						mListener.onConfirm();
					dismiss();
				}
			});
		}
		
		mBtnCancel = findViewById(R.id.btn_cancel);
		if(mBtnCancel != null)
		{
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					if(mListener != null)
						mListener.onCancel();
					cancel();
				}
			});
		}
	}
	
	/**
	 * Both setMsg overloads do nothing until onCreate has found confirm_dialog_msg, so they only
	 * take effect once the dialog has been created, for instance by show().
	 */
	public void setMsg(int id)
	{
		if(mMsg != null)
			mMsg.setText(id);
	}
	
	public void setMsg(String msg)
	{
		if(mMsg != null)
			mMsg.setText(msg);
	}
	
	private boolean mDoubleBackForConfirm = false;
	public void setDoubleBackForConfirm(boolean isSet)
	{
		mDoubleBackForConfirm = isSet;
	}
	
	private boolean mBackForCancel = false;
	public void setBackForCancel(boolean isSet)
	{
		mBackForCancel = isSet;
	}
	
	private boolean mOnKeyDown = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((mDoubleBackForConfirm || mBackForCancel) && keyCode == KeyEvent.KEYCODE_BACK)
		{
			mOnKeyDown = true;
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// mOnKeyDown pairs this release with a press this dialog swallowed, so a back release
		// whose press went elsewhere falls through to the default handling. When both flags are
		// set, OK wins.
		if(mOnKeyDown && keyCode == KeyEvent.KEYCODE_BACK)
		{
			mOnKeyDown = false;
			
			if(mDoubleBackForConfirm && mBtnOK != null)
			{
				mBtnOK.performClick();
				return true;
			}
			else if(mBackForCancel && mBtnCancel != null)
			{
				mBtnCancel.performClick();
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
