/*
 * Keeps the drawing surfaces behind a SurfaceView. Every canvas created here is pushed onto a
 * stack. Canvases marked main are also kept in a list sorted by z-index, and flushCanvas paints
 * that list with NCL canvases first and Lua canvases over them. startDrawing and endDrawing
 * bracket a frame and hold one locked surface canvas across many flushes; outside that bracket
 * each flush locks and posts the surface on its own. Web views and animated GIFs are built and
 * attached on the main thread through a Handler, audio players are tracked in their own list, and
 * screen touches and on-screen keys are forwarded to a Lua listener.
 */
package com.bellavia.mtv.ginga;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

class GingaUiBase {
	private final String TAG = "GingaUiBase";

	/**
	 * Static, so ids keep rising across every instance; each new canvas takes the next value as
	 * its view id.
	 */
	private static int nextCanvasId = 0;

	private Activity mContext = null;	
	/**
	 * Holds every canvas created here, main or not; findCanvas and removeCanvas look canvases up
	 * by identity, and closeEvent destroys them all.
	 */
	private Stack<GingaView> mStack = null;
	
	private LuaTouchEventListener mListener = null;
	
	/**
	 * Main-frame elements sorted by ascending z-index, with equal z-indices kept in insertion
	 * order; flushCanvas paints in this order, so later entries cover earlier ones.
	 */
	private ArrayList<GingaView> mMainFrameArray = null;
	private ArrayList<GingaAudioPlayer> mAudioPlayerArray = null;
	
	/**
	 * Highest z-index among main canvases from the nine-argument addCanvas; flushCanvas skips type
	 * 2 canvases above it.
	 */
	private int mMaxzIndex = 0;
	/**
	 * Highest z-index among main NCL canvases, or -1 when none has been added since the last
	 * startDrawing; while it is -1, the NCL pass of flushCanvas is skipped.
	 */
	private int mNCLMaxzIndex = -1;

	/**
	 * Written on the main thread and polled by the waiting thread in createHTMLBrowser, hence
	 * volatile.
	 */
	private volatile boolean mHoldNativeThread = false; 
	/**
	 * Maps a view id to the key code that view sends; setKeyListener keeps each key code on one
	 * view only.
	 */
	private HashMap<Integer, Integer> mKeyMap = new HashMap<Integer, Integer>();
	/**
	 * Non-null only between startDrawing and endDrawing, while it holds the locked surface canvas.
	 */
	private Canvas mMainCanvas = null;
	private SurfaceView mSurface = null;
	/**
	 * Posts work to the main thread, where views must be created and attached.
	 */
	private Handler mHandler = null;
	/**
	 * 0 before anything is shown, 1 after the first flush with content or the first endDrawing,
	 * and 2 after the first endDrawing; each change is reported through startedCallback.
	 */
	public int mFirstDrawState = 0;

	private RelativeLayout mRelativeLayout = null;
	private GingaController.GingaEventListener mEventListener = null;
	/**
	 * Set on the main thread and read by the waiting thread in createHTMLBrowser, hence volatile.
	 */
	private volatile GingaWebView mWebView = null;

	public GingaUiBase(Activity context, SurfaceView sv, RelativeLayout rl) {
    	mContext = context;    	
    	mStack  = new Stack<GingaView>();
		mHandler = new Handler(Looper.getMainLooper());
    	mSurface = sv;
    	mRelativeLayout = rl;
    	mMainFrameArray = new ArrayList<GingaView>();
    	mAudioPlayerArray = new ArrayList<GingaAudioPlayer>();
    }
    
    /**
     * Creates an NCL canvas of w by h. When bMain is nonzero, the canvas joins the main frame at
     * the clip offset, shown at w by h, and may raise mNCLMaxzIndex. Returns null only when there
     * is no activity.
     */
    public GingaCanvasView addCanvasForNCL(int w, int h, int bMain,
    							   int clipLeft, int clipTop, int zIndex) {
    	if (mContext == null) {
    		Log.e(TAG, "main context is null");
    		return null;
    	}
    	GingaCanvasView canvas = new GingaCanvasView(mContext.getApplicationContext(), w, h);
    	mStack.push(canvas);
    	canvas.setZIndex(zIndex);
    	// view type 1: NCL canvas
    	canvas.setViewType(1);
    	canvas.setId(nextCanvasId++);
    	if (bMain != 0) {
    		canvas.setMainFrame(clipLeft, clipTop, w, h);
    		addCanvasToMainFrame(canvas, zIndex, false);
    		if (zIndex > mNCLMaxzIndex) {
    			mNCLMaxzIndex = zIndex;
    		}
    	}
    	return canvas;
    }
    
