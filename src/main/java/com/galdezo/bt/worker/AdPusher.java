/*
 * Builds the views for one ad content and swaps them into the GaldeZoAd on the UI thread. It then
 * keeps the layout and, for a video, the MediaPlayer, so that later calls can resize the ad or
 * pause and resume the movie. run must go first: refreshLayout, getAdLayout and the movie calls
 * use the layout and player it creates. A video content gets a SurfaceView whose callbacks create
 * and release the player. Any other type gets an image and, for a text ad, a text beside it.
 */
package com.galdezo.bt.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdezo.bt.GaldeZoAd;
import com.galdezo.bt.object.Content;
import com.galdezo.bt.utility.GaldeZoUtil;

import java.io.File;

/**
 * Posted to the GaldeZoAd's handler: on the UI thread it puts one Content into the GaldeZoAd in
 * place of the previous one. Views: 10001 image, 10002 text, 10006 movie.
 */
public class AdPusher implements Runnable {
	private static final String	TAG				= "GaldeZo BT";		// log tag
	private final Activity		m_oActivity;						// parent activity
	private final GaldeZoAd		m_oGaldeZoAd;						// the ad view to push into
	private final Content		m_oContent;							// the content to push
	/**
	 * Null until run has built it.
	 */
	private RelativeLayout		m_oAdLayout;						// layout of the pushed content
	/**
	 * Created in surfaceCreated, then released and nulled in surfaceDestroyed. Without a live
	 * surface it is null, so pauseMovie and playMovie do nothing.
	 */
	private MediaPlayer			m_oMediaPlayer;						// player of a video ad

	public AdPusher(Activity p_oActivity, GaldeZoAd p_oGaldeZoAd, Content p_oContent) {
		m_oActivity		= p_oActivity;
		m_oGaldeZoAd	= p_oGaldeZoAd;
		m_oContent		= p_oContent;
	}

