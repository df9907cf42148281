/*
 * Base activity for a broadcast TV screen: it holds the process-wide MtvController, a DTVHandler
 * that queues start, stop, scan and record requests, and the dialogs for scanning, weak signal,
 * antenna notice, usage consent and parental lock. onCreate initializes the controller and
 * registers three listener objects. onStart, split by API level, reinitializes when needed, binds
 * MTVService and tunes the stored channel or starts a scan. onStop tears the controller down, or
 * defers that to the recording callbacks while a recording is running. Native callbacks arrive in
 * ChannelEventListener, PlayerListener and DSMCCListener, which update the channel and program
 * databases and forward numbered events to the receivedDTVEvent hook; most state is static so
 * other activities can call startTV and the dialog helpers through sInstance and mHandler.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavorite;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.core.sound.SoundManager;
import com.bellavia.mtv.app.core.util.MemoryStatus;
import com.bellavia.mtv.app.core.util.Thumbnail;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.analytics.MTVAnalytics;
import com.bellavia.mtv.app.ui.condor.dialog.DialogAntenna;
import com.bellavia.mtv.app.ui.condor.dialog.DialogParentalLock;
import com.bellavia.mtv.app.ui.condor.dialog.DialogScan;
import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ProgramList;
import com.bellavia.mtv.isdbt.SignalInfo;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvInterface;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity, its inner listeners and DTVHandler all share the static fields below, so a new
 * instance of the activity inherits whatever the previous one left set, such as dialogs, the
 * controller and the lock state.
 */
public class MtvBaseActivity extends Activity {
    /**
     * Assigned only in onCreate and never cleared here, so after destruction it still points at
     * the old activity; isBaseInstance adds an isDestroyed check for that reason, and startTV
     * reaches receivedDTVEvent through it.
     */
    private static MtvBaseActivity sInstance = null;
    /**
     * Created lazily by startAnalytics and set to null in onDestroy; every send is guarded by a
     * null check, so nothing is reported until usage consent has started analytics.
     */
    private static MTVAnalytics mAnalytics = null;
    /**
     * Several teardown paths set this to null after terminateTV, which is why nearly every use is
     * null-checked; onStart fetches a new instance and reinitializes when it finds it null or
     * uninitialized.
     */
    protected static MtvController mDTVController = null;
    protected static TVSurface mSurfaceView = null;
    protected static CleanView mCleanView = null;
    /**
     * Only read by scanStart, which seeds the scan dialog's progress with it each time the dialog
     * is shown.
     */
    private static int mLastScannedProgress = 0;
    /**
     * Passed to the scan dialog by scanStart only when it is non-zero.
     */
    private static int mLastLockedChannelCount = 0;
    /**
     * Non-null while a scan dialog exists; SkipNativeCallback then drops channel and program
     * callbacks, and onStart and the antenna dialog do not tune a channel.
     */
    private static DialogScan mScanDialog = null;
    protected static AlertDialog mSignalWeakDialog = null;
    protected static AlertDialog mBlockedDialog = null;
    protected static DialogParentalLock mParentalDialog = null;
    /**
     * Set and cleared by setViewParentalBlock and by a completed password dialog; while true,
     * weak-signal reports reset the counter instead of counting, so no weak-signal popup appears
     * over a block dialog.
     */
    static boolean mParentalBlockState = false;
    /**
     * Created in onCreate and set to null in releaseAllInstances; startTV and
     * scanStartForOtherActivity return false while it is null.
     */
    protected static DTVHandler mHandler = null;
    /**
     * Physical number of the channel last passed to startTV; onChannelStarted and
     * onSignalQulityUpdate ignore callbacks for any other channel, and it is reset to -1 in onStop
     * and scanStart.
     */
    private static int mCurrentChannelNumber = -1;
    /**
     * Set by unlockParentalRating and cleared when the channel stops or its service changes, so an
     * unlock lasts only for the channel it was given on.
     */
    protected static boolean mParentalRatingUnlocked = false;
    /**
     * True only while setLocked has disabled the keyguard; onRestart and the recording-stopped and
     * recording-error callbacks read it through isLockState.
     */
    private static boolean mLockState = false;
    private static KeyguardManager mKeyguardManager = null;   //Lock Screen
    private static KeyguardManager.KeyguardLock mKeyguardLock = null;   //Lock Screen
    /**
     * Mutes the controller when run; onStart and initializeTV remove any pending post of it from
     * mHandler before unmuting, so a queued mute cannot silence playback right after it is
     * started.
     */
    protected static Runnable mMute = new Runnable(){
        @Override
        public void run(){
            if(mDTVController != null)
                mDTVController.mute(true);
        }
    };

    /**
     * Read from a developer preference in onCreate; when true, DSMCC version and progress events
     * are not forwarded and onChannelStarted reports a DSMCC download as completed by itself.
     */
    private boolean mDeveloperModeGinga = false;
    private String mInterruptPkgName = null;
    /**
     * Latest quality value reported for the current channel by onSignalQulityUpdate.
     */
    protected int mCurrentSQ = 0;
    protected ChannelEventListener mChannelEventListener = null;
    protected PlayerListener mPlayerListener = null;
    protected DSMCCListener mDSMCCListener = null;
    /**
     * Merged with the controller's channel list when a scan completes, then set to null so it is
     * used for one scan only.
     */
    private ChannelList[] mBlockedScanInfo = null;
    /**
     * Count of consecutive weak-signal reports; any quality update, channel start or weak-signal
     * dialog action sets it back to 0.
     */
    private int mWeakSignalOccurCount = 0;
    /**
     * Number of consecutive weak reports needed before WeakSignalPopup is shown.
     */
    private final int WEAK_SIGNAL_LIMIT = 5;
    /**
     * Set when the user cancels the weak-signal popup; weak reports are then ignored until the
     * next onChannelStarted clears it.
     */
    private boolean mWeakSingnalNotCheck = false;

    private final int DELAY_FOR_FINISH_APP_AFTER_SHOWING_DEFAULT_LAYOUT = 0;

    /**
     * Reservation progress, -1 when none: startReservation sets 0, 1 or 6; onPlaying moves 0 to 1;
     * onStarted moves 6 to 7 and 7 back to -1; onRecordingStarted moves 1 to 2; recording stop or
     * error moves 2 or 5 (and, on error, 1) to 4; onStop resets it to -1.
     */
    protected int mReservationState = -1;
    /**
     * End time taken from the reservation intent, used to arm and disarm the stop alarm; -1 means
     * no alarm is armed by this code.
     */
    protected long mReservationEndTime = -1;
    /**
     * File name passed along with message 3 when onPlaying re-sends a pending record request.
     */
    protected String mRecordFileName = null;
    protected DialogAntenna mAntennaDialog = null; // Antenna Notice Popup
    private AlertDialog mTvUsage = null;
    /**
     * Age from the latest onParentalRating call; reset to -1 when the channel stops or its service
     * changes.
     */
    protected int mParentalRatingAge = -1;

    /**
     * Messenger to MTVService, set when the service connects; register and unregister messages are
     * sent only while it is non-null.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Set right after bindService and cleared by onStop or a disconnect, so onStop unbinds only
     * once per start.
     */
    private boolean mIsBound;

    /**
     * Set by finishApp while recording; the recording-stopped or recording-error callback then
     * terminates the controller and finishes the activity.
     */
    protected boolean mFinishAfterRecordStopped = false;
    /**
     * Set by onStop while recording; the recording callbacks then terminate the controller without
     * finishing, and onStart clears it when the activity returns first.
     */
    private boolean mFinisWaithAfterRecordStopped = false;

    /**
     * Posted by the recording callbacks so that finish runs after the callback has returned.
     */
    private Runnable mFinish = new Runnable(){
        public void run(){
            finish();
        }
    };

