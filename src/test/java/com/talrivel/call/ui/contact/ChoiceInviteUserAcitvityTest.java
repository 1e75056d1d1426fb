/*
 * Tests the invite screen, which sends an SMS to the chosen contacts and reports the invites to
 * the server. Each test seeds phone contacts through TestSupport, opens the screen with one
 * contact already chosen via open(), taps done, and then checks the SMS recorded by
 * ShadowSmsManager, the server's background.invited map and the dialog text. setUp signs in, sets
 * a subscriber id on the shadow TelephonyManager and clears invited, so every test starts with no
 * recorded invites.
 */
package com.talrivel.call.ui.contact;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.InviteUserDAO;
import com.talrivel.call.db.MembersDAO;
import com.talrivel.call.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static com.talrivel.call.TestSupport.PHONE;
import static com.talrivel.call.TestSupport.await;
import static com.talrivel.call.TestSupport.dialogText;
import static com.talrivel.call.net.background.TalrivelServiceTest.FRIEND;
import static com.talrivel.call.net.background.TalrivelServiceTest.STRANGER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoiceInviteUserAcitvityTest {
	/**
	 * A third number, stored on its contact with a +86 prefix; the screen is expected to list it,
	 * and the server to record it, without that prefix.
	 */
	private static final String ANOTHER = "13600000004";
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		app = RuntimeEnvironment.getApplication();
		TestSupport.signIn(server, 0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
		server.background.invited.clear();
	}

	/** Opens the screen as a contact's invite button does (王五 chosen already) once it lists rows and has the SMS text. */
	private ChoiceInviteUserAcitvity open(int rows) throws Exception {
		Bundle data = new Bundle();
		// "n" and "p" are parallel lists of names and phones, and index 0 of each is the contact
		// already chosen when the screen opens.
		data.putStringArrayList("n", new ArrayList<>(Arrays.asList("王五")));
		data.putStringArrayList("p", new ArrayList<>(Arrays.asList(STRANGER)));
		ChoiceInviteUserAcitvity screen = Robolectric.buildActivity(ChoiceInviteUserAcitvity.class,
				new Intent(app, ChoiceInviteUserAcitvity.class).putExtras(data)).setup().get();
		ListView list = screen.findViewById(R.id.contacts_lv);
		File smsText = new File(app.getFilesDir(), "invite_msg_content.lh");
		// The screen counts as ready only when the list holds the expected number of rows and the
		// SMS text file exists in the files dir; both can arrive after setup(), so the test polls
		// for up to 10 seconds.
		await(() -> list.getAdapter().getCount() == rows && smsText.exists(), 10000);
		return screen;
	}

	@Test
	public void chosenContactsGetTheInviteSmsAndTheServerRecordsTheInvites() throws Exception {
		// 李四 is also stored as a member, which keeps him off the list, so three contacts give only
		// two rows.
		new MembersDAO(app).insert(TestSupport.addContact("李四", FRIEND), FRIEND, 1);
		TestSupport.addContact("王五", STRANGER);
		TestSupport.addContact("赵六", "+86" + ANOTHER);
		server.background.inviteSms = "快来用畅聊，注册就送话费";
		ChoiceInviteUserAcitvity screen = open(2);
		ListView list = screen.findViewById(R.id.contacts_lv);

		// populateItems lays out the row views so that getChildAt and performItemClick have
		// something to act on.
		shadowOf(list).populateItems();
		// Row order is not fixed, so the row holding ANOTHER is found by its "pn" entry; 王五 is
		// already chosen, and ANOTHER is the one clicked.
		int row = ((Map<?, ?>) list.getItemAtPosition(0)).get("pn").equals(ANOTHER) ? 0 : 1;
		list.performItemClick(list.getChildAt(row), row, row);
		screen.findViewById(R.id.bt_done).performClick();

		await(() -> dialogText() != null && dialogText().startsWith("邀请成功！"), 10000);
		// Both the pre-chosen number and the clicked one are recorded under the signed-in phone,
		// with ANOTHER stored without its +86 prefix.
		assertEquals(new HashSet<>(Arrays.asList(STRANGER, ANOTHER)), server.background.invited.get(PHONE));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("快来用畅聊，注册就送话费", sms.getText());
		// After the success dialog, InviteUserDAO holds no invited users.
		assertEquals(0, new InviteUserDAO(app).getIntivedUsers().size());
	}

	@Test
	public void anSmsThatCannotBeSentIsReported() throws Exception {
		TestSupport.addContact("王五", STRANGER);
		open(1).findViewById(R.id.bt_done).performClick();

		// Firing the last SMS's sent PendingIntent with RESULT_ERROR_NO_SERVICE delivers the
		// radio's failure report back to the app.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);

		// The message may sit on any dialog shown so far, not only the latest one, so every shown
		// dialog is searched.
		await(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> "抱歉，无法获取发送短信的服务，请稍候重试！".equals(dialogText(d))), 5000);
	}
}
