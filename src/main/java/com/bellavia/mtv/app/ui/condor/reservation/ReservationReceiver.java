/*
 * Schedules and starts reserved TV programs in two alarm stages and handles reservations that fall
 * during a phone call. A register broadcast shows a notification and sets an exact wake-up alarm
 * 10 s before the start time; that alarm broadcasts the prepare action back to this receiver,
 * which then schedules the alarm activity. If a call is active at either stage, the reservation
 * extras are kept in static fields, and onPhoneStateChanged later rebroadcasts them as a missed
 * start once the call ends and the program is still running. A missed start is forwarded as a
 * local broadcast when the controller is initialized, or otherwise as an activity launch. All of
 * this runs only when MTVUserSwitchReceiver.mIsOwner is true.
 */
package com.bellavia.mtv.app.ui.condor.reservation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.receiver.MTVUserSwitchReceiver;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.sound.SoundManager;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.util.Calendar;
import java.util.Date;

/**
 * Every reservation is keyed by MTVReservation.makeUniqueIdUsingTime(startTime), which serves as
 * both the notification id and the PendingIntent request code. Because the same start time gives
 * the same key, a later alarm or notification for that start time replaces the earlier one, and
 * the cancel in the prepare branch removes the notification posted at registration.
 */
public class ReservationReceiver extends BroadcastReceiver {

    /**
     * The fields are static, so the values one onReceive call stores during a call are visible to
     * the static onPhoneStateChanged. A value of -1 (or null for the name) means no reservation is
     * stored.
     */
    private static String mChannelName = null;
    private static int mServiceID = -1;
    private static int mReservePCh = -1;
    private static int mReserveType = -1;
    private static long mOriginalStartTime = -1;
    private static long mStartTime = -1;
    private static long mEndTime = -1;

    /**
     * Overwritten on each onReceive; the prepare branch uses it to show the toast.
     */
    private static Context mContext = null;

    public ReservationReceiver() {
    }

