/*
 * Runs one audio and one video decoding path for playback. Callers first store stream parameters
 * (audio rate, channels and config block; video stride, slice height, width and height), then
 * prepareAudio and prepareVideo open the shared decoders and attach callbacks. Decoder events
 * become calls on the OnMediaInformationUpdated listener: decoded PCM is fed to the audio render,
 * and audio timestamps are reported minus the output latency. Decoded video buffer indices go to
 * the listener, and supplyYUVIndex hands an index back to the decoder. Volume and language are
 * stored so they can be reapplied when the render is re-prepared, and any non-null surface given
 * to setSurface rebuilds the video decoder.
 */
package com.bellavia.mtv.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;

public class MediaFrameHandler {

    /**
     * Cleared by prepare and by a prepareVideo that cannot configure; supplyYUVIndex sets it after
     * firing onFirstVideoDisplayed, so that event fires at most once per prepare.
     */
    boolean isFirstVideoDisplayed;
    private Context mContext = null;
    /**
     * When true, prepareAudioCodec reports setup done without opening a decoder, and
     * decodeAACFrame reports each timestamp as played itself.
     */
    private boolean disableAudio = false;
    /**
     * When true, prepareVideoCodec reports setup done without creating a decoder or render.
     */
    private boolean disableVideo = false;

    private AudioDecoder audioCodec;
    private AudioRender audioRender;
    private VideoDecoder videoCodec;
    private VideoRender videoRender;
    /**
     * Volume and language are stored even without a render, so prepareAudioRender can reapply them
     * to a freshly prepared render.
     */
    private float mLeftVolume;
    private float mRightVolume;
    private int mSelectedLanguage;
    Surface mSurface;

    /**
     * Compressed-stream settings from setAudioConfig; prepareAudio needs both nonzero and a config
     * block.
     */
    private int audioSamplerate;
    private int audioChannel;
    private byte[] audioConfigBlock;
    /**
     * The PCM format the render was last prepared with; prepareAudioRender compares against it to
     * skip redundant re-preparation.
     */
    private int pcmSamplerate;
    private int pcmChannel;

    /**
     * Video geometry; prepareVideo and surfaceCreated open a decoder only when all four are
     * nonzero.
     */
    private int videoStride;
    private int videoSliceHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Subtracted from every decoded audio timestamp before it is reported to the listener.
     */
    private int audioLatency;

    /**
     * Set by disableSurface when a decoder exists, and cleared by doReleaseVideo,
     * initVideoinformation and setSurface.
     */
    boolean surfaceTemporaryDisabled;
    OnMediaInformationUpdated mListener;

    /**
     * The context must be stored before initMediaInformation, because it reaches setAudioLatency,
     * which needs the audio service.
     */
    public MediaFrameHandler(Context context) {
        mContext = context;
        initMediaInformation();
    }

