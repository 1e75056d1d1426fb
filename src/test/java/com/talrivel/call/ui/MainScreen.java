package com.talrivel.call.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.net.background.QueryContactsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared code of the main screen tests: a signed-in user as LoginActivity stores it, the phone's
 * contacts and calls put through the device providers, and waits for the app's background work.
 */
final class MainScreen {
	static final String PHONE = "13912345678";

	private MainScreen() {
	}

	/** Clears what an earlier test left in static fields and stores a signed-in user. */
	static void signIn() {
		QueryContactsTask.contacts.clear();
		FrameManager.manager = null;
		Context context = RuntimeEnvironment.getApplication();
		AccountInfo.MOBILE = PHONE;
		AccountInfo.PIN = "1234";
		AccountInfo.PASSWORD = "pw";
		UserInfoDAO dao = new UserInfoDAO(context);
		dao.insert(PHONE, "1234", "", "pw");
		dao.close();
	}

	static ActivityController<MainActivity> open() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Adds a contact as the phone's contacts app does; returns its contact id. */
	static String addContact(String name, String... numbers) {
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

	static Uri addCall(String number, String name, int type, long date, long duration) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallLog.Calls.NEW, 0);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** Runs the main looper, in real time, until done says so or 10 s have passed. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** The texts of the shown TextViews under view, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
