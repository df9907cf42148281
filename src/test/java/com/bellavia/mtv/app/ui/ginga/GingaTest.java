/*
 * Exercises interactive applications delivered with a broadcast service. openGinga airs a single
 * channel whose service points at a folder of NCL content and waits for the download state to
 * complete. It then opens the application through the overlay and builds GingaActivity from the
 * intent the main screen starts. Each test writes or reuses such a folder and checks the outcome
 * in one of several ways: scanning the drawing surface's bitmap for an exact colour, reading the
 * TV picture's margins, or watching dialogs, loopback sockets and sent text messages. press sends
 * a raw down/up touch pair, and volume reads the player's left volume through reflection.
 */
package com.bellavia.mtv.app.ui.ginga;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.ui.condor.ginga.GingaActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.stubs.ShadowBitmapSurfaceView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Ginga: an interactive application carried by the service, downloaded, opened and run over the TV. */
@RunWith(RobolectricTestRunner.class)
public class GingaTest {
    @Rule
    public final TvRule tv = new TvRule();
    /**
     * A fresh directory per test serves as the application folder, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openGinga; the tests read the picture and the download state from it.
     */
    private MainActivity main;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theApplicationOfTheServiceDownloadsAndRunsOverTheTv() throws Exception {
        // Every clip the media player opens reports a length of 60000 ms and no preparation delay,
        // so the jingle can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        GingaActivity ginga = openGinga(Paths.get("stubs/air/ncl").toAbsolutePath());
        // The download progress text on the main screen must read full completion.
        assertEquals("100%", ((TextView) main.findViewById(R.id.dsmcc_state)).getText().toString());

        // stubs/air/ncl: the logo, a greeting on yellow, and the TV in the upper right quarter
        View picture = main.findViewById(R.id.surfaceview);
        // Waits until the canvas shows both colours and the picture has moved right. Colours are
        // compared as opaque ARGB values.
        idleUntil(() -> shows(ginga, 0xFF2060C0) && shows(ginga, 0xFFFFFF00) && margins(picture).leftMargin > 0);
        int width = margins(picture).width;
        // In the upper right quarter, the left margin equals the width and the top margin is 0.
        // For example, a width of 360 gives a left margin of 360.
        assertEquals(width, margins(picture).leftMargin);
        assertEquals(0, margins(picture).topMargin);

        // RED: the jingle plays, with the TV muted, and the greeting changes to one on green
        press(ginga.findViewById(R.id.ginga_btn_red));
        // The yellow must be gone, not just the green present, so the greeting was replaced rather
        // than drawn over. A volume of 0 confirms the TV was muted.
        idleUntil(() -> shows(ginga, 0xFF00FF00) && !shows(ginga, 0xFFFFFF00) && volume() == 0f);

        // BACK ends the application: the screen closes, the TV takes its size and sound back
        press(ginga.findViewById(R.id.ginga_dir_btn_back));
        // Finishing is awaited first; the margin, width and volume then show that the picture's
        // size and the sound were restored.
        idleUntil(ginga::isFinishing);
        assertEquals(0, margins(picture).leftMargin);
        assertTrue(margins(picture).width > width);
        assertEquals(1f, volume(), 0f);
    }

