/*
 * Holds one resort's ids, name and coordinates. fromCursor builds an instance from the cursor's
 * current row by column name and fills it through the setters. The snow report is not read from
 * the cursor; it stays null until setSnowReport is called.
 */
package com.renravel.snowreport.utilities;

import android.database.sqlite.SQLiteCursor;

public class Resort {

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	public static final String				RESORT_ID_KEY = "id";
	public static final String				RESORT_NAME_KEY = "name";
	public static final String				RESORT_REGION_ID_KEY = "region_id";
	public static final String				RESORT_OTS_ID_KEY = "sc_id";
	public static final String				RESORT_LONGITUDE_KEY = "longitude";
	public static final String				RESORT_LATITUDE_KEY = "latitude";
	 	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class Methods	
	public static Resort fromCursor(SQLiteCursor cursor) {
		// The caller must first move the cursor onto a row. getColumnIndexOrThrow throws
		// IllegalArgumentException for any column missing from the result.
		Resort resort = new Resort();
		
		resort.setId(cursor.getInt(cursor.getColumnIndexOrThrow(Resort.RESORT_ID_KEY)));
		resort.setRegionId(cursor.getInt(cursor.getColumnIndexOrThrow(Resort.RESORT_REGION_ID_KEY)));
		resort.setOtsId(cursor.getInt(cursor.getColumnIndexOrThrow(Resort.RESORT_OTS_ID_KEY)));
		resort.setName(cursor.getString(cursor.getColumnIndexOrThrow(Resort.RESORT_NAME_KEY)));
		// Coordinates are read as float, which keeps about seven significant digits.
		resort.setLatitude(cursor.getFloat(cursor.getColumnIndexOrThrow(Resort.RESORT_LATITUDE_KEY)));
		resort.setLongitude(cursor.getFloat(cursor.getColumnIndexOrThrow(Resort.RESORT_LONGITUDE_KEY)));
		
		return resort;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	private int id;
	private int regionId;
	private int otsId;
	private String name;
	private float longitude;
	private float latitude;
	
	/**
	 * Only setSnowReport assigns this; fromCursor leaves it null.
	 */
	private SnowReport snowReport;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Access Methods

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRegionId() {
		return regionId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public int getOtsId() {
		return otsId;
	}

	public void setOtsId(int otsId) {
		this.otsId = otsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public SnowReport getSnowReport() {
		return snowReport;
	}
	
	public void setSnowReport(SnowReport snowReport) {
		this.snowReport = snowReport;
	}
	
}
