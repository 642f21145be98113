/*
 * Registers the news and ticker notification channels with the system, news at default importance
 * and ticker at low importance.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import de.hcsteinheim.app.R;
import de.renritia.activity.Application;

/** The channels of the app's notifications (Android O and later). */
public class NotificationChannels {
	public static final String NEWS = "news", TICKER = "ticker";

	public static void createChannels() {
		// Channels exist only from Android O (API 26), so earlier versions skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		// Needs the Application instance to be set; creating a channel id that already exists
		// keeps its importance.
		NotificationManager manager = Application.getInstance().getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(NEWS,
				Application.getInstance().getString(R.string.channel_news), NotificationManager.IMPORTANCE_DEFAULT));
		manager.createNotificationChannel(new NotificationChannel(TICKER,
				Application.getInstance().getString(R.string.channel_ticker), NotificationManager.IMPORTANCE_LOW));
	}
}
