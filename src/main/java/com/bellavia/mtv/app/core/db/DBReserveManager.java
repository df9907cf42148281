/*
 * Looks up, writes and deletes programme reservations through the content provider at
 * DBReservation.CONTENT_URI, using one static helper per operation and no state of its own. Every
 * query builds a raw SQL selection string from the numeric arguments (start time, physical
 * channel, service id, end time) and turns the first matching row into a DBReservation with
 * DBReservation.builder. updateOrInsert depends on find to decide between an insert and an update
 * of an existing row's own Uri. Each helper closes its cursor before returning, except
 * getAllReservesCurosr, which hands its cursor to the caller.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bellavia.mtv.app.core.util.Trace;

public class DBReserveManager {
    /**
     * Returns only the first matching row, or null when nothing matches or the resolver returns a
     * null cursor; with no sort order, which row comes first among duplicates is left to the
     * provider.
     */
    public static DBReservation find(Context context, long startTime, int serviceID){
        Uri uri = DBReservation.CONTENT_URI;
        String[] projection = DBReservation.PROJECTION;
        String selection = "epg_stime" +"="+startTime;
        // A serviceID of 0 or less drops the service filter, so for example find(ctx, 1000, 0)
        // matches any reservation starting at 1000 on any service.
        if(serviceID > 0) {
            selection = selection+ " AND " + "epg_service_id" +"="+serviceID;
        }

        DBReservation reserve = null;
        Cursor cursor =
                context.getContentResolver().query(
                        uri,
                        projection,
                        selection,
                        null,
                        null);

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                reserve = DBReservation.builder(cursor);
            }
            cursor.close();
        }

        return reserve;
    }

    public static DBReservation find(Context context, int pCH){
        Uri uri = DBReservation.CONTENT_URI;
        String[] projection = DBReservation.PROJECTION;
        // Filters by physical channel alone, so any number of start times can match and only the
        // first row is returned.
        String selection = "epg_pch"+"="+pCH;

        DBReservation reserve = null;
        Cursor cursor =
                context.getContentResolver().query(
                        uri,
                        projection,
                        selection,
                        null,
                        null);

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                reserve = DBReservation.builder(cursor);
            }
            cursor.close();
        }

        return reserve;
    }

    /**
     * Returns 0 when no reservation has this start time and physical channel, or when a type 2
     * reservation's end time differs from the programme's; otherwise it returns the stored type.
     */
    public static int getReserveTypeBy_Time_Channel(Context context, DBProgram program){
        Uri uri = DBReservation.CONTENT_URI;
        String[] projection = DBReservation.PROJECTION;
        String selection = "epg_stime" +"="+ program.mStartTime;
        selection +=" AND "+ "epg_pch" +"="+ program.mPch;

        Cursor cursor =
                context.getContentResolver().query(
                        uri,
                        projection,
                        selection,
                        null,
                        null);

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                DBReservation reserve = DBReservation.builder(cursor);
                // a type 2 reservation only matches when the end time is the same too
                if(reserve.mReserveType == 2 &&
                        reserve.mEndTime != program.mEndTime){
                    cursor.close();
                    return 0;
                }
                cursor.close();
                return reserve.mReserveType;
            }
            cursor.close();
        }
        return 0;
    }

    public static void updateOrInsert(Context context, DBReservation reserve){
        Uri uri = null;
        // Existing rows are matched by start time plus service id, and a service id of 0 or less
        // matches on start time alone; a found row whose getUri() is null still falls through to
        // an insert.
        DBReservation old = DBReserveManager.find(context, reserve.mStartTime, reserve.mServiceId);
        if(old != null)
            uri = old.getUri();

        if(uri == null) {
            Trace.d("update: insert reserve");
            ContentValues values = reserve.getContentValues();
            context.getContentResolver().insert(DBReservation.CONTENT_URI, values);
        }
        else{
            Trace.d("update: update reserve uri=" + uri.toString());
            ContentValues values = reserve.getContentValues();
            context.getContentResolver().update(uri, values,null, null);
        }
    }

    public static boolean isReservationExist(Context context, long timeStart, long timeEnd){
        Uri uri = DBReservation.CONTENT_URI;
        String[] projection = DBReservation.PROJECTION;
        // Overlap test with strict bounds: a stored 100–200 reservation and a query of 150–250
        // give 100<250 and 200>150, so true, while a query of 200–300 fails 200>200, so touching
        // edges do not count.
        String selection = "epg_stime" +"<"+timeEnd;
        selection += " AND " + "epg_etime" +">"+timeStart;

        Cursor cursor =
                context.getContentResolver().query(
                        uri,
                        projection,
                        selection,
                        null,
                        null);

        if(cursor != null){
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public static void delete(Context context, long timeStart){
        // Deletes every reservation with this start time, on every channel and service.
        String where = "epg_stime"+"="+timeStart;
        context.getContentResolver().delete(DBReservation.CONTENT_URI,where, null);
    }

    public static DBReservation[] getAllReserves(Context context){
        DBReservation[] reserves = null;
        Cursor cursor =
                context.getContentResolver().query(DBReservation.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);

        if(cursor != null){
            // With zero rows this yields an empty array, since moveToFirst fails and the loop
            // never runs; a null cursor makes the method return null instead.
            reserves = new DBReservation[cursor.getCount()];

            cursor.moveToFirst();
            for(int i = 0 ; i < cursor.getCount(); i++){
                reserves[i] = DBReservation.builder(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return reserves;
    }

    /**
     * The caller owns the returned cursor, which may be null, and must close it; a null projection
     * returns all columns.
     */
    public static Cursor getAllReservesCurosr(Context context){
        return context.getContentResolver().
                query(DBReservation.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
    }

    public static void deleteReservationIfStartTimeHasPassed(Context context, long currentTime) {
        // Strictly earlier start times only, so a reservation starting exactly at currentTime is
        // kept.
        String where = "epg_stime" + "<" + currentTime;
        context.getContentResolver().delete(DBReservation.CONTENT_URI,where, null);
    }
}