    /**
     * Works like addCanvasForNCL, but sets no view type, shows a main canvas at dispWidth by
     * dispHeight, and raises mMaxzIndex instead.
     */
    public GingaCanvasView addCanvas(int w, int h, 
    								 int bMain, int clipLeft, int clipTop, 
    								 int zIndex,
    								 int dispWidth, int dispHeight, 
    								 int orient) {
    	if (mContext == null) {
    		Log.e(TAG, "main context is null");
    		return null;
    	}
    	GingaCanvasView canvas = new GingaCanvasView(mContext.getApplicationContext(), w, h);
    	mStack.push(canvas);
    	
    	canvas.setZIndex(zIndex);
    	canvas.setId(nextCanvasId++);
    	if (bMain != 0) {
    		canvas.setMainFrame(clipLeft, clipTop, dispWidth, dispHeight);
    		addCanvasToMainFrame(canvas, zIndex, false);
    		if (zIndex > mMaxzIndex) {
    			mMaxzIndex = zIndex;
    		}
    	}
    	return canvas;
    }
    
    /**
     * Builds a canvas outside the main frame from an image file. Returns null for a null or
     * missing path or when decoding fails. The decoded bitmap is copied into a mutable ARGB_8888
     * one so it can be drawn on.
     */
    public GingaCanvasView addCanvas(String path) {
    	if (mContext == null) {
    		Log.e(TAG, "main context is null");
    		return null;
    	}
    	if (path == null) {
    		return null;
    	}

		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null)
			return null;
		GingaCanvasView canvas = new GingaCanvasView(mContext.getApplicationContext(), image.copy(Bitmap.Config.ARGB_8888, true));
		
