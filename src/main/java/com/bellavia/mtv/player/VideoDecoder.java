/*
 * Wraps one shared MediaCodec H.264 decoder behind an integer state: 0 closed, 1 opened, 2
 * started, 3 producing output, 4 blocking output. Callers open, then setVideoConfiguration with a
 * surface, then push frames. Each pushData queues one input frame and polls once for an output
 * buffer, whose index goes to the listener and into a queue until releaseBuffer returns it to the
 * codec. pushLock serializes pushing; decoderLock guards configuration, buffer release and
 * disabling; close takes both. Input is dropped until the first frame with NAL type 5, 7 or 8.
 */
package com.bellavia.mtv.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class VideoDecoder {

    private static String TAG = "VideoDecoder";

    /**
     * Null until open succeeds and again after close.
     */
    private MediaCodec Decoder;
    private MediaFormat inPutFormat;

    private String codecName;
    /**
     * Counts output buffers handed out and not yet released; a nonzero count makes close flush
     * before stopping.
     */
    private int outputBufferCounter;

    private static Surface mSurface = null;
    private int mState;
    private ByteBuffer[] inputBuffers;
    private OnVideoDecoderEventListener mVideoListener = null;

    private Object decoderLock;
    private Object pushLock;
    /**
     * Set at construction and by each open, and cleared by the first frame that passes isIDR.
     */
    private boolean isWaitingIDR;

    public interface OnVideoDecoderEventListener {
        void onVideoConfigUpdated(int _width, int _height, int _stride, int _sliceHeight);

        void onVideoSetupDone();

        void onVideoStopDone();

        boolean onVideoBufferFilled(final int _idx, final int _size, final long ts);
    }

    public void setOnVideoConfigUpdatedListener(OnVideoDecoderEventListener listener) {
        mVideoListener = listener;
    }

    /**
     * Output indices in the order they were given to the listener; the queue also serves as its
     * own lock.
     */
    private Queue<Integer> dequeuedBufferQueue;

    private static VideoDecoder videoDecoder = null;

    /**
     * The one instance is created lazily with a null codec name, so open picks a decoder by AVC
     * type.
     */
    public static VideoDecoder getVideoDecoder() {
        Log.d(TAG, "Get VideoDecoder object");
        if (videoDecoder == null) {
            synchronized (VideoDecoder.class) {
                if (videoDecoder == null) {
                    videoDecoder = new VideoDecoder("video", null);
                }
            }
            Log.i(TAG, "Video Decoder created");
        }

        return videoDecoder;
    }

    /**
     * Starts in state 0, so setVideoConfiguration does nothing until open succeeds.
     */
    private VideoDecoder(String _MediaCodeType, String _CodecName) {
        codecName = _CodecName;
        setState(0);
        decoderLock = new Object();
        pushLock = new Object();
        dequeuedBufferQueue = new LinkedList<Integer>();
        isWaitingIDR = true;
    }

    /**
     * Creation failures are only logged, and the return value is always 0.
     */
    public int open() {
        Log.d(TAG, "Open VideoDecoder");
        synchronized (decoderLock) {
            if (this.codecName == null) {
                try {
                    Decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (IOException e) {
                    Log.w(TAG, "Exception catched while createDecoderByType " + e);
                }
            } else {
                try {
                    Decoder = MediaCodec.createByCodecName(codecName);

                } catch (IOException e) {
                    Log.w(TAG, "Exception catched while createByCodecName " + e);
                }
            }
            // Without a codec the state stays, so setVideoConfiguration does not configure.
            if (Decoder != null)
                setState(1);
        }

        Log.i(TAG, "Open VideoDecoder done");
        // Re-armed so frames after a reopen wait again for a keyframe or parameter set.
        isWaitingIDR = true;
        return 0;
    }

    /**
     * The format's dimensions are the stride and slice height; _width and _height are only logged.
     * Configuration happens only in state 1 with a surface, yet onVideoSetupDone is called in
     * every case.
     */
    public int setVideoConfiguration(int _stride, int _sliceHeight, int _width, int _height,
            Surface surface) {
        Log.i(TAG, "Set video configuration info _stride = " + _stride + " _sliceHeight = "
                + _sliceHeight + " _width = " + _width + " _height = " + _height);

        try {
            synchronized (decoderLock) {
                if (1 == mState) {
                    mSurface = surface;
                    inPutFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _stride, _sliceHeight);
                    if (mSurface != null) {
                        Log.i(TAG, "configure video decoder with surface " + mSurface);
                        try {
                            Decoder.configure(inPutFormat, mSurface, null, 0);
                            Decoder.start();
                            inputBuffers = Decoder.getInputBuffers();
                            outputBufferCounter = 0;
                            setState(2);
                        } catch (IllegalArgumentException e) {
                            setState(4);
                            Log.i(TAG, "Surface get disabled while initializing decoder");
                        }
                    } else {
                        Log.e(TAG, "Surface is null");
                    }
                } else {
                    Log.i(TAG, "Decoder is in the wrong state(" + mState + ")");
                }
            }

        } catch (IllegalStateException e) {
            Log.w(TAG, "Exception catched while setting video configuration " + e);
        }

        if (mVideoListener != null) {
            mVideoListener.onVideoSetupDone();
        }

        Log.i(TAG, "Set video configuration out");
        return 0;
    }

    /**
     * Input waits up to 600000 microseconds for a buffer and output up to 10000; the return value
     * is always 0. A _size above the input buffer's capacity makes put throw
     * BufferOverflowException, which is not caught here.
     */
    public int pushData(byte[] _data, int _size, long _timestamp) {
        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

        synchronized (pushLock) {
            if (Decoder != null && (2 == mState || 3 == mState)) {

                // The keyframe gate applies only before the first output, since state 3 skips it.
                if (2 == mState && (false == isUsableFrame(_data))) {
                    Log.w(TAG, "no sps, return");
                    return 0;
                }

                int inputBufferIndex;

                try {
                    inputBufferIndex = Decoder.dequeueInputBuffer(600000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inBuf = inputBuffers[inputBufferIndex];
                        ((Buffer) inBuf).clear();
                        inBuf.put(_data, 0, _size);
                        Decoder.queueInputBuffer(inputBufferIndex, 0, _size, _timestamp, 0);
                    } else {
                        Log.w(TAG, "time out happens while dequeue input buffer");
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Exception catched while dequeuInputBuffer or queueInputBuffer " + e);
                }

                int outputBufferIndex;
                try {
                    outputBufferIndex = Decoder.dequeueOutputBuffer(outBuffInfo,
                            DECODER_TIMEOUT_US);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Exception catched while dequeueOutputBuffer " + e);
                    return 0;
                }

                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat format = Decoder.getOutputFormat();
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // cropping is ignored at this moment
                        if (mVideoListener != null) {
                            // Only width and height are read from the new format; stride and slice
                            // height are sent as 0.
                            mVideoListener.onVideoConfigUpdated(width, height, 0, 0);
                        }
                        break;

                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    default:
                        // Any other negative code, or state 4 set in the meantime by
                        // disableSurface, is only logged.
                        if ((outputBufferIndex >= 0) && (4 != mState)) {
                            // The first output moves the state from 2 to 3, which enables
                            // releaseBuffer and lifts the keyframe check.
                            setState(3);
                            outputBufferCounter++;
                            if (mVideoListener != null) {
                                // Holding the queue lock across the callback and the offer keeps
                                // releaseBuffer on another thread from searching the queue before
                                // this index is recorded.
                                synchronized (this.dequeuedBufferQueue) {
                                    mVideoListener.onVideoBufferFilled(outputBufferIndex,
                                            outBuffInfo.size, outBuffInfo.presentationTimeUs);
                                    this.dequeuedBufferQueue.offer(outputBufferIndex);
                                }
                            } else {
                                Log.i(TAG, "do not supply");
                                // Without a listener the buffer is rendered at once rather than
                                // queued.
                                Decoder.releaseOutputBuffer(outputBufferIndex, true);
                            }
                        } else {
                            Log.w(TAG, "time out happens while dequeue output buffer ");
                        }
                }
            } else {
                Log.e(TAG, "decoder is not valid state: " + mState + " Decoder: " + Decoder);
            }

            return 0;
        }
    }

    // stop flow
    public int close() {
        Log.i(TAG, "Close VideoDecoder");
        synchronized (pushLock) {
            synchronized (decoderLock) {
                // A codec opened but never configured (state 1) is left as is, and no stop event
                // is raised.
                if (2 == mState || 3 == mState || 4 == mState) {
                    setState(4);

                    this.dequeuedBufferQueue.clear();

                    // Flush the decoder when output buffers are still held
                    // before stopping it.
                    if (outputBufferCounter > 0) {
                        Log.i(TAG, "call flush");
                        if (null != Decoder) {
                            Decoder.flush();
                        }
                        outputBufferCounter = 0;
                        Log.i(TAG, "end flush");
                    }
                    inputBuffers = null;
                    inPutFormat = null;
                    mSurface = null;

                    try {
                        if (Decoder != null) {
                            Decoder.stop();
                            Decoder.release();
                            Decoder = null;
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "Exception catched while closing decoder: " + e);
                        Decoder = null;
                        // Whether stop succeeds or throws, the state ends at 0 and onVideoStopDone
                        // fires.
                        setState(0);
                    }
                    Log.i(TAG, "free video decoder resources");
                    setState(0);
                    if (mVideoListener != null) {
                        mVideoListener.onVideoStopDone();
                    }
                } else {
                    Log.e(TAG, "decoder is not valid state: " + mState + " Decoder: " + Decoder);
                }
            }
        }

        Log.i(TAG, "Close VideoDecoder done");
        return 0;
    }

    /**
     * Works only in state 3. Indices ahead of idx are polled off the queue with an error log; for
     * example, with [3, 5, 7] queued, releasing 5 drops 3 and leaves [7]. Only idx is returned to
     * the codec, and the counter falls by one.
     */
    public void releaseBuffer(int idx, long ts, boolean doRender) {
        synchronized (decoderLock) {
            if (3 == mState) {
                try {
                    synchronized (this.dequeuedBufferQueue) {
                        if (this.dequeuedBufferQueue.contains(idx)) {
                            int index;
                            while (true) {
                                // Unboxing is safe because contains has confirmed idx is still
                                // queued.
                                index = this.dequeuedBufferQueue.poll();
                                if (idx == index) {
                                    break;
                                }
                                Log.e(TAG, "Output buffer release issue happens, given index("
                                        + idx + ") for releasing is different from the value("
                                        + index + ") internal queue(" + getCurrentVideoBuffer()
                                        + ")");
                            }
                            Decoder.releaseOutputBuffer(idx, doRender);
                            outputBufferCounter--;
                        } else {
                            Log.e(TAG, "Output buffer release issue happens, given index(" + idx
                                    + ") does not exist in the queue(" + getCurrentVideoBuffer()
                                    + ")");
                        }
                    }
                } catch (IllegalStateException e) {
                    // releaseBuffer after stop decoder
                    Log.w(TAG, "Exception catched while releasing buffer: " + e);
                }
            } else {
                Log.e(TAG, "release buffer failed, decoder state is wrong(" + mState + ")");
            }
        }
    }

    public void releaseAllBuffer() {
    }

    private static final int DECODER_TIMEOUT = 10;
    /**
     * 10 milliseconds expressed in microseconds, 10000, as dequeueOutputBuffer expects.
     */
    private static final long DECODER_TIMEOUT_US = DECODER_TIMEOUT * 1000;

    /**
     * Reads the NAL header that follows a 4-byte start code, whose low five bits give the unit
     * type: 5 is an IDR slice, 7 SPS and 8 PPS. For example, 0x67 & 0x1f is 7. Frames shorter than
     * five bytes throw.
     */
    private boolean isIDR(byte[] frame) {
        if (7 == (frame[4] & 0x1f) || 8 == (frame[4] & 0x1f) || 5 == (frame[4] & 0x1f)) {
            return true;
        }
        return false;
    }

    /**
     * Once a frame passes, the flag is cleared, so every later frame is usable until the next
     * open.
     */
    private boolean isUsableFrame(byte[] frame) {
        if (isWaitingIDR && (false == isIDR(frame))) {
            return false;
        } else {
            isWaitingIDR = false;
            return true;
        }
    }

    /**
     * Takes only decoderLock, so it can run while pushData is blocked waiting on the codec.
     */
    public void disableSurface() {
        synchronized (decoderLock) {
            setState(4);
            Log.i(TAG, "Surface disabled");
        }
    }

    /**
     * Builds a log string such as "3, 5, " from the queued indices, with a trailing separator.
     */
    private String getCurrentVideoBuffer() {
        String indices = new String("");

        if (this.dequeuedBufferQueue != null) {
            synchronized (this.dequeuedBufferQueue) {
                Object[] indexArray = this.dequeuedBufferQueue.toArray();
                for (int i = 0; i < indexArray.length; i++) {
                    indices = indices + indexArray[i].toString() + ", ";
                }
            }
        }

        return indices;
    }

    private void setState(int state) {
        mState = state;
    }
}
