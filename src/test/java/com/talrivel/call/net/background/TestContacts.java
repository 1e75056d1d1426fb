package com.talrivel.call.net.background;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A minimal contacts provider for these tests: phone rows (contact_id, display_name, data1) for any
 * query. A change notifies the contacts URI (Robolectric hands a notice on the
 * whole authority, as the phone's provider sends it, to no observer of a URI below it).
 */
public class TestContacts extends ContentProvider {
	private static final List<String> COLUMNS = Arrays.asList("contact_id", "display_name", "data1");
	private static final List<String[]> phones = new ArrayList<>();

	public static void register() {
		phones.clear();
		Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds phone rows, each {contact_id, display_name, number}. */
	public static void add(String[]... rows) {
		phones.addAll(Arrays.asList(rows));
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] phone : phones) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = phone[COLUMNS.indexOf(projection[i])];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
