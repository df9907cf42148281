/*
 * Drives the channel list screen end to end on a simulated broadcast. Each test airs a lineup
 * through the TvRule, starts the app and opens the overlay. It then taps the overlay's channel
 * list button and builds ChannelListActivity from the intent that tap started for a result. The
 * list fills asynchronously, so rows() polls with idleUntil until the adapter and the laid-out
 * children both reach the expected count. The tests then check what the rows show against the
 * stored channels and favourites, the last channel kept in preferences, and the main screen's
 * picture placement.
 */
package com.bellavia.mtv.app.ui.channel;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavorite;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The channel list opened from the overlay: its two tabs, a row tap, favourites, the preview and the rescan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough for the list to lay out all four rows
public class ChannelListTest {
    /**
     * Supplies the air, startApp, overlay, dialog and idle helpers used throughout.
     */
    @Rule
    public final TvRule tv = new TvRule();

    /**
     * Main screen started by the latest channelList call; the tests read its picture and its
     * search animation after the list has acted on it.
     */
    private MainActivity main;

    /** Starts the app and opens the channel list from the overlay's channel list button. */
    private ActivityController<ChannelListActivity> channelList() throws Exception {
        return channelList(TvRule.LIVE_AIR);
    }

    /**
     * The order matters. The air is set before the app starts so its first run sees that lineup,
     * and the overlay must be open before its button can be clicked. The list is built by hand
     * from the recorded for-result intent, because Robolectric records started activities but does
     * not launch them.
     */
    private ActivityController<ChannelListActivity> channelList(String air) throws Exception {
        tv.air(air);
        main = tv.startApp().get();
        ShortCutActivity overlay = TvRule.overlay(main).get();
        overlay.findViewById(R.id.channel_list).performClick();
        return Robolectric.buildActivity(ChannelListActivity.class,
                shadowOf(overlay).getNextStartedActivityForResult().intent).setup();
    }

