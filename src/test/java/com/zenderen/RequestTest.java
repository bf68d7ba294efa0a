package com.zenderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenderen.util.AsyncHttpPost;
import com.zenderen.util.AsyncImageHttpClientLoader;
import com.zenderen.util.Const;
import com.zenderen.util.JSONUtils;
import com.zenderen.util.RequestException;
import com.zenderen.util.RequestParameter;
import com.zenderen.util.RequestResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private HttpServer server;

	/** What each request reported: the result (or, for the loaders, the parameter map) or the exception. */
	private final List<Object> reports = new ArrayList<Object>();

	private final RequestResultCallback callback = new RequestResultCallback() {
		public void onSuccess(Object result, Map<String, Object> parameter) {
			reports.add(result != null ? result : parameter);
		}

		public void onFail(Exception e) {
			reports.add(e);
		}
	};

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Object loadThumbnail(Map<String, Object> parameter) {
		new AsyncImageHttpClientLoader(parameter, callback).run();
		return reports.get(reports.size() - 1);
	}

	private static Map<String, Object> thumbnail(String pictureName) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("pictureName", pictureName);
		parameter.put("isThumbnail", true);
		return parameter;
	}

	private static int code(Object report) {
		return ((RequestException) report).getCode();
	}

	@Test
	public void sharedClientLoaderSavesThePictureInTheCacheFolderAndReportsSuccess() throws Exception {
		server = AppHost.start(AppHost.DATA);
		Map<String, Object> parameter = thumbnail("101_1.jpg");
		assertSame(parameter, loadThumbnail(parameter));
		assertTrue(new File(Const.APP_TMP_THUMB_DIR + "101_1.jpg").length() > 0);
	}

	@Test(timeout = 20000)
	public void missingPictureReportsCode8AndAClosedPortCode2() throws Exception {
		server = AppHost.start(AppHost.DATA);
		assertEquals(8, code(loadThumbnail(thumbnail("none.jpg"))));
		assertEquals(8, code(loadThumbnail(thumbnail("none.jpg"))));
		// The shared client lends two connections per host: a failed request that kept its own would
		// leave this one waiting until the timeout interrupts it.
		Map<String, Object> parameter = thumbnail("101_1.jpg");
		assertSame(parameter, loadThumbnail(parameter));
		AppHost.pointAt(AppHost.closedAddress());
		assertEquals(2, code(loadThumbnail(thumbnail("101_1.jpg"))));
	}

	@Test
	public void postSendsItsParametersAsAFormAndHandsOnTheBodyOrCode8() throws Exception {
		server = AppHost.start(AppHost.DATA);
		List<RequestParameter> parameters = Arrays.asList(new RequestParameter("min", "0"),
				new RequestParameter("max", "1"), new RequestParameter("typeId", "2"));
		new AsyncHttpPost(null, Const.serverUrl() + "query", parameters, callback).run();
		Map<String, Object> reply = JSONUtils.toMap((String) reports.get(0));
		assertEquals(3, reply.get("sum"));
		List<Map<String, String>> rows = JSONUtils.toArrayList((JSONArray) reply.get("data"));
		assertEquals(1, rows.size());
		assertEquals("201", rows.get(0).get("id"));

		new AsyncHttpPost(null, Const.serverUrl() + "nothing", null, callback).run();
		assertEquals(8, code(reports.get(1)));
	}
}
