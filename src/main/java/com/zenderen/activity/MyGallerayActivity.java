/*
 * Full-screen picture viewer that pages through the picture names, start index and valid-picture
 * count passed in the launching intent. The custom gallery asks the anonymous adapter for one view
 * per position, and each view is filled by downloadPicts. downloadPicts tries the soft-reference
 * memory cache, then a downsampled file on the SD card via loadFromSDCard, and otherwise queues an
 * AsyncImageLoader on a small thread pool; that loader's callback re-enters downloadPicts on the
 * UI thread. One shared progress dialog is opened by every load and closed through the handler.
 * Tapping a picture or destroying the activity shuts the pool down and nulls it, which stops all
 * later loads.
 */
package com.zenderen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderen.R;
import com.zenderen.util.AsyncImageLoader;
import com.zenderen.util.CommonUtil;
import com.zenderen.util.MessageUtil;
import com.zenderen.util.RequestResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyGallerayActivity extends Activity {
	public ProgressDialog pdDialog = null;
	private MyGallery gallery = null;
	private TextView headIndex = null;
	private ArrayList<String> pictures = null;// 图片集合数据
	private Map<String, SoftReference<BitmapDrawable>> images = null;// 软引用缓存
	/**
	 * Core of one thread, at most two, with a one-slot queue; when both are full, the oldest
	 * waiting request is dropped, so the most recently requested pictures win. Null once the
	 * viewer is closing, which downloadPicts reads as a stop signal.
	 */
	private ThreadPoolExecutor threadPool;
	private int screenWidth;// 屏幕宽度
	private int screenHeight;// 屏幕高度
	/**
	 * Recomputed on every getView call and also used by loadFromSDCard as the size bitmaps are
	 * scaled to.
	 */
	private int screenWidthIm;// 图片显示宽度
	private int screenHeightIm;// 图片显示高度
	/**
	 * Drives both the adapter count and the number of bottom radio buttons, independently of
	 * pictures.size().
	 */
	private int realPictureNum = 0;// 真实有效的图片数量
	private int initIndex = 0;// 初始化定位
	private RadioGroup bottomIndexer = null;
	private Button download1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow(); // 得到当前屏幕的装饰窗口
		window.setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		window.setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);// 去屏保
		setContentView(R.layout.galleray);

		// 初始化线程池
		threadPool = new ThreadPoolExecutor(1, 2, 100, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(1),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		DisplayMetrics screenSize = CommonUtil.getScreenSize(this);
		screenWidth = screenSize.widthPixels;
		screenHeight = screenSize.heightPixels;

		// The field starts null, so on a fresh creation this branch always builds an empty cache.
		if (null == images) {
			images = new HashMap<String, SoftReference<BitmapDrawable>>();
		}
		gallery = (MyGallery) findViewById(R.id.gallery);
		headIndex = (TextView) findViewById(R.id.headIndex);
		bottomIndexer = (RadioGroup) findViewById(R.id.bottomIndexer);
		download1 = (Button) findViewById(R.id.download1);
		// 获取传入的图片集合数据
		pictures = getIntent().getStringArrayListExtra("picturesObj");
		if (null != pictures) {
			Log.i("", "have news===" + pictures.size());
		} else {
			pictures = new ArrayList<String>();
		}
		// Falls back to 0 when the intent carries no start index.
		initIndex = getIntent().getIntExtra("initIndex", initIndex);
		realPictureNum = getIntent().getIntExtra("realPictureNum",
				realPictureNum);

		headIndex.setText("1" + "/" + realPictureNum);
		// The radio buttons have to exist before the selection listener below checks one of them.
		initBottomIndexer();
		gallery.setAdapter(adapter);
		gallery.setSelection(initIndex);

		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("", "设置大图：" + position + "=id=" + id);

				// The gallery position is zero-based, so position 2 of 5 shows "3/5".
				headIndex.setText((position + 1) + "/" + realPictureNum);
				// initBottomIndexer appends one button per picture in index order, so checking the
				// child at position keeps the bottom row in step with the gallery.
				RadioButton rb = (RadioButton) bottomIndexer.getChildAt(position);
				rb.setChecked(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// shutdownNow interrupts running loads and drops queued ones; nulling the field
				// makes any later downloadPicts call return at once.
				if (null != threadPool) {
					threadPool.shutdownNow();
					threadPool = null;
				}
				finish();
			}
		});
	}

	private void initBottomIndexer() {
		// One button per valid picture, tagged with its index; the change listener does nothing,
		// so the buttons only show where the user is.
		for (int i = 0; i < realPictureNum; i++) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(
					R.layout.radion_button_item, null);
			rb.setTag(i);

			rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				}
			});
			bottomIndexer.addView(rb);
		}
	}

	private BaseAdapter adapter = new BaseAdapter() {
		public long getItemId(int position) {
			return position;
		}
		public Object getItem(int position) {
			return position;
		}
		public int getCount() {
			// A negative count from the intent is clamped to 0, giving an empty gallery.
			return realPictureNum > 0 ? realPictureNum : 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			screenWidthIm = screenWidth;
			// Landscape hides the header, so the full screen height is used; otherwise the header,
			// indexer and download button heights plus a 40 px margin are subtracted. For example,
			// 1280 − 60 − 30 − 50 − 40 = 1100. Before layout these views report a height of 0.
			if (headIndex.getVisibility() == View.GONE) {
				screenHeightIm = screenHeight;
			} else {
				screenHeightIm = screenHeight - headIndex.getHeight()
						- bottomIndexer.getHeight()-download1.getHeight() - 40;
			}

			// convertView is ignored and a fresh ImageView is built each time, so every call runs
			// downloadPicts and opens the progress dialog again.
			ImageView iv = new ImageView(MyGallerayActivity.this);
			iv.setLayoutParams(new Gallery.LayoutParams(screenWidthIm,
					screenHeightIm));
			iv.setAdjustViewBounds(false);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageDrawable(null);
			String pictureName = pictures.get(position);
			downloadPicts(iv, pictureName, position);

			return iv;
		}
	};

	public void downloadOne(View view) {
		switch (view.getId()) {
		case R.id.download1:
			// The adapter's item id equals the position, and -1 means nothing is selected.
			int position = (int) gallery.getSelectedItemId();// 获取当前图片的索引
			if(position ==-1){
				break;
			}
			showProgressDialog("宝贝正在下载中...");
			String picImage = pictures.get(position);
			// Saving only works from the memory cache. A picture not yet decoded just shows a
			// notice; either way the dialog is closed.
			if (null != CommonUtil.getDrawableFromMemCache(images, picImage)) {
				BitmapDrawable drawableFromMemCache = CommonUtil
						.getDrawableFromMemCache(images, picImage);
				String bitmp = MessageUtil.saveBitmapFileToDCIM(this,
						drawableFromMemCache.getBitmap(), picImage);
				if (null != bitmp) {
					Toast.makeText(this, "宝贝已保存到相册", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "宝贝保存失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "宝贝正在下载中...", Toast.LENGTH_SHORT).show();
			}
			closeProgressDialog();
			break;
		}

	}

	/**
	 * Each call while the viewer is open opens a progress dialog. Cache hits and SD-card loads
	 * close it through handler message 0, a failed download through -119.
	 */
	public void downloadPicts(ImageView pictItem, String pictureName,
			final int pictureIndex) {
		// The lookup order is memory cache first, then the compressed file on the SD card, and
		// only then a network request on the pool. Once the viewer is closed, its pool is gone
		// and nothing more is loaded or shown.
		if (null == threadPool) {
			return;
		}
		// showProgressDialog dismisses any open dialog first, so overlapping loads share one
		// dialog, and the first close message hides it.
		showProgressDialog("正在玩命加载中...");
		Log.i("downloadPicts", pictureName+" 是否已加载?"+(CommonUtil.getDrawableFromMemCache(images, pictureName)!=null?"是":"否"));
		BitmapDrawable bd = CommonUtil.getDrawableFromMemCache(images,
				pictureName);
		if (null != bd) {
			pictItem.setImageDrawable(null);
			pictItem.setImageDrawable(bd);// 有这张图，直接设置
			handler.sendEmptyMessage(0);
		} else {
			// 从SD卡中加载压缩过的以减少内存压力，否则容易报内存溢出异常
			boolean isload = loadFromSDCard(pictItem, pictureName,
					pictureIndex, screenWidthIm, screenHeightIm, 0, false);
			if (!isload) {
				// 从网络加载大图
				Map<String, Object> parameter = new HashMap<String, Object>();
				// The request carries the whole screen size rather than the smaller display area
				// computed in getView.
				parameter.put("width", screenWidth);// 屏幕宽度
				parameter.put("height", screenHeight);// 屏幕高度
				parameter.put("index", pictureIndex);// 第多少张图
				parameter.put("pictureName", pictureName);// 此图片名描述
				// The map is handed back to onSuccess, which reads "pictureName" and "index" from
				// it to find the view to refill.
				AsyncImageLoader httpost = new AsyncImageLoader(parameter,
						requestResultCallback);
				threadPool.execute(httpost);
			}
		}
	}

	private RequestResultCallback requestResultCallback = new RequestResultCallback() {
		public void onSuccess(Object result,
				final Map<String, Object> parameter) {
			Log.i("HttpPostExample", "HttpPostExample  request  onSuccess result ");
			// onSuccess may arrive on a pool thread, so the view work is posted to the handler,
			// which was created with the activity on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					String pictureName = "";
					if (parameter.containsKey("pictureName")) {
						pictureName = String.valueOf(parameter
								.get("pictureName"));
					}
					int index = -1;
					if (parameter.containsKey("index")) {
						index = (Integer) parameter.get("index");
					}

					// The view that shows index, when it is on screen; off screen, getView loads the
					// saved file once it is scrolled to.
					ImageView pictItem = (ImageView) gallery
							.getChildAt(index - gallery.getFirstVisiblePosition());
					if (pictItem != null) {
						// Running the lookup again decodes from the saved file instead of
						// requesting again; if that file is missing, a new request is queued.
						downloadPicts(pictItem, pictureName, index);
					}
				}
			});
		}

		public void onFail(Exception e) {
			// The handler turns -119 into closing the dialog plus a network-failure toast.
			handler.sendEmptyMessage(-119);
			Log.i("HttpPostExample", "HttpPostExample request onFail :"
					+ e.getMessage());
		}
	};

	/**
	 * Shows a cached picture in the on-screen view for position; if either the cached drawable or
	 * the view is missing, nothing changes and the dialog stays open.
	 */
	public void sendMessage(String pictureName, int position) {
		// Children are numbered from the first visible position, like the download callback's.
		ImageView pictItem = (ImageView) gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		BitmapDrawable bd = CommonUtil.getDrawableFromMemCache(images,
				pictureName);
		Log.i("sendMessage", pictureName+" 是否已加载?"+(CommonUtil.getDrawableFromMemCache(images, pictureName)!=null?"是":"否")+"=pictItem is null="+(pictItem==null));
		if (null != bd&&null !=pictItem) {
			pictItem.setImageDrawable(null);
			pictItem.setImageDrawable(bd);// 加载本地图
			handler.sendEmptyMessage(0);
		}
		
	}

	/**
	 * Both 0 and 9 only close the progress dialog; -119, a failed download, also tells the user.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				closeProgressDialog();
				break;
			case 9:
				closeProgressDialog();
				break;
			case -119:// 网络异常
				closeProgressDialog();
				Toast.makeText(MyGallerayActivity.this, "噢噢，网络连接失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void showProgressDialog(String msg) {
		if (pdDialog != null) {
			try {
				pdDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pdDialog = null;
		}
		// Indeterminate and cancelable, so the user can back out of a long load.
		pdDialog = ProgressDialog.show(this, "", msg, true, true);
	}

	public void closeProgressDialog() {
		if (pdDialog != null) {
			try {
				pdDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pdDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The pool is stopped first so no callback queued afterwards can start another load on a
		// destroyed activity.
		if (null != threadPool) {
			threadPool.shutdownNow();
			threadPool = null;
		}
		if (null != pdDialog) {
			try {
				pdDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pdDialog = null;
		}
		if(null != images){
			// Clearing the map drops the soft references, so the bitmaps become collectable.
			images.clear();
		}
		super.onDestroy();
	}

	/** 屏幕自动旋转事件，设置当前View的显示大小 **/
	public void onConfigurationChanged(Configuration newConfig) {
		// The screen metrics are refreshed first so that the next getView calls size views for the
		// new orientation.
		DisplayMetrics screenSize = CommonUtil.getScreenSize(this);
		screenWidth = screenSize.widthPixels;
		screenHeight = screenSize.heightPixels;
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			headIndex.setVisibility(View.VISIBLE);
			bottomIndexer.setVisibility(View.VISIBLE);
			download1.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			if(null !=images){
				// Emptying the cache makes later loads decode again at the new display size
				// instead of reusing bitmaps sized for the old orientation.
				images.clear();
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			headIndex.setVisibility(View.GONE);
			bottomIndexer.setVisibility(View.GONE);
			download1.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			if(null !=images){
				images.clear();
			}
			break;

		// For an undefined orientation the controls are shown, but the views are not refreshed and
		// the cache is kept.
		default:
			headIndex.setVisibility(View.VISIBLE);
			bottomIndexer.setVisibility(View.VISIBLE);
			download1.setVisibility(View.VISIBLE);
			break;
		}
	}

	/** 从sd卡中获取图片加载到View中，也可以传入自定义的压缩比例或者图片大小 **/
	public boolean loadFromSDCard(ImageView pictItem, String pictureName,
			final int pictureIndex, int xPixels, int yPixels,
			int customerSampleSize, boolean isThumbnail) {
		boolean isLoad = false;
		// With no saved file this returns false, which sends downloadPicts on to the network.
		File f = MessageUtil.hasSavedFile(isThumbnail, this, pictureName);
		if (null == f || !f.exists()) {
			return isLoad;
		}
		try {
			Bitmap tmpBitmap = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);// 打开文件输入流
				// The whole file is read into memory so it can be decoded twice, once for bounds
				// and once for pixels, without reopening the stream.
				byte[] b =CommonUtil.getBytes(fis);
				BitmapFactory.Options tmpOpts = new BitmapFactory.Options();
				// 设置为true，不获取图片，不分配内存，但会返回图片的高宽度信息
				tmpOpts.inJustDecodeBounds = true;
				BitmapFactory
						.decodeByteArray(b, 0,b.length, tmpOpts);// 此时是没有返回bitmap的
				tmpOpts.inDither = false;// 禁用抖动
				// 压缩比例
				if (customerSampleSize > 0) {
					tmpOpts.inSampleSize = customerSampleSize;
				} else {
					// 动态获取最适合的压缩比例
					tmpOpts.inSampleSize = CommonUtil.computeSampleSize(
							tmpOpts, -1, xPixels, yPixels);
				}
				Log.i("文件加载","动态采样大小："+tmpOpts.inSampleSize+",页面大小："+xPixels+","+yPixels+"=url="+f.getAbsolutePath());
				tmpOpts.inPurgeable = true;
				tmpOpts.inInputShareable = true; // 同时设置才会有效
				tmpOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				tmpOpts.inJustDecodeBounds = false; // 此时就可以返回bitmap了
				tmpBitmap = BitmapFactory.decodeByteArray(b, 0,b.length, tmpOpts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				tmpBitmap = null;
			} finally {
				if (null != fis) {
					try {
						fis.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					fis = null;
				}
			}
			if (null != tmpBitmap) {
				Resources res = getResources();
				BitmapDrawable bd = null;
				Bitmap tmpB = null;
				try {
					if (null != tmpBitmap) {
						// The scale target is the display area held in the fields, not the xPixels
						// and yPixels arguments.
						tmpB = CommonUtil.resizeImageAuto(tmpBitmap,screenWidthIm,screenHeightIm);
						bd = new BitmapDrawable(res,tmpB);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
						tmpBitmap.recycle();
					}
					if (tmpB != null && !tmpB.isRecycled()) {
						tmpB.recycle();
					}
				}

				// Cached under the picture name, so later getView calls and downloadOne find it in
				// memory.
				CommonUtil.addDrawableToMemoryCache(images, pictureName, bd);
				if (null != pictItem) {
					pictItem.setImageDrawable(null);
					pictItem.setImageDrawable(bd);// 加载本地图
				}
				handler.sendEmptyMessage(0);
				isLoad = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLoad;
	}

}
