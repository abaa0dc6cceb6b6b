/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads), which is not served here:
 * the request that its Builder makes; test devices change nothing in the stand-in.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
