// Stand-in for the ad service's interstitial (not the real ad library): its placeholder is ready
// at once, and show() opens a plain dialog with the word "Ad" that the back key closes.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
	private final Context context;
	private AdListener adListener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	// reports loaded on the main thread after the current call returns
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(48);
		text.setText("Ad");
		Dialog dialog = new Dialog(context);
		dialog.setContentView(text);
		dialog.show();
	}
}
