/*
 * Tests the main screen's live TV path against simulated air descriptions. It covers the first-run
 * scan and what it stores, the last channel kept across restarts, the weak-signal prompt and its
 * two answers, and signal reports for another channel. It also covers zoom on a wide picture, the
 * region Jelly's init receives, and caption flashing. Most tests set the air through the TvRule,
 * start the app and poll with idleUntil. Some reach into MtvController and Jelly by reflection to
 * inject callbacks the middleware would send. channels() flattens the stored channels into strings
 * so a whole table compares in one assertion.
 */
package com.bellavia.mtv.app.ui.main;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.stubs.ShadowJelly;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Live TV on the main screen: the first-run scan, watching, the next start, and the signal. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    @Rule
    public final TvRule tv = new TvRule();

    /**
     * The signal level shown by the main screen's status view, as TvRule.level reads it.
     */
    private static int signal(Activity main) {
        return TvRule.level(main, R.id.rec_signal_status_view);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> channels(Activity main) {
        List<String> list = new ArrayList<>();
        for (DBChannel c : DBChannelManager.getAllChannels(main))
            list.add(c.mPhysicalNum + " " + Integer.toHexString(c.mServiceID) + " " + c.mChannelName + " " + c.mFavorite);
        return list;
    }

    @Test
    public void theFirstRunScansWithProgressAndStoresEachServiceOfTheChannelsThatLock() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MainActivity main = tv.startApp().get();
        AlertDialog scan = null;
        // The scan dialog is picked out by its title among all shown dialogs. If none matches,
        // scan stays null and text() throws.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (main.getString(R.string.search_channels).contentEquals(shadowOf((AlertDialog) d).getTitle()))
                scan = (AlertDialog) d;
        // The dialog reports 3 while 4 services are stored, because channel 33 carries two
        // services, e880 and e881. The toast below counts services instead.
        assertEquals("3 channels found", text(scan, R.id.dialog_progress_status));
        assertEquals("100%", text(scan, R.id.dialog_progress_percentage));
        assertEquals("[20 e760 Cultura 0, 33 e880 Sete 0, 33 e881 Sete Mais 0, 47 e8c0 Nove 0]", channels(main).toString());
        assertEquals("4 channels found", ShadowToast.getTextOfLatestToast());
        // After the scan, the first stored service, 0xe760, is the one tuned and kept.
        assertEquals(0xe760, MTVPreferences.getLastChannel(main).mServiceID);
        assertEquals(View.GONE, main.findViewById(R.id.channel_search_ani).getVisibility());
    }

    @Test
    public void theLastChannelIsKeptAndTunedAgainOnTheNextStart() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        ActivityController<MainActivity> app = tv.startApp();
        // channel_down from the first channel lands on 0xe8c0, the last in the list, as the
        // restart below confirms.
        TvRule.overlay(app.get()).get().findViewById(R.id.channel_down).performClick();
        // A signal level of 1 is awaited before closing, so the switch has taken effect when the
        // app is closed.
        idleUntil(() -> signal(app.get()) == 1);
        TvRule.close(app);

        // The channel saved before closing is read back and tuned again without any user action.
        MainActivity main = TvRule.startAgain(null).get();
        assertEquals(0xe8c0, MTVPreferences.getLastChannel(main).mServiceID);
        idleUntil(() -> MtvController.getInstance().getPlayerState() == 5 && signal(main) == 1);
        assertEquals(4, DBChannelManager.getCount(main));
    }

    /** Leaves the app after the first run and starts it again where its channel comes in too weak. */
    private MainActivity startWhereTheChannelIsWeak() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        TvRule.close(tv.startApp());
        // Every "quality=72" becomes "quality=4"; the lineup itself stays the same.
        tv.air(TvRule.LIVE_AIR.replace("quality=72", "quality=4"));
        MainActivity main = TvRule.startAgain(null).get();
        idleUntil(() -> TvRule.dialog(R.string.weak_signal_title) != null);
        return main;
    }

    @Test
    public void onAWeakChannelThePopupsSearchScansAgain() throws Exception {
        MainActivity main = startWhereTheChannelIsWeak();
        TvRule.answer(R.string.weak_signal_title, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(TvRule.dialog(R.string.search_channels));
        idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);
        // After the rescan only the services whose channels still lock remain, and Cultura on
        // channel 20 is gone.
        assertEquals("[33 e880 Sete 0, 33 e881 Sete Mais 0, 47 e8c0 Nove 0]", channels(main).toString());
        assertEquals("3 channels found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAWeakChannelThePopupsCancelStopsTheTv() throws Exception {
        MainActivity main = startWhereTheChannelIsWeak();
        TvRule.answer(R.string.weak_signal_title, AlertDialog.BUTTON_NEGATIVE);
        // After cancel, the service state is polled rather than the screen. It is then held for
        // more than 3000 ms of wall-clock time, with neither the state changing nor the prompt
        // returning.
        idleUntil(() -> MtvController.getInstance().getServiceState() == 102);
        assertEquals(main.getString(R.string.program_not_available),
                ((TextView) main.findViewById(R.id.channel_search_ani_text)).getText().toString());
        long since = System.currentTimeMillis();
        idleUntil(() -> System.currentTimeMillis() - since > 3000);
        assertEquals(102, MtvController.getInstance().getServiceState());
        assertNull(TvRule.dialog(R.string.weak_signal_title));
    }

    @Test
    public void aSignalReportOfAnotherChannelChangesNeitherTheIconNorThePopup() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MainActivity main = tv.startApp().get();
        idleUntil(() -> signal(main) == 3);
        // a late weak report of channel 14, as Jelly's poller hands it on
        Jelly.JellyListener jelly = ReflectionHelpers.getField(MtvController.getInstance(), "mEventHandler");
        for (int i = 0; i < 5; i++)
            jelly.onSignalQulityUpdate(14, 6, 0, null);
        assertEquals(3, signal(main));
        assertNull(TvRule.dialog(R.string.weak_signal_title));
    }

    /** Zoom on an HD picture, wider than the screen: it fills the screen's height and spills past its sides. */
    @Test
    public void zoomOnAPictureWiderThanTheScreenStillFillsIt() throws Exception {
        tv.air("channel 20 quality=72\n  service nid=1 tsid=1 sid=0xe760 rc=5 name=Cultura video=1280x720\n");
        // The screen size is stored before start, so the first layout uses it.
        MTVPreferences.setScreenSize(RuntimeEnvironment.getApplication(), 3);
        ViewGroup.LayoutParams picture = tv.startApp().get().findViewById(R.id.surfaceview).getLayoutParams();
        // The 1280x720 picture is fitted by height: its height equals the full layout height while
        // its width exceeds the full layout width.
        idleUntil(() -> picture.height == CommonType.ScreenSize.FULL_LAYOUT_HEIGHT);
        assertTrue(picture.width > CommonType.ScreenSize.FULL_LAYOUT_WIDTH);
    }

    /** Records the region Jelly's init hands the tuner library. */
    @Implements(Jelly.class)
    public static class RegionJelly extends ShadowJelly {
        /**
         * Static, so the test can read what the shadow instance saw. It is -1 until init runs and
         * is not reset between tests.
         */
        static int region = -1;

        @Implementation
        @Override
        protected int native_init(int region) {
            // Records the argument, then defers to ShadowJelly so init otherwise behaves as usual.
            RegionJelly.region = region;
            return super.native_init(region);
        }
    }

    @Test
    @Config(shadows = RegionJelly.class)
    public void theAreaReachesJellyBeforeItsInit() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        // Area 121 is set before initializeTV, and the assertion shows init then received region
        // 0.
        MtvController.getInstance().setArea(121);
        MtvController.getInstance().initializeTV(RuntimeEnvironment.getApplication());
        assertEquals(0, RegionJelly.region);
    }

    /** Sends a caption call as the middleware does: a command and its argument, or a text. */
    private static void caption(int cmd, int arg, String text) {
        // Text is sent as Unicode code points together with their count, matching the callback's
        // int parameters. An empty string sends a count of 0 and an empty array.
        int[] chars = text.codePoints().toArray();
        ReflectionHelpers.callInstanceMethod(Jelly.getInstance(), "captionReceivedCallback",
                ReflectionHelpers.ClassParameter.from(int.class, cmd), ReflectionHelpers.ClassParameter.from(int.class, arg),
                ReflectionHelpers.ClassParameter.from(int.class, chars.length), ReflectionHelpers.ClassParameter.from(int[].class, chars));
    }

    @Test
    public void flashingCaptionTextTogglesEachSecondAfterInvertedThenNormalFlashingStarts() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        MtvController controller = MtvController.getInstance();
        controller.setArea(121);
        controller.initializeTV(RuntimeEnvironment.getApplication());
        LinearLayout captions = new LinearLayout(RuntimeEnvironment.getApplication());
        controller.setCaptionView(RuntimeEnvironment.getApplication(), captions, null);
        controller.startCaption(0);
        caption(5, 1, ""); // inverted flashing
        caption(0, 0, "A");
        caption(5, 2, ""); // normal flashing
        caption(0, 0, "B");
        // Runs pending main-looper work so the caption views exist before the first child is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The view of "A" is the first child of the first caption line.
        View a = ((LinearLayout) captions.getChildAt(0)).getChildAt(0);
        List<Integer> shown = new ArrayList<>();
        // Samples visibility four times, one second of looper time apart. Invisible, visible,
        // invisible, visible shows "A" toggling each second, starting hidden.
        for (int i = 0; i < 4; i++) {
            shown.add(a.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), shown);
    }
}
