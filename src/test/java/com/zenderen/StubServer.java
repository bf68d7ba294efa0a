package com.zenderen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

import stubs.ShopServer;

/** Starts the shop server stand-in of stubs/ and points the app's settings at it. */
public final class StubServer {

	private StubServer() {
	}

	/** Serves dataDir on a free port of this machine; the settings point at it until the next call. */
	public static HttpServer start(File dataDir) throws Exception {
		// Frames run when the clock is advanced, so a smooth scroll cannot spin inside one idle().
		ShadowChoreographer.setPaused(true);
		HttpServer server = ShopServer.start(dataDir, 0);
		pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	public static void pointAt(String base) {
		System.setProperty("zenderen.server", base + "zenderen/");
		System.setProperty("zenderen.pictures", base + "upimg/");
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
