package com.renravel.zbim;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StateManager {

    private static final Logger logger = LoggerFactory.getLogger(StateManager.class);

    private Context mContext;

	/**
	 * Holds all currently set ZBiM states.
	 */
    public EnumSet<ZBiMState> states;
	
	/**
	 * Constructor.
	 * 
	 * The state list starts out holding only Uninitialized.
	 */
	public StateManager(Context context) {
		this.states = EnumSet.of(ZBiMState.Uninitialized);
        this.mContext = context;
	}
	
	/**
	 * Clones and returns a copy of the current states
	 */
	public EnumSet<ZBiMState> getStates() {
        // The returned copy is separate, so changing it does not alter the internal states.
        return EnumSet.copyOf(states);
	}
	
	/**
	 * Sets a new state(s).
	 * 
	 * This will also reset other states if necessary.
	 * @param newState
	 */
	public void set(ZBiMState newState) {

        // Any call to set drops Uninitialized, even one that is ignored below.
        if (states.contains(ZBiMState.Uninitialized))
            states.remove(ZBiMState.Uninitialized);

        // Once Disabled is set, this method never changes the set again; only reset can remove
        // Disabled.
        if (states.contains(ZBiMState.Disabled)) {
            logger.warn("{}ZBIM SDK is in lockdown mode. Ignoring attempt to change state to: {}.", "com.renravel.zbim.public_log", newState);
            return;
        }

        // This block sends its own broadcasts for Disabled and returns, so the rest of the
        // method is skipped.
        if (newState.equals(ZBiMState.Disabled)) {
            EnumSet<ZBiMState> statesCleared = EnumSet.copyOf(states);
            states.clear();
            states.add(newState);
            logger.warn("{}ZBiM SDK entered lockdown mode.", "com.renravel.zbim.public_log");
            Intent disabledIntent = new Intent("com.renravel.zbim.action.stateChanged");
            disabledIntent.putExtra("com.renravel.zbim.actionExtras.stateSet", newState);
            disabledIntent.putExtra("com.renravel.zbim.actionExtras.statesReset", statesCleared);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(disabledIntent);
            if (statesCleared.contains(ZBiMState.Ready))
                broadcastReadyCleared();
            return;
        }

		if (hasSet(newState)) {
			logger.debug("Ignored requested ZBiM State = {}", newState.toString());
			return;
		}
		
		logger.debug("Requested ZBiM State = {}", newState.toString());
		
		// The new state is added before the switch, which then removes the states it conflicts
		// with. Example: with {Ready, DownloadingDB}, setting MissingDB leaves {MissingDB} and
		// statesReset is {Ready, DownloadingDB}.
		this.states.add(newState);
		
		logger.debug("New ZBiM State = {}", this.toString());
		
		EnumSet<ZBiMState> statesReset = EnumSet.noneOf(ZBiMState.class);
		
		switch (newState) {
            case MissingDB:
                if (states.remove(ZBiMState.Ready))
                    statesReset.add(ZBiMState.Ready);
                if (states.remove(ZBiMState.DownloadingDBConfig))
                    statesReset.add(ZBiMState.DownloadingDBConfig);
                if (states.remove(ZBiMState.DownloadingDB))
                    statesReset.add(ZBiMState.DownloadingDB);
                break;

            case Ready:
                if (states.remove(ZBiMState.MissingDB))
                    statesReset.add(ZBiMState.MissingDB);
                break;

			case DownloadingDBConfig:
			case DownloadingDB:
				if (states.remove(ZBiMState.PendingDBFileUpdate))
					statesReset.add(ZBiMState.PendingDBFileUpdate);
                if (states.remove(ZBiMState.MissingDB))
                    statesReset.add(ZBiMState.MissingDB);
                break;

			// Falls through, so PendingDBFileUpdate also clears the UI error and spinner states.
			case PendingDBFileUpdate:
                if (states.remove(ZBiMState.DownloadingDBConfig))
                    statesReset.add(ZBiMState.DownloadingDBConfig);
                if (states.remove(ZBiMState.DownloadingDB))
                    statesReset.add(ZBiMState.DownloadingDB);
                // falls through

			case UIVisibleShowingContent:
                if (states.remove(ZBiMState.UIVisibleShowingError))
                    statesReset.add(ZBiMState.UIVisibleShowingError);
                if (states.remove(ZBiMState.UIVisibleShowingSpinner))
                    statesReset.add(ZBiMState.UIVisibleShowingSpinner);
                break;

            case UIVisibleShowingError:
                if (states.remove(ZBiMState.UIVisibleShowingContent))
                    statesReset.add(ZBiMState.UIVisibleShowingContent);
                if (states.remove(ZBiMState.UIVisibleShowingSpinner))
                    statesReset.add(ZBiMState.UIVisibleShowingSpinner);
                break;

			case UIVisibleShowingSpinner:
                if (states.remove(ZBiMState.UIVisibleShowingContent))
                    statesReset.add(ZBiMState.UIVisibleShowingContent);
                if (states.remove(ZBiMState.UIVisibleShowingError))
                    statesReset.add(ZBiMState.UIVisibleShowingError);
                break;

            default:
                break;
		}

        // Sent only after the set has been updated, so receivers that call getStates see the new
        // states.
        Intent stateIntent = new Intent("com.renravel.zbim.action.stateChanged");
        stateIntent.putExtra("com.renravel.zbim.actionExtras.stateSet", newState);
        stateIntent.putExtra("com.renravel.zbim.actionExtras.statesReset", statesReset);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stateIntent);

        // Only set sends readyStateSet true; reset(Ready) or clearing Ready here sends the
        // matching false.
        if (newState.equals(ZBiMState.Ready)) {
            Intent readyIntent = new Intent("com.renravel.zbim.actions.readyStateChanged");
            readyIntent.putExtra("com.renravel.zbim.actionExtras.readyStateSet", true);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(readyIntent);
        }
        if (statesReset.contains(ZBiMState.Ready))
            broadcastReadyCleared();
    }

	/**
	 * A state must be manually reset if it wasn't reset when another state was set.
	 * @param oldState
	 */
	public void reset(ZBiMState oldState) {

        states.remove(oldState);

        if (oldState.equals(ZBiMState.Ready)) {
            Intent readyIntent = new Intent("com.renravel.zbim.actions.readyStateChanged");
            readyIntent.putExtra("com.renravel.zbim.actionExtras.readyStateSet", false);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(readyIntent);
        }

        // Broadcast even if oldState was not set, so receivers may get a reset for a state that
        // was never present.
        EnumSet<ZBiMState> statesReset = EnumSet.of(oldState);

        Intent stateIntent = new Intent("com.renravel.zbim.action.stateChanged");
        stateIntent.putExtra("com.renravel.zbim.actionExtras.statesReset", statesReset);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stateIntent);
    }

    /**
     * A set of states must be manually reset if they were not automatically reset when another state was set.
     * @param oldStates The list of states to reset.
     */
    public void reset(EnumSet<ZBiMState> oldStates) {

        // Unlike the single-state reset, this sends no broadcast, not even readyStateChanged when
        // Ready is included.
        states.removeAll(oldStates);
    }

	/**
	 * Checks whether the given state is set.
	 * @param currentState
	 * @return
	 */
	public boolean hasSet(ZBiMState currentState) {
		return states.contains(currentState);
	}
	
	/**
	 * Checks if the current state list is only the one given.
	 * @param currentState State that is expected to be the only one in the list
	 * @return
	 */
	public boolean containsOnly(ZBiMState currentState) {
		return (states.contains(currentState) && states.size() == 1);
	}
	
	/**
	 * Checks if the current state list is only the ones given.
	 * 
	 * This would be like asking: does the current state only represent these states?
	 * The method executes two steps at the same time:
	 * 1. Confirms that the given states are set
	 * 2. Confirms that these are the only states set
	 * @param currentStates The list of possible states already in the current state list.
	 * @return
	 */
	public boolean containsOnly(EnumSet<ZBiMState> currentStates) {
        // containsAll plus equal size means the two sets are equal. An empty argument gives true
        // only when no state is set.
        return (states.containsAll(currentStates) && states.size() == currentStates.size());
	}
	
	/**
	 * Checks if the current state list has any of the given states.
	 * 
	 * @param potentialStates
	 * @return
	 */
	public boolean containsAny(EnumSet<ZBiMState> potentialStates) {
        // Copying from an EnumSet keeps this working when potentialStates is empty, which returns
        // false.
        EnumSet<ZBiMState> intersection = EnumSet.copyOf(potentialStates);
		intersection.retainAll(this.states);
        return (intersection.size() != 0);
	}

    private void broadcastReadyCleared() {
        Intent readyIntent = new Intent("com.renravel.zbim.actions.readyStateChanged");
        readyIntent.putExtra("com.renravel.zbim.actionExtras.readyStateSet", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(readyIntent);
    }

    @Override
    public String toString() {
        return states.toString();
    }

}
