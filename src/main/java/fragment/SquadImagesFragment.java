/*
 * Lists either the players or the staff of the squad held by the host SquadMembersActivity, one
 * row per member with name, details and a picture from ImageCache. The list and its adapter are
 * built in onCreateView. Later, reloadImages fetches the pictures again on a worker thread and
 * refreshes the same adapter on the main thread.
 */
package fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.league.SquadMembersActivity;
import core.ImageCache;
import de.hcsteinheim.app.R;
import model.Player;
import model.PlayerContact;
import model.Squad;

/** The squad's players or staff members, with their pictures. */
public class SquadImagesFragment extends SquadFragment {
	private ArrayAdapter<Player> adapter;

	@Override
	protected int getDefaultLayout() {
		return R.layout.fragment_squad_members;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Squad squad = (Squad) ((SquadMembersActivity<?>) requireActivity()).squad;
		// FILTER_STAFF selects the staff list; any other filter value shows the players.
		ArrayList<Player> members = getPlayerFilter() == FILTER_STAFF ? squad.staff : squad.players;
		adapter = new ArrayAdapter<Player>(requireContext(), R.layout.squad_member_row, members) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, and the name gets the shirt number and a space in
				// front only when a number is set, e.g. "7 Name".
				View row = convertView != null ? convertView : inflater.inflate(R.layout.squad_member_row, parent, false);
				Player player = getItem(position);
				((TextView) row.findViewById(R.id.member_name)).setText(
						(TextUtils.isEmpty(player.number) ? "" : player.number + " ") + player.name);
				((TextView) row.findViewById(R.id.member_details)).setText(describe(player));
				((ImageView) row.findViewById(R.id.member_image)).setImageBitmap(ImageCache.getBitmap(player.image));
				return row;
			}
		};
		((ListView) view.findViewById(R.id.squad_list)).setAdapter(adapter);
		return view;
	}

	/**
	 * Joins the non-empty values with " · ": role and contact fields for staff, otherwise
	 * position, strong side, height above 0 and goals above 0, e.g. "Goalkeeper · 1.9 m" when
	 * strong side is empty and goals are 0.
	 */
	private static String describe(Player player) {
		StringBuilder text = new StringBuilder();
		for (String value : player instanceof PlayerContact
				? new String[] { player.role, ((PlayerContact) player).phone, ((PlayerContact) player).mobile, ((PlayerContact) player).email }
				: new String[] { player.position, player.strongSide, player.height > 0 ? player.height + " m" : null,
						player.goals > 0 ? player.goals + " goals" : null }) {
			if (!TextUtils.isEmpty(value))
				text.append(text.length() > 0 ? " · " : "").append(value);
		}
		return text.toString();
	}

	/** Downloads the members' pictures anew and shows them. */
	public void reloadImages() {
		Handler handler = new Handler(Looper.getMainLooper());
		// Must run after onCreateView, which creates the adapter; the members are copied here on
		// the calling thread so the worker never reads the adapter.
		ArrayList<Player> members = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			members.add(adapter.getItem(i));
		new Thread(() -> {
			for (Player player : members)
				ImageCache.fetch(player.image, true);
			handler.post(adapter::notifyDataSetChanged);
		}).start();
	}
}
