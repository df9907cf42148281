/*
 * Static queries and writes on the programme table through the content resolver. Each query builds
 * a where clause by concatenating numbers, reads matches with DBProgram.builder and closes its
 * cursor. updateOrInsert is the upsert path: it uses a known row URI when there is one, otherwise
 * it finds a row by start time and physical channel (plus service id when DBChannelManager reports
 * a multi-service channel), and it updates that row or inserts a new one.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bellavia.mtv.app.core.util.Trace;

public class DBProgramManager {
	
	/**
	 * Queries the programs/count URI and reads column 0 of the first row as the count. Returns 0
	 * when the cursor is null or empty.
	 */
	public static int getCount(Context context, String where, String[] args) {
		int ret = 0;
		Uri Url = Uri.withAppendedPath(DBProgram.CONTENT_URI, "count");
		Cursor cursor = context.getContentResolver().query(Url, null, where, args, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	public static int getCount(Context context) {
		return DBProgramManager.getCount(context, null, null);
	}
	
	/**
	 * Start 1000 on channel 27 gives "epg_stime=1000 AND epg_pch=27". Returns the first match or
	 * null.
	 */
	public static DBProgram find(Context context, long starttime, int nPch) {
		DBProgram ret = null;
    	Uri Url = DBProgram.CONTENT_URI;
    	String[] columns = DBProgram.PROJECTION;
    	String where = null;
    	
    	where = "epg_stime=" + starttime;
    	where += " AND epg_pch=" + nPch;
    	
    	Cursor cursor = context.getContentResolver().query(Url, columns, where, null, null);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			ret = DBProgram.builder(cursor);
    		}
    		
    		cursor.close();
    	}
    	
    	return ret;
	}
	
	/**
	 * Same as the two-key lookup, with the service id added as a third condition. updateOrInsert
	 * uses it on multi-service channels.
	 */
	public static DBProgram find(Context context, long starttime, int nPch, int nServidId) {
		DBProgram ret = null;
    	Uri Url = DBProgram.CONTENT_URI;
    	String[] columns = DBProgram.PROJECTION;
    	String where = null;
    	
    	where = "epg_stime=" + starttime;
    	where += " AND epg_pch=" + nPch;
    	where += " AND epg_service_id=" + nServidId;
    	
    	Cursor cursor = context.getContentResolver().query(Url, columns, where, null, null);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			ret = DBProgram.builder(cursor);
    		}
    		
    		cursor.close();
    	}

    	return ret;
	}
	
	/**
	 * Returns every matching row in provider order, or null rather than an empty array when none
	 * match.
	 */
	public static DBProgram[] find(Context context, int nPchNum, int serviceID) {
		DBProgram[] ret = null;
    	Uri Url = DBProgram.CONTENT_URI;
    	String[] columns = DBProgram.PROJECTION;
    	String where = null;
    	
    	where = "epg_service_id=" + serviceID + " AND epg_pch=" + nPchNum;
    	Cursor cursor = context.getContentResolver().query(Url, columns, where, null, null);
    	if (cursor != null) {
    		int i, nTotalCnt = cursor.getCount();
    		if (nTotalCnt > 0) {
    			ret = new DBProgram[nTotalCnt];
    			cursor.moveToFirst();
    			// Builds one object per row, moving the cursor after each so that index i matches
    			// row i.
    			for (i = 0; i < cursor.getCount(); i++) {
    				ret[i] = DBProgram.builder(cursor);
    				cursor.moveToNext();
    			}
    		}
    		cursor.close();
    	}
    	
    	return ret;
    }
    
	/**
	 * The window is half-open: a programme from 100 to 200 matches t=150 but not t=200, so
	 * back-to-back programmes never both match. A negative channel returns null without querying.
	 */
	public static DBProgram getCurrentProgram(Context context, int nPhyCh, int serviceID, long streamTime) {
		if (nPhyCh < 0) {
			return null;
    	}
		
		DBProgram ret = null;
    	Uri Url = DBProgram.CONTENT_URI;
    	String[] columns = DBProgram.PROJECTION;
    	String where = null;
    	
    	where = "epg_pch=" + nPhyCh;
    	where += " AND epg_service_id=" + serviceID;
    	where += " AND epg_stime<=" + streamTime;
    	where += " AND epg_etime>" + streamTime;
        
    	Cursor cursor = context.getContentResolver().query(Url, columns, where, null, null);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			ret = DBProgram.builder(cursor);
    		}
    		cursor.close();
    	}
    	
    	return ret;
	}

	/**
	 * An explicit row URI wins, and then no lookup is done.
	 */
	public static void updateOrInsert(Context context, DBProgram program) {
		Uri Url = program.getUri();
		
		if (Url == null) {
			DBProgram existing = null;
			// on multi service channels the existing entry is also matched by service id
			if (DBChannelManager.isMulitServiceChannelForEPG(context, program.mPch)) {
				existing = find(context,  program.mStartTime, program.mPch, program.mServiceId);
				Trace.v("updateOrInsert multi");
			} else {
				existing = find(context,  program.mStartTime, program.mPch);
				Trace.v("updateOrInsert single");
			}
			
			// The matched row's URI makes the write below an update of that row instead of a new
			// insert.
			if (existing != null)
				Url = existing.getUri();
		}
		
		// Either branch sends only the set fields, so an update leaves unset columns of the
		// existing row unchanged.
		if (Url == null) {
			Trace.d("update: insert program");
			ContentValues values = program.getContentValues();
			context.getContentResolver().insert(DBProgram.CONTENT_URI, values);
		} else {
			Trace.d("update: update program uri=" + Url.toString());
			ContentValues values = program.getContentValues();
			context.getContentResolver().update(Url, values, null, null);
		}
	}
	
	public static void deleteAll(Context context) {
		context.getContentResolver().delete(DBProgram.CONTENT_URI, null, null);
	}
	
	/**
	 * Filters like DBFavoriteManager.find: channel 27 with service 1024 gives "epg_pch=27 AND
	 * epg_service_id=1024". If both are 0 or below, where is null and every programme row is
	 * deleted.
	 */
	public static void delete(Context context, DBChannel ch) {
		
		if (ch == null)
			return;
		String where = null;

		if (ch.mPhysicalNum > 0)
			where = new String("epg_pch=" + ch.mPhysicalNum);
		
		if (ch.mServiceID > 0) {
			if (where == null)
				where = new String("epg_service_id=" + ch.mServiceID);
			else
				where += " AND epg_service_id=" + ch.mServiceID;
		}
		
		context.getContentResolver().delete(DBProgram.CONTENT_URI, where, null);
	}
	
}
