/*
 * Handles the Close button of the privacy policy dialog built in showPrivacyPolicy by dismissing
 * that dialog.
 */
package app.norvomex.texting.Activities;

import android.content.DialogInterface;

class ClosePrivacyListener
    implements DialogInterface.OnClickListener {

    final PhoneVerificationActivity activity;
    
    
    ClosePrivacyListener(PhoneVerificationActivity act) {
        activity = act;
    }
    

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
}
