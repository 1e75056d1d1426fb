/*
 * Turns the platform's phone-number rows into one searchable ContactItem per contact. A
 * LinkedHashMap keyed by contact id keeps the first number seen for each contact, in the order the
 * provider returns the rows. On any failure the error is logged and the items gathered so far are
 * still returned.
 */
package com.talrivel.call.net.background;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.talrivel.call.ui.contact.ContactItem;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.PinYinSearchUtils;
import com.talrivel.call.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the phone's contacts for the contact list and the dial pad search.
 */
public class QueryContactsService {

	/**
	 * One ContactItem per contact that has a name and a number: userId is the contact id, the
	 * number is the contact's first one (dashes and spaces removed, a +86/86 prefix dropped from
	 * numbers longer than 12 characters), and the pinyin fields are filled for searching.
	 */
	public List<ContactItem> queryContacts(Context context) {
		LinkedHashMap<String, ContactItem> items = new LinkedHashMap<String, ContactItem>();
		String[] projection = new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.RAW_CONTACT_ID };
		Cursor cursor = null;
		try {
			// No selection and no sort order, so every phone row is read in the provider's default
			// order.
			cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
					null);
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String number = cursor.getString(2);
				// Rows missing an id, name or number are dropped. A contact already in the map
				// keeps its earlier number, so later numbers of the same contact are ignored.
				if (Tools.isEmpty(id) || Tools.isEmpty(name) || Tools.isEmpty(number)
						|| items.containsKey(id)) {
					continue;
				}
				// Dashes and spaces are removed before the length test. For example "+86
				// 138-0000-0000" becomes "+8613800000000", which has 14 characters, and then
				// "13800000000".
				number = number.replaceAll("[- ]", "");
				// A number of 12 characters or fewer keeps any leading 86, so a short number that
				// happens to start with 86 is not cut.
				if (number.length() > 12) {
					if (number.startsWith("+86")) {
						number = number.substring(3);
					} else if (number.startsWith("86")) {
						number = number.substring(2);
					}
				}
				ContactItem item = new ContactItem(id, name, number, null);
				item.raw_contact_id = cursor.getString(3);
				// Fills the item's pinyin fields from its name; the dial-pad search matches
				// against them.
				PinYinSearchUtils.setPinYin(item);
				items.put(id, item);
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// A copy of the map's values in insertion order.
		return new ArrayList<ContactItem>(items.values());
	}
}
