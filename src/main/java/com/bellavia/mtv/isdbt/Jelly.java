/*
 * Wraps a native tuner library, loaded in the static block, behind one Java object that tracks
 * scan, playback and channel-start state and uses that state to refuse, redirect or follow up
 * native calls for either digital (ISDBT mode) or analog reception. Callers construct it, set area
 * and scan mode, call init, then scan or start services, and finish with destroy. Most native
 * callbacks become Message objects on mJellyHandler, so listeners run on the Looper thread that
 * built the object, while the caption, first-frame and CPRM callbacks call their listeners
 * directly. While a channel is starting or playing, one of two Runnables reposts itself every 2000
 * ms to report signal quality, and a failed start is retried from a background thread until
 * stopService resets the start status. mServiceList is shared by getChannelList, setChannelList
 * and the startService overloads, and analog entries in it are recognised by a +100 offset on
 * their channel numbers.
 */
package com.bellavia.mtv.isdbt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The constructor records each new object in sInstance, so getInstance returns the most recently
 * constructed one until destroy clears it. The Handler and both Runnables are field initializers,
 * so they exist before any public method can be called.
 */
public class Jelly
{
    private final String TAG = "Jelly";

    /**
     * Set by the constructor and cleared by destroy; between those two points getInstance returns
     * it, otherwise null.
     */
    private static Jelly sInstance = null;


    /* for CPRM*/
    public final static int JELLY_CPRM_EVENT_START_RECORD = 0;
    public final static int JELLY_CPRM_EVENT_STOP_RECORD = 1;
    public final static int JELLY_CPRM_EVENT_START_PLAYBACK = 2;
    public final static int JELLY_CPRM_EVENT_STOP_PLAYBACK = 3;
    public final static int JELLY_CPRM_EVENT_ERROR_OCCUR = 4;
    public final static int JELLY_CPRM_EVENT_CHANGE_INFO = 5;

    /**
     * Error codes from 1 to 20 are numbered consecutively, while the later groups start at 100,
     * 200 and 300.
     */
    public final static int JELLY_CPRM_ERROR_ALLOCATE_BUFFER = 1;
    public final static int JELLY_CPRM_ERROR_READING_SDCARD = 2;
    public final static int JELLY_CPRM_ERROR_COULDNT_OPEN_FILE = 3;
    public final static int JELLY_CPRM_ERROR_WRITTING_SDCARD = 4;
    public final static int JELLY_CPRM_ERROR_BAD_FILE_CONTENTS = 5;
    public final static int JELLY_CPRM_ERROR_NO_FREE_KEY_ENTRY = 6;
    public final static int JELLY_CPRM_ERROR_INVALID_DEVICE_TIME = 7;
    public final static int JELLY_CPRM_ERROR_INVALID_USAGE_RULE = 8;
    public final static int JELLY_CPRM_ERROR_OPERATION_IS_NOT_ALLOWED = 9;
    public final static int JELLY_CPRM_ERROR_OPERATION_TIMES_EXPIRED = 10;
    public final static int JELLY_CPRM_ERROR_INVALID_OPERATION = 11;
    public final static int JELLY_CPRM_ERROR_NOT_READY = 12;
    public final static int JELLY_CPRM_ERROR_BAD_PARAMETER = 13;
    public final static int JELLY_CPRM_ERROR_MAX_MO_IN_PROGRAM = 14;
    public final static int JELLY_CPRM_ERROR_MAX_PROGRAM = 15;

    public final static int JELLY_CPRM_ERROR_PROGRAM_NOT_FOUND = 16;
    public final static int JELLY_CPRM_ERROR_READING_FILE = 17;
    public final static int JELLY_CPRM_ERROR_OPEN_FILE = 18;
    public final static int JELLY_CPRM_ERROR_WRITTING_FILE = 19;
    public final static int JELLY_CPRM_ERROR_BAD_FILE = 20;

    public final static int JELLY_CPRM_ERROR_END_OF_FILE = 100;
    public final static int JELLY_CPRM_ERROR_CCI_NOT_RECIEVED = 101;
    public final static int JELLY_CPRM_ERROR_CCI_COPY_NEVER = 102;
    public final static int JELLY_CPRM_ERROR_CCI_CHANGED_TO_COPY_NERVER = 200;

    public final static int JELLY_CPRM_ERROR_END_OF_PLAYBACK = 300;
    /* end CPRM */

    /*
     * interface between jelly library and application.
     */
    public interface JellyListener
    {
        /**
         * Every method except onCprmMessage is reached through mJellyHandler, so it runs on the
         * handler's Looper thread and only while the state is not NOT_READY.
         */
        public void onServiceDiscoveryProgress(int progress, int freq, int isLock);
        public void onProgramUpdate(int state, int arg);
        public void onChannelInformationChanged(int originalNID, int TSID, int serviceID);
        public void onChannelStarted(int channelNumber, int startResult);
        public void onChannelStopped(int reason);
        public void onSignalQulityUpdate(int channelNumber, int state, int quality, SignalInfo info);
        public void onCprmMessage(int msg, int arg0, int arg1, String arg2);
        public void onFrameBufferReceived(Bitmap bitmapPicture);
        public void onDeviceInitState(int state);
        public void onParentalRating(int age);
        public void onEWSCallback(int disasterType, int dispRegionLength, String[] disasterInfo);
        public void onTotReceived(Date date);
        public void onAvailableAudioLanguageCount(int count);
    }

    /**
     * Every method is invoked from mJellyHandler. The stop, version, download and progress
     * callbacks are delivered only while the channel start status is STARTED.
     */
    public interface DSMCCListener
    {
        public void onDSMCCDownloadCompletedCallback(int OUIOrServiceID, String filePath);
        public void onDSMCCVersionChangedCallback(int OUIOrServiceID);
        public void onDSMCCProgressCallback(int progress);
        public void onDSMCCEventMessageCallback(BMLEventMessage MediaEventMessage);
        public void onDSMCCStopped();
        public void onDsmccDataEventChangedCallback(int ap_id, int data_id, Boolean isEmptyCarousel);
        public void onDsmccFileCompleteCallback(String fileName, int module_id);
        public void onDSMCCAuxiliaryInfoCallback(int command, String text, int duration, int x, int y);
        public void onDSMCCFilesInfoCallback(int component_tag, int component_id_array_length, int[] component_id_array);
    }

    /**
     * Called straight from firstVideoFrameReceivedCallback, on whatever thread the native side
     * uses, without passing through the handler.
     */
    public interface DeviceListener
    {
        public void onFirstVideoFrameReceivedCallback();
    }

    /**
     * Called directly from captionReceivedCallback, so the caption data reaches the listener on
     * the calling thread with no handler hop.
     */
    public interface OnCaptionEventListenerFromMW
    {
        public void onCaptionDataReceivedFromMW(int codingMode, int informationType, int byteSize, int[] captionString);
    }

    /**
     * stopService and onCprmMessage call mListener without a null check, so a JellyListener must
     * be registered before either of them runs.
     */
    private DeviceListener mDeviceListener = null;
    private JellyListener mListener = null;
    private DSMCCListener mDSMCCListener = null;
    private OnCaptionEventListenerFromMW mOnCaptionEventListener = null;

    /**
     * One of NOT_READY, READY, SCANNING or PLAYING. It gates setFileMode, startScan, startService
     * and getProgramList, and mJellyHandler drops every message while it is NOT_READY.
     */
    private int mJellyState = JELLY_STATE_NOT_READY;

    /**
     * The TV mode selects which native stop, terminate and signal-quality calls are used. It is
     * only recorded in Java; setTvMode itself makes no native call.
     */
    private static final int TV_MODE_ISDBT = 1001;
    private static final int TV_MODE_ANALOG = 1002;
    private int mCurrentTvMode = TV_MODE_ISDBT;

    /**
     * Stays 0 until setScanMode or setArea sets it. startScan refuses to run on 0, and
     * getChannelList then returns the list unfiltered.
     */
    private int mCurrentScanMode;
    /**
     * Stays -1 until setArea runs in a build without analog support. init sends region 0 only when
     * this is 121, so -1 gives region 1.
     */
    private int mCurrentNationSetting = -1;

    /**
     * The two phases of a dual scan. The ISDBT part runs first, and scanProgressCallback moves to
     * COMPLETE when it starts the analog part.
     */
    private final static int DUAL_SCAN_ISDBT_PROGRESS = 1006;
    private final static int DUAL_SCAN_ISDBT_COMPLETE = 1007;

    private int mDualScanProgress = DUAL_SCAN_ISDBT_PROGRESS;

    /**
     * These ids are recorded on each successful start, and channelStartedCallback's retry thread
     * reads them again. stopService resets all three to -1.
     */
    private int mLastStartedChannelNumber = -1;
    private int mLastStartedServiceId = -1;
    private int mLastStartedNetworkId = -1;
    /**
     * Counts signal-quality ticks while a channel is STARTING. From the fifth tick onward the
     * report becomes WEAK, and the count returns to 0 on any STARTED or FAIL_TO_START tick.
     */
    private int mSignalUpdateCountOnChannelStarting = 0;
    private boolean mUseDetailSQMode = false;
    /**
     * Set by stopScan and cleared by startScan. scanProgressCallback checks it before and during
     * its waiting loop so that no progress is posted after a stop.
     */
    private boolean mScanisForceStopped = false;          /* for scan stopping */
    /**
     * False when a scan begins at a frequency other than FIRST_SCAN_FREQ. The first progress
     * callback after that waits an extra 200 ms and then sets it back to true.
     */
    private boolean mScanisStartedwithFirstFreq = true;   /* for synchronous screen update */

    /**
     * Reused for every captured frame. Its rotation is set to 270 degrees before each use, so
     * earlier settings do not carry over.
     */
    private Matrix mMatrix = new Matrix();

