package com.bellavia.mtv.isdbt.controller;

import android.graphics.Bitmap;

/**
 * Registered through MtvController.registerPlayerListener, which ignores the call unless the
 * controller's MtvListener exists. Register after initMtvListener or initializeTV.
 */
public interface MtvInterface$onPlayerListener {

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
