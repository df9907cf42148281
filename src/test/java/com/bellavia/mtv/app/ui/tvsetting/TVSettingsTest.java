/*
 * Robolectric tests of the TV settings screen and of what each setting changes on the TV screen,
 * the overlay, the player and the analytics log. Settings are reached as a user would reach them:
 * openShortcut opens the overlay over MainActivity and pauses the main screen, and openSettings
 * goes through the overlay's menu and builds TVSettingActivity from the intent the overlay
 * started. closeSettings hands each result back up that chain, resumes the main screen and
 * destroys the other two. The fields hold that chain between the helpers, so every closeSettings
 * must follow an openSettings. Dialogs are answered through pick, password and TvRule.answer, and
 * each helper idles the main looper so posted work runs before the asserts.
 */
package com.bellavia.mtv.app.ui.tvsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bellavia.mtv.TvRule.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.app.ui.condor.tvsetting.TVSettingActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** TV settings and what each takes effect on: parental lock, captions, sleep timer, battery limit, usage. */
@RunWith(RobolectricTestRunner.class)
public class TVSettingsTest {
    @Rule
    public final TvRule tv = new TvRule();

    private ActivityController<MainActivity> main;
    private ActivityController<ShortCutActivity> shortcut;
    private ActivityController<TVSettingActivity> settings;
    /**
     * The intents that started the overlay and the settings, kept so closeSettings can deliver
     * each result to the activity that started it.
     */
    private Intent shortcutIntent;
    private Intent settingsIntent;

    /**
     * Two channels; the first service has an interactive application under stubs/air/ncl and a
     * caption line, which the interactive and caption tests use.
     */
    private static final String AIR = "channel 20 quality=72\n"
            + "  service nid=1 tsid=1 sid=0xe760 rc=5 name=Cultura ginga=" + Paths.get("stubs/air/ncl").toAbsolutePath() + "\n"
            + "    caption at=0 text=\"Boa noite.\"\n"
            + "channel 33 quality=60\n"
            + "  service nid=2 tsid=2 sid=0xe880 rc=7 name=Sete\n";

    /** Ratio, brightness, contrast, language, interactive service and storage: each stored and applied. */
    @Test
    public void eachSettingIsStoredAndTakesEffect() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        // Waiting until the interactive download completes lets the later switch-off show as a
        // change of state.
        TvRule.idleUntil(() -> CommonType.DSMCC_Info.mState == CommonType.DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED);
        TVSettingActivity s = openSettings();

        click(s, R.id.setting_text_ratio);
        pick(1);
        assertEquals(1, MTVPreferences.getScreenSize(s));
        ViewGroup.LayoutParams picture = main.get().findViewById(R.id.surfaceview).getLayoutParams();
        // Ratio choice 1 makes the picture 4:3: a height of 300 gives a width of 300 / 3 * 4 =
        // 400, with integer division done first.
        assertEquals(picture.height / 3 * 4, picture.width);

