/*
 * Robolectric tests of the diary's food and exercise screens, run against a store the test also
 * reads and writes through its own SimpleDB client. Each test seeds items, starts a screen with
 * the intent its home would give it, taps rows and dialog items, and then checks both the
 * on-screen rows and what reached the store. A single Kind value per record type holds the domain
 * names, attribute name, preference key, favorites limit and screen classes, so each private job
 * runs unchanged for foods and for exercises. Every test gets a fresh random user id in setUp.
 * tearDown destroys the screens that test started and deletes the items keyed by that user from
 * every domain.
 */
package com.valrevan.diary;

import static com.valrevan.core.database.StoreData.waitFor;
import static com.valrevan.core.database.StoreData.offUiThread;
import static com.valrevan.ScreenTexts.find;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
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

/** Meal and exercise records: each screen opened with the intent the app gives it, on data in the store. */
@RunWith(RobolectricTestRunner.class)
public class DiaryRecordsTest {

	/** What differs between the food and the exercise screens. */
	private static final class Kind {
		/**
		 * shared is the domain of the service's items, and own is derived from it; attr is the
		 * attribute name under which favorites are stored in Samba_My_Favorite, and countPref is
		 * the preference that holds the favorites count.
		 */
		final String shared, own, attr, countPref;
		/**
		 * limit is the favorites count that still lets one more in, limitText is the message shown
		 * past it, and the two ids are the name field and unit spinner of the create screen.
		 */
		final int limit, limitText, nameId, unitSpinnerId;
		final Class<? extends Activity> home, categories, create;
		final Class<? extends ListActivity> tabs, search;
		final String extra, searchKey;

		Kind(String shared, String attr, String countPref, int limit, int limitText, int nameId, int unitSpinnerId,
				Class<? extends Activity> home, Class<? extends Activity> categories, Class<? extends Activity> create,
				Class<? extends ListActivity> tabs, Class<? extends ListActivity> search, String extra, String searchKey) {
			// own is shared plus "_User", so "Samba_Food" gives "Samba_Food_User", which is one of
			// the domains tearDown sweeps.
			this.shared = shared; this.own = shared + "_User"; this.attr = attr; this.countPref = countPref;
			this.limit = limit; this.limitText = limitText; this.nameId = nameId; this.unitSpinnerId = unitSpinnerId;
			this.home = home; this.categories = categories; this.create = create; this.tabs = tabs;
			this.search = search; this.extra = extra; this.searchKey = searchKey;
		}
	}

