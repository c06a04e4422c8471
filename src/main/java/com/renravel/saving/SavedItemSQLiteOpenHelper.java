/*
 * Keeps a local SQLite database of saved content whose two tables, content_items and
 * content_item_details, are created by copying the CREATE statements of the same-named tables from
 * the main content database, so the saved rows share its layout. The saveItem methods insert a
 * detail row first and then an item row whose detail_fk holds the new detail key; each opens its
 * own writable handle and closes it when done. Separately, openConnection, query, delete, execSQL
 * and closeConnection share the db and cursor fields: openConnection must run before query or
 * delete, and closeConnection ends both the last query cursor and the connection.
 */
package com.renravel.saving;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

public class SavedItemSQLiteOpenHelper extends SQLiteOpenHelper implements DatabaseManager {

	private static final String TAG = "SavedItemSQLiteOpenHelper";
	private static final String DATABASE_NAME = "saved_items.db";
	private static final int DATABASE_VERSION = 2;

	protected final static String TABLE_CONTENT_ITEM_DETAILS = "content_item_details";
	/**
	 * These CI_ names are columns of content_items, filled by getIDlessContent(ContentItem) and
	 * the saveItem methods, although they are listed under the details table name.
	 */
	protected final static String CI_COLUMN_COMPONENT_NAME = "component_name";
	protected final static String CI_COLUMN_COMPONENT_TYPE = "component_type";
	protected final static String CI_COLUMN_APP_UNIQUE_KEY = "app_unique_key";
	protected final static String CI_COLUMN_TITLE = "title";
	protected final static String CI_COLUMN_SUBTITLE = "subtitle";
	protected final static String CI_COLUMN_ICON_URL = "icon_url";
	protected final static String CI_COLUMN_DISPLAY_ORDER = "display_order";
	protected final static String CI_COLUMN_DETAIL_FK = "detail_fk";
	protected final static String CI_COLUMN_PARENT_FK = "parent_fk";
	protected final static String CI_COLUMN_DATABASE_URL = "database_url";
	protected final static String CI_COLUMN_EXTRA_DATA = "extra_data";
	protected final static String CI_COLUMN_TAGS = "tags";
	protected final static String CI_COLUMN_KEYWORDS = "keywords";
	protected final static String CI_COLUMN_DIGEST = "digest";
	protected final static String CI_COLUMN_PUB_DATE = "pub_date";

	/**
	 * The COLUMN_ names other than COLUMN_ID are columns of content_item_details; COLUMN_ID is
	 * also used as the key in where clauses on content_items.
	 */
	protected final static String TABLE_CONTENT_ITEMS = "content_items";
	protected final static String COLUMN_ID = "id";
	protected final static String COLUMN_EXCERPT = "excerpt";
	protected final static String COLUMN_TIME = "time";
	protected final static String COLUMN_JUMP_URL = "jump_url";
	protected final static String COLUMN_HTML_FRAGMENT = "html_fragment";
	protected final static String COLUMN_SOURCE = "source";
	protected final static String COLUMN_SOURCE_URL = "source_url";
	protected final static String COLUMN_IMAGE_URL = "image_url";
	protected final static String COLUMN_IMAGE_CAPTION = "image_caption";
	protected final static String COLUMN_DURATION = "duration";

	/**
	 * Holds only the most recent cursor returned by query, so closeConnection closes that cursor
	 * and any caller still reading it loses its data.
	 */
	private SQLiteCursor cursor;
	/**
	 * Null until openConnection and again after closeConnection; query and delete throw
	 * SQLiteException while it is null.
	 */
	private SQLiteDatabase db;
	private RenravelApplicationBase context;

	public SavedItemSQLiteOpenHelper(RenravelApplicationBase context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// copy the table definitions from the content database
		ContentDatabaseManager cdm = (ContentDatabaseManager)this.context.getDatabaseManager();
		String tableStmt = "select sql from sqlite_master where name = 'content_items'";
		cdm.openConnection();
		createTable(tableStmt, db, cdm);

		tableStmt = "select sql from sqlite_master where name = 'content_item_details'";
		createTable(tableStmt, db, cdm);
		cdm.closeConnection();
	}

