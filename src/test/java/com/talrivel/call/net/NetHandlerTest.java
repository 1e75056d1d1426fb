/*
 * Drives the two NetHandlerFactory handlers, GET-to-JSON and POST-to-JSON, against the stub server
 * and a deliberately broken local server. It checks three things: the parameters, session hash and
 * fixed fields the stub records, the JSON handed back, and the result each handler gives for a 500
 * or a non-JSON answer.
 */
package com.talrivel.call.net;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.utils.Tools;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetHandlerTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the varargs as name/value pairs taken two at a time, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static NetPacket packet(String... pairs) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		NetPacket packet = new NetPacket();
		packet.setParams(params);
		return packet;
	}

	@Test
	public void getSendsParamsSessionAndFixedFieldsAndReturnsTheJson() throws Exception {
		server.passwords.put("13800138001", "enc-1");
		// The stored session id is one input to the Hamc value checked below.
		new ConfigDAO(context).insert("sesId", "session-1");
		// The empty "pin" value lets the test check that empty parameters are left out of the
		// query.
		NetPacket request = packet("phone", "13800138001", "password", "enc-1", "pin", "");
		// The packet data carries the phone number, and the Hamc field is derived from it.
		request.setData("13800138001");

		NetPacket answer = NetHandlerFactory.createGetToJson(context)
				.doPost(request, NetConstant.URL_TALRIVEL_LOGIN);

		assertEquals(200, answer.getResponseCode());
		assertEquals(0, answer.getResponseData().getInt("ret"));
		Map<String, String> seen = server.lastRequests.get("user/login");
		assertEquals("enc-1", seen.get("password"));
		assertEquals(false, seen.containsKey("pin"));
		// The expected Hamc is recomputed with the same Tools.sesIdToMD5 call from the phone
		// number, so the test does not hardcode a hash.
		assertEquals(Tools.sesIdToMD5(context, "13800138001"), seen.get("Hamc"));
		assertEquals("100001", seen.get("Flag"));
		assertEquals("18", seen.get("Btype"));
	}

	@Test
	public void postSendsTheFormAndReturnsTheJson() throws Exception {
		NetPacket answer = NetHandlerFactory.createPostToJson(context)
				.doPost(packet("PN", "13800138002"), NetConstant.URL_PACKAGE_LIST_URL);

		JSONObject json = answer.getResponseData();
		assertEquals(0, json.getInt("ret"));
		assertEquals("包月套餐", json.getJSONArray("c").getJSONObject(0).getString("title"));
		Map<String, String> seen = server.lastRequests.get("Android/Suite");
		assertEquals("13800138002", seen.get("PN"));
		assertEquals("100001", seen.get("Flag"));
	}

	@Test
	public void aServerErrorOrNonJsonAnswerGivesTheCodesOwnErrorResult() throws Exception {
		// Port 0 lets the system pick a free loopback port, and the base URL below reads that port
		// back.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", exchange -> {
			byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
			// Paths containing "login" get status 500; every other path gets 200 with an HTML
			// body, which fails JSON parsing.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("login") ? 500 : 200,
					body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		broken.start();
		String base = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
		try {
			// On a 500 the GET handler returns no packet at all.
			assertNull(NetHandlerFactory.createGetToJson(context)
					.doPost(packet("phone", "1"), base + "user/login.html?"));
			INetHandler post = NetHandlerFactory.createPostToJson(context);
			NetPacket answer = post.doPost(packet("PN", "1"), base + "api2/?r=Android/Suite");
			// On a 200 whose body is not JSON, the POST handler still returns a packet, carrying
			// HTTP_NO_RESPOND as its code, and getCause maps that code to a user message.
			assertEquals(INetHandler.HTTP_NO_RESPOND, answer.getResponseCode());
			assertEquals("请求失败，服务器返回异常数据，请稍候重试。", post.getCause(answer.getResponseCode()));
		} finally {
			broken.stop(0);
		}
	}
}
