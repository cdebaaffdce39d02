/*
 * Hosts the swing replay controls: a seek bar, a time label and three speed buttons that drive a
 * GolferAnimation, which draws onto a golfer image and locus view handed in through setupView.
 * Swing data is staged in mSwingData and pushed into the animation by setData, while mOldSwingData
 * records what was last loaded so a seek or a play reloads only when a different object was set. A
 * speed button goes through setPlaySpeed, which delays a start from the stopped state by half a
 * second before startPlay runs. The animation reports progress and speeds back into the seek bar
 * and the optional speed labels, and stops itself through setPlaySpeed(SPEED_STOP) when it
 * finishes.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.UnitConverter;
import com.pd.gsapro.R;

public class PlaybackPanel extends LinearLayout implements OnClickListener{
	public interface onPlaybackPanelSpeedChangeListener{
		public void onSpeedChange(int speed);
	}
	
	public static final int SPEED_1X = 1;
	public static final int SPEED_4X = 4;
	public static final int SPEED_8X = 8;
	public static final int SPEED_STOP = 0;
	
	/**
	 * Milliseconds that setPlaySpeed waits before starting from the stopped state; a second press
	 * inside that window cancels the start instead.
	 */
	private static final int START_PLAY_DELAY = 500;
	
	private SwingData mSwingData = null;
	/**
	 * The SwingData last passed to setData, compared by reference with mSwingData so the seek
	 * listener and startPlay reload only when a different object was set.
	 */
	private SwingData mOldSwingData = null;
	private Context mContext;
	private TextView mText;
	private SeekBar mSeekBar;
	private Button mButton1x;
	private Button mButton4x;
	private Button mButton8x;
	private GolferAnimation mGolfAni;
	private TextView mBestSpeedView;
	private TextView mCurrentSpeedView;
	private onPlaybackPanelSpeedChangeListener mOnPlaybackPanelSpeedChangeListener;
	
	private Handler mHandler = new Handler();
	/**
	 * True between posting the delayed start and its run; a further non-stop press in that window
	 * turns into startPlay(SPEED_STOP) rather than a second delayed start.
	 */
	private boolean mWaitForPlay = false;
	
	public PlaybackPanel(Context context) {
		this(context, null);
	}
	
	public PlaybackPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PlaybackPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Inflating with attachToRoot true must come before the findViewById calls, since the widgets
	 * exist as children of this layout only after that.
	 */
	private void init(Context context){
		mContext = context;
		
		//--- create view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.playback_panel, this, true);
		
		//--- bind widget
		mText = findViewById(R.id.playback_text);
		mSeekBar = findViewById(R.id.playback_seekbar);
		mButton1x = findViewById(R.id.playback_btn_1x);
		mButton4x = findViewById(R.id.playback_btn_4x);
		mButton8x = findViewById(R.id.playback_btn_8x);
		
		//--- bind event
		mButton1x.setOnClickListener(this);
		mButton4x.setOnClickListener(this);
		mButton8x.setOnClickListener(this);
		
		//--- create golf animation
		mGolfAni = new GolferAnimation(mContext) {
			@Override
			protected void onAnimationFinish() {
				setPlaySpeed(SPEED_STOP);
			}
			
			@Override
			protected void onAnimationChange(int progress, int currentSpeed, int bestSpeed) {
				mSeekBar.setProgress(progress);
				
				if(mCurrentSpeedView != null) {
					if (currentSpeed != -1) {
						mCurrentSpeedView.setVisibility(VISIBLE);
						
						StringBuilder sb = new StringBuilder(8);
						if (currentSpeed == SwingDataParseByNative.LOCUS_INVALID_SPEED) {
							sb.append("--");
						} else {
							sb.append((int)UnitConverter.convertSpeed(currentSpeed));
						}
						sb.append(getResources().getString(SystemSettings.getUnitSpeed()));
						mCurrentSpeedView.setText(sb);
					} else {
						mCurrentSpeedView.setVisibility(INVISIBLE);
					}
				}
				
				if(mBestSpeedView != null) {
					if (bestSpeed!= -1) {
						mBestSpeedView.setVisibility(VISIBLE);
						StringBuilder sb = new StringBuilder(8);
						if (bestSpeed == SwingDataParseByNative.LOCUS_INVALID_SPEED) {
							sb.append("--");
						} else {
							sb.append((int)UnitConverter.convertSpeed(bestSpeed));
						}
						sb.append(getResources().getString(SystemSettings.getUnitSpeed()));
						mBestSpeedView.setText(sb);
					} else {
						mBestSpeedView.setVisibility(INVISIBLE);
					}
				}
			}
		};
		 
		//--- process on change progress
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//--- if data has changed, set new data
				if(mSwingData != null) {
					if (mSwingData != mOldSwingData) {
						setData(mSwingData);
						mOldSwingData = mSwingData;
					}
				}
				setProgressText(progress);
				if(fromUser) {
					mGolfAni.setProgress(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
	/**
	 * contentView must hold both the golfer image and the locus view; a null view leaves the
	 * animation without targets.
	 */
	public void setupView(View contentView) {
		if(contentView != null) {
			mGolfAni.setupView((ImageView)contentView.findViewById(R.id.golfer), (LocusImage)contentView.findViewById(R.id.locus));
		}
	}
	
	public void setupView(View golfView, View swingView) {
		if(golfView != null && swingView != null) {
			mGolfAni.setupView((ImageView)golfView.findViewById(R.id.golfer), (LocusImage)swingView);
		}
	}
	
	public void setOnPlaybackPanelSpeedChangeListener(onPlaybackPanelSpeedChangeListener listener) {
		mOnPlaybackPanelSpeedChangeListener = listener;
	}
	
	public void setCurrentSpeedView(TextView textView) {
		mCurrentSpeedView = textView;
	}
	
	public void setBestSpeedView(TextView textView) {
		mBestSpeedView = textView;
	}
	
	/**
	 * Loads the data at once instead of at the next seek or play, and marks it loaded so startPlay
	 * does not load it again.
	 */
	public void setSwingData(SwingData data) {
		mSwingData = data;
		setData(mSwingData);
		mOldSwingData = mSwingData;
		reset();
	}
	
	/**
	 * set data, this function will reset progress
	 * @param data
	 */
	public void setData(SwingData data) {
		if(data == null) {
			// With no data the animation gets empty points and zero values, and the seek bar max
			// follows whatever duration it then reports.
			mGolfAni.setPts(0, null, 0, 0, null, null, 0, null);
		} else {
			mGolfAni.setPts(data.getId(),
							data.getLocusPts(mContext),
							data.getUpSwingTime() + data.getSteadyTime(),
							data.getIsSouthpaw(),
							data.getLocusSpeed(mContext),
							data.getLocusDirectionMarker(mContext),
							data.getSensorSampleRate(),
							data.getFrontLocusAngle(mContext));
		}

		// Seek bar units match the animation duration; setProgressText reads progress as
		// milliseconds.
		mSeekBar.setMax(mGolfAni.getDuration());
		reset();
	}
	
	@Override
	public void onClick(View v) {
		// An unknown id falls back to 1x.
		int speed = SPEED_1X;
		switch(v.getId()) {
		case R.id.playback_btn_1x:
			speed = SPEED_1X;
			break;
		case R.id.playback_btn_4x:
			speed = SPEED_4X;
			break;
		case R.id.playback_btn_8x:
			speed = SPEED_8X;
			break;
		}
		setPlaySpeed(speed);
	}
	
	public void setPlaySpeed(final int speed) {
		// Drops any pending delayed start, so only the latest request can take effect.
		mHandler.removeCallbacksAndMessages(null); 
		
		// Stopping, or changing speed while already playing, applies at once. From the stopped
		// state, pressing 4x sets the label colours and posts a start for 500 ms later; pressing
		// again before then cancels it and stops instead.
		if(speed == SPEED_STOP || mGolfAni.isPlaying()) {
			startPlay(speed);
		} else {
			if(mWaitForPlay) {
				startPlay(SPEED_STOP);
			} else {
				if(mCurrentSpeedView != null)
					mCurrentSpeedView.setTextColor(SystemSettings.getColorCurrent());
				if(mBestSpeedView != null)
					mBestSpeedView.setTextColor(SystemSettings.getColorBest());
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						startPlay(speed);
					}
				}, START_PLAY_DELAY);
				mWaitForPlay = true;
			}
		}
	}
	
	/**
	 * Returns before notifying the listener when no data is set.
	 */
	private void startPlay(int speed) {
		mWaitForPlay = false;
		
		//--- if data has changed, set new data
		if(mSwingData != null) {
			if (mSwingData != mOldSwingData) {
				setData(mSwingData);
				mOldSwingData = mSwingData;
			}
		} else {
			return;
		}
		
		if(mOnPlaybackPanelSpeedChangeListener != null) {
			mOnPlaybackPanelSpeedChangeListener.onSpeedChange(speed);
		}
		
		//--- start play
		if (speed == SPEED_STOP) {
			mGolfAni.pause();
		} else if(!mGolfAni.togglePlay(speed, mSeekBar.getProgress())) {
			speed = SPEED_STOP;
		}
		
		//--- update button state
		mButton1x.setBackgroundResource(speed == SPEED_1X ?  R.drawable.button_playback_pause : R.drawable.button_playback_1x);
		mButton4x.setBackgroundResource(speed == SPEED_4X ?  R.drawable.button_playback_pause : R.drawable.button_playback_4x);
		mButton8x.setBackgroundResource(speed == SPEED_8X ?  R.drawable.button_playback_pause : R.drawable.button_playback_8x);
	}

	/**
	 * Reloads mSwingData after the side change even when it has not changed; a null mSwingData
	 * loads the empty point set.
	 */
	public void setViewSide(boolean southpawView) {
		mGolfAni.setViewSide(southpawView);
		setData(mSwingData);
		mOldSwingData = mSwingData;
		reset();
	}

	/**
	 * Progress in milliseconds is shown as minutes'seconds"hundredths, so 83456 gives 1'23"45.
	 */
	public void setProgressText(int progress) {
		int ms = progress;
		mText.setText(String.format("%d'%02d\"%02d", 
				ms / 60000, 
				(ms / 1000) % 60, 
				(ms % 1000) / 10));
	}
	
	/**
	 * Rewinds only the seek bar and the label; since the change is not from the user, the
	 * animation's position is not sent the zero.
	 */
	public void reset() {
		mSeekBar.setProgress(0);
		setProgressText(0);
	}

	/**
	 * Passes the comparison data straight to the animation without touching the seek bar or the
	 * loaded swing.
	 */
	public void updateBestData(Context ctx, boolean bestOnly, SwingData best) {
		mGolfAni.setBestData(ctx, bestOnly, best);
	}
}
