/*
 * Runs the live TV screen: it connects the video surface to the DTV controller, sets up the
 * caption view and the clean view, and listens to three sources. DTV events arrive in
 * receivedDTVEvent and are mostly passed on to the clean view. Actions from the clean view arrive
 * in UserEvent, and receiver events arrive in SystemEvent through one receiver shared by every
 * instance. Screens opened over this one report back by result code in onActivityResult. A sleep
 * timer Runnable, posted on the inherited mHandler, stops the TV after the chosen minutes and is
 * dropped on destroy.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.receiver.MTVBroadcastReceiver;
import com.bellavia.mtv.app.core.util.MediaScanner;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.ginga.GingaActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.isdbt.Jelly;

import java.io.IOException;

/**
 * The TV screen: the video surface, the caption view and the clean view over them. Screens opened
 * over it report back through onActivityResult and through the system events of the receiver.
 */
public class MainActivity extends MtvBaseActivity {
    /**
     * Static, so one receiver serves every MainActivity, and the static add and remove methods let
     * other screens listen without a reference to this activity; onCreate registers it and
     * onDestroy unregisters it, both with the application context.
     */
    private static final MTVBroadcastReceiver mBroadcastReceiver = new MTVBroadcastReceiver();

    private final SystemEvent mSystemEvent = new SystemEvent();
    private final UserEvent mUserEvent = new UserEvent();

    /**
     * Posted on result 1051 and removed on user event 1052, on result 1051 again and in onDestroy,
     * so at most one run is pending; when it fires it sends update 60 to the clean view and then
     * stops the TV.
     */
    private final Runnable mSleepTimer = new Runnable() {
        @Override
        public void run() {
            if (mCleanView != null)
                mCleanView.update(60, 0, 0, null);
            stopTV();
        }
    };

    public static void addSystemEventListener(CommonInterface.OnSystemEventListener listener) {
        mBroadcastReceiver.addSystemEventListener(listener);
    }

