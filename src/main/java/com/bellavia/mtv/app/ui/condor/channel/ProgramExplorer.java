/*
 * Reads one channel's guide rows from the program content provider and keeps a cursor on the
 * program airing now, so callers can step to earlier or later entries. startCursor must run first;
 * it sets the cursor and the isProgramValid flag that prevProgram and nextProgram read, and
 * closeCursor releases the cursor.
 */
package com.bellavia.mtv.app.ui.condor.channel;

import android.content.Context;
import android.database.Cursor;

import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBProgram;

public class ProgramExplorer {
    private Cursor mProgramCursor = null;
    private Context mContext = null;

    private int mChannel = 0;

    private boolean isProgramValid = true;

    public ProgramExplorer(Context context) {
        mContext = context;
    }

    /**
     * Any earlier cursor is closed first, and channel must not be null. A program airs now when
     * start <= now < end, so a program that ends exactly now no longer counts.
     */
    public DBProgram startCursor(DBChannel channel) {
        if (mProgramCursor != null) {
            mProgramCursor.close();
            mProgramCursor = null;
        }

        mChannel = channel.mPhysicalNum;
        long date = System.currentTimeMillis();

        // A negative physical number skips the query. Otherwise rows are filtered on epg_pch, for
        // example 27 gives epg_pch=27, with no sort order, so stepping follows the provider's
        // default order.
        if (mChannel > -1) {
            String selection = "epg_pch" + "=" + mChannel;

            mProgramCursor = mContext.getContentResolver().query(
                    DBProgram.CONTENT_URI, null, selection, null, null);

            if (mProgramCursor != null && mProgramCursor.getCount() > 0) {
                mProgramCursor.moveToFirst();

                // A single row is returned only when it covers now; else the cursor is left past
                // it, as below.
                if (mProgramCursor.isLast()) {
                    DBProgram program = DBProgram.builder(mProgramCursor);
                    isProgramValid = program != null && program.mStartTime <= date && program.mEndTime > date;
                    if (!isProgramValid) mProgramCursor.moveToNext();
                    return isProgramValid ? program : null;
                }

                do {
                    DBProgram program = DBProgram.builder(mProgramCursor);

                    if (program != null && (program.mStartTime <= date && program.mEndTime > date)) {
                        isProgramValid = true;
                        return program;
                    }
                } while (mProgramCursor.moveToNext());
                // With no match the cursor is left past the last row.
                isProgramValid = false;
                return null;
            }
        }
        isProgramValid = false;
        return null;
    }

    public void closeCursor() {
        if (mProgramCursor != null)  mProgramCursor.close();

        mProgramCursor = null;
    }

    public DBProgram prevProgram() {
        if (isEmpty()) return null;

        // After a start that found nothing airing, the first step back lands on the last row and
        // the first step forward in nextProgram lands on the first; otherwise the cursor moves by
        // one, and callers can check isFirst or isLast before stepping.
        if (mProgramCursor != null && !isProgramValid) {
            isProgramValid = true;
            mProgramCursor.moveToLast();
            return DBProgram.builder(mProgramCursor);
        } else if (mProgramCursor != null) {
            mProgramCursor.moveToPrevious();
            return DBProgram.builder(mProgramCursor);
        }
        return null;
    }

    public DBProgram nextProgram() {
        if (isEmpty()) return null;

        if (mProgramCursor != null && !isProgramValid) {
            isProgramValid = true;
            mProgramCursor.moveToFirst();
            return DBProgram.builder(mProgramCursor);
        } else if (mProgramCursor != null) {
            mProgramCursor.moveToNext();
            return DBProgram.builder(mProgramCursor);
        }
        return null;
    }

    /**
     * Needs a cursor from startCursor; with none this throws NullPointerException.
     */
    public boolean isLast() {

        return mProgramCursor.isLast();
    }

    public boolean isFirst() {

        return mProgramCursor.isFirst();
    }

    public boolean isEmpty() {
        // A null cursor, zero rows or a closed cursor all count as empty, which makes prevProgram
        // and nextProgram return null.
        if (mProgramCursor == null || mProgramCursor.getCount() <= 0 || mProgramCursor.isClosed()) {
            return true;
        }

        return false;
    }
}
