/*
 * Declares a chooser over a list of calendars whose listener receives the chosen calendar or a
 * cancel.
 */
package com.renravel.calendar;

import java.util.List;

public interface CalendarChooser {
	public interface Listener {
		public void onCalendarChosen(Calendar calendar);
		public void onCalendarCanceled();
	}
	public void setListener(Listener listener);
	public void setCalendars(List<Calendar> calendars);
	public void show();
	public void dismiss();
}
