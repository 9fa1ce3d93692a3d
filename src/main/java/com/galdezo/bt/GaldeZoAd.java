/*
 * Requests a list of ads from an ad server, turns the XML reply into AdInfo and Content objects,
 * and rolls those contents onto the screen by posting AdPusher runnables to a Handler. Each
 * constructor calls startAd. startAd reads a bundled properties resource and a cached fetch
 * config, sets the static server URL and video types in GaldeZoUtil, and starts one background
 * thread that runs loadAdInfo, then fetchAdInfo and parseAdInfo, then pushAd. The UI thread and
 * that thread share three volatile flags: window visibility, push permission and a touch held on
 * the ad. pushAd checks them on every pass. A video ad held for later is downloaded into the cache
 * directory by fetchMovie, after which the caller's Handler is told; showAd then posts it, and a
 * failed fetch empties the parent container instead.
 */
package com.galdezo.bt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdezo.bt.object.AdInfo;
import com.galdezo.bt.object.Content;
import com.galdezo.bt.utility.GaldeZoUtil;
import com.galdezo.bt.worker.AdPusher;
import com.valrevan.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The view is its own ad container: getAdView returns this, and AdPusher is handed this instance.
 * The constructors create m_oAdPushHandler with new Handler(), which binds it to the constructing
 * thread's Looper. Android requires the posted runnables that touch views to run on the UI thread,
 * so instances must be built there.
 */
public class GaldeZoAd extends RelativeLayout implements GaldeZoAdInterface {
	private static final String	 TAG				= "GaldeZo BT";				// log tag
	/**
	 * When false, a single video content is only downloaded during pushAd and is not displayed
	 * until showAd is called. When true, contents are pushed as soon as they are ready.
	 */
	private boolean				 m_bShowAdNow		= true;						// true is for immediately, while false is for next activity.
	public	boolean				 m_bSoundOff		= false;					// 是否預設無聲播放 (true -> 無聲, false -> 有聲)
	private	String				 m_szAdServerUrl	= null;						// the ad server url (designated by publisher as HTTP parameter)
	/**
	 * Every constructor leaves this pair at 0 unless both forced values passed in are positive, so
	 * the two are either both set or both 0.
	 */
	public	int					 m_nForcedAdWidth	= 0;						// forced/suggested ad width (0: not forced yet)
	public	int					 m_nForcedAdHeight	= 0;						// forced/suggested ad height (0: not forced yet)
	/**
	 * Volatile because onWindowVisibilityChanged writes it on the UI thread while pushAd reads it
	 * on the ad thread. pushAd pauses rolling while it is false.
	 */
	private volatile boolean	 m_bIsWindowVisible	= false;					// 視窗是否在最上層
	/**
	 * Starts true in every constructor, then loadAdInfo overwrites it with the result of
	 * fetchAdInfo. pushAd only advances while it is true and otherwise polls every 3 seconds.
	 */
	private volatile boolean	 m_bCanPushAd		= false;					// 是否可以透過 post 推廣告 (True -> Yes, False -> No)
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP in onInterceptTouchEvent, so rolling holds still
	 * while a finger is down on the ad.
	 */
	private volatile boolean	 m_bActionDownOnAd	= false;					// 使用者是否使得點選在廣告上 (True -> Yes, False -> No)
	/**
	 * Loaded from the cached file fetch.galdezo in startAd. parseAdInfo may put a server-sent
	 * get_phone_address value into it, and fetchAdInfo writes it back only after a successful
	 * parse. A new value therefore takes effect the next time startAd runs.
	 */
	private	Properties			 m_oFetchConfig		= null;						// the configuration to fetch the content of ad
	/**
	 * Assigned on the ad thread by fetchAdInfo. pushAd and showAd dereference it without a null
	 * check, so they rely on a successful fetch having happened first.
	 */
	public  AdInfo				 m_oAdInfo			= null;						// content of ad
	/**
	 * Rebuilt on every fetchAdInfo call from cookie.galdezo in the cache directory, then handed to
	 * GaldeZoUtil.syncHttpCommunicator.
	 */
	public  CookieStore			 m_oCookieStore		= null;						// the cookie store
	/**
	 * startAd creates it only for an ad with a parent container that is shown now. loadAdInfo
	 * dismisses it and sets it back to null when the fetch fails.
	 */
	public	ProgressDialog		 m_oProgressDialog	= null;						// therad waiting dialog
	/**
	 * True only when the cached fetch config holds exactly "1" for get_phone_address. In that case
	 * fetchAdInfo adds the phone address query string.
	 */
	private	boolean				 m_bGetPhoneAddress	= false;					// 獲取設備位置資訊 (true -> 是, false -> 否)
	/**
	 * startAd starts a new thread only when this one is null or has finished, so at most one
	 * load-and-roll thread runs per instance.
	 */
	private Thread				 m_oAdThread;									// the thread that loads ad
	/**
	 * Holds the most recent pusher posted. refreshLayout, pauseMovie, playMovie and the touch
	 * handling all act on this one.
	 */
	private AdPusher			 m_oAdPusher;									// pusher to push ad onto layout
	public	final Activity		 m_oActivity;									// parent activity
	public	final Handler		 m_oHandler;									// handler used to return back to caller
	/**
	 * A value of 0 means no parent container. With 0 there is no progress dialog, fetchAdInfo uses
	 * the GaldeZoUtil retry and timeout values with no 6-second cutoff, and nothing is removed on
	 * failure.
	 */
	public  int					 m_nParentId;									// parent Id
	private String				 m_szMediaId;									// application id, assigned from publisher
	private String				 m_szZoneId;									// the zone id of page for ad to be shown
	/**
	 * getExtraAdInfoQS turns these pairs into the JSON-like seg query parameter.
	 */
	public  Hashtable<String, String> m_htExtraAdInfo;							// extra ad info sent to the ad server
	private Handler 			 m_oAdPushHandler;								// the handler used to display the ad on UI thread
	
	/**
	 * Copies the arguments, allows pushing and then loads at once. startAd is the last step
	 * because its thread reads the media id, zone id and extra info assigned above.
	 */
	public GaldeZoAd(Activity p_oActivity, Handler p_oHandler, int p_nParentId, String p_szMediaId, String p_szZoneId, boolean p_bShowAdNow, boolean p_bSoundOff, Hashtable<String, String> p_htExtraAdInfo) {
		super(p_oActivity);
		// assign
		this.m_oActivity   		= p_oActivity;
		this.m_oHandler			= p_oHandler;
		this.m_nParentId		= p_nParentId;
		this.m_szMediaId		= p_szMediaId;
		this.m_szZoneId			= p_szZoneId;
		this.m_bShowAdNow		= p_bShowAdNow;
		this.m_bSoundOff		= p_bSoundOff;
		this.m_htExtraAdInfo	= p_htExtraAdInfo;
		m_oAdPushHandler		= new Handler();
		m_bIsWindowVisible		= true;
		m_bCanPushAd			= true;
		m_bActionDownOnAd		= false;
		// done
		startAd();
	}

	/**
	 * Same as the base constructor, plus a forced ad size. Both values must be positive for either
	 * to be kept: 320 by 0 leaves both fields at 0.
	 */
	public GaldeZoAd(Activity p_oActivity, Handler p_oHandler, int p_nParentId, String p_szMediaId, String p_szZoneId, boolean p_bShowAdNow, boolean p_bSoundOff, Hashtable<String, String> p_htExtraAdInfo, int p_nForcedAdWidth, int p_nForcedAdHeight) {
		super(p_oActivity);
		// assign
		this.m_oActivity   		= p_oActivity;
		this.m_oHandler			= p_oHandler;
		this.m_nParentId		= p_nParentId;
		this.m_szMediaId		= p_szMediaId;
		this.m_szZoneId			= p_szZoneId;
		this.m_bShowAdNow		= p_bShowAdNow;
		this.m_bSoundOff		= p_bSoundOff;
		this.m_htExtraAdInfo	= p_htExtraAdInfo;
		if (p_nForcedAdWidth > 0 && p_nForcedAdHeight > 0) {
			this.m_nForcedAdWidth	= p_nForcedAdWidth;
			this.m_nForcedAdHeight	= p_nForcedAdHeight;
		}
		m_oAdPushHandler		= new Handler();
		m_bIsWindowVisible		= true;
		m_bCanPushAd			= true;
		m_bActionDownOnAd		= false;
		// done
		startAd();
	}

