package com.zenderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenderen.activity.PictureItem;
import com.zenderen.activity.SinglePageActivity;
import com.zenderen.util.Const;
import com.zenderen.util.StringUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SinglePageActivityTest {

	private HttpServer server;
	private ActivityController<SinglePageActivity> controller;

	@After
	public void tearDown() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	private ListView open(String typeId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePageActivity.class).putExtra("typeId", typeId);
		controller = Robolectric.buildActivity(SinglePageActivity.class, intent).setup();
		return controller.get().getListView();
	}

	/** The row of the item, once it is laid out. */
	private static View row(ListView list, String id) throws InterruptedException {
		AppHost.waitFor(() -> list.findViewWithTag(id) != null);
		return (View) list.findViewWithTag(id).getParent();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ImageView thumbnail(ListView list, String id) {
		return (ImageView) list.findViewWithTag(id).findViewById(R.id.pictItem1);
	}

	@Test
	public void pageShowsTheTypesFirstRowsWithTheAdHeaderForTypeOne() throws Exception {
		server = AppHost.start(AppHost.DATA);
		ListView list = open("1");
		AppHost.waitFor(() -> AppHost.rows(list) == 20);
		assertEquals(1, list.getHeaderViewsCount());
		View row = row(list, "101");
		assertEquals("101", text(row, R.id.pictId));
		assertEquals("翡翠手镯1号，精选好货，编号101", text(row, R.id.pictDesc));
		assertEquals(StringUtils.computeDateDesc("2026-12-10 09:30:00"), text(row, R.id.createTimeTag));
		assertEquals("12-10", text(row, R.id.publicDateSimple));
		assertEquals(View.VISIBLE, row.findViewById(R.id.pictItem3).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pictItem4).getVisibility());
	}

	@Test
	public void noRowsOrServerDownGiveTheirToasts() throws Exception {
		server = AppHost.start(AppHost.DATA);
		open("3");
		AppHost.waitForToast("没有查到信息！");
		controller.destroy();

		AppHost.pointAt(AppHost.closedAddress());
		ListView list = open("2");
		AppHost.waitForToast("噢噢，网络连接失败！");
		assertEquals(0, AppHost.rows(list));
	}

	@Test
	public void pullingDownAtTheTopReloadsAndReplacesTheRows() throws Exception {
		server = AppHost.start(AppHost.DATA);
		ListView list = open("2");
		AppHost.waitFor(() -> AppHost.rows(list) == 3);
		server.stop(0);
		server = AppHost.start(AppHost.data("", "301\t2\tn\t2026-12-01 10:00:00\t新货\t\n", ""));

		AppHost.drag(list, 100, 500);
		AppHost.waitFor(() -> AppHost.rows(list) == 1);
		assertEquals("新货", text(row(list, "301"), R.id.pictDesc));
	}

	@Test
	public void theEndLoadsTheNextPageAShortPageEndsLoadingAndARefreshStartsOver() throws Exception {
		server = AppHost.start(AppHost.DATA);
		ListView list = open("1");
		AppHost.waitFor(() -> AppHost.rows(list) == 20);
		TextView footerText = (TextView) controller.get().findViewById(R.id.pulldown_footer_text);
		assertEquals("更多", footerText.getText().toString());
		list.setSelection(list.getCount() - 2);
		AppHost.waitFor(() -> AppHost.rows(list) == 25);
		assertEquals("125", ((PictureItem) list.getAdapter().getItem(25)).getId());
		assertEquals("没有更多了", footerText.getText().toString());
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(list.getHandler().getLooper()).idleFor(Duration.ofMillis(20));
		}
		assertNotNull("the first appended row stays in view", list.findViewWithTag("121"));

		((View) footerText.getParent()).performClick();
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
		assertEquals(25, AppHost.rows(list));

		list.setSelection(0);
		AppHost.waitFor(() -> list.getFirstVisiblePosition() == 0);
		AppHost.drag(list, 100, 500);
		AppHost.waitFor(() -> AppHost.rows(list) == 20);
		assertEquals("更多", footerText.getText().toString());
		((View) footerText.getParent()).performClick();
		AppHost.waitFor(() -> AppHost.rows(list) == 25);
		assertEquals("121", ((PictureItem) list.getAdapter().getItem(21)).getId());
	}

	@Test
	public void aLoadMoreOrRefreshThatFailsOrFindsNothingEndsAndCanBeTriedAgain() throws Exception {
		AppHost.pointAt(AppHost.closedAddress());
		ListView list = open("1");
		AppHost.waitForToast("噢噢，网络连接失败！");
		server = AppHost.start(AppHost.DATA);
		AppHost.drag(list, 100, 500);
		AppHost.waitFor(() -> AppHost.rows(list) == 20);
		View footer = (View) controller.get().findViewById(R.id.pulldown_footer_text).getParent();
		server.stop(0);
		ShadowToast.reset();
		footer.performClick();
		AppHost.waitForToast("噢噢，网络连接失败！");
		server = AppHost.start(AppHost.DATA);
		footer.performClick();
		AppHost.waitFor(() -> AppHost.rows(list) == 25);
		assertEquals("121", ((PictureItem) list.getAdapter().getItem(21)).getId());

		server.stop(0);
		list.setSelection(0);
		AppHost.waitFor(() -> list.getFirstVisiblePosition() == 0);
		ShadowToast.reset();
		AppHost.drag(list, 100, 500);
		AppHost.waitForToast("噢噢，网络连接失败！");
		server = AppHost.start(AppHost.data("", "", ""));
		AppHost.drag(list, 100, 500);
		AppHost.waitForToast("没有查到信息！");
		assertEquals(0, list.getChildCount() - list.getFooterViewsCount() - list.getHeaderViewsCount());
	}

	@Test
	public void thumbnailIsDownloadedSavedAndDrawnThenReboundWithoutARequest() throws Exception {
		File data = AppHost.data("", "401\t2\tn\t2026-12-01 10:00:00\td\t101_1.jpg\n", "");
		server = AppHost.start(data);
		ListView list = open("2");
		row(list, "401");
		AppHost.waitFor(() -> thumbnail(list, "401").getDrawable() != null);
		assertTrue(new File(Const.APP_TMP_THUMB_DIR + "101_1.jpg").exists());
		assertTrue(new File(data, "pictures/101_1.jpg").delete());

		SinglePageActivity.mMemoryCache.clear();
		((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		thumbnail(list, "401").setImageDrawable(null);
		AppHost.waitFor(() -> thumbnail(list, "401").getDrawable() != null);
		assertNotNull(SinglePageActivity.mMemoryCache.get("101_1.jpg"));
	}

	@Test
	public void backThenOkStopsLoadingEmptiesTheCacheAndClosesThePage() throws Exception {
		server = AppHost.start(AppHost.data("", "401\t2\tn\t2026-12-01 10:00:00\td\t101_1.jpg\n", ""));
		ListView list = open("2");
		row(list, "401");
		AppHost.waitFor(() -> thumbnail(list, "401").getDrawable() != null);
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(list.getHandler().getLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(controller.get().isFinishing());
		assertTrue(SinglePageActivity.mMemoryCache.isEmpty());
		assertFalse(exit.isShowing());
	}
}
