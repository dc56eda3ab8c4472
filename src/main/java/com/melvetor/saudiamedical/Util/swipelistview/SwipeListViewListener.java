package com.melvetor.saudiamedical.Util.swipelistview;

/**
 * Listener for swipe list view events
 */
public interface SwipeListViewListener {
    /**
     * Called when open animation finishes
     *
     * @param position Position of the item
     * @param toRight  Whether open to right
     */
    void onOpened(int position, boolean toRight);

    /**
     * Called when close animation finishes
     *
     * @param position Position of the item
     * @param fromRight  Whether open to right
     */
    void onClosed(int position, boolean fromRight);

    /**
     * Called when open animation changes
     *
     * @param position   Position of the item
     * @param action     Current action
     * @param right Whether open to right
     */
    void onStartOpen(int position, int action, boolean right);

    /**
     * Called when close animation changes
     *
     * @param position   Position of the item
     * @param right Whether open to right
     */
    void onStartClose(int position, boolean right);

    /**
     * Called when user clicks on a front view
     *
     * @param position Position of the item
     */
    void onClickFrontView(int position);

    /**
     * Called when user clicks on a back view
     *
     * @param position Position of the item
     */
    void onClickBackView(int position);

    /**
     * Called when user dismisses items
     *
     * @param reverseSortedPositions All dismissed positions
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * Called when BaseAdapter data change
     *
     */
    void onListChanged();

    /**
     * Called when user swiping
     *
     * @param position Position of the item
     * @param x        Current x translation
     */
    void onMove(int position, float x);

    /**
     * Called when the first item in the list is being bound
     */
    void onFirstListItem();

    /**
     * Called when the last item in the list is being bound
     */
    void onLastListItem();

    /**
     * Called when user has started the choice mode (long press)
     */
    void onChoiceStarted();

    /**
     * Called when user has ended the choice mode (long press)
     */
    void onChoiceEnded();

    /**
     * Called when user selects a item while the choice mode (long press)
     * started
     *
     * @param position Position of the item
     * @param selected Whether select the item
     */
    void onChoiceChanged(int position, boolean selected);

    /**
     * Called to choose the swipe mode of an item
     *
     * @param position Position of the item
     * @return Type of swipe list item
     */
    int onChangeSwipeMode(int position);

    /**
     * Called when user long presses on the front view
     *
     * @param position Position of the item
     */
    void onLongClickFrontView(int position);
}
