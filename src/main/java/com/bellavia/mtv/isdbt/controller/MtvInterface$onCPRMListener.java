package com.bellavia.mtv.isdbt.controller;

/**
 * Callbacks for CPRM playback, recording and error events.
 */
public interface MtvInterface$onCPRMListener {
    public void onCprmPlaybackStarted(int type);
    public void onCprmPlaybackStopped();
    public void onCprmRecordStarted(String path);
    public void onCprmRecordStopped(int result, int reason);
    public void onCprmError(int errorType);
}
