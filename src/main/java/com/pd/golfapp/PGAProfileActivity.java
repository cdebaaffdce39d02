/*
 * Shows two database lists in a drawer that slides up on open: PGA profile swings and best swings.
 * Both lists use the same adapter class and are told apart by a type of 0 or 1. Tapping a row in
 * either list stores that row's id and clears the other list's id, so at most one pick is held.
 * Closing with the back key or the close button slides the drawer down, and the animation's end
 * calls back(). back() writes the pick with setBestSwing, refreshes the best swing settings and
 * finishes with RESULT_OK. As on the guide screen, the Bluetooth receiver is registered on resume
 * and unregistered on pause, and the in-app flag is set on create and on finish so the check is
 * skipped across in-app moves.
 */
package com.pd.golfapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pd.golfapp.adapter.PGAProfileListAdapter;
import com.pd.golfapp.bt.BluetoothChecker;
import com.pd.golfapp.bt.BluetoothMsgReceiver;
import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

public class PGAProfileActivity extends Activity implements PGAProfileListAdapter.OnButtonClickListener, View.OnClickListener {

    private static final String TAG = "PGAProfileActivity";
    
    // Extras
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * Intent extra keys read in onCreate; a missing extra leaves the matching field null or -1.
     */
    public static final String EXTRA_PGA_PROFILE_NAME = "extra_pga_profile_name";
    public static final String EXTRA_SWING_ID = "extra_swing_id";
    
    private static final int REQUEST_CODE_MSG_DIALOG = 0;
    
    private RelativeLayout mDrawerLayout;
    private ListView mPGAProfileListView;
    private ListView mBestSwingListView;
    
    private BluetoothMsgReceiver mBtMsgReceiver;
    private IntentFilter mBtMsgFilter = new IntentFilter();
    
    private String mSelectedPGAProfileName;
    private int mSelectedId;
    private int mSelectedType;
    
    /**
     * -1 means no pick; onButtonClick keeps at most one of these two ids set.
     */
    private long selectedPGAProfileSwingId = -1;
    private long selectedBestSwingId = -1;
    
    /**
     * Read once when the activity object is constructed, before onCreate, and used for both the
     * database write and the settings refresh in back().
     */
    private String mClubHead = SystemSettings.getClubHead();
    