	/**
	 * Foods allow a favorites count of 50 and exercises 15; foundToFavorites checks the step from
	 * limit to limit + 1.
	 */
	private static final Kind FOOD = new Kind("Samba_Food", "Food", "favfoodcount", 50,
			R.string.message_exceed_myfavorite_food_count, R.id.foodname_edit, R.id.foodunit_spinner, DiaryMealHome.class,
			DiaryMealCategoriesTab.class, CreateFoodDialogActivity.class, DiaryMealHomeTabs.class,
			DiaryMealSearchResult.class, DiaryMealHome.INTENT_EXTRA_NAME, DiaryMealHome.Intent_Key_SearchKey);
	private static final Kind EXERCISE = new Kind("Samba_Exercise", "Exercise", "favexercisecount", 15,
			R.string.message_exceed_myfavorite_exercise_count, R.id.exercisename_edit, R.id.exerciseunit_spinner,
			DiaryExerciseHome.class, DiaryExerciseCategoriesTab.class, CreateExerciseDialogActivity.class,
			DiaryExerciseHomeTabs.class, DiaryExerciseSearchResult.class, DiaryExerciseHome.INTENT_EXTRA_NAME,
			DiaryExerciseHome.Intent_Key_SearchKey);
	/**
	 * diary() reads index n as the attribute for meal spinner position n, so meal 1, as used in
	 * foundToDiary, is read back under "Lunch".
	 */
	private static final String[] MEALS = { "Breakfast", "Lunch", "Afternoontea", "Dinner", "Nightsnack", "Snack" };
	private static final String[] DOMAINS = { "User", "Samba_Diary", "Samba_Food", "Samba_Food_User", "Samba_Exercise",
			"Samba_Exercise_User", "Samba_My_Favorite", "Samba_Tags" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The client is built without credentials; it reaches the same store the screens use, because
	 * the tests seed through it and see the results on screen.
	 */
	private final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	/**
	 * A per-test random id keeps this test's items apart from those of any other test, both in the
	 * selects and in the cleanup.
	 */
	private final String user = "u-" + UUID.randomUUID();
	/**
	 * Every controller from start() is kept here so controller() can find a screen's controller
	 * and tearDown can destroy it.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The screens look up the current user under this key, so every item they write carries
		// this test's id.
		prefs = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		prefs.edit().putString("useruuid", user).commit();
		// diary() reads the item named user_currentDate, so the date is fixed before any screen
		// saves.
		DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();
		// the tabs' cached lists and flags outlive their screens
		for (String f : new String[] { "favoriteFoodList", "selfDefinedfoodList" })
			cached(DiaryMealHomeTabs.class, f).clear();
		for (String f : new String[] { "favoriteExerciseList", "selfDefinedExerciseList" })
			cached(DiaryExerciseHomeTabs.class, f).clear();
		// Both refresh flags are cleared so that only a test which sets one, as refetch does,
		// triggers a reload.
		DiaryMealHomeTabs.selfDefinedRequiredRefreshUI = DiaryMealHomeTabs.myFavoriterequiredRefreshUI = false;
		DiaryExerciseHomeTabs.selfDefinedRequiredRefreshUI = DiaryExerciseHomeTabs.myFavoriterequiredRefreshUI = false;
	}

	@After
	public void tearDown() {
		// Screens are paused, stopped and destroyed before the store is cleaned.
		for (ActivityController<?> c : started)
			c.pause().stop().destroy();
		AmazonSimpleDBClient.provision(); // the service's domains and content, should a test have deleted them
		// An item is removed if its name contains the user id (key-user items, the user's
		// favorites item, user_date diary items) or if its UserUUID is the user; a delete request
		// with no attributes removes the whole item.
		for (String d : DOMAINS)
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + d + " where itemName() like '%"
					+ user + "%' or UserUUID = '" + user + "'")).getItems())
				sdb.deleteAttributes(new DeleteAttributesRequest(d, item.getName()));
	}

	// ---- jobs, foods then exercises ----

	/** The groups and tags of the service's content; a tag lists its items. */
	@Test
	public void foodCategoryOpensItsFoods() throws Exception {
		// The expected list alternates each group with its tags, in display order. The click at
		// flat position 6 opens the seventh string, and the search then lists the items that carry
		// that tag.
		category(FOOD, asList("主食", "米飯", "麵食", "麵包", "蔬果", "蔬菜", "水果", "飲料", "茶飲", "乳品"), 6,
				asList("香蕉", "蘋果"));
	}

	@Test
	public void exerciseCategoryOpensItsExercises() throws Exception {
		category(EXERCISE, asList("有氧運動", "走路", "跑步", "游泳", "單車", "球類運動", "籃球", "羽球", "桌球"), 6,
				asList("打籃球"));
	}

	@Test
	public void foodSearchListsOwnFoodsFirst() throws Exception {
		keywordSearch(FOOD, R.string.diary_search);
	}

	@Test
	public void exerciseSearchListsOwnExercisesFirst() throws Exception {
		keywordSearch(EXERCISE, R.string.diary_search);
	}

	@Test
	public void foundFoodGoesToDiaryForChosenMeal() throws Exception {
		foundToDiary(FOOD);
	}

	@Test
	public void foundExerciseGoesToDiary() throws Exception {
		foundToDiary(EXERCISE);
	}

	@Test
	public void foundFoodGoesToFavoritesUpToTheLimit() throws Exception {
		foundToFavorites(FOOD);
	}

	@Test
	public void foundExerciseGoesToFavoritesUpToTheLimit() throws Exception {
		foundToFavorites(EXERCISE);
	}

	@Test
	public void favoriteFoodsGoToDiaryAndAreRemoved() throws Exception {
		favoritesTab(FOOD);
	}

	@Test
	public void favoriteExercisesGoToDiaryAndAreRemoved() throws Exception {
		favoritesTab(EXERCISE);
	}

	@Test
	public void ownFoodIsCreatedFromItsTab() throws Exception {
		// Tab 1 is the own-items tab; with nothing stored, it shows only the row for adding a
		// record.
		ListActivity tab = tab(FOOD, 1);
		assertEquals(asList(app.getString(R.string.add_record_to_self_db)), rows(tab));
		click(tab, 0);
		IntentForResult asked = shadowOf(tab).getNextStartedActivityForResult();
		create(FOOD, asked.intent, "碗");
		// The tab only refetches on resume, so the new row is awaited rather than read at once.
		resumeWithResult(tab, asked.intent);
		waitFor(() -> rows(tab).size() == 2);
		// Row 0 stays the add row. The name typed as " 地瓜 " comes back trimmed.
		assertEquals("地瓜", rows(tab).get(1));
	}

	@Test
	public void ownExerciseIsCreatedFromTheHome() throws Exception {
		ListActivity tab = tab(EXERCISE, 1);
		// The tab is paused, as it would be behind the home while the create screen is open.
		controller(tab).pause();
		DiaryExerciseHome home = (DiaryExerciseHome) start(EXERCISE.home, new Intent(app, EXERCISE.home));
		click(home, R.string.diary_create_exercise);
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		create(EXERCISE, asked.intent, "小時");
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
		// After the create result, the home switches to tab 2.
		assertEquals(2, home.getTabHost().getCurrentTab());
		// The tab gets no result of its own here; resuming it alone must bring in the new item.
		resumeWithResult(tab, null);
		waitFor(() -> rows(tab).size() == 2);
		assertEquals("地瓜", rows(tab).get(1));
	}

	@Test
	public void ownFoodsGoToFavoritesAndDiaryAndAreDeleted() throws Exception {
		ownTab(FOOD);
	}

	@Test
	public void ownExercisesGoToFavoritesAndDiaryAndAreDeleted() throws Exception {
		ownTab(EXERCISE);
	}

	@Test
	public void favoriteFoodsRefetchedOnReturnShowWhenFetched() throws Exception {
		refetch(FOOD);
	}

	@Test
	public void favoriteExercisesRefetchedOnReturnShowWhenFetched() throws Exception {
		refetch(EXERCISE);
	}

	// ---- rules and error paths ----

	@Test
	public void foundFoodWithoutNumbersIsReportedNotOpened() throws Exception {
		unreadable(FOOD);
	}

	@Test
	public void foundExerciseWithoutNumbersIsReportedNotOpened() throws Exception {
		unreadable(EXERCISE);
	}

	@Test
	public void searchNeedsAWordAndEveryChosenTag() throws Exception {
		Activity home = start(FOOD.home, new Intent(app, FOOD.home));
		((EditText) home.findViewById(R.id.searchbar_edittext)).setText("  ");
		click(home, R.string.diary_search);
		assertNull(shadowOf(home).getNextStartedActivity());

		// Item a carries two Tags values and b only one; a search for both tags must list only a.
		item(FOOD.shared, "a", "甲一", "Tags", "甲", "Tags", "乙");
		item(FOOD.shared, "b", "甲二", "Tags", "甲");
		ListActivity found = list(FOOD.search, new Intent(app, FOOD.search).putExtra(DiaryMealCategoriesTab.Intent_Key_Tag, "甲,乙"));
		assertEquals(asList("甲一"), rows(found));
	}

	@Test
	public void amountThatIsNoNumberCountsAsZero() throws Exception {
		item(FOOD.shared, "a", "甲一");
		click(list(FOOD.search, searchIntent(FOOD, "甲")), 0);
		action(0);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		// The defaults from item() give 250 calories for an amount of 100, so the unchanged amount
		// shows 250.0.
		assertEquals("250.0", text(entry, R.id.calories_edit));
		// A non-numeric amount gives "0.0", while an empty amount gives "0".
		assertEquals("0.0", recalculate(entry, "x"));
		assertEquals("0", recalculate(entry, ""));
	}

	@Test
	public void storeFailureShowsTheErrorDialog() throws Exception {
		// Without the tags domain the category load fails; tearDown provisions the domain again
		// for later tests.
		sdb.deleteDomain(new DeleteDomainRequest("Samba_Tags"));
		ExpandableListActivity tab = (ExpandableListActivity) start(FOOD.categories, new Intent(app, FOOD.categories));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.error_backend_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first dialog shown while loading must also close, and no adapter is ever set.
		waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
		assertNull(tab.getExpandableListAdapter());
	}

	// ---- the jobs, run the same way for foods and exercises ----

	private void category(Kind k, List<String> groupsAndTags, int tag, List<String> tagged) throws Exception {
		// The extra is passed as a short, the type the home uses, with the value 2.
		ExpandableListActivity tab = (ExpandableListActivity) start(k.categories,
				new Intent(app, k.categories).putExtra(k.extra, (short) 2));
		waitFor(() -> tab.getExpandableListAdapter() != null);
		ExpandableListAdapter a = tab.getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			shown.add(((TextView) a.getGroupView(g, true, null, tab.getExpandableListView())).getText().toString());
			for (int c = 0; c < a.getChildrenCount(g); c++)
				shown.add(((TextView) a.getChildView(g, c, false, null, tab.getExpandableListView())).getText().toString());
		}
		assertEquals(groupsAndTags, shown);
		tab.getExpandableListView().performItemClick(null, tag, tag);
		ListActivity found = list(k.search, shadowOf(tab).getNextStartedActivity());
		assertEquals(tagged, rows(found));
	}

