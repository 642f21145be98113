/*
 * Scanning a game's visitor QR code. The camera scanner is a device that can't be had here: this
 * screen stands in for it and hands back the text typed into it as the scanner's result
 * ("SCAN_RESULT"), or a cancel. handleScanResult is the app's own handling of that result.
 */
package de.renritia.activity.visit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import app.calendar.MatchUtils;
import base.BaseActivity;
import data.Prefs;
import de.hcsteinheim.app.R;
import model.ContactData;
import model.GameContactData;

public class QRCodeActivity extends BaseActivity {
	public static final String SCAN_RESULT = "SCAN_RESULT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText code = new EditText(this);
		code.setId(android.R.id.edit);
		Button scan = new Button(this);
		scan.setId(android.R.id.button1);
		scan.setText(R.string.dialog_ok);
		scan.setOnClickListener(view -> {
			setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, code.getText().toString()));
			finish();
		});
		layout.addView(code);
		layout.addView(scan);
		setContentView(layout);
	}

	/**
	 * A scanned code "leagueID/gameID" registers the visit of that game with the saved contact
	 * data; the user is told when the scan was cancelled or the code is unreadable.
	 */
	public static void handleScanResult(Activity activity, int resultCode, Intent data) {
		String code = resultCode == RESULT_OK && data != null ? data.getStringExtra(SCAN_RESULT) : null;
		if (code == null) {
			Toast.makeText(activity, R.string.visit_scan_cancelled, Toast.LENGTH_LONG).show();
			return;
		}
		String[] ids = code.trim().split("/");
		if (ids.length != 2 || ids[0].isEmpty() || ids[1].isEmpty()) {
			Toast.makeText(activity, R.string.visit_scan_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject saved = Prefs.getJson(activity.getString(R.string.pref_key_contact_data));
		ContactData contactData = ContactData.fromJson(saved);
		if (contactData.isIncomplete()) {
			Toast.makeText(activity, R.string.visit_incomplete, Toast.LENGTH_LONG).show();
			return;
		}
		MatchUtils.saveContactDataForGame(ids[0], ids[1], new GameContactData("visit", contactData));
		Toast.makeText(activity, R.string.visit_registered, Toast.LENGTH_LONG).show();
	}
}
