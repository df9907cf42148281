/*
 * Bridges a native player library and an Android UI object: the constructor loads a document with
 * NclInit, and startPlayer runs Start, which on success marks the shared state as running, hooks
 * touch and key input, and starts a TCP client thread. The native side then calls back into the
 * private methods to create, draw on, compose, transform and free canvas handles, play audio, open
 * HTML views and make TCP requests, and most of them forward to mBase and return 0 or a negative
 * error code. Input events reach native only through the static Handler and only while luaRunning
 * is 1. Termination, direct or posted with a delay from nclPlayerTerminateCallback, clears that
 * state first, stops native, interrupts the TCP thread, notifies the UI and drops its references.
 */
package com.bellavia.mtv.ginga;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;

class GingaNcl {

    private static final String TAG = "GingaNcl";

    /**
     * Error codes returned by the native callbacks: -1 when there is no UI object (mBase null,
     * e.g. after termination), -2 when findCanvas does not know the handle, -3 when an argument
     * check rejects the call.
     */
    private static final int ERR_CANNOT_INITIALIZE_UI = -1;
    private static final int ERR_CANNOT_FOUND_CANVAS = -2;
    private static final int ERR_ARGUMENT = -3;

    private static GingaNcl mInstance = null;
    /**
     * UI object that every callback forwards to; set once in the constructor and nulled by
     * terminatePlayer, after which callbacks return ERR_CANNOT_INITIALIZE_UI or do nothing.
     */
    private GingaUiBase mBase = null;
    /**
     * Created and started only in a successful startPlayer; the tcp methods hand requests to it
     * and it receives this instance, whose public tcp_response leads back into native.
     */
    private GingaTCPClient mGingaTCPClient = null;

    /**
     * Static, so it is shared by every instance; it gates input delivery, Flush,
     * changeCanvasPosition and both termination paths.
     */
    private static int luaRunning = 0; // 0 = stop, 1 : running
    /**
     * Built in the static initializer with the no-argument constructor, so it is bound to the
     * Looper of the thread that first loads this class; that thread must have a Looper or
     * construction throws.
     */
    private static Handler mHandler = null;

    /**
     * One shared Runnable, so nclPlayerTerminateCallback can cancel an earlier pending post of the
     * same object before re-posting it.
     */
    private Runnable mTerminateNclPlayer = new Runnable() {
        public void run() {
            terminatePlayer();
        }
    };

    /**
     * Each event is wrapped in a fresh Runnable and posted to mHandler, so native input calls run
     * on the handler's thread in arrival order. removeCallbacks is given that new object, which
     * has not been posted yet, so earlier queued events stay queued.
     */
    private GingaUiBase.LuaTouchEventListener mOnListener = new GingaUiBase.LuaTouchEventListener() {
        public void onTouchEvent(final int action, final int x, final int y) {
            Runnable run = new Runnable() {
                public void run() {
                    // The running check happens when the Runnable runs, not when it is posted, so
                    // events queued before terminatePlayer are dropped once the state becomes 0.
                    if (luaRunning == 1) {
                        mouseEvent(action, x, y);
                    }
                }
            };

            if (mHandler != null) {
                mHandler.removeCallbacks(run);
                mHandler.post(run);
            }
        }

        // Last key code and action delivered to native; read and written only inside posted
        // Runnables, so only on the handler's thread.
        private int mPreviousKeyCode = -1;
        private int mPreviousAction = -1;

        public void onKeyEvent(final int action, final int keycode) {
            Runnable run = new Runnable() {
                public void run() {
                    if (luaRunning == 1) {
                        // An event reaches native only if key or action differs from the last one
                        // sent. E.g. a held key sending DOWN, DOWN, DOWN is delivered once; DOWN
                        // then UP passes both, and a fresh DOWN after that UP passes again because
                        // the action changed.
                        if (mPreviousKeyCode != keycode
                                || mPreviousAction != action) {
                            keyEvent(action, keycode);
                            mPreviousKeyCode = keycode;
                            mPreviousAction = action;
                        }
                    }
                }
            };

            if (mHandler != null) {
                mHandler.removeCallbacks(run);
                mHandler.post(run);
            }
        }
    };

