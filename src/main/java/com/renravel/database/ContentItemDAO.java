package com.renravel.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every query method opens a connection on the given manager and closes it in finally. Any
 * connection the caller held open on that manager is therefore closed on return. SQLite errors are
 * swallowed and show up as null or empty results.
 */
public class ContentItemDAO extends AbstractDAO {

	// SINGLETON SETUP
	static private ContentItemDAO instance = null;
	
	/**
	 * @return instance of this class
	 */
	static public synchronized ContentItemDAO getInstance() {
		if(instance == null) {
			instance = new ContentItemDAO();
		}
		return instance;
	}
	
	// CONSTANTS
	private static final String TAG = ContentItemDAO.class.getSimpleName();
	private static final String DEFAULT_SORT_ORDER = "display_order asc, id desc";

	private String mSortOrder = DEFAULT_SORT_ORDER;
	
	// CONSTRUCTOR
	private ContentItemDAO() {
	
	}

	/*******************************/
	/** 
	* @param pk
	* @param database
	* @return ContentItem | null
	*/
	public ContentItem findByPk(int pk, DatabaseManager database) {
	    ContentItem contentItem = null;
		try {
            database.openConnection();
    		String query = "select * from content_items where id = ?";
    		SQLiteCursor cursor = database.query(query, String.valueOf(pk));
    		// On a fresh cursor moveToNext lands on the first row. Only the first match is used.
    		if (cursor.moveToNext()) {
    			contentItem = new ContentItem(cursor);
    		}
    		cursor.close();
		} catch(SQLiteException e) {
		} finally {
            database.closeConnection();
		}
		return contentItem;
	}

	/*******************************/
	/** 
	 * @param digest
	 * @param database
	 * @return ContentItem | null
	 */
	public ContentItem findByDigest(String digest, DatabaseManager database) {
		
		ContentItem contentItem = null;
		try {
			database.openConnection();
			String query = "select * from content_items where digest = ?";
			SQLiteCursor cursor = database.query(query, digest);
			if (cursor.moveToNext()) {
				contentItem = new ContentItem(cursor);
			}
		} catch (SQLiteException e) {
		} finally {
		    database.closeConnection();
		}
		return contentItem;
	}

	
	/*******************************/
	/** 
	 * @param database
	 * @return root ContentItem
	 */
	public ContentItem findRootItem(DatabaseManager database) {
		return findByComponentName("root", database);
	}
	
	
	/*******************************/
	/** 
	 * @param name
	 * @param database
	 * @return ContentItem | null
	 */
	public ContentItem findByComponentName(String name, DatabaseManager database) {
		ContentItem contentItem = null;
		try {
			database.openConnection();
			String query = "select * from content_items where component_name = ?";
			SQLiteCursor cursor = database.query(query, name);
			// If several rows have component_name "root", the first one is returned.
			if (cursor.moveToFirst()) {
				contentItem = new ContentItem(cursor);
			}
		} catch (SQLiteException e) {
		} finally {
		    database.closeConnection();
		}
		return contentItem;
	}
	
	
	/*******************************/
	/** 
	 * @param uniqueId
	 * @param database
	 * @return ContentItem | null
	 */
	public ContentItem findByAppUniqueId(String uniqueId, DatabaseManager database) {
		ContentItem contentItem = null;
		try {
			String query = "select * from content_items where app_unique_key = ?";
			database.openConnection();
			SQLiteCursor cursor = database.query(query, uniqueId);
			if (cursor.moveToNext()) {
				contentItem = new ContentItem(cursor);
			}
		} catch (SQLiteException e) {
		} finally {
		    database.closeConnection();
		}
		return contentItem;
	}


	/*******************************/
	/** 
	 * @param parent
	 * @param database
	 * @return children ArrayList<ContentItem>
	 */
	public ArrayList<ContentItem> findChildren(ContentItem parent, DatabaseManager database) {
		return findChildrenByPk(parent.getPrimaryKey(), database, null, null);
	}

	public ArrayList<ContentItem> findChildren(ContentItem parent, DatabaseManager database, Integer limit) {
		return findChildrenByPk(parent.getPrimaryKey(), database, limit, null);
	}