	public void run() {
		Log.d(TAG, "AdPusher.run(): content " + m_oContent.m_szId + ", type " + m_oContent.m_nAdType);
		try {
			m_oAdLayout = new RelativeLayout(m_oActivity);
			// A video ad's player can only draw once the surface exists, so playback starts from
			// surfaceCreated rather than here.
			if (m_oContent.m_nAdType == 3) {
				SurfaceView oSurface = new SurfaceView(m_oActivity);
				oSurface.setId(10006);
				oSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
					public void surfaceCreated(SurfaceHolder p_oHolder) {
						startMovie(p_oHolder);
					}
					public void surfaceChanged(SurfaceHolder p_oHolder, int p_nFormat, int p_nWidth, int p_nHeight) {
					}
					public void surfaceDestroyed(SurfaceHolder p_oHolder) {
						// Releasing frees the player when the surface goes, and nulling it keeps
						// pauseMovie and playMovie off a released player.
						if (m_oMediaPlayer != null)
							m_oMediaPlayer.release();
						m_oMediaPlayer = null;
					}
				});
				m_oAdLayout.addView(oSurface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				// Image (1) and text (2) ads both show the fetched image when there is one. A text
				// ad centres it only vertically, at the left edge; an image ad centres it both
				// ways.
				if (m_oContent.m_oImage != null) {
					ImageView oImage = new ImageView(m_oActivity);
					oImage.setId(10001);
					oImage.setImageBitmap(m_oContent.m_oImage);
					oImage.setAdjustViewBounds(true);
					RelativeLayout.LayoutParams oLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					oLP.addRule(m_oContent.m_nAdType == 2 ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.CENTER_IN_PARENT);
					m_oAdLayout.addView(oImage, oLP);
				}
				if (m_oContent.m_nAdType == 2) {
					TextView oText = new TextView(m_oActivity);
					oText.setId(10002);
					oText.setText(m_oContent.m_szText);
					oText.setTextColor(0xFF222222);
					oText.setPadding(8, 8, 8, 8);
					RelativeLayout.LayoutParams oLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					oLP.addRule(RelativeLayout.CENTER_VERTICAL);
					// RIGHT_OF 10001 applies only when the image view was added; with no image the
					// text spans the full width from the left edge.
					if (m_oContent.m_oImage != null)
						oLP.addRule(RelativeLayout.RIGHT_OF, 10001);
					m_oAdLayout.addView(oText, oLP);
					m_oAdLayout.setBackgroundColor(Color.WHITE);
				}
			}
			// a tap opens the click url
			m_oAdLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View p_oView) {
					// A content with no click url makes taps do nothing, and a url no app can open
					// only logs the exception.
					if (m_oContent.m_szClickUrl == null || m_oContent.m_szClickUrl.length() == 0)
						return;
					try {
						m_oActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_oContent.m_szClickUrl)));
					} catch (Throwable t) {
						Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
					}
				}
			});
			// Removing first leaves just the new content in the ad view, in place of the one
			// pushed before.
			m_oGaldeZoAd.removeAllViews();
			m_oGaldeZoAd.addView(m_oAdLayout);
			refreshLayout();
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		} finally {
			// Sits in finally so the progress dialog is dismissed even when building the views
			// throws; nulling it keeps a later push from dismissing it again.
			if (m_oGaldeZoAd.m_oProgressDialog != null) {
				m_oGaldeZoAd.m_oProgressDialog.dismiss();
				m_oGaldeZoAd.m_oProgressDialog = null;
			}
		}
	}

	public RelativeLayout getAdLayout() {
		return m_oAdLayout;
	}

	/** Sizes the ad: the forced size when set, else the full width and the content's ad height (dp) or its views' height. */
	public void refreshLayout() {
		float fDensity = m_oActivity.getResources().getDisplayMetrics().density;
		int nWidth  = (m_oGaldeZoAd.m_nForcedAdWidth  > 0 ? m_oGaldeZoAd.m_nForcedAdWidth  : ViewGroup.LayoutParams.MATCH_PARENT);
		// With no forced height and m_nAdHeight 50 on a density 2.0 screen, the height is 100 px.
		// A forced width or height is used as given, with no density scaling, and with neither set
		// the layout wraps its views.
		int nHeight = (m_oGaldeZoAd.m_nForcedAdHeight > 0 ? m_oGaldeZoAd.m_nForcedAdHeight
				: (m_oContent.m_nAdHeight > 0 ? (int)(m_oContent.m_nAdHeight * fDensity) : ViewGroup.LayoutParams.WRAP_CONTENT));
		m_oAdLayout.setLayoutParams(new RelativeLayout.LayoutParams(nWidth, nHeight));
		m_oAdLayout.requestLayout();
	}

	public void pauseMovie() {
		if (m_oMediaPlayer != null && m_oMediaPlayer.isPlaying())
			m_oMediaPlayer.pause();
	}

	public void playMovie() {
		if (m_oMediaPlayer != null && !m_oMediaPlayer.isPlaying())
			m_oMediaPlayer.start();
	}

	/** Plays the movie fetched into the cache (the name GaldeZoAd.fetchMovie gives it), else streams it. */
	private void startMovie(SurfaceHolder p_oHolder) {
		try {
			String szSource = m_oContent.m_szMovieUrl;
			// Tries the large-screen movie first, then the normal one, by cache file name: the
			// url's last path segment in lowercase, so .../Promo.MP4 becomes promo.mp4. An empty
			// file counts as not fetched, and with no cached file the movie url itself is
			// streamed.
			for (String szUrl : new String[] {m_oContent.m_szMovieUrl2, m_oContent.m_szMovieUrl}) {
				if (szUrl == null || szUrl.length() == 0)
					continue;
				File oFile = new File(GaldeZoUtil.getCacheDir(m_oActivity), szUrl.substring(szUrl.lastIndexOf('/') + 1).toLowerCase());
				if (oFile.length() > 0) {
					szSource = oFile.getPath();
					break;
				}
			}
			m_oMediaPlayer = new MediaPlayer();
			m_oMediaPlayer.setDataSource(szSource);
			m_oMediaPlayer.setDisplay(p_oHolder);
			// Sound off mutes both channels, but the movie still plays.
			if (m_oGaldeZoAd.m_bSoundOff)
				m_oMediaPlayer.setVolume(0f, 0f);
			m_oMediaPlayer.prepare();
			m_oMediaPlayer.start();
		} catch (Throwable t) {
			// Any failure, such as a source that cannot be opened, is only logged and the surface
			// stays blank.
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
	}
}
