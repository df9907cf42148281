package com.bellavia.mtv.isdbt.controller;

/**
 * Receives caption data, with arguments as supplied by the sender.
 */
public interface MtvInterface$onCaptionListener {
    void onCaptionDataReceived(int arg0, int arg1, String arg2);
}
