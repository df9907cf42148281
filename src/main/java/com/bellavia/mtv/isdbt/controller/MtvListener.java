/*
 * Bridges events from the broadcast middleware, the digital media player and the analog player to
 * the application's registered listeners. Channel, CPRM and DSMCC callbacks are forwarded straight
 * to per-instance listener lists on the calling thread. Media-player and caption callbacks become
 * messages on a static Handler, which fans them out to static player and caption listener lists.
 * Player state callbacks also drive two jobs on that Handler: a weak-signal checker that changes
 * the state reported in signal-quality updates, and a recording clock that reports elapsed seconds
 * minus stalls. isChannelStarted is set by channel start and cleared by channel stop; it
 * suppresses repeated start notifications and gates some DSMCC events.
 */
package com.bellavia.mtv.isdbt.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellavia.mtv.isdbt.BMLEventMessage;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.SignalInfo;
import com.bellavia.mtv.isdbt.controller.MtvInterface.onCPRMListener;
import com.bellavia.mtv.isdbt.controller.MtvInterface.onCaptionListener;
import com.bellavia.mtv.isdbt.controller.MtvInterface.onChannelEventListener;
import com.bellavia.mtv.isdbt.controller.MtvInterface.onDSMCCListener;
import com.bellavia.mtv.isdbt.controller.MtvInterface.onPlayerListener;
import com.bellavia.mtv.player.AnalogPlayer;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.util.Date;
import java.util.Vector;

/**
 * One object serves every callback interface listed here; each override either calls its listeners
 * directly or posts a message code to mHandler.
 */
