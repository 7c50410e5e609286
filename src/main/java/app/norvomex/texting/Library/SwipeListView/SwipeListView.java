/*
 * Adds swipe-to-reveal rows on top of ListView's own scrolling and clicking. Both touch entry
 * points run handleSwipe first; it tracks one gesture in the down, swiping and scrolling fields
 * and either moves the touched row's front view or leaves the event to ListView. The open row is
 * remembered only as an adapter position in openPosition. slide changes that position and animates
 * the front, layoutChildren reapplies it to recycled rows, and a data change or dismiss forgets
 * it. Listener callbacks report each start, move and end of a slide, and row clicks.
 */
package app.norvomex.texting.Library.SwipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import app.norvomex.texting.R;

/**
 * A ListView whose rows with a front view (@id/swipe_front) over a back view (@id/swipe_back)
 * can be swiped left: the front slides by the left offset and shows the back. One row is open at
 * a time. Rows without both views are not swiped.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_NONE = 0;
    /**
     * handleSwipe acts only when the mode equals this value; any other value, SWIPE_MODE_NONE
     * included, turns swiping off and leaves all touches to ListView.
     */
    public static final int SWIPE_MODE_LEFT = 3;

    // The only action: the front slides to reveal the back view.
    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final long ANIMATION_TIME = 200;

    private final int touchSlop;
    private int swipeMode = SWIPE_MODE_LEFT;
    /**
     * Pixels the front slides left when open. It starts at 0, so fronts never move until it is
     * set.
     */
    private float offsetLeft;
    /**
     * A do-nothing default, so callbacks need no null check.
     */
    private SwipeListViewListener listener = new SwipeListViewListener() { };
    /**
     * Adapter position of the one open row, or INVALID_POSITION when none is open.
     */
    private int openPosition = INVALID_POSITION;

    // The gesture in progress
    private float downX;
    private float downY;
    /**
     * Adapter position under the finger at the down event, or INVALID_POSITION when no row is
     * there.
     */
    private int downPosition;
    /**
     * Front view of the touched row, or null when the row has no back view; with null the gesture
     * can only scroll.
     */
    private View downFront;
    /**
     * swiping and scrolling exclude each other: whichever is set first decides the gesture until
     * the next down event.
     */
    private boolean swiping;
    private boolean scrolling;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any change in the data forgets the open row; the next layout then resets every front to
        // 0.
        adapter.registerDataSetObserver(new ListChangeObserver());
    }

    public void closeOpenItems() {
        if (openPosition != INVALID_POSITION) {
            closeItem(openPosition);
        }
    }

    public void closeItem(int position) {
        if (position == openPosition) {
            listener.onStartClose(position, false);
            // The front is null when the row is off screen; slide then reports onClosed at once
            // without animating.
            slide(position, frontAt(position), false);
        }
    }

    /** Forgets the open row and lets the listener remove the row at the position. */
    public void dismiss(int position) {
        // There is no animation here: the row's front returns to 0 at the next layout, since no
        // position is open.
        openPosition = INVALID_POSITION;
        listener.onDismiss(new int[]{position});
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        View front = child.findViewById(R.id.swipe_front);
        View back = child.findViewById(R.id.swipe_back);
        if (front != null && back != null) {
            // One listener serves both views. It asks the list for the position at click time, so
            // a recycled row reports its current position.
            RowClickListener clickListener = new RowClickListener();
            front.setOnClickListener(clickListener);
            back.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // Rows are recycled, so each shown front takes the state of its position.
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(R.id.swipe_front);
            // The front being dragged is skipped so that a layout pass mid-swipe does not snap it
            // back.
            if (front != null && !(swiping && front == downFront)) {
                // Child i shows position firstVisible + i; for example, child 2 with first visible
                // 10 is position 12.
                front.setTranslationX(getFirstVisiblePosition() + i == openPosition ? -offsetLeft : 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both handlers share the gesture state; when handleSwipe claims a move, ListView's own
        // handling of it is skipped.
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    private boolean handleSwipe(MotionEvent ev) {
        if (swipeMode != SWIPE_MODE_LEFT) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                scrolling = false;
                downPosition = pointToPosition((int) downX, (int) downY);
                downFront = null;
                if (downPosition != INVALID_POSITION) {
                    // pointToPosition gives an adapter position, so the first visible position is
                    // subtracted to find the child.
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    if (row.findViewById(R.id.swipe_back) != null) {
                        downFront = row.findViewById(R.id.swipe_front);
                    }
                }
                // The down event is never consumed, so taps and scrolls still start normally.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (scrolling) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A vertical drag scrolls the list and closes the open row.
                if (!swiping && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // With a 16px slop, dy 30 and dx 10 make the gesture a scroll for good; dy 10
                    // and dx -40 do not.
                    scrolling = true;
                    closeOpenItems();
                    return false;
                }
                if (downFront == null) {
                    return false;
                }
                boolean open = downPosition == openPosition;
                if (!swiping) {
                    // A closed row opens to the left, an open row closes to the right.
                    if (Math.abs(dx) <= touchSlop || (open ? dx < 0 : dx > 0)) {
                        // A closed row needs dx below minus the slop and an open row needs dx
                        // above the slop; any other move waits.
                        return false;
                    }
                    swiping = true;
                    // Stops ancestor views from intercepting the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // A cancel copy of the event ends ListView's own handling of the touch before
                    // the swipe takes over.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (open) {
                        listener.onStartClose(downPosition, false);
                    } else {
                        listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, false);
                    }
                }
                // Measured from the row's resting place and clamped to between -offsetLeft and 0.
                // With an offset of 200, a closed row at dx -50 sits at -50 and at dx -300 sits at
                // -200; an open row at dx +80 sits at -120.
                float x = Math.max(-offsetLeft, Math.min(0, (open ? -offsetLeft : 0) + dx));
                downFront.setTranslationX(x);
                listener.onMove(downPosition, x);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    // A tap that never became a swipe stays with ListView for its click.
                    return false;
                }
                swiping = false;
                // Past a quarter of the offset the swipe changes the row's state; otherwise the
                // row goes back to where it was.
                boolean changed = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(ev.getX() - downX) > offsetLeft / 4;
                // The row ends open when it was open and unchanged, or closed and changed. With an
                // offset of 200 the limit is 50, so a closed row released at dx -60 opens and an
                // open row released at dx +30 stays open; a cancel always restores the former
                // state.
                slide(downPosition, downFront, (downPosition == openPosition) != changed);
                return true;
        }
        return false;
    }

    private View frontAt(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.swipe_front);
    }

    private void slide(int position, View front, boolean open) {
        if (open) {
            // Opening one row first animates the other open row closed, so at most one row is
            // open.
            if (openPosition != INVALID_POSITION && openPosition != position) {
                closeItem(openPosition);
            }
            // openPosition changes before the animation, so a layout during it already places rows
            // by the new state.
            openPosition = position;
        } else if (openPosition == position) {
            openPosition = INVALID_POSITION;
        }

        SlideEndAction end = new SlideEndAction(position, open);
        // With no front to animate, because the row is off screen, the end callback runs at once.
        if (front == null) {
            end.run();
        } else {
            front.animate().translationX(open ? -offsetLeft : 0)
                    .setDuration(ANIMATION_TIME).withEndAction(end);
        }
    }

    // The row's position in the wrapped adapter when the list's adapter wraps one and inserts rows
    // of its own (the rating prompt), so the listener can index its data with it.
    private int dataPosition(int position) {
        if (!(getAdapter() instanceof WrapperListAdapter)) {
            return position;
        }
        ListAdapter wrapped = ((WrapperListAdapter) getAdapter()).getWrappedAdapter();
        Object item = getItemAtPosition(position);
        for (int i = 0; i < wrapped.getCount(); i++) {
            // Items are matched by identity in a linear scan over the wrapped adapter; a row whose
            // item is not there, such as an inserted one, gives INVALID_POSITION.
            if (wrapped.getItem(i) == item) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private class SlideEndAction implements Runnable {
        final int position;
        final boolean open;

        SlideEndAction(int position, boolean open) {
            this.position = position;
            this.open = open;
        }

        @Override
        public void run() {
            if (open) {
                // Runs after the animation ends, or directly from slide when there is no front.
                listener.onOpened(position, false);
            } else {
                listener.onClosed(position, false);
            }
        }
    }

    private class RowClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (position == INVALID_POSITION) {
                return;
            }
            if (v.getId() == R.id.swipe_front) {
                // Front clicks are reported as wrapped-adapter positions and back clicks as the
                // list's own positions.
                listener.onClickFrontView(dataPosition(position));
            } else {
                listener.onClickBackView(position);
            }
        }
    }

    private class ListChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Only onChanged is handled: the open position is dropped and the listener is told.
            openPosition = INVALID_POSITION;
            listener.onListChanged();
        }
    }
}
