/*
 * Runs a sliding panel of swing-statistic buttons that rests at the bottom of a LinearLayout
 * parent and animates up under the title bar or back down. Touches go through dispatchTouchEvent:
 * a finger release or a vertical fling picks open or closed, and the matching runnable then moves
 * the top edge one step per message through updateTopPosition until it hits a bound. updateDrawer
 * fills each button with current and best-swing values, and taps open a graph page for that
 * statistic. While the panel is fully open, a long press starts a drag that selects a button, and
 * a tap on another button swaps the two. The slot-to-view mapping is saved in shared preferences,
 * so the order is kept across launches.
 */
package com.pd.golfapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pd.golfapp.GraphActivity;
import com.pd.golfapp.MainActivity;
import com.pd.golfapp.adapter.GraphAdapter;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.SwingData;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.tool.UnitConverter;
import com.pd.gsapro.R;

/**
 * A container view class to manage main drawer view.
 * It also controls the top position of this view within its parent.
 */
public class DrawerView extends LinearLayout implements DragController.DragListener {
    /**
     * Kept true, so the path direction view is looked up in init and filled in updateDrawer.
     */
    private static final boolean SHOW_PATH_DIRECTION_INFO = true;

    /**
     * Values passed to setGravity(boolean): true pins the panel under the title, and false pins it
     * to the bottom margin.
     */
    private static final boolean GRAVITY_TOP = true;
    private static final boolean GRAVITY_BOTTOM = false;

    private static final String DRAW_POS_TABLE = "draw_view_table";
    /**
     * Slot indices 0 to 9 that index both button arrays and name the statistic that each slot
     * shows and graphs.
     */
    private static final int TOTAL_NUM_INFO = 10;
    private static final int CONSISTENCY = 0;
    private static final int CLUB_HEAD_SPEED = 1;
    private static final int IMPACT_FORCE = 2;
    private static final int TEMPO = 3;
    private static final int UP_SWING_TIME = 4;
    private static final int DOWN_SWING_TIME = 5;
    private static final int FACE_ANGLE = 6;
    private static final int BALL_SPEED = 7;
    private static final int BALL_DISTANCE = 8;
    private static final int PATH_DIRECTION = 9;

    /**
     * mBtn maps a statistic slot to the view that currently shows it, and updateDrawer writes
     * through it. mRefBtn maps the same indices to the views as found in the layout, and it is
     * never reordered.
     */
    private DrawerButton[] mBtn = new DrawerButton[TOTAL_NUM_INFO];
    private DrawerButton[] mRefBtn = new DrawerButton[TOTAL_NUM_INFO];

    /**
     * Stays null until initButton, which loads the saved mapping only while this is null.
     */
    private SharedPreferences mPref = null;
    /**
     * mSwapModeEnabled is set only when the open animation finishes. mIsInSwapMode is true during
     * a drag. mSelectBtn is the slot picked by a long press, or -1 for none.
     */
    private boolean mSwapModeEnabled = false;
    private boolean mIsInSwapMode = false;
    /**
     * True until updateDrawer receives a non-null swing; while it is true, startGraph launches
     * nothing.
     */
    private boolean mIsNoSwingData = true;
    private int mSelectBtn = -1;
    private int mTitleHeight = 0;
    private int mBottomMargin = 0;
    private DragController mDragController;
    private Handler mHandler = new Handler();
    private LinearLayout mUpArrowLayout;
    /**
     * Pixels moved per animation message; init replaces this with 150 on screens taller than 900
     * pixels and 50 otherwise.
     */
    private int mStepHeight = 50;
    private int mPanelMinHeight = 0;
    private OnOpenCloseListener mOnOpenCloseListener = null;
    private OnModeChangedListener mOnModeChangedListener = null;
    private View mDrawerView;

    /**
     * Set through setNoActionOnButton; while it is true, single taps on buttons are consumed and
     * do nothing.
     */
    private boolean mNoActionOnBtn = false;

    private Context mContext;

