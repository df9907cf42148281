/*
 * Plays a camera preview on a caller-supplied surface as an analog video player, with frame
 * capture and MediaRecorder recording on top of the same camera. The public calls open,
 * setDisplay, stop and destroy update mPlayerState and post command codes to mHandler. Its
 * handleMessage opens the camera, applies 320x240 JPEG settings and starts the preview on the
 * handler's thread. open() schedules the first-frame callback 200 ms later, and that callback
 * posts the start command once a surface is set; a failed start retries up to three times. Results
 * go back through AnalogPlayerListener as command ids, and the camera sits in a static field
 * shared by all instances.
 */
package com.bellavia.mtv.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bellavia.mtv.isdbt.Jelly;

import java.io.IOException;
import java.util.List;

public final class AnalogPlayer implements Jelly.DeviceListener {

	/**
	 * Static, so every AnalogPlayer instance sees the same camera; null means none is held, and
	 * each path that releases it sets it back to null.
	 */
	private static Camera mCamera = null;

	/**
	 * Command ids serve both as handler message codes and as the cmdid passed to
	 * AnalogPlayerListener; capture, recording start/stop, recording info and video-info updates
	 * reach the listener.
	 */
	private final static int ANALOG_CMD_CAPTURE_FRAMES = 103;
	private final static int ANALOG_CMD_OPEN_PALYER = 0x00;
	private final static int ANALOG_CMD_START_PLAYER = 0x01;
	private final static int ANALOG_CMD_START_RECORDING = 104;
	private final static int ANALOG_CMD_STOP_PLAYER = 0x02;
	private final static int ANALOG_CMD_STOP_PLAYER_COMPLETE = 0x03;
	private final static int ANALOG_CMD_STOP_RECORDING = 105;
	private final static int ANALOG_CMD_ERROR_RECORDING = 102;

	private final static int ANALOG_CMD_VIDEO_INFO_UPDATED = 0x04;

	/**
	 * mPlayerState goes OPEN to PLAY through the first-frame callback, PLAY to RECORDING and back
	 * through recStart/recStop, to STOP through stop(), and to DESTROY on release or open failure.
	 */
	private final static int PLAYER_STATE_DESTROY = 0;
	private final static int PLAYER_STATE_STOP = 1;
	private final static int PLAYER_STATE_PLAY = 2;
	private final static int PLAYER_STATE_RECORDING = 3;
	private final static int PLAYER_STATE_OPEN = 4;

	private static final String TAG = "MTV_ANALOG";

	/**
	 * status is 0 except for recording info (0 for max file size, 2 for unknown); buf carries a
	 * Bitmap for captures and null otherwise.
	 */
	public interface AnalogPlayerListener {
		public void onAnalogPlayerCmd(int cmdid, int status, Object buf);
	}

	/**
	 * Decodes the JPEG from takePicture and passes it straight to the listener as a capture
	 * result, without going through the handler's CAPTURE_FRAMES case.
	 */
	private final class JpegPictureCallback implements Camera.PictureCallback {
		public JpegPictureCallback() {
		}

		// callback for image data
		public void onPictureTaken(byte[] data, Camera camera) {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 takes 2 bytes per pixel, so a 320x240 picture decodes to 153,600 bytes, half
			// of what ARGB_8888 would need.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// decodeByteArray returns null for undecodable data, and that null is still passed on
			// to the listener.
			Bitmap mbmp = BitmapFactory.decodeByteArray(data, 0, data.length,
					opts);
			if (mListener != null) {
				mListener.onAnalogPlayerCmd(ANALOG_CMD_CAPTURE_FRAMES, 0, mbmp);
			}
		}
	}

	/**
	 * Only logs; takePicture receives it together with the shutter and JPEG callbacks.
	 */
	private final class RawPictureCallback implements Camera.PictureCallback {
		public void onPictureTaken(byte[] rawData, Camera camera) {
			Log.v(TAG, "RawPictureCallback.onPictureTaken");
		}
	}

	/**
	 * Only logs the shutter event.
	 */
	private final class ShutterCallback implements Camera.ShutterCallback {
		public void onShutter() {
			Log.v(TAG, "ShutterCallback.onShutter");
		}
	}

	private MediaRecorder mRecorder = null;
	private int mPlayerState = PLAYER_STATE_DESTROY;
	private AnalogPlayerListener mListener = null;
	private String mFilePath = null;
	/**
	 * Counts START_PLAYER retries; it is reset only when the retries run out.
	 */
	private int mRetryOpenCount = 0;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
	 * that created the player, and every camera open, preview and release for these codes happens
	 * there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANALOG_CMD_OPEN_PALYER:

