/*
 * Plays decoded 16-bit PCM through one AudioTrack held by a lazily created singleton. prepare()
 * rebuilds the track only when the sample rate or channel count changes, and marks the renderer
 * started. feedAudio() then writes each buffer and begins playback on its third call, while
 * release() flushes and stops the track. A channel-out mode can copy one channel of stereo data
 * into both outputs.
 */
package com.bellavia.mtv.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioRender {
	private String TAG = "AudioRender";
	private static AudioRender audioRender = null;
	private int currentSamplerate;
	private int currentChannel;
	private boolean isStarted;
	/**
	 * Counts feedAudio calls since prepare: calls one and two only write, and play() runs from the
	 * third call on, so two buffers are queued before playback.
	 */
	private int count;
	/**
	 * ALL_CHANNEL_MODE writes data as given; RIGHT_CHANNEL_MODE copies the right sample into both
	 * channels, and any other value the left.
	 */
	private int channelOutMode;
	AudioTrack audioTrack;
	private long mLatency = 0;

	private final static int RIGHT_CHANNEL_MODE = 2;
	private final static int ALL_CHANNEL_MODE = 0;

	private AudioRender() {

	}

	public static AudioRender getAudioRender() {
		if (audioRender == null) {
			synchronized (AudioRender.class) {
				if (audioRender == null)
					audioRender = new AudioRender();
			}
		}
		return audioRender;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public int setChannelOutMode(int mode) {
		Log.i(TAG, "Audio channel selected with: " + mode);
		this.channelOutMode = mode;
		return 1;
	}

	/**
	 * Returns -1 before any track exists, otherwise AudioTrack's own result.
	 */
	public int setVolume(float leftVolume, float rightVolume) {
		Log.i(TAG, "audio volume set with left: " + leftVolume + " right: "
				+ rightVolume);
		if (audioTrack == null)
			return -1;
		else
			return audioTrack.setStereoVolume(leftVolume, rightVolume);
	}

	public int prepare(int samplerate, int channel) {
		Log.i(TAG, "prepare audio render");
		// Both fields start at 0, so the first call with a real format always builds a track.
		if (currentChannel != channel || currentSamplerate != samplerate) {
			Log.i(TAG, "different setting(" + currentChannel + "->" + channel
					+ ", " + currentSamplerate + "->" + samplerate
					+ ") current audio track will be released");
			if (audioTrack != null) {
				// release() flushes and stops only when started; the old track is then released
				// and replaced.
				release();
				audioTrack.release();
			}
			isStarted = false;

			// Any channel count other than 1 gets a stereo track, sized with the minimum buffer
			// for its format.
			if (1 == channel) {
				Log.i(TAG, "new mono audio track is created");
				int buffsize = AudioTrack.getMinBufferSize(samplerate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						samplerate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, buffsize,
						AudioTrack.MODE_STREAM);
			} else {
				Log.i(TAG, "new stereo audio track is created");
				int buffsize = AudioTrack.getMinBufferSize(samplerate,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						samplerate, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, buffsize,
						AudioTrack.MODE_STREAM);
			}
			mLatency = 350;
			currentSamplerate = samplerate;
			currentChannel = channel;
			// Channel mode goes back to all channels only when the track is rebuilt.
			channelOutMode = ALL_CHANNEL_MODE;
		}

		count = 0;
		isStarted = true;
		return 0;
	}

	public void release() {
		if (!isStarted)
			return;
		Log.i(TAG, "release audio render");
		isStarted = false;
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.stop();
		}

	}

	public void feedAudio(byte[] data, int length) {

		if (isStarted) {
			if (2 == count) {
				if (audioTrack != null)
					audioTrack.play();

			} else {
				count++;
			}
			if (channelOutMode == ALL_CHANNEL_MODE) {
				if (audioTrack != null)
					audioTrack.write(data, 0, length);

			} else {
				// copy the selected channel of each 16-bit stereo frame into both channels
				int channelSelect = 0;
				// A 16-bit stereo frame is 4 bytes, left in bytes 0-1 and right in 2-3; in right
				// mode a frame [L0 L1 R0 R1] becomes [R0 R1 R0 R1]. length must be a multiple of
				// 4.
				channelSelect = channelOutMode == RIGHT_CHANNEL_MODE ? 2 : 0;
				int i = 0, j = 0;
				byte[] monoData = new byte[length];
				while (i < length) {
					monoData[j] = data[i + channelSelect];
					monoData[j + 1] = data[i + 1 + channelSelect];
					monoData[j + 2] = data[i + channelSelect];
					monoData[j + 3] = data[i + 1 + channelSelect];
					i += 4;
					j += 4;
				}
				if (audioTrack != null)
					audioTrack.write(monoData, 0, monoData.length);

			}

		} else {
			// Reached after release() or before the first prepare(); the data is dropped.
			Log.e(TAG, "audio track is not inited");
		}

	}
}
