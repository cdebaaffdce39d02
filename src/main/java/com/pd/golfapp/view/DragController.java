/*
 * Keeps the state of one drag at a time, starting with a call to startDrag, which must come before
 * the touch events that follow it. Each event passed to onTouchEvent checks the registered targets
 * against the finger's raw screen point. The view under the finger is shown through its pressed
 * state. Up or cancel settles the drop and clears the drag fields. Targets are cast to View, so
 * every DropTarget added here must be a View.
 */
package com.pd.golfapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Follows a drag started by startDrag through the events handed to onTouchEvent. The drop target
 * under the finger is shown pressed; on release the item is dropped there, unless it is the view
 * the drag started from. Release or cancel always ends the drag with DragListener.onDragEnd().
 */
public class DragController {
    /**
     * startDrag passes its action to onDragStart without reading it.
     */
    public static final int DRAG_ACTION_MOVE = 0;

    /**
     * Targets are searched in the order they were added, so where two overlap the one added first
     * gets the drop.
     */
    private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private DragListener mListener;
    /**
     * Stays false when allowDrag refuses, so later events only clear the highlight and end the
     * drag.
     */
    private boolean mDragging = false;
    private View mDragView;
    private DragSource mDragSource;
    private Object mDragInfo;
    /**
     * The highlighted target is kept so that setPressed is called only when the target under the
     * finger changes.
     */
    private DropTarget mLastTarget;
    /**
     * Scratch rect and location are reused on every event, so a hit test allocates nothing.
     */
    private Rect mRect = new Rect();
    private int[] mLocation = new int[2];

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    public DragController(Context context) {
    }

    public void setDragListener(DragListener l) {
        mListener = l;
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mDragView = v;
        mDragSource = source;
        mDragInfo = dragInfo;
        // A refused drag fires no onDragStart, but the view, source and info stay set until the
        // next up or cancel.
        mDragging = source.allowDrag();
        if (mDragging && mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public void removeAllDropTargets() {
        mDropTargets.clear();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Raw coordinates are used because targets are placed with getLocationOnScreen.
        DropTarget target = mDragging ? findDropTarget((int) ev.getRawX(), (int) ev.getRawY()) : null;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setLastTarget(target);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The highlight is cleared before the drop, so no target stays pressed after it.
                setLastTarget(null);
                if (mDragging) {
                    // A cancel never drops, even over a target.
                    boolean success = ev.getAction() == MotionEvent.ACTION_UP && target != null;
                    if (success) {
                        target.onDrop(mDragSource, mDragInfo);
                    }
                    // On a miss the source gets null as its target.
                    mDragSource.onDropCompleted((View) target, success);
                }
                mDragging = false;
                mDragView = null;
                mDragSource = null;
                mDragInfo = null;
                if (mListener != null) {
                    mListener.onDragEnd();
                }
                break;
        }
        return true;
    }

    private void setLastTarget(DropTarget target) {
        if (target != mLastTarget) {
            if (mLastTarget != null)
                ((View) mLastTarget).setPressed(false);
            if (target != null)
                ((View) target).setPressed(true);
            mLastTarget = target;
        }
    }

    /**
     * Returns the shown target containing the screen point, never the dragged view itself.
     */
    private DropTarget findDropTarget(int x, int y) {
        for (DropTarget target : mDropTargets) {
            View v = (View) target;
            if (v == mDragView || !v.isShown())
                continue;
            v.getLocationOnScreen(mLocation);
            // Example: a 50x40 view at screen point (100,200) gives the rect 100..150 by 200..240,
            // and Rect.contains leaves out the right and bottom edges, so x=150 misses.
            mRect.set(mLocation[0], mLocation[1], mLocation[0] + v.getWidth(), mLocation[1] + v.getHeight());
            if (mRect.contains(x, y))
                return target;
        }
        return null;
    }
}
