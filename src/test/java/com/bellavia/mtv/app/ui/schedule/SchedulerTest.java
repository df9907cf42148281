/*
 * Robolectric tests of reservations. Reservations are made through the scheduler form, or directly
 * with MTVReservation.addReservation, whose last two arguments here are the weekday mask and the
 * type. Their alarms are fired one at a time with TvRule.fireAlarm at the times the app sets: 20 s
 * before start, twice at 10 s before start, and at the end. After close() has ended the first app,
 * comeDue() runs that sequence up to a MainActivity started on the reservation, so a test sees the
 * app as it starts from an alarm.
 */
package com.bellavia.mtv.app.ui.schedule;

import static com.bellavia.mtv.app.ui.schedule.Broadcast.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.app.ui.condor.reservation.ReservationAlarm;
import com.bellavia.mtv.app.ui.condor.reservation.SchedulerActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reservations: the form (SchedulerAddView), the list (SchedulerListView), and one coming due. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    @Rule
    public final TvRule tv = new TvRule();
    /**
     * A new fixture per test, so base is the minute each test begins.
     */
    private final Broadcast air = new Broadcast();
    /**
     * The controller is a singleton and is the same instance the app uses.
     */
    private final MtvController controller = MtvController.getInstance();

    @Test
    public void theFormTellsRefusalsUntilAReservationIsSetWhichTheListShowsWithTheStorage() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        // Granted before the scheduler opens, so its memory tab can read both storages.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SchedulerActivity scheduler = openScheduler(main);

        // The form's default times are refused as past before any time is picked.
        addForm(scheduler, false);
        ok(scheduler, R.string.past_can_not_be_scheduled);
        scheduler.findViewById(R.id.btn_cancel).performClick();

        addForm(scheduler, true);
        // With only the start moved to 40 minutes out, the end time check refuses.
        pick(scheduler, R.id.btn_start_time_date, R.id.btn_start_time_time, air.base.plusMinutes(40));
        ok(scheduler, R.string.check_end_time);
        // A six-hour span, 40 minutes to 6 h 40 min, is refused by the length limit.
        pick(scheduler, R.id.btn_end_time_date, R.id.btn_end_time_time, air.base.plusMinutes(40 + 6 * 60));
        ok(scheduler, R.string.cannot_save_recording_over_forehours);
        // 40 to 70 minutes is accepted, and its first alarm is set 20000 ms before the start.
        pick(scheduler, R.id.btn_end_time_date, R.id.btn_end_time_time, air.base.plusMinutes(70));
        ok(scheduler, R.string.reservation_set);
        assertTrue(TvRule.alarmTimes().contains(air.ms(40) - 20000));
        // Type 2 is stored because the type buttons were left as the form set them.
        assertEquals(2, DBReserveManager.getAllReserves(main)[0].mReserveType);

        // the box was ticked: no warning any more
        scheduler.findViewById(R.id.add_schedule).performClick();
        // The box was ticked, so this add opens no new dialog, and the latest dialog is the closed
        // warning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        scheduler.findViewById(R.id.btn_reserve_type_play).performClick();
        pick(scheduler, R.id.btn_start_time_date, R.id.btn_start_time_time, air.base.plusMinutes(60));
        pick(scheduler, R.id.btn_end_time_date, R.id.btn_end_time_time, air.base.plusMinutes(90));
        // 60 to 90 minutes overlaps the saved 40 to 70, so the play reservation is refused.
        ok(scheduler, R.string.time_is_overlapped);
        scheduler.findViewById(R.id.btn_cancel).performClick();

        // The row shows only the channel name because the form gave no programme name.
        assertEquals(Arrays.asList("Cultura"), rows(scheduler.findViewById(R.id.scheduled_program_list), R.id.scheduled_list_item_name));
        scheduler.findViewById(R.id.memory_status_tab).performClick();
        // The memory tab lists the phone first, then the SD card.
        assertEquals(Arrays.asList(scheduler.getString(R.string.phone_memory_space), scheduler.getString(R.string.sdcard_memory_space)),
                rows(scheduler.findViewById(R.id.memory_list), R.id.memory_size_title));
    }

    @Test
    public void theRemoveIconDeletesTheTappedReservationItsAlarmAndNotice() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        DBChannel cultura = DBChannelManager.getAllChannels(main)[0];
        // Novela from 30 to 90 minutes and Esporte from 120 to 180, with no weekdays and types 2
        // and 1.
        MTVReservation.addReservation(main, cultura, air.ms(30), air.ms(90), "Novela", 0, 2);
        MTVReservation.addReservation(main, cultura, air.ms(120), air.ms(180), "Esporte", 0, 1);
        // Esporte's first alarm is fired, so one notice is up when the list opens.
        TvRule.fireAlarm(air.ms(120) - 20000);
        NotificationManager notices = main.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());

        SchedulerActivity scheduler = openScheduler(main);
        ListView list = scheduler.findViewById(R.id.scheduled_program_list);
        // Rows read "channel - programme", in start order.
        assertEquals(Arrays.asList("Cultura - Novela", "Cultura - Esporte"), rows(list, R.id.scheduled_list_item_name));
        // Removing Esporte also clears its notice.
        remove(list, 1, "Cultura - Esporte");
        assertEquals(Arrays.asList("Cultura - Novela"), rows(list, R.id.scheduled_list_item_name));
        assertEquals(0, shadowOf(notices).size());

        // the alarm screen of the removed reservation, already on its way, closes
        TvRule.fireAlarm(air.ms(120) - 10000);
        // Fired twice because two alarms are due at this time; the alarm screen that opens finds
        // its reservation gone and finishes.
        TvRule.fireAlarm(air.ms(120) - 10000);
        assertTrue(TvRule.next(ReservationAlarm.class).isFinishing());

        remove(list, 0, "Cultura - Novela");
        assertEquals(0, DBReserveManager.getAllReserves(main).length);
        // With both reservations removed, no alarm remains set.
        assertEquals(Arrays.asList(), TvRule.alarmTimes());
    }

    @Test
    public void aRecordingReservationRecordsItsChannelUntilItsEndThenTheAppEnds() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> app = tv.startApp();
        DBChannel sete = DBChannelManager.getAllChannels(app.get())[1];
        // 0 is the success return.
        assertEquals(0, MTVReservation.addReservation(app.get(), sete, air.ms(180), air.ms(240), "Filme", 0, 2));
        // The app is closed so that the reservation starts it again.
        close(app);

        MainActivity main = comeDue(air.ms(180)).get();
        TvRule.idleUntil(controller::isRecording);
        // The app switched to Sete's service from the broadcast text, not to the channel last
        // played.
        assertEquals(0xe880, MTVPreferences.getLastChannel(main).mServiceID);
        File[] saved = new File(CommonType.MY_TV_FILES_PHONE_PATH).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, saved.length);
        // Waits for data so that the end can be checked against a file that has been written.
        TvRule.idleUntil(() -> saved[0].length() > 0);
        // The end alarm opens the alarm screen, after which recording stops.
        TvRule.fireAlarm(air.ms(240));
        TvRule.next(ReservationAlarm.class);
        TvRule.idleUntil(() -> !controller.isRecording());
        long size = saved[0].length();
        // unanswered, the end question closes the app
        TvRule.idleUntil(main::isFinishing);
        // The size taken after the stop holds until the app finishes, so nothing was written after
        // the stop.
        assertEquals(size, saved[0].length());
    }

    @Test
    public void aReservationOfAChannelGoneSinceStartsTheLastChannel() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> app = tv.startApp();
        DBChannel sete = DBChannelManager.getAllChannels(app.get())[1];
        // Type 1 with no weekdays, unlike the recording reservation above.
        MTVReservation.addReservation(app.get(), sete, air.ms(180), air.ms(240), "Filme", 0, 1);
        close(app);
        // channel 33 fades; the user starts the app and scans again from the channel list
        tv.air(air.text.replace("quality=45", "quality=5"));
        Robolectric.buildActivity(StartActivity.class).setup();
        // StartActivity hands over to MainActivity through an intent, which is built here by hand.
        app = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Answering the antenna question with yes lets the start go on.
        TvRule.answer(R.string.antenna_title, AlertDialog.BUTTON_POSITIVE);
        TvRule.overlay(app.get()).get().findViewById(R.id.channel_list).performClick();
        TvRule.next(ChannelListActivity.class).findViewById(R.id.channel_refresh).performClick();
        MainActivity second = app.get();
        // The rescan keeps only channel 20, and the player has to reach state 5 on it before the
        // app closes.
        TvRule.idleUntil(() -> DBChannelManager.getCount(second) == 1 && controller.getPlayerState() == 5);
        close(app);

        MainActivity main = comeDue(air.ms(180)).get();
        // Sete is no longer among the stored channels, so the app says so and plays the last
        // channel instead.
        assertEquals(main.getString(R.string.not_registered_channel), ShadowToast.getTextOfLatestToast());
        TvRule.idleUntil(() -> controller.getPlayerState() == 5);
        assertEquals(20, MTVPreferences.getLastChannel(main).mPhysicalNum);
    }

    @Test
    public void aWeeklyReservationWhoseSlotPassedTodayIsAlarmedNextWeek() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        // % binds tighter than <<, and getValue runs from Monday 1 to Sunday 7, so a Wednesday
        // gives 1 << 3 = 8 and a Sunday gives 1 << 0 = 1.
        int today = 1 << air.base.getDayOfWeek().getValue() % 7;
        assertEquals(0, MTVReservation.addReservation(main, DBChannelManager.getAllChannels(main)[0], air.ms(0), air.ms(30), "Jornal", today, 1));
        // The slot starts this minute, so its time 20 s before start has already passed, and the
        // only alarm set is for the same slot a week later.
        assertEquals(Arrays.asList(air.ms(0) + 7 * DateUtils.DAY_IN_MILLIS - 20000), TvRule.alarmTimes());
    }

    @Test
    public void theListLeftBeforeItsServiceConnectsReleasesTheService() throws Exception {
        tv.air(air.text);
        tv.startApp();
        // Counted after the app's own setup, so only the scheduler's binding can change it.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // Created, started and stopped with no looper idle in between, so the service connection
        // can't arrive before the stop.
        Robolectric.buildActivity(SchedulerActivity.class).create().start().stop();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    /** The user leaves the app. */
    static void close(ActivityController<MainActivity> app) {
        // finish() comes first so the activity is finishing when it is destroyed, as when the user
        // leaves.
        app.get().finish();
        app.pause().stop().destroy();
    }

    /**
     * The reservation's alarms fire: its notice, the prepare alarm, the alarm screen, whose question
     * is answered; the screen then starts the app on the reservation.
     */
    static ActivityController<MainActivity> comeDue(long start) {
        // The first alarm, 20 s before start, posts the notice.
        TvRule.fireAlarm(start - 20000);
        NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
        // Two alarms are due 10 s before start, and each call fires one of them; the alarm screen
        // follows.
        TvRule.fireAlarm(start - 10000);
        TvRule.fireAlarm(start - 10000);
        TvRule.next(ReservationAlarm.class);
        // The positive answer has the screen start the app on the reservation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent due = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.bellavia.mtv.app.condor.RESERVATION_START", due.getAction());
        // The start intent is turned into a MainActivity by hand, since Robolectric does not
        // launch it.
        return Robolectric.buildActivity(MainActivity.class, due).setup();
    }

    static SchedulerActivity openScheduler(MainActivity main) {
        ShortCutActivity shortcut = TvRule.overlay(main).get();
        // The schedule entry sits in the overlay's menu, so the menu is opened first.
        shortcut.findViewById(R.id.action_menu).performClick();
        shortcut.findViewById(R.id.setting_menu_schedule).performClick();
        return TvRule.next(SchedulerActivity.class);
    }

    /** Opens the add form from the list; the multi-user warning shows and is closed, its box ticked or not. */
    private static void addForm(Activity scheduler, boolean tick) {
        scheduler.findViewById(R.id.add_schedule).performClick();
        // The latest alert dialog must be the warning, which is why its title is checked.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scheduler.getString(R.string.warning), shadowOf(warning).getTitle());
        // The tick box is the first child of the warning's custom view.
        if (tick)
            ((ViewGroup) warning.findViewById(android.R.id.custom)).getChildAt(0).performClick();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void pick(Activity scheduler, int dateButton, int timeButton, LocalDateTime time) {
        scheduler.findViewById(dateButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so the month value is lowered by one.
        date.updateDate(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth());
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        scheduler.findViewById(timeButton).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.getHour(), time.getMinute());
        clock.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static void ok(Activity scheduler, int told) {
        scheduler.findViewById(R.id.btn_ok).performClick();
        // Each OK is judged by the toast it shows.
        assertEquals(scheduler.getString(told), ShadowToast.getTextOfLatestToast());
    }

    /** Taps a row's remove icon; the confirmation names that row; OK. */
    private static void remove(ListView list, int row, String name) {
        list.getChildAt(row).findViewById(R.id.scheduled_list_item_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the tapped row, so a removal of a different reservation would
        // fail here.
        assertTrue(shadowOf(confirm).getMessage().toString().contains(name));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lays the list out again so that later rows() and getChildAt calls see only the rows that
        // remain.
        rows(list, R.id.scheduled_list_item_name);
    }
}
