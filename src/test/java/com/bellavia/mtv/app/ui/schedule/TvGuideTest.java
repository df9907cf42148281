/*
 * Robolectric tests of the programme guide, opened from the shortcut overlay or from a channel
 * list row's guide icon. Each test puts a broadcast on air, starts the app, opens the guide and
 * compares the programme names that Broadcast.rows reads from the guide's ListView. Horizontal
 * swipes move between days. reserve taps a row's schedule icon, answers the choice dialog and
 * checks the toast; the stored reservation is then read back from DBReserveManager and the row's
 * icon is read again to see the reserved state. The guide is left with its back button, and the
 * channel list is then opened from a fresh overlay.
 */
package com.bellavia.mtv.app.ui.schedule;

import static com.bellavia.mtv.app.ui.schedule.Broadcast.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.epg.TVGuideActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The programme guide: the tuned channel's events by day, a row opened, an event reserved. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    @Rule
    public final TvRule tv = new TvRule();
    private final Broadcast air = new Broadcast();

    @Test
    public void guideFromTheShortcutListsTheEventsByDayOpensARowAndReservesAnEvent() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        // a manual reservation (no programme name) on the slot of an event must not break the rows
        MTVReservation.addReservation(main, DBChannelManager.find(main, MTVPreferences.getLastChannel(main)),
                air.ms(120), air.ms(150), null, 0, 2);
        // The overlay is opened over the running main screen, and its guide button leads to
        // TVGuideActivity.
        ShortCutActivity shortcut = TvRule.overlay(main).get();
        shortcut.findViewById(R.id.action_tv_guide).performClick();
        TVGuideActivity guide = TvRule.next(TVGuideActivity.class);
        ListView list = guide.findViewById(R.id.tv_guide_listview);
        // These are the tuned channel's events for the first day, and they are unaffected by the
        // manual reservation made above.
        assertEquals(Arrays.asList("Jornal", "Novela", "Esporte", "Maratona"), rows(list, R.id.tv_guide_item_prog_name));

        // Clicking row 1 expands its detail; row 0 is expected to stay collapsed.
        list.performItemClick(list.getChildAt(1), 1, 0);
        rows(list, R.id.tv_guide_item_prog_name);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tv_guide_item_prog_detail).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_guide_item_prog_detail).getVisibility());

        // A swipe from x 600 to 200 moves to another day, which lists only Maratona.
        swipe(list, 600, 200);
        assertEquals(Arrays.asList("Maratona"), rows(list, R.id.tv_guide_item_prog_name));
        // six hours are too long to record: the dialog tells so and nothing is reserved
        reserve(list, 0, 0, R.string.cannot_save_recording_over_forehours);
        // Only the manual reservation from the start of the test is stored.
        assertEquals(1, DBReserveManager.getAllReserves(main).length);

        swipe(list, 200, 600);
        assertEquals(Arrays.asList("Novela", "Esporte"), rows(list, R.id.tv_guide_item_prog_name));
        // Row 0 with choice 1 (play) reserves Novela; the stored row has type 1, the event's end
        // as its end, and an alarm 20000 ms before its start.
        reserve(list, 0, 1, R.string.reserved_to_play);
        DBReservation reserved = DBReserveManager.find(main, air.ms(30), 0xe760);
        assertEquals(1, reserved.mReserveType);
        assertEquals(air.ms(90), reserved.mEndTime);
        assertTrue(TvRule.alarmTimes().contains(air.ms(30) - 20000));
        rows(list, R.id.tv_guide_item_prog_name);
        ImageView icon = list.getChildAt(0).findViewById(R.id.tv_guide_item_schedule_icon);
        // After the reservation, the row shows the grey play icon.
        assertEquals(R.drawable.ic_schedule_play_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // the channel list's playing row steps through the same events, up to the manual reservation's slot
        guide.findViewById(R.id.btn_back).performClick();
        TvRule.overlay(main).get().findViewById(R.id.channel_list).performClick();
        ListView channels = TvRule.next(ChannelListActivity.class).findViewById(R.id.channel_list);
        // The channel list fills in after it opens, so the test waits for its three rows.
        TvRule.idleUntil(() -> rows(channels, R.id.channel_name).size() == 3);
        // Each tap on the playing row's right item moves its description one event on; after two
        // taps the description begins with Esporte.
        channels.getChildAt(0).findViewById(R.id.channel_right_item).performClick();
        channels.getChildAt(0).findViewById(R.id.channel_right_item).performClick();
        assertTrue(rows(channels, R.id.channel_description).get(0).startsWith("Esporte"));
    }

    @Test
    public void theGuideListsBothServicesOfAChannelAndAChannelRowsGuideReservesOnItsChannel() throws Exception {
        tv.air(air.text);
        MainActivity main = tv.startApp().get();
        ShortCutActivity shortcut = TvRule.overlay(main).get();
        // Channel up is pressed first, so the guide opened next belongs to the newly tuned
        // channel.
        shortcut.findViewById(R.id.channel_up).performClick();
        shortcut.findViewById(R.id.action_tv_guide).performClick();
        TVGuideActivity guide = TvRule.next(TVGuideActivity.class);
        ListView list = guide.findViewById(R.id.tv_guide_listview);
        // channel 33 starts; its two services' events, at one time, come in while the guide shows
        TvRule.idleUntil(() -> rows(list, R.id.tv_guide_item_prog_name).size() == 2);
        // The events of both services share one time, and both are listed.
        assertEquals(Arrays.asList("Filme", "Desenho"), rows(list, R.id.tv_guide_item_prog_name));
        guide.findViewById(R.id.btn_back).performClick();

        TvRule.overlay(main).get().findViewById(R.id.channel_list).performClick();
        ChannelListActivity channels = TvRule.next(ChannelListActivity.class);
        ListView rows = channels.findViewById(R.id.channel_list);
        TvRule.idleUntil(() -> rows(rows, R.id.channel_name).size() == 3);
        // The guide icon of row 0 opens the guide for that row's channel, 20, not for the tuned
        // one.
        rows.getChildAt(0).findViewById(R.id.channel_detail_tvguid_icon).performClick();
        guide = TvRule.next(TVGuideActivity.class);
        ListView list20 = guide.findViewById(R.id.tv_guide_listview);
        assertEquals(Arrays.asList("Jornal", "Novela", "Esporte", "Maratona"), rows(list20, R.id.tv_guide_item_prog_name));
        // Choice 0 (record) on row 1 stores the reservation on physical channel 20 and service
        // 0xe760, the channel of the row, not the tuned 33.
        reserve(list20, 1, 0, R.string.reserved_to_record);
        DBReservation reserved = DBReserveManager.getAllReserves(main)[0];
        assertEquals(20, reserved.mPch);
        assertEquals(0xe760, reserved.mServiceId);
        rows(list20, R.id.tv_guide_item_prog_name);
        ImageView icon = list20.getChildAt(1).findViewById(R.id.tv_guide_item_schedule_icon);
        // After the reservation, the row shows the grey record icon.
        assertEquals(R.drawable.ic_schedule_record_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A horizontal fling across the list. */
    static void swipe(ListView list, float fromX, float toX) {
        // A DOWN at fromX, then four MOVEs 20 ms apart that each step a quarter of the distance,
        // then an UP at toX after 80 ms, all at y 300; 600 to 200 moves through 500, 400, 300 and
        // 200.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** Taps the schedule icon of a row, picks record (0) or play (1), confirms, and checks the toast. */
    static void reserve(ListView list, int row, int choice, int told) {
        list.getChildAt(row).findViewById(R.id.tv_guide_item_schedule_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled after the confirm, so the reservation's work and its toast come
        // before the toast is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(told), ShadowToast.getTextOfLatestToast());
    }
}
