package com.galdezo.bt;

import android.view.View;

/**
 * The public face of an ad view: the publisher adds getAdView() to its layout and drives the
 * loading, rolling and video playback through the other methods.
 */
public interface GaldeZoAdInterface {
	public View getAdView();
	public void startAd();
	public void stopAd();
	public void setCanPushAd(boolean p_bCanPushAd);
	public void showAd();
	public void refreshLayout();
	public void pauseMovie();
	public void playMovie();
}
