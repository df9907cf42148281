/*
 * An entry point that owns a GingaUiBase, built from an activity, video surface and UI container,
 * and at most one GingaNcl player. Calls run initializeGinga, then startGinga, then closeGinga,
 * which terminates the player and drops both objects. The static mOrientation holds the last
 * orientation passed to startGinga. Key listeners, event listeners and redraw requests go to the
 * UI base while it exists.
 */
package com.bellavia.mtv.ginga;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class GingaController{
    private final String TAG = "GingaController";
    private GingaUiBase  mBase = null;
    private GingaNcl     mPlayer = null;
    /**
     * This field is static, so every controller instance shares it.
     */
    public static int    mOrientation;

    public GingaController(Activity ctx, SurfaceView videoHolder, RelativeLayout uiContainer){
        mBase = new GingaUiBase(ctx, videoHolder, uiContainer);
    }

    public void initializeGinga(String path){
        // A new player is created only while getLuaState() is 0, which always holds when no player
        // exists, and only before closeGinga has dropped mBase.
        if(getLuaState() == 0 && mBase != null) {
            // The first-draw state is reset to 0 before each new player is built.
            mBase.mFirstDrawState = 0;
            mPlayer = new GingaNcl(mBase, path);
        }
    }

    public void startGinga(int orientation, int width, int height){
        mOrientation = orientation;
        // Without a player from initializeGinga, only the orientation is recorded.
        if(mPlayer != null)
            mPlayer.startPlayer(orientation, width, height);
    }

    public void setKeyListener(int resId, int keyCode){
        if (mBase != null) mBase.setKeyListener(resId, keyCode);
    }

    public void setListener(GingaEventListener listener){
        if(mBase != null){
            mBase.setEventListener(listener);
        }
    }

    /**
     * mBase is dropped only if a player existed. Afterwards initializeGinga, setKeyListener,
     * setListener and forceRedraw do nothing.
     */
    public void closeGinga(){
        if (mPlayer != null) {
            mPlayer.terminatePlayer();
            mPlayer = null;
            mBase = null;
        }
    }

    /**
     * Returns 0 when there is no player, and otherwise the player's own state.
     */
    public int getLuaState(){
        Log.d(TAG, "Ginga " +mPlayer + " this:" + this);
        if(mPlayer == null)
            return 0;
        return mPlayer.getState();
    }

    public void forceRedraw() {
        if (mBase != null) mBase.flushCanvas(null, true);
    }

    public interface GingaEventListener{
        void onRecommendOrientation(int orientation);
        void onChangeVideoRegion(int left, int top, int width, int height);
        boolean onTCPConnect();
        void onTerminated();
        void onStarted(int state);
        void onSMSSend(String phone, String msg);
    }
}
