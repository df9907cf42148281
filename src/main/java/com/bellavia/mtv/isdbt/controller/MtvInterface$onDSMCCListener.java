package com.bellavia.mtv.isdbt.controller;

import com.bellavia.mtv.isdbt.BMLEventMessage;

/**
 * Registered through MtvController.registerDSMCCListener, which ignores the call unless the
 * controller's MtvListener exists. Reception begins with MtvController.startDsmcc(folder).
 * MtvController.stopDsmcc acts only while the service is streaming (105). stopTV and terminateTV
 * also stop DSMCC.
 */
public interface MtvInterface$onDSMCCListener {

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
