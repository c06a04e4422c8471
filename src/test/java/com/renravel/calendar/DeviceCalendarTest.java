/*
 * Runs one event through its whole life on a device calendar through PreIcsCalendarManager: insert
 * with two attendees and a reminder, read back, save again to update, look up by start range, and
 * remove. Results are checked through the library's getters and also by querying the provider's
 * events, reminders and attendees tables directly. Because of the direct queries, a save that
 * changed only the in-memory objects would fail the test. people flattens the attendees into one
 * string so that their order is checked too.
 */
package com.renravel.calendar;

import static com.renravel.calendar.CalendarHost.EVENTS;
import static com.renravel.calendar.CalendarHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.renravel.calendar.concrete.preics.PreIcsCalendarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Events with attendees and reminders saved to, read from and removed from a device calendar. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {

	/**
	 * Joins name, email and status of each attendee, each entry ending in ';', in the order
	 * getAttendees returns them; an event without attendees gives an empty string.
	 */
	static String people(CalendarEvent e) {
		StringBuilder s = new StringBuilder();
		for (CalendarEventAttendee a : e.getAttendees()) {
			s.append(a.getName()).append(' ').append(a.getEmail()).append(' ').append(a.getStatus()).append(';');
		}
		return s.toString();
	}

	@Test
	public void saveReadUpdateAndRemoveAnEvent() throws Exception {
		Activity activity = device("Personal", "Work");
		CalendarManager manager = new PreIcsCalendarManager(activity);
		// The lookup uses the provider name that CalendarHost.device derives from the display
		// name, not the display name itself.
		Calendar work = manager.getCalendarsByName("work@example.com").get(0);
		assertEquals("Work", manager.getCalendarById(work.getId()).getDisplayName());

		// One day ahead (86400000 ms), so the event is in the future; its end is one hour (3600000
		// ms) after the start.
		long start = System.currentTimeMillis() + 86400000L;
		CalendarEvent event = new CalendarEvent();
		event.setTitle("Ski trip");
		event.setLocation("Elk Ridge");
		event.setStart(start);
		event.setEnd(start + 3600000L);
		event.addAttendee(new CalendarEventAttendee(null, null, "Ann", "ann@example.com", CalendarEvent.Status.confirmed));
		event.addAttendee(new CalendarEventAttendee(null, null, "Bob", "bob@example.com", CalendarEvent.Status.tentative));
		event.addReminder(new CalendarEventReminder(null, null, 30, CalendarEventReminder.Method.ALERT));
		work.addEvent(event);

		// addEvent set the provider's id on event, which this lookup depends on.
		CalendarEvent read = work.getEventById(event.getId());
		assertEquals(work.getId(), read.getCalendarId());
		assertEquals("Ski trip@Elk Ridge " + start + " confirmed alarm", read.getTitle() + "@" + read.getLocation() + " " + read.getStart() + " " + read.getStatus() + (read.hasAlarm() ? " alarm" : ""));
		// Attendees are read back in reverse of the order they were added (Bob before Ann), and
		// this assertion depends on that order.
		assertEquals("Bob bob@example.com tentative;Ann ann@example.com confirmed;", people(read));
		assertEquals(30, read.getReminders().get(0).getMinutes());
		assertEquals(CalendarEventReminder.Method.ALERT, read.getReminders().get(0).getMethod());
		// The end is checked through the first instance rather than the event's own end.
		assertEquals(start + 3600000L, read.getInstances().get(0).getEnd());

		// the read event, changed and saved again, is updated in place
		read.setTitle("Ski trip (moved)");
		read.getReminders().get(0).setMinutes(10);
		// read carries its id, so saving it replaces the row: one event row with the same id, the
		// single reminder now 10 minutes, and still exactly two attendee rows.
		work.addEvent(read);
		assertEquals(Arrays.asList(event.getId() + "|Ski trip (moved)"), device(activity, EVENTS, new String[] {"_id", "title"}, null, null));
		assertEquals(Arrays.asList("10"), device(activity, CalendarHost.REMINDERS, new String[] {"minutes"}, null, null));
		assertEquals(2, device(activity, CalendarHost.ATTENDEES, new String[] {"_id"}, null, null).size());

		// an event that starts within a range is found by its start, though it ends after the range
		assertEquals(1, work.getEventsByStartTime(start - 60000L, start + 60000L, 0).size());

		// an empty id list removes nothing
		work.removeEventsByIds(Collections.<String>emptyList());
		assertEquals(1, device(activity, EVENTS, new String[] {"_id"}, null, null).size());
		work.removeEventsByIds(Collections.singletonList(event.getId()));
		assertEquals(0, device(activity, EVENTS, new String[] {"_id"}, null, null).size());
		// Once the event is removed, the lookup throws CalendarException with a message naming the
		// id rather than returning null.
		try {
			work.getEventById(event.getId());
			fail("removed");
		} catch (CalendarException e) {
			assertEquals("Event ID " + event.getId() + " does not exist.", e.getMessage());
		}
	}
}
