/*
 * An Android View that owns an off-screen ARGB bitmap and a Canvas drawing into it. Lines,
 * rectangles, text, clears and background fills are painted onto that bitmap with mLocalPaint.
 * composeBitmap and cropBitmap copy this bitmap onto another view's canvas, through mMatrix as set
 * by resize, flip or rotate. Only a view marked by setMainFrame reaches a supplied canvas, where
 * reDraw scales the bitmap by the NCL-to-bitmap ratios. clipBitmap installs a clip that persists,
 * and clear and the copy methods check it through bClipped.
 */
package com.bellavia.mtv.ginga;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

class GingaCanvasView extends View implements GingaView {
    /**
     * Each ratio is NCL size divided by logical size. setMainFrame and resizeCanvas set them, and
     * reDraw uses them.
     */
    private float         mWidthRatio, mHeightRatio;
    private Canvas        mUiCanvas = null;
    private Bitmap        mBitmap = null;
    /**
     * Integer.MIN_VALUE means no background color has been set. clear repaints the background only
     * when the value differs from it.
     */
    private int           mBGColor =Integer.MIN_VALUE;
    /**
     * reDraw sets this to true, and onDraw calls the superclass only after that has happened.
     */
    private boolean       bDraw = false;
    /**
     * clipBitmap sets this, and nothing in this class resets it.
     */
    private boolean       bClipped = false;
    /**
     * Each of resizeImage, flipImage and rotateImage replaces this matrix rather than
     * concatenating onto it. composeBitmap applies it only when mIsTransform is set, while
     * cropBitmap always applies it.
     */
    private Matrix        mMatrix = new Matrix();
    private boolean       mIsMainFrame = false;
    private boolean       mIsTransform = false;
    private int           mStartX=0;
    private int           mStartY=0;
    /**
     * mViewType is 2 after the first two constructors and 1 after the explicit-size constructor.
     */
    private int           mId, mViewType=0;
    private Paint         mLocalPaint;
    private Paint         mGlobalPaint;
    private int           mNclWidth, mNclHeight;
    /**
     * This is the logical size used for ratios, background fills and rotation centres. It may
     * differ from the bitmap's size.
     */
    private int           mWidth, mHeight;
    private int           mZIndex = 0;
    private boolean       mIsRemoved = false;;


    public GingaCanvasView(Context context, int width, int height) {
        super(context);
        this.setBackgroundColor(0);
        // createBitmap throws if width or height is not positive.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mUiCanvas = new Canvas(mBitmap);

        // CLEAR sets every pixel to fully transparent, so undrawn areas show what lies beneath.
        mUiCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        mWidth = width;
        mHeight = height;

        mLocalPaint = new Paint();
        mGlobalPaint = new Paint();

        bDraw = false;
        mLocalPaint.setColor(Color.BLACK);
        mViewType = 2;
    }

    public GingaCanvasView(Context context, Bitmap Image) {
        super(context);
        this.setBackgroundColor(0);

        // The given bitmap is drawn into directly, so it must be mutable, because Canvas rejects
        // an immutable one.
        mBitmap = Image;
        mUiCanvas = new Canvas(mBitmap);
        mWidth = Image.getWidth();
        mHeight = Image.getHeight();

        mLocalPaint = new Paint();
        mGlobalPaint = new Paint();

        bDraw = false;
        mLocalPaint.setColor(Color.BLACK);
        mViewType = 2;
    }

    /**
     * The given size is kept even if the bitmap's size differs. mWidth and mHeight drive the
     * ratios and transforms; compose and crop take the bitmap's own size.
     */
    public GingaCanvasView(Context context, Bitmap Image, int width, int height) {
        super(context);
        this.setBackgroundColor(0);

        mBitmap = Image;
        mUiCanvas = new Canvas(mBitmap);
        mWidth = width;
        mHeight = height;

        mLocalPaint = new Paint();
        mGlobalPaint = new Paint();

        bDraw = false;
        mLocalPaint.setColor(Color.BLACK);
        mViewType = 1;
    }

    public void setId(int id){
        mId = id;
    }

    public int getId(){
        return mId;
    }

