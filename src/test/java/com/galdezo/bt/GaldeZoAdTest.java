/*
 * Checks GaldeZoAd against a StandInAdServer on the local host: the views it pushes, the messages
 * it sends to a Handler, the query and cookies it sends, and the files it keeps in the cache. Each
 * test calls start, which builds an activity whose FrameLayout PARENT hosts the ad and records
 * each handler message in msgs as what, msg and id. await then steps the main looper until a
 * condition holds.
 */
package com.galdezo.bt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdezo.bt.object.AdInfo;
import com.galdezo.bt.object.Content;
import com.galdezo.bt.utility.GaldeZoUtil;
import com.valrevan.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GaldeZoAdTest {
	private static final int PARENT = 0x0bad0001;
	private static final String TEXT = "少油少糖, 每天走一萬步";
	private final List<String> msgs = new ArrayList<>();
	private StandInAdServer server;
	private Activity activity;
	private FrameLayout parent;
	private GaldeZoAd ad;
	private boolean showAdNow = true;

	@After
	public void tearDown() {
		if (ad != null)
			ad.stopAd();	// a rolling ad's thread ends
		if (server != null)
			server.stop();
	}

	/** an activity whose parent view gets a GaldeZoAd pointed at the stand-in server */
	private void start(String xml) throws Exception {
		// A test may build the server first so its URL can go into the XML; start then only sets
		// the XML, and a second start in one test reuses the same server.
		if (server == null)
			server = new StandInAdServer(xml);
		server.xml = xml;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		parent.setId(PARENT);
		activity.setContentView(parent);
		Handler handler = new Handler(Looper.getMainLooper(),
				m -> msgs.add(m.what + " " + m.getData().getString("msg") + " " + m.getData().getInt("id")));
		ad = new GaldeZoAd(activity, handler, PARENT, "m1", "z1", showAdNow, false, new Hashtable<>(), server.adUrl());
		parent.addView(ad.getAdView());
	}

	/** runs the main looper's tasks one at a time (so no push is missed) until done */
	private static void await(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Each pass runs a single task or, when the looper is idle, sleeps 50 ms for background
		// work, so the condition is checked after every task; after 400 passes the test fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 400);
			if (looper.isIdle())
				Thread.sleep(50);
			else
				looper.runOneTask();
		}
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pushesAnImageAdThenATextAdFromTheServer() throws Exception {
		server = new StandInAdServer(null);
		// Two contents roll every second: c0 is an image whose click URL holds a space, and c1 is
		// base64 text.
		start(StandInAdServer.tvAd(
				"<accessurl>" + server.url() + "img/cc3333.png</accessurl><clickurl>" + server.url() + "click?id=img 1</clickurl>",
				"<accesstext>" + b64(TEXT) + "</accesstext>"));
		await(() -> ad.findViewById(10001) != null);
		assertEquals(320, ((BitmapDrawable) ((ImageView) ad.findViewById(10001)).getDrawable()).getBitmap().getWidth());
		assertNull(ad.m_oProgressDialog);
		// Only the query's prefix up to pw= is checked: app=1, the m and z given to the
		// constructor, and the URL-encoded app name.
		assertTrue(server.lastQuery, server.lastQuery.startsWith("app=1&m=m1&z=z1&appname="
				+ URLEncoder.encode(activity.getString(R.string.app_name), "UTF-8") + "&pw="));
		ad.getChildAt(0).performClick();
		// The space in id=img 1 is expected to reach the started activity as '+'.
		assertEquals(server.url() + "click?id=img+1", shadowOf(activity).getNextStartedActivity().getDataString());

		await(() -> ad.findViewById(10002) != null);
		assertEquals(TEXT, ((TextView) ad.findViewById(10002)).getText().toString());
		// The text view has replaced the image view rather than being added beside it.
		assertNull(ad.findViewById(10001));
		assertEquals(View.VISIBLE, parent.getVisibility());
		assertTrue(msgs.isEmpty());
	}

	@Test
	public void stopAdEndsTheRollingThread() throws Exception {
		start(StandInAdServer.tvAd("<accesstext>" + b64(TEXT) + "</accesstext>", "<accesstext>" + b64("晚餐七分飽") + "</accesstext>"));
		await(() -> ad.getChildCount() > 0);
		// Two contents keep the ad rolling. The private m_oAdThread is read by reflection, and
		// join waits up to 5 seconds before checking that stopAd ended it.
		Field field = GaldeZoAd.class.getDeclaredField("m_oAdThread");
		field.setAccessible(true);
		Thread rolling = (Thread) field.get(ad);
		ad.stopAd();
		rolling.join(5000);
		assertFalse(rolling.isAlive());
	}

	@Test
	public void aPartialMovieIsReplacedWhenTheServerAnswersTheWholeMovie() throws Exception {
		server = new StandInAdServer(null);
		File cache = GaldeZoUtil.getCacheDir(RuntimeEnvironment.getApplication());
		// Seeds the cache as an interrupted download: downloaded.dat lists ad.mp4 with flag 0, and
		// the file holds the first 1000 of MOVIE's 40000 bytes. The server ignores Range and
		// answers all 40000 with 200. The whole file is expected to replace the partial one, with
		// the flag now 1.
		Files.write(new File(cache, "downloaded.dat").toPath(), "ad.mp4,0\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(cache, "ad.mp4").toPath(), Arrays.copyOf(StandInAdServer.MOVIE, 1000));
		showAdNow = false;
		start(StandInAdServer.tvAd("<accessurl3>" + server.url() + "movie/ad.mp4</accessurl3>"));
		await(() -> !msgs.isEmpty());
		assertEquals(List.of("84919659 GaldeZoAdFetched " + PARENT), msgs);
		assertArrayEquals(StandInAdServer.MOVIE, Files.readAllBytes(new File(cache, "ad.mp4").toPath()));
		assertEquals("ad.mp4,1\n", new String(Files.readAllBytes(new File(cache, "downloaded.dat").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aServerThatAnswersNothingHidesTheParent() throws Exception {
		// Null XML makes the server answer 200 with no body; the ad reports none, hides the parent
		// and adds nothing.
		start(null);
		await(() -> !msgs.isEmpty());
		assertEquals(List.of("84919659 GaldeZoAdNone " + PARENT), msgs);
		assertEquals(View.GONE, parent.getVisibility());
		assertEquals(0, parent.getChildCount());
		assertNull(ad.m_oProgressDialog);
	}

	@Test
	public void parseTypesTheContentsAndPushesOnlyScheduledOnesInOrder() throws Exception {
		start(null);
		await(() -> !msgs.isEmpty());	// the failed fetch is over
		Method parse = GaldeZoAd.class.getDeclaredMethod("parseAdInfo", String.class);
		parse.setAccessible(true);
		// Each expectation below has its input here. An empty rollinginterval gives 10, and width
		// 41 with height 0 gives logo width 61 and no logo. The schedule order txt, nope, vid, img
		// sets the result order: the unknown nope is dropped and Vid is matched as vid. A movie
		// URL makes type 3, and an image URL alone makes type 1. The .txt URL makes type 2 with no
		// image URL. Text is trimmed and its position lowercased.
		AdInfo info = (AdInfo) parse.invoke(ad, "<TvAd><buttons><ccmediaad><width>41</width><height>0</height></ccmediaad></buttons>"
				+ "<contents><rollinginterval></rollinginterval><marginwidth>12px</marginwidth>"
				+ "<content id='Vid'><accessurl>http://h/a.png</accessurl><accessurl3>http://h/m.MP4?s=1</accessurl3><accesstext>" + b64("影片") + "</accesstext></content>"
				+ "<content id='txt'><accessurl>http://h/t.txt</accessurl><accesstext position='Right'>" + b64(" 文字 ") + "</accesstext></content>"
				+ "<content id='img'><accessurl>http://h/b.png</accessurl><accesstext>not base64!</accesstext></content></contents>"
				+ "<schedule><e><contentidlist><contentid>txt</contentid><contentid>nope</contentid><contentid>vid</contentid>"
				+ "<contentid>img</contentid></contentidlist></e></schedule></TvAd>");
		assertEquals(10, info.m_oContents.m_nRollingInterval);
		assertEquals(61, info.m_nLogoWidth);
		assertFalse(info.m_bLogo);
		List<Content> contents = info.m_oContents.m_vContent;
		assertEquals(3, contents.size());
		Content txt = contents.get(0), vid = contents.get(1), img = contents.get(2);
		assertEquals("txt vid img", txt.m_szId + " " + vid.m_szId + " " + img.m_szId);
		assertEquals(2, txt.m_nAdType);
		assertEquals("文字", txt.m_szText);
		assertEquals("right", txt.m_szTextPosition);
		assertNull(txt.m_szImageUrl);
		assertEquals(3, vid.m_nAdType);
		assertEquals("http://h/m.MP4?s=1", vid.m_szMovieUrl);
		assertEquals("http://h/a.png", vid.m_szImageUrl);
		assertEquals(1, img.m_nAdType);

		// Any root other than TvAd, or a document with a DOCTYPE, parses to null.
		assertNull(parse.invoke(ad, "<Other/>"));
		assertNull(parse.invoke(ad, "<!DOCTYPE TvAd [<!ENTITY x 'y'>]><TvAd/>"));
	}

	@Test
	public void persistentCookiesComeBackOnTheNextFetch() throws Exception {
		server = new StandInAdServer(null);
		// The first cookie has Expires and the second has none. Only the persistent uid=42 is
		// expected back, on the second start's fetch; the first fetch sends no Cookie.
		server.cookies = new String[] {"uid=42; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Path=/", "sid=7; Path=/"};
		String xml = StandInAdServer.tvAd("<accesstext>" + b64(TEXT) + "</accesstext>");
		start(xml);
		await(() -> ad.getChildCount() > 0);
		assertNull(server.lastCookie);
		start(xml);
		await(() -> ad.getChildCount() > 0);
		assertEquals("uid=42", server.lastCookie);
	}
}
