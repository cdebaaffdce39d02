/*
 * Lays out a horizontal strip of equal-width swing numbers with one blank column at each end, and
 * keeps the selected swing highlighted and centred. setSwingCount rebuilds the columns,
 * setCurrentSwingNumIndex recolours and scrolls to a 0-based index, and doScroll moves the strip
 * by a fraction of one column. Centring reads the columns' laid-out positions and the width from
 * setScrollViewWidth, so both must be in place first; doScroll uses the width from
 * setSingleItemWidth. Taps on a number report its 0-based index to the PageBar listener.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.gsapro.R;

public class PageBarScrollView extends HorizontalScrollView {

    /**
     * Blank columns at each end; every swing's child index is shifted by this amount.
     */
    private static final int NUM_OF_LEFT_RIGHT_COLUMN = 1;
    private static final int NUM_OF_COLUMN_PER_DISPLAY = 3;

    private Context mContext;
    private int mSwingCount;
    private int mViewWidth;
    private int mSingleItemWidth;
    private int mPageBarHeight;
    private float mPageBarTextSize;
    private int mPageBarTextColor;
    private int mNormalTextColor;
    private int mHighLightTextColor;
    private int mCurrentSelectionIndex = 0;
    private LinearLayout mRootLayout;
    private LayoutParams mRootLayoutParams;
    private PageBar.onPageBarButtonClickedListener mOnPageBarButtonClickedListener;

    public PageBarScrollView(Context context) {
        this(context, null);
    }

    public PageBarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setHorizontalScrollBarEnabled(false);
        mNormalTextColor = mContext.getResources().getColor(R.color.page_bar_text_color);
        mHighLightTextColor = mContext.getResources().getColor(
                R.color.page_bar_text_color_highlight);
        mPageBarHeight = (int) mContext.getResources().getDimension(R.dimen.page_bar_height);
        mPageBarTextSize = mContext.getResources().getDimension(R.dimen.page_bar_text_size);
        mPageBarTextColor = mContext.getResources().getColor(R.color.page_bar_text_color);

        mRootLayout = new LinearLayout(mContext);
        mRootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mRootLayout.setLayoutParams(mRootLayoutParams);
        addView(mRootLayout);
    }

    public void setSwingCount(int swingCount, int viewWidth) {
        mSwingCount = swingCount;
        clearPageBar();
        AddSwingTextView(viewWidth);
    }

    public void setCurrentSwingNumIndex(int swingNumIndex) {
        if (mSwingCount == 0) {
            return;
        }
        // Example: index 0 is child 1, the column showing 1, since child 0 is the left blank.
        int index = swingNumIndex + NUM_OF_LEFT_RIGHT_COLUMN;
        clearHighlight();
        highlightCurrentSelection(index);
        scrollToIndex(index);

    }

    public void setScrollViewWidth(int width) {
        mViewWidth = width;
    }

    public void setSingleItemWidth(int itemWidth) {
        mSingleItemWidth = itemWidth;

    }

    public void doScroll(boolean isFromSeekBar, float factor) {
        // Example: factor 0.5 with 120-pixel items scrolls 60 pixels right when from the seek bar
        // and 60 left otherwise; the int cast drops any fraction.
        int distanceX = (int) (factor * mSingleItemWidth);
        distanceX = isFromSeekBar ? distanceX : (-1) * distanceX;
        scrollBy(distanceX, 0);
    }

    public void setOnPageBarButtonClickedListener(PageBar.onPageBarButtonClickedListener l) {
        mOnPageBarButtonClickedListener = l;
    }

    private void scrollToIndex(int index) {
        // Skips indexes that have no column.
        if (mRootLayout.getChildCount() <= index) {
            return;
        }

        // Example: view width 300 and a column at left 200 with width 100 give a column centre of
        // 250, so the strip scrolls to 100; HorizontalScrollView clamps the offset to its scroll
        // range.
        int centerPosition = mViewWidth / 2;
        int indexCenterPosition = mRootLayout.getChildAt(index).getLeft()
                + mRootLayout.getChildAt(index).getWidth()
                / 2;
        int distanceToCenter = indexCenterPosition - centerPosition;
        scrollTo(distanceToCenter, 0);
    }

    private void highlightCurrentSelection(int index) {
        mCurrentSelectionIndex = index;
        // Every child is a TextView made by createSwingNumTextView, so the cast holds.
        TextView textview = (TextView) mRootLayout.getChildAt(index);
        if (textview != null) {
            textview.setTextColor(mHighLightTextColor);
        } else {
            // With no child at the index, nothing is highlighted and 0 is remembered instead.
            mCurrentSelectionIndex = 0;
        }

    }

    private void clearHighlight() {

        // Resets only the column highlighted last, found through mCurrentSelectionIndex.
        TextView textview = (TextView) mRootLayout.getChildAt(mCurrentSelectionIndex);
        if (textview != null) {
            textview.setTextColor(mNormalTextColor);
        } else {
            mCurrentSelectionIndex = 0;
        }
    }

    public int getNumOfColumnPerDisplay() {
        return NUM_OF_COLUMN_PER_DISPLAY;
    }

    private void AddSwingTextView(int viewWidth) {
        // one column for each swing, numbered from 1
        for (int i = 1; i <= mSwingCount; i++) {
            mRootLayout.addView(createSwingNumTextView(viewWidth, i));
        }
        // blank padding columns on the left and right ends
        for (int i = 0; i < NUM_OF_LEFT_RIGHT_COLUMN * 2; i++) {
            TextView textView = createSwingNumTextView(viewWidth, 0);
            // The first pass inserts at 0 and the second appends, so three swings give blank, 1,
            // 2, 3, blank.
            int position = (i < NUM_OF_LEFT_RIGHT_COLUMN) ? 0
                    : mRootLayout.getChildCount();
            mRootLayout.addView(textView, position);
        }
    }

    private TextView createSwingNumTextView(final int viewWidth, final int swingNum) {
        String text = (swingNum == 0) ? "" : String.valueOf(swingNum);
        TextView swingNumTextView = new TextView(mContext);
        swingNumTextView.setGravity(Gravity.CENTER);
        swingNumTextView.setText(text);
        swingNumTextView.setHeight(mPageBarHeight);
        swingNumTextView.setWidth(viewWidth);
        swingNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPageBarTextSize);
        swingNumTextView.setTextColor(mPageBarTextColor);

        swingNumTextView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Blank columns carry swing number 0 and ignore taps; a tap does not change the
                // highlight here.
                if ((mOnPageBarButtonClickedListener != null) && (swingNum != 0))
                    mOnPageBarButtonClickedListener.onPageBarIndexChanged(swingNum - 1);
            }
        });

        return swingNumTextView;

    }

    private void clearPageBar() {
        mRootLayout.removeAllViews();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Returning false ignores drags on the strip itself, so it moves only through
        // setCurrentSwingNumIndex and doScroll.
        return false;
    }

}
