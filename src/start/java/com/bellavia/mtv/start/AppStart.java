/*
 * Runs one full start of the app under Robolectric and reports what came of it. TvRule.startApp
 * walks the first run until a channel plays; the channel table is then printed row by row, and the
 * last-channel preference is looked up to name what plays. The screen picture is built in three
 * layers on one bitmap and written as a PNG.
 */
package com.bellavia.mtv.start;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.stubs.ShadowBitmapSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs the app in Robolectric, its host here, from its launcher over the stand-ins, on the
 * broadcast file named by -Dmtv.air: the first run's scan, then the first channel playing. Prints
 * what the main screen shows and saves a picture of it as target/main-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class AppStart {
    @Rule
    public final TvRule tv = new TvRule();

    @Test
    public void start() throws IOException {
        MainActivity main = tv.startApp().get();

        System.out.println("Channels found:");
        // The query takes every column in PROJECTION and every row, with no filter; the service id
        // is printed in hex, so 59232 shows as 0xe760.
        try (Cursor rows = main.getContentResolver().query(DBChannel.CONTENT_URI, DBChannel.PROJECTION, null, null, null)) {
            while (rows.moveToNext()) {
                DBChannel channel = DBChannel.builder(rows);
                System.out.println("  " + channel.mVirtualNum + " " + channel.mChannelName
                        + " (physical " + channel.mPhysicalNum + ", service 0x" + Integer.toHexString(channel.mServiceID) + ")");
            }
        }
        // The playing channel is the one MTVPreferences holds as the last channel, looked up in
        // the database.
        DBChannel tuned = DBChannelManager.find(main, MTVPreferences.getLastChannel(main));
        System.out.println("Playing: " + tuned.mVirtualNum + " " + tuned.mChannelName);

        // The TV picture is on a surface behind the window, so it is laid in after the window, and
        // the clean view over it again.
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        View surface = main.findViewById(R.id.surfaceview);
        // The surface's pixels come from the shadow's fake holder; when that holds no bitmap, the
        // layer is skipped.
        Bitmap tv = ((ShadowBitmapSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().getBitmap();
        View clean = (View) main.findViewById(R.id.cleanview_dsmccc).getParent();
        int[] at = new int[2];
        // The array at is reused, first for the surface's window position and then for the clean
        // view's.
        surface.getLocationInWindow(at);
        if (tv != null)
            canvas.drawBitmap(tv, at[0], at[1], null);
        clean.getLocationInWindow(at);
        // The canvas is shifted to the clean view's window position because View.draw paints at
        // the view's own origin.
        canvas.translate(at[0], at[1]);
        clean.draw(canvas);
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
    }
}
