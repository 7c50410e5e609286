/*
 * Turns push data messages into system notifications, in-app broadcasts or both, chosen by the
 * "type" key; unknown or missing types are dropped. Each notification kind uses a fixed id (1
 * generic, 2 low credits, 3 undelivered, 5 incoming), so a new notification of the same kind
 * replaces the old one. Handlers check the conversation fields in AppUtils. When a message belongs
 * to the conversation on screen, they send a local "ActionConvosNotification" broadcast that
 * carries every data pair as an extra, instead of or besides a notification. A tapped notification
 * opens a back stack made of the welcome screen's parents, the dashboard and the target screen.
 */
package app.norvomex.texting.Misc;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import app.norvomex.texting.Activities.ConvosActivity;
import app.norvomex.texting.Activities.DashboardActivity;
import app.norvomex.texting.Activities.WelcomeActivity;
import app.norvomex.texting.R;

import shared.app.core.Analytics;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessage";

    /**
     * Set on each message before dispatch, since the low-credit and generic handlers track events
     * through it.
     */
    private Analytics analytics;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        Map<String, String> data = message.getData();

        // A message without a data map is ignored before analytics is started.
        if (data == null) {
            return;
        }

        analytics = Analytics.getInstance();
        analytics.start(this);

        final String type = data.get("type");
        if (type == null) {
            return;
        }

        Log.d(TAG, "type: " + type);

        switch (type) {
            case "generic-message":
                handleGenericMessage(data);
                break;
            case "incoming":
                handleIncoming(data);
                break;
            case "sent-sms":
                handleSentSms(data);
                break;
            case "low-credits":
                handleLowCredits(data);
                break;
            case "undelivered-sms":
                handleUndeliveredSms(data);
                break;
        }
    }

    private void handleUndeliveredSms(Map<String, String> data) {
        final String title = data.get("title");
        final String text = data.get("text");
        final String my_number = data.get("p");
        final String other_number = data.get("o");

        // Outside the open conversation the user gets a notification; inside it, the open screen
        // is told through a broadcast instead.
        if (!isActiveConversation(my_number, other_number)) {
            final Intent notificationIntent = new Intent(this, ConvosActivity.class);
            // All data pairs, including title and text, ride along as extras for the conversation
            // screen to read.
            for (Map.Entry<String, String> e : data.entrySet()) {
                notificationIntent.putExtra(e.getKey(), e.getValue());
            }

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(WelcomeActivity.class);
            // The dashboard sits below the conversation screen in the stack, so Back from the
            // opened conversation lands on it.
            stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            // The request code is the notification id, so with FLAG_UPDATE_CURRENT only a later
            // notification of the same kind, which replaces this one, replaces its extras.
            final PendingIntent pendingIntent = stackBuilder.getPendingIntent(3, PendingIntent.FLAG_UPDATE_CURRENT);
            showNotification(title, text, 3, pendingIntent);
        } else {
            final Intent localIntent = new Intent("ActionConvosNotification");
            for (Map.Entry<String, String> e : data.entrySet()) {
                localIntent.putExtra(e.getKey(), e.getValue());
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    private void handleLowCredits(Map<String, String> data) {
        analytics.track("Low credit notification");

        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        // Uses the same extra value as the generic message's buy path, so both open the dashboard
        // the same way.
        notificationIntent.putExtra("open_fragment", 515);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(WelcomeActivity.class);
        stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 2 matches the notification id, which keeps this PendingIntent apart from
        // those of the other kinds.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = data.get("title");
        String text = data.get("text");

        showNotification(title, text, 2, pendingIntent);
    }

    private void handleSentSms(Map<String, String> data) {
        final String my_number = data.get("p");
        final String other_number = data.get("o");

        // A sent message needs no notification; only an open conversation with these numbers is
        // told about it.
        if (!isActiveConversation(my_number, other_number))
            return;

        final Intent localIntent = new Intent("ActionConvosNotification");
        for (Map.Entry<String, String> e : data.entrySet()) {
            localIntent.putExtra(e.getKey(), e.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void handleIncoming(Map<String, String> data) {
        String title = data.get("title");
        String text = data.get("text");

        final String my_number = data.get("p");
        final String other_number = data.get("o");

        // When present, the count replaces the text and must be a decimal integer: 1 gives "You
        // have received an image" and 3 gives "You have received 3 images".
        if (data.containsKey("img_url_count")) {
            final int count = Integer.valueOf(data.get("img_url_count"));
            if (count == 1) {
                text = "You have received " + "an image";
            } else {
                text = "You have received " + String.format(Locale.US, "%d images", count);
            }
        }

        if (!isActiveConversation(my_number, other_number)) {
            Intent notificationIntent = new Intent(this, ConvosActivity.class);
            for (Map.Entry<String, String> e : data.entrySet()) {
                notificationIntent.putExtra(e.getKey(), e.getValue());
            }

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(WelcomeActivity.class);
            stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            final PendingIntent pendingIntent = stackBuilder.getPendingIntent(5, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "mOther="+other_number);

            // Built here rather than in showNotification so it can set high priority, the sender
            // as a tel: person and a group per other number. Unlike showNotification, it sets no
            // sound.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "incoming");

            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.logo_email);
            builder.setColor(Color.WHITE);
            builder.setContentTitle(title);
            builder.setContentText(text);
            final String uri = Uri.fromParts("tel", other_number, null).toString();
            builder.addPerson(uri);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Grouping by the other party's number collects notifications per conversation, though
            // id 5 means each new one replaces the previous one.
            builder.setGroup(other_number);
            builder.setContentIntent(pendingIntent);

            final NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.notify(5, builder.build());
        }

        // Sent whether or not a notification was shown, so a listening conversation screen can
        // refresh either way.
        final Intent localIntent = new Intent("ActionConvosNotification");
        for (Map.Entry<String, String> e : data.entrySet()) {
            localIntent.putExtra(e.getKey(), e.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void handleGenericMessage(Map<String, String> data) {

        // Lets the server name an analytics event to record for this push.
        if (data.containsKey("localytics-event")) {
            final String event_name = data.get("localytics-event");
            analytics.track(event_name);
        }

        // Only the exact string "true" takes the buy path; any other value opens the plain
        // dashboard.
        if ("true".equals(data.get("goto-buy"))) {
            Intent notificationIntent = new Intent(this, DashboardActivity.class);
            notificationIntent.putExtra("open_fragment", 515);

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(WelcomeActivity.class);
            stackBuilder.addNextIntent(new Intent(this, DashboardActivity.class));
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
            final String title = data.get("title");
            final String text = data.get("text");
            showNotification(title, text, 1, pendingIntent);
        } else {
            Intent intent = new Intent(this, DashboardActivity.class);
            // Without the buy flag, the stack ends at the dashboard with no extra.
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(WelcomeActivity.class);
            stackBuilder.addNextIntent(intent);
            final String title = data.get("title");
            final String text = data.get("text");
            // Both branches share id 1, so a generic message replaces any earlier one.
            showNotification(title, text, 1, stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    // True when the conversation between these two numbers is currently on screen
    private boolean isActiveConversation(final String myPhone, final String other) {
        // Both stored numbers must be non-empty, so a screen that set the flag without numbers
        // never counts as active. Matching is exact string equality on both numbers.
        return AppUtils.conversationOpen
                && !TextUtils.isEmpty(AppUtils.activeConversationPhone)
                && !TextUtils.isEmpty(AppUtils.activeConversationOther)
                && AppUtils.activeConversationPhone.equals(myPhone)
                && AppUtils.activeConversationOther.equals(other);
    }

    private void showNotification(String title, String text, int id, PendingIntent pendingIntent) {
        // No notification is shown without a tap target.
        if (pendingIntent == null) {
            return;
        }

        // Shares the "incoming" channel with incoming messages and plays the default notification
        // sound.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "incoming");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.logo_email);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundUri);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        final NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.notify(id, builder.build());
    }
}