    /**
     * This must run before reDraw, which otherwise returns at once. For example, a 1280x720 bitmap
     * with an NCL size of 640x360 gives both ratios as 0.5.
     */
    public void setMainFrame(int x, int y, int NclWidth, int NclHeight){

        mIsMainFrame = true;

        mNclHeight = NclHeight;
        mNclWidth = NclWidth;

        mStartX = x;
        mStartY = y;

        mHeightRatio = (float)mNclHeight/(float)mHeight;
        mWidthRatio = (float)mNclWidth/(float)mWidth;
    }

    /**
     * _width and _height are not used. Only the position and NCL size change, the bitmap keeps its
     * size, and the view is not marked as the main frame.
     */
    public void resizeCanvas(int _x, int _y, int _width, int _height, int NclWidth, int NclHeight){
        mNclHeight = NclHeight;
        mNclWidth = NclWidth;

        mStartX = _x;
        mStartY = _y;

        mHeightRatio = (float)mNclHeight/(float)mHeight;
        mWidthRatio = (float)mNclWidth/(float)mWidth;
    }

    /**
     * View's own onDraw runs only after reDraw has run on a main-frame view. The bitmap reaches
     * the screen through reDraw, not here.
     */
    public void onDraw(Canvas canvas) {
        if (bDraw && mIsMainFrame)
            super.onDraw(canvas);
    }

    public Canvas getCanvas() {
        return mUiCanvas;
    }

    public void reDraw(Canvas canvas){
        if(mIsMainFrame == false)
            return;
        bDraw = true;

        canvas.scale(mWidthRatio,mHeightRatio);
        // The position is divided by the ratio because the canvas is already scaled. With a ratio
        // of 0.5 and mStartX of 100, the bitmap is drawn at 200 in scaled space, which lands at
        // 100 on the target.
        canvas.drawBitmap(mBitmap, (int)((float)mStartX/mWidthRatio), (int)((float)mStartY/mHeightRatio), mGlobalPaint);
        // Scaling by the reciprocals undoes the earlier scale, leaving the caller's canvas as it
        // was received, within float rounding.
        canvas.scale(1.0f/mWidthRatio, 1.0f/mHeightRatio);
    }

