/*
 * Builds one to three tabs of goalscorer tables from one shared list of row maps. The pages list
 * records which kinds (all, home, guest) are shown, in order. getItem filters the rows for a page
 * and hands them to a new PageFragment through its arguments bundle. PageFragment binds them to a
 * ListView with a SimpleAdapter whose columns depend on the details flag.
 */
package adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import model.SportKind;

/** The goalscorers tables: all, and for a game the home and the guest team's. */
public class GoalscorersPagerAdapter extends FragmentPagerAdapter {
	/**
	 * These values are also indexes into the titles array in getPageTitle, so their order must
	 * match tab_all, tab_home and tab_guest.
	 */
	private static final int ALL = 0, HOME = 1, GUEST = 2;
	private final ArrayList<HashMap<String, Object>> goalscorers;
	/**
	 * Maps a pager position to a page kind. ALL is always first, so a squad, or both tab flags
	 * off, gives a single page.
	 */
	private final ArrayList<Integer> pages = new ArrayList<>();
	private final boolean showDetails;

	public GoalscorersPagerAdapter(FragmentManager fragmentManager, ArrayList<HashMap<String, Object>> goalscorers,
			SportKind sport, boolean isSquad, boolean showHomeTab, boolean showGuestTab, boolean showDetails) {
		super(fragmentManager);
		this.goalscorers = goalscorers;
		this.showDetails = showDetails;
		pages.add(ALL);
		if (!isSquad && showHomeTab)
			pages.add(HOME);
		if (!isSquad && showGuestTab)
			pages.add(GUEST);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		int[] titles = { R.string.tab_all, R.string.tab_home, R.string.tab_guest };
		// Example: showHomeTab false and showGuestTab true give pages [ALL, GUEST], so position 1
		// reads titles[2], the guest title.
		return Application.getInstance().getString(titles[pages.get(position)]);
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		for (HashMap<String, Object> row : goalscorers)
			if (pages.get(position) == ALL || row.get("home").equals(pages.get(position) == HOME))
				rows.add(row);
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		// The rows and the flag live in the arguments, which the fragment manager restores when it
		// recreates the fragment without this adapter.
		args.putSerializable("rows", rows);
		args.putBoolean("details", showDetails);
		fragment.setArguments(args);
		return fragment;
	}

	/** One table; the penalty goals column only with details. */
	public static class PageFragment extends Fragment {
		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_goalscorers, container, false);
			boolean details = requireArguments().getBoolean("details");
			String[] fields = details ? new String[] { "number", "name", "goals", "penaltyGoals" } : new String[] { "number", "name", "goals" };
			int[] ids = details ? new int[] { R.id.goalscorer_number, R.id.goalscorer_name, R.id.goalscorer_goals, R.id.goalscorer_penalty_goals }
					: new int[] { R.id.goalscorer_number, R.id.goalscorer_name, R.id.goalscorer_goals };
			((ListView) view.findViewById(R.id.goalscorers_list)).setAdapter(new SimpleAdapter(getContext(),
					(ArrayList<HashMap<String, Object>>) requireArguments().getSerializable("rows"), R.layout.goalscorer_row, fields, ids));
			return view;
		}
	}
}
