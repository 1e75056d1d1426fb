package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.AdvertiseDetailActivity;
import com.talrivel.call.ui.AdvertiseListActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Coupons, promotions (activities) and the stored notices (advertise). */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		Settings.signIn(server);
	}

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void claimingACouponCreditsTheBalance() throws Exception {
		server.balances.put(Settings.PHONE, 1.0);
		server.settings.coupons.put(Settings.PHONE, new ArrayList<>(Arrays.asList(new JSONObject().put("orderID", "C1")
				.put("money", "5.00").put("orderAmt", "50.00").put("stime", "2026-01-01 08:00:00")
				.put("ltime", "30").put("opera_status", "2"))));
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, intent(CouponActivity.class)).setup().get();
		ListView list = coupons.findViewById(R.id.lv_coupon);
		Settings.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("￥5", text(row, R.id.tv_deno));
		assertEquals("立即领取", text(row, R.id.tv_operate));

		row.findViewById(R.id.tv_operate).performClick();
		assertEquals("领取成功", Settings.awaitDialog());
		assertEquals(6.0, server.balances.get(Settings.PHONE), 0.001);
		Settings.await(() -> "已领取".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_operate)));
		assertEquals("已领取", text(list.getAdapter().getView(0, null, list), R.id.tv_operate));
	}

	@Test
	public void promotionsListTheServersActivitiesAndOpenTheirDetail() throws Exception {
		server.settings.activities.clear();
		server.settings.activities.add(new JSONObject().put("id", 1).put("title", "充值送话费").put("content", "充50送10"));
		server.settings.activities.add(new JSONObject().put("id", 2).put("title", "新用户礼包").put("content", "注册送30分钟"));
		ActiveActivity active = Robolectric.buildActivity(ActiveActivity.class, intent(ActiveActivity.class)).setup().get();
		ViewGroup rows = active.findViewById(R.id.ly_yhhd);
		Settings.await(() -> rows.getChildCount() == 4);
		assertEquals("新用户礼包", text(rows.getChildAt(0), R.id.tv_title));
		assertEquals("充值送话费", text(rows.getChildAt(2), R.id.tv_title));

		rows.getChildAt(2).performClick();
		Intent next = shadowOf(active).getNextStartedActivity();
		ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class, next).setup().get();
		assertEquals("充值送话费", text(detail.getWindow().getDecorView(), R.id.tv_act_title));
		assertEquals("充50送10", text(detail.getWindow().getDecorView(), R.id.tv_act_content));
	}

	@Test
	public void noticesListTheStoredOnesAndOpenTheirDetail() {
		AdvertiseDAO dao = new AdvertiseDAO(RuntimeEnvironment.getApplication());
		dao.insert("a1", "系统维护通知", "今晚维护");
		dao.insert("a2", "资费调整", "通话每分钟0.1元");
		dao.close();
		AdvertiseListActivity list = Robolectric.buildActivity(AdvertiseListActivity.class, intent(AdvertiseListActivity.class))
				.setup().get();
		ViewGroup rows = list.findViewById(R.id.rl_numlist);
		assertEquals(2, rows.getChildCount());
		assertEquals("资费调整", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());

		rows.getChildAt(0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		AdvertiseDetailActivity detail = Robolectric.buildActivity(AdvertiseDetailActivity.class, next).setup().get();
		assertEquals("资费调整", text(detail.getWindow().getDecorView(), R.id.tv_adver_title));
		assertEquals("通话每分钟0.1元", text(detail.getWindow().getDecorView(), R.id.tv_content));
	}
}