    @Test
    public void theApplicationsConnectionAndSmsWaitForTheUsersYes() throws Exception {
        // Listens on a free loopback port with a backlog of 1. Its address and port are written
        // into the NCL so the application connects here.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Path app = folder.getRoot().toPath();
            Files.write(app.resolve("main.ncl"), ("<ncl><body><port component='server'/><port component='vote'/>"
                    + "<media id='server' src='tcp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "'/>"
                    + "<media id='vote' src='sms:5511999990000?body=SIM'/></body></ncl>").getBytes(StandardCharsets.UTF_8));
            // accept blocks, so it runs off the test thread. The future stays incomplete until the
            // application connects, which is how the wait for the user's answer is observed.
            CompletableFuture<Socket> connection = CompletableFuture.supplyAsync(() -> {
                try {
                    return server.accept();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            GingaActivity ginga = openGinga(app);

            // not on Wi-Fi: the connection waits for the user's yes
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // While the dialog is up the connection has not been made; it is held until the
            // answer.
            assertFalse(connection.isDone());
            // The same warning string titles both the connection prompt and the SMS prompt.
            TvRule.answer(R.string.sms_bill_warning, AlertDialog.BUTTON_POSITIVE);
            idleUntil(connection::isDone);
            // The accepted socket is closed at once, since only the fact that it connected
            // matters.
            connection.get().close();

            // the SMS: the permission, then the user's confirmation
            idleUntil(() -> shadowOf(ginga).getLastRequestedPermission() != null);
            // The permission is granted in the shadow and its result delivered by hand, since
            // Robolectric does not answer permission requests itself.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
            ginga.onRequestPermissionsResult(shadowOf(ginga).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
            idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            // Nothing is sent on the permission alone; the confirmation dialog must be answered
            // first.
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
            TvRule.answer(R.string.sms_bill_warning, AlertDialog.BUTTON_POSITIVE);
            // The destination and text come from the sms: URI in the NCL: the part before "?" and
            // the body parameter.
            assertEquals("5511999990000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
            assertEquals("SIM", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

            // The off button ends the application.
            ginga.findViewById(R.id.ginga_dir_btn_off).performClick();
            idleUntil(ginga::isFinishing);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondConnectionWaitsForItsOwnYes() throws Exception {
        // A backlog of 2 and a 2-second accept timeout. The final accept must time out to show the
        // second connection never happened.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(2000);
            Path app = folder.getRoot().toPath();
            String tcp = "tcp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
            Files.write(app.resolve("hello.txt"), "Oi".getBytes(StandardCharsets.UTF_8));
            // The application starts "first". GREEN on it starts "second" to the same address, and
            // RED starts the yellow text, which marks that key handling continued.
            Files.write(app.resolve("main.ncl"), ("<ncl><body><port component='first'/>"
                    + "<media id='first' src='" + tcp + "'/><media id='second' src='" + tcp + "'/>"
                    + "<media id='hello' src='hello.txt'><property name='background' value='#FFFF00'/></media>"
                    + "<link><bind role='onSelection' component='first'><bindParam name='keyCode' value='GREEN'/></bind>"
                    + "<bind role='start' component='second'/></link>"
                    + "<link><bind role='onSelection' component='first'><bindParam name='keyCode' value='RED'/></bind>"
                    + "<bind role='start' component='hello'/></link></body></ncl>").getBytes(StandardCharsets.UTF_8));
            GingaActivity ginga = openGinga(app);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // This yes covers the first connection only, and its accept completes before GREEN is
            // pressed.
            TvRule.answer(R.string.sms_bill_warning, AlertDialog.BUTTON_POSITIVE);
            server.accept().close();

            // GREEN asks for another connection; a touch on the keypad's handle ends the wait, with no yes
            press(ginga.findViewById(R.id.ginga_btn_green));
            idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            // The keypad handle touch ends the pending prompt without a yes. RED is pressed next,
            // and the yellow text confirms the application kept running.
            press(ginga.findViewById(R.id.ginga_dir_btn_move_keypad));
            press(ginga.findViewById(R.id.ginga_btn_red));
            idleUntil(() -> shows(ginga, 0xFFFFFF00));
            // This accept waits out the 2-second timeout. A SocketTimeoutException is the passing
            // outcome, and any connection fails the test.
            try {
                server.accept().close();
                throw new AssertionError("connected without the user's yes");
            } catch (SocketTimeoutException e) {
                // no connection
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatDoesNotDecodeLeavesTheRestOfTheApplication() throws Exception {
        Path app = folder.getRoot().toPath();
        // The file has an image name but text content, so it does not decode; the yellow text
        // beside it must still appear.
        Files.write(app.resolve("logo.png"), "no image".getBytes(StandardCharsets.UTF_8));
        Files.write(app.resolve("hello.txt"), "Oi".getBytes(StandardCharsets.UTF_8));
        Files.write(app.resolve("main.ncl"), ("<ncl><body><port component='logo'/><port component='hello'/><media id='logo' src='logo.png'/>"
                + "<media id='hello' src='hello.txt'><property name='background' value='#FFFF00'/></media></body></ncl>")
                .getBytes(StandardCharsets.UTF_8));
        GingaActivity ginga = openGinga(app);
        idleUntil(() -> shows(ginga, 0xFFFFFF00));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aKeypadTapAsOffClosesTheApplicationIsHarmless() throws Exception {
        GingaActivity ginga = openGinga(Paths.get("stubs/air/ncl").toAbsolutePath());
        idleUntil(() -> shows(ginga, 0xFFFFFF00));
        // Off is clicked and then a keypad button on the same activity; the second click must not
        // throw while the application closes.
        ginga.findViewById(R.id.ginga_dir_btn_off).performClick();
        ginga.findViewById(R.id.ginga_btn_switch_numeric).performClick();
        idleUntil(ginga::isFinishing);
    }

    /**
     * Plays a channel whose service carries the application in the folder; once it is downloaded,
     * opens it as a user does: a tap on the TV, the overlay's Ginga button.
     */
    private GingaActivity openGinga(Path folder) throws Exception {
        // One channel with one service, whose ginga attribute is the folder path. The path is
        // absolute, since stubs/air/ncl is otherwise resolved from the working directory.
        tv.air("channel 20 quality=72\n  service sid=0xe760 rc=5 name=Cultura ginga=" + folder + "\n");
        main = tv.startApp().get();
        // The download state is static on CommonType.DSMCC_Info, so the wait needs no activity
        // reference.
        idleUntil(() -> CommonType.DSMCC_Info.mState == CommonType.DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED);
        ShortCutActivity shortcut = TvRule.overlay(main).get();
        // The overlay's intent is kept before the click, because receiveResult needs the intent
        // the overlay was started with to route its result to main.
        Intent overlay = shortcut.getIntent();
        shortcut.findViewById(R.id.icon_ginga_start).performClick();
        assertTrue(shortcut.isFinishing());
        // Robolectric does not pass results between activities, so the overlay's result code and
        // data are handed to main by hand. Main then starts GingaActivity, which is built from
        // that recorded intent.
        shadowOf(main).receiveResult(overlay, shadowOf(shortcut).getResultCode(), shadowOf(shortcut).getResultIntent());
        return Robolectric.buildActivity(GingaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void press(View view) {
        // Down and up share one time and one position, (1,1) inside the view. A touch listener
        // therefore sees a full tap, which performClick would not deliver.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Whether the Ginga canvas has a pixel of that colour. */
    private static boolean shows(GingaActivity ginga, int color) {
        // Reads the bitmap behind the shadowed surface. It is null until something is drawn, and
        // then this returns false.
        ShadowBitmapSurfaceView surface = Shadow.extract(ginga.findViewById(R.id.gingaSurface));
        Bitmap canvas = surface.getFakeSurfaceHolder().getBitmap();
        if (canvas == null)
            return false;
        // Scans every pixel for exact ARGB equality, alpha included, so a blended shade of the
        // colour is not a match.
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        canvas.getPixels(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int pixel : pixels) {
            if (pixel == color)
                return true;
        }
        return false;
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /** The TV's volume. */
    private static float volume() {
        // Reads the private fields mtvmfPlayer and mLeftVolume by reflection, so renaming either
        // breaks this helper. Only the left channel is read.
        Object player = ReflectionHelpers.getField(MtvController.getInstance(), "mtvmfPlayer");
        return ReflectionHelpers.getField(player, "mLeftVolume");
    }
}
