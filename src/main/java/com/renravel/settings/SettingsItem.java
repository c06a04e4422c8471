package com.renravel.settings;

import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the settings list: its view type, the layout inflated for it, and the listener that
 * formats the cell and handles clicks on it.
 */
public class SettingsItem
{
	/** View type of the row (see SettingsAdapter.getItemViewType). */
	public int type;
	
	/** Layout resource inflated for the row's cell. */
	public int layoutId;
	
	/** Formats the cell and handles clicks; a row without one shows the cell unchanged. */
	public ItemEventListener listener;
	
	public interface ItemEventListener
	{
		public void onItemClick(SettingsItem item, View cell, ViewGroup parent);
		
		public View onFormat(SettingsItem item, View cell, ViewGroup parent);
	}
}
