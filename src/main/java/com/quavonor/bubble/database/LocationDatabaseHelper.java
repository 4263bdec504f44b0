/*
 * Keeps latitude/longitude pairs in one SQLite table, locations, which is created when the
 * database file is first opened at schema version 1. Callers pass an open database to the static
 * insert and query helpers. onUpgrade does nothing, so raising the version number leaves the
 * existing table as it is.
 */
package com.quavonor.bubble.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

public final class LocationDatabaseHelper extends SQLiteOpenHelper {
	public LocationDatabaseHelper(Context context) {
		super(context, "wifi_locations.db", null, 1);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase database) {
		// MessageFormat fills {0} to {3}, giving CREATE TABLE locations (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, latitude REAL NOT NULL, longitude REAL NOT NULL); with no quotes in the
		// pattern, nothing is escaped.
		String query = MessageFormat.format(
				"CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} REAL NOT NULL, " +
				"{3} REAL NOT NULL);", "locations", "_id", "latitude", "longitude");
		database.execSQL(query);
	}
	
	public static void insertLocation(SQLiteDatabase database, double latitude, double longitude) {
		ContentValues values = new ContentValues();
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		
		database.insert("locations", null, values);
	}
	
	/**
	 * Returns each row as a two-element Double array {latitude, longitude}, ordered from the
	 * highest latitude down. An empty table gives an empty list, and the cursor is closed before
	 * returning.
	 */
	public static ArrayList queryLocations(SQLiteDatabase database) {
		ArrayList locations = new ArrayList();
		
		Cursor cursor = database.query("locations", new String[] { "latitude", "longitude" }, null,
				null, null, null, "latitude DESC");
		
		int latColumn = cursor.getColumnIndex("latitude");
		int lonColumn = cursor.getColumnIndex("longitude");
		
		while (cursor.moveToNext()) {
			Double latitude = cursor.getDouble(latColumn);
			Double longitude = cursor.getDouble(lonColumn);
			
			Double[] coordinates = new Double[] { latitude, longitude };
			locations.add(coordinates);
		}
		
		cursor.close();
		
		return locations;
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// do nothing
	}
}
