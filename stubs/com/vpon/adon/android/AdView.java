// Stand-in for the Vpon AdOn SDK's AdView (not served by any registry): a banner area of the
// given size. There is no ad network here, so once shown it reports onFailedToRecevieAd to its
// listener and stays empty.
package com.vpon.adon.android;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	private static final String LOG_TAG = AdView.class.getSimpleName();

	private final int adWidth;
	private final int adHeight;
	private AdOnPlatform platform;
	private boolean autoRefresh;
	private AdListener adListener;

	public AdView(Context context, int width, int height) {
		super(context);
		adWidth = width;
		adHeight = height;
		setMinimumHeight(height);
	}

	public void setLicenseKey(String licenseKey, AdOnPlatform platform, boolean autoRefresh) {
		this.platform = platform;
		this.autoRefresh = autoRefresh;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(adWidth, widthMeasureSpec), resolveSize(adHeight, heightMeasureSpec));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "no ad network: no ad for " + platform + " (auto refresh " + autoRefresh + ")");
				if (adListener != null) {
					adListener.onFailedToRecevieAd(AdView.this);
				}
			}
		});
	}
}
