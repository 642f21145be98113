package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The team names in the action bar's spinner. */
public class SpinnerTeamAdapter extends ArrayAdapter<String> {
	public SpinnerTeamAdapter(Context context, int layout, String[] teams) {
		super(context, layout, teams);
	}
}
