/*
 * Robolectric tests of the app's start, driven through TvRule: each puts a broadcast text on the
 * air, starts the app, then reads the database, preferences and views that result. The first test
 * checks that a first run scans both channels of the text, keeps channel 20 as the last channel
 * and hides the search animation. The second checks that the overlay opened from the main screen
 * is the shortcut screen and carries a signal strength extra.
 */
package com.bellavia.mtv.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

    /**
     * Two channels with one service each: the scan is expected to store both and to keep channel
     * 20, the first listed, as the last channel.
     */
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
        // The overlay's own starting intent is read, so the extra checked is the one MainActivity
        // put in.
        Intent overlay = TvRule.overlay(main).get().getIntent();
        assertEquals(ShortCutActivity.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.hasExtra("com.bellavia.mtv.app.condor.DTV_SIGNAL_STRENGTH"));
    }
}
