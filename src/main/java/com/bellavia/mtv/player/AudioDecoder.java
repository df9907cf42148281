/*
 * Wraps one MediaCodec AAC decoder that turns compressed audio frames into PCM bytes passed to a
 * listener. The lazily created singleton is driven in order: open() creates the codec, and
 * setAudioConfiguration() configures and starts it from the config block. pushData() queues one
 * frame and drains at most one output buffer per call, and close() flushes, stops and releases the
 * codec. mState records progress through these steps. decoderLock guards setup and pushLock guards
 * decoding; close() takes both.
 */
package com.bellavia.mtv.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioDecoder {

	/**
	 * Normal order: DESTROY, OPEN once the codec exists, INITED once started, PLAYING after the
	 * first output, then DESTROY on close; FLUSH marks a failed configure or a close in progress.
	 */
	private static final int STATE_DESTROY = 0x00;
	private static final int STATE_OPEN = 0x01;
	private static final int STATE_INITED = 0x02;
	private static final int STATE_PLAYING = 0x03;
	private static final int STATE_FLUSH = 0x04;

	private static AudioDecoder audioDecoder = null;
	private MediaCodec Decoder = null;
	private ByteBuffer[] inputBuffers;
	private String codecName;
	private MediaFormat inPutFormat;
	private Object decoderLock;
	private Object pushLock;
	private int mState;
	private static String TAG = "AudioDecoder";

	/**
	 * A null codecName makes open() pick the decoder by the AAC MIME type.
	 */
	private AudioDecoder(String _MediaCodeType, String _CodecName) {
		codecName = _CodecName;
		mState = STATE_DESTROY;
		decoderLock = new Object();
		pushLock = new Object();
	}

	public void setOnAudioConfigUpdatedListener(
			OnAudioConfigUpdatedListener _listener) {
		this.mAudioListener = _listener;
	}

	/**
	 * Always builds with a null codec name, so open() selects the decoder by type.
	 */
	public static AudioDecoder getAudioDecoder() {
		Log.d(TAG, "Get AudioDecoder object");
		if (audioDecoder == null) {
			synchronized (AudioDecoder.class) {
				if (audioDecoder == null) {
					audioDecoder = new AudioDecoder("audio", null);
				}
			}
			Log.i(TAG, "Audio Decoder created");
		}

		return audioDecoder;
	}

	/**
	 * The PCM config and buffer callbacks fire for every decoded buffer; onAudioSetupDone fires
	 * after each setAudioConfiguration call whatever its outcome, and onAudioStopDone after a
	 * close from a valid state.
	 */
	public interface OnAudioConfigUpdatedListener {
		public void onPCMAudioConfigUpdated(int sampleRate, int audioChannel);

		public void onAudioBufferFilled(byte[] data, int size,
				long presentationTimeUs);

		public void onAudioSetupDone();

		public void onAudioStopDone();
	}

	private OnAudioConfigUpdatedListener mAudioListener = null;

	/**
	 * Creates the AAC decoder, or the named codec when one was given.
	 * **/
	public int open() {
		Log.d(TAG, "Open AudioDecoder");
		synchronized (decoderLock) {
			if (null == codecName) {
				try {
					Decoder = MediaCodec
							.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				} catch (IOException e) {
				}
			} else {
				try {
					Decoder = MediaCodec.createByCodecName(codecName);
				} catch (IOException e) {
				}
			}
			// Without a codec the state stays, so setAudioConfiguration does not configure.
			if (null != Decoder)
				mState = STATE_OPEN;
		}
		Log.i(TAG, "Open AudioDecoder done");
		// Returns 0 whether or not a codec was created.
		return 0;
	}

	/**
	 * Acts only from OPEN, configuring the codec without an output surface and caching its input
	 * buffers once it starts. An IllegalArgumentException moves to FLUSH, which pushData rejects;
	 * onAudioSetupDone is still called and 0 is returned in every case.
	 */
	public int setAudioConfiguration(byte[] configBlock, int _sampleRate,
			int _channel) {

		Log.i(TAG, "configuration info _sampleRate = " + _sampleRate
				+ " _channel = " + _channel);
		Log.i(TAG, " set audio configuration");

		try {
			synchronized (decoderLock) {
				if (STATE_OPEN == mState) {
					inPutFormat = MediaFormat.createAudioFormat(
							MediaFormat.MIMETYPE_AUDIO_AAC, _sampleRate,
							_channel);
					try {
						// configBlock must fit in these 2 bytes; flip then sets the limit to the
						// bytes written, so csd-0 covers exactly the config.
						ByteBuffer bb = ByteBuffer.allocateDirect(2);
						bb.put(configBlock);
						((Buffer) bb).flip();
						inPutFormat.setByteBuffer("csd-0", bb);
						Decoder.configure(inPutFormat, null, null, 0);
						Decoder.start();

						inputBuffers = Decoder.getInputBuffers();
						mState = STATE_INITED;
					} catch (IllegalArgumentException e) {
						mState = STATE_FLUSH;
						Log.i(TAG,
								"Surface get disabled while initializing decoder");
					}
				} else {
					Log.i(TAG, "Decoder is in the wrong state(" + mState + ")");
				}
			}

		} catch (IllegalStateException ex) {
			Log.w(TAG,
					"Exception catched while setting audio configuration "
							+ ex);
		}

		if (mAudioListener != null)
			mAudioListener.onAudioSetupDone();
		Log.i(TAG, "Set audio configuration out");
		return 0;
	}

	/**
	 * Needs a codec in INITED or PLAYING, otherwise it logs and returns 0. It waits up to 600,000
	 * us (0.6 s) for an input buffer and 10,000 us (10 ms) for output, so each call yields at most
	 * one decoded buffer and output can trail input. Always returns 0.
	 */
	public int pushData(byte[] _data, int _size, long _timestamp) {
		ByteBuffer[] outputBuffer;
		MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
		synchronized (pushLock) {

			if ((null != Decoder)
					&& ((STATE_INITED == mState) || (STATE_PLAYING == mState))) {

				try {
					int inputBufferIndex = Decoder.dequeueInputBuffer(600000);
					if (inputBufferIndex >= 0) {
						ByteBuffer inBuf = inputBuffers[inputBufferIndex];
						((Buffer) inBuf).clear();
						// _size must not exceed the input buffer's capacity; _timestamp is passed
						// as the presentation time in microseconds.
						inBuf.put(_data, 0, _size);
						Decoder.queueInputBuffer(inputBufferIndex, 0, _size,
								_timestamp, 0);
					} else {
						Log.w(TAG,
								"time out happens while dequeue input buffer");
					}
				} catch (IllegalStateException ex) {
					Log.w(TAG,
							"Exception catched while dequeuInputBuffer or queueInputBuffer "
									+ ex);
				}

				int outputBufferIndex;

				try {

					outputBufferIndex = Decoder.dequeueOutputBuffer(
							outBuffInfo, 10000);
				} catch (IllegalStateException ex) {
					Log.w(TAG,
							"Exception catched while dequeueOutputBuffer "
									+ ex);
					return 0;
				}

				// Buffer-change and format-change codes are only logged; the output array is
				// refetched and the format reread for each decoded buffer below, so neither needs
				// handling here.
				switch (outputBufferIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.i(TAG, "New format " + Decoder.getOutputFormat());
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default: {

					// Negative codes other than the three above are treated as a timeout; the
					// first real output moves the state to PLAYING.
					if (0 <= outputBufferIndex
							&& STATE_FLUSH != mState) {
						outputBuffer = Decoder.getOutputBuffers();
						mState = STATE_PLAYING;
						// The PCM is copied from offset for size bytes before the codec buffer is
						// released, so the listener gets its own array.
						byte[] outBuffer = new byte[outBuffInfo.size];
						((Buffer) outputBuffer[outputBufferIndex])
								.position(outBuffInfo.offset);
						outputBuffer[outputBufferIndex].get(outBuffer, 0,
								outBuffInfo.size);
						int outChannel = Decoder.getOutputFormat().getInteger(
								MediaFormat.KEY_CHANNEL_COUNT);
						int outSampleRate = Decoder.getOutputFormat()
								.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						// The listener is called without a null check, so it must be set before
						// decoding starts.
						mAudioListener.onPCMAudioConfigUpdated(outSampleRate,
								outChannel);
						mAudioListener.onAudioBufferFilled(outBuffer,
								outBuffInfo.size, outBuffInfo.presentationTimeUs);
						((Buffer) outputBuffer[outputBufferIndex]).clear();
						try {
							// false renders nothing, since no surface is attached; it only returns
							// the buffer to the codec.
							Decoder.releaseOutputBuffer(outputBufferIndex,
									false);
						} catch (IllegalStateException ex) {
							Log.e(TAG, "releaseOutputBuffer failed " + ex);
						}
					} else {
						Log.w(TAG,
								"time out happens while dequeue output buffer ");
					}
					break;
				}
				}
			} else {
				Log.e(TAG, "decoder is not valid state: " + mState
						+ " Decoder: " + Decoder);
			}
			return 0;
		}
	}

	/**
	 * Valid from INITED, PLAYING or FLUSH. A started codec is flushed before stop and release, and
	 * the state ends at DESTROY even if stop throws. open() must run again before reuse.
	 */
	public int close() {
		Log.i(TAG, "Close AudioDecoder");

		// pushLock is taken first, so an in-flight pushData finishes before teardown; any other
		// code holding both locks must take them in the same order.
		synchronized (pushLock) {
			synchronized (decoderLock) {
				if ((mState != STATE_INITED)
						&& (mState != STATE_PLAYING)
						&& (mState != STATE_FLUSH)) {
					Log.e(TAG, "decoder is not valid state: " + mState
							+ " Decoder: " + Decoder);
				} else {
					mState = STATE_FLUSH;
					Log.i(TAG, "call flush");
					// Only a started codec has its input buffers; a failed configure left none.
					if (null != Decoder && null != inputBuffers) {
						Decoder.flush();
					}
					Log.i(TAG, "end flush");
					// Cleared so the next configure fetches the new codec's buffers.
					inputBuffers = null;
					inPutFormat = null;
					try {
						if (null != Decoder) {
							Decoder.stop();
							Decoder.release();
							Decoder = null;
						}
					} catch (IllegalStateException ex) {
						Log.w(TAG,
								"Exception catched while closing decoder: "
										+ ex);
						Decoder = null;
						mState = STATE_DESTROY;
					}
					Log.i(TAG, "free audio decoder resources");
					mState = STATE_DESTROY;
					if (mAudioListener != null)
						mAudioListener.onAudioStopDone();
				}
			}
		}
		Log.i(TAG, "Close AudioDecoder done");
		return 0;
	}

}
