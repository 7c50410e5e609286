/*
 * Builds a fixed list of name and calling-code pairs once, from two string arrays, and binds each
 * pair to an option_list_item row.
 */
package app.norvomex.texting.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.norvomex.texting.R;
import app.norvomex.texting.data.model.ConversationItem;

/**
 * The calling codes a new conversation can pick from, read from the country_names and
 * country_codes arrays.
 */
public class OptionsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Filled only in the constructor and never changed afterwards.
     */
    private final ArrayList<ConversationItem> items = new ArrayList<>();

    public OptionsAdapter(Context context) {
        this.context = context;
        // The arrays pair up by index, so codes must have at least as many entries as names; extra
        // codes are ignored.
        String[] names = context.getResources().getStringArray(R.array.country_names);
        String[] codes = context.getResources().getStringArray(R.array.country_codes);
        for (int i = 0; i < names.length; i++) {
            items.add(new ConversationItem(names[i], codes[i]));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ConversationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.option_list_item, parent, false);
        }
        // The code is shown after a plus sign, so 1 shows as +1. Both texts are set on every bind,
        // so a recycled row keeps no old values.
        ConversationItem item = items.get(position);
        ((TextView) view.findViewById(R.id.option_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.option_code)).setText("+" + item.getNumber());
        return view;
    }
}
