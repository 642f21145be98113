package de.renritia.activity.visit;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.MatchUtils;
import app.league.AutoHideActionBarActivity;
import de.hcsteinheim.app.R;
import model.ContactData;
import model.Game;
import model.GameContactData;

/** The contact data form that preregisters a visit of a game, or shows the stored registration. */
public class VisitGameActivity extends AutoHideActionBarActivity {
	private Game game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_game);
		getSafeActionBar().setDisplayHomeAsUpEnabled(true);

		game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
		if (game == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.visit_game)).setText(MatchUtils.buildGameTitle(game) + "\n" + game.date + " " + game.time);
		View form = findViewById(android.R.id.content);
		MatchUtils.loadContactData(form);
		GameContactData stored = MatchUtils.getContactDataForGame(game.league.leagueID, game.gameID);
		if (stored != null) {
			for (ContactData.AdditionalPerson person : stored.contactData.additionalPersons)
				addPersonRow(person.name, "1".equals(person.gg));
		}
		showStatus(stored);
	}

	private void showStatus(GameContactData stored) {
		((TextView) findViewById(R.id.visit_status)).setText(stored == null ? ""
				: getString("visit".equals(stored.type) ? R.string.visit_registered : R.string.visit_saved));
		findViewById(R.id.visit_delete).setVisibility(stored != null ? View.VISIBLE : View.GONE);
	}

	private void addPersonRow(String name, boolean gg) {
		ViewGroup table = findViewById(R.id.contact_data_additional_table);
		View row = getLayoutInflater().inflate(R.layout.contact_data_additional_row, table, false);
		((EditText) row.findViewById(R.id.contact_data_additional_row_name)).setText(name);
		TextView answer = row.findViewById(R.id.contact_data_additional_row_gg);
		answer.setText(gg ? R.string.dialog_yes : R.string.dialog_no);
		answer.setOnClickListener(view -> answer.setText(
				answer.getText().toString().equals(getString(R.string.dialog_yes)) ? R.string.dialog_no : R.string.dialog_yes));
		table.addView(row);
	}

	public void OnClickAddPerson(View view) {
		addPersonRow("", true);
	}

	/** Stores the form for the game; an incomplete form is refused. */
	public void OnClickSave(View view) {
		ContactData data = MatchUtils.readContactDataFromView(findViewById(android.R.id.content), false);
		if (data == null) {
			Toast.makeText(this, R.string.visit_incomplete, Toast.LENGTH_LONG).show();
			return;
		}
		GameContactData registration = new GameContactData("preregistration", data);
		MatchUtils.saveContactDataForGame(game.league.leagueID, game.gameID, registration);
		Toast.makeText(this, R.string.visit_saved, Toast.LENGTH_SHORT).show();
		showStatus(registration);
	}

	public void OnClickDelete(View view) {
		MatchUtils.deleteContactDataForGame(game.league.leagueID, game.gameID);
		Toast.makeText(this, R.string.visit_deleted, Toast.LENGTH_SHORT).show();
		showStatus(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