	/**
	 * If the content database has no table with that name the cursor is empty and no table is
	 * created, without any error.
	 */
	private void createTable(String tableStmt, SQLiteDatabase db, ContentDatabaseManager cdm) {
		SQLiteCursor cursor = cdm.query(tableStmt);
		if (cursor.moveToNext()) {
			// The sql column of sqlite_master holds the full CREATE TABLE text, so executing it
			// reproduces the table with the same name and columns.
			tableStmt = cursor.getString(cursor.getColumnIndex("sql"));
			db.execSQL(tableStmt);
		}
		cursor.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Leaves out id, detail_fk and parent_fk so SQLite assigns the key and the caller sets the
	 * links.
	 */
	public ContentValues getIDlessContent(ContentItem contentItem) {
		ContentValues values = new ContentValues();
		values.put(CI_COLUMN_COMPONENT_NAME, contentItem.getComponentName());
		values.put(CI_COLUMN_COMPONENT_TYPE, contentItem.getComponentType());
		values.put(CI_COLUMN_APP_UNIQUE_KEY, contentItem.getAppUniqueKey());
		values.put(CI_COLUMN_TITLE, contentItem.getTitle());
		values.put(CI_COLUMN_SUBTITLE, contentItem.getSubtitle());
		values.put(CI_COLUMN_ICON_URL, contentItem.getIconUrl());
		values.put(CI_COLUMN_DISPLAY_ORDER, contentItem.getDisplayOrder());
		values.put(CI_COLUMN_EXTRA_DATA, contentItem.getExtraData());
		values.put(CI_COLUMN_TAGS, contentItem.getTags());
		values.put(CI_COLUMN_KEYWORDS, contentItem.getKeywords());
		values.put(CI_COLUMN_DIGEST, contentItem.getDigest());
		values.put(CI_COLUMN_PUB_DATE, contentItem.getPubDate());
		return values;
	}

	public ContentValues getIDlessContent(ContentItemDetail contentItemDetail) {
		ContentValues contentItemDetailValues = new ContentValues();
		contentItemDetailValues.put(COLUMN_TIME, contentItemDetail.time);
		contentItemDetailValues.put(COLUMN_EXCERPT, contentItemDetail.excerpt);
		contentItemDetailValues.put(COLUMN_JUMP_URL, contentItemDetail.jump_url);
		contentItemDetailValues.put(COLUMN_HTML_FRAGMENT, contentItemDetail.htmlFragment);
		contentItemDetailValues.put(COLUMN_SOURCE, contentItemDetail.source);
		contentItemDetailValues.put(COLUMN_SOURCE_URL, contentItemDetail.sourceUrl);
		contentItemDetailValues.put(COLUMN_IMAGE_URL, contentItemDetail.imageUrl);
		contentItemDetailValues.put(COLUMN_IMAGE_CAPTION, contentItemDetail.imageCaption);
		contentItemDetailValues.put(COLUMN_DURATION, contentItemDetail.duration);
		return contentItemDetailValues;
	}

	/**
	 * Returns the new content_items row id, or -1 when both insert attempts fail; the detail row
	 * is inserted whatever happens to the item insert.
	 */
	public long saveItem(ContentItem contentItem, ContentItemDetail cid) {
		SQLiteDatabase db = this.getWritableDatabase();
		long cidPK = -1L;
		// 1. insert content item detail first and get
		// its primary key, then insert content item
		// and link it to content item detail
		ContentValues contentItemDetailValues = getIDlessContent(cid);
		cidPK = db.insert(TABLE_CONTENT_ITEM_DETAILS, null, contentItemDetailValues);
		ContentValues values = getIDlessContent(contentItem);
		values.put(CI_COLUMN_DETAIL_FK, cidPK);
		long ciPK = db.insert(TABLE_CONTENT_ITEMS, null, values);
		// SQLiteDatabase.insert returns -1 on an error such as an unknown column, so the second
		// attempt drops component_name and digest, for a content_items table copied without those
		// columns.
		if (-1L == ciPK) {
			// retry without the columns an older table may lack
			Log.d(TAG, "component_name and digestdo not exist");
			values.remove(CI_COLUMN_COMPONENT_NAME);
			values.remove(CI_COLUMN_DIGEST);
			ciPK = db.insert(TABLE_CONTENT_ITEMS, null,
					values);
		}
		db.close();
		return ciPK;
	}

	public long saveItem(ContentItem contentItem) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The detail comes from the main content database through ContentItemDAO, not from the
		// saved database.
		ContentItemDetail cid = ContentItemDAO.getInstance().findDetail(contentItem, context.getDatabaseManager());
		db.close();
		return saveItem(contentItem, cid);
	}

