/*
 * Keeps a device calendar and a local sports-database calendar in step for a set of games, through
 * one shared instance. That instance is built on the first getInstance call from the Activity
 * given to setActivity, so setActivity has to come first. chooseCalendar picks the target
 * calendar, and add, update, remove and save all need it set, because each writes to that calendar
 * and then mirrors the change into the sports calendar. Those writes run in AsyncTasks, and each
 * reports success or an error message to an optional listener once its background work ends.
 * Lookups by game id always resolve through the sports calendar first.
 */
package com.renravel.calendar.sports;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.calendar.Calendar;
import com.renravel.calendar.CalendarChooser;
import com.renravel.calendar.CalendarEvent;
import com.renravel.calendar.CalendarEventReminder;
import com.renravel.calendar.CalendarException;
import com.renravel.calendar.CalendarManager;
import com.renravel.calendar.concrete.CalendarChooserDlg;
import com.renravel.calendar.concrete.preics.PreIcsCalendarManager;
import com.renravel.calendar.concrete.sports.SportsCalendarManager;
import com.renravel.calendar.concrete.sports.SportsDBHelper;
import com.renravel.sports.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SportsCalendarHelper
{
	private static final String SPORTS_DB_NAME = "sports";
	private static final String TAG = SportsCalendarHelper.class.getSimpleName();

	/**
	 * sActivity is read only by the constructor, so changing it after the first getInstance does
	 * not affect the managers already built.
	 */
	private static SportsCalendarHelper sInstance = null;
	private static Activity sActivity;

	/**
	 * One manager lists the device calendars for chooseCalendar, and the other wraps the sports
	 * database and supplies mSportsCal.
	 */
	private CalendarManager mSportsCalMgr;
	private CalendarManager mAndroidCalMgr;

	private CalendarChooser mCalChooser;
	private CalendarChooser.Listener mExternalCalListener;

	/**
	 * mCal stays null until a calendar is chosen. mSportsCal receives a copy of every written
	 * event so that games can be found again later.
	 */
	private Calendar mCal;
	private Calendar mSportsCal;

	/**
	 * Every listener field is optional, and a null one means that operation's outcome is dropped.
	 */
	private AddEventsListener mAddEventsListener;
	private AddGamesListener mAddGamesListener;
	private UpdateGamesListener mUpdateGamesListener;
	private RemoveEventsListener mRemoveEventsListener;
	private SaveEventListener mSaveEventListener;
	
	// ========================================================================
	public static SportsCalendarHelper getInstance()
	{
		// The first call builds the managers and the dialog from sActivity, so setActivity must
		// run before it.
		if (sInstance == null)
			sInstance = new SportsCalendarHelper();

		return sInstance;
	}

	public static void setActivity(Activity activity)
	{
		sActivity = activity;
	}

	// ========================================================================
	private SportsCalendarHelper()
	{
		if (mAndroidCalMgr == null)
		{
			mAndroidCalMgr = new PreIcsCalendarManager(sActivity);
		}

		if (mSportsCalMgr == null)
		{
			mSportsCalMgr = new SportsCalendarManager(sActivity, new SportsDBHelper(sActivity, SPORTS_DB_NAME));

			try
			{
				mSportsCal = mSportsCalMgr.createCalendar(null);
			}
			catch (CalendarException err)
			{
				// On failure only the stack trace is printed, and mSportsCal is left null.
				err.printStackTrace();
			}
		}
		
		if (mCalChooser == null)
		{
			mCalChooser = new CalendarChooserDlg(sActivity);

			// The dialog reports back through CalendarChooserListener, which stores the pick and
			// forwards it to whichever listener the latest chooseCalendar call supplied.
			mCalChooser.setListener(new CalendarChooserListener());
		}
	}

	// ========================================================================
	public void chooseCalendar(CalendarChooser.Listener listener)
		throws CalendarException
	{
		// Stored before the lookup so that the direct path and the dialog callback both reach this
		// same listener.
		mExternalCalListener = listener;

		ArrayList<Calendar> cals;
		
		try
		{
			// A CalendarException while listing counts as no calendars, so it surfaces below as
			// the "No calendar available" exception.
			cals = new ArrayList<Calendar>(mAndroidCalMgr.getCalendars(null));
		}
		catch (CalendarException err)
		{
			// No calendars available
			cals = new ArrayList<Calendar>();
		}

		switch (cals.size())
		{
		case 0:
			throw new CalendarException("No calendar available");

		case 1:
			// With exactly one calendar no dialog is shown, and the listener is called before
			// chooseCalendar returns.
			setCalendar(cals.get(0));
			mExternalCalListener.onCalendarChosen(mCal);
			break;

		default:
			// With two or more calendars the dialog opens and this method returns at once, and the
			// choice arrives later through CalendarChooserListener.
			mCalChooser.setCalendars(cals);
			mCalChooser.show();
			break;
		}
	}

	// ========================================================================
	public Calendar getCalendar()
	{
		return mCal;
	}

	public Calendar getSportsCalendar()
	{
		return mSportsCal;
	}

	// ========================================================================
	private class CalendarChooserListener implements CalendarChooser.Listener
	{
		public void onCalendarChosen(Calendar cal)
		{
			setCalendar(cal);
			mExternalCalListener.onCalendarChosen(mCal);
		}

		public void onCalendarCanceled()
		{
			// Cancelling leaves any previously chosen mCal in place.
			mExternalCalListener.onCalendarCanceled();
		}
	}
	
	// ========================================================================
	public synchronized void addEvents(List<CalendarEvent> events)
	{
		// The lock covers only building and starting the task, so tasks from separate calls may
		// still be running together.
		AsyncTask<List<CalendarEvent>, Integer, String> addEventsTask = new AsyncTask<List<CalendarEvent>, Integer, String>()
		{
			@Override
			protected String doInBackground(List<CalendarEvent>... params)
			{
				try
				{
					// All events go to the target calendar in one call and are then saved to the
					// sports calendar one at a time. If the first call throws, nothing reaches the
					// sports calendar. If a later save throws, the sports calendar holds only the
					// events saved before it. Only CalendarException is caught here.
					mCal.addEvents(params[0]);
					Iterator<CalendarEvent> iter = params[0].iterator();
					int i = 0;
					while (iter.hasNext())
					{
						mSportsCal.getCalendarEventManager().saveCalendarEvent(
								iter.next(), 7);
						publishProgress(++i);
					}

					return null; // No error msg to report
				}
				catch (CalendarException err)
				{
					err.printStackTrace();
					return err.getMessage();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
				// TODO: Add call to listener
			}

			@Override
			protected void onPostExecute(String errMsg)
			{
				if (mAddEventsListener != null)
				{
					// A null errMsg means success, and any text means failure.
					if (errMsg == null)
						mAddEventsListener.onEventsAdded();
					else
						mAddEventsListener.onAddEventsFailed(errMsg);
				}
			}
		};

		addEventsTask.execute(events);
	}

	// ========================================================================
	public synchronized void addGames(List<Game> games)
	{
		AsyncTask<List<Game>, Integer, String> addGamesTask = new AsyncTask<List<Game>, Integer, String>()
		{
			@Override
			protected String doInBackground(List<Game>... params)
			{
				try
				{
					// Every game is converted before anything is written, so a bad start string or
					// game id aborts the task before either calendar is touched.
					GameEventAdapter adapter = new GameEventAdapter(params[0]);
					List<CalendarEvent> events = adapter.getEvents();
					mCal.addEvents(events);
					Iterator<CalendarEvent> iter = events.iterator();
					int i = 0;
					while (iter.hasNext())
					{
						mSportsCal.getCalendarEventManager().saveCalendarEvent(
								iter.next(), 7);
						publishProgress(++i);
					}

					return null; // No error msg to report
				}
				catch (Exception err)
				{
					err.printStackTrace();
					// getMessage can be null, for example on a NullPointerException, and toString
					// then supplies text, so failure never returns null and is never reported as
					// success.
					return err.getMessage() != null ? err.getMessage() : err.toString();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
				// TODO: Add call to listener
			}

			@Override
			protected void onPostExecute(String errMsg)
			{
				if (mAddGamesListener != null)
				{
					if (errMsg == null)
						mAddGamesListener.onGamesAdded();
					else
						mAddGamesListener.onAddGamesFailed(errMsg);
				}
			}
		};

		addGamesTask.execute(games);
	}
	
	// ========================================================================
	public synchronized void updateGames(final String teamId, List<Game> games)
	{
		AsyncTask<List<Game>, Integer, String> updateGamesTask = new AsyncTask<List<Game>, Integer, String>()
		{
			@Override
			protected String doInBackground(List<Game>... params)
			{
				try
				{
					// Each game is matched to its stored event by game id. Unknown ids are
					// gathered as new games, and known ones whose hash differs are rewritten in
					// place in both calendars. Games with an unchanged hash are skipped.
					ArrayList<Game> newGames = new ArrayList<Game>();
					CalendarEvent oldEvent;
					int i = 0;
					
					for (Game game : params[0])
					{
						try
						{
							oldEvent = getEventByGameId(mSportsCal, game.getId());
						}
						catch (CalendarException err)
						{
							// Game not found in DB. It's a new game and must be added.
							newGames.add(game);
							publishProgress(++i);
							continue;
						}
						
						// The stored GameData object is changed directly below, so the new hash
						// travels inside oldEvent into both saves.
						SportsDBHelper.GameData oldGameData = (SportsDBHelper.GameData)oldEvent.getData();
						String oldHashVal = oldGameData.hashValue;
						
						if (!game.getHashValue().equals(oldHashVal))
						{
							// The converted event is used only for start, end and location, and
							// its attendees and reminder are not copied onto oldEvent.
							CalendarEvent event = GameEventAdapter.gameToEvent(game);
							oldEvent.setStart(event.getStart());
							oldEvent.setEnd(event.getEnd());
							oldEvent.setLocation(event.getLocation());
							oldGameData.hashValue = game.getHashValue();
							// Reset the reminder.
							oldEvent.addReminder(new CalendarEventReminder(
									null, oldEvent.getId(), 15,
									CalendarEventReminder.Method.ALERT));

							// Reset title.
							oldEvent.setTitle(game.getOpposingTeamAbbrev() + " at " +
									game.getHomeTeamAbbrev());
							
							// The stored copy holds no device ids for its attendees and reminders, so only
							// the event row is rewritten in the device calendar.
							mCal.getCalendarEventManager().saveCalendarEvent(oldEvent, 0);
							mSportsCal.getCalendarEventManager().saveCalendarEvent(
									oldEvent, 7);
						}
					}
					
					// addGames starts a separate task whose outcome goes to the AddGamesListener,
					// and this task does not wait for it.
					if (newGames.size() > 0)
						addGames(newGames);
					
					// Uses the full incoming list, so any stored game of teamId whose id is absent
					// from it is treated as canceled.
					removeCanceledGames(teamId, params[0]);
					
					return null; // No error msg to report
				}
				catch (Exception err)
				{
					err.printStackTrace();
					return err.getMessage() != null ? err.getMessage() : err.toString();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
				// TODO: Add call to listener
			}
 
			@Override
			protected void onPostExecute(String errMsg)
			{
				if (mUpdateGamesListener != null)
				{
					if (errMsg == null)
						mUpdateGamesListener.onGamesUpdated();
					else
						mUpdateGamesListener.onUpdateGamesFailed(errMsg);
				}
			}
		};

		updateGamesTask.execute(games);
	}

	// ========================================================================
	private void removeCanceledGames(String teamId, List<Game> games) throws CalendarException
	{
		// WHERE clause that selects all games that the team is home or
		// away in.
		
		String quotedTeamId = DatabaseUtils.sqlEscapeString(teamId);
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so O'K
		// becomes 'O''K'.
		List<CalendarEvent> currEvents = mSportsCal.getEvents(
				"home_team = " + quotedTeamId + " OR " +
				"away_team = " + quotedTeamId,
				0);
		
		// Keyed by game id. A duplicate id keeps the last game, which is harmless because only the
		// presence of a key is tested.
		HashMap<String, Game> gameMap = new HashMap<String, Game>();
		
		for (Game game : games)
			gameMap.put(game.getId(), game);
		
		ArrayList<CalendarEvent> canceledEvents = new ArrayList<CalendarEvent>();
		SportsDBHelper.GameData gameData;
		for (CalendarEvent event : currEvents)
		{
			gameData = (SportsDBHelper.GameData)event.getData();
			// The stored id is an Integer, so the match depends on its text equalling Game.getId.
			// A game id "0042" is stored as 42 and would never match "42".
			String gameId = gameData.gameId.toString();
			if (!gameMap.containsKey(gameId))
				canceledEvents.add(event);
		}
		
		// Removed from the target calendar first and then from the sports calendar, and an empty
		// list still reaches both calls.
		mCal.removeEvents(canceledEvents);
		mSportsCal.removeEvents(canceledEvents);
	}

	// ========================================================================
	public synchronized void removeTeamEvents(final String removeTeam, List<String> keepTeams)
	{
		AsyncTask<List<String>, Integer, String> removeTeamEventsTask = new AsyncTask<List<String>, Integer, String>()
		{
			@Override
			protected String doInBackground(List<String>... params)
			{
				try
				{
					String quotedRemoveTeam = DatabaseUtils.sqlEscapeString(removeTeam);
					String where = String.format("(%s=%s or %s=%s)",
							"home_team", quotedRemoveTeam,
							"away_team", quotedRemoveTeam);

					// Each keep team adds a clause that excludes games involving it. For
					// removeTeam A and keepTeams [B] the result is (home_team='A' or
					// away_team='A') and (home_team<>'B' and away_team<>'B'), so an A-versus-B
					// game is kept.
					for (String keepTeam : params[0])
					{
						where = addKeepTeamToQuery(where, keepTeam);
					}

					List<CalendarEvent> events = mSportsCal.getEvents(where, 200);

					// The same event list is removed from the target calendar and then from the
					// sports calendar.
					mCal.removeEvents(events);
					mSportsCal.removeEvents(events);

					return null; // No error msg to report
				}
				catch (Exception err)
				{
					err.printStackTrace();
					return err.getMessage() != null ? err.getMessage() : err.toString();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
				// TODO: Add call to listener
			}
 
			@Override
			protected void onPostExecute(String errMsg)
			{
				if (mRemoveEventsListener != null)
				{
					if (errMsg == null)
						mRemoveEventsListener.onEventsRemoved();
					else
						mRemoveEventsListener.onRemoveEventsFailed(errMsg);
				}
			}
		};

		removeTeamEventsTask.execute(keepTeams);
	}

	// ========================================================================
	private String addKeepTeamToQuery(String query, String keepTeam)
	{
		String quotedKeepTeam = DatabaseUtils.sqlEscapeString(keepTeam);
		// Clauses are appended one after another, and the parentheses around the first clause stop
		// its "or" from binding with these "and" terms.
		query += String.format(" and (%s<>%s and %s<>%s)"
				,"home_team", quotedKeepTeam
				,"away_team", quotedKeepTeam);

		return query;
	}
	// ========================================================================
	private void setCalendar(Calendar cal)
	{
		mCal = cal;
	}

	// ========================================================================
	public void logEvent(String eventId) throws CalendarException
	{
		// Looks up the same event id in the target calendar and then in the sports calendar, with
		// an empty debug line between the two logs.
		mCal.log(getEventById(eventId));
		Log.d(TAG, "");
		mSportsCal.log(mSportsCal.getEventById(eventId));
	}

	// ========================================================================
	public void logGame(String gameId) throws CalendarException
	{
		// The game id resolves through the sports calendar, and that event's id then fetches the
		// target calendar's copy.
		CalendarEvent event = getEventByGameId(mSportsCal, gameId);
		mSportsCal.log(event);
		Log.d(TAG, "");
		mCal.log(getEventById(event.getId()));
	}

	// ========================================================================
	public CalendarEvent getEventById(String eventId) throws CalendarException
	{
		return getEventById(mCal, eventId);
	}

	private CalendarEvent getEventById(Calendar calendar, String eventId) throws CalendarException
	{
		return calendar.getEventById(eventId);
	}

	// ========================================================================
	public CalendarEvent getEventByGameId(String gameId) throws CalendarException
	{
		return getEventByGameId(mCal, gameId);
	}

	private CalendarEvent getEventByGameId(Calendar calendar, String gameId) throws CalendarException
	{
		// The game_id lookup always runs against mSportsCal, whatever calendar is passed in. For
		// any other calendar, the found event's id is then used to load that calendar's own copy.
		CalendarEvent event = mSportsCal.getFirstEvent(
				"game_id=" + DatabaseUtils.sqlEscapeString(gameId));
		
		// Passing mSportsCal itself returns the sports-database event without a second lookup.
		if (!calendar.equals(mSportsCal))
			event = getEventById(calendar, event.getId());

		return event;
	}

	// ========================================================================
	public synchronized void saveEvent(CalendarEvent event)
	{
		AsyncTask<CalendarEvent, Integer, String> saveEventTask = new AsyncTask<CalendarEvent, Integer, String>()
		{
			@Override
			protected String doInBackground(CalendarEvent... params)
			{
				try
				{
					// Adds the single event to the target calendar and then saves it to the sports
					// calendar. Any exception is caught, and no progress is published.
					mCal.addEvent(params[0]);
					mSportsCal.getCalendarEventManager().saveCalendarEvent(
							params[0], 7);

					return null; // No error msg to report
				}
				catch (Exception err)
				{
					err.printStackTrace();
					return err.getMessage() != null ? err.getMessage() : err.toString();
				}
			}

			@Override
			protected void onPostExecute(String errMsg)
			{
				if (mSaveEventListener != null)
				{
					if (errMsg == null)
						mSaveEventListener.onEventSaved();
					else
						mSaveEventListener.onSaveEventFailed(errMsg);
				}
			}
		};

		saveEventTask.execute(event);
	}
	
	// ========================================================================
	public void setAddEventsListener(AddEventsListener listener)
	{
		// Each setter replaces the single listener for its operation. A task reads this field only
		// when it finishes, so a listener set while a task is running still receives that run's
		// result.
		mAddEventsListener = listener;
	}
	
	public void setRemoveEventsListener(RemoveEventsListener listener)
	{
		mRemoveEventsListener = listener;
	}
	
	public void setSaveEventListener(SaveEventListener listener)
	{
		mSaveEventListener = listener;
	}

	public void setAddGamesListener(AddGamesListener listener)
	{
		mAddGamesListener = listener;
	}
	
	public void setUpdateGamesListener(UpdateGamesListener listener)
	{
		mUpdateGamesListener = listener;
	}
	
	// ========================================================================
	// Declare listeners to respond to the outcome of async operations.
	public interface AddEventsListener
	{
		/**
		 * Exactly one of each pair runs per task, because the choice depends only on whether the
		 * error message is null.
		 */
		public void onEventsAdded();
		public void onAddEventsFailed(String errMsg);
	}

	public interface AddGamesListener
	{
		public void onGamesAdded();
		public void onAddGamesFailed(String errMsg);
	}

	public interface UpdateGamesListener
	{
		public void onGamesUpdated();
		public void onUpdateGamesFailed(String errMsg);
	}

	public interface RemoveEventsListener
	{
		public void onEventsRemoved();
		public void onRemoveEventsFailed(String errMsg);
	}
	
	public interface SaveEventListener
	{
		public void onEventSaved();
		public void onSaveEventFailed(String errMsg);
	}
}