    	mStack.push(canvas);
    	canvas.setId(nextCanvasId++);
		return canvas;
    }
    
    /**
     * Works like the one-argument version, but scales the image to width by height and frees the
     * intermediate copy. When bMain is nonzero, it joins the main frame and raises mNCLMaxzIndex.
     */
    public GingaCanvasView addCanvas(String path, int zIndex, int bMain,
    								 int left, int top,
    								 int width, int height) {
    	if (mContext == null) {
    		Log.e(TAG, "main context is null");
    		return null;
    	}
    	if (path == null) {
    		return null;
    	}

		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap decoded = BitmapFactory.decodeFile(path);
		if (decoded == null)
			return null;
		Bitmap image = decoded.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap resizedImage = Bitmap.createScaledBitmap(image, width, height, true);
		image.recycle();
		GingaCanvasView canvas = new GingaCanvasView(mContext.getApplicationContext(), resizedImage, width, height);
		
    	mStack.push(canvas);
    	canvas.setId(nextCanvasId++);
    	
    	Log.w(TAG, "addCanvas: path = " + path + " zIndex = " + zIndex + " bMain = " + bMain);
    	if (bMain != 0) {
    		canvas.setMainFrame(left, top, width, height);
    		addCanvasToMainFrame(canvas, zIndex, false);
    		if (zIndex > mNCLMaxzIndex) {
    			mNCLMaxzIndex = zIndex;
    		}
    	}
		return canvas;
    }
   
    /**
     * The path must exist as a file. If it also contains an http or https scheme, the event
     * listener must be set and onTCPConnect must return true. The view is created, attached and
     * placed by z-index on the main thread, so it is not yet in the main frame when this returns.
     */
    public void addCanvasForAnimatedGIF(String _path, int _x, int _y, int _width, int _height, int _zIndex) {
    	File file = new File(_path);
		if (!file.exists()) return;
		
		if ((_path.contains("http://") || _path.contains("https://")) && !mEventListener.onTCPConnect()) {
			return;
		}

		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					GingaWebView view = new GingaWebView(mContext.getApplicationContext(), _path, _x, _y, _width, _height);
					mRelativeLayout.addView(view);
					addCanvasToMainFrame(view, _zIndex, false);
				}
			});
		}
	}

	/**
	 * Hides and detaches the view on the main thread, but leaves it in the main-frame list; the
	 * argument must be a GingaWebView.
	 */
	public void removeCanvasForAnimatedGIF(GingaView canvas) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					((GingaWebView) canvas).setVisibility(View.GONE);
					mRelativeLayout.removeView((GingaWebView) canvas);
				}
			});
		}
	}
	
    /**
     * Inserts before the first element with a greater z-index, so after any with an equal one, and
     * appends when none is greater. Example: for z-indices [1, 3, 5], a new element at 3 gives [1,
     * 3, new, 5], and one at 7 is appended. With checkDuplication, every element sharing the
     * z-index is removed first.
     */
    private void addCanvasToMainFrame(GingaView element, int zIndex, boolean checkDuplication) {
    	if (checkDuplication) {
	    	for (int i=0; i < mMainFrameArray.size(); i++) {
	    		if (mMainFrameArray.get(i).getZIndex() == zIndex) {
	    			mMainFrameArray.remove(i);
	    			// Step back so the element shifted into slot i is checked too.
	    			--i;
	    		}
	    	}
    	}
    	
    	for (int i = 0; i < mMainFrameArray.size(); i++) {
    		if (mMainFrameArray.get(i).getZIndex() > zIndex) {
     			mMainFrameArray.add(i, element);
    			break;
    		}
    	}

    	// True when the loop found no greater z-index, as for an empty list or a new highest
    	// z-index.
    	if (mMainFrameArray.contains(element) == false) {
    		Log.e(TAG, "mMainFrameArray.contains(canvas) == false");
    		mMainFrameArray.add(element);
    	}
	}



	/**
	 * Creates a web view on the main thread and blocks the caller until it exists, polling every
	 * 50 ms for at most 20 rounds, about one second. Returns null if creation has not finished by
	 * then, because mWebView is cleared first. Must run off the main thread: there the posted task
	 * cannot run during the wait, so the result would be null.
	 */
	public Object createHTMLBrowser(String _path) {
		Log.e(TAG, "createHTMLBrowser");
		mWebView = null;
		int i = 0;
		mHoldNativeThread = true;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView = new GingaWebView(mContext.getApplicationContext(), _path);
					mHoldNativeThread = false;
				}
			});
		}
		
		while (mHoldNativeThread) {
			if(i == 20)	// 1sec 
				break;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
		}
		
		return mWebView;
	}

	/**
	 * Sizes the view and adds it to the layout on the main thread; play takes height before width,
	 * which matches the order passed here.
	 */
	public void playHTMLBrowser(final GingaWebView view, int x, int y, int width, int height) {
		Log.e(TAG, "playHTMLBrowser");

		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					view.play(x, y, height, width);
					mRelativeLayout.addView(view);
				}
			});
		}
	}
	
	/**
	 * Returns null when the file is missing; otherwise the new player is tracked so the control
	 * calls below accept it.
	 */
	public Object createAudioPlayer(String _file) {
		File file = new File(_file);
		if (!file.exists()) return null;
		GingaAudioPlayer player = new GingaAudioPlayer(_file, mContext.getApplicationContext());
		mAudioPlayerArray.add(player);
		return player;
	}
	
	/**
	 * Each control call does nothing unless the player came from createAudioPlayer and has not
	 * been destroyed.
	 */
	public void playAudioPlayer(GingaAudioPlayer _player) {
		if (mAudioPlayerArray.contains(_player)) {
			_player.play();
		}
	}
	
	public void pauseAudioPlayer(GingaAudioPlayer _player) {
		if (mAudioPlayerArray.contains(_player)) {
			_player.pause();
		}
	}
	
	public void resumeAudioPlayer(GingaAudioPlayer _player) {
		if (mAudioPlayerArray.contains(_player)) {
			_player.resume();
		}
	}
	
	public void stopAudioPlayer(GingaAudioPlayer _player) {
		if (mAudioPlayerArray.contains(_player)) {
			_player.stop();
		}
	}
	
	/**
	 * Drops the player from tracking before destroying it, so later calls with it are ignored.
	 */
	public void destroyAudioPlayer(GingaAudioPlayer _player) {
		if (mAudioPlayerArray.contains(_player)) {
			mAudioPlayerArray.remove(_player);
			_player.destroy();
		}
	}

    /**
     * Stack.search counts 1 from the top, so the index is size minus that distance: with 5
     * canvases, the top one has distance 1 and index 4. Returns the canvas only when it is on the
     * stack and is a Lua canvas (type 2).
     */
    public GingaCanvasView findCanvas(GingaView canvas) {
    	
    	int pos = mStack.search(canvas);
    	if (pos < 0 || mStack.empty())
    		return null;
    	else {
    		try {
	    		GingaView view = mStack.get(mStack.size() - pos);
	    		// view type 2: Lua canvas
	    		if (view.getViewType() == 2)
	    			return (GingaCanvasView)view;
    		} catch (ArrayIndexOutOfBoundsException e) {
    			e.printStackTrace();
    		}
    	}
    	return null;
    }
    
    /**
     * Destroys the canvas even when it is not on the stack, and returns 0 if it was removed from
     * the stack, -1 otherwise. It leaves the main-frame list alone; callers update that
     * themselves.
     */
    public int removeCanvas(GingaView canvas) {

    	if (canvas != null)
    		canvas.destroy();

    	if (mStack.remove(canvas))
    		return 0;
    	else
    		return -1;
    }
    
	/**
	 * Paints NCL canvases and sets animated-GIF visibility first, but only when a main NCL canvas
	 * exists. Then it paints Lua canvases up to mMaxzIndex, so Lua content covers NCL content.
	 * Requests from canvases outside the main frame are ignored unless nclDraw is set.
	 */
	public void flushCanvas(GingaView drawCanvas, boolean nclDraw) {

		if (!mMainFrameArray.contains(drawCanvas) && !nclDraw) {
			return;
		}
		
		// Reports state 1 once, as soon as a flush finds anything to show.
		if (mFirstDrawState == 0) {
			if (mNCLMaxzIndex >= 0 || mMainFrameArray.size() > 0) {
				mFirstDrawState = 1;
				startedCallback(mFirstDrawState);
			}
		}
		
		// Inside a startDrawing/endDrawing bracket, draws into the held canvas and leaves posting
		// to endDrawing. With no SurfaceView and no held canvas there is nothing to draw on.
		if (mMainCanvas != null || mSurface == null) {
			Log.d(TAG, "flushCanvas // mMainCanvas is not null");
			
			if (mMainCanvas == null) {
				Log.w(TAG, "main canvas is null");
				return;
			}

			if (mNCLMaxzIndex >= 0) {
				for (int i = 0; i < mMainFrameArray.size(); i++) {
					GingaView canvas = mMainFrameArray.get(i);

					// 1: NCL canvas, 3: HTML browser
					if (canvas.getViewType() == 1) {
						((GingaCanvasView) canvas).reDraw(mMainCanvas);
					} else if (canvas.getViewType() == 3) {
						if (((GingaWebView) canvas).isForAnimatedGIF()) {
							((GingaWebView) canvas).setVisibility(View.VISIBLE);
						}
					}
				}
			}

			for (int i = 0; i < mMainFrameArray.size(); i++) {
				GingaView canvas = mMainFrameArray.get(i);

				if (canvas.getViewType() == 2) {
					if (canvas.getZIndex() <= mMaxzIndex) {
						((GingaCanvasView) canvas).reDraw(mMainCanvas);
					}
				}
			}
			mSurface.postInvalidate();
		} else {
			// Outside a bracket, each flush locks, clears, redraws and posts the surface by
			// itself; a null canvas means the surface is not ready, and the frame is skipped.
			Canvas mainCanvas = mSurface.getHolder().lockCanvas();
			if (mainCanvas == null) {
				Log.w(TAG, "main canvas is null");
				return;
			}

			// Clearing first removes pixels left by elements no longer in the list.
			mainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			if (mNCLMaxzIndex >= 0) {
				for (int i = 0; i < mMainFrameArray.size(); i++) {
					GingaView canvas = mMainFrameArray.get(i);

					if (canvas.getViewType() == 1) {
						((GingaCanvasView) canvas).reDraw(mainCanvas);
					} else if (canvas.getViewType() == 3) {
						if (((GingaWebView) canvas).isForAnimatedGIF()) {
							((GingaWebView) canvas).setVisibility(View.VISIBLE);
						}
					}
				}
			}
			for (int i = 0; i < mMainFrameArray.size(); i++) {
				GingaView canvas = mMainFrameArray.get(i);

				if (canvas.getViewType() == 2) {
					if (canvas.getZIndex() > mMaxzIndex)
						continue;
					((GingaCanvasView) canvas).reDraw(mainCanvas);

				} // if
			} // for
			mSurface.getHolder().unlockCanvasAndPost(mainCanvas);
		}
	}
	
	/**
	 * Resizes each Lua canvas at _zIndex, passing along the NCL width and height.
	 */
	public void resizeCanvas(int _x, int _y, int _width, int _height, int _zIndex, int nclWidth, int nclHeight, int orientation) {
		for (int i = 0; i < mMainFrameArray.size(); i++) {
			GingaView canvas = mMainFrameArray.get(i);
			
			if (canvas.getZIndex() == _zIndex) {
				if (canvas.getViewType() == 2)
					((GingaCanvasView) canvas).resizeCanvas(_x, _y, _width, _height, nclWidth, nclHeight);
			}
		}
	}
	
    /**
     * Opens a frame bracket. Animated-GIF views leave the layout but stay listed, and Lua canvases
     * are marked so endDrawing can drop those not revived. Every other element is destroyed and
     * unlisted. The surface is then locked into mMainCanvas until endDrawing, so the two calls
     * must be paired.
     */
    public void startDrawing() {
		Log.d(TAG, "startDrawing");
    	if (mMainFrameArray == null) return;
    	
    	for (int i = 0; i < mMainFrameArray.size(); i++) {
    		GingaView canvas = mMainFrameArray.get(i);
    		if (canvas.getViewType() == 3) {
    			if (((GingaWebView) canvas).isForAnimatedGIF())
    				removeCanvasForAnimatedGIF(canvas);
    		} else {
    			if (canvas.getViewType() == 2) {
    				((GingaCanvasView) canvas).setRemove(true);
    			}
    			else {
    				removeCanvas(canvas);
	    			mMainFrameArray.remove(canvas);
	    			// Step back because remove shifted the next element into slot i.
	    			--i;
    			}
    		}
    	}
    	// NCL canvases were just dropped, so the NCL pass stays off until a new one is added.
    	mNCLMaxzIndex = -1;
		mMainCanvas = mSurface.getHolder().lockCanvas();
		mMainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    
    /**
     * Closes a frame bracket and posts the held canvas. The first call reports state 1 if no flush
     * did, then state 2, and skips the sweep. Later calls remove Lua canvases still marked since
     * startDrawing. Clearing mMainCanvas sends flushCanvas back to locking the surface itself.
     */
    public void endDrawing() {
		Log.d(TAG, "endDrawing");
		if (mFirstDrawState != 2) {
			if (mFirstDrawState == 0) {
				mFirstDrawState = 1;
				mMainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				startedCallback(mFirstDrawState);
			}
			mFirstDrawState = 2;
			startedCallback(mFirstDrawState);
		} else {
	    	for (int i = 0; i < mMainFrameArray.size(); i++) {
	    		GingaView canvas = mMainFrameArray.get(i);
	    		if (canvas.getViewType() == 2) {
	    			if (((GingaCanvasView) canvas).isRemoved() == true) {
	    				removeCanvas(canvas);
	    				mMainFrameArray.remove(canvas);
	    				--i;
	    			}
	    		}
	    	}
		}
		mSurface.getHolder().unlockCanvasAndPost(mMainCanvas);
		mMainCanvas = null;
    }
    
	/**
	 * Clears the removal mark on every Lua canvas, so the next endDrawing keeps them.
	 */
	public void reviveLuaCanvas() {
		for (int i = 0; i < mMainFrameArray.size(); i++) {
			GingaView canvas = mMainFrameArray.get(i);
			
			if (canvas.getViewType() == 2) {
				((GingaCanvasView) canvas).setRemove(false);
			}
		}
	}

    public interface LuaTouchEventListener {
    	public void onTouchEvent(int _type, int _x, int _y);
    	public void onKeyEvent(int _type, int _key);
    }
    
    public void setTouchListener(LuaTouchEventListener _listener) {
    	mListener = _listener;
    	
    	if (mSurface != null) {
        	mSurface.setOnTouchListener(mOnTouchListener);
    	}
    }

    /**
     * Binds an on-screen key view to a key code. A key code already held by another view is
     * unbound first, with values().remove dropping one matching entry, so each key code stays on
     * one view. The view must exist in the activity's layout.
     */
    public void setKeyListener(int _viewId, int _keyCode) {
		if(mKeyMap.containsValue(_keyCode))
			mKeyMap.values().remove(_keyCode);

    	mKeyMap.put(_viewId, _keyCode);
    	@SuppressWarnings("deprecation")
    	View view = mContext.findViewById(_viewId);

    	view.setOnTouchListener(mOnRemoteKeyListener);
	}
    
    public void setEventListener(GingaController.GingaEventListener _listener) {
		mEventListener = _listener;
	}

    /**
     * Clears the surface and notifies the listener. It then empties the main frame, destroys every
     * stacked canvas, hides and removes all overlay views, and destroys every audio player.
     */
    public void closeEvent() {
    	if (mSurface != null) {
    		Canvas canvas = mSurface.getHolder().lockCanvas();
    		if (canvas != null) {
    			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    			mSurface.getHolder().unlockCanvasAndPost(canvas);
    		}
    		mSurface.postInvalidate();
    	}
    	
    	if (mEventListener != null)
    		mEventListener.onTerminated();

		if (mMainFrameArray != null && !mMainFrameArray.isEmpty())
			mMainFrameArray.clear();
		
		if (mStack != null && !mStack.isEmpty()) {
			for (int i = 0; i < mStack.size(); i++) {
				mStack.get(i).destroy();
			}
			mStack.clear();
		}
		
		if (mRelativeLayout != null && mRelativeLayout.getChildCount() > 0) {
			for (int i=0; i < mRelativeLayout.getChildCount(); i++) {
				mRelativeLayout.getChildAt(i).setVisibility(View.GONE);
			}
			mRelativeLayout.removeAllViews();
		}
		
		if (mAudioPlayerArray != null && !mAudioPlayerArray.isEmpty()) {
			for (int i = 0; i < mAudioPlayerArray.size(); i++)
				mAudioPlayerArray.get(i).destroy();
			mAudioPlayerArray.clear();
		}
	}
    
    public void recommendOrientationCallback(int _orientation) {
    	if (mEventListener != null)
    		mEventListener.onRecommendOrientation(_orientation);
    }
    
    public void setVideoRegionEvent(int _x, int _y, int _width, int _height) {
    	if (mEventListener != null)
    		mEventListener.onChangeVideoRegion(_x, _y, _width, _height);
    }

    public void SMSSendEvent(String _ipAddr, String _msg) {
    	if (mEventListener != null) {
    		mEventListener.onSMSSend(_ipAddr, _msg);
    	}
    }
    
    public boolean TCPConnect() {    	
    	if (mEventListener != null) {
    		return mEventListener.onTCPConnect();
    	}
    	return false;
	}

    /**
     * Runs onStarted on a new thread for each call, so listeners must not rely on the order in
     * which states 1 and 2 arrive.
     */
    public void startedCallback(final int _state) {
    	if (mEventListener != null) {
    		new Thread() {
    			public void run() {
	    			mEventListener.onStarted(_state);
    			};
    		}.start();
    	}
	}

    /* touch event from screen */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        // Forwards the action with coordinates truncated to int; the event is consumed only when a
        // Lua listener is set.
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
        	if (mListener == null) return false;
        	mListener.onTouchEvent(event.getAction(), (int)event.getX(), (int)event.getY());
           return true;
        }
    };
    
	/* touch event from remote device */
    private View.OnTouchListener mOnRemoteKeyListener = new View.OnTouchListener() {
        // On key views bound by setKeyListener, DOWN, UP and CANCEL toggle the pressed look, and
        // only DOWN and UP reach the listener with the bound key code. Returns true for unbound
        // views too, so their touches are consumed.
        @Override
        public boolean onTouch(View clicked, MotionEvent event) {
        	if (mKeyMap.containsKey(clicked.getId())) {
        		
        		if (mListener == null) return false;
        		
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		clicked.setPressed(true);
	        	}
	        	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	        		clicked.setPressed(false);
	        	}
	        	
	        	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
	        		mListener.onKeyEvent(event.getAction(), mKeyMap.get(clicked.getId()));
	        	}
        	}
	        	
            return true;
        }
    };
}
