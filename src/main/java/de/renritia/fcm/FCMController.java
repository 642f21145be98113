/*
 * Matches each configured group against the favorites list and subscribes or unsubscribes its
 * topic, so one call brings every group's topic in line with the current favorites.
 */
package de.renritia.fcm;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;

import data.AppConfig;
import data.Prefs;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import model.Group;

/** Push messages come per group topic: the favorites' topics are subscribed, the others not. */
public class FCMController {
	public static final String TOPIC_PREFIX = "group_";

	public static void updateSubscriptions() {
		// Favorites are one string joined by "~~~": "12~~~40" subscribes group_12 and group_40 and
		// unsubscribes every other group.
		List<String> favorites = Arrays.asList(Prefs.getString(
				Application.getInstance().getString(R.string.pref_key_list_favorites), "").split("~~~"));
		Group[] groups = AppConfig.getInstance().groups;
		for (int i = 0; groups != null && i < groups.length; i++) {
			if (favorites.contains(groups[i].groupID))
				FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_PREFIX + groups[i].groupID);
			else
				FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_PREFIX + groups[i].groupID);
		}
	}
}
