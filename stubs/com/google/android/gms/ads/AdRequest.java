// Stand-in for the ad service's AdRequest (not the real ad library): no network, only what
// MainActivity calls.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		// adds a test device; the stand-in shows no real ads to any device
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
