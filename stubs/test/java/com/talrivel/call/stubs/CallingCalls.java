package com.talrivel.call.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.PhoneAreaField;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StubServer): callback calls, number display and the answer number.
 * Also stands in for the caller-location download host that CallerlocService names (an outside
 * server): a second loopback server that serves the area database as the zip the app unpacks.
 */
public class CallingCalls {
	private final StubServer server;
	private HttpServer downloads;
	/** Callback calls placed: {caller, callees} as the app sent them. */
	public final List<String[]> placed = new ArrayList<>();
	/** Answer number of each account, by phone. */
	public final Map<String, String> answerNumbers = new ConcurrentHashMap<>();
	/** Account pins (as typed at login) to the account's phone. */
	public final Map<String, String> pins = new ConcurrentHashMap<>();
	/** Number display bought, by phone: {open, auto, end date}. */
	public final Map<String, String[]> showPhone = new ConcurrentHashMap<>();
	/** Number display packages: {id, title, price in yuan, months}. */
	public final List<String[]> showSuites = new ArrayList<>();
	/** Reminder texts by kind (RemindMsg "Itype"). */
	public final Map<String, List<String>> remindMsgs = new ConcurrentHashMap<>();
	/** Caller-location data: first seven digits to area. */
	public final Map<String, String> areas = new ConcurrentHashMap<>();

	CallingCalls(StubServer server) {
		this.server = server;
		showSuites.add(new String[] { "1", "去电显号1个月", "5", "1" });
		showSuites.add(new String[] { "2", "去电显号3个月", "12", "3" });
		remindMsgs.put("1", List.of("开通后，对方来电显示您的手机号码", "每月费用从账户余额中扣除"));
		areas.put("1380013", "北京");
		server.on("user/createcall", this::createCall);
		server.on("Android/IsShowPhone", this::isShowPhone);
		server.on("Android/IsOpenShowPhone", this::isOpenShowPhone);
		server.on("Android/showPhone", this::setShowPhone);
		server.on("Android/getShowSuites", this::getShowSuites);
		server.on("Android/BuyShowPhone", this::buyShowPhone);
		server.on("Android/AccountInfo", this::accountInfo);
		server.on("Android/RemindMsg", this::remindMsg);
		server.on("Android/BandInfo", this::bandInfo);
		server.on("Android/BandPhone", this::bandPhone);
		server.on("Android/CancelBand", this::cancelBand);
		server.on("user/modifypinbind", this::modifyPinBind);
	}

	/** The address to give as "talrivel.callerloc": the data zip on the download stand-in. */
	public synchronized String callerlocUrl() throws IOException {
		if (downloads == null) {
			downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			downloads.createContext("/images/soft/data.zip", exchange -> {
				byte[] zip = areaZip();
				exchange.sendResponseHeaders(200, zip.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(zip);
				}
			});
			downloads.start();
		}
		return "http://127.0.0.1:" + downloads.getAddress().getPort() + "/images/soft/data.zip";
	}

