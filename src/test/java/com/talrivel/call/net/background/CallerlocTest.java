/*
 * Turns caller location on from the account settings screen and checks that the area database is
 * downloaded from the stub. Once it is on the SD card, CallerlocService resolves a number to its
 * area and returns an empty string for a number it cannot place.
 */
package com.talrivel.call.net.background;

import android.widget.Button;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.setting.AccountSetActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CallerlocTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		// Points the caller location download at the stub server's endpoint through a system
		// property.
		System.setProperty("talrivel.callerloc", server.calling.callerlocUrl());
		// As on a phone, the SD card stays where SystemConfig found it when an earlier test loaded it.
		File sdcard = new File(SystemConfig.CALLERLOC_SDCAOD_PATH_DB).getParentFile().getParentFile().getParentFile();
		// Three parent steps up from the database path give the storage root that the shadowed
		// environment reports.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
	}

	@Test
	public void turningCallerLocationOnDownloadsTheAreasThatNumbersAreLookedUpIn() throws Exception {
		TestSupport.signIn(server, 10);
		AccountSetActivity settings = TestSupport.open(AccountSetActivity.class);
		settings.findViewById(R.id.gsd).performClick();
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).performClick();

		File db = new File(SystemConfig.CALLERLOC_SDCAOD_PATH_DB);
		// Waits up to 10 s until the file exceeds 10 MiB (10485760 bytes) and the service's
		// isDownLoader flag is cleared, meaning the download has ended.
		TestSupport.await(() -> db.length() > 10 * 1024 * 1024 && !CallerlocService.isDownLoader, 10000);
		assertEquals("北京", new CallerlocService().queryAddressByPhone("13800138000"));
		assertEquals("", new CallerlocService().queryAddressByPhone("13700137000"));
	}
}
