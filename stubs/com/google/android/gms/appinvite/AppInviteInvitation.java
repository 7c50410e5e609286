// Stand-in for Play services' app invites (com.google.android.gms.appinvite.AppInviteInvitation).
// The served play-services-appinvite sends invitations through the Google Play services app on the
// device, which can't be had here. The invite screen's result carries the ids of the sent
// invitations as a String[] extra under EXTRA_INVITATION_IDS.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    // Null unless the invite screen returned RESULT_OK with ids.
    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
    }
}
