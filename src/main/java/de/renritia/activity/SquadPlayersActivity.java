package de.renritia.activity;

import app.league.SquadPlayersActivity2;
import fragment.SquadFragment;
import fragment.SquadImagesFragment;
import model.Squad;

/** The squad's players. */
public class SquadPlayersActivity extends SquadPlayersActivity2<Squad> {
	@Override
	protected Class<? extends SquadFragment> getFragmentClass() {
		return SquadImagesFragment.class;
	}

	@Override
	protected int getPlayerFilter() {
		return SquadFragment.FILTER_PLAYERS;
	}
}
