/*
 * Checks the home-screen widget under Robolectric. The app first runs once on an air where a
 * programme is in progress, then closes. A widget is then created and updated through the real
 * update broadcast, and every tap is followed by draining the main looper before the view is read.
 * The last tap opens the app by intent, and the test restarts it from that intent to check which
 * channel it tunes.
 */
package com.bellavia.mtv.app.ui.widget;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.widget.WidgetMobileTV;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home-screen widget: the channel, its programme on air and its picture; up/down; open. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public final TvRule tv = new TvRule();

    /**
     * Reads a label of the rendered widget; the id must name a TextView or the cast throws.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps a button of the widget (0: none), lets the broadcasts run, and gives the widget as shown then. */
    private static View click(AppWidgetManager manager, int id, int button) {
        // Button 0 skips the tap, so a call with 0 only drains the looper, as after the update
        // broadcast.
        if (button != 0)
            shadowOf(manager).getViewFor(id).findViewById(button).performClick();
        // Taps and broadcasts only queue work on the main looper; without idling, the view read
        // next would still show the previous state.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getViewFor(id);
    }

    @Test
    public void itShowsTheChannelItsProgrammeAndPictureStepsChannelsAndOpensTheTvOnOne() throws Exception {
        // Adds to the Cultura service an event that began ten minutes ago and lasts an hour, so it
        // is on air whenever the test runs.
        tv.air(TvRule.LIVE_AIR.replace("name=Cultura\n", "name=Cultura\n    event id=1 start="
                + LocalDateTime.now().minusMinutes(10).truncatedTo(ChronoUnit.MINUTES) + " dur=1:00 name=Jornal\n"));
        ActivityController<MainActivity> app = tv.startApp();
        // The widget reads programmes from the database, so the test waits until the event is
        // stored for channel 20, service 0xe760.
        idleUntil(() -> DBProgramManager.getCurrentProgram(app.get(), 20, 0xe760, System.currentTimeMillis()) != null);
        TvRule.overlay(app.get());
        TvRule.close(app);

        Application context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(WidgetMobileTV.class, R.layout.widget);
        // Handled only when click idles the looper.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetMobileTV.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        View widget = click(manager, id, 0);
        assertEquals("Cultura", text(widget, R.id.widget_program));
        assertEquals("Jornal", text(widget, R.id.widget_program_detail));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_preview).getVisibility());

        widget = click(manager, id, R.id.widget_ch_up);
        assertEquals("Sete", text(widget, R.id.widget_program));
        assertEquals("MobileTV", text(widget, R.id.widget_program_detail));
        // A service with no programme on air shows MobileTV as detail and hides the picture.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_preview).getVisibility());
        // channel 33 carries Sete and Sete Mais: each is a step of its own both ways
        assertEquals("Sete Mais", text(click(manager, id, R.id.widget_ch_up), R.id.widget_program));
        assertEquals("Nove", text(click(manager, id, R.id.widget_ch_up), R.id.widget_program));
        assertEquals("Sete Mais", text(click(manager, id, R.id.widget_ch_down), R.id.widget_program));
        assertEquals("Sete", text(click(manager, id, R.id.widget_ch_down), R.id.widget_program));
        widget = click(manager, id, R.id.widget_ch_up);
        assertEquals("Sete Mais", text(widget, R.id.widget_program));

        click(manager, id, R.id.widget_ch);
        // The channel area starts an activity, so its intent is taken from the started-activity
        // queue.
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals("com.bellavia.mtv.app.condor.DTV_START", open.getAction());
        MainActivity main = TvRule.startAgain(open).get();
        idleUntil(() -> MtvController.getInstance().getPlayerState() == 5
                && TvRule.level(main, R.id.rec_signal_status_view) == 2);
        // Service 0xe881 is the one the widget was left on, so the app opens on the widget's
        // selection.
        assertEquals(0xe881, MTVPreferences.getLastChannel(main).mServiceID);
    }
}
