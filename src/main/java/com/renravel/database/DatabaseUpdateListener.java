package com.renravel.database;

/**
 * Receives the progress and outcome of a content database update
 * (ContentDatabaseManager.updateWithURL).
 */
public interface DatabaseUpdateListener {

	/**
	 * The update has started.
	 */
	public void onStartUpdate();

	/**
	 * Download progress as a fraction from 0 to 1; may be called from a worker thread.
	 */
	public void onUpdateProgress(float progress);

	/**
	 * The database is updated and usable.
	 */
	public void onUpdateComplete(ContentDatabaseManager db);

	/**
	 * The update failed; e tells why.
	 */
	public void onUpdateFail(Exception e);
}
