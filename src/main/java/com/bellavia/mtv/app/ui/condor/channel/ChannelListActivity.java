/*
 * Hosts the channel list view over the playing TV and acts as the go-between: user events from the
 * view become tuning, guide, scheduler, rescan or close actions, and channel and player callbacks
 * from the controller become numeric update codes sent to the view. Controller and view listeners
 * are registered in onStart and removed in onStop, while the system-event listener lives from the
 * first onStart until onDestroy. mLastProcessedUserEvent blocks input after the guide or scheduler
 * is opened until onResume clears it, and onResume also replays updates the player may have sent
 * before the listeners existed.
 */
package com.bellavia.mtv.app.ui.condor.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.epg.TVGuideActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;
import com.bellavia.mtv.app.ui.condor.reservation.SchedulerActivity;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.SignalInfo;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvInterface;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Date;

public class ChannelListActivity extends Activity {

    private MtvController mDTVController = null;

    private ViewChannelList mChannelListView = null;
    private UserEvent mUserEventListener = null;
    private ChannelEventListener mChannelListener = null;
    private PlayerListener mPlayerListener = null;
    private SystemEvent mSystemListener = null;

    /**
     * Code of the last user event taken; 100 is the start value and matches no handled case, so it
     * never blocks input.
     */
    private int mLastProcessedUserEvent = 100;

    private DBChannel mReservationChannel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while the list is open, and the status bar is drawn translucent over
        // the layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.channel_list_activity);

