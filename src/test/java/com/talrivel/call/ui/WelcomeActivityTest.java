/*
 * Drives a fresh install through the launcher entry: the welcome screen is built with a
 * MAIN/LAUNCHER intent, the test waits for the activity it starts next, and then builds that login
 * screen from the captured intent to check that it has its login button.
 */
package com.talrivel.call.ui;

import android.content.Intent;

import com.talrivel.call.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
	}

	@Test
	public void aNewDeviceGoesFromTheWelcomeScreenToLogin() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();

		// The next screen is not required to start within setup(), so the test polls up to 10000
		// ms for the started intent before reading its component.
		Intent next = TestSupport.awaitStartedActivity(10000);

		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(com.talrivel.call.R.id.bt_login));
	}
}
