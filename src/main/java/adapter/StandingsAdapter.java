/*
 * Shows standings with the generic table binding, passing every argument to it unchanged.
 */
package adapter;

import android.content.Context;

import java.util.List;

import model.Standing;

public class StandingsAdapter extends TableAdapter {
	public StandingsAdapter(Context context, List<Standing> standings, int headerLayout, int rowLayout,
			String[] columns, int[] viewIds, String groupField) {
		super(context, standings, headerLayout, rowLayout, columns, viewIds, groupField);
	}
}
