// Stand-in for the Vpon AdOn SDK's AdListener (not served by any registry): told whether an
// AdView got an ad.
package com.vpon.adon.android;

public interface AdListener {
	void onRecevieAd(AdView adView);

	void onFailedToRecevieAd(AdView adView);
}
