/*
 * A single shared controller that ties a Jelly service controller, an MTVMF media player and/or an
 * analog player, a caption controller and one MtvListener together, and passes UI calls for
 * scanning, tuning, playback, recording, capture and captions on to them. initializeTV creates the
 * service controller, listener and caption controller. It then creates the players according to
 * the static mode flags, registers the listener on all of them and prepares the MTVMF player.
 * terminateTV stops and releases the same objects and nulls them. Tuning goes through startTV,
 * which stops a playing service before startService. The mode flags and the area setting are read
 * only inside initializeTV, so they must be set before it.
 */
package com.bellavia.mtv.isdbt.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ProgramList;
import com.bellavia.mtv.player.AnalogPlayer;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Date;

/**
 * MTV control class
 *
 */
public class MtvController {
    private final String TAG = "MtvController";

    private MTVMFMediaPlayer mtvmfPlayer = null;
    private AnalogPlayer mAnalogPlayer = null;
    private Jelly mServiceController = null;
    private MtvListener mEventHandler = null;
    private MtvCaptionController mCaptionController = null;
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * Passed to Jelly.setArea during initializeTV and -1 until setArea is called, so a later
     * change only takes effect on the next initialization.
     */
    private int mCurrentNationSetting = -1;

    /**
     * Handler() binds to the Looper of the thread that builds the singleton, which happens when
     * the class is first loaded.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs through startTV, so a service that is still playing is stopped before the fixed
     * frequency and zero ids are started.
     */
    private Runnable resumePlaybackAfterSeek = new Runnable() {
        @Override
        public void run() {
            MtvController.this.startTV(13, 0, 0);
        }
    };

    private long mFirstPTS = 0;

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only access. The
     * instance outlives terminateTV, and a new initializeTV reuses it.
     */
    private static MtvController sInstance = new MtvController();

    public static MtvController getInstance() {
        return sInstance;
    }

    /**
     * These flags choose which players initializeTV creates and which branches mute, startPlayer
     * and setMultiLanguage take.
     */
    public static boolean IS_SUPPORT_ANALOG = false;
    public static boolean USE_CAMERA_INTERFACE_FOR_DTV = false;
    private static boolean isFileMode = false;
    private static boolean isEmulatorMode = false;
    public static void setFileMode(boolean isFileMode) {
        MtvController.isFileMode = isFileMode;
    }

    /**
     * Static state kept between polls of isCompletedRendering.
     */
    private static long mLastAudioTS = 0;
    private static int mLastPTSCount = 0;

    private MtvController() {

    }

    /**
     * Keeps an existing listener, so listeners already registered on it are not lost when
     * initializeTV calls this again.
     */
    public synchronized void initMtvListener() {
        if (mEventHandler == null) {
            mEventHandler = new MtvListener();
        }
    }

    /**
     * Initialize Mtv. Jelly and MTVMFPlayer object.
     *
     * @param context
     * @return true after success to initialize
     */
    public synchronized boolean initializeTV(Context context) {
        // Errors raised while loading or initializing the Jelly class are turned into a false
        // result, leaving mServiceController null so isInitialized reports false.
        try {
            mServiceController = new Jelly();

        } catch (ExceptionInInitializerError eErr) {
            eErr.printStackTrace();
            return false;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return false;
        }

        if (mServiceController == null)
            return false;

        initMtvListener();

        mCaptionController = new MtvCaptionController();

        // File mode and area must reach Jelly before init(), because init() is the call that uses
        // the configured service.
        mServiceController.setFileMode(isFileMode);
        mServiceController.setArea(mCurrentNationSetting);

        // On failure, terminateTV releases the listener and caption controller already created and
        // nulls mServiceController. Its stopDsmcc and stopTV calls return false because the
        // service is not playing.
        boolean ret = mServiceController.init();
        if (!ret) {
            terminateTV();
            return false;
        }

        // With both flags false, only the MTVMF player exists. With USE_CAMERA_INTERFACE_FOR_DTV
        // true, only the analog player exists. With IS_SUPPORT_ANALOG true alone, both exist.
        if (!isEmulatorMode && !USE_CAMERA_INTERFACE_FOR_DTV) {
            mtvmfPlayer = new MTVMFMediaPlayer(context);
        }
        if (IS_SUPPORT_ANALOG || USE_CAMERA_INTERFACE_FOR_DTV) {
            mAnalogPlayer = new AnalogPlayer();
        }
        mEventHandler.registerCaptionListener(mCaptionController);

        mServiceController.setListerner(mEventHandler);
        mServiceController.setDSMCCListener(mEventHandler);
        mServiceController.setCaptionEventListener(mEventHandler);

        if (mtvmfPlayer != null) {
            mtvmfPlayer.setPlayerLogLevel(MTVMFMediaPlayer.ERR_FATAL);
            mtvmfPlayer.setOnBufferingUpdateListener(mEventHandler);
            mtvmfPlayer.setOnCaptionEventListener(mEventHandler);
            mtvmfPlayer.setOnCaptureEventListener(mEventHandler);
            mtvmfPlayer.setOnPreparedListener(mEventHandler);
            mtvmfPlayer.setOnRecordingEventListener(mEventHandler);
            mtvmfPlayer.setOnStateTransitionListener(mEventHandler);
            mtvmfPlayer.setOnReplayEventListener(mEventHandler);
            mtvmfPlayer.setOnVideoResolutionChangedListener(mEventHandler);
            mtvmfPlayer.setOnVideoEventListener(mEventHandler);
        }
        if (mAnalogPlayer != null) {
            mAnalogPlayer.setListener(mEventHandler);
        }

        // prepare runs after every listener is set, so callbacks raised by preparation reach
        // mEventHandler. Volume starts at 1.0, the same level mute(false) restores.
        if (mtvmfPlayer != null) {
            mtvmfPlayer.prepare();
            mtvmfPlayer.setVolume(1.0f, 1.0f);
        }

        return true;
    }

