/*
 * Makes the Done key on the phone number field act like a tap on the Next button, which goes
 * through the activity's onClick into validatePhone.
 */
package app.norvomex.texting.Activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PhoneEnterKeyListener
    implements TextView.OnEditorActionListener {
    
    final PhoneVerificationActivity activity;
    
    
    PhoneEnterKeyListener(PhoneVerificationActivity act) {
        activity = act;
    }
    
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.onClick(activity.nextButton);
        }
        
        // Returning false leaves the action unconsumed, so the field's default Done handling also
        // runs.
        return false;
    }
    
}