    /**
     * Falls back to 100 when there is no context or when the reflective lookup or call throws,
     * including a null result failing to unbox.
     */
    private void setAudioLatency() {
        if (mContext != null) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            Method m;
            try {
                // getOutputLatency is a hidden API, so it is looked up by reflection
                m = am.getClass().getMethod("getOutputLatency", new Class[] {
                        int.class
                });
                audioLatency = ((Integer) m.invoke(am, AudioManager.STREAM_MUSIC)).intValue();
                Log.d("media frame handler", "setAudioLatency latency = " + audioLatency);
            } catch (Exception e) {
                Log.e("media frame handler", "setAudioLatency Exception");
                e.printStackTrace();

                audioLatency = 100;
            }
        } else {
            Log.e("media frame handler", "setAudioLatency mContext is null");
            audioLatency = 100;
        }
    }

    private void initAudioInformation() {
        audioSamplerate = 0;
        audioChannel = 0;
        audioConfigBlock = null;
        pcmSamplerate = 0;
        pcmChannel = 0;
        // Resets the language to STEREO, which maps to channel out mode 0. It only takes effect once
        // a started render exists.
        selectChannel(MTVMFMediaPlayer.STEREO);
        // Because releaseAudio also runs this method, the latency is queried again on each audio
        // release.
        setAudioLatency();
    }

    private void initVideoinformation() {
        videoWidth = 0;
        videoHeight = 0;
        videoStride = 0;
        videoSliceHeight = 0;
        surfaceTemporaryDisabled = false;
    }

    private void initMediaInformation() {
        initAudioInformation();
        initVideoinformation();

    }

    /**
     * Touches no decoder; it only re-arms the first-frame notification.
     */
    public int prepare() {
        isFirstVideoDisplayed = false;
        return 0;
    }

    /**
     * Only clears stored parameters and settings; open decoders and renders are closed by
     * releaseAudio and releaseVideo.
     */
    public int release() {
        initMediaInformation();
        return 0;
    }

    public void setAACConfigBlock(byte[] conf_block, int length) {
        // The array is stored by reference, not copied.
        audioConfigBlock = conf_block;
    }

    public void setAudioConfig(int samplerate, int channel) {
        audioChannel = channel;
        audioSamplerate = samplerate;
    }

    public void prepareAudio() {
        Log.i("media frame handler", "prepare audio decoder");

        // If any parameter is missing, the listener still gets onAudioDecoderSetupDone, so setup
        // completes even though no decoder was opened.
        if (audioSamplerate != 0 && audioChannel != 0 && audioConfigBlock != null) {
            prepareAudioCodec(audioConfigBlock, audioSamplerate, audioChannel);
        } else {
            if (mListener != null) {
                mListener.onAudioDecoderSetupDone();
            }
            Log.e("media frame handler", "audio Config error " + "Samplerate : " + audioSamplerate
                    + "   ch: " + audioChannel);
        }
    }

    /**
     * Setup completion is not reported here but forwarded from the decoder's onAudioSetupDone
     * callback; the return value is always 0.
     */
    private int prepareAudioCodec(byte[] blockConf, int samplerate, int channel) {

        if (disableAudio) {
            if (mListener != null) {
                mListener.onAudioDecoderSetupDone();
            }
            return 0;
        }

        Log.i("media frame handler", "preparing audio decoder with samplerate: " + samplerate
                + " channel: " + channel);
        // The render is only fetched here; prepareAudioRender prepares it once the decoder reports
        // the PCM format.
        audioRender = AudioRender.getAudioRender();

        audioCodec = AudioDecoder.getAudioDecoder();
        audioCodec.open();
        // The listener is registered before setAudioConfiguration so any callback raised during
        // configuration reaches it.
        audioCodec.setOnAudioConfigUpdatedListener(new AudioDecoder.OnAudioConfigUpdatedListener() {

            @Override
            public void onPCMAudioConfigUpdated(int samplerate, int channel) {
                prepareAudioRender(samplerate, channel);
            }

            @Override
            public void onAudioSetupDone() {
                if (mListener != null) {
                    mListener.onAudioDecoderSetupDone();
                }
            }

            @Override
            public void onAudioStopDone() {
                if (mListener != null) {
                    mListener.onAudioDecoderStopDone();
                }
            }

            @Override
            public void onAudioBufferFilled(final byte[] _data, final int _size,
                    final long timeStamp) {
                // The render can be null once releaseAudio has cleared it.
                if (audioRender == null) {
                    Log.e("media frame handler", "audio render is null");
                } else {
                    audioRender.feedAudio(_data, _size);
                }
                if (mListener != null) {
                    // For example, a frame stamped 5000 with a latency of 100 is reported as 4900.
                    mListener.onAudioFramePlayed(timeStamp - audioLatency);
                }
            }

        });
        audioCodec.setAudioConfiguration(blockConf, samplerate, channel);

        return 0;
    }

    /**
     * The stored configuration is reset first, which also re-selects STEREO on a still-present
     * render and re-queries latency. If no decoder exists, stop-done is sent here; otherwise it
     * comes from the decoder's onAudioStopDone.
     */
    public int releaseAudio() {
        initAudioInformation();
        Log.i("media frame handler", "release audio");
        if (audioCodec != null) {
            audioCodec.close();
            audioCodec = null;
            Log.i("media frame handler", "reqest release audio codedc");
        } else {
            if (mListener != null) {
                mListener.onAudioDecoderStopDone();
            }
        }

        if (audioRender != null) {
            audioRender.release();
            audioRender = null;
        }
        return 0;
    }

    public void decodeAACFrame(byte[] frame, int timestamp) {
        // With audio disabled no decoder output will arrive, so the raw timestamp is reported
        // directly with no latency adjustment.
        if (disableAudio == true) {
            if (mListener != null) {
                mListener.onAudioFramePlayed(timestamp);
            }
        }
        if (audioCodec != null) {
            // The whole array is pushed, so a null frame throws here when a decoder exists.
            audioCodec.pushData(frame, frame.length, timestamp);
        }
    }

    public void setVideoPlaneSize(int stride, int scanline) {
        videoStride = stride;
        videoSliceHeight = scanline;
    }

    public void setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void prepareVideo() {
        // Besides complete geometry and a surface, no decoder may already exist; otherwise the
        // else branch still reports setup done and logs a config error.
        if (videoStride != 0 && videoSliceHeight != 0 && videoWidth != 0 && videoHeight != 0
                && videoCodec == null && mSurface != null) {
            prepareVideoCodec(videoStride, videoSliceHeight, videoWidth, videoHeight);
        } else {
            if (mListener != null) {
                mListener.onVideoDecoderSetupDone();
            }
            isFirstVideoDisplayed = false;

            Log.e("media frame handler", "video Config error stride: " + videoStride
                    + " slice height: " + videoSliceHeight + " width: " + videoWidth + " height: "
                    + videoHeight);
        }
    }

    /**
     * A new VideoRender is created per call, while the decoder is the shared instance.
     * setVideoConfiguration ends with onVideoSetupDone in every case, so the listener sees setup
     * done once per call, even when configuration failed.
     */
    private int prepareVideoCodec(int stride, int scanline, int width, int height) {
        if (disableVideo) {
            if (mListener != null) {
                mListener.onVideoDecoderSetupDone();
            }
            return 0;
        }

        Log.i("media frame handler", "prepare video decoder");
        videoRender = new VideoRender();
        videoCodec = VideoDecoder.getVideoDecoder();
        videoCodec.open();
        videoCodec.setOnVideoConfigUpdatedListener(new VideoDecoder.OnVideoDecoderEventListener() {
            @Override
            public void onVideoConfigUpdated(int _width, int _height, int _stride, int _sliceHeight) {
                if (mListener != null) {
                    // The decoder's format-change path passes 0 for stride and slice height.
                    mListener.onVideoResolutionUpdated(_width, _height, _stride, _sliceHeight);
                }
            }

            @Override
            public void onVideoSetupDone() {
                if (mListener != null) {
                    mListener.onVideoDecoderSetupDone();
                }
            }

            @Override
            public void onVideoStopDone() {
                if (mListener != null) {
                    mListener.onVideoDecoderStopDone();
                }
            }

            @Override
            public boolean onVideoBufferFilled(final int _idx, final int _size, final long timeStamp) {

                // Without a listener the answer is false.
                boolean returnValue = false;
                if (mListener != null) {
                    returnValue = mListener.onVideoDataDecoded(_idx, _size, timeStamp);
                }
                return returnValue;
            }
        });
        videoCodec.setVideoConfiguration(stride, scanline, width, height, mSurface);

        return 0;
    }

    /**
     * Clearing geometry first means surfaceCreated will not re-open the decoder until new geometry
     * is set.
     */
    public int releaseVideo() {
        initVideoinformation();
        return doReleaseVideo();
    }

    /**
     * Returns the decoder's pushData result, or -1 when there is no decoder or no frame.
     */
    public int decodeAVCFrame(byte[] frame, int timestamp) {
        if (videoCodec != null && frame != null) {
            return videoCodec.pushData(frame, frame.length, timestamp);
        }

        return -1;
    }

    /**
     * Unlike releaseVideo, geometry is kept, so restartVideoDec can re-prepare with the same
     * values. When a decoder exists, its close raises onVideoStopDone; otherwise stop-done is sent
     * here.
     */
    private int doReleaseVideo() {

        Log.i("media frame handler", "release decoder");
        if (videoCodec != null) {
            videoCodec.close();
            videoCodec = null;
        } else {
            if (mListener != null) {
                mListener.onVideoDecoderStopDone();
            }
            Log.i("media frame handler", "decoder already released");
        }

        if (videoRender != null) {
            videoRender.close();
            videoRender = null;
        }

        surfaceTemporaryDisabled = false;
        return 0;
    }

    public void surfaceCreated() {
        Log.i("media frame handler", "surface created");

        // The surface is not checked here; with a null surface setVideoConfiguration skips
        // configuring but still reports setup done.
        if (videoCodec == null && videoStride != 0 && videoSliceHeight != 0 && videoWidth != 0
                && videoHeight != 0) {
            prepareVideoCodec(videoStride, videoSliceHeight, videoWidth, videoHeight);
        }
    }

    public void releaseVideoBuffers() {
        Log.i("media frame handler", "release video output buffers");
        if (videoCodec != null) {
            videoCodec.releaseAllBuffer();
        }
    }

    public void disableSurface() {
        Log.i("media frame handler", "disabling surface");
        // The decoder moves to state 4, so pushData and releaseBuffer stop working on it; the flag
        // records this for setSurface.
        if (videoCodec != null) {
            videoCodec.disableSurface();
            surfaceTemporaryDisabled = true;
        }
    }

    /**
     * Release must come first, because prepareVideo opens a decoder only when none exists.
     */
    public void restartVideoDec() {
        Log.i("media frame handler", "restart video decoder");
        doReleaseVideo();
        prepareVideo();
    }

    public void setSurface(Surface surface) {
        mSurface = surface;

        Log.i("media frame handler", "set surface(" + surface + ")");

        // With any non-null surface the video decoder is torn down and rebuilt on it, whether or
        // not it had been disabled; a null surface is only stored.
        if (mSurface != null) { // surface is available
            if (surfaceTemporaryDisabled == false) {
                Log.i("media frame handler", "surface is set try restart");
                restartVideoDec();
            } else {
                surfaceTemporaryDisabled = false;
                Log.i("media frame handler", "surface is set try restart");
                restartVideoDec();
            }

        }
    }

    public void deliverDecodedVideoFrame(int _idx, int _size, long ts) {

        if (videoRender != null) {
            // The cast keeps the low 32 bits, so timestamps above 2147483647 wrap.
            videoRender.feedVideo(_idx, _size, (int)(ts));
        }
    }

    /**
     * The first index returned while a decoder exists fires onFirstVideoDisplayed, even when
     * doRender is false.
     */
    public void supplyYUVIndex(int _idx, long ts, boolean doRender) {
        if (videoCodec != null) {
            videoCodec.releaseBuffer(_idx, ts, doRender);
            if (isFirstVideoDisplayed == false) {
                mListener.onFirstVideoDisplayed();
                isFirstVideoDisplayed = true;
            }
        }
    }

    private void selectAudioChannelWithLanguage(int lang) {
        // Only a render that exists and has started accepts a mode; otherwise the language stays
        // stored in mSelectedLanguage for prepareAudioRender.
        if (audioRender != null && true == audioRender.isStarted()) {

            // MAIN_LANGUAGE maps to mode 1, SUB_LANGUAGE to mode 2 and STEREO to mode 0. Other values
            // leave the mode unchanged.
            switch (lang) {
                case MTVMFMediaPlayer.MAIN_LANGUAGE:
                    audioRender.setChannelOutMode(1);
                    break;
                case MTVMFMediaPlayer.SUB_LANGUAGE:
                    audioRender.setChannelOutMode(2);
                    break;
                case MTVMFMediaPlayer.STEREO:
                    audioRender.setChannelOutMode(0);
                    break;
                default:
                    break;
            }
        } else {
            Log.w("media frame handler", "select audio channel failed, wrong state");
        }
    }

    /**
     * Called from the decoder's PCM format callback. It re-prepares only on a new format or a
     * stopped render; for example, 48000 Hz stereo reported again to a started render does
     * nothing. A started render is released before prepare, then the stored volume and language
     * are applied.
     */
    public void prepareAudioRender(int samplerate, int channel) {
        if (audioRender != null
                && (pcmChannel != channel || pcmSamplerate != samplerate || audioRender
                        .isStarted() == false)) {
            pcmChannel = channel;
            pcmSamplerate = samplerate;

            if (audioRender != null) {
                if (audioRender.isStarted()) {
                    audioRender.release();
                }
                audioRender.prepare(samplerate, channel);
                audioRender.setVolume(mLeftVolume, mRightVolume);
                selectAudioChannelWithLanguage(mSelectedLanguage);
            }
        }
    }

    /**
     * Returns true even when no render can take the mode yet.
     */
    public boolean selectChannel(int language) {
        mSelectedLanguage = language;
        selectAudioChannelWithLanguage(language);
        return true;
    }

    public void setVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;

        // With no render, the values wait in the fields until prepareAudioRender applies them.
        if (audioRender != null) {
            audioRender.setVolume(left, right);
        }
    }

    public void setMediaInformationListener(OnMediaInformationUpdated eventThrower) {
        mListener = eventThrower;
    }

    /**
     * Events the handler raises; the answer from onVideoDataDecoded is passed back to the video
     * decoder's buffer callback.
     */
    interface OnMediaInformationUpdated {
        void onVideoResolutionUpdated(int width, int height, int stride, int sliceHeight);

        void onFirstVideoDisplayed();

        void onAudioFramePlayed(long actualPlayedStamp);

        boolean onVideoDataDecoded(int _idx, int _size, long ts);

        void onVideoDecoderSetupDone();

        void onVideoDecoderStopDone();

        void onAudioDecoderSetupDone();

        void onAudioDecoderStopDone();
    }
}
