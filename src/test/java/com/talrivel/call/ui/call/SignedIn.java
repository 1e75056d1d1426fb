package com.talrivel.call.ui.call;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.talrivel.call.R;

import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.Tools;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test ground for the calling tests: a signed-in account, as LoginActivity leaves it, and waiting. */
public final class SignedIn {
	public static final String PHONE = "13900001111";
	public static final String PIN = "8001";
	public static final String PASSWORD = "123456";

	private SignedIn() {
	}

	/** The account on the server (with that balance) and on the device, with the login defaults. */
	public static void account(StubServer server, double balance) {
		String password = Tools.SelfEncoder(PASSWORD);
		server.passwords.put(PHONE, password);
		server.balances.put(PHONE, balance);
		server.calling.pins.put(PIN, PHONE);
		new UserInfoDAO(RuntimeEnvironment.getApplication()).insert(PHONE, PIN, "", password);
		ConfigDAO config = new ConfigDAO(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "qx", "ac", "qc", "gsd" }) {
			config.insert(key, "1");
		}
	}

	/** The message of the app's dialog on screen, or null. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof MyDialog && d.isShowing()
				? ((TextView) d.findViewById(R.id.tv_msg)).getText().toString() : null;
	}

	/** Waits for the app's dialog that says that, then presses its button (R.id.btn_ok / btn_close). */
	public static void answerDialog(String text, int button) throws InterruptedException {
		await(() -> text.equals(dialogText()), 5000);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** Runs the main looper in real time until the condition holds; fails after timeoutMillis. */
	public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
