/*
 * Declares a chooser over a list of calendar events whose listener receives the chosen event's
 * index or a cancel.
 */
package com.renravel.calendar;

import java.util.List;

public interface CalendarEventChooser {
	public interface Listener {
		public void onCalendarEventChosen(int index);
		public void onCalendarEventCanceled();
	}
	public void setListener(Listener listener);
	public void setCalendarEvents(List<CalendarEvent> calEvents);
	public void show();
	public void dismiss();
}
