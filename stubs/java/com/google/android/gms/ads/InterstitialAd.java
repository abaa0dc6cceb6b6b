/*
 * Stand-in for the ad service's InterstitialAd (com.google.android.gms.ads), which is not served
 * here. loadAd needs an ad unit id, then the ad is loaded at once and onAdLoaded runs. show()
 * shows the ad as a plain dialog, one solid placeholder with the word "Ad", and calls onAdOpened;
 * dismissing it calls onAdClosed, and the ad is no longer loaded.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class InterstitialAd {
	private final Context m_context;
	private String m_adUnitId;
	private AdListener m_listener = new AdListener() {
	};
	private boolean m_loaded = false;

	public InterstitialAd(Context context) {
		m_context = context;
	}

	public void setAdUnitId(String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	/**
	 * The request is ignored, and onAdFailedToLoad is never called here, unlike the real ad, whose
	 * load can fail.
	 */
	public void loadAd(AdRequest request) {
		if (m_adUnitId == null || m_adUnitId.isEmpty()) {
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
		}
		m_loaded = true;
		m_listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return m_loaded;
	}

	public void show() {
		if (!m_loaded) {
			return;
		}
		TextView placeholder = new TextView(m_context);
		placeholder.setText("Ad");
		placeholder.setTextSize(48);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
		placeholder.setGravity(Gravity.CENTER);
		Dialog dialog = new Dialog(m_context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				m_loaded = false;
				m_listener.onAdClosed();
			}
		});
		dialog.show();
		m_listener.onAdOpened();
	}
}
