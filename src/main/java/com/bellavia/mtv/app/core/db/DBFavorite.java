/*
 * Maps one row of the favorite content table to public fields and back. builder copies a
 * positioned cursor row into a new object by column index, getContentValues turns the fields into
 * insert values, and getUri rebuilds the row URI from the stored row id. A value of -1 (or null
 * for the name) marks a field as unset, so it is left out of the written values. The cursor passed
 * to builder must list its columns in PROJECTION order.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class DBFavorite implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://com.bellavia.mtv.app/favorite");
	/**
	 * The order is a contract: builder reads indexes 0 to 12, so any query whose rows go through
	 * builder must request exactly these columns in this order.
	 */
	public static final String[] PROJECTION = new String[] {
			_ID,			// 0
			"vch_num",		// 1
			"pch_num", 		// 2
			"is_fav", 		// 3
			"ch_name", 		// 4
			"ch_type",		// 5
			"service_id",	// 6
			"service_type",	// 7
			"service_number",	// 8
			"network_id",		// 9
			"transportstream_id",	// 10
			"standard",		// 11
			"sort_order",	// 12
    };
	/**
	 * Identity map from each of the same 13 column names to itself.
	 */
	public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
	static {
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put("vch_num", "vch_num");
		PROJECTION_MAP.put("pch_num", "pch_num");
		PROJECTION_MAP.put("is_fav", "is_fav");
		PROJECTION_MAP.put("ch_name", "ch_name");
		PROJECTION_MAP.put("ch_type", "ch_type");
		PROJECTION_MAP.put("service_id", "service_id");
		PROJECTION_MAP.put("service_type", "service_type");
		PROJECTION_MAP.put("service_number", "service_number");
		PROJECTION_MAP.put("network_id", "network_id");
		PROJECTION_MAP.put("transportstream_id", "transportstream_id");
		PROJECTION_MAP.put("standard", "standard");
		PROJECTION_MAP.put("sort_order", "sort_order");
	}
	
	/**
	 * Every -1 default means unset: getUri returns null and getContentValues omits the column.
	 */
	public long mUriId = -1;
	public int  mVirtualNum = -1;
	public int mPhysicalNum = -1;
	/**
	 * Starts at 0, not -1, so a fresh object still writes is_fav=0.
	 */
	public int mFavorite = 0;
	public String mChannelName = null;
	/**
	 * Starts at 1, not -1, so ch_type=1 is written unless the caller changes it.
	 */
	public int mChannelType = 1;
	public int mServiceID = -1;
    public int mServiceType = -1;
    public int mServiceNum = -1;
    public int mNetworkID = -1;
    public int mTransportStreamID = -1;
    public int mStandard = -1;    
    public int mSortOrder = -1;
    
	/**
	 * With mUriId 5 this yields the favorite URI ending in /5. Objects not filled by builder
	 * return null.
	 */
	public Uri getUri() {
		if (mUriId != -1) {
			return ContentUris.withAppendedId(CONTENT_URI, mUriId);
		}
		return null;
	}
	
	/**
	 * Only fields differing from their unset marker are added, so the same object can serve a full
	 * insert or a partial update.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if (mVirtualNum != -1)
			values.put("vch_num", mVirtualNum);
		if (mPhysicalNum != -1)
			values.put("pch_num", mPhysicalNum);
		// The default 0 passes this test, so only an explicit -1 drops is_fav.
		if (mFavorite != -1)
			values.put("is_fav", mFavorite);
		if (mChannelName != null)
			values.put("ch_name", mChannelName);
		if (mChannelType != -1)
			values.put("ch_type", mChannelType);
		if (mServiceID != -1)
			values.put("service_id", mServiceID);
		if (mServiceType != -1)
			values.put("service_type", mServiceType);
		if (mServiceNum != -1)
			values.put("service_number", mServiceNum);
		if (mNetworkID != -1)
			values.put("network_id", mNetworkID);
		if (mTransportStreamID != -1)
			values.put("transportstream_id", mTransportStreamID);
		if (mStandard != -1)
			values.put("standard", mStandard);
		if (mSortOrder != -1)
			values.put("sort_order", mSortOrder);
			
		return values;
	}
	
	
	/**
	 * Does not move the cursor, so the caller must place it on a row first. Values are read by
	 * position, not by name.
	 */
	public static DBFavorite builder(Cursor cursor) {
		DBFavorite channel = new DBFavorite();
		channel.mUriId = cursor.getLong(0);
		channel.mVirtualNum = cursor.getInt(1);
		channel.mPhysicalNum = cursor.getInt(2);
		channel.mFavorite = cursor.getInt(3);
		channel.mChannelName = cursor.getString(4);
		channel.mChannelType = cursor.getInt(5);
		channel.mServiceID = cursor.getInt(6);
		channel.mServiceType = cursor.getInt(7);
		channel.mServiceNum = cursor.getInt(8);
		channel.mNetworkID = cursor.getInt(9);
		channel.mTransportStreamID = cursor.getInt(10);
		channel.mStandard = cursor.getInt(11);
		channel.mSortOrder = cursor.getInt(12);
		
		return channel;
	}
	
	/**
	 * Prints only a subset of fields, under the label MtvChannel.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("MtvChannel");
		str.append("[virtual=" + mVirtualNum);
		str.append(", physical=" + mPhysicalNum);
		str.append(", serviceId=" + mServiceID);
		str.append(", favorite=" + mFavorite);
		str.append(", chname=" + mChannelName);
		str.append(", chtype=" + mChannelType);
		str.append(", sortOrder=" + mSortOrder + "]");
		return str.toString();
	}

}
