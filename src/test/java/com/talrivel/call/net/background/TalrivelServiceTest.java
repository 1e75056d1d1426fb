package com.talrivel.call.net.background;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.AdvertiseDAO;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalrivelServiceTest {
	public static final String ME = "13800000001";
	public static final String FRIEND = "13900000002";
	public static final String STRANGER = "13700000003";
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		app = RuntimeEnvironment.getApplication();
		new UserInfoDAO(app).insert(ME, "8001", "460001234567890", "pw");
		server.background.pushes.clear();
		server.background.uploaded.clear();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.call();
	}

	/** The message of the latest dialog, "" when there is none. */
	public static String dialogText() {
		return dialogText(ShadowDialog.getLatestDialog());
	}

	public static String dialogText(Dialog dialog) {
		TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_msg);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void theMainScreenStartsTheServiceWhichPullsMembersAndPushes() throws Exception {
		MembersDAO members = new MembersDAO(app);
		members.insert("1", FRIEND, 0);
		members.insert("2", STRANGER, 0);
		server.passwords.put(FRIEND, "secret");
		server.background.uploaded.put(ME, new HashSet<>(Arrays.asList(FRIEND, STRANGER)));
		// A push already stored is neither stored nor shown again.
		new AdvertiseDAO(app).insert("p1", "话费优惠", "充100送50");
		server.background.pushes.add(new JSONObject().put("id", "p1").put("title", "话费优惠").put("content", "充100送50"));
		server.background.pushes.add(new JSONObject().put("id", "p2").put("title", "新功能").put("content", "来电显示上线"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onWindowFocusChanged(true);
		Intent start = shadowOf(app).getNextStartedService();
		talrivelService service = Robolectric.buildService(talrivelService.class, start).create().startCommand(0, 1).get();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);

		assertTrue(await(() -> new AdvertiseDAO(app).getAdvertiseById("p2") != null
				&& new MembersDAO(app).getMemberPhoneNumber().contains(FRIEND), 10000));
		assertEquals(Arrays.asList(FRIEND), new MembersDAO(app).getMemberPhoneNumber());
		assertTrue(await(() -> dialogText().equals("来电显示上线"), 5000));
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
		Intent upload = new Intent(talrivelService.SERVICE_NAME).setPackage(app.getPackageName()).putExtra("key", 102);
		Robolectric.buildService(talrivelService.class, upload).create().startCommand(0, 1);

		assertTrue(await(() -> new InviteUserDAO(app).getIntivedUsers().isEmpty(), 10000));
		assertEquals(new HashSet<>(Arrays.asList(FRIEND, STRANGER)), server.background.invited.get(ME));
	}
}
