/*
 * Shows a shortcut overlay on top of live TV. The activity builds a ShortCutView and seeds it with
 * the signal level and start path from its intent. It then forwards state from the shared
 * MtvController to the view as numbered update codes. The view's user listener and the three
 * controller listeners are registered in onStart and removed in onStop; the system listener lives
 * from the first onStart until onDestroy. User events switch channels, stop recording, or open
 * another screen with request code 1000, whose result is passed back through setResult before the
 * activity finishes.
 */
package com.bellavia.mtv.app.ui.condor.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.Thumbnail;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.epg.TVGuideActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;
import com.bellavia.mtv.app.ui.condor.reservation.SchedulerActivity;
import com.bellavia.mtv.app.ui.condor.savedfiles.SavedFilesActivity;
import com.bellavia.mtv.app.ui.condor.tvsetting.TVSettingActivity;
import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.SignalInfo;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvInterface;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Date;

public class ShortCutActivity extends Activity
{
    /**
     * Taken from MtvController.getInstance() in onStart and set to null in onStop, so it is
     * non-null only between those calls; the channel and recording cases in UserEvent check it
     * before use.
     */
    private MtvController mDTVController = null;
    private ShortCutView mShortCutView = null;
    /**
     * Non-null while the view holds this listener; onStart registers it only when null and onStop
     * clears it, so each start registers it exactly once.
     */
    private UserEvent mUserEventListener = null;
    /**
     * The three controller listeners are created fresh on every onStart and dropped in onStop
     * after they are unregistered.
     */
    private ChannelEventListener mChannelEventListener = null;
    private PlayerListener mPlayerListener = null;
    private DSMCCListener mDSMCCListener = null;
    /**
     * Created on the first onStart and kept across stop and start cycles until onDestroy removes
     * it through MainActivity.removeSystemEventListener.
     */
    private SystemEvent mSystemListener = null;

