package com.galdezo.bt.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Settings and helpers of the GaldeZo ad library: the ad server, HTTP and image fetching, DOM
 * reading and the phone facts sent to the ad server.
 */
public class GaldeZoUtil {
	private static final String	TAG							= "GaldeZo BT";		// log tag
	public	static String		AD_SERVER_URL				= "http://localhost/ad?";	// ad server url, ending where the query goes on; the publisher, ad_config.properties or this field set it
	public	static String		VIDEO_TYPES					= "3gp,mp4,m4v,webm";	// comma-separated file extensions of video ads (lowercase)
	public	static final int	AD_SERVER_RETRY_TIMES		= 3;				// tries to fetch the ad info
	public	static final int	AD_SERVER_RETRY_INTERVAL	= 1000;				// milliseconds between two tries
	public	static final int	CONNECTION_TIMEOUT_MILLIS	= 10000;			// connection timeout
	public	static final int	SOCKET_TIMEOUT_MILLIS		= 10000;			// socket (read) timeout

	/** 轉成整數: 失敗時回傳 0 */
	public static int parseInt(String p_szValue) {
		return parseInt(p_szValue, 10);
	}

	public static int parseInt(String p_szValue, int p_nRadix) {
		try {
			return Integer.parseInt(p_szValue.trim(), p_nRadix);
		} catch (Throwable t) {
			return 0;
		}
	}

	/** 預設字串: null 或空白時回傳 p_szDefault */
	public static String defaultStr(String p_szValue, String p_szDefault) {
		return (p_szValue == null || p_szValue.trim().length() == 0) ? p_szDefault : p_szValue;
	}

	public static String getDomNodeName(Node p_oNode) {
		String szName = (p_oNode == null ? null : p_oNode.getNodeName());
		return szName == null ? "" : szName;
	}

	/** 節點的文字: its own text and CDATA children, trimmed */
	public static String getDomNodeValue(Node p_oNode) {
		StringBuilder sbValue = new StringBuilder();
		if (p_oNode != null) {
			NodeList oaCN = p_oNode.getChildNodes();
			for (int i = 0; i < oaCN.getLength(); i++) {
				Node oChild = oaCN.item(i);
				if (oChild.getNodeType() == Node.TEXT_NODE || oChild.getNodeType() == Node.CDATA_SECTION_NODE)
					sbValue.append(oChild.getNodeValue());
			}
		}
		return sbValue.toString().trim();
	}

	public static String getDomNodeAttValue(Node p_oNode, String p_szAttName) {
		if (p_oNode == null || p_oNode.getAttributes() == null)
			return "";
		Node oAtt = p_oNode.getAttributes().getNamedItem(p_szAttName);
		return (oAtt == null || oAtt.getNodeValue() == null) ? "" : oAtt.getNodeValue();
	}

	/** 編碼 URL 的 query string: each value is (decoded and) encoded again, so "a=b c" becomes "a=b+c" */
	public static String encodeQS(String p_szUrl, String p_szEnc) {
		int nQ = p_szUrl.indexOf('?');
		if (nQ < 0)
			return p_szUrl;
		StringBuilder sbUrl = new StringBuilder(p_szUrl.substring(0, nQ + 1));
		String[] saParam = p_szUrl.substring(nQ + 1).split("&", -1);
		for (int i = 0; i < saParam.length; i++) {
			if (i > 0)
				sbUrl.append('&');
			int nEq = saParam[i].indexOf('=');
			if (nEq < 0) {
				sbUrl.append(saParam[i]);
				continue;
			}
			String szValue = saParam[i].substring(nEq + 1);
			try {
				szValue = URLDecoder.decode(szValue, p_szEnc);
			} catch (Throwable t) {
				// not encoded yet: encode as it is
			}
			try {
				sbUrl.append(saParam[i], 0, nEq + 1).append(URLEncoder.encode(szValue, p_szEnc));
			} catch (Throwable t) {
				sbUrl.append(saParam[i]);
			}
		}
		return sbUrl.toString();
	}

