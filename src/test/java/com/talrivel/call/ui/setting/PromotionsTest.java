/*
 * Covers coupons, promotions and stored notices after setUp signs in against the StubServer.
 * Coupons and promotions are seeded in server.settings and read back through list rows, and a
 * claim is checked by the balance it adds. One test swaps the Android/Coupons handler through
 * server.call and server.on and restores it in a finally block so that later tests see the normal
 * answer. Notices are written straight into AdvertiseDAO and need no server.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.AdvertiseDetailActivity;
import com.talrivel.call.ui.AdvertiseListActivity;


import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talrivel.call.TestSupport.open;
import static com.talrivel.call.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Coupons, promotions (activities) and the stored notices (advertise). */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		TestSupport.signIn(server, 0);
	}

	@Test
	public void claimingACouponCreditsTheBalance() throws Exception {
		// A balance of 1.0 plus the coupon's 5.00 gives the 6.0 checked after claiming; with
		// opera_status 2, the row offers the claim button.
		server.balances.put(TestSupport.PHONE, 1.0);
		server.settings.coupons.put(TestSupport.PHONE, List.of(new JSONObject().put("orderID", "C1")
				.put("money", "5.00").put("orderAmt", "50.00").put("stime", "2026-01-01 08:00:00")
				.put("ltime", "30").put("opera_status", "2")));
		CouponActivity coupons = open(CouponActivity.class);
		ListView list = coupons.findViewById(R.id.lv_coupon);
		// The adapter is set only once the server answers, so the wait checks that it exists
		// before counting rows.
		TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// The amount 5.00 is shown as ￥5, without decimals.
		assertEquals("￥5", text(row, R.id.tv_deno));
		assertEquals("立即领取", text(row, R.id.tv_operate));

		row.findViewById(R.id.tv_operate).performClick();
		assertEquals("领取成功", TestSupport.awaitDialog());
		assertEquals(6.0, server.balances.get(TestSupport.PHONE), 0.001);
		// The label changes when the list reloads, so it is polled from a freshly built row view
		// rather than from the old child view.
		TestSupport.await(() -> "已领取".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_operate)), 10000);
		assertEquals("已领取", text(list.getAdapter().getView(0, null, list), R.id.tv_operate));
	}

	@Test
	public void aRefreshWithoutCouponDataEmptiesTheList() throws Exception {
		server.settings.coupons.put(TestSupport.PHONE, List.of(new JSONObject().put("orderID", "C2")
				.put("money", "5.00").put("orderAmt", "50.00").put("stime", "2026-01-01 08:00:00")
				.put("ltime", "30").put("opera_status", "2")));
		CouponActivity coupons = open(CouponActivity.class);
		ListView list = coupons.findViewById(R.id.lv_coupon);
		TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
		shadowOf(list).populateItems();

		// The current Android/Coupons handler is saved so the finally block can put it back for
		// later tests.
		Function<Map<String, String>, JSONObject> answer = server.call("Android/Coupons");
		// The replacement answers with success and a data field of JSON null, and the reload after
		// the claim is expected to empty the list.
		server.on("Android/Coupons", p -> new JSONObject(Map.of("ret", 0, "msg", "OK", "data", JSONObject.NULL)));
		try {
			list.getChildAt(0).findViewById(R.id.tv_operate).performClick();
			assertEquals("领取成功", TestSupport.awaitDialog());
			TestSupport.await(() -> list.getAdapter().getCount() == 0, 10000);
		} finally {
			server.on("Android/Coupons", answer);
		}
	}

	@Test
	public void promotionsListTheServersActivitiesAndOpenTheirDetail() throws Exception {
		// Two activities give four children in ly_yhhd: the one added last sits at index 0 and the
		// first one at index 2.
		server.settings.activities.clear();
		server.settings.activities.add(new JSONObject().put("id", 1).put("title", "充值送话费").put("content", "充50送10"));
		server.settings.activities.add(new JSONObject().put("id", 2).put("title", "新用户礼包").put("content", "注册送30分钟"));
		ActiveActivity active = open(ActiveActivity.class);
		ViewGroup rows = active.findViewById(R.id.ly_yhhd);
		TestSupport.await(() -> rows.getChildCount() == 4, 10000);
		assertEquals("新用户礼包", text(rows.getChildAt(0), R.id.tv_title));
		assertEquals("充值送话费", text(rows.getChildAt(2), R.id.tv_title));

		// Clicking a row starts ActivityDetailActivity, which shows that activity's title and
		// content.
		rows.getChildAt(2).performClick();
		Intent next = shadowOf(active).getNextStartedActivity();
		ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class, next).setup().get();
		assertEquals("充值送话费", text(detail, R.id.tv_act_title));
		assertEquals("充50送10", text(detail, R.id.tv_act_content));
	}

	@Test
	public void noticesListTheStoredOnesAndOpenTheirDetail() {
		// The DAO is closed before the screen opens, so the list is built from the database alone,
		// with no server involved.
		AdvertiseDAO dao = new AdvertiseDAO(RuntimeEnvironment.getApplication());
		dao.insert("a1", "系统维护通知", "今晚维护");
		dao.insert("a2", "资费调整", "通话每分钟0.1元");
		dao.close();
		AdvertiseListActivity list = open(AdvertiseListActivity.class);
		ViewGroup rows = list.findViewById(R.id.rl_numlist);
		// The rows exist as soon as the screen is created, so they are counted without waiting;
		// the notice inserted last comes first, and its row shows only the title.
		assertEquals(2, rows.getChildCount());
		assertEquals("资费调整|", TestSupport.allTexts((ViewGroup) rows.getChildAt(0)));

		rows.getChildAt(0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		AdvertiseDetailActivity detail = Robolectric.buildActivity(AdvertiseDetailActivity.class, next).setup().get();
		assertEquals("资费调整", text(detail, R.id.tv_adver_title));
		assertEquals("通话每分钟0.1元", text(detail, R.id.tv_content));
	}
}