    /**
     * Replies from MTVService land here and are passed to the base Handler, which does nothing
     * with them.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Sent as replyTo in the register message on connect and the unregister message in onStop.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private ServiceConnection mConnection = new ServiceConnection() {
        // Wraps the service binder in a Messenger and sends message 1 with this activity's
        // messenger as replyTo; a RemoteException is ignored, leaving the activity running without
        // that registration.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Trace.i("onServiceConnected");

            mServiceMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                if (mServiceMessenger != null)
                    mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        // Clears mIsBound so onStop neither sends the unregister message nor unbinds after the
        // service has gone away.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Trace.i("onServiceDisconnected");
            mIsBound = false;
        }
    };

    /**
     * Order matters here: directories first, then the call check, which finishes before any
     * controller setup; mHandler is created before initializeTV because that removes pending mute
     * callbacks from it and startTV needs it. When the activity is recreated from saved state with
     * an already initialized controller, initialization is skipped and only the listeners are
     * replaced.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.i("onCreate savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Set before anything else so static helpers such as startTV can reach this instance as
        // soon as it exists.
        sInstance = this;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Trace.i(packageInfo.packageName + " version = " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        TopContext.setTopContext(this);

        // make TV directories
        createDirPath();

        // Handling Incoming Call
        if(SoundManager.isCalling(this))
        {
            // With no delay and mHandler possibly not yet created, finishApp falls back to a new
            // Handler; returning here skips the controller and listener setup.
            finishApp(R.string.calling_when_starting, 0);
            return;
        }

        // On M and later the window keeps the screen on and lays out with no limits; older
        // versions get a translucent status bar instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON
                    | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            getWindow().addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // set test mode
        mDeveloperModeGinga = MTVPreferences.getDevFeature(this, "DEV_FEATURE_GINGA");
        if(mDeveloperModeGinga) {
            Toast.makeText(this, "DEV_FEATURE_GINGA ENABLED!!!!", Toast.LENGTH_LONG).show();
        }

        // File mode is set on the controller class before the instance is fetched and initialized
        // below.
        boolean fileMode = MTVPreferences.getDevFeature(this, "DEV_FEATURE_FILE_MODE");
        MtvController.setFileMode(fileMode);
        if(fileMode) {
            Toast.makeText(this, "DEV_FEATURE_FILE_MODE ENABLED!!!!", Toast.LENGTH_LONG).show();
        }

        // Replaces any handler left by a previous instance, so messages queued on the old one are
        // no longer removed by this instance.
        mHandler = new DTVHandler();
        // The service is started here and only bound in onStart, so it keeps running between
        // binds.
        Intent intent = new Intent(this, MTVService.class);
        startService(intent);

        mDTVController = MtvController.getInstance();
        // Initialization runs on a fresh start, or when a saved state exists but the controller is
        // not initialized; a failed initialization finishes the activity at once.
        if (!(savedInstanceState != null && mDTVController.isInitialized()) ) {
            if (initializeTV(this) == false)
            {
                finish();
                return;
            }
        }

        // Drops listeners left registered by any earlier instance, so only the three listeners
        // created next receive controller callbacks.
        mDTVController.unregisterAllListener();
        mChannelEventListener = new ChannelEventListener();
        mPlayerListener = new PlayerListener();
        mDSMCCListener = new DSMCCListener();
        mDTVController.registerChannelEventListener(mChannelEventListener);
        mDTVController.registerPlayerListener(mPlayerListener);
        mDTVController.registerDSMCCListener(mDSMCCListener);
    }

    public static boolean isBaseInstance(){
    return (sInstance != null && !sInstance.isDestroyed());
    }

    /**
     * Dispatches on the launch intent's action and its service ID and physical channel extras,
     * both -1 when absent. On M and later a reservation start is left to onStartForM; before M it
     * is handled here. Every path ends by clearing the program guide table.
     */
    protected void initialize(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        int serviceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
        int reservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The channel is looked up by physical number and service ID; when it exists it
            // becomes the last channel, and either the antenna notice (whose dismiss listener
            // tunes it) or startTV follows. An unknown channel does nothing.
            if(action != null && "com.bellavia.mtv.app.condor.DTV_START".equals(action)){
                DBChannel ch = new DBChannel();
                ch.mPhysicalNum = reservePCh;
                ch.mServiceID = serviceID;

                DBChannel channel = DBChannelManager.find(this, ch);
                if(channel != null) {
                    MTVPreferences.setLastChannel(this, channel);
                    if(MTVPreferences.getAlertAntenna(this) != true) {
                        showAlertAntenna();
                    }
                    else {
                        MtvBaseActivity.startTV(channel);
                    }
                }
            }
            else if(action == null || (action != null && !"com.bellavia.mtv.app.condor.RESERVATION_START".equals(action))) {
                // Any action other than a reservation start, including none, shows the antenna
                // notice until the user has checked its box once.
                if(MTVPreferences.getAlertAntenna(this) != true)
                    showAlertAntenna();
            }
        }
        else {
            if(action != null && "com.bellavia.mtv.app.condor.RESERVATION_START".equals(action)) {
                // Both IDs must be positive; otherwise the stored last channel, or the first one
                // when that lookup fails, is tuned, and nothing happens when the channel table is
                // empty.
                if(serviceID > 0 && reservePCh > 0) {
                    startReservation(intent);
                }
                else 
                if(DBChannelManager.getCount(this) >= 1) {
                    DBChannel channel = DBChannelManager.find(this, MTVPreferences.getLastChannel(this));
                    if(channel == null)
                        channel = DBChannelManager.getFirst(this);
                    MtvBaseActivity.startTV(channel);
                }
            }
            else
            if(action != null && "com.bellavia.mtv.app.condor.DTV_START".equals(action)){
                DBChannel ch = new DBChannel();
                ch.mPhysicalNum = reservePCh;
                ch.mServiceID = serviceID;

                DBChannel channel = DBChannelManager.find(this, ch);
                if(channel != null){
                    MTVPreferences.setLastChannel(this, channel);
                    if(MTVPreferences.getAlertAntenna(this) != true) {
                        showAlertAntenna();
                    }
                    else {
                        MtvBaseActivity.startTV(channel);
                    }
                }
            }
            else if(MTVPreferences.getAlertAntenna(this) != true)
                showAlertAntenna();
        }

