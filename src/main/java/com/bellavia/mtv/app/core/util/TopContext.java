/*
 * Holds one process-wide Context that callers set and read back unchanged. Reading before any set
 * logs a message and returns null.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;

public class TopContext  {
	private static Context mTopContext = null;

	public static void setTopContext(Context context){
		mTopContext = context;
	}

	public static Context getTopContext(){
        if(mTopContext == null){
            Trace.i("topContext is null");
        }

		return mTopContext;
	}
}
