package com.talrivel.call.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StubServer): the background service calls: members, pushes, version, invites, uploads.
 */
public class BackgroundCalls {
	private final StubServer server;
	/** Numbers each user's address book uploads named, by the user's phone. */
	public final Map<String, Set<String>> uploaded = new ConcurrentHashMap<>();
	/** Numbers each user has invited, by the user's phone. */
	public final Map<String, Set<String>> invited = new ConcurrentHashMap<>();
	/** Pushes held for every user: each {id, title, content}. */
	public final List<JSONObject> pushes = new ArrayList<>();
	/** The current version of the app, its download address, 1 for an optional update, the change log. */
	public String version = "1.0";
	public String versionUrl = "";
	public int versionTag = 1;
	public String versionTip = "";
	/** The invite SMS text. */
	public String inviteSms = "我在用畅聊网络电话，通话清晰又省钱，快来一起用";
	/** Address book uploads still to be answered "server busy" before one is taken. */
	public volatile int busyUploads;
	/** Logs uploaded by the app. */
	public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

	BackgroundCalls(StubServer server) {
		this.server = server;
		server.on("Android/UpAddresBook", this::upAddresBook);
		server.on("Android/UserOpen", this::userOpen);
		server.on("Android/GetPush", this::getPush);
		server.on("Android/UserInvite", this::userInvite);
		server.on("Android/GetClientSms", this::getClientSms);
		server.on("site/version", this::version);
		server.on("site/uploadlog", this::uploadlog);
	}

	private static JSONObject with(JSONObject answer, String name, Object value) {
		try {
			return answer.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app sends some lists URL-encoded once more inside the form. */
	private static String decode(String value) {
		return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private Set<String> of(Map<String, Set<String>> map, String phone) {
		return map.computeIfAbsent(String.valueOf(phone), k -> ConcurrentHashMap.newKeySet());
	}

	/** The registered users among the numbers. */
	private JSONArray members(Iterable<String> numbers) {
		JSONArray list = new JSONArray();
		for (String number : numbers) {
			if (server.passwords.containsKey(number)) {
				list.put(number);
			}
		}
		return list;
	}

	/** PL: entries "name,,number" joined by ':'. Answers the members among them. */
	JSONObject upAddresBook(Map<String, String> p) {
		if (busyUploads > 0) {
			busyUploads--;
			return StubServer.answer(11, "当前服务器忙，请稍候重试");
		}
		List<String> numbers = new ArrayList<>();
		for (String entry : decode(p.get("PL")).split(":")) {
			int at = entry.lastIndexOf(",,");
			if (at >= 0) {
				numbers.add(entry.substring(at + 2));
			}
		}
		of(uploaded, p.get("Phone")).addAll(numbers);
		return with(StubServer.answer(0, "OK"), "c", members(numbers));
	}

	JSONObject userOpen(Map<String, String> p) {
		return with(StubServer.answer(0, "OK"), "c", members(of(uploaded, p.get("Phone"))));
	}

	JSONObject getPush(Map<String, String> p) {
		return with(StubServer.answer(0, "OK"), "c", new JSONArray(pushes));
	}

	/** Invite: numbers joined by ':'. A number this user invited before is refused (code 18). */
	JSONObject userInvite(Map<String, String> p) {
		Set<String> mine = of(invited, p.get("Phone"));
		boolean again = false;
		for (String number : decode(p.get("Invite")).split(":")) {
			again |= !mine.add(number);
		}
		return again ? StubServer.answer(18, "该用户已经被您邀请过") : StubServer.answer(0, "OK");
	}

	JSONObject getClientSms(Map<String, String> p) {
		return with(StubServer.answer(0, "OK"), "c", inviteSms);
	}

	JSONObject version(Map<String, String> p) {
		JSONObject data = new JSONObject();
		with(data, "version", version);
		with(data, "url", versionUrl);
		with(data, "tag", versionTag);
		with(data, "tip", versionTip);
		return with(StubServer.answer(0, "OK"), "data", data);
	}

	JSONObject uploadlog(Map<String, String> p) {
		logs.add(p);
		return StubServer.answer(0, "OK");
	}
}
