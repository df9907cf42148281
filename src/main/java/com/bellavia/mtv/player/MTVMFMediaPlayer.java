/*
 * Wraps a native TV playback engine: it loads a native library chosen by SDK level, drives it
 * through native methods, and turns its callbacks into Java state changes, decoder work and
 * listener calls. Native callbacks enter through the static post*FromNative methods, and
 * getHandler routes each event code by range to one of four HandlerThreads: player events, audio
 * decoding, video decoding and rendering. Those handlers feed a shared MediaFrameHandler and
 * update currentState, whose setter fires the listeners. The expected order is constructor,
 * prepare, start, stop and release, since the handlers and MediaFrameHandler exist only between
 * prepare and release. A polling thread watches free storage while recording, and another reports
 * buffering progress after start.
 */
package com.bellavia.mtv.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bellavia.mtv.app.core.util.Trace;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Only prepare, release, start and stop synchronize on this; the other public methods and every
 * handler thread read and write the fields without a lock.
 */
public class MTVMFMediaPlayer {
	private static final String TAG = "mtvmf_java";

	private int mNativeContext; // accessed by native methods
	private int mNativeSurfaceTexture;

	/**
	 * Playback states held in currentState. Their numeric order matters: release treats any value
	 * above INITIALIZED as prepared. Transitions come from EventHandler (native events) and from
	 * prepare and stop.
	 */
	public static final int INITIALIZED = 0;
	public static final int PREPARING = 1;
	public static final int PREPARED = 2;
	public static final int STARTED = 3;
	public static final int BUFFERING = 4;
	public static final int PLAYING = 5;
	public static final int LOW_BUFFER = 6;
	public static final int STOPPING = 7;

	/**
	 * Log severity levels
	 */
	public static final int ERR_NONE = 0;
	/**
	 * Severity values passed to setPlayerLogLevel. With ERR_NONE no module is raised one level
	 * above the default.
	 */
	public static final int ERR_DBG = 1;
	public static final int ERR_INFO = 2;
	public static final int ERR_WARNING = 3;
	public static final int ERR_IMP = 4;
	public static final int ERR_FATAL = 5;
	public static final int ERR_ASSERT = 6;

	/**
	 * MTVMF Event definition
	 */
	private static final int MTVMF_AV_EVENT_FIRST_VIDEO_FRAME = 0;
	/**
	 * Event codes are routed by value in getHandler: below 50 to the player event handler, 50 to
	 * 59 to the audio handler, 60 to 69 to the video handler, and 70 and above to the render
	 * handler.
	 */
	private static final int MTVMF_AV_EVENT_FIRST_AUDIO_FRAME = 1;
	private static final int MTVMF_AV_EVENT_LOW_BUFFER = 2;
	private static final int MTVMF_AV_EVENT_BUFFERING_START = 3;
	private static final int MTVMF_AV_EVENT_RECORDING_START = 4;
	private static final int MTVMF_AV_EVENT_RECORDING_STOP = 5;
	private static final int MTVMF_AV_EVENT_RECORDING_ERR = 6;
	private static final int MTVMF_AV_EVENT_CAPTURE_SUCCEED = 7;
	private static final int MTVMF_AV_EVENT_CAPTURE_FAILED = 8;
	private static final int MTVMF_AV_EVENT_CONNECTED = 9;
	private static final int MTVMF_AV_EVENT_DISCONNECTED = 10;
	private static final int MTVMF_AV_EVENT_STARTED = 11;
	private static final int MTVMF_AV_EVENT_STOPPED = 12;

	private static final int MTVMF_RECEIVE_VIDEO_SIZE = 13;
	private static final int MTVMF_EVENT_REPLAY_COMPLETED = 14;
	private static final int MTVMF_EVENT_REPLAY_FAILED = 15;
	private static final int EVENT_MTVMF_AV_EVENT_SERVICE_DIE = 16;
	private static final int MTVMF_RECEIVE_DATA_CAPTION = 17;
	private static final int MTVMF_RECEIVE_DATA_CAPTURE = 18;
	private static final int EVENT_MTVMF_AV_EVENT_MULTILANG = 19;
	private static final int MTVMF_AV_EVENT_FIRST_VIDEO_DISPLAYED = 20;
	/**
	 * BufferingChecker sends this code straight to playerEventHandler, bypassing getHandler, whose
	 * ranges would otherwise map 200 to the render handler.
	 */
	private static final int MTVMF_BUFFER_STATE_UPDATED = 200;

	/**
	 * Codes 52 to 54 fall in the 50 to 59 range, so they reach AudioEventHandler.
	 */
	private static final int EVENT_MTVMF_AV_EVENT_AUDIO_CONFIGURATION = 52;
	private static final int MTVMF_RECEIVE_DATA_AAC_CONFIG_BLOCK = 53;
	private static final int MTVMF_RECEIVE_DATA_AAC = 54;

	/**
	 * These four setup and stop codes count as urgent in isUrgentMessage. A stop also purges
	 * queued compressed frames in postEventFromNative.
	 */
	private static final int EVENT_MTVMF_AV_EVENT_SETUP_AUDIO_DEC = 50;
	private static final int EVENT_MTVMF_AV_EVENT_STOP_AUDIO_DEC = 51;
	private static final int EVENT_MTVMF_AV_EVENT_SETUP_VIDEO_DEC = 60;
	private static final int EVENT_MTVMF_AV_EVENT_STOP_VIDEO_DEC = 61;
	private static final int EVENT_MTVMF_AV_EVENT_VIDEO_PLANE_SIZE = 62;
	private static final int EVENT_MTVMF_AV_EVENT_VIDEO_RESOLUTION = 63;
	private static final int MTVMF_RECEIVE_DATA_SPS = 64;
	private static final int MTVMF_RECEIVE_DATA_PPS = 65;
	private static final int MTVMF_RECEIVE_DATA_AVC = 66;
	private static final int EVENT_MTVMF_AV_EVENT_AVC_DATA_DECODED = 67;
	
	/**
	 * Codes 70 and 71 are routed to RenderEventHandler; both pass a decoded buffer index to
	 * supplyYUVIndex, one to draw and one to drop.
	 */
	private static final int EVENT_MTVMF_AV_EVENT_DRAW_YUV = 70;
	private static final int EVENT_MTVMF_AV_EVENT_DISCARD_YUV = 71;

	/**
	 * Audio channel choices kept in selectedChannel and passed to MediaFrameHandler.selectChannel.
	 */
	public static final int MAIN_LANGUAGE = 0;
	public static final int SUB_LANGUAGE = 1;
	public static final int STEREO = 2;

	/**
	 * Constant of Recording Code
	 */
	private static final int REC_STATE_INIT = 1;
	/**
	 * recStart and recStop switch RecordingState_code between REC_STATE_INIT and REC_STATE_START.
	 */
	private static final int REC_STATE_START = 2;
	private static final int REC_STATE_SUSPEND = 4;
	private static final int REC_STATE_STOP = 8;
	/**
	 * recStart sets mStoreLocation to SDCARD when the path contains "sdcard", otherwise to
	 * PHONE_MEMORY.
	 */
	private static final int PHONE_MEMORY = 0;
	private static final int SDCARD = 1;

	/**
	 * Gates recStart: the storage checker thread is started only while this is REC_STATE_INIT.
	 */
	private int RecordingState_code = REC_STATE_INIT;

	// setter / getter for java layer
	private int currentState = INITIALIZED;
	/**
	 * Volumes are cached so prepare can hand them to the MediaFrameHandler it creates; setVolume
	 * clamps them first.
	 */
	private float mLeftVolume;
	private float mRightVolume;
	private int mStoreLocation = 0;

	// HandlerThread
	private HandlerThread playerEventHandlerThread;
	/**
	 * Created and started in prepare, quit and nulled in release.
	 */
	private HandlerThread audioHandlerThread;
	private HandlerThread videoHandlerThread;
	private HandlerThread renderHandlerThread;

	private Context mContext = null;
	/**
	 * Free-space watcher for the current recording; recStart replaces it and release switches it
	 * off.
	 */
	private recCheck recChecker = null;

