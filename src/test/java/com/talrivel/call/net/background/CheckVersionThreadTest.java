/*
 * Exercises the version check that talrivelService runs in the background, using version data
 * served by the stub. A newer server version raises an update prompt, and an update the user puts
 * off is offered again. The same version tells a user who asked that they already have the latest.
 * A download UpdateThread is told to stop never leads to an install screen.
 */
package com.talrivel.call.net.background;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.talrivel.call.TestSupport.await;
import static com.talrivel.call.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionThreadTest {
	private StubServer server;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		app = RuntimeEnvironment.getApplication();
		TestSupport.signIn(server, 0);
		// The main screen listens for the check's answer; its settings tab stores the running version.
		main = TestSupport.open(MainActivity.class);
		main.findViewById(R.id.btn_main_setting).performClick();
		server.background.versionUrl = server.url() + "talrivel.apk";
		// With versionTag set to 1, the stub reports the version as one the app should act on; the
		// tests that follow vary only the version string.
		server.background.versionTag = 1;
	}

	/** The version check as the app asks for it (doType 1 from the about screen, none from the start). */
	private void checkVersion(Integer doType) {
		Intent check = new Intent(talrivelService.SERVICE_NAME).setPackage(app.getPackageName());
		if (doType != null) {
			check.putExtra("doType", doType);
		}
		Bundle bundle = new Bundle();
		// Bundle key 107 selects the version check among the service's commands, and putExtras
		// merges it beside any doType extra.
		bundle.putInt("key", 107);
		check.putExtras(bundle);
		Robolectric.buildService(talrivelService.class, check).create().startCommand(0, 1);
	}

	@Test
	public void aNewerVersionOnTheServerBringsTheUpdatePrompt() throws Exception {
		server.background.version = "1.1";
		server.background.versionTip = "修正若干问题";

		checkVersion(null);

		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本，请问是否更新？继续使用老版本可能会给您造成不便。",
				shadowOf(prompt).getMessage().toString());

		// The user puts the update off: the next check offers it again.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		checkVersion(null);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt, 15000);
		// Declining the update leaves the stored version at "1.0", so the next check still sees
		// the server's version as newer.
		assertEquals("1.0", new ConfigDAO(app).getValueByKey("version"));
	}

	@Test
	public void aNewMajorVersionWithFewerDigitsBringsTheUpdatePrompt() throws Exception {
		// The server's "2" against the stored "1.0" has fewer dotted parts, yet it must still
		// count as newer.
		server.background.version = "2";

		checkVersion(null);

		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
	}

	@Test
	public void aDownloadTheUserStopsIsNotInstalled() throws Exception {
		// The latch holds the host's second 1 KiB until the test has asked the download to stop.
		CountDownLatch stopped = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host.createContext("/talrivel.apk", exchange -> {
			// The response declares 2048 bytes but sends only 1024 before waiting, so the download
			// stays in progress.
			exchange.sendResponseHeaders(200, 2048);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1024]);
				out.flush();
				stopped.await(10, TimeUnit.SECONDS);
				out.write(new byte[1024]);
			} catch (InterruptedException e) {
			}
		});
		host.start();
		ProgressDialog progress = new ProgressDialog(main);
		UpdateThread download = new UpdateThread(main, "http://127.0.0.1:" + host.getAddress().getPort() + "/talrivel.apk",
				app.getCacheDir().getAbsolutePath(), progress, 1, main);
		// Clearing earlier started activities means any activity found at the end can only come
		// from this download.
		shadowOf(app).clearNextStartedActivities();
		download.start();
		await(() -> progress.getProgress() > 0, 10000);
		// Stop is requested before the latch is released, so the rest of the body arrives after
		// the stop request.
		download.stopRequest();
		stopped.countDown();
		download.join(10000);
		host.stop(0);
		// No activity was started, so no install was launched for the stopped download.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theSameVersionTellsTheAskingUserItIsTheLatest() throws Exception {
		server.background.version = "1.0";

		checkVersion(1);

		await(() -> "您使用的已经是最新版本！".equals(dialogText()), 15000);
		// The answer arrives as a plain dialog's text; no AlertDialog update prompt is shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
