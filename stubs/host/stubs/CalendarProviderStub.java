/*
 * Stand-in for the device's calendar provider (CalendarContract), which Robolectric lacks: the
 * calendars and events tables in SQLite, with the queries, inserts, updates and deletes the app
 * makes. Register with Robolectric.setupContentProvider(CalendarProviderStub.class,
 * CalendarContract.AUTHORITY); addCalendar makes a calendar to choose.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Arrays;

public class CalendarProviderStub extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name makes the database in-memory, so calendars and events last only as
		// long as this provider object, unlike the device's calendar store, which keeps them.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, visible INTEGER DEFAULT 1, ownerAccount TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
						+ " dtend INTEGER, eventTimezone TEXT, description TEXT, eventLocation TEXT, availability INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Adds a visible calendar; returns its id. */
	public static long addCalendar(Context context, String name) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.NAME, name);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "user@example.org");
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection, limited to the row when the uri names one. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] args(Uri uri, String[] args) {
		if (uri.getPathSegments().size() < 2)
			return args;
		String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
		all[all.length - 1] = uri.getLastPathSegment();
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// No columns are checked here, whereas the device's calendar provider refuses a new event
		// that lacks required columns such as dtstart or eventTimezone.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
