package com.talrivel.call.stubs;

/**
 * Part of the backend stand-in (see StubServer): account settings: password change, packages, coupons, activities, help, suggestions.
 */
public class SettingCalls {
	private final StubServer server;

	SettingCalls(StubServer server) {
		this.server = server;
	}
}
