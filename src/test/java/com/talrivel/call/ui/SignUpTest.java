/*
 * Robolectric tests of the new-user flows, each driven through the real screens against a stub
 * server. They cover registering a new number from the login screen, one-key registration from the
 * welcome SMS, resetting a password with a texted code, and the checks that keep bad input from
 * being sent. The server records what it texts in accounts.texts and the last request per path in
 * lastRequests; the tests read these back to continue a flow or to prove nothing was sent.
 * LoginActivityTest's logIn and awaitDialog drive the login screen and wait for each message
 * dialog in turn, and successful flows end with a call placed through the server under the new
 * account.
 */
package com.talrivel.call.ui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.call.CallWaitingActivity;
import com.talrivel.call.ui.call.CallWaitingActivityTest;
import com.talrivel.call.utils.Tools;
import com.talrivel.call.utils.UserInfoTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static com.talrivel.call.TestSupport.dialogText;
import static com.talrivel.call.TestSupport.type;
import static com.talrivel.call.ui.LoginActivityTest.awaitDialog;
import static com.talrivel.call.ui.LoginActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, one-key registration and password reset, from the screens a new user sees. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
	}

	@Test
	public void aNewNumberRegistersFromTheLoginScreenThenLogsInWithTheTextedPassword() throws Exception {
		// 13900000001 has no password on the server, so the login asks whether to register.
		logIn(new Intent(), "13900000001", "123456");
		Dialog askRegister = awaitDialog(null);
		assertEquals("您还没注册，是否注册？", dialogText(askRegister));
		askRegister.findViewById(R.id.btn_ok).performClick();
		Intent next = TestSupport.awaitStartedActivity(5000);
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		type(register, R.id.et_reg_name, "13900000001");
		register.findViewById(R.id.btn_reg).performClick();
		// Passing the earlier dialog makes the wait skip it and return the next one.
		Dialog registered = awaitDialog(askRegister);
		assertEquals("注册成功！密码已通过短信发送给您，请注意查收。", dialogText(registered));
		registered.findViewById(R.id.btn_ok).performClick();
		next = TestSupport.awaitStartedActivity(5000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// The password the server texted on registration is the one used to log in.
		logIn(next, "13900000001", server.accounts.texts.get("13900000001"));

		assertEquals(MainActivity.class.getName(),
				TestSupport.awaitStartedActivity(10000).getComponent().getClassName());
		assertEquals("1", server.lastRequests.get("user/login").get("AT"));
	}

	@Test
	public void theGuidesOneKeyRegistrationFindsTheNumberThatSentTheWelcomeSms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The subscriber id can be read only with READ_PHONE_STATE, which is granted first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234500001");
		// Launched as the launcher entry, the welcome screen texts a message beginning with the
		// subscriber id and then opens the login screen.
		Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		assertEquals(LoginActivity.class.getName(),
				TestSupport.awaitStartedActivity(10000).getComponent().getClassName());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertTrue(sms.getText().startsWith("460001234500001"));
		server.accounts.receiveSms("13900000002", sms.getText()); // the carrier delivers it

		// The guide's one-key button must find the account by the number that sent that text,
		// 13900000002, and sign in as it.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent()).setup().get();
		guide.findViewById(R.id.btn_onekey_reg).performClick();

		Intent next = TestSupport.awaitStartedActivity(15000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13900000002", UserInfoTools.getPhoneNumber(app));
		assertACallToAContactReachesTheServer("13900000002");
	}

	@Test
	public void aForgottenPasswordIsResetWithATextedCode() throws Exception {
		server.passwords.put("13900000003", Tools.SelfEncoder("111111"));
		// openSetPwd requests a code for the number and enters the one the server texted, landing
		// on the set-password screen.
		SetPwdActivity setPwd = openSetPwd("13900000003");

		setPassword(setPwd, "222222");
		Dialog done = awaitDialog(null);
		assertEquals("密码重设成功！", dialogText(done));
		done.findViewById(R.id.btn_ok).performClick();
		assertEquals(MainActivity.class.getName(),
				TestSupport.awaitStartedActivity(5000).getComponent().getClassName());
		// The stored password is kept in SelfEncoder form.
		assertEquals(Tools.SelfEncoder("222222"), UserInfoTools.getPassword(RuntimeEnvironment.getApplication()));
		assertACallToAContactReachesTheServer("13900000003");

		// The new password also works on a fresh login.
		logIn(new Intent(), "13900000003", "222222");
		assertEquals(MainActivity.class.getName(),
				TestSupport.awaitStartedActivity(10000).getComponent().getClassName());
	}

	@Test
	public void aWrongCodeIsRefusedAndAStaleOneSendsTheUserBackForANewCode() throws Exception {
		server.passwords.put("13900000004", Tools.SelfEncoder("111111"));
		RequestActiveCodeActivity codeScreen = requestCode("13900000004");
		String code = server.accounts.texts.get("13900000004");
		// The wrong code always differs from the real one: "1111" if the texted code is "0000",
		// else "0000".
		type(codeScreen, R.id.active_code_et, "0000".equals(code) ? "1111" : "0000");
		codeScreen.findViewById(R.id.request_active_code_ok).performClick();
		Dialog wrong = awaitDialog(null);
		assertEquals("您输入的手机验证码不正确，请重新输入", dialogText(wrong));
		// A wrong code keeps the user on the code screen.
		assertNull(TestSupport.awaitStartedActivity(100));

		SetPwdActivity setPwd = enterCode(codeScreen, code);
		// A life of 0 makes the already accepted code stale before the password is sent; the old
		// value is restored in finally even when an assertion fails.
		long life = server.accounts.codeLifeMillis;
		server.accounts.codeLifeMillis = 0; // the user waits too long before setting the password
		try {
			setPassword(setPwd, "222222");
			Dialog stale = awaitDialog(wrong);
			assertEquals("该验证码已经过期或输入的验证码不正确", dialogText(stale));
			stale.findViewById(R.id.btn_ok).performClick();
		} finally {
			server.accounts.codeLifeMillis = life;
		}
		// Dismissing the stale-code message returns to the code screen with the extra
		// rigster_sigle = 9, and the server's password stays unchanged.
		Intent back = TestSupport.awaitStartedActivity(5000);
		assertEquals(RequestActiveCodeActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(9, back.getIntExtra("rigster_sigle", 0));
		assertEquals(Tools.SelfEncoder("111111"), server.passwords.get("13900000004"));
	}

	@Test
	public void aBadNumberOrAnEmptyPasswordStaysOnTheScreenWithTheAppsMessage() throws Exception {
		server.lastRequests.remove("Android/FindPwd");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().get();
		// Ten digits, one short of the 11 the message asks for, are rejected on the screen.
		type(register, R.id.et_reg_name, "1390000000");
		register.findViewById(R.id.btn_reg).performClick();
		assertEquals("请输入正确的11位手机号码！", ShadowToast.getTextOfLatestToast());

		// Only the first password field is filled, so the missing confirmation is reported.
		SetPwdActivity setPwd = Robolectric.buildActivity(SetPwdActivity.class,
				new Intent().putExtra("curr_phone", "13900000005").putExtra("curr_op", 9)).setup().get();
		type(setPwd, R.id.pwd_et_1, "222222");
		setPwd.findViewById(R.id.set_pwd_ok).performClick();
		assertEquals("请输入确认密码。", ShadowToast.getTextOfLatestToast());

		// Neither screen started anything or sent a FindPwd request, whose record was cleared at
		// the start of the test.
		assertNull(TestSupport.awaitStartedActivity(500));
		assertNull(server.lastRequests.get("Android/FindPwd"));
	}

	@Test
	public void theAgreementLinkOpensInAnotherBrowserWhenTheStockOneIsMissing() throws Exception {
		Uri agreement = Uri.parse("http://www.agreement-host.example/server/agreement.html");
		// A non-stock browser is the only activity that resolves a view of the agreement URI.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, agreement), browser);
		// With checkActivities on, Robolectric throws for an intent that no activity resolves, so
		// the link must target one that does.
		shadowOf(app).checkActivities(true);
		RequestActiveCodeActivity register = Robolectric.buildActivity(RequestActiveCodeActivity.class,
				new Intent().putExtra("rigster_sigle", 7).putExtra("curr_phone", "")).setup().get();
		register.findViewById(R.id.tv_xy).performClick();
		// The started intent carries the agreement URI.
		assertEquals(agreement, TestSupport.awaitStartedActivity(500).getData());
	}

	/** The stored account, with balance, calls a contact's number back through the server. */
	private void assertACallToAContactReachesTheServer(String phone) throws Exception {
		// Gives the account a balance and empties the server's placed-call list, so the first
		// entry belongs to this dial.
		server.balances.put(phone, 10.0);
		server.calling.placed.clear();
		TestSupport.addContact("张三", "13524681357");
		// CallWaitingActivityTest.dial builds the intent that dials the contact's number.
		Robolectric.buildActivity(CallWaitingActivity.class, CallWaitingActivityTest.dial("13524681357")).setup();
		TestSupport.await(() -> !server.calling.placed.isEmpty(), 5000);
		// Element 0 of the placed call is the calling account, which must be the new one.
		assertEquals(phone, server.calling.placed.get(0)[0]);
	}

	/** From the login screen's forgot-password link, asks for a code for phone. */
	private RequestActiveCodeActivity requestCode(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		login.findViewById(R.id.forgotpwd_link).performClick();
		Intent next = TestSupport.awaitStartedActivity(5000);
		RequestActiveCodeActivity codeScreen =
				Robolectric.buildActivity(RequestActiveCodeActivity.class, next).setup().get();
		type(codeScreen, R.id.phone_num_et, phone);
		codeScreen.findViewById(R.id.get_active_code_btn).performClick();
		// Polls for up to 10 s for the success toast; each 20 ms wait also asserts that no screen
		// opened meanwhile.
		long end = System.currentTimeMillis() + 10000;
		while (!"验证码获取成功,请注意查收短信!".equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end) {
			assertNull(TestSupport.awaitStartedActivity(20));
		}
		return codeScreen;
	}

	private SetPwdActivity enterCode(RequestActiveCodeActivity codeScreen, String code) throws Exception {
		type(codeScreen, R.id.active_code_et, code);
		codeScreen.findViewById(R.id.request_active_code_ok).performClick();
		// The correct code opens the set-password screen.
		Intent next = TestSupport.awaitStartedActivity(5000);
		assertEquals(SetPwdActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SetPwdActivity.class, next).setup().get();
	}

	/** Types the new password twice and confirms. */
	private static void setPassword(SetPwdActivity setPwd, String password) {
		type(setPwd, R.id.pwd_et_1, password);
		type(setPwd, R.id.pwd_et_2, password);
		// Both fields match, so the screen's confirmation check passes.
		setPwd.findViewById(R.id.set_pwd_ok).performClick();
	}

	private SetPwdActivity openSetPwd(String phone) throws Exception {
		RequestActiveCodeActivity codeScreen = requestCode(phone);
		return enterCode(codeScreen, server.accounts.texts.get(phone));
	}
}
