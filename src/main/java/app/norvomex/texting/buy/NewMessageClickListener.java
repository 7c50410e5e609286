/*
 * Handles the new-message button by opening ConvosActivity with the fragment's selectedNumber
 * under extra "p". It starts the activity for a result with request code 4099, so the reply comes
 * back to the fragment's onActivityResult.
 */
package app.norvomex.texting.buy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.norvomex.texting.Activities.ConvosActivity;
import app.norvomex.texting.R;

import shared.app.core.Analytics;

class NewMessageClickListener implements View.OnClickListener {
    final DashboardFragment fragment;

    NewMessageClickListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Analytics.getInstance().track("New message button click");

        Intent intent = new Intent(fragment.getActivity(), ConvosActivity.class);
        Bundle extras = new Bundle();
        extras.putString("p", fragment.selectedNumber);
        intent.putExtras(extras);

        fragment.startActivityForResult(intent, 4099);

        // The transition override has to follow the start call directly to apply to this launch.
        fragment.getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_slide);
    }
}
