package com.valrevan;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScratch {
	void shot(Activity a, String name) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/home-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test public void screens() throws Exception {
		shot(Robolectric.buildActivity(NewsBoard.class, new Intent().putExtra("CreateDate", "x").putExtra("CurrentMessage", "<b>新消息</b>").putExtra("MarketPkgSearch", "com.valrevan")).setup().get(), "news");
		shot(Robolectric.buildActivity(NewVersionNotice.class).setup().get(), "notice");
		shot(Robolectric.buildActivity(HomeBGImageManager.class).setup().get(), "bgman");
		shot(Robolectric.buildActivity(com.valrevan.helpdesk.HelpDeskHome.class).setup().get(), "help");
		shot(Robolectric.buildActivity(com.valrevan.helpdesk.AboutMe.class).setup().get(), "about");
	}
}
