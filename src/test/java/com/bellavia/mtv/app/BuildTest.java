/*
 * Checks that the app builds into a working whole under Robolectric with two end-to-end probes.
 * One test writes a channel through DBChannelManager and reads it back by its physical number and
 * service ID. The other confirms that StartActivity's first act is to start MainActivity. Both
 * tests run with the TvRule field in place.
 */
package com.bellavia.mtv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's manifest, resources and provider, as Robolectric loads them. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Rule
    public final TvRule tv = new TvRule();

    @Test
    public void channelInsertedThroughTheProviderIsFoundAgain() {
        Context context = RuntimeEnvironment.getApplication();
        DBChannel channel = new DBChannel();
        channel.mPhysicalNum = 20;
        channel.mServiceID = 0xe760;
        channel.mChannelName = "Cultura";
        DBChannelManager.Insert(context, channel);

        // The query carries only the two keys and leaves the name unset, so the name assertion
        // proves find fetched it from storage rather than echoing the query.
        DBChannel query = new DBChannel();
        query.mPhysicalNum = 20;
        query.mServiceID = 0xe760;
        DBChannel found = DBChannelManager.find(context, query);
        assertNotNull(found);
        assertEquals("Cultura", found.mChannelName);
        // Exactly one row, because the insert above is the only one made in this test.
        assertEquals(1, DBChannelManager.getCount(context));
    }

    @Test
    public void launcherAsksForTheMainScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // getNextStartedActivity returns the intent StartActivity fired during setup. If nothing
        // was started it is null, and the next line throws.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
