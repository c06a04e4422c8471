package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.util.HashMap;

/**
 * Base of the formatters: keeps the database manager the content is read through, and a data map
 * of formatter values (such as "HTMLPreamble" and "HTMLPostscript") that subclasses merge into
 * their output.
 */
public abstract class AbstractFormatter implements Formatter {
	protected DatabaseManager databaseManager;
	private final HashMap<String, Object> data = new HashMap<String, Object>();

	/**
	 * Create an "empty" object: the data map starts empty, never null.
	 */
	protected AbstractFormatter(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	/**
	 * Loads the data map from the row the cursor is positioned on (column name to value, SQL NULL
	 * as null) and never moves the cursor. A row that cannot be read throws DataObjectException.
	 */
	public AbstractFormatter(SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		this(databaseManager);
		try {
			for (int i = 0, l = cursor.getColumnCount(); i < l; i++) {
				data.put(cursor.getColumnName(i), cursor.getString(i));
			}
		} catch (Exception e) {
			throw new DataObjectException("Cannot load formatter data: " + e);
		}
	}

	protected HashMap<String, Object> getData() {
		return data;
	}
}
