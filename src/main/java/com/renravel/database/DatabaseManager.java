package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

/**
 * A database the DAOs can query: open a connection, run raw SQL queries on it, close it again.
 * Implemented by the downloaded content database (ContentDatabaseManager) and the saved items
 * database (SavedItemSQLiteOpenHelper).
 */
public interface DatabaseManager {

	/**
	 * Opens the connection the following queries run on.
	 */
	public void openConnection() throws SQLiteException;

	/**
	 * Runs a raw SQL query on the open connection; the args fill the ? placeholders in order.
	 * The returned cursor stays valid until closeConnection.
	 */
	public SQLiteCursor query(String sql, String... args) throws SQLiteException;

	/**
	 * Closes the open cursor and connection, if any.
	 */
	public void closeConnection();
}