    /**
     * Analog entries carry the +100 offset when the list comes from getChannelList and lose it
     * when set through setChannelList. The startService lookups accept either form.
     */
    private ChannelList[] mServiceList = null;
    /**
     * Both upper and lower case forms are listed because File.exists matches the exact name on
     * case-sensitive file systems, so deleteFile tries each one.
     */
    private static String[] deletedExt = {".MAI", ".MOI", ".SB1", ".TOD",
                                         ".mai", ".moi", ".sb1", ".tod",};
    /**
     * Built by dsmccAffiliationIDCallback as two-digit hex values joined by this separator.
     * resetVariableForChannelInformation sets it back to null.
     */
    private String mAffiliationId = null;
    private String SEPARATOR_FOR_MULTIPLE_AFFILIATION_ID = "_";


    /*
     * query error for native API
     */
    public final static int JELLY_SUCCEED_STARTING = 8;
    /**
     * startGetParentalRating logs these names for native results 1, 2 and 3 rather than comparing
     * against these values.
     */
    public final static int JELLY_ERROR_REGION_IS_JAPAN = 9;
    public final static int JELLY_ERROR_AV_IS_PLAYING = 10;
    public final static int JELLY_ERROR_FAIL_FREQUENCY_LOCK = 11;


    /*
     * define message commands
     */
    private final static int MODE = 1000;

    /**
     * Base for the 101 to 108 message codes below, which keeps them apart from the 0 to 7 codes
     * that the same handler switch also uses.
     */
    private static final int JELLY_ETC = 100;
    public static final int JELLY_SERVICE_DISCOVERY_PROGRESS = 0;
    public final static int JELLY_SERVICE_DISCOVERY_COMPLETE = 1;
    public final static int JELLY_PROGRAM_UPDATE_PROGRESS = 2;
    public final static int JELLY_PROGRAM_UPDATE_COMPLETE = 3;
    public final static int JELLY_PROGRAM_VERSION_CHANGED = 4;
    public final static int JELLY_PARENT_RATING           = 7;
    public final static int JELLY_SIGNAL_QUALITY_UPDATE   = 5;
    public final static int JELLY_SIGNAL_QUALITY_WEAK     = 6;

    /**
     * Delay in milliseconds between signal-quality ticks. It is also the delay before the first
     * tick after a successful start.
     */
    public final static int JELLY_SIGNAL_QUALITY_UPDATE_CYCLE = 2000;

    public final static int JELLY_GET_FRAMEBUFFER = JELLY_ETC + 1;

    public final static int JELLY_SERVICE_INFORMATION_CHANGED = JELLY_ETC + 2;
    public final static int JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING = JELLY_ETC + 3;
    public final static int JELLY_CHANNEL_STARTED_CALLBACK = JELLY_ETC + 4;
    public final static int JELLY_CHANNEL_STOPPED_CALLBACK = JELLY_ETC + 5;
    public final static int JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK = JELLY_ETC + 6;
    public final static int JELLY_FIRST_VIDEO_FRAME_RECEIVED_CALLBACK = JELLY_ETC + 7;
    public final static int JELLY_DEVICE_INIT_CALLBACK = JELLY_ETC + 8;


    /*
     * command for caption decoder
     */
    public final static int CAPTION_CMD_TIMER    = 100;
    /**
     * Values 1 to 6 are the caption commands; TIMER at 100 and REMOVE_AUTO_CLEAR_RUNNABLE at 101
     * sit outside that range.
     */
    public final static int CAPTION_CMD_CLEAR    = 1;
    public final static int CAPTION_CMD_COLOR    = 2;
    public final static int CAPTION_CMD_NEWLINE  = 3;
    public final static int CAPTION_CMD_FONTSIZE = 4;
    public final static int CAPTION_CMD_FLASHING = 5;
    public final static int CAPTION_CMD_FOREGROUND_COLOR_CHARACTER = 6;
    public final static int CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE = 101;

    public final static int FIRST_AUDIO_LANGUAGE   = 0;
    public final static int SECOND_AUDIO_LANGUAGE  = 1;
    public final static int FIRST_CAPTION_LANGUAGE = 0;
    public final static int SECOND_CAPTION_LANGUAGE= 1;

    public final static int CAPTION_COLOR_BLACK  = 0;
    public final static int CAPTION_COLOR_RED    = 1;
    public final static int CAPTION_COLOR_GREEN  = 2;
    public final static int CAPTION_COLOR_YELLOW = 3;
    public final static int CAPTION_COLOR_BLUE   = 4;
    public final static int CAPTION_COLOR_MAGENTA= 5;
    public final static int CAPTION_COLOR_CYAN   = 6;
    public final static int CAPTION_COLOR_WHITE  = 7;


    /*
     * define message commands for DSMCC
     */
    public final static int JELLY_DSMCC_STOPPED                  = 20;
    /**
     * The DSMCC codes 20 to 30 share the handler switch with the 0 to 7, 50 and 51, and 101 to 108
     * codes, so none of them may overlap.
     */
    public final static int JELLY_DSMCC_VERSION_CHANGED          = 21;
    public final static int JELLY_DSMCC_DOWNLOAD_COMPLETED       = 22;
    public final static int JELLY_DSMCC_PROGRESS                 = 23;
    public final static int JELLY_DSMCC_EVENT_MESSAGE            = 24;
    public final static int JELLY_DSMCC_FILES_INFO_MESSAGE       = 25;
    public final static int JELLY_DSMCC_BML_INFO_MESSAGE         = 26;
    public final static int JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE = 27;
    public final static int JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE = 28;
    public final static int JELLY_DSMCC_DATA_EVENT_ID            = 29;
    public final static int JELLY_DSMCC_FILE_COMPLETE            = 30;

    /**
     * Holds the command half of an auxiliary-info pair until the matching location message
     * arrives. The handler then combines both halves into a single listener call.
     */
    private int mCommand;
    private int mDuration;
    private String mText;

    private final static int JELLY_STATE = JELLY_ETC;
    /**
     * State values 101, 102, 103 and 105 share numbers with some message codes, but they are
     * compared only against mJellyState and never used as a Message what.
     */
    public final static int JELLY_STATE_NOT_READY = JELLY_STATE + 1;
    public final static int JELLY_STATE_READY = JELLY_STATE + 2;
    public final static int JELLY_STATE_SCANNING = JELLY_STATE + 3;
    public final static int JELLY_STATE_PLAYING  = JELLY_STATE + 5;

    /**
     * Message codes for the emergency-warning and time-offset callbacks. Both go to mListener
     * through the handler.
     */
    public final static int JELLY_EMERGENCY_WARNING_SYSTEM                = 50;
    public final static int JELLY_LATEST_TOT_UPDATED             = 51;

    public final static int JELLY_EWS_EARTHQUAKE = 0;
    public final static int JELLY_EWS_TIDALWAVE = 1;
    public final static int JELLY_EWS_UNKNOWN = 2;

    /**
     * NOT_STARTING stops the signal Runnables from reposting and makes channelStartedCallback
     * ignore results. STARTING means the native start was accepted but not yet confirmed.
     */
    private enum ChannelStartStatus { NOT_STARTING, STARTING, STARTED, FAIL_TO_START };
    private ChannelStartStatus mChannelStartStatus = ChannelStartStatus.NOT_STARTING;


    /**
     * Scan modes 1003 to 1005 do not overlap with the TV modes 1001 and 1002 or the dual-scan
     * phases 1006 and 1007.
     */
    public final static int SCAN_MODE_ISDBT = 1003;
    public final static int SCAN_MODE_ANALOG = 1004;
    public final static int SCAN_MODE_DUAL = 1005;

    /**
     * Sent as the reason for onChannelStopped and as the start result for onChannelStarted when a
     * stream changes during playback.
     */
    private final int STREAM_CHANGED = 6;
    /**
     * channelStartedCallback treats any start result of 4 or more as a failed start and retries.
     * Results below 4 count as success.
     */
    private final int LOCK_FAIL_FREQ = 4;
    /**
     * A scan that starts at exactly this frequency counts as starting from the beginning, which
     * skips the extra 200 ms delay in scanProgressCallback.
     */
    private final int FIRST_SCAN_FREQ = 473143;
    /**
     * Epoch milliseconds truncated to whole seconds. It is 0 until a TOT callback arrives and
     * again after resetVariableForChannelInformation.
     */
    private long mLatestTOT = 0;

