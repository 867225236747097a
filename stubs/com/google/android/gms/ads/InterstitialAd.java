// Stand-in for the Google Mobile Ads client library, which is served only as an AAR: no ad
// network is reached here, so no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "ad requested for " + adUnitId + "; no ad network here, nothing fills");
	}

	public boolean isLoaded() {
		// Always false, whereas the library reports true once an ad loads.
		return false;
	}

	public void show() {
	}
}
