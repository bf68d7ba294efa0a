package com.zenderen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zenderen.activity.SinglePageActivity;
import com.zenderen.util.Const;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopServer;

/** The host's part for the start and the tests: the shop server stand-in, empty caches and a looper to wait on. */
public final class AppHost {

	public static final File DATA = new File("stubs/data");

	private AppHost() {
	}

	/** Serves dataDir on a free port of this machine, points the settings at it and empties the picture caches. */
	public static HttpServer start(File dataDir) throws Exception {
		// Frames run when the clock is advanced, so a smooth scroll cannot spin inside one idle().
		ShadowChoreographer.setPaused(true);
		for (String dir : new String[] { Const.APP_TMP_DIR, Const.APP_TMP_THUMB_DIR }) {
			File folder = new File(dir);
			folder.getParentFile().mkdirs();
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		if (SinglePageActivity.mMemoryCache != null) {
			SinglePageActivity.mMemoryCache.clear();
		}
		HttpServer server = ShopServer.start(dataDir, 0);
		pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	public static void pointAt(String base) {
		System.setProperty("zenderen.server", base + "zenderen/");
		System.setProperty("zenderen.pictures", base + "upimg/");
	}

	/** A data folder with the given types.txt, items.txt and versions.txt and a copy of stubs/data's pictures. */
	public static File data(String types, String items, String versions) throws Exception {
		File dir = Files.createTempDirectory("zenderen-data").toFile();
		Files.write(new File(dir, "types.txt").toPath(), types.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "items.txt").toPath(), items.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "versions.txt").toPath(), versions.getBytes(StandardCharsets.UTF_8));
		File pictures = new File(dir, "pictures");
		pictures.mkdir();
		for (File picture : new File(DATA, "pictures").listFiles()) {
			Files.copy(picture.toPath(), new File(pictures, picture.getName()).toPath());
		}
		return dir;
	}

	/** A port of this machine that nothing listens on. */
	public static String closedAddress() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Rows of a page's list, without its header and footer. */
	public static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Drags a finger over the list from fromY to toY and lifts it slowly, as a user's scroll does: the list reports the scroll, then that it stopped. */
	public static void drag(ListView list, int fromY, int toY) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() / 2, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, list.getWidth() / 2, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, list.getWidth() / 2, toY, 0));
	}

	/** Runs the main looper until done holds, for at most ten seconds, then lets it run what done's work queued. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until the latest toast shows text. */
	public static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
