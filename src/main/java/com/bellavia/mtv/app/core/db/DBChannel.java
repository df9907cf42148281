/*
 * Models one row of the channels content provider and converts it in both directions. builder
 * reads a cursor row into the fields by column position, and getContentValues turns the fields
 * that are set into values for the provider. The _id read from the cursor becomes mUriId, and
 * getUri builds the row's own URI from it, so only an object that holds an id can address an
 * existing row. Field defaults of -1 mark values that are not set.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class DBChannel implements BaseColumns {

    public static final Uri    CONTENT_URI                 = Uri.parse ("content://com.bellavia.mtv.app/channels");
    public long mUriId = -1;

    /**
     * The order here matters because builder reads by index. Each name's position must match the
     * index builder uses, for example ch_name at 4.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",                          //0
        "vch_num",                      //1
        "pch_num",                      //2
        "is_fav",                       //3
        "ch_name",                      //4
        "ch_type",                      //5
        "service_id",                   //6
        "service_type",                 //7
        "service_number",               //8
        "network_id",                   //9
        "transportstream_id",           //10
        "standard",                     //11
        "sort_order",                   //12
    };

    /**
     * Each column name maps to itself.
     */
    public static HashMap<String, String> PROJECTION_MAP;
    static {
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put("_id",                "_id");
        PROJECTION_MAP.put("vch_num",            "vch_num");
        PROJECTION_MAP.put("pch_num",            "pch_num");
        PROJECTION_MAP.put("is_fav",             "is_fav");
        PROJECTION_MAP.put("ch_name",            "ch_name");
        PROJECTION_MAP.put("ch_type",            "ch_type");
        PROJECTION_MAP.put("service_id",         "service_id");
        PROJECTION_MAP.put("service_type",       "service_type");
        PROJECTION_MAP.put("service_number",     "service_number");
        PROJECTION_MAP.put("network_id",         "network_id");
        PROJECTION_MAP.put("transportstream_id", "transportstream_id");
        PROJECTION_MAP.put("standard",           "standard");
        PROJECTION_MAP.put("sort_order",         "sort_order");
    }

    public int mVirtualNum = -1;
  
    public int mPhysicalNum = -1;
    /**
     * This starts at 0 rather than -1, so a new object always writes is_fav=0 unless it is
     * changed.
     */
    public int mFavorite  = 0;
    
    public String mChannelName = null;
    /**
     * This defaults to 1, so a new channel is written with ch_type=1. The manager queries type 1
     * and type 2 rows separately.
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
     * Leaves out every int field still at -1 and a null name, so only values that were set reach
     * the provider. A real value of -1 cannot be written this way.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (mVirtualNum     != -1)    cv.put("vch_num", mVirtualNum);
        if (mPhysicalNum    != -1)    cv.put("pch_num", mPhysicalNum);
        if (mFavorite        != -1)    cv.put("is_fav", mFavorite);
        if (mChannelName     != null)cv.put("ch_name", mChannelName);
        if (mChannelType    != -1)    cv.put("ch_type", mChannelType);
        if (mServiceID        != -1)    cv.put("service_id", mServiceID);
        if (mServiceType    != -1)    cv.put("service_type", mServiceType);
        if (mServiceNum        != -1)    cv.put("service_number", mServiceNum);
        if (mNetworkID        != -1)     cv.put("network_id", mNetworkID);
        if (mTransportStreamID!= -1)     cv.put("transportstream_id", mTransportStreamID);
        if (mStandard       != -1)    cv.put("standard", mStandard);
        if (mSortOrder      != -1)    cv.put("sort_order", mSortOrder);

        return cv;
    }

    /**
     * Returns null while mUriId is -1. Otherwise it appends the id, so id 7 gives the channels URI
     * followed by /7.
     */
    public Uri getUri() {
        Uri uri = null;
        if (mUriId != -1) uri = ContentUris.withAppendedId(CONTENT_URI, mUriId);
        return uri;
    }

    /**
     * The cursor must already be on a row whose columns follow PROJECTION order. This method
     * neither moves nor closes the cursor.
     */
    public static DBChannel builder(Cursor cursor) {
        DBChannel channel = new DBChannel();
        channel.mUriId         	= cursor.getLong(0);
        channel.mVirtualNum     = cursor.getInt(1);
        channel.mPhysicalNum    = cursor.getInt(2);
        channel.mFavorite       = cursor.getInt(3);
        channel.mChannelName    = cursor.getString(4);//Chname
        channel.mChannelType    = cursor.getInt(5);
        channel.mServiceID      = cursor.getInt(6);
        channel.mServiceType    = cursor.getInt(7);
        channel.mServiceNum     = cursor.getInt(8);
        channel.mNetworkID      = cursor.getInt(9);
        channel.mTransportStreamID = cursor.getInt(10);
        channel.mStandard       = cursor.getInt(11);
        channel.mSortOrder      = cursor.getInt(12);
        
        return channel;
    }

    @Override
    public String toString() {
        // The text includes only some fields; ids, service type and number, network id and stream
        // id are left out.
        StringBuffer sb = new StringBuffer("MtvChannel");
        sb.append("[virtual=" + mVirtualNum);	
        sb.append(", physical=" + mPhysicalNum);    
        sb.append(", serviceId=" + mServiceID);
    	sb.append(", favorite=" + mFavorite);
        sb.append(", chname=" + mChannelName);
        sb.append(", chtype=" + mChannelType);
        sb.append(", sortOrder=" + mSortOrder + "]");
                
    
        return sb.toString();
    }
}
