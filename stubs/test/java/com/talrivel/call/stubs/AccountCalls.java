package com.talrivel.call.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see StubServer): sign-up, verification codes, passwords and login.
 * The server's SMS gateway is a plain stand-in: what it would text a phone is kept in `texts`, and
 * a registration SMS that the carrier would deliver to it is handed in by `receiveSms`.
 */
public class AccountCalls {
	/** The password the server gives an account made by one-key registration. */
	static final String AUTO_REG_PASSWORD = "198708";

	private final StubServer server;
	private final Random random = new Random();
	/** What the gateway last texted each phone: a verification code or a new password. */
	public final Map<String, String> texts = new ConcurrentHashMap<>();
	/** Registration SMS the gateway received: sender's phone to the message body. */
	public final Map<String, String> received = new ConcurrentHashMap<>();
	/** How long an issued code, and a phone's passed check, stay good. */
	public long codeLifeMillis = 5 * 60 * 1000;
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, Long> issued = new ConcurrentHashMap<>();
	private final Map<String, Long> checked = new ConcurrentHashMap<>();

	AccountCalls(StubServer server) {
		this.server = server;
		server.on("Android/Verification", this::verification);
		server.on("Android/CheckCode", this::checkCode);
		server.on("Android/FindPwd", p -> setPassword(p, false));
		server.on("Android/Active", p -> setPassword(p, true));
		server.on("Android/ActivePasswd", this::activePasswd);
		server.on("Android/AutoReg", this::autoReg);
	}

	/** The carrier delivers a registration SMS from that phone to the server's gateway. */
	public void receiveSms(String fromPhone, String body) {
		received.put(fromPhone, body);
	}

	private JSONObject verification(Map<String, String> p) {
		String phone = p.get("Phone");
		if (!server.passwords.containsKey(phone)) {
			return StubServer.answer(7, "您还未注册，快去注册吧");
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phone, code);
		issued.put(phone, System.currentTimeMillis());
		texts.put(phone, code);
		return StubServer.answer(0, "OK");
	}

	private JSONObject checkCode(Map<String, String> p) {
		String phone = p.get("Phone");
		String code = codes.get(phone);
		if (code == null || !code.equals(p.get("YZM"))) {
			return StubServer.answer(1, "您输入的手机验证码不正确，请重新输入");
		}
		codes.remove(phone);
		if (System.currentTimeMillis() - issued.get(phone) > codeLifeMillis) {
			return StubServer.answer(19, "该验证码已经过期或输入的验证码不正确");
		}
		checked.put(phone, System.currentTimeMillis());
		return StubServer.answer(0, "OK");
	}

	/** Active (a new account) or FindPwd: sets the password of a phone whose code was checked. */
	private JSONObject setPassword(Map<String, String> p, boolean active) {
		String phone = p.get("phone");
		if (active && server.passwords.containsKey(phone)) {
			return StubServer.answer(16, "该号码已注册或被绑定");
		}
		Long at = checked.remove(phone);
		if (at == null || System.currentTimeMillis() - at > codeLifeMillis) {
			return StubServer.answer(19, "该验证码已经过期或输入的验证码不正确");
		}
		server.passwords.put(phone, p.get("passwd"));
		return StubServer.answer(0, "OK");
	}

	/** Registers the phone and texts it a new password. */
	private JSONObject activePasswd(Map<String, String> p) {
		String phone = p.get("Phone");
		if (server.passwords.containsKey(phone)) {
			return StubServer.answer(16, "该号码已注册或被绑定");
		}
		String password = String.format("%06d", random.nextInt(1000000));
		server.passwords.put(phone, md5(password));
		texts.put(phone, password);
		return StubServer.answer(0, "OK");
	}

	/** One-key registration: the phone is the one whose registration SMS carried this SIM's IMSI. */
	private JSONObject autoReg(Map<String, String> p) {
		String sim = p.get("Sim");
		for (Map.Entry<String, String> sms : received.entrySet()) {
			if (sim != null && !sim.isEmpty() && sms.getValue().startsWith(sim)) {
				String phone = sms.getKey();
				int ret = server.passwords.putIfAbsent(phone, md5(AUTO_REG_PASSWORD)) == null ? 0 : 16;
				try {
					return StubServer.answer(ret, "OK").put("phone", phone);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return StubServer.answer(43, "一键注册失败，请手动注册！");
	}

	/** The app sends passwords as a lower-case hex MD5. */
	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
