/*
 * Models one programme guide entry stored at the programs content URI, with the same row-to-object
 * and object-to-values mapping as DBFavorite. Unset numeric fields hold -1 and unset strings hold
 * null, and getContentValues leaves both out. builder fills an instance from a positioned cursor
 * in PROJECTION order. The equals overload matches two entries by channel numbers and start and
 * end times, with a lenient rule for missing programme names.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class DBProgram implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.bellavia.mtv.app/programs");
	/**
	 * builder reads indexes 0 to 13 in this exact order, so queries feeding it must use this
	 * array.
	 */
	public static final String[] PROJECTION = new String[] {
			_ID,					// 0
			"epg_pch",				// 1
			"epg_vch",				// 2
			"epg_stime",			// 3
			"epg_etime",			// 4
			"epg_channel_name",		// 5
			"epg_name", 			// 6
			"epg_detail", 			// 7
			"epg_network_id", 		// 8
			"epg_transportstream_id",	// 9
			"epg_service_id",		//10		
			"epg_event_id",			//11
			"epg_reserve_type",		//12
			"epg_parental_rating",	//13
	};
	/**
	 * Identity map from each of the same 14 columns to itself.
	 */
	public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
	static {
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put("epg_pch", "epg_pch");
		PROJECTION_MAP.put("epg_vch", "epg_vch");
		PROJECTION_MAP.put("epg_stime", "epg_stime");
		PROJECTION_MAP.put("epg_etime", "epg_etime");
		PROJECTION_MAP.put("epg_channel_name", "epg_channel_name");
		PROJECTION_MAP.put("epg_name", "epg_name");
		PROJECTION_MAP.put("epg_detail", "epg_detail");
		PROJECTION_MAP.put("epg_network_id", "epg_network_id");
		PROJECTION_MAP.put("epg_transportstream_id", "epg_transportstream_id");
		PROJECTION_MAP.put("epg_service_id", "epg_service_id");
		PROJECTION_MAP.put("epg_event_id", "epg_event_id");
		PROJECTION_MAP.put("epg_reserve_type", "epg_reserve_type");
		PROJECTION_MAP.put("epg_parental_rating", "epg_parental_rating");
	}
	
	public long mUriId = -1;
	public int mPch = -1;
	public int mVch = -1;
	/**
	 * Start and end times are longs. getCurrentProgram compares them with a stream time, stime <=
	 * t < etime.
	 */
	public long mStartTime = -1;
	public long mEndTime = -1;
	public String mChannelName = null;
	public String mPgmName = null;
	public String mPgmDetail = null;
	public int mNetworkId = -1;
	public int mTransportstreamId = -1;
	public int mServiceId = -1;
	public int mEventId = -1;
	public int mReserveType = -1;
	public int mParentalRating = -1;
	public int m_id = -1;
	
	/**
	 * Leaves every field at its unset value. builder fills the fields afterwards.
	 */
	public DBProgram(){
		        
	}
	
	/**
	 * Only channel numbers, times and names are set. The network, transport stream, service,
	 * event, reserve and rating ids stay -1 and are omitted by getContentValues, so an insert from
	 * this constructor writes at most 7 columns.
	 */
	public DBProgram(int pch, int vch, long timeStart, long timeEnd, String chName,
	    String pgmName, String pgmDetail) {
		mPch = pch;
		mVch = vch;
		mStartTime = timeStart;
		mEndTime = timeEnd;
		mChannelName = chName;
		mPgmName = pgmName;
		mPgmDetail = pgmDetail;
	}

	/**
	 * Returns null unless the object came from builder or mUriId was set. updateOrInsert treats
	 * null as the cue to look up an existing row.
	 */
	public Uri getUri() {
		if (mUriId != -1) {
			return ContentUris.withAppendedId(CONTENT_URI, mUriId);
		}
		return null;
	}
	
	/**
	 * A start time of -1 counts as unset here, so it cannot be stored as a real time.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		if (mPch != -1)
			values.put("epg_pch", mPch);
		if (mVch != -1)
			values.put("epg_vch", mVch);
		if (mStartTime != -1)
			values.put("epg_stime", mStartTime);
		if (mEndTime != -1)
			values.put("epg_etime", mEndTime);
		if (mChannelName != null)
			values.put("epg_channel_name", mChannelName);
		if (mPgmName != null)
			values.put("epg_name", mPgmName);
		if (mPgmDetail != null)
			values.put("epg_detail", mPgmDetail);
		if (mNetworkId != -1)
			values.put("epg_network_id", mNetworkId);
		if (mTransportstreamId != -1)
			values.put("epg_transportstream_id", mTransportstreamId);
		if (mServiceId != -1)
			values.put("epg_service_id", mServiceId);
		if (mEventId != -1)
			values.put("epg_event_id", mEventId);
		if (mReserveType != -1)
			values.put("epg_reserve_type", mReserveType);
		if (mParentalRating != -1)
			values.put("epg_parental_rating", mParentalRating);
		
		return values;
	}

	/**
	 * The cursor must already be on a row. The fields are filled by index.
	 */
	public static DBProgram builder(Cursor cursor) {
		DBProgram program = new DBProgram();
		program.mUriId = cursor.getLong(0);
		program.mPch = cursor.getInt(1);
		program.mVch = cursor.getInt(2);
		program.mStartTime = cursor.getLong(3);
		program.mEndTime = cursor.getLong(4);
		program.mChannelName = cursor.getString(5);
		program.mPgmName = cursor.getString(6);
		program.mPgmDetail = cursor.getString(7);
		program.mNetworkId = cursor.getInt(8);
		program.mTransportstreamId = cursor.getInt(9);
		program.mServiceId = cursor.getInt(10);
		program.mEventId = cursor.getInt(11);		
		program.mReserveType = cursor.getInt(12);
		program.mParentalRating = cursor.getInt(13);
		return program;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it applies only where the argument's
	 * static type is DBProgram.
	 */
	public boolean equals(DBProgram program) {
		if (program == null)
			return false;
		
		if (mPch == program.mPch
		&&  mVch == program.mVch
		&&  mStartTime == program.mStartTime
		&&  mEndTime == program.mEndTime) {
			// Null-name rule after the numbers and times match: this null with the other non-null
			// gives false, either other null case gives true, and two names give string equality.
			// So a.equals(b) with a named "News" and b unnamed is true, but b.equals(a) is false.
			if (mPgmName == null && program.mPgmName != null) {
				return false;
			} else if (mPgmName == null || program.mPgmName == null) {
				return true;
			} else {
				return mPgmName.equals(program.mPgmName) ? true : false;
			}
		}
		
		return false;
	}
	
	/**
	 * Prints numbers, times and name only, under the label MtvProgram.
	 */
	public String toString() {
    	StringBuffer str = new StringBuffer("MtvProgram");
    	str.append("[virtual=" + mVch);
    	str.append(", physical=" + mPch);
    	str.append(", start=" + mStartTime);
    	str.append(", end=" + mEndTime);
    	str.append(", name=" + mPgmName + "]");
    	return str.toString();
	}

}
