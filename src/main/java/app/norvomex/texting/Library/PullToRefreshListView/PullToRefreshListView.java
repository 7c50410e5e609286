/*
 * Supplies a plain ListView to the pull-to-refresh container and decides when a downward drag may
 * start a pull.
 */
package app.norvomex.texting.Library.PullToRefreshListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView made in code; it is ready for a pull when its first row is
 * fully in view (or it has no rows).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        // Child 0 is the first visible row; a top at or below the top padding means nothing above
        // it is hidden, so a top of -5 with padding 0 is not ready.
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }
}
