/*
 * Handles OK on the logout alert. It clears the stored session, opens the welcome screen and
 * finishes the activity that showLogoutAlert saved in dialogContext, using a slide-down exit
 * animation.
 */
package app.norvomex.texting.Misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.norvomex.texting.Activities.WelcomeActivity;
import app.norvomex.texting.R;

final class LogoutClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences.setSessionId(AppUtils.dialogContext, null );
        final Intent intent = new Intent(AppUtils.dialogContext, WelcomeActivity.class);
        AppUtils.dialogContext.startActivity(intent);
        ((Activity)AppUtils.dialogContext).finish();
        ((Activity)AppUtils.dialogContext).overridePendingTransition(R.anim.stay_in_place, R.anim.slide_down);
    }
}
