package com.bellavia.mtv.app.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.app.ui.condor.reservation.ReservationAlarm;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A reservation coming due while the app is closed: notice, alarm screen, the TV, the recording. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDueTest {
    @Rule
    public final TvRule tv = new TvRule();
    private final Broadcast air = new Broadcast();
    private final MtvController controller = MtvController.getInstance();

    @Test
    public void aRecordingReservationRecordsItsChannelUntilItsEndThenTheAppEnds() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> app = tv.startApp();
        DBChannel sete = DBChannelManager.getAllChannels(app.get())[1];
        assertEquals(0, MTVReservation.addReservation(app.get(), sete, air.ms(180), air.ms(240), "Filme", 0, 2));
        close(app);

        MainActivity main = comeDue(air.ms(180)).get();
        TvRule.idleUntil(controller::isRecording);
        assertEquals(0xe880, MTVPreferences.getLastChannel(main).mServiceID);
        File[] saved = new File(CommonType.MY_TV_FILES_PHONE_PATH).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, saved.length);
        TvRule.idleUntil(() -> saved[0].length() > 0);
        TvRule.fireAlarm(air.ms(240));
        TvRule.next(ReservationAlarm.class);
        TvRule.idleUntil(() -> !controller.isRecording());
        long size = saved[0].length();
        // unanswered, the end question closes the app
        TvRule.idleUntil(main::isFinishing);
        assertEquals(size, saved[0].length());
    }

    @Test
    public void aReservationOfAChannelGoneSinceStartsTheLastChannel() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> app = tv.startApp();
        DBChannel sete = DBChannelManager.getAllChannels(app.get())[1];
        MTVReservation.addReservation(app.get(), sete, air.ms(180), air.ms(240), "Filme", 0, 1);
        close(app);
        // channel 33 fades; the user starts the app and scans again from the channel list
        tv.air(air.text.replace("quality=45", "quality=5"));
        Robolectric.buildActivity(StartActivity.class).setup();
        app = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        TvRule.answer(R.string.antenna_title, AlertDialog.BUTTON_POSITIVE);
        TvRule.shortcut(app.get()).findViewById(R.id.channel_list).performClick();
        TvRule.next(ChannelListActivity.class).findViewById(R.id.channel_refresh).performClick();
        MainActivity second = app.get();
        TvRule.idleUntil(() -> DBChannelManager.getCount(second) == 1 && controller.getPlayerState() == 5);
        close(app);

        MainActivity main = comeDue(air.ms(180)).get();
        assertEquals(main.getString(R.string.not_registered_channel), ShadowToast.getTextOfLatestToast());
        TvRule.idleUntil(() -> controller.getPlayerState() == 5);
        assertEquals(20, MTVPreferences.getLastChannel(main).mPhysicalNum);
    }

    /** The user leaves the app. */
    static void close(ActivityController<MainActivity> app) {
        app.get().finish();
        app.pause().stop().destroy();
    }

    /**
     * The reservation's alarms fire: its notice, the prepare alarm, the alarm screen, whose question
     * is answered; the screen then starts the app on the reservation.
     */
    static ActivityController<MainActivity> comeDue(long start) {
        TvRule.fireAlarm(start - 20000);
        NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
        TvRule.fireAlarm(start - 10000);
        TvRule.fireAlarm(start - 10000);
        TvRule.next(ReservationAlarm.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent due = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.bellavia.mtv.app.condor.RESERVATION_START", due.getAction());
        return Robolectric.buildActivity(MainActivity.class, due).setup();
    }
}
