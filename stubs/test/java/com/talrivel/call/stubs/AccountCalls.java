package com.talrivel.call.stubs;

/**
 * Part of the backend stand-in (see StubServer): sign-up, verification codes, passwords and login.
 */
public class AccountCalls {
	private final StubServer server;

	AccountCalls(StubServer server) {
		this.server = server;
	}
}
