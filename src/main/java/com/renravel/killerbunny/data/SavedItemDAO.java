/*
 * Keeps saved items in a separate SQLite store reached through SavedItemSQLiteOpenHelper.
 * Top-level saved items have a null parent_fk and are ranked by display_order, with the newest at
 * 1, and saveItem keeps at most MAX_SAVED_ITEMS of them. Loading an item reads its row and its
 * content_item_details row, then recurses through loadItem for each child, so the whole subtree is
 * rebuilt and marked as saved; deleting recurses the same way. Each method creates its own helper,
 * and the reads here open and close its connection around their queries.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.saving.SavedItemSQLiteOpenHelper;

import java.util.ArrayList;

public class SavedItemDAO {

	
	private final static String TAG = SavedItemDAO.class.getSimpleName();

	
	/**
	 * long saveItem()
	 * 
	 * Do a smart save of this DetailItem. Shift the display_order of all other saved DetailItems first. Then save this one with a display_order of 1.
	 * 
	 * @param detailItem
	 * @param app		RenravelApplicationBase
	 */
	public static long saveItem( DetailItem detailItem, RenravelApplicationBase app ) 
	{
		// increment the display_order on all SavedItems so that we insert the new one (that we are about to save) at the front of the list with a display_order = 1
		ArrayList<DetailItem> allSavedItems = SavedItemDAO.loadAllSavedDetailItems( app );
		// Trace with 16 saved items: the first 14 get display_order 2 to 15 and are updated. The
		// 15th gets 16 and is deleted, and because cnt no longer grows, every later item also gets
		// 16 and is deleted, which leaves room for the new item at 1.
		int cnt = 1;
		for( DetailItem mDetailItem : allSavedItems )
		{
			mDetailItem.setDisplayOrder( 1+cnt );
			if( mDetailItem.getDisplayOrder() > MAX_SAVED_ITEMS )
			{
				// drop saved items pushed past the maximum
				deleteItem( mDetailItem, app );
			}
			else
			{
				// update the display_order (incremented)
				updateItem( mDetailItem, app );
				cnt++;
			}
		}

		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		
		detailItem.setDisplayOrder( 1 );
		long lastInsertId = helper.saveItem( detailItem );
		
		// get and save the children of this detailItem
		if( detailItem.getChildren().size() < 1 )
		{
			// A saved item with no loaded children takes them from the content database in
			// display_order, without their details.
			DatabaseManager dbMgr = app.getDatabaseManager();
			detailItem.setChildren( ContentDAO.getChildItems( detailItem.getPrimaryKey(), dbMgr ) );
		}
		if( detailItem.getChildren().size() >= 1 )
		{
			for( DetailItem child : detailItem.getChildren() )
			{
				// lastInsertId, the row id the helper returned for the parent, is passed with each
				// child.
				helper.saveItem( child, lastInsertId);
				
			}
		}
		return lastInsertId;
	}
	
	
	public static void updateItem(DetailItem detailItem, RenravelApplicationBase app) 
	{
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper(app);
		helper.updateItem( detailItem );
	}


	/**
	 * updateReorderForFirstItem()
	 * 
	 * Increment the display_order of all saved items; then set the display_order of this item to 1.
	 *  
	 * @param detailItem
	 * @param app
	 */
	public static void updateReorderForFirstItem(DetailItem detailItem, RenravelApplicationBase app) 
	{
		// Unlike saveItem, this has no cap, and the list still includes detailItem itself. With
		// saved A, B, C and detailItem C, they become 2, 3 and 4, then C is set to 1, giving the
		// order C, A, B.
		ArrayList<DetailItem> allSavedItems = SavedItemDAO.loadAllSavedDetailItems( app );
		int cnt = 1;
		for( DetailItem mDetailItem : allSavedItems )
		{
			mDetailItem.setDisplayOrder( 1+cnt );
			updateItem( mDetailItem, app );
			cnt++;
		}
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		detailItem.setDisplayOrder( 1 );
		helper.updateItem( detailItem );
	}

	
	/**
	 * Returns null if no saved row has this id; on any exception, the exception is printed and the
	 * partly built item is returned. Each child is rebuilt by a recursive loadItem call with its
	 * own helper, so every deeper level loads too.
	 */
	public static DetailItem loadItem( int pk, RenravelApplicationBase app ){
		
		DetailItem detailItem = null;
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		
		try{
			helper.openConnection();
			String sql = "select * from content_items where id = ?";
			
			SQLiteCursor cursor = helper.query(sql, String.valueOf(pk));
			
			if(cursor.moveToFirst()){
				detailItem = new DetailItem(cursor);
				// Marks the item as coming from the saved store; getAsMap reports this as
				// saved_item.
				detailItem.setSavedItem(true);
			}
			cursor.close();
			helper.closeConnection();
			
			if(detailItem != null){
				
				
				helper.openConnection();
				sql = "select * from content_item_details where id = ?";
				cursor = helper.query(sql, String.valueOf(detailItem.getDetailFk()));
				
				if(cursor.moveToFirst()){
					DetailObject detailObj = new DetailObject(cursor);
					detailItem.setDetailObj(detailObj);
				}
				cursor.close();
				helper.closeConnection();
			
			
			
				helper.openConnection();
				// This query has no order by clause, so children come back in whatever order the
				// store returns them, unlike the pub_date order ContentDAO uses.
				sql="select * from content_items where parent_fk = ?";
				cursor = helper.query(sql,String.valueOf(detailItem.getPrimaryKey()));
				if(cursor.moveToFirst()){
					ArrayList<DetailItem> children = new ArrayList<DetailItem>();
					do{
						int childPk = cursor.getInt(cursor.getColumnIndex("id"));
						children.add(SavedItemDAO.loadItem(childPk, app));
					}while(cursor.moveToNext());
					
					// Only set when children exist; otherwise the empty list created by
					// DetailItem's initialisation stays.
					detailItem.setChildren(children);
				}
			cursor.close();
			helper.closeConnection();
			
			
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			helper.closeConnection();
		}
		
		return detailItem;
	}
	
	/**
	 * Same steps as loadItem but matched by digest; only the first matching row is used, and its
	 * children are loaded by id through loadItem.
	 */
	public static DetailItem loadItemByDigest(String digest, RenravelApplicationBase app){
		DetailItem detailItem = null;
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		try{
			helper.openConnection();
			String sql = "select * from content_items where digest = ?";
		
			
			SQLiteCursor cursor = helper.query(sql, digest);
			if(cursor.moveToFirst()){
				detailItem = new DetailItem(cursor);
				detailItem.setSavedItem(true);
			}
			cursor.close();
			
			helper.closeConnection();
			
			if(detailItem != null){
				
				
				helper.openConnection();
				sql = "select * from content_item_details where id = ?";
				cursor = helper.query(sql, String.valueOf(detailItem.getDetailFk()));
				
				if(cursor.moveToFirst()){
					DetailObject detailObj = new DetailObject(cursor);
					detailItem.setDetailObj(detailObj);
				}
				cursor.close();
				helper.closeConnection();
			
			
			
				helper.openConnection();
				sql="select * from content_items where parent_fk = ?";
				cursor = helper.query(sql,String.valueOf(detailItem.getPrimaryKey()));
				if(cursor.moveToFirst()){
					ArrayList<DetailItem> children = new ArrayList<DetailItem>();
					do{
						int childPk = cursor.getInt(cursor.getColumnIndex("id"));
						children.add(SavedItemDAO.loadItem(childPk, app));
					}while(cursor.moveToNext());
					
					detailItem.setChildren(children);
				}
			cursor.close();
			helper.closeConnection();
			
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			helper.closeConnection();
		}
		return detailItem;
	}
	
	
	public static ArrayList<DetailItem> loadAllSavedDetailItems( RenravelApplicationBase app ){
		ArrayList<DetailItem> allSaved = new ArrayList<DetailItem>();
		
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		try{
			helper.openConnection();
			// Only top-level rows, those with a null parent_fk, count as saved items; the children
			// stored with them are reached through loadItem.
			String sql = "select * from content_items where parent_fk is null order by display_order asc";
			SQLiteCursor cursor = helper.query(sql);
			
			if(cursor.moveToFirst()){
				do{
					int pk = cursor.getInt(cursor.getColumnIndex("id"));
					// Each top-level item is fully loaded with its subtree through a separate
					// helper while this cursor is still open.
					DetailItem item = SavedItemDAO.loadItem(pk,app);
					allSaved.add(item);
				}while(cursor.moveToNext());
			}
			
			cursor.close();
		}finally{
			helper.closeConnection();
		}
		
		return allSaved;
	}
	/**
	 * Cap on top-level saved items, enforced only by saveItem's renumbering.
	 */
	public static final int MAX_SAVED_ITEMS = 15;
	
	
	public static void deleteItem(int primaryKey, RenravelApplicationBase app){
		SavedItemSQLiteOpenHelper helper = new SavedItemSQLiteOpenHelper( app );
		try{
			helper.openConnection();			
			// The whole subtree is loaded first so the child keys are known; the item row and its
			// detail row are deleted before the method recurses into each child.
			DetailItem item = loadItem(primaryKey, app);
			helper.delete("content_items", "id = ?", 
					String.valueOf(item.getPrimaryKey()));
			helper.delete("content_item_details", "id = ?", 
					String.valueOf(item.getDetailFk()));
			
			// The early return still runs the finally block, which closes the connection.
			if(item.getChildren().size() < 1 ){
				return;
			}
			
			for(DetailItem childItem: item.getChildren()){
				deleteItem(childItem.getPrimaryKey(), app);
			}
		}finally{
			helper.closeConnection();
		}
	}
	
	public static void deleteItem(DetailItem item, RenravelApplicationBase app){
		deleteItem(item.getPrimaryKey(), app);
	}
	
}
