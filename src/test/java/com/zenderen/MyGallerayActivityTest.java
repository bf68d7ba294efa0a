package com.zenderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenderen.activity.MyGallerayActivity;
import com.zenderen.activity.SinglePageActivity;
import com.zenderen.util.Const;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGallerayActivityTest {

	private HttpServer server;
	private ActivityController<SinglePageActivity> page;

	@After
	public void tearDown() {
		if (page != null) {
			page.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** The row of item 201 (nine pictures) on the page of type 2. */
	private View row201() throws Exception {
		server = AppHost.start(AppHost.DATA);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePageActivity.class).putExtra("typeId", "2");
		page = Robolectric.buildActivity(SinglePageActivity.class, intent).setup();
		ListView list = page.get().getListView();
		AppHost.waitFor(() -> list.findViewWithTag("201") != null);
		return (View) list.findViewWithTag("201").getParent();
	}

	private static ImageView shown(Gallery gallery) {
		return (ImageView) gallery.getSelectedView();
	}

	@Test
	public void touchingAThumbnailOpensTheViewerAtThatPictureAndTouchingThePictureClosesIt() throws Exception {
		row201().findViewById(R.id.pictItem3).performClick();
		Intent intent = shadowOf(page.get()).getNextStartedActivity();
		MyGallerayActivity viewer = Robolectric.buildActivity(MyGallerayActivity.class, intent).setup().get();
		TextView head = (TextView) viewer.findViewById(R.id.headIndex);
		Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
		AppHost.waitFor(() -> "3/9".equals(head.getText().toString()));
		RadioGroup indexer = (RadioGroup) viewer.findViewById(R.id.bottomIndexer);
		assertEquals(9, indexer.getChildCount());
		assertTrue(((RadioButton) indexer.getChildAt(2)).isChecked());
		AppHost.waitFor(() -> shown(gallery) != null && shown(gallery).getDrawable() != null);

		gallery.performItemClick(shown(gallery), 2, 2);
		assertTrue(viewer.isFinishing());

		// A picture still on its way when the viewer is closed.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] picture = Files.readAllBytes(new File(AppHost.DATA, "pictures" + exchange.getRequestURI().getPath().substring(6)).toPath());
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		slow.start();
		AppHost.pointAt("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		MyGallerayActivity closed = Robolectric.buildActivity(MyGallerayActivity.class, new Intent(intent).putExtra("initIndex", 7)).setup().get();
		Gallery closedGallery = (Gallery) closed.findViewById(R.id.gallery);
		AppHost.waitFor(() -> shown(closedGallery) != null);
		closedGallery.performItemClick(shown(closedGallery), 7, 7);
		answer.countDown();
		AppHost.waitFor(() -> new File(Const.APP_TMP_DIR + "201_8.jpg").exists());
		Thread.sleep(200);
		AppHost.waitFor(() -> true);
		slow.stop(0);
		assertNull("a picture that arrives after closing is not drawn", shown(closedGallery).getDrawable());
	}

	@Test
	public void turningToLandscapeHidesHeaderIndexerAndButton() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGallerayActivity.class)
				.putStringArrayListExtra("picturesObj", new ArrayList<String>(Arrays.asList("201_1.jpg")))
				.putExtra("realPictureNum", 1);
		server = AppHost.start(AppHost.DATA);
		ActivityController<MyGallerayActivity> viewer = Robolectric.buildActivity(MyGallerayActivity.class, intent).setup();
		RuntimeEnvironment.setQualifiers("+land");
		viewer.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		for (int id : new int[] { R.id.headIndex, R.id.bottomIndexer, R.id.download1 }) {
			assertEquals(View.GONE, viewer.get().findViewById(id).getVisibility());
		}
		RuntimeEnvironment.setQualifiers("+port");
		viewer.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.download1).getVisibility());
	}

	@Test
	public void theButtonSavesTheShownPictureToTheAlbumOnceItIsLoaded() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGallerayActivity.class)
				.putStringArrayListExtra("picturesObj", new ArrayList<String>(Arrays.asList("201_1.jpg")))
				.putExtra("realPictureNum", 1);
		AppHost.pointAt(AppHost.closedAddress());
		MyGallerayActivity notLoaded = Robolectric.buildActivity(MyGallerayActivity.class, intent).setup().get();
		AppHost.waitForToast("噢噢，网络连接失败！");
		assertNull("the failed download closes its dialog", notLoaded.pdDialog);
		notLoaded.findViewById(R.id.download1).performClick();
		assertEquals("宝贝正在下载中...", ShadowToast.getTextOfLatestToast());

		server = AppHost.start(AppHost.DATA);
		MyGallerayActivity viewer = Robolectric.buildActivity(MyGallerayActivity.class, intent).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
		AppHost.waitFor(() -> shown(gallery) != null && shown(gallery).getDrawable() != null);
		viewer.findViewById(R.id.download1).performClick();
		assertEquals("宝贝已保存到相册", ShadowToast.getTextOfLatestToast());
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zenderen");
		assertTrue(new File(album, "201_1.jpg").length() > 0);
	}

	@Test
	public void shareDownloadsEveryPictureCopiesTheDescriptionAndHandsThePicturesOn() throws Exception {
		View row = row201();
		row.findViewById(R.id.sharePict).performClick();
		AppHost.waitFor(() -> shadowOf(page.get()).peekNextStartedActivity() != null);
		Intent share = shadowOf(page.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(9, streams.size());
		for (Uri stream : streams) {
			assertTrue(new File(stream.getPath()).exists());
		}
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.downloadProgress)).getProgress());
		assertEquals("图片已下载到相册，宝贝描述已复制好", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) page.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("翡翠挂件1号，精选好货，编号201", clipboard.getText().toString());
	}
}