	private void keywordSearch(Kind k, int button) throws Exception {
		// Only the user's own item and the shared item whose name contains the keyword must
		// appear, own first; 豬肉乙 does not match, and 牛肉別人 belongs to another user.
		item(k.shared, "a", "牛肉甲");
		item(k.shared, "b", "豬肉乙");
		item(k.own, "own", "牛肉自訂", "UserUUID", user);
		item(k.own, "other", "牛肉別人", "UserUUID", "someone");
		Activity home = start(k.home, new Intent(app, k.home));
		((EditText) home.findViewById(R.id.searchbar_edittext)).setText("牛肉");
		click(home, button);
		assertEquals(asList("牛肉自訂", "牛肉甲"), rows(list(k.search, shadowOf(home).getNextStartedActivity())));
	}

	/** Saves twice: each save must close its saving dialog. */
	private void foundToDiary(Kind k) throws Exception {
		item(k.shared, "a", "甲一");
		ListActivity found = list(k.search, searchIntent(k, "甲"));
		// Cleared first, so the final assertTrue proves that saving set it.
		DiaryHome.requiredRefreshUI = false;
		// At 250 calories per 100, amount 150 gives 375.0 and amount 50 gives 125.0.
		String[] amounts = { "150", "50" }, calories = { "375.0", "125.0" };
		for (int i = 0; i < 2; i++) {
			click(found, 0);
			action(0);
			assertEquals(calories[i], entry(k, amounts[i], 1));
			// Copied into an effectively final local so the lambda can read it.
			int saved = i + 1;
			waitFor(() -> diary(k, 1).size() == saved);
			// Each save's dialog must close before the next row is tapped, or the following
			// action(0) would act on a stale dialog.
			waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		}
		// Each save adds one JSON value to the Lunch attribute; the second holds the amount, the
		// total and the found item's name "a-" + user.
		JSONObject last = diary(k, 1).get(1);
		assertEquals("50.0", last.getString("Amount"));
		assertEquals("125.0", last.getString("TotalCalorie"));
		assertEquals("a-" + user, last.getString("UUID"));
		assertEquals(app.getString(R.string.save_diary_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(DiaryHome.requiredRefreshUI);
	}

	/** A stored count of the limit still lets one in; one more shows the limit's message. */
	private void foundToFavorites(Kind k) throws Exception {
		item(k.shared, "a", "甲一");
		ListActivity found = list(k.search, searchIntent(k, "甲"));
		// A stored count equal to the limit (50 for foods) must still let the favorite in.
		prefs.edit().putInt(k.countPref, k.limit).commit();
		click(found, 0);
		action(1);
		waitFor(() -> favorites(k).size() == 1);
		waitFor(() -> app.getString(R.string.save_myfavorite_successfully).equals(ShadowToast.getTextOfLatestToast()));

		// The favorite is deleted, so the final count of 0 shows that the refused second attempt
		// stored nothing.
		sdb.deleteAttributes(new DeleteAttributesRequest("Samba_My_Favorite", user));
		prefs.edit().putInt(k.countPref, k.limit + 1).commit();
		click(found, 0);
		action(1);
		waitFor(() -> app.getString(k.limitText).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, favorites(k).size());
	}

	private void favoritesTab(Kind k) throws Exception {
		item(k.own, "own", "自訂一", "UserUUID", user);
		item(k.shared, "a", "甲一");
		// The user's favorites item lists both the shared item and the own item under attr.
		put("Samba_My_Favorite", user, k.attr, "a-" + user, k.attr, "own-" + user);
		ListActivity tab = tab(k, 0);
		// The own item is listed first, and loading the tab writes the favorites count, 2, to the
		// preference.
		assertEquals(asList("自訂一", "甲一"), rows(tab));
		assertEquals(2, prefs.getInt(k.countPref, 0));
		click(tab, 1);
		action(0);
		// Meal 0 with amount 200 at 250 per 100 gives 500.0.
		assertEquals("500.0", entry(k, "200", 0));
		waitFor(() -> diary(k, 0).size() == 1);
		click(tab, 1);
		// Action 1 on a favorite removes it once confirmed; the row and the stored value both go,
		// and only the own item remains.
		action(1);
		yes();
		assertEquals(asList("自訂一"), rows(tab));
		assertEquals(asList("own-" + user), favorites(k));
	}

	private void ownTab(Kind k) throws Exception {
		item(k.own, "own", "自訂一", "UserUUID", user);
		ListActivity tab = tab(k, 1);
		// Two rows: the add row and the own item.
		assertEquals(2, rows(tab).size());
		click(tab, 1);
		// On this tab, action 1 adds to favorites, 0 adds to the diary and 2 deletes.
		action(1);
		assertEquals(asList("own-" + user), favorites(k));
		click(tab, 1);
		action(0);
		// Meal 3 is Dinner in MEALS.
		entry(k, "100", 3);
		waitFor(() -> diary(k, 3).size() == 1);
		click(tab, 1);
		action(2);
		yes();
		assertEquals(1, rows(tab).size());
		// After the delete, the own item has no attributes left in its domain.
		assertEquals(0, attributes(k.own, "own-" + user).size());
	}

	/** Back on the favorites tab after a favorite was added elsewhere: its rows change when the refetch is done. */
	private void refetch(Kind k) throws Exception {
		item(k.shared, "a", "甲一");
		put("Samba_My_Favorite", user, k.attr, "a-" + user);
		ListActivity tab = tab(k, 0);
		item(k.shared, "b", "乙二");
		put("Samba_My_Favorite", user, k.attr, "b-" + user);
		// Set through reflection because Kind holds only the class; the field is static, hence the
		// null receiver.
		k.tabs.getField("myFavoriterequiredRefreshUI").setBoolean(null, true);
		controller(tab).pause();
		// The resume goes through offUiThread; right after it, the rows still show only the first
		// favorite, and the second appears only once the refetch finishes.
		offUiThread(() -> controller(tab).resume());
		assertEquals(asList("甲一"), rows(tab));
		waitFor(() -> rows(tab).size() == 2);
	}

	/** A found item without its calories, or with an amount that is no number, is reported and not opened. */
	private void unreadable(Kind k) throws Exception {
		// a has no AmountUnitCalorie, while b has one but its amount is not a number.
		put(k.shared, "a-" + user, "Name", "甲一", "Amount", "100", "Unit", "份");
		put(k.shared, "b-" + user, "Name", "甲二", "Amount", "一碗", "Unit", "份", "AmountUnitCalorie", "250");
		ListActivity found = list(k.search, searchIntent(k, "甲"));
		for (int i = 0; i < 2; i++) {
			// Cleared so each check sees only the toast of its own click.
			ShadowToast.reset();
			click(found, i);
			assertEquals(app.getString(R.string.error_data_handling), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** Fills the create screen: first all empty (the message, nothing saved), then all but the optional place. */
	private void create(Kind k, Intent intent, String unit) throws Exception {
		Activity create = start(k.create, intent);
		click(create, R.string.diary_create);
		// The warning shows, and the screen stays open, when the create button is pressed with the
		// fields empty.
		assertEquals(View.VISIBLE, create.findViewById(R.id.warn_view).getVisibility());
		assertFalse(create.isFinishing());
		((EditText) create.findViewById(k.nameId)).setText(" 地瓜 ");
		((EditText) create.findViewById(R.id.serveamount_edit)).setText("1");
		((EditText) create.findViewById(R.id.cal_edit)).setText("120");
		((Spinner) create.findViewById(k.unitSpinnerId)).setSelection(1);
		click(create, R.string.diary_create);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// Exactly one own item must exist for this user after the second press.
		List<Item> saved = sdb.select(new SelectRequest("select * from " + k.own + " where UserUUID = '" + user + "'")).getItems();
		assertEquals(1, saved.size());
		// A TreeMap sorts the names, so the string compared below has a fixed order; Brand is
		// empty because that field was left blank.
		Map<String, String> values = new TreeMap<String, String>();
		for (Attribute a : saved.get(0).getAttributes())
			values.put(a.getName(), a.getValue());
		assertEquals("{Amount=1, AmountUnitCalorie=120, Brand=, Name=地瓜, Unit=" + unit + ", UserUUID=" + user + "}",
				values.toString());
	}

	// ---- helpers ----

	private Activity start(Class<? extends Activity> screen, Intent intent) {
		// setup() runs the screen through create, start and resume. idle() then runs the tasks it
		// posted to the main looper, but work finishing later still needs waitFor.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	private ActivityController<?> controller(Activity screen) {
		for (ActivityController<?> c : started)
			if (c.get() == screen)
				return c;
		// A screen that was not started through start() is a test error.
		throw new AssertionError(screen);
	}

	private ListActivity list(Class<? extends Activity> screen, Intent intent) throws Exception {
		ListActivity list = (ListActivity) start(screen, intent);
		// The adapter is set only after the screen's load finishes, so callers can read rows once
		// this returns.
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/** The favorites (0) or own-items (1) tab, with the extra its home gives it. */
	private ListActivity tab(Kind k, int n) throws Exception {
		// The tab index is passed as a short under the home's extra name, the way the home passes
		// it.
		return list(k.tabs, new Intent(app, k.tabs).putExtra(k.extra, (short) n));
	}

	private Intent searchIntent(Kind k, String keyword) {
		return new Intent(app, k.search).putExtra(k.searchKey, keyword);
	}

	/** Back from the create screen: the tab gets its result, then resumes. */
	private void resumeWithResult(ListActivity tab, Intent asked) {
		ActivityController<?> c = controller(tab);
		// With a null intent there is no result to deliver, and the tab is only resumed.
		if (asked != null) {
			c.pause();
			shadowOf(tab).receiveResult(asked, Activity.RESULT_OK, null);
		}
		c.resume();
	}

	private void item(String domain, String key, String name, String... more) {
		// Items are named key-user, so tearDown finds them. Every item gets 100 of its unit at 250
		// calories.
		put(domain, key + "-" + user, "Name", name, "Amount", "100", "Unit", "份", "AmountUnitCalorie", "250", "Brand", "老王");
		if (more.length > 0)
			put(domain, key + "-" + user, more);
	}

	private void put(String domain, String item, String... nameValues) {
		List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
		// nameValues alternates names and values; an odd length throws on the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			attributes.add(new ReplaceableAttribute().withName(nameValues[i]).withValue(nameValues[i + 1]));
		// No replace flag is set, so each value is added to any values the attribute already has
		// instead of overwriting them.
		sdb.putAttributes(new PutAttributesRequest(domain, item, attributes));
	}

	private List<String> attributes(String domain, String item, String... names) {
		List<String> values = new ArrayList<String>();
		// With no names given, the request returns all of the item's attributes, as ownTab relies
		// on.
		for (Attribute a : sdb.getAttributes(new GetAttributesRequest(domain, item).withAttributeNames(names)).getAttributes())
			values.add(a.getValue());
		return values;
	}

	private List<String> favorites(Kind k) {
		return attributes("Samba_My_Favorite", user, k.attr);
	}

	/** Diary entries of today under meal (foods) or under Exercise. */
	private List<JSONObject> diary(Kind k, int meal) {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		// A food diary entry sits under its meal name and an exercise entry under "Exercise"; any
		// value that is not JSON fails the test.
		for (String value : attributes("Samba_Diary", user + "_" + DiaryHome.currentDate, k == FOOD ? MEALS[meal] : "Exercise"))
			try {
				entries.add(new JSONObject(value));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		return entries;
	}

	private static List<String> rows(ListActivity screen) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			names.add(text(screen.getListAdapter().getView(i, null, screen.getListView()), R.id.name));
		return names;
	}

	private static void click(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// The row's view is built so the click has the same view a tap would pass.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void click(Activity screen, int text) {
		// The view is found by its visible label, so tests depend on the string resources and not
		// on view ids.
		find(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
		idle();
	}


	/** Picks an item of the action list the tapped row opened. */
	private static void action(int index) {
		// Works on the latest alert dialog, so the tapped row must have just opened its action
		// list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the add-to-diary dialog (the meal for foods only), saves, and returns the calories it showed. */
	private static String entry(Kind k, String amount, int meal) {
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		// Only the food dialog has a meal spinner.
		if (k == FOOD)
			((Spinner) entry.findViewById(R.id.eat_moment_spinner)).setSelection(meal);
		String calories = recalculate(entry, amount);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return calories;
	}

	private static String recalculate(AlertDialog entry, String amount) {
		((EditText) entry.findViewById(R.id.amount_edit)).setText(amount);
		entry.findViewById(R.id.recaculateBtn).performClick();
		idle();
		return text(entry, R.id.calories_edit);
	}

	private static String text(Object in, int id) {
		// Looks the id up in either a dialog or a row view, so both the add-to-diary dialog and
		// list rows can be read.
		View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> cached(Class<?> screen, String field) throws Exception {
		java.lang.reflect.Field f = screen.getDeclaredField(field);
		f.setAccessible(true);
		// The field is static, so it is read with a null receiver; the list returned is the cached
		// one itself, so clear() empties the cache.
		return (List<Object>) f.get(null);
	}

	private static void idle() {
		// Runs only the tasks already queued on the main looper; background loads are awaited with
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
