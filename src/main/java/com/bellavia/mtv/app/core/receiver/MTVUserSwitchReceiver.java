/*
 * Keeps the static mIsOwner flag, telling whether user 0 is in the foreground, in step with user
 * background and foreground broadcasts.
 */
package com.bellavia.mtv.app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellavia.mtv.app.core.util.Trace;

public class MTVUserSwitchReceiver extends BroadcastReceiver {
	public static boolean mIsOwner = true;
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		final int userID = intent.getExtras().getInt(Intent.EXTRA_USER_HANDLE);
		Trace.i("MTVUserSwitchReceiver onReceive userid = " + userID + " action = " + action);

		// Any event for another user clears the flag whatever its action. User 0 events with other
		// actions leave it unchanged.
		if (userID != 0) {
			mIsOwner = false;
			return;
		} else {
			if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
				mIsOwner = false;
			} else if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
				mIsOwner = true;
			}
		}
	}
}
