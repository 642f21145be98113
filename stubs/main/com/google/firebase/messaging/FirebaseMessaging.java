/*
 * Stand-in for the push-message service's client: the service can't be reached here. It keeps
 * the subscribed topics, which is all the app asks of it.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = new TreeSet<>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}

	/** The topics subscribed now. */
	public synchronized Set<String> getTopics() {
		return new TreeSet<>(topics);
	}
}
