package com.bellavia.mtv.isdbt;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvInterface;
import com.bellavia.mtv.player.MTVMFMediaPlayer;
import com.bellavia.mtv.stubs.ShadowJelly;
import com.bellavia.mtv.stubs.Tuner;

import java.lang.ref.WeakReference;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jelly driven through MtvController, as MtvBaseActivity does, on the tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndTuneTest {
    @Rule
    public final TvRule tv = new TvRule();
    /**
     * The same instance every test shares, so each test sets it up again through initialize.
     */
    private final MtvController controller = MtvController.getInstance();

    /**
     * setArea comes before initializeTV; false means initializeTV failed and nothing was
     * registered.
     */
    private boolean initialize() {
        controller.setArea(61);
        if (!controller.initializeTV(RuntimeEnvironment.getApplication()))
            return false;
        controller.setScanMode(1003);
        // The recorder keeps every channel event so tv.call can look one up by a prefix of its
        // printed form.
        controller.registerChannelEventListener(tv.recorder(MtvInterface.onChannelEventListener.class));
        return true;
    }

    @Test
    public void scanFindsTheServicesOfLockedChannelsAndAStartedChannelGivesSignalAndEvents() throws Exception {
        tv.air("tot 2025-03-01T20:05:00\n"
                + "channel 15 quality=6\n"
                + "  service sid=0x100 rc=1 name=Faint\n"
                + "channel 20 quality=72\n"
                + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=\"TV Cultura\"\n"
                + "    event id=1 start=2025-03-01T20:00 dur=1:00 rating=12 name=Jornal about=\"As notícias\"\n"
                + "    event id=2 start=2025-03-01T21:00 dur=0:30 name=Novela\n"
                + "channel 33 quality=35\n"
                + "  service sid=0xe880 rc=7 name=Sete\n"
                + "  service sid=0xe881 rc=8 name=Oito\n");
        assertTrue(initialize());

        controller.scanChannels(473143);
        // Waits until a progress report with first argument 1 arrives; the reports with 0 are
        // checked only after that.
        idleUntil(() -> tv.call("onServiceDiscoveryProgress [1,") != null);
        assertNotNull(tv.call("onServiceDiscoveryProgress [0, 509143, true]"));
        assertNotNull(tv.call("onServiceDiscoveryProgress [0, 587143, true]"));
        assertNotNull(tv.call("onServiceDiscoveryProgress [0, 479143, false]"));
        List<String> services = new ArrayList<>();
        for (ChannelList c : controller.getChannelList())
            services.add(c.channelNumber + " " + Integer.toHexString(c.serviceID) + " " + c.serviceName);
        // Channel 15, aired at quality 6, gives no service, while channel 33 gives both of its
        // services in sid order.
        assertEquals("[20 e760 TV Cultura, 33 e880 Sete, 33 e881 Oito]", services.toString());

        // Starts the service with the channel and ids written for TV Cultura in the air text.
        assertTrue(controller.startTV(20, 0x7fe1, 0xe760));
        idleUntil(() -> tv.call("onSignalQulityUpdate [20, 5, 3,") != null);
        assertNotNull(tv.call("onChannelStarted [20, 0]"));
        assertNotNull(tv.call("onProgramUpdate [3, 0]"));
        // Two events come back, in start order: rating=12 gives parentalRating 12, and Novela's
        // 21:00 start gives startTimeHour 21.
        ProgramList[] events = controller.getProgramList();
        assertEquals(2, events.length);
        assertEquals("Jornal", events[0].eventName);
        assertEquals(12, events[0].parentalRating);
        assertEquals(21, events[1].startTimeHour);
    }

    @Test
    public void withoutABroadcastFileTheTvFailsToInitialize() {
        // The path does not exist, so initializeTV returns false and the controller stays
        // uninitialized.
        Tuner.useAir(Paths.get("absent.air"));
        assertFalse(initialize());
        assertFalse(controller.isInitialized());
    }

    @Test
    public void afterTerminateThePlayerCallsOfTheControllerDoNothing() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        assertTrue(initialize());
        controller.terminateTV();
        // Each call here must return without throwing even though the player is gone, and the
        // state then reads 0.
        controller.stopPlayer();
        controller.mute(true);
        controller.setSurfaceHolder(null, 0, 0);
        assertEquals(0, controller.getPlayerState());
    }

    /** Posts a player event as the A/V library does. */
    private static void fromNative(MTVMFMediaPlayer player, int what) {
        // Calls the private static method through reflection with the argument types it declares,
        // so the event goes through the same queue as library events.
        ReflectionHelpers.callStaticMethod(MTVMFMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(player)), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }

    @Test
    public void aPlayerDisconnectedByTheLibraryIsStillReleasedAtTerminate() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        assertTrue(initialize());
        MTVMFMediaPlayer player = ReflectionHelpers.getField(controller, "mtvmfPlayer");
        // Taken before terminate so the thread can still be checked after the controller drops the
        // player.
        Thread events = ReflectionHelpers.getField(player, "playerEventHandlerThread");
        idleUntil(() -> player.getState() == MTVMFMediaPlayer.PREPARED);
        fromNative(player, 10); // disconnected
        // The disconnect moves the player back to INITIALIZED; terminate must then still end the
        // event thread, and the wait passes only once it has.
        idleUntil(() -> player.getState() == MTVMFMediaPlayer.INITIALIZED);
        controller.terminateTV();
        idleUntil(() -> !events.isAlive());
    }

    @Test
    public void aReplayEndedWithoutItsListenerLetsTheNextOneBuild() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        assertTrue(initialize());
        MTVMFMediaPlayer player = ReflectionHelpers.getField(controller, "mtvmfPlayer");
        // With no listener, the failure below has no one to tell, yet the build flag must still be
        // cleared.
        player.setOnReplayEventListener(null);
        player.storeReplayFile("replay", 10);
        fromNative(player, 15); // replay failed
        // Reads the private flag until the failure has been handled.
        idleUntil(() -> (int) ReflectionHelpers.getField(player, "isBuildingReplayFile") == 0);
        player.setOnReplayEventListener(tv.recorder(MTVMFMediaPlayer.OnReplayEventListener.class));
        player.storeReplayFile("replay", 10);
        // A second build is not refused, so no onReplayFailed is recorded.
        assertNull(tv.call("onReplayFailed"));
    }

    /** The analog natives: a start is taken, and its arguments kept. */
    @Implements(Jelly.class)
    public static class AnalogJelly extends ShadowJelly {
        /**
         * Static, so the test can read the arguments without holding the shadow instance; it holds
         * "channel standard" of the last start.
         */
        static String started;

        @Implementation
        protected int native_startServiceAnalog(int channel, int standard) {
            started = channel + " " + standard;
            // Returning 1 makes the start count as taken, so startService reports true.
            return 1;
        }
    }

    @Test
    @Config(shadows = AnalogJelly.class)
    public void anAnalogChannelStartsWithTheStandardOfItsListedEntryAndReportsItsSignal() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        assertTrue(initialize());
        ChannelList analog = new ChannelList();
        analog.channelNumber = 105;
        analog.atvStandard = 3;
        // The only listed entry, so startService(105) must take standard 3 from it; the native
        // receives channel 5.
        Jelly.getInstance().setChannelList(new ChannelList[] {analog});
        assertTrue(Jelly.getInstance().startService(105));
        assertEquals("5 3", AnalogJelly.started);
        idleUntil(() -> tv.call("onSignalQulityUpdate [105,") != null);
    }

    @Test
    public void aCprmMessageOfTheMiddlewareReachesTheRegisteredListener() throws Exception {
        tv.air(TvRule.LIVE_AIR);
        assertTrue(initialize());
        controller.registerCPRMListener(tv.recorder(MtvInterface.onCPRMListener.class));
        // The recorder gets onCprmRecordStopped with arguments 1 and 0.
        Jelly.getInstance().onCprmMessage(1, 1, 0, null); // record stopped
        assertNotNull(tv.call("onCprmRecordStopped [1, 0]"));
    }
}
