/*
 * Watches the support chat's items and posts a notification when agent messages newer than the
 * dashboard's lastTimestamp arrive while chat is not open. It reads and writes the dashboard's
 * zopimLaunched and lastTimestamp fields, so that state decides whether each update counts
 * messages or only moves the mark forward.
 */
package app.norvomex.texting.Activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.norvomex.texting.R;

import com.zopim.android.sdk.data.observers.ChatItemsObserver;
import com.zopim.android.sdk.model.items.AgentMessage;
import com.zopim.android.sdk.model.items.RowItem;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.Map;
import java.util.TreeMap;

class UnreadMessageObserver extends ChatItemsObserver {
    final DashboardActivity dashboard;

    UnreadMessageObserver(DashboardActivity mDashboard, Context context) {
        super(context);
        dashboard = mDashboard;
    }

    @Override
    protected void updateChatItems(TreeMap<String, RowItem> treeMap) {
        int counter = 0;
        for(Map.Entry<String,RowItem> entry : treeMap.entrySet()) {
            RowItem value = entry.getValue();
            // Only agent messages matter; every other row type is skipped.
            if(value.getType() != RowItem.Type.AGENT_MESSAGE) {
                continue;
            }
            AgentMessage message = (AgentMessage) value;
            // While chat is open, lastTimestamp is raised to the newest agent message, so those
            // messages are not counted after chat closes; for example, messages at 100 and 200
            // with a mark of 150 leave the mark at 200.
            if(dashboard.zopimLaunched) {
                if(message.getTimestamp() > dashboard.lastTimestamp) {
                    dashboard.lastTimestamp = message.getTimestamp();
                }
            } else {
                // With chat closed the mark does not move, so each update counts the same unseen
                // messages again; for example, a mark of 150 and messages at 100, 200 and 300 give
                // a counter of 2.
                if(message.getTimestamp() > dashboard.lastTimestamp) {
                    counter++;
                }
            }
        }

        if(counter > 0) {
            Intent resultIntent = new Intent(dashboard, ZopimChatActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent that opens the
            // chat screen.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(dashboard, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(dashboard, "incoming");
            mBuilder.setSmallIcon(R.drawable.ic_action_new_small);
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setContentTitle("New Message from Support");
            mBuilder.setContentText("There is an unread message from support");

            NotificationManager mNotificationManager = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1001 replaces any earlier support notification rather than adding
            // another.
            mNotificationManager.notify(1001, mBuilder.build());
        }
    }
}