    /**
     * Dispatches on three actions: register, prepare and missed start. Any other action falls
     * through all branches and does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A missing extra yields -1. The value is only logged and passed to the alarm activity.
        int userID = intent.getIntExtra("com.bellavia.mtv.app.condor.USER_ID", -1);
        mContext = context;

        Trace.i("onReceive userID = " + userID + " action = " + action);

        // A non-owner returns here before any branch, including missed starts sent back by
        // onPhoneStateChanged.
        if (!MTVUserSwitchReceiver.mIsOwner) {
            Trace.i("This user is not owner!!!! return onReceive");
            return;
        } else {
            Trace.i("This user is owner!!!! regist notification");
        }

        if (action.equals("com.bellavia.mtv.app.condor.RESERVATION_REGISTER_NOTIFICATION")) {
            // With no active call, the screen is woken and the notification posted. During a call,
            // the notification is skipped and the extras are stored instead.
            if (!SoundManager.isCalling(context)) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // The 10000 ms timeout makes the wake lock release itself after 10 s, so nothing
                // here has to release it.
                pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DTV")
                        .acquire(10000);

                registerNotification(context, intent);
            } else {
                if (mStartTime > 0) {
                }

                // The alarm is still set at the end of this branch, so the prepare stage runs even
                // for a reservation stored here.
                mChannelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
                mServiceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
                mReservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
                mReserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
                mOriginalStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", -1);
                mStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
                mEndTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);
            }

            // This runs in both cases, so a reservation registered during a call still gets its
            // prepare alarm.
            setAlarm(context, intent);
        } else if (action.equals("com.bellavia.mtv.app.condor.RESERVATION_PREPARE_ALARM")) {
            if (!SoundManager.isCalling(context)) {
                String channelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
                int serviceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
                int reservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
                int reserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
                long originalStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", -1);
                long startTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
                long endTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);
                // Uses the same key that setAlarm and registerNotification derived from this start
                // time.
                int requestId = MTVReservation.makeUniqueIdUsingTime(startTime);

                // About 10s before startTime, start the alarm activity
                Intent launchIntent = new Intent(context, ReservationAlarm.class);
                launchIntent.setAction("com.bellavia.mtv.app.condor.RESERVATION_START_ALARM");
                // The alarm screen stays out of the recents list and may open in a new task rather
                // than reuse an existing one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", channelName);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", serviceID);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", reservePCh);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", originalStartTime);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.START_TIME", startTime);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.END_TIME", endTime);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", reserveType);
                launchIntent.putExtra("com.bellavia.mtv.app.condor.USER_ID", userID);

                // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its
                // extras with the latest ones.
                PendingIntent launchPendingIntent =  PendingIntent.getActivity(context, requestId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // On API 23 and above, setExactAndAllowWhileIdle lets the alarm fire while the
                // device is idle in Doze. Older releases use setExact. The trigger time is the
                // same startTime - 10000 as the prepare alarm.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime - 10000, launchPendingIntent);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, startTime - 10000, launchPendingIntent);
                }
            } else {
                // During a call, no activity alarm is set. The extras are stored so
                // onPhoneStateChanged can start the program after the call ends.
                mChannelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
                mServiceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
                mReservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
                mReserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
                mOriginalStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", -1);
                mStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
                mEndTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);
                int requestId = MTVReservation.makeUniqueIdUsingTime(mStartTime);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification that registerNotification posted under the same key.
                notificationManager.cancel(requestId);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mStartTime);
                // The time is zero-padded in 24-hour form. For example, a channel "Ch1" starting
                // at 7:05 gives "Ch1/07:05", which is inserted into the reservation_time string.
                String rev_text = mChannelName + "/" + String.format("%02d:%02d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
                Toast.makeText(mContext, mContext.getResources().getString(R.string.reservation_time,rev_text), Toast.LENGTH_LONG).show();
            }

        } else if (action.equals("com.bellavia.mtv.app.condor.MISSED_RESERVATION_START")) {
            // No original start time or user id is read here, so neither is forwarded in the start
            // intent.
            String channelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
            int serviceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
            int reservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
            int reserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
            long startTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
            long endTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);

            Intent i = new Intent();
            i.setAction("com.bellavia.mtv.app.condor.RESERVATION_START");
            i.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", channelName);
            i.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", serviceID);
            i.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", reservePCh);
            i.putExtra("com.bellavia.mtv.app.condor.START_TIME", startTime);
            i.putExtra("com.bellavia.mtv.app.condor.END_TIME", endTime);
            i.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", reserveType);

            // With the controller initialized, the start intent goes only to receivers registered
            // with LocalBroadcastManager in this process. Otherwise the intent is resolved by its
            // action as an activity.
            if (MtvController.getInstance().isInitialized()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Posts the "reservation soon" notification under the reservation key, so a second
     * registration with the same start time replaces the first notification instead of adding one.
     */
    private void registerNotification(Context context, Intent intent) {
        Trace.i("registerNotification");
        String channelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
        long startTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
        long endTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);

        int requestId = MTVReservation.makeUniqueIdUsingTime(startTime);

        String title = context.getResources().getString(R.string.tv_reservation);
        String content = context.getResources().getString(R.string.excute_reservation_before);
        // The ticker is taken before the channel and times are appended, so it holds only the base
        // message.
        String ticker = content;
        int icon = R.drawable.tv_ch_white;
        // In the Android vibrate pattern, the first value is the wait and the second the
        // vibration, in milliseconds.
        long[] vibrationPattern = {200, 200};

        content = content + "\n" + channelName; //Channel name (channel number)
        content = content + " / ";
        // getTimeFormat follows the device's 12/24-hour setting. The full text becomes the base
        // message, a line break, then "channel / start - end".
        content = content + DateFormat.getTimeFormat(context).format(new Date(startTime));
        content = content + " - ";
        content = content + DateFormat.getTimeFormat(context).format(new Date(endTime));

