package com.pd.golfapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One metric of the main drawer: a title line above the current and the best value. Taps and long
 * presses go to the OnButtonActionListener; a drop from another button counts as a tap on this
 * one, which is how DrawerView swaps the selected button with it.
 */
public class DrawerButton extends LinearLayout implements DragSource, DropTarget {
    private TextView mTitle;
    private TextView mCurSwing;
    private TextView mBestSwing;
    private OnButtonActionListener mListener;

    public interface OnButtonActionListener {
        void onLongPress(DrawerButton view);

        boolean onSingleTapUp(DrawerButton view);
    }

    public DrawerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = newText(context, 14, LayoutParams.MATCH_PARENT, 0);
        addView(mTitle);
        LinearLayout values = new LinearLayout(context);
        mCurSwing = newText(context, 20, 0, 1);
        mBestSwing = newText(context, 20, 0, 1);
        values.addView(mCurSwing);
        values.addView(mBestSwing);
        addView(values, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView newText(Context context, int sizeSp, int width, float weight) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT, weight));
        return text;
    }

    /**
     * Sets title, current and best value, in that order.
     */
    public void setText(CharSequence[] text) {
        mTitle.setText(text[0]);
        mCurSwing.setText(text[1]);
        mBestSwing.setText(text[2]);
    }

    public CharSequence[] getText() {
        return new CharSequence[]{mTitle.getText(), mCurSwing.getText(), mBestSwing.getText()};
    }

    public void setCurSwingVisible(int visibility) {
        mCurSwing.setVisibility(visibility);
    }

    public void setBestSwingVisible(int visibility) {
        mBestSwing.setVisibility(visibility);
    }

    public void setColor(int curColor, int bestColor) {
        mCurSwing.setTextColor(curColor);
        mBestSwing.setTextColor(bestColor);
    }

    public void setOnButtonActionListener(OnButtonActionListener listener) {
        mListener = listener;
    }

    private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mListener != null)
                mListener.onLongPress(DrawerButton.this);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mListener != null && mListener.onSingleTapUp(DrawerButton.this);
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Drags run through DrawerView, which hands the events to its controller; the button needs none.
     */
    @Override
    public void setDragController(DragController dragController) {
    }

    /**
     * The drag started by a long press ends elsewhere, so the press shown since then is released.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        setPressed(false);
    }

    @Override
    public boolean allowDrag() {
        return true;
    }

    @Override
    public void onDrop(DragSource source, Object dragInfo) {
        if (mListener != null)
            mListener.onSingleTapUp(this);
    }
}
