/*
 * Owns one SQLite table of games and converts between its rows and CalendarEvent objects. The
 * constructor opens a writable database that every method then shares, which also creates the
 * table on first use. Writes build SQL text directly, escaping double quotes in string values;
 * saveGame checks for the game id first and either inserts or hands off to updateGame. All reads
 * route through the private getGamesByQuery, which selects the fixed eleven-column projection and
 * builds events whose attendees, reminder and instance are added according to the bit flags 1, 2
 * and 4 of includeParams.
 */
package com.renravel.calendar.concrete.sports;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renravel.calendar.CalendarEvent;
import com.renravel.calendar.CalendarEventAttendee;
import com.renravel.calendar.CalendarEventInstance;
import com.renravel.calendar.CalendarEventReminder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SportsDBHelper is the helper used to interact with a sports database residing within an app.
 * Some of the methods allow the storage of games, the retrieval of games through a variety 
 * of matching parameters.
 */
public class SportsDBHelper extends SQLiteOpenHelper { 
	
	/**
	 * Opened once in the constructor and kept for the helper's lifetime; all queries and writes
	 * use it.
	 */
	private SQLiteDatabase mDb;

	private static final String TAG = "SportsDBHelper";
	
    private static final int DB_VERSION = 1;
    protected static final long DEFAULT_GAME_DURATION = 9000000l; // 2 and a half hours in milliseconds
	
	private String mDbName;

	/**
	 * Table and column names; onCreate, the writes and the projection all build SQL from these
	 * constants.
	 */
	public static class UserTable {

		public static final String NAME = "sports_calendar";

		public static final String COL_GAME_ID = "game_id";
		public static final String COL_TITLE = "title";
		public static final String COL_HOME_TEAM = "home_team";
		public static final String COL_AWAY_TEAM = "away_team";
		public static final String COL_GAME_START = "game_start";
		public static final String COL_GAME_END = "game_end";
		public static final String COL_LOCATION = "location";
		public static final String COL_CAL_ID = "calendar_id";
		public static final String COL_EVENT_ID = "event_id";
		public static final String COL_REMINDER = "reminder";
		public static final String COL_HASH_VALUE = "hash_value";
	}
	
	// this is for the data set into the calendar event for this table
	public static class GameData {
		
		public GameData() {
			
			gameId = null;
			hashValue = null;
		}
		
		public GameData(Integer gId, String hash) {
			
			gameId = gId;
			hashValue = hash;
		}
		
		/**
		 * Holds the game_id column value, which saveGame uses to choose between insert and update.
		 */
		public Integer gameId;
		public String hashValue;
	}
	
	public SportsDBHelper(Context context, String dbName) { 
		
		super(context, dbName, null, DB_VERSION);
				
		mDbName = dbName;
		
		// Opening here runs onCreate the first time the database file is created, so the table
		// exists before any other method runs; it also means the constructor does disk work.
		mDb = getWritableDatabase();
	}
	
