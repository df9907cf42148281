/*
 * Robolectric tests of the shortcut overlay that TvRule.overlay opens over the main TV screen.
 * They check the channel label and signal level that the overlay shows, and tuning with its up and
 * down buttons, which waits on the main screen's search animation. They also check that tuning is
 * refused while recording, that the overlay hides itself after a few seconds, that the favourite
 * button toggles, and that the menu buttons start other screens for result. All tests run on
 * TvRule.LIVE_AIR and wait on the main looper through idleUntil.
 */
package com.bellavia.mtv.app.ui.shortcut;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.epg.TVGuideActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.reservation.SchedulerActivity;
import com.bellavia.mtv.app.ui.condor.savedfiles.SavedFilesActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.app.ui.condor.tvsetting.TVSettingActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shortcut overlay over the TV: what it shows, its buttons, channel up/down and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ShortCutTest {
    @Rule
    public final TvRule tv = new TvRule();

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.channel_info_view)).getText().toString();
    }

    /** Taps a button of the overlay and waits until the channel it tunes plays. */
    private static void tune(ShortCutActivity overlay, int button, MainActivity main) {
        // The search animation must show right after the click, proving that tuning began; its
        // hiding is taken as the new channel playing.
        overlay.findViewById(button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_search_ani).getVisibility());
        idleUntil(() -> main.findViewById(R.id.channel_search_ani).getVisibility() == View.GONE);
    }

    @Test
    public void upAndDownTuneTheNeighbourServicesAndTheOverlayFollowsChannelAndSignal() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MainActivity main = tv.startApp().get();
        // The main screen's signal indicator is allowed to reach level 3 before the overlay,
        // opened after it, is checked for the same level.
        idleUntil(() -> TvRule.level(main, R.id.rec_signal_status_view) == 3);
        ShortCutActivity overlay = TvRule.overlay(main).get();
        assertEquals("5 Cultura", label(overlay));
        assertEquals(3, TvRule.level(overlay, R.id.signal_status_view));

        tune(overlay, R.id.channel_up, main);
        assertEquals("7 Sete", label(overlay));
        // One down without waiting, then a second one through tune: from Sete the two steps end on
        // Nove, and the label and the stored service agree.
        overlay.findViewById(R.id.channel_down).performClick();
        tune(overlay, R.id.channel_down, main);
        assertEquals("9 Nove", label(overlay));
        assertEquals(0xe8c0, MTVPreferences.getLastChannel(main).mServiceID);
        assertEquals(5, MtvController.getInstance().getPlayerState());
        // Both the overlay's indicator and the main screen's indicator fall to level 1 on this
        // channel.
        idleUntil(() -> TvRule.level(overlay, R.id.signal_status_view) == 1 && TvRule.level(main, R.id.rec_signal_status_view) == 1);
    }

    @Test
    public void whileRecordingUpAndDownAreRefused() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MainActivity main = tv.startApp().get();
        ActivityController<ShortCutActivity> recorder = TvRule.overlay(main);
        // The record button finishes the overlay and starts an activity; handing its result, code
        // 120, back to the main screen is what starts the recording.
        recorder.get().findViewById(R.id.action_record).performClick();
        assertTrue(recorder.get().isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 120, null);
        idleUntil(() -> MtvController.getInstance().isRecording());

        ShortCutActivity overlay = TvRule.overlay(main).get();
        overlay.findViewById(R.id.channel_up).performClick();
        overlay.findViewById(R.id.channel_down).performClick();
        // Neither button changed the service or started the search animation, and the recording
        // goes on.
        assertEquals(0xe760, MTVPreferences.getLastChannel(main).mServiceID);
        assertEquals(View.GONE, main.findViewById(R.id.channel_search_ani).getVisibility());
        assertTrue(MtvController.getInstance().isRecording());
    }

    /** With its menu open, the overlay losing the focus still hides itself in time. */
    @Test
    public void withItsMenuOpenTheOverlayLosingTheFocusStillHidesItself() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        ShortCutActivity overlay = TvRule.overlay(tv.startApp().get()).get();
        overlay.findViewById(R.id.action_menu).performClick();
        // Focus loss with the menu open, followed by 6 s of looper time, is enough for the overlay
        // to finish itself.
        overlay.onWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void itShowsTheFavouriteStateHidesItselfAndItsMenuOpensTheScreens() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MainActivity main = tv.startApp().get();
        ShortCutActivity overlay = TvRule.overlay(main).get();
        View favourite = overlay.findViewById(R.id.action_favourite);
        assertEquals(R.drawable.fav_off_f, shadowOf(favourite.getBackground()).getCreatedFromResId());
        // The click switches the icon at once, from fav_off_f to fav_on_color.
        favourite.performClick();
        assertEquals(R.drawable.fav_on_color, shadowOf(favourite.getBackground()).getCreatedFromResId());
        // With no input for 6 s, the overlay finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(overlay.isFinishing());

        // A new overlay reads the favourite state back as on.
        overlay = TvRule.overlay(main).get();
        assertEquals(R.drawable.fav_on_color,
                shadowOf(overlay.findViewById(R.id.action_favourite).getBackground()).getCreatedFromResId());
        overlay.findViewById(R.id.action_menu).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.setting_menu).getVisibility());
        int[] buttons = {R.id.action_tv_guide, R.id.setting_menu_schedule, R.id.setting_menu_savedfiles, R.id.setting_menu_settings};
        Class<?>[] screens = {TVGuideActivity.class, SchedulerActivity.class, SavedFilesActivity.class, TVSettingActivity.class};
        // Each menu button is paired with the screen it starts for result, and the starts are read
        // from the overlay's shadow in the same order.
        for (int i = 0; i < buttons.length; i++) {
            overlay.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(overlay).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }
}
