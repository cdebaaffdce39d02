/*
 * Shows a locus drawing in an ImageView and builds its bitmap through LocusGenerator during the
 * first layout that gives the view a non-empty size, passing the view's width-to-height ratio. A
 * listener registered before that layout is told once the bitmap is in mLocus.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pd.golfapp.tool.LocusGenerator;

public class LocusImage extends ImageView {

    /**
     * Negative until the first layout that reports a change to a non-empty size, so the locus
     * bitmap is built once, from the first measured width-to-height ratio.
     */
    private float mRatio = -1;

    /**
     * Null until that first qualifying layout has run.
     */
    public Bitmap mLocus;

    public interface OnLayoutChangedListener {
        void onLayoutChanged();
    }

    private OnLayoutChangedListener mOnLayoutChangedListener = null;

    public LocusImage(Context context) {
        super(context);
    }

    public LocusImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocusImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: laid out at left 0, top 0, right 480, bottom 320, the ratio is 1.5; once set it
        // is positive, so later layouts skip this block.
        if(mRatio < 0 && changed && right > left && bottom > top) {
            if (right <= 320)
                LocusGenerator.setBitmapResolutionScaleFactor(0.75f);
            mRatio = (float) (right -left) /(bottom-top);
            if (mRatio < 0)
                mRatio = 1;

            mLocus = LocusGenerator.createBitmapForLocus(mRatio);

            if(mOnLayoutChangedListener != null)
                mOnLayoutChangedListener.onLayoutChanged();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener l) {
        mOnLayoutChangedListener = l;
    }
}
