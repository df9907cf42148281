/*
 * Robolectric tests of how the app reacts to system events: the boot broadcast, another user
 * coming to the front, and phone calls. Each test puts the Broadcast's text on air through the
 * TvRule, starts the app where needed, and then acts as the system would, by sending intents,
 * switching users on the UserManager shadow or setting the call state on the
 * ShadowTelephonyManager. The main looper is idled so receivers and posted work run before the
 * asserts. Reservation alarms are read with TvRule.alarmTimes and fired with TvRule.fireAlarm, and
 * the static owner flag is set back after every test.
 */
package com.bellavia.mtv.app.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.receiver.MTVUserSwitchReceiver;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the system brings to reservations and the app: a boot, another user in front, a call. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    @Rule
    public final TvRule tv = new TvRule();
    /**
     * air.ms turns an offset on the broadcast's timeline into a time, so reservations, alarms and
     * events line up.
     */
    private final Broadcast air = new Broadcast();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the telephony service, used to set the call state and to read the registered
     * call listeners.
     */
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

    /**
     * MTVUserSwitchReceiver.mIsOwner is static, so it outlives a test; setting it back to true
     * makes every test start as the owner.
     */
    @After
    public void ownerAgain() {
        MTVUserSwitchReceiver.mIsOwner = true;
    }

    @Test
    public void bootSetsTheAlarmsOfStoredReservationsAgainAndDeletesPassedOnes() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> started = tv.startApp();
        DBChannel cultura = DBChannelManager.getAllChannels(app)[0];
        // The future reservation runs from 30 to 90 on the first channel; its alarm is expected
        // 20000 ms before the start.
        MTVReservation.addReservation(app, cultura, air.ms(30), air.ms(90), "Novela", 0, 2);
        // one whose time passed while the phone was off
        DBReserveManager.updateOrInsert(app, new DBReservation(20, cultura.mVirtualNum, 0xe760, 0x7fe1, 0x7fe1,
                air.ms(-30), air.ms(30), "Cultura", "Jornal", 1, 0));
        // The app is closed before the boot, and then every alarm and started service is cleared,
        // so whatever exists afterwards comes only from the boot handling.
        SchedulerTest.close(started);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(a.operation);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the future reservation is armed again, at air.ms(30) - 20000; the passed one gets
        // no alarm.
        assertEquals(Arrays.asList(air.ms(30) - 20000), TvRule.alarmTimes());
        // The reservation whose time passed is deleted, which leaves only Novela.
        DBReservation[] kept = DBReserveManager.getAllReserves(app);
        assertEquals(1, kept.length);
        assertEquals("Novela", kept[0].mPgmName);
        // Boot handling also starts MTVService.
        assertEquals(MTVService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSecondaryUserGetsNoScheduleMenu() throws Exception {
        UserManager users = app.getSystemService(UserManager.class);
        // User 10 is added and switched to, so the app starts as a user other than the owner.
        shadowOf(users).addUser(10, "Guest", 0);
        shadowOf(users).switchUser(10);
        tv.air(air.text);
        View menu = TvRule.overlay(tv.startApp().get()).get().findViewById(R.id.setting_menu_schedule);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void theOwnersReservationAlarmsDoNothingWhileAnotherUserIsInFront() throws Exception {
        tv.air(air.text);
        tv.startApp();
        MTVReservation.addReservation(app, DBChannelManager.getAllChannels(app)[0], air.ms(30), air.ms(90), "Novela", 0, 2);
        // The owner, user 0, goes to the background and user 10 to the foreground before the
        // reservation's alarm fires.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm fired at its set time must post no notification and leave no further alarm.
        TvRule.fireAlarm(air.ms(30) - 20000);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(Arrays.asList(), TvRule.alarmTimes());
    }

    @Test
    public void aDestroyedServiceHearsNoMoreCalls() {
        Robolectric.buildService(MTVService.class).create().destroy();
        // The listener the shadow last saw registered must be gone from the call-state listeners
        // once the service is destroyed; getListenersForFlags is reached through
        // ReflectionHelpers.
        PhoneStateListener gone = phone.getListener();
        Iterable<PhoneStateListener> listening = ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        listening.forEach(l -> assertNotSame(gone, l));
    }

    @Test
    public void duringACallTheLauncherAndTheMainScreenRefuseToStart() throws Exception {
        tv.air(air.text);
        // Off-hook before either activity is created, so both check the call state while they
        // start.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        refused(Robolectric.buildActivity(StartActivity.class).setup().get());
        // The refused launcher must not have passed the start on to another activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // started another way (widget, reservation), the main screen refuses as well
        refused(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * The toast is checked first, and then the looper is idled, so a finish queued on the main
     * looper has run before isFinishing is read.
     */
    private static void refused(Activity activity) {
        assertEquals(activity.getString(R.string.calling_when_starting), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReservationDueInACallIsToldByAToastAndStartsWhenTheCallEnds() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        // Whole seconds, 12 s ahead: if now is 1000400 ms, start is 1012000, the first alarm time
        // 992000 is already past, and the second is 1002000.
        long start = (System.currentTimeMillis() / 1000 + 12) * 1000;
        // Channel index 1 is the one whose name, Sete, the toast below shows; 0 is the result the
        // test expects for a successful add.
        assertEquals(0, MTVReservation.addReservation(main, DBChannelManager.getAllChannels(main)[1], start, start + 60000, null, 0, 1));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // During the call the first alarm shows no notification.
        TvRule.fireAlarm(start - 20000);
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
        TvRule.fireAlarm(start - 10000);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(start);
        // The toast names the channel and the start time as HH:mm in the local time zone, for
        // example Sete/20:05.
        String told = String.format("Sete/%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(main.getString(R.string.reservation_time, told), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), TvRule.alarmTimes());

        // Time is allowed to reach the second alarm's moment before the call ends.
        TvRule.idleUntil(() -> System.currentTimeMillis() >= start - 10000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // After the call the reserved channel, physical 33, is tuned and the player reaches state
        // 5.
        TvRule.idleUntil(() -> MTVPreferences.getLastChannel(main).mPhysicalNum == 33
                && MtvController.getInstance().getPlayerState() == 5);
        assertEquals(main.getString(R.string.reservation_started), ShadowToast.getTextOfLatestToast());
    }
}
