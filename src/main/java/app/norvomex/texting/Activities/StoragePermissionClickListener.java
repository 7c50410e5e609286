package app.norvomex.texting.Activities;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * Requests read access to external storage when clicked.
 */
class StoragePermissionClickListener implements View.OnClickListener {
    final ConvosActivity activity;

    StoragePermissionClickListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        // The result arrives in the activity's onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                ConvosActivity.REQUEST_READ_EXTERNAL_STORAGE);
    }
}
