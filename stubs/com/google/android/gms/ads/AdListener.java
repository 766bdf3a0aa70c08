// Stand-in for the ad service's AdListener (not the real ad library).
package com.google.android.gms.ads;

public abstract class AdListener {
	// called when an ad has loaded
	public void onAdLoaded() {
	}
}