	/**
	 * Same as the base constructor, but with a publisher server URL that startAd writes over the
	 * config and default URL.
	 */
	public GaldeZoAd(Activity p_oActivity, Handler p_oHandler, int p_nParentId, String p_szMediaId, String p_szZoneId, boolean p_bShowAdNow, boolean p_bSoundOff, Hashtable<String, String> p_htExtraAdInfo, String p_szAdServerUrl) {
		super(p_oActivity);
		// assign
		this.m_oActivity   		= p_oActivity;
		this.m_oHandler			= p_oHandler;
		this.m_nParentId		= p_nParentId;
		this.m_szMediaId		= p_szMediaId;
		this.m_szZoneId			= p_szZoneId;
		this.m_bShowAdNow		= p_bShowAdNow;
		this.m_bSoundOff		= p_bSoundOff;
		this.m_htExtraAdInfo	= p_htExtraAdInfo;
		this.m_szAdServerUrl	= p_szAdServerUrl;
		m_oAdPushHandler		= new Handler();
		m_bIsWindowVisible		= true;
		m_bCanPushAd			= true;
		m_bActionDownOnAd		= false;
		// done
		startAd();
	}

	/**
	 * Combines the publisher server URL with the forced-size rule: the size is stored only when
	 * both values are above 0.
	 */
	public GaldeZoAd(Activity p_oActivity, Handler p_oHandler, int p_nParentId, String p_szMediaId, String p_szZoneId, boolean p_bShowAdNow, boolean p_bSoundOff, Hashtable<String, String> p_htExtraAdInfo, String p_szAdServerUrl, int p_nForcedAdWidth, int p_nForcedAdHeight) {
		super(p_oActivity);
		// assign
		this.m_oActivity   		= p_oActivity;
		this.m_oHandler			= p_oHandler;
		this.m_nParentId		= p_nParentId;
		this.m_szMediaId		= p_szMediaId;
		this.m_szZoneId			= p_szZoneId;
		this.m_bShowAdNow		= p_bShowAdNow;
		this.m_bSoundOff		= p_bSoundOff;
		this.m_htExtraAdInfo	= p_htExtraAdInfo;
		this.m_szAdServerUrl	= p_szAdServerUrl;
		if (p_nForcedAdWidth > 0 && p_nForcedAdHeight > 0) {
			this.m_nForcedAdWidth	= p_nForcedAdWidth;
			this.m_nForcedAdHeight	= p_nForcedAdHeight;
		}
		m_oAdPushHandler		= new Handler();
		m_bIsWindowVisible		= true;
		m_bCanPushAd			= true;
		m_bActionDownOnAd		= false;
		// done
		startAd();
	}

	/**
	 * Returns this layout, because the ad content is built inside it.
	 */
	public View getAdView() {
		return this;
	}

