package com.bellavia.mtv.app.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Boot: the stored reservations' alarms are set again, the passed ones deleted. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Rule
    public final TvRule tv = new TvRule();
    private final Broadcast air = new Broadcast();

    @Test
    public void bootSetsTheAlarmsOfStoredReservationsAgainAndDeletesPassedOnes() throws Exception {
        tv.air(air.text);
        ActivityController<MainActivity> started = tv.startApp();
        DBChannel cultura = DBChannelManager.getAllChannels(started.get())[0];
        MTVReservation.addReservation(started.get(), cultura, air.ms(30), air.ms(90), "Novela", 0, 2);
        // one whose time passed while the phone was off
        DBReserveManager.updateOrInsert(started.get(), new DBReservation(20, cultura.mVirtualNum, 0xe760, 0x7fe1, 0x7fe1,
                air.ms(-30), air.ms(30), "Cultura", "Jornal", 1, 0));
        ReservationDueTest.close(started);

        // the phone restarts: the alarms are gone
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(a.operation);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(air.ms(30) - 20000), TvRule.alarmTimes());
        DBReservation[] kept = DBReserveManager.getAllReserves(app);
        assertEquals(1, kept.length);
        assertEquals("Novela", kept[0].mPgmName);
        assertEquals(MTVService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
