/*
 * Stores and loads per-channel thumbnail images as files named "<channel>.thm" under
 * CommonType.THUMBNAIL_PATH. setThumbnail writes a bitmap as JPEG at quality 70, replacing any
 * earlier file and making it readable and writable by all. setThumbnail_fromService only deletes
 * the old file and returns its path for another writer. getThumbnail decodes the file, rotates
 * portrait images by 270 degrees and crops a strip off the right edge as wide as the navigation
 * bar. It computes that width on first use and caches it in CommonType.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.bellavia.mtv.app.core.common.CommonType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Thumbnail
{
	private static String channelToString(int channel)
	{
		// Channel 7 gives "7.thm", and a negative channel keeps its sign, as in "-1.thm".
		return new String(Integer.toString(channel) + ".thm");
	}

	public static Bitmap getThumbnail(Context activity, int channel)
	{
		File thumb = new File(CommonType.THUMBNAIL_PATH + channelToString(channel));
		if(thumb.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
			if (bitmap == null) {
				return null;
			}

			Trace.i("chantest bitmap.getWidth() = " + bitmap.getWidth() + " bitmap.getHeight() = " + bitmap.getHeight());

			// Only images taller than wide are rotated. The 270-degree turn swaps width and
			// height, so the result is landscape.
			if (bitmap.getWidth() < bitmap.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  bitmap.getHeight(), matrix, false);
			}
			// The width is cached in a shared static and computed once from the display width: 63
			// for widths 897 or 540, otherwise 84. Until it is cached, a null activity makes the
			// method return null even though the bitmap decoded.
			if(CommonType.ScreenSize.NAVIGATIONBAR_WIDTH <= 0){
				if (activity == null) {
					return null;
				}
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				if(metrics.widthPixels == 897 || metrics.widthPixels == 540 ){
					CommonType.ScreenSize.NAVIGATIONBAR_WIDTH = 63;
				}else{
					CommonType.ScreenSize.NAVIGATIONBAR_WIDTH = 84;
				}
			}
			int width = bitmap.getWidth() - CommonType.ScreenSize.NAVIGATIONBAR_WIDTH;
			int height = bitmap.getHeight();

			// With an 80-pixel-wide bitmap and a width of 84, width becomes -4 and null is
			// returned instead of cropping.
			if ((width <= 0) ||
				(height <= 0) ||
				(width > bitmap.getWidth()) ||
				(height > bitmap.getHeight())) {
				return null;
			}

			try {
				// The crop starts at the left edge, so the rightmost NAVIGATIONBAR_WIDTH columns
				// are dropped.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			}

			return bitmap;
		}
		return null;
	}

	public static void setThumbnail(int channel, Bitmap bitmap)
	{
		File thumb = new File(CommonType.THUMBNAIL_PATH + channelToString(channel));
		OutputStream out = null;

		if(thumb.exists()) {
			// The existing file is deleted and a fresh File is made for the same path before it is
			// recreated.
			thumb.delete();
			thumb = null;
			thumb = new File(CommonType.THUMBNAIL_PATH + channelToString(channel));
		}
		try {
			thumb.createNewFile();
			thumb.setReadable(true, false);
			thumb.setWritable(true, false);
			out = new FileOutputStream(thumb);
			// The boolean from compress is ignored. Any exception is printed, which can leave an
			// empty or partial file behind.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			// Flush and close run in finally, so the stream is released even when compress throws.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				out = null;
			} catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	public static String setThumbnail_fromService(int channel)
	{
		// The path is returned even when the file did not exist or the delete failed.
		String Path = CommonType.THUMBNAIL_PATH + channelToString(channel);
		File thumb = new File(Path);

		if (thumb.exists()) {
			thumb.delete();
		}
		return Path;
	}

}
