/*
 * Adapter for a list whose rows each show up to nine square thumbnails, a description and a share
 * button. A thumbnail is looked up first in the soft-reference memory cache, then on the SD card
 * via loadFromSDCard, then fetched by AsyncImageLoader on the shared thread pool. Every hit ends
 * in sendMessage, whose message 88 lets the UI-thread handler pass the cached drawable to
 * activity.updateImagePartly. During a fling, stopLoadImage clears isLoad so new workers wait on
 * lockObj; loadImage() then sets the visible range and unlock wakes them and reloads that range.
 * Sharing registers a row in TaskManager, gathers full-size files in mSaveMemoryCache, and once
 * all are present copies the description and shares the files.
 */
package com.zenderen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderen.R;
import com.zenderen.util.AsyncImageLoader;
import com.zenderen.util.CommonUtil;
import com.zenderen.util.MessageUtil;
import com.zenderen.util.RequestResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class SingleListAdapter extends BaseAdapter {
	/**
	 * 主Activity
	 */
	private SinglePageActivity activity = null;
	/**
	 * 图片条目集合
	 */
	private List<PictureItem> arrs = null;
	/**
	 * 等待对话框
	 */
	private ProgressDialog pdDialog = null;
	/**
	 * ImageView资源ID集合
	 */
	private final int[] imagesResIdArr = { R.id.pictItem1, R.id.pictItem2,
			R.id.pictItem3, R.id.pictItem4, R.id.pictItem5, R.id.pictItem6,
			R.id.pictItem7, R.id.pictItem8, R.id.pictItem9 };
	/**
	 * 线程池
	 */
	private ThreadPoolExecutor threadPool;
	/**
	 * 缓存集合
	 */
	private Map<String, SoftReference<BitmapDrawable>> mMemoryCache = null;
	/**
	 * 要通过Android的分享API，分享的多个图片对象集合
	 */
	private Map<String, File> mSaveMemoryCache = null;
	/**
	 * Built only when a share reaches 100%, with one slot per picture and at least one slot; it
	 * holds the saved files handed to shareMultiplePictureToTimeLine.
	 */
	private File[] fileLists = null;
	/**
	 * Rows with a share in progress and their percent; getView reads it to restore each row's
	 * progress bar, and the dialog's dismiss listener removes the first task.
	 */
	private TaskManager taskman;
	/**
	 * Maps a picture name to its row id while that thumbnail is queued or loading, so the same
	 * name is not requested twice at once.
	 */
	private Map<String, String> requestQue;
	/**
	 * Full screen size, used as the requested size of full pictures in downloadPicts.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * One shared square size for every thumbnail ImageView, computed in the constructor;
	 * downloadThumbnail and loadFromSDCard also use it as the target size.
	 */
	private LinearLayout.LayoutParams params;
	/**
	 * Inclusive range of list positions that workers may load, set by setLoadLimit.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	/**
	 * False while the list is flinging; a worker that starts while it is false waits on lockObj.
	 */
	private boolean isLoad = true;
	/**
	 * Recomputed by each worker from whether the load range touches a page boundary.
	 */
	private boolean firstLoad = true;
	private Object lockObj = new Object();

	/**
	 * 请求调用后的逻辑结果回调
	 */
	private RequestResultCallback saveImageRequestCallback = new RequestResultCallback() {
		// Runs on a loader thread, so the work is posted to the UI thread. It calls downloadPicts
		// again with the values put into the request; a missing pictureName becomes "" and that
		// call does nothing.
		public void onSuccess(final Object result, final Map<String, Object> parameter) {
			handler.post(new Runnable() {
				public void run() {
					String pictureName = (parameter.containsKey("pictureName")) ? String.valueOf(parameter.get("pictureName")) : "";
					String id = (parameter.containsKey("id")) ? String.valueOf(parameter.get("id")) : "";
					String pictDesc = (parameter.containsKey("pictDesc")) ? String.valueOf(parameter.get("pictDesc")) : "";
					int index = (parameter.containsKey("index")) ? (Integer) parameter.get("index") : -1;
					int realPictureNum = (parameter.containsKey("realPictureNum")) ? (Integer) parameter.get("realPictureNum") : -1;
					downloadPicts(id, index, pictureName, pictDesc, realPictureNum);
				}
			});
		}

		public void onFail(Exception e) {
			// Message -119 matches no case in handleMessage. A failed picture ends the share:
			// closing the dialog drops the task and its saved files, and the user is told.
			handler.sendEmptyMessage(-119);
			handler.post(new Runnable() {
				public void run() {
					closeProgressDialog();
					Toast.makeText(activity, "噢噢，网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
			Log.i("HttpPostExample", "HttpPostExample request onFail :" + e.getMessage());
		}
	};

	/**
	 * 请求调用后的逻辑结果回调
	 */
	private RequestResultCallback imageRequestCallback = new RequestResultCallback() {
		// Posts back to the UI thread and repeats downloadThumbnail, which again tries the memory
		// cache and then the SD card before going to the network.
		public void onSuccess(final Object result, final Map<String, Object> parameter) {
			handler.post(new Runnable() {
				public void run() {
					String pictureName = (parameter.containsKey("pictureName")) ? String.valueOf(parameter.get("pictureName")) : "";
					String id = (parameter.containsKey("id")) ? String.valueOf(parameter.get("id")) : "";
					int index = (parameter.containsKey("index")) ? (Integer) parameter.get("index") : -1;
					downloadThumbnail(id, index, pictureName);
				}
			});
		}

		// The picture name stays in requestQue, so it is not requested again until unlock clears
		// the queue.
		public void onFail(Exception e) {
			handler.sendEmptyMessage(-119);
			Log.i("AsyncImageLoader", "AsyncImageLoader request onFail :" + e.getMessage());
		}
	};

	/**
	 * 通知主线程更新UI线程<br>
	 * 1.通知主线程更新UI
	 */
	private Handler handler = new Handler() {
		// Message 88 carries the picture key, row id and slot index. If the soft reference was
		// cleared before the message arrives, no image is set.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 通知主线程更新UI
				notifyDataSetChanged();
				break;
			case 88:// 延迟加载重新更新某个部分图片
				Bundle bundle = msg.getData();
				String key = bundle.getString("key");
				String id = bundle.getString("id");
				int index = bundle.getInt("index");
				BitmapDrawable bm = CommonUtil.getDrawableFromMemCache(mMemoryCache, key);
				if (bm != null) {
					activity.updateImagePartly(bm, id, index);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 构造函数
	 */
	public SingleListAdapter(SinglePageActivity activity, List<PictureItem> arrs, ThreadPoolExecutor threadPool, Map<String, SoftReference<BitmapDrawable>> mMemoryCache) {
		this.activity = activity;
		this.arrs = arrs;
		this.threadPool = threadPool;
		this.mMemoryCache = mMemoryCache;
		// Pool workers remove names while the UI thread adds them, so the map is synchronized.
		this.requestQue = Collections.synchronizedMap(new HashMap<String, String>());
		DisplayMetrics displayMetrics = CommonUtil.getScreenSize(activity);
		this.screenWidth = displayMetrics.widthPixels;
		this.screenHeight = displayMetrics.heightPixels;
		// Leaves 65dp for padding and margins and splits the rest into three squares, e.g. width
		// 1080 at density 3 gives (1080 - 150 - 45) / 3 = 295 pixels.
		int imageWidth = (int) ((screenWidth - 50 * displayMetrics.density - 15 * displayMetrics.density) / 3.0F);
		this.params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		this.params.rightMargin = (int) (5 * displayMetrics.density);
		this.params.bottomMargin = (int) (5 * displayMetrics.density);
		Log.i("屏幕信息", "宽，高" + screenWidth + "," + screenHeight);
		Log.i("缩略图大小", "宽，高" + this.params.width + "," + this.params.height);
		if (this.mSaveMemoryCache == null) {
			this.mSaveMemoryCache = new HashMap<String, File>();
		}
		if (this.taskman == null) {
			this.taskman = new TaskManager();
		}
	}

	/**
	 * 更新数据集合
	 */
	public void updateListAdapter(List<PictureItem> arrs) {
		this.arrs = arrs;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.arrs != null ? this.arrs.size() : 0;
	}

	public Object getItem(int position) {
		return this.arrs != null ? this.arrs.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list calls this only while getCount is positive, so arrs is non-null here.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final int currPosition = position;
		final PictureItem item = this.arrs.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.pulldown_pict_list, null);
			viewHolder = new ViewHolder();
			viewHolder.pictId = (TextView) convertView.findViewById(R.id.pictId);
			viewHolder.pictName = (TextView) convertView.findViewById(R.id.pictName);
			viewHolder.pictDesc = (EditText) convertView.findViewById(R.id.pictDesc);
			viewHolder.createTime = (TextView) convertView.findViewById(R.id.createTime);
			viewHolder.createTimeTag = (TextView) convertView.findViewById(R.id.createTimeTag);
			viewHolder.publicDateSimple = (TextView) convertView.findViewById(R.id.publicDateSimple);
			viewHolder.progressContain = (LinearLayout) convertView.findViewById(R.id.progressContain);
			viewHolder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.downloadProgress);
			viewHolder.sharePict = (Button) convertView.findViewById(R.id.sharePict);
			viewHolder.pictItemsContainer = (LinearLayout) convertView.findViewById(R.id.pictItemsContainer);
			viewHolder.pictItems = new ImageView[imagesResIdArr.length];
			for (int i = 0; i < imagesResIdArr.length; i++) {
				viewHolder.pictItems[i] = (ImageView) convertView.findViewById(imagesResIdArr[i]);
				viewHolder.pictItems[i].setLayoutParams(this.params);
				viewHolder.pictItems[i].setAdjustViewBounds(false);
				viewHolder.pictItems[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.pictId.setText(item.getId());
		viewHolder.pictDesc.setText(item.getPictDesc());
		viewHolder.createTime.setText(item.getCreateTime());
		viewHolder.createTimeTag.setText(item.getCreateTimeTag());
		// Takes characters 5 to 9 of createTime, so createTime must have at least 10 characters or
		// substring throws.
		viewHolder.publicDateSimple.setText(item.getCreateTime().substring(5, 10));
		viewHolder.progressContain.setVisibility(View.GONE);
		// The "P" prefix keeps this tag apart from pictItemsContainer's tag, which is the bare id
		// that loadAgian looks up.
		viewHolder.progressContain.setTag("P" + item.getId());
		viewHolder.downloadProgress.setProgress(0);
		// A recycled row starts hidden at zero and is shown again only if this item has a running
		// share task.
		for (String key : this.taskman.getTasks()) {
			if (key.equals(item.getId())) {
				viewHolder.progressContain.setVisibility(View.VISIBLE);
				viewHolder.downloadProgress.setProgress(this.taskman.getProgressByid(key));
			}
		}
		viewHolder.sharePict.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shareToFriends(item);
			}
		});
		viewHolder.pictItemsContainer.setTag(item.getId());
		Log.i("列表加载", position + "=" + item.getId() + "=currPosition=" + currPosition);
		for (int i = 0; i < imagesResIdArr.length; i++) {
			final int index = i;
			// Clears the previous row's picture from a recycled view until message 88 fills this
			// slot.
			viewHolder.pictItems[i].setImageDrawable(null);
			// Only the first realPictureNum slots are used, e.g. 4 shows slots 0 to 3 and hides 4
			// to 8.
			if (i < item.getRealPictureNum()) {
				if (viewHolder.pictItems[i].getVisibility() == View.GONE) {
					viewHolder.pictItems[i].setVisibility(View.VISIBLE);
				}
				viewHolder.pictItems[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						previewPicture(item, index);
					}
				});
				loadImage(item, i, currPosition);
			}
			else {
				if (viewHolder.pictItems[i].getVisibility() == View.VISIBLE) {
					viewHolder.pictItems[i].setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * 加载缩略图，滑动中挂起加载线程，只加载可见范围内的图片
	 */
	public void loadImage(final PictureItem item, final int index, final int currPosition) {
		// getPictures must have more than index entries.
		final String pictureName = item.getPictures().get(index);
		final String id = item.getId();
		Log.i("过滤重复请求", this.requestQue.containsKey(pictureName) + "==" + id + "=size=" + this.requestQue.size());
		if (!this.requestQue.containsKey(pictureName)) {
			this.requestQue.put(pictureName, id);
			Log.i("放入网路请求", index + "==" + id + "=size=" + this.requestQue.size());
			// On a cache hit, sendMessage removes the name from requestQue right away.
			BitmapDrawable bm = CommonUtil.getDrawableFromMemCache(mMemoryCache, pictureName);
			if (bm != null) {
				Log.i("", "current position is " + id + ", pict" + index + " hit cache!!");
				sendMessage(id, index, pictureName);
			}
			else {
				threadPool.execute(new Runnable() {
					public void run() {
						// When loading is paused during a fling, the worker blocks here until
						// unlock() calls notifyAll on lockObj. The flag is read under the lock, so
						// a wake-up cannot slip in between; it waits at most once, so a resumed
						// thread goes on to the range check.
						synchronized (lockObj) {
							if (!isLoad()) {
								try {
									lockObj.wait();
								}
								catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// With pageSize 10, a start of 0 or 10 or an end of 9 or 19 sets firstLoad
						// and loads regardless of range; start 3 and end 8 leave it false, so only
						// positions 3 to 8 load, and only while isLoad.
						if (getStartIndex() % activity.pageSize == 0 || (getEndIndex() + 1) % activity.pageSize == 0) {
							firstLoad = true;
						}
						else {
							firstLoad = false;
						}
						Log.i("loadImage run ", "=start=" + getStartIndex() + "=curr=" + currPosition + "=end="
								+ getEndIndex() + "=firstLoad=" + firstLoad);
						if (firstLoad || (isLoad() && getStartIndex() <= currPosition && currPosition <= getEndIndex())) {
							downloadThumbnail(id, index, pictureName);
						}
						else {
							// The name is dropped so a later getView or loadAgian can request it
							// again.
							requestQue.remove(pictureName);
						}
					}
				});
			}
		}
	}

	/**
	 * Saved files are keyed by id plus index, e.g. id "57" and index 2 give "572". Progress strips
	 * the last character to get the id back, which holds because the index is 0 to 8.
	 */
	public void downloadPicts(final String id, final int index, final String pictureName, final String pictDesc, final int realPictureNum) {
		if (!"".equals(pictureName)) {
			File m = this.mSaveMemoryCache.get(id + index);
			// Already collected, so only the progress is refreshed.
			if (m != null) {
				updateProgressPart(id, pictDesc, realPictureNum);
			}
			else {
				File file = MessageUtil.hasSavedFile(false, this.activity, pictureName);
				if (file != null) {
					Log.i("", "current position is " + id + ", pict" + index + " has been saved!!");
					mSaveMemoryCache.put(id + index, file);
					// Recurses once: the key is now present, so the second call takes the progress
					// branch.
					downloadPicts(id, index, pictureName, pictDesc, realPictureNum);
				}
				else {
					// Each full picture gets its own thread, not the pool, and asks for
					// screen-sized output.
					int xPixels = this.screenWidth;
					int yPixels = this.screenHeight;
					Map<String, Object> parameter = new HashMap<String, Object>();
					parameter.put("width", xPixels);
					parameter.put("height", yPixels);
					parameter.put("index", index);
					parameter.put("pictureName", pictureName);
					parameter.put("pictDesc", pictDesc);
					parameter.put("realPictureNum", realPictureNum);
					parameter.put("id", id);
					AsyncImageLoader imageLoader = new AsyncImageLoader(parameter, saveImageRequestCallback);
					new Thread(imageLoader).start();
				}
			}
		}
	}

	/**
	 * Called from pool workers in loadImage and from the UI thread in imageRequestCallback; an
	 * empty name does nothing.
	 */
	public void downloadThumbnail(String id, int index, String pictureName) {
		if (!"".equals(pictureName)) {
			BitmapDrawable bm = CommonUtil.getDrawableFromMemCache(mMemoryCache, pictureName);
			if (bm != null) {
				Log.i("", "current position is " + id + ", pict" + index + " hit cache!!");
				sendMessage(id, index, pictureName);
			}
			else {
				int xPixels = this.params.width;
				int yPixels = this.params.height;
				boolean isloadFromSDCard = loadFromSDCard(id, index, pictureName, xPixels, yPixels, 0, true);
				if (!isloadFromSDCard) {
					Map<String, Object> parameter = new HashMap<String, Object>();
					parameter.put("width", xPixels);
					parameter.put("height", yPixels);
					parameter.put("index", index);
					parameter.put("pictureName", pictureName);
					parameter.put("id", id);
					// A fixed sample size of 10 is sent with thumbnail requests.
					parameter.put("customerSimpleSize", 10);
					parameter.put("isThumbnail", true);
					AsyncImageLoader imageLoader = new AsyncImageLoader(parameter, imageRequestCallback);
					threadPool.execute(imageLoader);
				}
			}
		}
	}

	/**
	 * Returns true only when the file decoded, went into the memory cache and message 88 was sent.
	 * A customerSampleSize of 0 makes the sample size be computed from the image bounds.
	 */
	public boolean loadFromSDCard(String id, int index, String pictureName, int xPixels, int yPixels, int customerSampleSize, boolean isThumbnail) {
		FileInputStream fin = null;
		Bitmap tmpBitmap = null;
		File file = MessageUtil.hasSavedFile(isThumbnail, this.activity, pictureName);
		boolean isLoad = false;
		if (file != null && file.exists()) {
			try {
				fin = new FileInputStream(file);
				byte[] bytes = CommonUtil.getBytes(fin);
				// 获得图片的宽高，并不把图片加载到内存中
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass fills only outWidth and outHeight, which computeSampleSize needs.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				options.inDither = false;
				if (customerSampleSize > 0) {
					options.inSampleSize = customerSampleSize;
				}
				else {
					options.inSampleSize = CommonUtil.computeSampleSize(options, -1, xPixels, yPixels);
				}
				Log.i("文件加载", "动态采样大小：" + options.inSampleSize + ",页面大小：" + xPixels + "," + yPixels + "=url=" + file.getAbsolutePath());
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inJustDecodeBounds = false;
				tmpBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fin != null) {
					try {
						fin.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (tmpBitmap != null) {
				try {
					Resources res = this.activity.getResources();
					BitmapDrawable bd = null;
					// Only bitmaps wider than the thumbnail size are scaled again; narrower ones
					// are kept as decoded.
					if (tmpBitmap.getWidth() > this.params.width) {
						Bitmap tmpB = CommonUtil.resizeImage(tmpBitmap, this.params.width, this.params.height);
						Log.i("再次缩放图片", pictureName + "=pictureName=" + tmpBitmap.getWidth() + ", " + tmpBitmap.getHeight() + ",缩放后：" + tmpB.getWidth() + "," + tmpB.getHeight());
						bd = new BitmapDrawable(res, tmpB);
					}
					else {
						bd = new BitmapDrawable(res, tmpBitmap);
					}
					// Cached under pictureName, the key that message 88 and isLoadItemFinish look
					// up.
					CommonUtil.addDrawableToMemoryCache(mMemoryCache, pictureName, bd);
					sendMessage(id, index, pictureName);
					isLoad = true;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isLoad;
	}

	/**
	 * The message goes out before the name leaves requestQue, so the name is freed only after the
	 * handler has been told.
	 */
	public void sendMessage(String id, int index, String pictureName) {
		Log.i("sendMessage", pictureName);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("key", pictureName);
		bundle.putString("id", id);
		bundle.putInt("index", index);
		msg.setData(bundle);
		msg.what = 88;
		this.handler.sendMessage(msg);
		this.requestQue.remove(pictureName);
	}

	/**
	 * 预览大图
	 */
	private void previewPicture(PictureItem item, int index) {
		// The gallery gets the whole picture list, the tapped slot and the count of real pictures.
		Intent galleray = new Intent(this.activity, MyGallerayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("picturesObj", item.getPictures());
		bundle.putInt("initIndex", index);
		bundle.putInt("realPictureNum", item.getRealPictureNum());
		galleray.putExtras(bundle);
		this.activity.startActivity(galleray);
	}

	/**
	 * 将该宝贝里当前相册里的图片分享到朋友圈
	 */
	private void shareToFriends(PictureItem item) {
		showProgressDialog("宝贝正在下载中,请稍等......");
		saveTask(item);
	}

	/**
	 * Returns how many pictures were already available, or -1 if the row is not in taskman after
	 * addTask.
	 */
	private int saveTask(PictureItem item) {
		int result = -1;
		this.taskman.addTask(item.getId());
		for (String id : this.taskman.getTasks()) {
			Log.i("", "====任务 id is :" + id + ", 进度：" + this.taskman.getProgressByid(id));
		}
		Log.i("", "====下载任务数是： " + this.taskman.getTasks().size());
		// 当前任务是否已经被后台启动成功
		if (this.taskman.getTasks().contains(item.getId())) {
			int notnullCount = 0;
			for (int index = 0; index < item.getRealPictureNum(); index++) {
				// Each file found on disk is recorded and progress is updated at once. For
				// example, with 3 pictures and 2 on disk, progress reaches 33 and then 66; the
				// third finishes through downloadPicts at 100.
				File file = MessageUtil.hasSavedFile(false, this.activity, item.getPictures().get(index));
				if (file != null) {
					mSaveMemoryCache.put(item.getId() + index, file);
					updateProgressPart(item.getId(), item.getPictDesc(), item.getRealPictureNum());
					notnullCount++;
				}
				else {
					File m = mSaveMemoryCache.get(item.getId() + index);
					if (m == null) {
						downloadPicts(item.getId(), index, item.getPictures().get(index), item.getPictDesc(), item.getRealPictureNum());
					}
					else {
						notnullCount++;
					}
				}
			}
			result = notnullCount;
		}
		return result;
	}

	public void showProgressDialog(String msg) {
		if (this.pdDialog != null) {
			try {
				this.pdDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.pdDialog = null;
		}
		// The dialog can be cancelled; whichever way it closes, the listener below drops the first
		// task and its saved-file entries.
		this.pdDialog = ProgressDialog.show(this.activity, "", msg, true, true);
		this.pdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// 当前请求完成情况
				if (taskman != null && taskman.getTasks().size() > 0) {
					String taskId = taskman.getTasks().get(0);
					taskman.removeTask(taskId);
					Iterator<String> it = mSaveMemoryCache.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						// Removes the trailing index digit to recover the row id.
						String id = key.substring(0, key.length() - 1);
						if (id.equals(taskId)) {
							it.remove();
						}
					}
				}
			}
		});
	}

	public void closeProgressDialog() {
		if (this.pdDialog != null) {
			try {
				this.pdDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.pdDialog = null;
		}
	}

	/**
	 * 报告每个宝贝的图片下载情况
	 */
	private void updateProgressPart(String rowId, String pictDesc, int realPictureNum) {
		// Rows without a running task are ignored; otherwise each saved file of the row counts
		// once, e.g. 3 of 4 gives 75.
		if (this.taskman.getTasks().contains(rowId)) {
			int progress = 0;
			for (String pictId : this.mSaveMemoryCache.keySet()) {
				String id = pictId.substring(0, pictId.length() - 1);
				if (id.equals(rowId)) {
					progress += 1;
				}
			}
			float percent = (float) progress / (float) realPictureNum * 100;
			this.taskman.updateProgressById(rowId, (int) percent);
			Log.i("", "percent         =====" + percent);
			this.activity.updateProgressPartly((int) percent, rowId);
			if ((int) percent == 100) {
				closeProgressDialog();
				Toast.makeText(activity, "图片已下载到相册，宝贝描述已复制好", Toast.LENGTH_LONG).show();
				// Empty slots stay null when a file is missing from the cache.
				this.fileLists = new File[realPictureNum == 0 ? 1 : realPictureNum];
				for (int index = 0; index < realPictureNum; index++) {
					File file = this.mSaveMemoryCache.get(rowId + index);
					if (file != null) {
						fileLists[index] = file;
					}
				}
				// Task and cache entries are cleared before sharing, so sharing the same row again
				// starts from zero.
				this.taskman.removeTask(rowId);
				Iterator<String> it = this.mSaveMemoryCache.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String id = key.substring(0, key.length() - 1);
					Log.i("清除任务缓存", id);
					if (id.equals(rowId)) {
						it.remove();
					}
				}
				Log.i("share desc", pictDesc + "=mmm");
				ClipboardManager cmb = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// The description goes to the clipboard before the share screen opens.
				cmb.setText(pictDesc.trim());
				MessageUtil.shareMultiplePictureToTimeLine(activity, fileLists);
			}
		}
	}

	/**
	 * 定义ViewHolder
	 */
	private static class ViewHolder {
		private TextView pictId;
		private TextView pictName;
		private EditText pictDesc;
		private TextView createTime;
		private TextView createTimeTag;
		private TextView publicDateSimple;
		private LinearLayout progressContain;
		private ProgressBar downloadProgress;
		private Button sharePict;
		private LinearLayout pictItemsContainer;
		private ImageView[] pictItems;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return this.endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public boolean isLoad() {
		return isLoad;
	}

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

	public void setLoadLimit(int start, int end) {
		this.setStartIndex(start);
		this.setEndIndex(end);
	}

	/**
	 * Requests thumbnails for every position in the load range. A position at or past the end uses
	 * the previous item, and a row is found by its container tag or else by child index.
	 */
	public void loadAgian() {
		for (int i = this.getStartIndex(); i <= this.getEndIndex(); i++) {
			PictureItem item = this.arrs.get(i >= this.getCount() ? i - 1 : i);
			View child = this.activity.getListView().findViewWithTag(item.getId());
			if (child == null) {
				child = this.activity.getListView().getChildAt(i);
			}
			Log.i("loadAgian", "child is visible?" + (child != null) + "=index=" + i);
			for (int index = 0; index < item.getRealPictureNum(); index++) {
				if (child != null) {
					ImageView iv = (ImageView) child.findViewById(imagesResIdArr[index]);
					Log.i("loadAgian", "ImageView is null?" + (iv != null) + "=isload=" + isLoad() + "=position=" + i + "=index=" + index);
					if (iv != null && isLoad()) {
						loadImage(item, index, i);
					}
				}
			}
		}
	}

	/**
	 * The flag is set before notifyAll, so woken workers see loading enabled. The queue is cleared
	 * so names dropped while paused can be requested again, and then the range is reloaded.
	 */
	public void unlock() {
		this.setLoad(true);
		// 唤醒正在等待的线程
		synchronized (lockObj) {
			lockObj.notifyAll();
		}
		// 清空任务池
		this.requestQue.clear();
		// 当再次可见时重新加载当前可见图片
		this.loadAgian();
	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * Pauses loading, then starts loading at once if the visible range touches a page boundary.
	 */
	public void stopLoadImage() {
		setLoad(false);
		// 当前手指停止滑动后，检测当前可见区域图片顺序加载
		int start = this.activity.getListView().getFirstVisiblePosition();
		int end = this.activity.getListView().getLastVisiblePosition();
		if (end >= this.getCount()) {
			end = this.getCount() - 1;
		}
		Log.i("stopLoadImage飞翔后当前位置", "start=" + start + "=end=" + end);
		// With pageSize 10, a first visible position of 10 or a last of 19 triggers loading now.
		if (start % this.activity.pageSize == 0 || (end + 1) % this.activity.pageSize == 0) {
			Log.i("stopLoadImage飞翔后是否到达底部或顶部", "start=" + start + "=end=" + end);
			loadImage();
		}
	}

	/**
	 * True only if every picture name has a drawable in the memory cache; a null item gives false
	 * and an empty list gives true.
	 */
	public boolean isLoadItemFinish(PictureItem item) {
		boolean loadFinish = true;
		if (item != null) {
			for (String url : item.getPictures()) {
				BitmapDrawable bm = CommonUtil.getDrawableFromMemCache(mMemoryCache, url);
				if (bm == null) {
					loadFinish = false;
					break;
				}
			}
		}
		else {
			loadFinish = false;
		}
		return loadFinish;
	}

	/**
	 * The list must have at least one child. If the first row is more than half scrolled off, pos
	 * ends at the first visible position; otherwise it is one above. For example, top -120 and
	 * height 200 give 120 > 100, so pos stays first.
	 */
	public void loadImage() {
		View firstChild = this.activity.getListView().getChildAt(0);
		int pos = this.activity.getListView().getFirstVisiblePosition();
		if (-firstChild.getTop() > firstChild.getHeight() / 2) {
			pos++;
		}
		pos--;
		int start = this.activity.getListView().getFirstVisiblePosition();
		int end = this.activity.getListView().getLastVisiblePosition();
		// A pos above start widens the range by one row; -1 at the top of the list is ignored.
		if (pos >= 0) {
			if (pos < start) {
				start = pos;
			}
			if (pos > end) {
				end = pos;
			}
		}
		if (end >= this.getCount()) {
			end = this.getCount() - 1;
		}
		Log.i("loadImage", start + "，" + end);
		this.setLoadLimit(start, end);
		this.unlock();
	}

	/**
	 * Returns the live synchronized map, not a copy.
	 */
	public Map<String, String> getRequestQue() {
		return requestQue;
	}

	public void setRequestQue(Map<String, String> requestQue) {
		this.requestQue = requestQue;
	}

}
