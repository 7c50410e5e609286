/*
 * Handles the Close button of the terms dialog built in showTerms by dismissing that dialog.
 */
package app.norvomex.texting.Activities;

import android.content.DialogInterface;

class CloseTermsListener
    implements DialogInterface.OnClickListener {

    final PhoneVerificationActivity activity;
    
    
    CloseTermsListener(PhoneVerificationActivity act) {
        activity = act;
    }

    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
}
