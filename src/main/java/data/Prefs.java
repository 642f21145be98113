/*
 * Reads and writes the app's settings through one shared-preferences file named after the package,
 * looked up anew on each call. Plain values pass straight through. JSON objects and string lists
 * are stored as their JSON text, and the list helpers read, change and write back the whole list.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import de.renritia.activity.Application;

/** The app's settings and saved state, in its default shared preferences. */
public class Prefs {
	private static SharedPreferences prefs() {
		Context context = Application.getInstance();
		// The name packageName + "_preferences" in private mode is the file Android's default
		// preferences use, so values set by preference screens are seen here too.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static void putString(String key, String value) {
		// apply() changes the in-memory values at once and writes to disk in the background, so a
		// following get already sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static float getFloat(String key, float def) {
		return prefs().getFloat(key, def);
	}

	public static void putFloat(String key, float value) {
		prefs().edit().putFloat(key, value).apply();
	}

	public static boolean contains(String key) {
		return prefs().contains(key);
	}

	public static void remove(String key) {
		prefs().edit().remove(key).apply();
	}

	/** A stored JSON object, or an empty one. */
	public static JSONObject getJson(String key) {
		try {
			// A missing key parses "{}" and unreadable text falls to the catch, so callers get an
			// object, never null.
			return new JSONObject(getString(key, "{}"));
		} catch (JSONException exc) {
			return new JSONObject();
		}
	}

	public static void putJson(String key, JSONObject json) {
		putString(key, json.toString());
	}

	public static ArrayList<String> getList(String key, ArrayList<String> def) {
		// A missing key or unreadable JSON returns def itself rather than a copy.
		if (!contains(key))
			return def;
		ArrayList<String> list = new ArrayList<>();
		try {
			JSONArray json = new JSONArray(getString(key, "[]"));
			for (int i = 0; i < json.length(); i++)
				list.add(json.getString(i));
		} catch (JSONException exc) {
			return def;
		}
		return list;
	}

	private static void putList(String key, ArrayList<String> list) {
		putString(key, new JSONArray(list).toString());
	}

	/** Adds a group to a stored list; true when it was not in it before. */
	public static boolean addGroup(String key, String groupID, ArrayList<String> def) {
		ArrayList<String> list = getList(key, def);
		// For stored ["a"], adding "b" writes ["a","b"] and returns true; adding "a" again returns
		// false and writes nothing.
		if (list.contains(groupID))
			return false;
		list.add(groupID);
		putList(key, list);
		return true;
	}

	public static void removeFromList(String key, String groupID, ArrayList<String> def) {
		ArrayList<String> list = getList(key, def);
		// Only the first match is removed, and nothing is written when the group was absent.
		if (list.remove(groupID))
			putList(key, list);
	}
}
