/*
 * Runs the app's entry screens. A timed splash image comes first, then either a first-run setup
 * screen or a general screen with a slide-in "learn more" drawer. Most button clicks pass through
 * a terms dialog, and the agreement is stored in SystemSettings. After agreement, the app opens
 * either the in-activity start-to-play layout or a chain of activities started for result: the
 * connect screen, then the first-start screen. The setup path also checks and requests runtime
 * permissions, and the Back key opens a quit confirmation.
 */
package com.pd.golfapp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.gsapro.R;

import java.util.Arrays;

public class SplashActivity extends Activity{
    
	/**
	 * Delay in milliseconds before the splash image in onResume gives way to showFirstScreen.
	 */
	private final int SPLASH_SCREEN_TIME_OUT = 2000;
    /**
     * Request codes for startActivityForResult, matched by the switch in onActivityResult.
     */
    private static final int REQUEST_CODE_SPLASH_CONNECT = 1;
    private static final int REQUEST_CODE_FIRST_START = 2; 
    private static final int REQUEST_CODE_HOW_TO_USE = 3;
    private static final int REQUEST_CODE_ABOUT_3BAYS = 4;
    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    
    /**
     * Selects which screen goToPendingScreen opens once the terms are agreed; it travels through
     * the dialog's agree listener as pendingScreenIndex.
     */
    private static final int PENDING_SCREEN_SPLASH_NEXT = 1;
    private static final int PENDING_SCREEN_FIRST_START = 2;
    
    /**
     * Bitmap currently behind the layout; setBackground recycles it before decoding the next, so
     * one decoded background is held at a time.
     */
    private Bitmap mBackground;
    private View mBgView;
    
    private Dialog mConfirmAgreeTermsDialog;
    
    private ConfirmDialog mConfirmQuitDialog;
    
    /**
     * Decode options shared by every setBackground call and configured once in onCreate.
     */
    private BitmapFactory.Options mOpt = new BitmapFactory.Options();
    /**
     * Static, so it outlives this activity instance; while true, onResume in a later instance
     * skips the timed splash and shows the first screen directly.
     */
    public static boolean mIsPushPlay = false; //set when "Start To Play" is pressed
    
    /**
     * Cleared by the first onResume and by any onActivityResult, so the timed splash runs at most
     * once per instance.
     */
    private boolean mShowSplash = true;
    
    /**
     * True while the drawer is closed; showFirstScreen reads it to restore an open drawer after
     * reloading the layout.
     */
    private boolean mCloseDrawer = true;
    /**
     * Layout id set by showSplashNextScreen, or -1; onResume compares it with splash_start_to_play
     * so resuming over that screen keeps it.
     */
    private int mState = -1; //prevent from re-style again
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mOpt.inPurgeable = true;
        // 320X480
        if(getWindowManager().getDefaultDisplay().getWidth() < 400)
        {
        	// On narrow displays, sampling by 2 decodes at half width and height, a quarter of the
        	// pixels; e.g. a 640x960 image becomes 320x480.
        	mOpt.inSampleSize = 2;
        } 
        // Built once and shown from dispatchKeyEvent; confirming returns RESULT_CANCELED to the
        // caller and closes this activity.
        mConfirmQuitDialog = new ConfirmDialog(this, R.layout.confirm_quit_dialog, new ConfirmDialog.OnBtnPressListener() {
			
			@Override
			public void onConfirm() {
				Intent intent = new Intent();
				intent.putExtra("finish_app", true);
				// The caller tells a quit apart by the finish_app extra.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			@Override
			public void onCancel() {

				
			}
		});
        mConfirmQuitDialog.setDoubleBackForConfirm(true);
        
        // Runs on every creation of this activity and is given the application context rather than
        // the activity.
        ShareFileHandlerReceiver.startScheduler(this.getApplicationContext());
    }

