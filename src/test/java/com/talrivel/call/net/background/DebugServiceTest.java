/*
 * Checks that an uncaught exception on any thread is sent to the stub server as a log entry whose
 * content holds the exception and whose type is "android".
 */
package com.talrivel.call.net.background;

import com.talrivel.call.TestSupport;
import com.talrivel.call.stubs.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talrivel.call.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugServiceTest {

	@Test
	public void aCrashIsReportedToTheServer() throws Exception {
		StubServer server = TestSupport.start();
		server.background.logs.clear();

		// No handler is set on this thread, so its exception reaches the app's default uncaught
		// exception handler, which reports it.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("no call log");
		});
		crashing.start();
		crashing.join();

		await(() -> !server.background.logs.isEmpty(), 10000);
		Map<String, String> log = server.background.logs.get(0);
		assertTrue(log.get("content").contains("java.lang.IllegalStateException: no call log"));
		assertEquals("android", log.get("type"));
	}
}
