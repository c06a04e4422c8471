/*
 * Reads content_items rows from the content database and builds DetailItem trees from them. A
 * looked-up item gets its direct children, newest pub_date first and optionally limited, and each
 * child gets its DetailObject from content_item_details through its detail_fk. Every query opens
 * the DatabaseManager connection and closes it when done, so lookups close their own connection
 * before calling findChildren or findDetailForItem, which open it again. The synchronized methods
 * all lock on the class, so only one runs at a time, and nested calls re-enter the same lock.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentDAO {

	private static final String TAG = ContentDAO.class.getSimpleName();
	
	/**
	 * Fetches the row by id, then attaches up to limitChildren children, each with its detail;
	 * null or a non-positive limit means all children. Unlike findDetailItemByPk, the root itself
	 * gets no DetailObject. Returns null when no row matches.
	 */
	public static synchronized DetailItem findRootItemByPk(int pk, DatabaseManager dbMgr, Integer limitChildren){
		DetailItem contentItem = null;
		try{
			dbMgr.openConnection();
			String sql = "select * from content_items where id = ?";
			
			SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(pk));
			if(cursor.moveToFirst()){
				contentItem = new DetailItem(cursor);
			}
			
			cursor.close();
			// Closed before findChildren, which opens the connection again for each of its
			// queries; the finally block closes it again on every path, including a thrown
			// exception.
			dbMgr.closeConnection();
			if(contentItem != null){
				ArrayList<DetailItem> children = findChildren(contentItem, dbMgr,limitChildren);
				contentItem.setChildren(children);
			}
		
		}finally{
			dbMgr.closeConnection();
		}

		return contentItem;
	}
	
	/**
	 * Returns the children of parent key 1 in display_order; these carry no DetailObject and no
	 * grandchildren.
	 */
	public static synchronized ArrayList<DetailItem> getTopLevelItems( DatabaseManager dbMgr ){
		return getChildItems(1, dbMgr );
	}

	public static synchronized ArrayList<DetailItem> getChildItems( int parentPrimaryKey, DatabaseManager dbMgr ){
		ArrayList<DetailItem> content = new ArrayList<DetailItem>();
		try{
			dbMgr.openConnection();
			String sql = "select * from content_items where parent_fk = ? order by display_order";
			SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(parentPrimaryKey));
			if(cursor.moveToFirst()){
				do{
					DetailItem detailItem = new DetailItem(cursor);
					content.add(detailItem);
				}while(cursor.moveToNext());
			}
		
			cursor.close();
		}finally{
			dbMgr.closeConnection();
		}
		
		return content;
	}
	
	/**
	 * Same lookup as findRootItemByPk, but it also loads the root's own DetailObject after its
	 * children. Returns null if no row has this id.
	 */
	public static synchronized DetailItem findDetailItemByPk( int pk, DatabaseManager dbMgr, Integer limitChildren ){
		DetailItem detailItem = null;
		try{
			dbMgr.openConnection();
			String sql = "select * from content_items where id = ?";
			SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(pk));
			if(cursor.moveToFirst()){
				detailItem = new DetailItem(cursor);
			}
		
			cursor.close();
			dbMgr.closeConnection();
			if(detailItem != null){
				ArrayList<DetailItem> children = findChildren(detailItem, dbMgr, limitChildren);
				detailItem.setChildren(children);
				DetailObject detail = findDetailForItem(detailItem, dbMgr);
				detailItem.setDetailObj(detail);
			}
		}finally{
			dbMgr.closeConnection();
		}

		return detailItem;
	}
	
	public static DetailItem findDetailItemByPk( int pk, DatabaseManager dbMgr ){
		return findDetailItemByPk(pk, dbMgr, null);
	}
	
	
	/**
	 * Looks the item up by app_unique_key; if several rows share the key, only the first row the
	 * cursor returns is used. Children and details load as in findDetailItemByPk.
	 */
	public static synchronized DetailItem findDetailItemByKey(String uniqueKey, DatabaseManager dbMgr, Integer limitChildren){
		DetailItem detailItem = null;
		try{
			dbMgr.openConnection();
			String sql = "select * from content_items where app_unique_key = ?";
			SQLiteCursor cursor = dbMgr.query(sql, uniqueKey);
			if(cursor.moveToFirst()){
				detailItem = new DetailItem(cursor);
			}
		
			cursor.close();
			dbMgr.closeConnection();
			if(detailItem != null){
				ArrayList<DetailItem> children = findChildren(detailItem, dbMgr,limitChildren);
				detailItem.setChildren(children);
				DetailObject detail = findDetailForItem(detailItem, dbMgr);
				detailItem.setDetailObj(detail);
			}
		}finally{
			dbMgr.closeConnection();
		}
		return detailItem;
	}
	
	public static synchronized DetailItem findDetailItemByKey(String uniqueKey, DatabaseManager dbMgr){
		return findDetailItemByKey(uniqueKey, dbMgr, null);
	}
	
	
	/**
	 * Digest lookup with no child limit: every direct child is loaded, each with its detail, and
	 * then the root's own detail.
	 */
	public static synchronized DetailItem findDetailItemByDigest(String digest, DatabaseManager dbMgr){
		DetailItem root_item = null;
		try{
			dbMgr.openConnection();
			String sql = "select * from content_items where digest = ?";
			SQLiteCursor cursor = dbMgr.query(sql, digest);
			if(cursor.moveToFirst()){
				root_item = new DetailItem(cursor);
			}
		
			cursor.close();
			dbMgr.closeConnection();
			if(root_item != null){
				ArrayList<DetailItem> children = findChildren(root_item, dbMgr);
				root_item.setChildren(children);
				DetailObject detail = findDetailForItem(root_item, dbMgr);
				root_item.setDetailObj(detail);
			}
		}finally{
			dbMgr.closeConnection();
		}
		return root_item;
	}

	
	public static synchronized ArrayList<DetailItem> findChildren(DetailItem parent, DatabaseManager dbMgr, Integer limitChildren){
		ArrayList<DetailItem> children = new ArrayList<DetailItem>();
		try{
			String sql = "select * from content_items where parent_fk = ? order by pub_date desc";
			// Example: limitChildren 5 appends " limit 5" to the newest-first query; null, 0 or a
			// negative value leaves the query unlimited.
			if (limitChildren != null && limitChildren > 0)
			{
				sql += " limit " + limitChildren;
			}
			dbMgr.openConnection();
			SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(parent.getPrimaryKey()));
			if(cursor.moveToFirst()){
				do{
					DetailItem detailItem = new DetailItem(cursor);
					children.add(detailItem);
				}while(cursor.moveToNext());
			}
			
			cursor.close();
			// The cursor is fully read and the connection closed before the detail pass, because
			// findDetailForItem opens and closes the connection itself, costing one more query per
			// child.
			dbMgr.closeConnection();
			
			ArrayList<DetailItem> details = new ArrayList<DetailItem>();
			Iterator<DetailItem> itemItr = children.iterator();
			while(itemItr.hasNext()){
				DetailItem item = itemItr.next();
				DetailObject detailObj = findDetailForItem( item, dbMgr );
				item.setDetailObj(detailObj);
				details.add(item);
			}
			
			// The copy holds the same DetailItem objects as children, in the same order.
			children = details;
		}finally{
			dbMgr.closeConnection();
		}
		
		
		return children;
	}
	
	public static synchronized ArrayList<DetailItem> findChildren(DetailItem parent, DatabaseManager dbMgr){
		return findChildren(parent, dbMgr, null);
	}
	
	/**
	 * Returns null when no content_item_details row has the item's detail_fk or when reading it
	 * throws. The exception is printed, not rethrown, so callers only see a missing detail.
	 */
	public static synchronized DetailObject findDetailForItem( DetailItem item, DatabaseManager dbMgr ){
		DetailObject detail = null;
		SQLiteCursor cursor = null;
		try{
			String sql="select * from content_item_details where id = ?";			
			dbMgr.openConnection();
			cursor = dbMgr.query(sql, String.valueOf(item.getDetailFk()));
			if(cursor.moveToFirst()){
				detail = new DetailObject(cursor);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			dbMgr.closeConnection();
		}
		return detail;
	}
	
	
	
	public static synchronized ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr, Integer limitChildren, String sortField, String sortOrder){
		ArrayList<DetailItem> children = new ArrayList<DetailItem>();
		try{
			dbMgr.openConnection();
			// tags is bound as the LIKE pattern, so a caller who wants a substring match must
			// include the % wildcards. The left join keeps items that have no detail row, whose
			// time is then null.
			String sql = "select content_items.*, content_item_details.time from content_items left outer join content_item_details on content_items.detail_fk = content_item_details.id where tags like ?";
			SQLiteCursor cursor = null;
			// the sort field is placed into the SQL text, so only plain column names are accepted
			if(sortField != null && sortField.matches("[A-Za-z0-9_.]+") && sortOrder != null && (sortOrder.equalsIgnoreCase("ASC") || sortOrder.equalsIgnoreCase("DESC"))){
				sql += " order by " + sortField + " " + sortOrder;
				if (limitChildren != null && limitChildren > 0)
				{
					sql += " limit " + limitChildren;
				}
				cursor = dbMgr.query(sql, tags);
			}else{
				// Fallback when sortField fails the pattern or sortOrder is not ASC or DESC in any
				// letter case. For example, sortField "pub_date desc" contains a space, so results
				// are ordered by detail time, newest first. The limit always follows the order by
				// clause.
				sql += " order by content_item_details.time desc";
				if (limitChildren != null && limitChildren > 0)
				{
					sql += " limit " + limitChildren;
				}
				cursor = dbMgr.query(sql, tags);
			}
			if(cursor.moveToFirst()){
				do{
					DetailItem detailItem = new DetailItem(cursor);
					children.add(detailItem);
				}while(cursor.moveToNext());
			}
			
			cursor.close();
			dbMgr.closeConnection();
			
			ArrayList<DetailItem> details = new ArrayList<DetailItem>();
			Iterator<DetailItem> itemItr = children.iterator();
			while(itemItr.hasNext()){
				DetailItem item = itemItr.next();
				// As in findChildren, each matched item gets its detail through one more query.
				DetailObject detailObj = findDetailForItem( item, dbMgr );
				item.setDetailObj(detailObj);
				details.add(item);
			}
			
			children = details;
		}finally{
			dbMgr.closeConnection();
		}
		return children;
	}
	
	public static synchronized ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr, Integer limitChildren){
		return findByTags(tags, dbMgr, limitChildren, null, null);
	}
	
	public static synchronized ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr){
		return findByTags(tags, dbMgr, null, null, null);
	}
}