    public synchronized boolean isInitialized() {
        return mServiceController != null;
    }

    /**
     * Reports false before initialization and after terminateTV, when there is no caption
     * controller.
     */
    public synchronized boolean isInitializedCaption() {
        if (mCaptionController == null) {
            return false;
        }

        return mCaptionController.isInitCaption();
    }

    /**
     * DSMCC and the service are stopped first, while mServiceController still exists for their
     * checks; then the caption controller, service controller and players are released. Every step
     * is null-guarded, so a second call does nothing further and still returns true.
     */
    public synchronized boolean terminateTV() {
        stopDsmcc();
        stopTV();

        if (mEventHandler != null) {
            if (mCaptionController != null) {
                mEventHandler.unregisterCaptionListener(mCaptionController);
                mCaptionController.destroy();
                mCaptionController = null;
            }
        }


        if (mServiceController != null) {
            mServiceController.destroy();
            mServiceController = null;
        }

        if (mtvmfPlayer != null) {
            mtvmfPlayer.release();
            mtvmfPlayer = null;
        }
        if (mAnalogPlayer != null) {
            mAnalogPlayer.destroy();
            mAnalogPlayer = null;
        }

        mSurfaceHolder = null;

        mEventHandler = null;
        return true;
    }

    /**
     * These register and unregister calls are silently dropped while mEventHandler is null, that
     * is before initMtvListener or initializeTV and after terminateTV.
     */
    public void registerChannelEventListener(MtvInterface.onChannelEventListener listener) {
        if (mEventHandler != null) {
            mEventHandler.registerChannelEventListener(listener);
        }
    }

    public void registerDSMCCListener(MtvInterface.onDSMCCListener listener) {
        if (mEventHandler != null) {
            mEventHandler.registerDSMCCListener(listener);
        }
    }

    public void registerPlayerListener(MtvInterface.onPlayerListener listener) {
        if (mEventHandler != null) {
            mEventHandler.registerPlayerListener(listener);
        }
    }

    public void registerCPRMListener(MtvInterface.onCPRMListener listener) {
        if (mEventHandler != null) {
            mEventHandler.registerCPRMListener(listener);
        }
    }

    public void unregisterChannelEventListener(MtvInterface.onChannelEventListener listener) {
        if (mEventHandler != null) {
            mEventHandler.unregisterChannelEventListener(listener);
        }
    }

    public void unregisterDSMCCListener(MtvInterface.onDSMCCListener listener) {
        if (mEventHandler != null) {
            mEventHandler.unregisterDSMCCListener(listener);
        }
    }

    public void unregisterPlayerListener(MtvInterface.onPlayerListener listener) {
        if (mEventHandler != null) {
            mEventHandler.unregisterPlayerListener(listener);
        }
    }

    public void unregisterCPRMListener(MtvInterface.onCPRMListener listener) {
        if (mEventHandler != null) {
            mEventHandler.unregisterCPRMListener(listener);
        }
    }

    public void unregisterAllListener() {
        if (mEventHandler != null) {
            mEventHandler.unregisterAllListener();
        }
    }

