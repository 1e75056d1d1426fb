/*
 * Robolectric tests of the call log list on the main screen and of the per-number detail screen.
 * Each test signs in first, seeds the system call log through the content resolver with addCall,
 * then builds the screens and polls with TestSupport.await until the lists show the rows. The
 * first test follows a row into the detail screen and deletes that number's calls. The last two
 * tests use the real AsyncQueryHandler, so a reload is still running on a worker thread while drag
 * scrolls the list.
 */
package com.talrivel.call.ui;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.widget.ListView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.ui.call.CallLogDetailActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static com.talrivel.call.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	/**
	 * Milliseconds in an hour (3,600,000), used to space the seeded call dates so their order is
	 * known.
	 */
	private static final long HOUR = 3600 * 1000L;

	/** Android's own AsyncQueryHandler, which queries on a worker thread (Robolectric's at once). */
	@Implements(AsyncQueryHandler.class)
	public static class WorkerThreadQueries {
	}

	@Before
	public void setUp() throws Exception {
		// Every test needs a signed-in account against the stub server before MainActivity or the
		// detail screen is built.
		TestSupport.signIn(TestSupport.start(), 0);
	}

	private static Uri addCall(String number, String name, int type, long date, long duration) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		// NEW = 0 inserts each call as already seen.
		v.put(CallLog.Calls.NEW, 0);
		// Returns the provider's URI for the new row; the tests ignore it.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	private static int calls(String number) {
		// Counts rows whose number equals the argument exactly, read straight from the provider
		// rather than through the UI, and closes the cursor before returning.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, CallLog.Calls.NUMBER + "=?", new String[] { number }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void theCallLogListsCallsByNumberAndTheDetailShowsAndDeletesOneNumbersCalls() throws Exception {
		long now = System.currentTimeMillis();
		addCall("13800138000", "张三", CallLog.Calls.OUTGOING_TYPE, now - 3 * HOUR, 65);
		addCall("02512345678", null, CallLog.Calls.MISSED_TYPE, now - 2 * HOUR, 0);
		addCall("13800138000", "张三", CallLog.Calls.INCOMING_TYPE, now - HOUR, 30);
		MainActivity main = TestSupport.open(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.lv_calllog_contact);

		// The two numbers give two grouped rows; waiting for that count avoids reading the list
		// before the asynchronous load has filled it.
		TestSupport.await(() -> rows(list).size() == 2, 10000);
		List<String> rows = rows(list);
		// 13800138000 has two calls, shown as (2), and comes first because its latest call was 1
		// hour ago against 2 hours ago for 02512345678. That number has no cached name, so its row
		// starts with the number.
		assertTrue(rows.get(0), rows.get(0).startsWith("张三 | (2) | 13800138000"));
		assertTrue(rows.get(1), rows.get(1).startsWith("02512345678 | "));

		// Tapping the first row only records the started intent; the detail activity is built from
		// that intent so it receives the same number.
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class, next).setup().get();
		final ListView calls = (ListView) detail.findViewById(R.id.lv_calllog_detail_list);
		TestSupport.await(() -> calls.getAdapter().getCount() == 2, 10000);
		// The newest of the two calls, the 30-second incoming one, heads the detail list.
		assertTrue(rows(calls).toString(), rows(calls).get(0).contains("时长  30秒"));

		// Menu item 100 raises a confirm dialog, and pressing its OK button deletes the shown
		// number's calls.
		shadowOf(detail).clickMenuItem(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_ok).performClick();

		// Only the opened number's calls leave the provider; the other number keeps its one call.
		assertEquals(0, calls("13800138000"));
		assertEquals(1, calls("02512345678"));
		// The detail adapter is empty at once after OK, while the main list drops to one row only
		// after its own reload, hence the wait.
		assertEquals(0, calls.getAdapter().getCount());
		TestSupport.await(() -> rows(list).size() == 1, 10000);
	}

	@Test
	public void theDetailOpenedWithoutANumberShowsNoCalls() {
		CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class).setup().get();
		// With no number in the intent, the detail screen still builds and its list stays empty.
		assertEquals(0, ((ListView) detail.findViewById(R.id.lv_calllog_detail_list)).getAdapter().getCount());
	}

	/** A finger drags the list up by a few rows. */
	private static void drag(ListView list) {
		// Starts 10 px above the list's bottom edge and moves up 40 px every 10 ms over ten moves,
		// ending 400 px higher, so the gesture is a scroll rather than a tap.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	@Test
	@Config(shadows = WorkerThreadQueries.class)
	public void theCallLogScrollsWhileANewCallReloadsIt() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			// Twelve distinct numbers, 13800138010 to 13800138021, spaced one hour apart, so the
			// list holds 12 rows.
			addCall("138001380" + (10 + i), null, CallLog.Calls.OUTGOING_TYPE, now - (i + 1) * HOUR, 30);
		}
		MainActivity main = TestSupport.open(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.lv_calllog_contact);
		TestSupport.await(() -> list.getAdapter().getCount() == 12, 10000);

		// 13800138000 matches none of the twelve seeded numbers, so the reload must add a
		// thirteenth row.
		addCall("13800138000", null, CallLog.Calls.OUTGOING_TYPE, now, 30);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the observer starts the reload
		// The drag happens while the worker-thread query is still in flight; the test passes only
		// if the list survives the scroll and then picks up the new row.
		drag(list);
		TestSupport.await(() -> list.getAdapter().getCount() == 13, 10000);
	}

	@Test
	@Config(shadows = WorkerThreadQueries.class)
	public void theDetailScrollsWhileANewCallReloadsIt() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			// Ten calls for one number fill the detail list with ten rows.
			addCall("13800138000", "张三", CallLog.Calls.OUTGOING_TYPE, now - (i + 1) * HOUR, 30);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallLogDetailActivity.class);
		// The detail screen reads the number from the "key" extra.
		intent.putExtra("key", "13800138000");
		CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup().get();
		final ListView calls = (ListView) detail.findViewById(R.id.lv_calllog_detail_list);
		TestSupport.await(() -> calls.getAdapter().getCount() == 10, 10000);

		addCall("13800138000", "张三", CallLog.Calls.OUTGOING_TYPE, now, 30);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the observer starts the reload
		// As in the call log test, the reload has started and the list is dragged mid-query; the
		// eleventh call must still appear.
		drag(calls);
		TestSupport.await(() -> calls.getAdapter().getCount() == 11, 10000);
	}
}