        // The view is created once here, while its listener is attached in each onStart and
        // detached in each onStop.
        mChannelListView = new ViewChannelList(this);
    }

    @Override
    protected void onRestart() {
        Trace.i("onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Trace.i("onStart");
        super.onStart();

        // The controller may be null, and every later use is guarded.
        mDTVController = MtvController.getInstance();

        mUserEventListener = new UserEvent();

        mChannelListView.registerUserEventListener(mUserEventListener);

        // Code 50 is also sent after event 104 clears the channel and program tables.
        mChannelListView.update(50, 0, 0, 0);

        // Created only once, so a stop and restart does not add a second listener to MainActivity;
        // it is removed only in onDestroy.
        if ( mSystemListener == null) {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }

        if (mDTVController != null) {
            mDTVController.initMtvListener();

            mChannelListener = new ChannelEventListener();
            mPlayerListener = new PlayerListener();

            mDTVController.registerChannelEventListener(mChannelListener);
            mDTVController.registerPlayerListener(mPlayerListener);

            // Captions stay hidden while this list is shown; onStop turns them back on.
            mDTVController.setCaptionViewShow(false);
        }

        // Brightness is applied from the stored preference on each start.
        BrightnessUtil.setBrightness(this, this.getWindow(), MTVPreferences.getBrightness(this));
    }

    @Override
    protected void onResume() {
        Trace.i("onResume");
        super.onResume();

        TopContext.setTopContext(this);

        // Clearing the code here reopens input after returning from the guide or scheduler.
        mLastProcessedUserEvent = 100;

        // Opening the guide or scheduler sets contrast to 0.0f, and the stored value is set again
        // on return.
        ContrastUtil.setContrast(this, this.getWindow(), MTVPreferences.getContrast(this));

        mChannelListView.show();
        // If the player is already PLAYING, the updates sent by onStarted and
        // onFirstVideoDisplayed are issued here. Those callbacks may have fired before these
        // listeners were registered.
        if (mDTVController != null && mDTVController.getPlayerState() == MTVMFMediaPlayer.PLAYING) {
            mChannelListView.update(1, 0,0,null);
            mChannelListView.update(4, 0,0,null);
        }
    }

    @Override
    protected void onStop() {
        Trace.i("onStop");
        super.onStop();

        // These static calls on MtvBaseActivity run on every stop; scanStopForOtherActivity pairs
        // with the scan started through event 104.
        MtvBaseActivity.ReCreateParentalDialog();
        MtvBaseActivity.DismissWeakSignalDialog();
        MtvBaseActivity.scanStopForOtherActivity();

        if (mDTVController != null) {
            mDTVController.unregisterChannelEventListener(mChannelListener);
            mDTVController.unregisterPlayerListener(mPlayerListener);

            mChannelListener = null;
            mPlayerListener = null;

            mDTVController.setCaptionViewShow(true);
            // Dropping the reference makes onStart fetch the controller again.
            mDTVController = null;
        }

        mChannelListView.unregisterUserEventListener();
        mUserEventListener = null;

        mChannelListView.hide();
    }

    @Override
    protected void onDestroy() {
        Trace.i("onDestroy");
        super.onDestroy();
        // The system listener is removed here only, matching its one-time creation in onStart.
        if (mChannelListView != null) {
            mChannelListView.destroy();
        }
        if ( mSystemListener != null) {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }
    }

    /**
     * Handles user events from the view by code. The code is stored before the switch, so a 106 or
     * 191 that carries a null channel still blocks further events until onResume.
     */
    protected class UserEvent implements CommonInterface.OnUserEventListener {

        @Override
        public void onUserEvent(int what, int arg1, int arg2, Object obj) {

            // once the guide or the scheduler was opened, further events are ignored until onResume
            if (mLastProcessedUserEvent == 106 || mLastProcessedUserEvent == 191) {
                return;
            }

            mLastProcessedUserEvent = what;

            switch(what) {
            case 101:
                DBChannel createChannel = (DBChannel) obj;
                // The passed channel is matched against the stored channel table; a channel not
                // found there is ignored, and the view gets update 0 only when startTV reports
                // success.
                DBChannel channel = DBChannelManager.find(getBaseContext(), createChannel);

                if (channel != null) {
                    if (MtvBaseActivity.startTV(channel) && null != mChannelListView) {
                        mChannelListView.update(0, 0, 0, null);
                    }
                }

                break;

            case 1001:
                finish();
                break;

            // Opens the guide for the chosen channel by name and physical number with request code
            // 1000, then hides the list and sets contrast to 0.0f until onResume restores it.
            case 106:
                DBChannel chCreate = (DBChannel) obj;
                if (chCreate != null) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), TVGuideActivity.class);
                    intent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", chCreate.mChannelName);
                    intent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", chCreate.mPhysicalNum);

                    startActivityForResult(intent, 1000);

                    mChannelListView.hide();
                    ContrastUtil.setContrast(getBaseContext(), ChannelListActivity.this.getWindow(), 0.0f);
                }
                break;

            // Opens the scheduler in manual reservation mode; the channel is only checked for null
            // and is not passed in the intent.
            case 191:
                DBChannel chReserve = (DBChannel) obj;
                if (chReserve != null) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SchedulerActivity.class);
                    intent.putExtra("com.bellavia.mtv.app.condor.DTV_MANUAL_RESERVE", 1);

                    startActivityForResult(intent, 1000);

                    mChannelListView.hide();
                    ContrastUtil.setContrast(getBaseContext(), ChannelListActivity.this.getWindow(), 0.0f);
                }
                break;

            // Both tables are wiped before the view is updated and a new scan is started, so the
            // scan begins from empty tables.
            case 104:
                DBChannelManager.deleteAll(getBaseContext());
                DBProgramManager.deleteAll(getBaseContext());

                mChannelListView.update(50, 0, 0, null);

                scanStart();

                break;

            default:
                break;
            }
        }
    }

    /**
     * Protected, so a subclass can change how the scan is started.
     */
    protected void scanStart() {
        MtvBaseActivity.scanStartForOtherActivity();
    }

    private class ChannelEventListener implements MtvInterface.onChannelEventListener {

        @Override
        public void onChannelStarted(int channelNumber, int startInfo) {
            if (mChannelListView != null) {
                mChannelListView.update(1, 0, 0, null);
            }
        }

        @Override
        public void onChannelStopped(int retValue) {

            if (mChannelListView != null) {
                // Only a stop with return value 0 reaches the view, as code -1.
                if (retValue == 0)
                    mChannelListView.update(-1, 0, 0, null);
            }
        }

        @Override
        public void onServiceDiscoveryProgress(int what, int freq, boolean isLock) {
            Trace.i("onServiceDiscoveryProgress what = " + what
                    + ", freq = " + freq
                    + ", isLock = " + isLock);
            // Only the completed discovery reaches the view; other events are only traced.
            switch (what) {
                case Jelly.JELLY_SERVICE_DISCOVERY_COMPLETE:
                    if ( mChannelListView != null ) {
                        mChannelListView.update(51, 0, 0, null);
                    }
                    break;
                default:
                    break;
            }

        }

        /**
         * The remaining channel callbacks in this listener are left empty.
         */
        @Override
        public void onChannelInformationChanged(int networkID, int tsID, int serviceID) {
        }

        @Override
        public void onSignalQulityUpdate(int chNumber, int what, int quality, SignalInfo detailInfo) {
        }

        @Override
        public void onParentalRating(int age) {
        }

        @Override
        public void onTotReceived(Date time) {
        }

        @Override
        public void onProgramUpdate(int what, int arg1) {
            Trace.w("channellist onProgramUpdate what = " + what
                    + ", arg1 = " + arg1);
            // Only a completed program update reaches the view.
            switch (what) {
                case Jelly.JELLY_PROGRAM_UPDATE_COMPLETE:
                    if ( mChannelListView != null ) {
                        mChannelListView.update(31, 0, 0, null);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onEWSCallback(int disasterType, int areaCount, String[] areaInfo) {
        }

        @Override
        public void onAvailableAudioLanguageCount(int count) {
        }

        @Override
        public void onDeviceInitState(int state) {
        }

    }

    /**
     * Maps player states to view codes: playing 3, started 1, resolution change 15, first video
     * frame 4; codes 1 and 4 are the ones onResume replays.
     */
    private class PlayerListener implements MtvInterface.onPlayerListener {

        @Override
        public void onCaptureError(int what, int extra) {
        }

        @Override
        public void onCaptureSucceeded(Bitmap bitmap) {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onBufferingUpdate(int rate) {
        }

        @Override
        public void onLowBuffer() {
        }

        @Override
        public void onPlaying() {
            if (mChannelListView != null) {
                mChannelListView.update(3, 0, 0, null);
            }
        }

        @Override
        public void onStarted() {
            if (mChannelListView != null) {
                mChannelListView.update(1, 0, 0, null);
            }
        }

        @Override
        public void onVideoResolutionChanged(int width, int height) {
            if (mChannelListView != null) {
                mChannelListView.update(15, 0, 0, null);
            }
        }

        @Override
        public void onFirstVideoDisplayed() {
            if (mChannelListView != null) {
                mChannelListView.update(4, 0, 0, null);
            }
        }

        /**
         * Recording and replay callbacks are not used by the list.
         */
        @Override
        public void onRecordingStarted() {
        }

        @Override
        public void onRecordingStopped() {
        }

        @Override
        public void onRecordingError(int what, int extra) {
        }

        @Override
        public void onRecordingTime(int time) {
        }

        @Override
        public void onReplayFailed() {
        }

        @Override
        public void onReplayFileGenerated() {
        }

    }
    private class SystemEvent implements CommonInterface.OnSystemEventListener {

        @Override
        public void onSystemEvent(String action, int what, int arg1, Object obj) {
            // action must not be null; only the close action is handled, and it finishes this
            // activity whatever what, arg1 and obj hold.
            if(action.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE")) {
                finish();
            }
        }
    }
}