    /**
     * Static Constructor
     */
    static
    {

        // Loads the library built for API 23 and later on those platform levels, and the other
        // build on older ones.
        try
        {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Trace.i("System.loadLibrary JellyPGForM");
                System.loadLibrary("JellyPGForM");
            }else{
                Trace.i("System.loadLibrary JellyPGForL");
                System.loadLibrary("JellyPGForL");
            }
        }
        catch (final UnsatisfiedLinkError e)
        {
            // The link error is printed and swallowed so the class still loads. Any later native_
            // call then throws UnsatisfiedLinkError.
            e.printStackTrace();
            if (sInstance != null)
            {
                sInstance.destroy();
            }
        }
    }

    /**
     * Constructor; registers this object as the instance returned by getInstance()
     */

    public Jelly()
    {
        // Field initializers have already run here, so the no-argument Handler is bound to the
        // Looper of the thread calling this constructor. That thread therefore needs a Looper.
        sInstance = this;
    }

    /**
     * Stops any scan or playback first so the native side is idle, then calls term, then drops
     * every reference. Because the handler and Runnables are set to null, this object cannot be
     * initialised again; a new Jelly is needed.
     */
    public void destroy()
    {

        switch (mJellyState)
        {
            case JELLY_STATE_SCANNING:
                this.stopScan();
                break;

            case JELLY_STATE_PLAYING:
                this.stopService();
                break;

            default:
                break;
        }

        // term also clears the listeners, but only after its own native teardown, so it must run
        // before the fields below are nulled.
        this.term();

        mDeviceListener = null;
        mListener = null;
        mDSMCCListener = null;
        mOnCaptionEventListener = null;
        mText = null;

        mMatrix = null;
        mServiceList = null;
        mAffiliationId = null;
        SEPARATOR_FOR_MULTIPLE_AFFILIATION_ID = null;

        mJellyHandler = null;
        getSignalQuality = null;
        getDetailSignalQuality = null;

        sInstance = null;
    }

    /**
     * Static Factory method
     *
     * @return a singleton instance of Jelly
     */
    public static Jelly getInstance()
    {
        // Returns null before any Jelly is constructed and after destroy.
        return sInstance;
    }

    /**
     * term clears this listener, so it has to be set again after every init that follows a term.
     */
    public void setListerner(JellyListener listener)
    {
        this.mListener = listener;
    }

    public void setDeviceListener(DeviceListener listener)
    {
        this.mDeviceListener = listener;
    }

    public void setDSMCCListener(DSMCCListener dsmccListener)
    {
        this.mDSMCCListener = dsmccListener;
    }

    public void setCaptionEventListener(OnCaptionEventListenerFromMW listner)
    {
        mOnCaptionEventListener = listner;
    }

    /**
     * Only applies while the state is NOT_READY, that is before init or after term. Otherwise the
     * request is silently ignored.
     */
    public void setFileMode(boolean value)
    {
        if (mJellyState == JELLY_STATE_NOT_READY)
        {
            native_setFileMode(value);
        }
    }

    /**
     * initialize Jelly library.
     *
     * @return true if initialize device is initialized, otherwise return false
     */
    public boolean init()
    {
        // Succeeds only when both native_init and native_initializeDevice return 1. If the device
        // step fails, the native session is terminated and both steps are tried once more before
        // the state falls back to NOT_READY.
        int result = 0;
        // region 0 is used for nation id 121, region 1 for every other nation
        result = native_init(mCurrentNationSetting == 121 ? 0 : 1);
        if (result == 1)
        {
            int deviceInitResult = native_initializeDevice();
            if (deviceInitResult == 1)
            {
                mCurrentTvMode = TV_MODE_ISDBT;
                mJellyState = JELLY_STATE_READY;

                return true;
            }
            else
            {
                // The session opened by the first native_init is torn down before the retry, so
                // the second native_init starts from a terminated state.
                native_term();

                result = native_init(mCurrentNationSetting == 121 ? 0 : 1);
                if (result == 1)
                {
                    deviceInitResult = native_initializeDevice();
                    if (deviceInitResult == 1)
                    {
                        mCurrentTvMode = TV_MODE_ISDBT;
                        mJellyState = JELLY_STATE_READY;
                        return true;
                    }
                }
            }
        }

        // Reached when native_init fails or when the second device attempt fails. In the first of
        // those cases native_term is not called.
        mJellyState = JELLY_STATE_NOT_READY;
        return false;
    }

    /**
     * Always returns true. The state drops to NOT_READY only if device termination reports
     * success. native_term still runs in either case whenever the state was not already NOT_READY,
     * and both listeners are cleared even when the state was NOT_READY.
     */
    public boolean term()
    {
        Log.d(TAG, "term entered.");

        if (mJellyState != JELLY_STATE_NOT_READY)
        {
            // The ISDBT branch goes through terminateDevice, which first stops a channel that is
            // STARTING or STARTED. The analog branch calls native termination directly.
            if (mCurrentTvMode == TV_MODE_ISDBT)
            {
                if (terminateDevice())
                {
                    Log.d(TAG, "ISDBT Device terminated");
                    mJellyState = JELLY_STATE_NOT_READY;
                }
            }
            else
            {
                int deviceTermResult = native_terminateDeviceAnalog();
                if (deviceTermResult == 1)
                {
                    Log.d(TAG, "Analog Device terminated");
                    mJellyState = JELLY_STATE_NOT_READY;
                }
            }

            // call native term
            native_term();
        }

        mListener = null;
        mDSMCCListener = null;

        return true;
    }

    /**
     * Wraps the native call only and changes no state, unlike init, which also sets the TV mode
     * and READY.
     */
    public boolean initializeDevice()
    {
        int result = native_initializeDevice();

        return (result == 1) ? true : false;
    }

    /**
     * A channel that is starting or started is stopped first, which also notifies mListener and
     * resets the stored channel ids.
     */
    public boolean terminateDevice()
    {
        if (mChannelStartStatus == ChannelStartStatus.STARTING ||
            mChannelStartStatus == ChannelStartStatus.STARTED)
        {
            stopService();
        }

        return (native_terminateDevice() == 1) ? true : false;
    }

    /**
     * The device key sent to the native CPRM setup is the fixed string returned by getDeviceKey.
     */
    public boolean initialize_CPRM()
    {
        return native_initializeCPRM(getDeviceKey()) == 1;
    }

    public void terminateCPRM()
    {
        native_terminateCPRM();
    }

    /**
     * Fetches the full native list, sorts it with ChannelList.sort, shifts analog numbers by +100,
     * and then filters by mCurrentScanMode. The returned array also becomes mServiceList.
     */
    public ChannelList[] getChannelList()
    {
        int count = 0;

        ChannelList[] serviceList = native_getServiceList(0, 0);

        serviceList = ChannelList.sort(serviceList);

        if (serviceList != null)
        {
            // Entries with atvStandard of 0 or more are analog. Each one gets the +100 offset and
            // is counted; for example analog channel 5 becomes 105.
            for (int index = 0; index < serviceList.length; index++)
            {
                /* analog channels are numbered from 100 upwards */
                if (serviceList[index].atvStandard >= 0)
                {
                    serviceList[index].channelNumber += 100;
                    count++;
                }
            }

            ChannelList[] newList = null;
            int index_dst = 0;

            // The filters below assume every ISDBT entry numbers under 100, because they split the
            // list by channelNumber while count was taken from atvStandard.
            switch (mCurrentScanMode)
            {
                case SCAN_MODE_ANALOG:
                    // Sized from the analog count, so the entries at 100 or more fill it exactly.
                    // With 3 analog entries out of 10, this array holds 3 and the ISDBT one holds
                    // 7.
                    newList = new ChannelList[count];

                    for (int index = 0; index < serviceList.length; index++)
                    {
                        if (serviceList[index].channelNumber >= 100)
                        {
                            newList[index_dst] = serviceList[index];

                            Log.d(TAG, "standrad = " + newList[index_dst].atvStandard);
                            Log.d(TAG, "channelNumber = " + newList[index_dst].channelNumber);
                            Log.d(TAG, "networkID = " + newList[index_dst].networkID);
                            Log.d(TAG, "remoteControlKeyId = " + newList[index_dst].remoteControlKeyId);
                            Log.d(TAG, "serviceID = " + newList[index_dst].serviceID);
                            Log.d(TAG, "serviceName = " + newList[index_dst].serviceName);
                            Log.d(TAG, "transportStreamID = " + newList[index_dst].transportStreamID);

                            index_dst++;
                        }
                    }

                    mServiceList = newList;

                    return newList;

                case SCAN_MODE_ISDBT:
                    newList = new ChannelList[serviceList.length - count];

                    for (int index = 0; index < serviceList.length; index++)
                    {
                        if (serviceList[index].channelNumber < 100)
                        {
                            newList[index_dst] = serviceList[index];

                            Log.d(TAG, "standrad = " + newList[index_dst].atvStandard);
                            Log.d(TAG, "channelNumber = " + newList[index_dst].channelNumber);
                            Log.d(TAG, "networkID = " + newList[index_dst].networkID);
                            Log.d(TAG, "remoteControlKeyId = " + newList[index_dst].remoteControlKeyId);
                            Log.d(TAG, "serviceID = " + newList[index_dst].serviceID);
                            Log.d(TAG, "serviceName = " + newList[index_dst].serviceName);
                            Log.d(TAG, "transportStreamID = " + newList[index_dst].transportStreamID);

                            index_dst++;
                        }
                    }

                    mServiceList = newList;

                    return newList;

                case SCAN_MODE_DUAL:
                // With mode 0 (never set) or DUAL, the whole shifted list is kept and returned.
                case 0:
                default:
                    mServiceList = serviceList;
                    return serviceList;
            }
        }
        Log.d(TAG, "serviceList is NULL");

        return null;
    }

    /**
     * Asks the native side for one channel and service and returns only the first entry of the
     * result. Null comes back when the native call returns null.
     */
    public ChannelList getChannelList(int currentChannelNumber, int targeServiceID)
    {
        ChannelList[] list = native_getServiceList(currentChannelNumber, targeServiceID);

        if (list != null)
            return list[0];

        return null;
    }

    /**
     * Returns -1 after a stop or reset. For analog channels it returns the offset number, for
     * example 105.
     */
    public int getCurrentChannelNumber()
    {
        return mLastStartedChannelNumber;
    }

    /**
     * Keeps the caller's array itself rather than a copy and changes its entries in place. Numbers
     * must still carry the +100 offset, because each call subtracts it again.
     */
    public boolean setChannelList(ChannelList[] serviceList)
    {
        Log.d(TAG, "setServiceList called.");

        if (serviceList == null)
        {
            return false;
        }

        mServiceList = serviceList;

        /* remove the +100 offset from analog channel numbers */
        for (int i = 0; i < mServiceList.length; i ++)
        {
            // Example: an analog entry numbered 105 with atvStandard 2 is stored as 5. ISDBT
            // entries, whose atvStandard is below 0, are left alone.
            if (mServiceList[i].atvStandard >= 0)
                mServiceList[i].channelNumber -= 100;

            Log.d(TAG, "setServiceList chNum = " + serviceList[i].channelNumber + ", standard = " + serviceList[i].atvStandard);
        }

        return true;
    }

    /**
     * Returns null while NOT_READY instead of calling the native side.
     */
    public ProgramList[] getProgramList(int channelNumber, int targetServiceID)
    {
        if (mJellyState == JELLY_STATE_NOT_READY)
        {
            Log.e(TAG, "CURRENT STATE IS NOT READY. RETURN NULL.");
            return null;
        }

        return native_getEventList(channelNumber, targetServiceID);
    }

    /**
     * Takes the service id from the first mServiceList entry with a matching channel number, so a
     * channel list must already be in place. Only native result 0 counts as success.
     */
    public boolean startGetParentalRating(int channelNumber)
    {
        int serviceID = -1;
        for (int i = 0; i < mServiceList.length; i ++)
        {
            if (mServiceList[i].channelNumber == channelNumber)
            {
                serviceID = mServiceList[i].serviceID;
                break;
            }
        }

        if (serviceID == -1)
        {
            Log.e(TAG, "Can't find serviceID on this channel Number");
            return false;
        }

        int ret = native_startGetParentalRating(channelNumber, serviceID);

        switch (ret)
        {
            case 0:
                Log.d(TAG, "SUCCEED STARTTING GET PARENTAL RATING");
                return true;
            case 1:
                Log.d(TAG, "JELLY_ERROR_REGION_IS_JAPAN");
                break;
            case 2:
                Log.d(TAG, "JELLY_ERROR_AV_IS_PLAYING");
                break;
            case 3:
                Log.d(TAG, "JELLY_ERROR_FAIL_FREQUENCY_LOCK");
                break;
            default:
                break;
        }

        return false;
    }

    public int stopGetParentalRating()
    {
        return native_stopGetParentalRating();
    }

    /**
     * Synchronized with startService and stopService so the state fields change together. Once the
     * mode and state checks pass it returns true, whatever the native start reports.
     */
    public synchronized boolean startScan(int startFreq)
    {
        if (mCurrentScanMode == 0)
        {
            Log.d(TAG, "MUST CALL setScanMode() API BEFORE CHANNEL SCANNING.");
            return false;
        }

        if (mJellyState == JELLY_STATE_NOT_READY)
        {
            Log.e(TAG, "startScan is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
            return false;
        }

        // A channel still locking is stopped natively so the scan can take over the tuner. Setting
        // NOT_STARTING next stops the signal Runnables at their next tick and makes late start
        // results be ignored.
        if (mChannelStartStatus == ChannelStartStatus.STARTING)
        {
            native_stopService();
        }

        mJellyState = JELLY_STATE_SCANNING;
        mChannelStartStatus = ChannelStartStatus.NOT_STARTING;
        mScanisForceStopped = false; /* scan_stop flag reset */

        // For example, 473143 sets the flag true and any other start frequency sets it false,
        // which adds 200 ms to the first progress callback.
        if(startFreq == FIRST_SCAN_FREQ){
            mScanisStartedwithFirstFreq = true;
        }else{
            mScanisStartedwithFirstFreq = false;
        }

        // setTvMode already records the mode before each native call, so the assignments made on a
        // result of 1 only repeat it.
        switch (mCurrentScanMode)
        {
            case SCAN_MODE_ISDBT:
                setTvMode(TV_MODE_ISDBT);
                int result = native_startScan(startFreq);
                if (result == 1)
                {
                    mCurrentTvMode = TV_MODE_ISDBT;
                }
                break;

            case SCAN_MODE_ANALOG:
                setTvMode(TV_MODE_ANALOG);
                result = native_startScanAnalog();
                if (result == 1)
                {
                    mCurrentTvMode = TV_MODE_ANALOG;
                }
                break;

            // A dual scan starts with the ISDBT phase. scanProgressCallback launches the analog
            // phase when the ISDBT scan reports progress 0.
            case SCAN_MODE_DUAL:
                setTvMode(TV_MODE_ISDBT);
                result = native_startScan(startFreq);
                if (result == 1)
                {
                    mCurrentTvMode = TV_MODE_ISDBT;
                    mDualScanProgress = DUAL_SCAN_ISDBT_PROGRESS;
                }
                break;

            case 0:
            default:
                break;
        }

        return true;
    }

    /**
     * Sets the force-stop flag before the native stop so that a scanProgressCallback waiting in
     * its loop returns. When the native stop returns 0, the method returns false and the state
     * stays SCANNING.
     */
    public boolean stopScan()
    {
        Log.d(TAG, "stopScan called.");

        if (mJellyState != JELLY_STATE_SCANNING)
        {
            Log.e(TAG, "CURRENT STATE IS NOT SCANNING. RETURN FALSE.");
            return false;
        }

        mScanisForceStopped = true;

        switch (mCurrentScanMode)
        {
            case SCAN_MODE_ISDBT:
                if (native_stopScan() == 0)
                {
                    return false;
                }
                break;

            case SCAN_MODE_ANALOG:
                if (native_stopScanAnalog() == 0)
                {
                    return false;
                }
                break;

            case SCAN_MODE_DUAL:
                // Marking the ISDBT phase complete before stopping prevents a late progress-0
                // callback from starting the analog phase.
                if (mDualScanProgress == DUAL_SCAN_ISDBT_PROGRESS)
                {
                    mDualScanProgress = DUAL_SCAN_ISDBT_COMPLETE;

                    if (native_stopScan() == 0)
                    {
                        return false;
                    }
                }
                else
                {
                    if (native_stopScanAnalog() == 0)
                    {
                        return false;
                    }
                }
                break;

            default:
                break;
        }

        mJellyState = JELLY_STATE_READY;
        return true;
    }

    /**
     * With analog support, only the native region is set; the scan mode and mCurrentNationSetting
     * are left unchanged and the native result is not used. Otherwise the nation is stored for
     * init and the scan mode is forced to ISDBT. It always returns true.
     */
    public boolean setArea(int nationId)
    {
        Log.d(TAG, "setArea area :" + nationId);

        if(MtvController.IS_SUPPORT_ANALOG){
            if (native_setRegionAnalog(nationId) == 1)
            {

            }
        }else{
            setScanMode(SCAN_MODE_ISDBT);
            mCurrentNationSetting = nationId;
        }

        return true;
    }

    /**
     * Returns -1 until a build without analog support calls setArea.
     */
    public int getArea()
    {
        return mCurrentNationSetting;
    }

    /**
     * Maps a native value to four levels with the same thresholds in both TV modes: below 10 gives
     * 0, 10 to 39 gives 1, 40 to 69 gives 2, and 70 or more gives 3. For example 55 gives 2 and
     * any negative value gives 0.
     */
    private int convertSignalQuality(int nativeQuality)
    {
        int quality = 0;

        if (mCurrentTvMode == TV_MODE_ANALOG)
        {
            if (nativeQuality < 10)
            {
                quality = 0;
            }
            else if (nativeQuality < 40)
            {
                quality = 1;
            }
            else if (nativeQuality < 70)
            {
                quality = 2;
            }
            else
            {
                quality = 3;
            }
        }
        else
        {
            if (nativeQuality < 10)
            {
                quality = 0;
            }
            else if (nativeQuality < 40)
            {
                quality = 1;
            }
            else if (nativeQuality < 70)
            {
                quality = 2;
            }
            else
            {
                quality = 3;
            }

        }

        return quality;
    }

    /**
     * Only records the mode and always returns true. Unknown values leave mCurrentTvMode
     * unchanged.
     */
    private boolean setTvMode(int mode)
    {
        switch (mode)
        {
            case TV_MODE_ANALOG:
                if (mCurrentTvMode == TV_MODE_ISDBT)
                {
                }
                mCurrentTvMode = TV_MODE_ANALOG;
                break;

            case TV_MODE_ISDBT:
                if (mCurrentTvMode == TV_MODE_ANALOG)
                {
                }
                mCurrentTvMode = TV_MODE_ISDBT;
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Unknown values keep the previous mode. The method always returns true.
     */
    public boolean setScanMode(int mode)
    {
        switch (mode)
        {
            case SCAN_MODE_ANALOG:
                mCurrentScanMode = SCAN_MODE_ANALOG;
                break;

            case SCAN_MODE_ISDBT:
                mCurrentScanMode = SCAN_MODE_ISDBT;
                break;

            case SCAN_MODE_DUAL:
                mCurrentScanMode = SCAN_MODE_DUAL;
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Chooses which Runnable the three-argument startService schedules, and applies from the next
     * start onward. The analog start path always uses getSignalQuality.
     */
    public void setUseDetailSQ(boolean b)
    {
        mUseDetailSQMode = b;
    }

    public synchronized boolean startService(int currentChannelNumber)
    {
        // Channel numbers of 100 or more are analog. The native call takes the number without the
        // +100 offset, e.g. 105 is started as 5. atvStandard stays -1 if the number is not in
        // mServiceList, whose analog entries keep the offset from getChannelList but lose it in
        // setChannelList.
        if (currentChannelNumber >= 100)
        {
            /* analog channel: look up its standard */
            int atvStandard = -1;

            // Example: if mServiceList holds an analog entry numbered 5 with atvStandard 2, a
            // request for 105 matches the second clause and passes 5 and 2 to the native start.
            for(int i = 0; mServiceList != null && i < mServiceList.length; i ++)
            {
                if (mServiceList[i].channelNumber == currentChannelNumber
                    || mServiceList[i].atvStandard >= 0 && mServiceList[i].channelNumber == currentChannelNumber - 100)
                {
                    atvStandard = mServiceList[i].atvStandard;
                    break;
                }
            }

            // This analog path skips the NOT_READY check and the stop of a start in progress, and
            // leaves mLastStartedServiceId and mLastStartedNetworkId unchanged.
            setTvMode(TV_MODE_ANALOG);
            int result = native_startServiceAnalog(currentChannelNumber - 100, atvStandard);
            if (result == 1)
            {
                mChannelStartStatus = ChannelStartStatus.STARTING;
                mJellyState = JELLY_STATE_PLAYING;
                mLastStartedChannelNumber = currentChannelNumber;
                // Both Runnables are removed before one is posted so only a single self-reposting
                // chain runs. Otherwise each extra chain would add its own report every 2000 ms.
                mJellyHandler.removeCallbacks(getSignalQuality);
                mJellyHandler.removeCallbacks(getDetailSignalQuality);

                mJellyHandler.postDelayed(getSignalQuality, JELLY_SIGNAL_QUALITY_UPDATE_CYCLE);
                return true;
            }
            else
            {
                Log.d(TAG, "startService fail");
                return false;
            }
        }

        // For ISDBT channels the ids come from the first entry whose channel number matches.
        int serviceId = -1;
        int networkId = -1;

        for(int i = 0; mServiceList != null && i < mServiceList.length; i ++)
        {
            if (mServiceList[i].channelNumber == currentChannelNumber)
            {
                serviceId = mServiceList[i].serviceID;
                networkId = mServiceList[i].networkID;
                break;
            }

        }

        // Forces networkId to -1 whenever serviceId is -1, including when the matching entry
        // itself has serviceID -1.
        if (serviceId == -1)
            networkId = serviceId;


        return startService(currentChannelNumber, networkId, serviceId);
    }

    /**
     * Matches on both service id and channel number. A network id of 0, whether not found or real,
     * is passed on as -1.
     */
    public synchronized boolean startService(int currentChannelNumber, int targetServiceID)
    {
        int networkId = 0;

        if (mServiceList != null)
        {
            for(int i = 0; i < mServiceList.length; i ++)
            {
                if (mServiceList[i].serviceID == targetServiceID &&
                    mServiceList[i].channelNumber == currentChannelNumber)
                {
                    networkId = mServiceList[i].networkID;

                    break;
                }

            }
        }

        if (networkId == 0)
            networkId = -1;

        return startService(currentChannelNumber, networkId, targetServiceID);
    }

    /**
     * Core start path for ISDBT, shared by the other overloads and by the retry thread. On success
     * it records the ids and starts the signal-quality chain; the confirmed outcome arrives later
     * through channelStartedCallback.
     */
    public synchronized boolean startService(int currentChannelNumber, int networkId, int targetServiceID)
    {
        Log.d(TAG, "StartService channelNumber = " + currentChannelNumber + ", networkId = " + Integer.toString(networkId, 16) + ", serviceID = " + Integer.toString(targetServiceID, 16));

        if (mJellyState == JELLY_STATE_NOT_READY)
        {
            Log.e(TAG, "startService is called. CURRENT STATE IS JELLY_STATE_NOT_READY");
            return false;
        }

        // A pending or failed start is stopped natively before the new attempt. A STARTED channel
        // is not stopped here, and the native start is called directly over it.
        if (mChannelStartStatus == ChannelStartStatus.STARTING ||
            mChannelStartStatus == ChannelStartStatus.FAIL_TO_START)
        {
            native_stopService();
        }

        setTvMode(TV_MODE_ISDBT);
        // The native call takes the service id before the network id, the reverse of this method's
        // parameters.
        int result = native_startService(currentChannelNumber, targetServiceID, networkId);
        if (result == 1)
        {
            // The status stays STARTING until channelStartedCallback confirms or fails the start,
            // and during that time the Runnables report level 0.
            mChannelStartStatus = ChannelStartStatus.STARTING;
            mJellyState = JELLY_STATE_PLAYING;
            mJellyHandler.removeCallbacks(getSignalQuality);
            mJellyHandler.removeCallbacks(getDetailSignalQuality);

            mLastStartedChannelNumber = currentChannelNumber;
            mLastStartedServiceId = targetServiceID;
            mLastStartedNetworkId = networkId;

            if (!mUseDetailSQMode)
                mJellyHandler.postDelayed(getSignalQuality, JELLY_SIGNAL_QUALITY_UPDATE_CYCLE);
            else
                mJellyHandler.postDelayed(getDetailSignalQuality, JELLY_SIGNAL_QUALITY_UPDATE_CYCLE);

            return true;
        }
        else
        {
            Log.d(TAG, "startService fail");
            return false;
        }
    }

    /**
     * NOT_STARTING is set first so the Runnables stop reposting, any retry thread cancels, and
     * late start results are ignored. The listener hears reason 0 before the native stop, and if
     * that stop fails the method returns false with the state still PLAYING.
     */
    public synchronized boolean stopService()
    {

        Log.d(TAG, "stopService. Current TV Mode = " + mCurrentTvMode);

        mChannelStartStatus = ChannelStartStatus.NOT_STARTING;
        mJellyHandler.removeCallbacks(getDetailSignalQuality);
        mJellyHandler.removeCallbacks(getSignalQuality);
        mListener.onChannelStopped(0);

        resetVariableForChannelInformation(true);

        // Removes a queued started notification so the listener does not receive onChannelStarted
        // after it has already been told the channel stopped.
        if (mJellyHandler.hasMessages(JELLY_CHANNEL_STARTED_CALLBACK))
            mJellyHandler.removeMessages(JELLY_CHANNEL_STARTED_CALLBACK);

        switch (mCurrentTvMode)
        {
            case TV_MODE_ANALOG:
                int result = native_stopServiceAnalog();
                if (result == 1)
                {
                    mJellyState = JELLY_STATE_READY;
                    return true;
                }
                break;

            case TV_MODE_ISDBT:
                result = native_stopService();
                if (result == 1)
                {
                    mJellyState = JELLY_STATE_READY;
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * start caption decoder
     *
     * @param audioLanguage
     * @return succeed to start decoder, return true
     */
    public boolean startCaption(int audioLanguage)
    {
        // Unlike the CPRM wrappers, where 0 means success, any nonzero native result counts as
        // success here and in stopCaption.
        int result = native_startCaption(audioLanguage);

        return (result != 0) ? true : false;
    }

    /**
     * stop caption decoder
     *
     * @return succeed to stop decoder, return true
     */
    public boolean stopCaption()
    {
        int result = native_stopCaption();

        return (result != 0) ? true : false;
    }

    public void changeAudioLanguage(int language)
    {
        native_changeAudioLanguage(language);
    }

    /**
     * With false, the channel and service ids are kept, and only the affiliation id and latest TOT
     * are cleared.
     */
    public void resetVariableForChannelInformation(boolean resetChNum)
    {
        if (resetChNum)
        {
            mLastStartedChannelNumber = -1;
            mLastStartedServiceId = -1;
            mLastStartedNetworkId = -1;
        }

        mAffiliationId = null;

        mLatestTOT = 0;
    }

    /**
     * Synchronized, so it cannot read the state in the middle of a start, stop or scan start on
     * another thread.
     */
    public synchronized int getState()
    {
        Log.d(TAG, "getState = " + mJellyState);
        return mJellyState;
    }

    public void getFrameBuffer(String filePath)
    {
        native_getFrameBuffer(filePath);
    }

    /**
     * Only a native result of 1 counts as success.
     */
    public boolean startDsmcc(String savePath)
    {
        return native_startDsmcc(savePath) == 1 ? true : false;
    }

    /**
     * Queues a stopped notice after a successful native stop. The handler forwards it to the DSMCC
     * listener only while the channel is STARTED.
     */
    public boolean stopDsmcc()
    {
        if(native_stopDsmcc() == 1)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_STOPPED));
            return true;
        }

        return false;
    }

    public boolean detectComponent(String component)
    {
        return native_detectComponent(component) == 1 ? true : false;
    }

    public void startDump(String filename)
    {
        native_startDump(filename);
    }

    public void stopDump()
    {
        native_stopDump();
    }

    public void notifyMTVMFState(int state)
    {
        native_notifyMTVMFState(state);
    }

    /* for CPRM */
    public boolean startRecordOnCPRM(int channels, int program)
    {
        // The CPRM wrappers below treat a native result of 0 as success. This one always passes
        // false as the third native argument.
        return native_startRecordOnCPRM(channels, program, false) == 0? true : false;
    }

    public boolean stopRecordOnCPRM(boolean writeECM, long endPTS)
    {
        return native_stopRecordOnCPRM(writeECM, endPTS) == 0 ? true : false;
    }

    public boolean startTsDataOnCPRM(String filename)
    {
        return native_startTsDataOnCPRM(filename) == 0 ? true : false;
    }

    public boolean stopTsDataOnCPRM()
    {
        return native_stopTsDataOnCPRM() == 0 ? true : false;
    }

    public boolean pauseTsDataOnCPRM()
    {
        return native_pauseTsDataOnCPRM() == 0 ? true : false;
    }

    public boolean resumeTsDataOnCPRM()
    {
        return native_resumeTsDataOnCPRM() == 0 ? true : false;
    }

    public boolean seekTsDataOnCPRM(long time_of_seek_position)
    {
        return native_seekTsDataOnCPRM(time_of_seek_position) == 0 ? true : false;
    }

    /**
     * Unlike its CPRM neighbours, this one maps a native result of 1 to true.
     */
    public boolean isStartedPlayback()
    {
        return native_isStartedPlayback() == 1 ? true : false;
    }

    /**
     * Returns null until dsmccAffiliationIDCallback fills it in, and again after
     * resetVariableForChannelInformation.
     */
    public String getAffiliationID() { return mAffiliationId; }

    public long getLatestTOT()
    {
        return mLatestTOT;
    }

    /**
     * Native Interface APIs.
     */
    private native int native_changeAudioLanguage(int audioLanguage);

    /**
     * The private natives below are reached only through the Java wrappers, while the public ones
     * further down can also be called directly by other classes.
     */
    private native int native_changeTvMode();

    private native int native_detectComponent(String componentName);

    private native SignalInfo native_getDetailSignalQuality();

    private native ProgramList[] native_getEventList(int currentChannelNumber, int targetServiceID);

    private native int native_getFrameBuffer(String filePath);

    private native ChannelList[] native_getServiceList(int currentChannelNumber, int targeServiceID);

    private native int native_getSignalQuality();

    private native int native_getSignalQualityAnalog();

    private native int native_getSignalQualityISR();

    private native int native_init(int region);

    private native int native_initializeCPRM(String deviceKey);

    private native int native_initializeDevice();

    private native int native_initializeDeviceAnalog();

    private native int native_setFileMode(boolean filePlayMode);

    private native int native_setRegionAnalog(int region);

    private native int native_setServiceList(ChannelList[] serviceList, int numberOfServices);

    private native int native_startCaption(int currentAudio);

    private native int native_startDsmcc(String savePath);

    private native int native_startDump(String filename);

    private native int native_startGetParentalRating(int channelNumber, int serviceID);

    private native int native_startScan(int startFreq);

    private native int native_startScanAnalog();

    private native int native_startService(int currentChannelNumber, int targetServiceID, int networkId);

    private native int native_startServiceAnalog(int currentChannelNumber, int standard);

    private native int native_stopCaption();

    private native int native_stopDsmcc();

    private native int native_stopDump();

    private native int native_stopGetParentalRating();

    private native int native_stopScan();

    private native int native_stopScanAnalog();

    private native int native_stopService();

    private native int native_stopServiceAnalog();

    private native int native_term();

    private native int native_terminateCPRM();

    private native int native_terminateDevice();

    private native int native_terminateDeviceAnalog();

    public native CPRMFileAttribute[] native_getFileList();

    public native int native_DeleteFile(String filename);

    public native int native_DeleteAllFiles();

    public native int native_setRecordedTitle(byte[] titleName);

    public native Object native_getProgramID(int kind);

    public native long native_epgGetEventStartTime(String channelAndServiceId);

    public native long native_epgGetEventDuration(String channelAndServiceId);

    public native int native_getProgramRelativeTime();

    public native int native_startRecordOnCPRM(int channels, int program, boolean reserved);

    public native int native_stopRecordOnCPRM(boolean writeECM, long endPTS);

    public native int native_startTsDataOnCPRM(String filename);

    public native int native_stopTsDataOnCPRM();

    public native int native_pauseTsDataOnCPRM();

    public native int native_resumeTsDataOnCPRM();

    public native int native_seekTsDataOnCPRM(long time_of_seek_position);

    public native int native_isStartedPlayback();

    public native int native_notifyMTVMFState(int state);

    public native int native_setVolume(int volume);

    public native int native_setMute(int mute);

    public native int native_setMultiLanguage(int lang_id);

    /**
     * CallBack functions
     */
/*
/////////////////////////////////////////////////////////////////////////
//                          caption callback API
/////////////////////////////////////////////////////////////////////////
*/
    private void captionReceivedCallback(int codingMode, int informationType, int byteSize, int[] captionString)
    {
        // Runs on the calling thread. Nothing happens when no caption listener is set.
        if(mOnCaptionEventListener != null){
            mOnCaptionEventListener.onCaptionDataReceivedFromMW(codingMode, informationType, byteSize, captionString);
        }
    }

/*
/////////////////////////////////////////////////////////////////////////
//                          device callback API
/////////////////////////////////////////////////////////////////////////
*/
    private synchronized void channelStartedCallback(final int channelNumber, final int startResult)
    {
        // Synchronized with the start and stop methods. Results are ignored when no start is
        // pending, for example after stopService or startScan, and when they concern a channel
        // other than the last one started.
        Log.i(TAG, "channelStartedCallback. channelNumber = " + channelNumber + ", startResult = " + startResult);
        if (mChannelStartStatus == ChannelStartStatus.NOT_STARTING)
        {
            Log.v(TAG, "mChannelStartStatus == ChannelStartStatus.NOT_STARTING, nothing to do.");
            return;
        }

        if (mLastStartedChannelNumber == channelNumber)
        {
            Log.v(TAG, "mLastStartedChannelNumber == channelNumber");
            // Example: result 4 marks the start as failed, reports WEAK at once and schedules a
            // retry, while result 3 marks it STARTED.
            if (startResult >= LOCK_FAIL_FREQ)
            {
                mChannelStartStatus = ChannelStartStatus.FAIL_TO_START;
                mJellyHandler.removeCallbacks(getSignalQuality);
                mJellyHandler.removeCallbacks(getDetailSignalQuality);

                // Posting immediately rather than after 2000 ms shows the failure at once. The
                // Runnable then keeps reposting itself while the status is not NOT_STARTING.
                if (!mUseDetailSQMode)
                    mJellyHandler.post(getSignalQuality);
                else
                    mJellyHandler.post(getDetailSignalQuality);

                // The 500 ms wait happens on its own thread so this synchronized callback returns
                // quickly. startService is synchronized, so the retry waits for any start or stop
                // that is running.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            sleep(500);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // stopService sets NOT_STARTING, so a stop made during the 500 ms wait
                        // cancels the retry.
                        if (mChannelStartStatus == ChannelStartStatus.NOT_STARTING)
                        {
                            Log.i(TAG, "mChannelStartStatus == ChannelStartStatus.NOT_STARTING, cancel the re-start service.");
                        }
                        else
                        {
                            Log.i(TAG, "ch. " + channelNumber + " Start failed. Retry!!!");
                            // The retry enters startService with FAIL_TO_START, so the failed
                            // native start is stopped first. Each further failure schedules
                            // another retry until a start succeeds or a stop happens.
                            startService(mLastStartedChannelNumber, mLastStartedNetworkId, mLastStartedServiceId);
                        }
                    }
                }.start();
            }
            else
            {
                // The message object carries startResult, which here is always below 4. The
                // handler therefore forwards 0 as the start result.
                mChannelStartStatus = ChannelStartStatus.STARTED;
                mJellyHandler.sendMessage(
                    mJellyHandler.obtainMessage(
                        JELLY_CHANNEL_STARTED_CALLBACK, startResult));
            }
        }
    }

    /**
     * Values 0 and 1 end a scan phase; any other value is a frequency. This method blocks its
     * caller: it waits in 50 ms steps until the previous progress message has been handled, so at
     * most one is ever queued, and then paces each message by 40 ms.
     */
    private void scanProgressCallback(int progress, int lockResult)
    {
        Log.d(TAG, "freq = " + progress + ", lock = " + lockResult);

        if (progress == 0 || progress == 1)
        {
            // In a dual scan, progress 0 during the ISDBT phase starts the analog phase instead of
            // completing, and the next 0 or 1 completes the whole scan. Progress 1 in the ISDBT
            // phase ends the dual scan without an analog phase.
            if (mCurrentScanMode == SCAN_MODE_DUAL && progress == 0 && mDualScanProgress == DUAL_SCAN_ISDBT_PROGRESS)
            {
                setTvMode(TV_MODE_ANALOG);
                mDualScanProgress = DUAL_SCAN_ISDBT_COMPLETE;

                native_startScanAnalog();
            }
            else
            {
                // The state becomes READY before the completion message is queued, so a listener
                // that calls getState from the message sees READY.
                mJellyState = JELLY_STATE_READY;
                mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_SERVICE_DISCOVERY_COMPLETE, 0, 0));
            }
        }
        else
        {
            // After stopScan, progress callbacks are dropped without being posted.
            if(mScanisForceStopped == true)
                return;

            /*
             * wait until the handler has processed the previous progress message
             */
            while(mJellyHandler.hasMessages(JELLY_SERVICE_DISCOVERY_PROGRESS))
            {
                if(mScanisForceStopped == true)
                    return;

                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Applies once per scan that started at a frequency other than FIRST_SCAN_FREQ;
            // resetting the flag stops later progress callbacks from waiting again.
            if(mScanisStartedwithFirstFreq == false){
                Log.e(TAG, "mScanisStartedwithFirstFreq = " + mScanisStartedwithFirstFreq);
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }

                mScanisStartedwithFirstFreq = true;
                Log.e(TAG, "mScanisStartedwithFirstFreq = " + mScanisStartedwithFirstFreq);
            }

            try
            {
                Thread.sleep(40);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // The frequency goes out in arg1 and becomes the listener's freq argument, while the
            // listener's progress argument receives the message code 0.
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_SERVICE_DISCOVERY_PROGRESS, progress, lockResult));
        }
    }

    private void updateServiceListCallback(int channelNumber, int networkId, int transportStreamId, int serviceId)
    {
        // The channel number is dropped; the listener receives the network id, the transport
        // stream id and the boxed service id.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_SERVICE_INFORMATION_CHANGED, networkId, transportStreamId, Integer.valueOf(serviceId)));
    }

    private void streamChangedCallback()
    {
    }

    private void availableAudioLanguageCountCallback(final int count)
    {

        // The count travels in arg1 and reaches onAvailableAudioLanguageCount on the handler
        // thread.
        mJellyHandler.sendMessage(
            mJellyHandler.obtainMessage(
                JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK, count, 0));
    }
