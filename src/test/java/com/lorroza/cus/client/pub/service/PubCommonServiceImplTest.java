/*
 * Exercises the service against a PubPostServer running in-process at CrashApplication's url. The
 * tests check login, record updates and reads, list paging, chunked attachment upload, key
 * replacement and traffic reporting. Each test starts a fresh server, so keys, sessions, rows and
 * files begin empty, and the local user_info row is written only by the login helper. Calls that
 * answer through a Handler are awaited by pumping Robolectric's main looper until the message
 * arrives.
 */
package com.lorroza.cus.client.pub.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;

import com.lorroza.cus.client.pub.entity.*;
import com.lorroza.cus.client.pub.ui.IActivityUI;
import com.lorroza.cus.client.pub.util.*;
import com.lorroza.cus.server.PubPostServer;

import java.util.*;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class PubCommonServiceImplTest {

	/**
	 * The sqlKey under which the server files the rows that the tests write and read.
	 */
	static final String SQL = "sql_flow_info_upload_client";
	PubPostServer server;
	int reLogins;
	/**
	 * The IActivityUI lambda counts reLogin calls, so a test can check how often an expired
	 * session was reported.
	 */
	PubCommonServiceImpl service = new PubCommonServiceImpl(() -> reLogins++);

	/** The message that a Handler variant sends to the main looper. */
	static Message handled(Consumer<Handler> call) throws InterruptedException {
		// The one-slot array lets the anonymous handler hand the message back to this method.
		Message[] got = new Message[1];
		call.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		});
		// Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each time so
		// posted messages get dispatched; returns null if none arrived.
		for (int i = 0; i < 200 && got[0] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	/** Logs in and keeps the user, as a login screen does. */
	static PubData login(PubCommonServiceImpl service, String userId) throws InterruptedException {
		Map req = new HashMap();
		req.put("userId", userId);
		req.put("compId", "c1");
		req.put("telphone", "13800000000");
		// The third argument comes back as the message's what, as the list test checks with 5.
		PubData p = (PubData) handled(h -> service.login(req, h, 8)).obj;
		// Only a successful login is stored. data is the echoed request plus the server's new
		// sessionId, which a JSON round trip turns into a UserInfo.
		if ("0".equals(p.getCode()))
			new DatabaseHelper(CrashApplication.getAppContext()).saveUserInfo((UserInfo) JsonTool
					.getObject4JsonString(JsonTool.obj2JSON(p.getData()), UserInfo.class));
		return p;
	}

	static PubData update(PubCommonServiceImpl service, String name) {
		// name is inserted unescaped, so it must not contain quotes.
		return service.updateData("{\"sqlKey\":\"" + SQL + "\",\"NAME\":\"" + name + "\"}");
	}

	static String attachment(int start, String chunk) {
		// start is the chunk's byte offset in a.mp4, where the server writes it; the chunk travels
		// Base64-encoded in VEDIO.
		return "{\"fileName\":\"a.mp4\",\"start\":" + start + ",\"VEDIO\":\""
				+ Base64.getEncoder().encodeToString(chunk.getBytes()) + "\"}";
	}

	@Before
	public void start() throws Exception {
		// tKey lives in a static, so it is reset here to keep a key from carrying over from an
		// earlier test.
		CrashApplication.setTKey("");
		server = new PubPostServer();
	}

	@After
	public void stop() {
		// Stopping the server frees its address for the next test's server.
		server.stop();
	}

	@Test
	public void loginExchangesKeyAndRefusesEmptyUserOrNoServer() throws Exception {
		assertEquals("0", login(service, "u1").getCode());
		// The server answers an empty userId with code 1 and this message.
		assertEquals("userId is empty", login(service, "").getMsg());
		server.stop();
		CrashApplication.setTKey("");
		// With the server gone and tKey empty, the one-argument login is expected to return code
		// 90.
		assertEquals("90", service.login(new HashMap()).getCode());
	}

	@Test
	public void updatedRecordLoadsBackWithTheSession() throws Exception {
		String sessionId = (String) login(service, "u1").getData().get("sessionId");
		assertEquals("0", update(service, "a").getCode());
		update(service, "b");
		// Two updates append two rows and loadData returns the last, which must carry the login's
		// sessionId even though the update JSON has none.
		Map data = service.loadData(null, SQL).getData();
		assertEquals("b", data.get("NAME"));
		assertEquals(sessionId, data.get("sessionId"));
	}

	@Test
	public void listAsksForLoginWithoutUserThenGivesRowsAndPage() throws Exception {
		// With no stored user, the call is expected to return -1 and call reLogin once.
		assertEquals("-1", service.loadDataList(null, SQL).getCode());
		assertEquals(1, reLogins);
		login(service, "u1");
		update(service, "a");
		update(service, "b");
		// Two rows, so the server reports page 2.
		assertEquals("2", service.loadDataList(null, SQL).getPage());
		Map req = new HashMap();
		req.put("sqlKey", SQL);
		Message msg = handled(h -> service.loadDataList(req, h, 5));
		PubDataList list = (PubDataList) msg.obj;
		assertEquals(5, msg.what);
		assertEquals(req, list.getSendMap());
		// Rows come back in insertion order, so the first is a.
		assertEquals("a", ((Map) list.getData().get(0)).get("NAME"));
	}

	@Test
	public void attachmentChunksLandInOrder() throws Exception {
		login(service, "u1");
		assertEquals("0", service.updateInfoAttachment(attachment(0, "first-")));
		// "first-" is 6 bytes, so the second chunk starts at offset 6 and lands right after it.
		assertEquals("0", service.updateInfoAttachment(attachment(6, "second")));
		assertEquals("first-second", new String(server.files.get("a.mp4")));
		server.stop();
		// With the server stopped, the upload is tried four times, with tKey restored after each
		// call so every try starts from the same key; the last answer is expected to be 01.
		String key = CrashApplication.getTKey(), code = null;
		for (int i = 0; i < 4; i++, CrashApplication.setTKey(key))
			code = service.updateInfoAttachment(attachment(0, "x"));
		assertEquals("01", code);
	}

	@Test
	public void trafficIsReportedForAUserEveryHalfMegabyte() throws Exception {
		CrashApplication.setSize(0);
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(500);
		service.sendTrafficNum();
		// With no user logged in, the report is expected to leave size at 0.
		assertEquals(0, CrashApplication.getSize(), 0);
		login(service, "u1");
		service.sendTrafficNum();
		List<Map> rows = server.rows.get(SQL);
		// 1000 received plus 500 sent.
		assertEquals("1500.0", rows.get(0).get("IN_FLOW_VALUE"));
		ShadowTrafficStats.setMobileRxBytes(400000);
		service.sendTrafficNum();
		// 400500 bytes is 399000 past the first report, under half a megabyte, so no second row is
		// expected.
		assertEquals(1, rows.size());
		ShadowTrafficStats.setMobileRxBytes(600000);
		service.sendTrafficNumThread();
		// The thread variant's row arrives later, so the test waits up to about 5 seconds for it.
		for (int i = 0; i < 200 && rows.size() < 2; i++)
			Thread.sleep(25);
		// 599000 bytes past the first report crosses half a megabyte.
		assertEquals("600500.0", rows.get(1).get("IN_FLOW_VALUE"));
	}

	@Test
	public void keyTheServerNoLongerKnowsIsReplaced() throws Exception {
		login(service, "u1");
		// The server never issued this sid and answers under a random key, yet the upload is
		// expected to succeed on a fresh key.
		CrashApplication.setSid("stale");
		assertEquals("0", service.updateInfoAttachment(attachment(0, "chunk")));
		assertEquals("chunk", new String(server.files.get("a.mp4")));
	}

	/** The README's example, which the default run leaves out: what the screens do, printed. */
	@RunWith(RobolectricTestRunner.class)
	public static class Example implements IActivityUI {

		@Override
		public void reLogin() {
			System.out.println("reLogin() called: the session has expired");
		}

		static void print(String call, Object answer) {
			System.out.println(call + " -> " + JsonTool.obj2JSON(answer));
		}

		@Test
		public void run() throws Exception {
			// Makes the same calls as the tests, printing each answer instead of asserting, with
			// reLogin reporting through this class.
			PubPostServer server = new PubPostServer();
			PubCommonServiceImpl service = new PubCommonServiceImpl(this);
			print("loadDataList before login", service.loadDataList(null, SQL));
			print("login", login(service, "u1"));
			for (String name : new String[] { "first", "second" })
				print("updateData " + name, update(service, name));
			print("loadData", service.loadData(null, SQL));
			Map req = new HashMap();
			req.put("sqlKey", SQL);
			print("loadDataList through a Handler", handled(h -> service.loadDataList(req, h, 1)).obj);
			print("updateInfoAttachment start 0", service.updateInfoAttachment(attachment(0, "first chunk, ")));
			print("updateInfoAttachment start 13", service.updateInfoAttachment(attachment(13, "second chunk")));
			System.out.println("server holds a.mp4: " + new String(server.files.get("a.mp4")));
			ShadowTrafficStats.setMobileRxBytes(700000);
			service.sendTrafficNum();
			print("sendTrafficNum, then loadDataList", service.loadDataList(null, SQL));
			server.stop();
		}
	}
}
