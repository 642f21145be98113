/*
 * Downloads the settings JSON in the background, loads it into AppConfig and then prefetches every
 * image it names. Any failure in the request, the parse or a fetch is logged and ends the task
 * with false. Either way the listener is called on the main thread. The result is not passed on,
 * so the listener must ask AppConfig whether the load worked.
 */
package sync;

import android.os.AsyncTask;

import org.json.JSONObject;

import app.calendar.DebugLog;
import core.ImageCache;
import data.AppConfig;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import model.Group;
import model.Sponsor;
import model.SponsorItem;
import model.SportKind;

/** Fetches the app settings from the data server, with the images they name. */
public class SettingsFetchTask extends AsyncTask<Void, Void, Boolean> {
	private final SettingsListener listener;

	public SettingsFetchTask(SettingsListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject(ServerRequest.getText(
					Application.getInstance().getString(R.string.settings_url)));
			AppConfig.load(json);
			AppConfig config = AppConfig.getInstance();
			ImageCache.fetch(config.background_image, false);
			ImageCache.fetch(config.sponsors_background_image, false);
			fetchSponsorImages(config.loadingSponsors);
			for (Group group : config.groups)
				fetchSponsorImages(group.teamLoadingSponsors);
			for (SponsorItem item : config.sponsors.values())
				ImageCache.fetch(item.image, false);
			// the default loading sponsor and the loading screen's footers per sport
			ImageCache.fetch("loading_sponsor0", false);
			// Starts at 1, so there is one footer name per sport kind except the first.
			for (int i = 1; i < SportKind.values().length; i++)
				ImageCache.fetch("data_from_" + i, false);
			return true;
		} catch (Exception exc) {
			DebugLog.log(this, "doInBackground", "Settings not loaded: " + exc);
			return false;
		}
	}

	private static void fetchSponsorImages(Sponsor sponsor) {
		// A null sponsor fetches nothing.
		for (int i = 0; sponsor != null && i < sponsor.items.size(); i++) {
			SponsorItem item = sponsor.items.get(i);
			ImageCache.fetch(item.image, false);
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		listener.onSettingsRetrievedFromServer();
	}
}
