/*
 * Static helpers for screen metrics, a forced update flow, a soft-reference image cache, stream
 * reading and bitmap scaling. In the update flow, a dialog that cannot be cancelled leads to
 * downloadPackage. It copies the package to external storage on a new thread and posts progress to
 * the UI thread. When the copy ends, it dismisses the progress dialog and either opens the
 * installer or shows a failure toast.
 */
package com.zenderen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderen.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class CommonUtil {

	public static DisplayMetrics getScreenSize(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}

	/**
	 * 强制更新：不能取消的对话框，按钮下载新版本安装包(version 的 url)，显示进度，存到外部存储后交给安装程序
	 */
	public static void showForceUpdateDialog(final Activity activity, final Map<String, String> version) {
		new AlertDialog.Builder(activity).setTitle("版本更新")
				.setMessage("发现新版本 " + version.get("versionName") + "，请更新后使用")
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runs on the UI thread; the network work moves to a new thread inside
						// downloadPackage.
						downloadPackage(activity, version.get("url"));
					}
				}).show();
	}

	private static void downloadPackage(final Activity activity, final String url) {
		View view = activity.getLayoutInflater().inflate(R.layout.updateprogressbar, null);
		final ProgressBar pbSchedule = (ProgressBar) view.findViewById(R.id.pbSchedule);
		final TextView tvSchedule = (TextView) view.findViewById(R.id.tvSchedule);
		// Cannot be cancelled; only the final runnable posted to the UI thread dismisses it.
		final AlertDialog progressDialog = new AlertDialog.Builder(activity).setTitle("正在下载")
				.setView(view).setCancelable(false).show();
		new Thread(new Runnable() {
			public void run() {
				// The file name is the URL text after its last slash, so ".../pkg/app.apk" is
				// saved as app.apk in the storage root. A URL with no slash keeps its whole text
				// as the name.
				final File file = new File(Environment.getExternalStorageDirectory(),
						url.substring(url.lastIndexOf('/') + 1));
				boolean saved = false;
				try {
					URLConnection conn = new URL(url).openConnection();
					// The length is -1 when the server gives none. In that case the percentage
					// stays 0 for the whole download.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int done = 0;
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						done += n;
						// Integer division is used, so 409600 of 1024000 bytes gives 40.
						final int percent = total > 0 ? done * 100 / total : 0;
						// One update is posted per buffer read, so the progress views are only
						// touched on the main thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								pbSchedule.setProgress(percent);
								tvSchedule.setText(percent + "%");
							}
						});
					}
					out.close();
					in.close();
					// Set only after both streams have closed, so any IOException leaves saved
					// false and the failure toast is shown.
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean ok = saved;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (ok) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, "新版本下载失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	/** 缓存中的图片，没有或已被回收时为 null */
	public static BitmapDrawable getDrawableFromMemCache(Map<String, SoftReference<BitmapDrawable>> cache, String key) {
		SoftReference<BitmapDrawable> reference = cache.get(key);
		// The garbage collector may clear a soft reference under memory pressure. Callers must
		// therefore handle null both for a missing key and for an entry that was cleared.
		return reference == null ? null : reference.get();
	}

	public static void addDrawableToMemoryCache(Map<String, SoftReference<BitmapDrawable>> cache, String key,
			BitmapDrawable drawable) {
		// Replaces any earlier entry stored under the same key.
		cache.put(key, new SoftReference<BitmapDrawable>(drawable));
	}

	public static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream; the stream is left open for the caller to close.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * 2 的幂的采样比例，解码后的图片仍不小于 width x height，短边不小于 minSideLength(-1 表示不限)
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int width, int height) {
		int sampleSize = 1;
		// The sample size doubles while one more halving would still meet all three limits, and a
		// width or height below 1 is treated as 1. For example, a 4000x3000 source with a 800x600
		// target and -1 gives 4, because 4000 / 8 = 500 is under 800.
		while (options.outWidth / (sampleSize * 2) >= Math.max(width, 1)
				&& options.outHeight / (sampleSize * 2) >= Math.max(height, 1)
				&& Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= minSideLength) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 等比缩放到 width x height 之内 */
	public static Bitmap resizeImageAuto(Bitmap bitmap, int width, int height) {
		// The smaller ratio is chosen so both sides fit. For example, 1000x500 into 400x400 gives
		// a scale of 0.4 and a result of 400x200.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}
}
