/*
 * Sizes the video SurfaceView inflated from a stub. The constructor measures a landscape screen
 * size once and publishes it to CommonType.ScreenSize; setVideoResolution records the stream size
 * and a 4:3 flag and, for saved mode 2 or 3, re-applies that mode through setScreenSize(int),
 * which turns a mode into margins and size on the surface's FrameLayout params.
 * setScreenSize(Rect) places the surface at an explicit rectangle instead.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface.OnUserEventListener;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.Trace;

class TVSurface extends CommonViewStub
{
    private View			   mStub				      = null;
    private SurfaceView        mSurface                   = null;
 
    private GestureDetector	   mGestureDetector           = null;
    private OnUserEventListener       mUserEventListener         = null;

    private int                mScreenWidth               = 0;
    private int                mScreenHeight              = 0;

    /**
     * Stream size assumed until setVideoResolution reports the real one.
     */
    private int                mVideoWidth                = 320;
    private int                mVideoHeight               = 240;

    private boolean            mRatioIs4x3                = false;

    // System Info
    private int   mPreviousScroll                           = 0;    // Previous Scroll Information

    private boolean mVolumeControlStarted                   = false;
    private boolean mBrightnessControlStarted               = false;

    private final float mBrightnessInterval                 = 1.5f;
    private final int mBrightnessMaxStep                    = 50;

    private final int mVolumeInterval                       = 7;
    
    /**
     * Forwards a message's what and arg1 to the listener; messages arrive to nothing when none is
     * registered.
     */
    private Handler    mGestureHandler     = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(mUserEventListener != null)
                mUserEventListener.onUserEvent(msg.what, msg.arg1, 0, null);
        }
    };

    class SurfaceGestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Trace.d("SurfaceGestureHandler - onSingleTapUp()");
            return true;
        }
    }

    public TVSurface(Context context, SurfaceHolder.Callback surfaceCreateListener)
    {
        Trace.d("ViewTVSurface()");

        mGestureDetector = new GestureDetector(context, new SurfaceGestureHandler());

        Activity a = (Activity) context;
        mStub = ((ViewStub) a.findViewById(R.id.tv_surfaceview_stub)).inflate();
        mSurface = (SurfaceView) mStub.findViewById(R.id.surfaceview);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The navigation bar width from CommonType is added on top of the metrics width.
        mScreenWidth = dm.widthPixels + CommonType.ScreenSize.NAVIGATIONBAR_WIDTH;
        mScreenHeight = dm.heightPixels;
        
        // Portrait metrics are swapped so width is the long side, with the status bar height added
        // instead: metrics 1080x1794 and a 63-pixel status bar give 1857x1080.
        if(mScreenWidth < mScreenHeight) {
            Trace.i("x is smaller than y. ");
            mScreenWidth = dm.heightPixels + getStatusBarHeight(context);
            mScreenHeight = dm.widthPixels;
        }

        // Every mode in setScreenSize(int) sizes against these two fields.
        CommonType.ScreenSize.setScreenSize(mScreenWidth, mScreenHeight);

        mSurface.getHolder().addCallback(surfaceCreateListener);
    }
    
    public int getStatusBarHeight(Context context)
    {
        int result = 0;
        // getIdentifier returns 0 when the name does not exist, which the check below relies on.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        // The result is 0 when the resource is not found.
        return result;
    }

    public void setSurfaceVisibility(int visible)
    {
        if (mSurface != null)
        {
            mSurface.setVisibility(visible);
        }
    }
    /**
     * Returns -1, which matches no View visibility constant, when there is no surface.
     */
    public int getSurfaceVisibility()
    {
        if (mSurface != null)
        {
            return mSurface.getVisibility();
        }
        else
        {
            return -1;
        }
    }

    public void registerUserEventListener(OnUserEventListener userEventListenre)
    {
        mUserEventListener = userEventListenre;
    }

    public void unregisterSurfaceEventListener()
    {
        mUserEventListener = null;
    }

    /**
     * Rect(100, 50, 740, 410) gives margins 100 and 50 and a 640x360 surface; a null or empty
     * rectangle leaves the layout unchanged.
     */
    public void setScreenSize(Rect size)
    {
        if(size == null)
        {
            Trace.e("setScreenSize ERROR!!!!   size is null");
            return;
        }
            
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
        Trace.e("setScreenSize left = " + size.left + " top = " + size.top + ", right = " + size.right + ", bottom = " + size.bottom);
       
       if(size.width() <= 0 || size.height() <= 0)
       {
           return;
       }

       params.leftMargin = size.left;
       params.topMargin = size.top;
       params.width = size.right - size.left;
       params.height = size.bottom - size.top;

        mSurface.setLayoutParams(params);
    }   

    /**
     * Mode 0 fills the screen, 1 is 4:3 centred, 2 follows the stream's aspect, 3 zooms by the
     * stream size; any other value leaves all four at 0, a zero-size surface at the top-left.
     */
    public void setScreenSize(int size)
    {
        int w = 0;
        int h = 0;
        int l = 0;
        int t = 0;

        switch(size)
        {
            case 0 :
                Trace.d("setScreenSize() - SIZE_16X9");
                w = mScreenWidth;
                h = mScreenHeight;
                break;
            case 1 :
                Trace.d("setScreenSize() - SIZE_4X3");
                // Divides before multiplying: 1080 / 3 * 4 = 1440, centred with (1920 - 1440) / 2
                // = 240 on each side.
                w = mScreenHeight / 3 * 4;
                h = mScreenHeight;
                l = (mScreenWidth - w) / 2;
                break;
            case 2 :
                Trace.d("setScreenSize() - Default");
                if(mRatioIs4x3)
                {
                    Trace.d("setScreenSize() - SCREEN_SIZE_DEFAULT SIZE_4X3");
                    w = mScreenHeight / 3 * 4;
                    h = mScreenHeight;
                    l = (mScreenWidth - w) / 2;
                }
                else
                {
                    Trace.d("setScreenSize() - SCREEN_SIZE_DEFAULT SIZE_16X9");
                    w = mScreenWidth;
                    h = mScreenHeight;
                }
                break;
            case 3 :
            {
                Trace.d("setScreenSize() - SCREEN_SIZE_ZOOM mRatioIs4x3 = " + mRatioIs4x3);
                if(mVideoWidth == 0)
                    return;

                if(mRatioIs4x3)
                {
                    // The scale factor is an integer. For 320x240 on 1920x1080: 1920/320 = 6, h =
                    // 1440, t = -180, so top and bottom spill past the screen. A video wider than
                    // the screen is scaled down exactly.
                    h = mScreenWidth < mVideoWidth ? mVideoHeight * mScreenWidth / mVideoWidth
                            : mVideoHeight * (mScreenWidth / mVideoWidth);
                    w = mScreenWidth;
                    t = (mScreenHeight - h) / 2;
                }
                else
                {
                    // Scales against 70% of the video width. For 320: 224, 1920/224 = 8, w = 2560,
                    // l = -320. Where 70% is wider than the screen, the scale is exact.
                    int width = mVideoWidth / 10 * 7;
                    h = mScreenHeight;
                    w = mScreenWidth < width ? mVideoWidth * mScreenWidth / width
                            : mVideoWidth * (mScreenWidth / width);
                    l = (mScreenWidth - w) / 2;
                                        
                }
                break;
            }
            default :
                break;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurface.getLayoutParams();

        params.leftMargin = l;
        params.topMargin = t;
        params.width = w;
        params.height = h;

        mSurface.setLayoutParams(params);
    }

    @Override
    public void show()
    {
        
    }

    @Override
    public void hide()
    {
        
    }

    public void destroy()
    {
        mUserEventListener = null;
    }

    @Override
    public boolean onKeyEvent(int keyCode)
    {
        return false;
    }

    public void setVideoResolution(int width, int height)
    {
        Trace.i("setVideoResolution " + width + ", " + height);

        mVideoWidth = width;
        mVideoHeight = height;
        // Treats the stream as 4:3 when height exceeds three quarters of the width minus 10:
        // 640x480 gives 480 + 160 + 10 = 650 > 640, true; 1280x720 gives 1050 < 1280, false.
        mRatioIs4x3 = (height + width / 4 + 10) > width;
        
        if(mStub != null)
        {                   
            // Modes 0 and 1 ignore the stream size, so only 2 and 3 are re-applied on a resolution
            // change.
            int screenSize = MTVPreferences.getScreenSize(mStub.getContext());
            if(screenSize == 2 || screenSize == 3)
                setScreenSize(screenSize);
        }
    }

}
