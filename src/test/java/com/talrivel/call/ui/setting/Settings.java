package com.talrivel.call.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.Tools;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the settings tests: a signed-in account, screens, waiting on the app's threads, dialogs. */
final class Settings {
	static final String PHONE = "13900001111";
	static final String PIN = "880001";
	static final String PASSWORD = "123456";

	private Settings() {
	}

	/** The account as login leaves it: user row, default switches, and the server's record. */
	static void signIn(StubServer server) {
		Context context = RuntimeEnvironment.getApplication();
		String password = Tools.SelfEncoder(PASSWORD);
		UserInfoDAO user = new UserInfoDAO(context);
		user.deleteAll();
		user.insert(PHONE, PIN, "", password);
		user.close();
		ConfigDAO config = new ConfigDAO(context);
		for (String key : new String[] { "qx", "ac", "qc", "gsd" }) {
			config.deleteValueByKey(key);
			config.insert(key, "1");
		}
		config.close();
		server.passwords.put(PHONE, password);
	}

	/** Starts a screen by the explicit intent that the app (or its manifest entry) takes. */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The texts of all text views under group, each followed by '|'. */
	static String texts(ViewGroup group) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			all.append(child instanceof ViewGroup ? texts((ViewGroup) child)
					: child instanceof TextView ? ((TextView) child).getText() + "|" : "");
		}
		return all.toString();
	}

	/** Idles the main looper in real time until done holds (network calls run on other threads). */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's dialog (MyDialog) on show that came last, or null. */
	static MyDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof MyDialog && shown.get(i).isShowing()) {
				return (MyDialog) shown.get(i);
			}
		}
		return null;
	}

	static String dialogText() {
		MyDialog dialog = dialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString();
	}

	/** Waits for the app's dialog, closes it and returns its message. */
	static String awaitDialog() throws InterruptedException {
		await(() -> dialog() != null);
		String text = dialogText();
		if (text != null) {
			dialog().dismiss();
		}
		return text;
	}
}
