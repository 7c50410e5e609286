/*
 * Binds a list of ConversationRequest objects to recycled convo_list_item rows, each showing the
 * other party's name, a text preview and a time. Delete taps go to a DeleteRequestListener as the
 * row position. The list is read on every call rather than copied, so the rows reflect changes
 * only after the adapter is told to refresh.
 */
package app.norvomex.texting.convos;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import app.norvomex.texting.Messages.ConversationRequest;
import app.norvomex.texting.R;

/**
 * The conversation rows of the dashboard. Each row's back view holds a delete button that is
 * reported to the listener by position.
 */
public class ConvoAdapter extends BaseAdapter {

    public interface DeleteRequestListener {
        void onDeleteRequested(int position);
    }

    private final Activity activity;
    private final List<ConversationRequest> convos;
    private final DeleteRequestListener listener;

    public ConvoAdapter(Activity activity, List<ConversationRequest> convos, DeleteRequestListener listener) {
        this.activity = activity;
        this.convos = convos;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return convos.size();
    }

    @Override
    public ConversationRequest getItem(int position) {
        return convos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row above is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are reused, so every field below is set on each bind; otherwise a recycled row
        // would keep another conversation's text or time.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.convo_list_item, parent, false);
        }
        ConversationRequest convo = convos.get(position);

        ((TextView) view.findViewById(R.id.convo_name)).setText(convo.getOtherName());

        String text = convo.getText();
        // Only an empty text that has images becomes the word Picture; an empty text without
        // images is shown as it is.
        if (TextUtils.isEmpty(text) && convo.hasImages()) {
            text = "Picture";
        }
        ((TextView) view.findViewById(R.id.convo_text)).setText(text);

        // today's messages show the time of day, older ones the date
        Date date = convo.getDate();
        // Stays empty when there is no date, so a recycled row drops its old time.
        String time = "";
        if (date != null) {
            time = DateUtils.isToday(date.getTime())
                    ? DateFormat.getTimeFormat(activity).format(date)
                    : DateFormat.getDateFormat(activity).format(date);
        }
        ((TextView) view.findViewById(R.id.convo_time)).setText(time);

        // A new listener is set on every bind so that a reused row's button reports its current
        // position, not the one it was first bound to.
        view.findViewById(R.id.convo_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteRequested(position);
            }
        });
        return view;
    }
}
