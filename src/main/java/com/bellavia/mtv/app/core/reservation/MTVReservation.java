/*
 * Stores channel reservations and schedules the alarms that announce them. addReservation rejects
 * bad input with numeric codes (1, 7, 2, 3, 4, 6 in that order of checks). It saves valid ones
 * through DBReserveManager, sets an exact alarm that broadcasts to ReservationReceiver 20 seconds
 * before the start, and marks a matching program in the program table. deleteReservation undoes
 * all three. Repeating reservations keep a weekday bitmask (Sunday = 1 up to Saturday = 64), and
 * only their next occurrence gets an alarm. Each PendingIntent request id is derived from a time,
 * so set and cancel must pass the same time to match.
 */
package com.bellavia.mtv.app.core.reservation;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.reservation.ReservationAlarm;
import com.bellavia.mtv.app.ui.condor.reservation.ReservationReceiver;

import java.util.Calendar;
import java.util.Date;

public class MTVReservation {

	/**
	 * Adds a reservation for the given channel and registers its alarm.
	 *
	 * @return 0 on success, otherwise an error code
	 */
	public static int addReservation(Context context, DBChannel reserve, long startTime, long endTime, String programTitle, int days, int reserveType) {

		if(reserveType != 1 && reserveType != 2) {
			return 1;
		}

		// For repeating reservations only the time of day matters, so both times are moved onto
		// today's date. If the end then falls before the start, the slot crosses midnight:
		// 23:00–01:00 becomes today 23:00 to tomorrow 01:00, two hours long.
		if(days != 0) {
			Calendar todayDate = Calendar.getInstance();
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();

			startDate.setTimeInMillis(startTime);
			endDate.setTimeInMillis(endTime);

			// set(year, month, day) changes only the date fields, so the hour, minute, second and
			// millisecond taken from the original times are kept.
			startDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), todayDate.get(Calendar.DAY_OF_MONTH));
			endDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), todayDate.get(Calendar.DAY_OF_MONTH));

			startTime = startDate.getTimeInMillis();
			endTime = endDate.getTimeInMillis();

			if(endTime < startTime) endTime += DateUtils.DAY_IN_MILLIS;
		}

		// Type 2 reservations may not span more than 5 hours
		if(reserveType == 2 && ((endTime - startTime) > (60 * DateUtils.MINUTE_IN_MILLIS * 5))) {
			// The limit is 18,000,000 ms and a span of exactly five hours passes. This check runs
			// on the normalized times, before the null-channel check, so an over-long type 2
			// request returns 7 even with no channel.
			return 7;
		}

		if (reserve == null) {
			return 2;
		}

		int errorCode = 0;

		// Returns 3 for a one-shot start already past, or 4 when the end is not after the start.
		errorCode = validateTime(startTime, endTime, reserveType, days);

		if(errorCode != 0) {
			return errorCode;
		}


		// No reservation is excluded here, so the new slot is compared against every stored one
		// and any conflict gives 6.
		errorCode = validateDuplicate(context, startTime, endTime, days, null);

		if(errorCode != 0) {
			return errorCode;
		}

		// Add DB
		DBReservation dbReserve = new DBReservation(
				reserve.mPhysicalNum,
				reserve.mVirtualNum,
				reserve.mServiceID,
				reserve.mNetworkID,
				reserve.mTransportStreamID,
				startTime, endTime,
				reserve.mChannelName, programTitle, reserveType, days
				);

		DBReserveManager.updateOrInsert(context, dbReserve);

		// Add AlarmManager
		if(days == 0) {
			// A one-shot alarm fires before the stored start. A repeating one is set for the next
			// matching weekday computed from the bitmask.
			setAlarm(context, reserve.mChannelName, dbReserve, true);
		} else {
			setNextAlarm(context, reserve.mChannelName, dbReserve, true);
		}

		// Update DB's RESERVATION field if there is a program in DB
		DBProgram dbPgm  = DBProgramManager.find(context, startTime, reserve.mPhysicalNum);
		// Only one-shot reservations mark the program found at their start on that physical
		// channel. For type 2 the program's end must equal the reservation's end exactly,
		// otherwise the method returns success without marking it.
		if( dbPgm != null  && days == 0) {
			if(reserveType == 2) {
				if(dbPgm.mEndTime != endTime)
					return 0;
			}
			dbPgm.mReserveType = reserveType;
			DBProgramManager.updateOrInsert(context, dbPgm);
		}

		return 0;
	}

    /**
     * Looks up the reservation by start time and clears its program mark only when mEventId is
     * positive. It cancels the alarm before deleting the row, because the cancel needs the stored
     * start, repeat mask and channel data. A missing reservation makes the call a no-op.
     */
    public static void deleteReservation(Context context, long startTime) {
        // Find the reservation in DB
        DBReservation dbReserve = DBReserveManager.find(context, startTime, 0);

		if(dbReserve == null) return;

		// Update DB's RESERVATION field if there is a program in DB
		if(dbReserve.mEventId > 0) {
			DBProgram dbPgm  = DBProgramManager.find(context, startTime, dbReserve.mPch);
			if( dbPgm != null ) {
				dbPgm.mReserveType = 0;
				DBProgramManager.updateOrInsert(context, dbPgm);
			}
		}

		// Delete AlarmManager
		if(dbReserve.mRepeat == 0)
			setAlarm(context, null, dbReserve, false);
		else
			setNextAlarm(context, null, dbReserve, false);

		// Delete DB
		DBReserveManager.delete(context, startTime);
	}

    /**
     * Builds the broadcast intent and either schedules it or cancels it, together with any
     * notification using the same id. PendingIntent matching ignores extras, so a cancel with a
     * null channel name still finds the alarm that was set with the same start time.
     * FLAG_UPDATE_CURRENT replaces the extras when an alarm is set again for the same start.
     * Returns false without doing anything for a null reservation, or a null channel when setting.
     */
    public static boolean setAlarm(Context context, String chName, DBReservation reserve, boolean isSet) {
        // validation
        if (reserve == null) {
            return false;
        }

        if ((chName == null) && isSet) {
            Trace.e("setAlaram, chName is null");
            return false;
        }


        // The alarm fires this many milliseconds before the start time
        int timeOffset = 20000;

        Intent ruIntent = new Intent(context, ReservationReceiver.class);
		ruIntent.setAction("com.bellavia.mtv.app.condor.RESERVATION_REGISTER_NOTIFICATION");

		ruIntent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", chName);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", reserve.mServiceId);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", reserve.mPch);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.START_TIME", reserve.mStartTime);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.END_TIME", reserve.mEndTime);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", reserve.mReserveType);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.USER_ID", Util.getCurrentUserID(context));

        // The same id is used as the notification id cancelled below.
        int requestId = makeUniqueIdUsingTime(reserve.mStartTime);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestId, ruIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (isSet) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From API 23 the alarm must be allowed while idle or Doze could delay it past the
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        reserve.mStartTime - timeOffset, pendingIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP,
                        reserve.mStartTime - timeOffset, pendingIntent);
            }

        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(requestId);
        }

        return true;
    }

    /**
     * Public entry point that always sets. Cancelling goes through deleteReservation.
     */
    public static void setNextAlarm(Context context, String chName, DBReservation reservation) {
        setNextAlarm(context, chName, reservation, true);
    }

    /**
     * Schedules or cancels an activity launch of ReservationAlarm exactly at endTime, with no
     * offset. It uses getActivity while start alarms use getBroadcast, so ids equal to a start
     * alarm's do not collide.
     */
    public static void setStopAlarm(Context context, long endTime, boolean isSet) {
        int requestId = makeUniqueIdUsingTime(endTime);

        // Create an Intent to launch ReservationAlarm when the reservation ends
        Intent pendaccess_intent = new Intent(context, ReservationAlarm.class);
        pendaccess_intent.setAction("com.bellavia.mtv.app.condor.RESERVATION_STOP_ALARM");

        pendaccess_intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        pendaccess_intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        /* Store the end time as a long in the Intent */
        pendaccess_intent.putExtra("com.bellavia.mtv.app.condor.END_TIME", endTime);

        /* Create a PendingIntent to be triggered when the alarm goes off */
        PendingIntent phAlarmIntent = PendingIntent.getActivity(context, requestId, pendaccess_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isSet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTime, phAlarmIntent);

            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, endTime, phAlarmIntent);
            }
        } else {
            am.cancel(phAlarmIntent);
        }
    }

	// Derives a PendingIntent request id that fits in an int from the given time
	public static int makeUniqueIdUsingTime(long time) {
        // Adds the quotient by Integer.MAX_VALUE to the remainder mod one billion, which stays
        // well inside int range for current epoch times. Example: 1,700,000,123,456 gives 791 +
        // 123,456 = 124,247.
        return (int)((time / Integer.MAX_VALUE) + (time % 1_000_000_000));
	}

	/**
	 * The past-start check is skipped for repeating reservations, since their times were moved
	 * onto today and may already be earlier today.
	 */
	private static int validateTime(long startTime, long endTime, int reserveType, int days) {
		if (startTime <= java.util.Calendar.getInstance().getTimeInMillis() && days == 0) { //reserve time is already passed
			return 3;
		}
		if (endTime <= startTime) { //end time is not after start time
			return 4;
		}

		return 0;
	}

	/**
	 * Checks the slot against every stored reservation and returns 6 at the first conflict, or 0
	 * when there is none or the table returns null. oldReservation, when given, is skipped by its
	 * m_id so an edit is not compared with itself. The four branches cover each mix of one-shot
	 * and repeating.
	 */
	private static int validateDuplicate(Context context, long startTime, long endTime, int days, DBReservation oldReservation) {
		DBReservation[] dbReservations = null;

		dbReservations = DBReserveManager.getAllReserves(context);

		if(dbReservations == null) return 0;

		for(int i = 0; i < dbReservations.length; i ++) {
			if(oldReservation != null && oldReservation.m_id == dbReservations[i].m_id) {
				Trace.v("validateDuplicate is called for update, so skip compare with old reservation's time.");
				continue;
			}
			// Two one-shots conflict on any real overlap of absolute times or an equal start.
			// Existing 10:00–11:00 against new 10:30–12:00 gives 6, while back-to-back 11:00–12:00
			// is allowed because 11:00 > 11:00 is false.
			if(days == 0 && dbReservations[i].mRepeat == 0) {
				if(dbReservations[i].mStartTime == startTime ||
						(dbReservations[i].mStartTime < endTime && dbReservations[i].mEndTime > startTime)) {
					return 6;
				}
			}

			// The new slot is the repeating side here and the stored one-shot is checked against
			// the new mask; the next branch swaps the roles.
			if(days > 0 && dbReservations[i].mRepeat == 0) {
				if(isOverlapped(startTime, endTime, dbReservations[i].mStartTime, dbReservations[i].mEndTime, days))
					return 6;
			}

			if(days == 0 && dbReservations[i].mRepeat > 0) {
				if(isOverlapped(dbReservations[i].mStartTime, dbReservations[i].mEndTime, startTime, endTime, dbReservations[i].mRepeat))
					return 6;
			}

			if(days > 0 && dbReservations[i].mRepeat > 0) {
				if(isOverlapped(dbReservations[i].mStartTime, dbReservations[i].mEndTime, startTime, endTime, dbReservations[i].mRepeat, days))
					return 6;
			}
		}

		return 0;
	}

	private static long getNextRepeatStartTime(long startTime, int days) {
		Calendar todayDate = Calendar.getInstance();
		// Subtraction binds tighter than the shift, so this is 1 << (DAY_OF_WEEK - 1): Sunday (1)
		// gives 1, Saturday (7) gives 64.
		int day = 1 << todayDate.get(Calendar.DAY_OF_WEEK) - 1;
		int i;
		long nextStartTime = 0;

		int repeatDayForCheck = day;
		// Walks today and the next seven days. For each weekday whose bit is set, it puts the
		// stored time of day on that date and takes the first one at least 10 seconds ahead.
		// Today's slot therefore comes back a week later if it is too close or already passed.
		// Returns 0 only when the mask has no bit from 1 to 64.
		for(i = 0; i < 8; i ++) {
			if((days & repeatDayForCheck) > 0) {
				Calendar nextDate = Calendar.getInstance();

				nextDate.setTimeInMillis(startTime);

				nextDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), todayDate.get(Calendar.DAY_OF_MONTH));
				// Whole days are added as fixed 24-hour steps from today's date at the stored time
				// of day.
				nextDate.setTimeInMillis(nextDate.getTimeInMillis() + i * DateUtils.DAY_IN_MILLIS);

				if(nextDate.getTimeInMillis() >= System.currentTimeMillis() + 10000L) {
					nextStartTime = nextDate.getTimeInMillis();
					Trace.d("getNextRepeatStartTime = " + (new Date(nextStartTime)).toString());
					break;
				}
			}

			// Wraps from Saturday (64) back to Sunday (1), so eight passes cover every weekday
			// starting from today, and today's again a week on.
			if(repeatDayForCheck == 64) repeatDayForCheck = 1;
			else repeatDayForCheck = repeatDayForCheck * 2;
		}

		return nextStartTime;
	}

	/**
	 * Compares a repeating slot with a one-shot by time of day only, pushing an end past midnight
	 * forward a day. A match counts only if the one-shot's start weekday is in the mask. Example:
	 * Monday-only 23:00–01:00 is 82,800,000 to 90,000,000 ms; a Monday 23:30–00:30 one-shot is
	 * 84,600,000 to 88,200,000 ms, so they overlap and the Monday bit makes it true.
	 */
	private static boolean isOverlapped(long _repeatStartTime, long _repeatEndTime, long _oneStartTime, long _oneEndTime, int repeat) {
		long repeatStartTime = 0;
		long repeatEndTime = 0;
		long oneStartTime = 0;
		long oneEndTime = 0;

		repeatStartTime = getTimeInMillsOfDay(_repeatStartTime);
		repeatEndTime = getTimeInMillsOfDay(_repeatEndTime);
		oneStartTime = getTimeInMillsOfDay(_oneStartTime);
		oneEndTime = getTimeInMillsOfDay(_oneEndTime);

		if(repeatStartTime > repeatEndTime) repeatEndTime += DateUtils.DAY_IN_MILLIS;
		if(oneStartTime > oneEndTime) oneEndTime += DateUtils.DAY_IN_MILLIS;

		if(oneStartTime == repeatStartTime ||
				(oneStartTime < repeatEndTime && oneEndTime > repeatStartTime)) {
			Calendar oneDate = Calendar.getInstance();

			oneDate.setTimeInMillis(_oneStartTime);

			int day = 1 << oneDate.get(Calendar.DAY_OF_WEEK) - 1;

			if((repeat & day) > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Two repeating slots conflict when their times of day overlap, or start together, and the
	 * masks share at least one weekday.
	 */
	private static boolean isOverlapped(long _repeatStartTimeA, long _repeatEndTimeA, long _repeatStartTimeB, long _repeatEndTimeB, int repeatA, int repeatB) {
		long repeatStartTimeA = 0;
		long repeatEndTimeA = 0;
		long repeatStartTimeB = 0;
		long repeatEndTimeB = 0;

		repeatStartTimeA = getTimeInMillsOfDay(_repeatStartTimeA);
		repeatEndTimeA = getTimeInMillsOfDay(_repeatEndTimeA);
		repeatStartTimeB = getTimeInMillsOfDay(_repeatStartTimeB);
		repeatEndTimeB = getTimeInMillsOfDay(_repeatEndTimeB);

		if(repeatStartTimeA > repeatEndTimeA) repeatEndTimeA += DateUtils.DAY_IN_MILLIS;
		if(repeatStartTimeB > repeatEndTimeB) repeatEndTimeB += DateUtils.DAY_IN_MILLIS;

		if(repeatStartTimeA == repeatStartTimeB ||
				(repeatStartTimeB < repeatEndTimeA && repeatEndTimeB > repeatStartTimeA)) {
			if((repeatA & repeatB) > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Works like setAlarm, but for the next occurrence of a repeating reservation. The request id
	 * comes from that computed start, so a cancel targets whichever occurrence is next at the
	 * moment of the call.
	 */
	private static boolean setNextAlarm(Context context, String chName, DBReservation reserve, boolean isSet) {
		// validation
		if (reserve == null) {
			return false;
		}

		if ((chName == null) && isSet) {
			Trace.e("setNextAlarm, chName is null");
			return false;
		}

		// A zero start time means no repeat day is set, so no alarm is set or cancelled.
		long nextStartTime = getNextRepeatStartTime(reserve.mStartTime, reserve.mRepeat);

		if(nextStartTime == 0) {
			Trace.e("setNextAlarm, cannot find the next start time.");
			return false;
		}

		int timeOffset = 20000;

		Intent ruIntent = new Intent(context, ReservationReceiver.class);
		ruIntent.setAction("com.bellavia.mtv.app.condor.RESERVATION_REGISTER_NOTIFICATION");

		ruIntent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", chName);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", reserve.mServiceId);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", reserve.mPch);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", reserve.mStartTime);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.START_TIME", nextStartTime);
		// Keeps the stored duration: a 23:00 to next-day 01:00 reservation whose next start is
		// Wednesday 23:00 gets an end of Thursday 01:00.
		ruIntent.putExtra("com.bellavia.mtv.app.condor.END_TIME", (reserve.mEndTime - reserve.mStartTime) + nextStartTime);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", reserve.mReserveType);
		ruIntent.putExtra("com.bellavia.mtv.app.condor.USER_ID", Util.getCurrentUserID(context));

		int requestId = makeUniqueIdUsingTime(nextStartTime);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestId, ruIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (isSet) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextStartTime - timeOffset, pendingIntent);

			} else {
				am.setExact(AlarmManager.RTC_WAKEUP, nextStartTime - timeOffset, pendingIntent);
			}

			Trace.v("setNextAlarm, nextStartTime = " + (new Date(nextStartTime)).toString());
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(requestId);
		}

		return true;
	}

	/**
	 * Returns local time of day in milliseconds with the millisecond field dropped: 13:45:30.250
	 * gives 49,530 seconds, which is 49,530,000 ms.
	 */
	private static long getTimeInMillsOfDay(long time) {
		long secs;
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(time);

		secs = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		secs += cal.get(Calendar.MINUTE) * 60;
		secs += cal.get(Calendar.SECOND);
		
		return secs * DateUtils.SECOND_IN_MILLIS; 
	}
}