    public DrawerView(Context context) {
        this(context, null);
    }

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }


    /**
     * Inflates the drawer layout into this view and fills mRefBtn by slot before calling
     * initButton, which indexes mRefBtn through saved positions. It then reads the sizes that
     * updateTopPosition and setGravity rely on.
     */
    private void init(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_drawer, this, true);

        mRefBtn[CONSISTENCY] = findViewById(R.id.main_drawer_btn_consistency);
        mRefBtn[CLUB_HEAD_SPEED] = findViewById(R.id.main_drawer_btn_clubhead_speed);
        mRefBtn[IMPACT_FORCE] = findViewById(R.id.main_drawer_btn_impact_force);
        mRefBtn[TEMPO] = findViewById(R.id.main_drawer_btn_tempo);
        mRefBtn[UP_SWING_TIME] = findViewById(R.id.main_drawer_btn_up_swing_time);
        mRefBtn[DOWN_SWING_TIME] = findViewById(R.id.main_drawer_btn_down_swing_time);
        mRefBtn[FACE_ANGLE] = findViewById(R.id.main_drawer_btn_face_angle);
        mRefBtn[BALL_SPEED] = findViewById(R.id.main_drawer_btn_ball_speed);
        mRefBtn[BALL_DISTANCE] = findViewById(R.id.main_drawer_btn_ball_distance);
        if (SHOW_PATH_DIRECTION_INFO) {
            mRefBtn[PATH_DIRECTION] = findViewById(R.id.main_drawer_btn_path_direction);
        }

        mDrawerView = findViewById(R.id.main_drawer_view);
        mUpArrowLayout = findViewById(R.id.main_drawer_uparrow_layout);

        // Consume down events so touches don't pass through this view.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_DOWN claims the gesture, while the other actions
                // report unhandled.
                return (event.getAction() == MotionEvent.ACTION_DOWN);
            }
        });
        // Must follow the mRefBtn lookups above, because the saved mapping is resolved against
        // that array.
        initButton();

        // Init element's size by resource file.
        mTitleHeight = (int) mContext.getResources().getDimension(R.dimen.title_info_height);
        mPanelMinHeight = (int) mContext.getResources().getDimension(R.dimen.main_drawer_min_height);
        mBottomMargin = (int) mContext.getResources().getDimension(R.dimen.main_drawer_bottom_margin);
        // A larger step on tall screens keeps the number of animation frames roughly similar.
        mStepHeight = (ScreenUtils.getScreenHeight(context) > 900 ? 150 : 50);
    }

    /**
     * Maps a slot to a GraphAdapter page and starts GraphActivity for a result with
     * MainActivity.REQUEST_CODE_GRAPH. FACE_ANGLE and PATH_DIRECTION have no case, so they stay -1
     * and nothing starts. mContext is cast to Activity, and the method always returns true.
     */
    private boolean startGraph(int btnId) {
        int graphNum = -1;
        switch (btnId) {
            case CONSISTENCY:
                graphNum = GraphAdapter.PAGE_CONSISTENCY;
                break;
            case TEMPO:
                graphNum = GraphAdapter.PAGE_TEMPO;
                break;
            case UP_SWING_TIME:
                graphNum = GraphAdapter.PAGE_UP_SWING_TIME;
                break;
            case DOWN_SWING_TIME:
                graphNum = GraphAdapter.PAGE_DOWN_SWING_TIME;
                break;
            case CLUB_HEAD_SPEED:
                graphNum = GraphAdapter.PAGE_CLUBHEAD_SPEED;
                break;
            case IMPACT_FORCE:
                graphNum = GraphAdapter.PAGE_IMPACT_FORCE;
                break;
            case BALL_SPEED:
                graphNum = GraphAdapter.PAGE_BALL_SPEED;
                break;
            case BALL_DISTANCE:
                graphNum = GraphAdapter.PAGE_BALL_DISTANCE;
                break;
        }
        // Without a swing there is nothing to graph, so even a mapped slot is ignored.
        if (graphNum != -1 && !mIsNoSwingData) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(mContext, GraphActivity.class);
            intent.putExtra("extra_graph_index", graphNum);
            ((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_GRAPH);
        }
        return true;
    }

    /**
     * For each slot i, reads key "Button"+i, which defaults to i, so a fresh install maps slot i
     * to layout view i. For example, a saved Button0=3 makes slot 0 use the view found for TEMPO.
     * A slot whose view is missing stays null.
     */
    private void initButton() {
        if (mPref == null) {
            mPref = mContext.getSharedPreferences(DRAW_POS_TABLE, Context.MODE_PRIVATE);
            for (int i = 0; i < mBtn.length; i++) {
                int refIdx = mPref.getInt("Button" + i, i);
                if (mRefBtn[refIdx] != null) {
                    mBtn[i] = mRefBtn[refIdx];
                    mBtn[i].setOnButtonActionListener(mOnActionListener);
                }
            }
        }
    }

    /**
     * Shared by every slot view; the view passed in is turned back into a slot through
     * getBtViewPosition.
     */
    private DrawerButton.OnButtonActionListener mOnActionListener = new DrawerButton.OnButtonActionListener() {
        @Override
        public void onLongPress(DrawerButton view) {
            // Long presses are ignored while a drag is running. When swap mode is enabled, the
            // press starts a drag and focuses the view as the selection highlight. The earlier
            // highlight is cleared first, and that call reports false, so the listener ends on
            // true. When swap mode is off and nothing is selected, the press opens the graph, as a
            // tap would.
            if (!mIsInSwapMode) {
                if (mSwapModeEnabled) {
                    // Start drag
                    mDragController.startDrag(view, view, view, DragController.DRAG_ACTION_MOVE);
                    mIsInSwapMode = true;
                    // Hilight currently selected button
                    clearFocusHighlight(mSelectBtn);
                    mSelectBtn = getBtViewPosition(view.getId());
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    if (mOnModeChangedListener != null) {
                        mOnModeChangedListener.onModeChange(true);
                    }
                } else if (mSelectBtn == -1) {
                    int btnId = getBtViewPosition(view.getId());
                    startGraph(btnId);
                }
            }
        }

        @Override
        public boolean onSingleTapUp(DrawerButton view) {
            // While a slot is selected, a tap on a different slot swaps the two. A tap on the same
            // slot, or on a view not found in mBtn, only clears the selection. With no selection,
            // the tap opens the slot's graph. The tap is always consumed.
            if (mNoActionOnBtn) {
                return true;
            }
            if (mSelectBtn != -1) {
                int toBtnPos = getBtViewPosition(view.getId());
                if (toBtnPos != -1 && mSelectBtn != toBtnPos) {
                    swapButton(mSelectBtn, toBtnPos);
                }
                clearFocusHighlight(mSelectBtn);
                mSelectBtn = -1;
            } else {
                int btnId = getBtViewPosition(view.getId());
                startGraph(btnId);
            }
            return true;
        }
    };

    /**
     * Linear search of the current slot mapping by view id; returns -1 when no slot holds that id.
     */
    private int getBtViewPosition(int id) {
        for (int i = 0; i < mBtn.length; i++)
            if (mBtn[i] != null && mBtn[i].getId() == id)
                return i;
        return -1;
    }

    /**
     * Reverse lookup of which layout index owns the view now in the given slot; swapButton saves
     * this value. The position must hold a non-null view.
     */
    private int getRefBtViewPosition(int position) {
        for (int i = 0; i < mRefBtn.length; i++)
            if (mRefBtn[i] != null && mRefBtn[i].getId() == mBtn[position].getId())
                return i;
        return -1;
    }

    /**
     * Reads both texts before swapping the views. For example, with from=1 showing speed text on
     * view A and to=4 showing up-swing text on view B, slot 1 then holds B with the speed text and
     * slot 4 holds A with the up-swing text. Each slot keeps its content while the views trade
     * places. A null slot on either side aborts the swap.
     */
    private void swapButton(int fromBtnPos, int toBtnPos) {
        if (mBtn[fromBtnPos] == null || mBtn[toBtnPos] == null)
            return;

        CharSequence[] src = mBtn[fromBtnPos].getText();
        CharSequence[] dest = mBtn[toBtnPos].getText();
        clearFocusHighlight(fromBtnPos);
        DrawerButton tmpBtn = mBtn[fromBtnPos];
        mBtn[fromBtnPos] = mBtn[toBtnPos];
        mBtn[toBtnPos] = tmpBtn;
        mBtn[fromBtnPos].setText(src);
        mBtn[toBtnPos].setText(dest);

        // Saves both changed slots; commit writes synchronously, so the order is on disk before
        // the method returns.
        if (mPref != null) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt("Button" + fromBtnPos, getRefBtViewPosition(fromBtnPos));
            editor.putInt("Button" + toBtnPos, getRefBtViewPosition(toBtnPos));
            editor.commit();
        }
    }

    /**
     * Called only when the open animation completes, so drag swapping is possible only in the
     * fully open state.
     */
    private void enableSwapMode() {
        mSwapModeEnabled = true;
    }

    /**
     * Called when the close animation completes; it drops any drag flag and selection along with
     * the permission to swap.
     */
    private void disableSwapMode() {
        mSwapModeEnabled = false;
        mIsInSwapMode = false;
        clearFocusHighlight(mSelectBtn);
        mSelectBtn = -1;
    }

    public boolean getSwapMode() {
        return mSwapModeEnabled;
    }

    public int getSelectBtn() {
        return mSelectBtn;
    }

    /**
     * -1 means nothing to clear. An in-range index clears focus on the selected slot's view, and
     * any other value clears focus on every non-null view. The mode listener is told false in all
     * cases, including -1.
     */
    private void clearFocusHighlight(int fromBtnPos) {
        if (fromBtnPos != -1) {
            if (fromBtnPos < TOTAL_NUM_INFO && fromBtnPos >= 0) {
                mBtn[mSelectBtn].setFocusableInTouchMode(false);
                mBtn[mSelectBtn].clearFocus();
            } else {
                // Clear for all buttons
                for (DrawerButton btn : mBtn) {
                    if (btn != null) {
                        btn.setFocusableInTouchMode(false);
                        btn.clearFocus();
                    }
                }
            }
        }

        if (mOnModeChangedListener != null) {
            mOnModeChangedListener.onModeChange(false);
        }
    }

    /**
     * Builds three spans: label, current value and best value. A unit suffix is added only to real
     * values: not empty, not the N/A text, and for best also not "---". For example, current "85"
     * with unit "%" becomes "85%", while "---" stays bare. A unitResId of -1 means no suffix.
     */
    private void setDrawerText(DrawerButton btn, int itemStringId, String curValue, String bestValue, int unitResId, boolean showOnlyCurSwing, boolean showOnlyBestSwing) {
        String defTextNA = mContext.getResources().getString(R.string.main_drawer_btn_text_na);
        if (unitResId != -1) {
            String unit = (String) mContext.getResources().getText(unitResId);
            if (bestValue.length() > 0 && !bestValue.equals(defTextNA) && !bestValue.equals("---"))
                bestValue += unit;
            if (curValue.length() > 0 && !curValue.equals(defTextNA))
                curValue += unit;
        }

        SpannableString[] arrStr = new SpannableString[]{
                new SpannableString(mContext.getResources().getText(itemStringId)),
                new SpannableString(curValue),
                new SpannableString(bestValue)};

        // A black current or best colour from settings is replaced by mid grey 0xFF7F7F7F before
        // being applied.
        int curColor = SystemSettings.getColorCurrent();
        if (curColor == Color.BLACK)
            curColor = 0xFF7F7F7F;
        int bestColor = SystemSettings.getColorBest();
        if (bestColor == Color.BLACK)
            bestColor = 0xFF7F7F7F;

        // showOnlyCurSwing takes precedence. It passes GONE to the current row and VISIBLE to the
        // best row. showOnlyBestSwing does the reverse, and with neither flag both rows are shown.
        if (showOnlyCurSwing) {
            btn.setCurSwingVisible(View.GONE);
            btn.setBestSwingVisible(View.VISIBLE);
        } else if (showOnlyBestSwing) {
            btn.setCurSwingVisible(View.VISIBLE);
            btn.setBestSwingVisible(View.GONE);
        } else {
            btn.setCurSwingVisible(View.VISIBLE);
            btn.setBestSwingVisible(View.VISIBLE);
        }

        btn.setText(arrStr);
        btn.setColor(curColor, bestColor);
    }

    /**
     * Refreshes every slot from swingData and a best swing. With showAllLocus, the best column
     * reuses swingData itself and showOnlyCurSwing is set. Otherwise the best swing comes from
     * SystemSettings. A null swingData yields zeros or "---" and blocks graphs.
     */
    public void updateDrawer(SwingData swingData, boolean showAllLocus) {
        String defTextNA = mContext.getResources().getString(R.string.main_drawer_btn_text_na);

        SwingData bestSwing = null;
        boolean showOnlyCurSwing = showAllLocus;
        String bestClubHeadSpeedInfo = "";
        String bestBallSpeedInfo = "";
        String bestBallDistanceInfo = "";
        if (showAllLocus) {
            bestSwing = swingData;
        } else {
            bestSwing = SystemSettings.getBestSwing();
        }
        boolean showOnlyBestSwing = !SystemSettings.getShowBestLocus();

        int clubHeadSpeedLimit = 0;
        if (swingData == null) {
            clubHeadSpeedLimit = 0;
        } else {
            // The speed ceiling comes from the club-head entry keyed by the current swing's club
            // head; with no swing the ceiling is 0.
            ClubHeadEntity clubHead = ClubHeadEntity.sClubHeadMap.get(swingData.getClubHead());
            clubHeadSpeedLimit = clubHead.getClubHeadSpeedLimit();
        }

        if (swingData == null) {
            mIsNoSwingData = true;
        } else {
            mIsNoSwingData = false;
        }

        String clubHeadSpeedInfo = "";
        String ballSpeedInfo = "";
        String ballDistanceInfo = "";
        if (swingData != null) {
            float clubHeadSpeed = swingData.getClubHeadSpeed();
            // Above the ceiling, speed, ball speed and distance all show N/A. For example, a
            // ceiling of 60 and a speed of 65 gives N/A for all three. Otherwise each value is
            // unit-converted and rounded to a whole number.
            if (clubHeadSpeed > clubHeadSpeedLimit) {
                ballSpeedInfo = clubHeadSpeedInfo = ballDistanceInfo = defTextNA;
            } else {
                clubHeadSpeedInfo = String.valueOf(Math.round(UnitConverter.convertSpeed(clubHeadSpeed)));
                ballSpeedInfo = String.valueOf(Math.round(UnitConverter.convertSpeed(swingData.getBallSpeed())));
                ballDistanceInfo = String.valueOf(Math.round(UnitConverter.convertDistance(swingData.getBallDistance())));
            }

            // Check the swing type is match to the best type or not.
            if (bestSwing != null) {
                // A best swing of the other handedness is dropped, so every best column falls back
                // to "---".
                if (swingData.getIsSouthpaw() != bestSwing.getIsSouthpaw()) {
                    bestSwing = null;
                }
            }
        }

        if (bestSwing != null) {
            float bestClubHeadSpeed = bestSwing.getClubHeadSpeed();
            // The best swing is checked against the current swing's ceiling, because that is the
            // only ceiling computed here.
            if (bestClubHeadSpeed > clubHeadSpeedLimit) {
                bestClubHeadSpeedInfo = bestBallSpeedInfo = bestBallDistanceInfo = defTextNA;
            } else {
                bestClubHeadSpeedInfo = String.valueOf(Math.round(UnitConverter.convertSpeed(bestClubHeadSpeed)));
                bestBallSpeedInfo = String.valueOf(Math.round(UnitConverter.convertSpeed(bestSwing.getBallSpeed())));
                bestBallDistanceInfo = String.valueOf(Math.round(UnitConverter.convertDistance(bestSwing.getBallDistance())));
            }
        }

        // Update Swing Score
        float score = (swingData == null ? 0 : swingData.getConsistency());
        // The current score shows "0" unless both swings exist. It has one decimal, for example
        // 87.34 shows "87.3", and exactly 100 shows "100". The best column is always "100" when
        // both swings exist.
        setDrawerText(mBtn[CONSISTENCY], R.string.main_drawer_btn_text_consistency,
                (swingData == null || bestSwing == null ? "0" :
                        String.format((score == 100.0f ? "%.0f" : "%.1f"), score)),
                (bestSwing == null || swingData == null ? "---" : "100"),
                R.string.unit_percent, showOnlyCurSwing, showOnlyBestSwing);

        // Update Club Head Speed
        setDrawerText(mBtn[CLUB_HEAD_SPEED], R.string.main_drawer_btn_text_clubhead_speed,
                (swingData == null ? "0" : clubHeadSpeedInfo),
                (bestSwing == null || swingData == null ? "---" : bestClubHeadSpeedInfo),
                SystemSettings.getUnitSpeed(), showOnlyCurSwing, showOnlyBestSwing);

        // Update Impact Force
        setDrawerText(mBtn[IMPACT_FORCE], R.string.main_drawer_btn_text_impact_force,
                (swingData == null ? "0" : "" + Math.round(UnitConverter.convertForce(swingData.getImpactForce()))),
                (bestSwing == null || swingData == null ? "---" : "" + Math.round(UnitConverter.convertForce(bestSwing.getImpactForce()))),
                SystemSettings.getUnitForce(), showOnlyCurSwing, showOnlyBestSwing);

        // Update Tempo
        setDrawerText(mBtn[TEMPO], R.string.main_drawer_btn_text_tempo,
                (swingData == null ? "0 :1" : String.format("%.1f:1", (swingData.getUpSwingTime() / swingData.getDownSwingTime()))),
                (bestSwing == null || swingData == null ? "---" : String.format("%.1f:1", (bestSwing.getUpSwingTime() / bestSwing.getDownSwingTime()))),
                -1, showOnlyCurSwing, showOnlyBestSwing);

        // Update Up Swing Time
        setDrawerText(mBtn[UP_SWING_TIME], R.string.main_drawer_btn_text_up_swing_time,
                (swingData == null ? "0" : String.format("%.2f", swingData.getUpSwingTime())),
                (bestSwing == null || swingData == null ? "---" : String.format("%.2f", bestSwing.getUpSwingTime())),
                R.string.unit_second, showOnlyCurSwing, showOnlyBestSwing);

        //Update Down Swing Time
        setDrawerText(mBtn[DOWN_SWING_TIME], R.string.main_drawer_btn_text_down_swing_time,
                (swingData == null ? "0" : String.format("%.2f", swingData.getDownSwingTime())),
                (bestSwing == null || swingData == null ? "---" : String.format("%.2f", bestSwing.getDownSwingTime())),
                R.string.unit_second, showOnlyCurSwing, showOnlyBestSwing);

        //Update Face Angle
        String faceAngle = (swingData == null ? "---" : getFaceAngleDesc(swingData.getFaceAngle()));
        // Both face angle texts are words from getFaceAngleDesc, so no unit is passed (-1).
        String bestFaceAngle = (bestSwing == null || swingData == null ? "---" : getFaceAngleDesc(bestSwing.getFaceAngle()));
        setDrawerText(mBtn[FACE_ANGLE], R.string.main_drawer_btn_text_face_angle, faceAngle, bestFaceAngle, -1, showOnlyCurSwing, showOnlyBestSwing);

        //Update Ball Speed
        setDrawerText(mBtn[BALL_SPEED], R.string.main_drawer_btn_text_ball_speed,
                (swingData == null ? "0" : ballSpeedInfo),
                (bestSwing == null || swingData == null ? "---" : bestBallSpeedInfo),
                SystemSettings.getUnitSpeed(), showOnlyCurSwing, showOnlyBestSwing);

        // Update Ball Distance
        setDrawerText(mBtn[BALL_DISTANCE], R.string.main_drawer_btn_text_ball_distance,
                (swingData == null ? "0" : ballDistanceInfo),
                (bestSwing == null || swingData == null ? "---" : bestBallDistanceInfo),
                SystemSettings.getUnitDistance(), showOnlyCurSwing, showOnlyBestSwing);

        if (SHOW_PATH_DIRECTION_INFO) {
            // Path direction also uses words, and an unknown code shows "---" through
            // getPathDirectionDesc.
            setDrawerText(mBtn[PATH_DIRECTION], R.string.main_drawer_btn_text_path_direction,
                    (swingData == null ? "---" : getPathDirectionDesc(swingData.getPathDirection())),
                    (bestSwing == null || swingData == null ? "---" : getPathDirectionDesc(bestSwing.getPathDirection())),
                    -1, showOnlyCurSwing, showOnlyBestSwing);
        }
    }

    /**
     * The range -4 to 6 inclusive is square, below -4 is closed, and above 6 is open. For example,
     * 7 gives open and -4 gives square. NaN passes no test and returns an empty string.
     */
    private String getFaceAngleDesc(float faceAngle) {
        String angleDesc = "";
        if (faceAngle <= 6 && faceAngle >= -4) {
            angleDesc = getResources().getString(R.string.swing_face_angle_square);
        } else if (faceAngle < -4) {
            angleDesc = getResources().getString(R.string.swing_face_angle_closed);
        } else if (faceAngle > 6) {
            angleDesc = getResources().getString(R.string.swing_face_angle_open);
        }
        return angleDesc;
    }

    private String getPathDirectionDesc(int pathDirection) {
        // Stays "---" for any code other than the three PATH_DIRECTION constants.
        String angleDesc = "---";
        switch (pathDirection) {
            case SwingDataParseByNative.PATH_DIRECTION_SQUARE:
                angleDesc = getResources().getString(R.string.swing_path_direction_square);
                break;
            case SwingDataParseByNative.PATH_DIRECTION_OUTSIDE:
                angleDesc = getResources().getString(R.string.swing_path_direction_outside);
                break;
            case SwingDataParseByNative.PATH_DIRECTION_INSIDE:
                angleDesc = getResources().getString(R.string.swing_path_direction_inside);
                break;
        }
        return angleDesc;
    }

    /**
     * Adds animStep to the current top, then clamps it between mTitleHeight (fully open) and
     * parent height minus mPanelMinHeight (closed). Returns true when a bound was hit. For
     * example, with parent 1000, minimum 120, top 850 and step 150, the sum 1000 is at least 880,
     * so the top becomes 880 and the animation stops.
     */
    public boolean updateTopPosition(int animStep) {
        boolean updateStop = false;

        int top = getTop() + animStep;
        int bottom = ((View) this.getParent()).getHeight();

        int minTopPosition = bottom - mPanelMinHeight;
        int maxTopPosition = mTitleHeight;

        if (top <= maxTopPosition) {
            top = maxTopPosition;
            // Reaching the top bound pins the panel under the title through margins and parent
            // gravity.
            setGravity(GRAVITY_TOP);
            updateStop = true;
        } else if (top >= minTopPosition) {
            top = minTopPosition;
            updateStop = true;
        }

        if (getTop() != top) {
            // Lays the view out directly from the new top to the parent's full height, and
            // notifies onMove only when the top actually changed.
            layout(getLeft(), top, getRight(), bottom);
            if (mOnOpenCloseListener != null) {
                mOnOpenCloseListener.onMove();
            }
        }
        return updateStop;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener onOpenCloseListener) {
        mOnOpenCloseListener = onOpenCloseListener;
    }

    public void setOnModeChangedListener(OnModeChangedListener onModeChangedListener) {
        mOnModeChangedListener = onModeChangedListener;
    }

    /**
     * Picks open or closed from where the panel was released. With parent 1000 and boundary 300, a
     * top of 650 opens and a top of 750 closes.
     */
    private void setDrawerOpen() {
        int bottom = ((View) this.getParent()).getHeight();
        int heightBoundary = (int) mContext.getResources().getDimension(R.dimen.main_drawer_height_boundary);

        if (getTop() < bottom - heightBoundary) {
            setDrawerOpen(true);
        } else {
            setDrawerOpen(false);
        }
    }

    /**
     * Removes both pending runnables first, so only one animation runs and a later call overrides
     * an earlier one. Opening shows the content before moving. Closing switches gravity to bottom
     * before moving, and the content is hidden only after the bottom is reached.
     */
    public void setDrawerOpen(boolean isOpen) {
        unPressAllDrawerButtons();
        mHandler.removeCallbacks(mDrawerCloseRunnable);
        mHandler.removeCallbacks(mDrawerOpenRunnable);
        if (isOpen) {
            mDrawerView.setVisibility(View.VISIBLE);
            mUpArrowLayout.setVisibility(View.GONE);
            mHandler.post(mDrawerOpenRunnable);
        } else {
            setGravity(GRAVITY_BOTTOM);
            mHandler.post(mDrawerCloseRunnable);
        }
    }

    /**
     * Runs before each open or close; it iterates every slot view.
     */
    private void unPressAllDrawerButtons() {
        // Clear any pressed state left on the buttons.
        for (DrawerButton bt : mBtn) {
            bt.setPressed(false);
        }
    }

    /**
     * Each run moves one step up and re-posts itself until updateTopPosition reports the bound. It
     * then reports onOpen and enables swapping.
     */
    private Runnable mDrawerOpenRunnable = new Runnable() {
        public void run() {
            if (updateTopPosition(-mStepHeight)) {
                if (mOnOpenCloseListener != null) {
                    mOnOpenCloseListener.onOpen();
                }
                enableSwapMode();
            } else {
                mHandler.post(this);
            }
        }
    };

    /**
     * Steps down the same way, and on reaching the bottom reports onClose, resets swap state, and
     * swaps the content for the up arrow.
     */
    private Runnable mDrawerCloseRunnable = new Runnable() {
        public void run() {
            if (updateTopPosition(mStepHeight)) {
                if (mOnOpenCloseListener != null) {
                    mOnOpenCloseListener.onClose();
                }
                disableSwapMode();
                mUpArrowLayout.setVisibility(View.VISIBLE);
                mDrawerView.setVisibility(View.GONE);
            } else {
                mHandler.post(this);
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Bypass when drag (swap button location) mode enable by long press
        if (mIsInSwapMode) {
            // During a drag, all events go to the drag controller and the children receive none.
            mDragController.onTouchEvent(ev);
            return true;
        } else {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Runs before the gesture detector sees this event. If the same ACTION_UP
                // completes a fling, the fling's setDrawerOpen(boolean) runs after this call,
                // cancels its runnable and sets the final direction.
                setDrawerOpen();
            }

            // for click event finish the "gesture"
            if (mGestureDetector.onTouchEvent(ev)) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Only vertical flings are handled here; every other callback returns false or does nothing,
     * so taps and scrolls fall through to the children.
     */
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float yVelocity = Math.abs(velocityY);
            float xVelocity = Math.abs(velocityX);
            // Only vertical flings open or close the drawer, and only when no button is selected.
            if (yVelocity > xVelocity && mSelectBtn == -1) {
                // A downward fling reports onClose right away, and the close runnable reports it
                // again when the bottom is reached.
                if (mOnOpenCloseListener != null && velocityY > 0) {
                    mOnOpenCloseListener.onClose();
                }
                // A negative Y velocity is an upward fling, which opens the panel; a downward
                // fling closes it.
                setDrawerOpen(velocityY < 0);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    });

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // Registers each non-null slot view as a drop target for the drag that the long press
        // started.
        for (int i = 0; i < mBtn.length; i++) {
            if (mBtn[i] != null)
                mDragController.addDropTarget(mBtn[i]);
        }
    }

    @Override
    public void onDragEnd() {
        // Clears the targets and the selection, so the next drag starts with a fresh target list.
        mDragController.removeAllDropTargets();
        mIsInSwapMode = false;
        clearFocusHighlight(mSelectBtn);
        mSelectBtn = -1;
    }

    @Override
    public void onAttachedToWindow() {
        // Starts the panel pinned to the bottom, with the bottom margin applied, every time it is
        // attached.
        super.onAttachedToWindow();
        // Reset the gravity to bottom.
        setGravity(GRAVITY_BOTTOM);
    }

    /**
     * Receives true when a slot becomes selected for swapping and false whenever highlights are
     * cleared.
     */
    public interface OnModeChangedListener {
        public void onModeChange(boolean enable);
    }

    /**
     * onMove fires on every top change, and onOpen or onClose fires when an animation reaches its
     * bound.
     */
    public interface OnOpenCloseListener {
        public void onMove();

        public void onOpen();

        public void onClose();
    }

    /**
     * Top places the view under the title with no bottom margin. Bottom removes the top margin and
     * restores mBottomMargin. This assumes both the parent and the layout params are LinearLayout
     * types.
     */
    private void setGravity(boolean top) {
        // The cast requires LinearLayout.LayoutParams; setLayoutParams is needed so the changed
        // margins take effect.
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) getLayoutParams();
        params.topMargin = (top ? mTitleHeight : 0);
        params.bottomMargin = (top ? 0 : mBottomMargin);
        setLayoutParams(params);
        ((LinearLayout) getParent()).setGravity(top ? Gravity.TOP : Gravity.BOTTOM);
    }

    /**
     * Lets the host turn off button taps; long presses are not affected.
     */
    public void setNoActionOnButton(boolean value) {
        mNoActionOnBtn = value;
    }
}
