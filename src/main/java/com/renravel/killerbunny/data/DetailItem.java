package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.killerbunny.KillerBunny;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DetailItem extends ContentItem {
	

	private ArrayList<DetailItem> children;
	private DetailObject detailObj;
	private String date;
	private boolean savedItem;
	
	
	public DetailItem(){
		super();
		initDetailItem();
	}
	
	public DetailItem(SQLiteCursor sqlc){
		super(sqlc);
		initDetailItem();
	}
	
	protected void initDetailItem() {
		children = new ArrayList<DetailItem>();
		
		if (extraData != null)
		{
			extraData = extraData.replace("\u0000", "");
		}
		
		if(pubDate > 0)
		{
			// pubDate is stored in seconds
			date = KillerBunny.getDateFormatOutput().format(new Date( TimeUnit.SECONDS.toMillis( pubDate ) )).toString(); 
		}
	}
	
	
	public String getDate() {
		return date;
	}
		
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setChildren( ArrayList<DetailItem> children ){
		this.children = children;
	}
	
	public ArrayList<DetailItem> getChildren(){
		return children;
	}
	
	@Override
	public void setDisplayOrder(int pDisplayOrder)
	{
		displayOrder = pDisplayOrder;
	}
	
	@Override
	public void setExtraData(String pExtraData)
	{
		this.extraData = pExtraData;
	}

	public void setDetailObj(DetailObject detailObj) {
		this.detailObj = detailObj;
	}

	public DetailObject getDetailObj() {
		return detailObj;
	}
	
	public void setSavedItem(boolean savedItem) {
		this.savedItem = savedItem;
	}

	public boolean isSavedItem() {
		return savedItem;
	}
	
	public Map<String, Object> getAsMap() 
	{
		return getAsMap( true );
	}

	public Map<String, Object> getAsTerseMap() 
	{
		return getAsMap( false );
	}

	public Map<String, Object> getAsMap( Boolean fullDetail ) 
	{
		if( fullDetail == null )
		{
			fullDetail = true;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("saved_item", savedItem );
		map.put("id", pk );
		map.put("parent_fk", parent_fk );
		map.put("component_name", componentName );
		map.put("app_unique_key", appUniqueKey );
		map.put("title", title );
		map.put("digest", digest);
		map.put("icon_url", iconUrl );
		map.put("tags", tags );
		map.put("extra_data", extraData );

		if( fullDetail )
		{
			map.put("parent", parent );
			map.put("detail_fk", detail_fk );
			map.put("subtitle", subtitle );
			map.put("display_order", displayOrder );
			map.put("sort_method", sortMethod );
			map.put("keywords", keywords );
			map.put("pub_date", pubDate );
			map.put("date", date );
		}

		if( getDetailObj() != null )
		{
			map.put("excerpt", getDetailObj().excerpt );
			map.put("source", getDetailObj().source );
			map.put("duration", getDetailObj().duration );
	
			if( fullDetail )
			{
				map.put("html_fragment", getDetailObj().htmlFragment );
				map.put("source_url", getDetailObj().sourceUrl );
				map.put("image_url", getDetailObj().imageUrl );
				map.put("image_caption", getDetailObj().imageCaption );
			}	
		}

		if( getChildren().isEmpty() )
		{
			map.put("children", getChildren() );
		}
		else
		{
			List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
			for( DetailItem item : getChildren() )
			{
				mapList.add( item.getAsMap(fullDetail) );
			}
			map.put("children", mapList );
		}
		return map;
	}
	
}
