/*
 * Makes the dashboard fragment's content layout visible, reaching the fragment through the
 * DashboardLoadTask it was built with.
 */
package app.norvomex.texting.buy;

import android.view.View;

class ShowViewRunnable implements Runnable {
    final DashboardFragment.DashboardLoadTask task;

    ShowViewRunnable(DashboardFragment.DashboardLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.contentLayout.setVisibility(View.VISIBLE);
    }
}
