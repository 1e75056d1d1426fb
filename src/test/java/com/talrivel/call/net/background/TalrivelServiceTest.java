/*
 * Checks the work talrivelService does once the main screen starts it and its alarm fires again.
 * It pulls members, keeping only numbers the stub knows, stores and shows only new pushes, and
 * tells the contacts tab to refresh. A separate command uploads invites left in the local table
 * and empties it.
 */
package com.talrivel.call.net.background;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.talrivel.call.TestSupport;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static com.talrivel.call.TestSupport.PHONE;
import static com.talrivel.call.TestSupport.await;
import static com.talrivel.call.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalrivelServiceTest {
	/**
	 * These two numbers are shared with ContactsSyncTest; the stub knows FRIEND only when a test
	 * adds it to the password table.
	 */
	public static final String FRIEND = "13900000002";
	public static final String STRANGER = "13700000003";
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		app = RuntimeEnvironment.getApplication();
		TestSupport.signIn(server, 0);
		server.background.pushes.clear();
		server.background.uploaded.clear();
	}

	@Test
	public void theMainScreenStartsTheServiceWhichPullsMembersAndPushes() throws Exception {
		MembersDAO members = new MembersDAO(app);
		members.insert("1", FRIEND, 0);
		members.insert("2", STRANGER, 0);
		server.passwords.put(FRIEND, "secret");
		// Both numbers are stored locally and reported as uploaded, yet only FRIEND has a
		// password, so the pull must drop STRANGER.
		server.background.uploaded.put(PHONE, new HashSet<>(Arrays.asList(FRIEND, STRANGER)));
		// A push already stored is neither stored nor shown again.
		new AdvertiseDAO(app).insert("p1", "话费优惠", "充100送50");
		server.background.pushes.add(new JSONObject().put("id", "p1").put("title", "话费优惠").put("content", "充100送50"));
		server.background.pushes.add(new JSONObject().put("id", "p2").put("title", "新功能").put("content", "来电显示上线"));

		MainActivity main = TestSupport.open(MainActivity.class);
		// Window focus makes the main screen start the service, and the next line reads the
		// service start it queued.
		main.onWindowFocusChanged(true);
		Intent start = shadowOf(app).getNextStartedService();
		talrivelService service = Robolectric.buildService(talrivelService.class, start).create().startCommand(0, 1).get();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm scheduled on first start is replayed as a second command, as the system would
		// deliver it when it fires.
		service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);

		await(() -> new AdvertiseDAO(app).getAdvertiseById("p2") != null
				&& new MembersDAO(app).getMemberPhoneNumber().contains(FRIEND), 10000);
		assertEquals(Arrays.asList(FRIEND), new MembersDAO(app).getMemberPhoneNumber());
		await(() -> "来电显示上线".equals(dialogText()), 5000);
		// Only p2's dialog is shown; p1 was already stored, so it is skipped.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The contacts tab is told to show the new members.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.JX_APP_UPDATE_CONTACTScreen".equals(i.getAction())));
	}

	@Test
	public void invitesLeftInTheDatabaseAreUploadedByTheService() throws Exception {
		server.background.invited.clear();
		InviteUserDAO invites = new InviteUserDAO(app);
		invites.insert(FRIEND);
		invites.insert(STRANGER);

		// As InviteService asks when its own upload failed.
		Intent upload = new Intent(talrivelService.SERVICE_NAME).setPackage(app.getPackageName()).putExtra("key", talrivelService.DO_UPLOAD_INVITED_USER);
		Robolectric.buildService(talrivelService.class, upload).create().startCommand(0, 1);

		// The service deletes invite rows after uploading them, so an empty table marks the upload
		// as done.
		await(() -> new InviteUserDAO(app).getIntivedUsers().isEmpty(), 10000);
		assertEquals(new HashSet<>(Arrays.asList(FRIEND, STRANGER)), server.background.invited.get(PHONE));
	}
}
