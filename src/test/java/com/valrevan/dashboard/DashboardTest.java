/*
 * Robolectric tests that write a user, a plan and daily check-ins into the SimpleDB client, open
 * the dashboard's tabs as activities, and check the figures, suggestions and comments they show.
 * Each test gets its own user id. The user id goes into the "UserInfo" preferences that the
 * screens read it from, and every item the test writes has that id in its name, so tearDown can
 * find and delete the items after closing each activity the test started. A tab counts as loaded
 * once a chosen view has text, which waitFor checks while it runs the main looper.
 */
package com.valrevan.dashboard;

import static com.valrevan.core.database.StoreData.waitFor;
import static com.valrevan.core.database.StoreData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.valrevan.R;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.DiaryHome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The dashboard and its tabs, opened as the app opens them, on a plan in the store. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Only these domains are cleaned, so a test here must write to no other domain.
	 */
	private static final String[] DOMAINS = { "User", "Samba_Plans", "Samba_PlanDetail" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	/**
	 * A fresh UUID per test instance keeps one test's items out of another's selects.
	 */
	private final String user = "u-" + UUID.randomUUID();
	private final String plan = user + "-plan";
	/**
	 * Every controller built in a test, so tearDown can take each activity through pause, stop and
	 * destroy.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// commit() rather than apply() so the id is written before any screen reads it.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("useruuid", user).commit();
		// These statics are shared by every test in the run, so each test resets them to the same
		// start.
		SambaRepository.isPlanInfoCached = false;
		SambaRepository.dailyCheckinMap.clear();
		DashboardCheckInList.requiredRefreshUI = false;
	}

	@After
	public void tearDown() {
		// Activities come down before their data is deleted.
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		// The like pattern '%user%' matches the user item and both plan items, whose names start
		// with the user id.
		for (String domain : DOMAINS)
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + domain + " where itemName() like '%"
					+ user + "%'")).getItems())
				sdb.deleteAttributes(new DeleteAttributesRequest(domain, item.getName()));
	}

	/** A 30-year-old man of 175 cm and 78 kg; his plan of 80 to 70 kg in 100 days began daysAgo days ago. */
	private void plan(int daysAgo) {
		// Born exactly 30 years before now, so the age shown is 30.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		put("User", user, "BirthdayInMillion", "" + born.getTimeInMillis(), "Height", "175", "Weight", "78", "Lifestyle",
				"1", "Sex", "1");
		put("Samba_Plans", user, "CurrentPlan", plan);
		// 80 to 70 kg over 100 days is 10 kg; at 7700 per kg, as the fund tab's figures show, that
		// is 77000 in all and 770 a day.
		put("Samba_PlanDetail", plan + "_PlanInfo", "Created_Date", "" + day(-daysAgo), "Target_Weight", "70",
				"FirstDay_Weight", "80", "Execution_Days", "100");
	}

	/** Daily check-ins from day from to day to (relative to today), each saving savedCal. */
	private void checkins(int from, int to, String savedCal) {
		// Every day is an attribute of the same item, named by that day's midnight in millis, so
		// the loop for -10 to -1 writes 10 attributes.
		for (int d = from; d <= to; d++)
			put("Samba_PlanDetail", plan + "_DailyCheckIn", "" + day(d), "{\"weight\":\"79\",\"angelFund\":\"" + savedCal + "\"}");
	}

	/** A tab as DashboardHome's TabHost starts it, once its plan fetch has been answered. */
	private <T extends Activity> T tab(Class<T> screen, int shownId) throws Exception {
		// Cleared before each build so the tab fetches the plan again and does not reuse what an
		// earlier tab cached.
		SambaRepository.isPlanInfoCached = false;
		ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent().setClass(app, screen)).setup();
		started.add(controller);
		T tab = controller.get();
		// The chosen view gets text only once the fetch's result has reached the main looper;
		// until then the tab's figures are not set.
		waitFor(() -> text(tab, shownId).length() > 0);
		return tab;
	}

	@Test
	public void healthTabShowsTheFiguresAndABmiSuggestion() throws Exception {
		plan(10);
		DashboardHealthInfoTab tab = tab(DashboardHealthInfoTab.class, R.id.bmi_view_value);
		assertEquals("30", text(tab, R.id.age_view_value));
		assertEquals("175.0", text(tab, R.id.height_view_value));
		assertEquals("80.0", text(tab, R.id.weight_view_value));
		// 80 / 1.75² = 26.12, shown to one decimal.
		assertEquals("26.1", text(tab, R.id.bmi_view_value));
		assertEquals("1833.0", text(tab, R.id.bmr_view_value));
		assertEquals("1748.8", text(tab, R.id.ree_view_value));
		assertEquals("2520.4", text(tab, R.id.dailyRequiredCalorie_view_value));
		assertEquals("1836.0", text(tab, R.id.dailySuggestedCalorie_view_value));
		assertEquals(app.getString(R.string.dashboard_suggest_fat), text(tab, R.id.suggestions_view));
	}

	@Test
	public void bmiBandsPickTheSuggestion() throws Exception {
		plan(10);
		// At 2 m, BMI is the weight divided by 4.
		put("User", user, "Height", "200"); // BMI = first-day weight / 4
		// Divided by 4 these are 18.4, 18.41, 23 and 25, two values just apart and two whole ones,
		// each asserted to give a different suggestion.
		String[] weights = { "73.6", "73.64", "92", "100" };
		int[] suggestions = { R.string.dashboard_suggest_skinny, R.string.dashboard_suggest_perfect,
				R.string.dashboard_suggest_alittleover, R.string.dashboard_suggest_fat };
		for (int i = 0; i < weights.length; i++) {
			// put() replaces, so each pass overwrites FirstDay_Weight instead of adding a second
			// value.
			put("Samba_PlanDetail", plan + "_PlanInfo", "FirstDay_Weight", weights[i]);
			DashboardHealthInfoTab tab = tab(DashboardHealthInfoTab.class, R.id.suggestions_view);
			assertEquals(weights[i], app.getString(suggestions[i]), text(tab, R.id.suggestions_view));
		}
	}

	@Test
	public void fundTabShowsThePlanAndTheFund() throws Exception {
		plan(10);
		// Days -10 to -1 are 10 check-ins of 800, 8000 in all, against 10 × 770 = 7700 planned,
		// leaving the fund at 300.
		checkins(-10, -1, "800"); // 11 days, today not checked in yet: 1 missing
		DashboardSambaFundTab tab = tab(DashboardSambaFundTab.class, R.id.start_weight_view_value);
		assertEquals("80.0", text(tab, R.id.start_weight_view_value));
		assertEquals("70.0", text(tab, R.id.target_weight_view_value));
		assertEquals("77000.0", text(tab, R.id.loseweight_total_cal_view_value));
		assertEquals("770.0", text(tab, R.id.daily_required_loseweight_cal_view_value));
		assertEquals("7700.0", text(tab, R.id.plan_upto_yesterday_loseweight_cal_view_value));
		assertEquals("8000.0", text(tab, R.id.upto_yesterday_loseweight_cal_view_value));
		assertEquals("300.0", text(tab, R.id.angelfund_view_value));
		// 800 a day for 100 days is 10.39 kg
		assertEquals("69.6", text(tab, R.id.weight_forcast_view_value));
		assertEquals(app.getString(R.string.message_dashboard_predictWeight_comment_2),
				text(tab, R.id.execution_comments_view));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.execution_comments_view).getVisibility());
	}

	@Test
	public void fundTabRules() throws Exception {
		plan(10);
		// two days missing: no fund or forecast, and the count
		checkins(-10, -2, "800");
		DashboardSambaFundTab tab = tab(DashboardSambaFundTab.class, R.id.start_weight_view_value);
		assertEquals("?", text(tab, R.id.angelfund_view_value));
		assertEquals("?", text(tab, R.id.weight_forcast_view_value));
		assertEquals(app.getString(R.string.message_dashboard_exec_comment_1) + "2"
				+ app.getString(R.string.message_dashboard_exec_comment_2), text(tab, R.id.execution_comments_view));

		// the forecast against the target picks the comment
		String[] saved = { "100", "1000" }; // forecasts 78.7 and 67.0
		int[] comments = { R.string.message_dashboard_predictWeight_comment_3, R.string.message_dashboard_predictWeight_comment_1 };
		for (int i = 0; i < saved.length; i++) {
			// Rewrites the same ten days, replacing the earlier values of the day attributes.
			checkins(-10, -1, saved[i]);
			tab = tab(DashboardSambaFundTab.class, R.id.start_weight_view_value);
			assertEquals(app.getString(comments[i]), text(tab, R.id.execution_comments_view));
		}

		// nothing saved yet: the target is the forecast and the comment is hidden
		checkins(-10, -1, "0");
		tab = tab(DashboardSambaFundTab.class, R.id.start_weight_view_value);
		assertEquals("0.0", text(tab, R.id.angelfund_view_value));
		assertEquals("70.0", text(tab, R.id.weight_forcast_view_value));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.execution_comments_view).getVisibility());
	}

	@Test
	public void checkInListShowsEachDayAndOpensItsDiary() throws Exception {
		// A plan made two days ago with only its first day checked in.
		plan(2);
		checkins(-2, -2, "500");
		SambaRepository.isPlanInfoCached = false;
		ActivityController<DashboardCheckInList> controller = Robolectric.buildActivity(DashboardCheckInList.class,
				new Intent().setClass(app, DashboardCheckInList.class)).setup();
		started.add(controller);
		DashboardCheckInList list = controller.get();
		waitFor(() -> list.getListAdapter() != null);
		ListView rows = list.getListView();
		shadowOf(rows).populateItems();
		// Three rows, one for each of days -2, -1 and today.
		assertEquals(3, rows.getAdapter().getCount());

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MMM/dd");
		// Row 0 is day -2, which has a check-in; row 1 is day -1, which has none.
		View checkedIn = rows.getChildAt(0), missing = rows.getChildAt(1);
		assertEquals(format.format(new Date(day(-2))), text(checkedIn, R.id.diary_date));
		assertEquals("79.0", text(checkedIn, R.id.diary_weight));
		assertEquals("500", text(checkedIn, R.id.diary_savedcal));
		assertEquals(R.drawable.ic_menu_mark_min, icon(checkedIn));
		assertEquals(format.format(new Date(day(-1))), text(missing, R.id.diary_date));
		// A day without a check-in shows a single space where its weight would be.
		assertEquals(" ", text(missing, R.id.diary_weight));
		assertEquals(R.drawable.ic_menu_set_as, icon(missing));

		// Drops any activity started during setup so the next one read is the diary the click
		// opens.
		shadowOf(app).clearNextStartedActivities();
		rows.performItemClick(missing, 1, 1);
		Intent diary = shadowOf(app).getNextStartedActivity();
		assertEquals(DiaryHome.class.getName(), diary.getComponent().getClassName());
		// The diary is asked to open on the clicked row's day, passed as that day's midnight in
		// millis.
		assertEquals(day(-1), diary.getLongExtra(DiaryHome.Intent_Key_GotoDate, 0));
	}

	@Test
	public void theMissingCheckInNotificationOpensTheCheckInTab() {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Posts a notification under the id the app uses for its missing check-in reminder, so the
		// test can see that the dashboard removes it.
		notifications.notify(R.layout.diary_home, new Notification());
		// the intent the reminder's notification carries
		Intent fromReminder = new Intent(app, DashboardHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("missing_checkin", true);
		ActivityController<DashboardHome> controller = Robolectric.buildActivity(DashboardHome.class, fromReminder).setup();
		started.add(controller);
		// Tab index 2 is the one the missing_checkin extra selects.
		assertEquals(2, controller.get().getTabHost().getCurrentTab());
		assertNull(shadowOf(notifications).getNotification(R.layout.diary_home));

		controller.pause().resume();
		// After a pause and resume the dashboard is back on its first tab.
		assertEquals(0, controller.get().getTabHost().getCurrentTab());
	}

	private static String text(Activity screen, int id) {
		// Searches the whole window, so ids inside tab content are found as well.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		ImageView icon = row.findViewById(R.id.line_icon);
		assertNotNull(icon.getDrawable());
		// The drawable's resource id, compared with the resource each row state is expected to
		// use.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private void put(String domain, String item, String... nameValues) {
		List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
		for (int i = 0; i < nameValues.length; i += 2)
			attributes.add(new ReplaceableAttribute().withName(nameValues[i]).withValue(nameValues[i + 1]).withReplace(true));
		sdb.putAttributes(new PutAttributesRequest(domain, item, attributes));
	}


}
