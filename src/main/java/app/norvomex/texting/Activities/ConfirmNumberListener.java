/*
 * Handles Yes in the number confirmation dialog from validatePhone by calling sendCode, which
 * returns early while an earlier send is still running.
 */
package app.norvomex.texting.Activities;

import android.content.DialogInterface;

class ConfirmNumberListener
    implements DialogInterface.OnClickListener {
    
    final PhoneVerificationActivity activity;
    
    
    ConfirmNumberListener(PhoneVerificationActivity act) {
        activity = act;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //What to do if the user clicks Yes
        activity.sendCode();
    }
    
}
