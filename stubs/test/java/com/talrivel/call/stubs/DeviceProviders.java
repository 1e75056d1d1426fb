package com.talrivel.call.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-ins for the phone's own providers that Robolectric lacks: the contacts provider
 * (ContactsContract: contacts, raw_contacts, data, data/phones; the old android.provider.Contacts:
 * phones, people, photos) and the call log provider (CallLog.Calls), backed by one SQLite file in
 * the app's data directory, with the columns the app reads. Registered by the start and by tests.
 * As on a phone, a selection runs inside parentheses, and a new raw contact makes a contact of its
 * own, named by its StructuredName row and pictured by its Photo row.
 */
public final class DeviceProviders {
	private DeviceProviders() {
	}

	/** Registers the providers for the running test, once. */
	public static void register() {
		if (ShadowContentResolver.getProvider(CallLog.Calls.CONTENT_URI) == null) {
			Robolectric.setupContentProvider(Provider.class, CallLog.AUTHORITY);
			Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
			Robolectric.setupContentProvider(Provider.class, android.provider.Contacts.AUTHORITY);
		}
	}

	public static class Provider extends ContentProvider {
		private SQLiteOpenHelper helper;

		@Override
		public boolean onCreate() {
			helper = new SQLiteOpenHelper(getContext(), "device_providers.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
							+ " name TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
					db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
							+ " photo_id INTEGER)");
					db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " contact_id INTEGER, account_name TEXT, account_type TEXT)");
					db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB)");
					db.execSQL("CREATE VIEW data_phones AS SELECT d._id AS _id, r.contact_id AS contact_id,"
							+ " d.raw_contact_id AS raw_contact_id, c.display_name AS display_name,"
							+ " d.data1 AS data1, d.data2 AS data2, c.photo_id AS photo_id"
							+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
							+ " JOIN contacts c ON r.contact_id = c._id WHERE d.mimetype = '"
							+ Phone.CONTENT_ITEM_TYPE + "'");
					db.execSQL("CREATE VIEW phones AS SELECT _id, contact_id AS person, contact_id,"
							+ " display_name, data1 AS number, data2 AS type FROM data_phones");
					db.execSQL("CREATE VIEW people AS SELECT _id, display_name FROM contacts");
					db.execSQL("CREATE VIEW photos AS SELECT c._id AS person, d.data15 AS data"
							+ " FROM contacts c JOIN data d ON c.photo_id = d._id");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			return true;
		}

		/** The table or view behind a URI: its path with '/' as '_' (calls, contacts, data_phones, ...). */
		private static String table(Uri uri) {
			// A URI that ends in a row id, such as a call log or contact item URI, names a table
			// here like calls_5 that does not exist, so the call fails in this stub, while the
			// phone's providers accept item URIs.
			return TextUtils.join("_", uri.getPathSegments());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
					TextUtils.isEmpty(selection) ? null : "(" + selection + ")", selectionArgs, null,
					null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			SQLiteDatabase db = helper.getWritableDatabase();
			long id = db.insert(table(uri), "_id", values);
			if ("raw_contacts".equals(table(uri))) {
				ContentValues contact = new ContentValues();
				// Each raw contact gets a contact of its own whose _id equals the raw contact's
				// _id, and no aggregation ever joins raw contacts; the phone's contacts provider
				// may join several raw contacts into one contact whose id need not match.
				contact.put("_id", id);
				db.insert("contacts", null, contact);
				contact.clear();
				contact.put("contact_id", id);
				db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
			} else {
				// the contact's name and photo follow its raw contact's rows
				ContentValues contact = new ContentValues();
				// The name and photo are copied only when a data row is inserted; updating or
				// deleting that row leaves the contact unchanged here, while the phone's provider
				// recomputes them.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
					contact.put("display_name", values.getAsString("data1"));
				} else if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
					contact.put("photo_id", id);
				}
				if (contact.size() > 0) {
					db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
							new String[] { values.getAsString("raw_contact_id") });
				}
			}
			changed(uri);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			int rows = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
			if (rows > 0) { // as on a phone, a change of no rows tells no observer
				changed(uri);
			}
			return rows;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			int rows = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
			if (rows > 0) { // as on a phone, a change of no rows tells no observer
				changed(uri);
			}
			return rows;
		}

		/** Tells the observers; as on a phone, any change to contacts data is a change to the contacts. */
		private void changed(Uri uri) {
			getContext().getContentResolver().notifyChange(uri, null);
			if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
				getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
			}
		}

		@Override
		public String getType(Uri uri) {
			// Always null in this stub, where the phone's providers return the MIME type of the
			// URI's rows.
			return null;
		}
	}
}
