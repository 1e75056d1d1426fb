package com.talrivel.call.stubs;

import com.talrivel.call.base.NetConstant;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StubServer): account settings: password change, packages, coupons, activities, help, suggestions.
 */
public class SettingCalls {
	private final StubServer server;
	/** Packages each account holds, by phone number: records with stime, title, vtime, status, flag. */
	public final Map<String, List<JSONObject>> userSuites = new ConcurrentHashMap<>();
	/** Coupons of each account, by phone number: orderID, money, orderAmt, stime, ltime, opera_status. */
	public final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<>();
	/** Promotions (activities): id, title, content. */
	public final List<JSONObject> activities = new CopyOnWriteArrayList<>();
	/** The help texts, in order. */
	public final List<String> helpTexts = new CopyOnWriteArrayList<>();
	/** Suggestions received, each as {phone, text}. */
	public final List<String[]> suggestions = new CopyOnWriteArrayList<>();

	SettingCalls(StubServer server) {
		this.server = server;
		server.on("user/modifypinpassword", this::modifyPassword);
		server.on("user/getuserpininfo", this::userInfo);
		server.on("Android/SuiteInfo", this::suiteInfo);
		server.on("Android/Coupons", this::coupons);
		server.on("Android/CouponExchange", this::couponExchange);
		server.on("Android/Activity", this::activity);
		server.on("site/instructions", this::instructions);
		server.on("Android/Suggest", this::suggest);
	}

	private static JSONObject error(int code) {
		return StubServer.answer(code, NetConstant.RESPONSE_MESSAGES[code - 1]);
	}

	private JSONObject modifyPassword(Map<String, String> p) {
		String phone = p.get("phone");
		String password = server.passwords.get(phone);
		if (password == null) {
			return error(7);
		}
		if (!password.equals(p.get("password_old"))) {
			return error(2);
		}
		server.passwords.put(phone, p.get("password_new"));
		return StubServer.answer(0, "OK");
	}

	private JSONObject userInfo(Map<String, String> p) {
		String phone = p.get("phone");
		try {
			JSONObject data = new JSONObject().put("money", String.valueOf(server.balances.getOrDefault(phone, 0.0)))
					.put("gift_time", "0").put("feerate", "0.1");
			return StubServer.answer(0, "OK").put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** MyPackageActivity sends the number as "Phone", StatisticsActivity as "phone". */
	private JSONObject suiteInfo(Map<String, String> p) {
		String phone = p.containsKey("Phone") ? p.get("Phone") : p.get("phone");
		return list("c", userSuites.getOrDefault(phone, new ArrayList<>()));
	}

	private JSONObject coupons(Map<String, String> p) {
		return list("data", coupons.getOrDefault(p.get("Phone"), new ArrayList<>()));
	}

	/** A coupon to be claimed (opera_status 2) credits its money to the balance and is claimed (3). */
	private JSONObject couponExchange(Map<String, String> p) {
		String phone = p.get("Phone");
		for (JSONObject c : coupons.getOrDefault(phone, new ArrayList<>())) {
			if (c.optString("orderID").equals(p.get("OrderID")) && c.optString("opera_status").equals("2")) {
				server.balances.merge(phone, Double.parseDouble(c.optString("money")), Double::sum);
				try {
					c.put("opera_status", "3");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				return StubServer.answer(0, "领取成功");
			}
		}
		return error(15);
	}

	/** Only the promotions newer than the client's last stored id ("Id"). */
	private JSONObject activity(Map<String, String> p) {
		int last = Integer.parseInt(p.getOrDefault("Id", "0"));
		List<JSONObject> newer = new ArrayList<>();
		for (JSONObject a : activities) {
			if (a.optInt("id") > last) {
				newer.add(a);
			}
		}
		return list("c", newer);
	}

	private JSONObject instructions(Map<String, String> p) {
		List<JSONObject> texts = new ArrayList<>();
		try {
			for (String t : helpTexts) {
				texts.add(new JSONObject().put("content", t));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return list("data", texts);
	}

	/** The app URL-encodes the text itself before the form encoding, so it is decoded twice. */
	private JSONObject suggest(Map<String, String> p) {
		String text = p.get("Content");
		if (text == null || text.trim().isEmpty()) {
			return error(33);
		}
		suggestions.add(new String[] { p.get("Phone"), URLDecoder.decode(text, StandardCharsets.UTF_8) });
		return StubServer.answer(0, "OK");
	}

	private static JSONObject list(String key, List<JSONObject> items) {
		try {
			return StubServer.answer(0, "OK").put(key, new JSONArray(items));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
