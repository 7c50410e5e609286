/*
 * Pull-to-refresh handler that loads the next page of conversations, starting a LoadConvosTask for
 * currentPage + 1 only when none is running, so repeated pulls cannot start overlapping loads.
 */
package app.norvomex.texting.Activities;

import android.widget.ListView;

import app.norvomex.texting.Library.PullToRefreshListView.PullToRefreshBase;

class LoadMoreListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    final ConvosActivity activity;

    LoadMoreListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (activity.loadConvosTask == null) {
            activity.loadConvosTask = activity.new LoadConvosTask();
            activity.loadConvosTask.execute(activity.currentPage + 1);
        }
    }
}