        // Only this branch sets the accent color, the default notification sound and vibration.
        // The other branch sets just the icon, title, text and ticker.
        if (Util.isL_Version()) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setColor(context.getResources().getColor(R.color.basic_colur))
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(vibrationPattern)
                            .setTicker(ticker);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(requestId, mBuilder.build());
        } else {
            Notification.Builder mBuilder =
                    new Notification.Builder(context)
                            .setSmallIcon(icon)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setTicker(ticker);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(requestId, mBuilder.build());
        }
    }

    /**
     * When the call state returns to idle, a reservation whose alarm screen fell during the call
     * and whose time still runs is started as a missed one. The reservation fields saved during
     * the call are then reset to -1, but only if a start time was stored.
     */
    public static void onPhoneStateChanged(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Called on any call-state change, but only the idle state acts.
        int callState = telMgr.getCallState();

        if(callState == TelephonyManager.CALL_STATE_IDLE) {

            // A start time above zero means a reservation was stored during a call by the register
            // or prepare branch.
            if (mStartTime > 0) {
                long now = System.currentTimeMillis();
                // The window runs from 10 s before the start up to, but not including, the end.
                // For start 100000 and end 160000, a time of 95000 sends the broadcast, while
                // 89999 or 160000 do not.
                if (now >= mStartTime - 10000 && now < mEndTime) {
                    Intent missed = new Intent(context, ReservationReceiver.class);
                    missed.setAction("com.bellavia.mtv.app.condor.MISSED_RESERVATION_START");
                    missed.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", mChannelName);
                    missed.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", mServiceID);
                    missed.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", mReservePCh);
                    missed.putExtra("com.bellavia.mtv.app.condor.START_TIME", mStartTime);
                    missed.putExtra("com.bellavia.mtv.app.condor.END_TIME", mEndTime);
                    missed.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", mReserveType);
                    // The intent names this class explicitly, so it comes back to onReceive as a
                    // missed start and passes the owner check again.
                    context.sendBroadcast(missed);
                }

                // After this reset, later idle transitions do nothing until a call stores another
                // start time.
                mServiceID = -1;
                mReservePCh = -1;
                mReserveType = -1;
                mOriginalStartTime = -1;
                mStartTime = -1;
            }
        }
    }

    /**
     * Sets the first-stage alarm: a broadcast back to this receiver with the prepare action, 10 s
     * before the start. For example, a start of 1,000,000 ms fires at 990,000 ms. The extras are
     * copied so the prepare branch can rebuild the reservation.
     */
    private void setAlarm(Context context, Intent intent) {
        Trace.i("setAlarm");

        String channelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
        int serviceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
        int reservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
        int reserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
        long originalStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", -1);
        long startTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
        long endTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);
        int requestId = MTVReservation.makeUniqueIdUsingTime(startTime);

        // About 10s before startTime, this receiver gets the prepare alarm
        Intent launchIntent = new Intent(context, ReservationReceiver.class);
        launchIntent.setAction("com.bellavia.mtv.app.condor.RESERVATION_PREPARE_ALARM");
        launchIntent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", channelName);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", serviceID);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", reservePCh);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", originalStartTime);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.START_TIME", startTime);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.END_TIME", endTime);
        launchIntent.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", reserveType);
        // Carries the user id at scheduling time; onReceive reads it back as userID when the alarm
        // fires.
        launchIntent.putExtra("com.bellavia.mtv.app.condor.USER_ID", Util.getCurrentUserID(context));

        // A broadcast PendingIntent with the reservation key. Setting an alarm again with an equal
        // PendingIntent replaces the previous alarm for that start time rather than adding a
        // second one.
        PendingIntent launchPendingIntent =  PendingIntent.getBroadcast(context, requestId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Chooses the alarm call by API level, with the same Doze handling as the prepare branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime - 10000, launchPendingIntent);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, startTime - 10000, launchPendingIntent);
        }
    }
}
