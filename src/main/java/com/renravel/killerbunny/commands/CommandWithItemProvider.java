/*
 * Holds one ItemProvider in a static field shared by every command subclass; it stays null until
 * setItemProvider is called.
 */
package com.renravel.killerbunny.commands;

import com.renravel.killerbunny.utilities.ItemProvider;
import com.renravel.killerbunny.webplayer.KBCommand;

public class CommandWithItemProvider extends KBCommand
{
	protected static ItemProvider sItemProvider = null;
	
	
	public static void setItemProvider(ItemProvider itemProvider)
	{
		sItemProvider = itemProvider;
	}
	
	
	public static ItemProvider getItemProvider()
	{
		return sItemProvider;
	}
	
}