class MtvListener implements Jelly.JellyListener, Jelly.DSMCCListener, Jelly.OnCaptionEventListenerFromMW,
	   						 MTVMFMediaPlayer.OnStateTransitionListener, 
	   						 MTVMFMediaPlayer.OnCaptionEventListener, 
	   						 MTVMFMediaPlayer.OnCaptureEventListener, 
	   						 MTVMFMediaPlayer.OnRecordingEventListener,
	   						 MTVMFMediaPlayer.OnBufferingUpdateListener,
	   						 MTVMFMediaPlayer.OnPreparedListener,
	   						 MTVMFMediaPlayer.OnReplayEventListener,
	   						 MTVMFMediaPlayer.OnVideoResolutionChangedListener,
	   						 MTVMFMediaPlayer.OnVideoEventListener,
	   						 AnalogPlayer.AnalogPlayerListener
{
	/**
	 * Static, so player and caption listeners are shared by every instance. Vector.add does not
	 * check for duplicates, so a listener registered twice is called twice.
	 */
	private static Vector<onPlayerListener> mPlayerListener = new Vector<onPlayerListener>();
	private static Vector<onCaptionListener> mCaptionListener = new Vector<onCaptionListener>();		
	/**
	 * Delay in milliseconds that a stall may last before the signal is flagged weak; passed to
	 * postDelayed.
	 */
	private static int WEAK_SIGNAL_CHECK_TIME = 5000;
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// for callback
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the Looper of the thread that first initializes this class, so each player
			// and caption listener call happens on that thread, whichever thread sent the message.
			// Each code matches the one sent by the override of the same name below. For example,
			// onRecordingStarted sends 108, which calls onRecordingStarted on every player
			// listener. Codes with no case are dropped.
			switch (msg.what) {
			case 108:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onRecordingStarted();
				}
				break;
			}
			case 106:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onCaptureSucceeded((Bitmap)msg.obj);
				}
				break;
			}
			// Code 0 carries caption data: arg1 is the option, arg2 the timer, and obj the text
			// decoded by the caption callbacks.
			case 0:
			{
				for (int i = 0; i < mCaptionListener.size(); ++i) {
					mCaptionListener.get(i).onCaptionDataReceived(msg.arg1, msg.arg2, (String)msg.obj);
				}
				break;
			}
			case 109:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onRecordingStopped();
				}
				break;
			}
			case 110:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onRecordingError(msg.arg1, msg.arg2);
				}
				break;
			}
			case 111:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onRecordingTime(msg.arg1);
				}
				break;
			}
			case 107:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onCaptureError(msg.arg1, msg.arg2);
				}
				break;
			}
			case 103:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onBufferingUpdate(msg.arg1);
				}
				break;
			}
			case 101:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onStarted();
				}
				break;
			}
			case 102:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onBuffering();
				}
				break;
			}
			case 105:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onPlaying();
				}
				break;
			}				
			case 104:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onLowBuffer();
				}
				break;
			}
			case 112:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onReplayFailed();
				}
				break;
			}
			case 113:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onReplayFileGenerated();
				}
				break;
			}
			case 114:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onVideoResolutionChanged(msg.arg1, msg.arg2);
				}
				break;
			}
			case 115:
			{
				for (int i = 0; i < mPlayerListener.size(); i++) {
					mPlayerListener.get(i).onFirstVideoDisplayed();
				}
				break;
			}
			} // end of switch
		} // end of handleMessage
	};// end of handler

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// member values
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private Vector<onChannelEventListener> mChannelEventistener = new Vector<onChannelEventListener>();
	/**
	 * Per-instance lists, unlike the static player and caption lists; their callbacks run
	 * synchronously on whatever thread the middleware calls from.
	 */
	private Vector<onCPRMListener> mCPRMListener = new Vector<onCPRMListener>();
	private Vector<onDSMCCListener> mDSMCCListener = new Vector<onDSMCCListener>();

	/**
	 * True between the first onChannelStarted and the next onChannelStopped.
	 */
	private boolean isChannelStarted = false;
	
	/**
	 * Delay in milliseconds applied to later caption messages after a timer command; zero means
	 * captions are sent at once.
	 */
	private int mCaptionTimerArg = 0;
	/**
	 * Set by mWeakSignalChecker once a stall outlasts WEAK_SIGNAL_CHECK_TIME; cleared by onPlaying
	 * and onChannelStopped.
	 */
	private boolean mIsWeakSignal = false;
	private boolean mIsRecording = false;
	private int mLatestSQ = 0;
	/**
	 * Recording clock state: the wall-clock start, the start of the current stall (0 when not
	 * stalled), the total stalled milliseconds, and the last whole second reported.
	 * stopRecordingTimeChecker resets all four to 0.
	 */
	private long mRecordStartedTime = 0;
	private long mRecordPauseStartTime = 0; 	
	private long mRecordPauseElapsedTime = 0; 
	private int mRecordingTime = 0;	

	MtvListener() {
		// Resets the shared static delay each time an instance is created.
		WEAK_SIGNAL_CHECK_TIME = 5000;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// register & unregister listener
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	public void registerChannelEventListener(
			onChannelEventListener l) {
		Log.d("MtvListener", "registerChannelEventListener : " + l);
		mChannelEventistener.add(l);
	}

	public void registerDSMCCListener(onDSMCCListener l) {
		Log.d("MtvListener", "registerDSMCCListener : " + l);
		mDSMCCListener.add(l);
	}	

	public void registerCaptionListener(onCaptionListener l) {
		Log.d("MtvListener", "registerCaptionListener : " + l);
		// Replaces any existing caption listener, so at most one is registered at a time.
		if(mCaptionListener.size() > 0) {
			mCaptionListener.clear();
		}
		mCaptionListener.add(l);
	}

	public void registerPlayerListener(onPlayerListener l) {
		Log.d("MtvListener", "registerPlayerListener : " + l);
		mPlayerListener.add(l);
	}	

	public void registerCPRMListener(onCPRMListener l) {
		Log.d("MtvListener", "registerCPRMListener : " + l);
		mCPRMListener.add(l);
	}

	public void unregisterChannelEventListener(
			onChannelEventListener l) {
		Log.d("MtvListener", "unregisterChannelEventListener : " + l);
		mChannelEventistener.remove(l);
	}

	public void unregisterDSMCCListener(onDSMCCListener l) {
		Log.d("MtvListener", "unregisterDSMCCListener : " + l);
		mDSMCCListener.remove(l);
	}	
	
	public void unregisterCaptionListener(onCaptionListener l) {
		Log.d("MtvListener", "unregisterCaptionListener : " + l);
		mCaptionListener.remove(l);
	}	

	public void unregisterPlayerListener(onPlayerListener l) {
		Log.d("MtvListener", "unregisterPlayerListener : " + l);
		mPlayerListener.remove(l);
	}	

	public void unregisterCPRMListener(onCPRMListener l) {
		Log.d("MtvListener", "unregisterCPRMListener : " + l);
		mCPRMListener.remove(l);
	}

	/**
	 * Clears the channel, DSMCC, CPRM and player lists; the caption listener stays registered.
	 */
	public void unregisterAllListener() {
		mChannelEventistener.clear();
		mDSMCCListener.clear();
		mCPRMListener.clear();
		mPlayerListener.clear();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// override interface
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onChannelStopped(int stopInfo) {
		Log.i("MtvController","onChannelStopped!!!!!");
		isChannelStarted = false;
		
		// Cancels a pending weak-signal check and clears the flag, so a stall before the stop
		// cannot mark the next channel as weak.
		if (mHandler != null)
			mHandler.removeCallbacks(mWeakSignalChecker);	
		mIsWeakSignal = false;		
		
		try {
			if (null != mHandler) {
				// Drops queued code 0 messages, including captions held back by mCaptionTimerArg,
				// so they are not shown after the channel stops.
				mHandler.removeMessages(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onChannelStopped(stopInfo);
		}
	}

	@Override
	public void onChannelStarted(int channelNumber, int startInfo) {
		Log.i("MtvController","onChannelStarted!!!!!");
		// A startInfo of 1 switches the controller to audio-only before listeners hear of the
		// start.
		if(startInfo == 1 && MtvController.getInstance() != null)
		{
			MtvController.getInstance().setAudioOnly();
		}
		
		// Further start callbacks without a stop in between are swallowed, so listeners see one
		// start per stop.
		if(isChannelStarted == false) {
			for (int i = 0; i < mChannelEventistener.size(); i++) {
				mChannelEventistener.get(i).onChannelStarted(channelNumber, startInfo);
			}		
			isChannelStarted = true;			
		}
	}

	@Override
	public void onServiceDiscoveryProgress(int what, int freq, int isLock) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			// Converts the integer lock flag to a boolean: only 1 gives true, so 0 or 2 both give
			// false.
			if (isLock == 1)

				mChannelEventistener.get(i).onServiceDiscoveryProgress(what,
						freq, true);
			else
				mChannelEventistener.get(i).onServiceDiscoveryProgress(what,
						freq, false);
		}
	}

	@Override
	public void onChannelInformationChanged(int networkID, int tsID,
			int serviceID) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onChannelInformationChanged(networkID,
					tsID, serviceID);
		}

	}

	@Override
	public void onAvailableAudioLanguageCount(int count) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onAvailableAudioLanguageCount(count);
		}
	}

	@Override
	public void onProgramUpdate(int what, int arg1) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onProgramUpdate(what, arg1);
		}
	}

	@Override
	public void onSignalQulityUpdate(int channel, int state, int quality, SignalInfo detailInfo) {
		mLatestSQ = quality;

		// while the signal is flagged weak, listeners get state 6 instead of the reported one
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			// The weak state replaces the state argument; channel, quality and details pass through
			// unchanged.
			if (mIsWeakSignal == false)
				mChannelEventistener.get(i).onSignalQulityUpdate(channel, 
						state, 
						quality, 
						detailInfo);
			else
				mChannelEventistener.get(i).onSignalQulityUpdate(channel, 
						Jelly.JELLY_SIGNAL_QUALITY_WEAK, 
						quality, 
						detailInfo);
		}
	}

	@Override
	public void onParentalRating(int age) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onParentalRating(age);
		}
	}

	@Override
	public void onTotReceived(Date time) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onTotReceived(time);
		}
	}

	@Override
	public void onEWSCallback(int diasterType, int areaLength, String[] areaInfo) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onEWSCallback(diasterType, areaLength,
					areaInfo);
		}
	}

	@Override
	public void onFrameBufferReceived(Bitmap capturedImage) {
		
	}

	@Override
	public void onDeviceInitState(int init_errorCode) {
		for (int i = 0; i < mChannelEventistener.size(); i++) {
			mChannelEventistener.get(i).onDeviceInitState(init_errorCode);
		}
	}

	@Override
	public void onCprmMessage(int what, int arg1, int arg2, String obj) {
		if (mChannelEventistener == null) {
			return;
		}

		// Maps each message kind to a CPRM listener call; what values other than 0 to 5 are
		// ignored.
		switch (what) {
		case 0:
			for (int i = 0; i < mCPRMListener.size(); i++) {
				mCPRMListener.get(i).onCprmRecordStarted((String) obj);
			}
			break;

		case 1:
			for (int i = 0; i < mCPRMListener.size(); i++) {
				mCPRMListener.get(i).onCprmRecordStopped(arg1, arg2);
			}
			break;
		case 2:
			for (int i = 0; i < mCPRMListener.size(); i++) {
				mCPRMListener.get(i).onCprmPlaybackStarted(arg1);
			}
			break;
		case 3:
			for (int i = 0; i < mCPRMListener.size(); i++) {
				mCPRMListener.get(i).onCprmPlaybackStopped();
			}
			break;
		case 4:
			if (arg1 == 100) {
				// reported as error 300, and only once rendering has completed
				if (MtvController.getInstance().isCompletedRendering() == true) {
					for (int i = 0; i < mCPRMListener.size(); i++) {
						mCPRMListener.get(i).onCprmError(300);
					}
				}
			} else {
				for (int i = 0; i < mCPRMListener.size(); i++) {
					mCPRMListener.get(i).onCprmError(arg1);
				}
			}
			break;
			
		// Reports the fixed error code 200 whatever arg1 and arg2 hold.
		case 5:
			for (int i = 0; i < mCPRMListener.size(); i++) {
				mCPRMListener.get(i).onCprmError(200);				
			}
			break;
		}

	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// DSMCC Event
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDSMCCStopped() {
		for (int i = 0; i < mDSMCCListener.size(); i++) {
			mDSMCCListener.get(i).onDSMCCStopped();
		}
	}
	
	@Override
	public void onDSMCCVersionChangedCallback(int serviceID)
	{
		for (int i = 0; i < mDSMCCListener.size(); ++i) {
			mDSMCCListener.get(i).onDSMCCVersionChangedCallback(serviceID);
		}
	}
	
	@Override
	public void onDSMCCDownloadCompletedCallback(int serviceID, String localDirectory)
	{
		for (int i = 0; i < mDSMCCListener.size(); ++i) {
			mDSMCCListener.get(i).onDSMCCDownloadCompletedCallback(serviceID,localDirectory);
		}
	}
	
	@Override
	public void onDSMCCProgressCallback(int progressRate)
	{
		for (int i = 0; i < mDSMCCListener.size(); ++i) {
			mDSMCCListener.get(i).onDSMCCProgressCallback(progressRate);
		}
	}
		
	@Override
	public void onDSMCCFilesInfoCallback(int moduleVersion, int entryNum,int[] fileSizeArray)
	{
		for (int i = 0; i < mDSMCCListener.size(); ++i) {
			mDSMCCListener.get(i).onDSMCCFilesInfoCallback(moduleVersion,entryNum,fileSizeArray);
		}
	}
		
	@Override
	public void onDSMCCEventMessageCallback(BMLEventMessage value)
	{
		// Event messages that arrive before a channel start or after a stop are dropped without
		// notice.
		if(isChannelStarted)
		{
			for (int i = 0; i < mDSMCCListener.size(); ++i) {
				mDSMCCListener.get(i).onDSMCCEventMessageCallback(value);
			}
		}
	}
		
	@Override
	public void onDsmccFileCompleteCallback(String completeFileName, int moduleId)
	{		
		Log.d("MtvListener","onDsmccFileCompleteCallback : isChannelStarted = " + isChannelStarted);
		// Same gate as for event messages; a file completion outside a started channel is only
		// logged.
		if(isChannelStarted)
		{
			for (int i = 0; i < mDSMCCListener.size(); ++i) {
				mDSMCCListener.get(i).onDSMCCFileDownloadCompleteCallback(completeFileName,moduleId);
			}
		}
	}
	
	@Override
	public void onDSMCCAuxiliaryInfoCallback(int command, String text, int duration, int x,int y)
	{
		for (int i = 0; i < mDSMCCListener.size(); ++i) {
			mDSMCCListener.get(i).onDSMCCAuxiliaryInfoCallback(command,text,duration,x,y);
		}
	}
	
	@Override
	public void onDsmccDataEventChangedCallback(int dataEventId, int componentId, Boolean isEmptyCarousel)
	{
		// Same isChannelStarted gate: data event changes outside a started channel are dropped.
		if(isChannelStarted)
		{
			for (int i = 0; i < mDSMCCListener.size(); ++i) {
				mDSMCCListener.get(i).onDSMCCDataEventChangedCallback(dataEventId,componentId,isEmptyCarousel);
			}
		}
	}	
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// media player
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPrepared() {
		Log.d("MtvListener","onPrepared");
	}
	
	@Override
	public void onBufferingUpdate(int percent) {
		if (mHandler != null) {
			// The percentage travels in arg1 of code 103.
			mHandler.sendMessage(mHandler.obtainMessage(103, percent, 0));
		}		
	}
	
	@Override
	public void onRecordingStarted() {
		// The flag is set before the clock starts, so onLowBuffer and onPlaying treat stalls as
		// recording pauses.
		mIsRecording = true;	
		startRecordingTimeChecker();
		if (mHandler != null) {
			mHandler.sendEmptyMessage(108);
		}
	}
	
	@Override
	public void onRecordingStopped() {
		mIsRecording = false;
		// Resets all clock fields, so the next recording counts from zero.
		stopRecordingTimeChecker();
		if (mHandler != null) {
			mHandler.sendEmptyMessage(109);
		}
	}
	
	@Override
	public void onRecordingError(int what, int extra) {
		mIsRecording = false;
		stopRecordingTimeChecker();
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(110, what, extra));
		}
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}
	/**
	 * Posts the checker at once; it then reschedules itself every 100 ms.
	 */
	private void startRecordingTimeChecker() {
		mRecordStartedTime = System.currentTimeMillis();
		if (mHandler != null) {
			mHandler.post(mRecordingTimeChecker);
		}
	}
	
	private void stopRecordingTimeChecker() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRecordingTimeChecker);
		}
		mRecordStartedTime = 0;		
		mRecordingTime = 0;
		mRecordPauseElapsedTime = 0;
		mRecordPauseStartTime = 0;
	}	
	private Runnable mRecordingTimeChecker = new Runnable() {
		public void run() {
			// Elapsed milliseconds excluding stalls. For example, a start at 10000, now 16200 and
			// 1500 ms of stalls give 4700, which is 4 whole seconds.
			long currentTime = System.currentTimeMillis() 
									- mRecordStartedTime
									- mRecordPauseElapsedTime;
			
			// Sends code 111 only when the whole-second count grows, so each second is reported
			// once even though the clock is checked every 100 ms. After 4 is sent, checks at 4.8 s
			// send nothing.
			if (mRecordingTime < (int)(currentTime / 1000)) {
				mRecordingTime = (int)(currentTime / 1000);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(111, mRecordingTime, 0));
				}
			}
			// Stops polling while a stall is open; onPlaying restarts it.
			if (mRecordPauseStartTime == 0) {
				if (mHandler != null) {
					mHandler.postDelayed(mRecordingTimeChecker, 100);
				}
			} 
		}
	};
	
	@Override
	public void onCaptureSucceeded(Bitmap capturedImage) {
		if (mHandler != null) {
			// The Bitmap rides in obj to code 106, whose handler casts it back.
			mHandler.sendMessage(mHandler.obtainMessage(106, 0, 0, capturedImage));
		}		
	}
	
	/**
	 * Posted with a WEAK_SIGNAL_CHECK_TIME delay; it fires only if no onPlaying cancelled it in
	 * time.
	 */
	private Runnable mWeakSignalChecker = new Runnable() {
		public void run() {
			mIsWeakSignal = true;
		}
	};
	
	@Override
	public void onStarted() {
		// removeCallbacks drops any pending checker first, so the countdown restarts instead of a
		// second one being stacked.
		if (mHandler != null) {
			mHandler.removeCallbacks(mWeakSignalChecker);
			mHandler.postDelayed(mWeakSignalChecker,
					WEAK_SIGNAL_CHECK_TIME);
			mHandler.sendEmptyMessage(101);	
		}	
		if(MtvController.getInstance() != null) {
			MtvController.getInstance().notifyMTVMFState(1);
		}
	}
	
	@Override
	public void onBuffering() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mWeakSignalChecker);
			mHandler.postDelayed(mWeakSignalChecker,
					WEAK_SIGNAL_CHECK_TIME);
			mHandler.sendEmptyMessage(102);	
		}		
	}
	
	@Override
	public void onPlaying() {
		if (mIsRecording) {
			// A non-zero pause start means a stall began in onLowBuffer. Its length is added to
			// the pause total and polling resumes; for example, a stall from 20000 to 21500 adds
			// 1500 ms.
			if (mRecordPauseStartTime > 0) {
				mRecordPauseElapsedTime += System.currentTimeMillis() - mRecordPauseStartTime;
				mRecordPauseStartTime = 0;
				if (mHandler != null) {
					mHandler.postDelayed(mRecordingTimeChecker, 100);
				}
			}
		}
		
		// Playback has resumed, so the weak flag clears at once and the pending checker is
		// cancelled.
		mIsWeakSignal = false;
		if (mHandler != null) {
			mHandler.removeCallbacks(mWeakSignalChecker);
			mHandler.sendEmptyMessage(105);	
		}	
	}
	
	@Override
	public void onLowBuffer() {
		// A low buffer restarts the weak-signal countdown, just as onStarted and onBuffering do.
		if (mHandler != null) {
			mHandler.removeCallbacks(mWeakSignalChecker);
			mHandler.postDelayed(mWeakSignalChecker,
					WEAK_SIGNAL_CHECK_TIME);	
		}					
		if (mIsRecording) {
			// Only the first low-buffer event of a stall records its start. Later events keep the
			// earlier time, so the whole stall is subtracted.
			if (mRecordPauseStartTime == 0) {
				if (mHandler != null) {
					mHandler.removeCallbacks(mRecordingTimeChecker);
				}				
				mRecordPauseStartTime = System.currentTimeMillis();
			}
		}	
		if (mHandler != null) {
			mHandler.sendEmptyMessage(104);	
		}	
	}
	
	@Override
	public void onReplayFailed() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(112);	
		}		
	}
	
	@Override
	public void onReplayFileGenerated(String filename) {
		// The filename is not passed on; listeners only get code 113.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(113);	
		}
	}
	
	@Override
	public void onCaptionDataReceived(int option, int timer, int data_len,
			int[] data) {		
		// All-zero arguments act as a reset: the caption delay returns to 0 and nothing is sent.
		if (option == 0 && timer == 0 && data_len == 0) {
			mCaptionTimerArg = 0;
			return;
		}
    	
	    String captionText = "";
	    if (data_len > 0) {
	      /*
	       * With option and timer set, each value is written as a
	       * zero-padded binary string; otherwise the values are
	       * taken as character code points.
	       */
	      if (option > 0 && timer > 0) {
	    	  // Pads each value to at least 8 binary digits, so 5 becomes 00000101. Values above
	    	  // 255 keep their full length, and negative values give 32 digits.
	    	  for(int i=0 ; i< data_len ; i++)
	    	  {
				  String tempString = Integer.toBinaryString(data[i]);					
				  for (int j = 0; j < 8-tempString.length(); j++) {
						captionText +="0";
				  }				 
				  captionText+= tempString;
	    	  }
	      }
	      else
	      {
	    	  // Each int is taken as a Unicode code point; an invalid one makes this String
	    	  // constructor throw IllegalArgumentException.
	    	  captionText = new String(data, 0, data_len);
	      }
	    }
	    
		if(mHandler == null) return;
			// A timer command sends its text with arg1 set to
			// CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE. It stores timer as the delay for every later
			// caption until an all-zero reset or another timer command. For example, timer 3000
			// makes the following captions arrive 3000 ms late, and a timer of 0 or less means no
			// delay.
			if (option == Jelly.CAPTION_CMD_TIMER) {
				mHandler.sendMessage(mHandler.obtainMessage(0, Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE, 0, captionText));
				mCaptionTimerArg = timer;
			} else {
				if (mCaptionTimerArg > 0)			
					mHandler.sendMessageDelayed(mHandler.obtainMessage(0, option, timer, captionText), mCaptionTimerArg);
				else
					mHandler.sendMessage(mHandler.obtainMessage(0, option, timer, captionText));
			}		
	}
	

	
	@Override
	public void onCaptionDataReceivedFromMW(int option, int timer,int data_len, int[] data)
	{
		// Same logic as onCaptionDataReceived, and it shares mCaptionTimerArg, so a timer command
		// from either source delays captions from both.
		if (option == 0 && timer == 0 && data_len == 0) {
			mCaptionTimerArg = 0;
			return;
		}
    	
	    String captionText = "";
	    if (data_len > 0) {
	      /*
	       * With option and timer set, each value is written as a
	       * zero-padded binary string; otherwise the values are
	       * taken as character code points.
	       */
	      if (option > 0 && timer > 0) {
	    	  for(int i=0 ; i< data_len ; i++)
	    	  {
				  String tempString = Integer.toBinaryString(data[i]);					
				  for (int j = 0; j < 8-tempString.length(); j++) {
						captionText +="0";
				  }				 
				  captionText+= tempString;
	    	  }
	      }
	      else
	      {
	    	  captionText = new String(data, 0, data_len);
	      }
	    }
	    
		if(mHandler == null) return;
			if (option == Jelly.CAPTION_CMD_TIMER) {
				mHandler.sendMessage(mHandler.obtainMessage(0, Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE, 0, captionText));
				mCaptionTimerArg = timer;
			} else {
				if (mCaptionTimerArg > 0)			
					mHandler.sendMessageDelayed(mHandler.obtainMessage(0, option, timer, captionText), mCaptionTimerArg);
				else
					mHandler.sendMessage(mHandler.obtainMessage(0, option, timer, captionText));
			}		
	}
	

	@Override
	public void onVideosizeReceived(int width, int height) {		
		if (mHandler != null) {
			// Width goes in arg1 and height in arg2 of code 114.
			mHandler.sendMessage(mHandler.obtainMessage(114, width, height));	
		}		
	}			
	
	@Override
	public void onFirstVideoDisplayed() {		
		if (mHandler != null) {
			mHandler.sendEmptyMessage(115);		
		}		
	}
	
	@Override
	public void onAnalogPlayerCmd(int command,int param,Object data){
		// Handled directly on the calling thread rather than through mHandler, unlike the digital
		// player callbacks; other commands are ignored.
		switch(command){
		case 103:
			// Starts the player before handing data to listeners as the captured image; data must
			// be a Bitmap or null, or the cast throws ClassCastException.
			MtvController.getInstance().startPlayer();
			for (int i = 0; i < mPlayerListener.size(); i++) {
				mPlayerListener.get(i).onCaptureSucceeded((Bitmap) data);
			}
			break;
		case 104:
			for (int i = 0; i < mPlayerListener.size(); i++) {
				mPlayerListener.get(i).onRecordingStarted();
			}
			break;
			
		case 105:
			for (int i = 0; i < mPlayerListener.size(); i++) {
				mPlayerListener.get(i).onRecordingStopped();
			}
			break;
		}
	}
	
}