    private Animation mSlideUpAnimation;
    private Animation mSlideDownAnimation;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onResume follows onCreate, so opening this screen does not run the
        // Bluetooth check.
        BtMessageDialogActivity.setIsInAppNavigation(true);
        
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pgaprofile);
        
        Intent intent = getIntent();
        mSelectedPGAProfileName = intent.getStringExtra(EXTRA_PGA_PROFILE_NAME);
        mSelectedId = intent.getIntExtra(EXTRA_SWING_ID, -1);
        mSelectedType = intent.getIntExtra(EXTRA_TYPE, -1);
        
        // Handle slide up animation
        mSlideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.pgaprofile_drawer_slide_up);
        // The drawer is made visible when the slide up starts, so it shows even if it was hidden
        // before.
        mSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { 
                mDrawerLayout.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        
        // Handle slide down animation
        mSlideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.pgaprofile_drawer_slide_down);
        // Hiding the drawer and calling back() only when the slide down ends makes closing wait
        // for the animation; back() is what finishes the activity.
        mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mDrawerLayout.setVisibility(View.GONE);
                back();
            }
        });
        
        initView();
        setupBtMsgReceiver();
        // Started last, after initView has assigned mDrawerLayout; starting it earlier would use a
        // null field, here and in the start listener.
        mDrawerLayout.startAnimation(mSlideUpAnimation);
    }
    
    @Override
    protected void onResume() {
        registerReceiver(mBtMsgReceiver, mBtMsgFilter);
        // Same prompt rule as the guide screen: with Bluetooth staying off, the enable prompt
        // appears on every other resume that does not come from in-app navigation.
        if(!BtMessageDialogActivity.isInAppNavigation()) {
            // Bluetooth must be on. Verify this first.
            if(!BluetoothChecker.isBluetoothEnabled() && !BluetoothChecker.isBluetoothChecked()) {
                BluetoothChecker.setBluetoothChecked(true);
                BluetoothChecker.requestEnableBt(this);
            } else {
                BluetoothChecker.setBluetoothChecked(false);
            }
            
            // Send intent to get a response of number of swing data
            // sitting in GSA
            requestTempSwingDataCountIntent();
        }
        
        // reset the flag
        BtMessageDialogActivity.setIsInAppNavigation(false);
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void setupBtMsgReceiver() {
        // The filter is built once and reused by every registerReceiver call in onResume.
        mBtMsgReceiver = new BluetoothMsgReceiver(0);
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.SWING_DATA_COMING");
        mBtMsgFilter
                .addAction("com.pd.golfapp.bt.action.ACTION_REPORT_TEMP_SWING_DATA_COUNT");
        mBtMsgFilter
                .addAction("com.pd.golfapp.bt.action.SWING_DATA_TRANSFER_PERCENTAGE");
        mBtMsgFilter.addAction("com.pd.golfapp.bt.action.GSA_LOW_BATTERY");
    }

    /**
     * Both adapters receive the same type, so they agree on which list holds the current pick.
     */
    private void setSelectedType(int type) {
        // Update the selection state of both lists
        ((PGAProfileListAdapter)mPGAProfileListView.getAdapter()).setSelectedType(type);
        ((PGAProfileListAdapter)mBestSwingListView.getAdapter()).setSelectedType(type);
    }
    
    @Override
    public void onButtonClick(int position, int type) {
        // Type 0 comes from the PGA profile adapter and 1 from the best swing adapter, as set in
        // initView. Example: tapping a best swing row with id 57 sets selectedBestSwingId to 57
        // and selectedPGAProfileSwingId to -1, so back() calls setBestSwing with 57 and false and
        // returns _id 57.
        if(type == 0) {
            setSelectedType(0);
            selectedBestSwingId = -1;
            selectedPGAProfileSwingId = mPGAProfileListView.getAdapter().getItemId(position);
        } else {
            setSelectedType(1);
            selectedPGAProfileSwingId = -1;
            selectedBestSwingId = mBestSwingListView.getAdapter().getItemId(position);
        }
    }

    @Override
    protected void onPause() {
        // Any exception from unregistering is ignored, so a pause always reaches super.onPause.
        try {
            unregisterReceiver(mBtMsgReceiver);
        } catch (Exception e) {
        }
        
        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back plays the slide down instead of finishing at once; the finish happens in
                // that animation's end listener.
                mDrawerLayout.startAnimation(mSlideDownAnimation);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The share drawer button replays the slide up. The top panel back button calls back()
            // directly, writing the pick and finishing without the slide down.
            case R.id.share_drawer_button:
                mDrawerLayout.startAnimation(mSlideUpAnimation);
                break;
            case R.id.top_panel_btn_back:
                back();
        }
    }
    
    public void doCloseButton(View view) {
        mDrawerLayout.startAnimation(mSlideDownAnimation);
    }
    
    private void requestTempSwingDataCountIntent() {
        Intent intent = new Intent("com.pd.golfapp.bt.action.ACTION_REQUEST_TEMP_SWING_DATA_COUNT");
        sendBroadcast(intent);
    }
    
    private void back() {
        // init is called before getInstance on each use, and the database is open only around the
        // write.
        DatabaseHelper.init(this);
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.openDatabase();
        
        // A PGA profile pick is checked first; the last argument is true for an id from the PGA
        // profile list and false for one from the best swing list.
        if(selectedPGAProfileSwingId != -1) {
            db.setBestSwing(this, mClubHead, (int)selectedPGAProfileSwingId, true);
        } else if(selectedBestSwingId != -1) {
            db.setBestSwing(this, mClubHead, (int)selectedBestSwingId, false);
        }
        
        db.closeDatabase();
        
        // Refresh BestSwing settings
        SystemSettings.refreshBestSwing(this, mClubHead);
        
        Intent intent = new Intent();
        
        // The extras are present only when a pick was made; the result is RESULT_OK either way.
        if(selectedPGAProfileSwingId != -1 || selectedBestSwingId != -1) {
            intent.putExtra("extra_is_set_pga_profile", true);
            intent.putExtra("_id", (int) (selectedPGAProfileSwingId != -1 ? selectedPGAProfileSwingId : selectedBestSwingId));
        }
                
        setResultAndFinish(Activity.RESULT_OK, intent);
    }
    
    private void setResultAndFinish(int resultCode, Intent data) {
        // The in-app flag is set before finish so the screen that resumes next skips its Bluetooth
        // check.
        setResult(resultCode, data);
        // tell BtMessageDialogActivity it is from in-app navigation
        BtMessageDialogActivity.setIsInAppNavigation(true);
        finish();
        // no transition effect
        overridePendingTransition(0, 0);
    }
    
    private void initView() {
        mDrawerLayout = findViewById(R.id.pgaprofile_drawer);
        mPGAProfileListView = findViewById(R.id.pgaprofile_list);
        mBestSwingListView = findViewById(R.id.bestswing_list);
        
        // Both cursors are queried while the database is open and handed to their adapters before
        // it is closed.
        DatabaseHelper.init(this);
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.openDatabase();
        
        // Get PGAProfile cursor
        Cursor PGAProfileCursor = db.queryPGAProfile(this);
        // Both adapters get the preselection from the intent, with -1 for a missing extra; only
        // the list of the preselected type marks it.
        // The last argument, 0 or 1, is the list type echoed back in onButtonClick.
        PGAProfileListAdapter adapterPGAProfile = new PGAProfileListAdapter(this, 
                R.layout.pgaprofile_list_entry, PGAProfileCursor, mSelectedPGAProfileName, mSelectedId,
                mSelectedType, 0);
        // The activity listens to both adapters, so a tap in either list lands in onButtonClick.
        adapterPGAProfile.setOnButtonClickListener(this);
        mPGAProfileListView.setAdapter(adapterPGAProfile);
        
        // Get BestSwing cursor
        Cursor BestSwingCursor = db.queryBestSwing(this);
        PGAProfileListAdapter adapterBestSwing= new PGAProfileListAdapter(this, 
                R.layout.pgaprofile_list_entry, BestSwingCursor, mSelectedPGAProfileName, mSelectedId,
                mSelectedType, 1);
        adapterBestSwing.setOnButtonClickListener(this);
        mBestSwingListView.setAdapter(adapterBestSwing);
        
        db.closeDatabase();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Unlike the guide screen, a RESULT_OK dialog result with insertDbInBackground false or
        // missing starts MainActivity with REORDER_TO_FRONT. That flag reuses the instance if it
        // is already in the task, and this screen finishes without setting a result. With the
        // extra true, it only marks MainActivity for a background update. Request code 3 with
        // RESULT_OK starts the Bluetooth service.
        switch(requestCode) {
            case REQUEST_CODE_MSG_DIALOG:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    if (!intent.getBooleanExtra("insertDbInBackground",
                            false)) {
                        // Go back to Main screen
                        MainActivity.setNeedUpdateScreen(true);
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        
                        startActivity(mainIntent);
                        finish();
                    } else {
                        MainActivity.setNeedUpdateDbInBackground(true);
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothChecker.startBtService(this);
                } 
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }   
}
