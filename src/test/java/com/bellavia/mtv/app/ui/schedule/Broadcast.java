/*
 * Shared fixture for the schedule tests. It holds the broadcast text that TvRule puts on the air,
 * with event starts computed from the minute the fixture is made, and ms(), which turns the same
 * minute offsets into epoch milliseconds for reservations and alarms. rows() lays a ListView out
 * and reads the rows it actually shows.
 */
package com.bellavia.mtv.app.ui.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** A broadcast with events on two channels, timed from the current minute, and list helpers. */
final class Broadcast {
    /**
     * Truncated to the minute because event starts are written to the minute, so ms(n) matches
     * exactly the start of an event placed n minutes out.
     */
    final LocalDateTime base = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    /** Channel 20: one event on air, two later today, a six-hour one tomorrow; channel 33: two services. */
    final String text = "channel 20 quality=72\n"
            + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=Cultura\n"
            + event(1, -30, "1:00", "Jornal") + event(2, 30, "1:00", "Novela") + event(3, 120, "1:00", "Esporte")
            + event(4, 25 * 60, "6:00", "Maratona")
            + "channel 33 quality=45\n"
            + "  service nid=0x7fe2 tsid=0x7fe2 sid=0xe880 rc=7 name=Sete\n" + event(5, 180, "1:00", "Filme")
            + "  service nid=0x7fe2 tsid=0x7fe2 sid=0xe881 rc=8 name=Oito\n" + event(6, 180, "1:00", "Desenho");

    private String event(int id, int minutes, String duration, String name) {
        // For a base of 10:07 and 30 minutes the start reads …T10:37; the duration is given as
        // hours:minutes.
        return "    event id=" + id + " start=" + base.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
                + " dur=" + duration + " name=" + name + " about=\"About " + name + "\"\n";
    }

    /** The time, in ms, that many minutes from the base minute. */
    long ms(int minutes) {
        // Uses the system default zone, the same zone LocalDateTime.now() used when base was read.
        return base.plusMinutes(minutes).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Lays the list out and gives the text of the view with that id in each shown row. */
    static List<String> rows(ListView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the list an exact 800x2000 box; only the rows that fit get child views, and only
        // those are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
