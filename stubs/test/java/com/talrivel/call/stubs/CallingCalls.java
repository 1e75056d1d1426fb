package com.talrivel.call.stubs;

/**
 * Part of the backend stand-in (see StubServer): callback calls, number display and the answer number.
 */
public class CallingCalls {
	private final StubServer server;

	CallingCalls(StubServer server) {
		this.server = server;
	}
}
