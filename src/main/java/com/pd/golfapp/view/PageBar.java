/*
 * Draws a page bar for stepping through swings: the ends show the first and last swing numbers,
 * and the middle shows the previous, current and next numbers with an ordinal suffix on the
 * current one. setSwingCount fills the ends and sets the count that setCurrentSwingNum and the tap
 * handlers check against. Taps on any of these numbers move the index locally and then report the
 * new 0-based index to onPageBarButtonClickedListener. show and hide switch visibility, hide going
 * through a Handler-posted runnable, and scroll or fling gestures anywhere on the bar schedule a
 * delayed hide and are passed on to onPageBarMotionListener.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.gsapro.R;

public class PageBar extends FrameLayout {

    /**
     * Delay in milliseconds before hide(true) hides the bar.
     */
    private static final int PAGE_BAR_DISPLAY_DURATION = 500;

    /**
     * True until the next layout pass sets the bar GONE; setSwingCount sets it again, so each new
     * count is followed by one layout that hides the bar.
     */
    private boolean mIsFirstOnLayout = true;
    /**
     * Set by show and cleared only when the hide runnable runs; the other setVisibility calls in
     * this class leave it unchanged.
     */
    private boolean mIsShow;
    private int mSwingCount;
    /**
     * 0-based; the bar displays it plus one.
     */
    private int mCurrentSwingIndex;
    private Handler mHandler;
    private Context mContext;
    private LinearLayout mPageBarLayout;
    private TextView mFirstPageArrowText;
    private TextView mLastPageArrowText;
    private TextView mPrevPageArrowText;
    private TextView mCurrPageArrowText;
    private TextView mNextPageArrowText;
    private TextView mOrdinalSuperscriptText;
    private LinearLayout mSwingMiddleTextLayout;
    private onPageBarButtonClickedListener mOnPageBarButtonClickedListener;
    private onPageBarMotionListener mOnPageBarMotion;
    /**
     * Index into mSuperscriptTextArray of the suffix now shown, kept so the text is only set again
     * when the suffix changes.
     */
    private int mCurrentSuperscriptTextIndex;
    private String[] mSuperscriptTextArray;
    /**
     * A single shared instance, so removeCallbacks in show and hide can cancel a pending hide.
     */
    private Runnable mPageBarDisplayTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            setIsShow(false);
            PageBar.this.setVisibility(GONE);
        }
    };

    public PageBar(Context context) {
        this(context, null);
    }

    public PageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Created on the constructing thread, so the hide runnable is posted to that thread's
        // looper.
        mHandler = new Handler();

        mPageBarLayout = new LinearLayout(mContext);
        mPageBarLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated children to this frame; the init methods below look them up with
        // findViewById, so they must run after this call.
        inflater.inflate(R.layout.pagebar, this, true);
        initSwingMiddleTextView();
        initPageLeftRightArrowBtn();
        initPagePrevNextBtn();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mIsFirstOnLayout) {
            mIsFirstOnLayout = false;
            setVisibility(GONE);
        }

    }

    private void initSwingMiddleTextView() {
        mSwingMiddleTextLayout = findViewById(R.id.pagebar_swing_middle_text_layout);
        mOrdinalSuperscriptText = findViewById(R.id.pagebar_ordinal_superscript_text);

        // the text view is contain the "th" in default
        mCurrentSuperscriptTextIndex = 0;
        // Ordered so that a last digit of 1, 2 or 3 indexes its own suffix, and index 0 holds the
        // th suffix used for every other case.
        mSuperscriptTextArray = new String[4];
        mSuperscriptTextArray[0] =
                getResources().getString(R.string.page_bar_superscript_th);
        mSuperscriptTextArray[1] =
                getResources().getString(R.string.page_bar_superscript_st);
        mSuperscriptTextArray[2] =
                getResources().getString(R.string.page_bar_superscript_nd);
        mSuperscriptTextArray[3] =
                getResources().getString(R.string.page_bar_superscript_rd);
    }

    private void updateMiddleSuperscriptText() {

        // Works on the 1-based number shown. Example: index 10 gives 11, a teen, so th; index 20
        // gives 21, last digit 1, so st; index 110 gives 111, whose remainder by 100 is 11, so th.
        int swingNumByOne = mCurrentSwingIndex + 1;

        if ((swingNumByOne % 100 == 11) || (swingNumByOne % 100 == 12)
                || (swingNumByOne % 100 == 13)) {

            if (mCurrentSuperscriptTextIndex != 0) {
                mOrdinalSuperscriptText.setText(mSuperscriptTextArray[0]);
                mCurrentSuperscriptTextIndex = 0;
            }

            return;

        }

        switch (swingNumByOne % 10) {
            case 1:
            case 2:
            case 3:
                if (mCurrentSuperscriptTextIndex != (swingNumByOne % 10)) {
                    mOrdinalSuperscriptText.setText(mSuperscriptTextArray[swingNumByOne % 10]);
                    mCurrentSuperscriptTextIndex = swingNumByOne % 10;
                }
                break;
            default:
                if (mCurrentSuperscriptTextIndex != 0) {
                    mOrdinalSuperscriptText.setText(mSuperscriptTextArray[0]);
                    mCurrentSuperscriptTextIndex = 0;
                }
                break;

        }

    }

    private void showSwingMiddleText(boolean isShow) {
        if (isShow) {
            mSwingMiddleTextLayout.setVisibility(VISIBLE);
        } else {
            mSwingMiddleTextLayout.setVisibility(GONE);
        }
    }

    public void setOnPageBarButtonClickedListener(onPageBarButtonClickedListener l) {
        mOnPageBarButtonClickedListener = l;
    }

    /**
     * Does not refresh the middle numbers; they are redrawn on the next setCurrentSwingNum.
     */
    public void setSwingCount(int swingCount) {
        mSwingCount = swingCount;

        mIsFirstOnLayout = true;
        setVisibility(VISIBLE);

        updateArrowText();

        // A count of 0 or less blanks every number and hides the middle section.
        if (mSwingCount <= 0) {
            showSwingMiddleText(false);
            mLastPageArrowText.setText("");
            mFirstPageArrowText.setText("");

            mPrevPageArrowText.setText("");
            mCurrPageArrowText.setText("");
            mNextPageArrowText.setText("");

        } else {
            mLastPageArrowText.setText(String.valueOf(mSwingCount));
            // Shrinks the last number to fit: 1000 or more uses 60 percent of the
            // page_bar_text_size dimension and 100 to 999 uses 80 percent, so a count of 250 is
            // drawn at 0.8 times the base size.
            if (mSwingCount >= 1000) {
                mLastPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.page_bar_text_size) * (float) 0.6);
            } else if (mSwingCount >= 100) {
                mLastPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.page_bar_text_size) * (float) 0.8);
            } else {
                mLastPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.page_bar_text_size));
            }
        }
    }

    public void setCurrentSwingNum(int swingNum) {
        // Stored without a range check, so a value outside 0 to count minus one is shown as given.
        mCurrentSwingIndex = swingNum;
        // Undoes any offset built up by scrollTo so the middle numbers return to their laid-out
        // place.
        mSwingMiddleTextLayout.setTranslationX(0);
        // The suffix is updated even when the count is 0, while the numbers are only shown for a
        // positive count.
        updateMiddleSuperscriptText();

        if (mSwingCount > 0) {

            showSwingMiddleText(true);
            updateSwingNumText();

        }

    }

    private void updateSwingNumText() {
        if (mSwingCount > 0) {
            // Shows the 1-based numbers around the index. Example: index 4 with 10 swings gives
            // previous 4, current 5, next 6; at index 0 the previous is blank and at index 9 the
            // next is blank.
            mCurrPageArrowText.setText("" + (mCurrentSwingIndex + 1));

            // Numbers of 10000 or more are drawn at 80 percent of the base size; each view is
            // resized on every call, so a smaller number gets the full size back.
            if ((mCurrentSwingIndex + 1) >= 10000) {
                mCurrPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.page_bar_text_size) * (float) 0.8);
            } else {
                mCurrPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.page_bar_text_size));
            }
            if (mCurrentSwingIndex == 0) {
                mPrevPageArrowText.setText("");
            } else {

                mPrevPageArrowText.setText("" + mCurrentSwingIndex);

                if (mCurrentSwingIndex >= 10000) {
                    mPrevPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.page_bar_text_size) * (float) 0.8);
                } else {
                    mPrevPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.page_bar_text_size));
                }
            }
            if (mCurrentSwingIndex == (mSwingCount - 1)) {
                mNextPageArrowText.setText("");
            } else {
                mNextPageArrowText.setText("" + (mCurrentSwingIndex + 2));
                if ((mCurrentSwingIndex + 2) >= 10000) {
                    mNextPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.page_bar_text_size) * (float) 0.8);
                } else {
                    mNextPageArrowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.page_bar_text_size));
                }
            }
        } else {
            mPrevPageArrowText.setText("");
            mCurrPageArrowText.setText("");
            mNextPageArrowText.setText("");
        }

    }

    public int getCurrentSwingNum() {
        return mCurrentSwingIndex;
    }

    private void setIsShow(boolean isShow) {
        mIsShow = isShow;
    }

    public boolean isShow() {
        return mIsShow;
    }

    /**
     * Cancels any pending hide so the bar stays visible until hide is called again.
     */
    public void show() {
        setIsShow(true);

        setVisibility(View.VISIBLE);

        mHandler.removeCallbacks(mPageBarDisplayTimeoutRunnable);

    }

    public void hide(boolean isDelayed) {
        // Even with no delay the hide runs later, when the handler's looper reaches it, not inside
        // this call.
        int time = isDelayed ? PAGE_BAR_DISPLAY_DURATION : 0;

        // Removing first keeps at most one hide pending, so repeated calls restart the 500 ms wait
        // instead of stacking.
        mHandler.removeCallbacks(mPageBarDisplayTimeoutRunnable);
        mHandler.postDelayed(mPageBarDisplayTimeoutRunnable, time);

    }

    private void initPageLeftRightArrowBtn() {
        mFirstPageArrowText = findViewById(R.id.pagebar_left_arrow_text);
        mLastPageArrowText = findViewById(R.id.pagebar_right_arrow_text);

        mFirstPageArrowText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps do nothing until a count above 0 and a listener are set; the bar's own
                // numbers are updated before the listener hears the 0-based index.
                if ((mSwingCount > 0) && (mOnPageBarButtonClickedListener != null)) {
                    PageBar.this.setCurrentSwingNum(0);

                    mOnPageBarButtonClickedListener.onPageBarIndexChanged(0);
                }

            }
        });

        mLastPageArrowText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((mSwingCount > 0) && (mOnPageBarButtonClickedListener != null)) {
                    // Jumps to the last index, count minus one.
                    PageBar.this.setCurrentSwingNum((mSwingCount - 1));

                    mOnPageBarButtonClickedListener.onPageBarIndexChanged(mSwingCount - 1);
                }

            }
        });
    }

    private void initPagePrevNextBtn() {
        mPrevPageArrowText = findViewById(R.id.pagebar_previous_swing_text);
        mCurrPageArrowText = findViewById(R.id.pagebar_current_swing_text);
        mNextPageArrowText = findViewById(R.id.pagebar_next_swing_text);

        mPrevPageArrowText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only moves back when not already at index 0.
                if (mOnPageBarButtonClickedListener != null && (mCurrentSwingIndex > 0)
                        && (mSwingCount > 0)) {
                    int index = mCurrentSwingIndex - 1;
                    PageBar.this.setCurrentSwingNum(index);

                    mOnPageBarButtonClickedListener.onPageBarIndexChanged(index);
                }
            }
        });
        mNextPageArrowText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only moves forward while below the last index, so taps at either end are
                // ignored.
                if ((mSwingCount > 0) && (mOnPageBarButtonClickedListener != null)
                        && ((mCurrentSwingIndex) < (mSwingCount - 1))) {
                    int index = mCurrentSwingIndex + 1;
                    PageBar.this.setCurrentSwingNum(index);

                    mOnPageBarButtonClickedListener.onPageBarIndexChanged(index);
                }

            }
        });
    }

    public interface onPageBarMotionListener {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public interface onPageBarButtonClickedListener {
        public void onPageBarIndexChanged(int index);
    }

    private void updateArrowText() {
        // Shows 1 as the first number whenever there is at least one swing, blank otherwise.
        mFirstPageArrowText.setText((mSwingCount > 0) ? "1" : "");

    }

    /**
     * Moves the middle numbers with a drag, by factor of the bar's width, in the drag's direction.
     * setCurrentSwingNum puts them back in place.
     */
    public void scrollTo(boolean isScrollToLeft, float factor) {
        // Offsets add up across calls: two calls with factor 0.1 on a 400-pixel-wide bar move the
        // middle numbers 80 pixels.
        float distance = factor * getWidth();
        mSwingMiddleTextLayout.setTranslationX(mSwingMiddleTextLayout.getTranslationX()
                + (isScrollToLeft ? -distance : distance));
    }

    public void setOnPageBarMotionListener(onPageBarMotionListener l) {
        mOnPageBarMotion = l;
    }

    private GestureDetector mGestureDetector = new GestureDetector(
            new GestureDetector.OnGestureListener() {

                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {

                    // Any fling or scroll starts the delayed hide; a later show cancels it.
                    hide(true);
                    if (mOnPageBarMotion != null)
                        return mOnPageBarMotion.onFling(e1, e2, velocityX, velocityY);
                    // This result only becomes the detector's return value, which
                    // dispatchTouchEvent ignores.
                    return true;
                }

                public void onLongPress(MotionEvent e) {

                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                        float distanceX, float distanceY) {
                    hide(true);
                    if (mOnPageBarMotion != null)
                        return mOnPageBarMotion.onScroll(e1, e2, distanceX, distanceY);
                    return false;
                }

                public void onShowPress(MotionEvent e) {

                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public boolean onDown(MotionEvent e) {
                    // Returning false here does not stop later scroll and fling callbacks, because
                    // dispatchTouchEvent feeds every event to the detector regardless of results.
                    return false;
                }
            });

    /**
     * Every touch the bar gets also goes to the gesture detector, also when a number takes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

}