        ((SeekBar) s.findViewById(R.id.setting_seek_brilho)).setProgress(0);
        ((SeekBar) s.findViewById(R.id.setting_seek_contraste)).setProgress(0);
        // Progress 0 on both bars gives the lowest values: 10/255 for brightness and 50/255 for
        // alpha.
        assertEquals(10 / 255f, s.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(50 / 255f, s.getWindow().getAttributes().alpha, 1e-6);

        click(s, R.id.setting_text_language);
        pick(2);
        assertEquals(2, MTVPreferences.getMultiLanguage(s));

        click(s, R.id.setting_interactive);
        assertFalse(MTVPreferences.getInteractiveServiceOn(s));
        // Switching interactive off puts the download back to not started; switching it on runs
        // the download to completion again.
        assertEquals(CommonType.DSMCC_STATE.DSMCC_NOT_STARTED, CommonType.DSMCC_Info.mState);
        click(s, R.id.setting_interactive);
        TvRule.idleUntil(() -> CommonType.DSMCC_Info.mState == CommonType.DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED);

        click(s, R.id.setting_storage_location);
        pick(1);
        // Choosing the memory card when none is inserted gives a toast and leaves storage type 0.
        assertEquals(s.getString(R.string.memory_card_not_inserted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MTVPreferences.getStorageType(s));
        closeSettings();

        openShortcut();
        // The overlay opened after settings applies the same brightness and alpha.
        assertEquals(10 / 255f, shortcut.get().getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(50 / 255f, shortcut.get().getWindow().getAttributes().alpha, 1e-6);
    }

    /** Reset: confirmation, then the password set before; defaults back, user data deleted, the TV stopped. */
    @Test
    public void resetAsksThePasswordThenPutsDefaultsBackAndDeletesTheUserData() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        DBChannel watched = DBChannelManager.find(main.get(), MTVPreferences.getLastChannel(main.get()));
        long start = System.currentTimeMillis() + 3600000;
        // A reservation an hour ahead and a favourite on the watched channel are the user data
        // that the reset must delete.
        assertEquals(0, MTVReservation.addReservation(main.get(), watched, start, start + 600000, "Jornal", 0, 1));
        DBFavoriteManager.Insert(main.get(), DBFavoriteManager.channelToFavorite(watched));
        TVSettingActivity s = openSettings();
        SeekBar contrast = s.findViewById(R.id.setting_seek_contraste);
        // Contrast, captions and the lock are moved off their defaults and password 1234 is set,
        // so the reset has values to restore and a password to ask for.
        contrast.setProgress(0);
        click(s, R.id.setting_caption);
        click(s, R.id.setting_rating);
        password(R.string.new_password, "1234");

        click(s, R.id.setting_reset);
        TvRule.answer(R.string.reset_settings, AlertDialog.BUTTON_POSITIVE);
        password(R.string.enter_password, "1234");

        // Defaults restored: contrast 255, with its bar at 100, captions off, ratio 2, lock off
        // and an empty password.
        assertEquals(255f, MTVPreferences.getContrast(s), 0);
        assertEquals(100, contrast.getProgress());
        assertFalse(MTVPreferences.getSubtitleOn(s));
        assertEquals(2, MTVPreferences.getScreenSize(s));
        assertFalse(MTVPreferences.getParentalLock(s));
        assertEquals("", MTVPreferences.getParentalLockPassword(s));
        // Channels, favourites and reservations are deleted.
        assertEquals(0, DBChannelManager.getCount(s));
        assertNull(DBFavoriteManager.find(s, DBFavoriteManager.channelToFavorite(watched)));
        assertEquals(0, DBReserveManager.getAllReserves(s).length);
        // The test waits for the service state to move off 105, and settings hand result code 1052
        // back to their caller.
        TvRule.idleUntil(() -> MtvController.getInstance().getServiceState() != 105);
        assertEquals(1052, shadowOf(s).getResultCode());
    }

    /**
     * The lock set in settings (password, age 16, password changed) blocks the programmes of the
     * tuned service rated 16 and over; they come in turn with one rated 10, 3 s each. A wrong
     * password is refused; the next blocked programme asks again (even right after a wrong one);
     * a programme under the limit closes an open password dialog and plays; the right password
     * plays a blocked one. The unlock ends with the channel: the other service's programmes, rated
     * 18 and 16, are blocked again.
     */
    @Test
    public void parentalLockBlocksRatedProgrammesUntilTheRightPassword() throws Exception {
        StringBuilder events = new StringBuilder();
        StringBuilder rated = new StringBuilder();
        // 100 three-minute events from 20:00. Channel 33's service cycles ratings 10, 18, 16 and
        // channel 20's alternates 18, 16; for example, i=3 starts at 20:09 with rating 10 on 33
        // and 16 on 20.
        for (int i = 0; i < 100; i++) {
            String event = "    event id=" + i + " start=" + LocalDateTime.of(2025, 3, 1, 20, 0).plusMinutes(3 * i) + " dur=0:03 rating=";
            events.append(event + new int[] {10, 18, 16}[i % 3] + "\n");
            rated.append(event + new int[] {18, 16}[i % 2] + "\n");
        }
        // The clock runs at speed 60, so each three-minute event lasts 180 / 60 = 3 s of test
        // time.
        tv.air("tot 2025-03-01T20:00 speed=60\n"
                + "channel 20 quality=72\n"
                + "  service nid=1 tsid=1 sid=0xe760 rc=5 name=Cultura\n" + rated
                + "channel 33 quality=60\n"
                + "  service nid=2 tsid=2 sid=0xe880 rc=7 name=Sete\n" + events);
        main = tv.startApp();
        TVSettingActivity s = openSettings();
        click(s, R.id.setting_rating);
        // The lock is turned on with 1234, age row 4 (16 by convertIndexToAge) is picked, and the
        // password is then changed to 4321.
        password(R.string.new_password, "1234");
        click(s, R.id.setting_age_text);
        password(R.string.enter_password, "1234");
        pick(4);
        click(s, R.id.setting_set_password);
        password(R.string.enter_password, "1234");
        password(R.string.new_password, "4321");
        assertTrue(MTVPreferences.getParentalLock(s));
        assertEquals(16, CommonType.ParentalLock.convertIndexToAge(MTVPreferences.getParentalLockAge(s)));
        closeSettings();
        openShortcut();
        // Channel up tunes channel 33, whose service carries the 10, 18, 16 cycle.
        click(shortcut.get(), R.id.channel_up);
        TvRule.idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);
        blockedAndAWrongPasswordRefused();

        // The next blocked programme asks again even right after the wrong password; while that
        // dialog is open, a programme rated 10 plays and closes it.
        TvRule.idleUntil(() -> dialog(R.string.alert) != null);
        TvRule.answer(R.string.alert, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialog(R.string.enter_password));
        TvRule.idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);
        assertNull(dialog(R.string.enter_password));