				// Opening is skipped while a camera is still held, as when setDisplay moves a
				// running preview to a new surface. A camera held elsewhere ends the preview.
				try {
					if (mCamera == null)
						mCamera = Camera.open();
				} catch (RuntimeException e) {
					Log.e(TAG, "camera open fail");
					mPlayerState = PLAYER_STATE_DESTROY;
					// An open failure ends here with no retry and no listener call, unlike the
					// START_PLAYER case.
					break;
				}
				setCameraParameter();
				try {
					// The surface must be bound before startPreview; any failure releases the
					// camera and drops to DESTROY, so the next open starts from a fresh
					// Camera.open.
					mCamera.setPreviewDisplay(mSurfaceHolder);
					mCamera.startPreview();
					mPlayerState = PLAYER_STATE_PLAY;
				} catch (IOException e) {
					Log.e(TAG, "preview fail");
					mCamera.release();
					mCamera = null;
					mPlayerState = PLAYER_STATE_DESTROY;
					e.printStackTrace();
				} catch (RuntimeException e) {
					Log.e(TAG, "preview fail");
					mCamera.release();
					mCamera = null;
					mPlayerState = PLAYER_STATE_DESTROY;
					e.printStackTrace();
				}

				break;

			// Posted by the first-frame callback, which has already set PLAY; this case opens the
			// camera with retries and reports VIDEO_INFO_UPDATED on success, without changing
			// mPlayerState on failure.
			case ANALOG_CMD_START_PLAYER:
				try {
					if (mCamera == null)
						mCamera = Camera.open();
				} catch (Exception e) {
					Log.d(TAG, "cameara create fail retry");
					e.printStackTrace();
					// With the counter at 0, failures retry as it goes to 1, 2 and 3; the fourth
					// failure resets it to 0 and gives up, so one start makes at most four
					// attempts, spaced 400 ms apart after open failures.
					if (mRetryOpenCount < 3) {
						mRetryOpenCount++;
						mHandler.sendMessageDelayed(mHandler
								.obtainMessage(ANALOG_CMD_START_PLAYER), 400);
					} else
						mRetryOpenCount = 0;
					// return rather than break, so setCameraParameter never runs without a camera.
					return;
				}

				setCameraParameter();
				try {
					mCamera.setPreviewDisplay(mSurfaceHolder);
					mCamera.startPreview();
					if (mListener != null)
						mListener.onAnalogPlayerCmd(ANALOG_CMD_VIDEO_INFO_UPDATED, 0,
								null);
					Log.d(TAG, "ANALOG_CMD_OPEN_PALYER, Player open success ");

				} catch (Exception e) {
					Log.e(TAG, "preview fail");
					// The camera is released before the 200 ms retry, so the next attempt reopens
					// it from scratch.
					mCamera.release();
					mCamera = null;
					e.printStackTrace();
					if (mRetryOpenCount < 3) {
						mRetryOpenCount++;
						mHandler.sendMessageDelayed(mHandler
								.obtainMessage(ANALOG_CMD_START_PLAYER), 200);
					} else
						mRetryOpenCount = 0;
				}
				break;

			// Stops the preview but keeps the camera held; mCamera must be non-null here.
			case ANALOG_CMD_STOP_PLAYER:
				mCamera.stopPreview();
				mPlayerState = PLAYER_STATE_STOP;
				Log.d(TAG, "stop complete");
				break;

			// Releases the camera as destroy() does, but on the handler thread; RECORDING and
			// DESTROY states are left untouched.
			case ANALOG_CMD_STOP_PLAYER_COMPLETE:

