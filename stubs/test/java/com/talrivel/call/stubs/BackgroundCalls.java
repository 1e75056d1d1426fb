package com.talrivel.call.stubs;

/**
 * Part of the backend stand-in (see StubServer): the background service calls: members, pushes, version, invites, uploads.
 */
public class BackgroundCalls {
	private final StubServer server;

	BackgroundCalls(StubServer server) {
		this.server = server;
	}
}