    /**
     * Stores the area setting applied on the next initialization.
     *
     * @param area area setting
     * @return always true
     */
    public boolean setArea(int area) {
        mCurrentNationSetting = area;

        return true;
    }

    /**
     * @param scanMode scan mode passed to the service controller
     */
    public void setScanMode(int scanMode) {
        // Requires a successful initializeTV, since mServiceController is used without a null
        // check.
        mServiceController.setScanMode(scanMode);
    }

    /**
     * set SurfaceHolder for the players
     *
     * @param surface
     */
    public void setSurfaceHolder(SurfaceHolder surface, int w, int h) {
        if (mSurfaceHolder != surface) {
            mSurfaceHolder = surface;
        }

        // A null surface reports destruction, a positive width reports a size change, and anything
        // else reports creation. For example, (holder, 0, 0) calls notifySufaceCreated, while
        // (holder, 1280, 720) calls notifySurfaceChanged(1280, 720). The holder, possibly null, is
        // then passed to setDisplay.
        if (mtvmfPlayer != null) {
            if (surface == null) {
                mtvmfPlayer.notifySufaceDestroyed();
            } else if (w > 0) {
                mtvmfPlayer.notifySurfaceChanged(w, h);
            } else {
                mtvmfPlayer.notifySufaceCreated();
            }
            mtvmfPlayer.setDisplay(surface);
        }
        if (mAnalogPlayer != null) {
            mAnalogPlayer.setDisplay(surface);
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * stopTV has no effect unless the service is playing, so scanning can also start from an idle
     * state.
     */
    public boolean scanChannels(int freq) {
        stopTV();
        return mServiceController.startScan(freq);
    }

    public boolean stopScan() {
        // Scanning can only be stopped while Jelly reports the scanning state. Otherwise the error
        // is logged and false is returned.
        if (mServiceController.getState() != Jelly.JELLY_STATE_SCANNING) {
            Log.e(TAG, "FAIL. WRONG STATE.");
            return false;
        }

        return mServiceController.stopScan();
    }

    public ChannelList[] getChannelList() {
        // Returns null instead of a list while the service controller is not ready.
        if (mServiceController.getState() == Jelly.JELLY_STATE_NOT_READY) {
            Log.e(TAG, "FAIL. WRONG STATE.");
            return null;
        }

        return mServiceController.getChannelList();
    }

    public ChannelList getChannelList(int channel, int serviceId) {
        return mServiceController.getChannelList(channel, serviceId);
    }

    public boolean startTV(int frequency, int networdId, int serviceId) {
        Log.e(TAG, "START : START TV!!!!!");

        // Only the service is started here; the players are started separately through
        // startPlayer.
        if (mServiceController.getState() == Jelly.JELLY_STATE_PLAYING) {
            stopTV();
        }

        boolean ret = mServiceController.startService(frequency, networdId, serviceId);

        if (ret) {
            Log.e(TAG, "END : START TV!!!!!");
        }

        return ret;
    }

    public void startPlayer(int freg) {
        Log.i(TAG, "START : startPlayer!!!!!");
        // Values below 100 use the MTVMF player unless the camera interface is in use. For
        // example, 50 starts MTVMF and 150 opens the analog player. The analog branch requires
        // mAnalogPlayer, which exists only when IS_SUPPORT_ANALOG or USE_CAMERA_INTERFACE_FOR_DTV
        // was set at initialization.
        if (freg < 100 && !USE_CAMERA_INTERFACE_FOR_DTV) {
            if (mtvmfPlayer != null) {
                if (isStartedPlaybackOnCPRM()) {
                    mtvmfPlayer.setPlayerBufferingTime(800);
                } else {
                    mtvmfPlayer.setPlayerBufferingTime(800);
                }
                // Starts the MTVMF player and, if present, the analog player's preview.
                startPlayer();
            }
        } else {
            mAnalogPlayer.open(freg);
        }
        Log.i(TAG, "END : startPlayer!!!!!");
    }

    public boolean stopTV() {

        Log.w(TAG, "START : STOP TV!!!!!");

        if (mServiceController == null) {
            return false;
        }

        // Only a playing service is stopped. In any other state, or before initialization, false
        // is returned and nothing is touched.
        if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING) {
            Log.d(TAG, "Current state is not playing");
            return false;
        }

        // Captions are stopped before the players and the service, while the caption source is
        // still running.
        if (captionStarted()) {
            stopCaption();
        }

        stopPlayer();
        // The analog player is stopped only when its state is other than 0 or 1.
        if (mAnalogPlayer != null
                && mAnalogPlayer.getPlayerState() != 1
                && mAnalogPlayer.getPlayerState() != 0) {
            mAnalogPlayer.stop();

        }
        // Calls Jelly directly rather than stopDsmcc(), since the playing state was already
        // checked above.
        mServiceController.stopDsmcc();

        boolean ret = mServiceController.stopService();
        if (ret) {
            Log.w(TAG, "END : STOP TV!!!!!");
            return true;
        } else {
            Log.d(TAG, "Jelly stopService is Fail!!!");
            return false;
        }
    }

    public void startPlayer() {
        if (mtvmfPlayer != null) {
            Log.v(TAG, "START : START THE MTVMF!!!!!");
            mtvmfPlayer.start();
            Log.v(TAG, "END : START THE MTVMF!!!!!");
        }
        if (mAnalogPlayer != null) {
            mAnalogPlayer.startPreview();
        }
    }

    public void stopPlayer() {
        if (mtvmfPlayer != null) {
            Log.v(TAG, "START : STOP THE MTVMF!!!!!");
            mtvmfPlayer.stop();
            Log.v(TAG, "END : STOP THE MTVMF!!!!!");

            // Reports state 0 to Jelly after stopping. This requires mServiceController, and it
            // happens only when an MTVMF player exists.
            notifyMTVMFState(0);
        }

    }

    /**
     * Muting sets the MTVMF volume to 0.0 and unmuting restores 1.0. With the camera interface,
     * Jelly receives 1 for mute and 0 for unmute.
     */
    public void mute(boolean mute) {
        if (mtvmfPlayer != null) {
            if (mute) {
                mtvmfPlayer.setVolume(0.0f, 0.0f);
            } else {
                mtvmfPlayer.setVolume(1.0f, 1.0f);
            }
        }

        if (USE_CAMERA_INTERFACE_FOR_DTV) {
            if (mute) {
                mServiceController.native_setMute(1);
            } else {
                mServiceController.native_setMute(0);
            }
        }
    }


    public void notifyMTVMFState(int state) {
        mServiceController.notifyMTVMFState(state);
    }

    public int getServiceState() {
        if (mServiceController == null) {
            return Jelly.JELLY_STATE_NOT_READY;
        }

        return mServiceController.getState();
    }

    /**
     * Returns 0 when there is no MTVMF player.
     */
    public int getPlayerState() {
        if (mtvmfPlayer == null) {
            return 0;
        }

        return mtvmfPlayer.getState();
    }

    /**
     * capture current video
     */
    public void getFrameBuffer(String rawFileName) {

        if (mServiceController == null) {
            return;
        }

        mServiceController.getFrameBuffer(rawFileName);
    }

    public boolean startDsmcc(String folder) {
        if (mServiceController == null) {
            return false;
        }

        return mServiceController.startDsmcc(folder);
    }

    public boolean stopDsmcc() {
        if (mServiceController == null) {
            return false;
        }

        // DSMCC is only stopped while the service is playing, which lets terminateTV call this
        // unconditionally.
        if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING) {
            Log.d(TAG, "Current state is not playing");
            return false;
        }

        return mServiceController.stopDsmcc();
    }