    /** The rows shown, once the loader has filled the list with that many. */
    private static List<View> rows(ChannelListActivity list, int count) {
        ListView view = list.findViewById(R.id.channel_list);
        // All three conditions must hold. The adapter count can reach the target before the
        // ListView has laid out its children, and getChildAt would then return null. With a count
        // of 0 this waits for an emptied list.
        idleUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() == count && view.getChildCount() == count);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++)
            rows.add(view.getChildAt(i));
        return rows;
    }

    private static String name(View row) {
        // Each row has two name views. The one read depends on whether non_watching_channel is
        // visible: channel_name when it is, channel_name2 otherwise.
        TextView name = row.findViewById(row.findViewById(R.id.non_watching_channel).getVisibility() == View.VISIBLE
                ? R.id.channel_name : R.id.channel_name2);
        return name.getText().toString();
    }

    /**
     * Reads the channel back from storage by service ID rather than from the row, so favourite
     * flags are checked where they persist. Returns null if no stored channel has that ID.
     */
    private static DBChannel stored(ChannelListActivity list, int sid) {
        for (DBChannel c : DBChannelManager.getAllChannels(list))
            if (c.mServiceID == sid)
                return c;
        return null;
    }

    @Test
    public void bothTabsLoadARowTapTunesAndTheFavouriteIconAddsAndRemoves() throws Exception {
        ChannelListActivity list = channelList().get();
        List<View> rows = rows(list, 4);
        List<String> names = new ArrayList<>();
        for (View row : rows)
            names.add(name(row));
        // Four rows, one per stored service, each as "number name" in list order.
        assertEquals("[5 Cultura, 7 Sete, 8 Sete Mais, 9 Nove]", names.toString());

        // Row 2 is 8 Sete Mais, service 0xe881. Its favourite icon must both set the channel's
        // flag and add a favourite record, and both are checked next.
        rows.get(2).findViewById(R.id.channel_favorite_icon).performClick();
        assertEquals(1, stored(list, 0xe881).mFavorite);
        DBFavorite key = new DBFavorite();
        key.mServiceID = 0xe881;
        assertNotNull(DBFavoriteManager.find(list, key));

        // The second tab lists only favourites, so it must now hold exactly the channel just
        // marked.
        list.findViewById(R.id.channel_tab_2).performClick();
        View favourite = rows(list, 1).get(0);
        assertEquals("8 Sete Mais", name(favourite));
        favourite.findViewById(R.id.non_watching_channel).performClick();
        // Tuning completes asynchronously. The last channel becoming 0xe881 shows the choice was
        // saved, and the main screen's search animation hiding shows the switch finished.
        idleUntil(() -> MTVPreferences.getLastChannel(list).mServiceID == 0xe881
                && main.findViewById(R.id.channel_search_ani).getVisibility() == View.GONE);

        // The row is looked up afresh rather than reused, so the click lands on the view currently
        // in the list.
        favourite = rows(list, 1).get(0);
        // In the favourites tab the icon is channel_favorite_icon2. Removing the favourite empties
        // the tab, which rows(list, 0) waits for before both stores are checked.
        favourite.findViewById(R.id.channel_favorite_icon2).performClick();
        rows(list, 0);
        assertEquals(0, stored(list, 0xe881).mFavorite);
        assertNull(DBFavoriteManager.find(list, key));
    }

    @Test
    @Config(qualifiers = "+port-xhdpi")
    public void thePreviewMovesThePictureUntilTheListClosesAndTheListKeepsTheStoredContrast() throws Exception {
        // Contrast is stored before the app starts. The list window's alpha must then be that
        // value over 255, here 128/255 ≈ 0.502.
        MTVPreferences.setContrast(RuntimeEnvironment.getApplication(), 128f);
        ActivityController<ChannelListActivity> controller = channelList();
        ChannelListActivity list = controller.get();
        assertEquals(128f / 255f, list.getWindow().getAttributes().alpha, 0.001f);

        View picture = main.findViewById(R.id.surfaceview);
        // Before any tap, the picture already sits on the first row's preview.
        assertPictureOn(rows(list, 4).get(0).findViewById(R.id.channel_preview), picture);

        // a row tapped plays, and the picture moves onto its preview
        rows(list, 4).get(1).findViewById(R.id.non_watching_channel).performClick();
        View preview = rows(list, 4).get(1).findViewById(R.id.channel_preview);
        // Both the player state and the preview's visibility are polled, because tuning and layout
        // finish on later looper turns.
        idleUntil(() -> MtvController.getInstance().getPlayerState() == 5 && preview.isShown());
        assertPictureOn(preview, picture);

        // Tapping the preview only marks the list as finishing. Robolectric does not run the rest
        // of the lifecycle on finish, so the controller drives it to destroy by hand.
        preview.performClick();
        assertTrue(list.isFinishing());
        controller.pause().stop().destroy();
        // back to the whole screen, which TVSurface takes as landscape: the portrait height and the status bar
        Resources res = main.getResources();
        // In portrait the full-screen picture is turned: its height equals the display width, and
        // its width equals the display height plus the status bar. For example, an 1280-pixel-high
        // display with a 50-pixel status bar expects a width of 1330.
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        idleUntil(() -> picture.getLayoutParams().height == res.getDisplayMetrics().widthPixels);
        assertEquals(res.getDisplayMetrics().heightPixels + statusBar, picture.getLayoutParams().width);
    }

    /** Waits until the picture is placed on the preview: its visible top, left and right, and its full height. */
    private static void assertPictureOn(View preview, View picture) {
        // Polls until the preview is visible and the picture's top margin and width match the
        // preview's visible rectangle, then compares the whole placement. The expected height
        // comes from the preview's own height rather than the visible rectangle, so a preview
        // clipped at the bottom still expects its full height.
        Rect region = new Rect();
        idleUntil(() -> preview.getGlobalVisibleRect(region) && ((FrameLayout.LayoutParams) picture.getLayoutParams()).topMargin == region.top
                && picture.getLayoutParams().width == region.width());
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) picture.getLayoutParams();
        assertEquals(new Rect(region.left, region.top, region.right, region.top + preview.getHeight()),
                new Rect(placed.leftMargin, placed.topMargin, placed.leftMargin + placed.width, placed.topMargin + placed.height));
    }

    /** The one programme of the watched channel has ended: the row shows no programme on air, and its arrow still reaches it. */
    @Test
    public void aSingleProgrammeThatHasEndedIsNotShownAsOnAir() throws Exception {
        // Adds one event line under Cultura's service in the air text. If "name=Cultura" followed
        // by a newline were absent, replace would change nothing and the wait on the programme
        // count below would never be met.
        ChannelListActivity list = channelList(TvRule.LIVE_AIR.replace("name=Cultura\n",
                "name=Cultura\n    event id=1 start=2025-03-01T20:00 dur=1:00 name=Jornal\n")).get();
        // Programmes are stored asynchronously, so rows are read only once exactly one exists.
        idleUntil(() -> DBProgramManager.getCount(list) == 1);
        View row = rows(list, 4).get(0);
        TextView time = row.findViewById(R.id.channel_time);
        idleUntil(() -> list.getString(R.string.no_schedule_time).equals(time.getText().toString()));
        // The right arrow stays enabled even though nothing is on air, and clicking it must bring
        // the ended programme's name into the description.
        assertTrue(row.findViewById(R.id.channel_right_item).isEnabled());
        row.findViewById(R.id.channel_right_item).performClick();
        // The row is re-read after the click so the description view belongs to the current row.
        TextView description = rows(list, 4).get(0).findViewById(R.id.channel_description);
        idleUntil(() -> description.getText().toString().startsWith("Jornal"));
    }

    @Test
    public void theRefreshButtonRescansAndRestoresTheFavourites() throws Exception {
        ChannelListActivity list = channelList().get();
        // Row 3 is 9 Nove, service 0xe8c0, which is marked favourite before the rescan.
        rows(list, 4).get(3).findViewById(R.id.channel_favorite_icon).performClick();
        list.findViewById(R.id.channel_refresh).performClick();
        assertNotNull(TvRule.dialog(R.string.search_channels));
        // The store is already empty while the search dialog is up. The dialog closing and the
        // count returning to 4 mark the end of the rescan.
        assertEquals(0, DBChannelManager.getCount(list));
        idleUntil(() -> TvRule.dialog(R.string.search_channels) == null && DBChannelManager.getCount(list) == 4);
        assertEquals("4 channels found", ShadowToast.getTextOfLatestToast());
        // The favourite on 0xe8c0 survives the rescan, while 0xe881, never marked here, stays 0.
        // This shows favourites are restored per service, not set on every channel.
        assertEquals(1, stored(list, 0xe8c0).mFavorite);
        assertEquals(0, stored(list, 0xe881).mFavorite);
        assertEquals("5 Cultura", name(rows(list, 4).get(0)));
    }
}
