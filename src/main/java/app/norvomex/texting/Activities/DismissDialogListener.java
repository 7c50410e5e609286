/*
 * Dialog button handler that only dismisses the dialog it was clicked in; the purchase-completed
 * alert uses it for its OK button.
 */
package app.norvomex.texting.Activities;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final PurchaseFinishedListener owner;

    DismissDialogListener(PurchaseFinishedListener listener) {
        owner = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
