// Stand-in for the device's calendar content provider (authority com.android.calendar), which
// Robolectric does not have. It keeps the pre-ICS tables and columns that
// com.renravel.calendar.concrete.preics reads and writes in an in-memory SQLite database:
// calendars (_id, name, displayName), events (_id, calendar_id, title, description,
// eventLocation, dtstart, dtend, eventTimezone, allDay, eventStatus, hasAlarm), attendees (_id,
// event_id, attendeeName, attendeeEmail, attendeeStatus), reminders (_id, event_id, minutes,
// method), and instances, which, as on a device, are worked out from the events: one instance
// per event overlapping the window of content://com.android.calendar/instances/when/<begin>/<end>.
// As on a device, only a sync adapter (query parameter caller_is_syncadapter=true) may add or
// remove calendars, a new event must name its calendar, and removing an event removes its
// attendees and reminders. Tests register it with
// Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY).
package com.renravel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class CalendarProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int ATTENDEES = 5;
    private static final int ATTENDEE_ID = 6;
    private static final int REMINDERS = 7;
    private static final int REMINDER_ID = 8;
    private static final int INSTANCES_WHEN = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so calendars, events, attendees and reminders last only as
        // long as this provider instance, whereas the device provider keeps them in a file that
        // outlives the process.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, displayName TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER,"
                + " hasAlarm INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
        // startDay/endDay are Julian day numbers and startMinute/endMinute minutes past midnight (UTC).
        db.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, dtstart AS begin, dtend AS end,"
                + " dtstart / 86400000 + 2440588 AS startDay, dtend / 86400000 + 2440588 AS endDay,"
                + " (dtstart / 60000) % 1440 AS startMinute, (dtend / 60000) % 1440 AS endMinute FROM events");
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return "calendars";
            case EVENTS:
            case EVENT_ID:
                return "events";
            case ATTENDEES:
            case ATTENDEE_ID:
                return "attendees";
            case REMINDERS:
            case REMINDER_ID:
                return "reminders";
            case INSTANCES_WHEN:
                return "instances";
            default:
                return null;
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    private static boolean byId(int match) {
        return match == CALENDAR_ID || match == EVENT_ID || match == ATTENDEE_ID || match == REMINDER_ID;
    }

    /** The selection, narrowed to the row the URI names when it ends in an id. */
    private static String where(Uri uri, int match, String selection) {
        if (!byId(match)) {
            return selection;
        }
        String idClause = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? idClause : idClause + " AND (" + selection + ")";
    }

    private static void checkSyncAdapter(Uri uri, int match) {
        if ((match == CALENDARS || match == CALENDAR_ID)
                && !"true".equals(uri.getQueryParameter(CALLER_IS_SYNCADAPTER))) {
            throw new IllegalArgumentException("Only sync adapters may change calendars: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(match));
        String where = where(uri, match, selection);
        if (match == INSTANCES_WHEN) {
            // instances/when/<begin>/<end>: the instances overlapping the window
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            // Each event yields exactly one instance spanning its dtstart to dtend, with startDay
            // and startMinute reckoned in UTC, while the device provider expands a recurring event
            // into one instance per occurrence and reckons those day and minute columns in the
            // local time zone.
            qb.appendWhere("begin <= " + end + " AND end >= " + begin);
        }
        Cursor c = qb.query(db, projection, where, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (byId(match) || match == INSTANCES_WHEN) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        checkSyncAdapter(uri, match);
        if (match == EVENTS && !values.containsKey("calendar_id")) {
            throw new IllegalArgumentException("New events must specify a calendar id");
        }
        long id = db.insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES_WHEN) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        checkSyncAdapter(uri, match);
        int count = db.update(table(match), values, where(uri, match, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES_WHEN) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        checkSyncAdapter(uri, match);
        String where = where(uri, match, selection);
        db.beginTransaction();
        try {
            if (match == EVENTS || match == EVENT_ID) {
                String events = "SELECT _id FROM events" + (where == null || where.isEmpty() ? "" : " WHERE " + where);
                db.delete("attendees", "event_id IN (" + events + ")", selectionArgs);
                db.delete("reminders", "event_id IN (" + events + ")", selectionArgs);
            } else if (match == CALENDARS || match == CALENDAR_ID) {
                String events = "SELECT _id FROM events WHERE calendar_id IN (SELECT _id FROM calendars"
                        + (where == null || where.isEmpty() ? "" : " WHERE " + where) + ")";
                db.delete("attendees", "event_id IN (" + events + ")", selectionArgs);
                db.delete("reminders", "event_id IN (" + events + ")", selectionArgs);
                db.delete("events", "_id IN (" + events + ")", selectionArgs);
            }
            int count = db.delete(table(match), where, selectionArgs);
            db.setTransactionSuccessful();
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        String kind = byId(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + table(match);
    }
}
