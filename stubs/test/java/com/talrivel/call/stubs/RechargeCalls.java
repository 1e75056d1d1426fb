package com.talrivel.call.stubs;

/**
 * Part of the backend stand-in (see StubServer): recharge: cards, orders and their (always unpaid) payment state.
 */
public class RechargeCalls {
	private final StubServer server;

	RechargeCalls(StubServer server) {
		this.server = server;
	}
}
