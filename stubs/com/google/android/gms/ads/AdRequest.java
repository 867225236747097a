// Stand-in for the Google Mobile Ads client library, which is served only as an AAR: no ad
// network is reached here.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		/**
		 * Takes no options, unlike the library's builder.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