    public ProgramList[] getProgramList() {
        // Requires initialization. The fixed arguments 255 and -1 are passed to Jelly as they
        // stand.
        return mServiceController.getProgramList(255, -1);
    }

    /**
     * capture current screen
     */
    public void captureScreen() {
        // Capture runs only while MTVMF is PLAYING or LOW_BUFFER, or while the analog player's
        // state is 2.
        if (mtvmfPlayer != null && (mtvmfPlayer.getState() == MTVMFMediaPlayer.PLAYING || mtvmfPlayer.getState() == MTVMFMediaPlayer.LOW_BUFFER)) {
            mtvmfPlayer.captureCurrentScreen();
        }
        if (mAnalogPlayer != null
                && mAnalogPlayer.getPlayerState() == 2) {
            mAnalogPlayer.captureFrames();
        }

    }

    public void startRec(String path) {
        if (mtvmfPlayer != null) {
            if (path != null) {
                // The MTVMF player takes the path without its extension. When the path ends in
                // ".mp4", those four characters are dropped, e.g. "/rec/a.mp4" becomes "/rec/a".
                if (path.endsWith(".mp4")) {
                    path = path.substring(0, path.length() - 4);
                }
                mtvmfPlayer.recStart(path);
            }
        }
        // The analog player needs the extension. If MTVMF already stripped "/rec/a.mp4" to
        // "/rec/a", ".mp4" is appended again, so the analog player records to "/rec/a.mp4".
        if (mAnalogPlayer != null && path != null) {
            if (!path.endsWith(".mp4")) {
                mAnalogPlayer.recStart(path + ".mp4");
            } else {
                mAnalogPlayer.recStart(path);
            }
        }
    }

