// Stand-in for the rating library net.mediavrog.irr's list adapter wrapper; the library is not
// served by any registry. It passes the wrapped adapter through and, while the rule engine says to
// show the prompt, inserts the prompt view as the row at `position` (when the wrapped list is at
// least that long). Changes of the wrapped adapter and of the engine's decision are passed on to
// the list. It names the wrapped adapter (WrapperListAdapter), so a list can tell its rows'
// positions in it.
package net.mediavrog.irr;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import rating.rules.engine.SessionInfo;

public class IrrAdapter extends BaseAdapter implements WrapperListAdapter {
    private final ListAdapter wrapped;
    private final int position;
    private final View irrView;
    private final SessionInfo engine;

    public IrrAdapter(ListAdapter wrapped, int position, View irrView, SessionInfo engine) {
        this.wrapped = wrapped;
        this.position = position;
        this.irrView = irrView;
        this.engine = engine;

        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        wrapped.registerDataSetObserver(observer);
        engine.registerObserver(observer);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    private boolean showsIrr() {
        return engine.shouldShow() && position <= wrapped.getCount();
    }

    private boolean isIrr(int pos) {
        return pos == position && showsIrr();
    }

    private int wrappedPosition(int pos) {
        return pos > position && showsIrr() ? pos - 1 : pos;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (showsIrr() ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        return isIrr(pos) ? null : wrapped.getItem(wrappedPosition(pos));
    }

    @Override
    public long getItemId(int pos) {
        return isIrr(pos) ? AdapterView.INVALID_ROW_ID : wrapped.getItemId(wrappedPosition(pos));
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    // The prompt row is a single view, so the list must not recycle it for other rows.
    @Override
    public int getItemViewType(int pos) {
        return isIrr(pos) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(wrappedPosition(pos));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !showsIrr() && wrapped.areAllItemsEnabled();
    }

    // The prompt row is not a list item to click; its buttons take the taps.
    @Override
    public boolean isEnabled(int pos) {
        return !isIrr(pos) && wrapped.isEnabled(wrappedPosition(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (isIrr(pos)) {
            return irrView;
        }
        return wrapped.getView(wrappedPosition(pos), convertView, parent);
    }
}