	/** 解碼 base64: "" when the value is no base64 */
	public static String decodeBase64(String p_szValue, String p_szCharset) {
		try {
			return new String(Base64.decode(p_szValue, Base64.DEFAULT), p_szCharset);
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}

	/** 快取目錄: the library's own folder in the app's cache */
	public static File getCacheDir(Context p_oContext) {
		File oDir = new File(p_oContext.getCacheDir(), "galdezo");
		oDir.mkdirs();
		return oDir;
	}

	/** 獲取圖片: from the cache, else downloaded into it; null if it can't be had */
	public static Bitmap fetchImage(Context p_oContext, String p_szImageUrl, int p_nConnectionTimeoutMillis, int p_nSocketTimeoutMillis) {
		File oFile = new File(getCacheDir(p_oContext), "img_" + Integer.toHexString(p_szImageUrl.hashCode()));
		try {
			if (oFile.length() == 0) {
				HttpURLConnection oConnection = (HttpURLConnection)(new URL(p_szImageUrl)).openConnection();
				oConnection.setConnectTimeout(p_nConnectionTimeoutMillis);
				oConnection.setReadTimeout(p_nSocketTimeoutMillis);
				if (oConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					oConnection.disconnect();
					return null;
				}
				File oPart = new File(oFile.getPath() + ".downloading");
				InputStream oIS = oConnection.getInputStream();
				FileOutputStream oFOS = new FileOutputStream(oPart);
				byte[] baBuffer = new byte[8192];
				int nRead;
				while ((nRead = oIS.read(baBuffer)) > 0)
					oFOS.write(baBuffer, 0, nRead);
				oFOS.close();
				oIS.close();
				oConnection.disconnect();
				oPart.renameTo(oFile);
			}
			Bitmap oImage = BitmapFactory.decodeFile(oFile.getPath());
			if (oImage == null)
				oFile.delete();
			return oImage;
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return null;
		}
	}

	/** HTTP GET: the body of a 200 answer, else null; cookies go to and come from p_oCookieStore */
	public static String syncHttpCommunicator(String p_szUrl, int p_nConnectionTimeoutMillis, int p_nSocketTimeoutMillis, CookieStore p_oCookieStore) {
		DefaultHttpClient oClient = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(oClient.getParams(), p_nConnectionTimeoutMillis);
			HttpConnectionParams.setSoTimeout(oClient.getParams(), p_nSocketTimeoutMillis);
			// browser-compatible cookies (RFC 1123 expiry dates, max-age), stored as BasicClientCookie
			oClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
			if (p_oCookieStore != null)
				oClient.setCookieStore(p_oCookieStore);
			HttpResponse oResponse = oClient.execute(new HttpGet(p_szUrl));
			String szBody = (oResponse.getEntity() == null ? null : EntityUtils.toString(oResponse.getEntity(), "UTF-8"));
			return oResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? szBody : null;
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return null;
		} finally {
			oClient.getConnectionManager().shutdown();
		}
	}

	/** 電信業者: "&carrier=..." or "" */
	public static String getPhoneCarrierQS(Context p_oContext) {
		try {
			TelephonyManager oTM = (TelephonyManager)p_oContext.getSystemService(Context.TELEPHONY_SERVICE);
			String szCarrier = oTM.getNetworkOperatorName();
			if (szCarrier == null || szCarrier.trim().length() == 0)
				return "";
			return "&carrier=" + URLEncoder.encode(szCarrier.trim(), "UTF-8");
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}

	/** 設備地址: "&address=..." from the phone's location, or "" */
	public static String getPhoneAddressQS(Context p_oContext) {
		try {
			Location oLocation = getPhoneLocation(p_oContext);
			if (oLocation == null || !Geocoder.isPresent())
				return "";
			List<Address> lstAddress = new Geocoder(p_oContext).getFromLocation(oLocation.getLatitude(), oLocation.getLongitude(), 1);
			if (lstAddress == null || lstAddress.isEmpty() || lstAddress.get(0).getAddressLine(0) == null)
				return "";
			return "&address=" + URLEncoder.encode(lstAddress.get(0).getAddressLine(0), "UTF-8");
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
			return "";
		}
	}

	/** 設備位置: the newest last known location of the enabled providers, or null */
	public static Location getPhoneLocation(Context p_oContext) {
		Location oBest = null;
		try {
			LocationManager oLM = (LocationManager)p_oContext.getSystemService(Context.LOCATION_SERVICE);
			for (String szProvider : oLM.getProviders(true)) {
				Location oLocation = oLM.getLastKnownLocation(szProvider);
				if (oLocation != null && (oBest == null || oLocation.getTime() > oBest.getTime()))
					oBest = oLocation;
			}
		} catch (Throwable t) {
			Log.w(TAG, "EXP." + t.getStackTrace()[0].getMethodName() + ": ", t);
		}
		return oBest;
	}

	/** 是否為影片: the url's file extension (query left out) is one of VIDEO_TYPES */
	public static boolean isVideoFile(String p_szUrl) {
		String szPath = p_szUrl.toLowerCase();
		if (szPath.indexOf('?') >= 0)
			szPath = szPath.substring(0, szPath.indexOf('?'));
		int nDot = szPath.lastIndexOf('.');
		if (nDot < 0 || nDot < szPath.lastIndexOf('/'))
			return false;
		String szExt = szPath.substring(nDot + 1);
		for (String szType : VIDEO_TYPES.split(","))
			if (szType.trim().equals(szExt))
				return true;
		return false;
	}
}
