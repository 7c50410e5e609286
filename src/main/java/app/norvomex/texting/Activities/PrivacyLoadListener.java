/*
 * Called when the privacy policy download ends; it asks the activity to show the dialog, and
 * showPrivacyPolicy returns early while the content is still null.
 */
package app.norvomex.texting.Activities;

import app.norvomex.texting.Misc.TermsPrivacyTask;

class PrivacyLoadListener
    implements TermsPrivacyTask.OnContentLoadedListener {

    final PhoneVerificationActivity activity;
    
    
    PrivacyLoadListener(PhoneVerificationActivity act) {
        activity = act;
    }
    
    
    @Override
    public void onContentLoaded(String type) {
        activity.showPrivacyPolicy();
    }
    
}
