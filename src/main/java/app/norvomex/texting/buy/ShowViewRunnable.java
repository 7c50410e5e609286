package app.norvomex.texting.buy;

import android.view.View;

/**
 * Changes a view's visibility, so it must run on the main thread.
 */
class ShowViewRunnable implements Runnable {
    final DashboardFragment.DashboardLoadTask outer;

    ShowViewRunnable(DashboardFragment.DashboardLoadTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.contentLayout.setVisibility(View.VISIBLE);
    }
}
