package com.renravel.zbim.zbicommon.utilities;

import com.renravel.zbim.zbicommon.webplayer.command.CommandNotFoundException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps action names to Executable classes. getCommandForAction builds an instance from the class.
 */
public final class InternalRegistry {
	private Map<String, Class<? extends Executable>> registry;
	
	public InternalRegistry() {
		registry = new HashMap<String, Class<? extends Executable>>();
	}
	
	/**
	 *  Clears the registry.
	 */
	public void clearRegistry() {
		registry.clear();
	}
	
	/**
	 * Registers a command implementation for the associated action.
	 * Replaces any existing definition for the given action.
	 * @param action The action definition as defined in the spec.
	 * @param replacement The command to be executed for the given action.
	 */
	public InternalRegistry registerCommand(String action, Class<? extends Executable> replacement) {
		registry.put(action, replacement);
		return this;
	}
	
	public InternalRegistry setRegisteredCommands(Map<String, Class<? extends Executable>> commands) {
		if (commands == null) {
			commands = new HashMap<String, Class<? extends Executable>>(0);
		}
		// The given map is kept as is, not copied, so later register and unregister calls change
		// the caller's map. null becomes an empty map.
		this.registry =  commands;
		return this;
	}
	
	/**
	 * Removes the command implementation associated with the given action.
	 * Does nothing if no command is associated with the given action.
	 * @param action An available action defined in the spec.
	 */
	public void unregisterCommand(String action) {
		registry.remove(action);
	}
	
	/**
	 * Whether there is a command that is registered
	 * @param action The action to be checked for. 
	 * @return Whether the action has a registered command.
	 */
	public boolean hasRegisteredCommandForAction(String action) {
		// An action mapped to null counts as unregistered.
		return registry.containsKey(action) && registry.get(action)!=null;
	}
	
	/**
	 * Returns the command registry.
	 * @return the command registry.
	 */
	
	public Map<String, Class<? extends Executable>> getRegisteredCommands() {
		return registry;
	}
	
	public Class<? extends Executable> getClassForAction(String name) throws CommandNotFoundException {
		Class<? extends Executable> temp= null;
		if (name!=null){
			temp = registry.get(name);
		}
		// A null name and an action mapped to null both end in CommandNotFoundException.
		if (temp==null){
			throw new CommandNotFoundException();
		}
		return temp;
	}
	
	public Object getCommandForAction(String name) throws IllegalAccessException, InstantiationException, CommandNotFoundException {
		Class<? extends Executable> temp = getClassForAction(name);
		if (temp==null)
		{
			throw new CommandNotFoundException();
		}
		// Each call builds a new instance, which needs an accessible no-argument constructor.
		return temp.newInstance();
	}
}
