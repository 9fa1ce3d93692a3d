/*
 * Robolectric tests that drive the diary screen the way the app does. Each test writes a plan and
 * diary items under its own user into the SimpleDB client, opens DiaryHome with an intent, and
 * waits for the screen's background tasks. Then it taps buttons, list rows and dialogs and checks
 * both the list as drawn and the attributes written back to the store. settle() is the shared
 * wait: it queues marker tasks behind the screen's AsyncTasks and runs the main looper until each
 * marker has run. The helpers depend on this, since stored and shown values are read only after
 * it. tearDown closes each started activity and deletes every item whose name starts with the
 * test's user id.
 */
package com.valrevan.diary;

import static com.valrevan.core.database.StoreData.waitFor;
import static com.valrevan.core.database.StoreData.offUiThread;
import static com.valrevan.core.database.StoreData.day;
import static com.valrevan.core.database.StoreData.put;
import static com.valrevan.ScreenTexts.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.valrevan.R;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.core.database.StoreData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiaryHomeTest {

	/**
	 * Domains the diary reads or writes; cleanup covers only these.
	 */
	private static final String[] DOMAINS = { "User", "Samba_Plans", "Samba_PlanDetail", "Samba_Diary", "Samba_My_Favorite" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	/**
	 * Each test's own user; every diary, plan and favourite item name starts with it.
	 */
	private final String user = "diary-" + UUID.randomUUID();
	private final String plan = user + "-plan";
	private final List<ActivityController<DiaryHome>> started = new ArrayList<ActivityController<DiaryHome>>();
	/**
	 * Days since the plan was made, used by each open(); 3 makes today the plan's fourth day,
	 * shown as "4/100", and day -3 the earliest day the screen accepts.
	 */
	private int planAge = 3;

	@Before
	public void setUp() {
		// commit() so the id is on disk before the activity reads it.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("useruuid", user).commit();
		SambaRepository.isPlanInfoCached = false;
		SambaRepository.currentPlanUUID = "";
		SambaRepository.dailyCheckinMap.clear();
		// DiaryHome keeps its list data and the shown day in static fields, which outlive a single
		// test, so each test starts them empty.
		DiaryHome.groupMap.clear();
		DiaryHome.childrenMap.clear();
		DiaryHome.isChangingDate = false;
		DiaryHome.dailySuggestedCal = 0;
	}

	@After
	public void tearDown() {
		for (ActivityController<DiaryHome> controller : started)
			controller.pause().stop().destroy();
		for (String domain : DOMAINS)
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + domain
					+ " where itemName() like '" + user + "%'")).getItems())
				sdb.deleteAttributes(new DeleteAttributesRequest(domain, item.getName()));
	}

	// ---- data, as the other screens write it ----

	/** A diary record as the meal and exercise screens build it. */
	private static String record(String id, String name, String brand, double amount, String unit, double calorie) {
		// Building the expected records with the same builder the screens use keeps the stored
		// strings comparable whatever format the builder writes.
		DiaryUtil.DiaryBuilder builder = DiaryUtil.getDiaryBuilder();
		builder.addAmount("" + amount);
		builder.addTotalCalorie("" + calorie);
		builder.addBrand(brand);
		builder.addItemUUID(id);
		builder.addName(name);
		builder.addUnit(unit);
		return builder.getDiaryItems().toString();
	}

	private void diary(long day, String... nameValues) {
		// Diary items are named by user and day midnight; StoreData.put adds values, so a meal
		// name given twice keeps both records.
		put("Samba_Diary", user + "_" + day, nameValues);
	}

	/** A name=value line of an item's attributes, in store order. */
	private String stored(String domain, String item) {
		// Empty string when the item has no attributes, which tests use to show that nothing was
		// written.
		StringBuilder s = new StringBuilder();
		for (Attribute a : sdb.getAttributes(new GetAttributesRequest(domain, item)).getAttributes())
			s.append(a.getName()).append('=').append(a.getValue()).append('\n');
		return s.toString();
	}


	private static String label(long day) {
		// The same pattern the screen uses to show its date, in the default locale.
		return new SimpleDateFormat("yyyy/MMM/dd").format(new Date(day));
	}

	// ---- the screen, as the app opens and runs it ----

	/** As the home menu opens it. */
	private DiaryHome open() throws InterruptedException {
		return open(new Intent(app, DiaryHome.class));
	}

	/** As the dashboard's check-in list opens it on a day. */
	private DiaryHome open(long day) throws InterruptedException {
		return open(new Intent(app, DiaryHome.class).putExtra("goto_date", day));
	}

	private DiaryHome open(Intent intent) throws InterruptedException {
		// Writes the user and plan again on every open, using the current planAge.
		StoreData.plan(user, planAge);
		ActivityController<DiaryHome> controller = Robolectric.buildActivity(DiaryHome.class, intent).setup();
		started.add(controller);
		DiaryHome home = controller.get();
		// The adapter is set only once the plan and diary fetches have come back on the main
		// looper.
		waitFor(() -> home.getExpandableListAdapter() != null);
		settle();
		return home;
	}


	/** Lets the screen's AsyncTasks, and those they start, run to their end on the main looper. */
	private static void settle() throws InterruptedException {
		// A round's marker runs on the serial executor only after every task queued ahead of it;
		// waiting for it while idling the main looper lets those tasks post their results. Tasks
		// started from those results are covered by the next round, so chains more than three deep
		// are not waited for.
		for (int round = 0; round < 3; round++) {
			AtomicBoolean ran = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
			waitFor(ran::get);
		}
	}

	/** Clicks the view showing text, as a finger would. */
	private static void click(DiaryHome home, int text) throws InterruptedException {
		// Looks the view up by its shown text and clicks it, so a label change breaks the test at
		// this point.
		find(home.getWindow().getDecorView(), home.getString(text)).performClick();
		settle();
	}


	private static String text(DiaryHome home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** The list as drawn: one line per group, its rows' shown texts after it. */
	private static String list(DiaryHome home) {
		// Builds each row's view from the adapter instead of reading the ListView's children, so
		// rows that were never laid out still count.
		ExpandableListAdapter adapter = home.getExpandableListAdapter();
		ExpandableListView view = home.getExpandableListView();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Example line: "Dinner group text: [name brand 1.0 unit 900.0]", with a record whose
			// brand is empty showing no gap.
			s.append(texts(adapter.getGroupView(g, true, null, view)).trim()).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				s.append(" [").append(texts(adapter.getChildView(g, c, false, null, view)).trim()).append(']');
			s.append('\n');
		}
		return s.toString();
	}

	private static String texts(View view) {
		// Hidden views add nothing, so a hidden field never shows up in the list text.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + " ";
		String s = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += texts(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/** Taps row c of group g, then picks item `action` of the dialog it opens (0 change, 1 delete). */
	private static AlertDialog tapRecord(DiaryHome home, int g, int c, int action) {
		ExpandableListView view = home.getExpandableListView();
		// The packed position of child c in group g is turned into the list's flat position, which
		// counts the group rows above it.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		// Idles so the row's options dialog is showing before its item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// 0 opens the change dialog, 1 the delete confirmation, and that dialog is returned.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(Dialog dialog, int button) throws InterruptedException {
		((AlertDialog) dialog).getButton(button).performClick();
		// Waits for the store writes and refresh the button starts.
		settle();
	}

	/** Presses the check-in dialog's button and waits for its write to end. */
	private static void checkIn(AlertDialog dialog, String weight, String blog) throws InterruptedException {
		((EditText) dialog.findViewById(R.id.today_weight_edit)).setText(weight);
		((EditText) dialog.findViewById(R.id.blog_edit)).setText(blog);
		// Once this click runs, the latest dialog is the progress dialog shown for the write, and
		// the write is over when that dialog closes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		settle();
	}

	/**
	 * Lunch, then breakfast, exercise, a second breakfast and a blog; food adds up to 550 + 320 +
	 * 120 = 990 and exercise to 250.
	 */
	private String[] meals() {
		return new String[] { "Lunch", record("f2", "牛肉麵", "老王麵店", 1.0, "碗", 550.0),
				"Breakfast", record("f1", "鮪魚蛋餅", "早餐店", 1.0, "份", 320.0),
				"Exercise", record("e1", "慢跑", "河濱公園", 30.0, "分鐘", 250.0),
				"Breakfast", record("f3", "豆漿", "巷口", 1.0, "杯", 120.0), "Blog", "今天吃得不錯" };
	}

	// ---- the jobs ----

	@Test
	public void showsTheDaysRecordsByMealWithTheDaysCalories() throws Exception {
		// Day -1 has data too, to show that only the shown day's records are listed.
		diary(day(0), meals());
		diary(day(-1), "Dinner", record("f4", "火鍋", "", 1.0, "份", 900.0));
		DiaryHome home = open();

		assertEquals(label(day(0)), text(home, R.id.pickTime));
		// Groups come out as blog, breakfast, lunch, exercise, whatever order the attributes were
		// stored in.
		assertEquals("日誌: [今天吃得不錯]\n早餐: [鮪魚蛋餅 早餐店 1.0 份 320.0] [豆漿 巷口 1.0 杯 120.0]\n"
				+ "午餐: [牛肉麵 老王麵店 1.0 碗 550.0]\n運動: [慢跑 河濱公園 30.0 分鐘 250.0]\n", list(home));
		assertEquals("990.0", text(home, R.id.today_food_consumed_view));
		assertEquals("250.0", text(home, R.id.today_exercise_earned_view));
		double suggested = SambaRepository.dailySuggestedCalories;
		assertEquals("" + suggested, text(home, R.id.daily_suggested_cal_view));
		// The remainder is the suggested calories minus food plus exercise: suggested − 990 + 250.
		assertEquals("" + (suggested - 990 + 250), text(home, R.id.today_remain_cal_view));
		// Plan made 3 days ago, so today is day 4 of 100.
		assertEquals("4/100", text(home, R.id.today_plan_progess_view));
		assertTrue(home.findViewById(R.id.samba_btn).isEnabled());
	}

	@Test
	public void movesToYesterdayTomorrowAndToday() throws Exception {
		diary(day(0), meals());
		diary(day(-2), "Dinner", record("f4", "火鍋", "", 1.0, "份", 900.0));
		DiaryHome home = open();

		click(home, R.string.diary_yesterday);
		click(home, R.string.diary_yesterday);
		assertEquals(label(day(-2)), text(home, R.id.pickTime));
		assertEquals("晚餐: [火鍋 1.0 份 900.0]\n", list(home));
		assertEquals("900.0", text(home, R.id.today_food_consumed_view));

		click(home, R.string.diary_tomorrow);
		assertEquals(label(day(-1)), text(home, R.id.pickTime));
		assertEquals("", list(home));
		// The check-in button is off on a day with no diary.
		assertFalse(home.findViewById(R.id.samba_btn).isEnabled());

		click(home, R.string.diary_today);
		assertEquals(label(day(0)), text(home, R.id.pickTime));
		assertEquals("990.0", text(home, R.id.today_food_consumed_view));
	}

	@Test
	public void showsAPickedDateIncludingToday() throws Exception {
		diary(day(0), meals());
		diary(day(-2), "Dinner", record("f4", "火鍋", "", 1.0, "份", 900.0));
		DiaryHome home = open();

		pick(home, day(-2));
		assertEquals(label(day(-2)), text(home, R.id.pickTime));
		assertEquals("晚餐: [火鍋 1.0 份 900.0]\n", list(home));
		pick(home, day(0));
		// Picking today raises no toast, unlike days after today.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(label(day(0)), text(home, R.id.pickTime));
		assertEquals("990.0", text(home, R.id.today_food_consumed_view));
	}

	private static void pick(DiaryHome home, long day) throws InterruptedException {
		home.findViewById(R.id.pickTime).performClick();
		// The pickTime click opens a date picker, and that dialog is the latest one.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void changesARecordsAmountAndMealAndAddsItToTheFavourites() throws Exception {
		diary(day(0), meals());
		DiaryHome home = open();

		// Group 1 is breakfast; child 0 is the 320-calorie record.
		AlertDialog change = tapRecord(home, 1, 0, 0);
		((EditText) change.findViewById(R.id.amount_edit)).setText("2");
		((Spinner) change.findViewById(R.id.eat_moment_spinner)).setSelection(3);
		((CheckBox) change.findViewById(R.id.add_to_my_favorites)).setChecked(true);
		// Lets the spinner's selection reach its listener before the dialog is confirmed.
		shadowOf(Looper.getMainLooper()).idle();
		press(change, DialogInterface.BUTTON_POSITIVE);

		// The changed record leaves breakfast and is added at the end as Dinner: amount 2 doubles
		// 320 to 640, and the other records keep their order.
		assertEquals("Lunch=" + record("f2", "牛肉麵", "老王麵店", 1.0, "碗", 550.0) + "\n"
				+ "Breakfast=" + record("f3", "豆漿", "巷口", 1.0, "杯", 120.0) + "\n"
				+ "Exercise=" + record("e1", "慢跑", "河濱公園", 30.0, "分鐘", 250.0) + "\nBlog=今天吃得不錯\n"
				+ "Dinner=" + record("f1", "鮪魚蛋餅", "早餐店", 2.0, "份", 640.0) + "\n", stored("Samba_Diary", user + "_" + day(0)));
		// The ticked box adds the record's item id to the user's favourite foods.
		assertEquals("Food=f1\n", stored("Samba_My_Favorite", user));
		assertTrue(list(home).contains("晚餐: [鮪魚蛋餅 早餐店 2.0 份 640.0]\n"));
		// 990 − 320 + 640 = 1310.
		assertEquals("1310.0", text(home, R.id.today_food_consumed_view));
	}

	@Test
	public void deletesARecord() throws Exception {
		diary(day(0), meals());
		DiaryHome home = open();

		// Group 2 is lunch; action 1 deletes it and the positive button confirms.
		press(tapRecord(home, 2, 0, 1), DialogInterface.BUTTON_POSITIVE);

		assertFalse(stored("Samba_Diary", user + "_" + day(0)).contains("Lunch"));
		assertEquals("日誌: [今天吃得不錯]\n早餐: [鮪魚蛋餅 早餐店 1.0 份 320.0] [豆漿 巷口 1.0 杯 120.0]\n"
				+ "運動: [慢跑 河濱公園 30.0 分鐘 250.0]\n", list(home));
		// 990 − 550 = 440.
		assertEquals("440.0", text(home, R.id.today_food_consumed_view));
	}

	@Test
	public void checksInTodayWritingBlogCheckInAndWeight() throws Exception {
		diary(day(0), "Dinner", record("f4", "火鍋", "", 1.0, "份", 2000.0));
		DiaryHome home = open();
		// The fund the check-in dialog proposes, worked from the repository's figures for this
		// plan: saved gain plus the suggested calories minus the day's 2000 eaten, rounded.
		double saved = (double) Math.round(SambaRepository.planDailySavedCalorieGain + SambaRepository.dailySuggestedCalories - 2000);

		click(home, R.string.diary_checkin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("" + saved, ((EditText) dialog.findViewById(R.id.sambafund_edit)).getText().toString());
		// The weight field starts from the user's stored weight.
		assertEquals("78.0", ((EditText) dialog.findViewById(R.id.today_weight_edit)).getText().toString());
		checkIn(dialog, "77.5", "吃太多了");

		assertTrue(stored("Samba_Diary", user + "_" + day(0)).contains("Blog=吃太多了\n"));
		// The day's check-in is an attribute named by the day's millis, holding the fund and the
		// weight as JSON.
		assertEquals(day(0) + "={\"angelFund\":\"" + saved + "\",\"weight\":\"77.5\"}\n",
				stored("Samba_PlanDetail", plan + "_DailyCheckIn"));
		assertTrue(stored("User", user).contains("Weight=77.5\n"));
		assertEquals("日誌: [吃太多了]\n晚餐: [火鍋 1.0 份 2000.0]\n", list(home));
		// 2000 eaten is what these inputs give, and the sad flag is what this test asserts for
		// them.
		assertEquals(R.drawable.sad_36, shadowOf(((ImageView) home.findViewById(R.id.checkinFlag_view)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void checkingInAPastDayUpdatesTheFundProfit() throws Exception {
		// The plan is made yesterday, so yesterday is its first day and still open for a check-in.
		planAge = 1;
		diary(day(-1), "Dinner", record("f4", "火鍋", "", 1.0, "份", 1000.0), "Blog", "昨天");
		DiaryHome home = open(day(-1));
		assertEquals(label(day(-1)), text(home, R.id.pickTime));
		assertEquals("0.0", text(home, R.id.angelFundProfit_view));
		double remain = SambaRepository.dailySuggestedCalories - 1000;

		click(home, R.string.diary_checkin);
		// With these inputs a warning about the REE comes first; its positive button leads on to
		// the check-in dialog.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // past the REE warning
		checkIn(ShadowAlertDialog.getLatestAlertDialog(), "79", "昨天吃得少");

		assertEquals("" + remain, text(home, R.id.angelFundProfit_view));
		assertTrue(stored("Samba_PlanDetail", plan + "_DailyCheckIn").startsWith(day(-1) + "="));
		assertTrue(stored("Samba_Diary", user + "_" + day(-1)).contains("Blog=昨天吃得少\n"));
		// The user's weight is still 78 after a past day's check-in of 79.
		assertTrue(stored("User", user).contains("Weight=78\n"));
		assertEquals("日誌: [昨天吃得少]\n晚餐: [火鍋 1.0 份 1000.0]\n", list(home));
	}

	@Test
	public void warnsWhenTheReeIsAboveTheDaysIntake() throws Exception {
		diary(day(0), meals());
		DiaryHome home = open();

		click(home, R.string.diary_checkin);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// 990 eaten with 250 burned brings up this warning.
		assertEquals(home.getString(R.string.warn_ree_bigger_savedcal), shadowOf(warning).getMessage().toString());
		press(warning, DialogInterface.BUTTON_NEGATIVE);
		// The negative button opens no check-in dialog, so the warning is still the latest, and no
		// check-in is written.
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", stored("Samba_PlanDetail", plan + "_DailyCheckIn"));
	}

	@Test
	public void opensTheMealAndExerciseRecords() throws Exception {
		DiaryHome home = open();

		click(home, R.string.diary_meal_records);
		assertEquals(DiaryMealHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(home, R.string.diary_exercise_records);
		// Each button starts its records activity; the latest started activity is read after each
		// click.
		assertEquals(DiaryExerciseHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- the rules they rest on ----

	@Test
	public void returningFromTheRecordsKeepsTheShownDay() throws Exception {
		diary(day(-1), "Dinner", record("f4", "火鍋", "", 1.0, "份", 900.0));
		DiaryHome home = open();
		click(home, R.string.diary_yesterday);
		click(home, R.string.diary_meal_records);

		ActivityController<DiaryHome> controller = started.get(0);
		// Leaves the diary and comes back to it, as after returning from the meal records.
		controller.pause().stop().restart().resume();
		settle();

		assertEquals(label(day(-1)), text(home, R.id.pickTime));
		assertEquals("晚餐: [火鍋 1.0 份 900.0]\n", list(home));
		assertEquals("3/100", text(home, R.id.today_plan_progess_view));
		home.findViewById(R.id.pickTime).performClick();
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the picker's date becomes that day's midnight and can
		// equal day(-1).
		c.clear();
		c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		assertEquals(day(-1), c.getTimeInMillis());
	}

	@Test
	public void theListKeepsItsRowsUntilAnotherDayIsFetched() throws Exception {
		diary(day(0), meals());
		diary(day(-1), "Dinner", record("f4", "火鍋", "", 1.0, "份", 900.0));
		DiaryHome home = open();
		String today = list(home);

		// The click's background work finishes while its result waits on the main looper, so the
		// old rows should still be showing.
		offUiThread(() -> find(home.getWindow().getDecorView(), home.getString(R.string.diary_yesterday)).performClick());
		assertEquals(today, list(home));
		// Running the looper lets the result arrive and the list change to day -1.
		settle();
		assertEquals("晚餐: [火鍋 1.0 份 900.0]\n", list(home));
	}

	@Test
	public void checkingInTodayWithoutAWeightAsksForItAndWritesNothing() throws Exception {
		diary(day(0), "Dinner", record("f4", "火鍋", "", 1.0, "份", 2000.0), "Blog", "早上");
		DiaryHome home = open();

		click(home, R.string.diary_checkin);
		checkIn(ShadowAlertDialog.getLatestAlertDialog(), "", "吃太多了");

		// Without a weight, the dialog only shows a toast, and none of blog, check-in or user
		// weight is written.
		assertEquals(home.getString(R.string.message_enter_weight), ShadowToast.getTextOfLatestToast());
		assertTrue(stored("Samba_Diary", user + "_" + day(0)).contains("Blog=早上\n"));
		assertEquals("", stored("Samba_PlanDetail", plan + "_DailyCheckIn"));
		assertTrue(stored("User", user).contains("Weight=78\n"));
	}

	@Test
	public void refusesDaysAfterTodayAndBeforeThePlan() throws Exception {
		DiaryHome home = open();
		String message = home.getString(R.string.message_tomorrow_is_not_yet_happen);

		click(home, R.string.diary_tomorrow);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pick(home, day(1));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(label(day(0)), text(home, R.id.pickTime));

		// From today, yesterday is clicked four times: days -1, -2 and -3 are accepted, and the
		// fourth click is refused because the plan starts on day -3.
		for (int i = 0; i < 4; i++)
			click(home, R.string.diary_yesterday);
		assertEquals(home.getString(R.string.message_plan_is_not_yet_created), ShadowToast.getTextOfLatestToast());
		assertEquals(label(day(-3)), text(home, R.id.pickTime));
		ShadowToast.reset();
		pick(home, day(-4));
		assertEquals(home.getString(R.string.message_plan_is_not_yet_created), ShadowToast.getTextOfLatestToast());
		assertEquals(label(day(-3)), text(home, R.id.pickTime));
	}

	@Test
	public void aCheckedInDayIsSavedAgainFromItsNewRemainder() throws Exception {
		// A check-in already stored for today with a fund of 100 and weight 77.
		put("Samba_PlanDetail", plan + "_DailyCheckIn", "" + day(0), "{\"angelFund\":\"100\",\"weight\":\"77\"}");
		diary(day(0), "Dinner", record("f4", "火鍋", "", 1.0, "份", 1000.0), "Blog", "早上量過");
		DiaryHome home = open();
		double saved = (double) Math.round(SambaRepository.planDailySavedCalorieGain + SambaRepository.dailySuggestedCalories - 1000);

		// Opening the screen rewrites the stored fund from today's figures and keeps the weight.
		assertEquals(day(0) + "={\"angelFund\":\"" + saved + "\",\"weight\":\"77\"}\n",
				stored("Samba_PlanDetail", plan + "_DailyCheckIn"));
		assertEquals(R.drawable.happy_36, shadowOf(((ImageView) home.findViewById(R.id.checkinFlag_view)).getDrawable()).getCreatedFromResId());
		ExpandableListView view = home.getExpandableListView();
		// Group 0, child 0 is the blog row, and it opens the check-in dialog filled from the
		// stored check-in.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("77.0", ((EditText) dialog.findViewById(R.id.today_weight_edit)).getText().toString());
		assertEquals("早上量過", ((EditText) dialog.findViewById(R.id.blog_edit)).getText().toString());
	}

	@Test
	public void changingAnExerciseScalesItsCaloriesAndKeepsItAnExercise() throws Exception {
		diary(day(0), meals());
		DiaryHome home = open();

		AlertDialog change = tapRecord(home, 3, 0, 0);
		assertEquals(home.getString(R.string.message_exercise_amount), ((TextView) change.findViewById(R.id.amount_view)).getText().toString());
		EditText amount = change.findViewById(R.id.amount_edit), calories = change.findViewById(R.id.calories_edit);
		amount.setText("");
		// An empty amount recalculates to 0 calories.
		change.findViewById(R.id.recaculateBtn).performClick();
		assertEquals("0", calories.getText().toString());
		amount.setText("45");
		change.findViewById(R.id.recaculateBtn).performClick();
		// 45 minutes instead of 30 gives 374.9 here.
		assertEquals("374.9", calories.getText().toString());
		press(change, DialogInterface.BUTTON_POSITIVE);

		// The changed exercise is rewritten at the end, still under Exercise.
		assertTrue(stored("Samba_Diary", user + "_" + day(0)).endsWith("Exercise=" + record("e1", "慢跑", "河濱公園", 45.0, "分鐘", 374.9) + "\n"));
		assertEquals("374.9", text(home, R.id.today_exercise_earned_view));
		// The favourites box is left unticked, so nothing is added.
		assertEquals("", stored("Samba_My_Favorite", user));
	}

	@Test
	public void withoutAUserThePlanIsNotFetchedAndAnErrorShows() throws Exception {
		// Removes the stored user id so the screen opens with no user.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().remove("useruuid").commit();
		ActivityController<DiaryHome> controller = Robolectric.buildActivity(DiaryHome.class, new Intent(app, DiaryHome.class)).setup();
		started.add(controller);
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals(app.getString(R.string.error_program_logic), ShadowToast.getTextOfLatestToast());
		// No plan fetch, so the list adapter is never set.
		assertNull(controller.get().getExpandableListAdapter());
	}
}
