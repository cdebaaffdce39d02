package com.pd.golfapp.view;

/**
 * Interface defining a view that can receive a drop from a DragController. Only Views may
 * implement it: DragController places and highlights targets as views.
 *
 */
public interface DropTarget {

    /**
     * Called when the item from source is dropped on this view.
     *
     */
    void onDrop(DragSource source, Object dragInfo);
}
