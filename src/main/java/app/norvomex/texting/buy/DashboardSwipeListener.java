/*
 * Turns swipe-list events into actions on DashboardFragment's shared convos list. A tap on the
 * front view opens that conversation, and a tap on the back view closes the swiped row. A
 * dismissal removes conversations and either refreshes convoAdapter or switches to the empty
 * layout. The remaining callbacks do nothing.
 */
package app.norvomex.texting.buy;

import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import app.norvomex.texting.Library.SwipeListView.SwipeListViewListener;

class DashboardSwipeListener extends SwipeListViewListener {
    final DashboardFragment fragment;

    DashboardSwipeListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClickFrontView(int position) {
        // A stale position can reach this check, for example pos=5 when size=5; it is logged to
        // Crashlytics and the tap is ignored.
        if(position >= fragment.convos.size()) {
            Crashlytics.log("Clicking out of bounds conversation, pos="+String.valueOf(position)+" size="+String.valueOf(fragment.convos.size()));
            Log.d("DashboardFragment", "onClickFrontView: Skipping click");
            return;
        }

        String number = fragment.convos.get(position).getOtherNumber();
        String name = fragment.convos.get(position).getOtherName();
        fragment.openConversation(number,name);
    }

    @Override
    public void onClickBackView(int position) {
        fragment.swipeList.closeItem(position);
    }

    @Override
    public void onOpened(int position, boolean toRight) {

    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {

    }

    @Override
    public void onStartClose(int position, boolean right) {

    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
        // Positions arrive highest first, so removing index 4 before index 1 keeps the lower index
        // pointing at the same item.
        for(int position : reverseSortedPositions) {
            fragment.convos.remove(position);
        }

        // When the list becomes empty, the content layout is hidden instead of the adapter being
        // notified.
        if(fragment.convos.isEmpty()) {
            fragment.contentLayout.setVisibility(View.GONE);
            fragment.emptyLayout.setVisibility(View.VISIBLE);
        }
        else {
            fragment.convoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMove(int position, float x) {

    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {

    }
}
