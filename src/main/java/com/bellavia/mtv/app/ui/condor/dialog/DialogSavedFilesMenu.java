/*
 * Shows a small menu for one saved recording, offering play, delete, rename, share and cancel, and
 * each choice first closes the menu and then acts on the file given at construction. Delete and
 * rename open a second dialog that carries the caller's dismiss listener, so the caller hears
 * about those dialogs closing rather than the menu's own closing. Sharing runs in two steps: the
 * file is handed to the media scanner, and the scanner's completion callback sends the scanned uri
 * through a share intent. That intent is started from a context kept in a static field, which each
 * new menu overwrites.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.MediaScanner;
import com.bellavia.mtv.app.core.util.Trace;

import java.io.File;
import java.io.IOException;

public class DialogSavedFilesMenu extends Dialog implements View.OnClickListener {

    /**
     * Shared by every instance and replaced by each constructor, so the scan callback starts its
     * share intent from the context of the most recently built menu. While it is still null the
     * callback does nothing.
     */
    static Context mContext = null;

    File mFile = null;

    /**
     * Stored here but not set on this menu itself; only the delete and rename dialogs receive it.
     */
    DialogInterface.OnDismissListener mlistener = null;

    /**
     * Asks the system media scanner to index one path as video and returns before the scan
     * finishes; when the scan ends, the shared callback below starts the share.
     */
    public static void startMediaScan(Context context, String path) throws IOException {
        String[] mimeType = new String[1];
        String[] paths = new String[1];

        mimeType[0] = "video/*";
        paths[0] = path;
        MediaScannerConnection.scanFile(context, paths, mimeType, mMediaScannerConnectionClient);
    }

    // Once the scan has finished, share the scanned file
    private static MediaScannerConnection.OnScanCompletedListener mMediaScannerConnectionClient = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            // The uri is the one the scanner reports for the indexed file, and it may be null if
            // the scan failed.
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            if (mContext != null) {
                mContext.startActivity(intent);
            }
        }
    };

    public DialogSavedFilesMenu(Context context, File file, OnDismissListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_files);

        findViewById(R.id.files_popup_play).setOnClickListener(this);
        findViewById(R.id.files_popup_delete).setOnClickListener(this);
        findViewById(R.id.files_popup_rename).setOnClickListener(this);
        findViewById(R.id.files_popup_send).setOnClickListener(this);
        findViewById(R.id.files_popup_cancel).setOnClickListener(this);

        TextView title = (TextView)findViewById(R.id.files_popup_title);
        title.setText(file.getName());

        mlistener = listener;
        mFile = file;
        mContext = context;

        // Applies the user's stored brightness and contrast to this dialog's window, as the other
        // dialogs in this package do.
        BrightnessUtil.setBrightness(context, this.getWindow(),
                MTVPreferences.getBrightness(context));
        ContrastUtil.setContrast(context, this.getWindow(),
                MTVPreferences.getContrast(context));
    }

    @Override
    public void onClick(View v) {
        // Closes the menu before any action so the follow-up dialog or activity takes its place;
        // the second dismiss in the cancel branch has no further effect.
        dismiss();
        switch (v.getId()) {
            case R.id.files_popup_play:
                // Only names ending in exactly .mp4 or .MP4 open a player, so a mixed case such as
                // .Mp4 or any other extension does nothing. The intent carries a file uri and
                // starts in a new task that is left out of history and recents.
                if(mFile.getName().endsWith(".mp4") | mFile.getName().endsWith(".MP4")) {
                    Intent videoInt = new Intent();
                    videoInt.setAction(Intent.ACTION_VIEW);
                    videoInt.setDataAndType(Uri.fromFile(mFile), "video/*");
                    videoInt.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(videoInt);
                } else if (mFile.getName().endsWith(".jpg") | mFile.getName().endsWith(".JPG")) {
                }
                break;
            case R.id.files_popup_delete: {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_title)
                        .setMessage("\n" + getContext().getString(R.string.delete_file) + "\n")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mFile != null) {
                                    // The media entry is removed first. Only when that call
                                    // reports success is the file removed, if it is still on disk,
                                    // and the success toast shown.
                                    if (MediaScanner.deleteMediaFile(getContext(),
                                            mFile.getAbsolutePath())) {
                                        if (mFile.isFile()) {
                                            Trace.i("mFile is not deleted = " + mFile.getName());
                                            mFile.delete();
                                        }
                                        Toast.makeText(getContext(), R.string.delete_success, Toast.LENGTH_LONG).show();
                                    }
                                }
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        })
                        .setOnDismissListener(mlistener)
                        .show();
            }
            break;

            case R.id.files_popup_rename: {
                final EditText editText = new EditText(getContext());
                editText.setTextColor(getContext().getResources().getColor(R.color.white));
                String fileName = mFile.getName();
                int FileIdx = fileName.lastIndexOf(".");
                // The extension, dot included, is kept out of the edit box and added back on OK.
                // For example, "clip.mp4" shows "clip", and typing "news" gives "news.mp4". A name
                // without a dot has no extension.
                if (FileIdx < 0)
                    FileIdx = fileName.length();
                final String fileExt = fileName.substring(FileIdx,fileName.length());
                fileName = fileName.substring(0,FileIdx);
                editText.setText(fileName);
                AlertDialog RenameDialog = new AlertDialog.Builder(
                        getContext(),
                                R.style.CustomBlackDialog
                                )
                        .setTitle(R.string.rename).setView(editText)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mFile != null) {
                                    String fileName = editText.getText().toString();
                                    // Rejects an empty name or one containing any of / : * ? " < >
                                    // | or a backslash. For example, typing news:1 shows the
                                    // invalid-name toast and keeps the old name.
                                    if (fileName.length() == 0 ||
                                            fileName.matches(".*[/:*?\"<>|].*") ||
                                            fileName.contains("\\")) {
                                        Toast.makeText(getContext(), R.string.invalid_file_name,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    final File to = new File(mFile.getParent(), fileName + fileExt);
                                    // If the typed base name plus the kept extension equals the
                                    // current name, the file is left as it is.
                                    if (to.getName().equals(mFile.getName())) {
                                        return;
                                    }
                                    // An existing file at the target is never overwritten; the
                                    // user is told instead.
                                    if (to.exists()) {
                                        Toast.makeText(getContext(), R.string.File_with_name_already_exists, Toast.LENGTH_LONG)
                                                .show();
                                        return;
                                    }

                                    // Order matters here. Rename first (a failed rename changes
                                    // nothing), then drop the media entry for the old path, then
                                    // scan the new path so it is indexed under its new name.
                                    if (!mFile.renameTo(to))
                                        return;
                                    MediaScanner.deleteMediaFile(getContext(),
                                            mFile.getAbsolutePath());
                                    try {
                                        // Uses the scan in the helper class, not this class's own
                                        // startMediaScan.
                                        MediaScanner.startMediaScan(getContext(), to.getPath());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        })
                        .setOnDismissListener(mlistener)
                        .create(); 
                // Sets the edit box again, this time with spacing around it (left 20, top 50,
                // right 20, bottom 50), before the dialog is shown.
                RenameDialog.setView(editText, 20, 50, 20, 50);
                RenameDialog.show();
            }
            break;

            case R.id.files_popup_send:
                // Leaves without scanning when no file is held.
                if (mFile == null || mFile.getAbsolutePath() == null)
                    return;
                try {
                    // Only the scan starts here; the share itself is sent later by the scan
                    // callback.
                    startMediaScan(getContext(), mFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.files_popup_cancel:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Forwards to the constructor; the returned dialog is not yet shown.
     */
    public static DialogSavedFilesMenu DialogBuilder(Context context, File file,
            OnDismissListener listener) {

        return new DialogSavedFilesMenu(context, file, listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
