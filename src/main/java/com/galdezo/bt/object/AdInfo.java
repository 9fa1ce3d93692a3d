package com.galdezo.bt.object;

import java.util.Vector;

/**
 * The ad info parsed from the ad server's &lt;TvAd&gt; response: polling and adapter settings, the
 * logo button and the contents to roll.
 */
public class AdInfo {
	public int		m_nPollingPeriod;				// seconds between two polls of the ad server
	public String	m_szUpdateTime;					// update time of the ad info
	public String	m_szAdapterUrl;					// adapter url
	public String	m_szAdapterClass;				// adapter class
	public String	m_szLogoUrl;					// image url of the logo button
	public int		m_nLogoWidth;					// logo width
	public int		m_nLogoHeight;					// logo height
	public boolean	m_bLogo			= true;			// 是否顯示 logo (true -> 是, false -> 否)
	public int		m_nLogoOpacity;					// logo opacity (percent)
	public String	m_szLogoClickUrl;				// url opened by a tap on the logo
	public Contents	m_oContents;					// the contents to roll

	public AdInfo() {
		m_oContents = new Contents();
	}

	/** The &lt;contents&gt; block: how the contents roll and the contents scheduled to push. */
	public static class Contents {
		public String			m_szAction;						// action
		public String			m_szTarget;						// target
		public int				m_nMarginType;					// margin type
		public int				m_nMarginWidth;					// margin width
		public int				m_nMarginHeight;				// margin height
		public int				m_nRollingInterval	= 10;		// seconds between two rolling contents
		public boolean			m_bBeacon;						// 是否回報 beacon
		public String			m_szBeacon_Tag;					// beacon tag
		public String			m_szBeacon_Client;				// beacon client
		public String			m_szBeacon_Genre;				// beacon genre
		public String			m_szBeacon_Location;			// beacon location
		public boolean			m_bBeacon_Campaign;				// beacon per campaign
		public Vector<Content>	m_vContent;						// scheduled contents, in push order
	}
}
