/*
 * Builds a vertical pull-to-refresh container: a hidden header TextView on top and a subclass-made
 * view filling the rest. onInterceptTouchEvent watches each gesture and claims it once the inner
 * view reports it is at its top and the finger has moved down past the touch slop. onTouchEvent
 * then stretches the header and, on release, decides whether to refresh. Both handlers share the
 * pulling and refreshing flags, and no gesture is claimed while refreshing is set, until
 * onRefreshComplete clears it.
 */
package app.norvomex.texting.Library.PullToRefreshListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.norvomex.texting.R;

/**
 * A vertical layout holding a header above a refreshable view. Dragging down while the view is
 * at its top and releasing past the threshold shows "Loading…" in the header and calls the
 * listener once; onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    // Finger travel (past the touch slop) needed to start a refresh on release.
    private static final int PULL_THRESHOLD_DP = 64;

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView header;
    private final T refreshableView;
    private final int touchSlop;
    /**
     * Touch slop plus 64dp in pixels; for example, a slop of 16px at density 2 gives 16 + 128 =
     * 144px.
     */
    private final int pullThreshold;
    private final int headerPadding;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    /**
     * The Y the pull is measured from; it is reset on every down event and moved while the inner
     * view is not yet at its top.
     */
    private float startY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = touchSlop + (int) (PULL_THRESHOLD_DP * density);
        headerPadding = (int) (12 * density);

        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, headerPadding, 0, headerPadding);
        header.setVisibility(GONE);
        // Added first, so it sits above the refreshable view.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Called from this constructor before any subclass constructor body has run, so the
        // subclass must not rely on its own fields here.
        refreshableView = createRefreshableView(context, attrs);
        // Zero height with weight 1 lets the inner view take all the height the header leaves.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first content at the top. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        // Also re-enables intercepting, which stays off while a refresh runs.
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            // Returning false leaves every event of the gesture to the inner view.
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The pull is measured from where the view reached its top (or the lowest
                // point since), so scrolling up to the top does not count as pulling.
                if (!pulling) {
                    if (!isReadyForPull() || ev.getY() < startY) {
                        startY = ev.getY();
                    } else if (ev.getY() - startY > touchSlop) {
                        pulling = true;
                        header.setText(R.string.pull_to_refresh);
                        header.setVisibility(VISIBLE);
                    }
                }
                break;
        }
        // Once this is true, the rest of the gesture goes to onTouchEvent and the inner view
        // receives a cancel.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return false;
        }

        // The distance includes the slop already travelled, because startY is not moved when
        // pulling begins.
        float distance = ev.getY() - startY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header grows with a third of the drag.
                header.setPadding(0, headerPadding + (int) Math.max(0, distance / 3), 0, headerPadding);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                header.setPadding(0, headerPadding, 0, headerPadding);
                // A cancel never refreshes. With a 144px threshold, releasing at 150px refreshes
                // and releasing at 120px only hides the header.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= pullThreshold) {
                    // The header stays visible with the refreshing text until onRefreshComplete.
                    refreshing = true;
                    header.setText(R.string.refreshing);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else {
                    header.setVisibility(GONE);
                }
                break;
        }
        return true;
    }
}