	/**
	 * Buffering progress poller started by start; stop drops the reference, and the thread ends by
	 * itself once the state leaves BUFFERING.
	 */
	private Thread bufferingChecker;

	public LabTimer labTimer;

	/**
	 * Set by setPlayerLogLevel. setPlayerModuleLogLevel dereferences it, so setPlayerLogLevel must
	 * be called first.
	 */
	private MTVMFLogLevelController.PlayerSeverityDescriptor severityDescripter;

	/**
	 * Event handlers of MTVMFMediaPlayer. Each one serializes the incoming messages of its task on its own thread.
	 */
	private static EventHandler playerEventHandler;
	/**
	 * Static, so the static native callbacks can reach them through getHandler. All instances
	 * share one set, and each prepare replaces it. They stay null until the first prepare.
	 */
	private static AudioEventHandler audioEventHandler;
	private static VideoEventHandler videoEventHandler;
	private static RenderEventHandler renderEventHandler;

	/**
	 * Runs on the "Event Handler" thread. It turns native player events into state changes, so
	 * setState and every listener it fires run on this thread. The WeakReference lets the player
	 * be collected while messages are still queued.
	 */
	private static class EventHandler extends Handler {
		private final WeakReference<MTVMFMediaPlayer> player;

		public EventHandler(MTVMFMediaPlayer mp, Looper looper) {
			super(looper);
			player = new WeakReference<MTVMFMediaPlayer>(mp);
		}

		@Override
		public void handleMessage(Message msg) {
			MTVMFMediaPlayer mp = player.get();
			if (null == mp) {
				Log.e(TAG, "Main event handler is null");
				return;
			}
			switch (msg.what) {
			case MTVMF_AV_EVENT_FIRST_VIDEO_FRAME:
				// Only a player that is still BUFFERING moves to PLAYING. Whichever first frame,
				// audio or video, arrives first makes the change, and the other is ignored.
				if (BUFFERING == mp.getState()) {
					mp.setState(PLAYING);
					Log.i(TAG, "Listener get Message FIRST VIDEO FRAME");
				}
				break;
			case MTVMF_AV_EVENT_BUFFERING_START:
				mp.setState(BUFFERING);
				Log.i(TAG, "Listener get Message BUFFER START");
				break;
			case MTVMF_AV_EVENT_FIRST_AUDIO_FRAME:
				if (BUFFERING == mp.getState()) {
					mp.setState(PLAYING);
					Log.i(TAG, "Listener get Message FIRST AUDIO FRAME");
				}
				break;
			case MTVMF_AV_EVENT_LOW_BUFFER:
				// LOW_BUFFER is entered only from PLAYING. setState then posts a video buffer
				// release to the video thread.
				if (PLAYING == mp.getState()) {
					mp.setState(LOW_BUFFER);
					Log.i(TAG, "Listener get Message LOW BUFFER");
				}
				break;
			case MTVMF_AV_EVENT_RECORDING_START:
				Log.i(TAG, "Recording Started");
				if (null != mp.mOnRecordingEventListener) {
					mp.mOnRecordingEventListener.onRecordingStarted();
				}
				break;
			case MTVMF_AV_EVENT_RECORDING_STOP:
				Log.i(TAG, "Recording Stopped");
				if (null != mp.mOnRecordingEventListener) {
					mp.mOnRecordingEventListener.onRecordingStopped();
				}
				break;
			case MTVMF_AV_EVENT_RECORDING_ERR:
				Log.i(TAG, "Recording ERR");
				// Errors whose arg1 is 3 are logged but not passed to the listener.
				if (null != mp.mOnRecordingEventListener && 3 != msg.arg1) {
					mp.mOnRecordingEventListener.onRecordingError(msg.arg1, msg.arg2);
				}
				break;
			case MTVMF_AV_EVENT_CAPTURE_SUCCEED:
				Log.i(TAG, "Capture Succeed");

				break;
			case MTVMF_AV_EVENT_CAPTURE_FAILED:
				Log.i(TAG, "Capture Failed");
				break;
			case MTVMF_AV_EVENT_CONNECTED:
				// CONNECTED moves PREPARING to PREPARED and fires onPrepared. STOPPED below also
				// returns to PREPARED, which lets start be called again.
				mp.setState(PREPARED);
				Log.i(TAG, "Media Player connected");
				break;
			case MTVMF_AV_EVENT_DISCONNECTED:
				mp.setState(INITIALIZED);
				Log.i(TAG, "Media Player disconnected");
				break;
			case MTVMF_AV_EVENT_STARTED:
				mp.setState(STARTED);
				Log.i(TAG, "Media Player started");
				break;
			case MTVMF_AV_EVENT_STOPPED:
				mp.setState(PREPARED);
				Log.i(TAG, "Media Player stopped");
				break;
			case MTVMF_RECEIVE_VIDEO_SIZE:
				Log.i(TAG, "Video Size Received");
				break;
			case MTVMF_EVENT_REPLAY_COMPLETED:
				Log.i(TAG, "Replay Completed");
				// Clearing the flag lets storeReplayFile accept the next request. The failure case
				// below clears it too.
				mp.isBuildingReplayFile = 0;
				if (mp.mOnReplayEventListener != null) {
					mp.mOnReplayEventListener.onReplayFileGenerated(mp.replayFileName);
				}
				break;
			case MTVMF_EVENT_REPLAY_FAILED:
				Log.i(TAG, "Replay Failed");
				mp.isBuildingReplayFile = 0;
				if (mp.mOnReplayEventListener != null) {
					mp.mOnReplayEventListener.onReplayFailed();
				}
				break;
			case MTVMF_AV_EVENT_FIRST_VIDEO_DISPLAYED:
				Log.i(TAG, "first video frame displayed");
				if (mp.mOnVideoEventListener != null) {
					mp.mOnVideoEventListener.onFirstVideoDisplayed();
				}
				break;
			case EVENT_MTVMF_AV_EVENT_SERVICE_DIE:
				if (mp.mOnServiceDieListener != null) {
					mp.mOnServiceDieListener.onServiceDie();
				}
				break;
			case MTVMF_RECEIVE_DATA_CAPTION:
				Log.i(TAG, "Cation Data Received");
				break;
			case MTVMF_RECEIVE_DATA_CAPTURE:
				Log.i(TAG, "Capture Data Received");
				if (mp.mOnCaptureEventListener != null) {
					// msg.obj is the RGB_565 Bitmap built in postByteDataFromNative, already
					// cropped when the height was 192.
					mp.mOnCaptureEventListener.onCaptureSucceeded((Bitmap) msg.obj);
				} else {
					Log.i(TAG, "Capture call back is null");
				}
				break;
			case EVENT_MTVMF_AV_EVENT_MULTILANG:
				// The flag decides whether setMultiLanguage and onAudioDecoderSetupDone actually
				// call selectChannel.
				if (1 == msg.arg1) {
					mp.isMultiLanguageChannel = true;
					Log.i(TAG, "multi language enabled");
				} else {
					mp.isMultiLanguageChannel = false;
					Log.i(TAG, "multi language disabled");
				}
				break;
			case MTVMF_BUFFER_STATE_UPDATED:
				if (mp.mOnBufferingUpdateListener != null) {
					// arg1 carries the latest value from native_getBufferingState.
					mp.mOnBufferingUpdateListener.onBufferingUpdate(msg.arg1);
				} else {
					Log.i(TAG, "Buffer state call back is null");
				}
				break;
			default:
				Log.i(TAG, "UNKNOWN Event " + msg.what);
			}
		}
	}

	/**
	 * Runs on the "AudioTask Handler" thread, so audio decoder setup, stop, configuration and AAC
	 * frames are applied one at a time, in queue order. Setup and stop completion come back
	 * through the listener registered in start, which reports them with
	 * notifyDecoderOperationDone(1).
	 */
	private static class AudioEventHandler extends Handler {
		private final WeakReference<MTVMFMediaPlayer> player;

		public AudioEventHandler(MTVMFMediaPlayer mp, Looper looper) {
			super(looper);
			player = new WeakReference<MTVMFMediaPlayer>(mp);
		}

