/*
 * File helpers for pictures. They look up a picture in the thumbnail or large-picture cache
 * directory from Const, and save a bitmap into the public DCIM folder and announce it to the media
 * scanner. They also share several files in one send intent, and trim each cache directory to a
 * byte limit by deleting the oldest files first.
 */
package com.zenderen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MessageUtil {

	/** 每个缓存目录最多保留的字节数，超过时删除最旧的文件 */
	private static final long MAX_CACHE_BYTES = 20L * 1024 * 1024;

	/** 缩略图或大图缓存目录中的这张图片，没有时为 null */
	public static File hasSavedFile(boolean isThumbnail, Context context, String pictureName) {
		// pictureName is appended directly to the path, so this relies on the directory constants
		// ending with a slash.
		File file = new File((isThumbnail ? Const.APP_TMP_THUMB_DIR : Const.APP_TMP_DIR) + pictureName);
		return file.exists() ? file : null;
	}

	/** 把图片存为 JPEG 到相册(DCIM)的应用目录，通知媒体库，返回文件路径；失败时为 null */
	public static String saveBitmapFileToDCIM(Context context, Bitmap bitmap, String pictureName) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zenderen");
		// The result is ignored: if the folder cannot be made, opening the stream fails and the
		// method returns null.
		dir.mkdirs();
		File file = new File(dir, pictureName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting. The name is used as given, whatever its
			// extension.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Sent after the stream closes, so the scanner sees the complete file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return file.getAbsolutePath();
	}

	/** 把不为 null 的图片文件一次交给其它应用分享 */
	public static void shareMultiplePictureToTimeLine(Context context, File[] files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			if (file != null) {
				uris.add(Uri.fromFile(file));
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(intent);
	}

	/** 缓存目录超过 MAX_CACHE_BYTES 时，从最旧的文件删起 */
	public static void removeOldestFiles() {
		for (String path : new String[] { Const.APP_TMP_DIR, Const.APP_TMP_THUMB_DIR }) {
			// listFiles returns null when the directory does not exist, and that directory is then
			// skipped.
			File[] files = new File(path).listFiles();
			if (files == null) {
				continue;
			}
			long total = 0;
			for (File file : files) {
				total += file.length();
			}
			// Sorts by modification time, oldest first.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			// For example, 25 MB made up of five 5 MB files loses only the oldest file, because
			// the remaining 20 MB is no longer over the limit.
			for (int i = 0; i < files.length && total > MAX_CACHE_BYTES; i++) {
				total -= files[i].length();
				files[i].delete();
			}
		}
	}
}
