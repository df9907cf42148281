package com.bellavia.mtv.app.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.receiver.MTVUserSwitchReceiver;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Several users: only the owner schedules, and the owner's alarms wait while another user is in front. */
@RunWith(RobolectricTestRunner.class)
public class MultiUserTest {
    @Rule
    public final TvRule tv = new TvRule();
    private final Broadcast air = new Broadcast();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownerAgain() {
        MTVUserSwitchReceiver.mIsOwner = true;
    }

    @Test
    public void aSecondaryUserGetsNoScheduleMenu() throws Exception {
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).addUser(10, "Guest", 0);
        shadowOf(users).switchUser(10);
        tv.air(air.text);
        View menu = TvRule.shortcut(tv.startApp().get()).findViewById(R.id.setting_menu_schedule);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(!menu.hasOnClickListeners());
    }

    @Test
    public void theOwnersReservationAlarmsDoNothingWhileAnotherUserIsInFront() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        MTVReservation.addReservation(main, DBChannelManager.getAllChannels(main)[0], air.ms(30), air.ms(90), "Novela", 0, 2);
        // the user switches to another user: the owner goes to the background
        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        shadowOf(Looper.getMainLooper()).idle();
        TvRule.fireAlarm(air.ms(30) - 20000);
        assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
        assertEquals(Arrays.asList(), TvRule.alarmTimes());
    }
}
