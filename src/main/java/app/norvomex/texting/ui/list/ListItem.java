/*
 * Holds one drawer row's id, title and type, which ListItemAdapter uses for the item id, the text
 * and the styling. The divider flag starts false and is the only field that can change.
 */
package app.norvomex.texting.ui.list;

/**
 * One row of the drawer list: a phone number (type 256) or a menu entry (type 257).
 */
public class ListItem
{
	public static final int TYPE_NUMBER = 256;
	public static final int TYPE_MENU = 257;

	private final int id;
	private final String title;
	private final int type;
	private boolean showDivider;

	public ListItem(int id, String title, int type)
	{
		this.id = id;
		this.title = title;
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public int getType()
	{
		return type;
	}

	public boolean isShowDivider()
	{
		return showDivider;
	}

	public void setShowDivider(boolean showDivider)
	{
		this.showDivider = showDivider;
	}
}
