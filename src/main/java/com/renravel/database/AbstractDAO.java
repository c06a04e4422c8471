package com.renravel.database;

/**
 * Common base of the data access objects, which run their queries through a DatabaseManager.
 */
public abstract class AbstractDAO {
}