	/**
	 * The zip holds talrivel_call.db with t_phonearea as PhoneAreaField makes it. The app takes a
	 * database of 10 MB or less as incomplete; the full data set is larger, so an empty padding
	 * table brings this small one past that size.
	 */
	private byte[] areaZip() throws IOException {
		File db = File.createTempFile("callerloc", ".db");
		db.delete();
		SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
		try {
			sqlite.execSQL(PhoneAreaField.getCreateSQL());
			sqlite.execSQL(PhoneAreaField.getCreateSQLIndex());
			for (Map.Entry<String, String> a : areas.entrySet()) {
				sqlite.execSQL("INSERT INTO t_phonearea(phonenumber, area) VALUES(?,?)",
						new Object[] { a.getKey(), a.getValue() });
			}
			sqlite.execSQL("CREATE TABLE padding(b BLOB)");
			sqlite.execSQL("INSERT INTO padding VALUES(zeroblob(?))", new Object[] { 11 * 1024 * 1024 });
		} finally {
			sqlite.close();
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("talrivel_call.db"));
			zip.write(Files.readAllBytes(db.toPath()));
			zip.closeEntry();
		}
		db.delete();
		return bytes.toByteArray();
	}

	private static String msg(int code) {
		return NetConstant.RESPONSE_MESSAGES[code - 1];
	}

	private static double balance(StubServer server, String phone) {
		Double b = server.balances.get(phone);
		return b == null ? 0 : b;
	}

	/** Placing a call is a plain stand-in: recorded and answered as placed, refused without balance. */
	private JSONObject createCall(Map<String, String> p) {
		if (balance(server, p.get("caller")) <= 0) {
			return StubServer.answer(9, msg(9));
		}
		placed.add(new String[] { p.get("caller"), p.get("callees") });
		return StubServer.answer(0, "OK");
	}

	private JSONObject isShowPhone(Map<String, String> p) {
		String[] s = showPhone.get(p.get("Phone"));
		JSONObject data = new JSONObject();
		try {
			data.put("isHave", s == null ? 0 : 1);
			if (s != null) {
				data.put("isOpen", Integer.parseInt(s[0])).put("auto", Integer.parseInt(s[1])).put("etime", s[2]);
			}
			return StubServer.answer(0, "OK").put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject isOpenShowPhone(Map<String, String> p) {
		String[] s = showPhone.get(p.get("Phone"));
		try {
			JSONObject data = new JSONObject().put("isBuy", s == null ? 0 : 1);
			if (s != null) {
				data.put("isOpen", Integer.parseInt(s[0])).put("Auto", Integer.parseInt(s[1]));
			}
			return StubServer.answer(0, "OK").put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject setShowPhone(Map<String, String> p) {
		String[] s = showPhone.get(p.get("Phone"));
		if (s == null) {
			return StubServer.answer(15, msg(15));
		}
		showPhone.put(p.get("Phone"), new String[] { p.get("isOpen"), p.get("Auto"), s[2] });
		return StubServer.answer(0, "OK");
	}

	private JSONObject getShowSuites(Map<String, String> p) {
		try {
			JSONArray list = new JSONArray();
			for (String[] s : showSuites) {
				list.put(new JSONObject().put("id", Integer.parseInt(s[0])).put("title", s[1])
						.put("money", Integer.parseInt(s[2])).put("days", Integer.parseInt(s[3])).put("status", 0));
			}
			return StubServer.answer(0, "OK").put("data", list);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Billing stand-in: paid from the balance only; without enough the answer is 2 (recharge first). */
	private JSONObject buyShowPhone(Map<String, String> p) {
		String phone = p.get("Phone");
		for (String[] s : showSuites) {
			if (s[0].equals(p.get("Suite"))) {
				double price = Double.parseDouble(s[2]);
				if (balance(server, phone) < price) {
					return StubServer.answer(2, msg(9));
				}
				server.balances.put(phone, balance(server, phone) - price);
				String end = java.time.LocalDate.now().plusMonths(Integer.parseInt(s[3])).toString();
				showPhone.put(phone, new String[] { "1", p.get("Auto"), end });
				return StubServer.answer(0, "OK");
			}
		}
		return StubServer.answer(15, msg(15));
	}

	private JSONObject accountInfo(Map<String, String> p) {
		try {
			return StubServer.answer(0, "OK").put("Balance", String.valueOf(balance(server, p.get("Phone"))));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject remindMsg(Map<String, String> p) {
		List<String> texts = remindMsgs.getOrDefault(p.get("Itype"), List.of());
		try {
			return StubServer.answer(0, "OK").put("data", new JSONArray(texts));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject bandInfo(Map<String, String> p) {
		try {
			return StubServer.answer(0, "OK").put("c", answerNumbers.getOrDefault(p.get("Phone"), ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject bandPhone(Map<String, String> p) {
		String phone = p.get("Phone");
		if (!p.get("Passwd").equals(server.passwords.get(phone))) {
			return StubServer.answer(2, msg(2));
		}
		answerNumbers.put(phone, p.get("BPhone"));
		return StubServer.answer(0, "OK");
	}

	private JSONObject cancelBand(Map<String, String> p) {
		answerNumbers.remove(p.get("Phone"));
		return StubServer.answer(0, "OK");
	}

	/** Moves the account of the pin to the new phone, when the password is the account's. */
	private JSONObject modifyPinBind(Map<String, String> p) {
		String phone = pins.get(p.get("pin"));
		String newPhone = p.get("phone_new");
		if (phone == null || !p.get("password").equals(server.passwords.get(phone))) {
			return StubServer.answer(2, msg(2));
		}
		if (server.passwords.containsKey(newPhone)) {
			return StubServer.answer(16, msg(16));
		}
		server.passwords.put(newPhone, server.passwords.remove(phone));
		if (server.balances.containsKey(phone)) {
			server.balances.put(newPhone, server.balances.remove(phone));
		}
		pins.put(p.get("pin"), newPhone);
		return StubServer.answer(0, "OK");
	}
}
