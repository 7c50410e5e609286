/*
 * Renders a fixed ListItem array as drawer rows, sizing and colouring each title by its type and
 * showing the divider each item asks for. It highlights the row at the position held in selected,
 * and any change to the highlight goes through setSelected, which redraws the list.
 */
package app.norvomex.texting.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.norvomex.texting.R;

/**
 * Drawer rows from R.layout.drawer_list_item. Number rows are larger and darker than menu rows;
 * the selected row (-1 for none) gets a highlight background.
 */
public class ListItemAdapter extends BaseAdapter
{
	private static final int COLOR_NUMBER = 0xFF212121;
	private static final int COLOR_MENU = 0xFF616161;
	private static final int COLOR_SELECTED = 0xFFD6E4F0;

	private final LayoutInflater inflater;
	private final ListItem[] items;
	private int selected;

	public ListItemAdapter(Context context, ListItem[] items, int selected)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.selected = selected;
	}

	/**
	 * A position that matches no row, such as -1, clears the highlight; notifyDataSetChanged makes
	 * the visible rows rebind with the new value.
	 */
	public void setSelected(int position)
	{
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public ListItem getItem(int position)
	{
		return items[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the item's own id rather than its position.
		return items[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are restyled in full below, since size, colour, divider and background all
		// depend on the item now bound.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

		final ListItem item = items[position];
		final TextView text = (TextView) convertView.findViewById(R.id.drawer_item_text);
		text.setText(item.getTitle());

		if (item.getType() == ListItem.TYPE_NUMBER)
		{
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setTextColor(COLOR_NUMBER);
		}
		else
		{
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			text.setTextColor(COLOR_MENU);
		}

		convertView.findViewById(R.id.drawer_item_divider)
				.setVisibility(item.isShowDivider() ? View.VISIBLE : View.GONE);
		convertView.setBackgroundColor(position == selected ? COLOR_SELECTED : Color.TRANSPARENT);

		return convertView;
	}
}