    /** Load jni .so on initialization */
    static {
        try {
            // A load failure is only printed; the class still initializes, and the first native
            // method call will then throw UnsatisfiedLinkError.
            System.loadLibrary("GingaPlayer");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        mHandler = new Handler();
    }

    //Native methods
    private native int NclInit(String filePath);
    private native void NclTerminate();
    /**
     * Parameters are width, height, orientation; startPlayer takes orientation first and reorders
     * them when calling this.
     */
    private native int Start(int _Width, int _Height, int _Orientation);
    private native void keyEvent(int action, int keycode);
    private native void mouseEvent(int action, int x, int y);
    private native void tcpEvent(int action, int state);
    private native void tcpEventRsp(String tcpID, String tcpType, String errInfo, String connID, String deviceID, String opName, String status);

    /**
     * A negative NclInit result forces the shared state to stopped; a non-negative one leaves it
     * as it was, since running is entered only in startPlayer.
     */
    public GingaNcl(GingaUiBase base, String filePath) {
        Log.e(TAG, "start");
        mBase = base;
        // java -> native call
        int ret = NclInit(filePath);
        if (ret < 0) {
            luaRunning = 0;
        }
    }

    /**
     * Must follow the constructor. On success it sets running before installing the listener, so
     * events arriving right away are delivered; on failure the UI is told through startedCallback
     * with the value 3.
     */
    public void startPlayer(int orientation, int width, int height) {
        // java -> native call
        int ret = Start(width, height, orientation);
        if (ret >= 0) {
            luaRunning = 1;
            if (mBase != null) {
                mBase.setTouchListener(mOnListener);
            }
            mGingaTCPClient = new GingaTCPClient(this);
            mGingaTCPClient.start();
        } else {
            luaRunning = 0;
            if (mBase != null) {
                mBase.startedCallback(3);
            }
        }
    }

    /**
     * Acts only while running, so a second call, or the delayed post after a direct call, does
     * nothing. The flag is cleared before NclTerminate so queued input Runnables and Flush calls
     * stop reaching native or the UI; references are nulled last so later native callbacks take
     * their mBase-null paths.
     */
    public void terminatePlayer() {
        if (luaRunning == 1) {
            luaRunning = 0;
            // java -> native call
            NclTerminate();
            if (mGingaTCPClient != null && mGingaTCPClient.isAlive()) {
                mGingaTCPClient.interrupt();
            }
            if (mBase != null) {
                mBase.closeEvent();
            }
            mBase = null;
            mInstance = null;
            mGingaTCPClient = null;
        }
    }

    /**
     * Returns true to reject. Only x is compared, against 10000, and negative values pass.
     */
    private boolean CheckPosition(int x, int y) {
        // Callers also pass (width, height) and (crop_w, crop_h) pairs, so only the first value of
        // each pair is bounded: CreateSurfaceBySize with width 20000 is rejected, while height
        // 20000 passes.
        if(x >= 10000) {
            return true;
        }
        return false;
    }

    /**
     * True, meaning reject, for null or empty strings; a string of only spaces passes.
     */
    private boolean CheckString(String str) {
        if(str == null || str.length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 0 = stopped, 1 = running; reads the static flag shared by all instances.
     */
    public int getState() {
        return luaRunning;
    }

    // native -> java call
    private Object CreateSurfaceByPath(String path) {
        // The returned object is the handle native keeps for this surface; later callbacks cast it
        // back to GingaCanvasView. Null means an empty path or no UI.
        if (CheckString(path)) {
            Log.e(TAG, "jni_CreateSurfaceByPath: Argument error!!");
            return null;
        }

        if (mBase != null) {
            return mBase.addCanvas(path);
        }
        return null;
    }

    // native -> java call
    private Object CreateSurfaceBySize(int width, int height, int type, int x, int y,
                                       int zindex, int nclWidth, int nclHeight, int orientation) {
        if(CheckPosition(width, height)) {
            Log.e(TAG, "CreateSurfaceBySize: Argument error!!");
            return null;
        }

        if (mBase != null) {
            return mBase.addCanvas(width, height, type, x, y, zindex, nclWidth, nclHeight, orientation);
        }
        return null;
    }

    // native -> java call
    private int SetBackground(Object surface, int r, int g, int b, int a) {
        // Pattern shared by the canvas callbacks: the handle is cast to GingaCanvasView, which
        // throws ClassCastException for any other type, then looked up with findCanvas, so changes
        // apply only to canvases mBase still tracks. Result is 0, -2 or -1.
        if (mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if (selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }
            selected.setBackground(r, g, b, a);
            return 0;
        }
        return ERR_CANNOT_INITIALIZE_UI;

    }

    // native -> java call
    private int SetClip(Object surface, int x, int y, int width, int height) {
        if (surface == null) {
            Log.e(TAG, "jni_SetClip: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if (selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            selected.clipBitmap(x, y, width, height);
            return 0;
        }
        return ERR_CANNOT_INITIALIZE_UI;

    }

    // native -> java call
    private int DrawLine(Object surface, int x1, int y1, int x2, int y2) {
        // Both endpoints have only their x bounded; negative coordinates are accepted.
        if (surface == null || CheckPosition(x1, y1) || CheckPosition(x2, y2)) {
            Log.e(TAG, "jni_DrawLine: Argument error!!");
            return ERR_ARGUMENT;
        }

        if(mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if(selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            selected.drawLine(x1, y1, x2, y2);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int DrawRect(Object surface, int type, int x, int y, int width, int height) {
        // The x check covers the origin and the width check covers the size; y and height are not
        // bounded.
        if(surface == null || CheckPosition(x, y) || CheckPosition(width, height)) {
            Log.e(TAG, "jni_DrawRect: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if (selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            selected.drawRect(type, x, y, width, height);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;

    }

    // native -> java call
    private int DrawText(Object surface, String text, int x, int y) {
        // Empty or null text is rejected here before any canvas lookup, with -3.
        if (surface == null || CheckPosition(x, y) || CheckString(text)) {
            Log.e(TAG, "jni_DrawText: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if (selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            selected.drawText(x, y, text);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private void Flush(Object surface) {
        // Returns nothing, so a null handle, a stopped player or an unknown canvas are all silent
        // no-ops to native.
        if(surface == null) {
            Log.e(TAG, "jni_Flush: Argument error!!");
            return;
        }

        if(getState() == 0) {
            return;
        }

        if(mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);

            if(selected == null) {
                return;
            }

            // Flushes this one canvas with false; endDrawing uses the null/true form instead.
            mBase.flushCanvas(selected, false);
        }
    }

    // native -> java call
    private int Clear(Object surface, int x, int y, int width, int height) {
        // The clear rectangle is passed through without any range check.
        if(surface == null) {
            Log.e(TAG, "jni_Clear: Argument error!!");
            return ERR_ARGUMENT;
        }

        if(mBase != null) {
            GingaCanvasView selected = mBase.findCanvas((GingaCanvasView)surface);
            if(selected == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            selected.clear(x, y, width, height);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int Compose_Crop(Object dest, Object source, int dst_x, int dst_y,
            int crop_x, int crop_y, int crop_w, int crop_h) {
        // Five checks: both handles non-null, and the first value of each coordinate pair under
        // 10000. E.g. crop_w 12000 is rejected, crop_h 12000 is not.
        if(dest == null || source == null || CheckPosition(dst_x, dst_y) || CheckPosition(crop_x, crop_y) ||
                CheckPosition(crop_w, crop_h)) {
            Log.e(TAG, "jni_Compose_Crop: Argument error!!");
            return ERR_ARGUMENT;
        }

        if(mBase != null) {
            // source must be found through findCanvas, and its crop is drawn into dest, which is
            // passed on without that lookup.
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)source);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            // cropBitmap takes the crop rectangle before the destination point, the reverse of
            // this callback's parameter order.
            currentCanvas.cropBitmap((GingaCanvasView)dest, crop_x, crop_y, crop_w, crop_h, dst_x, dst_y);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int Compose(Object dest, Object source, int dst_x, int dst_y) {
        // Unlike Compose_Crop, the destination point is not range-checked.
        if(dest == null || source == null) {
            Log.e(TAG, "jni_Compose: Argument error!!");
            return ERR_ARGUMENT;
        }

        if(mBase != null) {
            // Same roles as Compose_Crop: source is drawn into dest.
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)source);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }
            currentCanvas.composeBitmap((GingaCanvasView)dest, dst_x, dst_y);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setColor(Object surface, int r, int g, int b, int a) {
        if (surface == null) {
            Log.e(TAG, "jni_setColor: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            Paint paint = currentCanvas.getLocalPaint();
            // Paint.setARGB takes alpha first, so native's r, g, b, a order is rearranged here.
            // The color lives on the canvas's local paint, which drawing, setFont and measureText
            // also use.
            paint.setARGB(a, r, g, b);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setFont(Object surface, String familyName, int size, String style) {
        if (surface == null) {
            Log.e(TAG, "jni_Compose: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            Paint paint = currentCanvas.getLocalPaint();
            // Paint text size is in pixels; anti-aliasing is switched on together with any font
            // change.
            paint.setTextSize(size);
            paint.setAntiAlias(true);

            int _style = Typeface.NORMAL;
            // style must be non-null or equalsIgnoreCase throws. Matching ignores case, so "Bold"
            // gives BOLD; any other value, e.g. "oblique", stays NORMAL.
            if (style.equalsIgnoreCase("bold")) {
                _style = Typeface.BOLD;
            } else if (style.equalsIgnoreCase("italic")) {
                _style = Typeface.ITALIC;
            } else if (style.equalsIgnoreCase("bold-italic")) {
                _style = Typeface.BOLD_ITALIC;
            }
            Typeface type = Typeface.create(familyName, _style);
            paint.setTypeface(type);
            currentCanvas.setLocalPaint(paint);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int[] measureText(Object surface, String text) {
        // text width = return value 0
        // text height = return value 1

        int[] ret = new int[2];

        // A zero-filled {0, 0} is returned on bad input, unknown canvas or missing UI, so native
        // cannot tell these apart from zero-size text.
        if (surface == null || CheckString(text)) {
            Log.e(TAG, "jni_measureText: Argument error!!");
            return ret;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ret;
            }

            Paint paint = currentCanvas.getLocalPaint();
            // Both values are truncated toward zero: a measured width of 57.9 becomes 57. Height
            // is the paint's font spacing, not the bounds of this particular text.
            int width =  (int)paint.measureText(text, 0, text.length());
            int height = (int)paint.getFontSpacing();
            ret[0] = width;
            ret[1] = height;
        }

        return ret;
    }

    // native -> java call
    private int freeSurface(Object surface) {
        // No findCanvas lookup here; the result is whatever removeCanvas returns.
        if (surface == null) {
            Log.e(TAG, "jni_freeSurface: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            return mBase.removeCanvas((GingaCanvasView)surface);
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setOpacity(Object surface, int opa) {
        if (surface == null) {
            Log.e(TAG, "jni_setOpacity: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }
            // Opacity goes to the global paint, separate from the local paint that setColor and
            // setFont change.
            Paint paint = currentCanvas.getGlobalPaint();
            paint.setAlpha(opa);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setScale(Object surface, double width, double height) {
        // Each factor must lie in [0, 10000): 1.5 and 0 pass, -0.1 and 10000 are rejected; the
        // doubles reach resizeImage unchanged.
        if (surface == null || width < 0 || width >= 10000 || height < 0 || height >= 10000) {
            Log.e(TAG, "jni_setScale: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }
            currentCanvas.resizeImage(width, height);
            return 0;
        }
        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setFlip(Object surface, int horizontal, int vertical) {
        if (surface == null) {
            Log.e(TAG, "jni_setFlip: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }

            // Any nonzero int counts as true, so 1 and -1 both flip that axis.
            currentCanvas.flipImage((horizontal == 0 ? false : true), (vertical == 0 ? false : true));
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int setRotation(Object surface, int degree) {
        if (surface == null) {
            Log.e(TAG, "jni_setRotation: Argument error!!");
            return ERR_ARGUMENT;
        }

        if (mBase != null) {
            GingaCanvasView currentCanvas = mBase.findCanvas((GingaCanvasView)surface);
            if(currentCanvas == null) {
                return ERR_CANNOT_FOUND_CANVAS;
            }
            // The angle is forwarded as given, without range reduction.
            currentCanvas.rotateImage(degree);
            return 0;
        }

        return ERR_CANNOT_INITIALIZE_UI;
    }

    // native -> java call
    private int getBitmapWidth(String path) {
        // Decodes the whole image only to read one dimension, then recycles it at once; -1 when
        // BitmapFactory cannot decode the path. getBitmapHeight does the same for height, so
        // asking for both decodes the file twice.
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) {
            Log.w(TAG, "file load error");
            return -1;
        }

        int width = bm.getWidth();
        bm.recycle();
        return width;
    }

    // native -> java call
    private int getBitmapHeight(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) {
            Log.w(TAG, "file load error");
            return -1;
        }

        int height = bm.getHeight();
        bm.recycle();
        return height;
    }

    // native -> java call
    private void changeCanvasPosition(int _x, int _y, int orgWidth, int orgHeight, int _zIndex
            , int nclWidth, int nclHeight, int orientation) {
        Log.w(TAG, "changeCanvasPosition");
        // Every parameter is ignored; while running, the call only makes the UI revive its canvas.
        if (getState() == 0) {
            return;
        }

        if (mBase != null) {
            mBase.reviveLuaCanvas();
        }
    }

    // native -> java call
    private int[] setDrawedCanvas() {
        // Returns a fresh one-element array holding 1 on every call.
        int[] execute = new int[1];
        execute[0] = 1;
        return execute;
    }

    // native -> java call
    private void freeAllSurface() {

    }

    // native -> java call
    private void setMediaPosition(Object _sfc, int _first, int _last) {

    }

    // native -> java call
    private int setRegionCallback(int _x, int _y, int _width, int _height,
                                  int _zIndex, int nclWidth, int nclHeight, int orientation) {
        // Returns 0 whether or not a UI was there to resize.
        if (mBase != null) {
            mBase.resizeCanvas(_x, _y, _width, _height, _zIndex,
                    nclWidth, nclHeight, orientation);
        }
        return 0;
    }

    /**
     * Makes a canvas grown by the border on every side and draws the rectangle over all of it.
     * E.g. x=10, y=20, width=100, height=50, border=3 gives a 106x56 canvas at (7, 17) with stroke
     * width 6; type is passed through to drawRect.
     */
    private void drawRectForNCL(int x, int y, int width, int height,
                                int border, int type, int alpha, int red, int green,
                                int blue, int zIndex) {
        Log.i(TAG, "drawRectForNCL. fill = " + type + ", x = " + x + ", y = " + y + ", width = " + width +
                ", height = " + height + ", zIndex = " + zIndex);

        // background
        int newWidth = width + border * 2;
        int newHeight = height + border * 2;

        int strokeWidth = 2 * border;

        // x,y values are changed depending on border value
        GingaCanvasView currentCanvas = mBase == null ? null : mBase.addCanvasForNCL(newWidth, newHeight, 1,
                x - border, y - border, zIndex);

        if(currentCanvas != null) {
            Paint paint = currentCanvas.getLocalPaint();
            paint.setARGB(alpha, red, green, blue);
            paint.setStrokeWidth(strokeWidth);
            currentCanvas.drawRect(type, 0, 0, newWidth, newHeight);
        }
    }

    /**
     * Creates its own canvas at the given box, paints the background color over it, then draws str
     * with a computed font and alignment inside that box.
     */
    private void drawTextForNCL(int _x, int _y, int _width, int _height,
                                String str, String alignment, String background, String fontColor,
                                String fontFamily, String fontStyle, String fontSize, String fontVariant,
                                String fontWeight, final int zIndex) {
        Log.i(TAG, "str = " + str + ", alignment = " + alignment + ", background = " +
                background);
        Log.i(TAG, "fontColor = " + fontColor + ", fontFamily = " + fontFamily +
                ", fontStyle = " + fontStyle);
        Log.i(TAG, "fontSize = " + fontSize + ", fontVariant = " + fontVariant +
                ", fontWeight = " + fontWeight);
        Log.i(TAG, "x = " + _x + ", y = " + _y + ", width = " + _width
                + ", height = " + _height + ", zIndex = " + zIndex);

        GingaCanvasView currentCanvas = mBase == null ? null : mBase.addCanvasForNCL(_width, _height, 1, _x, _y, zIndex);
        if (currentCanvas == null)
            return;
        Paint paint = currentCanvas.getLocalPaint();

        int r = 255;
        int g = 255;
        int b = 255;
        int a = 255;
        try {
            // The first character is skipped and hex pairs follow: more than 8 characters means
            // RGBA, e.g. "#FF000080" gives r=255, g=0, b=0, a=128; otherwise RGB with alpha 255,
            // e.g. "#00FF00". Null, short or non-hex input throws and falls back to opaque white.
            if (background.length() > 8) {
                r = Integer.parseInt(background.substring(1, 3), 16);
                g = Integer.parseInt(background.substring(3, 5), 16);
                b = Integer.parseInt(background.substring(5, 7), 16);
                a = Integer.parseInt(background.substring(7, 9), 16);
            } else {
                r = Integer.parseInt(background.substring(1, 3), 16);
                g = Integer.parseInt(background.substring(3, 5), 16);
                b = Integer.parseInt(background.substring(5, 7), 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = 255;
            g = 255;
            b = 255;
            a = 255;
        }
        Log.v(TAG, "colorA = " + a + ", colorR = " + r + ", colorG = " + g + ", colorB = " + b);
        paint.setARGB(a, r, g, b);
        // Background rectangle spans the whole canvas in the background color before the paint is
        // switched to the font color.
        currentCanvas.drawRect(1, 0, 0, _width, _height);

        r = 0;
        g = 0;
        b = 0;
        a = 255;
        try {
            // Same format as background, but the fallback on any parse failure is opaque black.
            if (fontColor.length() > 8) {
                r = Integer.parseInt(fontColor.substring(1, 3), 16);
                g = Integer.parseInt(fontColor.substring(3, 5), 16);
                b = Integer.parseInt(fontColor.substring(5, 7), 16);
                a = Integer.parseInt(fontColor.substring(7, 9), 16);
            } else {
                r = Integer.parseInt(fontColor.substring(1, 3), 16);
                g = Integer.parseInt(fontColor.substring(3, 5), 16);
                b = Integer.parseInt(fontColor.substring(5, 7), 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = 0;
            g = 0;
            b = 0;
            a = 255;
        }
        Log.v(TAG, "colorA = " + a + ", colorR = " + r + ", colorG = " + g + ", colorB = " + b);
        paint.setARGB(a, r, g, b);

        try {
            // Must parse as a plain integer: "24" works, while "24px" throws and the paint keeps
            // its previous text size.
            paint.setTextSize(Integer.parseInt(fontSize));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        paint.setAntiAlias(true);

        int style = Typeface.NORMAL;

        // Plain substring tests, unlike setFont's exact match: fontStyle "italic" with fontWeight
        // "bold" gives BOLD_ITALIC, and "Italic" with a capital letter is not matched.
        if (fontStyle != null && fontStyle.contains("italic")) {
            style = Typeface.ITALIC;
        }
        if (fontWeight != null && fontWeight.contains("bold")) {
            if (style == Typeface.ITALIC) {
                style = Typeface.BOLD_ITALIC;
            } else {
                style = Typeface.BOLD;
            }
        }

        Typeface type = Typeface.create(fontFamily, style);
        paint.setTypeface(type);
        // str must be non-null here; the measured width and font spacing feed the alignment below.
        int width = (int)paint.measureText(str, 0, str.length());
        int height = (int)paint.getFontSpacing();

        // Default is centered: box 200x40 with text 80 wide and spacing 20 gives x=60, y=10.
        // "left" gives x=0 and "right" gives x=120; horizontal and vertical words are tested
        // separately, so "top-left" sets both. Text wider than the box gives a negative x.
        int x = (_width - width)/2;
        int y = (_height - height)/2;

        if (alignment != null) {
            if (alignment.contains("left")) {
                x = 0;
            } else if (alignment.contains("right")) {
                x = _width - width;
            }

            if (alignment.contains("top")) {
                y = 0;
            } else if (alignment.contains("bottom")) {
                y = _height - height;
            }
        }

        currentCanvas.setLocalPaint(paint);
        currentCanvas.drawText(x, y, str);

    }

    /**
     * PNG and JPEG take the same addCanvas path; arg6 is ignored and zIndex is passed before the
     * position.
     */
    private void drawImagePNG(String path, int x, int y,
                              int width, int height, int arg6, int zIndex) {
        if(CheckString(path)) {
            Log.e(TAG, "drawImagePNG: Argument error!!");
            return;
        }

        if(mBase != null) {
            mBase.addCanvas(path, zIndex, 1, x, y, width, height);
        }
    }

    private void drawImageJPEG(String path, int x, int y,
                               int width, int height, int arg6, int zIndex) {
        if(CheckString(path)) {
            Log.e(TAG, "drawImageJPEG: Argument error!!");
            return;
        }

        if(mBase != null) {
            mBase.addCanvas(path, zIndex, 1, x, y, width, height);
        }
    }

    /**
     * GIFs use the animated-canvas call, which takes the position first and zIndex last.
     */
    private void drawImageGIF(String path, int x, int y,
                              int width, int height, int arg6, int zIndex) {
        if(CheckString(path)) {
            Log.e(TAG, "drawImageGIF: Argument error!!");
            return;
        }

        if(mBase != null) {
            mBase.addCanvasForAnimatedGIF(path, x, y, width, height, zIndex);
        }
    }

    /**
     * The returned object is the handle native passes back to the play, pause, resume, stop and
     * destroy callbacks, which cast it to GingaAudioPlayer.
     */
    private Object createAudioPlayer(String _file) {
        if (CheckString(_file)) {
            Log.e(TAG, "createAudioPlayer: Argument error!!");
            return null;
        }

        if( mBase != null ) {
            return mBase.createAudioPlayer( _file );
        }
        return null;
    }

    /**
     * The five audio-control callbacks share this shape: a null handle is logged and ignored,
     * otherwise the call is forwarded to the UI; nothing is reported back to native.
     */
    private void playAudioPlayer(Object _player) {
        if( _player == null ) {
            Log.e(TAG, "playAudioPlayer: Argument error!!");
            return;
        }

        if( mBase != null ) {
            mBase.playAudioPlayer( (GingaAudioPlayer) _player );
        }
    }

    private void pauseAudioPlayer(Object _player) {
        if( _player == null ) {
            Log.e(TAG, "pauseAudioPlayer: Argument error!!");
            return;
        }

        if( mBase != null ) {
            mBase.pauseAudioPlayer( (GingaAudioPlayer) _player );
        }
    }

    private void resumeAudioPlayer(Object _player) {
        if( _player == null ) {
            Log.e(TAG, "resumeAudioPlayer: Argument error!!");
            return;
        }

        if( mBase != null ) {
            mBase.resumeAudioPlayer( (GingaAudioPlayer) _player );
        }
    }

    private void stopAudioPlayer(Object _player) {
        if( _player == null ) {
            Log.e(TAG, "stopAudioPlayer: Argument error!!");
            return;
        }

        if( mBase != null ) {
            mBase.stopAudioPlayer( (GingaAudioPlayer) _player );
        }
    }

    private void destroyAudioPlayer(Object _player) {
        if( _player == null ) {
            Log.e(TAG, "destroyAudioPlayer: Argument error!!");
            return;
        }

        if( mBase != null ) {
            mBase.destroyAudioPlayer( (GingaAudioPlayer) _player );
        }
    }

    /**
     * Returns the UI's browser object as a handle that PlayHtmlBrowser later casts to
     * GingaWebView.
     */
    private Object CreateHtmlBrowser(String _file) {
        if (CheckString(_file)) {
            Log.e(TAG, "CreateHtmlBrowser: Argument error!!");
            return null;
        }

        if( mBase != null ) {
            return mBase.createHTMLBrowser( _file );
        }
        return null;
    }

    private void PlayHtmlBrowser(Object _browser, int _x, int _y, int _width, int _height) {
        if( _browser == null ) {
            Log.e(TAG, "PlayHtmlBrowser: Argument error!!");
            return;
        }

        // The position and size go to the UI with the browser handle.
        if( mBase != null ) {
            mBase.playHTMLBrowser( (GingaWebView) _browser, _x, _y, _width, _height );
        }
    }

    private void ChangeHtmlBrowser(Object _browser, int _x, int _y, int _width, int _height) {
        if( _browser == null ) {
            Log.e(TAG, "PlayHtmlBrowser: Argument error!!");
            return;
        }

        if( mBase != null ) {

        }
    }

    private void startDrawing() {
        if(mBase != null) {
            // Marks the start of a drawing batch on the UI; endDrawing closes it.
            mBase.startDrawing();
        }
    }

    private void endDrawing() {
        if(mBase != null) {
            // After the batch ends, every canvas is flushed through the null/true form of
            // flushCanvas, unlike Flush, which handles one canvas.
            mBase.endDrawing();
            mBase.flushCanvas(null, true);
        }
    }

    /**
     * Termination is not done inside this native callback: mTerminateNclPlayer runs 100 ms later
     * on the handler's thread. Cancelling the pending post first means several callbacks within
     * that delay lead to one run; type is only ignored.
     */
    private void nclPlayerTerminateCallback(int type) {
        Log.d(TAG, "ncl terminated.");
        if (getState() == 1) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTerminateNclPlayer);
                mHandler.postDelayed(mTerminateNclPlayer, 100);
            }
        }
    }


    private void recommendOrientationCallback(int orientation) {
        Log.d(TAG, "recommendOrientationCallback.");
        if(mBase != null) {
            // Orientation value is forwarded unchanged to the UI.
            mBase.recommendOrientationCallback(orientation);
        }
    }

    /**
     * Forwards the four edges as given and always returns 0.
     */
    private int setVideoRegion( int left, int top, int right, int bottom) {
        if(mBase != null) {
            mBase.setVideoRegionEvent(left, top, right, bottom);
        }
        return 0;
    }

    /**
     * Returns 1 only when a UI exists and its TCPConnect check passes, in which case the request
     * is handed to the TCP client; otherwise 0 and nothing is sent.
     */
    private int tcpConnect( String type, String host, String port, String timeout ) {
        Log.d( TAG, "tcpConnect" );

        if( mBase != null ) {
            if(mBase.TCPConnect() == true) {
                mGingaTCPClient.tcpclient(type, host, port, timeout);
                Log.d( TAG, "tcpConnect return 1" );
                return 1;
            }
        }

        Log.d( TAG, "tcpConnect return 0" );
        return 0;
    }


    /**
     * Reuses tcpclient's four-string call, putting connection and value in the slots tcpConnect
     * uses for host and port. Returns 1 even when there is no UI.
     */
    private int tcpData( String type, String connection, String value, String timeout ) {
        Log.d( TAG, "tcpData" );

        if( mBase != null ) {
            mGingaTCPClient.tcpclient(type, connection, value, timeout);
        }

        Log.d( TAG, "tcpData return 1" );
        return 1;
    }

    private int tcpDisconnect( String type, String connection ) {
        Log.d( TAG, "tcpDisconnect" );

        // The disconnect request passes nulls for the last two slots, and still returns 1.
        if( mBase != null ) {
            mGingaTCPClient.tcpclient(type, connection, null, null);
        }

        Log.d( TAG, "tcpDisconnect return 1" );
        return 1;
    }

    /**
     * Public entry the TCP client can use to report results; the seven strings are forwarded to
     * native in the same order.
     */
    public void tcp_response( String type, String host, String port, String connection, String value, String error, String timeout) {
        tcpEventRsp(type, host, port, connection, value, error, timeout);
    }

    private void sendSMS( String phone, String msg ) {
        Log.d( TAG, "sendSMS :" + phone +":::"+msg);
        // Phone and message go to the UI as given; nothing is returned to native.
        if( mBase != null ) {
            mBase.SMSSendEvent(phone, msg);
        }
    }

}