/*
/////////////////////////////////////////////////////////////////////////
//                          EPG callback API
/////////////////////////////////////////////////////////////////////////
*/
    private void epgUpdateCallback(int epgUpdateResult)
    {
        // Result 0 sends a progress message that the handler ignores and pushes completion 5000 ms
        // into the future, so completion comes 5 s after the last progress. For example, progress
        // at 0 s and 3 s gives completion at 8 s. Result 1 completes at once and cancels any
        // pending completion; result 2 reports a version change; other values are ignored.
        Log.d(TAG, "EPG Update = " + epgUpdateResult);
        if (epgUpdateResult == 0)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_PROGRAM_UPDATE_PROGRESS, 0));

            if (mJellyHandler.hasMessages(JELLY_PROGRAM_UPDATE_COMPLETE))
                mJellyHandler.removeMessages(JELLY_PROGRAM_UPDATE_COMPLETE);

            mJellyHandler.sendMessageDelayed(mJellyHandler.obtainMessage(JELLY_PROGRAM_UPDATE_COMPLETE, 0), 5000);
        }
        else if (epgUpdateResult == 1)
        {
            if (mJellyHandler.hasMessages(JELLY_PROGRAM_UPDATE_COMPLETE))
                mJellyHandler.removeMessages(JELLY_PROGRAM_UPDATE_COMPLETE);

            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_PROGRAM_UPDATE_COMPLETE, 0));
        }
        else if (epgUpdateResult == 2)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_PROGRAM_VERSION_CHANGED, 0));
        }
    }

    private void parentalRatingCallback(int age)
    {
        Log.d(TAG, "parentalRating Updated. age = " + age);
        // The age is boxed into the message object, and the handler casts it back to Integer.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_PARENT_RATING, age));
    }

