/*
 * Renders the messages of a ConvosActivity as chat bubbles, reading the same ArrayList the caller
 * passes in, so the caller changes that list and then notifies the adapter. Each row is a recycled
 * message_bubble layout. getView resets its side, background, body, status, time and long-press
 * action, because a recycled view still carries the previous message's state. Pictures are loaded
 * by the shared ImageLoader, and a confirmed delete goes back to the activity through
 * deleteMessage.
 */
package app.norvomex.texting.Messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import app.norvomex.texting.Activities.ConvosActivity;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.R;

/**
 * The bubbles of a conversation: incoming on the left, sent on the right. A long press on a sent
 * or received message offers to delete it.
 */
public class MessagesAdapter extends BaseAdapter {
    private final ConvosActivity activity;
    /**
     * Not copied, so the adapter always shows the list's current contents.
     */
    private final ArrayList<ConversationRequest> messages;
    // the activity preloads the pictures into these caches before a bubble shows them
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public MessagesAdapter(ConvosActivity activity, ArrayList<ConversationRequest> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ConversationRequest getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.message_bubble, parent, false);
        }
        final ConversationRequest message = messages.get(position);
        // This flag decides the side, the background and whether a status is shown.
        boolean incoming = message.isIncoming();

        ((LinearLayout) view).setGravity(incoming ? Gravity.START : Gravity.END);
        View bubble = view.findViewById(R.id.bubble);
        bubble.setBackgroundResource(incoming ? R.drawable.bubble_in : R.drawable.bubble_out);

        TextView textView = (TextView) view.findViewById(R.id.bubble_text);
        LinearLayout imagesLayout = (LinearLayout) view.findViewById(R.id.bubble_images);
        // Cleared on every bind, since a recycled row may still hold a previous message's
        // pictures.
        imagesLayout.removeAllViews();
        if (message.hasImages()) {
            // A message with pictures shows no text at all.
            textView.setVisibility(View.GONE);
            // pictures show once the activity has finished downloading them
            if (message.isLoading()) {
                imagesLayout.setVisibility(View.GONE);
            } else {
                imagesLayout.setVisibility(View.VISIBLE);
                // 200dp bounds each picture's width and height, and adjustViewBounds keeps its
                // aspect ratio within them.
                int maxSize = AppUtils.dpToPixels(200);
                for (String url : message.getImageUrls()) {
                    ImageView imageView = new ImageView(activity);
                    imageView.setAdjustViewBounds(true);
                    imageView.setMaxWidth(maxSize);
                    imageView.setMaxHeight(maxSize);
                    imagesLayout.addView(imageView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Every call passes the same options, so the loader serves the cached
                    // pictures.
                    ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                }
            }
        } else {
            imagesLayout.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message.getText());
        }

        TextView statusView = (TextView) view.findViewById(R.id.bubble_status);
        String status = message.getStatus();
        // Received messages, and sent ones without a status, show no status line.
        if (incoming || TextUtils.isEmpty(status)) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            // "pending" reads as Sending…; any other status is shown as the server sent it.
            statusView.setText(status.equals("pending") ? "Sending\u2026" : status);
        }

        // The time uses the device's time format, such as 14:05 or 2:05 PM according to the user's
        // 12/24-hour setting; a null date leaves it blank.
        TextView timeView = (TextView) view.findViewById(R.id.bubble_time);
        timeView.setText(message.getDate() == null ? ""
                : DateFormat.getTimeFormat(activity).format(message.getDate()));

        // only messages the server knows (those with an id) can be deleted
        if (TextUtils.isEmpty(message.getId())) {
            // Both steps are needed because a recycled row may still carry the previous message's
            // listener.
            bubble.setOnLongClickListener(null);
            bubble.setLongClickable(false);
        } else {
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the press, so no click follows.
                    confirmDelete(message);
                    return true;
                }
            });
        }
        return view;
    }

    private void confirmDelete(final ConversationRequest message) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.delete_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Yes button acts; No just closes the dialog.
                        activity.deleteMessage(message);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }
}