	/**
	 * Calling this again while the load thread is alive does nothing, so a second call cannot
	 * start a second fetch.
	 */
	public void startAd() {
		try {
			if (m_oAdThread == null || !m_oAdThread.isAlive()) {
				// A blocking progress dialog appears only for a parented ad shown now, and only
				// when no dialog exists yet. The message is picked by whether the default language
				// starts with "zh".
				if (m_nParentId != 0 && m_bShowAdNow && this.m_oProgressDialog == null)
					if (Locale.getDefault().getLanguage().startsWith("zh"))
						this.m_oProgressDialog = ProgressDialog.show(m_oActivity, "", "\u8f09\u5165\u4e2d, \u8acb\u7a0d\u4faf...", true);
					else
						this.m_oProgressDialog = ProgressDialog.show(m_oActivity, "", "Loading. Please wait...", true);
				// get the configuration for ad server
				Properties oAdConfig = loadAdConfig();
				// A non-blank ad_server_url in the bundled config replaces the default. The
				// publisher URL below can still override it.
				String szAdServerUrl = oAdConfig.getProperty("ad_server_url");
				if (szAdServerUrl != null && szAdServerUrl.trim().length() > 0)
					GaldeZoUtil.AD_SERVER_URL = szAdServerUrl.trim();
				// Precedence is publisher URL, then ad_config.properties, then the GaldeZoUtil
				// default. AD_SERVER_URL is static, so this affects every instance.
				if (m_szAdServerUrl != null && m_szAdServerUrl.trim().length() > 0) // ... if the ad server url is designated from publisher, use the designation first
					GaldeZoUtil.AD_SERVER_URL = m_szAdServerUrl.trim();
				// Stored trimmed and lowercased in a static field, so it applies to every instance
				// in the process.
				String szVideoTypes  = oAdConfig.getProperty("video_types");
				if (szVideoTypes != null && szVideoTypes.trim().length() > 0)
					GaldeZoUtil.VIDEO_TYPES = szVideoTypes.trim().toLowerCase();
				// The fetch config must be loaded before the thread starts, because parseAdInfo
				// writes into m_oFetchConfig.
				m_oFetchConfig = loadFetchConfig();
				String szGetPhoneAddress = m_oFetchConfig.getProperty("get_phone_address");
				if (szGetPhoneAddress != null && szGetPhoneAddress.equals("1"))
					m_bGetPhoneAddress = true;
				// start ad thread
				m_oAdThread = new Thread() {
					public void run() {
						GaldeZoAd.this.loadAdInfo();
					}
				};
				m_oAdThread.start();
				// Scrollbars are turned off for the ad container each time a load thread starts.
				setHorizontalScrollBarEnabled(false);
				setVerticalScrollBarEnabled(false);
			}
		} catch (Throwable t) {
			// Any failure is logged, and the load thread may then never start.
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
	}
	
	/**
	 * An interrupt that lands in a retry sleep inside fetchAdInfo is caught and logged there. The
	 * interrupted status is then cleared and rolling starts normally afterwards, so only an
	 * interrupt during pushAd's sleeps ends the thread.
	 */
	public void stopAd() {
		try {
			if (m_oAdThread != null && m_oAdThread.isAlive()) {
				// pushAd returns when one of its sleeps is interrupted, which ends the rolling.
				m_oAdThread.interrupt(); // stop the on-going thread to fetch ad
			}
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
	}
	
	/** get: 視圖是否為最外層的
	 *  
	 */
	private boolean getIsWindowVisible() {
		// Read by pushAd on the ad thread. The field is volatile, so UI-thread changes are seen at
		// the next check.
		return m_bIsWindowVisible;
	}

	/**get: 是否可以推送廣告
	 * 
	 */
	private boolean getCanPushAd() {
		// pushAd reads this before every content, so a false value makes rolling wait in 3-second
		// steps.
		return this.m_bCanPushAd;
	}
	
	/**get: 使用者是否點選在廣告上
	 * 
	 */
	private boolean getActionDownOnAd() {
		// True between ACTION_DOWN and ACTION_UP, and pushAd holds the current content while it is
		// true.
		return m_bActionDownOnAd;
	}
	
	/**set: 視圖是否為最外層
	 * 
	 */
	private void setIsWindowVisible(boolean p_bIsWindowVisible) {
		// Plain assignment; onWindowVisibilityChanged writes the field directly instead of calling
		// this.
		m_bIsWindowVisible = p_bIsWindowVisible;
	}

	/**set: 是否可以推送廣告
	 * 
	 */
	public void setCanPushAd(boolean p_bCanPushAd) {
		// The one public switch for pausing and resuming rolling. It only matters after loadAdInfo
		// has stored a successful fetch result, which overwrites any earlier value.
		this.m_bCanPushAd = p_bCanPushAd;
	}
	
	/**set: 使用者是否點選在廣告上
	 * 
	 */
	private void setActionDownOnAd(boolean p_bActionDownOnAd) {
		// Called only from onInterceptTouchEvent with true on down and false on up.
		this.m_bActionDownOnAd = p_bActionDownOnAd;
	}
	
	/** get: 讀取推廣設定
	 * 
	 */
	private Properties loadAdConfig() {
		Log.d(TAG, "loadConfig()");
		Properties oAdConfig = new Properties();
		try {
			InputStream oIS = this.getClass().getResourceAsStream("/com/galdezo/bt/assets/ad_config.properties");
			oAdConfig.load(oIS);
			oIS.close();
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
		return oAdConfig;
	}

	/** get: 讀取爬取推廣內容的設定
	 * 
	 */
	private Properties loadFetchConfig() {
		Log.d(TAG, "loadFetchConfig()");
		Properties oFetchConfig = new Properties();
		try {
			FileInputStream oFIS = new FileInputStream(new File(GaldeZoUtil.getCacheDir(m_oActivity), "fetch.galdezo"));
			oFetchConfig.load(oFIS);
			oFIS.close();
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
		return oFetchConfig;
	}

	/** 儲存: 爬取推廣內容的設定
	 * 
	 */
	private void saveFetchConfig(Properties p_oFetchConfig) {
		if (p_oFetchConfig != null) {
			try {
				FileOutputStream oFOS = new FileOutputStream(new File(GaldeZoUtil.getCacheDir(m_oActivity), "fetch.galdezo"));
				// Overwrites fetch.galdezo completely; a null config writes nothing.
				p_oFetchConfig.store(oFOS, null);
				oFOS.close();
			} catch (Throwable t) {
				Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			}
		}
	}

	/**
	 * get: 獲取資料
	 * 
	 * */
	private void fetchMovie(String p_szMovieUrl) {
		Log.d(TAG, "fetchMovie()");
		Vector<String> vDownloadedFile		  = new Vector<String>();
		Vector<String> vDownloadedFile_Done	  = new Vector<String>();
		File oDownloadedFile = new File(GaldeZoUtil.getCacheDir(m_oActivity), "downloaded.dat");
		if (oDownloadedFile.length() > 0) {
			try {
				String szLine;
				BufferedReader oBR = new BufferedReader(new InputStreamReader(new FileInputStream(oDownloadedFile)), 8192);
				while ((szLine = oBR.readLine()) != null) {
					// A line without a comma makes saItem[1] throw. The exception is caught,
					// reading stops, and the entries read so far are kept.
					String[] saItem = szLine.split(",");
					vDownloadedFile.add(saItem[0]);
					vDownloadedFile_Done.add(saItem[1]);
				}
				oBR.close();
			} catch (Throwable t) {
				Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			}
		}
		// The cache name is the last path segment, lowercased: a URL ending in /a/Clip.MP4 is
		// cached as clip.mp4. Two URLs with the same last segment share one cache file.
		String szMovieFile = p_szMovieUrl.substring(p_szMovieUrl.lastIndexOf('/') + 1).toLowerCase();
		String szMovieFile_Done = "0";
		// A movie already in the index is taken out together with its done flag, so appending it
		// below moves it to the newest position.
		for (int i = 0; i < vDownloadedFile.size(); i++) {
			if (vDownloadedFile.get(i).equals(szMovieFile)) {
				vDownloadedFile.remove(i);
				szMovieFile_Done = vDownloadedFile_Done.remove(i);
				break;
			}
		}
		// keep at most 10 cached movies, drop the oldest one
		if (vDownloadedFile.size() > 9) {
			String szFileToRemove = vDownloadedFile.remove(0);	vDownloadedFile_Done.remove(0);
			File oFileToRemove = new File(GaldeZoUtil.getCacheDir(m_oActivity), szFileToRemove);
			oFileToRemove.delete();
			File oDownloadingFileToRemove = new File(GaldeZoUtil.getCacheDir(m_oActivity), szFileToRemove + ".downloading");
			oDownloadingFileToRemove.delete();
		}
		File oPlayingFile = new File(GaldeZoUtil.getCacheDir(m_oActivity), szMovieFile);
		// A missing or empty cache file forces a new download, even if the index says it was done.
		if (oPlayingFile.length() == 0) {
			szMovieFile_Done = "0";
		}
		vDownloadedFile.add(szMovieFile);
		vDownloadedFile_Done.add(szMovieFile_Done);
		try {
			// The index is rewritten before downloading, so the movie is recorded with flag "0"
			// even if the download later fails. Write errors are ignored.
			BufferedWriter oBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oDownloadedFile, false)), 8192);
			for(int i = 0; i < vDownloadedFile.size(); i++) {
				oBW.write(vDownloadedFile.get(i));  oBW.write(',');
				oBW.write(vDownloadedFile_Done.get(i));  oBW.newLine();
			}
			oBW.close();
		} catch (Throwable t) {
		}
		
		// A finished movie skips the network. Otherwise any non-empty cached file becomes the
		// .downloading file, so its bytes count as already received.
		if (szMovieFile_Done.equals("0")) {
			String szDownloadingFile = szMovieFile + ".downloading";
			File oDownloadingFile = new File(GaldeZoUtil.getCacheDir(m_oActivity), szDownloadingFile);
			if (oPlayingFile.length() > 0) {
				oDownloadingFile.delete();
				oPlayingFile.renameTo(oDownloadingFile);
			}
			HttpURLConnection oConnection = null;
			BufferedInputStream  oReader = null;
			BufferedOutputStream oWriter = null;
			boolean bKeepRunning = true;
			// resume the download until the server reports the movie is complete
			while (bKeepRunning) {
				try {
					oConnection = (HttpURLConnection)(new URL(p_szMovieUrl)).openConnection();
					oConnection.setConnectTimeout(4999);
					oConnection.setReadTimeout(4999);
					// Resume from the bytes already on disk. A 1,500,000-byte partial file sends
					// "Range: bytes=1500000-", and a 206 body is appended after those bytes; a 200
					// body is the whole movie, so it starts the file over and completes it.
					oConnection.setRequestProperty("Range", "bytes=" + oDownloadingFile.length() + "-");
					oConnection.connect();
					int nStatus = oConnection.getResponseCode();
					Log.d(TAG, "fetchMovie.Status: " + nStatus);
					if (nStatus == HttpURLConnection.HTTP_OK || nStatus == HttpURLConnection.HTTP_PARTIAL) {
						oReader = new BufferedInputStream(oConnection.getInputStream(),  16*1024);
						// Appends only on 206. A 200 body is the full movie, so the file is
						// truncated first.
						oWriter = new BufferedOutputStream(new FileOutputStream(oDownloadingFile, nStatus == HttpURLConnection.HTTP_PARTIAL), 16*1024);
						byte[] baBuffer = new byte[16*1024];
						int nRead;
						while ((nRead = oReader.read(baBuffer)) > 0) {
							oWriter.write(baBuffer, 0, nRead);
						}
						oWriter.close();
						oReader.close();
					}
					// The download counts as complete on a 200, on a 404, or on a 416, as long as
					// the partial file holds data. 416 is the answer when the requested range
					// starts at or past the end, meaning the file already holds everything. The
					// index then gets flag "1" and the file is renamed to its playing name.
					if ((nStatus == HttpURLConnection.HTTP_OK || nStatus == HttpURLConnection.HTTP_NOT_FOUND || nStatus == 416) && oDownloadingFile.length() > 0) {
						vDownloadedFile_Done.set(vDownloadedFile_Done.size() - 1, "1");
						File oPlayingFile1 = new File(GaldeZoUtil.getCacheDir(m_oActivity), szMovieFile);
						oPlayingFile1.delete();
						oDownloadingFile.renameTo(oPlayingFile1);
						try {
							BufferedWriter oBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oDownloadedFile, false)), 8192);
							for(int i = 0; i < vDownloadedFile.size(); i++) {
								oBW.write(vDownloadedFile.get(i));  oBW.write(',');
								oBW.write(vDownloadedFile_Done.get(i));  oBW.newLine();
							}
							oBW.close();
						} catch (Throwable t) {
						}
						bKeepRunning = false;
					} else if (nStatus != HttpURLConnection.HTTP_PARTIAL) {
						bKeepRunning = false;
					}
					oConnection.disconnect();
				} catch (Throwable t) {
					Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
					try {oWriter.close();} catch (Exception exp) {}
					try {oReader.close();} catch (Exception exp) {}
					try {oConnection.disconnect();} catch (Exception exp) {}
					bKeepRunning = false;
				}
			}
		}

		// Reached on success and on failure alike, so the caller is always told that the fetch
		// attempt finished.
		fetchMovieDone();
	}

	/**
	 * get: 獲取資料完成後通知
	 * 
	 * */
	private void fetchMovieDone() {
		Log.d(TAG, "fetchMovieDone()");
		Runnable oNotifier = new Runnable() {
			public void run() {
				if (m_oHandler != null) {
					Message oMsg    = new Message();
					Bundle  oBundle = new Bundle();
					oMsg.what		= 84919659;
					oBundle.putString("msg", "GaldeZoAdFetched");
					oBundle.putInt("id", m_nParentId);
					oMsg.setData(oBundle);
					m_oHandler.sendMessage(oMsg);
				}
			}
		};	
		m_oAdPushHandler.post(oNotifier);
	}
	
	/**
	 * 
	 * 顯示廣告
	 * 
	 * */
	public void showAd() {
		Log.d(TAG, "showAd()");
		if (!m_bShowAdNow && m_oAdInfo.m_oContents.m_vContent.size() == 1) {
			Content oContent = m_oAdInfo.m_oContents.m_vContent.elementAt(0);
			if (oContent.m_nAdType == 3) {
				m_oAdPusher = new AdPusher(m_oActivity, this, oContent);
				m_oAdPushHandler.post(m_oAdPusher);
			}
		}
	}
	
	/** 推送廣告: 把廣告推向客戶端
	 * 
	 */
	private void pushAd() {
		Log.d(TAG, "pushAd()");
		try {
			int nContentSize  = m_oAdInfo.m_oContents.m_vContent.size();
			int nContentIndex = 0;
			// ad rolling
			while (true) {
				if (getIsWindowVisible() && getCanPushAd() && !getActionDownOnAd()) {
					// Wraps around, so with 3 contents the order is 1, 2, 3, 1, and so on.
					if (nContentIndex >= nContentSize)
						nContentIndex = 0;
					Log.d(TAG, String.format("Pushing rolling ad %d/%d ...", (nContentIndex + 1), nContentSize));
					Content oContent = m_oAdInfo.m_oContents.m_vContent.elementAt(nContentIndex);
					boolean bContentReady = false;
					switch(oContent.m_nAdType) {
					// Image and text ads both fetch their image once and keep it on the Content. A
					// failed fetch leaves m_oImage null, so the image is tried again the next time
					// round. An empty image URL counts as ready without any image.
					case 1:
						if (oContent.m_oImage == null && oContent.m_szImageUrl != null && oContent.m_szImageUrl.length() > 0) {
							oContent.m_oImage = GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl, GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
							bContentReady = (oContent.m_oImage != null);
						} else {
							bContentReady = true;
						}	    				  
						break;
					case 2:
						if (oContent.m_oImage == null && oContent.m_szImageUrl != null && oContent.m_szImageUrl.length() > 0) {
							oContent.m_oImage = GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl, GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
							bContentReady = (oContent.m_oImage != null);
						} else {
							bContentReady = true;
						}	    				  
						break;
					case 3:
						// Deferred video: prefetch the logo and images and download the movie now.
						// bContentReady stays false, so the loop exits below, and showAd() displays
						// the content later.
						if (!m_bShowAdNow) {
							if (m_oAdInfo.m_szLogoUrl != null && m_oAdInfo.m_szLogoUrl.length() > 0)
								GaldeZoUtil.fetchImage(m_oActivity, m_oAdInfo.m_szLogoUrl, GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
							if (oContent.m_szImageUrl != null && oContent.m_szImageUrl.length() > 0)
								GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl, GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
							if (oContent.m_szImageUrl2 != null && oContent.m_szImageUrl2.length() > 0)
								GaldeZoUtil.fetchImage(m_oActivity, oContent.m_szImageUrl2, GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS, GaldeZoUtil.SOCKET_TIMEOUT_MILLIS);
							// The size of the content view picks the movie variant: for 1280x800,
							// max(1280, 800) = 1280 is at least 1024, so m_szMovieUrl2 is used if
							// set. For 800x480 the result is 800, so m_szMovieUrl is used.
							int nWindowWidth  = m_oActivity.getWindow().findViewById(android.R.id.content).getWidth();
							int nWindowHeight = m_oActivity.getWindow().findViewById(android.R.id.content).getHeight();
							fetchMovie(Math.max(nWindowWidth, nWindowHeight) >= 1024 ? (oContent.m_szMovieUrl2 != null && oContent.m_szMovieUrl2.length() > 0 ? oContent.m_szMovieUrl2 : oContent.m_szMovieUrl) : oContent.m_szMovieUrl);
						} else {
							bContentReady = true;
						}
						break;
					}
					if (bContentReady) {
						m_oAdPusher = new AdPusher(m_oActivity, this, oContent);
						m_oAdPushHandler.post(m_oAdPusher);
						// With a single content there is nothing to rotate, so it is pushed once
						// and the loop ends.
						if (nContentSize  == 1)
							break;
						try {
							// The interval is in seconds: the parser's fallback of "10" gives a
							// 10000 ms wait. An interrupt here ends pushAd.
							Thread.sleep(m_oAdInfo.m_oContents.m_nRollingInterval * 1000);
						} catch (Throwable t) {
							return;
						}
					} else {
						// A deferred video whose movie has been fetched stops the loop here.
						// Display is left to showAd.
						if (oContent.m_nAdType == 3 && !m_bShowAdNow)
							break;
						// 廣告尚未載入, 休息 1 秒, 再進行推廣
						try {
							Thread.sleep(1 * 1000/*milliseconds. 1 second*/);
						} catch (Throwable t) {
							return;
						}
					}
					// Advances even when the content was not ready, so an image that failed to
					// load does not block the others.
					nContentIndex++;
				} else {
					try {
						Thread.sleep(3 * 1000/*milliseconds. 3 seconds*/);
					} catch (Throwable t) {
						return;
					}
				}
			}
		} catch (Throwable t) {
			// An exception, for example when m_oAdInfo is null, ends rolling and is only logged.
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		} finally {
			Log.d(TAG, "pushAd().done!");
		}
	}
	
	/** 讀取廣告: 從廣告伺服器獲得相對應的廣告
	 * 
	 */
	private void loadAdInfo() {
		Log.d(TAG, "loadAdInfo()");
		try {
			// step-1: fetch ad info
			m_bCanPushAd = fetchAdInfo();
			// step-2.1: push ad if success
			if (m_bCanPushAd) {
				pushAd();
			}
			// step-2.2: clean up if failed
			else {
				Log.e(TAG, "Fetch ad info from ad server failed.");
				// On failure the dialog is dismissed. For a parented ad the container is also
				// emptied and the caller gets "GaldeZoAdNone".
				if (m_oProgressDialog != null) {
					m_oProgressDialog.dismiss();
					m_oProgressDialog = null;
				}
				if (m_nParentId != 0)
					removeParentView();
			}
		} catch (Throwable t) {
			// An unexpected error also disables pushing, so a later check of getCanPushAd sees
			// false.
			m_bCanPushAd = false;
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		} finally {
			Log.d(TAG, "loadAdInfo().done!");
		}
	}
	
	/**refresh廣告的layout
	 * 
	 */
	public void refreshLayout() {
		try {
			m_oAdPusher.refreshLayout();
		} catch (Throwable t) {
		}
	}

	/**暫停video-ad的播放
	 * 
	 */
	public void pauseMovie() {
		// Delegates to the current pusher, and does nothing if no pusher exists yet.
		try {
			m_oAdPusher.pauseMovie();
		} catch (Throwable t) {
		}
	}
	
	/**播放video-ad
	 * 
	 */
	public void playMovie() {
		// Delegates to the current pusher. Any failure, including the lack of a pusher, is
		// swallowed.
		try {
			m_oAdPusher.playMovie();
		} catch (Throwable t) {
		}
	}

	/**移除上層的view
	 * 
	 */
	private void removeParentView() {
		Runnable oRemover = new Runnable() {
			public void run() {
				if (m_nParentId != 0) {
					((ViewGroup)m_oActivity.findViewById(m_nParentId)).removeAllViews();
					m_oActivity.findViewById(m_nParentId).setVisibility(View.GONE);
				}
				if (m_oHandler != null) {
					Message oMsg    = new Message();
					Bundle  oBundle = new Bundle();
					oMsg.what		= 84919659;
					oBundle.putString("msg", "GaldeZoAdNone");
					oBundle.putInt("id", m_nParentId);
					oMsg.setData(oBundle);
					m_oHandler.sendMessage(oMsg);
				}
			}
		}; 	
		m_oAdPushHandler.post(oRemover);
	}

	/** 獲取廣告的資訊: 串聯到廣告伺服器, 並從該伺服器獲取廣告內容
	 * 
	 */
	private boolean fetchAdInfo() {
		Log.d(TAG, "BEGIN of fetchAdInfo()");
		long nBeginMillis = System.currentTimeMillis();
		try {
			// step-1: check the network, if not available, do nothing
			if (!networkAvailable())
				return false;
			// step-2: make the QS
			String szUrl = String.format("%sapp=1&m=%s&z=%s", GaldeZoUtil.AD_SERVER_URL, m_szMediaId, m_szZoneId);
			// Each helper returns either "&key=value" or "", so blank results are skipped and the
			// URL stays well formed.
			String szAppName = getApplicationNameQS(m_oActivity);
			if (szAppName != null && szAppName.trim().length() > 0)
				szUrl = szUrl + szAppName;
			String szPhoneRes = getPhoneResolutionQS();
			if (szPhoneRes != null && szPhoneRes.trim().length() > 0)
				szUrl = szUrl + szPhoneRes;
			String szExtraAdInfo = getExtraAdInfoQS();
			if (szExtraAdInfo != null && szExtraAdInfo.trim().length() > 0)
				szUrl = szUrl + szExtraAdInfo;			
			String szCarrier = GaldeZoUtil.getPhoneCarrierQS(m_oActivity.getApplicationContext());
			if (szCarrier != null && szCarrier.trim().length() > 0)
				szUrl = szUrl + szCarrier;
			// step-3: make actual URL and connect to the server
			long nFetchAdInfoStarted = System.currentTimeMillis();
			if (m_bGetPhoneAddress) {
				String szAddress = GaldeZoUtil.getPhoneAddressQS(m_oActivity.getApplicationContext());
				if (szAddress != null && szAddress.trim().length() > 0)
					szUrl = szUrl + szAddress;
			}
			Log.d(TAG, "Begin to fetch ad info from server: " + szUrl);
			int nADServerRetryTimes	   = 3;								// 重新獲取廣告伺服器所需的次數
			int nConnectionTimeoutMillis = 4999;
			int nSocketTimeoutMillis	= 4999;
			int nADServerRetryInterval = 100;								// 每次重新獲取廣告伺服器所需的間隔 (100毫秒)
			// Ads without a parent view use the GaldeZoUtil retry and timeout values. Ads in a
			// parent view use the fixed values above (3 tries, 4999 ms timeouts, 100 ms apart)
			// plus the 6-second cutoff below.
			if (m_nParentId == 0) {
				nADServerRetryTimes	     = GaldeZoUtil.AD_SERVER_RETRY_TIMES;
				nConnectionTimeoutMillis = GaldeZoUtil.CONNECTION_TIMEOUT_MILLIS;
				nSocketTimeoutMillis	 = GaldeZoUtil.SOCKET_TIMEOUT_MILLIS;
				nADServerRetryInterval   = GaldeZoUtil.AD_SERVER_RETRY_INTERVAL;
			}
			//... Cookie Info.
			m_oCookieStore = new BasicCookieStore();
			SimpleDateFormat oSDF = new SimpleDateFormat("yyyyMMddHHmmss");
			File oCookieFile = new File(GaldeZoUtil.getCacheDir(m_oActivity), "cookie.galdezo");
			if (oCookieFile.length() > 0) {
				String szLine;
				BufferedReader oBR = new BufferedReader(new InputStreamReader(new FileInputStream(oCookieFile)), 8192);
				while ((szLine = oBR.readLine()) != null) {
					String[] saCookie = szLine.split("; ");
					if (saCookie.length == 6) {
						BasicClientCookie oCookie = new BasicClientCookie(saCookie[1], saCookie[2]); 
						oCookie.setVersion(GaldeZoUtil.parseInt(saCookie[0]));
						oCookie.setDomain(saCookie[3]);
						oCookie.setPath(saCookie[4]);
						// An expiry that cannot be parsed throws out of the whole method, and
						// fetchAdInfo then returns false without contacting the server.
						oCookie.setExpiryDate(oSDF.parse(saCookie[5]));
						m_oCookieStore.addCookie(oCookie);
					}
				}
				oBR.close();
			}
			// Cookies restored after their expiry are dropped before the first request.
			m_oCookieStore.clearExpired(new Date());
			for (int i = 0; i < nADServerRetryTimes; i++) {
				String szAdInfo = GaldeZoUtil.syncHttpCommunicator(szUrl, nConnectionTimeoutMillis, nSocketTimeoutMillis, m_oCookieStore);					
				if (szAdInfo != null && szAdInfo.trim().length() > 0) {
					Log.d(TAG, "Done, parsing ad info ....");
					// step-4: parse the response and construct AdInfo
					m_oAdInfo = parseAdInfo(szAdInfo);
					// A reply that parses but schedules no contents counts as a failure and is
					// retried.
					if (m_oAdInfo != null && m_oAdInfo.m_oContents.m_vContent.size() > 0) {
						//... Cookie Info.
						BufferedWriter oBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oCookieFile, false)), 8192);
						List<Cookie> lstCookie = m_oCookieStore.getCookies();
						for (int j = 0; j < lstCookie.size(); j++) {
							BasicClientCookie oCookie = (BasicClientCookie)lstCookie.get(j);
							if (oCookie.isPersistent()) {
								oBW.write(String.valueOf(oCookie.getVersion()));  oBW.write("; ");
								oBW.write(oCookie.getName());  oBW.write("; ");
								oBW.write(oCookie.getValue());  oBW.write("; ");
								oBW.write(oCookie.getDomain());  oBW.write("; ");
								oBW.write(oCookie.getPath());  oBW.write("; ");
								oBW.write(oSDF.format(oCookie.getExpiryDate()));  oBW.newLine();
							}
							Log.d(TAG, (oCookie.isPersistent() ? "Persistent" : "Temporary") + " -> " + oCookie.getName());
						}
						oBW.close();
						saveFetchConfig(m_oFetchConfig);
						Log.d(TAG, "Size of ad: " + m_oAdInfo.m_oContents.m_vContent.size()); 
						// step-5: done
						return true;
					} else {
						// For a parented ad, suppose one try takes 5000 ms: the check sees 5000,
						// which is not over 6000, so it retries. If the second try also takes
						// 5000, the total of 10000 is over 6000 and the method returns false
						// before a third try.
						if (m_nParentId != 0 && (System.currentTimeMillis() - nFetchAdInfoStarted) > 6000)
							return false;
						// There is no wait after the last try, because the loop is about to end.
						if (i < nADServerRetryTimes - 1) {
							Log.d(TAG, "Parsing ad info failed, waiting for " + nADServerRetryInterval + " milliseconds to fetch again ..." );				
							try {
								Thread.sleep(nADServerRetryInterval);
							} catch (Throwable t) {
								Log.e(TAG, "Thread unable to sleep!", t);
							}
						}
					}
				} else {
					if (m_nParentId != 0 && (System.currentTimeMillis() - nFetchAdInfoStarted) > 6000)
						return false;
					if (i < nADServerRetryTimes - 1) {
						Log.d(TAG, "Retrieving ad info failed, waiting for " + nADServerRetryInterval + " milliseconds to fetch again ..." );				
						try {
							Thread.sleep(nADServerRetryInterval);
						} catch (Throwable t) {
							Log.e(TAG, "Thread unable to sleep!", t);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		} finally {
			Log.d(TAG, "END of fetchAdInfo(), TS: " + (System.currentTimeMillis() - nBeginMillis));
		}
		// Reached when every try fails or an exception is caught. loadAdInfo then runs the failure
		// cleanup.
		return false;
	}

	/** 解析廣告: 把廣告內容解析成對應物件
	 * 
	 */
	private AdInfo parseAdInfo(String p_szXml) {
		Log.d(TAG, "parseAdInfo()");
		Log.d(TAG, "Xml.size: " + p_szXml.getBytes().length/1024 + "k");
		Log.d(TAG, "Xml: " + p_szXml);
		try {
			// step-1: initialize
			AdInfo oAdInfo = new AdInfo();
			oAdInfo.m_oContents.m_vContent = new Vector<Content>();
			Content oContent = new Content();
			// Contents are kept by lowercased id, so a later content with the same id replaces an
			// earlier one.
			TreeMap<String, Content> tmContents = new TreeMap<String, Content>();
			// step-2: parse xml
			DocumentBuilderFactory oDBF = DocumentBuilderFactory.newInstance();
			oDBF.setIgnoringComments(true);
			oDBF.setCoalescing(true);
			oDBF.setNamespaceAware(false);
			oDBF.setValidating(false);
			try {
				// Asks the parser to reject documents with a DOCTYPE. Some parsers do not know
				// this feature, and the resulting exception is ignored.
				oDBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Throwable t) {
				// not supported by every parser
			}
			DocumentBuilder oDB = oDBF.newDocumentBuilder();
			Document oXmlDoc = oDB.parse(new InputSource(new StringReader(p_szXml)));
			// getElementsByTagName searches the whole document, so the first TvAd is used even
			// when it is nested.
			NodeList oaTvAdCN = oXmlDoc.getElementsByTagName("TvAd");
			if (oaTvAdCN.getLength() <= 0) {
				Log.e(TAG, "The <TvAd /> doesn't exist!");
				oAdInfo = null;
			} else {
				Node oNode0= oaTvAdCN.item(0);
				oaTvAdCN = oNode0.getChildNodes();
				String szNodeName0 = GaldeZoUtil.getDomNodeName (oNode0).toLowerCase();
				if (szNodeName0.equals("tvad")) {
					for (int i = 0; i < oaTvAdCN.getLength(); i++) {
						Node oNode1 = oaTvAdCN.item(i);
						if (oNode1.getNodeType() == Node. ELEMENT_NODE) {
							String szNodeName1 = GaldeZoUtil.getDomNodeName(oNode1).toLowerCase();
							String szNodeValue1= GaldeZoUtil.getDomNodeValue(oNode1);
							if      (szNodeName1.equals("pollingperiod"))	{
								// Empty text falls back to "3600" through defaultStr before
								// parsing.
								oAdInfo.m_nPollingPeriod = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue1, "3600"), 10);
							} else if (szNodeName1.equals("updatetime")) {
								oAdInfo.m_szUpdateTime = szNodeValue1;
							} else if (szNodeName1.equals("getlocation")) {
								// The server's getlocation value goes into the fetch config as
								// get_phone_address. It is saved only when the fetch succeeds, and
								// "1" turns on the address query from the next startAd onward.
								m_oFetchConfig.put("get_phone_address", szNodeValue1);
							} else if (szNodeName1.equals("adapterurl")) {
								oAdInfo.m_szAdapterUrl = szNodeValue1;
							} else if (szNodeName1.equals("adapterclass")) {
								oAdInfo.m_szAdapterClass = szNodeValue1;
							} else if (szNodeName1.equals("buttons")) {
								NodeList oaButtonsCN = oNode1.getChildNodes();
								for (int j = 0; j < oaButtonsCN.getLength(); j++) {
									Node oNode2 = oaButtonsCN.item(j);
									if (oNode2.getNodeType() != Node.ELEMENT_NODE)
										continue;
									String szNodeName2 = GaldeZoUtil.getDomNodeName(oNode2).toLowerCase();
									if (szNodeName2.equals("ccmediaad")) {
										NodeList oaGaldeZoAdCN = oNode2.getChildNodes();
										for (int k = 0; k < oaGaldeZoAdCN.getLength(); k++) {
											Node oNode3 = oaGaldeZoAdCN.item(k);
											if (oNode3.getNodeType() != Node.ELEMENT_NODE)
												continue;
											String szNodeName3 = GaldeZoUtil.getDomNodeName(oNode3).toLowerCase();
											String szNodeValue3= GaldeZoUtil.getDomNodeValue(oNode3);
											if      (szNodeName3.equals("url")) {
												oAdInfo.m_szLogoUrl = szNodeValue3;
											} else if (szNodeName3.equals("width")) {
												// Logo sizes are scaled by 3/2 in integer math: 100
												// gives 150, and 33 gives 99/2 = 49.
												oAdInfo.m_nLogoWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10) * 3/2;
												// This can only clear m_bLogo, never set it. It
												// turns false when the scaled size is 0 or the
												// shorten attribute is 9999.
												oAdInfo.m_bLogo = (oAdInfo.m_bLogo && (oAdInfo.m_nLogoWidth != 0) && GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode3, "shorten"), "0"), 10) != 9999);
											} else if (szNodeName3.equals("height")) {
												oAdInfo.m_nLogoHeight = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10) * 3/2;
												oAdInfo.m_bLogo = (oAdInfo.m_bLogo && (oAdInfo.m_nLogoHeight != 0) && GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode3, "shorten"), "0"), 10) != 9999);
											} else if (szNodeName3.equals("opacity")) {
												oAdInfo.m_nLogoOpacity = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "50"), 10);
												// A parsed opacity of 0 is replaced by 50.
												oAdInfo.m_nLogoOpacity = (oAdInfo.m_nLogoOpacity != 0 ? oAdInfo.m_nLogoOpacity : 50);
											} else if (szNodeName3.equals("clickurl")) {
												oAdInfo.m_szLogoClickUrl = szNodeValue3;
											}
										}
									}
								}
							} else if (szNodeName1.equals("contents")) {
								NodeList oaContentsCN = oNode1.getChildNodes();
								for (int j = 0; j < oaContentsCN.getLength(); j++) {
									Node oNode2 = oaContentsCN.item(j);
									if (oNode2.getNodeType() != Node.ELEMENT_NODE)
										continue;	
									String szNodeName2 = GaldeZoUtil.getDomNodeName(oNode2).toLowerCase();
									String szNodeValue2= GaldeZoUtil.getDomNodeValue(oNode2);
									if        (szNodeName2.equals("action")) {
										// Action and target are stored lowercased.
										oAdInfo.m_oContents.m_szAction = szNodeValue2.toLowerCase();
									} else if (szNodeName2.equals("target")) {
										oAdInfo.m_oContents.m_szTarget = szNodeValue2.toLowerCase();
									} else if (szNodeName2.equals("margintype")) {
										oAdInfo.m_oContents.m_nMarginType = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue2, "0"), 10);
									} else if (szNodeName2.equals("marginwidth")) {
										oAdInfo.m_oContents.m_nMarginWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue2, "0"), 10);
									} else if (szNodeName2.equals("marginheight")) {
										oAdInfo.m_oContents.m_nMarginHeight = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue2, "0"), 10);
									} else if (szNodeName2.equals("rollinginterval")) {
										// Seconds between rolled contents; empty text falls back
										// to "10".
										oAdInfo.m_oContents.m_nRollingInterval = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue2, "10"), 10);
									} else if (szNodeName2.equals("beacon")) {
										oAdInfo.m_oContents.m_bBeacon = (GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue2, "0"), 10) > 0);
										if (oAdInfo.m_oContents.m_bBeacon) {
											oAdInfo.m_oContents.m_szBeacon_Tag      = GaldeZoUtil.getDomNodeAttValue(oNode2, "tag");
											oAdInfo.m_oContents.m_szBeacon_Client   = GaldeZoUtil.getDomNodeAttValue(oNode2, "client");
											oAdInfo.m_oContents.m_szBeacon_Genre    = GaldeZoUtil.getDomNodeAttValue(oNode2, "genre");
											oAdInfo.m_oContents.m_szBeacon_Location = GaldeZoUtil.getDomNodeAttValue(oNode2, "location");
											// Uses Integer.parseInt, so a non-numeric campaign
											// attribute throws, and the whole parse returns null.
											oAdInfo.m_oContents.m_bBeacon_Campaign  = (Integer.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode2, "campaign"), "0"), 10) > 0);
										}
									} else if (szNodeName2.equals("content")) {
										oContent = new Content();
										// Ids are lowercased here, but schedule ids are only
										// decoded and trimmed below, so a scheduled id matches
										// only when it is already lowercase in the XML.
										oContent.m_szId = GaldeZoUtil.getDomNodeAttValue(oNode2, "id").toLowerCase();
										oContent.m_szCampaignId = GaldeZoUtil.getDomNodeAttValue(oNode2, "cid").toLowerCase();
										NodeList oaContentCN = oNode2.getChildNodes();
										for (int k = 0; k < oaContentCN.getLength(); k++) {
											Node oNode3 = oaContentCN.item(k);
											if (oNode3.getNodeType() != Node.ELEMENT_NODE)
												continue;	
											String szNodeName3 = GaldeZoUtil.getDomNodeName(oNode3).toLowerCase();
											String szNodeValue3= GaldeZoUtil.getDomNodeValue(oNode3);
											if        (szNodeName3.equals("type")) {
												oContent.m_szType = szNodeValue3.toLowerCase();
											} else if (szNodeName3.equals("showtype")) {
												oContent.m_nShowType = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accessurl") || szNodeName3.equals("movieurl") || szNodeName3.equals("accessurl3") || szNodeName3.equals("accessurl4") || szNodeName3.equals("accessurl5")) {
												if (szNodeValue3.length() > 0) {
													if (GaldeZoUtil.isVideoFile(szNodeValue3)) {
														if (oContent.m_szMovieUrl == null || oContent.m_szMovieUrl.length() == 0)
															oContent.m_szMovieUrl = szNodeValue3;
														else if (oContent.m_szMovieUrl2 == null || oContent.m_szMovieUrl2.length() == 0)
															oContent.m_szMovieUrl2 = szNodeValue3;
													} else if (!szNodeValue3.toLowerCase().endsWith(".txt")) {
														if (oContent.m_szImageUrl == null || oContent.m_szImageUrl.length() == 0)
															oContent.m_szImageUrl = szNodeValue3;
														else if (oContent.m_szImageUrl2 == null || oContent.m_szImageUrl2.length() == 0)
															oContent.m_szImageUrl2 = szNodeValue3;
													}
												}
											} else if (szNodeName3.equals("accesswidth")) {
												oContent.m_nAdWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accessheight")) {
												oContent.m_nAdHeight = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accessbannerwidth")) {
												oContent.m_nImageWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accessbannerheight")) {
												oContent.m_nImageHeight = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accesstext")) {
												// The text is Base64-decoded as UTF-8 and trimmed,
												// and its position attribute is lowercased.
												oContent.m_szText = GaldeZoUtil.decodeBase64(szNodeValue3, "UTF-8").trim();
												oContent.m_szTextPosition = GaldeZoUtil.getDomNodeAttValue(oNode3, "position").toLowerCase();
											} else if (szNodeName3.equals("accesstextwidth")) {
												oContent.m_nTextWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accesstextheight")) {
												oContent.m_nTextHeight = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("accesscontent")) {
												// A non-empty decoded content also becomes the
												// title. A later moviecontent or accesscontentN
												// element can replace it.
												oContent.m_szContent = URLDecoder.decode(szNodeValue3, "UTF-8");
												if (oContent.m_szContent != null && oContent.m_szContent.length() > 0)
													oContent.m_szTitle = oContent.m_szContent;
											} else if (szNodeName3.equals("clickurl")) {
												// Click and view URLs go through
												// GaldeZoUtil.encodeQS before being stored.
												oContent.m_szClickUrl = GaldeZoUtil.encodeQS(szNodeValue3, "UTF-8");
											} else if (szNodeName3.equals("landingurl")) {
												oContent.m_szLandingUrl = szNodeValue3;
												oContent.m_bLandingDirectly = (GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode3, "directly"), "0"), 10) > 0);
											} else if (szNodeName3.equals("viewurl")) {
												oContent.m_szViewUrl = GaldeZoUtil.encodeQS(szNodeValue3, "UTF-8");
											} else if (szNodeName3.equals("autoplay")) {
												// The element text sets m_nBandWidth (empty falls
												// back to 512). The from and sound attributes set
												// m_nPlayer and m_nButton, each falling back to 0.
												oContent.m_nBandWidth = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "512"), 10);
												oContent.m_nPlayer	  = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode3, "from"), "0"), 10);
												oContent.m_nButton	  = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (GaldeZoUtil.getDomNodeAttValue(oNode3, "sound"), "0"), 10);
											} else if (szNodeName3.equals("stopat")) {
												oContent.m_bStopAt = (GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10) != 0);
											} else if (szNodeName3.equals("movieshiftx")) {
												oContent.m_nMovieShiftX = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("movieshifty")) {
												oContent.m_nMovieShiftY = GaldeZoUtil.parseInt(GaldeZoUtil.defaultStr (szNodeValue3, "0"), 10);
											} else if (szNodeName3.equals("moviecontent") || szNodeName3.equals("accesscontent3") || szNodeName3.equals("accesscontent4") || szNodeName3.equals("accesscontent5")) {
												String szDecodedValue = URLDecoder.decode(szNodeValue3, "UTF-8");
												if (szDecodedValue != null && szDecodedValue.length() > 0)
													oContent.m_szTitle = szDecodedValue;
											}
										}
										// 3: video, 2: text, 1: image
										oContent.m_nAdType = (oContent.m_szMovieUrl != null && oContent.m_szMovieUrl.length() > 0 ? 3 : (oContent.m_szText.length() > 0 ? 2 : 1));
										tmContents.put(oContent.m_szId, oContent);
									}
								}
							} else if (szNodeName1.equals("schedule")) {
								// channel, starttime and endtime are matched but ignored. Every
								// listed contentid that names a parsed content is added, whatever
								// its time window, and an id listed twice adds the same content
								// twice.
								NodeList oaScheduleCN = oNode1.getChildNodes();
								for (int j = 0; j < oaScheduleCN.getLength(); j++) {
									Node oNode2 = oaScheduleCN.item(j);
									if (oNode2.getNodeType() != Node.ELEMENT_NODE)
										continue;	
									NodeList oaScheduleEventCN = oNode2.getChildNodes();
									for (int k = 0; k < oaScheduleEventCN.getLength(); k++) {
										Node oNode3 = oaScheduleEventCN.item(k);
										if (oNode3.getNodeType() != Node.ELEMENT_NODE)
											continue;	
										String szNodeName3 = GaldeZoUtil.getDomNodeName(oNode3).toLowerCase();
										if        (szNodeName3.equals("channel")) {
										} else if (szNodeName3.equals("starttime")) {
										} else if (szNodeName3.equals("endtime")) {
										} else if (szNodeName3.equals("contentidlist")) {
											NodeList oaContentIdListCN = oNode3.getChildNodes();
											for (int l = 0; l < oaContentIdListCN.getLength(); l++) {
												Node oNode4 = oaContentIdListCN.item(l);
												if (oNode4.getNodeType() != Node.ELEMENT_NODE)
													continue;	
												String szNodeName4 = GaldeZoUtil.getDomNodeName(oNode4).toLowerCase();
												// Schedule ids are URL-decoded and trimmed before
												// the lookup.
												String szNodeValue4= URLDecoder.decode(GaldeZoUtil.getDomNodeValue(oNode4), "UTF-8").trim();
												if (szNodeName4.equals("contentid")) {
													if (tmContents.containsKey(szNodeValue4)) {
														oAdInfo.m_oContents.m_vContent.add(tmContents.get(szNodeValue4));
														Log.d(TAG, "The content " + szNodeValue4 + " will be pushed.");
													}
												}
											}
										}
									}									
								}
							}
						}
					}
				}
			}
			// step-3: return
			return oAdInfo;
		} catch (Throwable t) {
			// Malformed XML or any field error makes the result null, which fetchAdInfo treats as
			// a failed try.
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			// step-3: error
			return null;
		}
	}

	/** get: 解析推廣需要的額外訊息
	 * 
	 */
	private String getExtraAdInfoQS() {
		Log.d(TAG, "getExtraAdInfoQS()");
		try {
			StringBuffer sbJSon = new StringBuffer();
			if (m_htExtraAdInfo.size() > 0) {
				Iterator<String> itExtraAdInfo = m_htExtraAdInfo.keySet().iterator();
				String szKey = null, szValue = null;
				sbJSon.append("{");
				while (itExtraAdInfo.hasNext()) {
					szKey = itExtraAdInfo.next();
					szValue = m_htExtraAdInfo.get(szKey);
					// A pub entry that is blank or equal to "[p]", ignoring case, is left out. If
					// every entry is left out, the result is "{}".
					if (szKey.equalsIgnoreCase("pub") && (szValue.trim().length() <= 0 || szValue.trim().equalsIgnoreCase("[p]")))
						continue;
					// separate from the previous entry
					if (sbJSon.length() > 1)
						sbJSon.append(",");
					sbJSon.append("\"").append(szKey).append("\":\"").append(szValue).append("\"");
				}
				sbJSon.append("}");
				String szExtraAdInfo = URLEncoder.encode(sbJSon.toString(), "UTF-8");
				return String.format("&seg=%s", szExtraAdInfo);
			} else {
				return "";
			}
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}

	/** get: 取得手機上的程式的名稱
	 * 
	 */
	private String getApplicationNameQS(Activity p_oActivity) {
		Log.d(TAG, "getApplicationNameQS()");
		try {
			String szAppName = p_oActivity.getApplication().getString(R.string.app_name);
			if (szAppName == null)
				szAppName = p_oActivity.getApplication().getApplicationInfo().name;
			szAppName = URLEncoder.encode(szAppName, "UTF-8");
			return String.format("&appname=%s", szAppName);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}
	
	/** get: 取得手機的設備 ID
	 * 
	 */
	private String getPhoneDeviceIdQS() {
		Log.d(TAG, "getPhoneDeviceIdQS()");
		try {
			TelephonyManager oTM = (TelephonyManager )m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String szPhoneId = URLEncoder.encode(oTM.getDeviceId(), "UTF-8");
			return String.format("&pi=%s", szPhoneId);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}
	
	/** get: 取得手機的像素大小
	 * 
	 */
	private String getPhoneResolutionQS() {
		Log.d(TAG, "getPhoneResolutionQS()");
		try {
			DisplayMetrics oDM = new DisplayMetrics();
			WindowManager oWM = m_oActivity.getWindowManager();
			Display oDisplay  = oWM.getDefaultDisplay();
			oDisplay.getMetrics(oDM);
			int nWidth  = oDM.widthPixels;
			int nHeight = oDM.heightPixels;
			return String.format("&pw=%d&ph=%d", nWidth, nHeight);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}
	
	/** get: 取得手機的位置座標資訊---經緯度
	 * 
	 */
	private String getPhoneLocationQS() {
		Log.d(TAG, "getPhoneLocationQS()");
		try {
			String szResult = "";
			Location oPhoneLocation = GaldeZoUtil.getPhoneLocation(this.getContext());
			if (oPhoneLocation != null) {
				String szLatitude  = URLEncoder.encode(String.format("%f", oPhoneLocation.getLatitude() ), "UTF-8");
				String szLongitude = URLEncoder.encode(String.format("%f", oPhoneLocation.getLongitude()), "UTF-8");
				szResult = String.format("&latitude=%s&longitude=%s", szLatitude, szLongitude);
			}
			return szResult;
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}
	
	/**取得手機的語言
	 * 
	 */
	private String getPhoneLocaleQS() {
		Log.d(TAG, "getPhoneLocaleQS()");
		try {
			String szLocale = URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
			return String.format("&locale=%s", szLocale);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}
	
	/**網路是否可供使用
	 * 
	 */
	private boolean networkAvailable() {
		ConnectivityManager oCM  = (ConnectivityManager)m_oActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo		    oNI	 = oCM.getActiveNetworkInfo();
	    return oNI != null && oNI.isConnectedOrConnecting();
	}
	
	/**當Android系統中的視窗可見性改變時會主動觸發
	 * 
	 */
	protected void onWindowVisibilityChanged(int nVisibility) {
		Log.d(TAG, "onWindowVisibilityChanged()");
		try {
			if (nVisibility == View.VISIBLE)
				m_bIsWindowVisible = true;
			else
				m_bIsWindowVisible = false;
			Log.d(TAG, "onWindowVisibilityChanged.VISIBLE: " + m_bIsWindowVisible);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
	}
	
	/**攔截大部分和使用者直接相關的視圖事件
	 * 
	 */
	public boolean onInterceptTouchEvent(MotionEvent p_oMotionEvent) {
		try {
			switch (p_oMotionEvent.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:
				Log.d(TAG, "onInterceptTouchEvent().ACTION_OUTSIDE");
				break;
			case MotionEvent.ACTION_CANCEL:
				Log.d(TAG, "onInterceptTouchEvent().ACTION_CANCEL");
				break;
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "onInterceptTouchEvent().ACTION_UP");
				setActionDownOnAd(false);
				if (m_oAdPusher != null) {
					RelativeLayout oAdLayout = m_oAdPusher.getAdLayout();
					if (oAdLayout != null && oAdLayout.isShown()) {
						Log.d(TAG, "onInterceptTouchEvent().ACTION_UP." + oAdLayout.getWidth() + "x" + oAdLayout.getHeight());
						int  nChildCount= oAdLayout.getChildCount();
						for (int i = 0; i < nChildCount; i++) {
							View oView = oAdLayout.getChildAt(i);
							if        (oView.getId() == 10001) {
								((ImageView)oView).setAlpha(255);
							} else if (oView.getId() == 10004) {
								((ImageView)oView).setAlpha(255);
							} else if (oView.getId() == 10005) {
								oView.setPressed(false);
							} else if (oView.getId() == 10006) {
								oView.setPressed(false);
							}
						}						
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "onInterceptTouchEvent().ACTION_DOWN");
				setActionDownOnAd(true);
				if (m_oAdPusher != null) {
					RelativeLayout oAdLayout = m_oAdPusher.getAdLayout();
					if (oAdLayout != null && oAdLayout.isShown()) {
						Log.d(TAG, "onInterceptTouchEvent().ACTION_DOWN." + oAdLayout.getWidth() + "x" + oAdLayout.getHeight());
						int  nChildCount= oAdLayout.getChildCount();
						for (int i = 0; i < nChildCount; i++) {
							View oView = oAdLayout.getChildAt(i);
							if        (oView.getId() == 10001) {
								((ImageView)oView).setAlpha(150);
							} else if (oView.getId() == 10004) {
								((ImageView)oView).setAlpha(150);
							}
						}						
					}
				}
				break;
			}
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
		return false;
	}
}
