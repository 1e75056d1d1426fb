package com.talrivel.call.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend server, which can't be had: a JDK HTTP server on loopback that
 * answers the calls the app makes (`?r=Android/...` and `?r=Pay/...` on api2/ and api3/, and the
 * `user/ pay/ site/ ...html?` calls) with the JSON fields that their callers read, computed from the
 * request and from what earlier calls stored. Sign-in, call placing and billing are plain stand-ins.
 * The app is pointed at it by the system property "talrivel.server" (see NetConstant.SERVER_IP).
 */
public class StubServer {
	private final HttpServer http;
	private final Map<String, Function<Map<String, String>, JSONObject>> calls = new HashMap<>();
	/** The params of the last request of each call, by call name ("Android/Suite", "user/login"). */
	public final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
	/** Accounts: phone number to the password as the app sends it. */
	public final Map<String, String> passwords = new ConcurrentHashMap<>();
	/** Balance of each account, by phone number. Only a test's own call credits one. */
	public final Map<String, Double> balances = new ConcurrentHashMap<>();
	/** Packages the server sells: name to details. */
	public final Map<String, String> suites = new ConcurrentHashMap<>();
	public final AccountCalls accounts;
	public final CallingCalls calling;
	public final RechargeCalls recharge;
	public final SettingCalls settings;
	public final BackgroundCalls background;

	public StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		suites.put("包月套餐", "每月300分钟国内通话");
		calls.put("user/login", this::login);
		calls.put("Android/Suite", this::suite);
		accounts = new AccountCalls(this);
		calling = new CallingCalls(this);
		recharge = new RechargeCalls(this);
		settings = new SettingCalls(this);
		background = new BackgroundCalls(this);
		http.start();
	}

	/** The base URL to give as "talrivel.server". */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Answers the call of that name ("Android/Verification", "user/createcall", ...). */
	public void on(String name, Function<Map<String, String>, JSONObject> call) {
		calls.put(name, call);
	}

	/** The answer of the call of that name, for a test that replaces it with on() and puts it back. */
	public Function<Map<String, String>, JSONObject> call(String name) {
		return calls.get(name);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String path = exchange.getRequestURI().getPath().substring(1);
		String name = params.containsKey("r") ? params.get("r") : path.replace(".html", "");
		lastRequests.put(name, params);
		Function<Map<String, String>, JSONObject> call = calls.get(name);
		byte[] body;
		int status = 200;
		if (call == null) {
			status = 404;
			body = new byte[0];
		} else {
			synchronized (this) {
				body = call.apply(params).toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	public static JSONObject answer(int ret, String msg) {
		try {
			return new JSONObject().put("ret", ret).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject login(Map<String, String> p) {
		String password = passwords.get(p.get("phone"));
		if (password == null) {
			return answer(24, "您还未注册，快去注册吧");
		}
		return password.equals(p.get("password")) ? answer(0, "OK")
				: answer(2, "您输入的密码不正确，请重新输入");
	}

	private JSONObject suite(Map<String, String> p) {
		try {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> s : suites.entrySet()) {
				list.put(new JSONObject().put("title", s.getKey()).put("content", s.getValue()));
			}
			return answer(0, "OK").put("c", list);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
