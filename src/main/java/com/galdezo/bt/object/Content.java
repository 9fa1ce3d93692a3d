package com.galdezo.bt.object;

import android.graphics.Bitmap;

/**
 * One &lt;content&gt; of the ad info: an image (1), text (2) or video (3) ad.
 */
public class Content {
	public String	m_szId;							// content id (lowercase)
	public String	m_szCampaignId;					// campaign id (lowercase)
	public String	m_szType;						// type
	public int		m_nShowType;					// show type
	public int		m_nAdType;						// 3: video, 2: text, 1: image
	public String	m_szImageUrl;					// image url
	public String	m_szImageUrl2;					// second image url
	public String	m_szMovieUrl;					// movie url
	public String	m_szMovieUrl2;					// movie url for large screens
	public int		m_nAdWidth;						// ad width
	public int		m_nAdHeight;					// ad height
	public int		m_nImageWidth;					// image width
	public int		m_nImageHeight;					// image height
	public int		m_nMovieShiftX;					// movie shift x
	public int		m_nMovieShiftY;					// movie shift y
	public String	m_szText		= "";			// text of a text ad
	public String	m_szTextPosition;				// text position
	public int		m_nTextWidth;					// text width
	public int		m_nTextHeight;					// text height
	public String	m_szContent;					// content
	public String	m_szTitle;						// title
	public boolean	m_bStopAt;						// stop at
	public String	m_szClickUrl;					// url opened by a tap
	public String	m_szLandingUrl;					// landing url
	public boolean	m_bLandingDirectly;				// land directly
	public String	m_szViewUrl;					// view url
	public int		m_nBandWidth;					// bandwidth of autoplay
	public int		m_nPlayer;						// player of autoplay
	public int		m_nButton;						// sound button of autoplay
	public Bitmap	m_oImage;						// fetched image
}
