/*
 * Drives the account screens against the StubServer after setUp signs in with TestSupport's PHONE
 * and PASSWORD. Password changes are checked both in the server's passwords map and in the local
 * UserInfoDAO, each holding the Tools.SelfEncoder form. The details and package screens read
 * balances and settings.userSuites from the server, and their rows are compared through allTexts,
 * whose expected strings end every field with a bar.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.utils.Tools;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talrivel.call.TestSupport.open;
import static com.talrivel.call.TestSupport.text;
import static com.talrivel.call.TestSupport.allTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Account screens: password change, account details, packages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		TestSupport.signIn(server, 0);
	}

	@Test
	public void changePasswordFromAccountSettingsRefusesAWrongOldPassword() throws Exception {
		AccountSetActivity set = open(AccountSetActivity.class);
		set.findViewById(R.id.ll_setting_qgmm).performClick();
		// The qgmm row starts ResetPasswordActivity, which is then built from the captured intent.
		Intent next = shadowOf(set).getNextStartedActivity();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
		EditText old = reset.findViewById(R.id.et_pwd);
		EditText pwd = reset.findViewById(R.id.et_newpwd);
		EditText again = reset.findViewById(R.id.et_conpwd);

		// The new password and its confirmation already match, so the wrong old password is the
		// only ground for refusal, and the stored password must stay unchanged.
		old.setText("654321");
		pwd.setText("112233");
		again.setText("112233");
		reset.findViewById(R.id.bt_login).performClick();
		assertEquals("您输入的密码不正确，请重新输入", TestSupport.awaitDialog());
		assertEquals(Tools.SelfEncoder(TestSupport.PASSWORD), server.passwords.get(TestSupport.PHONE));

		// Only the old password is corrected; both new fields keep 112233 from the first attempt.
		old.setText(TestSupport.PASSWORD);
		reset.findViewById(R.id.bt_login).performClick();
		assertEquals("密码修改成功。", TestSupport.awaitDialog());
		assertEquals(Tools.SelfEncoder("112233"), server.passwords.get(TestSupport.PHONE));
		// The local copy is updated too, encoded the same way, and the DAO is closed after
		// reading.
		UserInfoDAO user = new UserInfoDAO(reset);
		assertEquals(Tools.SelfEncoder("112233"), user.getUserShortInfo().getPassword());
		user.close();
	}

	@Test
	public void accountDetailsShowTheBalanceAndOnRefreshThePackages() throws Exception {
		server.balances.put(TestSupport.PHONE, 12.5);
		// One package row is stored for PHONE, and the balance of 12.5 is expected to show as 125
		// minutes.
		server.settings.userSuites.put(TestSupport.PHONE, List.of(new JSONObject()
				.put("stime", "2026-01-01").put("title", "包月套餐").put("vtime", "2026-02-01").put("status", "使用中")));
		StatisticsActivity details = open(StatisticsActivity.class);
		TextView minutes = details.findViewById(R.id.account_minutes);
		// The values arrive from the server, so the test waits until the minutes text is non-empty
		// before reading all the fields.
		TestSupport.await(() -> minutes.getText().length() > 0, 10000);

		assertEquals(TestSupport.PIN, text(details, R.id.account_name));
		assertEquals(TestSupport.PHONE, text(details, R.id.account_phone));
		assertEquals("12.5", text(details, R.id.account_money));
		assertEquals("125", minutes.getText().toString());

		ViewGroup packages = details.findViewById(R.id.ll_package);
		// The packages are loaded after the menu item with id 201 is clicked, and then appear as
		// children of ll_package.
		shadowOf(details).clickMenuItem(201);
		TestSupport.await(() -> packages.getChildCount() > 0, 10000);
		// Four fields are shown, in the order stime, title, vtime, status.
		assertEquals("2026-01-01|包月套餐|2026-02-01|使用中|", allTexts(packages));
	}

	@Test
	public void packageScreensShowTheServersPackages() throws Exception {
		// The two packages differ in flag; MyPackageActivity is expected to show only the one with
		// flag 2, and since it has no vtime or status, those fields come out empty.
		server.settings.userSuites.put(TestSupport.PHONE, List.of(
				new JSONObject().put("title", "充值送时长").put("stime", "2026-01-01").put("flag", "2"),
				new JSONObject().put("title", "注册赠送").put("stime", "2026-01-02").put("flag", "1")));

		MyPackageActivity mine = open(MyPackageActivity.class);
		ViewGroup minePackages = mine.findViewById(R.id.ll_package);
		TestSupport.await(() -> minePackages.getChildCount() > 0, 10000);
		assertEquals("2026-01-01|充值送时长|||", allTexts(minePackages));

		// PackageListActivity does not show userSuites: its row holds the server's own package and
		// its description, with label texts in between.
		PackageListActivity list = open(PackageListActivity.class);
		ViewGroup listPackages = list.findViewById(R.id.ll_package);
		TestSupport.await(() -> listPackages.getChildCount() > 0, 10000);
		assertEquals("套餐名称：|包月套餐|套餐详情：|每月300分钟国内通话|", allTexts(listPackages));
	}
}
