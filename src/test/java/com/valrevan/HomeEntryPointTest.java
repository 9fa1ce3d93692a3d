/*
 * Drives the home screen and the screens it opens under Robolectric. The user's state lives in the
 * UserInfo, WeightPlan and EncourageMsg shared preferences, and server data lives in SimpleDB
 * items. Each test has a random id that the subscriber id and every item it writes contain, so
 * tearDown can select and delete just those items in DOMAINS, plus the gogosamba item. setUp
 * clears the active Session and the plan-info cache. tearDown destroys every activity started
 * through start and clears the facebook.user.* properties.
 */
package com.valrevan;

import static com.valrevan.ScreenTexts.find;
import static com.valrevan.core.database.StoreData.store;
import static com.valrevan.core.database.StoreData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.facebook.Session;
import com.valrevan.core.database.AWSIntentService;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.dashboard.DashboardHome;
import com.valrevan.diary.DiaryHome;
import com.valrevan.encourage.EncourageMsgHome;
import com.valrevan.helpdesk.AboutMe;
import com.valrevan.helpdesk.HelpDeskHome;
import com.valrevan.plan.PlanHome;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeEntryPointTest {

	/**
	 * signIn sets these properties except link, which stays unset so the User item is expected to
	 * have no Link; tearDown clears all seven.
	 */
	private static final String[] FB_FIELDS = { "id", "name", "first_name", "last_name", "birthday", "link", "email" };
	private static final String[] DOMAINS = { "User", "Samba_Plans", "Samba_PlanDetail", "App2UserEvents" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	/**
	 * A fresh id per test instance keeps item names unique across runs, and imsi embeds it so
	 * tearDown can also find User items by their IMSI attribute.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String imsi = "imsi-" + id;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private SharedPreferences user, plan;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		Session.setActiveSession(null);
		// isPlanInfoCached is static and outlives a test, so it is reset to keep one test's plan
		// info from reaching the next.
		SambaRepository.isPlanInfoCached = false;
		user = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		plan = app.getSharedPreferences("WeightPlan", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		for (String field : FB_FIELDS)
			System.clearProperty("facebook.user." + field);
		// For each domain, this selects items whose name contains the id, whose IMSI is this
		// test's, or that are named gogosamba (written by the news board test), and deletes each
		// one.
		for (String domain : DOMAINS)
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + domain
					+ " where itemName() like '%" + id + "%' or `IMSI` = '" + imsi + "' or itemName() = 'gogosamba'")).getItems())
				sdb.deleteAttributes(new DeleteAttributesRequest(domain, item.getName()));
	}

	// ---- the app as it runs ----

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs create, start, postCreate, resume and visible; the controller is kept for
		// tearDown, and idling lets posted work and activity starts happen before the screen is
		// returned.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		idle();
		return controller.get();
	}

	private HomeEntryPoint home() {
		return start(HomeEntryPoint.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** A user who agreed to the policy and closed this version's notice. */
	private void agreed() {
		// newversionnotice 1 equals the version code that closing the notice stores, so the home
		// screen opens neither the policy nor the notice.
		user.edit().putBoolean("agreepolicy", true).putInt("newversionnotice", 1).commit();
	}

	private void planEndsIn(int days) {
		// Writes a set-up plan whose deadline is today plus days times 86400000 ms; for example,
		// planEndsIn(-1) puts it one day in the past.
		plan.edit().putBoolean("is_created", true).putBoolean("is_re_created", false)
				.putLong("plan.deadline", DiaryUtil.getTodayInMillionSecond() + days * 86400000L).commit();
	}

	/** The last screen started of this kind; others started meanwhile are dropped. */
	private Intent opened(Class<?> screen) {
		Intent found = null, intent;
		// Intents with no component are skipped. Because the queue is drained, a second call
		// returns null until something new starts.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
				found = intent;
		return found;
	}

	private Intent menu(HomeEntryPoint home, int position, Class<?> screen) {
		// Clearing first means opened sees only what this click starts. The gallery item is
		// clicked with its position also as its id.
		shadowOf(app).clearNextStartedActivities();
		((Gallery) home.findViewById(R.id.gallery)).performItemClick(null, position, position);
		idle();
		return opened(screen);
	}

	private static void click(Activity screen, int text) {
		find(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
		idle();
	}


	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn(String fbId) {
		System.setProperty("facebook.user.id", fbId);
		System.setProperty("facebook.user.name", "王小明");
		System.setProperty("facebook.user.first_name", "小明");
		System.setProperty("facebook.user.last_name", "王");
		System.setProperty("facebook.user.birthday", "01/02/1990");
		System.setProperty("facebook.user.email", "ming@example.com");
	}

	/** Waits for the sign-up that a sign-in starts off the UI thread. */
	private void signedUp() throws InterruptedException {
		waitFor(() -> user.getString("useruuid", null) != null);
	}

	private void put(String domain, String item, String... nameValues) {
		List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
		// nameValues alternates names and values, so an odd count throws on the last name. Each
		// attribute is marked to replace any earlier value.
		for (int i = 0; i < nameValues.length; i += 2)
			attributes.add(new ReplaceableAttribute().withName(nameValues[i]).withValue(nameValues[i + 1]).withReplace(true));
		sdb.putAttributes(new PutAttributesRequest(domain, item, attributes));
	}

	private Map<String, String> userItem(String where) {
		// Fails unless exactly one User item matches. The map holds itemName plus each attribute,
		// and a repeated attribute name keeps the last value.
		List<Item> items = sdb.select(new SelectRequest("select * from User where " + where)).getItems();
		assertEquals(1, items.size());
		Map<String, String> map = new HashMap<String, String>();
		map.put("itemName", items.get(0).getName());
		for (Attribute attribute : items.get(0).getAttributes())
			map.put(attribute.getName(), attribute.getValue());
		return map;
	}

	/** Runs AWSIntentService on the intent that the home screen started it with. */
	private void runService() throws Exception {
		// Builds the service from the next started-service intent, then idles the main looper
		// every 10 ms until the service stops itself or 10 seconds pass. A final idle runs what it
		// posted last.
		AWSIntentService service = Robolectric.buildService(AWSIntentService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 10000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	// ---- jobs ----

	@Test
	public void firstStartAsksToAgreeToTheServicePolicy() {
		home();
		ServicePolicy policy = start(ServicePolicy.class, opened(ServicePolicy.class));
		// Agreeing without the checkbox only shows a toast and keeps the screen open. With it
		// checked, agreepolicy is stored and the next home start no longer opens the policy; once
		// the preferences are cleared, cancel finishes without storing.
		click(policy, R.string.policy_agree);
		assertEquals(app.getString(R.string.message_service_policy_please_click_ido), ShadowToast.getTextOfLatestToast());
		assertFalse(policy.isFinishing());

		((CheckBox) policy.findViewById(R.id.agreeTheSrvicePolicy)).setChecked(true);
		click(policy, R.string.policy_agree);
		assertTrue(policy.isFinishing());
		assertTrue(user.getBoolean("agreepolicy", false));
		home();
		assertNull(opened(ServicePolicy.class));

		user.edit().clear().commit();
		home();
		ServicePolicy cancelled = start(ServicePolicy.class, opened(ServicePolicy.class));
		click(cancelled, R.string.cancel);
		assertTrue(cancelled.isFinishing());
		assertFalse(user.getBoolean("agreepolicy", false));
	}

	@Test
	public void versionNoticeCloseStoresTheVersionCodeAndRemindDoesNot() {
		home();
		click(start(NewVersionNotice.class, opened(NewVersionNotice.class)), R.string.notice_remind_next_time);
		// Remind stores -1, so the notice opens again on the next start. Close stores 1, after
		// which it is not opened.
		assertEquals(-1, user.getInt("newversionnotice", 0));
		home();
		click(start(NewVersionNotice.class, opened(NewVersionNotice.class)), R.string.notice_close);
		assertEquals(1, user.getInt("newversionnotice", 0));
		home();
		assertNull(opened(NewVersionNotice.class));
	}

	@Test
	public void menuGates() {
		HomeEntryPoint home = home();
		// Before the policy is agreed, menu entry 2 opens the policy screen.
		assertNotNull(menu(home, 2, ServicePolicy.class));

		agreed();
		home = home();
		// With no plan, the dashboard is refused with a toast while the plan and encouragement
		// entries still open.
		assertNull(menu(home, 0, DashboardHome.class));
		assertEquals(home.getString(R.string.message_pls_create_plan_first), ShadowToast.getTextOfLatestToast());
		assertNotNull(menu(home, 1, PlanHome.class));
		assertNotNull(menu(home, 4, EncourageMsgHome.class));

		// Each step changes one preference: is_created alone, then is_re_created without a
		// deadline, block the diary with two different messages. A past deadline then blocks the
		// background manager.
		plan.edit().putBoolean("is_created", true).commit();
		assertNull(menu(home, 2, DiaryHome.class));
		assertEquals(home.getString(R.string.message_pls_finish_plan_setting), ShadowToast.getTextOfLatestToast());

		plan.edit().putBoolean("is_re_created", false).commit();
		assertNull(menu(home, 2, DiaryHome.class));
		assertEquals(home.getString(R.string.message_plan_pref_data_missing), ShadowToast.getTextOfLatestToast());

		planEndsIn(-1);
		assertNull(menu(home, 3, HomeBGImageManager.class));
		assertEquals(home.getString(R.string.message_plan_is_over), ShadowToast.getTextOfLatestToast());

		planEndsIn(30);
		// A newly built Session set as active makes the plan entry refuse with not_yet_login,
		// while help and about still open.
		Session.setActiveSession(new Session(app));
		assertNull(menu(home, 1, PlanHome.class));
		assertEquals(home.getString(R.string.not_yet_login), ShadowToast.getTextOfLatestToast());
		assertNotNull(menu(home, 5, HelpDeskHome.class));
		assertNotNull(menu(home, 6, AboutMe.class));
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		agreed();
		planEndsIn(30);
		HomeEntryPoint home = home();
		Class<?>[] screens = { DashboardHome.class, PlanHome.class, DiaryHome.class, HomeBGImageManager.class,
				EncourageMsgHome.class, HelpDeskHome.class, AboutMe.class };
		for (int position = 0; position < screens.length; position++)
			assertNotNull(screens[position].getSimpleName(), menu(home, position, screens[position]));
	}

	@Test
	public void facebookSignInCreatesANewUser() throws Exception {
		agreed();
		HomeEntryPoint home = home();
		signIn("fb-" + id);
		// Holding the lock on store() keeps the sign-up's lookup from finishing inside this block;
		// signedUp waits for it after the lock is released.
		synchronized (store()) {
			home.findViewById(R.id.login_button).performClick();
			// the UI thread goes on while the lookup waits for the service
			assertNull(user.getString("useruuid", null));
		}
		signedUp();

		// The item is found by FB_ID; its name is what the app stored as useruuid.
		Map<String, String> item = userItem("`FB_ID` = 'fb-" + id + "'");
		assertEquals(imsi, item.get("IMSI"));
		assertEquals("王小明", item.get("Name"));
		assertEquals("小明", item.get("First_name"));
		assertEquals("王", item.get("Last_name"));
		assertEquals("01/02/1990", item.get("Birthday"));
		assertEquals("ming@example.com", item.get("Email"));
		assertNull(item.get("Link"));
		assertEquals(item.get("itemName"), user.getString("useruuid", null));
		assertEquals("fb-" + id, user.getString("fbid", null));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.welcom_message), shadowOf(welcome).getMessage().toString());
	}

	@Test
	public void facebookSignInUpdatesAReturningUser() throws Exception {
		agreed();
		// A User item that already has this FB_ID keeps its name u-id after sign-in, while its
		// Name and IMSI are overwritten.
		put("User", "u-" + id, "FB_ID", "fb-" + id, "IMSI", "old-" + id, "Name", "舊名");
		HomeEntryPoint home = home();
		signIn("fb-" + id);
		home.findViewById(R.id.login_button).performClick();
		signedUp();

		Map<String, String> item = userItem("`FB_ID` = 'fb-" + id + "'");
		assertEquals("u-" + id, item.get("itemName"));
		assertEquals("王小明", item.get("Name"));
		assertEquals(imsi, item.get("IMSI"));
		assertEquals("u-" + id, user.getString("useruuid", null));
	}

	@Test
	public void failedFacebookLoginShowsItsMessage() {
		agreed();
		// With no facebook.user properties set, the click is expected to show a toast of
		// error_login_FB, a colon and a reason, and to store no fbid.
		home().findViewById(R.id.login_button).performClick();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_login_FB) + ": "));
		assertNull(user.getString("fbid", null));
	}

	@Test
	public void newsBoardShowsTheServicesMessage() throws Exception {
		agreed();
		user.edit().putString("useruuid", "u-" + id).commit();
		// The gogosamba item carries VersionCode 0, a CreateDate key and an HTML message. The
		// board is expected to show the text without tags and store CreateDate as newsboard.key.
		put("App2UserEvents", "gogosamba", "VersionCode", "0", "CreateDate", "1356969600000",
				"CurrentMessage", "<b>新年快樂</b>", "MarketPkgSearch", "com.valrevan");
		home();
		runService();

		NewsBoard board = start(NewsBoard.class, opened(NewsBoard.class));
		assertEquals("新年快樂", ((TextView) board.findViewById(R.id.news)).getText().toString());
		assertEquals("1356969600000", user.getString("newsboard.key", null));
		click(board, R.string.news_goto_market);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.valrevan"), market.getData());
	}

	@Test
	public void newsBoardVersionCodeRule() {
		agreed();
		home();
		// the manifest's versionCode is 1
		String[] shown = { "1++", "0+", "1--", "2-", "0", "1" };
		String[] notShown = { "2++", "1+", "0--", "1-", "2" };
		for (String rule : shown) {
			app.sendBroadcast(news(rule));
			idle();
			assertNotNull(rule, opened(NewsBoard.class));
		}
		for (String rule : notShown) {
			app.sendBroadcast(news(rule));
			idle();
			assertNull(rule, opened(NewsBoard.class));
			// A message that is not shown still has its CreateDate stored, so it counts as seen.
			assertEquals(rule, user.getString("newsboard.key", null));
		}
		// a message already seen, or none at all, is not shown again
		app.sendBroadcast(news("0").putExtra("CreateDate", "2"));
		Intent none = news("0");
		none.removeExtra("CreateDate");
		app.sendBroadcast(none);
		idle();
		assertNull(opened(NewsBoard.class));
	}

	/** A news board broadcast whose CreateDate is its rule. */
	private static Intent news(String versionCode) {
		// Using the rule as CreateDate gives every broadcast its own key, so one case is never
		// taken as already seen from an earlier one.
		return new Intent(AWSIntentService.ACTION_NewsBoard).putExtra("VersionCode", versionCode)
				.putExtra("CreateDate", versionCode).putExtra("CurrentMessage", "消息");
	}

	@Test
	public void flipperShowsTheChosenEncouragement() {
		SharedPreferences encourage = app.getSharedPreferences("EncourageMsg", Context.MODE_PRIVATE);
		// With EncourageMsg empty the flipper is gone. Self_Eng_Num 0 shows the user's own text,
		// and adding LS_Num 1 shows entry 1 of lsEncourageMsgIds instead.
		assertEquals(View.GONE, home().findViewById(R.id.flipper).getVisibility());

		encourage.edit().putInt("Self_Eng_Num", 0).putString("Self_Eng_Desc", "我做得到").commit();
		assertEquals("我做得到", flipperText(home()));

		encourage.edit().putInt("LS_Num", 1).commit();
		assertEquals(app.getString(EncourageMsgHome.lsEncourageMsgIds[1]), flipperText(home()));
	}

	private static String flipperText(HomeEntryPoint home) {
		ViewFlipper flipper = home.findViewById(R.id.flipper);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		assertEquals(1, flipper.getChildCount());
		return ((TextView) flipper.getChildAt(0)).getText().toString();
	}

	@Test
	public void backgroundFromABuiltInWallpaper() {
		agreed();
		planEndsIn(30);
		// The controller is kept here so the home lifecycle can be restarted below. The pixel at
		// (0,0) is compared before and after picking the third wallpaper.
		ActivityController<HomeEntryPoint> home = Robolectric.buildActivity(HomeEntryPoint.class).setup();
		started.add(home);
		assertEquals(0xFF5FA86A, background(home.get()).getPixel(0, 0));

		HomeBGImageManager manager = start(HomeBGImageManager.class, menu(home.get(), 3, HomeBGImageManager.class));
		((LinearLayout) manager.findViewById(R.id.wallpapers)).getChildAt(2).performClick();
		assertTrue(manager.isFinishing());

		home.pause().stop().restart().start().resume();
		assertEquals(0xFFD98C4A, background(home.get()).getPixel(0, 0));
	}

	@Test
	public void backgroundFromAGalleryPictureRotated() throws Exception {
		agreed();
		planEndsIn(30);
		// A 40x20 PNG in the cache dir is returned as the gallery pick's result. After one right
		// turn, the confirm screen's bitmap is expected to be 10 wide and the home background
		// 10x20.
		File picture = new File(app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<HomeEntryPoint> home = Robolectric.buildActivity(HomeEntryPoint.class).setup();
		started.add(home);
		HomeBGImageManager manager = start(HomeBGImageManager.class, menu(home.get(), 3, HomeBGImageManager.class));
		click(manager, R.string.bg_pick_from_gallery);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent confirmIntent = opened(HomeBGImageConfirm.class);
		assertEquals(picture.getPath(), confirmIntent.getStringExtra("bgimagepath"));
		ActivityController<HomeBGImageConfirm> confirming = Robolectric.buildActivity(HomeBGImageConfirm.class, confirmIntent).setup();
		started.add(confirming);
		HomeBGImageConfirm confirm = confirming.get();
		click(confirm, R.string.bg_rotate_right);
		// the screen goes off and on again: the picture keeps its turn
		confirming.pause().stop().restart().start().resume();
		assertEquals(10, ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.turntable)).getDrawable()).getBitmap().getWidth());
		click(confirm, R.string.bg_set);
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		// The confirm screen's OK is delivered to the manager by hand, and the manager then
		// finishes.
		shadowOf(manager).receiveResult(confirmIntent, Activity.RESULT_OK, null);
		assertTrue(manager.isFinishing());

		home.pause().stop().restart().start().resume();
		Bitmap shown = background(home.get());
		assertEquals(10, shown.getWidth());
		assertEquals(20, shown.getHeight());
	}

	private static Bitmap background(HomeEntryPoint home) {
		return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.front_background)).getDrawable()).getBitmap();
	}

	@Test
	public void helpDeskShowsTheHelpText() {
		HelpDeskHome help = start(HelpDeskHome.class, menu(home(), 5, HelpDeskHome.class));
		assertNotNull(find(help.getWindow().getDecorView(), app.getString(R.string.helpdesk_text)));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutMe about = start(AboutMe.class, menu(home(), 6, AboutMe.class));
		assertNotNull(find(about.getWindow().getDecorView(), app.getString(R.string.app_name)));
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void finelyMeIsAnsweredWithTheSignedInFbidOnlyToAppsWithItsPermission() throws Exception {
		agreed();
		signIn("fb-" + id);
		home().findViewById(R.id.login_button).performClick();
		signedUp();
		// Installing a second package gives a separate context in which a receiver is registered
		// too. The com.finelyme.samba request is answered on com.valrevan.finelyme with the
		// signed-in fbid as its extra.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		final List<String> answers = new ArrayList<String>();
		for (Context listener : new Context[] { app, app.createPackageContext("com.example.other", 0) })
			listener.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					answers.add(intent.getStringExtra("com.valrevan.finelyme.key"));
				}
			}, new IntentFilter("com.valrevan.finelyme"));
		app.sendBroadcast(new Intent("com.finelyme.samba"));
		idle();
		// only an app that holds the signature permission hears the answer
		assertEquals(Arrays.asList("fb-" + id), answers);
	}

	@Test
	public void missingCheckinNotificationOpensTheCheckinList() throws Exception {
		agreed();
		String u = "u-" + id;
		user.edit().putString("useruuid", u).commit();
		// Seeds a signed-in user: profile, current plan pointer, and plan detail created five days
		// ago. After the service runs, the notification posted with id R.layout.diary_home is
		// expected to open the dashboard on tab 2.
		put("User", u, "BirthdayInMillion", "631152000000", "Height", "175", "Weight", "78", "Lifestyle", "1", "Sex", "1");
		put("Samba_Plans", u, "CurrentPlan", u + "-plan");
		put("Samba_PlanDetail", u + "-plan_PlanInfo", "Created_Date", "" + (DiaryUtil.getTodayInMillionSecond() - 5 * 86400000L),
				"Target_Weight", "70", "FirstDay_Weight", "80", "Execution_Days", "100");
		home();
		runService();

		Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.layout.diary_home);
		DashboardHome dashboard = start(DashboardHome.class, shadowOf(reminder.contentIntent).getSavedIntent());
		assertEquals(2, dashboard.getTabHost().getCurrentTab());
	}
}