    public static void removeSystemEventListener(CommonInterface.OnSystemEventListener listener) {
        mBroadcastReceiver.removeSystemEventListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // When the activity is already finishing or the base class has no controller, nothing
        // below runs, so the surface, the clean view and the receiver stay unset.
        if (isFinishing() || mDTVController == null)
            return;

        // Each holder change is forwarded to the controller: size 0 x 0 on creation until
        // surfaceChanged supplies the real size, and a null holder once the surface is destroyed.
        mSurfaceView = new TVSurface(this, new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mDTVController != null)
                    mDTVController.setSurfaceHolder(holder, 0, 0);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mDTVController != null)
                    mDTVController.setSurfaceHolder(holder, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mDTVController != null)
                    mDTVController.setSurfaceHolder(null, 0, 0);
            }
        });
        mCleanView = new CleanView(this);
        // Keys and taps that the clean view turns into user events reach UserEvent below.
        mCleanView.registerUserEventListener(mUserEvent);

        // Captions are drawn into the layout's caption_view container, sized with the two values
        // and shown from the start.
        mDTVController.setCaptionView(this, (LinearLayout) findViewById(R.id.caption_view), null);
        mDTVController.setCaptionSize(20, 23);
        mDTVController.setCaptionViewShow(true);

        mBroadcastReceiver.registerReceiver(getApplicationContext());
        addSystemEventListener(mSystemEvent);

        initialize(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the receiver unregistered before the base class tears down,
        // and the pending sleep timer is dropped so stopTV cannot run on a destroyed screen.
        removeSystemEventListener(mSystemEvent);
        mBroadcastReceiver.unregisterReceiver(getApplicationContext());
        if (mHandler != null)
            mHandler.removeCallbacks(mSleepTimer);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The clean view gets the back key first; the activity handles back normally only when the
        // clean view returns false.
        if (mCleanView != null && mCleanView.onKeyEvent(KeyEvent.KEYCODE_BACK))
            return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode: the screens opened over this one say what
        // to do through the result code they return.
        switch (resultCode) {
            case 120:
                startRecording();
                break;
            case 300:
                // The start path was stored in DSMCC_Info when DTV event 23 arrived.
                Intent ginga = new Intent(this, GingaActivity.class);
                ginga.putExtra("com.bellavia.mtv.app.condor.GINGA_START_PATH", CommonType.DSMCC_Info.mGinga_path);
                startActivity(ginga);
                break;
            case 1051:
                // The old timer is removed before a new one is posted, so a changed setting
                // replaces the countdown; 30 minutes posts it 30 * 60 * 1000 = 1,800,000 ms ahead,
                // while 0 or less leaves no timer.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mSleepTimer);
                    int minutes = MTVPreferences.getSleepTimer(this);
                    if (minutes > 0)
                        mHandler.postDelayed(mSleepTimer, minutes * 60 * 1000L);
                }
                break;
            case 1052:
                // Closes the sleep alert, whose close (user event 1052) cancels the timer.
                if (mCleanView != null)
                    mCleanView.update(61, 0, 0, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void receivedDTVEvent(int event, int arg1, int arg2, Object obj) {
        // Event codes are passed to the clean view unchanged, except 7, which it receives as 6,
        // and 12, which starts a recording with no view update.
        switch (event) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 10:
            case 11:
                if (mCleanView != null)
                    mCleanView.update(event, arg1, arg2, obj);
                // A recording ended by an error (a full storage) is saved too.
                if (event == 9 || event == 10)
                    scanRecordedFile();
                break;
            case 7:
                if (mCleanView != null)
                    mCleanView.update(6, arg1, arg2, obj);
                break;
            case 12:
                startRecording();
                break;
            case 20:
                // For events 20 to 23 the shared DSMCC_Info is updated before the clean view is
                // told, so the view reads the new state, progress or path.
                CommonType.DSMCC_Info.init();
                if (mCleanView != null)
                    mCleanView.update(event, arg1, arg2, obj);
                break;
            case 21:
                CommonType.DSMCC_Info.mState = CommonType.DSMCC_STATE.DSMCC_DOWNLOADING;
                if (mCleanView != null)
                    mCleanView.update(event, arg1, arg2, obj);
                break;
            case 22:
                CommonType.DSMCC_Info.mProgress = arg1;
                if (mCleanView != null)
                    mCleanView.update(event, arg1, arg2, obj);
                break;
            case 23:
                CommonType.DSMCC_Info.mState = CommonType.DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED;
                CommonType.DSMCC_Info.mGinga_path = (String) obj;
                if (mCleanView != null)
                    mCleanView.update(event, arg1, arg2, obj);
                break;
            case 90:
                if (mSurfaceView != null)
                    mSurfaceView.setVideoResolution(arg1, arg2);
                break;
            default:
                break;
        }
    }

    private void startRecording() {
        // The generated name is kept in mRecordFileName for scanRecordedFile to use when the
        // recording ends; a null name sends nothing, and otherwise the handler gets message 3
        // carrying the name.
        mRecordFileName = Util.generateFileName(this, 0);
        if (mHandler != null && mRecordFileName != null)
            mHandler.sendMessage(mHandler.obtainMessage(3, mRecordFileName));
    }

    private void scanRecordedFile() {
        if (mRecordFileName == null)
            return;
        try {
            // The scan is given the name plus ".mp4", so a recording started as "rec1" is scanned
            // as "rec1.mp4"; a failed scan is only logged.
            MediaScanner.startMediaScan(this, mRecordFileName + ".mp4");
        } catch (IOException e) {
            Trace.e("media scan failed " + e);
        }
    }

    private void endApp() {
        // While a recording runs, the activity does not finish here; it sets
        // mFinishAfterRecordStopped and stops the recording instead.
        if (mDTVController != null && mDTVController.isRecording()) {
            mFinishAfterRecordStopped = true;
            mDTVController.stopRec(true);
        } else {
            finish();
            // finishActivity(0) also closes any activity this one started for result with request
            // code 0, which is how UserEvent starts ShortCutActivity.
            finishActivity(0);
        }
    }

    private class UserEvent implements CommonInterface.OnUserEventListener {
        @Override
        public void onUserEvent(int keyCode, int param1, int param2, Object param3) {
            // Key 1000 opens ShortCutActivity for result, passing the current signal quality and
            // the clean view's Ginga start path; its answer comes back through onActivityResult.
            switch (keyCode) {
                case 1000:
                    Intent intent = new Intent(MainActivity.this, ShortCutActivity.class);
                    intent.putExtra("com.bellavia.mtv.app.condor.DTV_SIGNAL_STRENGTH", mCurrentSQ);
                    intent.putExtra("com.bellavia.mtv.app.condor.GINGA_START_PATH", mCleanView.getGingaStartPath());
                    startActivityForResult(intent, 0);
                    break;
                case 121:
                    if (mDTVController != null)
                        mDTVController.stopRec(true);
                    break;
                case 1052:
                    if (mHandler != null)
                        mHandler.removeCallbacks(mSleepTimer);
                    break;
                default:
                    break;
            }
        }
    }

    private class SystemEvent implements CommonInterface.OnSystemEventListener {
        @Override
        public void onSystemEvent(String eventName, int param1, int param2, Object param3) {
            // param3 carries an Intent for the reservation and video size events and a Rect for
            // GINGA_STARTED, and param1 is what the battery event compares with the saved limit.
            switch (eventName) {
                case "com.bellavia.mtv.app.condor.RESERVATION_START":
                    startReservation((Intent) param3);
                    break;
                case "com.bellavia.mtv.app.condor.RESERVATION_STOP":
                    // Only a running recording is stopped, with mReservationState set to 5 first;
                    // with no recording the stop request is ignored.
                    if (mDTVController != null && mDTVController.isRecording()) {
                        mReservationState = 5;
                        mDTVController.stopRec(true);
                    }
                    break;
                case "com.bellavia.mtv.app.condor.MTV_APP_TERMINATE":
                    endApp();
                    break;
                case "com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE":
                    Intent intent = (Intent) param3;
                    if (mSurfaceView == null)
                        break;
                    // The LEFT extra alone decides: when present, all four edges are read and any
                    // missing one becomes 0, so LEFT=0, TOP=0, RIGHT=320, BOTTOM=240 gives Rect(0,
                    // 0, 320, 240); without it the saved screen size is restored.
                    if (intent.hasExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_LEFT"))
                        mSurfaceView.setScreenSize(new Rect(
                                intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_LEFT", 0),
                                intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_TOP", 0),
                                intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_RIGHT", 0),
                                intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_BOTTOM", 0)));
                    else
                        mSurfaceView.setScreenSize(MTVPreferences.getScreenSize(MainActivity.this));
                    break;
                case "com.bellavia.mtv.app.condor.GINGA_STARTED":
                    // While Ginga runs, the video takes the Rect Ginga supplies; GINGA_TERMINATED
                    // puts back the saved size, and the clean view gets update 24 or 25 for the
                    // two.
                    if (mSurfaceView != null)
                        mSurfaceView.setScreenSize((Rect) param3);
                    if (mCleanView != null)
                        mCleanView.update(24, 0, 0, null);
                    break;
                case "com.bellavia.mtv.app.condor.GINGA_TERMINATED":
                    if (mSurfaceView != null)
                        mSurfaceView.setScreenSize(MTVPreferences.getScreenSize(MainActivity.this));
                    if (mCleanView != null)
                        mCleanView.update(25, 0, 0, null);
                    break;
                case "com.bellavia.mtv.app.condor.DTV_MUTE":
                case "com.bellavia.mtv.app.condor.DTV_UNMUTE":
                    if (mDTVController != null)
                        mDTVController.mute(eventName.equals("com.bellavia.mtv.app.condor.DTV_MUTE"));
                    break;
                case Intent.ACTION_USER_PRESENT:
                    // TV restarts only when the controller reports Jelly.JELLY_STATE_READY; the
                    // last watched channel is used, else the first in the database, and nothing
                    // plays if the database is empty.
                    if (mDTVController != null && mDTVController.getServiceState() == Jelly.JELLY_STATE_READY) {
                        DBChannel channel = DBChannelManager.find(MainActivity.this, MTVPreferences.getLastChannel(MainActivity.this));
                        if (channel == null)
                            channel = DBChannelManager.getFirst(MainActivity.this);
                        if (channel != null)
                            startTV(channel);
                    }
                    break;
                case Intent.ACTION_USER_BACKGROUND:
                    stopTV();
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // A limit of 0 or less turns the check off; with a limit of 15, a param1 of 10
                    // ends the app, and 15 or more keeps it running.
                    int limit = MTVPreferences.getBatteryLimit(MainActivity.this);
                    if (limit > 0 && param1 < limit)
                        endApp();
                    break;
                default:
                    break;
            }
        }
    }
}
