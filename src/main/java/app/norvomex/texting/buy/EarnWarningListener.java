/*
 * Handles a tap on the earn warning: it tracks an analytics event and opens the offer wall through
 * the host, which must be a DashboardActivity.
 */
package app.norvomex.texting.buy;

import android.view.View;

import app.norvomex.texting.Activities.DashboardActivity;

import shared.app.core.Analytics;

class EarnWarningListener implements View.OnClickListener {
    final DashboardFragment fragment;

    EarnWarningListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Analytics.getInstance().track("Click warning earn");
        ((DashboardActivity) fragment.getActivity()).showOfferWall();
    }
}
