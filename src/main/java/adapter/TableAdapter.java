/*
 * Binds a list of objects to rows in a sticky-header list. getView reads each item's named fields
 * through MatchUtils.collectFieldValues and writes each one into the view whose id stands at the
 * same index. The header methods group rows by the string value of one field. Columns, view ids,
 * header layout and group field can be swapped after construction through the setters.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.calendar.MatchUtils;
import de.hcsteinheim.app.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/** Rows of public fields in parallel views, in sections of the same group field value. */
public abstract class TableAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	protected final Context context;
	protected final List<?> items;
	private int headerLayout;
	private final int rowLayout;
	private String[] columns;
	private int[] columnIds;
	private String groupField;

	public TableAdapter(Context context, List<?> items, int headerLayout, int rowLayout, String[] columns,
			int[] columnIds, String groupField) {
		this.context = context;
		this.items = items;
		this.headerLayout = headerLayout;
		this.rowLayout = rowLayout;
		this.columns = columns;
		this.columnIds = columnIds;
		this.groupField = groupField;
	}

	public int getRowLayout() {
		return rowLayout;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public void setColumnIds(int[] columnIds) {
		this.columnIds = columnIds;
	}

	public void setHeaderLayout(int headerLayout) {
		this.headerLayout = headerLayout;
	}

	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		HashMap<String, Object> values = MatchUtils.collectFieldValues(items.get(position), columns);
		// columnIds needs at least as many entries as columns. A view missing from the row is
		// skipped, and a missing value shows as the text "null".
		for (int i = 0; i < columns.length; i++) {
			TextView view = row.findViewById(columnIds[i]);
			if (view != null)
				view.setText(String.valueOf(values.get(columns[i])));
		}
		return row;
	}

	private String groupValue(int position) {
		return String.valueOf(MatchUtils.collectFieldValues(items.get(position), new String[] { groupField }).get(groupField));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A new header is inflated on every call; convertView is not reused.
		View header = LayoutInflater.from(context).inflate(headerLayout, parent, false);
		((TextView) header.findViewById(R.id.header_text)).setText(groupValue(position));
		return header;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows whose group values are equal get the same id, so consecutive rows of, say, the same
		// league share one header.
		return groupValue(position).hashCode();
	}
}
