package com.renravel.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renravel.calendar.sports.SportsCalendarHelper;
import com.renravel.snowreport.AppRun;
import com.renravel.sports.Game;
import com.renravel.stubs.CalendarProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a host app of the calendar library has: the device calendar provider (the stand-in, holding
 * the given calendars), an activity, and games of a team schedule.
 */
public final class CalendarHost {

	public static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	public static final Uri ATTENDEES = Uri.parse("content://com.android.calendar/attendees");
	public static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

	private CalendarHost() {
	}

	/** Registers the calendar provider holding the calendars with these display names; returns the host activity. */
	public static Activity device(String... calendars) {
		if (System.getenv("APP_LOG") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		Uri asSyncAdapter = CALENDARS.buildUpon().appendQueryParameter(CalendarProviderStandIn.CALLER_IS_SYNCADAPTER, "true").build();
		for (String name : calendars) {
			ContentValues v = new ContentValues();
			v.put("name", name.toLowerCase() + "@example.com");
			v.put("displayName", name);
			activity.getContentResolver().insert(asSyncAdapter, v);
		}
		return activity;
	}

	/** The sports helper for the activity, as the first caller of the process gets it. */
	public static SportsCalendarHelper sportsHelper(Activity activity) {
		ReflectionHelpers.setStaticField(SportsCalendarHelper.class, "sInstance", null);
		SportsCalendarHelper.setActivity(activity);
		return SportsCalendarHelper.getInstance();
	}

	public static Game game(String id, String home, String away, String startUTC, String hash) {
		Game g = new Game();
		g.setId(id);
		g.setHomeTeamAbbrev(home);
		g.setOpposingTeamAbbrev(away);
		g.setStartUTC(startUTC);
		g.setHashValue(hash);
		return g;
	}

	public static List<Game> games(Game... games) {
		List<Game> list = new ArrayList<Game>();
		for (Game g : games) {
			list.add(g);
		}
		return list;
	}

	/** Rows of a query, each row's columns joined with "|". */
	public static List<String> rows(Cursor c) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i == 0 ? "" : "|").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	/** What the device calendar holds: rows of the projection, in the order given. */
	public static List<String> device(Activity activity, Uri uri, String[] projection, String selection, String order) {
		return rows(activity.getContentResolver().query(uri, projection, selection, null, order));
	}

	/** What the app's private sports store holds. */
	public static List<String> sportsStore(Activity activity, String columns, String order) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("sports").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return rows(db.rawQuery("SELECT " + columns + " FROM sports_calendar ORDER BY " + order, null));
		} finally {
			db.close();
		}
	}

	/** Idles the main looper until the condition holds (the helper's tasks report on the main thread). */
	public static void await(Callable<Boolean> condition) throws Exception {
		if (!AppRun.waitFor(condition, 15000)) {
			throw new AssertionError("timed out");
		}
	}
}
