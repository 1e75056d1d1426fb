package com.talrivel.call;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.talrivel.call.base.AccountInfo;
import com.talrivel.call.db.FeixunDatabase;
import com.talrivel.call.stubs.DeviceProviders;
import com.talrivel.call.stubs.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test needs: a device on Wi-Fi, the stub server with the app pointed at it, and none of
 * the process-wide state that an earlier test in the same sandbox left behind.
 */
public final class TestSupport {
	private static StubServer server;

	private TestSupport() {
	}

	/**
	 * Runs the main looper, in real time, until the app starts an activity; returns its intent, or
	 * null after timeoutMillis.
	 */
	public static Intent awaitStartedActivity(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return next;
	}

	public static synchronized StubServer start() throws IOException {
		if (server == null) {
			server = new StubServer();
			System.setProperty("talrivel.server", server.url());
		}
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		DeviceProviders.register();
		AccountInfo.SESSION = null;
		AccountInfo.HAMC = null;
		AccountInfo.SKEY = "";
		AccountInfo.MOBILE = "";
		AccountInfo.PIN = "";
		AccountInfo.PASSWORD = "";
		AccountInfo.IMSI = "";
		try {
			Field db = FeixunDatabase.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}
}
