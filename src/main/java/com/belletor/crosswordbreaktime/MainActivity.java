/*
 * Hosts an interstitial ad and a Google Play services check on top of the MainActivityComplete
 * base class. Each ad lifecycle callback is forwarded as a ServiceCB call on NLSVC_ADS, and the
 * load, display and cancel entry points drive the same interstitial. onCreate builds the
 * interstitial before any of those entry points can run, since they all dereference
 * m_interstitial. Every resume re-checks Play services, and the result of a resolution dialog
 * comes back through onActivityResult as an AppEvent.
 */
package com.belletor.crosswordbreaktime;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends MainActivityComplete {
	
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1;
	public static final int SOCIAL_SHARE_REQUEST = 2;
	
	public InterstitialAd m_interstitial;
	
	/**
	 * Replaces m_interstitial with a fresh instance, so any earlier instance and its loaded ad are
	 * no longer reachable from here.
	 */
	public void MakeAdListener() {
		m_interstitial = new InterstitialAd(this);
		m_interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id));
		
		// Each callback reports to ServiceCB with argument 1 before calling super;
		// onAdLeftApplication reports nothing.
		m_interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				ServiceCB(NLSVC_ADS, 1, NLSVC_AD_LOAD_SUCCESS);
				super.onAdLoaded();
			}
	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				ServiceCB(NLSVC_ADS, 1, NLSVC_AD_LOAD_ERROR);
				super.onAdFailedToLoad(errorCode);
			}
			
			@Override
			public void onAdOpened() {
				ServiceCB(NLSVC_ADS, 1, NLSVC_AD_DISPLAY_SUCCESS);
				super.onAdOpened();
			}
			
			@Override
			public void onAdClosed() {
				ServiceCB(NLSVC_ADS, 1, NLSVC_AD_DISPLAY_COMPLETE);
				super.onAdClosed();
			}
			
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
			
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MakeAdListener();
	}
	
    @Override
    public void LoadInterstitialAd() {
    	try {
			// Only the emulator is registered as a test device.
			AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
    		m_interstitial.loadAd(adRequest);
    	}
    	catch (IllegalStateException e) {
    		DebugOutput("IllegalStateException:  probably the unit ID.\n");
    	}
    }
    
    @Override
    public void DisplayInterstitialAd() {
    	// An unloaded ad reports a display error at once rather than waiting for a load to finish.
    	if (m_interstitial.isLoaded()) {
    		m_interstitial.show();
    	}
    	else {
    		DebugOutput("DisplayInterstitialAd:  !m_interstitial.isLoaded()!\n");
    		ServiceCB(NLSVC_ADS, 1, NLSVC_AD_DISPLAY_ERROR);
    	}
    }
    
    @Override
    public void CancelAd() {
    	// Recreating the interstitial drops whatever ad was in progress.
    	MakeAdListener();
    	ServiceCB(NLSVC_ADS, 1, NLSVC_AD_CANCELED);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the Play services resolution request is handled here; every request code still
    	// reaches super afterwards.
    	switch (requestCode) {
    	case PLAY_SERVICES_RESOLUTION_REQUEST:
    		if (resultCode == RESULT_OK) {
    			AppEvent(EVENT_SERVICE, EVENT_SERVICE_AVAILABLE, 0);
    		}
    		else {
    			AppEvent(EVENT_SERVICE, EVENT_SERVICE_UNAVAILABLE, 0);
    		}
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
    	DebugOutput("onResume()\n");
    	// Unavailable is reported even when a dialog is shown; a successful dialog later reports
    	// available through onActivityResult, and a non-recoverable error gets no dialog.
    	int gpsa = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (gpsa != ConnectionResult.SUCCESS) {
    		if (GooglePlayServicesUtil.isUserRecoverableError(gpsa)) {
    			Dialog d = GooglePlayServicesUtil.getErrorDialog(gpsa, this, PLAY_SERVICES_RESOLUTION_REQUEST);
    			d.show();
    		}
    		AppEvent(EVENT_SERVICE, EVENT_SERVICE_UNAVAILABLE, 0);
    	}
    	super.onResume();
    }
}
