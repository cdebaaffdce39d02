/*
 * ImageView whose wallpaper is wider than the view; it is scrolled so that its left or right part
 * shows. scrollToLeft and scrollToRight either jump or animate between the two ends. The animation
 * is mScrollRunnable, reposted on a Handler every 8 ms until 100 percent, which takes 400 ms. When
 * golfer animation is enabled, a separate ImageView slides a golfer across the screen during the
 * scroll and swaps between front and side images halfway, while the gallery ViewFlow is hidden.
 * The slide view, gallery and switch button must be set before an animated scroll, and the scroll
 * range is measured on the first layout.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pd.golfapp.adapter.GolfGalleryAdapter;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.ImageFlipper;
import com.pd.gsapro.R;

public class WallpaperImageView extends ImageView {

    /**
     * Source wallpaper size; the image is scaled to the view height, and these give the overflow
     * width.
     */
    private static final int ORIGINAL_IMAGE_WIDTH_PX = 900;
    private static final int ORIGINAL_IMAGE_HEIGHT_PX = 920;

    /**
     * 8 ms between frames and 4 ms per percent, so a full scroll takes 400 ms.
     */
    private static final int ANIMATION_DELAY = 8;
    private static final int ANIMATION_DURATION_PER_PERCENT = 4;

    /**
     * Resource currently decoded into the slide view, or -1 for none; used to skip repeat decodes.
     */
    private int mResId = -1;

    // indexed by the southpaw flag
    private static final int[] MALE_FRONT_RES_ARR = { R.drawable.golfer_front_01, R.drawable.golfer_front_01_left };
    private static final int[] MALE_SIDE_RES_ARR = { R.drawable.golfer_side_01, R.drawable.golfer_side_01_left };

    // indexed by the southpaw flag
    private static final int[] FEMALE_FRONT_RES_ARR = { R.drawable.f0_female, R.drawable.f0_female_left };
    private static final int[] FEMALE_SIDE_RES_ARR = { R.drawable.s0_female, R.drawable.s0_female_left };

    private float mScaleRatio;

    private int mScreenWidth;
    /**
     * Used as an index into the two-entry arrays, so it must be 0 or 1.
     */
    private int mIsSouthPaw;
    /**
     * Half of the horizontal overflow, so the two ends lie at scroll x = -mScrollPadding and
     * +mScrollPadding.
     */
    private int mScrollPadding;

    private long mAnimationStartTime;
    private float mGolferImageViewWidth;

    /**
     * Guards scrollToLeft and scrollToRight, so a repeated call in the same direction does
     * nothing.
     */
    private boolean mIsWallpaperOnLeft;
    private boolean mIsInit;

    private boolean mIsToLeft;
    private boolean mIsSlideImageChanged;
    private boolean mIsDisplayGolferAnimation;

    private Handler mHandler;
    private ViewFlow mViewFlowView;
    private ImageView mGolferSlideImageView;
    private Button mSwitchViewButton;

    public WallpaperImageView(Context context) {
        super(context);
    }

    public WallpaperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallpaperImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs its setup on the first layout only, because sizes are zero before then. Example: a
     * 540×460 view gives a ratio of 0.5 and a scaled width of 450, so the padding is (|450 − 540|
     * / 2 − 0.5) truncated to 44. The view then starts on the left end.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!mIsInit) {
            mIsInit = true;

            if (mGolferSlideImageView != null) {
                mGolferImageViewWidth = mGolferSlideImageView.getWidth();

                mIsSlideImageChanged = false;
            }

            mScreenWidth = this.getWidth();
            mScaleRatio = (float) this.getHeight() / ORIGINAL_IMAGE_HEIGHT_PX;
            mScrollPadding = (int) (Math.abs(ORIGINAL_IMAGE_WIDTH_PX * mScaleRatio - this.getWidth()) / 2f - 0.5f);

            scrollToLeft(false);
        }
    }

    public void setIsDisplayGolferSlideAnimation(boolean isDisplayGolferAnimation) {

        this.mIsDisplayGolferAnimation = isDisplayGolferAnimation;
    }

    /**
     * A negative scroll x moves the content right, which shows the wallpaper's left part.
     */
    public void scrollToLeft(boolean isWithAnimation) {
        if (mIsWallpaperOnLeft) {
            return;
        }

        mIsWallpaperOnLeft = true;

        if (!isWithAnimation) {
            scrollTo(-mScrollPadding, 0);
            invalidate();
        } else {
            startScrollAnimation(true);
        }
    }

    public void scrollToRight(boolean isWithAnimation) {
        if (!mIsWallpaperOnLeft) {
            return;
        }

        mIsWallpaperOnLeft = false;

        if (!isWithAnimation) {
            scrollTo(mScrollPadding, 0);
            invalidate();
        } else {
            startScrollAnimation(false);
        }
    }

    public void setGolferSlideImageView(ImageView imageView) {

        mGolferSlideImageView = imageView;
    }

    public void setGalleryView(ViewFlow viewFlow) {

        mViewFlowView = viewFlow;
    }

    public void setSwitchViewButton(Button button) {

        mSwitchViewButton = button;
    }

    /**
     * Disables the switch button until the run finishes. The starting golfer image is the side
     * image when moving left and the front image when moving right, picked by gender setting and
     * by the southpaw flag of the selected swing.
     */
    private void startScrollAnimation(boolean toLeft) {

        mSwitchViewButton.setEnabled(false);
        mIsToLeft = toLeft;
        mAnimationStartTime = System.currentTimeMillis();

        if (mIsDisplayGolferAnimation) {
            mIsSouthPaw = ((GolfGalleryAdapter) mViewFlowView.getAdapter()).getCurrentSwingData(mViewFlowView.getSelectedItemPosition(),
                    mViewFlowView.getSelectedView()).getIsSouthpaw();
            int resId = mIsToLeft ?
                    ((SystemSettings.getIsFemaleGolf()) ? FEMALE_SIDE_RES_ARR[mIsSouthPaw] : MALE_SIDE_RES_ARR[mIsSouthPaw])
                    : ((SystemSettings.getIsFemaleGolf()) ? FEMALE_FRONT_RES_ARR[mIsSouthPaw] : MALE_FRONT_RES_ARR[mIsSouthPaw]);
            setGolferSlideImage(resId);

            mGolferSlideImageView.setVisibility(View.VISIBLE);

            mViewFlowView.setVisibility(View.GONE);
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.removeCallbacks(mScrollRunnable);
        mHandler.post(mScrollRunnable);
    }

    private Runnable mScrollRunnable = new Runnable() {
        public void run() {

            mHandler.removeCallbacks(this);
            // Elapsed time over 4 ms per percent, capped at 100; travel is 2 × padding × percent.
            // Example: padding 44 at 200 ms gives 50 percent and 44 px.
            int percent = (int) ((System.currentTimeMillis() - mAnimationStartTime) / ANIMATION_DURATION_PER_PERCENT);

            percent = Math.min(percent, 100);

            int remainingDistance = (int) (mScrollPadding * 2 * (1.0 * percent / 100));

            // Reads the view's own padding, not the scroll offset. With zero padding the else
            // branch maps travel onto the range −padding…+padding; at 50 percent this gives
            // scrollTo(0), the center.
            if ((mIsToLeft ? getPaddingRight() : getPaddingLeft()) != 0) {
                setPadding(!mIsToLeft, Math.max(mScrollPadding - remainingDistance, 0));
            } else {
                setPadding(mIsToLeft, Math.min(remainingDistance - mScrollPadding, mScrollPadding * 2));
            }

            if (mIsDisplayGolferAnimation) {
                int golferRemainingDistance = (int) (mScreenWidth * (1.0 * percent / 100));

                // The golfer slides out until its center passes the screen center plus half its
                // width. After that the image swaps once and the golfer enters from the opposite
                // side. Example: with width 540 and golfer 200 the swap comes at 370 px, near 69
                // percent.
                if (golferRemainingDistance <= mScreenWidth / 2 + mGolferImageViewWidth / 2) {
                    mGolferSlideImageView.scrollTo((mIsToLeft ? -1 : 1) * (golferRemainingDistance), 0);
                } else {
                    if (!mIsSlideImageChanged) {
                        int resId = mIsToLeft ?
                                ((SystemSettings.getIsFemaleGolf()) ? FEMALE_FRONT_RES_ARR[mIsSouthPaw] : MALE_FRONT_RES_ARR[mIsSouthPaw])
                                : ((SystemSettings.getIsFemaleGolf()) ? FEMALE_SIDE_RES_ARR[mIsSouthPaw] : MALE_SIDE_RES_ARR[mIsSouthPaw]);
                        setGolferSlideImage(resId);

                        mIsSlideImageChanged = true;
                    }

                    golferRemainingDistance = mIsToLeft ?
                            (int) (mScreenWidth + mGolferImageViewWidth / 2 - golferRemainingDistance) :
                            (int) (golferRemainingDistance - mScreenWidth + mGolferImageViewWidth / 2);

                    mGolferSlideImageView.scrollTo(golferRemainingDistance, 0);
                }
            }

            // Full travel ends the run: the golfer bitmap is released, the slide view is reset,
            // the gallery reappears and the button is enabled again. A padding of 0 ends on the
            // first frame.
            if (remainingDistance >= mScrollPadding * 2) {
                if (mIsDisplayGolferAnimation) {
                    setGolferSlideImage(-1);
                    mGolferSlideImageView.setVisibility(View.GONE);
                    mGolferSlideImageView.scrollTo(0, 0);
                    mIsSlideImageChanged = false;

                    mViewFlowView.setVisibility(View.VISIBLE);
                }

                mSwitchViewButton.setEnabled(true);
            }
            else {
                mHandler.postDelayed(this, ANIMATION_DELAY);
            }
        }
    };

    /**
     * Scrolls rather than setting View padding; true moves to the left end, false to the right.
     */
    private void setPadding(boolean right, int padding) {
        if (right) {
            scrollTo(-padding, 0);
        } else {
            scrollTo(padding, 0);
        }
        invalidate();
    }

    /**
     * Does nothing for the current resource or when settings hide the golfer. It recycles the
     * bitmap kept in the view's tag before decoding the new one, and -1 only clears the image.
     */
    public void setGolferSlideImage(int resId) {
        if (mResId != resId && !SystemSettings.getIsHideGolfer()) {
            Bitmap imageBitmap = (Bitmap) mGolferSlideImageView.getTag();
            if (imageBitmap != null) {
                imageBitmap.recycle();
            }

            imageBitmap = resId == -1 ?
                    null :
                    ImageFlipper.decodeImageBaseScreenSize(getContext(), resId);

            mGolferSlideImageView.setImageBitmap(imageBitmap);
            if (imageBitmap != null) {
                mGolferSlideImageView.setTag(imageBitmap);
            }

            mResId = resId;
        }
    }
}
