/*
 * Represents one row of the reservations table as a DBProgram with an added repeat value, and
 * converts it to and from the provider's columns. getContentValues builds the values for an insert
 * or update, leaving out each field that is -1 or null so that column is not written. builder
 * reads a row back by column position, so the cursor must have been queried with PROJECTION or the
 * same column order. getUri turns the stored row id into a row URI under CONTENT_URI.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class DBReservation extends DBProgram {
	
	/**
	 * The DBProvider matcher maps this path to the reservations collection; appending a numeric id
	 * gives the single-row URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.bellavia.mtv.app/reservations");
			
	/**
	 * This order sets the positions builder reads: epg_pch comes before epg_vch here, unlike in
	 * the table, and epg_network_id is index 8 while epg_service_id is index 10.
	 */
	public static final String[] PROJECTION = new String[] {
            "_id",
            "epg_pch",
            "epg_vch",
            "epg_stime",
            "epg_etime",
            "epg_channel_name",
            "epg_name",
            "epg_detail",
            "epg_network_id",
            "epg_transportstream_id",
            "epg_service_id",
            "epg_event_id",
            "epg_reserve_type",
            "epg_repeat",
    };

	/**
     * Repeat for reservation. default is -1.
     * <P>Type: INTEGER</P>
     */
    public int mRepeat = -1;
	
	/**
	 * Leaves every field at its default; builder fills them in from a cursor.
	 */
	public DBReservation() {
    }
	
	@Override
	public Uri getUri() {
        // Returns null until mUriId is set, for example by builder, so an object built with the
        // field constructor has no URI yet.
        if (mUriId != -1)
        	return ContentUris.withAppendedId(CONTENT_URI, mUriId);
        else {
            return null;
        }
    }
	/** A projection map used to select columns from the database */
	public static HashMap<String, String> PROJECTION_MAP;
	
	static {
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put("_id", "_id");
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
        PROJECTION_MAP.put("epg_repeat", "epg_repeat");
    }
	
	public DBReservation(int pch, int vch, int service_id, int network_id, int ts_id, 
        long start_time, long end_time, String channel_name, String pgm_name, int reserve_type, int repeat) {
    
		// The program detail is always passed as null, and the event id is not set by this
		// constructor.
		super(pch, vch, start_time, end_time, channel_name, pgm_name, null);
		mServiceId = service_id;
		mNetworkId = network_id;
        mTransportstreamId = ts_id;
        mReserveType = reserve_type;
        mRepeat = repeat;
    }
	
	@Override
	public ContentValues getContentValues() {
        // -1 and null mean "unset", so a reservation built with repeat -1 produces values without
        // epg_repeat and the column is not written. A real value of -1 cannot be written through
        // this method.
        ContentValues values = new ContentValues();
        
        if (mPch != -1) {
            values.put("epg_pch", mPch);
        }
        if (mVch != -1) {
        	values.put("epg_vch", mVch);
        }
        if (mStartTime != -1) {
        	values.put("epg_stime", mStartTime);
        }
        if (mEndTime != -1) {
        	values.put("epg_etime", mEndTime);
        }
        if (mChannelName != null) {
        	values.put("epg_channel_name", mChannelName);
        }
        if (mPgmName != null) {
        	values.put("epg_name", mPgmName);
        }
        if (mPgmDetail != null) {
        	values.put("epg_detail", mPgmDetail);
        }
        if (mNetworkId != -1) {
        	values.put("epg_network_id", mNetworkId);
        }
        if (mTransportstreamId != -1) {
        	values.put("epg_transportstream_id", mTransportstreamId);
        }
        if (mServiceId != -1) {
        	values.put("epg_service_id", mServiceId);
        }
        if (mEventId != -1) {
        	values.put("epg_event_id", mEventId);
        }
        if (mReserveType != -1) {
        	values.put("epg_reserve_type", mReserveType);
        }
        if (mRepeat != -1) {
        	values.put("epg_repeat", mRepeat);
        }
        
        return values;
    }
	 /**
     * Create a reservation object from a cursor.
     *  
     * @param cursor Cursor.
     * @return Reservation object.
     */
    public static DBReservation builder(Cursor cursor) {
    	// Indexes 0 to 12 follow PROJECTION's order; only epg_repeat is looked up by name. Column
    	// 0 is read twice, as a long into mUriId and as an int into m_id.
    	DBReservation reservation = new DBReservation();
        reservation.mUriId = cursor.getLong(0);
        reservation.mPch = cursor.getInt(1);
        reservation.mVch = cursor.getInt(2);
        reservation.mStartTime = cursor.getLong(3);
        reservation.mEndTime = cursor.getLong(4);
        reservation.mChannelName = cursor.getString(5);
        reservation.mPgmName = cursor.getString(6);
        reservation.mPgmDetail = cursor.getString(7);
        reservation.mServiceId = cursor.getInt(10);
        reservation.mNetworkId = cursor.getInt(8);
        reservation.mTransportstreamId = cursor.getInt(9);
        reservation.mEventId = cursor.getInt(11);
        reservation.mReserveType = cursor.getInt(12);
        reservation.mRepeat = cursor.getInt(cursor.getColumnIndex("epg_repeat"));
        reservation.m_id = cursor.getInt(0);
        
        
        return reservation;
    }
	

}
