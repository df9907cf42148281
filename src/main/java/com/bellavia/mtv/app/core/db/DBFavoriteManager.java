/*
 * Static helpers that read and write favorite rows through the content resolver using DBFavorite's
 * URI and projection. find builds a filter only from the positive physical number and service id.
 * channelToFavorite turns a DBChannel into an unsaved favorite for Insert.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DBFavoriteManager {

	/**
	 * Only positive fields filter. Physical 27 and service 1024 give "pch_num=27 AND
	 * service_id=1024". If both are 0 or below, where stays null, the query matches every row and
	 * the first one is returned. Returns null when nothing matches.
	 */
	public static DBFavorite find(Context context, DBFavorite favorite) {
    	DBFavorite ret = null;
    	Uri Url = DBFavorite.CONTENT_URI;
    	String[] columns = DBFavorite.PROJECTION;
    	String where = null;
    	
    	if (favorite == null)
    		return null;
    	
    	if (favorite.mPhysicalNum > 0)
    		where = new String("pch_num=" + favorite.mPhysicalNum);
    	
    	if (favorite.mServiceID > 0) {
    		if (where == null)
    			where = new String("service_id=" + favorite.mServiceID);
    		else
    			where += " AND service_id=" + favorite.mServiceID;
    	}

    	Cursor cursor = context.getContentResolver().query(Url, columns, where, null, null);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
    			ret = DBFavorite.builder(cursor);
    		}
    		
    		cursor.close();
    	}
    	
    	return ret;
    }
    
	/**
	 * Writes only the fields getContentValues includes. mUriId is not used.
	 */
	public static void Insert(Context context, DBFavorite channel) {
    	ContentValues values = channel.getContentValues();
    	context.getContentResolver().insert(DBFavorite.CONTENT_URI, values);
    }
    
    /**
     * Service type, service number, transport stream id and standard stay at -1, so Insert leaves
     * them out. The favorite flag is forced to 1, and mUriId stays -1, so getUri is null until the
     * row is read back.
     */
    public static DBFavorite channelToFavorite(DBChannel channel) {
    	DBFavorite favorite = new DBFavorite();
    	favorite.mPhysicalNum = channel.mPhysicalNum;
    	favorite.mServiceID = channel.mServiceID;
    	favorite.mNetworkID = channel.mNetworkID;
    	favorite.mVirtualNum = channel.mVirtualNum;
    	favorite.mChannelType = channel.mChannelType;
    	favorite.mChannelName = channel.mChannelName;
    	favorite.mFavorite = 1;
    	favorite.mUriId = -1;
    	favorite.mSortOrder = channel.mSortOrder;
    	return favorite;
    }
    
    /**
     * A null uri, such as getUri of an unsaved favorite, is ignored.
     */
    public static void delete(Context context, Uri uri) {
    	if (uri == null)
    		return;
    	context.getContentResolver().delete(uri, null, null);
    }
    
    public static void deleteAll(Context context) {
    	context.getContentResolver().delete(DBFavorite.CONTENT_URI, null, null);
    }

}
