/*
 * Reads and changes saved items through a single shared instance that takes its
 * SavedItemSQLiteOpenHelper from the application, so setContext must be called before the first
 * getInstance. Each lookup opens a read-only connection, turns cursor rows into ContentItem or
 * ContentItemDetail objects and closes the connection in finally, so a SQLite error yields an
 * empty or partial list, null, false or -1 instead of an exception. Saving goes straight to the
 * helper unless email-to-me is enabled, in which case a dialog offers emailing or saving.
 * Deletions open a writable connection and remove the detail row before the item row.
 */
package com.renravel.saving;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.AbstractDAO;
import com.renravel.database.ContentItemDAO;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.ArrayList;

/**
 * Data Access Object for accessing saved items
 */
public class SavedItemsDAO extends AbstractDAO {

	public static final String TAG = "SavedItemsDAO";

	private SavedItemSQLiteOpenHelper helper;
	/**
	 * Shared by every caller; setContext replaces it, but an existing instance keeps the helper it
	 * took at construction.
	 */
	private static RenravelApplicationBase context;

	private SavedItemsDAO() {
		helper = context.getSavedItemHelper();
	}

	private static SavedItemsDAO instance;

	public static void setContext(RenravelApplicationBase myContext) {
		context = myContext;
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static SavedItemsDAO getInstance() {
		if (context == null) {
			throw new RuntimeException("Context not set on SavedItemsDAO. use SavedItemsDAO.setContext(RenravelApplicationBase myContext)");
		}
		if (instance == null) {
			instance = new SavedItemsDAO();
		}
		return instance;
	}

	/**
	 * Returns every content_items row, children saved with a parent_fk included, in the order the
	 * table yields them.
	 */
	public ArrayList<ContentItem> getSavedItems() {

		SQLiteCursor cursor;
		String sql;
		sql = "select * from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS;
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try {
			helper.openConnection();
			// The cast passes a null array, so rawQuery binds no arguments to this query, which
			// has no ? marks.
			cursor = helper.query(sql, (String[]) null);
			while (cursor.moveToNext()) {
				ContentItem item = new ContentItem(cursor);
				items.add(item);
			}
			cursor.close();
		} catch (SQLiteException e) {
			// return whatever was read so far
		} finally {
			helper.closeConnection();
		}
		return items;
	}

	/**
	 * Returns the first row whose app_unique_key equals uniqueId, or null when none matches or the
	 * query fails.
	 */
	public ContentItem findByAppUniqueId(String uniqueId) {

		SQLiteCursor cursor;
		String sql = "select * from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS + " where " +
				SavedItemSQLiteOpenHelper.CI_COLUMN_APP_UNIQUE_KEY + " = ?";
		ContentItem item = null;
		try {
			helper.openConnection();
			cursor = helper.query(sql, uniqueId);
			if (cursor.moveToNext()) {
				item = new ContentItem(cursor);
			}
			cursor.close();
		} catch (SQLiteException e) {
			// treat as not found
		} finally {
			helper.closeConnection();
		}
		return item;
	}

	/**
	 * An item counts as saved when any row has the same digest, so two items sharing a digest are
	 * treated as one.
	 */
	public boolean isItemSaved(ContentItem ci) {

		boolean isSaved = false;
		SQLiteCursor cursor;
		String sql = "select * from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS + " where " +
				SavedItemSQLiteOpenHelper.CI_COLUMN_DIGEST + " = ?";
		ContentItem item = null;
		try {
			helper.openConnection();
			cursor = helper.query(sql, ci.getDigest());
			if (cursor.moveToFirst()) {
				item = new ContentItem(cursor);
			}
			cursor.close();
		} catch (SQLiteException e) {
			// treat as not saved
		} finally {
			helper.closeConnection();
		}
		if (null != item) {
			isSaved = true;
		}
		return isSaved;
	}

	public ArrayList<ContentItem> findChildren(ContentItem ci) {
		return findChildrenByPk(ci.getPrimaryKey());
	}

	/**
	 * Rows whose parent_fk equals pk, ordered by display_order, as written by
	 * saveItem(ContentItem, long).
	 */
	public ArrayList<ContentItem> findChildrenByPk(int pk) {

		SQLiteCursor cursor;
		String sql;
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		sql = "select * from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS + " where " +
				SavedItemSQLiteOpenHelper.CI_COLUMN_PARENT_FK + " = ? order by " +
				SavedItemSQLiteOpenHelper.CI_COLUMN_DISPLAY_ORDER;
		try {
			helper.openConnection();
			cursor = helper.query(sql, String.valueOf(pk));
			while (cursor.moveToNext()) {
				ContentItem item = new ContentItem(cursor);
				items.add(item);
			}
			cursor.close();
		} catch (SQLiteException e) {
			// return whatever was read so far
		} finally {
			helper.closeConnection();
		}
		return items;
	}

	/**
	 * Looks up the detail row whose id equals the item's detail_fk; any exception, not only SQLite
	 * ones, is printed and leaves null.
	 */
	public ContentItemDetail findDetail(ContentItem cin) {

		ContentItemDetail item = null;
		SQLiteCursor cursor;
		try {
			int detailfk = cin.getDetailFk();
			String sql;
			sql = "select * from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEM_DETAILS + " where " + SavedItemSQLiteOpenHelper.COLUMN_ID +
					" = ?";
			helper.openConnection();
			cursor = helper.query(sql, String.valueOf(detailfk));
			if (cursor.moveToNext()) {
				item = new ContentItemDetail(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.closeConnection();
		}
		return item;
	}

	/**
	 * A pub date of -1 means unset: then the time column of the linked detail row is used, e.g.
	 * pub date -1 and detail time 5000 gives 5000, and -1 comes back if that row is missing or the
	 * query fails.
	 */
	public long getTimeForContentItem(ContentItem ci) {
		long time = -1;
		if (ci.getPubDate() != -1L) {
			// Use the item's own pub date if set.
			time = ci.getPubDate();
		}
		else {
			try {

				SQLiteCursor cursor;
				String sql;
				int fk = ci.getDetailFk();
				sql = "select " + SavedItemSQLiteOpenHelper.COLUMN_TIME + " from " +
						SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEM_DETAILS +
						" where " + SavedItemSQLiteOpenHelper.COLUMN_ID + " = ?";
				helper.openConnection();
				cursor = helper.query(sql, String.valueOf(fk));
				if (cursor.moveToNext()) {
					time = cursor.getLong(cursor.getColumnIndex(SavedItemSQLiteOpenHelper.COLUMN_TIME));
				}
				cursor.close();
			} catch (SQLiteException e) {
				// keep -1 as the unknown time
			} finally {
				helper.closeConnection();
			}
		}

		return time;
	}

	/**
	 * With email-to-me off the item is saved at once; otherwise the dialog decides, and its save
	 * button inserts only if no row has the same digest, showing the saved toast either way.
	 */
	public void saveItem(final ContentItem item) {
		if (!EmailToMeHelper.isEmailToMeEnabled(context)) {
			saveItemInternal(item);
		}
		else {
			View.OnClickListener emailClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail is fetched from the content database at click time; without it
					// the email cannot carry the source URL and excerpt, so a toast is shown
					// instead.
					ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(item, context.getDatabaseManager());
					if (detail != null) {
						EmailToMeHelper.sendEmail(context, item.getTitle(), detail.sourceUrl, detail.excerpt, "Default");
					}
					else {
						Toast.makeText(context, context.getString(R.string.unable_to_send_missing_content), Toast.LENGTH_SHORT).show();
					}
				}
			};

			View.OnClickListener saveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isItemSaved(item)) {
						saveItemInternal(item);
					}
					Toast.makeText(context, context.getString(R.string.content_saved), Toast.LENGTH_SHORT).show();
				}
			};

