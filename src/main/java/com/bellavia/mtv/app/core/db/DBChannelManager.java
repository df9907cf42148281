/*
 * Runs every channel query, insert, update and delete through the context's ContentResolver
 * against DBChannel.CONTENT_URI, and turns rows into DBChannel objects with DBChannel.builder.
 * Channel order comes from the sort_order column. The first, last, next, previous, full-list and
 * position lookups all read rows sorted by it in ascending order, and InsertSortOrder renumbers it
 * when a channel is added. Next and previous step within the current channel's ch_type (1 or 2),
 * cross to the other type when that type runs out, and wrap around only when asked. Cursors are
 * closed before each method returns.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DBChannelManager {

    /**
     * Queries the provider's "count" sub-path and reads the first column of the first row. The
     * where and selectionArgs values are passed straight through, and a null or empty cursor gives
     * 0.
     */
    public static int getCount(Context context, String where, String[] selectionArgs) {
        int ret = 0;
        Cursor cursor;
        Uri uri = Uri.withAppendedPath(DBChannel.CONTENT_URI, "count");
        cursor = context.getContentResolver().query (uri, null, where, selectionArgs, null);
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
        return getCount(context, null, null);
    }

    /**
     * query the database. Match physical channel number and/or service id.
     */
    public static DBChannel find(Context context, DBChannel ch) {
        DBChannel    channel = null;
        Cursor        cur     = null;
        Uri            uri     = DBChannel.CONTENT_URI;
        String[]    proj    = DBChannel.PROJECTION;
        String        sel        = null;

        // A null probe returns null. Only values above 0 join the selection; for example, pch 14
        // and service 3 give "pch_num=14 AND service_id=3". If neither value is set, sel stays
        // null, every row matches, and the first row returned is used.
        if (ch == null) return channel;

        //physical channel number.
        if (ch.mPhysicalNum > 0) {
            sel = new String ("pch_num=" + ch.mPhysicalNum);
        }
        //service id.
        if (ch.mServiceID > 0) {
            if (sel == null) {
                sel = new String ("service_id=" + ch.mServiceID);
            } else {
                sel += " AND service_id=" + ch.mServiceID;
            }
        }

        // Only the first matching row is built, even when several rows match.
        cur = context.getContentResolver().query (uri, proj, sel, null, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                channel = DBChannel.builder(cur);
            }
            cur.close();

        }
        return channel;
    }

    public static DBChannel find(Context context, Uri uri) {
        DBChannel channel = null;
        Cursor cur    = null;
        String[]  proj = DBChannel.PROJECTION;
        // Reads whatever row the given URI addresses and returns null when it yields no row.
        cur = context.getContentResolver().query (uri, proj, null, null, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                channel = DBChannel.builder(cur);
            }
            cur.close();
        }

        return channel;
    }

    /**
     * Writes only the fields getContentValues keeps. mSortOrder is stored as given, so
     * InsertSortOrder assigns it before calling this.
     */
    public static void Insert(Context context, DBChannel ch) {
        ContentValues cv = ch.getContentValues();
        context.getContentResolver().insert (DBChannel.CONTENT_URI, cv);
    }

    /**
     * A null URI is ignored. Otherwise only the is_fav column of that row changes.
     */
    public static void updateFavoriteStatus(Context context, Uri uri, int status) {
        if (uri == null) return;

        ContentValues cv = new ContentValues();
        cv.put("is_fav", status);
        context.getContentResolver().update(uri, cv, null, null);
    }

    public static void delete(Context context, Uri uri) {
        if (uri == null) return;
        context.getContentResolver().delete(uri, null, null);
    }

    public static void deleteAll(Context context) {
        // Removes every row under the channels URI.
        context.getContentResolver().delete(DBChannel.CONTENT_URI, null, null);
    }

    public static DBChannel getFirst(Context context) {
        Cursor cur = null;
        String order = "sort_order ASC";

        DBChannel channel = null;
        // The projection is null, and builder reads by position, so this relies on the provider
        // returning columns in PROJECTION order.
        cur = context.getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, order);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                channel = DBChannel.builder(cur);
            }
            cur.close();
        }

        return channel;
    }

    public static DBChannel getLast(Context context) {
        Cursor cur = null;
        String order = "sort_order ASC";

        DBChannel channel = null;
        cur = context.getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, order);
        if (cur != null) {
            if (cur.getCount() > 0) {
                // Runs the same ascending query as getFirst but reads from the end, so the row
                // with the highest sort_order wins.
                cur.moveToLast();
                channel = DBChannel.builder(cur);
            }
            cur.close();
        }

        return channel;
    }

    /**
     * Returns the channel after curCh. First it tries a same-type row with a higher sort_order.
     * Failing that, it takes the first row of the other type, and failing that, when roundSearch
     * is set and more than one row exists, the first row overall. Example: type 1 rows sit at
     * sort_order 0 to 2 and type 2 rows at 3 to 4. Starting from type 1 at sort_order 2, there is
     * no later type 1 row, so the type 2 row at 3 is returned.
     */
    public static DBChannel getNext(Context context, DBChannel curCh, boolean roundSearch) {
        String order = "sort_order ASC";

        if (null == curCh) return null;

        try {
            // A non-null result from this call is returned at once. An exception from it is
            // printed and the normal search continues.
            DBChannel mulitServbChannel = isMulitServiceChannel(context, curCh.mVirtualNum, true);
            if(mulitServbChannel != null) {
                return mulitServbChannel;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        String	whereOfDTV = "ch_type=1";
        String	whereOfATV = "ch_type=2";
        
        // Only the current type's filter gets the sort_order bound. The other type's query stays
        // unbounded, so it can supply that type's lowest row.
        if (curCh.mChannelType == 1){
           whereOfDTV = whereOfDTV + " AND sort_order>" + curCh.mSortOrder;
        }
        else{
            whereOfATV = whereOfATV + " AND sort_order>" + curCh.mSortOrder;
        }

        Cursor curOfATV = context.getContentResolver().query (DBChannel.CONTENT_URI, null, whereOfATV, null, order);
        Cursor curOfDTV = context.getContentResolver().query (DBChannel.CONTENT_URI, null, whereOfDTV, null, order);
        
        DBChannel channel = null;
        // A channel type other than 1 or 2 matches neither branch, so the result is null.
        if (curCh.mChannelType == 1 && curOfDTV != null) {
        	if (curOfDTV.getCount() > 0) {
                if ( curOfDTV.moveToFirst() )
                {
                	channel = DBChannel.builder(curOfDTV);
                }
            } else {
                if (curOfATV != null) {
                    if (curOfATV.getCount() > 0) {
                        if (curOfATV.moveToFirst()) {
                            channel = DBChannel.builder(curOfATV);
                        }
                    } else {
                    	// The wrap needs at least two rows, since with one row getFirst would
                    	// return the current channel again.
                    	if (getCount(context) > 1 && roundSearch) {
                    		channel = getFirst(context);
                    	}
                    }
                }
            }
        }
        else if (curCh.mChannelType == 2 && curOfATV != null) {
        	if (curOfATV.getCount() > 0) {
                if ( curOfATV.moveToFirst() )
                {
                	channel = DBChannel.builder(curOfATV);
                }
            } else {
                if (curOfDTV != null) {
                    if (curOfDTV.getCount() > 0) {
                        if (curOfDTV.moveToFirst()) {
                            channel = DBChannel.builder(curOfDTV);
                        }
                    } else {
                    	if (getCount(context) > 1 && roundSearch) {
                    		channel = getFirst(context);
                    	}
                    }
                }
            }
        }
        
        if (curOfDTV != null)
        	curOfDTV.close();
        if (curOfATV != null)
        	curOfATV.close();
        
        return channel;
    }

    /**
     * Mirrors getNext with a strict less-than bound and moveToLast. It takes the nearest lower
     * sort_order of the same type, then the other type's highest row. Failing both, when
     * roundSearch is set and more than one row exists, it wraps to getLast.
     */
    public static DBChannel getPrevious(Context context, DBChannel curCh, boolean roundSearch){
        String order = "sort_order ASC";

        if (null == curCh) return null;

        try {
            DBChannel mulitServbChannel = isMulitServiceChannel(context, curCh.mVirtualNum, false);
            if(mulitServbChannel != null) {
                return mulitServbChannel;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        String whereOfDTV = "ch_type=1";
        String whereOfATV = "ch_type=2";
        
        if (curCh.mChannelType == 1){
           whereOfDTV = whereOfDTV + " AND sort_order<" + curCh.mSortOrder;
        }
        else{
            whereOfATV = whereOfATV + " AND sort_order<" + curCh.mSortOrder;
        }
        
        Cursor curOfATV = context.getContentResolver().query (DBChannel.CONTENT_URI, null, whereOfATV, null, order);
        Cursor curOfDTV = context.getContentResolver().query (DBChannel.CONTENT_URI, null, whereOfDTV, null, order);
        
        DBChannel channel = null;
        if (curCh.mChannelType == 1 && curOfDTV != null) {
        	if (curOfDTV.getCount() > 0) {
                if ( curOfDTV.moveToLast() )
                {
                	channel = DBChannel.builder(curOfDTV);
                }
            } else {
                if (curOfATV != null) {
                    if (curOfATV.getCount() > 0) {
                        if (curOfATV.moveToLast()) {
                            channel = DBChannel.builder(curOfATV);
                        }
                    } else {
                    	if (getCount(context) > 1 && roundSearch) {
                    		channel = getLast(context);
                    	}
                    }
                }
            }
        }
        else if (curCh.mChannelType == 2 && curOfATV != null) {
        	if (curOfATV.getCount() > 0) {
                if ( curOfATV.moveToLast() )
                {
                	channel = DBChannel.builder(curOfATV);
                }
            } else {
                if (curOfDTV != null) {
                    if (curOfDTV.getCount() > 0) {
                        if (curOfDTV.moveToLast()) {
                            channel = DBChannel.builder(curOfDTV);
                        }
                    } else {
                    	if (getCount(context) > 1 && roundSearch) {
                    		channel = getLast(context);
                    	}
                    }
                }
            }
        }
        if (curOfDTV != null)
        	curOfDTV.close();
        if (curOfATV != null)
        	curOfATV.close();

        return channel;
    }
    
    public static DBChannel isMulitServiceChannel(Context context, int curVChNumber, boolean returnNextChanel) {
        return null;
    }

	/**
	 * Returns true when at least two digital rows (ch_type=1) share the given physical channel number.
	 */
	public static boolean isMulitServiceChannelForEPG(Context context, int curPhyChannel) {
        Cursor  curOfDTV = null;
        boolean         isMulitServiceChannel = false;
        
        String	whereOfDTV = "ch_type=1";
    	whereOfDTV = whereOfDTV + " AND pch_num=" + curPhyChannel;
    	curOfDTV = context.getContentResolver().query (DBChannel.CONTENT_URI, null, whereOfDTV, null, 
                                                        "sort_order ASC");
    	// The cursor is closed on both paths, and a null cursor counts as false.
    	if(curOfDTV != null && curOfDTV.getCount() >= 2) {
    	    isMulitServiceChannel = true;
    	    curOfDTV.close();
    	} else {
    	    if(curOfDTV != null) {
                curOfDTV.close();    	        
    	    }
    	}
    	
	    return isMulitServiceChannel;
	}

	public static DBChannel[] getAllChannels(Context context) {
        Cursor          cur     = null;
        String			order	= "sort_order ASC";
        DBChannel[]		channelList = null;
        // Returns null when the query gives no cursor and an empty array when no rows exist. The
        // loop starts before the first row, so element i is the i-th channel by sort_order.
        cur = context.getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, order);
        if (cur != null) {
            channelList = new DBChannel[cur.getCount()];
            for (int i=0; i<cur.getCount(); i++)
            {
                cur.moveToNext();
                channelList[i] = DBChannel.builder(cur);
            }
            cur.close();
        }
        return channelList;
    }
	
	public static int getChannelPosition(Context context, DBChannel curCh){
		// Returns curCh's 0-based index in sort_order order by comparing row URIs, so curCh must
		// hold a row id. When no row matches, the result is 0, the same as for the first channel.
		int nPosition = 0;
		Cursor          cur     = null;
        String			order	= "sort_order ASC";
        cur = context.getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, order);
        if (cur != null) {
            for (int i=0; i<cur.getCount(); i++) {
                cur.moveToNext();
                DBChannel channel = DBChannel.builder(cur);
                if (curCh.getUri().compareTo(channel.getUri()) == 0)
                {
                	nPosition = i;
                	break;
                }
            }
            cur.close();
        }
        return nPosition;
	}
	
	public static void InsertSortOrder(Context context,DBChannel insertChannel){
		// Gives insertChannel a sort_order by virtual number, renumbers the existing rows to
		// consecutive slots around it, then inserts it. The resulting order follows virtual
		// numbers only if the existing rows already do.
		DBChannel[] allChannels = getAllChannels(context);
		ContentValues cv = null;
		
		if (allChannels != null && allChannels.length > 0)
		{
			for (int i=0; i<allChannels.length;i++)
			{
				// Example: existing virtual numbers are 3, 5 and 9, and the new number is 6. Rows
				// 3 and 5 get slots 0 and 1, the new channel gets 2, and row 9 moves to 3. If no
				// row is larger, the new channel ends at slot length.
				if (allChannels[i].mVirtualNum <= insertChannel.mVirtualNum)
				{
					allChannels[i].mSortOrder = i;
					cv = new ContentValues();
					cv.put("sort_order", allChannels[i].mSortOrder);
					context.getContentResolver().update (allChannels[i].getUri(), cv, null, null);
					
					insertChannel.mSortOrder = i + 1;
				}
				else
				{
					insertChannel.mSortOrder = i;
					// Every row from the first larger one onward shifts down by one slot, which
					// leaves slot i free for the new channel.
					for (int j=i; j<allChannels.length;j++)
					{
						allChannels[j].mSortOrder = j + 1;
						cv = new ContentValues();
						cv.put("sort_order", allChannels[j].mSortOrder);
						context.getContentResolver().update (allChannels[j].getUri(), cv, null, null);
					}
					break;
				}
			}
			Insert(context,insertChannel);
		}
		else
		{
			// With an empty table, the new channel takes slot 0.
			insertChannel.mSortOrder = 0;
			Insert(context,insertChannel);
		}
	}
	
	
}
