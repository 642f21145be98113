/*
 * Keeps one lazily created instance that holds the NotificationManager, and cancels active
 * notifications by tag.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/** The app's notifications are tagged with their group's id, so a group's can be removed together. */
public class NotificationStore {
	private static NotificationStore instance;
	private final NotificationManager manager;

	private NotificationStore(Context context) {
		// The application context is used, so the instance holds no activity; later getInstance
		// calls ignore their context.
		manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized NotificationStore getInstance(Context context) {
		if (instance == null)
			instance = new NotificationStore(context);
		return instance;
	}

	public void clearGroup(String groupID) {
		// Cancels each active notification whose tag equals groupID, which must be non-null.
		for (StatusBarNotification notification : manager.getActiveNotifications())
			if (groupID.equals(notification.getTag()))
				manager.cancel(notification.getTag(), notification.getId());
	}
}
