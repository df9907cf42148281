/*
 * Exposes one SQLite database with four tables (channels, programs, reservations, favorite) as a
 * content provider. A static URI matcher turns each table's collection, single-row and count paths
 * into integer codes, and query, insert, update and delete switch on that code to pick the table
 * and any _id filter. Every operation reaches the database through the one shared DatabaseHelper
 * stored in onCreate, so onCreate must run before any of them. Row queries register a notification
 * URI, and each write calls notifyChange so watching cursors can reload. A code with no case in a
 * method throws IllegalArgumentException.
 */
package com.bellavia.mtv.app.core.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.bellavia.mtv.app.core.util.Trace;

/**
 * Content provider for the "com.bellavia.mtv.app" authority. It serves four tables from one SQLite
 * file, and each table has a collection URI, a single-row URI ("/#") and a "/count" URI.
 */
public class DBProvider extends ContentProvider {
	/**
	 * Unregistered paths match as NO_MATCH and fall to each switch's default branch. Codes come in
	 * groups of three per table, in the order collection, single row, count: reservations 4 to 6,
	 * channels 7 to 9, programs 10 to 12, favorite 13 to 15.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"channels", 7); // whole channel list
		// The "#" wildcard matches only a numeric segment, so "channels/42" gets code 8 while
		// "channels/count" gets code 9 and "channels/abc" matches nothing.
		mUriMatcher.addURI("com.bellavia.mtv.app", "channels"
				+ "/#", 8); // single channel
		mUriMatcher.addURI("com.bellavia.mtv.app", "channels"
				+ "/count", 9); // channel count
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"programs", 10);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"programs" + "/#", 11);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"programs" + "/count", 12);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"reservations", 4);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"reservations" + "/#", 5);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"reservations" + "/count", 6);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"favorite", 13);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"favorite" + "/#", 14);
		mUriMatcher.addURI("com.bellavia.mtv.app",
				"favorite" + "/count", 15);
	}

	

	/**
	 * One helper per process: getInstance builds it on the first call and returns that same object
	 * afterward, ignoring the context passed on later calls.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static DatabaseHelper mInstance = null;

		private DatabaseHelper(Context context) {
			// Version 2 is compared with the version stored in the file; a lower stored version
			// makes SQLiteOpenHelper call onUpgrade when the database is first opened.
			super(context, "MTVDatabase.db", null,
					2);

		}

		public static DatabaseHelper getInstance(Context ctx) {
			if (mInstance == null) {
				mInstance = new DatabaseHelper(ctx);
			}
			return mInstance;
		}
		/**
		 * The reservations table below repeats these columns except that epg_parental_rating is
		 * replaced by epg_repeat.
		 */
		private String strSQLCreateProgramTable = "CREATE TABLE programs (" + 
				"_id INTEGER PRIMARY KEY," +
				"epg_vch INTEGER," +
				"epg_pch INTEGER," +
				"epg_stime INTEGER," +
				"epg_etime INTEGER," +
				"epg_channel_name TEXT," +
				"epg_name TEXT," +
				"epg_detail TEXT," +
				"epg_network_id INTEGER," +
				"epg_transportstream_id INTEGER," +
				"epg_service_id INTEGER," +
				"epg_event_id INTEGER," +
				"epg_reserve_type INTEGER,"
				+ "epg_parental_rating INTEGER"
				+ ");";
		private String strSQLCreateReservationTable = "CREATE TABLE reservations (" + 
				"_id INTEGER PRIMARY KEY," +
				"epg_vch INTEGER," +
				"epg_pch INTEGER," +
				"epg_stime INTEGER," +
				"epg_etime INTEGER," +
				"epg_channel_name TEXT," +
				"epg_name TEXT," +
				"epg_detail TEXT," +
				"epg_network_id INTEGER," +
				"epg_transportstream_id INTEGER," +
				"epg_service_id INTEGER," +
				"epg_event_id INTEGER," +
				"epg_reserve_type INTEGER,"
				+ "epg_repeat INTEGER"
				+ ");";
		/**
		 * channels and favorite share the same column list; is_fav becomes 0 when an insert leaves
		 * it out, and sort_order is the default ordering for whole-list queries on both tables.
		 */
		private String strSQLCreateChannelList = "CREATE TABLE channels (" + 
				"_id INTEGER PRIMARY KEY," +
				"vch_num INTEGER," +
				"pch_num INTEGER," +
				"is_fav INTEGER DEFAULT 0," +
				"ch_name TEXT," +
				"ch_type INTEGER," +
				"service_id INTEGER," +
				"service_type INTEGER," +
				"service_number INTEGER," +
				"network_id INTEGER," +
				"transportstream_id INTEGER," +
				"standard INTEGER,"
				+ "sort_order INTEGER"
				+ ");";
		private String strSQLCreateFavoriteList = "CREATE TABLE favorite (" + 
				"_id INTEGER PRIMARY KEY," +
				"vch_num INTEGER," +
				"pch_num INTEGER," +
				"is_fav INTEGER DEFAULT 0," +
				"ch_name TEXT," +
				"ch_type INTEGER," +
				"service_id INTEGER," +
				"service_type INTEGER," +
				"service_number INTEGER," +
				"network_id INTEGER," +
				"transportstream_id INTEGER," +
				"standard INTEGER,"
				+ "sort_order INTEGER"
				+ ");";

		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Trace.d("onCreate");
			// Runs only when the database file does not exist yet, creating all four tables in one
			// pass.
			db.execSQL(strSQLCreateProgramTable);
			db.execSQL(strSQLCreateReservationTable);
			db.execSQL(strSQLCreateChannelList);
			db.execSQL(strSQLCreateFavoriteList);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Trace.d("onUpgrade");
			// Upgrading keeps no data: all four tables are dropped and rebuilt empty by onCreate,
			// so every stored channel, program, reservation and favorite is lost.
			db.execSQL("DROP TABLE IF EXISTS " + "channels");
			db.execSQL("DROP TABLE IF EXISTS " + "programs");
			db.execSQL("DROP TABLE IF EXISTS " + "reservations");
			db.execSQL("DROP TABLE IF EXISTS " + "favorite");
			onCreate(db);
		}

	}

	private DatabaseHelper mOpenHelper = null;

	@Override
	public boolean onCreate() {
		Trace.d("onCreate");
		// Only the helper is obtained here; each operation opens the database later through
		// getReadableDatabase or getWritableDatabase.
		mOpenHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		Trace.d("getType " + uri.toString());
		// Returns null for every URI, including ones the matcher does not know.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// A fresh builder per call, so table, projection map and where clause never carry over
		// between queries.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		int uriType = mUriMatcher.match(uri);
		switch (uriType) {
		case 7:
			qb.setTables("channels");
			// The projection map translates each requested column name to the SQL that is
			// selected; for the four tables these maps are identity maps, so they chiefly limit
			// which names a caller may ask for.
			qb.setProjectionMap(DBChannel.PROJECTION_MAP);
			if (projection == null) {
				projection = DBChannel.PROJECTION;
			}
			if (sortOrder == null) {
				sortOrder = "sort_order ASC";
			}
			break;
		case 8:
			qb.setTables("channels");
			qb.setProjectionMap(DBChannel.PROJECTION_MAP);
			// appendWhere adds this filter ahead of the caller's selection, which the builder
			// joins with AND. Path segment 1 is the number after the table name: "channels/42"
			// gives "_id=42".
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			if (projection == null) {
				projection = DBChannel.PROJECTION;
			}
			break;
		// Count URIs return early with a one-row, one-column cursor holding the number of rows
		// matching the selection. The caller's projection and sortOrder are ignored, no projection
		// map is set, and no notification URI is registered.
		case 9:
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			qb.setTables("channels");

			return qb.query(db, new String[] { "count(*)" }, selection,
					selectionArgs, null, null, null);

		case 10:
			qb.setTables("programs");
            qb.setProjectionMap(DBProgram.PROJECTION_MAP);
            if (projection == null) {
                projection = DBProgram.PROJECTION;
            }
            // If no sort order is specified use the default
            if (sortOrder == null) {
                sortOrder = "_id" + " ASC";
            }
			break;
		case 11:
			qb.setTables("programs");
            qb.setProjectionMap(DBProgram.PROJECTION_MAP);

            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));

            if (projection == null) {
                projection = DBProgram.PROJECTION;
            }

            break;
		case 12:
            SQLiteDatabase db2 = mOpenHelper.getReadableDatabase();
            qb.setTables("programs");

            return qb.query(db2, new String[] { "count(*)" }, selection,
                    selectionArgs, null, null, null);
		case 4:
            qb.setTables("reservations");
            qb.setProjectionMap(DBReservation.PROJECTION_MAP);
            if (projection == null) {
                projection = DBReservation.PROJECTION;
            }
            // If no sort order is specified use the default
            if (sortOrder == null) {
                sortOrder = null;
            }
            break;
        case 5:
            qb.setTables("reservations");
            qb.setProjectionMap(DBReservation.PROJECTION_MAP);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));

            if (projection == null) {
                projection = DBReservation.PROJECTION;
            }

            break;
        case 6:
            SQLiteDatabase db3 = mOpenHelper.getReadableDatabase();
            qb.setTables("reservations");

            return qb.query(db3, new String[] { "count(*)" }, selection,
                    selectionArgs, null, null, null);
		case 13:
            qb.setTables("favorite");
            qb.setProjectionMap(DBFavorite.PROJECTION_MAP);
            if (projection == null) {
                projection = DBFavorite.PROJECTION;
            }
            // If no sort order is specified use the default
            if (sortOrder == null) {
                sortOrder = "sort_order ASC";
            }
            break;
        case 14:
            qb.setTables("favorite");
            qb.setProjectionMap(DBFavorite.PROJECTION_MAP);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));

            if (projection == null) {
                projection = DBFavorite.PROJECTION;
            }

            break;
        case 15:
            SQLiteDatabase db4 = mOpenHelper.getReadableDatabase();
            qb.setTables("favorite");

            return qb.query(db4, new String[] { "count(*)" }, selection,
                    selectionArgs, null, null, null);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// No GROUP BY or HAVING is used; sortOrder is either the caller's or the default chosen in
		// the matching case.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] wherArgs) {
		// Count URIs have no case here and throw; a collection URI with a null where deletes every
		// row of the table.
		Trace.d("delete " + uri.toString());
		int count;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (mUriMatcher.match(uri)) {
		case 7:
			count = db.delete("channels", where, wherArgs);
			break;
		case 8:
			// Declared in this case but in scope for the whole switch block, so the later
			// single-row cases assign it without redeclaring it; moving or deleting this case
			// breaks them.
			String finalWhere = "_id" + "="
					+ uri.getPathSegments().get(1);
			if (!TextUtils.isEmpty(where)) {
				// The caller's clause is wrapped in parentheses so an OR inside it stays under the
				// _id test: "_id=5 AND (a=1 OR b=2)".
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.delete("channels", finalWhere, wherArgs);
			break;
		case 10:
            count = db.delete("programs", where, wherArgs);
            break;
        case 11:
            finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ")";
            }

            count = db.delete("programs", finalWhere, wherArgs);
            break;
		case 4:
            count = db.delete("reservations", where, wherArgs);
            break;
        case 5:
            finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ")";
            }

            count = db.delete("reservations", finalWhere, wherArgs);
            break;
		case 13:
            count = db.delete("favorite", where, wherArgs);
            break;
        case 14:
            finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND (" + where + ")";
            }

            count = db.delete("favorite", finalWhere, wherArgs);
            break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The change is announced on the request URI even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only collection URIs accept inserts; row and count URIs fall to the exception.
		switch (mUriMatcher.match(uri)) {
		case 7:
			return insert_channel(uri, initialValues);
		case 10:
			return insert_program(uri, initialValues);
		case 4:
			return insert_reservation(uri, initialValues);
		case 13:
			return insert_favorite(uri, initialValues);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}
	
	private Uri insert_channel(Uri uri, ContentValues initialValues) {
		
		ContentValues values;
		if (initialValues != null) {
			// The insert works on a copy of the caller's values; null is treated as an empty set
			// of values.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("channels", null, values);

		// SQLiteDatabase.insert returns -1 on failure, and an INTEGER PRIMARY KEY starts at 1, so
		// a positive id means the row was stored. The returned and notified URI is built from
		// DBChannel.CONTENT_URI plus that id, for example ".../channels/17", not from the request
		// URI.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(DBChannel.CONTENT_URI,
					rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}
	
	/**
	 * Same steps as insert_channel, for the programs table; the row URI comes from
	 * DBProgram.CONTENT_URI.
	 */
	private Uri insert_program(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("programs", null, values);

		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(
					DBProgram.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}
	
	/**
	 * Same steps as insert_channel, for the reservations table; the row URI comes from
	 * DBReservation.CONTENT_URI.
	 */
	private Uri insert_reservation(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("reservations", null, values);

		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(
					DBReservation.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}
	
	/**
	 * Same steps as insert_channel, for the favorite table; the row URI comes from
	 * DBFavorite.CONTENT_URI.
	 */
	private Uri insert_favorite(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("favorite", null, values);

		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(
					DBFavorite.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Builds the where clause the same way delete does: a collection URI passes the caller's
	 * clause through, and a single-row URI prefixes it with the _id test. Count URIs throw, and
	 * the return value is the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (mUriMatcher.match(uri)) {
		case 7:
			count = db.update("channels", values, where, whereArgs);
			break;
		case 8:
			String channelWhere = "_id" + "="
					+ uri.getPathSegments().get(1);

			if (!TextUtils.isEmpty(where)) {
				channelWhere = channelWhere + " AND (" + where + ")";
			}

			count = db.update("channels", values, channelWhere,
					whereArgs);
			break;
		case 10:
			count = db.update("programs", values, where, whereArgs);
                    break;
                case 11:
            // finalWhere, finalWhere2 and finalWhere3 need separate names because every case
            // shares one switch scope; the name finalWhere in delete is a separate local of that
            // method.
            String finalWhere = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
            	finalWhere = finalWhere + " AND (" + where + ")";
            }

            count = db.update("programs", values, finalWhere, whereArgs);
            break;
        case 4:
			count = db.update("reservations", values, where, whereArgs);
                    break;
                case 5:
            String finalWhere2 = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
            	finalWhere2 = finalWhere2 + " AND (" + where + ")";
            }

            count = db.update("reservations", values, finalWhere2, whereArgs);
            break;
        case 13:
			count = db.update("favorite", values, where, whereArgs);
                    break;
                case 14:
            String finalWhere3 = "_id" + "=" + uri.getPathSegments().get(1);

            if (!TextUtils.isEmpty(where)) {
            	finalWhere3 = finalWhere3 + " AND (" + where + ")";
            }

            count = db.update("favorite", values, finalWhere3, whereArgs);
            break;
		
        default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in delete, notification goes to the request URI whatever the count.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
