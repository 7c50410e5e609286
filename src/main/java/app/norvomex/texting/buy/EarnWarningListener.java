package app.norvomex.texting.buy;

import android.view.View;

import app.norvomex.texting.Activities.DashboardActivity;

import b.a.a.d_2;

class EarnWarningListener implements View.OnClickListener {
    final DashboardFragment fragment;

    EarnWarningListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The click is logged first; the host must be a DashboardActivity to open the offer wall.
        d_2.a().a("Click warning earn");
        ((DashboardActivity) fragment.getActivity()).showOfferWall();
    }
}
