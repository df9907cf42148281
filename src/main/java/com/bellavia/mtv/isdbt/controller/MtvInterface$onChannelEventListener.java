package com.bellavia.mtv.isdbt.controller;

import com.bellavia.mtv.isdbt.SignalInfo;

import java.util.Date;

/**
 * Registered through MtvController.registerChannelEventListener, which ignores the call unless the
 * controller's MtvListener exists. Register after initMtvListener or initializeTV.
 */
public interface MtvInterface$onChannelEventListener {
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
