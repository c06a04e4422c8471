/*
 * Enumerates fourteen states, each given an int code from 0 to 13; toString returns the constant's
 * name.
 */
package com.renravel.zbim;

enum ZBiMState {

	Uninitialized(0),
	Initialized(1),
	DownloadingDBConfig(2),
	DownloadingDB(3),
	UIVisibleShowingError(4),
	UIVisibleShowingSpinner(5),
	UIVisibleShowingContent(6),
	PendingDBFileUpdate(7),
	MissingDB(8),
	Ready(9),
	Disabled(10),
	PilotProgramEntered(11),
	PilotProgramRemoved(12),
	PilotProgramDisallowed(13);

	private int value;

	ZBiMState(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name();
	}
}
