/*
 * Handles a tap on the dashboard's buy warning: it tracks an analytics event, then asks the host
 * activity to show another fragment.
 */
package app.norvomex.texting.buy;

import android.view.View;

import app.norvomex.texting.Activities.DashboardActivity;

import shared.app.core.Analytics;

class BuyWarningListener implements View.OnClickListener {
    final DashboardFragment fragment;

    BuyWarningListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Analytics.getInstance().track("Click warning buy");

        // The cast requires the fragment to be hosted by a DashboardActivity.
        DashboardActivity activity = (DashboardActivity) fragment.getActivity();
        activity.showFragment(515, true, null, 512);
    }
}