/*
/////////////////////////////////////////////////////////////////////////
//                           DSMCC callback API
/////////////////////////////////////////////////////////////////////////
*/
    private void onDsmccCallback(int OUIOrServiceID, String filePath)
    {
        // A null path reports a version change with the id boxed in the message object. Otherwise
        // the id goes in arg1 and the path in the object as a completed download.
        if (filePath == null)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_VERSION_CHANGED, OUIOrServiceID));
        }
        else if (filePath != null)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_DOWNLOAD_COMPLETED, OUIOrServiceID, 0, filePath));
        }
    }

    private void onDsmccProgressCallback(int progress)
    {
        // Progress is queued only while PLAYING, and the handler passes it on only while the
        // status is STARTED.
        if (mJellyState == JELLY_STATE_PLAYING)
        {
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_PROGRESS, progress));
        }
    }

    private void dsmccDataEventChangedCallback(int ap_id, int data_id, int isEmptyCarousel)
    {
        // Only a flag value of 1 becomes true; every other value becomes false.
        if (isEmptyCarousel == 1)
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_DATA_EVENT_ID, ap_id, data_id, Boolean.valueOf(true)));
        else
            mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_DATA_EVENT_ID, ap_id, data_id, Boolean.valueOf(false)));
    }

    private void dsmccAffiliationIDCallback(int length, int[] affiliationId)
    {
        // Runs on the calling thread and only sets the field, without notifying any listener.
        // Example: length 2 with values 0x1A and 0x2 gives "1A_02". Length 0 gives an empty
        // string, and only the first length entries are read.
        mAffiliationId = new String("");
        String formatString = "%02X";

        for (int i = 0; i < length; i++)
        {
            if (i > 0)
                mAffiliationId += SEPARATOR_FOR_MULTIPLE_AFFILIATION_ID;

            mAffiliationId += String.format(formatString, affiliationId[i]);
        }
    }

    private void dsmccFilesInfoCallback(int pid, int componentId_num, int[] componentId_array)
    {
        // The component id count travels in arg2 and the array in the message object.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_FILES_INFO_MESSAGE, pid, componentId_num, componentId_array));
    }

    private void dsmccAuxiliaryInfoFuncCallback(int command, String text, int duration, int xPos, int yPos)
    {
        // The two messages are sent back to back to the same handler, which stores the first and
        // completes it with the second. Both must stay in this order.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE, command, duration, text));
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE, xPos, yPos));
    }

    private void dsmccBMLEventMessageCallback(int eventMessageGroupId,
        int eventMessageId, int eventMessageVersion, int dataEventId,
        String privateData, String esRef)
    {
        // The six values are packed into a single object because a Message carries only two ints
        // and one object.
        final BMLEventMessage eventMessage = new BMLEventMessage();

        eventMessage.eventMessageGroupId = eventMessageGroupId;
        eventMessage.eventMessageId = eventMessageId;
        eventMessage.eventMessageVersion = eventMessageVersion;
        eventMessage.dataEventId = dataEventId;
        eventMessage.privateData = privateData;
        eventMessage.esRef = esRef;

        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_EVENT_MESSAGE, eventMessage));
    }

    private void dsmccFileCompleteCallback(int module_id, String fileName)
    {
        // The module id travels in arg2, and the handler passes it as the second listener argument
        // after the file name.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DSMCC_FILE_COMPLETE, 0, module_id, fileName));
    }


    private void onTotReceivedCallback(int year, int month, int day, int hour, int min, int sec)
    {
        // The calendar starts at the current time in the device's default zone. set changes only
        // the date and time fields, not the milliseconds.
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());

        // The month is 1-based on input and 0-based in Calendar. The milliseconds left from the
        // current time are then removed by truncation; for example 1234567890123 becomes
        // 1234567890000.
        cal.set(year, month-1, day, hour, min, sec);

        Log.i(TAG, "TOT = " + cal.getTime().toString());

        // truncate to whole seconds
        mLatestTOT = cal.getTime().getTime() / 1000 * 1000;

        // A fresh Date is sent to the listener, built from the truncated value also kept in
        // mLatestTOT.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_LATEST_TOT_UPDATED,  new Date(mLatestTOT)));
    }

    private void onFrameBufferReceived(byte[] buffer, int length)
    {
        // The frame is taken as 320 by 480 RGB_565 at 2 bytes per pixel, so 307200 bytes fill it.
        // The length argument is only logged, and buffer.length decides how much is copied.
        Log.d(TAG, "onFrameBufferReceived. length = " + length);
        int width = 320;
        int height = 480;

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config.RGB_565;
        bfo.outWidth = 320;
        bfo.outHeight = 480;

        Bitmap capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // copyPixelsFromBuffer throws if fewer bytes remain than the bitmap needs. The buffer is
        // twice the input size, and the part after the copied data stays zero.
        ByteBuffer BB = ByteBuffer.allocate(buffer.length * 2);
        BB.put(buffer, 0, buffer.length);
        BB.rewind();
        capturedImage.copyPixelsFromBuffer(BB);

        // Rotating by 270 degrees turns the 320 by 480 capture into a 480 by 320 bitmap before it
        // is queued for the listener.
        mMatrix.setRotate(270);
        Bitmap rotatedBitmap = Bitmap.createBitmap(capturedImage, 0, 0,
            width, height, mMatrix, true);
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_GET_FRAMEBUFFER, rotatedBitmap));
    }

    private void firstVideoFrameReceivedCallback()
    {
        // Runs directly on the calling thread, not through mJellyHandler.
        if (mDeviceListener != null)
        {
            mDeviceListener.onFirstVideoFrameReceivedCallback();
        }
    }

    private void deviceInitCallback(int initialized)
    {
        // The init result travels in arg1 to onDeviceInitState.
        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_DEVICE_INIT_CALLBACK, initialized, 0));
    }

    public int getBufferSize()
    {
        // Returns a fixed size, independent of any state.
        return 20000;
    }

    public String getDeviceKey()
    {
        // Returns the same fixed string on every call. initialize_CPRM passes it to the native
        // CPRM setup.
        return new String("111111111111111");
    }

    public CPRMFileAttribute[] getFileList()
    {
        return native_getFileList();
    }


    public void deleteFile(String fileName){
        // fileName is a base path without an extension. Each sidecar in deletedExt is removed
        // before the native delete, and a null or empty name does nothing.
        if(fileName == null || fileName.length() <= 0){
            return;
        }

        for(String extension : deletedExt){
            File deletedFile = new File(fileName+extension);
            if(deletedFile.exists() ) {
                deletedFile.delete();
            }
        }
        native_DeleteFile(fileName);


        // After the delete, if the parent directory holds exactly one entry, that entry and the
        // directory are removed. An empty directory is removed, and one with more entries is kept.
        File parentDir = new File(new File(fileName).getParent());
        if( parentDir.list() != null && parentDir.list().length == 1){
            //delete the remaining file
            File data = new File(parentDir.getPath() + "/" + parentDir.list()[0]);
            data.delete();
            //delete directory
            parentDir.delete();
        }else if( parentDir.list() != null && parentDir.list().length>0){
            //do nothing
        }else{
            parentDir.delete();
        }




    }

    public  void deleteAllFiles(){
        native_DeleteAllFiles();
    }


    public void setRecordedTitle(String title){

        try
        {
            // The title is sent as Shift_JIS bytes. If that charset is missing, the exception is
            // printed and no title is set.
            native_setRecordedTitle(title.getBytes("Shift_JIS"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public String getProgramID(int kind)
    {

        // The native result is cast to String, so any other returned type throws
        // ClassCastException.
        return (String)native_getProgramID(kind);
    }

    public long epgGetEventStartTime(final String channelAndServiceIdAndEventNumber)
    {
        return native_epgGetEventStartTime(channelAndServiceIdAndEventNumber);
    }

    public long epgGetEventDuration(final String channelAndServiceIdAndEventNumber)
    {
        return native_epgGetEventDuration(channelAndServiceIdAndEventNumber);
    }

    public int getProgramRelativeTime()
    {
        return native_getProgramRelativeTime();
    }

    public void onCprmMessage(int opcode, int iData1, int iData2, String sData)
    {
        // Called directly on the calling thread, so mListener has to be set.
        mListener.onCprmMessage(opcode, iData1, iData2, sData);
    }

    /**
     * One tick every 2000 ms. While STARTING it reports level 0, UPDATE on ticks 1 to 4 and WEAK
     * from tick 5, so a start not confirmed within about 10 s shows as weak. While STARTED it
     * reads the native quality; while FAIL_TO_START it reports WEAK.
     */
    private Runnable getSignalQuality = new Runnable()
    {
        int signalQuality = 0;

        @Override
        public void run()
        {
            if (mChannelStartStatus == ChannelStartStatus.STARTING)
            {
                mSignalUpdateCountOnChannelStarting++;
                signalQuality = 0;

                if (mListener != null)
                {
                    if (mSignalUpdateCountOnChannelStarting < 5)
                        mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_UPDATE, convertSignalQuality(signalQuality), null);
                    else
                        mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_WEAK, convertSignalQuality(signalQuality), null);
                }
            }
            else if (mChannelStartStatus == ChannelStartStatus.STARTED)
            {
                mSignalUpdateCountOnChannelStarting = 0;

                if (mCurrentTvMode == TV_MODE_ANALOG)
                {
                    signalQuality = native_getSignalQualityAnalog();
                }
                else
                {
                    // ISDBT playback reads the ISR quality value, while analog uses its own native
                    // reader. Both go through the same four-level mapping.
                    signalQuality = native_getSignalQualityISR();
                }

                if (mListener != null)
                    mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_UPDATE, convertSignalQuality(signalQuality), null);
            }
            else if (mChannelStartStatus == ChannelStartStatus.FAIL_TO_START)
            {
                mSignalUpdateCountOnChannelStarting = 0;
                signalQuality = 0;
                if (mListener != null)
                    mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_WEAK, convertSignalQuality(signalQuality), null);
            }

            // The chain ends by itself once the status is NOT_STARTING, even when removeCallbacks
            // runs while a tick is in progress.
            if (mJellyHandler != null && mChannelStartStatus != ChannelStartStatus.NOT_STARTING)
            {
                mJellyHandler.postDelayed(getSignalQuality, JELLY_SIGNAL_QUALITY_UPDATE_CYCLE);
            }
        }
    };

    /**
     * Same timing and WEAK rules as getSignalQuality, but the quality argument is always 0 and the
     * detail comes as a SignalInfo object, which is null except while STARTED.
     */
    private Runnable getDetailSignalQuality = new Runnable()
    {
        SignalInfo detailInfo = null;

        @Override
        public void run()
        {
            if (mChannelStartStatus == ChannelStartStatus.STARTING)
            {
                mSignalUpdateCountOnChannelStarting++;
                detailInfo = null;
                if (mListener != null)
                {
                    if (mSignalUpdateCountOnChannelStarting < 5)
                        mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_UPDATE, 0, null);
                    else
                        mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_WEAK, 0, null);
                }

            }
            else if (mChannelStartStatus == ChannelStartStatus.STARTED)
            {
                mSignalUpdateCountOnChannelStarting = 0;
                detailInfo = native_getDetailSignalQuality();

                if (mListener != null)
                    mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_UPDATE, 0, detailInfo);
            }
            else if (mChannelStartStatus == ChannelStartStatus.FAIL_TO_START)
            {
                mSignalUpdateCountOnChannelStarting = 0;
                detailInfo = null;
                if (mListener != null)
                    mListener.onSignalQulityUpdate(mLastStartedChannelNumber, JELLY_SIGNAL_QUALITY_WEAK, 0, detailInfo);
            }

            if (mJellyHandler != null && mChannelStartStatus != ChannelStartStatus.NOT_STARTING)
            {
                mJellyHandler.postDelayed(getDetailSignalQuality, JELLY_SIGNAL_QUALITY_UPDATE_CYCLE);
            }
        }
    };

    private Handler mJellyHandler = new Handler()
    {
        // Runs on the Looper thread that constructed this object and turns queued messages into
        // listener calls. Messages still queued after term are dropped because the state is
        // NOT_READY by then.
        public void handleMessage(Message msg)
        {
            if (mJellyState == JELLY_STATE_NOT_READY || mListener == null)
            {
                return;
            }

            switch (msg.what)
            {
                case JELLY_SERVICE_DISCOVERY_PROGRESS:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_SERVICE_DISCOVERY_PROGRESS");
                    mListener.onServiceDiscoveryProgress(JELLY_SERVICE_DISCOVERY_PROGRESS, msg.arg1, msg.arg2);
                    break;

                case JELLY_SERVICE_DISCOVERY_COMPLETE:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_SERVICE_DISCOVERY_COMPLETE");
                    mListener.onServiceDiscoveryProgress(JELLY_SERVICE_DISCOVERY_COMPLETE, 0, 0);
                    break;

                // Progress and signal-quality messages are consumed here without reaching any
                // listener.
                case JELLY_PROGRAM_UPDATE_PROGRESS:
                    break;

                case JELLY_PROGRAM_UPDATE_COMPLETE:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_PROGRAM_UPDATE_COMPLETE");
                    mListener.onProgramUpdate(JELLY_PROGRAM_UPDATE_COMPLETE, 0);
                    break;

                case JELLY_PROGRAM_VERSION_CHANGED:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_PROGRAM_VERSION_CHANGED");
                    mListener.onProgramUpdate(JELLY_PROGRAM_VERSION_CHANGED, 0);
                    break;

                case JELLY_SIGNAL_QUALITY_UPDATE:
                    break;

                case JELLY_PARENT_RATING:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_PARENT_RATING");
                    mListener.onParentalRating((Integer)msg.obj);
                    break;

                case JELLY_GET_FRAMEBUFFER:
                    mListener.onFrameBufferReceived((Bitmap)msg.obj);
                    break;

                case JELLY_SERVICE_INFORMATION_CHANGED:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_SERVICE_INFORMATION_CHANGED");
                    mListener.onChannelInformationChanged(msg.arg1, msg.arg2, (Integer) msg.obj);
                    break;

                // The listener is told the channel stopped with reason 6. A started message
                // carrying 6 then follows after 2500 ms, and the next case turns it into
                // onChannelStarted with result 6.
                case JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING:
                    Log.d(TAG, "mJellyHandler received msg = JELLY_SERVICE_INFORMATION_CHANGED_DURING_AV_PLAYING");
                    mListener.onChannelStopped(STREAM_CHANGED);
                    mJellyHandler.sendMessageDelayed(mJellyHandler.obtainMessage(JELLY_CHANNEL_STARTED_CALLBACK, Integer.valueOf(STREAM_CHANGED)), 2500);
                    break;

                case JELLY_CHANNEL_STARTED_CALLBACK:
                    // Only STREAM_CHANGED is passed through. Every other stored result, including
                    // those from channelStartedCallback, reaches the listener as 0.
                    if (((Integer) msg.obj).intValue() == STREAM_CHANGED)
                    {
                        mListener.onChannelStarted(mLastStartedChannelNumber, STREAM_CHANGED);
                    }
                    else
                    {
                        mListener.onChannelStarted(mLastStartedChannelNumber, 0);
                    }
                    break;

                case JELLY_AVAILABLE_AUDIO_LANGUAGE_CALLBACK:
                    mListener.onAvailableAudioLanguageCount(msg.arg1);
                    break;

                case JELLY_DEVICE_INIT_CALLBACK:
				{
					Log.w(TAG, "JELLY_DEVICE_INIT_CALLBACK "+msg.arg1);
                    mListener.onDeviceInitState(msg.arg1);
                    break;
				}


            //                 DSMCC MESSAGES
                case JELLY_DSMCC_STOPPED:
                    // These four DSMCC notices are dropped unless the channel is STARTED. Events,
                    // file info, auxiliary info, data events and file completion are passed on in
                    // any start status.
                    if (mChannelStartStatus != ChannelStartStatus.STARTED)
                    {
                        Log.w(TAG, "JELLY_DSMCC_VERSION_CHANGED is ignored because mChannelStartStatus is not ChannelStartStatus.STARTED");
                        break;
                    }

                    mDSMCCListener.onDSMCCStopped();
                    break;

                case JELLY_DSMCC_VERSION_CHANGED:
                    if (mChannelStartStatus != ChannelStartStatus.STARTED)
                    {
                        Log.w(TAG, "JELLY_DSMCC_VERSION_CHANGED is ignored because mChannelStartStatus is not ChannelStartStatus.STARTED");
                        break;
                    }

                    mDSMCCListener.onDSMCCVersionChangedCallback((Integer) msg.obj);
                    break;

                case JELLY_DSMCC_DOWNLOAD_COMPLETED:
                    if (mChannelStartStatus != ChannelStartStatus.STARTED)
                    {
                        Log.w(TAG, "JELLY_DSMCC_DOWNLOAD_COMPLETED is ignored because mChannelStartStatus is not ChannelStartStatus.STARTED");
                        break;
                    }

                    mDSMCCListener.onDSMCCDownloadCompletedCallback(msg.arg1, (String) msg.obj);
                    break;

                case JELLY_DSMCC_PROGRESS:
                    if (mChannelStartStatus != ChannelStartStatus.STARTED)
                    {
                        Log.w(TAG, "JELLY_DSMCC_PROGRESS is ignored because mChannelStartStatus is not ChannelStartStatus.STARTED");
                        break;
                    }

                    mDSMCCListener.onDSMCCProgressCallback((Integer) msg.obj);
                    break;

                case JELLY_DSMCC_EVENT_MESSAGE:
                    mDSMCCListener.onDSMCCEventMessageCallback((BMLEventMessage) msg.obj);
                    break;

                case JELLY_DSMCC_FILES_INFO_MESSAGE:
                    mDSMCCListener.onDSMCCFilesInfoCallback(msg.arg1, msg.arg2, (int[]) msg.obj);
                    break;

                case JELLY_DSMCC_AUXILIARY_COMMAND_INFO_MESSAGE:
                    // Stores the first half of an auxiliary pair. Nothing goes to the listener
                    // until the location message arrives.
                    mCommand = msg.arg1;
                    mDuration = msg.arg2;
                    mText = (String) msg.obj;
                    break;

                case JELLY_DSMCC_AUXILIARY_LOCATION_INFO_MESSAGE:
                    // Combines the stored command, text and duration with the position carried in
                    // this message.
                    mDSMCCListener.onDSMCCAuxiliaryInfoCallback(mCommand, mText, mDuration, msg.arg1, msg.arg2);
                    break;

                case JELLY_DSMCC_DATA_EVENT_ID:
                    mDSMCCListener.onDsmccDataEventChangedCallback(msg.arg1, msg.arg2, (Boolean)msg.obj);
                    break;

                case JELLY_DSMCC_FILE_COMPLETE:
                    mDSMCCListener.onDsmccFileCompleteCallback((String) msg.obj, msg.arg2);
                    break;

                case JELLY_EMERGENCY_WARNING_SYSTEM:
                    mListener.onEWSCallback(msg.arg1, msg.arg2, (String[])msg.obj);
                    break;

                case JELLY_LATEST_TOT_UPDATED:
                    mListener.onTotReceived((Date) msg.obj);
                    break;

                default:
                    break;

            }
        }
    };


    /**
     * Maps each of the first infoCount region codes through RegionMap.EWSRegionMap into a string
     * array. The array and count are queued so onEWSCallback runs on the handler thread.
     */
    public void onEwsReceivedCallback(int disasterType, int[] disasterInfo, int infoCount)
    {
        String[] strings = new String[infoCount];
        for (int i = 0; i < infoCount; i++){
            strings[i] = RegionMap.EWSRegionMap.get(disasterInfo[i]);
        }


        mJellyHandler.sendMessage(mJellyHandler.obtainMessage(JELLY_EMERGENCY_WARNING_SYSTEM, disasterType, infoCount, strings));
    }
}