    /**
     * Path passed to the view with update code 23. It is set from the launching intent in onCreate
     * and replaced whenever a DSM-CC download completes, so a later onStart sends the newest path.
     */
    private String mGingaStartPath = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Trace.i("ShortCutActivity onCreate");
        // Flags differ by platform level: from API 23 the window may lay out beyond the screen
        // limits, and before that it uses a translucent status bar; both keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // In Android 6.0
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.shortcut_activity);

        // Created after setContentView and before the extras are read, because both extras are
        // pushed straight into the view.
        mShortCutView = new ShortCutView(this);

        Intent intent = getIntent();

        try
        {
            // A missing extra gives level 0, and a missing path leaves mGingaStartPath null, which
            // skips the code 23 update in onStart; any exception here is only printed, so creation
            // still completes.
            int signalStrength = intent.getIntExtra("com.bellavia.mtv.app.condor.DTV_SIGNAL_STRENGTH", 0);
            mShortCutView.updateSignalStrengthLevel(signalStrength);

            mGingaStartPath = intent.getStringExtra("com.bellavia.mtv.app.condor.GINGA_START_PATH");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        Trace.i("onStart");

        super.onStart();
        // The null guard keeps a restart after onStop from adding a second system listener, since
        // this one is removed only in onDestroy.
        if (mSystemListener == null)
        {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }

        if (mUserEventListener == null)
        {
            mUserEventListener = new UserEvent();
            mShortCutView.registerUserEventListener(mUserEventListener);
        }

        if (mDTVController == null)
        {
            mDTVController = MtvController.getInstance();
        }

        // initMtvListener runs before the three registrations on each start. The listeners are new
        // objects each time because onStop set the previous ones to null.
        if (mDTVController != null)
        {
            mDTVController.initMtvListener();

            mChannelEventListener = new ChannelEventListener();
            mPlayerListener = new PlayerListener();
            mDSMCCListener = new DSMCCListener();

            mDTVController.registerChannelEventListener(mChannelEventListener);
            mDTVController.registerPlayerListener(mPlayerListener);
            mDTVController.registerDSMCCListener(mDSMCCListener);
        }

        // Sends code 1 first and then replays the controller's current state: code 6 while
        // recording, then code 2 when buffering or code 3 when playing. An overlay opened during
        // an ongoing session therefore starts out matching it.
        mShortCutView.update(1, 0, 0, null);
        if (mDTVController.isRecording())
        {
            mShortCutView.update(6, 0, 0, null);
        }
        if (mDTVController.getPlayerState() == MTVMFMediaPlayer.BUFFERING)
        {
            mShortCutView.update(2, 0, 0, null);
        }
        else if (mDTVController.getPlayerState() == MTVMFMediaPlayer.PLAYING)
        {
            // When playback is already running, a thumbnail path is built from the last channel's
            // physical number and passed to getFrameBuffer before code 3 is sent.
            DBChannel channel = MTVPreferences.getLastChannel(getBaseContext());
            String thumbnailPath = Thumbnail.setThumbnail_fromService(channel.mPhysicalNum);
            mDTVController.getFrameBuffer(thumbnailPath);
            mShortCutView.update(3, 0, 0, null);
        }

        // Check whether the last channel has a reservation.
		DBChannel ch = MTVPreferences.getLastChannel(this);
		// Code 31 is sent only when a last channel exists and DBProgramManager finds an entry for
		// its physical number and service ID.
		if (ch != null && DBProgramManager.find(this, ch.mPhysicalNum, ch.mServiceID) != null) {
            mShortCutView.update(31, 0, 0, null);
        }

        // Case of Datacast
        if (mGingaStartPath != null)
        {
            // Replays the start path from the intent or from an earlier download, with 0 as the
            // version argument.
            mShortCutView.update(23, 0, 0, mGingaStartPath);
        }

        // Load Brightness and Contrast
        BrightnessUtil.setBrightness(this, getWindow(), MTVPreferences.getBrightness(this));
        // The brightness and contrast stored in preferences are applied to this window on every
        // start.
        ContrastUtil.setContrast(this, getWindow(), MTVPreferences.getContrast(this));
    }

    @Override
    protected void onResume()
    {
        Trace.i("onResume");
        super.onResume();
        // The view is shown on every resume; it is hidden in onStop and whenever another screen is
        // launched from UserEvent.
        mShortCutView.show();
    }

    @Override
    protected void onPause()
    {
        Trace.i("onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Trace.i("onStop");
        super.onStop();
        // Teardown mirrors onStart: the view drops its user listener and each controller listener
        // is unregistered before the references are cleared. Clearing mDTVController makes the
        // channel-step and stop-recording cases do nothing until the next start.
        if (mUserEventListener != null)
        {
            mShortCutView.unregisterUserEventListener();
            mUserEventListener = null;
        }

        if (mDTVController != null)
        {
            mDTVController.unregisterChannelEventListener(mChannelEventListener);
            mDTVController.unregisterPlayerListener(mPlayerListener);
            mDTVController.unregisterDSMCCListener(mDSMCCListener);
            mDTVController = null;
        }

        mChannelEventListener = null;
        mPlayerListener = null;
        mDSMCCListener = null;

        mShortCutView.hide();
    }

    @Override
    protected void onDestroy()
    {
        Trace.i("onDestroy");
        super.onDestroy();

        // The system listener is removed here rather than in onStop, so it stays active while the
        // activity is stopped.
        mShortCutView.destroy();
        if (mSystemListener != null)
        {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);

        Trace.i("onWindowFocusChanged focus = " + focus);

        // While the settings menu is shown, the auto-hide timer keeps running even after focus is
        // lost; otherwise losing focus stops it, and gaining focus always starts it.
        if (focus == false && mShortCutView.isSettingsMenuShown() == true)
        {
            // Setting menu is shown
            mShortCutView.startAutoHideTimer();
        }
        else if (focus == true)
        {
            mShortCutView.startAutoHideTimer();
        }
        else
        {
            mShortCutView.stopAutoHideTimer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Trace.i("onActivityResult");

        // Only request code 1000 is handled, and every screen started from UserEvent uses it. When
        // any of those screens returns, its result code becomes this activity's result and the
        // shortcut closes; for example, a child returning RESULT_OK makes this activity return
        // RESULT_OK.
        if (requestCode == 1000)
        {
            setResult(resultCode);
            finishActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Common exit used by the key handler, onActivityResult, UserEvent and SystemEvent.
     */
    private void finishActivity()
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back finishes with result 500, which the caller receives; other keys fall through
            // the switch with no action.
            case KeyEvent.KEYCODE_BACK:
                setResult(500);
                finishActivity();
                break;
        }
        return false;
    }

    /**
     * Maps numbered events from ShortCutView to actions; codes not listed are ignored.
     */
    protected class UserEvent implements CommonInterface.OnUserEventListener
    {
        @Override
        public void onUserEvent(int event, int arg1, int arg2, Object obj)
        {
            switch (event)
            {
                case 1001:
                    finishActivity();
                    break;

                // Steps to the channel after the last-watched one, but only when the controller
                // exists, is initialized and is not recording; nothing changes if getNext returns
                // null.
                case 102:
                    if (mDTVController != null && mDTVController.isInitialized() == true
                            && mDTVController.isRecording() == false)
                    {
                        DBChannel curCh = DBChannelManager.find(getBaseContext(),
                                MTVPreferences.getLastChannel(getBaseContext()));
                        DBChannel nextCh = DBChannelManager.getNext(getBaseContext(), curCh, true);
                        if (nextCh != null)
                        {
                            MtvBaseActivity.startTV(nextCh);
                        }
                    }
                    break;

                // Same guards as the next-channel case, but steps to the previous channel through
                // getPrevious.
                case 103:
                    if (mDTVController != null && mDTVController.isInitialized() == true
                            && mDTVController.isRecording() == false)
                    {
                        DBChannel curCh = DBChannelManager.find(getBaseContext(),
                                MTVPreferences.getLastChannel(getBaseContext()));
                        DBChannel prviousCh = DBChannelManager.getPrevious(getBaseContext(), curCh, true);
                        if (prviousCh != null)
                        {
                            MtvBaseActivity.startTV(prviousCh);
                        }
                    }
                    break;

                // Tunes directly to the DBChannel carried in obj; unlike the step cases, it checks
                // neither the controller nor the recording state.
                case 101:
                    DBChannel channel = (DBChannel) obj;
                    if (channel != null)
                    {
                        MtvBaseActivity.startTV(channel);
                    }
                    break;

                // Cases 105, 107, 190 and 192 each open a screen for result with code 1000 and
                // hide the overlay; onActivityResult then forwards the result and finishes this
                // activity.
                case 105:
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), ChannelListActivity.class);
                    startActivityForResult(intent, 1000);
                    mShortCutView.hide();
                    break;

                case 107:
                    Intent settingIntent = new Intent();
                    settingIntent.setClass(getBaseContext(), TVSettingActivity.class);
                    startActivityForResult(settingIntent, 1000);
                    mShortCutView.hide();
                    break;

                case 190:
                    Intent resIntent = new Intent();
                    resIntent.setClass(getBaseContext(), SchedulerActivity.class);
                    startActivityForResult(resIntent, 1000);
                    mShortCutView.hide();
                    break;

                case 192:
                    Intent fileIntent = new Intent();
                    fileIntent.setClass(getBaseContext(), SavedFilesActivity.class);
                    startActivityForResult(fileIntent, 1000);
                    mShortCutView.hide();
                    break;

                // The guide opens only if the last channel is found in the database; the channel's
                // name and physical number and two slide animations go in the extras.
                case 106:
                    DBChannel epgCh = DBChannelManager.find(getBaseContext(),
                            MTVPreferences.getLastChannel(getBaseContext()));
                    if (epgCh != null)
                    {
                        Intent epgIntent = new Intent();
                        epgIntent.setClass(getBaseContext(), TVGuideActivity.class);
                        epgIntent.putExtra("com.bellavia.mtv.app.condor.ENTER_ANIM", R.anim.slide_in_down);
                        epgIntent.putExtra("com.bellavia.mtv.app.condor.EXIT_ANIM", R.anim.slide_out_top);
                        epgIntent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", epgCh.mChannelName);
                        epgIntent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", epgCh.mPhysicalNum);
                        startActivityForResult(epgIntent, 1000);
                        mShortCutView.hide();
                    }
                    break;

                // Stops an ongoing recording; this does nothing when the controller was cleared in
                // onStop.
                case 121:
                    if (mDTVController != null)
                    {
                        mDTVController.stopRec(true);
                    }
                    break;

                // The event code itself becomes the result code; for example, event 300 returns
                // result 300 to the caller.
                case 120:
                case 300:
                    setResult(event);
                    finishActivity();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only program-update completion, channel start and signal quality reach the view; the other
     * callbacks have empty bodies.
     */
    private class ChannelEventListener implements MtvInterface.onChannelEventListener
    {

        @Override
        public void onProgramUpdate(int what, int arg1)
        {
            switch (what)
            {
                // A completed program update sends code 31 without the reservation lookup that
                // onStart performs.
                case Jelly.JELLY_PROGRAM_UPDATE_COMPLETE:
                    if (mShortCutView != null)
                    {
                        mShortCutView.update(31, 0, 0, null);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onChannelInformationChanged(int networkID, int tsID, int serviceID)
        {

        }

        /**
         * Each channel start sends code 1 again, the same first code that onStart sends.
         */
        @Override
        public void onChannelStarted(int channelNumber, int startInfo)
        {
            if (mShortCutView != null)
            {
                mShortCutView.update(1, 0, 0, null);
            }
        }

        @Override
        public void onChannelStopped(int stopInfo)
        {

        }

        @Override
        public void onParentalRating(int age)
        {
        }

        @Override
        public void onSignalQulityUpdate(int chNumber, int what, int quality, SignalInfo detailInfo)
        {
            // The level passed on is the quality argument; chNumber, what and detailInfo are not
            // used.
            mShortCutView.updateSignalStrengthLevel(quality);
        }

        @Override
        public void onTotReceived(Date time)
        {
        }

        @Override
        public void onServiceDiscoveryProgress(int what, int freq, boolean isLock)
        {
        }

        @Override
        public void onEWSCallback(int disasterType, int areaCount, String[] areaInfo)
        {
        }

        @Override
        public void onAvailableAudioLanguageCount(int count)
        {
        }

        @Override
        public void onDeviceInitState(int init_state)
        {
        }
    }

    /**
     * Forwards playback and recording changes to the view: code 3 when playing, 6 when recording
     * starts, 9 when it stops, and 10 with what and extra on a recording error.
     */
    private class PlayerListener implements MtvInterface.onPlayerListener
    {
        @Override
        public void onBuffering()
        {
        }

        @Override
        public void onBufferingUpdate(int percent)
        {
        }

        @Override
        public void onLowBuffer()
        {
        }

        @Override
        public void onPlaying()
        {
            if (mShortCutView != null)
            {
                mShortCutView.update(3, 0, 0, null);
            }
        }

        @Override
        public void onStarted()
        {
        }

        @Override
        public void onRecordingStarted()
        {
            if (mShortCutView != null)
            {
                mShortCutView.update(6, 0, 0, null);
            }
        }

        @Override
        public void onRecordingStopped()
        {
            if (mShortCutView != null)
            {
                mShortCutView.update(9, 0, 0, null);
            }
        }

        @Override
        public void onRecordingTime(int time)
        {
        }

        @Override
        public void onRecordingError(int what, int extra)
        {
            if (mShortCutView != null)
            {
                mShortCutView.update(10, what, extra, null);
            }
        }

        @Override
        public void onReplayFailed()
        {
        }

        @Override
        public void onReplayFileGenerated()
        {
        }

        @Override
        public void onCaptureSucceeded(Bitmap bmp)
        {
        }

        @Override
        public void onCaptureError(int what, int extra)
        {
        }

        @Override
        public void onVideoResolutionChanged(int width, int height)
        {
        }

        @Override
        public void onFirstVideoDisplayed()
        {

        }
    }

    /**
     * Passes DSM-CC carousel state to the view: code 22 with the progress, 23 with the version and
     * start path when a download completes, 21 on a version change, and 20 on stop.
     */
    private class DSMCCListener implements MtvInterface.onDSMCCListener
    {
        @Override
        public void onDSMCCProgressCallback(int progress)
        {
            Trace.d("onDSMCCProgressCallback progress = " + progress);
            mShortCutView.update(22, progress, 0, null);
        }

        @Override
        public void onDSMCCDownloadCompletedCallback(int version, String stratFile)
        {

            Trace.d("onDSMCCDownloadCompletedCallback version = " + version + ", path = " + stratFile);
            // The path is kept so that a later onStart replays it with code 23 even if no new
            // download arrives.
            mGingaStartPath = stratFile;
            mShortCutView.update(23, version, 0, mGingaStartPath);

        }

        @Override
        public void onDSMCCVersionChangedCallback(int dsmccVersion)
        {
            Trace.d("onDSMCCVersionChangedCallback version = " + dsmccVersion);
            mShortCutView.update(21, dsmccVersion, 0, null);
        }

        @Override
        public void onDSMCCStopped()
        {
            mShortCutView.update(20, 0, 0, null);
        }

        @Override
        public void onDSMCCDataEventChangedCallback(int dataEventId, int componentId, Boolean isEmptyCarousel)
        {

        }

        @Override
        public void onDSMCCFilesInfoCallback(int componentTag, int dir_size, int[] filesPath_size)
        {

        }

        @Override
        public void onDSMCCFileDownloadCompleteCallback(String fileName, int moduleIdx)
        {

        }

        @Override
        public void onDSMCCAuxiliaryInfoCallback(int command, String text, int duration, int x,
                int y)
        {

        }

        @Override
        public void onDSMCCEventMessageCallback(BMLEventMessage messageInfo)
        {

        }
    }

    /**
     * Handles events relayed through MainActivity. It stays registered while the activity is
     * stopped, so a close request can finish the shortcut even when it is not visible.
     */
    private class SystemEvent implements CommonInterface.OnSystemEventListener
    {

        @Override
        public void onSystemEvent(String type, int arg1, int arg2, Object obj)
        {
            // type must be non-null, since equals is called on it directly.
            if (type.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE"))
            {
                finishActivity();
            }
            else if (type.equals(Intent.ACTION_HEADSET_PLUG))
            {
                if (mShortCutView != null)
                {
                    mShortCutView.update(80, arg1, 0, null);
                }
            }
        }
    }
}