	public ArrayList<ContentItem> findChildren(ContentItem parent, DatabaseManager database, Integer limit, String distinctField) {
		return findChildrenByPk(parent.getPrimaryKey(), database, limit, distinctField);
	}

	/*******************************/
	/** 
	 * @param pk
	 * @param database
	 * @return children ArrayList<ContentItem>
	 */
	
	public ArrayList<ContentItem> findChildrenByPk(int pk, DatabaseManager database) {
		return findChildrenByPk(pk, database, null, null);
	}
	
	
	/**
	 * distinctField and limit are pasted into the SQL, so distinctField must be a column name. For
	 * example, distinctField "title" and limit 5 give "... where parent_fk = ? group by
	 * upper(title) order by display_order asc, id desc limit 5". Errors yield an empty list, never
	 * null.
	 */
	public ArrayList<ContentItem> findChildrenByPk(int pk, DatabaseManager database, Integer limit, String distinctField) {
	    ArrayList<ContentItem> children = new ArrayList<ContentItem>();
		try {
			StringBuilder query = new StringBuilder("select * from content_items where parent_fk = ?");
			if (distinctField != null) {
				query.append(" group by upper(" + distinctField + ")"); // case-insensitive grouping
			}
			query.append(" order by " + mSortOrder);
			if (limit != null) {
				query.append(" limit " + limit);
			}
			database.openConnection();
			SQLiteCursor cursor = database.query(query.toString(), String.valueOf(pk));
			while (cursor.moveToNext()) {
				ContentItem item = new ContentItem(cursor);
				children.add(item);
			}
			cursor.close();
		} catch(SQLiteException e) {
		} finally {
            database.closeConnection();
		}
		
		return children;
	}
	
