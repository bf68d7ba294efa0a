/*
 * Main screen that asks the server for a list of product types and builds one tab per type, each
 * tab hosting a SinglePageActivity started with that type's id. onCreate sets up a small thread
 * pool and a LocalActivityManager. When DEBUG is set it first checks for a newer app version and
 * polls for notices; otherwise it loads the types directly. Network callbacks hand their results
 * to the main thread through handler, where the progress dialog, toasts and tabs are updated. The
 * fields typesList, pdDialog and oldVersionCode carry state from each request to its callback.
 */
package com.zenderen.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderen.R;
import com.zenderen.util.AsyncHttpPost;
import com.zenderen.util.CommonUtil;
import com.zenderen.util.Const;
import com.zenderen.util.JSONUtils;
import com.zenderen.util.RequestResultCallback;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainFrameActivity extends Activity {
    private TabHost _tabHost;
    private LocalActivityManager groupActivity;
    /**
     * Runs every network request in this screen; its sizing and drop policy are set in onCreate.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * The one progress dialog this screen tracks; showProgressDialog replaces it and
     * closeProgressDialog dismisses and clears it.
     */
    private ProgressDialog pdDialog=null;
    /**
     * Filled from the queryTypes reply; initTabs reads the "typeName" and "typeId" keys from each
     * map.
     */
    private List<Map<String, String>> typesList;
    private Context context;
    Map<String, String> versionInfo = new HashMap<String,String>();
    /**
     * Installed version code, read by checkUpdate before its request and compared against the
     * server's value in isUpdate.
     */
    int oldVersionCode = 0;
    /**
     * Turns on the update check, which chains into loadTypes, and the notice poll.
     */
    private static boolean DEBUG = false;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame);
        // One core thread, at most two, and a queue of one: with both threads busy and a request
        // queued, a new request pushes out the queued one, whose callback then never runs. The
        // extra thread ends after 100 idle seconds.
        threadPool = new ThreadPoolExecutor(1, 2, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());

        // Passing false lets the manager keep several tab activities alive at once, not only the
        // visible one.
        groupActivity = new LocalActivityManager(this, false);
        groupActivity.dispatchCreate(savedInstanceState);
        context = getBaseContext();
        if (DEBUG) {
            checkUpdate();
        } else {
            loadTypes();
        }

        if (DEBUG) {
            checkNotice();
        }

        _tabHost = (TabHost) findViewById(R.id.tabContainer);
        // setup with the manager is needed before tabs whose content is an Intent can be added;
        // the tabs themselves are added later in initTabs, once the types arrive.
        _tabHost.setup(groupActivity);
    }



    /**
     * Stores the current time as "lastDate" on every call and queries the server with the date
     * stored by the check before; on the first run, with nothing stored, an empty date is sent.
     */
    private void checkNotice(){
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sysDate = df.format(new Date());
            SharedPreferences sp=getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
            String noticeInfo = sp.getString("noticeInfo", null);
            JSONObject userMap = null;
            if(noticeInfo == null){
                userMap = new JSONObject();
                loadNotice(null);
            }else{
                userMap = new JSONObject(noticeInfo);
                loadNotice(userMap.optString("lastDate"));
            }
            // The new date is stored before the request finishes, so the next run sends this run's
            // time even if this request fails.
            userMap.put("lastDate", sysDate);
            noticeInfo = JSONUtils.toJSONString(userMap);
            sp.edit().putString("noticeInfo", noticeInfo).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the notice's "topic" and "noticeContent" fields; it always uses id 0, so a later
     * notice replaces an earlier one. Tapping opens WelcomeActivity in a new task, and
     * FLAG_AUTO_CANCEL removes the notification on tap.
     */
    private void sendNotification(Map<String,String> retMap){
        String title = retMap.get("topic");
        String noticeContent = retMap.get("noticeContent");
        NotificationManager man = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification not = new Notification();
        not.icon = R.drawable.ic_launcher;
        not.tickerText = "翠多多有新宝贝上线喽";
        not.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent=new Intent();
        intent.setClass(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);
        not.setLatestEventInfo(this, title, noticeContent, pendingIntent);
        man.notify(0,not);
    }

	private void setScrollTabs() {
        TabWidget tabWidget = _tabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        //获取屏幕宽高
        DisplayMetrics displayMetrics = CommonUtil.getScreenSize(this);
        int screenWidth = displayMetrics.widthPixels;
        int screenheight = displayMetrics.heightPixels;
        Log.i("", screenWidth + "*" + screenheight);

        // With four or more tabs each gets at least a quarter of the screen width, so the row
        // grows past the screen; for example 6 tabs on a 1080-pixel screen are at least 270 each,
        // 1620 in total.
        if (count >= 4) {
            for (int i = 0; i < count; i++) {
                tabWidget.getChildTabViewAt(i).setMinimumWidth(screenWidth/4);
            }
        }
        for (int i = 0; i < count; i++) {
            View child = tabWidget.getChildAt(i);
            TextView tv = (TextView) child.findViewById(android.R.id.title);
            // The cast requires each tab's title view to sit inside a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // A value of 0 removes the bottom alignment so the centering rule below takes effect.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Each tab is one tenth of the screen height, for example 192 pixels on a
            // 1920-pixel-high screen.
            child.getLayoutParams().height = screenheight * 1/10;
            child.setBackgroundColor(getResources().getColor(android.R.color.white));

            SpannableString msp = new SpannableString(tv.getText());
            // The true flag makes 18 a size in dip rather than pixels.
            msp.setSpan(new AbsoluteSizeSpan(18, true), 0, tv.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, tv.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new StyleSpan(Typeface.NORMAL), 0, tv.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new StyleSpan(Typeface.BOLD), 0, tv.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setColor(Color.RED);
                }
            };
            tv.getPaint().setAntiAlias(true);
            tv.setText(msp);
        }


    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages and
     * posted runnables run there. Message 0 means the types arrived and builds the tabs; -119
     * means loading failed.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0://返回产品类型名称成功
                    closeProgressDialog();
                    initTabs();
                    break;
                case -119://返回数据失败
                    closeProgressDialog();
                    Toast.makeText(context, "噢噢，网络连接失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    // The tab pages live in groupActivity, which follows this screen through resume, pause and
    // destroy.
    @Override
    protected void onResume(){
        super.onResume();
        groupActivity.dispatchResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // isFinishing tells the tab activities whether this pause is part of finishing.
        groupActivity.dispatchPause(isFinishing());
    }

    @Override
    public void onDestroy(){
        if(threadPool!=null){
            // Interrupts running requests and drops queued ones.
            threadPool.shutdownNow();
            threadPool=null;
        }
        groupActivity.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and queues the queryTypes request. The reply ends at handler message
     * 0, which builds the tabs, or -119, which shows a failure toast; an empty list counts as a
     * failure.
     */
    public void loadTypes(){
        showProgressDialog("正在加载中...");
        AsyncHttpPost httpost = new AsyncHttpPost(null, Const.serverUrl() + "queryTypes", null, new RequestResultCallback() {

            @Override
            public void onSuccess(final Object o, Map<String, Object> parameter) {
                Log.i("HttpPostExample", "HttpPostExample  request  onSuccess result :" + o);
                // The callback may run off the main thread, so parsing is posted to the handler; a
                // reply that does not parse is reported like a failed request.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The reply must be a JSON array of objects; anything else throws and
                            // is handled as a failure below.
                            typesList = JSONUtils.toArrayList((String)o);
                            if(typesList!=null && typesList.size()>0){
                                Log.i("","rerurnObj size ===" + typesList.size());
                            }
                            if(typesList!=null && typesList.size()>0){
                                handler.sendEmptyMessage(0);
                            }else {
                                handler.sendEmptyMessage(-119);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            handler.sendEmptyMessage(-119);
                        }
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                // sendEmptyMessage can be called from any thread; the handler still handles the
                // message on the main thread.
                handler.sendEmptyMessage(-119);
                Log.i("HttpPostExample", "HttpPostExample request onFail :" + e.getMessage());
            }
        });
        threadPool.execute(httpost);
    }


    /**
     * Asks the server for notices newer than lastNoticeDate and shows the first one as a system
     * notification; errors only reach the log.
     */
    public void loadNotice(String lastNoticeDate){
        if(TextUtils.isEmpty(lastNoticeDate)){
            lastNoticeDate = "";
        }
        // The stored date has the form yyyy-MM-dd HH:mm:ss, so its space becomes "+" and each
        // colon becomes "%3A" in the query string.
        lastNoticeDate = URLEncoder.encode(lastNoticeDate);
        AsyncHttpPost httpost = new AsyncHttpPost(null, Const.serverUrl() + "checkNotices?lastNoticeDate="+lastNoticeDate, null, new RequestResultCallback() {

            @Override
            public void onSuccess(final Object o, Map<String, Object> parameter) {
                Log.i("HttpPostExample", "HttpPostExample  request  onSuccess result :" + o);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Closes whichever progress dialog is showing at that moment,
                            // including one opened by another request.
                            closeProgressDialog();
                            List<Map<String, String>> responseLt = JSONUtils.toArrayList((String)o);
                            if(responseLt != null && responseLt.size() != 0){
                                Log.i("network return", responseLt.toString());
                                // Only the first notice in the reply is shown.
                                Map<String, String> retMap = responseLt.get(0);
                                sendNotification(retMap);
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                Log.i("HttpPostExample", "HttpPostExample  request   onFail :" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                    }
                });
            }
        });
        threadPool.execute(httpost);
    }

    /**
     * Any dialog already shown is dismissed first, so pdDialog refers to one dialog at most. The
     * two true flags make the dialog indeterminate and cancelable, so the back key can dismiss it
     * while the request keeps running.
     */
    public void showProgressDialog(String msg){
        if(pdDialog!=null){
            try {
                pdDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pdDialog=null;
        }
        pdDialog=ProgressDialog.show(this, "", msg,true,true );
    }


    public void closeProgressDialog(){
        // The null check makes repeated calls harmless, as happens when both a request callback
        // and the handler close the dialog.
        if(pdDialog!=null){
            try {
                pdDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pdDialog=null;
        }
    }

    /**
     * Adds one tab per type, tagged "tab" plus its index, each starting SinglePageActivity with
     * the type's id in the "typeId" extra. A missing key gives the text "null", because
     * String.valueOf is applied to the map value.
     */
    private void initTabs(){
        for(int i=0;typesList!=null && i<typesList.size();i++){
            String tabName =String.valueOf(typesList.get(i).get("typeName"));
            String typeId = String.valueOf(typesList.get(i).get("typeId"));

            Intent intent = new Intent();
            intent.setClass(context, SinglePageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("typeId", typeId);
            intent.putExtras(bundle);
            View item=getLayoutInflater().inflate(R.layout.tab_title_item, null);
            TextView tabNameV=(TextView) item.findViewById(R.id.tabName);
            tabNameV.setText(tabName);
            View focusTab=item.findViewById(R.id.focusTab);
            // The change listener is attached only after the tabs are added, so the first tab's
            // focus marker is turned on here by hand.
            if(i==0 && focusTab.getVisibility()==View.GONE){
                focusTab.setVisibility(View.VISIBLE);
            }
            _tabHost.addTab(_tabHost.newTabSpec("tab"+i).setIndicator(item).setContent(intent));
        }
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tabWidget=_tabHost.getTabWidget();
                for(int i=0;i<tabWidget.getChildCount();i++){
                    View childItem=tabWidget.getChildTabViewAt(i);
                    View focusTab=childItem.findViewById(R.id.focusTab);
                    // Relies on a tab's tag matching its position: selecting "tab2" shows child
                    // 2's marker and hides all the others.
                    if(tabId.equals("tab"+i)){
                        if(focusTab.getVisibility()==View.GONE){
                            focusTab.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if(focusTab.getVisibility()==View.VISIBLE){
                            focusTab.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        resetTabNums();
        _tabHost.setCurrentTab(0);
    }

    /**
     * 重置tabs栏的大小
     */
    public void resetTabNums(){
        TabWidget tabWidget = _tabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        DisplayMetrics displayMetrics = CommonUtil.getScreenSize(this);
        int screenWidth = displayMetrics.widthPixels;
        if (count >= 4) {
            for (int i = 0; i < count; i++) {
                tabWidget.getChildTabViewAt(i).setMinimumWidth(screenWidth/4);
            }
        }
    }

    /**
     * Reads the installed version code, then asks the server for the latest one. If it is not
     * newer, loadTypes runs; if it is newer, a forced-update dialog is shown and the types are
     * never loaded. If the package lookup fails, the method shows a toast and stops before any
     * request is sent.
     */
    public void checkUpdate(){
        oldVersionCode = 0;
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            oldVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(context, "获取应用程序当前版本信息出错", Toast.LENGTH_LONG).show();
            return;
        }
        showProgressDialog("正在加载中...");
        AsyncHttpPost httpost = new AsyncHttpPost(null, Const.serverUrl() + "isNeedUpdate?mobileappId=1", null, new RequestResultCallback() {

            @Override
            public void onSuccess(final Object o, Map<String, Object> parameter) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            closeProgressDialog();
                            List<Map<String, String>> responseLt = JSONUtils.toArrayList((String)o);
                            if(responseLt != null && responseLt.size() != 0){
                                Log.i("network return", responseLt.toString());
                                Map<String, String> retMap = responseLt.get(0);
                                if(!isUpdate(retMap)){
                                    loadTypes();
                                }else {
                                    CommonUtil.showForceUpdateDialog(MainFrameActivity.this, retMap);
                                }
                            }else {
                                Toast.makeText(context, "获取应用最新版本信息异常！", Toast.LENGTH_LONG).show();
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            // This also catches a NumberFormatException thrown in isUpdate, which
                            // is then reported as a network failure.
                            Toast.makeText(context, "网络请求失败,请检查网络!"+e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                Log.i("HttpPostExample", "HttpPostExample  request   onFail :" + e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        Toast.makeText(context, "网络请求失败,请检查网络!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        threadPool.execute(httpost);
    }

    /**
     * True only when "versionCode" is present and parses to a number greater than oldVersionCode:
     * installed 5 with server "6" gives true, and server "5" gives false. A value that is not
     * numeric throws from parseInt.
     */
    public boolean isUpdate(Map<String, String> version) {
        if(version!=null && version.get("versionCode")!=null && Integer.parseInt(String.valueOf(version.get("versionCode")))>oldVersionCode){
            return true;
        }else {
            return false;
        }
    }

}