    @Override 
    public void onCreate(SQLiteDatabase db) {
    	
    	// game_id is the INTEGER PRIMARY KEY; start and end times, calendar and event ids and
    	// reminder minutes are integer columns, the rest text.
    	db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)",
        		UserTable.NAME, UserTable.COL_GAME_ID, UserTable.COL_TITLE, UserTable.COL_HOME_TEAM,
        		UserTable.COL_AWAY_TEAM, UserTable.COL_GAME_START, UserTable.COL_GAME_END,
        		UserTable.COL_LOCATION, UserTable.COL_CAL_ID, UserTable.COL_EVENT_ID, UserTable.COL_REMINDER,
        		UserTable.COL_HASH_VALUE)); 
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
	}

	/**
	 * Removes all games from the calendar that have the given event id.
	 */
	public void removeGameByEventId(int eventId) {
				
		// The id is an int, so the formatted clause is a plain number, for example event_id = 42.
		mDb.execSQL(String.format("DELETE FROM %s where %s = %s", UserTable.NAME, UserTable.COL_EVENT_ID, Integer.valueOf(eventId).toString()));
	}
	
	public String getDbName() {
		
		return mDbName;
	}
	
	/**
	 * Removes a list of events that match the event ids passed in.
	 * @param eventIds
	 */
	public void removeGamesByEventIds(List<Integer> eventIds) {
		
		// no ids: nothing to remove (an empty clause is not valid SQL)
		if (eventIds.isEmpty()) {
			return;
		}
		
		// For ids [3, 7] the loop builds event_id = 3 or event_id = 7, so one DELETE removes every
		// row matching any of them.
		StringBuilder deleteClauseBuilder = new StringBuilder();
		
		boolean first = true;
		
		for (Integer id : eventIds) {
			
			if (!first) {
				deleteClauseBuilder.append(" or ");
			}
			else {
				first = false;
			}
			
			deleteClauseBuilder.append(UserTable.COL_EVENT_ID);
			deleteClauseBuilder.append(" = ");
			deleteClauseBuilder.append(id);
		}
		
		mDb.execSQL(String.format("DELETE FROM %s where %s ", UserTable.NAME, deleteClauseBuilder.toString()));
	}
	
	public void removeGame(int gameId) {
		
		// Deletes by primary key, so at most one row is removed.
		mDb.execSQL(String.format("DELETE FROM %s where %s = %s", UserTable.NAME, UserTable.COL_GAME_ID, Integer.valueOf(gameId).toString()));
	}

	/**
	 * Removes a list of games that match the game ids passed in.
	 * @param gameIds
	 */
	public void removeGames(List<Integer> gameIds) {
		
		// no ids: nothing to remove (an empty clause is not valid SQL)
		if (gameIds.isEmpty()) {
			return;
		}
		
		StringBuilder deleteClauseBuilder = new StringBuilder();
		
		boolean first = true;
		
		for (Integer id : gameIds) {
			
			if (!first) {
				deleteClauseBuilder.append(" or ");
			}
			else {
				first = false;
			}
			
			// Same clause shape as removeGamesByEventIds, but on game_id: [5, 9] gives game_id = 5
			// or game_id = 9.
			deleteClauseBuilder.append(UserTable.COL_GAME_ID);
			deleteClauseBuilder.append(" = ");
			deleteClauseBuilder.append(id);
		}
		
		mDb.execSQL(String.format("DELETE FROM %s where %s ", UserTable.NAME, deleteClauseBuilder.toString()));
	}

	// doubles embedded double quotes so a value stays inside its quoted SQL literal
	private static String escapeQuotes(String value) {
		// A null value stays null, and String.format then writes the letters null between the
		// quotes, so the column stores the text null; for example, the title A "B" becomes A
		// ""B"".
		return value == null ? null : value.replace("\"", "\"\"");
	}
	
	public void saveGame(int gameId, String title, String homeTeamName, String awayTeamName, long gameStart, 
			long gameEnd, String location, int calId, int eventId, int reminder, String hashValue, int includeParameters) {
		
		// An existing game_id turns the save into an update; otherwise every column is inserted,
		// whatever includeParameters says.
		boolean exists = gameExists(gameId);
		
		String query;
		
		if (exists) {
			updateGame(gameId, title, homeTeamName, awayTeamName, gameStart, gameEnd, location, calId, eventId, reminder, hashValue, includeParameters);
		}
		else {
		
			// Text values go inside double quotes after escapeQuotes; numeric values are written
			// unquoted.
			query = String.format(
					"INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (%s, \"%s\", \"%s\", \"%s\", %s, %s, \"%s\", %s, %s, %s, \"%s\")",
					UserTable.NAME, 
					UserTable.COL_GAME_ID,
					UserTable.COL_TITLE,
					UserTable.COL_HOME_TEAM,
					UserTable.COL_AWAY_TEAM,
					UserTable.COL_GAME_START, 
					UserTable.COL_GAME_END,
					UserTable.COL_LOCATION,
					UserTable.COL_CAL_ID,
					UserTable.COL_EVENT_ID,
					UserTable.COL_REMINDER,
					UserTable.COL_HASH_VALUE,
					
					gameId, 
					escapeQuotes(title), 
					escapeQuotes(homeTeamName), 
					escapeQuotes(awayTeamName), 
					gameStart, 
					gameEnd,
					escapeQuotes(location),
					calId,
					eventId,
					reminder, 
					escapeQuotes(hashValue));
			
			mDb.execSQL(query); 
		}	   
	}
	
	/*
	 * Sets all the data into the game on a per field basis, depending upon the includeParams flag.
	 * 
	 * */
	public void updateGame(int gameId, String title, String homeTeamName, String awayTeamName, long gameStart, 
			long gameEnd, String location, int calId, int eventId, int reminder, String hashValue, int includeParameters) {
		
		// Title, location, calendar id, event id and hash are rewritten on every update; the
		// flagged groups below are appended to the same SET list before the WHERE.
		String query = String.format("UPDATE %s SET %s=\"%s\", %s=\"%s\", %s=%s, %s=%s, %s=\"%s\"",
				UserTable.NAME,
				UserTable.COL_TITLE, escapeQuotes(title),
				UserTable.COL_LOCATION, escapeQuotes(location), 
				UserTable.COL_CAL_ID, calId,
				UserTable.COL_EVENT_ID, eventId,
				UserTable.COL_HASH_VALUE, escapeQuotes(hashValue));
		
		// 4: start and end time
		if ((includeParameters & 4) != 0) {
			query += String.format(", %s=%s, %s=%s",
					UserTable.COL_GAME_START, gameStart,
					UserTable.COL_GAME_END, gameEnd);
		}
		
		// 1: attendees (home and away team)
		if ((includeParameters & 1) != 0) {
			query += String.format(", %s=\"%s\", %s=\"%s\"",
					UserTable.COL_HOME_TEAM, escapeQuotes(homeTeamName),
					UserTable.COL_AWAY_TEAM, escapeQuotes(awayTeamName));
		}
		
		// 2: reminder
		if ((includeParameters & 2) != 0) {
			query += String.format(", %s=%s",
					UserTable.COL_REMINDER, reminder);
		}
		
		// For includeParameters 5 (4 | 1) the SET list gains times and teams but keeps the stored
		// reminder; the WHERE on game_id limits the change to that one row.
		query += String.format(" WHERE %s=%s", UserTable.COL_GAME_ID, gameId);
		
		mDb.execSQL(query);
	}
	
	public boolean gameExists(int gameId) {
				
		// Flags 0 skip attendees, reminders and instances, so the check builds only the base
		// event.
		boolean exists = (getGameByGameId(gameId, 0) != null);
		return exists;
	}
	
	public CalendarEvent getGameByEventId(int eventId, int includeParams) {
		
		String query = UserTable.COL_EVENT_ID + " = " + Integer.valueOf(eventId).toString();
		// Limit 1 stops the read after the first matching row; null means no game has that event
		// id.
		List<CalendarEvent> matches = getGamesByQuery(query, 1, includeParams);
		Iterator<CalendarEvent> it = matches.iterator();
		CalendarEvent ref = null;
		if (it.hasNext()) {
			ref = it.next();
		}
		
		return ref;
	}

	public CalendarEvent getGameByGameId(int gameId, int includeParams) {
		
		String query = UserTable.COL_GAME_ID + " = " + Integer.valueOf(gameId).toString();
		// Same single-row lookup as getGameByEventId, keyed on the primary key instead.
		List<CalendarEvent> matches = getGamesByQuery(query, 1, includeParams);
		Iterator<CalendarEvent> it = matches.iterator();
		CalendarEvent ref = null;
		if (it.hasNext()) {
			ref = it.next();
		}
		
		return ref;
	}

	public List<CalendarEvent> getGamesByTitle(String title, int limit, int includeParams) {
		
		String query = UserTable.COL_TITLE + " = ?";
		// The title is bound to the ? placeholder, so quotes in it need no escaping.
		List<CalendarEvent> matches = getGamesByQuery(query, new String[] {title}, limit, includeParams);
		
		return matches;
	}
	
	public List<CalendarEvent> getGamesByLocation(String loc, int limit, int includeParams) {
		
		String query = UserTable.COL_LOCATION + " = ?";
		List<CalendarEvent> matches = getGamesByQuery(query, new String[] {loc}, limit, includeParams);
		
		return matches;
	}
	
	public List<CalendarEvent> getGamesByStartTime(long start, long end, int limit, int includeParams) {
		
		// Both bounds are inclusive: start 1000 and end 2000 select games starting at 1000, at
		// 2000 or anywhere between.
		String query = UserTable.COL_GAME_START + " >= " + start + 
				" and " +
				UserTable.COL_GAME_START + " <= " + end;
		
		List<CalendarEvent> matches = getGamesByQuery(query, limit, includeParams);
		
		return matches;
	}
	
	/**
	 * Returns the games matching the given selection.
	 * @param query the selection clause
	 * @param limit the maximum number of games returned, 0 for no limit
	 * @return A list of events for the matching games
	 */
	public List<CalendarEvent> getGamesByQuery(String query, int limit, int includeParams) {
		
		// The clause is used as raw SQL with no arguments; null selects every game.
		return getGamesByQuery(query, null, limit, includeParams);
	}

	private List<CalendarEvent> getGamesByQuery(String query, String[] selectionArgs, int limit, int includeParams) {
		
		String[] projection = getDefaultProjection();

		// No ORDER BY is given, so the row order, and which rows a limit keeps, is whatever SQLite
		// returns.
		Cursor cursor = mDb.query(UserTable.NAME, projection, query, selectionArgs, null, null, null);
				
		ArrayList<CalendarEvent> results = new ArrayList<CalendarEvent>();
		
		if (cursor.moveToFirst()) {
			
			// The fixed positions 0 to 10 must stay in step with getDefaultProjection:
			// projection[0] is taken as the game id, projection[1] as the title, and so on.
			int colGameIdIndex = cursor.getColumnIndex(projection[0]);
			int colTitleIndex = cursor.getColumnIndex(projection[1]);
			int colHomeTeamIndex = cursor.getColumnIndex(projection[2]);
			int colAwayTeamIndex = cursor.getColumnIndex(projection[3]);
			int colGameStartIndex = cursor.getColumnIndex(projection[4]);
			int colGameEndIndex = cursor.getColumnIndex(projection[5]);
			int colLocationIndex = cursor.getColumnIndex(projection[6]);
			int colCalIdIndex = cursor.getColumnIndex(projection[7]);
			int colEventIdIndex = cursor.getColumnIndex(projection[8]);
			int colReminderIndex = cursor.getColumnIndex(projection[9]);
			int colHashValueIndex = cursor.getColumnIndex(projection[10]);
			
			do {
				CalendarEvent event = new CalendarEvent();
				// The event id comes from the event_id column, while the game_id travels
				// separately in the GameData payload.
				event.setId(Integer.valueOf(cursor.getInt(colEventIdIndex)).toString());
				event.setData(new GameData(cursor.getInt(colGameIdIndex), cursor.getString(colHashValueIndex)));
				event.setTitle(cursor.getString(colTitleIndex));
				
				// 1: attendees
				if ((includeParams & 1) != 0) {
					// Both attendees get the event id and confirmed status; the home team is added
					// first, the order in which saveCalendarEvent reads them back.
					event.addAttendee(new CalendarEventAttendee(null, Integer.valueOf(cursor.getInt(colEventIdIndex)).toString(), cursor.getString(colHomeTeamIndex), null, CalendarEvent.Status.confirmed)); 
					event.addAttendee(new CalendarEventAttendee(null, Integer.valueOf(cursor.getInt(colEventIdIndex)).toString(), cursor.getString(colAwayTeamIndex), null, CalendarEvent.Status.confirmed));
				}

				long start = cursor.getLong(colGameStartIndex);
				event.setStart(start);
				
				long end = cursor.getLong(colGameEndIndex);
				event.setEnd(end);
				
				event.setLocation(cursor.getString(colLocationIndex));
				event.setCalendarId(Integer.valueOf(cursor.getInt(colCalIdIndex)).toString());
				
				// 2: reminders
				if ((includeParams & 2) != 0) {
					ArrayList<CalendarEventReminder> reminders = new ArrayList<CalendarEventReminder>();
					// The single stored reminder minute count becomes one ALERT reminder.
					reminders.add(new CalendarEventReminder(null, event.getId(), cursor.getInt(colReminderIndex), CalendarEventReminder.Method.ALERT));
					event.setReminders(reminders);
				}
				
				// 4: instances
				if ((includeParams & 4) != 0) {
					// One instance spans exactly the stored start and end.
					CalendarEventInstance instance = new CalendarEventInstance(null, event.getId(), start, end);
					event.addInstance(instance);
				}
				
				// With limit 2 the loop stops right after the second add even if more rows remain;
				// limit 0 reads every row.
				results.add(event);

			} while (cursor.moveToNext() && (limit == 0 || results.size() < limit));
		}
		
		// Closed in every case before returning, since the events hold only values already read
		// from it.
		cursor.close();

		return results;
	}

	/**
	 * This is the projection used for all event retrieval in this DB. Items are always
	 * returned in this order, which allows one implementation for all event retrieval.
	 * @return
	 */
	private String[] getDefaultProjection() {
		
		String[] projection = new String[] {UserTable.COL_GAME_ID,
				UserTable.COL_TITLE,
				UserTable.COL_HOME_TEAM,
				UserTable.COL_AWAY_TEAM,
				UserTable.COL_GAME_START,
				UserTable.COL_GAME_END,				
        	    UserTable.COL_LOCATION,
        	    UserTable.COL_CAL_ID,
        	    UserTable.COL_EVENT_ID,
        	    UserTable.COL_REMINDER,
        	    UserTable.COL_HASH_VALUE};
		
		return projection;
	}
	
	
}
