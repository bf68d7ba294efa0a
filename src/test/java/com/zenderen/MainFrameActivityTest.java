/*
 * Robolectric tests for the splash screen, the main tab screen, the update check and the notice,
 * run against a local HTTP server that serves test data. They wait on the main looper until
 * background requests have delivered their results. Each test starts its own server through
 * AppHost, and stopServer shuts it down afterwards. Tests that first point the settings at a
 * closed port start a server only when they need one.
 */
package com.zenderen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenderen.activity.MainFrameActivity;
import com.zenderen.activity.SinglePageActivity;
import com.zenderen.activity.WelcomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFrameActivityTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Shadow of the tab container, which gives access to tab specs by tag and to the current spec.
	 */
	private static ShadowTabHost tabsOf(MainFrameActivity main) {
		return shadowOf((TabHost) main.findViewById(R.id.tabContainer));
	}

	/**
	 * Indicator view of a tab; the assertions read its tabName and focusTab children.
	 */
	private static View indicator(ShadowTabHost tabs, String tag) {
		return shadowOf(tabs.getSpecByTag(tag)).getIndicatorAsView();
	}

	@Test
	public void splashOpensTheMainScreenWithOneTabPerProductType() throws Exception {
		server = AppHost.start(AppHost.DATA);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Two seconds of looper time passes the 1.5-second splash delay, so the posted start and
		// finish have already run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainFrameActivity.class.getName(), next.getComponent().getClassName());

		ShadowTabHost tabs = tabsOf(Robolectric.buildActivity(MainFrameActivity.class, next).setup().get());
		// Tabs appear only after the background type request returns, which is why the test waits
		// for them.
		AppHost.waitFor(() -> tabs.getSpecByTag("tab0") != null);
		// tab2 exists and tab3 does not, so exactly three tabs were built.
		assertNull(tabs.getSpecByTag("tab3"));
		assertEquals("戒指", ((TextView) indicator(tabs, "tab2").findViewById(R.id.tabName)).getText().toString());
		// The first tab starts focused: its focusTab marker is visible, while the second tab's
		// marker is hidden.
		assertEquals(View.VISIBLE, indicator(tabs, "tab0").findViewById(R.id.focusTab).getVisibility());
		assertEquals(View.GONE, indicator(tabs, "tab1").findViewById(R.id.focusTab).getVisibility());
		assertEquals("tab0", tabs.getCurrentTabSpec().getTag());
		Intent page = shadowOf(tabs.getSpecByTag("tab1")).getContentAsIntent();
		assertEquals(SinglePageActivity.class.getName(), page.getComponent().getClassName());
		// Each tab's content is a SinglePageActivity intent that carries its type id as a string
		// extra; for the second tab this is 2.
		assertEquals("2", page.getStringExtra("typeId"));
	}

	@Test
	public void choosingAnotherTabMakesItsPageCurrent() throws Exception {
		server = AppHost.start(AppHost.DATA);
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		ShadowTabHost tabs = tabsOf(main);
		AppHost.waitFor(() -> tabs.getSpecByTag("tab2") != null);
		((TabHost) main.findViewById(R.id.tabContainer)).setCurrentTab(2);
		// Switching to the third tab makes it current, and its type id is 3.
		assertEquals("tab2", tabs.getCurrentTabSpec().getTag());
		assertEquals("3", shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getStringExtra("typeId"));
		// The assertion expects the first tab's focus marker to stay visible after the switch.
		assertEquals(View.VISIBLE, indicator(tabs, "tab0").findViewById(R.id.focusTab).getVisibility());
	}

	@Test
	public void serverDownOrNoTypesGiveTheNetworkToast() throws Exception {
		// A port with no listener makes the type request fail with a connection error.
		AppHost.pointAt(AppHost.closedAddress());
		MainFrameActivity down = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		AppHost.waitForToast("噢噢，网络连接失败！");
		assertNull(tabsOf(down).getSpecByTag("tab0"));

		// Clears the toast recorded in the first half, so the wait below needs a new toast.
		ShadowToast.reset();
		// The server gets empty types, items and versions files. An empty type list must give the
		// same network failure toast as no server at all.
		server = AppHost.start(AppHost.data("", "", ""));
		MainFrameActivity empty = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		AppHost.waitForToast("噢噢，网络连接失败！");
		assertNull(tabsOf(empty).getSpecByTag("tab0"));
	}

	@Test
	public void newerVersionOpensTheUpdateDialogWhichDownloadsAndInstallsThePackage() throws Exception {
		server = AppHost.start(AppHost.DATA);
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		main.checkUpdate();
		// Ignores any ProgressDialog, so only the update dialog itself ends the wait.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The served version data must produce a message mentioning 1.1, and the dialog must not
		// be cancellable.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		assertFalse(shadowOf(dialog).isCancelable());

		// Clicking the button starts the download thread. The wait ends once the installer intent
		// has been started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file's bytes must equal the package in the data folder, which shows that the
		// whole download was written.
		assertArrayEquals(Files.readAllBytes(new File(AppHost.DATA, "packages/zenderen-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionLetsTheTypesLoad() throws Exception {
		// The first check fails against the closed port. The same activity then checks again
		// against a server that has one type and a version row for 1.0.
		AppHost.pointAt(AppHost.closedAddress());
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		AppHost.waitForToast("噢噢，网络连接失败！");
		server = AppHost.start(AppHost.data("5\t手链\n", "", "1\t1\t1.0\tzenderen-1.0.apk\n"));
		main.checkUpdate();
		AppHost.waitFor(() -> tabsOf(main).getSpecByTag("tab0") != null);
		// The single type row produces one tab, and its type id is 5.
		assertEquals("5", shadowOf(tabsOf(main).getSpecByTag("tab0")).getContentAsIntent().getStringExtra("typeId"));
	}

	@Test
	public void noticeBecomesANotificationThatOpensTheSplash() throws Exception {
		server = AppHost.start(AppHost.DATA);
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
		// The wait below requires exactly one posted notification.
		main.loadNotice(null);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		AppHost.waitFor(() -> notifications.getAllNotifications().size() == 1);
		Notification notice = notifications.getNotification(0);
		assertEquals("新品上架", shadowOf(notice).getContentTitle().toString());
		assertEquals("冬季新款翡翠手镯已经上架，欢迎选购。", shadowOf(notice).getContentText().toString());
		// The notification's PendingIntent is read through its saved intent; tapping it must open
		// WelcomeActivity.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
	}
}
