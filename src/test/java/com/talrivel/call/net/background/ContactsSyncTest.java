/*
 * Follows address book contacts from the phone to the server's upload endpoint through
 * SyncAddrBookThread. It covers uploads started after boot by added contacts, the upload started
 * after login, and the retry of numbers from a failed upload. It also checks that only numbers the
 * server knows become members, and that the pending number table ends empty.
 */
package com.talrivel.call.net.background;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talrivel.call.TestSupport;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.PhoneNumberDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.utils.UiTools;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talrivel.call.TestSupport.PHONE;
import static com.talrivel.call.TestSupport.await;
import static com.talrivel.call.net.background.TalrivelServiceTest.FRIEND;
import static com.talrivel.call.net.background.TalrivelServiceTest.STRANGER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		app = RuntimeEnvironment.getApplication();
		TestSupport.signIn(server, 0);
		// Clears uploads left by sign-in so each test sees only its own.
		server.background.uploaded.clear();
	}

	/** Waits until the app's address book uploads have ended. */
	private static void awaitUploads() throws InterruptedException {
		// An upload is running while any live thread is a SyncAddrBookThread, so waiting until
		// none remains means every upload has finished.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SyncAddrBookThread), 10000);
	}

	@Test
	public void contactsAddedAfterBootAreSyncedToTheServer() throws Exception {
		server.passwords.put(FRIEND, "secret");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper runs the boot receiver, which queues the service start that the
		// next line picks up.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(talrivelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// Each row added notifies the app; new numbers start an upload, but none while one runs.
		TestSupport.addContact("李 四", FRIEND);
		awaitUploads();
		// The "+86" prefix is stripped before upload, since the server's set below holds STRANGER
		// without it.
		TestSupport.addContact("王五", "+86" + STRANGER);
		awaitUploads();

		await(() -> new MembersDAO(app).getMemberPhoneNumber().contains(FRIEND), 10000);
		assertEquals(new HashSet<>(Arrays.asList(FRIEND, STRANGER)), server.background.uploaded.get(PHONE));
		// Both numbers were uploaded, but only FRIEND, whom the stub knows through its password
		// table, is kept as a member.
		assertEquals(Arrays.asList(FRIEND), new MembersDAO(app).getMemberPhoneNumber());
		assertEquals(0, new PhoneNumberDAO(app).getPendingData().size());
	}

	@Test
	public void theContactsOnThePhoneAreUploadedAfterLogin() throws Exception {
		TestSupport.addContact("张三", STRANGER);
		UiTools.startSyncAddrBook(app);
		Robolectric.buildService(talrivelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		await(() -> server.background.uploaded.containsKey(PHONE), 10000);
		assertEquals(new HashSet<>(Arrays.asList(STRANGER)), server.background.uploaded.get(PHONE));
	}

	@Test
	public void contactsOfAFailedUploadGoWithTheNextOne() throws Exception {
		// The stub turns away one upload, then counts busyUploads down to 0, which the wait below
		// relies on.
		server.background.busyUploads = 1;
		TestSupport.addContact("张三", STRANGER);
		UiTools.startSyncAddrBook(app);
		Robolectric.buildService(talrivelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		await(() -> server.background.busyUploads == 0, 10000);
		awaitUploads();

		TestSupport.addContact("李四", FRIEND);
		await(() -> server.background.uploaded.containsKey(PHONE), 10000);
		// STRANGER, from the upload that was turned away, is sent again together with FRIEND in
		// the next upload.
		assertEquals(new HashSet<>(Arrays.asList(STRANGER, FRIEND)), server.background.uploaded.get(PHONE));
	}
}
