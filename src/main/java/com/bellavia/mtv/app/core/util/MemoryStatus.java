/*
 * Reports mount state, paths and free space for primary shared storage (called internal here) and
 * a secondary volume (called external). getAvailableCurrentMemSize picks between them by the
 * storage type saved in MTVPreferences. On Android M and later, the external path comes from
 * CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST or from the second app-specific DCIM directory;
 * before M it comes from the SECONDARY_STORAGE environment variable. Every external check
 * recomputes that path. Sizes are usable bytes and are 0 when the storage is not mounted, and
 * formatSize turns them into KB, MB or GB strings.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class MemoryStatus {

	public static boolean isInternalMemoryMounted(final Context context) {
		// The context is not used. This checks the state of primary shared storage.
		String internalMemoryStatus = Environment.getExternalStorageState();
		return internalMemoryStatus.equals(Environment.MEDIA_MOUNTED);
	}

    public static long getAvailableCurrentMemSize(final Context context) {
        // storage type 0 is internal memory
        if(MTVPreferences.getStorageType(context) == 0){
            // Any stored type other than 0 falls through to the external volume.
            return getAvailableInternalMemorySize(context);
        }else{
            return getAvailableExternalMemorySize(context);
        }
    }

	public static long getAvailableInternalMemorySize(final Context context) {
		long ret = 0;
		if (isInternalMemoryMounted(context)) {
			File internalFile = Environment.getExternalStorageDirectory();
			if (internalFile != null) {
				// getUsableSpace counts the bytes this app can actually write.
				ret = internalFile.getUsableSpace();
			}
		}
		return ret;
	}

    public static String getInternalDirectoryPath(final Context context) {
        String path = null;

        if (isInternalMemoryMounted(context)) {
            File internalFile = Environment.getExternalStorageDirectory();
            // path stays null when the storage is not mounted.
            path = internalFile.getPath();
        }

        return path;
    }

    public static String getExternalDirectoryPath(final Context context) {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST != null) {
                path = CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST;
            } else {
                // getExternalFilesDirs returns one entry per volume with the primary first. Index
                // 1 is the first secondary volume, and an entry can be null when that volume is
                // unavailable.
                File[] paths = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
                if (paths != null) {
                    if (paths.length > 1) {
                        if (paths[1] != null) {
                            // Keeps the first two path segments to get the volume root. For
                            // example, "/storage/XXXX-XXXX/Android/data/..." splits with limit 4
                            // into "", "storage", "XXXX-XXXX" and the rest, giving
                            // "/storage/XXXX-XXXX".
                            String[] strList = paths[1].getPath().split("/", 4);
                            path = "/" + strList[1] + "/" + strList[2];
                        }
                    }
                }
            }
        } else {
            // This is null when the variable is not set, and every external check then reports
            // false or 0.
            path = System.getenv("SECONDARY_STORAGE");
        }
        Trace.i("getExternalDirectoryPath path = " + path);
        return path;
    }

    public static boolean isExternalMemoryMounted(final Context context) {
        boolean ret = false;
        String path = getExternalDirectoryPath(context);
        if (path != null) {
            File file = new File(path);
            // Util.isL_Version decides which of the two Environment state queries is used.
            if (Util.isL_Version()) {
                ret = Environment.getExternalStorageState(file).equals(Environment.MEDIA_MOUNTED);
            } else {
                ret = Environment.getStorageState(file).equals(Environment.MEDIA_MOUNTED);
            }
        }

        return ret;
    }

    public static boolean isExternalMemoryAccessible(final Context context) {
        String path = getExternalDirectoryPath(context);
        if (path == null) {
            return false;
        }

        boolean ret = false;
        try {
            // createTempFile already creates the file, so the following createNewFile only returns
            // false. If creation fails in that directory, the IOException is caught and the result
            // is false.
            File tmpfile = File.createTempFile("mtv", ".tmp", new File(path));
            tmpfile.createNewFile();
            if (tmpfile.exists() &&
                tmpfile.canRead() &&
                tmpfile.canWrite()) {
                ret = true;
            }
            // Removes the probe file so a successful check leaves nothing behind.
            tmpfile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

	public static long getAvailableExternalMemorySize(final Context context) {
		long ret = 0;
        if (isExternalMemoryMounted(context)) {
            String path = MemoryStatus.getExternalDirectoryPath(context);
            if (path != null) {
                File externalFile = new File(path);
                if (externalFile != null) {
                    ret = externalFile.getUsableSpace();
                }
            }
		}

		return ret;
	}

	/**
	 * Divides by 1024 at most three times. For example, 1,572,864 bytes becomes 1536 KB, then 1.5
	 * MB, shown as "1.5MB". Values under 1024 get no suffix: 500 gives "500". Amounts past 1024 GB
	 * stay in GB with grouping, such as "1,500GB".
	 */
	public static String formatSize(long size) {
		String suffix = "";
		double dSize = size;
		long units = 1024;

		if (dSize >= units) {
			suffix = "KB";
			dSize /= units;
			if (dSize >= units) {
				suffix = "MB";
				dSize /= units;
				if (dSize >= units) {
					suffix = "GB";
					dSize /= units;
				}
			}
		}

		if (suffix.equals("KB")) {
			// KB values are rounded to whole numbers with DecimalFormat's default half-even
			// rounding, so 1536 bytes (1.5 KB) shows as "2KB". The other units keep up to two
			// decimals.
			return new DecimalFormat("###,###").format(dSize) + suffix;
		} else {
			return new DecimalFormat("###,###.##").format(dSize) + suffix;
		}
	}
}