        // Cleared on every call whichever branch ran; onProgramUpdate refills it when guide data
        // arrives.
        DBProgramManager.deleteAll(this);
    }

    /**
     * Acts only when both extras are positive and the channel is in the database; it does not call
     * setIntent, so getIntent elsewhere keeps returning the intent the activity was started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Trace.e("onNewIntent");

        int serviceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
        int reservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);

        if(serviceID > 0 && reservePCh > 0) {
            DBChannel ch = new DBChannel();
            ch.mPhysicalNum = reservePCh;
            ch.mServiceID = serviceID;

            DBChannel channel = DBChannelManager.find(getBaseContext(), ch);
            if(channel != null)
                MtvBaseActivity.startTV(channel);
        }
    }

    @Override
    protected void onRestart() {
        Trace.i("onRestart");
        super.onRestart();
        // A call in progress ends the activity and releases the controller, dialogs and handler
        // right away instead of waiting for onStop.
        if(SoundManager.isCalling(this))
        {
            finishApp(R.string.calling_when_starting, 0);
            releaseAllInstances();
            return;
        }

        // On M and later, once the intent's action has been cleared (onChannelStarted does this
        // after a reservation starts) and the keyguard is not disabled by setLocked, the window
        // stops showing over the lock screen.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent reserv_intent = getIntent();
            if (reserv_intent != null) {
                if(reserv_intent.getAction() == null) {
                    if (isLockState() != true)
                        getWindow().clearFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        }

    }

    /**
     * The two variants differ only in reservation handling: onStartForM checks the intent for a
     * reservation start before tuning.
     */
    @Override
    protected void onStart() {
        Trace.i("chantest3 onStart");
        super.onStart();
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                onStartForM(this);
        else
            onStartForL(this);
    }
    /**
     * Runs before M: refreshes directories and usage consent, rebuilds the controller if onStop
     * terminated it, binds the service, then tunes the stored channel or starts a scan and finally
     * unmutes.
     */
    private void onStartForL(Context context) {
        Trace.i("onStart");
        super.onStart();

        // make TV directories
        createDirPath();

        checkTVUsage();

        // The keyguard objects are created once and reused by setLocked; releaseAllInstances
        // clears them.
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("MyKeyguardLock");
        }

        // A new start cancels any teardown onStop left pending on a recording, so the recording
        // callbacks will not terminate the controller of this run.
        mFinisWaithAfterRecordStopped = false;

        // onStop sets the field to null after terminateTV, so a restart lands here and takes the
        // reinitialization branch below.
        if(mDTVController == null)
            mDTVController = MtvController.getInstance();
        
        // New listeners are registered only when the controller had to be reinitialized; otherwise
        // the ones registered in onCreate stay in place.
        if (!mDTVController.isInitialized()) {
            if (initializeTV(this) == false)
            {
                finish();
                return;
            }

            mChannelEventListener = new ChannelEventListener();
            mPlayerListener = new PlayerListener();
            mDSMCCListener = new DSMCCListener();
            mDTVController.registerChannelEventListener(mChannelEventListener);
            mDTVController.registerPlayerListener(mPlayerListener);
            mDTVController.registerDSMCCListener(mDSMCCListener);

            // Caption setup runs once per controller; 20 and 23 are passed to setCaptionSize as
            // they stand.
            if (!mDTVController.isInitializedCaption()) {
                mDTVController.setCaptionView(this, (LinearLayout)findViewById(R.id.caption_view), null);
                mDTVController.setCaptionSize(20, 23);
                mDTVController.setCaptionViewShow(true);
            }
        }

        Intent intent = new Intent(this, MTVService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Marked bound immediately rather than on connection, so onStop unbinds after every start
        // even if the connection never completed.
        mIsBound = true;

        if (mDTVController == null) {
            return;
        }

        // Auto-tuning happens only when the controller reports the ready state, so it does not
        // interrupt a running scan or playback.
        if (mDTVController.getServiceState() == Jelly.JELLY_STATE_READY) {

            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // Nothing is tuned or scanned while the device is locked.
            boolean locked = km.inKeyguardRestrictedInputMode();
            if(!locked)
            {
                if (DBChannelManager.getCount(this) >= 1) {

                    DBChannel channel = DBChannelManager.find(this,
                            MTVPreferences.getLastChannel(this));
                    if (channel == null)
                        channel = DBChannelManager.getFirst(this);

                    // The last stored channel is preferred, then the first stored one; no channel
                    // is tuned while a scan or antenna dialog is open, since their own handlers do
                    // it.
                    if (mScanDialog == null && channel!= null && mAntennaDialog == null)
                        MtvBaseActivity.startTV(channel);
                } else {
                    if (mScanDialog == null && mAntennaDialog == null) {
                        // There is no scanned channel. Start scan now.
                        scanStart();
                    }
                }
            }
        }

        // Playback is unmuted unless SoundManager reports the device in mute mode; onStop mutes it
        // again.
        if (!SoundManager.isMuteMode(getApplicationContext())) {
            if(mHandler != null)
                mHandler.removeCallbacks(mMute);
            mDTVController.mute(false);
        }
    }

    /**
     * Same sequence as onStartForL, except that a reservation-start intent replaces auto-tuning;
     * such an intent with missing IDs tunes nothing at all.
     */
    private void onStartForM(Context context) {

        // make TV directories
        createDirPath();

        checkTVUsage();

        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("MyKeyguardLock");
        }

        mFinisWaithAfterRecordStopped = false;

        if(mDTVController == null)
            mDTVController = MtvController.getInstance();

        if (!mDTVController.isInitialized()) {
            if (initializeTV(this) == false)
            {
                finish();
                return;
            }

            mChannelEventListener = new ChannelEventListener();
            mPlayerListener = new PlayerListener();
            mDSMCCListener = new DSMCCListener();
            mDTVController.registerChannelEventListener(mChannelEventListener);
            mDTVController.registerPlayerListener(mPlayerListener);
            mDTVController.registerDSMCCListener(mDSMCCListener);

            if (!mDTVController.isInitializedCaption()) {
                mDTVController.setCaptionView(this, (LinearLayout)findViewById(R.id.caption_view), null);
                mDTVController.setCaptionSize(20, 23);
                mDTVController.setCaptionViewShow(true);
            }
        }

        Intent intent = new Intent(this, MTVService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        if (mDTVController == null) {
            return;
        }

        // Absent extras fall back to -1, which fails the positive checks below.
        Intent reserv_intent = getIntent();
        String action = null;
        int serviceID = -1;
        int reservePCh = -1;

        if(reserv_intent != null){
            action = reserv_intent.getAction();
            serviceID = reserv_intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
            reservePCh = reserv_intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
        }

        // After a reservation starts, onChannelStarted clears the intent's action, so later starts
        // reach the ready-state branch instead of repeating the reservation.
        if(action != null && "com.bellavia.mtv.app.condor.RESERVATION_START".equals(action)) {
            if(serviceID > 0 && reservePCh > 0) {
                startReservation(reserv_intent);
            }
        } else if (mDTVController.getServiceState() == Jelly.JELLY_STATE_READY) {

            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            boolean locked = km.inKeyguardRestrictedInputMode();
            if(!locked)
            {
                if (DBChannelManager.getCount(this) >= 1) {

                    DBChannel channel = DBChannelManager.find(this,
                            MTVPreferences.getLastChannel(this));
                    if (channel == null)
                        channel = DBChannelManager.getFirst(this);

                    if (mScanDialog == null && channel!= null && mAntennaDialog == null)
                        MtvBaseActivity.startTV(channel);
                } else {
                    if (mScanDialog == null && mAntennaDialog == null) {
                        // There is no scanned channel. Start scan now.
                        scanStart();
                    }
                }
            }
        }

        if (!SoundManager.isMuteMode(getApplicationContext())) {
            if(mHandler != null)
                mHandler.removeCallbacks(mMute);
            mDTVController.mute(false);
        }
    }

    /**
     * Apart from logging, this only passes focus changes to the base class.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Trace.i("onWindowFocusChanged ");
        super.onWindowFocusChanged(hasFocus);

        if (mDTVController == null) {
            return;
        }
    }

    /**
     * Dialog helpers take their context from TopContext, so setting it on each resume makes new
     * dialogs attach to this activity.
     */
    @Override
    protected void onResume() {
        Trace.i("onResume ");
        super.onResume();

        TopContext.setTopContext(this);
    }

    /**
     * When the activity is finishing, message 4 asks the handler to stop the TV before onStop
     * releases everything.
     */
    @Override
    protected void onPause() {
        Trace.i("onPause");
        super.onPause();

        if (mDTVController == null) {
            return;
        }
        if (this.isFinishing() && mHandler != null)
            mHandler.sendEmptyMessage(4);
    }

    /**
     * Disconnects from the service, restores the keyguard and clears reservation state on every
     * stop. A finishing activity releases everything; otherwise the controller is terminated so
     * onStart rebuilds it, unless a recording is running, in which case the recording callbacks
     * finish the teardown.
     */
    @Override
    protected void onStop() {
        Trace.i("onStop");
        super.onStop();

        // Set to -1 so late channel and signal callbacks no longer match any requested channel.
        mCurrentChannelNumber = -1;

        // The unregister message (2) goes before unbinding so the service sees it while still
        // connected.
        if(mIsBound){
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                if (mServiceMessenger != null)
                    mServiceMessenger.send(msg);
            } catch (RemoteException e) {}

            unbindService(mConnection);
            mIsBound = false;
        }

        // Re-enables the keyguard only if setLocked(true) had disabled it; otherwise this call
        // changes nothing.
        setLocked(this, false);

        // A pending reservation stop alarm is cancelled because the reservation state is dropped
        // just below.
        if(mReservationEndTime > 0)
            MTVReservation.setStopAlarm(this, mReservationEndTime, false);
        mReservationEndTime = -1;

        mReservationState = -1;

        // A finishing activity releases everything here; onDestroy then finds the controller null
        // and skips releasing again.
        if (isFinishing()) {
            Trace.i("onStop isFinishing() == true");
            releaseAllInstances();
        } else {

            // The scan dialog is destroyed so a later onStart can tune or start a new scan.
            if (mScanDialog != null) {
                mScanDialog.destroy();
                mScanDialog = null;
            }

            if (mDTVController != null) {
                mDTVController.mute(true);

                // Stopping a recording is asynchronous: the flag makes onRecordingStopped or
                // onRecordingError terminate the controller later, so this returns before
                // terminateTV.
                if (mDTVController.isRecording()){
                    mDTVController.stopRec(true);
                    mFinisWaithAfterRecordStopped = true;
                    return;
                }
                // A record request still waiting for playback would otherwise run against the next
                // controller.
                if (mHandler!=null && mHandler.hasMessages(3))
                    mHandler.removeMessages(3);

                if(mDTVController != null)
                {
                    // Termination sets the field to null, so onStartForL or onStartForM take their
                    // reinitialization branch on the next start.
                    mDTVController.unregisterAllListener();
                    mDTVController.terminateTV();
                    mDTVController = null;
                }

                SoundManager.setForceUse(0);
                TopContext.setTopContext(null);
                // Event 3 carries the package last seen on top by isTVApplicationTopMost, or null
                // if it never ran.
                if (mAnalytics != null)
                    mAnalytics.send(this, 3, 0, mInterruptPkgName);
            }
        }
    }

    /**
     * Sends analytics event 2 and drops the analytics object, releases the controller only if
     * onStop has not already done so, and clears the broadcast SD path.
     */
    @Override
    protected void onDestroy() {
        Trace.i("onDestroy");

        if (mAnalytics != null) {
            mAnalytics.send(this, 2, 0, null);
            mAnalytics = null;
        }

        if (mDTVController != null)
            releaseAllInstances();

        CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST = null;
        super.onDestroy();
    }

    /**
     * Recomputes the shared storage paths from this context on every create and start; the DSMCC
     * and thumbnail folders are created under the app's private files directory and marked to
     * prevent media scanning.
     */
    private void createDirPath() {
        CommonType.DSMCC_PATH = getFilesDir().getPath() + "/DSMCC/";
        Util.checkDirnMakeDir(CommonType.DSMCC_PATH);
        Util.preventMediaScan(CommonType.DSMCC_PATH);

        CommonType.THUMBNAIL_PATH = getFilesDir().getPath() + "/THUMBNAIL_PATH/";
        Util.checkDirnMakeDir(CommonType.THUMBNAIL_PATH);
        Util.preventMediaScan(CommonType.THUMBNAIL_PATH);

        CommonType.MY_TV_FILES_PHONE_PATH = MemoryStatus.getInternalDirectoryPath(this) + "/MobileTV/";
        // When no external path is reported, MY_TV_FILES_SD_PATH keeps whatever value it had
        // before.
        String sd_path = MemoryStatus.getExternalDirectoryPath(this);
        if(sd_path != null)
            CommonType.MY_TV_FILES_SD_PATH = sd_path + "/MobileTV/";
    }

    /**
     * Unregisters this instance's listeners, stops a running scan, closes all dialogs, drops the
     * handler and terminates the controller; after it, startTV returns false until a new onCreate
     * creates a handler.
     */
    private void releaseAllInstances() {
        Trace.i("releaseAllInstances");
        if(mDTVController != null) {
            mDTVController.unregisterChannelEventListener(mChannelEventListener);
            mDTVController.unregisterPlayerListener(mPlayerListener);
            mDTVController.unregisterDSMCCListener(mDSMCCListener);
            if(mDTVController.getServiceState() == Jelly.JELLY_STATE_SCANNING)
                mDTVController.stopScan();
        }

        if (mScanDialog != null) {
            mScanDialog.destroy();
            mScanDialog = null;
        }

        if(mSignalWeakDialog != null){
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }

        if(mAntennaDialog != null){
            mAntennaDialog.dismiss();
            mAntennaDialog.destroy();
            mAntennaDialog = null;
        }

        mChannelEventListener = null;
        mPlayerListener = null;
        mDSMCCListener = null;

        if (mHandler != null) {
            // Only a pending channel change is removed before the handler reference is dropped.
            mHandler.removeMessages(1);
            mHandler = null;
        }

        if(mDTVController != null) {
            mDTVController.terminateTV();
            mDTVController = null;
        }

        SoundManager.setForceUse(0);

        // The keyguard objects are forgotten and the flag cleared; setLocked recreates the objects
        // when next needed.
        mKeyguardManager = null;
        mKeyguardLock = null;
        mLockState = false;

        TopContext.setTopContext(null);
    }

    /**
     * Shows at most one antenna notice. On dismiss it saves the checkbox state, which decides
     * whether initialize shows the notice again, then tunes the stored or first channel, or starts
     * a scan when none are stored, and only then releases the dialog.
     */
    private void showAlertAntenna() {
        Context context = TopContext.getTopContext();
        // The notice is skipped when no top context has been set yet.
        if(mAntennaDialog == null && context != null) {
            mAntennaDialog = new DialogAntenna(context, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mAntennaDialog != null)
                    {
                        if(mAntennaDialog.isCkeckState() == true){
                            MTVPreferences.setAlertAntenna(getBaseContext(), true);
                        }
                        else {
                            MTVPreferences.setAlertAntenna(getBaseContext(), false);
                        }

                        // This is the path that tunes a channel after the notice, since onStart
                        // skips tuning while mAntennaDialog is set.
                        if (DBChannelManager.getCount(getBaseContext()) >= 1) {
                            DBChannel channel = DBChannelManager.find(getBaseContext(),
                                    MTVPreferences.getLastChannel(getBaseContext()));
                            if (channel == null)
                                channel = DBChannelManager.getFirst(getBaseContext());
                            if (mScanDialog == null && channel!= null)
                                MtvBaseActivity.startTV(channel);
                        } else {
                            if (mScanDialog == null) {
                                // There is no scanned channel. Start scan now.
                                scanStart();
                            }
                        }
                        mAntennaDialog.destroy();
                        mAntennaDialog = null;
                    }
                }

            });
            mAntennaDialog.show();
        }
    }

    /**
     * Usage preference values as used here: 0 means never asked, 1 means declined, 2 means
     * accepted. On M and later an accepted value without the phone-state permission asks again;
     * the check runs on every start.
     */
    private void checkTVUsage(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if(MTVPreferences.getUsage(getBaseContext()) == 0
                    || (MTVPreferences.getUsage(getBaseContext()) == 2
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {

                ShowUsageAlertDialog();
            }
            else if(MTVPreferences.getUsage(getBaseContext()) == 2
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                startAnalytics(this);
            }
        }
        else {
            if(MTVPreferences.getUsage(getBaseContext()) == 0) {
                ShowUsageAlertDialog();
            }
            else if(MTVPreferences.getUsage(getBaseContext()) == 2)
                startAnalytics(this);
        }
    }

    /**
     * Cancel or back stores 1 (declined); OK goes through Analytics_permission, which stores 2
     * only once permission is available.
     */
    private void ShowUsageAlertDialog(){
        Context context = TopContext.getTopContext();
        if(context == null)
            return;

        mTvUsage = new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.tv_experience))
                .setMessage(getResources().getString(R.string.tv_experience_detail))
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MTVPreferences.setUsage(getBaseContext(), 1);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics_permission();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MTVPreferences.setUsage(getBaseContext(), 1);
                    }
                })
                .create();

        // Colors the positive button when the dialog shows, because the button exists only from
        // that point.
        mTvUsage.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Context context = TopContext.getTopContext();
                if (mTvUsage != null && context != null) {
                    mTvUsage.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.basic_colur));
                }
            }
        });
        mTvUsage.show();
    }

    /**
     * On M and later without the phone-state permission, a request with code 10 is made and the
     * outcome is handled in onRequestPermissionsResult; in every other case usage is stored as 2
     * and analytics starts at once.
     */
    private void Analytics_permission(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
            else {
                MTVPreferences.setUsage(getBaseContext(), 2);
                startAnalytics(this);
            }
        }
        else {
            MTVPreferences.setUsage(getBaseContext(), 2);
            startAnalytics(this);
        }
    }
    /**
     * The first call creates the analytics object and sends event 1; later calls reuse it and send
     * event 4.
     */
    public static void startAnalytics(Context context) {
        if (context == null)
            return;

        if (mAnalytics == null) {
            mAnalytics = new MTVAnalytics(context);
            mAnalytics.send(context, 1, 0, null);
        }
        else if (mAnalytics != null)
            mAnalytics.send(context, 4, 0, null);

    }

    /**
     * Only request code 10 is handled; a grant stores usage 2 and starts analytics, while a denial
     * or an empty result array, as from a cancelled request, stores 1 and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Trace.d("onRequestPermissionsResult requestCode = "+ requestCode);
        switch (requestCode) {
            case 10:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MTVPreferences.setUsage(this, 2);
                    startAnalytics(this);
                }
                else {
                    MTVPreferences.setUsage(this, 1);
                    Toast.makeText(this, "fail "+ Manifest.permission.READ_PHONE_STATE, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the channel and program tables and the stored last channel, then shows the scan
     * dialog; the scan itself starts only once the dialog is shown, when its show listener sends
     * message 2 to the handler.
     */
    protected static void scanStart() {
        Context context = TopContext.getTopContext();
        if (context == null)
            return;

        //don't stop tv. startTV will be called in scanComplete
        mCurrentChannelNumber = -1;

        // Deleting first means the table is rebuilt only from channels found by this scan.
        DBChannelManager.deleteAll(context);
        DBProgramManager.deleteAll(context);

        // The dialog is created once and reused while it exists; dismissing it stops a scan still
        // in progress.
        if (mScanDialog == null) {
            Trace.i("create DialogScan");
            mScanDialog = new DialogScan(context, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mDTVController != null && mDTVController.getServiceState() == Jelly.JELLY_STATE_SCANNING) {
                        mDTVController.stopScan();
                    }
                }
            });
            mScanDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Context context = TopContext.getTopContext();
                    if(mCleanView != null)
                        mCleanView.update(95, R.drawable.rainbow, 0, null);
                    if (context != null && mScanDialog != null)
                        mScanDialog.setButtonTextColor(DialogInterface.BUTTON_NEGATIVE);
                    // Message 2 is also what SkipNativeCallback checks, so callbacks are dropped
                    // from the moment it is queued.
                    if(mHandler != null)
                        mHandler.sendEmptyMessage(2);
                }
            });
        }

        if(mLastLockedChannelCount != 0) {
            mScanDialog.setChannelLockCount(mLastLockedChannelCount);
        }

        // The dialog is seeded with the stored progress each time, before it is shown.
        mScanDialog.setProgress(mLastScannedProgress);
        mScanDialog.show();

        MTVPreferences.setLastChannel(context.getApplicationContext(), null);
    }

    /**
     * Returns false only when no instance or handler exists; otherwise it returns true even if the
     * message could not be queued. Tuning happens later, when DTVHandler handles message 1.
     */
    public static boolean startTV(DBChannel ch) {

        if (sInstance == null || mHandler == null)
            return false;

        // DSMCC info is reset and the channel stored as last before subclasses get event 0, so
        // they see the new channel.
        CommonType.DSMCC_Info.init();
        MTVPreferences.setLastChannel(sInstance, ch);
        sInstance.receivedDTVEvent(0, 0, 0, null);

        // Recorded before queuing so callbacks from the previous channel are already filtered out.
        mCurrentChannelNumber = ch.mPhysicalNum;

        // Removing a queued change means rapid switching tunes only the most recent channel.
        if (mHandler.hasMessages(1))
            mHandler.removeMessages(1);

        // An invisible video surface is made visible again before tuning.
        if (mSurfaceView != null && mSurfaceView.getSurfaceVisibility() == View.INVISIBLE)
            mSurfaceView.setSurfaceVisibility(View.VISIBLE);

        boolean ret = mHandler.sendMessage(mHandler.obtainMessage(1, ch));
        Trace.i("startTV returns " + ret);
        return true;
    }

    /**
     * Same guard as startTV; scanStart itself also returns silently when no top context exists.
     */
    public static boolean scanStartForOtherActivity() {

        if (sInstance == null || mHandler == null)
            return false;

        scanStart();
        return true;
    }

    /**
     * Only the dialog is destroyed here; no stop request is sent to the controller.
     */
    public static boolean scanStopForOtherActivity() {

        // sInstance or mHandler is not necessary

        if(mScanDialog != null)
        {
            mScanDialog.destroy();
            mScanDialog = null;
        }
        return true;
    }

    /**
     * Stopping goes through message 4 so it runs in order with queued start and scan requests.
     */
    protected void stopTV() {
        if (mDTVController == null || mHandler == null)
            return;
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Handles a scheduled reservation intent: cancels the old stop alarm, removes a one-shot
     * reservation from the store, stops any recording and tunes the reserved channel, or the
     * stored one when the reserved channel is unknown. The reservation type and whether that
     * service is already playing decide the mReservationState value and whether the stop alarm is
     * armed.
     */
    protected void startReservation(Intent intent) {

        int reserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", 0);
        long startTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1L);

        // On M and later a missing start time ends the app through a local broadcast instead of
        // starting anything.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && startTime == -1L) {
            Intent i = new Intent("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE");
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
            return;
        }

        DBChannel reserveCh = new DBChannel();
        reserveCh.mPhysicalNum = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
        reserveCh.mServiceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);

        // The previous reservation's alarm is cancelled before its end time is replaced.
        if(mReservationEndTime > 0)
            MTVReservation.setStopAlarm(this, mReservationEndTime, false);
        mReservationEndTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1L);

        DBReservation reservation = DBReserveManager.find(this, startTime, reserveCh.mServiceID);

        // Only entries with mRepeat of 0 or less are deleted; repeating reservations stay in the
        // store.
        if(reservation != null && reservation.mRepeat <= 0)
            MTVReservation.deleteReservation(this, startTime);

        // Request code 0 closes a sub-activity that this activity started with that code.
        finishActivity(0);//close sub activity

        if (mDTVController != null) {
            if (mDTVController.isRecording()){
                mDTVController.stopRec(true);
            }
        }

        // An unknown reserved channel falls back to the stored channel, or the first one, with no
        // reservation state set.
        DBChannel channelInfo = DBChannelManager.find(getApplicationContext(), reserveCh);
        if(channelInfo == null) {

            Util.ToastShow(this, R.string.not_registered_channel);

            DBChannel channel = DBChannelManager.find(this, MTVPreferences.getLastChannel(this));
            if (channel == null)
                channel = DBChannelManager.getFirst(this);
            if(channel != null)
                MtvBaseActivity.startTV(channel);
        }
        else {
            // On M and later the keyguard is disabled and the window shown over the lock screen,
            // so the reservation plays on a locked device.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                setLocked(this, true);  //Lock Screen
                getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            Util.ToastShow(this, R.string.reservation_started);
            DBChannel lastCh = MTVPreferences.getLastChannel(this);

            // When nothing is playing, the channel is tuned; type 2 waits in state 0 for
            // onPlaying, type 1 waits in state 6 for onStarted, and both arm the stop alarm for
            // mReservationEndTime.
            if(mDTVController != null && mDTVController.getServiceState() != Jelly.JELLY_STATE_PLAYING){
                MtvBaseActivity.startTV(channelInfo);
                if(reserveType == 2){
                    mReservationState = 0;
                    MTVReservation.setStopAlarm(this, mReservationEndTime, true);
                } else if(reserveType == 1){
                    Trace.e("ReservationType.TYPE_WATCH");
                    mReservationState = 6;
                    MTVReservation.setStopAlarm(this, mReservationEndTime, true);
                }
            }
            else if(reserveCh.mServiceID != lastCh.mServiceID){
                // A different service is tuned; only type 2 gets a reservation state and an alarm
                // on this path.
                MtvBaseActivity.startTV(channelInfo);
                if(reserveType == 2){
                    mReservationState = 0;
                    MTVReservation.setStopAlarm(this, mReservationEndTime, true);
                }
            }
            else {
                // The same service is already playing, so no new onPlaying will arrive; state 1 is
                // set directly and event 12 is sent after 3000 ms instead.
                if(reserveType == 2){
                    mReservationState = 1;
                    if(mHandler != null)
                        mHandler.postDelayed(new Runnable(){
                            public void run(){
                                receivedDTVEvent(12, 0, 0, null);
                            }
                        }, 3000);
                    MTVReservation.setStopAlarm(this, mReservationEndTime, true);
                }
            }
        }
    }

    /**
     * Stores the package of the top activity of the first running task in mInterruptPkgName, which
     * onStop and the recording callbacks send with analytics event 3, and returns true when it is
     * this app's own package.
     */
    protected boolean isTVApplicationTopMost() {
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info;
        info = activityManager.getRunningTasks(1);
        if(info.isEmpty())
            return false;

        ActivityManager.RunningTaskInfo runningTaskInfo = info.get(0);
        mInterruptPkgName = runningTaskInfo.topActivity.getPackageName();

        if(getPackageName().equals(mInterruptPkgName))
            return true;
        else
            return false;
    }

    /**
     * Static so reservation and stop code can share one keyguard lock. Example: with state true on
     * an unlocked device nothing happens and mLockState stays false, so a later call with false
     * re-enables nothing.
     */
    public static void setLocked(Context context, boolean state)
    {
        boolean isLocked;

        if (mKeyguardManager == null
                || mKeyguardLock == null) {
            mKeyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("MyKeyguardLock");
        }
        
        // Versions above LOLLIPOP check isDeviceLocked; older ones check isKeyguardLocked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            isLocked = mKeyguardManager.isDeviceLocked();
        else
            isLocked = mKeyguardManager.isKeyguardLocked();

        // The keyguard is disabled only when it is actually locked, and mLockState records that so
        // re-enabling undoes only what this method did.
        if (state && isLocked) {
            Trace.i("disableKeyguard called");
            mKeyguardLock.disableKeyguard();
            mLockState = true;
        } else if (state == false && mLockState) {
            Trace.i("reenableKeyguard called");
            mKeyguardLock.reenableKeyguard();
            mLockState = false;
        }
    }

    /**
     * Reports whether setLocked currently has the keyguard disabled.
     */
    public static boolean isLockState(){
        return mLockState;
    }

    /**
     * Builds the weak-signal dialog once. Search resets the count and starts a scan; cancel resets
     * it, stops weak checks until the next channel start, blanks the clean view and stops the TV;
     * back only resets the count.
     */
    private void WeakSignalPopup(){
        Context context = TopContext.getTopContext();
        if(mSignalWeakDialog == null && context != null)
        {
            mSignalWeakDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.weak_signal_title)
            .setMessage("\n" + context.getString(R.string.signal_weak) + "\n")
            .setPositiveButton(R.string.search,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSignalWeakDialog = null;
                    mWeakSignalOccurCount = 0;
                    scanStart();
                }
            })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSignalWeakDialog = null;
                    mWeakSignalOccurCount = 0;
                    mWeakSingnalNotCheck = true;
                    if(mCleanView != null)
                        mCleanView.update(95, R.color.black, 0, null);
                    if(mHandler != null)
                        mHandler.sendEmptyMessage(4);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mSignalWeakDialog = null;
                    mWeakSignalOccurCount = 0;
                }
            })
            .create();

            mSignalWeakDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Context context = TopContext.getTopContext();
                    if(mCleanView != null)
                        mCleanView.update(96, 0, 1, null);

                    if (mSignalWeakDialog != null && context != null) {
                        mSignalWeakDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.basic_colur));
                    }
                    // On M and later during a reservation, the intent's start time and action are
                    // cleared so a later onStart does not start the reservation again.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                            && mReservationState != -1) {
                        getIntent().putExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
                        getIntent().setAction(null);
                    }
                }
            });
            mSignalWeakDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The clean view is restored on dismiss, unless the user cancelled, where it
                    // stays blank.
                    if(mWeakSingnalNotCheck == false && mCleanView != null)
                        mCleanView.update(96, 0, 0, null);
                    mSignalWeakDialog = null;
                }
            });
            mSignalWeakDialog.show();
        }
    }

    /**
     * Only a dialog that is currently showing is dismissed and forgotten.
     */
    public static void DismissWeakSignalDialog(){
        if(mSignalWeakDialog != null && mSignalWeakDialog.isShowing()) {
            mSignalWeakDialog.dismiss();
            mSignalWeakDialog = null;
        }
    }

    /**
     * With true, it marks the program blocked and shows a notice whose OK opens the password
     * dialog, unless a notice or password dialog is already showing or no top context exists. With
     * false, it clears the mark and dismisses both dialogs.
     */
    public static void setViewParentalBlock(boolean show) {
        if (show) {
            mParentalBlockState = true;
            Context context = TopContext.getTopContext();
            Trace.i("setViewParentalBlock context = " + context);
            if ((mParentalDialog != null && mParentalDialog.isShowing()) ||
                    (mBlockedDialog != null && mBlockedDialog.isShowing()))
                return;

            // A notice that exists but is not showing also prevents a new one from being built.
            if (mBlockedDialog == null && context != null) {
                mBlockedDialog = new AlertDialog.Builder(context, R.style.CustomBlackDialog)
                        .setTitle(R.string.alert)
                        .setMessage("\n" + context.getString(R.string.program_blocked) + "\n")
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mBlockedDialog = null;
                                    }
                                })
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mBlockedDialog = null;
                                        // The field is cleared before the password dialog opens,
                                        // so a false call later dismisses only the password
                                        // dialog.
                                        createPasswordDialog();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mBlockedDialog != null) mBlockedDialog.dismiss();
                                mBlockedDialog = null;
                            }
                        }).show();
            }
        }
        else {
            mParentalBlockState = false;
            if (mBlockedDialog != null) {
                mBlockedDialog.dismiss();
                mBlockedDialog = null;
            }
            if (mParentalDialog != null) {
                mParentalDialog.dismiss();
                mParentalDialog = null;
            }
        }
    }

    /**
     * The flag keeps later onParentalRating reports for this channel from blocking again; the
     * player is restarted only if it is not already playing.
     */
    public static void unlockParentalRating() {
        mParentalRatingUnlocked = true;

        if(mDTVController != null && mDTVController.getPlayerState() != MTVMFMediaPlayer.PLAYING)
            mDTVController.startPlayer();

        setViewParentalBlock(false);
    }

    /**
     * Only one password dialog at a time; closing it with an entry unlocks the rating and clears
     * the block state, while dismissing it only forgets the dialog.
     */
    public static void createPasswordDialog() {
        Context context = TopContext.getTopContext();
        if ((mParentalDialog == null || !mParentalDialog.isShowing()) && context != null) {
            mParentalDialog = DialogParentalLock.DialogBuilder(context, R.string.enter_password)
                    .setListener(new DialogParentalLock.OnParentalLockListener() {

                        @Override
                        public void onDialogClosed(String password) {
                            unlockParentalRating();

                            mParentalBlockState = false;
                            mParentalDialog = null;
                        }

                        @Override
                        public void onDismiss() {
                            mParentalDialog = null;
                        }
                    });
            mParentalDialog.show();
        }
    }

    /**
     * Rebuilds whichever parental dialog is present, the block notice first, so the new one uses
     * the current top context.
     */
    public static void ReCreateParentalDialog(){
        if(mBlockedDialog != null) {
            mBlockedDialog.dismiss();
            mBlockedDialog = null;
            Trace.i("ReCreateParentalDialog mBlockedDialog");
            setViewParentalBlock(true);
        }
        else if(mParentalDialog != null) {
            mParentalDialog.dismiss();
            mParentalDialog = null;
            Trace.i("ReCreateParentalDialog mParentalDialog");
            createPasswordDialog();
        }
    }

    /**
     * Returns false when no controller exists or initialization fails; on failure it shows a toast
     * and sets the controller to null, and onCreate and onStart then finish the activity. Area 61
     * is set before initializeTV is called.
     */
    public static boolean initializeTV(Context context) {

        if (mDTVController == null)
            return false;

        mDTVController.setArea(61);
        if (mDTVController.initializeTV(context)) {
            // After success the scan mode is set to ISDB-T and any queued mute is cancelled before
            // unmuting.
            mDTVController.setScanMode(Jelly.SCAN_MODE_ISDBT);
            if(mHandler != null)
                mHandler.removeCallbacks(mMute);
            mDTVController.mute(false);
            return true;
        } else
        {
            Util.ToastShow(context, R.string.fail_to_initialize_TV);
            mDTVController = null;
            return false;
        }
    }

    /**
     * Shows the message, then either stops the running recording and leaves finishing to the
     * recording callbacks, or drops any waiting record request and finishes, also closing the
     * sub-activity with request code 0, after delay milliseconds.
     */
    protected void finishApp(int stringID, int delay)
    {
        Util.ToastShow(getApplicationContext(), stringID);
        Trace.w("finishApp. " + getResources().getString(stringID));

        if (mDTVController != null && mDTVController.isRecording()){
            mFinishAfterRecordStopped = true;
            mDTVController.stopRec(true);
        }
        else
        {
            if (mHandler!=null && mHandler.hasMessages(3))
                mHandler.removeMessages(3);

            // A new Handler is used when mHandler does not exist, as early in onCreate or after
            // releaseAllInstances.
            if(mHandler != null)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        finishActivity(0);
                    }
                }, delay);
            else
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        finishActivity(0);
                    }
                }, delay);
        }
    }

    /**
     * Returns true while a channel change (message 1) or scan start (message 2) is queued or a
     * scan dialog exists; callers drop the callback so data from a stale channel or an old scan is
     * not applied.
     */
    private boolean SkipNativeCallback(String callbackname){
        if (mHandler != null && mHandler.hasMessages(1)) {
            Trace.w(callbackname + " callback skipped because channel changing.");
            return true;
        }
        if ((mHandler != null && mHandler.hasMessages(2)) || mScanDialog != null){
            Trace.w(callbackname + " callback skipped bacause scan starting");
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses, empty here. Codes sent from this class: 0 from startTV, 1 on channel
     * start or service change, 2 buffering, 3 playing, 5 captured bitmap, 7, 9, 10 and 11 from
     * recording, 12 from reservations, 20 to 23 from DSMCC, 30 TOT time, 31 program update, 52
     * scan, 90 video size.
     */
    protected void receivedDTVEvent(int event, int arg1, int arg2, Object obj){}
    /**
     * Forwards DSMCC progress from the controller as events 20 to 23, dropping it during channel
     * changes and scans; callbacks with empty bodies are ignored.
     */
    protected class DSMCCListener implements MtvInterface.onDSMCCListener {

        /**
         * Reported as event 21 only when the Ginga developer mode is off.
         */
        @Override
        public void onDSMCCVersionChangedCallback(int version) {
            Trace.d("onDSMCCVersionChangedCallback version = " + version);

            if (MtvBaseActivity.this.SkipNativeCallback("onDSMCCVersionChanged"))
                return;

            if(mDeveloperModeGinga == false)
                MtvBaseActivity.this.receivedDTVEvent(21, version, 0, null);
        }

        /**
         * Forwarded as event 23 with the start file path even in developer mode; onChannelStarted
         * also calls this directly with version 0 and a null path in that mode.
         */
        @Override
        public void onDSMCCDownloadCompletedCallback(int version, String startFilePath) {
            Trace.d("onDSMCCDownloadCompletedCallback version = " + version + ", path = " + startFilePath);

            if (MtvBaseActivity.this.SkipNativeCallback("onDSMCCDownloadCompleted"))
                return;

            MtvBaseActivity.this.receivedDTVEvent(23,
                        version, 0, startFilePath);
        }

        @Override
        public void onDSMCCProgressCallback(int progress) {
            Trace.d("onDSMCCProgressCallback progress = " + progress);

            if (MtvBaseActivity.this.SkipNativeCallback("onDSMCCProgress"))
                return;

            if(mDeveloperModeGinga == false)
                MtvBaseActivity.this.receivedDTVEvent(22,
                        progress, 0, null);
        }

        /**
         * Sent without the skip check, so a stop reaches subclasses even during a channel change
         * or scan.
         */
        @Override
        public void onDSMCCStopped() {
            MtvBaseActivity.this.receivedDTVEvent(20, 0, 0, null);
        }

        @Override
        public void onDSMCCDataEventChangedCallback(int dataEventId, int componentId, Boolean isEmptyCarousel){}

        @Override
        public void onDSMCCFilesInfoCallback(int componentTag, int moduleIdCount, int[] moduleIdArray){}

        @Override
        public void onDSMCCFileDownloadCompleteCallback(String fileName, int moduleIdx){}

        @Override
        public void onDSMCCAuxiliaryInfoCallback(int command, String text, int duration, int x, int y){}

        @Override
        public void onDSMCCEventMessageCallback(BMLEventMessage eventMessage){}
    }

    /**
     * Turns player callbacks into events, advances the reservation state and, after a recording
     * ends, completes any teardown that onStop or finishApp deferred.
     */
    protected class PlayerListener implements MtvInterface.onPlayerListener {
        /**
         * Set by onRecordingError so the onRecordingStopped that may follow does not also send
         * event 9.
         */
        private boolean mRecordErrorOccured = false;
        /**
         * Pairs analytics event 100 on low buffer with event 101 on the next playing callback, so
         * each freeze is reported once.
         */
        private boolean mFreezeStartReported = false;

        /**
         * Applies the stored multi-language setting (0, 1 or 2; other values leave it unchanged).
         * For a watch reservation the first call moves state 6 to 7 and the second cancels the
         * stop alarm and clears the reservation.
         */
        @Override
        public void onStarted() {

            switch(MTVPreferences.getMultiLanguage(getBaseContext()))
            {
                case 0:
                    if(mDTVController != null)
                        mDTVController.setMultiLanguage(0);
                    break;
                case 1:
                    if(mDTVController != null)
                        mDTVController.setMultiLanguage(1);
                    break;
                case 2:
                    if(mDTVController != null)
                        mDTVController.setMultiLanguage(2);
                    break;
                default:
                    break;
            }

            Trace.e("tester onStarted");

            if(mReservationState == 6) {
                Trace.e("tester STATE_RESERVATION_WATCHING_READY");

                mReservationState = 7;
            }
            else if(mReservationState == 7) {
                Trace.e("tester STATE_RESERVATION_WATCHING");

                MTVReservation.setStopAlarm(getBaseContext(), mReservationEndTime, false);
                mReservationEndTime = -1;
                mReservationState = -1;
            }
        }

        @Override
        public void onBuffering() {
            MtvBaseActivity.this.receivedDTVEvent(2, 0, 0, null);
        }

        @Override
        public void onBufferingUpdate(int percent) {

        }

        @Override
        public void onLowBuffer() {
            if(mAnalytics != null && mFreezeStartReported == false) {
                mAnalytics.send(getApplicationContext(), 100, 0, null);
                mFreezeStartReported = true;
            }
        }

        /**
         * State 0 from a reservation becomes 1 and sends event 12. Otherwise a record request
         * parked by DTVHandler is removed and re-sent with mRecordFileName at once, since its
         * parked delay would never expire on its own.
         */
        @Override
        public void onPlaying() {
            MtvBaseActivity.this.receivedDTVEvent(3, 0, 0, null);
            if(mReservationState == 0){
                mReservationState = 1;
                receivedDTVEvent(12, 0, 0, null);
            } else if(mHandler != null && mHandler.hasMessages(3)){
                mHandler.removeMessages(3);
                mHandler.sendMessage(mHandler.obtainMessage(3, mRecordFileName));
            }

            if(mFreezeStartReported && mAnalytics != null) {
                mFreezeStartReported = false;
                mAnalytics.send(getApplicationContext(), 101, 0, null);
            }
        }

        @Override
        public void onCaptureSucceeded(Bitmap capturedImage) {
            // Event 5 is sent only while this window has focus, but the thumbnail is always stored
            // under the current channel number.
            if(MtvBaseActivity.this.hasWindowFocus())
               MtvBaseActivity.this.receivedDTVEvent(5, 0, 0, capturedImage);
            Thumbnail.setThumbnail(mCurrentChannelNumber, capturedImage);
        }

        @Override
        public void onCaptureError(int what, int extra) {
        }

        @Override
        public void onRecordingStarted() {
            // A recording that starts in state 1 counts as the reservation's recording: state 2
            // and analytics event 6; any other start sends event 5.
            if(mReservationState == 1){
                mReservationState = 2;
                if(mAnalytics != null)
                    mAnalytics.send(getApplicationContext(), 6, 0, null);
            }
            else {
                if(mAnalytics != null)
                    mAnalytics.send(getApplicationContext(), 5, 0, null);
            }
            MtvBaseActivity.this.receivedDTVEvent(7, 0, 0, null);

            mRecordErrorOccured = false;
        }

        /**
         * Ends a reservation recording (state 2 or 5 becomes 4, with the alarm cancelled unless it
         * was 5), then does at most one follow-up: full teardown and finish for finishApp, finish
         * only when the keyguard was disabled by a reservation, or teardown without finishing when
         * onStop was waiting.
         */
        @Override
        public void onRecordingStopped() {

            if(mReservationState == 2
                    ||mReservationState == 5) {
                if(mReservationState != 5)
                    MTVReservation.setStopAlarm(getBaseContext(), mReservationEndTime, false);
                mReservationEndTime = -1;
                mReservationState = 4;
            }

            // Skipped after an error because onRecordingError already sent event 10.
            if(mRecordErrorOccured == false)
                MtvBaseActivity.this.receivedDTVEvent(9, 0, 0, null);
            mRecordErrorOccured = false;
            if(mFinishAfterRecordStopped){
                mFinishAfterRecordStopped = false;

                if(mDTVController != null)
                {
                    mDTVController.unregisterAllListener();
                    mDTVController.terminateTV();
                    mDTVController = null;
                }

                SoundManager.setForceUse(0);

                if(mAnalytics != null)
                    mAnalytics.send(getBaseContext(), 3, 0, mInterruptPkgName);

                if(mHandler != null)
                    mHandler.post(mFinish);
                else
                    new Handler().post(mFinish);
            }

            else if (isLockState()) {
                if (mHandler != null)
                    mHandler.post(mFinish);
                else
                    new Handler().post(mFinish);
            }

            else if(mFinisWaithAfterRecordStopped){
                mFinisWaithAfterRecordStopped = false;

                if(mDTVController != null)
                {
                    mDTVController.unregisterAllListener();
                    mDTVController.terminateTV();
                    mDTVController = null;
                }

                SoundManager.setForceUse(0);

                if(mAnalytics != null)
                    mAnalytics.send(getBaseContext(), 3, 0, mInterruptPkgName);
            }
        }

        @Override
        public void onRecordingError(int what, int extra) {
            // Unlike a normal stop, state 1 also counts, since the error can arrive before
            // recording starts.
            if(mReservationState == 1
                    ||mReservationState == 2
                    ||mReservationState == 5) {
                if(mReservationState != 5)
                    MTVReservation.setStopAlarm(getBaseContext(), mReservationEndTime, false);
                mReservationEndTime = -1;
                mReservationState = 4;
            }

            mRecordErrorOccured = true;
            MtvBaseActivity.this.receivedDTVEvent(10, what, extra, null);

            if(mFinishAfterRecordStopped){
                mFinishAfterRecordStopped = false;

                if(mDTVController != null)
                {
                    mDTVController.unregisterAllListener();
                    mDTVController.terminateTV();
                    mDTVController = null;
                }

                SoundManager.setForceUse(0);

                if(mAnalytics != null)
                    mAnalytics.send(getBaseContext(), 3, 0, mInterruptPkgName);

                if(mHandler != null)
                    mHandler.post(mFinish);
                else
                    new Handler().post(mFinish);
            }

            else if (isLockState()) {
                if (mHandler != null)
                    mHandler.post(mFinish);
                else
                    new Handler().post(mFinish);
            }

            else if(mFinisWaithAfterRecordStopped){
                mFinisWaithAfterRecordStopped = false;

                if(mDTVController != null)
                {
                    mDTVController.unregisterAllListener();
                    mDTVController.terminateTV();
                    mDTVController = null;
                }

                SoundManager.setForceUse(0);

                if(mAnalytics != null)
                    mAnalytics.send(getBaseContext(), 3, 0, mInterruptPkgName);
            }
        }

        @Override
        public void onRecordingTime(int elapsedTime) {
            MtvBaseActivity.this.receivedDTVEvent(11, elapsedTime, 0, null);
        }

        @Override
        public void onReplayFailed() {
        }

        @Override
        public void onReplayFileGenerated() {
        }

        @Override
        public void onVideoResolutionChanged(int width, int height) {
            MtvBaseActivity.this.receivedDTVEvent(90, width, height, null);
        }

        @Override
        public void onFirstVideoDisplayed() {
        }
    }

    protected class ChannelEventListener implements MtvInterface.onChannelEventListener
    {
        /**
         * Ignored during a channel change or scan, or when the channel is not the one last
         * requested. Otherwise it starts DSMCC and captions according to the preferences, starts
         * the player when startInfo is 0, clears parental and weak-signal state and sends event 1.
         */
        @Override
        public void onChannelStarted(int channelNumber, int startInfo) {
            if (SkipNativeCallback("onChannelStarted"))
                return;

            if (channelNumber != mCurrentChannelNumber) {
                Trace.w("onChannelStarted is skipped because it's not current channel's callback.");
                return;
            }

            boolean ret = false;

            // On M and later during a reservation, the intent's start time and action are cleared
            // so onStartForM and onRestart treat later starts as normal launches.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && mReservationState != -1) {
                Trace.d("onChannelStarted set start time = -1");
                getIntent().putExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
                getIntent().setAction(null);
            }

            if(mDTVController != null) {

                // run dsmcc thread
                if(MTVPreferences.getInteractiveServiceOn(getBaseContext()))
                    ret = mDTVController.startDsmcc(CommonType.DSMCC_PATH);
                Trace.i("DSMCC start result " + ret);

                if(MTVPreferences.getSubtitleOn(getBaseContext()))
                    ret = mDTVController.startCaption(0);
                Trace.i("Caption start result " + ret);

                // Only a startInfo of 0 starts the player here; other values leave playback to the
                // controller.
                if(startInfo == 0)
                    mDTVController.startPlayer(channelNumber);
            }

            setViewParentalBlock(false);
            Trace.i("Caption start result " + ret);
            if(mSignalWeakDialog != null){
                mSignalWeakDialog.dismiss();
                mSignalWeakDialog = null;
            }
            // A new channel starts with a zero weak count and weak checks enabled again.
            mWeakSignalOccurCount = 0;
            mWeakSingnalNotCheck = false;
            MtvBaseActivity.this.receivedDTVEvent(1, 0, 0, null);

            if(mDeveloperModeGinga)
                mDSMCCListener.onDSMCCDownloadCompletedCallback(0, null);
        }

        /**
         * A stopInfo of 0 also stops the player; DSMCC and captions always stop, and the parental
         * age and unlock are reset so the next channel is judged afresh.
         */
        @Override
        public void onChannelStopped(int stopInfo) {

            if(mDTVController != null){

                if(stopInfo == 0)
                    mDTVController.stopPlayer();

                mDTVController.stopDsmcc();
                mDTVController.stopCaption();
            }

            mParentalRatingAge = -1;
            mParentalRatingUnlocked = false;
            setViewParentalBlock(false);
        }

        /**
         * Handles a service ID change on the stored channel's physical channel: the stored row is
         * replaced by one built from the controller's list, any favorite entry moves to the new
         * row, and the player restarts with parental state reset.
         */
        @Override
        public void onChannelInformationChanged(int networkID, int tsID, int serviceID) {

            DBChannel lastCh = DBChannelManager.find(getBaseContext(), MTVPreferences.getLastChannel(getBaseContext()));
            if(lastCh == null) {
                Trace.i("informationChanged fail lastCh is null");
                return;
            }
            else{
                Trace.i("informationChanged lastCh.mPhysicalNum = " + lastCh.mPhysicalNum + " lastCh.mChannelName = " + lastCh.mChannelName+ " lastCh.mServiceID = " + lastCh.mServiceID);
            }

            // An unchanged service ID means there is nothing to replace.
            if(lastCh.mServiceID == serviceID) {
                Trace.i("informationChanged fail lastCh.mServiceID == serviceID");
                return;
            }

            if(mDTVController == null) {
                Trace.i("informationChanged fail mDTVController is null!!!!");
                return;
            }
            
            ChannelList channelList = mDTVController.getChannelList(lastCh.mPhysicalNum, serviceID);
            if(channelList == null) {
                Trace.i("informationChanged fail ChannelList is null");
                return;
            }
            else{
                Trace.i("informationChanged ChannelList.channelNumber = " + channelList.channelNumber + " ChannelList.serviceName = " + channelList.serviceName + " lastCh.serviceID = " + channelList.serviceID);
            }

            // The new entry must be on the same physical channel, otherwise the change is ignored.
            if(channelList.channelNumber != lastCh.mPhysicalNum) {
                Trace.i("informationChanged fail ChannelList.channelNumber != lastCh.mPhysicalNum");
                return;
            }

            DBChannel channel = new DBChannel();
            channel.mPhysicalNum = channelList.channelNumber;
            channel.mServiceID = channelList.serviceID;
            channel.mNetworkID = channelList.networkID;

            // Same rule as in the scan code: physical 114 gives virtual 14 and the name "Analog
            // 14", while physical 27 takes the remote key id and the service name. Physical 100
            // exactly takes the key id but gets an "Analog" name.
            if(channel.mPhysicalNum > 100)
                channel.mVirtualNum = channel.mPhysicalNum - 100;
            else
                channel.mVirtualNum = channelList.remoteControlKeyId;

            // A negative atvStandard gives type 1, any other value type 2.
            if (channelList.atvStandard < 0) {
                channel.mChannelType = 1;
            } else {
                channel.mChannelType = 2;
            }
            if(channel.mPhysicalNum < 100)
                channel.mChannelName = channelList.serviceName;
            else
                channel.mChannelName = new String("Analog " + channel.mVirtualNum);
            // The new row has no URI yet; the old row is deleted before it is inserted and stored
            // as the last channel.
            channel.mUriId = -1L;
            channel.mSortOrder = -1;
            channel.mFavorite = lastCh.mFavorite;

            DBChannelManager.delete(getBaseContext(), lastCh.getUri());
            DBChannelManager.InsertSortOrder(getBaseContext(), channel);
            MTVPreferences.setLastChannel(getBaseContext(), channel);

            DBChannel newChannel = DBChannelManager.find(getBaseContext(), channel);
            
            // The favorite is moved only when the old channel was a favorite and the new row was
            // found after insertion.
            if(lastCh != null) {
                DBFavorite oldFavChannel = DBFavoriteManager.channelToFavorite(lastCh);
                oldFavChannel = DBFavoriteManager.find(getBaseContext(), oldFavChannel);

                if(oldFavChannel != null && newChannel != null) {
                    DBFavoriteManager.delete(getBaseContext(), oldFavChannel.getUri());

                    DBFavorite newFavChannel = DBFavoriteManager.channelToFavorite(newChannel);
                    DBFavoriteManager.Insert(getBaseContext(), newFavChannel);
                }
            }
            Trace.i("informationChanged complete");

            // The parental state is reset and any recording stopped before the player restarts on
            // the new service.
            mParentalRatingAge = -1;
            mParentalRatingUnlocked = false;
            if(mDTVController != null) {
                if (mDTVController.isRecording()){
                    mDTVController.stopRec(true);
                }
                mDTVController.stopPlayer();
                mDTVController.startPlayer();
            }
            setViewParentalBlock(false);
            MtvBaseActivity.this.receivedDTVEvent(1, 0, 0, null);
        }

        /**
         * During a scan, each progress step advances the dialog by one; each lock inserts the
         * locked channel at once and sends event 52. On completion the whole table is rebuilt from
         * the merged list, and the remembered or first channel is tuned when this app is on top.
         */
        @Override
        public void onServiceDiscoveryProgress(int what, int freq, boolean isLock)
        {
            Trace.i("onServiceDiscoveryProgress what = " + what + ", freq = " + freq + ", isLock = " + isLock);

            switch (what) {
                case Jelly.JELLY_SERVICE_DISCOVERY_PROGRESS: {
                    if (mScanDialog != null)
                        mScanDialog.increaseProgress(1);

                    if (isLock == true) {
                        ChannelList[] lists = null;
                        int latest_ch_id = 0, latest_ch_num = 0;

                        if(mDTVController != null)
                            lists = mDTVController.getChannelList();

                        //latest scanned channel.
                        for (int i = 0; i < lists.length; i++) {
                            // Picks the entry with the highest channel number as the one just
                            // locked; for numbers 14, 20 and 17 it is index 1. On ties the first
                            // one is kept.
                            if (latest_ch_num < lists[i].channelNumber) {
                                latest_ch_num = lists[i].channelNumber;
                                latest_ch_id = i;
                            }
                        }

                        DBChannel channel = new DBChannel();

                        if (mScanDialog != null)
                            mScanDialog.setChannelLockCount(1);

                        channel.mPhysicalNum = lists[latest_ch_id].channelNumber;
                        channel.mServiceID = lists[latest_ch_id].serviceID;
                        channel.mNetworkID = lists[latest_ch_id].networkID;

                        if(channel.mPhysicalNum > 100)
                            channel.mVirtualNum = channel.mPhysicalNum - 100;
                        else
                            channel.mVirtualNum = lists[latest_ch_id].remoteControlKeyId;

                        if (lists[latest_ch_id].atvStandard < 0) {
                            channel.mChannelType = 1;
                        } else {
                            channel.mChannelType = 2;
                        }
                        if(channel.mPhysicalNum < 100)
                            channel.mChannelName = lists[latest_ch_id].serviceName;
                        else
                            channel.mChannelName = new String("Analog " + channel.mVirtualNum);

                        // Marked 1 when the favorites table already holds this channel, -1
                        // otherwise; the sort order is its index in the controller's list.
                        channel.mFavorite = -1;
                        DBFavorite FavChannel = DBFavoriteManager.channelToFavorite(channel);

                        if(DBFavoriteManager.find(getBaseContext(), FavChannel) != null)
                            channel.mFavorite = 1;

                        channel.mUriId = -1L;
                        channel.mSortOrder = latest_ch_id;

                        DBChannelManager.Insert(getBaseContext(), channel);

                        MtvBaseActivity.this.receivedDTVEvent(52, 0, 0, null);

                    }
                }
                break;

                case Jelly.JELLY_SERVICE_DISCOVERY_COMPLETE:
                    DBChannel lastCh = null;

                    // The dialog is destroyed first, so SkipNativeCallback stops dropping
                    // callbacks after this point.
                    if(mScanDialog != null) {
                        mScanDialog.destroy();
                        mScanDialog = null;
                    }

                    // Rows inserted during progress are deleted and replaced by the merged final
                    // list, written in list order with the index as sort order.
                    ChannelList[] allChannelList = ChannelList.merge(mDTVController.getChannelList(), mBlockedScanInfo);
                    mBlockedScanInfo = null;

                    DBChannelManager.deleteAll(getBaseContext());

                    if (allChannelList != null && allChannelList.length > 0) {
                        Context context = TopContext.getTopContext();
                        if(context == null) context = getBaseContext();
                        String text;
                        // The count selects the singular or plural string.
                        if (allChannelList.length == 1)
                            text = context.getString(R.string.channel_found, allChannelList.length);
                        else
                            text = context.getString(R.string.channels_found, allChannelList.length);
                        Util.ToastShow(context, text, true);

                        for (int i = 0; i < allChannelList.length; i++) {
                            DBChannel channel = new DBChannel();

                            DBChannel tmp = MTVPreferences.getLastChannel(getBaseContext());

                            // Remembers the entry matching the stored last channel by service ID
                            // and physical number.
                            if (allChannelList[i].serviceID == tmp.mServiceID && allChannelList[i].channelNumber == tmp.mPhysicalNum){
                                lastCh = tmp;
                            }

                            channel.mPhysicalNum = allChannelList[i].channelNumber;
                            channel.mServiceID = allChannelList[i].serviceID;
                            channel.mNetworkID = allChannelList[i].networkID;

                            if(channel.mPhysicalNum > 100)
                                channel.mVirtualNum = channel.mPhysicalNum - 100;
                            else
                                channel.mVirtualNum = allChannelList[i].remoteControlKeyId;

                            if (allChannelList[i].atvStandard < 0) {
                                channel.mChannelType = 1;
                            }
                            else {
                                channel.mChannelType = 2;
                            }

                            if(channel.mPhysicalNum < 100)
                                channel.mChannelName = allChannelList[i].serviceName;
                            else
                                channel.mChannelName = new String("Analog " + channel.mVirtualNum);

                            channel.mFavorite = -1;
                            DBFavorite FavChannel = DBFavoriteManager.channelToFavorite(channel);

                            if(DBFavoriteManager.find(getBaseContext(), FavChannel) != null)
                                channel.mFavorite = 1;

                            channel.mUriId = -1L;
                            channel.mSortOrder = i;

                            DBChannelManager.Insert(getBaseContext(), channel);
                        }

                        // With no match the first entry in the list is used.
                        if (lastCh == null) {
                            lastCh = new DBChannel();
                            lastCh.mPhysicalNum = allChannelList[0].channelNumber;
                            lastCh.mServiceID = allChannelList[0].serviceID;
                        }

                        //If TV app is top most on screen, play this channel after scan
                        if(isTVApplicationTopMost()){
                            // Tunes only when this app's package is on top; otherwise subclasses
                            // just get event 52.
                            DBChannel channel = DBChannelManager.find(getBaseContext(), lastCh);
                            if (channel != null)
                                MtvBaseActivity.startTV(channel);
                        }
                        else{
                            MtvBaseActivity.this.receivedDTVEvent(52, 0, 0, null);
                        }
                    }
                    else {
                        // An empty result shows a zero count and blanks the clean view.
                        Util.ToastShow(getBaseContext(), getBaseContext().getResources().getString(R.string.channels_found, 0), true);
                        if(mCleanView != null)
                            mCleanView.update(95, R.color.black, 0, null);
                    }
                    break;
            }
        }

        /**
         * Ignored during CPRM playback, channel changes and scans. On completion it replaces the
         * stored channel's guide rows with the controller's list and sends event 31; a version
         * change only deletes those rows.
         */
        @Override
        public void onProgramUpdate(int what, int arg1)
        {
            Trace.w("onProgramUpdate what = " + what + ", arg1 = " + arg1);

            if(mDTVController != null && mDTVController.isStartedPlaybackOnCPRM())
            {
                Trace.w("onProgramUpdate callback skipped because cprm playback.");
                return;
            }

            if (SkipNativeCallback("onProgramUpdate"))
                return;

            switch (what)
            {
                case Jelly.JELLY_PROGRAM_UPDATE_COMPLETE:
                    if(mDTVController == null) {
                        Trace.w("onProgramUpdate JELLY_PROGRAM_UPDATE_COMPLETE fail mDTVController is null");
                        return;
                    }

                    DBProgramManager.delete(getBaseContext(), MTVPreferences.getLastChannel(getBaseContext()));
                    ProgramList[] aProgramList = mDTVController.getProgramList();

                    if(aProgramList != null)
                    {
                        DBProgram program = new DBProgram();
                        // The loop stops at the first null entry, and one DBProgram object is
                        // refilled for every entry.
                        for(int i = 0; i < aProgramList.length && aProgramList[i]!=null; i++)
                        {
                            program.mParentalRating = aProgramList[i].parentalRating;
                            program.mPch = aProgramList[i].channelNumber;
                            program.mPgmName = aProgramList[i].eventName;
                            program.mPgmDetail = aProgramList[i].eventDescription;

                            // Calendar months are zero-based, hence the minus one.
                            Calendar cal = new GregorianCalendar(TimeZone.getDefault());
                            cal.set(aProgramList[i].startTimeYear,
                                    aProgramList[i].startTimeMonth - 1, aProgramList[i].startTimeDay,
                                    aProgramList[i].startTimeHour, aProgramList[i].startTimeMinute,
                                    aProgramList[i].startTimeSecond);
                            // The calendar keeps the milliseconds of the current time, so they are
                            // cut: 1234567 ms becomes 1234000.
                            program.mStartTime = (cal.getTime().getTime()/1000) *1000;//ignore MSEC
                            // Duration is added in ms: 1 hour 30 minutes 0 seconds gives start
                            // plus 5400000.
                            program.mEndTime = program.mStartTime + aProgramList[i].durationHour*60*60*1000 +
                                    aProgramList[i].durationMinute *60*1000 +
                                    aProgramList[i].durationSecond*1000;
                            program.mNetworkId = aProgramList[i].networkID;
                            program.mTransportstreamId = aProgramList[i].transportStreamID;
                            program.mServiceId = aProgramList[i].serviceID;
                            program.mEventId = aProgramList[i].eventID;
                            // The reservation type is looked up for each program's time and
                            // channel before saving.
                            program.mReserveType = DBReserveManager.getReserveTypeBy_Time_Channel(getBaseContext(), program);
                            DBProgramManager.updateOrInsert(getBaseContext(), program);
                        }
                    }

                    MtvBaseActivity.this.receivedDTVEvent(31, 0, 0, null);
                    break;

                case Jelly.JELLY_PROGRAM_VERSION_CHANGED:
                    DBProgramManager.delete(getBaseContext(), MTVPreferences.getLastChannel(getBaseContext()));
                    break;
            }
        }

        /**
         * An init state of 0 ends the app with the init-failure message; other values are ignored.
         */
        @Override
        public void onDeviceInitState(int init_state){
            if(init_state == 0) {
                Trace.e("device init fail");
                finishApp(R.string.fail_to_initialize_TV, 0);
            }
        }

        /**
         * Acts only when parental lock is on with a non-zero age index. Example: if the index
         * converts to 14, a rating of 16 stops any recording and, unless unlocked, stops the
         * player and shows the block notice; a rating of 10 restarts a stopped player and hides
         * it.
         */
        @Override
        public void onParentalRating(int age) {
            Trace.e("onParentalRating + " + age);
            mParentalRatingAge = age;

            if(MTVPreferences.getParentalLock(getBaseContext())
                    && MTVPreferences.getParentalLockAge(getBaseContext()) != 0)
            {
                if(mParentalRatingAge >= CommonType.ParentalLock.convertIndexToAge(MTVPreferences.getParentalLockAge(getBaseContext()))) {
                    //Block
                    if (mDTVController != null && mDTVController.isRecording()){
                        mDTVController.stopRec(true);
                    }
                    if(mParentalRatingUnlocked == false) {
                        if(mDTVController != null)
                            mDTVController.stopPlayer();

                        setViewParentalBlock(true);
                    }
                }
                else {
                    if(mDTVController != null && mDTVController.getPlayerState() != MTVMFMediaPlayer.PLAYING) {
                        mDTVController.startPlayer();
                        setViewParentalBlock(false);
                    }
                }
            }
        }

        /**
         * Ignored for any channel other than the current one. The quality is stored and shown; an
         * update closes the weak dialog and clears the count, while a weak report counts toward
         * the popup unless blocked, already showing or turned off by the user.
         */
        @Override
        public void onSignalQulityUpdate(int chNumber, int what, int quality, SignalInfo detailInfo){
            if(chNumber == mCurrentChannelNumber)
                Trace.i("onSignalQulityUpdate + " + what + " " + quality);
            else {
                Trace.w("onSignalQulityUpdate callback is ignored because it's not current channel's callback.");
                return;
            }

            mCurrentSQ = quality;

            if(mCleanView != null)
                mCleanView.updateRecordSignal(quality);

            switch(what)
            {
                case Jelly.JELLY_SIGNAL_QUALITY_UPDATE:
                {
                    if(mSignalWeakDialog != null){
                        mSignalWeakDialog.dismiss();
                        mSignalWeakDialog = null;
                    }
                    mWeakSignalOccurCount = 0;
                }
                break;
                case Jelly.JELLY_SIGNAL_QUALITY_WEAK:
                {
                    // The count is held at 0 while a parental block is active, so no popup appears
                    // over the block notice.
                    if (mParentalBlockState) {
                        mWeakSignalOccurCount = 0;
                        return;
                    }

                    if (mSignalWeakDialog != null && mSignalWeakDialog.isShowing()) {
                        mWeakSignalOccurCount = 0;
                        return;
                    }

                    if (mWeakSingnalNotCheck)
                        return;

                    mWeakSignalOccurCount++;
                    // The popup appears on the fifth consecutive weak report if video output
                    // exists; four weak reports followed by an update leave the count at 0.
                    if(mWeakSignalOccurCount >= WEAK_SIGNAL_LIMIT) {
                        if (mDTVController != null && mDTVController.getSurfaceHolder() != null && mSignalWeakDialog == null)
                            WeakSignalPopup();
                    }
                }
                break;
            }
        }

        /**
         * The received time goes to subclasses as event 30.
         */
        @Override
        public void onTotReceived(Date time)
        {
            MtvBaseActivity.this.receivedDTVEvent(30, 0, 0, time);
        }

        @Override
        public void onEWSCallback(int diasterType, int areaLength, String[] areaInfo)
        {
        }
        
        @Override
        public void onAvailableAudioLanguageCount(int count){
        }
    }

    /**
     * Runs queued TV requests on the thread that created it. It uses MtvController.getInstance
     * rather than mDTVController and ignores a request while the controller is not initialized.
     */
    protected static class DTVHandler extends Handler{

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what){

                case 4:
                    if(MtvController.getInstance() != null
                        && MtvController.getInstance().isInitialized() == true) {
                        MtvController.getInstance().stopTV();
                    }
                    break;
                // Message 1 carries a DBChannel; the controller is tuned by its physical number,
                // network ID and service ID.
                case 1:
                    if(MtvController.getInstance() != null
                        && MtvController.getInstance().isInitialized() == true) {
                        DBChannel ch = (DBChannel)msg.obj;
                        MtvController.getInstance().startTV(ch.mPhysicalNum, ch.mNetworkID, ch.mServiceID);
                    }
                    break;
                case 2:
                    if(MtvController.getInstance() != null
                        && MtvController.getInstance().isInitialized() == true) {
                        // Message 2 starts a channel scan with 473143 as the argument.
                        MtvController.getInstance().scanChannels(473143);
                    }
                    break;
                // Message 3 starts recording to the file in obj once the player is playing;
                // otherwise it is re-posted with an Integer.MAX_VALUE ms delay, about 24.8 days,
                // so it stays queued until onPlaying re-sends it or onStop or finishApp removes
                // it.
                case 3:
                    if (MtvController.getInstance() != null
                            && MtvController.getInstance().isInitialized() == true
                            && MtvController.getInstance().getPlayerState() == MTVMFMediaPlayer.PLAYING) {
                        MtvController.getInstance().startRec((String) msg.obj);
                    }
                    else
                    {
                        // recording waits until playback has started
                        sendMessageDelayed(obtainMessage(3, msg.obj), Integer.MAX_VALUE);
                    }
                    break;
            }
        }
    }
}