		@Override
		public void handleMessage(Message msg) {
			MTVMFMediaPlayer mp = player.get();
			if (null == mp) {
				Log.e(TAG, "Render event handler is null");
				return;
			}

			switch (msg.what) {
			case EVENT_MTVMF_AV_EVENT_SETUP_AUDIO_DEC:
				if (mp.mediaFrameHandler != null) {
					Log.i(TAG, "setup audio decoder");
					mp.mediaFrameHandler.prepareAudio();
					Log.i(TAG, "setup audio decoder done");
				} else {
					Log.i(TAG, "media frame handler is null");
				}

				break;
			case EVENT_MTVMF_AV_EVENT_STOP_AUDIO_DEC:
				if (mp.mediaFrameHandler != null) {
					Log.i(TAG, "stop audio decoder");
					mp.mediaFrameHandler.releaseAudio();
					Log.i(TAG, "stop audio decoder done");
				} else {
					Log.i(TAG, "media frame handler is null");
				}
				break;
			case EVENT_MTVMF_AV_EVENT_AUDIO_CONFIGURATION:
				if (mp.mediaFrameHandler != null) {
					mp.mediaFrameHandler.setAudioConfig(msg.arg1, msg.arg2);
				}
				break;
			case MTVMF_RECEIVE_DATA_AAC_CONFIG_BLOCK:
				if (mp.mediaFrameHandler != null) {
					// msg.obj is a private copy made in postByteDataFromNative, and the
					// configuration block is read from offset 0.
					mp.mediaFrameHandler.setAACConfigBlock(((byte[]) msg.obj), 0);
				}
				break;
			case MTVMF_RECEIVE_DATA_AAC:
				if (mp.mediaFrameHandler != null) {
					mp.mediaFrameHandler.decodeAACFrame(((byte[]) msg.obj), msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the "VideoTask Handler" thread. Decoder setup, stop, sizing and every AVC input,
	 * including SPS and PPS, are serialized there. Surface changes from setDisplay are posted here
	 * too, so they cannot interleave with decoding.
	 */
	private static class VideoEventHandler extends Handler {
		private final WeakReference<MTVMFMediaPlayer> player;

		public VideoEventHandler(MTVMFMediaPlayer mp, Looper looper) {
			super(looper);
			player = new WeakReference<MTVMFMediaPlayer>(mp);
		}

		@Override
		public void handleMessage(Message msg) {
			MTVMFMediaPlayer mp = player.get();
			if (null == mp) {
				Log.e(TAG, "Render event handler is null");
				return;
			}

			switch (msg.what) {
			case EVENT_MTVMF_AV_EVENT_SETUP_VIDEO_DEC:
				if (mp.mediaFrameHandler != null) {
					Log.i(TAG, "setup video decoder");
					mp.mediaFrameHandler.prepareVideo();
					Log.i(TAG, "setup video decoder done");
				} else {
					Log.i(TAG, "media frame handler is null");
				}
				break;
			case EVENT_MTVMF_AV_EVENT_STOP_VIDEO_DEC:
				if (mp.mediaFrameHandler != null) {
					Log.i(TAG, "stop video decoder");
					mp.mediaFrameHandler.releaseVideo();
					Log.i(TAG, "stop video decoder done");
				} else {
					Log.i(TAG, "media frame handler is null");
				}
				break;
			case EVENT_MTVMF_AV_EVENT_VIDEO_PLANE_SIZE:
				if (mp.mediaFrameHandler != null) {
					mp.mediaFrameHandler.setVideoPlaneSize(msg.arg1, msg.arg2);
				}
				break;
			case EVENT_MTVMF_AV_EVENT_VIDEO_RESOLUTION:
				if (mp.mediaFrameHandler != null) {
					mp.mediaFrameHandler.setVideoResolution(msg.arg1, msg.arg2);
				}
				break;
			case MTVMF_RECEIVE_DATA_SPS:
				if (mp.mediaFrameHandler != null) {
					// SPS, PPS and frame data all go to decodeAVCFrame with arg1 from the native
					// sender.
					mp.mediaFrameHandler.decodeAVCFrame(((byte[]) msg.obj), msg.arg1);
				}
				break;
			case MTVMF_RECEIVE_DATA_PPS:
				if (mp.mediaFrameHandler != null) {
					mp.mediaFrameHandler.decodeAVCFrame(((byte[]) msg.obj), msg.arg1);
				}
				break;
			case MTVMF_RECEIVE_DATA_AVC:
				// start resets isVideoSupplied; the first AVC frame after that sets it.
				if (!mp.isVideoSupplied) {
					Log.i(TAG, "first video supplied");
					mp.isVideoSupplied = true;
				}
				if (mp.mediaFrameHandler != null) {
					// A return of -10 is logged; no other return value is checked.
					if (-10 == mp.mediaFrameHandler.decodeAVCFrame(((byte[]) msg.obj), msg.arg1)) {
						Log.i(TAG, "video decoder get in trouble, restart now");
					}
				}
				break;				
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the "RenderTask Handler" thread, which also runs the deliverDecodedVideoFrame posts
	 * made by onVideoDataDecoded. Draw and discard both hand back the buffer index in arg1; the
	 * flag says whether to show it. Nothing is done while mSurface is null.
	 */
	private static class RenderEventHandler extends Handler {
		private final WeakReference<MTVMFMediaPlayer> player;

		public RenderEventHandler(MTVMFMediaPlayer mp, Looper looper) {
			super(looper);
			player = new WeakReference<MTVMFMediaPlayer>(mp);
		}

		@Override
		public void handleMessage(Message msg) {
			MTVMFMediaPlayer mp = player.get();
			if (null == mp) {
				Log.e(TAG, "Render event handler is null");
				return;
			}

			switch (msg.what) {
			case EVENT_MTVMF_AV_EVENT_DRAW_YUV:
				if (mp.mediaFrameHandler != null) {
					if (mp.mSurface != null) {
						mp.mediaFrameHandler.supplyYUVIndex(msg.arg1, msg.arg2, true);
					}
				}
				break;
			case EVENT_MTVMF_AV_EVENT_DISCARD_YUV:
				if (mp.mediaFrameHandler != null) {
					if (mp.mSurface != null) {
						mp.mediaFrameHandler.supplyYUVIndex(msg.arg1, msg.arg2, false);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Polls free space every 500 ms while bRecordingOn is true. It stops the recording when the
	 * space the native recorder still needs comes too close to what is left, also allowing for the
	 * recent rate of consumption.
	 */
	private class recCheck extends Thread {

		private long previousStorageSize;
		private boolean bRecordingOn = false;;
		private String strFilePath = "";;

		public recCheck() {
		}

		public void setFilePath(String path) {
			// Keeps only the directory part, e.g. "/sdcard/rec/a.ts" becomes "/sdcard/rec". The
			// path must contain '/', because substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int fileIndex = path.lastIndexOf('/');
			strFilePath = path.substring(0, fileIndex);
		}

		public void setRecordingOn(boolean bRecOn) {
			bRecordingOn = bRecOn;
		}

		public void run() {
			// Check memory during recording
			previousStorageSize = 0;
			Log.d(TAG, "Start to check available memory size during recording");
			while (bRecordingOn) {
				long sizeWillBeGone = 0;
				long nFreeSpaceSize = getStorageAvailableSize(strFilePath);
				long nNeededStorageSize = native_getNeededStorageSizeToCompleteRecording();

				Log.d(TAG, "Recording now -> Check free size= " + nFreeSpaceSize / 1024 + "KB vs minimun size = " + nNeededStorageSize
						/ 1024 + "KB");

				// sizeWillBeGone is the free space consumed since the previous poll. It stays 0 on
				// the first pass, and also when free space did not shrink.
				if (0 != previousStorageSize && nFreeSpaceSize < previousStorageSize) {
					// If recording file size is fluctuating larger than size of
					// stop condition, recording is stopped.
					sizeWillBeGone = previousStorageSize - nFreeSpaceSize;
				}

				// The margin is four polls of recent consumption. Example: previous 100 MB free,
				// now 98 MB, so 2 MB gone and an 8 MB margin; the recording stops once the needed
				// size reaches 98 - 8 = 90 MB. A free size of 0, as for a missing directory, stops
				// it whenever the needed size is at least 0.
				if (nNeededStorageSize >= (nFreeSpaceSize - sizeWillBeGone * 4) || nFreeSpaceSize == -1) {

					if (null != mOnRecordingEventListener) {
						mOnRecordingEventListener.onRecordingError(8, 0);
					}

					// recStop clears bRecordingOn, so the loop ends after the current sleep. A
					// non-zero argument is passed to native_recStop.
					recStop(1);
				}

				previousStorageSize = nFreeSpaceSize;

				try {
					// An interrupt ends the thread at once, without calling recStop.
					Thread.sleep(500);// check every 0.5sec
				} catch (InterruptedException e) {
					Log.d(TAG, "InterruptedException during recording");
					return;
				}
			}
		}
	}

	// Surface related variables
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set from the SurfaceHolder in setDisplay. RenderEventHandler draws or discards frames only
	 * while it is non-null.
	 */
	private Surface mSurface;

	// event listener
	private OnPreparedListener mOnPreparedListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnStateTransitionListener mOnStateTransitionListener;
	/**
	 * Static because postIntDataFromNative is static and calls it directly. It is therefore shared
	 * by all instances.
	 */
	private static OnCaptionEventListener mOnCaptionEventListener;
	private OnCaptureEventListener mOnCaptureEventListener;
	private OnServiceDieListener mOnServiceDieListener;
	private OnRecordingEventListener mOnRecordingEventListener;
	private OnVideoEventListener mOnVideoEventListener;
	private OnVideoResolutionChangedListener mOnVideoResolutionChangedListener;
	private OnReplayEventListener mOnReplayEventListener;

	/**
	 * Remembered by storeReplayFile so the REPLAY_COMPLETED event can report which file was
	 * written.
	 */
	private String replayFileName;
	/**
	 * Set to 1 while a replay file is being built, and back to 0 on the completed or failed event.
	 */
	private int isBuildingReplayFile = 0;

	/**
	 * Audio and video decoding plus rendering. It is created in prepare and nulled in release, so
	 * every handler checks for null before use.
	 */
	private MediaFrameHandler mediaFrameHandler;
	private boolean isMultiLanguageChannel;
	/**
	 * The last channel asked for through setMultiLanguage. prepare resets it to MAIN_LANGUAGE, and
	 * it is re-applied after each audio decoder setup.
	 */
	private int selectedChannel;
	public boolean isVideoSupplied;

	// native library depends on the platform version
	static {
		try {
			// Android M and later load the library built for M, older versions the L one. A load
			// failure is only printed, so the class still loads, but any native method call then
			// throws UnsatisfiedLinkError.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Trace.i("System.loadLibrary MTVMFClsForM");
				System.loadLibrary("MTVMFClsForM");
			} else {
				Trace.i("System.loadLibrary MTVMFClsForL");
				System.loadLibrary("MTVMFClsForL");
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public MTVMFMediaPlayer(Context context) {
		mContext = context;

		// native_init runs before any other native call on this object, including the option set
		// below.
		native_init();
		setState(INITIALIZED);

		mLeftVolume = 1.0f;
		mRightVolume = 1.0f;

		// The "render buffering time" core option is given the value 2000 for every new player.
		setCorePlayerOption("render buffering time", 2000);
	}

	public void prepare() {
		synchronized (this) {
			// HandlerThread.getLooper blocks until the thread's looper exists, so every handler is
			// ready before native_setup and initialize_core can post events to it.
			audioHandlerThread = new HandlerThread("AudioTask Handler");
			audioHandlerThread.start();
			audioEventHandler = new AudioEventHandler(this, audioHandlerThread.getLooper());

			videoHandlerThread = new HandlerThread("VideoTask Handler");
			videoHandlerThread.start();
			videoEventHandler = new VideoEventHandler(this, videoHandlerThread.getLooper());

			renderHandlerThread = new HandlerThread("RenderTask Handler");
			renderHandlerThread.start();
			renderEventHandler = new RenderEventHandler(this, renderHandlerThread.getLooper());

			playerEventHandlerThread = new HandlerThread("Event Handler");
			playerEventHandlerThread.start();
			playerEventHandler = new EventHandler(this, playerEventHandlerThread.getLooper());

			selectedChannel = MAIN_LANGUAGE;

			Log.i(TAG, "prepare player, current state: " + getStateString(getState()));
			// The frame handler exists before the native core starts, so decoder setup events
			// always find a target.
			mediaFrameHandler = new MediaFrameHandler(mContext);
			mediaFrameHandler.setVolume(mLeftVolume, mRightVolume);
			// The state stays PREPARING until the native CONNECTED event moves it to PREPARED.
			setState(PREPARING);
			native_setup(new WeakReference<MTVMFMediaPlayer>(this));
			initialize_core(new WeakReference<MTVMFMediaPlayer>(this));
		}
	}

	/**
	 * Does nothing unless the player was prepared, i.e. its handler threads run or its state is
	 * above INITIALIZED (a native disconnect sets INITIALIZED again). The native core is torn
	 * down before the handler threads quit, and quitting drops any messages they still hold.
	 */
	public void release() {
		synchronized (this) {
			Log.i(TAG, "release player, current state: " + getStateString(getState()));

			if (getState() > INITIALIZED || playerEventHandlerThread != null) {
				if (null != recChecker) {
					// Switching off the checker ends its loop after its current sleep.
					recChecker.setRecordingOn(false);
				}
				recChecker = null;

				terminate_core();
				native_release();

				if (audioHandlerThread != null) {
					audioHandlerThread.quit();
					audioHandlerThread = null;
				}

				if (videoHandlerThread != null) {
					videoHandlerThread.quit();
					videoHandlerThread = null;
				}

				if (renderHandlerThread != null) {
					renderHandlerThread.quit();
					renderHandlerThread = null;
				}

				if (playerEventHandlerThread != null) {
					playerEventHandlerThread.quit();
					playerEventHandlerThread = null;
				}
				// Only the listed listeners are cleared. The capture, video, resolution and
				// service-die listeners keep their values.
				mSurfaceHolder = null;

				mOnBufferingUpdateListener = null;
				mOnCaptionEventListener = null;
				mOnPreparedListener = null;
				mOnRecordingEventListener = null;
				mOnReplayEventListener = null;
				mOnStateTransitionListener = null;
				mediaFrameHandler = null;
			} else {
				Log.e(TAG, "wrong state");
			}
		}
	}

	public void start() {
		synchronized (this) {
			// Flags are reset per start: isVideoSupplied is set again by the first AVC frame, and
			// isMultiLanguageChannel by the MULTILANG event.
			isVideoSupplied = false;
			isMultiLanguageChannel = false;

			Log.i(TAG, "start player, current state: " + getStateString(getState()));
			// STOPPING is accepted, so start may follow stop before the STOPPED event arrives.
			if (PREPARED == getState() || PREPARING == getState() || STOPPING == getState()) {
				if (mediaFrameHandler != null) {
					mediaFrameHandler.prepare();
					// Bridges MediaFrameHandler callbacks back to the native core and to the Java
					// listeners. Decoder setup and stop completion are reported with 1 for audio
					// and 0 for video.
					mediaFrameHandler.setMediaInformationListener(new MediaFrameHandler.OnMediaInformationUpdated() {
						@Override
						public void onVideoResolutionUpdated(int width, int height, int stride, int sliceHeight) {
							Log.i(TAG, "video information updated width: " + width + " height: " + height + " stride: " + stride
								+ " sliceHeight: " + sliceHeight);
							if (mOnVideoResolutionChangedListener != null) {
								mOnVideoResolutionChangedListener.onVideosizeReceived(width, height);
							}
						}
						@Override
						public void onAudioFramePlayed(long timestamp) {
							setCurrentAudioTimestamp(timestamp);
						}
						@Override
						public void onAudioDecoderSetupDone() {
							notifyDecoderOperationDone(1);
							// Re-applies the saved channel so that a choice made earlier through
							// setMultiLanguage takes effect on the newly set-up audio decoder.
							if (isMultiLanguageChannel) {
								if (!mediaFrameHandler.selectChannel(selectedChannel)) {
									Log.e(TAG, "multi language set failed");
								}
							} else {
								if (STEREO != selectedChannel) {
									Log.i(TAG, "this channel is not multi language channel");
								}
							}
						}
						@Override
						public void onAudioDecoderStopDone() {
							notifyDecoderOperationDone(1);
						}
						@Override
						public void onVideoDecoderSetupDone() {
							notifyDecoderOperationDone(0);
						}
						@Override
						public void onVideoDecoderStopDone() {
							Log.i(TAG, "video stop done");
							notifyDecoderOperationDone(0);
						}
						@Override
						public boolean onVideoDataDecoded(final int idx, final int size,
							final long ts) {
							// Returns the result of Handler.post, which is false when the render
							// looper is exiting, so the decoder learns the frame was not queued.
							return renderEventHandler.post(new Runnable() {
								@Override public void run() {
									mediaFrameHandler.deliverDecodedVideoFrame(idx, size, ts);
								}
							});
						}
						@Override
						public void onFirstVideoDisplayed() {
							// Routed through the player event thread so onFirstVideoDisplayed runs
							// on the same thread as the other player listeners.
							if (playerEventHandler != null) {
								Message m = playerEventHandler.obtainMessage(
									MTVMF_AV_EVENT_FIRST_VIDEO_DISPLAYED,  0, 0, null);
								playerEventHandler.sendMessage(m);
							}
						}
					});
				}
				// native_start is followed by the native STARTED event, which the BufferingChecker
				// waits for before it polls.
				native_start();

				bufferingChecker = new Thread(new BufferingChecker());
				bufferingChecker.start();
			} else {
				Log.e(TAG, "start request is ignored. wrong state " + getStateString(getState()));
			}
		}
	}

	/**
	 * First waits, polling every 50 ms, while the state is PREPARED or STARTED. It then polls the
	 * native buffering value every 50 ms while the state is BUFFERING and the value is below 100,
	 * sending each change to the player event thread. For example, values 1, 40, 40, 100 produce
	 * updates for 40 and 100, and then the loop ends.
	 */
	private class BufferingChecker implements Runnable {
		/**
		 * Starting at 1 means an unchanged first reading of 1 is never reported.
		 */
		private int previousBufferState = 1;

		public void run() {

			/**
			 * Wait while it is PREPARED or STARTED
			 */
			int bufferState = native_getBufferingState();
			while (PREPARED == getState() || STARTED == getState()) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}

			while (bufferState < 100 && BUFFERING == getState()) {
				try {
					Thread.sleep(50);
					bufferState = native_getBufferingState();
					if (previousBufferState != bufferState) {
						previousBufferState = bufferState;
						if (playerEventHandler != null) {
							Message m = playerEventHandler.obtainMessage(MTVMF_BUFFER_STATE_UPDATED, bufferState, 0, 0);
							playerEventHandler.sendMessage(m);
						}
					}
					Log.i(TAG, "buffer state: " + bufferState);
				} catch (Exception err) {
					Log.i(TAG, err.getMessage());
				}
			}
			Log.i(TAG, "buffering checker ended up");
		}
	}

	public void stop() {
		synchronized (this) {
			Log.i(TAG, "stop player, current state: " + getStateString(getState()));
			// Only active states are accepted. Setting STOPPING before native_stop makes both
			// BufferingChecker loops exit, and the STOPPED event later returns the state to
			// PREPARED.
			if (STARTED == getState() || BUFFERING == getState() || PLAYING == getState() || LOW_BUFFER == getState()) {
				bufferingChecker = null;

				setState(STOPPING);
				native_stop();
				
				if (mediaFrameHandler != null) {
					// The decoders are released after the native core has stopped producing
					// frames.
					mediaFrameHandler.release();
				} else {
					Log.w(TAG, "media frame handler is null");
				}
			} else {
				Log.e(TAG, "stop request is ignored. wrong state " + getStateString(getState()));
			}
		}
	}

	/**
	 * Names used only in log messages. Any value outside the eight states gives "undefined".
	 */
	private String getStateString(int state) {
		switch (state) {
		case INITIALIZED:
			return new String("initialized");
		case PREPARING:
			return new String("preparing");
		case PREPARED:
			return new String("prepared");
		case STARTED:
			return new String("started");
		case BUFFERING:
			return new String("buffering");
		case PLAYING:
			return new String("playing");
		case LOW_BUFFER:
			return new String("low buffer");
		case STOPPING:
			return new String("stopping");
		default:
			return new String("undefined");
		}
	}

	/**
	 * Requires a prior prepare, because videoEventHandler is used here. Passing the same holder
	 * again does nothing. A new surface is handed to the decoder on the video thread. A null
	 * holder disables the surface at once on the caller's thread and clears it later on the video
	 * thread.
	 */
	public void setDisplay(SurfaceHolder sh) {
		Log.e(TAG, "set surface invoked with: " + sh);
		if (mSurfaceHolder != sh) {
			mSurfaceHolder = sh;
			if (sh != null) {
				mSurface = sh.getSurface();
				videoEventHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mediaFrameHandler != null) {
							mediaFrameHandler.setSurface(mSurface);
						}
					}
				});
			} else {
				mSurface = null;
				if (mediaFrameHandler != null) {
					mediaFrameHandler.disableSurface();
				}
				videoEventHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "set surface");
						if (mediaFrameHandler != null) {
							mediaFrameHandler.setSurface(null);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Forwards to the frame handler. It has no effect before prepare or after release.
	 */
	public void notifySufaceCreated() {
		Log.e(TAG, "notify surface created");
		if(mediaFrameHandler != null) {
			mediaFrameHandler.surfaceCreated();
		}
	}
	
	public void notifySurfaceChanged(int width, int height) {
		Log.e(TAG, "notify surface changed");
	}
	
	/**
	 * Mirrors the null branch of setDisplay but keeps mSurfaceHolder and mSurface, so a later
	 * setDisplay with the same holder does nothing.
	 */
	public void notifySufaceDestroyed() {
		Log.e(TAG, "notify surface destroyed");
		if(mediaFrameHandler != null) {
			mediaFrameHandler.disableSurface();
		}
		videoEventHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mediaFrameHandler != null) {
					mediaFrameHandler.setSurface(null);
				}
			}
		});
	}

	/*****************************************************
	 * 
	 * Player Control methods
	 * 
	 * Volume, AudioOnly, initialization and current status related
	 * 
	 ******************************************************/
	public int getState() {
		return currentState;
	}

	/**
	 * LOW_BUFFER, BUFFERING and STARTED all give 0; only PLAYING gives 1.
	 */
	public int isPlaying() {
		if (PLAYING == currentState) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The value is passed to native unchanged; only the value 1 is logged.
	 */
	public void setAudioOnly(int isAudioOnly) {
		if (1 == isAudioOnly) {
			Log.d(TAG, "Audio Only mode is set");
		}
		native_setAudioOnly(isAudioOnly);
	}

	/**
	 * Volumes are clamped to the range 0.0 - 1.0
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		// Example: setVolume(1.5f, -0.2f) stores 1.0 and 0.0. The cached values also reach a
		// MediaFrameHandler created by a later prepare.
		if (leftVolume > 1.0) {
			leftVolume = 1.0f;
		} else if (leftVolume < 0.0f) {
			leftVolume = 0.0f;
		}

		if (rightVolume > 1.0) {
			rightVolume = 1.0f;
		} else if (rightVolume < 0.0f) {
			rightVolume = 0.0f;
		}

		mLeftVolume = leftVolume;
		mRightVolume = rightVolume;
		if(mediaFrameHandler != null) {
			mediaFrameHandler.setVolume(leftVolume, rightVolume);
		}
	}

	/*****************************************************
	 * 
	 * Mediaplayer util functions
	 * 
	 * Communication among layers, configuration, option and so on..
	 * 
	 ******************************************************/

	public int setPlayerBufferingTime(int ms) {
		return native_setPlayerBufferingTime(ms);
	}

	public int setVideoLatency(int value) {
		return native_setVideoLatency(value);
	}

	/**
	 * The choice is always stored, but it is applied right away only on a multi-language channel.
	 * Otherwise it waits for the next audio decoder setup, and the result of selectChannel is
	 * ignored here.
	 */
	public void setMultiLanguage(int type) {
		selectedChannel = type;
		if (isMultiLanguageChannel) {
			if(mediaFrameHandler != null) {
				mediaFrameHandler.selectChannel(type);
			} 
		} else {
			Log.e(TAG, "it's not multi language channel");
		}

	}

	/**
	 * Options are named by string; the constructor uses "render buffering time".
	 */
	public int setCorePlayerOption(String opName, int value) {
		return native_setcorePlayerOption(opName, value);
	}

	public int getCorePlayerOption(String opName) {
		return native_getcorePlayerOption(opName);
	}

	public int getVideoHeight() {
		return native_getVideoHeight();
	}

	public int getVideoWidth() {
		return native_getVideoWidth();
	}

	public interface OnPreparedListener {
		void onPrepared();
	}

	/**
	 * Called from setState on the thread that changes the state, usually the player event thread.
	 */
	public interface OnStateTransitionListener {
		void onStarted();

		void onPlaying();

		void onBuffering();

		void onLowBuffer();
	}

	public interface OnCaptionEventListener {
		void onCaptionDataReceived(int option, int timer, int dataLen, int[] data);
	}

	public interface OnServiceDieListener {
		void onServiceDie();
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(int bufferState);
	}

	public interface OnCaptureEventListener {
		void onCaptureSucceeded(Bitmap capturedImage);
	}

	public interface OnVideoEventListener {
		void onFirstVideoDisplayed();
	}

	public interface OnRecordingEventListener {
		void onRecordingStarted();

		void onRecordingStopped();

		void onRecordingError(int errReason, int detailedErrCode);
	}

	public interface OnVideoResolutionChangedListener {
		void onVideosizeReceived(int width, int height);
	}

	public interface OnReplayEventListener {
		void onReplayFileGenerated(String filename);

		void onReplayFailed();
	}

	/**
	 * Each setter replaces the previous listener, and null clears it.
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnStateTransitionListener(OnStateTransitionListener listener) {
		mOnStateTransitionListener = listener;
	}

	public void setOnCaptionEventListener(OnCaptionEventListener listener) {
		Log.i(TAG, "Caption callback registered with :" + listener);
		mOnCaptionEventListener = listener;
	}

	public void setOnCaptureEventListener(OnCaptureEventListener listener) {
		mOnCaptureEventListener = listener;
	}

	public void setOnVideoEventListener(OnVideoEventListener listener) {
		mOnVideoEventListener = listener;
	}

	public void setOnRecordingEventListener(OnRecordingEventListener listener) {
		mOnRecordingEventListener = listener;
	}

	public void setOnVideoResolutionChangedListener(OnVideoResolutionChangedListener listener) {
		mOnVideoResolutionChangedListener = listener;
	}

	public void setOnReplayEventListener(OnReplayEventListener listener) {
		mOnReplayEventListener = listener;
	}

	/**
	 * 1 reports an audio decoder operation, 0 a video one; see the listener set in start.
	 */
	public void notifyDecoderOperationDone(int isAudio) {
		native_notifyDecoderOperationDone(isAudio);
	}

	public void setOnServiceDieListener(OnServiceDieListener listener) {
		mOnServiceDieListener = listener;
	}

	@Override
	protected void finalize() {
		native_finalize();
	}

	/**
	 * Listeners run synchronously on the caller's thread. INITIALIZED, PREPARING and STOPPING fire
	 * nothing. LOW_BUFFER also posts a video buffer release to the video thread, so it needs the
	 * handlers that prepare creates.
	 */
	private void setState(int state) {
		Log.i(TAG, "State Changed from:" + currentState + " to:" + state);
		currentState = state;

		// trigger callback
		switch (currentState) {
		case PREPARED:
			if (null != mOnPreparedListener) {
				mOnPreparedListener.onPrepared();
			}
			break;
		case STARTED:
			if (null != mOnStateTransitionListener) {
				mOnStateTransitionListener.onStarted();
			}
			break;
		case BUFFERING:
			if (null != mOnStateTransitionListener) {
				mOnStateTransitionListener.onBuffering();
			}
			break;
		case PLAYING:
			if (null != mOnStateTransitionListener) {
				mOnStateTransitionListener.onPlaying();
			}
			break;
		case LOW_BUFFER:
			if (null != mOnStateTransitionListener) {
				mOnStateTransitionListener.onLowBuffer();
			}
			Log.i(TAG, "low buffer release video buffers");

			videoEventHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mediaFrameHandler != null) {
						Log.e(TAG, "low buffer restart video dec");
						mediaFrameHandler.releaseVideoBuffers();
					} else {
						Log.e(TAG, "media frame handler is null");
					}
				}
			});

			break;
		}
	}

	/**
	 * True when an "external_sd" directory exists under the external storage root.
	 */
	private static boolean canUseExternalMemory() {
		String sExternalPath = Environment.getExternalStorageDirectory().toString() + "/external_sd";
		File file = new File(sExternalPath);

		if (!file.isDirectory()) {
			return false;
		} else {
			return true;
		}
	}

	@TargetApi(18)
	private static long getStorageAvailableSize(String filePath) {
		long nAvailableSize = 0;

		if (filePath == null || filePath.isEmpty()) {
			return nAvailableSize;
		}

		File file = new File(filePath);
		if (file != null) {
			nAvailableSize = file.getUsableSpace();
		}
		return nAvailableSize;
	}

	@TargetApi(18)
	private static long getInternalPhoneMemoryAvailableSize() {
		long nAvailableSize = 0;

		/* Check Internal phone memory(including /system/media) */
		String sPhoneStorage = Environment.getExternalStorageState();
		if (sPhoneStorage.equals(Environment.MEDIA_MOUNTED)) {

			File file = Environment.getExternalStorageDirectory();
			if (file != null) {
				nAvailableSize = file.getUsableSpace();
			}
		}
		return nAvailableSize;
	}

	@TargetApi(18)
	private static long getInternalMemoryAvailableSize() {
		File externalMemPath = Environment.getExternalStorageDirectory();
		Log.d(TAG, externalMemPath.getPath());
		StatFs fs = new StatFs(externalMemPath.getAbsolutePath());

		long nBlockSize = fs.getBlockSizeLong();
		long nAvailableBlocks = fs.getAvailableBlocksLong();

		// Free bytes are block size times available blocks, e.g. 4096 × 250000 = 1,024,000,000.
		long nAvailable_size = nBlockSize * nAvailableBlocks;

		Log.d(TAG, nAvailableBlocks + " " + nAvailable_size);

		return nAvailable_size;
	}

	@TargetApi(18)
	private static long getExternalMemoryAvailableSize() {
		// -1 means there is no external_sd directory.
		if (canUseExternalMemory() == false) {
			Log.d(TAG, "Device has no External MemoryCard ");
			return -1;
		}
		File externalMemPath = Environment.getExternalStorageDirectory();
		StatFs fs = new StatFs(externalMemPath.getPath() + "/external_sd");

		Log.d(TAG, externalMemPath.getPath() + "/external_sd");

		long nBlockSize = fs.getBlockSizeLong();
		long nAvailableBlocks = fs.getAvailableBlocksLong();

		return nBlockSize * nAvailableBlocks;
	}

	public int recStart(String path) {

		// Any earlier checker is switched off and the state reset, so the new checker below always
		// starts.
		if (null != recChecker) {
			recChecker.setRecordingOn(false);
			RecordingState_code = REC_STATE_INIT;
			recChecker = null;
		}
		recChecker = new recCheck();
		recChecker.setFilePath(path);
		recChecker.setRecordingOn(true);

		Log.d(TAG, "Recording State :" + RecordingState_code);

		if (path.contains("sdcard")) {
			mStoreLocation = SDCARD;
		} else {
			mStoreLocation = PHONE_MEMORY;
		}

		// The checker thread starts only when no recording is marked started; an earlier checker
		// was switched off above, so a second start before recStop starts the new one.
		if (RecordingState_code == REC_STATE_INIT) {
			recChecker.start();
			RecordingState_code = REC_STATE_START;
		}

		// The checker runs before, and regardless of, the native result. The native side receives
		// -1 as frame rate and 0 as duration.
		return native_recStart(path, -1, 0);
	}

	public int recStop(int bSave) {
		// Resetting to REC_STATE_INIT lets the next recStart start a new checker. The checker
		// itself stays referenced until recStart or release replaces it.
		RecordingState_code = REC_STATE_INIT;

		if (null != recChecker) {
			recChecker.setRecordingOn(false);
		}

		return native_recStop(bSave);
	}

	public void storeReplayFile(String path, int durationInSec) {
		// Only one replay file can be built at a time. A busy player or a non-zero native result
		// reports onReplayFailed at once, on the caller's thread. Success is reported later by the
		// REPLAY_COMPLETED event.
		if (0 == isBuildingReplayFile) {
			replayFileName = path;
			int ret = native_sotreReplayFile(path, durationInSec);
			if (0 == ret) {
				isBuildingReplayFile = 1;
			} else if (null != mOnReplayEventListener) {
				mOnReplayEventListener.onReplayFailed();
			}
		} else if (null != mOnReplayEventListener) {
			mOnReplayEventListener.onReplayFailed();
		}
	}

	public void enableBufferForReplay(int enable) {
		native_enableBufferForReplay(enable);
	}

	public int resetMediaBuffer() {
		return native_resetMediaBuffer();
	}

	public int isLikelyOverflow() {
		return native_isLikelyOverflow();
	}

	public int pausePlayer() {
		return native_pausePlayer();
	}

	public int resumePlayer() {
		return native_resumePlayer();
	}

	public void startTrickPlay() {
		native_startTrickPlay();
	}

	public void stopTrickPlay() {
		native_stopTrickPlay();
	}

	public long getFirstAudioTS() {
		return native_getFirstAudioTS();
	}

	public long getLatestAudioTS() {
		return native_getLatestAudioTS();
	}

	public long getFirstRenderedAudioTS() {
		return native_getFirstRenderedAudioTS();
	}

	public long getLatestRenderedAudioTS() {
		return native_getLatestRenderedAudioTS();
	}

	public long getFirstVideoTS() {
		return native_getFirstVideoTS();
	}

	public long getLatestVideoTS() {
		return native_getLatestVideoTS();
	}

	public long getFirstRenderedVideoTS() {
		return native_getFirstRenderedVideoTS();
	}

	public long getLatestRenderedVideoTS() {
		return native_getLatestRenderedVideoTS();
	}

	public int setDiscontinuityFilter(int enable) {
		return native_setDiscontinuityFilter(enable);
	}

	public int isDiscontinuityFilterEnabled() {
		return native_isDiscontinuityFilterEnabled();
	}

	public void captureCurrentScreen() {
		// The image comes back as MTVMF_RECEIVE_DATA_CAPTURE through postByteDataFromNative, which
		// builds a Bitmap and passes it to onCaptureSucceeded on the player event thread.
		native_captureCurrentScreen(0);
	}

	private int genericFunction(int kind, int arg1, int arg2, int arg3) {
		return native_genericFunction(kind, arg1, arg2, arg3);
	}

	private void feedAudioData(Object mediaplayer_ref, int framsize, int timestamp) {

	}

	private static void postIntDataFromNative(Object mediaplayer_ref, int what, int arg_1, int arg_2, int dataLen, int[] data) {
		// getHandler is used only to check that the player is alive and handlers exist. Caption
		// data then goes to the static listener directly on the calling thread, without queuing.
		Handler h = getHandler(what, mediaplayer_ref);

		if (h != null) {
			switch (what) {
			case MTVMF_RECEIVE_DATA_CAPTION:
				if (null != mOnCaptionEventListener) {
					mOnCaptionEventListener.onCaptionDataReceived(arg_1, arg_2, dataLen, data);
				} else {
					Log.i(TAG, "Caption call back is null");
				}
				break;
			}
		}
	}

	private static void postByteDataFromNative(Object mediaplayer_ref, int what, int arg_1, int dataLen, byte[] data) {
		// mediaplayer_ref must be the WeakReference passed to native_setup or initialize_core.
		MTVMFMediaPlayer mp = (MTVMFMediaPlayer) ((WeakReference) mediaplayer_ref).get();
		if (mp == null) {
			Log.e(TAG, "delever message failure");
			return;
		}
		Handler h = getHandler(what, mediaplayer_ref);

		if (h != null) {
			if (MTVMF_RECEIVE_DATA_CAPTURE == what) {
				// The bitmap is sized from the native video width and height in RGB_565.
				// copyPixelsFromBuffer throws when data holds fewer than width × height × 2 bytes.
				int width = mp.getVideoWidth();
				int height = mp.getVideoHeight();
				Bitmap capturedImage;

				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bfo.inPreferredConfig = Bitmap.Config.RGB_565;
				bfo.outWidth = width;
				bfo.outHeight = height;

				capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				capturedImage.copyPixelsFromBuffer(ByteBuffer.wrap(data));

				// bfo only records the size for this test. A height of 192 drops the bottom 12
				// rows, e.g. 320 × 192 becomes 320 × 180.
				if (192 == bfo.outHeight) {
					Log.i(TAG, "height" + bfo.outHeight);
					Bitmap cropedBitmap = Bitmap.createBitmap(capturedImage, 0, 0, width, height - 12);
					Message m = h.obtainMessage(what, arg_1, 0, cropedBitmap);
					h.sendMessage(m);
				} else {
					Log.i(TAG, "height" + bfo.outHeight);
					Message m = h.obtainMessage(what, arg_1, 0, capturedImage);
					h.sendMessage(m);
				}
			} else {
				// The bytes are copied so the queued message does not share the array that was
				// passed in.
				byte[] messageData = new byte[data.length];
				System.arraycopy(data, 0, messageData, 0, data.length);

				Message m = h.obtainMessage(what, arg_1, 0, messageData);
				h.sendMessage(m);
			}

		}
	}

	private static void genericCallbackNative(Object mediaplayer_ref, int kind, int arg1, int arg2, int arg3) {
		// Logs its arguments only; no kind is acted on.
		Log.i(TAG, "genericCallbackNative / kind = " + kind + " / arg1 = " + arg1 + ", arg2 = " + arg2 + ", arg3 = " + arg3);
	}

	private static void postEventFromNative(Object mediaplayer_ref, int what, int return_success, int return_status, Object data) {

		Handler h = getHandler(what, mediaplayer_ref);
		if (null != h) {
			Message m = h.obtainMessage(what, return_success, return_status, data);
			// A stop purges queued compressed frames (AAC for audio, AVC for video, not SPS or
			// PPS) and jumps to the front, so frames already queued are not decoded ahead of it.
			// Setup events fall to the default branch and keep queue order.
			if (isUrgentMessage(what)) {
				switch (what) {
				case EVENT_MTVMF_AV_EVENT_STOP_AUDIO_DEC:
					h.removeMessages(MTVMF_RECEIVE_DATA_AAC);
					h.sendMessageAtFrontOfQueue(m);
					break;
				case EVENT_MTVMF_AV_EVENT_STOP_VIDEO_DEC:
					h.removeMessages(MTVMF_RECEIVE_DATA_AVC);
					h.sendMessageAtFrontOfQueue(m);
					break;
				default:
					h.sendMessage(m);
				}
			} else {
				h.sendMessage(m);
			}
		} else {
			Log.e(TAG, "event handler is null");
		}
	}

	static Handler getHandler(int what, Object player) {
		// Example: 19 goes to the player handler, 54 to audio, 63 to video, and 70 or 200 to
		// render. The player reference is only checked for liveness; the static handler returned
		// may still be null before prepare.
		MTVMFMediaPlayer mp = (MTVMFMediaPlayer) ((WeakReference) player).get();

		if (mp == null) {
			Log.e(TAG, "delever message failure");
			return null;
		}

		if (what < EVENT_MTVMF_AV_EVENT_SETUP_AUDIO_DEC) {
			return playerEventHandler;
		} else if (what < EVENT_MTVMF_AV_EVENT_SETUP_VIDEO_DEC) {
			return audioEventHandler;
		} else if (what < EVENT_MTVMF_AV_EVENT_DRAW_YUV) {
			return videoEventHandler;
		} else {
			return renderEventHandler;
		}
	}

	static boolean isUrgentMessage(int what) {
		// The four decoder setup and stop codes.
		return (EVENT_MTVMF_AV_EVENT_SETUP_AUDIO_DEC == what || EVENT_MTVMF_AV_EVENT_STOP_AUDIO_DEC == what
				|| EVENT_MTVMF_AV_EVENT_SETUP_VIDEO_DEC == what || EVENT_MTVMF_AV_EVENT_STOP_VIDEO_DEC == what);
	}

	/**
	 * Builds a per-module severity table and pushes it to the native logger, one native call per
	 * module.
	 */
	public static class MTVMFLogLevelController {

		public static class PlayerSeverityDescriptor {
			private Vector<ModuleSeverityDescriptor> moduleDescriptors;

			public PlayerSeverityDescriptor(Vector<ModuleSeverityDescriptor> v) {
				moduleDescriptors = v;
			}

			public ModuleSeverityDescriptor elementAt(int i) {
				return moduleDescriptors.elementAt(i);
			}

			public int size() {
				return moduleDescriptors.size();
			}

			public int changeModuleSeverity(int module, int sev) {
				// Linear search that updates the first matching module. It returns 0 when found
				// and -1 when no module matches, leaving the table unchanged.
				for (int i = 0; i < size(); i++) {
					if (module == elementAt(i).moduleId) {
						elementAt(i).severity = sev;
						return 0;
					}
				}
				return -1;
			}
		}

		private static class ModuleSeverityDescriptor {
			public int moduleId;
			public int severity;

			ModuleSeverityDescriptor(int mod, int sev) {
				moduleId = mod;
				severity = sev;
			}
		}

		// module ids known to the native player
		static int modules[] = { 0x0101, 0x0102, 0x0103, 0x0104, 0x0105, 0x0106, 0x0107, 0x0108, 0x0109, 0x010A, 0x0200, 0x0201, 0x0202,
				0x0203, 0x0204, 0x0400, 0x0401, 0x0800, 0x0801, 0x08000, 0x08001, 0x08002, 0x08003, 0x08004, 0x08005, 0x08006, 0x08007,
				0x08008, 0x08009, 0x0800A, 0x0800B, 0x0800C, 0x0800D, 0x0800E, 0x0800F, 0x08010, 0x08011, 0x08012, 0x08013 };

		/**
		 * Gives every id in modules, 39 entries, the same severity. Unless that severity is
		 * ERR_NONE, module 0x08012 is raised one level, e.g. ERR_INFO (2) gives it 3.
		 */
		public static PlayerSeverityDescriptor getDefaultPlayerSeverityDescriptor(int defaultSeverity) {
			Vector<ModuleSeverityDescriptor> msd = new Vector<ModuleSeverityDescriptor>(30);
			for (int i = 0; i < MTVMFLogLevelController.modules.length; i++) {
				msd.add(new ModuleSeverityDescriptor(MTVMFLogLevelController.modules[i], defaultSeverity));
			}
			PlayerSeverityDescriptor psd = new PlayerSeverityDescriptor(msd);
			if (ERR_NONE != defaultSeverity) {
				psd.changeModuleSeverity(0x08012, defaultSeverity + 1);
			}
			return psd;
		}

		public static void applyModuleSeverityDescriptor(PlayerSeverityDescriptor msd) {
			// Calls native_setModuleLogSeverity for each entry in table order.
			for (int i = 0; i < msd.size(); i++) {
				ModuleSeverityDescriptor sd = msd.elementAt(i);
				native_setModuleLogSeverity(sd.moduleId, sd.severity);
			}
		}
	}

	public int setPlayerLogLevel(int severity) {
		// Rebuilds the whole table from the single severity and applies it; the return value is
		// always 0.
		severityDescripter = MTVMFLogLevelController.getDefaultPlayerSeverityDescriptor(severity);
		MTVMFLogLevelController.applyModuleSeverityDescriptor(severityDescripter);
		return 0;
	}

	public int setPlayerModuleLogLevel(int module, int severity) {
		// Needs a prior setPlayerLogLevel. An unknown module leaves the table unchanged, but every
		// entry is still re-sent, and the return value is 0 either way.
		severityDescripter.changeModuleSeverity(module, severity);
		MTVMFLogLevelController.applyModuleSeverityDescriptor(severityDescripter);
		return 0;
	}

	public void setCurrentAudioTimestamp(long timestamp) {
		// Fed by onAudioFramePlayed in the listener registered in start.
		native_setCurrentAudioTimestamp(timestamp);
	}

	private static native void native_setCurrentAudioTimestamp(long timestamp);

	private native void developmentVersion();

	/**
	 * initialize_core and native_setup receive a WeakReference to this player; the static
	 * callbacks cast their first argument back to WeakReference to find it.
	 */
	private native void initialize_core(Object mediaplayer_ref);

	private native void terminate_core();

	private native int native_genericFunction(int kind, int arg1, int arg2, int arg3);

	private native void native_setAudioOnly(int isAudioOnly);

	private native int native_sotreReplayFile(String filepath, int duartion);

	private native int native_enableBufferForReplay(int enable);

	private native int native_getMediaPlayerState();

	// functions
	private native void native_setDataSource(String uri) throws IOException, IllegalArgumentException, IllegalStateException;

	private static native void native_setVideoFormat(int left_x, int left_y, int w, int h, int rotate, int progressive);

	private native void native_start() throws IllegalStateException;

	private native void native_stop() throws IllegalStateException;

	private native int native_setcorePlayerOption(String opName, int player_option);

	private native int native_getcorePlayerOption(String opName);

	private native int native_getVideoHeight();

	private native int native_getVideoWidth();

	private native void native_setMultiLanguage(int MLValue);

	/**
	 * Polled by BufferingChecker; a value of 100 or more ends its progress loop.
	 */
	private native int native_getBufferingState();

	private native int native_recStart(String filepath, int framerate, int durationInSeconds);

	private native int native_recStop(int saveFile);

	private native int native_getRecordingResultSize();

	/**
	 * Compared in recCheck with free space in bytes; it is logged divided by 1024 as KB.
	 */
	private native int native_getNeededStorageSizeToCompleteRecording();

	private native void native_captureCurrentScreen(int width);

	private native void native_notifyDecoderOperationDone(int isAudio);

	private native int native_setDiscontinuityFilter(int enable);

	private native int native_isDiscontinuityFilterEnabled();

	private native int native_pausePlayer();

	private native int native_resumePlayer();

	private native int native_startTrickPlay();

	private native int native_stopTrickPlay();

	private native int native_isLikelyOverflow();

	private native int native_resetMediaBuffer();

	private native long native_getFirstAudioTS();

	private native long native_getLatestAudioTS();

	private native long native_getFirstRenderedAudioTS();

	private native long native_getLatestRenderedAudioTS();

	private native long native_getFirstVideoTS();

	private native long native_getLatestVideoTS();

	private native long native_getFirstRenderedVideoTS();

	private native long native_getLatestRenderedVideoTS();

	private final native void native_setup(Object mediaplayer_ref);

	private final native void native_finalize();

	private native void native_release();

	private native int native_setReplayBufferSize(int size);

	private native int native_setPlayerBufferingTime(int ms);

	private native int native_setVideoLatency(int latency);

	/**
	 * Static, so applyModuleSeverityDescriptor can call it without a player instance.
	 */
	private static native int native_setModuleLogSeverity(int module, int severity);

	private native static int native_getModuleLogSeverity(int module);
	
	private native void native_setVolume(float leftVolume, float rightVolume);

	private static final native void native_init();
}
