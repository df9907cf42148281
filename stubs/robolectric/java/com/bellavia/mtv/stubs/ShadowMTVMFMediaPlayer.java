// Stands in for the natives of com.bellavia.mtv.player.MTVMFMediaPlayer, i.e. the MTVMFClsForM/
// MTVMFClsForL A/V library: plays the service the Tuner is tuned to, posting the player's events
// through its own postEventFromNative with the WeakReference given to native_setup; records to
// <path>.mp4 at the service bitrate; answers the storage a recording still needs; captures a frame;
// renders the picture (the service's colour) on the display surface once playing, then reports the
// video size and the first frame displayed, as the renderer does.
package com.bellavia.mtv.stubs;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MTVMFMediaPlayer.class)
public class ShadowMTVMFMediaPlayer {
    // event ids of MTVMFMediaPlayer
    private static final int FIRST_VIDEO_FRAME = 0;
    private static final int FIRST_AUDIO_FRAME = 1;
    private static final int BUFFERING_START = 3;
    private static final int RECORDING_START = 4;
    private static final int RECORDING_STOP = 5;
    private static final int RECORDING_ERROR = 6;
    private static final int CAPTURE_FAILED = 8;
    private static final int CONNECTED = 9;
    private static final int STARTED = 11;
    private static final int STOPPED = 12;
    private static final int CAPTURE_DATA = 18;
    /** Recording error reason for storage that cannot be written. */
    private static final int STORAGE_ERROR = 8;

    private Object ref;
    private volatile int bufferingMs = 2000;
    private volatile int buffered;
    private Tuner.Worker player;
    private Tuner.Worker recorder;
    private Path recording;

    @Implementation
    protected void native_setup(Object ref) {
        this.ref = ref;
    }

    @Implementation
    protected void initialize_core(Object ref) {
        post(CONNECTED, 0, 0);
    }

    @Implementation
    protected int native_setPlayerBufferingTime(int ms) {
        bufferingMs = ms;
        return 0;
    }

    @Implementation
    protected void native_start() {
        Tuner.halt(player);
        player = Tuner.start("player", this::play);
    }

    @Implementation
    protected void native_stop() {
        Tuner.halt(player);
        post(STOPPED, 0, 0);
    }

    @Implementation
    protected int native_getBufferingState() {
        return buffered;
    }

    @Implementation
    protected void native_release() {
        Tuner.halt(player);
        native_recStop(1);
    }

    @Implementation
    protected int native_getVideoWidth() {
        Air.Service s = Tuner.tuned;
        return s == null ? 0 : s.width;
    }

    @Implementation
    protected int native_getVideoHeight() {
        Air.Service s = Tuner.tuned;
        return s == null ? 0 : s.height;
    }

    @Implementation
    protected synchronized int native_recStart(String path, int frameRate, int seconds) {
        Path file = Paths.get(path + ".mp4");
        try {
            Files.write(file, new byte[0]);
        } catch (IOException e) {
            post(RECORDING_ERROR, STORAGE_ERROR, -1);
            return -1;
        }
        native_recStop(1);
        recording = file;
        recorder = Tuner.start("recorder", w -> record(w, file));
        post(RECORDING_START, 0, 0);
        return 0;
    }

    @Implementation
    protected synchronized int native_recStop(int save) {
        if (recording == null)
            return -1;
        recorder.finish();
        if (save == 0)
            recording.toFile().delete();
        recording = null;
        post(RECORDING_STOP, 0, 0);
        return 0;
    }

    /** The bytes still to write until the programme on air ends. */
    @Implementation
    protected int native_getNeededStorageSizeToCompleteRecording() {
        Air.Service s = Tuner.tuned;
        LocalDateTime now = s == null ? null : Tuner.air.now();
        Air.Event onAir = s == null ? null : s.onAir(now);
        if (onAir == null)
            return 0;
        long seconds = Duration.between(now, onAir.start.plus(onAir.duration)).getSeconds();
        return (int) Math.min(Integer.MAX_VALUE, seconds * s.kbps * 1000 / 8);
    }

    /** Delivers the current picture, the service's colour in RGB_565, as MTVMF's capture data. */
    @Implementation
    protected void native_captureCurrentScreen(int width) {
        Air.Service s = Tuner.tuned;
        if (s == null) {
            post(CAPTURE_FAILED, 0, 0);
            return;
        }
        int c = s.color();
        int pixel = (c >> 8 & 0xf800) | (c >> 5 & 0x07e0) | (c >> 3 & 0x001f);
        byte[] data = new byte[s.width * s.height * 2];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = (byte) pixel;
            data[i + 1] = (byte) (pixel >> 8);
        }
        Tuner.start("capture", w -> Tuner.callback(MTVMFMediaPlayer.class, null, "postByteDataFromNative", ref,
                CAPTURE_DATA, 0, data.length, data));
    }

    /** Started, then buffering over the buffering time while the tuned channel is received, then playing. */
    private void play(Tuner.Worker w) {
        post(STARTED, 0, 0);
        post(BUFFERING_START, 0, 0);
        long since = System.currentTimeMillis();
        buffered = 0;
        while (buffered < 100) {
            if (!w.pause(50))
                return;
            Air.Service s = Tuner.tuned;
            if (s == null || s.channel.quality < Tuner.LOCK)
                since = System.currentTimeMillis();
            buffered = (int) Math.min(100, (System.currentTimeMillis() - since) * 100 / Math.max(1, bufferingMs));
        }
        post(FIRST_AUDIO_FRAME, 0, 0);
        post(FIRST_VIDEO_FRAME, 0, 0);
        show(Tuner.tuned);
    }

    /**
     * Renders the picture, the service's colour, on the display surface the app gave the player;
     * then, as the renderer does through the listener the player gives its MediaFrameHandler,
     * reports the decoded video size and the first frame displayed.
     */
    private void show(Air.Service s) {
        Object player = ((WeakReference<?>) ref).get();
        SurfaceHolder display = player == null ? null : ReflectionHelpers.getField(player, "mSurfaceHolder");
        Canvas canvas = display == null || s == null ? null : display.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(s.color());
            display.unlockCanvasAndPost(canvas);
        }
        Object renderer = player == null || s == null ? null : ReflectionHelpers.getField(player, "mediaFrameHandler");
        Object listener = renderer == null ? null : ReflectionHelpers.getField(renderer, "mListener");
        if (listener != null) {
            Tuner.callback(listener.getClass(), listener, "onVideoResolutionUpdated", s.width, s.height, s.width, s.height);
            Tuner.callback(listener.getClass(), listener, "onFirstVideoDisplayed");
        }
    }

    /** Appends the tuned service's stream to the file at its bitrate. */
    private void record(Tuner.Worker w, Path file) {
        long last = System.currentTimeMillis();
        while (w.pause(200)) {
            Air.Service s = Tuner.tuned;
            long now = System.currentTimeMillis();
            int bytes = s == null ? 0 : (int) (s.kbps * (now - last) / 8);
            last = now;
            try {
                Files.write(file, new byte[bytes], StandardOpenOption.APPEND);
            } catch (IOException e) {
                post(RECORDING_ERROR, STORAGE_ERROR, -1);
                return;
            }
        }
    }

    private void post(int what, int arg1, int arg2) {
        Tuner.callback(MTVMFMediaPlayer.class, null, "postEventFromNative", ref, what, arg1, arg2, null);
    }
}
