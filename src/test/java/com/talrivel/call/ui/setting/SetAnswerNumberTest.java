/*
 * Drives the answer-number screen against the stub server, reaching it through the account
 * settings entry as a user would. Each test waits until the screen is ready after opening, then
 * acts and checks both the screen and the server's answerNumbers map, which bandInfo reads and
 * bandPhone and cancelBand change.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.utils.UserInfoTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetAnswerNumberTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		// Emptied before sign-in so bandInfo answers an empty number and the screen offers the
		// input area; the last test puts a number back before opening.
		server.calling.answerNumbers.clear();
		TestSupport.signIn(server, 10);
	}

	/** Opens the screen from the account settings, as the app does. */
	private static SetAnswerNumberActivity open() throws Exception {
		AccountSetActivity settings = TestSupport.open(AccountSetActivity.class);
		settings.findViewById(R.id.ll_setting_san).performClick();
		// The screen is built from the intent that the settings click started, so any extras the
		// app passes reach it.
		Intent next = TestSupport.awaitStartedActivity(5000);
		return Robolectric.buildActivity(SetAnswerNumberActivity.class, next).setup().get();
	}

	private static void submit(SetAnswerNumberActivity screen, String number, String password) {
		TestSupport.type(screen, R.id.actv_num, number);
		TestSupport.type(screen, R.id.et_pwd, password);
		screen.findViewById(R.id.bt_submit).performClick();
	}

	@Test
	public void aNewAnswerNumberBecomesTheAccountsNumber() throws Exception {
		SetAnswerNumberActivity screen = open();
		View submit = screen.findViewById(R.id.bt_submit);
		TestSupport.await(submit::isClickable, 5000); // checked: none set
		submit(screen, "13700137000", TestSupport.PASSWORD);
		TestSupport.answerDialog("绑定号码修改成功。", R.id.btn_ok);
		assertTrue(screen.isFinishing());
		assertEquals("13700137000", UserInfoTools.getUserInfo(RuntimeEnvironment.getApplication()).getPhoneNumber());
		assertTrue(server.passwords.containsKey("13700137000"));
	}

	@Test
	public void aWrongPasswordKeepsTheNumber() throws Exception {
		SetAnswerNumberActivity screen = open();
		TestSupport.await(screen.findViewById(R.id.bt_submit)::isClickable, 5000);
		// This is not the account's password, so bandPhone answers code 2 and stores nothing; the
		// screen must stay open with the signed-in phone unchanged.
		submit(screen, "13700137000", "654321");
		TestSupport.answerDialog("您输入的密码不正确，请重新输入", R.id.btn_ok);
		assertFalse(screen.isFinishing());
		assertEquals(TestSupport.PHONE, UserInfoTools.getUserInfo(RuntimeEnvironment.getApplication()).getPhoneNumber());
	}

	@Test
	public void aFailedRequestIsReported() throws Exception {
		SetAnswerNumberActivity screen = open();
		TestSupport.await(screen.findViewById(R.id.bt_submit)::isClickable, 5000);
		String users = NetConstant.SERVER_URL_USER;
		// SERVER_URL_USER is a shared static, so it is restored in finally even when the assertion
		// fails; otherwise later requests would go to the missing path.
		NetConstant.SERVER_URL_USER = users + "gone/"; // a path the server does not have
		try {
			submit(screen, "13700137000", TestSupport.PASSWORD);
			assertEquals("请求失败，请稍候重试（错误代码：404）", TestSupport.awaitDialog());
		} finally {
			NetConstant.SERVER_URL_USER = users;
		}
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theAnswerNumberSetIsShownAndCanBeCancelled() throws Exception {
		// With a number already set, bandInfo answers it, so the screen shows it, hides the input
		// area and shows the cancel button.
		server.calling.answerNumbers.put(TestSupport.PHONE, "02000000000");
		SetAnswerNumberActivity screen = open();
		TextView answer = screen.findViewById(R.id.tv_answer_num);
		View cancel = screen.findViewById(R.id.bt_cancel);
		TestSupport.await(() -> cancel.getVisibility() == View.VISIBLE, 5000);
		assertEquals("02000000000", answer.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.ly_inputarea).getVisibility());

		cancel.performClick();
		// cancelBand removes the map entry, and the screen then shows the account's own phone as
		// its answer number.
		TestSupport.answerDialog("您已恢复接听号码为" + TestSupport.PHONE, R.id.btn_ok);
		assertEquals(TestSupport.PHONE, answer.getText().toString());
		assertFalse(server.calling.answerNumbers.containsKey(TestSupport.PHONE));
	}
}
