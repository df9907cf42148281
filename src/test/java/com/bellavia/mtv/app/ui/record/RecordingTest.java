/*
 * Robolectric tests of recording and of the Saved files screen. Recordings start as a user starts
 * them, through record(), which taps the overlay's record button and passes the overlay's result
 * back to MainActivity. They stop through the main screen's stop button or the controller. The
 * tests then read the recording folder, the player's storage checker thread through reflection,
 * and the media store through paths(). Storage is either the phone path or a card that mountCard()
 * makes in the temporary folder; its mount and eject reach the app only through storageEvent(), so
 * each test sets the card directory and the storage state before sending the event.
 */
package com.bellavia.mtv.app.ui.record;

import static com.bellavia.mtv.TvRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellavia.mtv.TvRule;
import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.MemoryStatus;
import com.bellavia.mtv.app.ui.condor.dialog.DialogSavedFilesMenu;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.savedfiles.SavedFilesActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.app.ui.condor.tvsetting.TVSettingActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.player.MTVMFMediaPlayer;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Recording from the shortcut overlay, its ends, and the media store that Saved files reads. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public final TvRule tv = new TvRule();
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /** A card left mounted stays in the app's statics, which outlive the test. */
    @After
    public void removeCard() {
        // The temporary card folder is deleted after each test, so nulling the path lets the next
        // test start with no card.
        CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST = null;
    }

    /**
     * One channel is enough: every recording here is of Cultura, so file names start with that
     * service name.
     */
    private static final String AIR = "channel 20 quality=72\n"
            + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=Cultura\n";

    @Test
    public void theOverlayRecordButtonRecordsUntilStopAndTheFileGoesToTheMediaStore() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        // The phone folder must hold no other .mp4 yet, since record() expects exactly one there.
        File file = record(main, CommonType.MY_TV_FILES_PHONE_PATH);
        assertTrue(file.getName().startsWith("Cultura "));
        TextView time = main.findViewById(R.id.channel_rec_time);
        // The counter reads "00 : 01" only after a second of recording, by which point the file is
        // expected to hold data.
        idleUntil(() -> time.getText().toString().equals("00 : 01"));
        assertTrue(file.length() > 0);

        main.findViewById(R.id.record_stop).performClick();
        // Waiting for isRecording to turn false makes sure the stop has run before the view and
        // the store are checked.
        idleUntil(() -> !MtvController.getInstance().isRecording());
        assertEquals(View.GONE, main.findViewById(R.id.cleanview_recording).getVisibility());
        // A one-entry list prints as "[path]", so this asserts that the store holds this file and
        // nothing else.
        assertEquals("[" + file.getPath() + "]", mediaStore().toString());
    }

    @Test
    public void backWhileRecordingAsksThenSavesTheRecordingAndEndsTheApp() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        File file = record(main, CommonType.MY_TV_FILES_PHONE_PATH);
        main.onBackPressed();
        // The warning asks about leaving while recording; the positive answer is taken, and the
        // store is read only after the activity is finishing.
        TvRule.answer(R.string.warning, AlertDialog.BUTTON_POSITIVE);
        idleUntil(main::isFinishing);
        assertEquals("[" + file.getPath() + "]", mediaStore().toString());
    }

    /**
     * The host's free space can't be made small (the player's checker reads File.getUsableSpace),
     * so the storage left with no space is the SD card pulled out while it is recorded to. The
     * overlay, open meanwhile, follows the recording: no record button while it runs, then back.
     */
    @Test
    public void aStorageWithNoSpaceLeftEndsTheRecordingAndTheOverlayFollows() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        File card = mountCard();
        // Storage type 1 is the card, so record() below looks for the file under the card's
        // MobileTV folder.
        MTVPreferences.setStorageType(main, 1);
        record(main, card + "/MobileTV/");
        ShortCutActivity overlay = TvRule.overlay(main).get();
        View button = overlay.findViewById(R.id.action_record);
        // The overlay hides its record button while the recording runs.
        assertEquals(View.GONE, button.getVisibility());

        // The card's path is taken away from the file system first; the removed state and the
        // eject event then announce it in the order the system would.
        assertTrue(card.renameTo(new File(card + "-pulled")));
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        storageEvent(Intent.ACTION_MEDIA_EJECT, card);
        // The saved toast marks the end of the recording; the recording state, the recording view
        // and the overlay's button are checked only after it.
        idleUntil(() -> main.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MtvController.getInstance().isRecording());
        assertEquals(View.GONE, main.findViewById(R.id.cleanview_recording).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** The player's storage checker of the recording under way. */
    static Thread checker() {
        // Both fields are private and read by name, so renaming either field breaks these tests.
        MTVMFMediaPlayer player = ReflectionHelpers.getField(MtvController.getInstance(), "mtvmfPlayer");
        return ReflectionHelpers.getField(player, "recChecker");
    }

    @Test
    public void theStorageCheckerEndsWhenTheTvIsTerminatedWhileRecording() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        record(main, CommonType.MY_TV_FILES_PHONE_PATH);
        // Taken while the first recording runs, so this is that recording's thread.
        Thread checker = checker();
        assertTrue(checker.isAlive());
        // terminateTV is called with the recording still running and no stop first.
        MtvController.getInstance().terminateTV();
        idleUntil(() -> !checker.isAlive());
    }

    @Test
    public void aSecondRecordingStartChecksTheNewRecordingAndItsStopEndsEveryChecker() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        record(main, CommonType.MY_TV_FILES_PHONE_PATH);
        Thread first = checker();
        // Started directly on the controller while the first recording runs; the second file goes
        // next to the first in the phone folder.
        MtvController.getInstance().startRec(CommonType.MY_TV_FILES_PHONE_PATH + "second.mp4");
        // checker() now returns the thread stored for the second recording, while first still
        // refers to the earlier one.
        Thread second = checker();
        assertTrue(second.isAlive());
        // A single stop must end both threads, the replaced one as well as the current one.
        MtvController.getInstance().stopRec(true);
        idleUntil(() -> !first.isAlive() && !second.isAlive());
    }

    @Test
    public void savedFilesListsTheRecordingAndPlaysSharesRenamesAndDeletesIt() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        // recordAndStop leaves exactly one finished recording, which is the list's only row.
        File file = recordAndStop(main, CommonType.MY_TV_FILES_PHONE_PATH);
        SavedFilesActivity saved = savedFiles(main);
        ListView list = saved.findViewById(R.id.my_file_list);
        View row = list.getChildAt(0);
        assertEquals(file.getName(), text(row, R.id.files_name));
        // The row's date is the file's modification time in the default locale's date format, so
        // it is computed the same way here.
        String date = DateFormat.getDateInstance().format(new Date(file.lastModified()));
        assertEquals(saved.getString(R.string.saved_files_date, date), text(row, R.id.files_date));
        assertEquals(saved.getString(R.string.saved_files_size, MemoryStatus.formatSize(file.length())), text(row, R.id.files_size));

        row.findViewById(R.id.savedfile_play).performClick();
        // Each button starts an activity, read back as the next activity the screen started.
        Intent play = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        row.findViewById(R.id.savedfile_share).performClick();
        Intent share = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI; querying its data column must give the same single
        // path as the whole store.
        assertEquals(mediaStore(), paths(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        row.findViewById(R.id.savedfile_edit).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Jornal");
        // The text field holds only the base name and the rename keeps ".mp4", so the file becomes
        // Jornal.mp4 in the same folder and its store entry follows it.
        TvRule.answer(R.string.rename, AlertDialog.BUTTON_POSITIVE);
        File renamed = new File(file.getParent(), "Jornal.mp4");
        assertEquals("[" + renamed + "]", mediaStore().toString());
        // The first child is fetched again because the rename refreshes the rows.
        assertEquals("Jornal.mp4", text(list.getChildAt(0), R.id.files_name));

        // A long press opens the file menu titled with the current name; cancel closes it without
        // any change.
        longPress(list.getChildAt(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof DialogSavedFilesMenu && menu.isShowing());
        assertEquals("Jornal.mp4", ((TextView) menu.findViewById(R.id.files_popup_title)).getText().toString());
        menu.findViewById(R.id.files_popup_cancel).performClick();

        // Delete asks for confirmation; after OK the file, its store entry and the list row must
        // all be gone.
        list.getChildAt(0).findViewById(R.id.savedfile_delete).performClick();
        TvRule.answer(R.string.delete_title, AlertDialog.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertEquals("[]", mediaStore().toString());
        assertEquals(0, list.getCount());
    }

    /** A video in the store whose name has no dot (no extension): rename, from its row or its menu, offers the whole name. */
    @Test
    public void renamingAFileWithoutAnExtensionOffersItsWholeName() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        // An empty file with no dot in its name; scanning it with an explicit video/mp4 type puts
        // it in the store so Saved files lists it.
        File file = new File(CommonType.MY_TV_FILES_PHONE_PATH, "Cultura");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        MediaScannerConnection.scanFile(main, new String[] {file.getPath()}, new String[] {"video/mp4"}, null);
        ListView list = savedFiles(main).findViewById(R.id.my_file_list);
        list.getChildAt(0).findViewById(R.id.savedfile_edit).performClick();
        assertEquals("Cultura", renameText());
        // The negative answer closes the first rename dialog, so the rename in the menu opens a
        // new one.
        TvRule.answer(R.string.rename, AlertDialog.BUTTON_NEGATIVE);
        longPress(list.getChildAt(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.files_popup_rename).performClick();
        assertEquals("Cultura", renameText());
    }

    private static String renameText() {
        // The rename dialog is found by its title string; its custom view is the text field.
        return ((EditText) shadowOf(TvRule.dialog(R.string.rename)).getView()).getText().toString();
    }

    @Test
    public void theStorageSettingTakesTheCardOnlyWhenMountedAndSavedFilesFollowsEjectAndMount() throws Exception {
        tv.air(AIR);
        MainActivity main = tv.startApp().get();
        ShortCutActivity overlay = TvRule.overlay(main).get();
        overlay.findViewById(R.id.action_menu).performClick();
        overlay.findViewById(R.id.setting_menu_settings).performClick();
        // The settings screen is built from the intent the overlay started for a result, since
        // Robolectric does not start it.
        Intent intent = shadowOf(overlay).getNextStartedActivityForResult().intent;
        TextView storage = Robolectric.buildActivity(TVSettingActivity.class, intent).setup().get()
                .findViewById(R.id.setting_storage_location);
        // Position 1 is the card; with no card mounted, the choice is refused with a toast and the
        // stored type stays 0.
        pick(storage, 1);
        assertEquals(main.getString(R.string.memory_card_not_inserted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MTVPreferences.getStorageType(main));
        File card = mountCard();
        pick(storage, 1);
        assertEquals(1, MTVPreferences.getStorageType(main));
        assertEquals(main.getString(R.string.sd_card), storage.getText().toString());

        // The recording lands on the card because the storage type is now 1.
        recordAndStop(main, card + "/MobileTV/");
        ListView list = savedFiles(main).findViewById(R.id.my_file_list);
        assertEquals(1, list.getCount());
        File pulled = new File(card + "-pulled");
        // Eject: the directory moves away, the state becomes removed and the event is sent, and
        // the open list drops to 0 rows.
        assertTrue(card.renameTo(pulled));
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        storageEvent(Intent.ACTION_MEDIA_EJECT, card);
        assertEquals(0, list.getCount());
        // Mount: the directory returns to its path, the state becomes mounted and the list shows
        // the recording again.
        assertTrue(pulled.renameTo(card));
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        storageEvent(Intent.ACTION_MEDIA_MOUNTED, card);
        assertEquals(1, list.getCount());
    }

    /** Taps the overlay's record button; returns the recording in the folder once it shows running. */
    static File record(MainActivity main, String folder) {
        // A new overlay is opened from the main screen through TvRule on every call.
        ShortCutActivity overlay = TvRule.overlay(main).get();
        overlay.findViewById(R.id.action_record).performClick();
        // The record button closes the overlay with a result and does not start the recording
        // itself.
        assertTrue(overlay.isFinishing());
        // Robolectric does not deliver the result on its own, so it is handed to MainActivity with
        // the overlay's intent and result code, and main then starts recording.
        shadowOf(main).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(), null);
        // The recording view turning visible shows that recording has begun and the file exists.
        idleUntil(() -> main.findViewById(R.id.cleanview_recording).getVisibility() == View.VISIBLE);
        // A missing folder makes listFiles return null and this test fail; a second .mp4 fails the
        // count.
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        return files[0];
    }

    static File recordAndStop(MainActivity main, String folder) {
        // Stops through the main screen's stop button and waits until the controller reports no
        // recording, so the file is finished before the caller reads it.
        File file = record(main, folder);
        main.findViewById(R.id.record_stop).performClick();
        idleUntil(() -> !MtvController.getInstance().isRecording());
        return file;
    }

    /** Opens Saved files from the overlay's menu, storage access granted. */
    static SavedFilesActivity savedFiles(MainActivity main) {
        ShortCutActivity overlay = TvRule.overlay(main).get();
        overlay.findViewById(R.id.action_menu).performClick();
        overlay.findViewById(R.id.setting_menu_savedfiles).performClick();
        Intent intent = shadowOf(overlay).getNextStartedActivityForResult().intent;
        // Granted before the activity is built, so it finds storage access already granted when it
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SavedFilesActivity saved = Robolectric.buildActivity(SavedFilesActivity.class, intent).setup().get();
        // Idling the main looper lets queued list loading finish before the caller reads rows.
        shadowOf(Looper.getMainLooper()).idle();
        return saved;
    }

    /** Taps the setting, then the choice at that position in the dialog it opens. */
    static void pick(View setting, int position) {
        setting.performClick();
        // The choices come from the latest dialog, which must be the one this tap opened.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        // Position and id are both the index, and the click reaches the list's item listener as a
        // user's tap would.
        choices.performItemClick(choices.getChildAt(position), position, position);
        // Idles so the toast, preference and label the choice produces are in place before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(View row) {
        ListView list = (ListView) row.getParent();
        // Both events share one down time, which makes them one gesture at a point 5 px inside the
        // row's top-left corner.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        // A second of looper time runs past the platform's long-press timeout, so the press
        // becomes a long click before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** An SD card put in: a mounted volume, as the system reports it and announces it. */
    File mountCard() throws Exception {
        // TemporaryFolder throws if "card" already exists, so each test can mount only one card.
        File card = temp.newFolder("card");
        new File(card, "DCIM").mkdir();
        // The state is set before the event so that receivers checking the volume find it mounted.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        storageEvent(Intent.ACTION_MEDIA_MOUNTED, card);
        return card;
    }

    /**
     * Sends a storage event, carrying the volume as file data, to the receivers the manifest names
     * for it: Robolectric registers them without the filter's "file" scheme, so they miss it.
     */
    static void storageEvent(String action, File volume) {
        // The volume goes into the intent as a file URI, which is the data the receivers read.
        Intent intent = new Intent(action, Uri.fromFile(volume));
        Application app = RuntimeEnvironment.getApplication();
        // The receivers are called directly on the test thread, so their work is done when this
        // returns.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent))
            receiver.onReceive(app, intent);
    }

    /** The paths of the videos the media store holds. */
    static List<String> mediaStore() {
        // Queries the external video table's data column; the list keeps the store's row order.
        return paths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    static List<String> paths(Uri uri) {
        List<String> paths = new ArrayList<>();
        // A null cursor gives an empty list; try-with-resources skips closing a null resource.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                uri, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            while (c != null && c.moveToNext())
                paths.add(c.getString(0));
        }
        return paths;
    }
}
