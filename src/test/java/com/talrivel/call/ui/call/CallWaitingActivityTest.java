/*
 * Exercises the callback-call flow against the StubServer. dial() types a number on MainActivity's
 * pad, confirms the call dialog and returns the intent for CallWaitingActivity, which each test
 * then builds itself. Results are checked in three places: the calls the server recorded in
 * calling.placed, the t_calllog rows read by loggedNumbers(), and the screen's own finish, toast
 * or dialog. setUp clears placed, so index 0 and isEmpty() in a test always refer to that test's
 * own calls.
 */
package com.talrivel.call.ui.call;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.widget.Button;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.db.FeixunDatabase;
import com.talrivel.call.ui.MainActivity;
import com.talrivel.call.ui.MyDialog;
import com.talrivel.call.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallWaitingActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		server.calling.placed.clear();
	}

	/** Dials the number on the dial pad and confirms; returns the screen the app opens. */
	public static Intent dial(String number) throws Exception {
		MainActivity main = TestSupport.open(MainActivity.class);
		TestSupport.type(main, R.id.et_keyboard_callnum, number);
		// The call button opens a confirmation dialog, and nothing is started until that dialog's
		// btn_call_on is clicked.
		main.findViewById(R.id.btn_calllogs_call).performClick();
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_call_on)).performClick();
		Intent call = TestSupport.awaitStartedActivity(5000);
		// dial() asserts the target itself, so every caller receives an intent already known to
		// name CallWaitingActivity.
		assertEquals(CallWaitingActivity.class.getName(), call.getComponent().getClassName());
		return call;
	}

	@Test
	public void aNumberDialledOnThePadIsCalledBackAndLogged() throws Exception {
		TestSupport.signIn(server, 10);
		Intent call = dial("13800138000");

		CallWaitingActivity waiting = Robolectric.buildActivity(CallWaitingActivity.class, call).setup().get();
		assertEquals("13800138000", TestSupport.text(waiting, R.id.tv_pn));
		// The log row and the server call are not written during setup(), so the database is
		// polled for up to 5 seconds before placed is read.
		TestSupport.await(() -> loggedNumbers().contains("13800138000"), 5000);
		String[] placed = server.calling.placed.get(0);
		// Each placed entry is an array: element 0 is the signed-in phone and element 1 is the
		// dialled number as the server received it.
		assertEquals(TestSupport.PHONE, placed[0]);
		assertEquals("8813800138000", placed[1]); // "qx" on: the 88 prefix

		// The server rings back; the app answers, and the screen closes when the call ends.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) waiting.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing followed by idle plays out the incoming callback being taken and then ending;
		// the screen is expected to be finishing only after the idle change.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "02000000000");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(waiting.isFinishing());
	}

	@Test
	public void aCallWithoutBalanceIsRefusedWithTheServersMessage() throws Exception {
		// This is the same flow as the first test, but signIn gets 0 as its second argument
		// instead of 10, and here the call is refused.
		TestSupport.signIn(server, 0);
		Robolectric.buildActivity(CallWaitingActivity.class, dial("13800138000")).setup();
		TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof MyDialog, 5000);
		// The dialog must show entry 8 of NetConstant.RESPONSE_MESSAGES word for word, not a text
		// of the app's own.
		assertEquals(NetConstant.RESPONSE_MESSAGES[8], TestSupport.dialogText(ShadowDialog.getLatestDialog()));
		// Both stores stay empty: a refused call is neither placed on the server nor written to
		// t_calllog.
		assertTrue(server.calling.placed.isEmpty());
		assertTrue(loggedNumbers().isEmpty());
	}

	@Test
	public void aNumberWithNoDigitsLeftGoesToThePhonesDialler() throws Exception {
		TestSupport.signIn(server, 10);
		// "+86" is a number with no digits left to call, so the screen hands it to the phone's own
		// dialler instead of asking the server.
		CallWaitingActivity waiting = Robolectric.buildActivity(CallWaitingActivity.class, dial("+86")).setup().get();
		assertEquals("冀信暂不支持特殊号码通话，请选择手机拨打。", ShadowToast.getTextOfLatestToast());
		// The ACTION_CALL intent must appear within 1 second, after which the screen finishes and
		// placed stays empty.
		assertEquals(Intent.ACTION_CALL, TestSupport.awaitStartedActivity(1000).getAction());
		assertTrue(waiting.isFinishing());
		assertTrue(server.calling.placed.isEmpty());
	}

	/**
	 * Reads every phoneNumber in t_calllog through the app's FeixunDatabase instance, in the order
	 * the cursor returns them, and closes the cursor before returning the list.
	 */
	private static List<String> loggedNumbers() {
		List<String> numbers = new ArrayList<>();
		Cursor c = FeixunDatabase.getInstance(RuntimeEnvironment.getApplication()).getDb(false)
				.rawQuery("select phoneNumber from t_calllog", null);
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}
}