    @Override
    protected void onResume() {
    	// The first resume, with no play press recorded, shows the splash layout and schedules
    	// showFirstScreen after 2000 ms.
    	if(mShowSplash && !mIsPushPlay) {
    		mShowSplash = false;
    		
    		setContentView(R.layout.splash_screen_2);
    		setBackground(R.drawable.splash_2);
    		
    		// A Handler created here binds to the main thread's looper, so the Runnable runs on
    		// the UI thread where setContentView is allowed.
    		new Handler().postDelayed(new Runnable() {
                /*
                 * Showing splash screen with a timer.
                 */
     
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                	
                	showFirstScreen();
                }
            }, SPLASH_SCREEN_TIME_OUT);  
    	} else {

    		// Resuming over the start-to-play screen keeps it; any other state reloads the first
    		// screen.
    		if( mState != R.layout.splash_start_to_play) {

    			showFirstScreen();
    		}
    	}
    	
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Clears the recorded layout so a later instance does not inherit it.
    	mState = -1;
    	
    }
    
    /**
     * Must run after setContentView, because it looks up splash_background in the layout just set
     * and paints the decoded resource into it using mOpt.
     */
    private void setBackground(int resId) {
    	
        if(mBackground != null ) {

            // The view receives a fresh drawable a few lines below, so the recycled bitmap is
            // replaced straight away.
            mBackground.recycle();
        }
        mBackground = null;

        if(resId != 0) {
        	
        	mBgView = findViewById(R.id.splash_background);
            mBackground = BitmapFactory.decodeResource(getResources(), resId, mOpt);
        } 

        mBgView.setBackgroundDrawable(new BitmapDrawable(mBackground));
    }
    
    /**
     * Dispatches on the clicked view's id; each case either changes this screen, starts another
     * activity or finishes.
     */
    public void onClick(View v) {
    	
    	Intent intent;
    	switch(v.getId()) {
    	
    	case R.id.start_to_play: {
    		
    		// Set before finishing so the static flag tells any later instance to skip the splash.
    		mIsPushPlay = true;
    		finish();
    		break;
    	}
    	case R.id.splash_next : { //click "Next" button on splash first screen 
    		showTermsAndConditionsDialog(PENDING_SCREEN_SPLASH_NEXT);
    		break;
    	}
    	case R.id.splash_first_start : { //click "Let's Setup" button on splash screen
    		// The setup path needs permissions first; if any are missing,
    		// onRequestPermissionsResult reopens the terms dialog once all are granted.
    		if(!checkPermission()) {
    			requestPermission();
    		}else{
    			showTermsAndConditionsDialog(PENDING_SCREEN_FIRST_START);
    		}
    		
    		break;
    	}
    	case R.id.splash_close_drawer : {
    		
    		// Guard so repeated close taps do not replay the slide-out animation.
    		if(!mCloseDrawer) {
    			
    			mCloseDrawer = true;
    			showDrawer(false);
    		}
    		
    		break;
    	}
    	case R.id.splash_learn_more : {
    		
    		// Marked open before animating, so a later showFirstScreen reload keeps the drawer
    		// visible.
    		mCloseDrawer = false;
    		
			showDrawer(true);
    		
    		break;
    	}
    	case R.id.splash_how_to : {
    		
    		intent = new Intent(this, HowToUseActivity.class);
    		startActivityForResult(intent, REQUEST_CODE_HOW_TO_USE);
    		
    		break;
    	}
    	case R.id.splash_what_3bays : {
    		
    		//Redirect to URL.
    		intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse("http://vendor.example/gsa"));
    		// The returned result only clears mShowSplash; no case below handles this request code.
    		startActivityForResult(intent, REQUEST_CODE_ABOUT_3BAYS);
    		
			break;
		}
    	}
    }
    
    /**
     * Reloads the first screen, replacing whatever layout is showing, e.g. the start-to-play
     * screen.
     */
    public void doCloseButton(View v) {
        
        showFirstScreen();
    }
    
    private void showSplashNextScreen() {
    	
    	setContentView(R.layout.splash_start_to_play);
    	// Recording the layout here is what lets onResume leave this screen in place.
    	mState = R.layout.splash_start_to_play;
    	setBackground(R.drawable.swipe_view_bg);
    }
    
    private void showSplashFirstStartScreen() {
    	
    	// Only a RESULT_OK from this activity continues the chain to FirstStartActivity in
    	// onActivityResult.
    	Intent intent = new Intent(this, SplashConnectActivity.class);
    	startActivityForResult(intent, REQUEST_CODE_SPLASH_CONNECT);
    }
    
    /**************************************************************************
     * FunctionName: showTermsAndConditionsDialog									
     * Description:  Show Terms and Conditions Dialog before going to the pending screen.
     * params:
     * return
     *************************************************************************/
    private void showTermsAndConditionsDialog(final int pendingScreenIndex) {
    	
    	//If has agreed, go to pending screen directly.
    	if(SystemSettings.getIsTermsAgreed()) {
    		
    		// Agreement persists in SystemSettings, so after one agree the dialog is skipped and
    		// navigation is immediate.
    		goToPendingScreen(pendingScreenIndex);
    		return;
    	}
    
    	// Built and sized once, then reused; sizes are fractions of portrait width and screen
    	// height, e.g. on 1080x1920 the dialog is 1012x1440, the message 120 high and the web view
    	// 945 wide.
    	if(mConfirmAgreeTermsDialog==null) {
    		
    		mConfirmAgreeTermsDialog = new Dialog(this, R.style.CustomDialogTheme );
    		mConfirmAgreeTermsDialog.setContentView(R.layout.confirm_agree_terms_dialog);
    		
    		int portraitScreenWidth = ScreenUtils.getPortraitScreenWidth(this);
    		int screenHeight = ScreenUtils.getScreenHeight(this);
            
    		LinearLayout dialogLayout = mConfirmAgreeTermsDialog.findViewById(R.id.confirm_dialog_layout);
            dialogLayout.getLayoutParams().width = (int) (portraitScreenWidth * 0.9375f);
            dialogLayout.getLayoutParams().height = (int) (screenHeight * 0.75f);
            
            TextView dialogMsg = mConfirmAgreeTermsDialog.findViewById(R.id.confirm_dialog_msg);
            dialogMsg.getLayoutParams().height = (int) (screenHeight * 0.0625f);
            
            WebView termsWebView = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_web_view);
            termsWebView.getLayoutParams().width = (int)(portraitScreenWidth * 0.875f);
            termsWebView.getLayoutParams().height = (int)(screenHeight * 0.5375f);
            termsWebView.loadUrl(getString(R.string.splash_terms_url));
            
            RelativeLayout btnLayout = mConfirmAgreeTermsDialog.findViewById(R.id.confirm_dialog_btn_layout);
            // The button row takes the web view's width, and both buttons share one size, so they
            // line up under the terms.
            btnLayout.getLayoutParams().width = termsWebView.getLayoutParams().width;
            btnLayout.getLayoutParams().height = (int) (screenHeight * 0.10375f);
            
            Button agreeTermsBtn = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_btn_agree);
            agreeTermsBtn.getLayoutParams().width  = (int) (portraitScreenWidth * 0.41666666f);
            agreeTermsBtn.getLayoutParams().height = (int) (screenHeight * 0.08375f);
            
            Button disagreeTermsBtn = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_btn_not_agree);
    		disagreeTermsBtn.getLayoutParams().width = agreeTermsBtn.getLayoutParams().width;
    		disagreeTermsBtn.getLayoutParams().height = agreeTermsBtn.getLayoutParams().height;
    	}
        
        // Listeners are rebound on every call because each call may carry a different
        // pendingScreenIndex, which the anonymous listener captures.
        Button btnSave = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_btn_agree);
        Button btnNotSave = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_btn_not_agree);
        WebView termsWebView = mConfirmAgreeTermsDialog.findViewById(R.id.terms_dialog_web_view);
        // A reused dialog keeps its old scroll position, so the terms are returned to the top each
        // time.
        termsWebView.scrollTo(0, 0);
        btnSave.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// The agreement is stored before navigating, so later calls go straight to
            	// goToPendingScreen.
            	SystemSettings.setIsTermsAgreed(true);
            	mConfirmAgreeTermsDialog.dismiss();
            	goToPendingScreen(pendingScreenIndex);
            }
        });
        
        btnNotSave.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Disagreeing only dismisses; the current screen stays and the user can tap again.
            	mConfirmAgreeTermsDialog.dismiss();
            	
            }
        });


		mConfirmAgreeTermsDialog.show();
    }
    
    private void goToPendingScreen(int pendingScreenIndex) {
    	
    	// An index that matches neither constant does nothing.
    	switch(pendingScreenIndex){
    		case PENDING_SCREEN_SPLASH_NEXT : {
    			showSplashNextScreen();
    			break;
    		}
    		case PENDING_SCREEN_FIRST_START : {
    			showSplashFirstStartScreen();
    			break;
    		}
    	}
    }
    
    private void showFirstScreen() {
    	
    	// The first-start flag in SystemSettings chooses the setup layout; otherwise the general
    	// layout with its drawer is used.
    	if(SystemSettings.getIsFirstStart()) {
    		
    		setContentView(R.layout.splash_screen_first);
    		setBackground(R.drawable.opening_bg_3bay);
    		  
    	} else {
    		
    		setContentView(R.layout.splash_screen_general);
    		setBackground(R.drawable.opening_bg_3bay);
    		
    		// setContentView resets visibilities to the layout defaults, so an open drawer is
    		// redrawn open without animation.
    		if(!mCloseDrawer) {
 
    			findViewById(R.id.splash_learn_more).setVisibility(View.INVISIBLE);
    			findViewById(R.id.general_learn_more).setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * Opening hides the learn-more button and slides the drawer in. Closing hides the drawer at
     * once and plays the slide-out animation; the learn-more button reappears only when that
     * animation ends.
     */
    private void showDrawer(boolean shown) {
    	
    	Animation a = null;
    	
    	View drawer = findViewById(R.id.general_learn_more);
    	
    	if(shown) {
    		
    		findViewById(R.id.splash_learn_more).setVisibility(View.INVISIBLE);
    		drawer.setVisibility(View.VISIBLE);
			
			a = AnimationUtils.loadAnimation(this, R.anim.tranlate_in);
    		
    	} else {
    		
    		drawer.setVisibility(View.GONE);
    		a = AnimationUtils.loadAnimation(this, R.anim.tranlate_out);
    		a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					
					findViewById(R.id.splash_learn_more).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}
			});
    	}
    	
    	if (a != null) drawer.startAnimation(a);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Any returning activity marks the splash as done, so the next onResume goes to the first
    	// screen.
    	mShowSplash = false;
    	
    	switch(requestCode) {

    	case REQUEST_CODE_SPLASH_CONNECT : 
    	{
    		// A cancelled connect leaves the user on the current splash screen.
    		if(resultCode==Activity.RESULT_OK)
    		{
    			//lunch FirstStartActivity activity
    			Intent intent = new Intent(this, FirstStartActivity.class);
    			startActivityForResult(intent, REQUEST_CODE_FIRST_START);
    		}
    		
    		break;
    	}
    	case REQUEST_CODE_FIRST_START :
    	{
    		// Trace: RESULT_OK finishes; RESULT_CANCELED without EXTRA_EXIT_FIRST_START set to
    		// true also finishes; RESULT_CANCELED with it true stays here. Any other code is
    		// ignored.
    		if(resultCode==Activity.RESULT_OK || resultCode==Activity.RESULT_CANCELED)
    		{
    			boolean isSuccess = (resultCode==Activity.RESULT_OK);
    			boolean isBack = (resultCode==Activity.RESULT_CANCELED);
    		
    			isBack = isBack && data != null && data.getBooleanExtra("EXTRA_EXIT_FIRST_START",false);
    		
    			if (isSuccess || !isBack) //stay only when first start was exited
	    		{
    				// On API level 13 the finish is delayed 100 ms through mMessageHandler; every
    				// other level finishes immediately.
    				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2 ) {
    					mMessageHandler.sendEmptyMessageDelayed(0, 100);
    				} else finish();
	    		}
    		}

    		break;
    	}
    	case REQUEST_CODE_HOW_TO_USE: {
    		
    		if(resultCode == Activity.RESULT_OK) {
    			
    			// A successful return from the how-to screen finishes this activity on a later
    			// pass of the message loop.
    			mMessageHandler.sendEmptyMessage(0);
    		}
    		
    		break;
    	}
    	}
    }
    
    /**
     * Every message, whatever its content, finishes the activity; it exists only to post or delay
     * finish().
     */
    private Handler mMessageHandler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
			finish();
		}
    };
    
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of Back reach here; the isShowing check stops the second
        // event from showing the dialog again. Returning without calling super keeps the default
        // Back handling from closing the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
        	
        	if (mConfirmQuitDialog != null && !mConfirmQuitDialog.isShowing())
        		mConfirmQuitDialog.show();
        	
            return false;
       } 
        return super.dispatchKeyEvent(event);
    }
    