	/**
	 * The instance is shared, so this changes the order of every later child and tag query. The
	 * string is inserted into ORDER BY as is.
	 */
	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}
	
	public String getSortOrder() {
	    return mSortOrder;
	}
	
	public String getDefaultSortOrder() {
		return DEFAULT_SORT_ORDER;
	}

	/*******************************/
	/** 
	 * @param item
	 * @param database
	 * @return ContentItem (parent) | null
	 */
	public ContentItem findParent(ContentItem item, DatabaseManager database) {
		ContentItem parent = null;
		try {
			String query = "select * from content_items where id = ?";
			database.openConnection();
			SQLiteCursor cursor = database.query(query, String.valueOf(item.getParentFk()));
			if (cursor.moveToNext()) {
				parent = new ContentItem(cursor);
			}
		} catch(SQLiteException e) {
		} finally {
		    database.closeConnection();
		}
		return parent;
	}

	
	
	/*******************************/
	/** 
	 * @param item
	 * @param database
	 * @return ContentItemDetail | null
	 */
	
	public ContentItemDetail findDetail(ContentItem item, DatabaseManager database) {
		ContentItemDetail contentItemDetail = null;
		try {
			String query = "select * from content_item_details where id = ?";
			database.openConnection();
			SQLiteCursor cursor = database.query(query, String.valueOf(item.getDetailFk()));
			if (cursor.moveToNext()) {
				contentItemDetail = new ContentItemDetail(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    database.closeConnection();
		}
		return contentItemDetail;
	}
	
	public ArrayList<ContentItem> findTopLevelItems(DatabaseManager database) {
		// Assumes a root item exists; findRootItem returns null when none is found.
		return findChildrenByPk(findRootItem(database).getPrimaryKey(), database);
	}
	
	public ArrayList<ContentItem> findByTags(String[] tags, DatabaseManager database) {
		return findByTagsInParent(tags, null, null, null, 0, database);
	}
	
	
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, DatabaseManager database) {
		return findByTagsInParent(tags, parent, null, null, 0, database);
	}
	
	/**
	 * Find children items tagged with each 
	 * tag in @param tags.
	 * 
	 * @param tags tags to match
	 * @param parent parent item; can be null
	 * @param orderBy SQL string to order results by; null for the current sort order
	 * @param groupBy SQL string to group results by; null to group by title
	 * @param limit maximum number of results; &le;0 to have no LIMIT clause
	 * @param database DatabaseManager on which to perform the query
	 * @return matching items, or null if the query failed
	 */
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, String orderBy, String groupBy, int limit, DatabaseManager database) {
		ArrayList<ContentItem> results = null;
		
		StringBuilder query = new StringBuilder();
		query.append("select * from content_items where");
		
		// Needs a parent or at least one tag. Otherwise nothing follows WHERE, the query fails and
		// null is returned.
		if (parent != null) {
			query.append(" parent_fk = ");
			query.append(parent.getPrimaryKey());
		}
		
		int l = tags.length;
		String[] tagPatterns = new String[l];
		String separator = parent != null ? " and" : "";
		for (int i = 0;i < l;i++) {
			query.append(separator);
			// The glob uses case sensitive comparison, whereas like does not.
			query.append(" tags glob ?");
			// Tags are stored between pipes, e.g. tag "news" gives "*|news|*", which matches
			// "|sports|news|" but not "|newsletter|". Glob characters in a tag act as wildcards.
			tagPatterns[i] = "*|" + tags[i] + "|*";
			separator = " and";
		}
		if (groupBy != null) {
			query.append(" group by ");
			query.append(groupBy);
		} else {
			// Without a groupBy, items sharing a title collapse to one row.
			query.append(" group by title ");
		}
		
		// use custom sort order if one is supplied, otherwise use default
		query.append(" order by ");
		if (orderBy == null) {
			query.append(mSortOrder);
		} else { 
			query.append(orderBy);
		}
		// Zero or a negative limit adds no LIMIT clause.
		if(limit > 0) {
            query.append(" limit ");
            query.append(limit);
		}
		SQLiteCursor cursor = null;
		try {
			database.openConnection();
			cursor = database.query(query.toString(), tagPatterns);
			// Created only after the query succeeds, so a failure returns null rather than an
			// empty list.
			results = new ArrayList<ContentItem>();
			while (cursor.moveToNext()) {
				results.add(new ContentItem(cursor));
			}
		} catch (SQLiteException e) {
		    Log.d(TAG, "Exception in findByTagsInParent:" ,e);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		    database.closeConnection();
		}
		return results;
	}
	
	
	/**
	 * Finds the newest child (by pub date) of the list whose root item has the
	 * given title and the component_name 'list'.
	 * 
	 * @param listName
	 * @param database
	 * @return the newest ContentItem for given listName list in database.
	 */
	public ContentItem findNewestItemForList(String listName, DatabaseManager database) {
		ContentItem newestItem = null;
		ContentItem list = this.findListRoot(listName, database);
		if (list != null) {
			try {
				List<ContentItem> children = findChildren(list, database);
				Iterator<ContentItem> iter = children.iterator();
				while (iter.hasNext()) {
					ContentItem item = iter.next();
					// Strict comparison keeps the earliest child in the current sort order among
					// those with equal pub dates.
					if (newestItem == null || newestItem.getPubDate() < item.getPubDate()) {
						newestItem = item;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return newestItem;
	}
	
	
	/**
	 * @param listName name of list to fetch root item for
	 * @param database DatabaseManager for db in which to run searches
	 * @return ContentItem for root Item of list
	 */
	public ContentItem findListRoot(String listName, DatabaseManager database) {
		ContentItem list = null;
		try {
			try {
				String query = "select * from content_items where title = ? and component_name = ?";
				database.openConnection();
				SQLiteCursor cursor = database.query(query, listName, "list");
				if (cursor.moveToNext()) {
					list = new ContentItem(cursor);
				}
			} catch (SQLiteException e) {
			    e.printStackTrace();
			} finally {
	            database.closeConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	

	/**
	 * 
	 * @param parent Favorites parent item or all favorites parent
	 * @param like text the title must contain; '\' escapes LIKE wildcards
	 * @param database
	 * @return an ArrayList<ContentItem> with item whose title contains like, or null if the query failed
	 */
	public ArrayList<ContentItem> searchTitleInParent(ContentItem parent, String like, DatabaseManager database) {

		SQLiteCursor cursor = null;
		ArrayList<ContentItem> results = null;
		try {
			// The Java literal yields a single backslash as the SQL escape character. like is
			// wrapped in % but not escaped here, so the caller escapes % and _ itself. For
			// example, the text 50\% matches a literal 50%.
			String query = "select * from content_items where parent_fk = ? and title like ? escape '\\'";
			database.openConnection();
			cursor = database.query(query, String.valueOf(parent.getPrimaryKey()), "%" + like + "%");
			results = new ArrayList<ContentItem>();
			while (cursor.moveToNext()) {
				results.add(new ContentItem(cursor));
			}
		} catch (Exception e) {
		    Log.d(TAG, "Exception in searchTitleInParent:" ,e);
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		    database.closeConnection();
		}
		return results;
	}
	
	
	public void insertItem(ContentItem item, ContentDatabaseManager database) {
		List<ContentItem> temp = new ArrayList<ContentItem>();
		temp.add(item);
		insertItems(temp, database);
	}

	/**
	 * No transaction wraps the loop. An exception stops it, and rows written before it stay.
	 */
	public void insertItems(List<ContentItem> items, ContentDatabaseManager database) {
		try {
			database.openConnection(true);
			ContentValues detailCV, itemCV;
			for (ContentItem item : items) {
			    detailCV = new ContentValues();
			    ContentItemDetail contentItemDetail = item.getDetail();
			    // The detail row keeps the server's detail id, which detail_fk below points at, and
			    // the item's publication time, which the lists show.
			    detailCV.put("id", item.getDetailFk());
			    detailCV.put("time", item.getPubDate());
			    detailCV.put("excerpt", contentItemDetail.excerpt);
			    detailCV.put("html_fragment", contentItemDetail.htmlFragment);
			    detailCV.put("source", contentItemDetail.source);
			    detailCV.put("source_url", contentItemDetail.sourceUrl);
			    detailCV.put("image_url", contentItemDetail.imageUrl);
			    detailCV.put("image_caption", contentItemDetail.imageCaption);
			    detailCV.put("duration", contentItemDetail.duration);
			    // The detail is written before its item. Both inserts replace an existing row with
			    // the same key.
			    database.insert("content_item_details", detailCV);
			    
			    itemCV = new ContentValues();
			    itemCV.put("id", item.getPrimaryKey());
			    itemCV.put("parent_fk", item.getParentFk());
			    itemCV.put("detail_fk", item.getDetailFk());
			    itemCV.put("digest", item.getDigest());
			    itemCV.put("app_unique_key", item.getAppUniqueKey());
			    itemCV.put("component_name", item.getComponentName());
			    itemCV.put("title", item.getTitle());
			    itemCV.put("subtitle", item.getSubtitle());
			    itemCV.put("icon_url", item.getIconUrl());
			    itemCV.put("extra_data", item.getExtraData());
			    itemCV.put("tags", item.getTags());
			    itemCV.put("keywords", item.getKeywords());
			    itemCV.put("pub_date", item.getPubDate());
			    itemCV.put("display_order", item.getDisplayOrder());
			    itemCV.put("sort_method", item.getSortMethod());
			    database.insert("content_items", itemCV);
			}
		} catch (Exception e) {
		      Log.w(TAG, "Exception in insertItems:" ,e);
		} finally {
		    database.closeConnection();
		}
	}
	
	/**
	 * 
	 * @param item
	 * @param database
	 * @return -1 on null result
	 */
	public long getTimeForContentItem(ContentItem item, DatabaseManager database) {
		SQLiteCursor cursor = null;
		long result = -1;
		try {
			String query = "select time from content_item_details where id = " + String.valueOf(item.getDetailFk());
			database.openConnection();
			cursor = database.query(query, (String[])null);
			if (cursor.moveToNext()) {
				// The column is read as whole seconds. The value stays -1 when no row matches.
				result = cursor.getLong(cursor.getColumnIndex("time"));
			}
		} catch (SQLiteException e) {
		} finally {
		    database.closeConnection();
		}
		return result;
	}
	
	/**
	 * 
	 * @param item
	 * @param database
	 * @return Date for time db row
	 */
	public Date getDateForContentItem(ContentItem item, DatabaseManager database) {
		// Converts seconds to milliseconds, e.g. 1000000000 gives 1000000000000. A -1 from a
		// missing row becomes one second before the epoch.
		return new Date(getTimeForContentItem(item, database) * 1000L);
	}
}
