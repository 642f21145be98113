/*
 * Shows the squad's members through SquadImagesFragment, limited by SquadFragment.FILTER_STAFF; it
 * differs from the players screen only in that filter.
 */
package de.renritia.activity;

import app.league.SquadMembersActivity;
import fragment.SquadFragment;
import fragment.SquadImagesFragment;
import model.Squad;

/** The squad's staff members. */
public class SquadStaffActivity extends SquadMembersActivity<Squad> {
	@Override
	protected Class<? extends SquadFragment> getFragmentClass() {
		return SquadImagesFragment.class;
	}

	@Override
	protected int getPlayerFilter() {
		return SquadFragment.FILTER_STAFF;
	}
}
