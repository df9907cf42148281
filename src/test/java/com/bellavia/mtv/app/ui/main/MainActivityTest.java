package com.bellavia.mtv.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher, main screen, first-run scan, and the first channel playing. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TvRule tv = new TvRule();

    private static final String AIR = "channel 20 quality=72\n"
            + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=Cultura\n"
            + "channel 33 quality=45\n"
            + "  service nid=0x7fe2 tsid=0x7fe2 sid=0xe880 rc=7 name=Sete\n";

    @Test
    public void firstRunScansAndPlaysTheFirstChannel() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        assertEquals(2, DBChannelManager.getCount(main));
        assertEquals(20, MTVPreferences.getLastChannel(main).mPhysicalNum);
        assertEquals(View.GONE, main.findViewById(R.id.channel_search_ani).getVisibility());
    }

    @Test
    public void aTapOnTheScreenOpensTheShortcutOverlay() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        View clean = (View) main.findViewById(R.id.cleanview_dsmccc).getParent();
        long now = SystemClock.uptimeMillis();
        clean.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        clean.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShortCutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("com.bellavia.mtv.app.condor.DTV_SIGNAL_STRENGTH"));
    }
}
