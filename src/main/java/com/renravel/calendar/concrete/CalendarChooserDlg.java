/*
 * Lists calendars in a dialog and reports the user's pick to one listener. The constructor loads
 * the layout and title, and registers the dialog to receive row clicks and cancels. setCalendars
 * fills the list, and both callbacks do nothing when no listener is set.
 */
package com.renravel.calendar.concrete;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renravel.calendar.Calendar;
import com.renravel.calendar.CalendarChooser;
import com.renravel.corelib.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarChooserDlg extends Dialog implements CalendarChooser, DialogInterface.OnCancelListener,
		AdapterView.OnItemClickListener {

	/**
	 * At most one receiver; while null, choices and cancels are dropped.
	 */
	Listener mListener;
	
	
	public CalendarChooserDlg(Context context) {
		super(context);
		
		setContentView(R.layout.calendars_dlg);
		setTitle(context.getResources().getString(R.string.cal_chooser_title));
		
		ListView lvCals = (ListView)findViewById(R.id.lv_items);
		lvCals.setOnItemClickListener(this);
		
		setOnCancelListener(this);
	}
	/**
	 * Chains first so the list view exists before setCalendars looks it up.
	 */
	public CalendarChooserDlg(Context context, ArrayList<Calendar> calendars) {
		this(context);
		
		setCalendars(calendars);
	}

	
	@Override
	public void setCalendars(List<Calendar> calendars) {
		
		ListView lvCals = (ListView)findViewById(R.id.lv_items);
		
		// A fresh adapter replaces the list contents each time
		lvCals.setAdapter(new ArrayAdapter<Calendar>(getContext(), R.layout.calendar_list_item, calendars));
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Reached on cancel, such as the back key, but not when a row click dismisses the dialog.
		if (mListener != null)
			mListener.onCalendarCanceled();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at position is an element of the list given to setCalendars, so the cast holds.
		if (mListener != null)
			mListener.onCalendarChosen((Calendar)parent.getAdapter().getItem(position));
		
		// Runs even without a listener, so a click always closes the dialog.
		dismiss();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
