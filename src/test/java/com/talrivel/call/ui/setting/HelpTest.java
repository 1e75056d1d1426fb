/*
 * Checks the help, about, feedback, suggestion and network-test screens after setUp signs in
 * against the StubServer. Screens fed by the server are polled until their text appears, while the
 * rest are checked right after open(). Effects on the server side are read from
 * settings.helpTexts, settings.suggestions and lastRequests.
 */
package com.talrivel.call.ui.setting;

import android.view.View;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.net.background.talrivelService;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.TestNetworkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.talrivel.call.TestSupport.open;
import static com.talrivel.call.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, about, feedback, suggestions and the network test. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		TestSupport.signIn(server, 0);
	}

	@Test
	public void helpShowsTheServersInstructions() throws Exception {
		// helpTexts is cleared first, so the three entries map in order to tvContext, tvContext2
		// and tvContext3.
		server.settings.helpTexts.clear();
		server.settings.helpTexts.add("如何拨打电话");
		server.settings.helpTexts.add("如何充值");
		server.settings.helpTexts.add("资费说明");
		HelpNewActivity help = open(HelpNewActivity.class);
		// The texts come from the server, so the test waits up to 10 seconds for the third one.
		TestSupport.await(() -> text(help, R.id.tvContext3).length() > 0, 10000);
		assertEquals("如何拨打电话", text(help, R.id.tvContext));
		assertEquals("如何充值", text(help, R.id.tvContext2));
		assertEquals("资费说明", text(help, R.id.tvContext3));
	}

	@Test
	public void aboutOldHelpAndFeedbackOpen() {
		AboutUsActivity about = open(AboutUsActivity.class);
		assertEquals("关于我们", text(about, R.id.tv_top_title));
		// The version check starts the service whose action is talrivelService.SERVICE_NAME and
		// shows a toast; no result is awaited.
		about.findViewById(R.id.btn_checkversion).performClick();
		assertEquals("系统已启动版本检查，发现新版本时将提醒您更新！", ShadowToast.getTextOfLatestToast());
		assertEquals(talrivelService.SERVICE_NAME, shadowOf(about).getNextStartedService().getAction());

		HelpActivity help = open(HelpActivity.class);
		// Tapping the second title shows its section and hides the first, so only one section is
		// open at a time.
		help.findViewById(R.id.rlTitle_2).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.llContext_2).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.llContext_1).getVisibility());

		// FeedbackActivity is only checked to open, by the text of its title bar.
		assertEquals("设置", text(open(FeedbackActivity.class), R.id.tv_top_title));
	}

	@Test
	public void aSuggestionIsSentAndAnEmptyOneRefused() throws Exception {
		server.settings.suggestions.clear();
		SuggestionActivity suggestion = open(SuggestionActivity.class);
		// An empty suggestion is refused with a toast and never reaches the server.
		suggestion.findViewById(R.id.bt_submit).performClick();
		assertEquals("请输入您的意见或建议。", ShadowToast.getTextOfLatestToast());
		assertTrue(server.settings.suggestions.isEmpty());

		// The text contains an ampersand, which must survive as part of the value; the server
		// records the phone and the text as a two-element array.
		TestSupport.type(suggestion, R.id.et_suggestion, "通话很清楚 & 好用");
		suggestion.findViewById(R.id.bt_submit).performClick();
		assertEquals("谢谢您的反馈", TestSupport.awaitDialog());
		assertArrayEquals(new String[] { TestSupport.PHONE, "通话很清楚 & 好用" }, server.settings.suggestions.get(0));
	}

	@Test
	public void theNetworkTestReportsAWorkingWifiConnection() throws Exception {
		TestNetworkActivity network = open(TestNetworkActivity.class);
		// The network test runs on open and reports through a dialog. Its log in editText1 must
		// name the network type and the result, and must contain no proxy line.
		assertEquals("您使用的Wifi网络是正常的", TestSupport.awaitDialog());
		String log = text(network, R.id.editText1);
		assertTrue(log, log.contains("网络类型：Wifi") && log.contains("测试结果：连网成功"));
		assertFalse(log, log.contains("代理地址"));
		// The network test also sends a request to Android/Suggest with Flag 100001.
		assertEquals("100001", server.lastRequests.get("Android/Suggest").get("Flag"));
	}
}
