/*
 * Opens MainActivity directly on the settings frame and checks two things: each settings entry
 * starts its screen, and logging out, once confirmed, clears the stored user and returns to login.
 */
package com.talrivel.call.ui.setting;

import android.content.Intent;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.UserInfoDAO;
import com.talrivel.call.ui.FrameManager;
import com.talrivel.call.ui.LoginActivity;
import com.talrivel.call.ui.MainActivity;
import com.talrivel.call.ui.MyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.start(), 0);
		// The "page" extra picks the frame MainActivity starts on, so the settings entries exist
		// once setup() returns.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", FrameManager.FRAME_SETING));
		main = controller.setup().get();
	}

	/** MainActivity's onDestroy lets go of the FrameManager that would otherwise outlive this test. */
	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void eachEntryOpensItsScreen() {
		// The arrays are paired by index: entries[i] must start screens[i], so both arrays need
		// the same length and order.
		int[] entries = { R.id.ll_setting_zhset, R.id.ll_setting_wdzh, R.id.ll_setting_help, R.id.ll_setting_about };
		Class<?>[] screens = { AccountSetActivity.class, StatisticsActivity.class, HelpNewActivity.class,
				AboutUsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			// getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
			// only the intent its own click started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void logOutClearsTheStoredUserAndShowsLogin() {
		main.findViewById(R.id.btn_logout).performClick();
		MyDialog confirm = TestSupport.dialog();
		assertEquals("确定注销登录？", TestSupport.dialogText());
		confirm.findViewById(R.id.btn_ok).performClick();

		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		UserInfoDAO user = new UserInfoDAO(main);
		// A fresh UserInfoDAO reads the stored record; a null phone number shows that the
		// signed-in user was cleared.
		assertNull(user.getUserShortInfo().getPhoneNumber());
		user.close();
	}
}
