/*
 * Lists the team names and sets each row bold or normal, depending on whether its position equals
 * selectedIndex.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** The team names in the sidebar; the selected one in bold. */
public class SidebarTeamAdapter extends ArrayAdapter<String> {
	/**
	 * Set by the caller. Rows show a new value only when they are bound again, e.g. after
	 * notifyDataSetChanged.
	 */
	public int selectedIndex;

	public SidebarTeamAdapter(Context context, int layout, String[] teams) {
		super(context, layout, teams);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
