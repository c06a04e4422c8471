package com.renravel.woven;

import com.renravel.database.DatabaseManager;

/**
 * The formatter article screens use unless they pick another: BasicArticleFormatter's bare-bones
 * article HTML.
 */
public class DefaultArticleFormatter extends BasicArticleFormatter {
	public DefaultArticleFormatter(DatabaseManager databaseManager) {
		super(databaseManager);
	}
}