/***For permission***************************************************************/
 private boolean checkPermission() {

     // Below API S only location is checked. From S on, the results are OR-ed together:
     // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any denial makes the OR -1, e.g.
     // 0|-1|0 = -1.
     int result = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    	 int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE);
    	 int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), BLUETOOTH_SCAN)
    			 	|ContextCompat.checkSelfPermission(getApplicationContext(), BLUETOOTH_ADVERTISE)
    			 	|ContextCompat.checkSelfPermission(getApplicationContext(), BLUETOOTH_CONNECT);
    	 int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE)
    			 	|ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
    	 Log.i("splashdebug","checkPermission"+"result "+result+", result1 "+result1+", result2 "+result2+", result3 "+result3);
    	 return result == PackageManager.PERMISSION_GRANTED
    			 &&result1 == PackageManager.PERMISSION_GRANTED
    			 &&result2 == PackageManager.PERMISSION_GRANTED
    			 &&result3 == PackageManager.PERMISSION_GRANTED;
     }else{
    	 return result == PackageManager.PERMISSION_GRANTED;
     }
 }

 /**
  * The permission list depends on the API level; below S, storage is requested too, although
  * checkPermission only tests location there.
  */
 private void requestPermission() {
	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		 Log.i("splashdebug","requestPermission");
	     ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION,READ_PHONE_STATE,BLUETOOTH_CONNECT,BLUETOOTH_ADVERTISE,BLUETOOTH_SCAN,READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
	 }else{
		ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION,READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
	 }
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	 // An empty grantResults, as when a request is interrupted, is ignored.
	 if(requestCode==PERMISSION_REQUEST_CODE && grantResults.length>0){
		 boolean locationAccepted = false;
		 boolean callStateAccepted = true;
		 boolean bleAccepted = true;
		 
		 boolean storageAccepted = true;
		 // Index 0 is the location entry, since ACCESS_FINE_LOCATION comes first in both request
		 // arrays.
		 locationAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		 Log.i("splashdebug","onRequestPermissionsResult grantResults.length "+grantResults.length+", "+Arrays.toString(grantResults));
		 // From S on, the other permissions are queried again instead of being read from
		 // grantResults by position; below S they stay true, so only location decides.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			 callStateAccepted = ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED;
			 bleAccepted = ContextCompat.checkSelfPermission(getApplicationContext(), BLUETOOTH_CONNECT)	== PackageManager.PERMISSION_GRANTED;
			 storageAccepted = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		 }
		 
		 Log.i("splashdebug","onRequestPermissionsResult2 "+"locationAccepted "+locationAccepted+", callStateAccepted "+callStateAccepted+", bleAccepted "+bleAccepted);
		 // Everything granted resumes the setup path exactly as a tap on splash_first_start would.
		 if(locationAccepted && callStateAccepted && bleAccepted && storageAccepted) {
			 showTermsAndConditionsDialog(PENDING_SCREEN_FIRST_START);
		 }else {
			 // The rationale dialog is shown for the first permission, in the order Bluetooth
			 // connect, location, phone state and storage, for which the system asks for one; OK
			 // requests the full set again. If none qualifies, nothing is shown.
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				 if(shouldShowRequestPermissionRationale(BLUETOOTH_CONNECT)){
					 showMessageOKCancel(getResources().getString(R.string.main_allow_the_permission),
							 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 requestPermission();
						 }
					 });
					 return;
				 }
				 if(shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)){
					 showMessageOKCancel(getResources().getString(R.string.main_allow_the_permission),
							 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 requestPermission();
						 }
					 });
					 return;
				 }
				 if(shouldShowRequestPermissionRationale(READ_PHONE_STATE)){
					 showMessageOKCancel(getResources().getString(R.string.main_allow_the_permission),
							 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 requestPermission();
						 }
					 });
					 return;
				 }
				 if(shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)){
					 showMessageOKCancel(getResources().getString(R.string.main_allow_the_permission),
							 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 requestPermission();
						 }
					 });
					 return;
				 }
			 }else{
				 // Rationale checks exist only from API M; below it, a denial ends silently.
				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					 if(shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)){
						 showMessageOKCancel(getResources().getString(R.string.main_allow_the_permission),
								 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 requestPermission();
							 }
						 });
						 return;
					 }
				 }
			 }
		 }
	 }
 }

 /**
  * Cancel has no listener, so it just dismisses; OK runs the given listener.
  */
 private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
	 new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
	 .setMessage(message)
	 .setPositiveButton(getResources().getString(R.string.ok), okListener)
	 .setNegativeButton(getResources().getString(R.string.cancel), null)
	 .create()
	 .show();
 }

/***For permission***************************************************************/
}
