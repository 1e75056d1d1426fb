package com.talrivel.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.FeixunDatabase;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.background.QueryContactsTask;
import com.talrivel.call.stubs.DeviceProviders;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.utils.Tools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test needs: a device on Wi-Fi, the stub server with the app pointed at it, and none of
 * the process-wide state that an earlier test in the same sandbox left behind; and the test code
 * that tests share: a signed-in account, contacts on the phone, waiting on the app, its dialogs and
 * the texts it shows.
 */
public final class TestSupport {
	/** The signed-in account of signIn. */
	public static final String PHONE = "13900001111";
	public static final String PIN = "8001";
	public static final String PASSWORD = "123456";
	private static StubServer server;

	private TestSupport() {
	}

	/**
	 * Runs the main looper, in real time, until the app starts an activity; returns its intent, or
	 * null after timeoutMillis.
	 */
	public static Intent awaitStartedActivity(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return next;
	}

	public static synchronized StubServer start() throws IOException {
		if (server == null) {
			server = new StubServer();
			System.setProperty("talrivel.server", server.url());
		}
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		DeviceProviders.register();
		AccountInfo.SESSION = null;
		AccountInfo.HAMC = null;
		AccountInfo.SKEY = "";
		AccountInfo.MOBILE = "";
		AccountInfo.PIN = "";
		AccountInfo.PASSWORD = "";
		AccountInfo.IMSI = "";
		QueryContactsTask.contacts.clear();
		FrameManager.manager = null; // the tabs of an earlier test's main screen
		try {
			Field db = FeixunDatabase.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}

	/**
	 * The account as login leaves it (AccountInfo, user row, default switches) and on the server
	 * (password, PIN, that balance).
	 */
	public static void signIn(StubServer server, double balance) {
		Context context = RuntimeEnvironment.getApplication();
		String password = Tools.SelfEncoder(PASSWORD);
		server.passwords.put(PHONE, password);
		server.balances.put(PHONE, balance);
		server.calling.pins.put(PIN, PHONE);
		AccountInfo.MOBILE = PHONE;
		AccountInfo.PIN = PIN;
		AccountInfo.PASSWORD = password;
		UserInfoDAO user = new UserInfoDAO(context);
		user.insert(PHONE, PIN, "", password);
		user.close();
		ConfigDAO config = new ConfigDAO(context);
		for (String key : new String[] { "qx", "ac", "qc", "gsd" }) {
			config.insert(key, "1");
		}
		config.close();
	}

	/** Adds a contact as the phone's contacts app does; returns its contact id. */
	public static String addContact(String name, String... numbers) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		for (String number : numbers) {
			v.clear();
			v.put(Data.RAW_CONTACT_ID, raw);
			v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, number);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			cr.insert(Data.CONTENT_URI, v);
		}
		return String.valueOf(raw);
	}

	/** Starts a screen by the explicit intent that the app (or its manifest entry) takes. */
	public static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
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

	/** The app's dialog (MyDialog) on show that came last, or null. */
	public static MyDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof MyDialog && shown.get(i).isShowing()) {
				return (MyDialog) shown.get(i);
			}
		}
		return null;
	}

	/** The message of the app's dialog on show, or null. */
	public static String dialogText() {
		return dialogText(dialog());
	}

	/** The message (R.id.tv_msg) of that dialog, or null. */
	public static String dialogText(Dialog dialog) {
		TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_msg);
		return message == null ? null : message.getText().toString();
	}

	/** Waits for the app's dialog, closes it and returns its message. */
	public static String awaitDialog() throws InterruptedException {
		await(() -> dialog() != null, 10000);
		MyDialog dialog = dialog();
		dialog.dismiss();
		return dialogText(dialog);
	}

	/** Waits for the app's dialog that says that, then presses its button (R.id.btn_ok / btn_close). */
	public static void answerDialog(String text, int button) throws InterruptedException {
		await(() -> text.equals(dialogText()), 5000);
		dialog().findViewById(button).performClick();
	}

	/** Types text into the screen's field. */
	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The message of the latest toast, shown in the app's own toast view. */
	public static String toastText() {
		return text(ShadowToast.getLatestToast().getView(), R.id.tvMessage);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The texts of the shown TextViews under view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The texts of all text views under group, shown or not, empty or not, each followed by '|'. */
	public static String allTexts(ViewGroup group) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			all.append(child instanceof ViewGroup ? allTexts((ViewGroup) child)
					: child instanceof TextView ? ((TextView) child).getText() + "|" : "");
		}
		return all.toString();
	}

	/** The rows the list shows, each as its shown texts joined by " | ". */
	public static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
		}
		return rows;
	}
}
