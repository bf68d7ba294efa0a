/*
 * Shows one paged list of picture items fetched from the server, with pull-to-refresh and
 * load-more. Each load builds a URL from pageNum and pageSize and runs an AsyncHttpPost on a new
 * thread. On success it posts back to the handler's thread, where the JSON rows become PictureItem
 * objects in arrays. The handler then receives the loadType (0 first load, 1 refresh, 2 load more)
 * or a failure code, and updates the adapter and the pull view. The thread pool, image cache and
 * one-second timer are static, so one instance creates them and all share them until a destroy or
 * a confirmed exit. Scrolling pauses the adapter's image loading, and an idle list resumes it.
 */
package com.zenderen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenderen.R;
import com.zenderen.util.AsyncHttpPost;
import com.zenderen.util.CommonUtil;
import com.zenderen.util.Const;
import com.zenderen.util.JSONUtils;
import com.zenderen.util.MessageUtil;
import com.zenderen.util.RequestParameter;
import com.zenderen.util.RequestResultCallback;
import com.zenderen.util.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * SinglePageActivity 对应为每一个布局 对于布局是否是第一页 可以使用 typeId 为 1 为第一页，其他为其他页
 */
public class SinglePageActivity extends Activity {

	/**
	 * The single loading dialog: showProgressDialog replaces it and closeProgressDialog clears it,
	 * so at most one is kept at a time.
	 */
	private ProgressDialog pdDialog = null;
	
	/**
	 * When true, QueryData sends an empty typeId in the URL instead of this page's own value.
	 */
	public static boolean DEBUG = false;
	
	private Context context;

	/**
	 * Page number starting at 1; the request offset is (pageNum - 1) * pageSize, so page 3 with
	 * size 20 starts at row 40.
	 */
	public int pageNum = 1;

	public int pageSize = 20;

	/**
	 * Set to 1 when a page comes back shorter than pageSize and reset to 0 only by a refresh; it
	 * is passed to the pull view as its no-more-data flag.
	 */
	private int isNoMoreData = 0;

	private PullDownRefreshListView pullDownRefreshListView;
	
	private ScrollOverListView listView;
	
	private LinearLayout adLayout = null;

	/**
	 * Raw rows of the last response, set to null before each parse so an empty reply never reuses
	 * the previous rows.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Items the adapter shows; a first load or refresh clears it, while load more appends to it.
	 */
	private List<PictureItem> arrays = new ArrayList<PictureItem>();
	// 页面类型，1 为首页
	private String typeId = "";
	
	private SingleListAdapter adapter;	
	
	private Animation visAnimation;
	private Animation hidAnimation;

	/**
	 * Static and shared by every instance: created only while null, and shut down and set to null
	 * in onDestroy or on a confirmed exit.
	 */
	private static ThreadPoolExecutor threadPool;
	// 对应在 threadPool 中运行的图片下载任务的，id作键值，bitmap作为值的 Map 的引用。
		
	public static Map<String, SoftReference<BitmapDrawable>> mMemoryCache = null;
	
	/**
	 * Static, so a single timer runs however many instances are created; onCreate only makes one
	 * while it is null.
	 */
	private static Timer timer;

//===================================================================================
//==========================固定的多图显示页面中用到的变量=================================

