/*
 * Declares the callback interfaces through which MtvListener hands tuner, player, caption, DSMCC
 * and CPRM events to the app. MtvController accepts listeners through its register methods, and
 * when each may be registered is given on the interface itself. None of the interfaces has default
 * methods, so every implementation supplies every callback; TvRule.recorder builds one by proxy
 * that records each call as text.
 */
package com.bellavia.mtv.isdbt.controller;

import android.graphics.Bitmap;
import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.SignalInfo;
import java.util.Date;

/**
 * Listener types through which MtvListener reports tuner, player, caption, DSMCC and CPRM events.
 */
public interface MtvInterface {

    /**
     * Callbacks for CPRM playback, recording and error events.
     */
    public interface onCPRMListener {
        public void onCprmPlaybackStarted(int type);
        public void onCprmPlaybackStopped();
        /**
         * A record start reports the file path, a record stop reports a result code and a reason
         * code, and an error reports a single type code.
         */
        public void onCprmRecordStarted(String path);
        public void onCprmRecordStopped(int result, int reason);
        public void onCprmError(int errorType);
    }

    /**
     * Receives caption data, with arguments as supplied by the sender.
     */
    public interface onCaptionListener {
        void onCaptionDataReceived(int cmd, int cmd_arg, String caption);
    }

    /**
     * Registered through MtvController.registerChannelEventListener, which ignores the call unless the
     * controller's MtvListener exists. Register after initMtvListener or initializeTV.
     */
    public interface onChannelEventListener {
        public void onDeviceInitState(int state);

        /**
         * The channel's identity arrives as networkId, tsId and serviceId; start and stop each
         * carry their own info code.
         */
        public void onChannelInformationChanged(int networkId, int tsId, int serviceId);
        public void onChannelStarted(int channelNumber, int startInfo);
        public void onChannelStopped(int stopInfo);

        /**
         * Scan progress comes with a what code, the frequency being tried and whether the tuner
         * locked on it.
         */
        public void onServiceDiscoveryProgress(int what, int freq, boolean isLock);
        public void onProgramUpdate(int what, int arg1);

        public void onAvailableAudioLanguageCount(int count);

        /**
         * Each update carries the channel number, a state, a quality value and the fuller
         * SignalInfo.
         */
        public void onSignalQulityUpdate(int channelNumber, int state, int quality, SignalInfo signalInfo);

        public void onParentalRating(int age);

        public void onTotReceived(Date date);

        /**
         * Delivers a disaster type, an area count and an array of area strings.
         */
        public void onEWSCallback(int disasterType, int areaCount, String[] areaInfo);
    }

    /**
     * Registered through MtvController.registerDSMCCListener, which ignores the call unless the
     * controller's MtvListener exists. Reception begins with MtvController.startDsmcc(folder).
     * MtvController.stopDsmcc acts only while the service is streaming (105). stopTV and terminateTV
     * also stop DSMCC.
     */
    public interface onDSMCCListener {

        public void onDSMCCDownloadCompletedCallback(int serviceId, String filePath);
        /**
         * isEmptyCarousel is a boxed Boolean, so by its type it can be null and needs checking
         * before it is unboxed.
         */
        public void onDSMCCDataEventChangedCallback(int dataEventId, int componentId, Boolean isEmptyCarousel);
        public void onDSMCCProgressCallback(int progress);
        public void onDSMCCVersionChangedCallback(int version);

        /**
         * Callback when an event message is received.
         *
         * \param msg Event message
         */
        public void onDSMCCEventMessageCallback(BMLEventMessage msg);

        /**
         * Callback when file downloading is completed.
         *
         * \param fileName Name of downloaded file
         * \param moduleIdx ModuleIdx of downloaded file
         */
        public void onDSMCCFileDownloadCompleteCallback(String fileName, int moduleIdx);

        /**
         * Callback when DSM-CC is stopped.
         */
        public void onDSMCCStopped();

        /**
         * Callback when module information is received.
         *
         * \param numberOfModules Number of modules
         * \param moduleIdx ModuleIdx of downloaded file
         * \param moduleSizes Extract size of module
         */
        public void onDSMCCFilesInfoCallback(int numberOfModules, int moduleIdx, int moduleSizes[]);

        /**
         * Callback when aux info is changed.
         *
         * \param command Auxiliary command
         * \param text Text of the command
         * \param duration Duration
         * \param x Horizontal position
         * \param y Vertical position
         */
        public void onDSMCCAuxiliaryInfoCallback(int command, String text, int duration, int x, int y);
    }

    /**
     * Registered through MtvController.registerPlayerListener, which ignores the call unless the
     * controller's MtvListener exists. Register after initMtvListener or initializeTV.
     */
    public interface onPlayerListener {

        /**
         * onBuffering and onLowBuffer carry no data; onBufferingUpdate gives a percent.
         */
        public void onBuffering();
        public void onLowBuffer();
        public void onBufferingUpdate(int percent);

        /**
         * A capture ends either with the Bitmap or with a mode and an error code.
         */
        public void onCaptureSucceeded(Bitmap bmp);
        public void onCaptureError(int mode, int errorCode);

        public void onPlaying();
        public void onStarted();

        public void onFirstVideoDisplayed();

        /**
         * Recording time arrives as an int; start, stop and error are separate calls, and the
         * error gives the record mode and an error code.
         */
        public void onRecordingTime(int recordingTime);
        public void onRecordingStarted();
        public void onRecordingStopped();
        public void onRecordingError(int recordMode, int ErrorCode);
        public void onReplayFailed();
        public void onReplayFileGenerated();

        public void onVideoResolutionChanged(int width, int height);
    }
}
