/*
 * Handles the delete confirmation: it shows the fragment's progress dialog and starts a
 * DeleteConvoTask on the saved pendingDeletePosition.
 */
package app.norvomex.texting.buy;

import android.content.DialogInterface;

import app.norvomex.texting.R;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final DashboardFragment fragment;

    ConfirmDialogListener(DashboardFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.progressDialog.setMessage(fragment.getActivity().getString(R.string.doing_delete));
        fragment.progressDialog.show();

        // A second confirmation is ignored while deleteTask is still set, though the progress
        // dialog is shown again.
        if(fragment.deleteTask == null) {
            fragment.deleteTask = fragment.new DeleteConvoTask();

            fragment.deleteTask.execute(fragment.pendingDeletePosition);

            // The saved position is reset to -1 once it has been handed to the task.
            fragment.pendingDeletePosition = -1;
        }
    }
}
