/*
 * Robolectric tests of channel thumbnails, run in native graphics mode so that bitmaps hold real
 * pixels. A thumbnail is a file named after the physical channel under the thumbnail path. It is
 * written when the overlay opens on a playing channel or when the controller captures a frame, and
 * the home screen widget shows it. The tuner library's raw frame buffer is also fed in directly to
 * check the picture it becomes. Every test compares a middle pixel with PICTURE through
 * assertColor.
 */
package com.bellavia.mtv.app.ui.record;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.widget.WidgetMobileTV;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Channel thumbnails: the frame the overlay takes, shown by the widget, and a captured frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {
    @Rule
    public final TvRule tv = new TvRule();

    private static final String AIR = "channel 20 quality=72\n"
            + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=Cultura\n";
    /** The colour of service 0xe760's picture in the stand-ins. */
    private static final int PICTURE = 0x639c59;

    @Test
    public void theOverlayOnAPlayingChannelStoresItsFrameAsTheThumbnailTheWidgetShows() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        // 20 is Cultura's physical channel in AIR and the only channel there.
        File thumbnail = new File(CommonType.THUMBNAIL_PATH, "20.thm");
        assertFalse(thumbnail.exists());
        // Opening the overlay is enough to write the file; no button is pressed.
        TvRule.overlay(main);
        assertTrue(thumbnail.exists());

        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        int widget = shadowOf(widgets).createWidget(WidgetMobileTV.class, R.layout.widget);
        // Idles so the widget provider's update has run before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre pixel is checked so that edges and scaling borders don't affect the result.
        assertColor(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void aCapturedFrameIsStoredAsTheChannelThumbnail() throws Exception {
        tv.air(AIR);
        tv.startApp();
        File thumbnail = new File(CommonType.THUMBNAIL_PATH, "20.thm");
        // no screen of the app asks for a capture; the controller's own call does
        MtvController.getInstance().captureScreen();
        // The file is polled until it has bytes, then decoded back into a bitmap.
        idleUntil(() -> thumbnail.length() > 0);
        Bitmap stored = BitmapFactory.decodeFile(thumbnail.getPath());
        assertColor(stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
    }

    @Test
    public void aFrameBufferOfTheTunerLibraryBecomesItsPictureTurnedToLandscape() throws Exception {
        tv.air(AIR);
        // Only the tuner is started, with no activity; the listener is then replaced so the frame
        // reaches the test.
        assertTrue(MtvController.getInstance().initializeTV(RuntimeEnvironment.getApplication()));
        Bitmap[] frame = new Bitmap[1];
        // A dynamic proxy implements the listener, keeps only the frame callback and returns null
        // for every other method.
        Jelly.getInstance().setListerner((Jelly.JellyListener) Proxy.newProxyInstance(Jelly.class.getClassLoader(),
                new Class<?>[] {Jelly.JellyListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onFrameBufferReceived"))
                        frame[0] = (Bitmap) args[0];
                    return null;
                }));
        // a 320x480 RGB_565 frame of the picture, as the library delivers it
        int pixel = (PICTURE >> 8 & 0xf800) | (PICTURE >> 5 & 0x07e0) | (PICTURE >> 3 & 0x001f);
        // pixel holds PICTURE as RGB_565: red's top 5 bits at 11–15, green's top 6 at 5–10, blue's
        // top 5 at 0–4, so a red byte of 0xff gives 0xff0000 >> 8 & 0xf800 = 0xf800. The buffer is
        // 320 by 480 pixels at 2 bytes each, every pixel written low byte first.
        byte[] buffer = new byte[320 * 480 * 2];
        for (int i = 0; i < buffer.length; i += 2) {
            buffer[i] = (byte) pixel;
            buffer[i + 1] = (byte) (pixel >> 8);
        }
        // The private callback is invoked by reflection with the buffer and its length, the way
        // the library calls it.
        ReflectionHelpers.callInstanceMethod(Jelly.getInstance(), "onFrameBufferReceived",
                ClassParameter.from(byte[].class, buffer), ClassParameter.from(int.class, buffer.length));
        idleUntil(() -> frame[0] != null);
        // A 320x480 buffer that comes out 480 wide has been turned to a 480x320 landscape picture,
        // whose middle is (240, 160).
        assertEquals(480, frame[0].getWidth());
        assertColor(frame[0].getPixel(240, 160));
    }

    /** The picture's colour, give or take the JPEG and RGB_565 rounding. */
    private static void assertColor(int pixel) {
        // A tolerance of 12 per channel covers RGB_565, which drops up to 7 from red and blue and
        // up to 3 from green, plus JPEG rounding in the stored thumbnail.
        int[] want = {Color.red(PICTURE), Color.green(PICTURE), Color.blue(PICTURE)};
        int[] got = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        for (int i = 0; i < 3; i++)
            assertTrue(Integer.toHexString(pixel), Math.abs(want[i] - got[i]) <= 12);
    }
}
