package com.talrivel.call.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StubServer): recharge: cards, orders and their payment state.
 * Billing is a plain stand-in: it takes no payment. An order paid with cards that a test stored
 * (storeCard) credits their value to the account; any other order stays unpaid, and a card number
 * or password that is not held is refused.
 */
public class RechargeCalls {
	private final StubServer server;
	/** Card number to {password, value}; only a test stores one, and a card is used up once paid. */
	private final Map<String, String[]> cards = new ConcurrentHashMap<>();
	/** Order id to paid. */
	public final Map<String, Boolean> orders = new ConcurrentHashMap<>();
	/** Price of each package in StubServer.suites, by name. */
	public final Map<String, String> fees = new ConcurrentHashMap<>();

	RechargeCalls(StubServer server) {
		this.server = server;
		fees.put("包月套餐", "30.00");
		server.on("user/getsuites", this::getSuites);
		server.on("pay/createordermobile", this::createOrder);
		server.on("pay/monitor", this::monitor);
	}

	public void storeCard(String number, String password, int value) {
		cards.put(number, new String[] { password, String.valueOf(value) });
	}

	private JSONObject getSuites(Map<String, String> p) {
		try {
			JSONArray data = new JSONArray();
			int id = 0;
			for (String title : new TreeSet<>(server.suites.keySet())) {
				data.put(new JSONObject().put("id", ++id).put("title", title)
						.put("content", server.suites.get(title)).put("fee", fees.get(title))
						.put("flag", 0).put("isAct", "0"));
			}
			return StubServer.answer(0, "OK").put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject createOrder(Map<String, String> p) {
		try {
			String orderId = "T" + (orders.size() + 1);
			if ("card".equals(p.get("pay_way"))) {
				String[] numbers = p.get("card_no").split(",");
				String[] passwords = p.get("card_pwd").split(",");
				List<String[]> used = new ArrayList<>();
				for (int i = 0; i < numbers.length; i++) {
					String[] card = cards.get(numbers[i]);
					if (card == null || i >= passwords.length || !card[0].equals(passwords[i])) {
						return StubServer.answer(14, "您输入的充值卡序列号或密码不正确，请重试");
					}
					used.add(card);
				}
				double value = 0;
				for (int i = 0; i < numbers.length; i++) {
					cards.remove(numbers[i]);
					value += Double.parseDouble(used.get(i)[1]);
				}
				server.balances.merge(p.get("phone"), value, Double::sum);
				orders.put(orderId, true);
				return StubServer.answer(0, "OK").put("data", new JSONObject().put("orderid", orderId));
			}
			orders.put(orderId, false);
			// The stand-in is no merchant: it hands out no partner, seller or keys.
			return StubServer.answer(0, "OK").put("data", new JSONObject().put("orderid", orderId)
					.put("total_fee", p.get("fee")).put("notifyUrl", server.url() + "pay/notify.html")
					.put("title", "充值" + p.get("fee") + "元").put("body", "套餐 " + p.get("suite_id"))
					.put("partnerId", "").put("sellerId", "").put("rsaKey", "").put("aliPayKey", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** pay_status 2 is paid, 1 is not (yet) paid. */
	private JSONObject monitor(Map<String, String> p) {
		try {
			int status = Boolean.TRUE.equals(orders.get(p.get("orderid"))) ? 2 : 1;
			return StubServer.answer(0, "OK").put("data", new JSONObject().put("pay_status", status));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
