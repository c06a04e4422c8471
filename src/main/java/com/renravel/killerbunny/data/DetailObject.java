/*
 * Subclasses ContentItemDetail with an initDetailObject hook, empty here, that both constructors
 * run after the base constructor.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.woven.ContentItemDetail;

public class DetailObject extends ContentItemDetail {

	
	public DetailObject(){
		super();
		initDetailObject();
	}
	
	public DetailObject(SQLiteCursor c) throws Exception{
		super(c);
		initDetailObject();
	}

	protected void initDetailObject() {
	}
}
