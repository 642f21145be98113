/*
 * Creates fragments of any SquadFragment subclass with the layout and menu resource ids stored as
 * arguments, then reads them back in the lifecycle callbacks. A layout id of 0 makes onCreateView
 * fall back to getDefaultLayout, and a menu id of 0 leaves the fragment without an options menu.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment showing a layout and an options menu, both given as arguments, and a member filter. */
public class SquadFragment extends Fragment {
	public static final int FILTER_PLAYERS = 0, FILTER_STAFF = 1;

	/** The fragment with its class's own layout (layout 0) and the given member filter. */
	public static SquadFragment newInstance(Class<? extends SquadFragment> fragmentClass, int layout, int playerFilter) {
		// Menu 0 turns the options menu off, and the arguments bundle exists here because create
		// sets it before returning.
		SquadFragment fragment = create(fragmentClass, layout, 0);
		fragment.requireArguments().putInt("filter", playerFilter);
		return fragment;
	}

	public static <T extends SquadFragment> T create(Class<T> fragmentClass, int layout, int menu) {
		try {
			// Class.newInstance needs an accessible no-argument constructor, and both of its
			// checked failures are rethrown as IllegalArgumentException.
			T fragment = fragmentClass.newInstance();
			Bundle args = new Bundle();
			args.putInt("layout", layout);
			args.putInt("menu", menu);
			fragment.setArguments(args);
			return fragment;
		} catch (IllegalAccessException | java.lang.InstantiationException exc) {
			throw new IllegalArgumentException(fragmentClass + " needs a public constructor", exc);
		}
	}

	protected int getDefaultLayout() {
		return 0;
	}

	protected int getPlayerFilter() {
		// A missing filter reads as 0, which is FILTER_PLAYERS.
		return requireArguments().getInt("filter");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(requireArguments().getInt("menu") != 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = requireArguments().getInt("layout");
		return inflater.inflate(layout != 0 ? layout : getDefaultLayout(), container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(requireArguments().getInt("menu"), menu);
	}
}
