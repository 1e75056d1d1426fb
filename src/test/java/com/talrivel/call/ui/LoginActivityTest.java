/*
 * Robolectric tests of the login screen against a stub server started before each test. logIn
 * builds a LoginActivity, fills its fields and taps login. Each result is read back as a started
 * activity, a message dialog found by awaitDialog, or a toast. Both helpers are static and reused
 * by SignUpTest.
 */
package com.talrivel.call.ui;

import android.app.Dialog;
import android.content.Intent;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.talrivel.call.TestSupport.dialogText;
import static com.talrivel.call.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
	}

	@Test
	public void theRightPasswordOpensTheMainScreen() throws Exception {
		// The stub server keeps each number's password in SelfEncoder form.
		server.passwords.put("13800000001", Tools.SelfEncoder("123456"));

		logIn(new Intent(), "13800000001", "123456");

		// Waits up to 10 s for the next started activity, which must be the main screen.
		Intent next = TestSupport.awaitStartedActivity(10000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// A successful login also stores the phone number.
		assertEquals("13800000001", UserInfoTools.getPhoneNumber(RuntimeEnvironment.getApplication()));
		assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get());
	}

	@Test
	public void aWrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
		server.passwords.put("13800000002", Tools.SelfEncoder("123456"));

		logIn(new Intent(), "13800000002", "654321");

		assertEquals("您输入的密码不正确，请重新输入", dialogText(awaitDialog(null)));
		// No screen may start within 100 ms of the refusal.
		assertNull(TestSupport.awaitStartedActivity(100));
	}

	@Test
	public void anEmptyPasswordShowsTheAppsMessageAndSendsNothing() throws Exception {
		// Dropping any earlier login request makes the null check below prove that this login sent
		// none.
		server.lastRequests.remove("user/login");

		logIn(new Intent(), "13800000003", "");

		assertNull(TestSupport.awaitStartedActivity(500));
		assertEquals("请输入您的账户密码。", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequests.get("user/login"));
	}

	/** Types the number, PIN and password on a login screen built from intent and taps login. */
	static LoginActivity logIn(Intent intent, String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.et_userid, phone);
		// The PIN field is filled with the phone number as well.
		type(login, R.id.et_pin, phone);
		type(login, R.id.et_pwd, password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	/** Idles the main looper until a message dialog other than `before` shows; returns it. */
	static Dialog awaitDialog(Dialog before) throws InterruptedException {
		TestSupport.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Comparing identity against before skips a dialog that was already showing, so a
			// second message in the same flow is awaited rather than the first returned again;
			// only showing MyDialog instances count.
			return d != before && d instanceof MyDialog && d.isShowing();
		}, 10000);
		return ShadowDialog.getLatestDialog();
	}
}
