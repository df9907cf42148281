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
        public void onCprmRecordStarted(String path);
        public void onCprmRecordStopped(int result, int reason);
        public void onCprmError(int errorType);
    }

    /**
     * Receives caption data, with arguments as supplied by the sender.
     */
    public interface onCaptionListener {
        void onCaptionDataReceived(int arg0, int arg1, String arg2);
    }

    /**
     * Registered through MtvController.registerChannelEventListener, which ignores the call unless the
     * controller's MtvListener exists. Register after initMtvListener or initializeTV.
     */
    public interface onChannelEventListener {
        public void onDeviceInitState(int state);

        public void onChannelInformationChanged(int freq, int networkId, int serviceId);
        public void onChannelStarted(int freq, int serviceId);
        public void onChannelStopped(int freq);

        public void onServiceDiscoveryProgress(int freq, int status, boolean inProgress);
        public void onProgramUpdate(int freq, int status);

        public void onAvailableAudioLanguageCount(int count);

        public void onSignalQulityUpdate(int state, int nSignalLevel, int nSignalQuality, SignalInfo signalInfo);

        public void onParentalRating(int langType);

        public void onTotReceived(Date date);

        public void onEWSCallback(int func, int msgCount, String[] msg);
    }

    /**
     * Registered through MtvController.registerDSMCCListener, which ignores the call unless the
     * controller's MtvListener exists. Reception begins with MtvController.startDsmcc(folder).
     * MtvController.stopDsmcc acts only while the service is streaming (105). stopTV and terminateTV
     * also stop DSMCC.
     */
    public interface onDSMCCListener {

        public void onDSMCCDownloadCompletedCallback(int callback, String arg);
        public void onDSMCCDataEventChangedCallback(int eventId, int data, Boolean eventOn);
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
         * \param type Type of auxiliary information
         * \param fileName Name of file
         * \param moduleIdx ModuleIdx of downloaded file
         * \param dataSize Extract size of module
         * \param siRecode SI record
         */
        public void onDSMCCAuxiliaryInfoCallback(int type, String fileName, int moduleIdx, int dataSize, int siRecode);
    }

    /**
     * Registered through MtvController.registerPlayerListener, which ignores the call unless the
     * controller's MtvListener exists. Register after initMtvListener or initializeTV.
     */
    public interface onPlayerListener {

        public void onBuffering();
        public void onLowBuffer();
        public void onBufferingUpdate(int percent);

        public void onCaptureSucceeded(Bitmap bmp);
        public void onCaptureError(int mode, int errorCode);

        public void onPlaying();
        public void onStarted();

        public void onFirstVideoDisplayed();

        public void onRecordingTime(int recordingTime);
        public void onRecordingStarted();
        public void onRecordingStopped();
        public void onRecordingError(int recordMode, int ErrorCode);
        public void onReplayFailed();
        public void onReplayFileGenerated();

        public void onVideoResolutionChanged(int width, int height);
    }
}