			// True when the item is not yet saved, and passed to the dialog as such.
			boolean firstEmailItem = !isItemSaved(item);

			EmailToMeHelper.showSaveMethodDialog(context, emailClickListener, saveClickListener, firstEmailItem);
		}
	}

	private void saveItemInternal(ContentItem item) {
		helper.saveItem(item);
	}

	/**
	 * Same flow as saveItem(ContentItem), but the caller's detail is used for both saving and
	 * email, so no lookup happens on click.
	 */
	public void saveItem(final ContentItem item, final ContentItemDetail detail) {
		if (!EmailToMeHelper.isEmailToMeEnabled(context)) {
			saveItemInternal(item, detail);
		}
		else {
			View.OnClickListener emailClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EmailToMeHelper.sendEmail(context, item.getTitle(), detail.sourceUrl, detail.excerpt, "Default");
				}
			};

			View.OnClickListener saveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isItemSaved(item)) {
						saveItemInternal(item, detail);
					}
					Toast.makeText(context, context.getString(R.string.content_saved), Toast.LENGTH_SHORT).show();
				}
			};

			boolean firstEmailItem = !isItemSaved(item);

			EmailToMeHelper.showSaveMethodDialog(context, emailClickListener, saveClickListener, firstEmailItem);
		}
	}

	private void saveItemInternal(ContentItem item, ContentItemDetail detail) {
		helper.saveItem(item, detail);
	}

	/**
	 * Both deletes share one writable connection; if the detail delete throws, the item delete is
	 * skipped and the error is ignored.
	 */
	public void deleteItem(ContentItem ci) {
		String sql;
		try {
			sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEM_DETAILS +
					" where id = " +
					String.valueOf(ci.getDetailFk());
			helper.openConnection(true);
			helper.execSQL(sql);

			sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS + " where id = " + String.valueOf(ci.getPrimaryKey());
			helper.execSQL(sql);
		} catch (SQLiteException e) {
			// ignore failed deletes
		} finally {
			helper.closeConnection();
		}
	}

	/**
	 * One writable connection serves the whole list; a failing item is logged and the loop goes on
	 * with the next, and an empty list only opens and closes the connection.
	 */
	public void deleteItems(ArrayList<ContentItem> itemsToDelete) {
		String sql;
		int size = itemsToDelete.size();
		helper.openConnection(true);
		for (int i = 0; i < size; i++) {
			ContentItem ci = itemsToDelete.get(i);
			try {
				sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEM_DETAILS +
						" where id = " +
						String.valueOf(ci.getDetailFk());
				helper.execSQL(sql);

				sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS +
						" where id = " +
						String.valueOf(ci.getPrimaryKey());
				helper.execSQL(sql);
			} catch (SQLiteException e) {
				Log.d(TAG, "Problem while deleting:", e);
			}
		}
		helper.closeConnection();
	}

	/**
	 * The condition where 1 is true for every row, so both tables are emptied.
	 */
	public void deleteAllItems() {
		String sql;
		try {
			sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEM_DETAILS +
					" where 1";
			helper.openConnection(true);
			helper.execSQL(sql);
			sql = "delete from " + SavedItemSQLiteOpenHelper.TABLE_CONTENT_ITEMS + " where 1 ";
			helper.execSQL(sql);
		} catch (SQLiteException e) {
			// ignore failed deletes
		} finally {
			helper.closeConnection();
		}
	}
}
