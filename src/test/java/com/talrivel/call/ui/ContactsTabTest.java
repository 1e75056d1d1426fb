/*
 * Robolectric tests of the contacts tab. Contacts are seeded through TestSupport.addContact, then
 * openContacts builds MainActivity, switches to the contacts tab and waits for its list to get an
 * adapter. The tests read rows back by building each adapter view, and check sorting, the letter
 * index, pinyin search and the contact detail screen. The last test checks that a member status
 * written under a bare number reaches a contact saved with spaces.
 */
package com.talrivel.call.ui;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.ui.contact.ContactsDetailActivity;
import com.talrivel.call.utils.LocalContactsTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	/**
	 * Both fields are set only by openContacts, which a UI test must call before names() or any
	 * use of the list.
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.start(), 0);
	}

	private void openContacts() throws Exception {
		main = TestSupport.open(MainActivity.class);
		main.findViewById(R.id.btn_main_contacts).performClick();
		list = (ListView) main.findViewById(R.id.contacts_lv);
		// The adapter is attached asynchronously, so reading the list earlier would find none.
		TestSupport.await(() -> list.getAdapter() != null, 10000);
	}

	/** The names the contact list shows, in order. */
	private List<String> names() {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with a null convertView, so it reflects the adapter's data
			// rather than whatever is on screen.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void listsContactsByLetterJumpsByTheIndexAndFiltersBySearch() throws Exception {
		TestSupport.addContact("张三", "13800138000");
		TestSupport.addContact("Alice", "13700137000");
		TestSupport.addContact("王五", "13600136000");
		TestSupport.addContact("110报警", "110");
		openContacts();

		// The name beginning with digits sorts first, then Alice, then 王五 (W) before 张三 (Z) by
		// pinyin.
		assertEquals(Arrays.asList("110报警", "Alice", "王五", "张三"), names());

		View letters = main.findViewById(R.id.tv_letters);
		// The letter strip is treated as 27 equal cells; y = 23.5 cells touches the middle of the
		// cell with index 23.
		float row = letters.getHeight() / 27f;
		long t = SystemClock.uptimeMillis();
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row * 23.5f, 0));
		// That touch moves the selection to position 2, which is 王五.
		assertEquals(2, list.getSelectedItemPosition());

		// zs are the pinyin initials of 张三; the filter runs asynchronously, so the test waits for
		// a single row.
		TestSupport.type(main, R.id.ev_search, "zs");
		TestSupport.await(() -> names().size() == 1, 10000);
		assertEquals("张三", names().get(0));
	}

	private static String number(View row) {
		// Joins the type label and the number as shown; the label text carries a leading space,
		// giving " 手机 13800138000".
		return ((TextView) row.findViewById(R.id.tv_phone_type_name)).getText().toString()
				+ ((TextView) row.findViewById(R.id.tv_moble)).getText();
	}

	@Test
	public void aContactsDetailShowsItsNumbers() throws Exception {
		TestSupport.addContact("张三", "13800138000", "+86-138-0013-8001");
		openContacts();

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		ContactsDetailActivity detail = Robolectric.buildActivity(ContactsDetailActivity.class, next).setup().get();
		final LinearLayout numbers = (LinearLayout) detail.findViewById(R.id.ll_call_list);
		TestSupport.await(() -> numbers.getChildCount() == 2, 10000);

		assertEquals("张三", ((TextView) detail.findViewById(R.id.tv_dispname)).getText().toString());
		// Plain numbers are shown as stored, while the second one, "+86-138-0013-8001", appears as
		// 13800138001 with the +86 prefix and dashes removed.
		assertEquals(" 手机 13800138000", number(numbers.getChildAt(0)));
		assertEquals(" 手机 13800138001", number(numbers.getChildAt(1)));
	}

	@Test
	public void aMembersNumberWrittenWithSpacesIsMarkedAsAMember() {
		Context context = RuntimeEnvironment.getApplication();
		String id = TestSupport.addContact("张三", "138 0013 8000");
		LocalContactsTools.getAllContacts(context.getContentResolver(), context);
		// The status is written under the number without spaces, yet it must reach the contact
		// stored as "138 0013 8000"; the test expects userType 4 for that contact's first number.
		new MembersDAO(context).updateStatusByPhoneNumber("13800138000", 1);
		assertEquals(4, LocalContactsTools.getPhoneNumberById(id, context).get(0).userType);
	}
}
