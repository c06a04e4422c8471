package com.renravel.zbi.webplayer.command;

import android.app.Activity;
import android.content.Context;

import com.renravel.killerbunny.webplayer.KBCommand;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;

/**
 * This is the instance of a command after it has been configured by the
 * CommandFactory prior to calling execute()
 */
public class Command {

	private String action;
	private HashMap<String, Object> arguments;
	private Context context;
	private Executable executable;

	public Command() {
	}

	/**
	 * this method runs an instance of that command call
	 * @throws Exception
	 */
	public void execute() throws IllegalAccessException, InstantiationException, CommandNotFoundException, Exception{
		ZBi zbi = ZBi.getInstance();
		// The internal registry is looked up first; the public registry (which throws for unknown
		// names) only when the internal registry has nothing for the same action.
		executable = zbi.getInternalRegistry().hasRegisteredCommandForAction(this.getAction()) ? null : (Executable) zbi.getRegistry().getCommandForAction(this.getAction());
		// internally registered commands take precedence over the public registry
		if (executable == null || zbi.getInternalRegistry().hasRegisteredCommandForAction(this.getAction())) {
			executable = (Executable) zbi.getInternalRegistry().getCommandForAction(this.getAction());
		}
		// the app's commands act on the page's activity and the ZBi web view
		if (executable instanceof KBCommand) {
			((KBCommand) executable).setActivity(context instanceof Activity ? (Activity) context : null);
			((KBCommand) executable).setWebView(zbi.getWebView());
		}

		// The arguments map comes straight from the factory and is never null after successful
		// construction; the context is null when the factory was built without one.
		executable.execute(arguments, context);
	}

	/**
	 * Gets the arguments the command is being executed with
	 * @return a HashMap of the arguments to be executed
	 */
	public HashMap<String, Object> getArguments() {
		return this.arguments;
	}

	/**
	 * Sets the arguments for the command
	 * @param arguments The arguments to assign to the command
	 */
	public Command setArguments(HashMap<String, Object> arguments) {
		// Each setter returns this so CommandFactory.getInstance() can chain all three calls.
		this.arguments = arguments;
		return this;
	}

	/**
	 * Gets the action of the command
	 * @return a String representing your action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Set the action of a command
	 * @param action A String representing your action
	 * @return the command with the action assigned
	 */
	public Command setAction(String action) {
		this.action = action;
		return this;
	}

	/**
	 * getContext returns the Context the command is operating on
	 * @return The context the command is operating on
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * setContext assigns the Context the command will be executed with
	 * @param context The Context you'd like the command to know and have access to
	 * @return the command that is ready to be executed
	 */
	public Command setContext(Context context){
		this.context = context;
		return this;
	}
}