				if (mPlayerState == PLAYER_STATE_PLAY) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					mPlayerState = PLAYER_STATE_DESTROY;
					Log.d(TAG, "stop complete");
				} else if (mPlayerState == PLAYER_STATE_STOP
						|| mPlayerState == PLAYER_STATE_OPEN) {
					mCamera.release();
					mCamera = null;
					mPlayerState = PLAYER_STATE_DESTROY;
				}

				break;

			// Forwards a Bitmap that the sender put in msg.obj.
			case ANALOG_CMD_CAPTURE_FRAMES:
				if (mListener != null) {
					mListener.onAnalogPlayerCmd(ANALOG_CMD_CAPTURE_FRAMES, 0,
							(Bitmap) msg.obj);
				}
				break;
			}
		}
	};

	/**
	 * open() posts this with a 200 ms delay; it runs the same method that is registered with Jelly
	 * as device listener, so both paths share one start check.
	 */
	private Runnable mFirstVideoFrameCallback = new Runnable() {

		@Override
		public void run() {
			onFirstVideoFrameReceivedCallback();

		}
	};

	/**
	 * Starts in STOP, not DESTROY, and registers as device listener only when a Jelly instance
	 * exists.
	 */
	public AnalogPlayer() {
		Log.d(TAG, "Player created");
		mPlayerState = PLAYER_STATE_STOP;
		if (Jelly.getInstance() != null) {
			Jelly.getInstance().setDeviceListener(this);
		}
	}

	/**
	 * Requires a held camera. The two supported-format loops only log; the JPEG formats and the
	 * 320x240 preview, picture and thumbnail sizes take effect only with the final setParameters.
	 */
	private void setCameraParameter() {
		Camera.Parameters changeParam = mCamera.getParameters();

		changeParam.setPreviewFormat(ImageFormat.JPEG);
		changeParam.setPictureFormat(ImageFormat.JPEG);

		List<Integer> pictureformat = changeParam
				.getSupportedPictureFormats(); // for check support
		for (int i = 0; i < pictureformat.size(); i++) {
			Log.e(TAG, "supported picture format = " + pictureformat.get(i));
		}

		List<Integer> previewformat = changeParam
				.getSupportedPreviewFormats(); // for check support
		for (int i = 0; i < previewformat.size(); i++) {
			Log.e(TAG, "supported preview format = " + previewformat.get(i));
		}

		changeParam.setPreviewSize(320, 240);
		changeParam.setPictureSize(320, 240);
		changeParam.setJpegThumbnailSize(320, 240);
		mCamera.setParameters(changeParam);
	}

	/**
	 * Drops queued OPEN and START messages, including pending START retries. The delayed
	 * first-frame Runnable stays queued, but it acts only in OPEN state, so after stop or destroy
	 * it does nothing.
	 */
	private void removeStarting() {
		if (mHandler.hasMessages(ANALOG_CMD_OPEN_PALYER))
			mHandler.removeMessages(ANALOG_CMD_OPEN_PALYER);
		if (mHandler.hasMessages(ANALOG_CMD_START_PLAYER))
			mHandler.removeMessages(ANALOG_CMD_START_PLAYER);
	}

	public void setListener(AnalogPlayerListener mListener) {
		Log.d(TAG, "setListener");
		this.mListener = mListener;
	}

	/**
	 * A null holder keeps the previous surface. While playing, OPEN is reposted so the held camera
	 * rebinds to the surface; in other states the surface is only stored for the next start.
	 */
	public void setDisplay(SurfaceHolder holder) {

		if (holder != null) {
			Log.d(TAG, "set Display");
			this.mSurfaceHolder = holder;
		}
		Log.d(TAG, "setDisplay " + mPlayerState);
		if (mPlayerState == PLAYER_STATE_PLAY && mSurfaceHolder != null) {
			mHandler.sendMessage(mHandler.obtainMessage(ANALOG_CMD_OPEN_PALYER,
					null));
		}
	}

	/**
	 * Moves to OPEN and schedules the first-frame callback; the camera is not touched here.
	 */
	public void open(int channel) {
		Log.d(TAG, "Player openstate = " + mPlayerState);
		mPlayerState = PLAYER_STATE_OPEN;
		mHandler.postDelayed(mFirstVideoFrameCallback, 200);
	}

	/**
	 * Starts only from OPEN with a surface set and no START already queued. State becomes PLAY at
	 * once, before the handler opens the camera, so a stop() during startup takes the PLAY branch.
	 */
	@Override
	public void onFirstVideoFrameReceivedCallback() {
		Log.v(TAG, "onFirstVideoFrameReceivedCallback");

		if (mPlayerState == PLAYER_STATE_OPEN && mSurfaceHolder != null) {
			if(!mHandler.hasMessages(ANALOG_CMD_START_PLAYER)){
				mHandler.sendMessage(mHandler.obtainMessage(ANALOG_CMD_START_PLAYER,
						null));
				mPlayerState = PLAYER_STATE_PLAY;
			}
		}
	}

	/**
	 * A queued start counts as playing: it is cancelled, any preview is stopped and the state
	 * moves to STOP with the camera still held. From OPEN only the state changes; RECORDING and
	 * DESTROY are left as they are.
	 */
	public void stop() {
		Log.d(TAG, "Player stopstate = " + mPlayerState);
		if (mPlayerState == PLAYER_STATE_PLAY || mHandler.hasMessages(ANALOG_CMD_START_PLAYER) || mHandler.hasMessages(ANALOG_CMD_OPEN_PALYER)) {
			removeStarting();
			if (mCamera != null)
				mCamera.stopPreview();
			mPlayerState = PLAYER_STATE_STOP;
		} else if (mPlayerState == PLAYER_STATE_OPEN)
			mPlayerState = PLAYER_STATE_STOP;
	}

	/**
	 * Cancels pending starts and any recorder, then releases the camera according to state;
	 * mHandler ends as null, so destroy must be the last call on the instance.
	 */
	public void destroy() {
		Log.d(TAG, "Player destroystate = " + mPlayerState);
		removeStarting();
		releaseMediaRecorder();
		// The static camera field is nulled even if it already was, which clears it for every
		// instance.
		if (mPlayerState == PLAYER_STATE_PLAY || mPlayerState == PLAYER_STATE_RECORDING) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
			}
			mCamera = null;
			mPlayerState = PLAYER_STATE_DESTROY;
			Log.d(TAG, "stop complete");
		} else if (mPlayerState == PLAYER_STATE_STOP
				|| mPlayerState == PLAYER_STATE_OPEN) {
			if (mCamera != null)
				mCamera.release();
			mCamera = null;
			mPlayerState = PLAYER_STATE_DESTROY;
		}
		mHandler = null;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	/**
	 * RECORDING FUNCTION ARE THE PART BELOW
	 * */

	private boolean initializeRecorder(String filepath) {
		// Returns false when a recorder already exists or no camera is held. The camera is
		// unlocked before setCamera so MediaRecorder can drive it, and the setters follow
		// MediaRecorder's required order: sources, then output format, then size, rate and
		// encoders, then the output file.
		Log.d(TAG, "initializeRecorder");
		if (mRecorder != null) {
			return false;
		}
		if (mCamera == null)
			return false;
		mRecorder = new MediaRecorder();
		mCamera.unlock();
		mRecorder.setCamera(mCamera);
		mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

		// Set sources
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Set output format and encoding manually
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setVideoSize(320, 240);
		mRecorder.setVideoFrameRate(15);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		mRecorder.setOutputFile(filepath); // Set output file

		// 1024 * 1024 = 1,048,576 bytes; reaching it raises MAX_FILESIZE_REACHED, reported to the
		// listener with status 0.
		mRecorder.setMaxFileSize(1024 * 1024);

		// Prepare configured MediaRecorder
		try {
			// An IOException releases the recorder and returns false.
			mRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "prepare failed.");
			releaseMediaRecorder();
			e.printStackTrace();
			return false;
		}

		// Only max-file-size (status 0) and unknown (status 2) info codes reach the listener as
		// ERROR_RECORDING; other info codes are dropped.
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {

				int info;
				switch (what) {
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
					info = 0;
					break;

				case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
					info = 2;
					break;

				default:
					return;
				}
				if (mListener != null)
					mListener.onAnalogPlayerCmd(
							ANALOG_CMD_ERROR_RECORDING, info, null);
			}
		});
		return true;
	}

	/**
	 * Does nothing without a recorder, so destroy and recStop can call it whatever the state;
	 * reset clears the configuration before release.
	 */
	private void releaseMediaRecorder() {
		Log.d(TAG, "releaseMediaRecorder");
		if (mRecorder != null) {
			mRecorder.reset(); // clear recorder configuration
			mRecorder.release(); // release the recorder object
			mRecorder = null;
		}
	}

	/**
	 * Acts only in PLAY and returns 0 whether recording started, failed or was skipped. A start
	 * failure releases the recorder and keeps PLAY; success moves to RECORDING and reports
	 * START_RECORDING.
	 */
	public int recStart(String path) {
		Log.d(TAG, "recStart");
		if (mPlayerState == PLAYER_STATE_PLAY) {
			mFilePath = path;
			initializeRecorder(mFilePath);
			try {
				mRecorder.start();
			} catch (RuntimeException ex) {
				releaseMediaRecorder();
				return 0;
			}
			mPlayerState = PLAYER_STATE_RECORDING;
			if (mListener != null) {
				mListener.onAnalogPlayerCmd(
						AnalogPlayer.ANALOG_CMD_START_RECORDING, 0, null);
			}
		}
		return 0;
	}

	/**
	 * Acts only from RECORDING: releasing the recorder ends the file, state returns to PLAY and
	 * STOP_RECORDING is reported; returns 0 in every case.
	 */
	public int recStop(boolean bSave) {
		Log.d(TAG, "recStop");
		if (mPlayerState == PLAYER_STATE_RECORDING) {
			releaseMediaRecorder();
			mPlayerState = PLAYER_STATE_PLAY;
			if (mListener != null)
				mListener.onAnalogPlayerCmd(
						AnalogPlayer.ANALOG_CMD_STOP_RECORDING, 0, null);
		}
		return 0;
	}

	/**
	 * Returns false when takePicture throws, which includes the case of no held camera; the Bitmap
	 * arrives later through JpegPictureCallback. The Camera API stops the preview after a picture,
	 * and startPreview() restarts it.
	 */
	public boolean captureFrames() {
		Log.v(TAG, "captureFrames");
		try {
			mCamera.takePicture(new ShutterCallback(), new RawPictureCallback(),
					new JpegPictureCallback());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Does nothing without a camera, and mPlayerState is not changed.
	 */
	public void startPreview() {
		Log.v(TAG, "startPreview");
		if (mCamera != null)
			mCamera.startPreview();
	}

}
