// Stands in for the display surface behind android.view.SurfaceView (Robolectric's own shadow gives
// no canvas and no callbacks): the holder's lockCanvas draws into a Bitmap the size of the view, and
// the surface is created (surfaceCreated, surfaceChanged) when the view is attached to its window and
// destroyed (surfaceDestroyed) when it is detached, so TVSurface and the Ginga canvas run.
package com.bellavia.mtv.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    /** A holder whose canvas draws into the surface's bitmap. */
    public class BitmapHolder extends FakeSurfaceHolder {
        private Bitmap bitmap;
        private int posted;

        /**
         * Android's holder returns null while no surface exists, but this one always returns a
         * canvas, even before the view is attached.
         */
        @Override
        public Canvas lockCanvas() {
            Rect frame = getSurfaceFrame();
            if (bitmap == null || bitmap.getWidth() != frame.width() || bitmap.getHeight() != frame.height())
                bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        /**
         * The dirty rectangle is ignored and the whole bitmap comes back, where Android preserves
         * the pixels outside that rectangle.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /**
         * A post only counts here and nothing reaches a screen, where Android shows the drawn
         * frame.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        /** The view's size, or the display's before layout. */
        @Override
        public Rect getSurfaceFrame() {
            int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
            return new Rect(0, 0, width, height);
        }

        /** What was drawn last, or null before the first lockCanvas. */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /** How many canvases were posted. */
        public int getPosted() {
            return posted;
        }
    }

    @RealObject
    private SurfaceView view;
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public BitmapHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        Rect frame = holder.getSurfaceFrame();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
            c.surfaceCreated(holder);
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, frame.width(), frame.height());
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
            c.surfaceDestroyed(holder);
        Shadow.directlyOn(view, SurfaceView.class, "onDetachedFromWindow");
    }
}
