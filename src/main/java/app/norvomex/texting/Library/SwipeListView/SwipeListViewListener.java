/*
 * Receives SwipeListView events, and subclasses override only what they need. SwipeListView always
 * passes false for the boolean direction arguments, and onMove's x is the front's translation,
 * between minus the offset and 0.
 */
package app.norvomex.texting.Library.SwipeListView;

/**
 * Callbacks of a SwipeListView; every one does nothing unless overridden.
 */
public abstract class SwipeListViewListener {

    public void onStartOpen(int position, int action, boolean right) {
    }

    public void onOpened(int position, boolean toRight) {
    }

    public void onStartClose(int position, boolean right) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onMove(int position, float x) {
    }

    // The position is the row's in the wrapped adapter when the list's adapter wraps one.
    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }

    public void onDismiss(int[] reverseSortedPositions) {
    }

    public void onListChanged() {
    }
}
