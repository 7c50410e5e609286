/*
 * When a row in the options list is tapped, puts that item's number, prefixed with "+", in the
 * prefix view and its name in the expand view, then hides the list.
 */
package app.norvomex.texting.Activities;

import android.view.View;
import android.widget.AdapterView;

import app.norvomex.texting.data.model.ConversationItem;

class ContactPickListener implements AdapterView.OnItemClickListener {
    final ConvosActivity activity;

    ContactPickListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes optionsAdapter, so the clicked list must be backed by that adapter.
        ConversationItem item = activity.optionsAdapter.getItem(position);
        activity.prefixView.setText("+" + item.getNumber());
        activity.expandView.setText(item.getName());
        activity.setListVisible(false);
    }
}