        TvRule.idleUntil(() -> dialog(R.string.alert) != null);
        TvRule.answer(R.string.alert, AlertDialog.BUTTON_POSITIVE);
        // The new password 4321 lets a blocked programme play.
        password(R.string.enter_password, "4321");
        TvRule.idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);

        // Channel up goes back to service 0xe760, where the earlier unlock no longer applies and
        // the 1234 that was changed away is refused.
        click(shortcut.get(), R.id.channel_up);
        blockedAndAWrongPasswordRefused();
        assertEquals(0xe760, MTVPreferences.getLastChannel(s).mServiceID);
        TvRule.idleUntil(() -> dialog(R.string.alert) != null);
        TvRule.answer(R.string.alert, AlertDialog.BUTTON_POSITIVE);
        password(R.string.enter_password, "4321");
        TvRule.idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);
    }

    /** The new password dialog closed without one (OK on an empty entry) keeps the old password for the lock. */
    @Test
    public void theNewPasswordDialogClosedWithoutOneKeepsTheOldPassword() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        TVSettingActivity s = openSettings();
        click(s, R.id.setting_rating);
        password(R.string.new_password, "1234");
        click(s, R.id.setting_set_password);
        password(R.string.enter_password, "1234");
        // OK on an empty entry keeps 1234 and leaves the lock on.
        password(R.string.new_password, "");
        assertTrue(MTVPreferences.getParentalLock(s));
        assertEquals("1234", MTVPreferences.getParentalLockPassword(s));
    }

    /** The blocked dialog comes and the player stops; OK, then a wrong password is refused and it stays stopped. */
    private static void blockedAndAWrongPasswordRefused() {
        TvRule.idleUntil(() -> dialog(R.string.alert) != null);
        // The player must not be at state 5 either when the alert shows or after the wrong
        // password.
        assertNotEquals(5, MtvController.getInstance().getPlayerState());
        TvRule.answer(R.string.alert, AlertDialog.BUTTON_POSITIVE);
        password(R.string.enter_password, "1234");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertNotEquals(5, MtvController.getInstance().getPlayerState());
    }

    /** Captions switched on in settings appear in the TV screen's caption view; off removes them. */
    @Test
    public void captionsOnShowTheServiceCaptionLinesOnTheTvScreenAndOffHidesThem() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        ViewGroup captions = main.get().findViewById(R.id.caption_view);
        TVSettingActivity s = openSettings();
        click(s, R.id.setting_caption);
        assertTrue(MTVPreferences.getSubtitleOn(s));
        // Captions come in from the air, so the test waits until the caption view holds the line.
        TvRule.idleUntil(() -> text(captions).contains("Boa noite."));
        click(s, R.id.setting_caption);
        assertFalse(MTVPreferences.getSubtitleOn(s));
        // With captions switched off, the caption view holds no text at all.
        assertEquals("", text(captions));
    }

    /** A preset then none arms and cancels the sleep timer; a custom time ends the watching with the alert. */
    @Test
    public void theSleepTimerEndsTheWatchingWithItsAlertAndNoneCancelsIt() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        View alert = main.get().findViewById(R.id.cleanview_sleeptimer);
        click(openSettings(), R.id.setting_text_sleeptimer);
        // Preset row 1 is 15 minutes.
        pick(1);
        assertEquals(15, MTVPreferences.getSleepTimer(settings.get()));
        closeSettings();
        click(openSettings(), R.id.setting_text_sleeptimer);
        // Row 0 cancels the timer: 16 minutes, one more than the preset, pass with the alert
        // hidden and the player still at state 5.
        pick(0);
        closeSettings();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(View.GONE, alert.getVisibility());
        assertEquals(5, MtvController.getInstance().getPlayerState());

        click(openSettings(), R.id.setting_text_sleeptimer);
        // Row 7 opens the custom duration dialog, set here to 0 h 1 min.
        pick(7);
        Dialog duration = ShadowDialog.getLatestDialog();
        ((NumberPicker) duration.findViewById(R.id.numberHour)).setValue(0);
        ((NumberPicker) duration.findViewById(R.id.numberMinute)).setValue(1);
        click(duration.findViewById(R.id.duration_ok));
        closeSettings();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After one minute the alert shows, and then the TV is stopped.
        assertEquals(View.VISIBLE, alert.getVisibility());
        TvRule.idleUntil(() -> MtvController.getInstance().getServiceState() != 105);
    }

    /** The battery limit (a preset, then a custom percent) ends the app when discharging under it. */
    @Test
    public void theBatteryLimitEndsTheAppWhenTheBatteryDischargesUnderIt() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        TVSettingActivity s = openSettings();
        click(s, R.id.setting_text_batterylimit);
        pick(2);
        // Preset row 2 is 30 percent.
        assertEquals(30, MTVPreferences.getBatteryLimit(s));
        click(s, R.id.setting_text_batterylimit);
        pick(5);
        Dialog percent = ShadowDialog.getLatestDialog();
        ((NumberPicker) percent.findViewById(R.id.number10per)).setValue(2);
        ((NumberPicker) percent.findViewById(R.id.number1per)).setValue(5);
        click(percent.findViewById(R.id.percent_ok));
        assertEquals(25, MTVPreferences.getBatteryLimit(s));
        closeSettings();

        // 30 while discharging is above 25; 20 while charging is under the limit but charging;
        // only 20 while discharging finishes the main screen.
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(main.get().isFinishing());
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(main.get().isFinishing());
    }

    /** Consent in the first start's usage dialog (and the phone permission) starts analytics: a launch hit. */
    @Test
    public void consentAtTheFirstStartSendsTheLaunchToAnalytics() throws Exception {
        MainActivity m = firstStartWithConsent();
        grantPhoneState(m);
        // Usage 2 after consent and the granted permission, with the launch event in the tracker
        // log.
        assertEquals(2, MTVPreferences.getUsage(m));
        assertTrue(hits().contains("&ea=launched"));
    }

    /** Consent at the first start, then the phone permission request cancelled (empty answer): usage stays off. */
    @Test
    public void aCancelledPermissionRequestAfterConsentLeavesUsageOff() throws Exception {
        MainActivity m = firstStartWithConsent();
        cancelPermissionRequest(m);
        // With the request cancelled, usage stays 1, the value after consent without the
        // permission.
        assertEquals(1, MTVPreferences.getUsage(m));
    }

    /** The first start from the launcher, its usage question answered yes: the phone permission is asked. */
    private MainActivity firstStartWithConsent() throws Exception {
        tv.air(AIR);
        // MainActivity is built from the intent StartActivity started, so it runs as launched from
        // the launcher, where the first-start usage question shows.
        Intent start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        TvRule.answer(R.string.tv_experience, AlertDialog.BUTTON_POSITIVE);
        return m;
    }

    /** Declined at the start, analytics sends nothing; consent given later in settings starts it. */
    @Test
    public void withoutConsentNothingIsSentUntilSettingsGiveIt() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        // While consent is declined, no tracker lines are logged.
        assertEquals("", hits());
        // granted before, so settings ask for storage no more (a second request would be refused while one is open)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TVSettingActivity s = openSettings();
        click(s, R.id.setting_usage);
        TvRule.answer(R.string.tv_experience, AlertDialog.BUTTON_POSITIVE);
        grantPhoneState(s);
        assertEquals(2, MTVPreferences.getUsage(s));
        assertTrue(hits().contains("&ea=launched"));
    }

    /** Permission requests of settings cancelled (empty answers) count as refused: storage, then usage. */
    @Test
    public void cancelledPermissionRequestsCountAsRefused() throws Exception {
        tv.air(AIR);
        main = tv.startApp();
        TVSettingActivity s = openSettings();
        cancelPermissionRequest(s);
        assertEquals(s.getString(R.string.memory_error), ShadowToast.getTextOfLatestToast());
        click(s, R.id.setting_usage);
        TvRule.answer(R.string.tv_experience, AlertDialog.BUTTON_POSITIVE);
        cancelPermissionRequest(s);
        assertEquals(1, MTVPreferences.getUsage(s));
        assertFalse(((Switch) s.findViewById(R.id.setting_usage)).isChecked());
    }

    /** Android hands back a permission request that was cancelled: no data, so empty arrays. */
    private static void cancelPermissionRequest(Activity a) {
        // A cancelled request comes back as RESULT_CANCELED with null data, which the activity
        // must treat as refused.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
    }

    private static String hits() {
        // The messages logged under the EasyTracker tag, one per line; the result is empty when
        // nothing was logged.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker"))
            text.append(item.msg).append('\n');
        return text.toString();
    }

    /** The phone-state permission the activity asked for is granted, and Android hands the answer back. */
    private static void grantPhoneState(Activity a) {
        // The activity asked with request code 10.
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The answer comes back as the result of the request activity, with the names and results
        // extras that Android fills in.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        idle();
    }

    private static void battery(int level, int status) {
        // A sticky broadcast is also seen by receivers registered after it; a scale of 100 makes
        // the level a percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    /** The text of the text views in the view. */
    private static String text(View v) {
        // A TextView gives its own text, a ViewGroup gives its children's text joined depth-first,
        // and any other view gives the empty string.
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            text.append(text(((ViewGroup) v).getChildAt(i)));
        return text.toString();
    }

    /** Taps the TV screen, which opens the shortcut overlay over it. */
    private void openShortcut() {
        shortcut = TvRule.overlay(main.get());
        shortcutIntent = shortcut.get().getIntent();
        // The main screen is paused, as it would be with an activity over it.
        main.pause();
    }

    /** Opens the overlay, then the settings screen from its menu. */
    private TVSettingActivity openSettings() {
        openShortcut();
        click(shortcut.get(), R.id.action_menu);
        click(shortcut.get(), R.id.setting_menu_settings);
        // Settings are built from the intent that the overlay started, so their result can be
        // matched to that intent in closeSettings.
        settingsIntent = shadowOf(shortcut.get()).getNextStartedActivity();
        shortcut.pause();
        settings = Robolectric.buildActivity(TVSettingActivity.class, settingsIntent).setup();
        return settings.get();
    }

    /** The back button of settings; its result goes through the overlay to the TV screen, as Android hands it on. */
    private void closeSettings() {
        click(settings.get(), R.id.btn_back);
        settings.pause();
        // Results go from the inside out, settings to overlay to main, before main resumes,
        // because Android delivers a result before onResume; the finished activities are then
        // destroyed.
        shadowOf(shortcut.get()).receiveResult(settingsIntent, shadowOf(settings.get()).getResultCode(), null);
        shadowOf(main.get()).receiveResult(shortcutIntent, shadowOf(shortcut.get()).getResultCode(), null);
        main.resume();
        settings.stop().destroy();
        shortcut.stop().destroy();
        idle();
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /** Picks a row of the showing list dialog. */
    private static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        // The adapter's view for the position is passed as the clicked view, so the list need not
        // be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Types into the showing password dialog with that title and presses OK. */
    private static void password(int title, String text) {
        AlertDialog d = dialog(title);
        assertNotNull("no password dialog", d);
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
