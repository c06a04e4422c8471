package com.renravel.zbi.utilities;

import com.renravel.zbi.webplayer.command.CommandNotFoundException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry mapping action names to the command classes that handle them.
 */
public final class InternalRegistry {
	/**
	 * setRegisteredCommands may replace this map, and getRegisteredCommands returns it directly,
	 * so callers share it.
	 */
	private Map<String, Class<? extends Executable>> registry = new HashMap<String, Class<? extends Executable>>();
	
	public void clearRegistry() {
		registry.clear();
	}

	/**
	 * Adds a mapping from the command to a specific class. If there's an
	 * existing mapping, it is replaced by the new one.
	 */
	public InternalRegistry registerCommand(String command,
			Class<? extends Executable> commandClass) {
		registry.put(command, commandClass);
		return this;
	}

	/**
	 * Replaces the registry with the specified map. If <code>commands</code>
	 * is <code>null</code>, deletes the object's reference to the old map and
	 * creates a new empty one.
	 */
	public InternalRegistry setRegisteredCommands(
			Map<String, Class<? extends Executable>> commands) {
		if (commands == null) {
			registry = new HashMap<String, Class<? extends Executable>>(0);
		} else {
			// The caller's map is stored by reference, so later changes on either side show up on
			// the other.
			registry = commands;
		}
		return this;
	}

	/**
	 * Removes the mapping associated with the command. If the command has no
	 * mapping, does nothing.
	 */
	public void unregisterCommand(String command) {
		registry.remove(command);
	}

	/**
	 * Gets whether there is a class mapped to handle the given action.
	 */
	public boolean hasRegisteredCommandForAction(String action) {
		// A key that maps to null counts as unregistered.
		return registry.containsKey(action) && registry.get(action) != null;
	}

	/**
	 * Gets the map that mapped the commands to their classes
	 */
	public Map<String, Class<? extends Executable>> getRegisteredCommands() {
		return registry;
	}

	
	/**
	 * Gets the class that is registered for the specified action string
	 * 
	 * @throws CommandNotFoundException
	 */
	public Class<? extends Executable> getClassForAction(String action)
			 throws CommandNotFoundException {
		Class<? extends Executable>  temp = null;
		if (action != null) {
			temp = registry.get(action);
		}
		// A null action and an action mapped to null both raise CommandNotFoundException.
		if (temp == null) {
			throw new CommandNotFoundException();
		}
		return temp;
	}
	
	/**
	 * Gets the instance that is registered for the specified action string
	 * 
	 * @throws CommandNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public Object getCommandForAction(String action)
			throws IllegalAccessException, InstantiationException,
			CommandNotFoundException {
		Class<? extends Executable> temp = getClassForAction(action);
		if (temp == null) {
			throw new CommandNotFoundException();
		}
		// Makes a new instance on every call through the no-argument constructor. A class without
		// an accessible one throws IllegalAccessException or InstantiationException.
		return temp.newInstance();
	}
}
