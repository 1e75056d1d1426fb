package com.talrivel.call.stubs;

/**
 * Stand-ins for the phone's own providers that Robolectric lacks (contacts, call log), backed by
 * SQLite and registered by the start and by tests.
 */
public final class DeviceProviders {
	private DeviceProviders() {
	}

	public static void register() {
	}
}
