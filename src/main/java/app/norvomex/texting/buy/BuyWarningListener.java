package app.norvomex.texting.buy;

import android.view.View;

import app.norvomex.texting.Activities.DashboardActivity;

import b.a.a.d_2;

class BuyWarningListener implements View.OnClickListener {
    final DashboardFragment fragment;

    BuyWarningListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The click is logged before the cast, so it is recorded even if the cast then fails.
        d_2.a().a("Click warning buy");

        DashboardActivity activity = (DashboardActivity) fragment.getActivity();
        activity.showFragment(515, true, null, 512);
    }
}
