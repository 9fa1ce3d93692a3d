/*
 * Drives the plan screens under Robolectric against the in-memory SimpleDB stub, each test for a
 * fresh random user whose store items it seeds or reads back. Robolectric only records a
 * startActivityForResult, so the helpers start the recorded intent as the next screen and pass
 * each screen's result code back to the screen that asked with receiveResult. The tests share
 * static state: SambaRepository's cached plan fields, MakePlan.planUUID and the "WeightPlan"
 * preferences. setUp resets that state before each test, and tearDown destroys the screens,
 * provisions the store again and deletes the user's items.
 */
package com.valrevan.plan;

import static com.valrevan.core.database.StoreData.waitFor;
import static com.valrevan.core.database.StoreData.day;
import static com.valrevan.core.database.StoreData.store;
import static com.valrevan.ScreenTexts.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.valrevan.R;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.dashboard.DashboardSambaFundTab;
import com.valrevan.diary.DiaryHome;
import com.valrevan.profile.UserBasicInfoTab;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PlanHome, the profile form and MakePlan, opened as the app opens them, on data in the store. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

	/**
	 * Every domain the tests write to; tearDown looks for the user's items only in these.
	 */
	private static final String[] DOMAINS = { "User", "Samba_Plans", "Samba_PlanDetail" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The stub keeps one static store for every client instance, so this client sees what the
	 * screens wrote.
	 */
	private final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	/**
	 * A new id for each test keeps the items of different tests apart, and tearDown finds them by
	 * this id.
	 */
	private final String user = "u-" + UUID.randomUUID();
	/**
	 * The plan that existingPlan seeds; its detail item is named oldPlan + "_PlanInfo".
	 */
	private final String oldPlan = user + "-plan";
	/**
	 * Every controller that start() built, so tearDown can take each one through pause, stop and
	 * destroy.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * The plan flags the screens keep: is_created, is_re_created and plan.deadline, as the tests
	 * read them.
	 */
	private final SharedPreferences planPrefs = app.getSharedPreferences("WeightPlan", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		// The seeded items and the asserted ones are all keyed by this id, so it is stored before
		// any screen starts.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("useruuid", user).commit();
		// With is_created cleared, PlanHome takes the first-plan path unless existingPlan sets it
		// again.
		planPrefs.edit().clear().commit();
		// These fields are static and survive from test to test within one run. Clearing
		// isPlanInfoCached makes the screens fetch again, as
		// fetchDialogsCloseAfterARestartAndWithTheirScreen relies on.
		SambaRepository.isPlanInfoCached = false;
		SambaRepository.currentPlanUUID = "";
		SambaRepository.weight = SambaRepository.firstday_weight = SambaRepository.target_weight = 0;
		SambaRepository.height = SambaRepository.sex = SambaRepository.lifestyle = SambaRepository.exec_days = 0;
		SambaRepository.birthDate = SambaRepository.createDate = 0;
	}

	@After
	public void tearDown() {
		// Destroys each started screen so its dialogs and lifecycle work end before the next test.
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		// Creates the domains again, including Samba_PlanDetail, which
		// aPlanThatCannotBeSavedStaysOpenToTryAgain deletes. Without this, the select below would
		// throw NoSuchDomain.
		AmazonSimpleDBClient.provision();
		// The user's own items and the seeded plan carry the id in their names. A plan made during
		// a test is named by MakePlan.planUUID, so it is found by its userUUID attribute instead.
		for (String domain : DOMAINS)
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + domain + " where itemName() like '%"
					+ user + "%' or `userUUID` = '" + user + "'")).getItems())
				sdb.deleteAttributes(new DeleteAttributesRequest(domain, item.getName()));
	}

	/**
	 * setup() runs create, start and resume. idle() then runs whatever those steps posted to the
	 * main looper before the screen is returned.
	 */
	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Takes the next startActivityForResult that the shadow recorded and checks its target and
	 * request code. The caller uses the intent to start that screen and later to hand its result
	 * back.
	 */
	private static IntentForResult next(Activity from, Class<?> screen, int requestCode) {
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next;
	}

	/** PlanHome as the home screen's menu opens it. */
	private PlanHome planHome() throws Exception {
		PlanHome home = start(PlanHome.class, new Intent(app, PlanHome.class));
		// With no plan there is nothing to fetch, so this returns at once. Otherwise it waits
		// until the fetched target weight fills its view.
		waitFor(() -> !planPrefs.getBoolean("is_created", false) || text(home, R.id.target_weight_view).length() > 0);
		return home;
	}

	/** Answers PlanHome's update or recreate question with yes. */
	private static void confirm(PlanHome home, int button) {
		// The button is found by its text. Yes is then pressed on the dialog that was just shown,
		// and idle() lets the dialog's handler start the form.
		click(home, button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * From the form PlanHome opened, on through MakePlan with its rate slider at rate (tenths of a kg a
	 * week), and each result handed back as Android hands it.
	 */
	private MakePlan makePlan(PlanHome home, IntentForResult toForm, UserBasicInfoTab form, int rate) throws Exception {
		// The profile form's next step opens MakePlan with a request code of its own.
		click(form, R.string.plan_next_step);
		IntentForResult toPlan = next(form, MakePlan.class, UserBasicInfoTab.Activity_Result_CREATE_PLAN);
		MakePlan make = start(MakePlan.class, toPlan.intent);
		slide(make, R.id.lose_weight_rate, rate);
		click(make, R.string.plan_complete);
		// Saving can end after the click returns, so this waits for MakePlan to finish before its
		// result code is read.
		waitFor(make::isFinishing);
		// Passes MakePlan's result to the form as Android would; the form must then finish, or the
		// chain back to PlanHome breaks.
		shadowOf(form).receiveResult(toPlan.intent, shadowOf(make).getResultCode(), null);
		assertTrue(form.isFinishing());
		// The form's result reaches PlanHome, which then reloads and shows the plan.
		shadowOf(home).receiveResult(toForm.intent, shadowOf(form).getResultCode(), null);
		return make;
	}

	/** A user with a plan of 80 to 70 kg in 100 days, made 10 days ago. */
	private void existingPlan() {
		Calendar born = Calendar.getInstance();
		// The birth date is set thirty years back, so the age used in the plan's calorie figures
		// stays fixed whatever the date of the run.
		born.add(Calendar.YEAR, -30);
		// Today's 78 kg, against the plan's first-day weight of 80, lets the tests tell the two
		// values apart.
		put("User", user, "BirthdayInMillion", "" + born.getTimeInMillis(), "Height", "175", "Weight", "78", "Lifestyle",
				"1", "Sex", "1");
		put("Samba_Plans", user, "CurrentPlan", oldPlan);
		put("Samba_PlanDetail", oldPlan + "_PlanInfo", "Created_Date", "" + day(-10), "Target_Weight", "70",
				"FirstDay_Weight", "80", "Execution_Days", "100");
		// With is_created true, PlanHome fetches the plan and offers the update or recreate choice
		// instead of opening the form.
		planPrefs.edit().putBoolean("is_created", true).commit();
	}

	@Test
	public void makesAFirstPlanThatPlanHomeThenShows() throws Exception {
		// With no plan, PlanHome opens the form by itself, with the request code for a new plan.
		PlanHome home = planHome();
		IntentForResult toForm = next(home, UserBasicInfoTab.class, PlanHome.Activity_Result_CREATE_PLAN);
		UserBasicInfoTab form = start(UserBasicInfoTab.class, toForm.intent);
		((SeekBar) form.findViewById(R.id.height_input)).setProgress(30);
		((SeekBar) form.findViewById(R.id.weight_input)).setProgress(450);
		form.findViewById(R.id.maleRadio).performClick();
		((Spinner) form.findViewById(R.id.lifestyle_spinner)).setSelection(2);
		// Weight progress 450 shows as 80.0 kg, and height progress 30 is saved as 170, as the
		// profile checks below show.
		assertEquals("80.0", text(form, R.id.weight_input_view));

		// A rate of 5 means 0.5 kg a week.
		makePlan(home, toForm, form, 5);

		// The form's choices are stored in the User item: maleRadio gives Sex 1, and spinner
		// position 2 gives Lifestyle 2.
		Map<String, String> profile = item("User", user);
		assertEquals("80.0", profile.get("Weight"));
		assertEquals("170", profile.get("Height"));
		assertEquals("1", profile.get("Sex"));
		assertEquals("2", profile.get("Lifestyle"));
		// The new plan becomes the user's current plan.
		assertEquals(MakePlan.planUUID, item("Samba_Plans", user).get("CurrentPlan"));
		// 0.5 kg a week (0.07 a day) for the default 30 days moves the target from 79.7 to 77.9
		Map<String, String> plan = item("Samba_PlanDetail", MakePlan.planUUID + "_PlanInfo");
		assertEquals("77.9", plan.get("Target_Weight"));
		assertEquals("80.0", plan.get("FirstDay_Weight"));
		// No length was chosen, so the default 30 days is kept.
		assertEquals("30", plan.get("Execution_Days"));
		assertEquals("" + day(0), plan.get("Created_Date"));
		assertEquals(user, plan.get("userUUID"));
		assertTrue(planPrefs.getBoolean("is_created", false));
		assertFalse(planPrefs.getBoolean("is_re_created", true));
		// The deadline is 30 days after today.
		assertEquals(day(30), planPrefs.getLong("plan.deadline", 0));
		assertEquals(app.getString(R.string.message_makenewplansuccess), ShadowToast.getTextOfLatestToast());

		// PlanHome stays open and shows the saved plan once the results come back.
		assertFalse(home.isFinishing());
		assertEquals("77.9", text(home, R.id.target_weight_view));
		assertEquals("30", text(home, R.id.execution_days_view));
		assertEquals("170", text(home, R.id.height_input_view));
		assertEquals("80.0", text(home, R.id.weight_view_value));
		// Sex 1 is shown with this label.
		assertEquals("男", text(home, R.id.sex_view));
		assertEquals(app.getResources().getStringArray(R.array.lifestyle_array)[2], text(home, R.id.lifestyle_view));

		// the fund tab, filled from the cache, shows this plan: 2.1 kg × 7700 in 30 days
		DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();
		DashboardSambaFundTab fund = start(DashboardSambaFundTab.class, new Intent(app, DashboardSambaFundTab.class));
		// 77.9 is 2.1 kg below 80.0, and 2.1 × 7700 gives 16170 kcal.
		assertEquals("16170.0", text(fund, R.id.loseweight_total_cal_view_value));
		// Spread over 30 days, that is 16170 / 30 = 539 kcal a day.
		assertEquals("539.0", text(fund, R.id.daily_required_loseweight_cal_view_value));
	}

	@Test
	public void updatesThePlanKeepingIt() throws Exception {
		existingPlan();
		PlanHome home = planHome();
		// The stored target "70" is shown as 70.0.
		assertEquals("70.0", text(home, R.id.target_weight_view));
		confirm(home, R.string.plan_update);
		// Update opens the form with request code 1.
		IntentForResult toForm = next(home, UserBasicInfoTab.class, 1);
		UserBasicInfoTab form = start(UserBasicInfoTab.class, toForm.intent);
		// The form starts with the stored weight of 78 kg.
		assertEquals("78.0", text(form, R.id.weight_input_view));

		makePlan(home, toForm, form, 5);

		// Updating keeps the plan id and its creation date.
		assertEquals(oldPlan, MakePlan.planUUID);
		assertEquals(oldPlan, item("Samba_Plans", user).get("CurrentPlan"));
		Map<String, String> plan = item("Samba_PlanDetail", oldPlan + "_PlanInfo");
		assertEquals("" + day(-10), plan.get("Created_Date"));
		// from today's 78 kg, 0.07 kg a day for 100 days
		assertEquals("71.0", plan.get("Target_Weight"));
		// 78 less 0.07 × 100 gives 71.0, as the comment above says.
		assertEquals(app.getString(R.string.message_modifiedplansuccess), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertEquals("71.0", text(home, R.id.target_weight_view));
	}

	@Test
	public void recreatesAPlanFromToday() throws Exception {
		existingPlan();
		PlanHome home = planHome();
		confirm(home, R.string.plan_recreate);
		IntentForResult toForm = next(home, UserBasicInfoTab.class, PlanHome.Activity_Result_CREATE_PLAN);
		UserBasicInfoTab form = start(UserBasicInfoTab.class, toForm.intent);

		makePlan(home, toForm, form, 5);

		// Recreating makes a new plan with a new id, dated today.
		assertNotEquals(oldPlan, MakePlan.planUUID);
		assertEquals(MakePlan.planUUID, item("Samba_Plans", user).get("CurrentPlan"));
		Map<String, String> plan = item("Samba_PlanDetail", MakePlan.planUUID + "_PlanInfo");
		assertEquals("" + day(0), plan.get("Created_Date"));
		// The first-day weight is today's 78 kg, not the old plan's 80.
		assertEquals("78.0", plan.get("FirstDay_Weight"));
		// The old plan's detail item is left as it was.
		assertEquals("70", item("Samba_PlanDetail", oldPlan + "_PlanInfo").get("Target_Weight"));
		assertEquals(app.getString(R.string.message_makenewplansuccess), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// The creation date is shown in the same yyyy/MMM/dd pattern that today() formats.
		assertEquals(today(), text(home, R.id.created_date_view));
	}

	@Test
	public void aChoiceAtOrBelowTheBmrIsRefusedAndBackingOutClosesPlanHome() throws Exception {
		existingPlan();
		PlanHome home = planHome();
		confirm(home, R.string.plan_update);
		IntentForResult toForm = next(home, UserBasicInfoTab.class, 1);
		UserBasicInfoTab form = start(UserBasicInfoTab.class, toForm.intent);
		click(form, R.string.plan_next_step);
		IntentForResult toPlan = next(form, MakePlan.class, UserBasicInfoTab.Activity_Result_CREATE_PLAN);
		MakePlan make = start(MakePlan.class, toPlan.intent);
		// This is the target before the slider is moved.
		assertEquals("77.0", text(make, R.id.target_weight_view));

		// 0.6 kg a week, 9 kg in the 90 days left, takes 770 kcal a day off 2483: below the BMR of 1806
		slide(make, R.id.lose_weight_rate, 6);
		// The warning names the 0.6 kg threshold, followed by the app's below-BMR text.
		assertEquals("依照您的體質，每週減重超過0.6公斤，" + app.getString(R.string.lower_then_bmr),
				text(make, R.id.loseweight_warn_view));
		assertEquals("77.0", text(make, R.id.target_weight_view));
		// Completing with that rate is refused with a dialog, MakePlan stays open and the stored
		// plan is unchanged.
		click(make, R.string.plan_complete);
		assertEquals(app.getString(R.string.lose_too_many_weight),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(make.isFinishing());
		assertEquals("70", item("Samba_PlanDetail", oldPlan + "_PlanInfo").get("Target_Weight"));

		// 0.5 kg a week stays above it and clears the warning
		slide(make, R.id.lose_weight_rate, 5);
		// Moving back below the threshold clears the warning and sets the target again.
		assertEquals("", text(make, R.id.loseweight_warn_view));
		assertEquals("71.0", text(make, R.id.target_weight_view));

		// back from MakePlan keeps the form; back from the form closes PlanHome
		click(make, R.string.btn_back);
		// The result of MakePlan's back button does not close the form.
		shadowOf(form).receiveResult(toPlan.intent, shadowOf(make).getResultCode(), null);
		assertFalse(form.isFinishing());
		click(form, R.string.btn_back);
		shadowOf(home).receiveResult(toForm.intent, shadowOf(form).getResultCode(), null);
		// The result of the form's back button closes PlanHome.
		assertTrue(home.isFinishing());
	}

	@Test
	public void aPlanThatCannotBeSavedStaysOpenToTryAgain() throws Exception {
		PlanHome home = planHome();
		UserBasicInfoTab form = start(UserBasicInfoTab.class, next(home, UserBasicInfoTab.class, PlanHome.Activity_Result_CREATE_PLAN).intent);
		click(form, R.string.plan_next_step);
		MakePlan make = start(MakePlan.class, next(form, MakePlan.class, UserBasicInfoTab.Activity_Result_CREATE_PLAN).intent);
		// Without this domain the save fails in the stub with NoSuchDomain.
		sdb.deleteDomain(new DeleteDomainRequest("Samba_PlanDetail"));
		click(make, R.string.plan_complete);
		// Waits until the saving progress dialog has closed and the error shows.
		waitFor(() -> !progressShows());
		assertEquals(app.getString(R.string.error_backend_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(make.isFinishing());
		// A failed save leaves no plan marked as created and nothing cached.
		assertFalse(planPrefs.getBoolean("is_created", false));
		assertFalse(SambaRepository.isPlanInfoCached);

		// Provisioning creates the domain again, so the second try saves and MakePlan finishes.
		AmazonSimpleDBClient.provision();
		click(make, R.string.plan_complete);
		waitFor(make::isFinishing);
		assertTrue(planPrefs.getBoolean("is_created", false));
	}

	@Test
	public void fetchDialogsCloseAfterARestartAndWithTheirScreen() throws Exception {
		existingPlan();
		// each screen goes to the background and back, or is closed, before its fetch ends
		synchronized (store()) {
			// The screen goes through restart, then destroy, while its fetch is blocked. No
			// progress dialog may outlive the screen.
			Robolectric.buildActivity(UserBasicInfoTab.class).setup().pause().stop().restart().start().resume().pause().stop().destroy();
			assertFalse(progressShows());
		}
		// Once the block releases the store, the fetch still ends and fills the cache.
		waitFor(() -> SambaRepository.isPlanInfoCached);
		// Clearing the flag makes the next screen fetch again.
		SambaRepository.isPlanInfoCached = false;
		ActivityController<PlanHome> home = Robolectric.buildActivity(PlanHome.class, new Intent(app, PlanHome.class));
		synchronized (store()) {
			// Restarting during the fetch leaves a dialog that must close when the fetch ends and
			// the values show.
			home.setup().pause().stop().restart().start().resume();
		}
		waitFor(() -> !progressShows());
		assertEquals("70.0", text(home.get(), R.id.target_weight_view));

		SambaRepository.isPlanInfoCached = false;
		synchronized (store()) {
			// Closing the screen during a fetch leaves no dialog, and the fetch still fills the
			// cache.
			home.pause().stop().restart().start().resume().pause().stop().destroy();
			assertFalse(progressShows());
		}
		waitFor(() -> SambaRepository.isPlanInfoCached);
	}

	/** Whether a progress dialog still shows, blocking the screen. */
	private static boolean progressShows() {
		// getShownDialogs also lists dialogs that were shown and later dismissed, so isShowing is
		// checked as well.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	private static String today() {
		// The same pattern the created date view uses, applied to today.
		return android.text.format.DateFormat.format("yyyy/MMM/dd", day(0)).toString();
	}

	private static void slide(Activity screen, int id, int progress) {
		SeekBar bar = screen.findViewById(id);
		// setProgress reports a change with fromUser false, so the listener is called again with
		// true, as a drag would call it.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	private static void click(Activity screen, int text) {
		// Finds the view under the decor view that shows this text, clicks it, then runs the
		// main-looper tasks the click posted.
		find(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
		idle();
	}


	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void put(String domain, String item, String... nameValues) {
		List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
		// Names and values alternate in nameValues, so the list must have an even length.
		for (int i = 0; i < nameValues.length; i += 2)
			attributes.add(new ReplaceableAttribute().withName(nameValues[i]).withValue(nameValues[i + 1]));
		sdb.putAttributes(new PutAttributesRequest(domain, item, attributes));
	}

	/**
	 * Keeps one value for each name, the last one returned. A missing item gives an empty map, so
	 * get returns null.
	 */
	private Map<String, String> item(String domain, String item) {
		Map<String, String> map = new HashMap<String, String>();
		for (Attribute attribute : sdb.getAttributes(new GetAttributesRequest(domain, item)).getAttributes())
			map.put(attribute.getName(), attribute.getValue());
		return map;
	}


	private static void idle() {
		// Runs only the tasks queued on the main looper; work on other threads needs waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
