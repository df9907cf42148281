/*
 * Lists saved recordings by querying MediaStore for videos and keeping only existing files under
 * the phone or SD TV folders, shown through an adapter whose rows carry play, share, rename and
 * delete buttons. A button click copies its row's File from the tag into mCurFile, which the
 * rename and delete dialogs act on when confirmed. Rename and share both start a media scan.
 * Rename refreshes through mHandler once its scan finishes, and share sends the scanned URI via
 * the static listener and static mContext. The activity must call show and then DrawList or
 * refreshList before anything appears.
 */
package com.bellavia.mtv.app.ui.condor.savedfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.util.MediaScanner;
import com.bellavia.mtv.app.core.util.MemoryStatus;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.dialog.DialogSavedFilesMenu;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SavedFilesView extends CommonViewStub implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Static so the static scan listener can reach it; each new instance overwrites it and destroy
	 * sets it to null, so a share scan finishing after destroy starts nothing.
	 */
	private static Context mContext = null;
	private View mStub = null;
	private ListView mMyListView = null;
	private View mEmptyListView = null;
	private AlertDialog mDeleteDialog = null;
	private AlertDialog mRenameDialog = null;
	private MyFileListAdapter mVideoAdapter = null;
	/**
	 * Set by a long press and consumed by the next item click, which then returns without opening
	 * the player.
	 */
	private boolean mLongPressState = false;
	/**
	 * File the last row button acted on; the rename and delete dialogs read it when confirmed, and
	 * the delete dialog's dismiss resets it.
	 */
	private File mCurFile = null;
	private CommonInterface.OnUserEventListener mUserEventListener = null;
	/**
	 * Bound to the looper of the thread that builds the view, so runnables posted to it run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	private Toast mHintToast = null;
	/**
	 * Posted through mHandler after a rename scan finishes, so the list is rebuilt on the
	 * handler's thread rather than inside the scanner callback.
	 */
	private Runnable mRefreshList = new Runnable() {
		@Override
		public void run() {
			refreshList();
		}
	};

	public static MediaScannerConnection.OnScanCompletedListener mMediaScannerConnectionClient = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (mContext != null) {
            	mContext.startActivity(intent);
			}
        }
	};


	/**
	 * The context must be an Activity whose layout holds savedfiles_main_stub, and a ViewStub can
	 * be inflated only once, so one view is built per activity.
	 */
	SavedFilesView(Context context) {
		mContext = context;
		mStub = ((ViewStub) ((Activity) mContext)
				.findViewById(R.id.savedfiles_main_stub)).inflate();
		init();
		mStub.setVisibility(View.INVISIBLE);
	}

	/**
	 * Queries the files again on every call and installs the resulting adapter; if the query gives
	 * null the previous adapter stays, and the empty view shows whenever the adapter has no rows.
	 */
	public void refreshList() {
		/* create adapter */
		getFileList();
		mMyListView.setAdapter(mVideoAdapter);
		mMyListView.setEmptyView(mEmptyListView);
	}

	private void getFileList() {
		final File[] VideoFiles = getVideoFiles(mStub.getContext());
		if (VideoFiles != null) {
			mVideoAdapter = new MyFileListAdapter(mStub.getContext(),
					R.layout.saved_files_item_view, VideoFiles);
		}
	}

	/**
	 * Returns null only when there is no resolver or the query yields no cursor; otherwise it
	 * returns an array trimmed to the kept files, possibly empty.
	 */
	private File[] getVideoFiles(Context context) {

		Cursor cursor = null;
		final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = { MediaStore.Files.FileColumns.DATA };

		ContentResolver resolver = context.getContentResolver();

		if (resolver != null) {
			cursor = resolver.query(uri, projection, null, null, null);
		}

		if (cursor == null) {
			return null;
		}

		Trace.i("getVideoFiles cursor.getCount() = " + cursor.getCount());
		int i = 0;

		// The array is sized for every row and trimmed below. A matching path that no longer
		// exists is written into slot i without advancing i, so the next match overwrites it. For
		// example, 5 rows with 3 under the TV folders, one of them deleted, leave i at 2 and give
		// a 2-element result.
		File[] files = new File[cursor.getCount()];
		String data;

		final int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
		
		Util.checkExternalDirnMakeDir(context);

		while (cursor.moveToNext()) {
			data = cursor.getString(column_index);
			// A path is kept if it contains either TV folder path, and each folder is checked only
			// when its path is non-null.
			if((CommonType.MY_TV_FILES_PHONE_PATH != null && data.contains(CommonType.MY_TV_FILES_PHONE_PATH)) || 
				(CommonType.MY_TV_FILES_SD_PATH != null && data.contains(CommonType.MY_TV_FILES_SD_PATH))){
				files[i] = new File(data);
					Trace.i("getVideoFiles file name = " + files[i]);
					
				// keep only entries whose file still exists on storage
				if (files[i].exists()) {
					i++;
				}
			}
		}
		
		cursor.close();

		File[] tvfiles = new File[i];
		for (int k = 0; k < i; k++) {
			tvfiles[k] = files[k];
		}

		return tvfiles;
	}

	private void init() {
		mEmptyListView = mStub.findViewById(R.id.saved_files_list_empty);
		mMyListView = (ListView) mStub.findViewById(R.id.my_file_list);
		mMyListView.setOnScrollListener(this);
		mMyListView.setOnItemClickListener(this);
		mMyListView.setOnItemLongClickListener(this);
		mCurFile = null;
		
		// The back button does nothing until the activity registers a listener; it sends 1001,
		// which SavedFilesActivity answers by finishing.
		mStub.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                if(mUserEventListener != null) {
                    mUserEventListener.onUserEvent(1001, 0, 0, null);
                }
            }
        });

	}

	@Override
	public boolean onKeyEvent(int key) {
		// Returns false so no key is consumed here.
		return false;
	}

	public void registerUserEventListener(
			CommonInterface.OnUserEventListener listener) {
		mUserEventListener = listener;
	}

	public void unregisterUserEventListener() {
		mUserEventListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		File myFile = (File) parent.getItemAtPosition(position);
		if (mLongPressState) {
			mLongPressState = false;
			return;
		}
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(myFile), "video/*");
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the player activity out of the back stack and
		// the recents list once it is left.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mStub.getContext().startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		File myFile = (File) parent.getItemAtPosition(position);
		// The menu dialog acts on the pressed file, and when it closes for any reason the list is
		// rebuilt so changes made from it show up.
		DialogSavedFilesMenu.DialogBuilder(mStub.getContext(), myFile,
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						refreshList();
					}
				}).show();
		mLongPressState = true;
		// Returning false leaves the press unconsumed; mLongPressState stops an item click that
		// follows from also playing the file.
		return false;
	}

	/**
	 * Nulls the static context and the stub; hide, show and refreshList all dereference mStub, so
	 * none of them may run after this.
	 */
	public void destroy() {
		mCurFile = null;
		mContext = null;
		mStub = null;
	}

	@Override
	public void hide() {
		// Any hint toast is cancelled first so it does not linger over the next screen.
		hideTextHint();
		mStub.setVisibility(View.INVISIBLE);
	}

	public void DrawList() {
		refreshList();
	}

	@Override
	public void show() {
		mStub.setVisibility(View.VISIBLE);
	}


	/**
	 * Binds each File to a row and handles that row's four buttons; the buttons and the row are
	 * tagged with the File, so handlers recover it without needing positions.
	 */
	public class MyFileListAdapter extends ArrayAdapter<File> implements
			View.OnClickListener, View.OnLongClickListener {

		public MyFileListAdapter(Context context, int rsrcID, File[] objects) {
			super(context, rsrcID, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			System.runFinalization();
			v = convertView;

			// Inflate a new row view when there is none to re-use.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.saved_files_item_view, null);

			}
			
			File tvFile = getItem(position);
			if (tvFile != null) {
				TextView nameText = (TextView) v.findViewById(R.id.files_name);
				TextView dateText = (TextView) v.findViewById(R.id.files_date);
				TextView sizeText = (TextView) v.findViewById(R.id.files_size);
				ImageView preview = (ImageView) v.findViewById(R.id.files_preview);
				String fileSize;
				nameText.setText(tvFile.getName());
				dateText.setText(mStub.getContext().getString(R.string.saved_files_date,
						toDate(tvFile.lastModified())));
				fileSize = MemoryStatus.formatSize(tvFile.length());
				sizeText.setText(mStub.getContext().getString(R.string.saved_files_size,
						fileSize));
				
				// getFileType returns 1 only for .jpg or .JPG names, which are decoded as images;
				// anything else, such as clip.mp4 (0) or clip.ts (2), gets a mini video thumbnail,
				// made inside getView for each bound row.
				if (getFileType(tvFile) != 1) {
					preview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(tvFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				} else {
					preview.setImageBitmap(BitmapFactory.decodeFile(tvFile.getPath()));
				}

				// Listeners and tags are set on every bind because a recycled row still carries
				// the File of the row it last showed.
				v.findViewById(R.id.savedfile_play).setOnClickListener(this);
				v.findViewById(R.id.savedfile_delete).setOnClickListener(this);
				v.findViewById(R.id.savedfile_edit).setOnClickListener(this);
				v.findViewById(R.id.savedfile_share).setOnClickListener(this);
				
				v.findViewById(R.id.savedfile_play).setOnLongClickListener(this);
				v.findViewById(R.id.savedfile_delete).setOnLongClickListener(this);
				v.findViewById(R.id.savedfile_edit).setOnLongClickListener(this);
				v.findViewById(R.id.savedfile_share).setOnLongClickListener(this);
				
				v.findViewById(R.id.savedfile_play).setTag(tvFile);
				v.findViewById(R.id.savedfile_delete).setTag(tvFile);
				v.findViewById(R.id.savedfile_edit).setTag(tvFile);
				v.findViewById(R.id.savedfile_share).setTag(tvFile);
				
				v.setTag(tvFile);

			}

			return v;

		}

		/**
		 * Formats a millisecond timestamp with the default locale's date-only style, so no time of
		 * day is shown.
		 */
		private String toDate(long time) {
			Date date = new Date(time);
			DateFormat dateFormat = DateFormat.getDateInstance();
			return dateFormat.format(date);
		}

		@Override
		public void onClick(View v) {
			Trace.i("onClick savedfile" + v.getId());
			// Every button handler first loads the clicked row's File from the tag, and the
			// dialogs below read it back from mCurFile.
			mCurFile = (File) v.getTag();
			switch (v.getId()) {
		    case R.id.savedfile_play:
	            {
		    		Intent intent = new Intent();
		    		intent.setAction(android.content.Intent.ACTION_VIEW);
		    		intent.setDataAndType(Uri.fromFile(mCurFile), "video/*");
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		    				| Intent.FLAG_ACTIVITY_NEW_TASK
		    				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    		mStub.getContext().startActivity(intent);
	            }
	            break;
		    case R.id.savedfile_share:
	            {
	            	// Share scans the file first; the static listener then sends the resulting
	            	// content URI once the scan completes.
	            	if (mCurFile == null || mCurFile.getAbsolutePath() == null) {
	            		return;
					}
	            	try {
	            		startMediaScan(getContext(), mCurFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	            break;
		    case R.id.savedfile_edit:
		        {   
		            final EditText editText = new EditText(getContext());
		            String fileName = mCurFile.getName();
		            // Splits off the extension so only the base name is edited. For show.mp4 the
		            // dot at index 4 gives base show and extension .mp4, and a name without a dot
		            // gets an empty extension.
		            int FileIdx = fileName.lastIndexOf(".");
		            if (FileIdx < 0)
		                FileIdx = fileName.length();
		            final String fileExt = fileName.substring(FileIdx, fileName.length());
		            fileName = fileName.substring(0, FileIdx);
		            
		            editText.setText(fileName);
                    mRenameDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.rename)
                    .setView(editText)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (mCurFile != null) {
                                        String fileName = editText.getText().toString();
                                        // Rejects an empty name or one containing / : * ? " < > |
                                        // or a backslash; the original extension is always
                                        // reattached to the typed name.
                                        if (fileName.length() == 0
                                                || fileName.matches(".*[/:*?\"<>|].*")
                                                || fileName.contains("\\")) {
                                            Toast toast = Toast.makeText(getContext(), R.string.invalid_file_name, Toast.LENGTH_LONG);
                                            toast.show();
                                            return;
                                        }
                                        File file = new File(mCurFile.getParent(), fileName + fileExt);
                                        // An unchanged name closes silently, an existing target is
                                        // refused rather than overwritten, and a failed renameTo
                                        // stops before MediaStore is touched.
                                        if (file.getName().equals(mCurFile.getName())) {
                                            return;
                                        }
                                        if (file.exists()) {
                                            Toast toast = Toast.makeText(getContext(), R.string.File_with_name_already_exists, Toast.LENGTH_LONG);
                                            toast.show();
                                            return;
                                        }
                                        if (!mCurFile.renameTo(file))
                                            return;
                                        // Removes the old path's media entry and then scans the
                                        // new path; the list is rebuilt only when that scan
                                        // reports back.
                                        MediaScanner.deleteMediaFile(getContext(), mCurFile.getAbsolutePath());
                                        try {
                                            MediaScanner.startMediaScan(getContext(), file.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {
                                                            mHandler.post(mRefreshList);
                                                        }
                                            });
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                        }
                            }).create();
                    // Sets the edit field again with spacing of 20 on the left and right and 50 on
                    // the top and bottom.
                    mRenameDialog.setView(editText,20,50,20,50);
                    mRenameDialog
                            .setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                public void onShow(DialogInterface dialog) {
                    // Dialog buttons exist only once the dialog is shown, so the positive button's
                    // colour is set in the show listener.
                    if (mRenameDialog != null) {
                        Button button = mRenameDialog
                                .getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setTextColor(mContext.getResources()
                                .getColor(R.color.basic_colur));
                    }
                }
                            });
                    mRenameDialog.show();
		        }
		        break;
		    case R.id.savedfile_delete:
		        {

	                mDeleteDialog = new AlertDialog.Builder(getContext())
	                .setTitle(R.string.delete_title)
	                .setMessage("\n" + getContext().getString(R.string.delete_file) + "\n")
	                .setPositiveButton(R.string.yes,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int which) {
	                                if (mCurFile != null) {
	                                    // The file is deleted from disk directly only when
	                                    // deleteMediaFile reports success and a regular file still
	                                    // remains; a false result shows no toast and leaves the
	                                    // file in place.
	                                    if (MediaScanner.deleteMediaFile(getContext(), mCurFile.getAbsolutePath())) {
	                                    	if (mCurFile.isFile()) {
	    	                                	Trace.i("mCurFile is not deleted = " + mCurFile.getName());
	    	                                	mCurFile.delete();
	                                        }
	                                        mCurFile = null;
	                                        Toast.makeText(getContext(),
	                                                R.string.delete_success,
	                                                Toast.LENGTH_LONG).show();
	                                    }
	                            
	                                }
	                            }
	                        })
	                .setNegativeButton(R.string.cancel,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog,
	                                    int which) {
	                            }
	                        })
	                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

	                            @Override
	                            public void onDismiss(DialogInterface dialog) {
	                                // Runs for yes, cancel or back alike, so the selection is
	                                // cleared and the list refreshed whatever the choice.
	                                mCurFile = null;
	                                refreshList();
	                            }
	                        })
	                .create();
	                mDeleteDialog
	                        .setOnShowListener(new DialogInterface.OnShowListener() {
	                            @Override
	                            public void onShow(DialogInterface dialog) {
	                                if (mDeleteDialog != null) {
	                                    Button button = mDeleteDialog
	                                            .getButton(DialogInterface.BUTTON_POSITIVE);
	                                    button.setTextColor(mContext.getResources()
	                                            .getColor(R.color.basic_colur));
	                                }
	                            }
	                        });
	                mDeleteDialog.show();

		        }
		        break;
		    default:
			    break;    
			}
		}

		@Override
		public boolean onLongClick(View v) {
			Trace.i("onLongClick savedfile" + v.getId());
			// Long presses show a label near the button instead of acting, and returning true
			// stops the plain click from also firing.
			mCurFile = (File) v.getTag();
			switch (v.getId()) {
		    case R.id.savedfile_play:
	            {
		    		String str = getContext().getString(R.string.play);
		    		showTextHint(str, v);
	            }
	            break;
		    case R.id.savedfile_share:
	            {
		    		String str = getContext().getString(R.string.share);
		    		showTextHint(str, v);
	            }
	            break;
		    case R.id.savedfile_edit:
		        {   
		    		String str = getContext().getString(R.string.rename);
		    		showTextHint(str, v);
		        }
		        break;
		    case R.id.savedfile_delete:
		        {
		    		String str = getContext().getString(R.string.delete);
		    		showTextHint(str, v);
		        }
		        break;
		    default:
			    break;    
			}
			return true;
		
		}
		
        /**
         * Places a short toast relative to the button, moving x left by (length/2)*12 and y up by
         * 32*4=128. For a 4-character label on a button at window position (300, 900), the toast
         * lands at (276, 772). Empty text shows nothing.
         */
        public void showTextHint(String str, View view) {
            if (!TextUtils.isEmpty(str)) {
            	final int[] parent_pos = new int[2];
                view.getLocationInWindow(parent_pos);
                int height = 32;
                mHintToast = Toast.makeText(getContext(), str,
                        Toast.LENGTH_SHORT);
                mHintToast.setGravity(Gravity.TOP | Gravity.LEFT, parent_pos[0]-str.length()/2*12,parent_pos[1]-height*4);
                mHintToast.show();
            }
        }

	}


	/**
	 * Classifies by name suffix, matching only all-lowercase or all-uppercase: 1 for .jpg, 0 for
	 * .mp4, and 2 for anything else or for null.
	 */
	private int getFileType(File secfile) {

		if (secfile == null)
			return 2;

		if ((secfile.getName().endsWith(".jpg") | secfile.getName().endsWith(
				".JPG"))) {
			return 1;
		} else if ((secfile.getName().endsWith(".mp4") | secfile.getName()
				.endsWith(".MP4"))) {
			return 0;
		} else
			return 2;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any scroll cancels the hint, because it was placed at the button's old window position.
		hideTextHint();
	}

    public void hideTextHint() {
        if (mHintToast != null) {
        	mHintToast.cancel();
            mHintToast = null;
        }
    }
    
    public static void startMediaScan(Context context, String file) throws IOException {
      String[] mimeTypes = new String[1];
      String[] paths = new String[1];
      
      mimeTypes[0] = "video/*";
      paths[0] = file;
      
      MediaScannerConnection.scanFile(context, paths, mimeTypes, mMediaScannerConnectionClient);
  }
}
