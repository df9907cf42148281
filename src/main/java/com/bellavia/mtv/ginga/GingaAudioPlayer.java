/*
 * Wraps one MediaPlayer for a single audio URL and uses LocalBroadcastManager to tell other local
 * components to mute or unmute TV audio. The constructor prepares the player synchronously and
 * registers a completion listener. play and resume start playback and broadcast mute, while pause,
 * stop, completion and destroy broadcast unmute. A null context or a failed prepare leaves
 * mAudioPlayer null, and then every public method does nothing.
 */
package com.bellavia.mtv.ginga;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Plays one audio URL and sends the local broadcast DTV_MUTE while it plays, and DTV_UNMUTE when
 * it pauses, stops, completes or is destroyed.
 */
class GingaAudioPlayer {
    private MediaPlayer mAudioPlayer = null;
    private Context     mContext   = null;


    /**
     * prepare() blocks, so the constructor returns only once the source is ready or has failed.
     * Any exception releases the half-built player and leaves the field null.
     */
    GingaAudioPlayer(String Url, Context context){
        mContext = context;
        if( mContext != null) {
            mAudioPlayer = new MediaPlayer();

            try {
                mAudioPlayer.setDataSource(Url);
                mAudioPlayer.prepare();
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        boradcastMuteCmd(false);
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        }
    }

    public void play() {
        Log.i("GingaAudioPlayer","play called.");
        if(mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            mAudioPlayer.setLooping(false);
            mAudioPlayer.start();
            boradcastMuteCmd(true);
        }
    }

    public void pause() {
        Log.i("GingaAudioPlayer","pause called.");
        if(mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            boradcastMuteCmd(false);
        }
    }

    public void resume() {
        Log.i("GingaAudioPlayer","resume called.");
        if(mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            mAudioPlayer.start();
            boradcastMuteCmd(true);
        }
    }

    public void stop() {
        Log.i("GingaAudioPlayer","stop called.");
        if(mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.stop();
            boradcastMuteCmd(false);
        }
    }

    public void destroy() {
        Log.i("GingaAudioPlayer","destroy called.");
        if(mAudioPlayer != null) {
            // Unmute is sent before mContext is cleared below. Sent after that, boradcastMuteCmd
            // would see a null context and send nothing.
            boradcastMuteCmd(false);
            if(mAudioPlayer.isPlaying())
                mAudioPlayer.stop();

            mAudioPlayer.release();
            mAudioPlayer = null;
            mContext  = null;
        }
    }

    private void boradcastMuteCmd(boolean isMute)
    {
        // A context that was never given, or that destroy has cleared, suppresses the broadcast.
        if(mContext != null) {
            Intent intent = new Intent();
            if(isMute)
                intent.setAction("com.bellavia.mtv.app.condor.DTV_MUTE");
            else
                intent.setAction("com.bellavia.mtv.app.condor.DTV_UNMUTE");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
