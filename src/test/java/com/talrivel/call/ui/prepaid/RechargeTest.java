/*
 * Covers the recharge screens from the package list through each payment route. The tab,
 * PrepaidNavigationActivity, is a view inflated into a bare Activity and driven by calling
 * onCreate and onShow by hand; PrepaidTypeActivity picks a route; PrepaidActivity and
 * PrepaidCardActivity take phone cards; PrepaidZFBActivity and ShippAddressActivity handle Alipay;
 * VOScardActivity takes one card. typeIntent() builds the extras these screens read, and
 * submitCards() taps submit and confirms. Outcomes are read from the server's balances,
 * recharge.orders and lastRequests, so setUp clears PHONE's balance, the orders and the statics
 * the screens share.
 */
package com.talrivel.call.ui.prepaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.FaverPromptActivity;
import com.talrivel.call.ui.MoneyPromptActivity;
import com.talrivel.call.utils.Tools;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.talrivel.call.TestSupport.await;
import static com.talrivel.call.TestSupport.dialogText;
import static com.talrivel.call.TestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	private static final String PHONE = "13800138000";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		// Balances and orders live on the server across tests; removing PHONE's balance is what
		// makes the later assertNull checks meaningful.
		server.balances.remove(PHONE);
		server.recharge.orders.clear();
		// These statics outlive a single test: MOBILE selects the account, and accountInfo and
		// SHIPP_ADDRESS are nulled so that values left by an earlier test are not seen.
		AccountInfo.MOBILE = PHONE;
		MoneyPromptActivity.accountInfo = null;
		SystemConfig.SHIPP_ADDRESS = null;
	}

	@Test
	public void theRechargeTabListsThePackagesFromTheServerAndNeedsAnAccount() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// The tab is a view rather than an activity, so it is inflated from prepaid_info and set
		// as the content of a plain Activity, which supplies the context that toasts and started
		// activities need.
		PrepaidNavigationActivity tab = (PrepaidNavigationActivity) LayoutInflater.from(main)
				.inflate(R.layout.prepaid_info, null);
		main.setContentView(tab);
		tab.onCreate(null);
		tab.isCallOnCreate = true;
		tab.onShow(null);
		LinearLayout list = (LinearLayout) tab.findViewById(R.id.ll_meal_list);
		// Rows come from the server, so the test waits up to 30 seconds for ll_meal_list to get
		// its first child.
		await(() -> list.getChildCount() > 0, 30000);

		TextView row = (TextView) list.getChildAt(0);
		assertEquals("包月套餐", row.getText().toString());
		// While et_userid is empty, the tap only shows a toast and starts nothing.
		row.performClick();
		assertEquals("充值账号不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Once an account is typed, the same tap starts PrepaidTypeActivity with the account as
		// "pinvalue" and the tapped package as an AmountItem whose fee is 30.00.
		TestSupport.type(main, R.id.et_userid, "8001");
		row.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PrepaidTypeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("8001", next.getStringExtra("pinvalue"));
		assertEquals("30.00", ((AmountItem) next.getSerializableExtra("amount")).getFee());
	}

	@Test
	public void aServerListLongerThanTheCachedOneShowsTheMoreButton() throws Exception {
		// Five extra suites are added on the server, and the finally block removes them so that
		// other tests see the usual list.
		for (int i = 1; i <= 5; i++) {
			server.suites.put("套餐" + i, "每月" + i + "00分钟");
		}
		try {
			Activity main = Robolectric.buildActivity(Activity.class).setup().get();
			// A cache file holding one package is written before the tab is created. The server
			// then offers six packages (its own plus the five added), the tab shows five with the
			// more button visible, and tapping more brings the count to six.
			Tools.writeAiToFile(main.getFilesDir().getAbsolutePath() + "/czhd_amount.lh",
					new ArrayList<>(Arrays.asList(new AmountItem("30.00", 1, null, "包月套餐", 0, "每月300分钟国内通话"))));
			PrepaidNavigationActivity tab = (PrepaidNavigationActivity) LayoutInflater.from(main)
					.inflate(R.layout.prepaid_info, null);
			main.setContentView(tab);
			tab.onCreate(null);
			LinearLayout list = (LinearLayout) tab.findViewById(R.id.ll_meal_list);
			await(() -> list.getChildCount() == 5, 30000);
			View more = tab.findViewById(R.id.btn_more);
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			assertEquals(6, list.getChildCount());
		} finally {
			for (int i = 1; i <= 5; i++) {
				server.suites.remove("套餐" + i);
			}
		}
	}

	@Test
	public void aTapOnTheFavourPromptReachesItsListener() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// The favour prompt is taken from the inflated prepaid_info layout and tested as a child
		// view, without being set as any activity's content.
		FaverPromptActivity prompt = (FaverPromptActivity) LayoutInflater.from(main)
				.inflate(R.layout.prepaid_info, null).findViewById(R.id.mp_faver_prompt);
		boolean[] tapped = { false };
		// A one-element array lets the lambda record the tap, since a local boolean cannot be
		// assigned inside a lambda.
		prompt.setViewOnClickListener(v -> tapped[0] = true);
		// The click lands on the tv_msg_title child, so the listener set on the prompt must also
		// receive taps on that child.
		prompt.findViewById(R.id.tv_msg_title).performClick();
		assertTrue(tapped[0]);
	}

	@Test
	public void theMoneyPromptShowsTheBalanceAndTheMinutesItBuys() throws Exception {
		// A balance of 12.5 is expected to show as 125 minutes, ten per unit, in the same title
		// line as the balance.
		server.balances.put(PHONE, 12.5);
		PrepaidTypeActivity type = Robolectric.buildActivity(PrepaidTypeActivity.class, typeIntent("30.00", "0")).setup().get();
		TextView balance = (TextView) type.findViewById(R.id.mp_money_prompt).findViewById(R.id.tv_msg_title);
		await(() -> balance.getText().toString().startsWith("账户余额: 12.5"), 30000);
		assertTrue(balance.getText().toString().endsWith("剩余时长: 125 分钟"));
	}

	@Test
	public void aRefusedCardThenAStoredCardRechargesAndTheBalanceShowsIt() throws Exception {
		// storeCard registers a card number, a password and a value of 100; the unstored card
		// tried first is refused.
		server.recharge.storeCard("1234567890123", "98765432", 100);
		PrepaidTypeActivity type = Robolectric.buildActivity(PrepaidTypeActivity.class, typeIntent("30.00", "0")).setup().get();
		// rl_cmcc on the type screen leads to PrepaidActivity with cardTypeValue SZX; on the
		// payment screen it opens the amount dialog, where btn_100 is chosen.
		type.findViewById(R.id.rl_cmcc).performClick();
		Intent next = shadowOf(type).getNextStartedActivity();
		assertEquals("SZX", next.getStringExtra("cardTypeValue"));
		PrepaidActivity pay = Robolectric.buildActivity(PrepaidActivity.class, next).setup().get();
		pay.findViewById(R.id.rl_cmcc).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_100).performClick();

		// 100 covers the 30 fee: one card row to type into, and the button confirms.
		EditText card = (EditText) pay.findViewById(R.id.ll_card_container).findViewById(R.id.et_cardid);
		EditText password = (EditText) pay.findViewById(R.id.ll_card_container).findViewById(R.id.et_password);
		// A focusable card field shows that the card is entered right on this screen rather than
		// through PrepaidCardActivity.
		assertTrue(card.isFocusable());
		card.setText("1111222233334444");
		password.setText("12345678");
		submitCards(pay);
		// The wrong card is refused with this dialog, and the balance stays unset.
		await(() -> "您输入的充值卡序列号或密码不正确，请重试".equals(dialogText()), 30000);
		assertNull(server.balances.get(PHONE));

		card.setText("1234567890123");
		password.setText("98765432");
		submitCards(pay);
		// The success dialog is recognised by its btn_call button; the order then carries
		// card_type SZX, and the balance becomes the card's 100.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_call) != null, 30000);
		assertEquals("SZX", server.lastRequests.get("pay/createordermobile").get("card_type"));
		assertEquals(100.0, server.balances.get(PHONE), 0.001);

		TextView balance = (TextView) pay.findViewById(R.id.mp_money_prompt).findViewById(R.id.tv_msg_title);
		// The balance prompt reloads when iv_refresh is clicked, after which its title starts with
		// the new balance.
		pay.findViewById(R.id.mp_money_prompt).findViewById(R.id.iv_refresh).performClick();
		await(() -> balance.getText().toString().startsWith("账户余额: 100"), 30000);
	}

	@Test
	public void anEmptyCardNumberIsRefusedAndAnEnteredCardJoinsThePayment() throws Exception {
		// cardTypeValue is passed in directly, so the type screen is skipped; the package fee is
		// 150.
		Intent intent = typeIntent("150.00", "0").putExtra("cardTypeValue", "UNICOM");
		PrepaidActivity pay = Robolectric.buildActivity(PrepaidActivity.class, intent).setup().get();
		pay.findViewById(R.id.rl_cmcc).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_100).performClick();

		// 100 is short of 150: the card is entered on its own screen.
		Intent cardIntent = shadowOf(pay).getNextStartedActivityForResult().intent;
		shadowOf(pay).receiveResult(cardIntent, Activity.RESULT_CANCELED, null);
		PrepaidCardActivity cardScreen = Robolectric.buildActivity(PrepaidCardActivity.class, cardIntent).setup().get();
		// Submitting empty fields shows the prepaid1 string as a toast and keeps the card screen
		// open.
		cardScreen.findViewById(R.id.btn_recharge).performClick();
		assertEquals(pay.getString(R.string.prepaid1), ShadowToast.getTextOfLatestToast());
		assertFalse(cardScreen.isFinishing());

		TestSupport.type(cardScreen, R.id.et_cardid, "5555666677778888");
		TestSupport.type(cardScreen, R.id.et_password, "11223344");
		cardScreen.findViewById(R.id.btn_recharge).performClick();
		assertTrue(cardScreen.isFinishing());
		// The result code and data are copied from the card screen's shadow into pay, which is how
		// the entered card reaches the payment screen here.
		shadowOf(pay).receiveResult(cardIntent, shadowOf(cardScreen).getResultCode(),
				shadowOf(cardScreen).getResultIntent());

		LinearLayout cards = (LinearLayout) pay.findViewById(R.id.ll_card_container);
		// The single 100 card gives one row and a total of 100元, and the submit button now offers
		// to add another card.
		assertEquals(1, cards.getChildCount());
		assertEquals("5555666677778888", ((EditText) cards.findViewById(R.id.et_cardid)).getText().toString());
		assertEquals("100元", ((TextView) pay.findViewById(R.id.tv_amount_total)).getText().toString());
		assertEquals("继续添加充值卡", ((TextView) pay.findViewById(R.id.btn_recharge)).getText().toString());
	}

	@Test
	public void theCardScreenStartedWithoutARowIdReturnsANewCard() throws Exception {
		// The card screen is started with only "value" and "cardTypeValue" and no row id extra,
		// and it still returns RESULT_OK for a filled-in card.
		Intent intent = new Intent().putExtra("value", 50).putExtra("cardTypeValue", "SZX");
		PrepaidCardActivity cardScreen = Robolectric.buildActivity(PrepaidCardActivity.class, intent).setup().get();
		TestSupport.type(cardScreen, R.id.et_cardid, "5555666677778888");
		TestSupport.type(cardScreen, R.id.et_password, "11223344");
		cardScreen.findViewById(R.id.btn_recharge).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cardScreen).getResultCode());
	}

	@Test
	public void theCardPromptShowsItsMessage() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		CardPrompt prompt = new CardPrompt(main);
		prompt.setMessage("还需50元，请选择充值卡金额");
		assertEquals("还需50元，请选择充值卡金额", ((TextView) prompt.findViewById(R.id.tv_msg)).getText().toString());
	}

	@Test
	public void anAlipayOrderIsCreatedAndLeftUnpaid() throws Exception {
		// isAct "0" means no goods to ship, so the button goes straight to creating an Alipay
		// order.
		PrepaidZFBActivity zfb = Robolectric.buildActivity(PrepaidZFBActivity.class, typeIntent("30.00", "0")).setup().get();
		zfb.findViewById(R.id.btn_recharge).performClick();
		// The stand-in hands out no merchant key, so the app can't sign the payment: its own failure.
		await(() -> "无法连接，请确认网络正常（错误代码：0004）".equals(dialogText()), 30000);
		// Exactly one order exists, its stored flag is false, its pay_way is alipay, and no
		// balance is credited.
		assertEquals(1, server.recharge.orders.size());
		assertFalse(server.recharge.orders.values().iterator().next());
		assertEquals("alipay", server.lastRequests.get("pay/createordermobile").get("pay_way"));
		assertNull(server.balances.get(PHONE));
	}

	@Test
	public void aPackageWithGoodsAsksForTheShippingAddressThatTheOrderThenCarries() throws Exception {
		// With isAct "1", the submit button first asks for a shipping address and opens
		// ShippAddressActivity.
		PrepaidZFBActivity zfb = Robolectric.buildActivity(PrepaidZFBActivity.class, typeIntent("30.00", "1")).setup().get();
		TextView submit = (TextView) zfb.findViewById(R.id.btn_recharge);
		assertEquals("点击输入收货地址", submit.getText().toString());
		submit.performClick();
		Intent next = shadowOf(zfb).getNextStartedActivity();
		ShippAddressActivity address = Robolectric.buildActivity(ShippAddressActivity.class, next).setup().get();

		// An empty form is refused on the recipient's name first.
		address.findViewById(R.id.btn_recharge).performClick();
		assertEquals("请输入收货人姓名", toastText());
		TestSupport.type(address, R.id.et_address_name, "张三");
		TestSupport.type(address, R.id.et_address_phone, "13900000000");
		TestSupport.type(address, R.id.et_address_detailadress, "北京市海淀区1号");
		TestSupport.type(address, R.id.et_address_postcode, "100000");
		// The remark contains quote marks, so the order's Info must escape them for the JSON to
		// parse back to the same text.
		TestSupport.type(address, R.id.et_address_remark, "放在\"丰巢\"柜");
		address.findViewById(R.id.btn_recharge).performClick();
		assertEquals("地址信息填写完成，请提交充值订单!", toastText());
		assertTrue(address.isFinishing());
		// Saving the address finishes its screen and switches the label of the button on the
		// Alipay screen.
		assertEquals("点击进入支付宝", submit.getText().toString());

		submit.performClick();
		await(() -> server.recharge.orders.size() == 1 && dialogText() != null, 30000);
		// Info is sent URL-encoded; once decoded, it is JSON holding the address under keys such
		// as name and Zipcode, with the quoted remark intact.
		String info = URLDecoder.decode(server.lastRequests.get("pay/createordermobile").get("Info"), "UTF-8");
		assertTrue(info, info.contains("\"name\":\"张三\"") && info.contains("\"Zipcode\":\"100000\""));
		assertEquals("放在\"丰巢\"柜", new JSONObject(info).getString("remark"));
	}

	@Test
	public void aTalrivelCardChargesTheAccountDirectly() throws Exception {
		// VOScardActivity sends a single card with card_type VOSCARD; since setUp removed any
		// earlier balance, the stored card's 50 becomes the whole balance.
		server.recharge.storeCard("7000800090001", "4321", 50);
		VOScardActivity vos = Robolectric.buildActivity(VOScardActivity.class,
				new Intent().putExtra("pinvalue", "8001")).setup().get();
		TestSupport.type(vos, R.id.et_cardid, "7000800090001");
		TestSupport.type(vos, R.id.et_password, "4321");
		submitCards(vos);
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_call) != null, 30000);
		assertEquals("VOSCARD", server.lastRequests.get("pay/createordermobile").get("card_type"));
		assertEquals(50.0, server.balances.get(PHONE), 0.001);
	}

	/** The extras the recharge tab sends with a package: isAct "1" is a package with goods to ship. */
	private static Intent typeIntent(String fee, String isAct) {
		// Only the fee and isAct vary; the other AmountItem fields are fixed, and pinvalue is
		// always 8001.
		AmountItem amount = new AmountItem(fee, 1, null, "包月套餐", 0, "每月300分钟国内通话");
		amount.setIsAct(isAct);
		Bundle data = new Bundle();
		data.putString("pinvalue", "8001");
		data.putSerializable("amount", amount);
		return new Intent().putExtras(data);
	}

	/** Taps the submit button and confirms the dialog it opens. */
	private static void submitCards(Activity screen) {
		// btn_ok is looked up on whichever dialog opened last, so this must run right after the
		// tap that opens it.
		screen.findViewById(R.id.btn_recharge).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}
}
