/*
 * Shows one GaldeZoAd in a Robolectric activity and saves what it draws as a PNG. The
 * StandInAdServer is built with no XML first because the ad's image URL needs the server's port.
 * Its XML is then set to a single text ad whose image the same server serves. Once the ad has a
 * child view, the server is stopped and the window is drawn at 480x320. The image and text views,
 * ids 10001 and 10002, are then printed.
 */
package com.galdezo.bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example (not a test): an activity hosting a GaldeZoAd pointed at the stand-in ad server, which
 * pushes one text ad with its image. Saves target/galdezo-ad-example.png and prints what it shows.
 * Run: mvn -B test -Dtest=GaldeZoAdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaldeZoAdExample {
	@Test
	public void showTheAd() throws Exception {
		StandInAdServer server = new StandInAdServer(null);
		server.xml = StandInAdServer.tvAd("<accessurl>" + server.url() + "img/2e7d32.png</accessurl><accesstext>"
				+ Base64.getEncoder().encodeToString("今日推薦: 低脂早餐組合".getBytes(StandardCharsets.UTF_8)) + "</accesstext>");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(View.generateViewId());
		activity.setContentView(parent);
		GaldeZoAd ad = new GaldeZoAd(activity, null, parent.getId(), "example", "top", true, false, new Hashtable<String, String>(), server.adUrl());
		parent.addView(ad.getAdView());
		// Runs up to 200 rounds of 50 ms, about 10 seconds. Each sleep lets the ad's background
		// fetch progress, and each idle runs what it posted to the main looper. The loop ends once
		// the ad has a child.
		for (int i = 0; i < 200 && ad.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();

		View decor = activity.getWindow().getDecorView();
		// Exact specs fix the decor at 480x320, the size of the bitmap it is drawn into next.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 320);
		Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/galdezo-ad-example.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TextView text = ad.findViewById(10002);
		View image = ad.findViewById(10001);
		System.out.println("GaldeZoAd from " + server.adUrl() + " shows: "
				+ (image == null ? "no image" : "image " + image.getWidth() + "x" + image.getHeight())
				+ ", text \"" + (text == null ? "" : text.getText()) + "\"; screenshot " + file.getAbsolutePath());
	}
}
