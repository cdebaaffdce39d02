package com.pd.golfapp.view;

import android.view.View;

/**
 * Interface defining an object that can originate a drag
 *
 */
public interface DragSource {

    /**
     * Set the drag controller
     *
     */
    void setDragController(DragController dragController);

    /**
     * This is called when a drag has been completed at this DragSource.
     *
     */
    void onDropCompleted(View target, boolean success);

    boolean allowDrag();
}