    /**
     * When all four arguments are zero, the whole bitmap is cleared; otherwise only the given
     * rectangle is. A paint with alpha 0 clears to transparent with CLEAR. Any other alpha writes
     * the paint color with SRC, which replaces pixels instead of blending. A background color that
     * has been set is repainted over the cleared area.
     */
    public void clear(int x, int y, int w, int h) {
        if(x==0 && y==0 && w==0 && h==0) {
            if (bClipped) {
                // The current clip bounds are kept so they can be applied again once the clear is
                // done.
                android.graphics.Rect oldClip = mUiCanvas.getClipBounds();
                mUiCanvas.clipRect(0, 0, mUiCanvas.getWidth(), mUiCanvas.getHeight());
                if (mLocalPaint.getAlpha() == 0)
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
                else
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);

                if(mBGColor!=Integer.MIN_VALUE)
                    drawBackground(0, 0, mUiCanvas.getWidth(), mUiCanvas.getHeight());

                mUiCanvas.clipRect(oldClip);
            } else {
                if (mLocalPaint.getAlpha() == 0)
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
                else
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);

                if(mBGColor!=Integer.MIN_VALUE)
                    drawBackground(0, 0, mWidth, mHeight);
            }
        }
        else {
            if (bClipped) {
                android.graphics.Rect oldClip = mUiCanvas.getClipBounds();
                mUiCanvas.clipRect(x, y, x + w, y + h);
                if (mLocalPaint.getAlpha() == 0)
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
                else
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);

                if(mBGColor!=Integer.MIN_VALUE)
                    drawBackground(x, y, w, h);
                // REPLACE puts the saved bounds back as the clip that persists.
                mUiCanvas.clipRect(oldClip, Region.Op.REPLACE);
            } else {
                // With no persistent clip, save and restore confine the temporary clip to this
                // call.
                mUiCanvas.save();
                mUiCanvas.clipRect(x, y, x + w, y + h);
                if (mLocalPaint.getAlpha() == 0)
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.CLEAR);
                else
                    mUiCanvas.drawColor(mLocalPaint.getColor(), PorterDuff.Mode.SRC);

                if(mBGColor!=Integer.MIN_VALUE)
                    drawBackground(x, y, w, h);
                mUiCanvas.restore();
            }
        }
    }

    /**
     * This draws the whole bitmap onto dest's canvas at (_x, _y) using this view's mGlobalPaint.
     * dest's global paint gets SRC_OVER for the call, and its mode is reset to null at the end.
     */
    public void composeBitmap(GingaCanvasView dest, int _x, int _y) {
        dest.getGlobalPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // If dest has a persistent clip, the bitmap is drawn directly, so that clip is left in
        // place.
        if (dest.isClipped()) {
            dest.getCanvas().translate(0, 0);
            if(mIsTransform)
            {
                // The transformed copy is sized to the mapped bounds, so a rotation can make it
                // larger than the source. The copy is recycled right after drawing.
                Bitmap _b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mMatrix, true);
                dest.getCanvas().drawBitmap(_b, _x, _y, mGlobalPaint);
                _b.recycle();
            }
            else
                dest.getCanvas().drawBitmap(mBitmap, _x, _y, mGlobalPaint);
        } else {
            dest.getCanvas().save();
            dest.getCanvas().translate(0, 0);
            if(mIsTransform)
            {
                Bitmap _b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mMatrix, true);
                dest.getCanvas().drawBitmap(_b, _x, _y, mGlobalPaint);
                _b.recycle();
            }
            else
                dest.getCanvas().drawBitmap(mBitmap, _x, _y, mGlobalPaint);

            dest.getCanvas().restore();
        }
        dest.getGlobalPaint().setXfermode(null);
    }

    /**
     * This copies the region (_x, _y, _width, _height) of this bitmap, transformed by mMatrix,
     * onto dest at (_dest_x, _dest_y). A zero width or height means up to the right or bottom edge
     * of the logical size.
     */
    public void cropBitmap(GingaCanvasView dest,int _x,int _y,int _width,int _height,int _dest_x,int _dest_y)
    {
        if(mBitmap==null)
            return ;

        if(_width==0)
        {
            _width = mWidth -_x;
            if(_width==0)
                return ;
        }

        if(_height==0)
        {
            _height = mHeight -_y;
            if(_height==0)
                return ;
        }

        // A negative origin trims the part that lies off the bitmap and shifts the destination by
        // the same amount. For example, _x of -10, width 50 and _dest_x of 5 become _x 0, width 40
        // and _dest_x 15.
        if(_x < 0)
        {
            _dest_x -= _x;
            _width += _x;
            _x = 0;
            if(_width <= 0)
                return ;
        }

        if(_y < 0)
        {
            _dest_y -= _y;
            _height += _y;
            _y=0;
            if(_height <= 0)
                return ;
        }

        // Bitmap.createBitmap throws if the region extends past the source, so the size is clamped
        // to the bitmap, and a region wholly outside it draws nothing.
        if(_y+_height>mBitmap.getHeight())
            _height = mBitmap.getHeight() - _y;

        if(_x+_width>mBitmap.getWidth())
            _width = mBitmap.getWidth() -_x;

        if(_width <= 0 || _height <= 0)
            return ;

        dest.getGlobalPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        if (dest.isClipped()) {
            dest.getCanvas().translate(0, 0);
            // The identity matrix is used unless a transform has been set.
            Bitmap _b = Bitmap.createBitmap(mBitmap, _x, _y, _width, _height, mMatrix, true);
            dest.getCanvas().drawBitmap(_b, _dest_x, _dest_y, mGlobalPaint);
            _b.recycle();
        } else {
            dest.getCanvas().save();
            dest.getCanvas().translate(0, 0);
            Bitmap _b = Bitmap.createBitmap(mBitmap, _x, _y, _width, _height, mMatrix, true);
            dest.getCanvas().drawBitmap(_b, _dest_x, _dest_y, mGlobalPaint);
            dest.getCanvas().restore();
            _b.recycle();
        }
        dest.getGlobalPaint().setXfermode(null);
    }

    /**
     * The color is stored and the whole logical area is filled with it at once.
     */
    public void setBackground( int r, int g, int b, int a) {
        mBGColor = Color.argb(a, r, g, b);
        drawBackground(0, 0, mWidth, mHeight);
    }

    /**
     * The paint color is borrowed and then restored, so later drawing keeps its own color.
     */
    private void drawBackground(int x, int y, int w, int h) {
        int tempColor = mLocalPaint.getColor();
        mLocalPaint.setColor(mBGColor);
        drawRect(1, x, y, w, h);
        mLocalPaint.setColor(tempColor);
    }

    /**
     * save() pushes a state that is not popped here. REPLACE discards any earlier clip instead of
     * intersecting with it.
     */
    public void clipBitmap(int x, int y, int w, int h) {
        mUiCanvas.save();
        mUiCanvas.translate(0,0);
        mUiCanvas.clipRect(x, y, (x+w), (y+h), Region.Op.REPLACE);
        bClipped = true;
    }

    public void drawLine(int x0, int y0, int x1, int y1) {
        mUiCanvas.drawLine(x0, y0, x1, y1, mLocalPaint);
    }

    /**
     * fill 0 draws an outline and any other value draws a filled shape. The paint's previous style
     * is restored afterwards.
     */
    public void drawRect(int fill, int x, int y, int w, int h) {
        Paint.Style oldstyle = mLocalPaint.getStyle();
        if(fill == 0)
            mLocalPaint.setStyle(Paint.Style.STROKE);
        else
            mLocalPaint.setStyle(Paint.Style.FILL);

        mUiCanvas.drawRect(new Rect(x, y, x + w, y + h), mLocalPaint);
        mLocalPaint.setStyle(oldstyle);
    }

    /**
     * y marks the top of the text. ascent is negative, so the baseline moves down: with ascent -20
     * and y 10, the baseline is at 30.
     */
    public void drawText(int x, int y, String txt) {
        Paint.FontMetricsInt metrics = mLocalPaint.getFontMetricsInt();
        mUiCanvas.drawText(txt, x, y - metrics.ascent, mLocalPaint);
    }

    /**
     * When one target dimension is 0, the other dimension's factor is used for both axes to keep
     * the aspect ratio. For example, with a logical size of 200x100, w 0 and h 50, both factors
     * are 0.5.
     */
    public void resizeImage(double w, double h) {
        float newW, newH;
        if(w==0){
            newW = newH = (float)h/mHeight;
        }
        else if(h==0) {
            newW = newH = (float)w/mWidth;
        }else {
            newW  = (float)w/mWidth;
            newH = (float)h/mHeight;
        }
        mMatrix.setScale(newW, newH);
        mIsTransform = true;
    }

    /**
     * If both flags are false, the matrix is left as it was, but the transform is still marked as
     * active.
     */
    public void flipImage( boolean isH, boolean isV){
        if(isV==true && isH==true)
            mMatrix.setScale(-1,-1);
        else if(isV==true)
            mMatrix.setScale(1,-1);
        else if(isH==true)
            mMatrix.setScale(-1,1);

        mIsTransform = true;
    }

    public void rotateImage(int degree){
        // The rotation turns about the centre of the logical size.
        mMatrix.setRotate(degree, mWidth / 2f, mHeight / 2f);

        mIsTransform = true;
    }

    public void setLocalPaint(Paint paint) {
        mLocalPaint = paint;
    }

    public Paint getLocalPaint() {
        return mLocalPaint;
    }

    public Paint getGlobalPaint(){ return mGlobalPaint;}

    public boolean isClipped() {
        return bClipped;
    }

    /**
     * This only stores the flag, and no drawing here depends on it.
     */
    public void setRemove(boolean val){ mIsRemoved = val; }

    public boolean isRemoved(){ return mIsRemoved; }

    /**
     * This also recycles a bitmap that was handed to a constructor, and later drawing on this view
     * then fails.
     */
    public void destroy(){
        if(mBitmap!=null)
            mBitmap.recycle();
    }

    public void setViewType(int viewType){ mViewType = viewType; }
    public int  getViewType() { return mViewType; }

    public void setZIndex(int zIndex){ mZIndex=zIndex;}
    public int getZIndex(){return mZIndex;}

}
