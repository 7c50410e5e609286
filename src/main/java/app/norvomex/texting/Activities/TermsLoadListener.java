/*
 * Called when the terms download ends; it asks the activity to show the dialog, and showTerms
 * returns early while the content is still null.
 */
package app.norvomex.texting.Activities;

import app.norvomex.texting.Misc.TermsPrivacyTask;

class TermsLoadListener
    implements TermsPrivacyTask.OnContentLoadedListener {

    final PhoneVerificationActivity activity;
    
    
    TermsLoadListener(PhoneVerificationActivity act) {
        activity = act;
    }
    
    
    @Override
    public void onContentLoaded(String type) {
        activity.showTerms();
    }
    
}
