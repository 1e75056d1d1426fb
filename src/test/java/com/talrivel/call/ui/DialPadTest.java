/*
 * Robolectric tests of the dial pad's contact search. Contacts are seeded, QueryContactsTask loads
 * them synchronously, and MainActivity opens on the dial pad. type presses one key button per
 * digit, clear long-presses the clear-all key, and search combines them and waits for rows in the
 * dial pad's list. The tests check matches by number and by keypad digits of pinyin initials,
 * their order, and that only the last of several quick searches shows when the real Filter runs on
 * its own thread.
 */
package com.talrivel.call.ui;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.net.background.QueryContactsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
	/**
	 * Indexed by digit, so KEYS[3] is the 3 key; type relies on this order.
	 */
	private static final int[] KEYS = { R.id.btn_keyboard_0, R.id.btn_keyboard_1, R.id.btn_keyboard_2,
			R.id.btn_keyboard_3, R.id.btn_keyboard_4, R.id.btn_keyboard_5, R.id.btn_keyboard_6,
			R.id.btn_keyboard_7, R.id.btn_keyboard_8, R.id.btn_keyboard_9 };
	private MainActivity main;

	/** Android's own Filter, which filters on its own thread (Robolectric's filters at once). */
	@Implements(Filter.class)
	public static class FilterThread {
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.start(), 0);
	}

	/** Opens the main screen after the contacts are loaded, as the welcome screen's InitThread does. */
	private void open() throws Exception {
		// Runs the load on the calling thread with a null second argument, so the contacts are
		// ready before the screen opens.
		new QueryContactsTask(RuntimeEnvironment.getApplication(), null).run();
		main = TestSupport.open(MainActivity.class);
	}

	private void type(String digits) {
		for (char c : digits.toCharArray()) {
			// c - '0' maps '0'..'9' to 0..9; any other character indexes outside KEYS and throws.
			main.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private void clear() {
		main.findViewById(R.id.btn_keyboard_xall).performLongClick();
	}

	/** The rows the dial pad's list shows, each as "text | text | ...". */
	private List<String> rows() {
		return TestSupport.rows((ListView) main.findViewById(R.id.lv_calllog_contact));
	}

	private List<String> search(final String digits) throws Exception {
		// Clears first so digits from an earlier search don't prefix the new ones.
		clear();
		type(digits);
		// Rows appear only after the filter finishes, so the list is polled for up to 10 s.
		TestSupport.await(() -> !rows().isEmpty(), 10000);
		return rows();
	}

	@Test
	public void typedDigitsShowAndFindContactsByNumberAndByPinyinInitials() throws Exception {
		TestSupport.addContact("张三", "13800138000");
		TestSupport.addContact("李四", "13900139000");
		open();

		type("138");

		// Each key press appends its digit to the number field.
		assertEquals("138", ((EditText) main.findViewById(R.id.et_keyboard_callnum)).getText().toString());
		TestSupport.await(() -> !rows().isEmpty(), 10000);
		assertEquals(1, rows().size());
		// Only 张三's number contains 138; the row shows the name, the number and the pinyin
		// spelling.
		assertEquals("张三 | 13800138000 | ZhangSan", rows().get(0));

		// 57 are the keypad digits of L and S, 李四's initials.
		assertEquals("李四 | 13900139000 | LiSi", search("57").get(0));
	}

	/** The names of the found contacts, in the order shown. */
	private List<String> names(String digits) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String row : search(digits)) {
			// Keeps only the first cell, the name, of each row.
			names.add(row.split(" \\| ")[0]);
		}
		return names;
	}

	@Test
	public void initialsMatchesComeBeforeNumberMatchesAndANumberMatchIsNeverLost() throws Exception {
		TestSupport.addContact("Bob", "13597000000");
		TestSupport.addContact("王张三", "13000000001");
		TestSupport.addContact("张三", "13000000002");
		TestSupport.addContact("Lizzy", "13990001234");
		open();

		// 97 is 张三's initials Z and S on the keypad and also sits inside 王张三's WZS (997); both
		// come before Bob, whose number 13597000000 holds 97.
		assertEquals(Arrays.asList("张三", "王张三", "Bob"), names("97"));
		// Lizzy's pinyin digits 54999 hold 99 too, but it is her number that matches.
		assertEquals(Arrays.asList("王张三", "Lizzy"), names("99"));
	}

	@Test
	@Config(shadows = FilterThread.class)
	public void digitsTypedQuicklyShowOnlyTheLastSearchesContacts() throws Exception {
		TestSupport.addContact("张三", "13800138000");
		TestSupport.addContact("李四", "13900139000");
		open();

		type("138"); // three searches, the first two still running
		TestSupport.await(() -> !rows().isEmpty(), 10000);
		// Searches for 1 and 13 would match both contacts; waiting and then running the main
		// looper's pending tasks lets any late result from them arrive, and the list must still
		// hold only 138's single match.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("张三 | 13800138000 | ZhangSan"), rows());
	}
}
