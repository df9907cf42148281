/*
 * Bound service that tracks connected clients through a Messenger and sends local broadcasts when
 * the client list goes from empty to one and back to empty. A message with what=1 adds the
 * sender's replyTo Messenger and what=2 removes it. The first add sends MTV_APP_STARTING, and any
 * what=2 that leaves the list empty sends MTV_APP_FINISHING. onCreate sends MTV_APP_FINISHING
 * once, starts listening for call-state changes and registers a receiver for user background and
 * foreground switches, and onDestroy undoes both registrations. Each call-state change logs this
 * app's process importance and then notifies ReservationReceiver.
 */
package com.bellavia.mtv.app.core.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bellavia.mtv.app.core.receiver.MTVUserSwitchReceiver;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.reservation.ReservationReceiver;

import java.util.ArrayList;
import java.util.List;

public class MTVService extends Service {
	/**
	 * Messengers of bound clients in arrival order. add does not check for duplicates, so a client
	 * that sends what=1 twice must also send what=2 twice before the list empties.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, and
     * unregisterReceiver needs that exact object.
     */
    BroadcastReceiver br = new MTVUserSwitchReceiver();
	/**
	 * Created with the no-argument Handler constructor during field initialization, so messages
	 * run on the looper of the thread that built the service. mClients is only touched here, which
	 * keeps it on that one thread.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1/*  StartApplication */:
				mClients.add(msg.replyTo);
				// Only the change from zero to one client announces a start. For example, a second
				// client joining makes the size 2 and sends nothing.
				if (mClients.size() == 1) {
					Intent in = new Intent("com.bellavia.mtv.app.condor.MTV_APP_STARTING");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
				}
				break;
			case 2/*  EndApplication */:
				mClients.remove(msg.replyTo);
				// This fires whenever the list is empty after a what=2, even if that replyTo was
				// never added.
				if (mClients.isEmpty()) {
					Intent in = new Intent("com.bellavia.mtv.app.condor.MTV_APP_FINISHING");
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
				}
				break;
			default:
				// Any other what code falls through to the base Handler, which does nothing with
				// it.
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		Trace.i("onCreate");

		// Sent before any client can bind, so listeners receive a finished state first.
		Intent in = new Intent("com.bellavia.mtv.app.condor.MTV_APP_FINISHING");
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// mPhoneStateListener is assigned during field initialization, before onCreate runs, so it
		// is already non-null here.
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);

        registerReceiver(br, filter);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Trace.i("onDestroy");
        // Must match the registerReceiver in onCreate, because unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(br);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}

	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		Trace.i("onBind");
		// Every bind returns the same Messenger, so all clients share one handler and one client
		// list.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Trace.i("onUnbind");
		// The base implementation returns false, so onRebind is not requested for later binds.
		return super.onUnbind(intent);
	}

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Logs the process importance before ReservationReceiver reacts to the call state.
			checkProcess(getApplicationContext());

			ReservationReceiver.onPhoneStateChanged(getApplicationContext());
		}
	};

	/**
	 * Logs, at error level, the importance of each running process named exactly
	 * "com.bellavia.mtv.app". A process with any suffix on that name is ignored, and nothing is
	 * returned.
	 */
	private void checkProcess(Context context) {
		ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo rap : list) {
			if (rap.processName.equals("com.bellavia.mtv.app")) {
				Trace.e(rap.processName + ", importance = " + rap.importance);
			}
		}
	}

}