	// 图标资源ID数组，包含一到9个 imageViews 的 id
	private final int [] imagesResIdArr = new int[] { R.id.pictItem1, R.id.pictItem2, R.id.pictItem3, 
			R.id.pictItem4, R.id.pictItem5, R.id.pictItem6, R.id.pictItem7, R.id.pictItem8, R.id.pictItem9};

//===================================================================================
//===================================================================================	

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what is a loadType (0, 1 or 2) after rows arrived, 17 from the timer, or -99 / -119
			// for an empty or failed load, with that load's loadType in arg1.
			switch (msg.what) {
			case 0: {
				closeProgressDialog();
				adapter.updateListAdapter(arrays);
				pullDownRefreshListView.notifyDidDataLoad(isNoMoreData != 0);// true 表示没有更多数据了
			}
				break;
			case 1: {
				closeProgressDialog();
				adapter.updateListAdapter(arrays);
				pullDownRefreshListView.notifyDidRefresh(isNoMoreData != 0);
			}
				break;
			case 2: {
				closeProgressDialog();
				adapter.updateListAdapter(arrays);
				// Scrolls so the first row of the page just appended comes into view; on page 2
				// with pageSize 20 the target is position 20, for a full page or a short last one.
				listView.smoothScrollToPosition((pageNum - 1) * pageSize);
				pullDownRefreshListView.notifyDidLoadMore(isNoMoreData != 0);
			}
				break;
			case 17:
				gcByHand();
				break;
			case -99: {// 没有查到信息
				closeProgressDialog();
				Toast.makeText(context, "没有查到信息！", Toast.LENGTH_SHORT).show();
				endFailedLoad(msg.arg1);
			}
				break;
			case -119: {// 网络异常
				closeProgressDialog();
				Toast.makeText(context, "噢噢，网络连接失败！", Toast.LENGTH_SHORT).show();
				endFailedLoad(msg.arg1);
			}
				break;
			default:
				break;
			}
		}
		// A load that brings no rows (arg1 is its loadType) still ends its pull state: rows a
		// refresh cleared are shown cleared, and load-more goes back to the page it came from, so
		// the next try asks for the same page again.
		public void endFailedLoad(int loadType) {
			adapter.updateListAdapter(arrays);
			if (loadType == 1) {
				pullDownRefreshListView.notifyDidRefresh(isNoMoreData != 0);
			} else if (loadType == 2) {
				pageNum = pageNum - 1;
				pullDownRefreshListView.notifyDidLoadMore(isNoMoreData != 0);
			}
		}
		// 手动释放缓存中已下载的图片
		public void gcByHand() {
            // 空闲内存比接近 25% 时释放一部分缓存
			try {
				long totalsize = Runtime.getRuntime().totalMemory();
				long freesize = Runtime.getRuntime().freeMemory();
				float freePercent = (float)freesize/totalsize;
				// Runs only when free memory is within 2 points of 25% of the heap the runtime
				// holds now: with 24.5% free, |0.245 - 0.25| * 100 = 0.5 < 2, so it runs, while at
				// 30% free it does not.
				if( Math.abs(freePercent-0.25)*100 < 2) {
					Log.i("释放内存", "当前空闲内存比："+ freePercent +",空闲大小" + freesize + ", 总大小" + totalsize);
					Iterator<String> it = mMemoryCache.keySet().iterator();
					// The size is taken before any removal, so the first size/5 keys in iteration
					// order are dropped: with 12 entries 12/5 = 2 go, and with fewer than 5
					// entries none do.
					int size = mMemoryCache.keySet().size();
					int count = 0;
					while(it.hasNext()) {
						String key = it.next();
						if(count < size/5) {// 释放前 1/5 的缓存
							it.remove();
							
							BitmapDrawable bd = CommonUtil.getDrawableFromMemCache(mMemoryCache, key);
							if( bd != null ) {
								if( bd.getBitmap()!=null && !bd.getBitmap().isRecycled()){
									bd.getBitmap().recycle();
								}
							}
							mMemoryCache.remove(key);
							count++;
						}
					}
				}
			} catch ( Exception e ) {
				// Any failure is only printed, so it is not thrown out of handleMessage.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Exit confirmation: OK (BUTTON1) stops the static timer, pool and cache the same way
	 * onDestroy does, removes old files and finishes; Cancel (BUTTON2) just lets the dialog close.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON1:// "确认"按钮退出程序
				if( timer != null ) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				if(threadPool != null) {
					threadPool.shutdownNow(); // 停止所有任务
					threadPool = null;
				}
				if ( mMemoryCache != null ) {
					mMemoryCache.clear();
				}
				MessageUtil.removeOldestFiles(); // 清理存储卡上的旧文件
				SinglePageActivity.this.finish();
				break;
			case AlertDialog.BUTTON2:// "取消"
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the pull list and its listeners, the shared pool and timer, then starts the first
	 * load with loadType 0. The adapter is created after initLruCache and after the pool exists,
	 * since it is handed both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_item);
		context = getApplicationContext();

		initLruCache(); // 在首次 new SingleListAdapter(this, arrays); 之前必须要运行这一语句。

		pullDownRefreshListView = (PullDownRefreshListView) this.findViewById(R.id.pulldownview);
		pullDownRefreshListView.enableAutoFetchMore(true, 0);
		listView = pullDownRefreshListView.getListView(); // 在 enableAutoFetchMore 之后才可以 返回新生成的。
		
		// 添加列表的滚屏监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading stops during a touch scroll or a fling and restarts once the list
				// is idle, so downloads begin only for rows that stay on screen.
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Log.i("SCROLL_STATE_IDLE","停止 pos=");
					adapter.loadImage();
					break;
				// 滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.stopLoadImage();
					Log.i("SCROLL_STATE_TOUCH_SCROLL","慢速滚动");
					break;
				// 滚动出现惯性时
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.stopLoadImage();
					Log.i("SCROLL_STATE_FLING","飞快滚动");
					break;
				}
			}

		});
		
		typeId = getIntent().getStringExtra("typeId"); // 各页面的惟一key，1为第一页，其它为非第一页

		// Only the page whose typeId is "1" gets the ad header, and it is added before the adapter
		// is set.
		if (this.isFirstPage()) {
			if(adLayout == null){
				adLayout = (LinearLayout) getLayoutInflater().inflate( R.layout.tab_content_item_ad, null);
			}	
			listView.addHeaderView(adLayout);
		}
		// 在 setOnPullDownListener 前加载动画
		visAnimation = AnimationUtils.loadAnimation( context, R.anim.slide_pull_up);
		hidAnimation = AnimationUtils.loadAnimation( context, R.anim.slide_pull_down);
		
		// Two core threads, then a queue of 16, then up to 18 threads; a task that arrives with 18
		// running and 16 queued goes to the rejection handler.
		if(threadPool ==null ) {
			//注意。corePoolSize 的任务。加入缓存队列的峰值必须小于 threadPool 的 maximumPoolSize 峰值。
			threadPool = new ThreadPoolExecutor( 
					2, 18, 100, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(16),
					new ThreadPoolExecutor.DiscardOldestPolicy()
					);
					
			// This replaces the DiscardOldestPolicy given to the constructor: a rejected task is
			// dropped, the submitting thread waits up to 100 ms for the pool to terminate, and the
			// adapter's request queue is emptied.
			threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
					Log.i("RejectedExecutionHandler", "提交任务失败" + task.toString());
					try {
						executor.awaitTermination(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(adapter.getRequestQue() != null) {
						adapter.getRequestQue().clear();// 移除所有的下载任务
					}
					Log.i("打印线程池的对象 The pool RejectedExecutionHandler ",executor.toString());
				}
            });
		}
		
		// 加载下拉加载更多数据的 listener
		pullDownRefreshListView.setOnPullDownListener(new PullDownRefreshListView.OnPullDownListener() {

			@Override
			public void onRefresh() {
				// A refresh resets to page 1 and clears the end seen on a short page, so loading
				// more works again; load-more goes one page further.
				pageNum = 1;
				isNoMoreData = 0;
				initArrays(1);
			}
			
			@Override
			public void onLoadMore() {
				pageNum = pageNum + 1;
				initArrays(2);
			}	
		});

		adapter = new SingleListAdapter(this, arrays, threadPool, mMemoryCache);
		listView.setAdapter(adapter);
		// The first load uses loadType 0, which the handler ends with notifyDidDataLoad.
		initArrays(0);
		
		// 设置计时器，每秒检查一次内存
		if (timer == null ) {
			timer = new Timer();	
			// Each tick only posts message 17 after a one-second delay, so the memory check in
			// gcByHand runs on the handler's thread, not on the timer thread.
			timer.schedule( new TimerTask() {
				@Override 
				public void run() {
					handler.sendEmptyMessage(17);
				}
			}, 1000, 1000);
		}
	}

	// 初始化软引用的 mMemoryCache 缓存，缓存下载好的 bitmap 对象。对于过多内存的对象会被自动回收。
	public void initLruCache() {
		// Only the first call creates the map; later instances reuse the same static cache.
		if( mMemoryCache == null ) {
			mMemoryCache = new HashMap<String, SoftReference<BitmapDrawable>>();
		}
	}
	
	public boolean isFirstPage() {
		// A null or empty typeId, or any value other than "1", is not the first page.
		return !TextUtils.isEmpty(typeId)  && "1".equals(typeId); // 首页为1 ，各页面的惟一key
	}		
		
	private void initArrays(int loadType) {
		List<RequestParameter> parameterList = getParameterList();
		// start is the zero-based page index, not a row offset: page 1 sends 0 and page 3 sends 2.
		parameterList.add(new RequestParameter("start", String.valueOf(pageNum - 1)));//从0开始，依次0,1,2,3,4...
		parameterList.add(new RequestParameter("limit", pageSize + ""));
		// loadType is carried through to the handler message that ends this load.
		QueryData(parameterList, loadType);
	}
	
	//查询条件
	public List<RequestParameter> getParameterList() {
		List<RequestParameter> parameterList = new ArrayList<RequestParameter>();
		parameterList.add(new RequestParameter("acceStaff", "ceshi11"));
		return parameterList;
	}

	/**
	 * 按当前页码分页查询数据。
	 * 功能描述：
	 * @param parameterList 查询条件参数列表
	 */
	@SuppressWarnings("rawtypes")
	public void QueryData(List parameterList, final int loadType) {
		String typeIdPara = typeId;
		if( DEBUG) {
			typeIdPara = "";
		}
		// Offset and count go in the query string: page 2 with pageSize 20 gives min=20&max=20.
		String urlStr = Const.serverUrl() + "query?min="+((pageNum-1)*pageSize)+"&max="+pageSize+"&typeId="+typeIdPara;
		showProgressDialog("正在加载中...");
		AsyncHttpPost httpost = new AsyncHttpPost(null, urlStr, null, new RequestResultCallback() {
            @Override
            public void onSuccess(final Object o, Map<String, Object> parameter) {
            	// Parsing and every change to arrays are posted to the handler's thread, the same
            	// thread on which the adapter reads them.
            	handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Map rerurnObj = JSONUtils.toMap((String) o);
							list = null;// 空的回复不沿用上一次的数据
							if ((rerurnObj != null) && (rerurnObj.size() > 0)) {
								int sum = (Integer) rerurnObj.get("sum");
								// sum is read but unused, and a missing sum throws
								// NullPointerException, which the catch below reports as a failed
								// load.
								list = JSONUtils.toArrayList((JSONArray) rerurnObj.get("data"));
							}
							// Only load more keeps earlier rows; a first load or a refresh clears
							// them even if the reply then turns out empty.
							if (loadType != 2) {
								arrays.clear();
							}
							if (list != null && list.size() > 0) {// 加载数据成功含有记录
								setListData2ListAdapter(list);
								// A short page marks the end of the data: 12 rows with pageSize 20
								// sets isNoMoreData to 1.
								if (list.size() < pageSize) {
									isNoMoreData = 1;
								}
								// The message's what is the loadType itself, which matches the
								// handler's cases 0, 1 and 2.
								handler.sendEmptyMessage(loadType);
							} else {
								// No rows: -99 carries the loadType in arg1, so endFailedLoad ends
								// the matching pull state.
								handler.obtainMessage(-99, loadType, 0).sendToTarget();
							}
						} catch (Exception e) {
							e.printStackTrace();
							closeProgressDialog();
							handler.obtainMessage(-119, loadType, 0).sendToTarget();
						}
					}
            	});
            };

            @Override
            public void onFail(Exception e) {
            	// A network failure takes the same -119 path as a parse failure, also carrying the
            	// loadType.
            	handler.obtainMessage(-119, loadType, 0).sendToTarget();
            	Log.i("HttpPostExample", "HttpPostExample request onFail :" + e.getMessage());
            }
		});
        new Thread(httpost).start();
	}
	
	/**
	 * 将list 中的数据放到 listAdapter 数据源
	 * 功能描述：
	 * @param list
	 */
	private void setListData2ListAdapter(List<Map<String, String>> list) {
		// Missing text fields become empty strings. Items are added to arrays only after every row
		// has been converted, so a failure inside the loop leaves arrays unchanged.
		try {
			List<PictureItem> itemObjectList = new ArrayList<PictureItem>();
			for( int i=0;i<list.size();i++) {
				Map<String, String> mapitem = list.get(i);
				PictureItem itemObj = new PictureItem();
				itemObj.setId(mapitem.get("id") == null ? "" : String.valueOf(mapitem.get("id")));
				itemObj.setPictDesc(mapitem.get("desc") == null ? "" : mapitem.get("desc").toString());
				itemObj.setPictName(mapitem.get("names") == null ? "" : mapitem.get("names").toString());
				if( mapitem.get("times") != null ) {
					String createTime = (mapitem.get("times").toString());
					itemObj.setCreateTime(createTime);
				} else {
					itemObj.setCreateTime("");
				}
				String timeInfo = StringUtils.computeDateDesc(itemObj.getCreateTime());// 创建时间的 text 数值
				itemObj.setCreateTimeTag(timeInfo);

				// 加入图片地址
				ArrayList<String> tempPicts = new ArrayList<String>();
				// There are always nine slots, pic1 to pic9. String.valueOf turns a missing key
				// into the text "null", so each slot keeps its position and an empty slot is
				// recognized below.
				for(int index=1; index<10; index++){
					tempPicts.add( String.valueOf(mapitem.get("pic"+index)));
				}
				int realPictureNum = 0;
				for(int pIn =0; pIn< tempPicts.size(); pIn++){
					// Counts only slots with a real value: with just pic1 and pic2 set,
					// realPictureNum is 2 while the list still holds nine entries.
					if( tempPicts.get(pIn) != null && !"".equals(tempPicts.get(pIn))  && !"null".equals(tempPicts.get(pIn))) {
						realPictureNum++;
					}
				}
				itemObj.setRealPictureNum(realPictureNum);	
				
				itemObj.setPictures(tempPicts);
				itemObjectList.add(itemObj);
			}
			arrays.addAll(itemObjectList);
			Log.i("当前列表大小", typeId + "=typeId="+ arrays.size() +"=size="+ arrays.get(0).getId() +"=第一个元素=");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 更新listview中的下载进度显示
	 * 功能描述：
	 * @param progress 下载进度
	 * @param id listview 的某个item id
	 */
	public void updateProgressPartly(int progress, String id) {
		// Progress rows are tagged "P" plus the item id; a row that is not in the list's views is
		// not found, and that update is dropped.
		LinearLayout vh = (LinearLayout)listView.findViewWithTag("P"+id);
		if ( vh != null ) {
			if(vh.getVisibility() == LinearLayout.GONE) {
				vh.setVisibility(LinearLayout.VISIBLE);
			}
			ProgressBar pb = (ProgressBar)vh.findViewById(R.id.downloadProgress);
			if( pb != null ){
				pb.setProgress(progress);
			}
		}
	}
	
	/**
	 * 局部刷新界面,异步线程请求.
	 */
	public void updateImagePartly(BitmapDrawable bd, String id, int index) {
		Log.i("updateImagePartly", "局部更新，位置：" + id + ", " + index);
		View view = listView.findViewWithTag(id);
		if(view != null) {
			   // The row is found by its id tag, and index picks one of the nine image views: 0
			   // for pictItem1 through 8 for pictItem9.
			   ImageView iv = (ImageView) view.findViewById(imagesResIdArr[index]);
			   if( iv != null) {
				   iv.setImageDrawable(bd);
			   }
		}
	}	
	
	public ScrollOverListView getListView() {
		return listView;
	}

	public void setListView(ScrollOverListView listView) {
		this.listView = listView;
	}	
	
//====================================================================================
//-----------------------------------------ACTIVITY 生命周期----------------------------------
	@Override
	protected void onDestroy() {
		// Takes down the static timer, pool and cache shared by every instance, the same steps as
		// the confirmed exit in listener.
		if( timer != null ) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if(threadPool != null) {
			threadPool.shutdownNow(); // 停止所有任务
			threadPool = null;
		}
		if ( mMemoryCache != null ) {
			mMemoryCache.clear();
		}
		MessageUtil.removeOldestFiles(); // 清理存储卡上的旧文件
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("onPause", typeId);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("onRestart", typeId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume", typeId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("onStop", typeId);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog isExit = new AlertDialog.Builder(this).create();
			isExit.setTitle("系统提示");
			isExit.setMessage("确定要退出吗");
			isExit.setButton("确定", listener);
			isExit.setButton2("取消", listener);
			isExit.show();
			// Back is taken here, so only the dialog's OK closes the page.
			return true;
		}
		return false;
	}

	public void showProgressDialog(String msg) {
		if (pdDialog != null) {
			// A dismiss failure is only printed, and the field is cleared either way.
			try {
				pdDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			pdDialog = null;
		}
		// Indeterminate and cancelable, so the user can dismiss it while the request keeps
		// running.
		pdDialog = ProgressDialog.show(this, "", msg, true, true);
		pdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		return;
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
	
}
