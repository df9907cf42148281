package com.bellavia.mtv.app.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Calls: the app does not start during one; a reservation falling in one is told, then started after it. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Rule
    public final TvRule tv = new TvRule();
    private final Broadcast air = new Broadcast();
    private final ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));

    @Test
    public void duringACallTheLauncherAndTheMainScreenRefuseToStart() throws Exception {
        tv.air(air.text);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        refused(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // started another way (widget, reservation), the main screen refuses as well
        refused(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static void refused(Activity activity) {
        assertEquals(activity.getString(R.string.calling_when_starting), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReservationDueInACallIsToldByAToastAndStartsWhenTheCallEnds() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        DBChannel sete = DBChannelManager.getAllChannels(main)[1];
        long start = (System.currentTimeMillis() / 1000 + 12) * 1000;
        assertEquals(0, MTVReservation.addReservation(main, sete, start, start + 60000, null, 0, 1));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        TvRule.fireAlarm(start - 20000);
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
        TvRule.fireAlarm(start - 10000);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(start);
        String told = String.format("Sete/%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(main.getString(R.string.reservation_time, told), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), TvRule.alarmTimes());

        TvRule.idleUntil(() -> System.currentTimeMillis() >= start - 10000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        TvRule.idleUntil(() -> MTVPreferences.getLastChannel(main).mPhysicalNum == 33
                && MtvController.getInstance().getPlayerState() == 5);
        assertEquals(main.getString(R.string.reservation_started), ShadowToast.getTextOfLatestToast());
    }
}