    /**
     * isSave maps to 1 or 0 for MTVMF, while the analog player always receives true, whatever
     * isSave is.
     */
    public void stopRec(boolean isSave) {
        if (mtvmfPlayer != null) {
            if (isSave) {
                mtvmfPlayer.recStop(1);
            } else {
                mtvmfPlayer.recStop(0);
            }
        }
        if (mAnalogPlayer != null) {
            mAnalogPlayer.recStop(true);
        }
    }

    /**
     * Recording status comes from the listener's tracking and is false when no listener exists.
     */
    public boolean isRecording() {
        if (mEventHandler != null) {
            return mEventHandler.isRecording();
        }
        return false;
    }

    public void setAudioOnly() {
        if (mtvmfPlayer != null) {
            mtvmfPlayer.setAudioOnly(1);
        }
    }

    public void setMultiLanguage(int select) {
        Log.d(TAG, "setMultiLanguage type = " + select);
        if (mtvmfPlayer != null) {
            mtvmfPlayer.setMultiLanguage(select);
        }

        if (USE_CAMERA_INTERFACE_FOR_DTV) {
            mServiceController.native_setMultiLanguage(select);
        }

    }

    /**
     * Polled repeatedly: returns true on the first call where the latest audio timestamp equals
     * the value stored by the previous call and the rendered audio timestamp is 0. For example, a
     * call seeing 500 stores 500; if the next call still sees 500 with rendered 0, the count
     * reaches 1, is reset, and true is returned without updating the stored value.
     */
    public boolean isCompletedRendering() {
        boolean isCompleted = false;

        if (mtvmfPlayer != null) {
            if (mLastAudioTS == mtvmfPlayer.getLatestAudioTS() && mtvmfPlayer.getLatestRenderedAudioTS() == 0) {
                mLastPTSCount++;
            } else {
                mLastPTSCount = 0;
            }

            if (mLastPTSCount == 1) {
                mLastPTSCount = 0;
                isCompleted = true;
            } else {
                mLastAudioTS = mtvmfPlayer.getLatestAudioTS();
            }
        }

        return isCompleted;
    }

    public boolean isStartedPlaybackOnCPRM() {
        // Requires initialization, since mServiceController is not null-checked.
        return mServiceController.isStartedPlayback();
    }

    public Date getLatestTOT() {
        if (mServiceController == null) {
            return null;
        }

        if (mServiceController.getState() != Jelly.JELLY_STATE_PLAYING) {
            return null;
        }

        Date curDate = null;

        try {
            // A positive value is used as milliseconds since the epoch for Date. Zero or negative
            // values, exceptions, a missing controller or a non-playing state all yield null.
            long time = mServiceController.getLatestTOT();
            if (time > 0) {
                curDate = new Date(mServiceController.getLatestTOT());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return curDate;
    }

    /**
     * The caption calls below are no-ops while no caption controller exists, that is before
     * initialization or after terminateTV.
     */
    public void setCaptionView(Context c, LinearLayout captionView, Typeface fontFace) {
        if (mCaptionController != null) {
            mCaptionController.setCaptionView(c, captionView, fontFace);
        }
    }

    public void setCaptionSize(int portPixel, int landPixel) {
        if (mCaptionController != null) {
            mCaptionController.setCaptionSize(portPixel, landPixel);
        }
    }

    public void setCaptionViewShow(boolean isShow) {
        if (mCaptionController != null) {
            mCaptionController.setCaptionViewShow(isShow);
        }
    }

    /**
     * Returns false when there is no caption controller; otherwise returns the caption
     * controller's result for the given mode.
     */
    public boolean startCaption(int mode) {
        if (mCaptionController == null) {
            return false;
        }

        return mCaptionController.startCaption(mode);
    }

    public void stopCaption() {
        if (mCaptionController != null) {
            mCaptionController.stopCaption();
        }
    }

    public boolean captionStarted() {
        if (mCaptionController == null) {
            return false;
        }

        return mCaptionController.captionStarted();
    }
}
