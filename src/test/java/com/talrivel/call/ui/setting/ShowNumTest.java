/*
 * Checks buying and switching number display against CallingCalls: its two packages, its balance
 * check and its open flag. setUp empties showPhone so the signed-in phone starts without the
 * service, which makes the screen offer "立即开通" and list the reminder rules.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.NetConstant;
import com.talrivel.call.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talrivel.call.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowNumTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		server.calling.showPhone.clear();
	}

	/** Opens number display, goes on to buying it and picks the package with that title. */
	private BuyShowNumActivity buy(String title) throws Exception {
		ShowNumActivity show = TestSupport.open(ShowNumActivity.class);
		LinearLayout rules = show.findViewById(R.id.ll_rules);
		// The two rows are the two texts CallingCalls keeps under reminder kind "1".
		TestSupport.await(() -> rules.getChildCount() == 2, 5000); // not bought: the rules from the server
		assertEquals("立即开通", text(show, R.id.btn_show_call_submit));
		show.findViewById(R.id.btn_show_call_submit).performClick();
		Intent next = TestSupport.awaitStartedActivity(5000);
		BuyShowNumActivity buy = Robolectric.buildActivity(BuyShowNumActivity.class, next).setup().get();
		LinearLayout list = buy.findViewById(R.id.ll_meal_list);
		TestSupport.await(() -> list.getChildCount() == 2, 5000);
		// Every row whose title matches is clicked; a title that matches no row clicks nothing.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i), R.id.spin_txt_title))) {
				list.getChildAt(i).performClick();
			}
		}
		return buy;
	}

	@Test
	public void buyingWithoutBalanceAsksForARecharge() throws Exception {
		TestSupport.signIn(server, 0);
		buy("去电显号1个月");
		TestSupport.answerDialog("您选择开通1个月去电显号，将从您的账户余额中扣除5元，请确认是否开通？", R.id.btn_ok);
		// With a balance of 0, below the price of 5, buyShowPhone answers code 2 with msg(9),
		// which is RESPONSE_MESSAGES[8] because msg subtracts one.
		TestSupport.answerDialog(NetConstant.RESPONSE_MESSAGES[8], R.id.btn_close);
		assertFalse(server.calling.showPhone.containsKey(TestSupport.PHONE));
		assertEquals(0.0, server.balances.get(TestSupport.PHONE), 0);
	}

	@Test
	public void aSinglePackageIsShownOnTheFirstLaunch() throws Exception {
		TestSupport.signIn(server, 0);
		// Removing index 1 leaves only the one-month package, so [1,2] becomes [1]; add puts it
		// back at the end, restoring the same order, and finally does this even when the assertion
		// fails.
		String[] other = server.calling.showSuites.remove(1);
		try {
			BuyShowNumActivity buy = TestSupport.open(BuyShowNumActivity.class);
			LinearLayout list = buy.findViewById(R.id.ll_meal_list);
			TestSupport.await(() -> list.getChildCount() == 1, 5000);
			assertEquals("去电显号1个月", text(list.getChildAt(0), R.id.spin_txt_title));
		} finally {
			server.calling.showSuites.add(other);
		}
	}

	@Test
	public void boughtNumberDisplayIsTurnedOffAndOnAgain() throws Exception {
		TestSupport.signIn(server, 20);
		BuyShowNumActivity buy = buy("去电显号3个月");
		TestSupport.answerDialog("您选择开通3个月去电显号，将从您的账户余额中扣除12元，请确认是否开通？", R.id.btn_ok);
		Intent next = TestSupport.awaitStartedActivity(5000);
		// ShowNumActivity is reopened from the intent that the purchase started, which carries c =
		// 1.
		assertEquals(1, next.getIntExtra("c", 0));
		ShowNumActivity show = Robolectric.buildActivity(ShowNumActivity.class, next).setup().get();
		TestSupport.answerDialog("恭喜您获得去电显号服务，您可以自由开关此服务或查询到期时间。", R.id.btn_ok);
		// Subtracting the three-month price of 12 from 20 leaves 8; the delta of 0 demands an
		// exact match.
		assertEquals(8.0, server.balances.get(TestSupport.PHONE), 0);

		View state = show.findViewById(R.id.img_xianhao_state);
		TestSupport.await(() -> "立即续费".equals(text(show, R.id.btn_show_call_submit)), 5000);
		// The end date is today plus three months, as buyShowPhone stored it, so it is read back
		// from the map instead of being written here.
		assertEquals(server.calling.showPhone.get(TestSupport.PHONE)[2], text(show, R.id.txt_show_etime));
		assertEquals(R.drawable.img_state_on, shadowOf(state.getBackground()).getCreatedFromResId());

		state.performClick();
		TestSupport.answerDialog("确认关闭去电显号?", R.id.btn_ok);
		TestSupport.answerDialog("设置成功", R.id.btn_ok);
		// setShowPhone keeps the end date and stores the isOpen value the app sent, which is "0"
		// after turning the service off.
		assertEquals("0", server.calling.showPhone.get(TestSupport.PHONE)[0]);
		// The test waits for the off drawable instead of checking it at once.
		TestSupport.await(() -> shadowOf(state.getBackground()).getCreatedFromResId() == R.drawable.img_state_off, 5000);

		state.performClick();
		TestSupport.answerDialog("确认开启去电显号?", R.id.btn_ok);
		TestSupport.answerDialog("设置成功", R.id.btn_ok);
		assertEquals("1", server.calling.showPhone.get(TestSupport.PHONE)[0]);
	}
}
