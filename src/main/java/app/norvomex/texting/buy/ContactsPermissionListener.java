/*
 * Handles a tap by asking the system for READ_CONTACTS on the fragment's activity; the answer
 * arrives in that activity's permission-result callback with request code 1.
 */
package app.norvomex.texting.buy;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

class ContactsPermissionListener implements View.OnClickListener {
    final DashboardFragment fragment;

    ContactsPermissionListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ActivityCompat.requestPermissions(fragment.getActivity(),
                new String[]{Manifest.permission.READ_CONTACTS},
                1
        );
    }
}
