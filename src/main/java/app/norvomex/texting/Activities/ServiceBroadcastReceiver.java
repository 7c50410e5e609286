/*
 * Forwards a broadcast intent to the conversation fragment's handleIncomingMessage, but only while
 * the dashboard is resumed and that fragment is the one currently shown; any other broadcast is
 * dropped.
 */
package app.norvomex.texting.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.norvomex.texting.buy.DashboardFragment;

class ServiceBroadcastReceiver extends BroadcastReceiver {
    final DashboardActivity activity;

    ServiceBroadcastReceiver(DashboardActivity act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.resumed) {
            if (activity.currentFragment != null && activity.currentFragment == activity.convoFragment) {
                ((DashboardFragment) activity.convoFragment).handleIncomingMessage(intent);
            }
        }
    }
}
