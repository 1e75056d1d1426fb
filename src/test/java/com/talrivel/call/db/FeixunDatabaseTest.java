/*
 * Checks that a user row and config key/value rows written through the DAOs survive closing the
 * shared FeixunDatabase helper. Updates and deletes are applied before the close, so the reads
 * after reopening see only the final state.
 */
package com.talrivel.call.db;

import android.content.Context;

import com.talrivel.call.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FeixunDatabaseTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void userAndSettingsAreReadBackAfterTheHelperIsReopened() {
		new UserInfoDAO(context).insert("13800138000", "7001", "460001234567890", "enc-pwd");
		ConfigDAO config = new ConfigDAO(context);
		config.insert("qx", "1");
		config.insert("gsd", "1");
		// The update must leave a single value for "gsd", so the read after reopening returns "0"
		// and not the first insert.
		config.updateValueByKey("gsd", "0");
		config.deleteValueByKey("qx");
		// Closing the singleton's connection makes the later reads reopen it, so they come from
		// the stored file and not from state held in memory.
		FeixunDatabase.getInstance(context).close();

		UserInfoBean user = new UserInfoDAO(context).getUserShortInfo();
		assertEquals("13800138000", user.getPhoneNumber());
		assertEquals("460001234567890", user.getIMSI());
		assertEquals("enc-pwd", user.getPassword());
		config = new ConfigDAO(context);
		assertEquals("0", config.getValueByKey("gsd"));
		assertNull(config.getValueByKey("qx"));
	}
}