	/**
	 * Same steps as saveItem(ContentItem, ContentItemDetail) with the detail read from the content
	 * database, plus parent_fk, so findChildrenByPk(parentFk) later returns this row.
	 */
	public long saveItem(ContentItem ci, long parentFk) {

		SQLiteDatabase db = this.getWritableDatabase();
		long cidPK = -1L;
		ContentItemDetail cid = ContentItemDAO.getInstance().findDetail(ci, context.getDatabaseManager());
		ContentValues contentItemDetailValues = getIDlessContent(cid);
		cidPK = db.insert(TABLE_CONTENT_ITEM_DETAILS, null, contentItemDetailValues);
		ContentValues values = getIDlessContent(ci);
		values.put(CI_COLUMN_DETAIL_FK, cidPK);
		// ensure our parent fk gets set
		values.put(CI_COLUMN_PARENT_FK, parentFk);
		long ciPK = db.insert(TABLE_CONTENT_ITEMS, null, values);
		if (-1L == ciPK) {
			// retry without the columns an older table may lack
			values.remove(CI_COLUMN_COMPONENT_NAME);
			values.remove(CI_COLUMN_DIGEST);
			ciPK = db.insert(TABLE_CONTENT_ITEMS, null, values);
		}
		db.close();
		return ciPK;
	}

	/**
	 * Expects ci to be a row read from the saved database: its detail is found in this database
	 * via detail_fk and both rows are overwritten in place by id, with detail_fk set back to the
	 * same detail key.
	 */
	public void updateItem(ContentItem ci) {

		SQLiteDatabase db = this.getWritableDatabase();
		// SavedItemsDAO.getInstance throws unless a context was set, so it is set here before the
		// lookup.
		SavedItemsDAO.setContext(context);
		ContentItemDetail cid = SavedItemsDAO.getInstance().findDetail(ci);
		ContentValues contentItemDetailValues = getIDlessContent(cid);
		db.update(TABLE_CONTENT_ITEM_DETAILS, contentItemDetailValues, "id=?", new String[] {
				String.valueOf(cid.pk)
		});
		ContentValues values = getIDlessContent(ci);
		values.put(CI_COLUMN_DETAIL_FK, cid.pk);
		db.update(TABLE_CONTENT_ITEMS, values, "id=?", new String[] {
				String.valueOf(ci.getPrimaryKey())
		});
		db.close();
	}

	@Override
	public void openConnection() throws SQLiteException {
		openConnection(false); // default open database as read-only
	}

	/**
	 * Pass true before delete or execSQL statements that change rows; the no-argument form opens
	 * read-only.
	 */
	public void openConnection(boolean writable)
			throws SQLiteException {
		if (writable) {
			db = getWritableDatabase();
		} else {
			db = getReadableDatabase();
		}
	}

	@Override
	public SQLiteCursor query(String sql, String... args) throws SQLiteException {
		if (db == null) {
			throw new SQLiteException("Database hasn't been opened.");
		}
		// Replaces the stored cursor without closing the previous one, so each query's cursor
		// should be closed by its caller or by closeConnection.
		cursor = (SQLiteCursor) db.rawQuery(sql, args);
		return cursor;
	}

	/**
	 * The args bind in order to the ? marks in statement, which is the where clause without the
	 * word where.
	 */
	public void delete(String table, String statement, String... args) {
		if (db == null) {
			throw new SQLiteException("Database hasn't been opened.");
		}
		db.delete(table, statement, args);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	@Override
	public void closeConnection() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
