/*
 * Exercises SambaRepository against items that StoreData seeds: user lookup by IMSI or Facebook
 * id, the plan fetch and the figures it leaves in static fields, diary and check-in writes, and
 * food and exercise queries. Plan figures, the check-in map and flags such as isPlanInfoCached are
 * static, so tests that read them first fetch them or set them by hand. Item names carry u, which
 * lets selectsReadEveryPage count its own items in a shared domain.
 */
package com.valrevan.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.valrevan.GlobalDefinitions;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SambaRepositoryTest {

	private final StoreData data = new StoreData();
	private final String u = "u-" + data.id;

	@After
	public void clear() {
		data.clear();
	}

	/**
	 * Fetch and Search let one helper drive the food method and the exercise method alike through
	 * method references.
	 */
	private interface Fetch {
		List<Item> get(int type, String user, String[] tags) throws SimpleDBException;
	}

	private interface Search {
		List<Item> get(String user, String keyword) throws SimpleDBException;
	}

	/**
	 * Keeps the result order, so the asserts also check ordering.
	 */
	private static List<String> names(List<Item> items) {
		List<String> names = new ArrayList<String>();
		for (Item item : items) {
			names.add(item.getName());
		}
		return names;
	}

	private static int fetchPlan(String user) throws Exception {
		final List<Integer> what = new ArrayList<Integer>();
		// The plan fetch reports its result as msg.what on the main looper; the first message is
		// returned once it arrives.
		SambaRepository.fetchingPlanInformation(new Handler(Looper.getMainLooper(), msg -> what.add(msg.what)), user);
		StoreData.waitFor(() -> !what.isEmpty());
		return what.get(0);
	}

	@Test
	public void findsUserByImsiOrFacebookId() throws Exception {
		data.put("User", u, "IMSI", u + "-imsi", "Samba_ID", "s1");
		// This second user can be reached only by Facebook id, because its stored IMSI belongs to
		// an old SIM.
		data.put("User", u + "-fb", "IMSI", "old-sim", "FB_ID", u + "-fbid");

		data.phoneImsi(u + "-imsi");
		// With no Facebook id, the phone's IMSI finds u.
		HashMap<String, String> byImsi = SambaRepository.findUserIDs_sync(data.app, null);
		assertEquals(u, byImsi.get("userUUID"));
		assertEquals("s1", byImsi.get("Samba_ID"));
		assertEquals(u + "-imsi", byImsi.get("IMSI"));

		data.phoneImsi(u + "-new-sim");
		HashMap<String, String> byFacebook = SambaRepository.findUserIDs_sync(data.app, u + "-fbid");
		assertEquals(u + "-fb", byFacebook.get("userUUID"));
		assertEquals(u + "-fbid", byFacebook.get("FB_ID"));

		// no match: only the phone's IMSI
		assertEquals(1, SambaRepository.findUserIDs_sync(data.app, null).size());
	}

	@Test
	public void fetchesPlanAndItsFigures() throws Exception {
		// Plan created 10 days ago; the asserts below show 175 cm, 78 kg now, 80 kg on the first
		// day and 100 days in all.
		String plan = data.plan(u, 10);

		assertEquals(GlobalDefinitions.NetworkServiceResult_Success, fetchPlan(u));
		assertTrue(SambaRepository.isPlanInfoCached);
		assertEquals(plan, SambaRepository.currentPlanUUID);
		assertEquals(175, SambaRepository.height);
		assertEquals(78, SambaRepository.weight, 0);
		assertEquals(80, SambaRepository.firstday_weight, 0);
		assertEquals(100, SambaRepository.exec_days);
		assertEquals(StoreData.day(-10), SambaRepository.createDate);
		// BMI, REE and BMR of a 30-year-old man of 80 kg and 175 cm
		assertEquals(26.12, SambaRepository.bmi, 0.001);
		assertEquals(1748.75, SambaRepository.ree, 0.001);
		// 80 / 1.75² = 26.12; REE is 800 + 1093.75 - 150 + 5 = 1748.75; BMR is 66 + 13.7×80 + 875
		// - 204 = 1833; the daily requirement is 1833 × 1.375 = 2520.375.
		assertEquals(1833, SambaRepository.bmr, 0.001);
		assertEquals(2520.375, SambaRepository.dailyRequiredCalories, 0.001);
		// 8 kg more to lose (7700 kcal each) over the 90 days left
		assertEquals(1836, SambaRepository.dailySuggestedCalories, 0);
		// 10 kg at 7700 each is the plan's total; over 100 days that is 770 a day, and 10 days in
		// it makes 7700 by yesterday.
		assertEquals(77000, SambaRepository.planTotalSavedCalorie, 0);
		assertEquals(770, SambaRepository.planDailySavedCalorieGain, 0);
		assertEquals(7700, SambaRepository.planYesterdayTotalSavedCalories, 0);
	}

	@Test
	public void planFetchReportsItsErrors() throws Exception {
		// An empty user yields -1 instead of a service result.
		assertEquals(-1, fetchPlan(""));

		// Set first, so the assert shows that a failed fetch clears it.
		SambaRepository.isPlanInfoCached = true;
		data.sdb.deleteDomain(new DeleteDomainRequest("Samba_Plans"));
		assertEquals(GlobalDefinitions.NetworkServiceResult_ServerError, fetchPlan(u)); // the service's answer: no such domain
		assertFalse(SambaRepository.isPlanInfoCached);
	}

	@Test
	public void planRules() throws Exception {
		// no first-day weight: the current one stands in
		String plan = data.plan(u, 0);
		data.sdb.deleteAttributes(new DeleteAttributesRequest("Samba_PlanDetail", plan + "_PlanInfo")
				.withAttributes(new Attribute().withName("FirstDay_Weight")));
		assertEquals(GlobalDefinitions.NetworkServiceResult_Success, fetchPlan(u));
		assertEquals(78, SambaRepository.firstday_weight, 0);

		// 8 kg in 1 day would leave far less than the BMR: the BMR is suggested instead
		data.put("Samba_PlanDetail", plan + "_PlanInfo", "Execution_Days", "1");
		data.sdb.deleteAttributes(new DeleteAttributesRequest("Samba_PlanDetail", plan + "_PlanInfo")
				.withAttributes(new Attribute().withName("Execution_Days").withValue("100")));
		assertEquals(GlobalDefinitions.NetworkServiceResult_Success, fetchPlan(u));
		assertEquals(SambaRepository.bmr, SambaRepository.dailySuggestedCalories, 0);
	}

	@Test
	public void writesAndReadsADaysDiary() throws Exception {
		String date = "" + StoreData.day(0);
		for (int type = 7; type >= 1; type--) {
			SambaRepository.writeDiary(u, date, type, "{\"n\":" + type + "}");
		}
		// Types 1 to 7 map to the names in meals below; this second Lunch value is added beside
		// the first one.
		SambaRepository.writeDiary(u, date, 2, "{\"n\":22}");
		// Only the later blog text remains, as the Blog assert shows.
		SambaRepository.writeBlogToDiary(u, date, "第一天");
		SambaRepository.writeBlogToDiary(u, date, "好累");

		Map<String, List<String>> diary = new HashMap<String, List<String>>();
		for (Attribute a : SambaRepository.fechingDiary(u, date)) {
			diary.computeIfAbsent(a.getName(), k -> new ArrayList<String>()).add(a.getValue());
		}
		String[] meals = { "Breakfast", "Lunch", "Afternoontea", "Dinner", "Nightsnack", "Snack", "Exercise" };
		for (int type = 1; type <= 7; type++) {
			assertTrue(meals[type - 1], diary.get(meals[type - 1]).contains("{\"n\":" + type + "}"));
		}
		assertEquals(2, diary.get("Lunch").size());
		assertEquals(Arrays.asList("好累"), diary.get("Blog"));
		// Writing a diary sets the user's ModifiedTime to the diary date.
		assertEquals(date, SimpleDB.getAttributesToMap("User", u).get("ModifiedTime"));

		// the diary screen's delete of one entry
		SimpleDB.deleteItemAttributeValue("Samba_Diary", u + "_" + date, "Lunch", "{\"n\":2}");
		List<Attribute> lunch = SimpleDB.getAttributesToList("Samba_Diary", u + "_" + date, "Lunch");
		assertEquals(1, lunch.size());
		assertEquals("{\"n\":22}", lunch.get(0).getValue());

		// type 0 (the blog) and unknown types write nothing
		String other = "" + StoreData.day(-1);
		SambaRepository.writeDiary(u, other, 0, "x");
		SambaRepository.writeDiary(u, other, 8, "x");
		assertTrue(SambaRepository.fechingDiary(u, other).isEmpty());
	}

	@Test
	public void sumsCheckinsUpToYesterdayAndCountsMissingDays() throws Exception {
		String plan = u + "-plan";
		// Check-ins fall on days -5, -3 and 0, so the total up to yesterday is 100 + 200 = 300.
		int[][] checkins = { { -5, 100 }, { -3, 200 }, { 0, 50 } };
		for (int[] c : checkins) {
			SambaRepository.writeCheckinItem(plan, "" + StoreData.day(c[0]),
					new JSONObject().put("angelFund", "" + c[1]).put("weight", "79").toString());
		}
		// The sum reads the plan and its start from these static fields, so they are set by hand
		// here.
		SambaRepository.currentPlanUUID = plan;
		SambaRepository.createDate = StoreData.day(-5);
		SambaRepository.caculateUpToYesterdayUserAngelFunds();

		assertEquals(300, SambaRepository.upToYesterdayUserSavedCalroies, 0); // today's 50 left out
		assertTrue(SambaRepository.isAlreadyCheckIn(StoreData.day(0)));
		assertFalse(SambaRepository.isAlreadyCheckIn(StoreData.day(-4)));
		assertEquals("200", SambaRepository.getDailyCheckinFromMap(StoreData.day(-3)).getSavedCal());
		assertEquals(3, SambaRepository.missingCheckinDays()); // 6 days, 3 check-ins

		// Net profit is 300 - 500 = -200, while the plain profit does not go below 0.
		SambaRepository.planYesterdayTotalSavedCalories = 500;
		assertEquals(-200, SambaRepository.currentNetAngelFundsProfit(), 0);
		assertEquals(0, SambaRepository.currentAngelFundsProfit(), 0);
	}

	@Test
	public void fetchesFoodsAndExercisesForFavoritesOwnItemsAndTags() throws Exception {
		fetches(SambaRepository::fechingFoods, "Samba_Food", "Food");
		fetches(SambaRepository::fechingExercises, "Samba_Exercise", "Exercise");
	}

	private void fetches(Fetch fetch, String shared, String favorite) throws Exception {
		String tag = u + "-" + favorite;
		// Two user-made items, one of them u's, two shared items with tags, and favorites listing
		// -2 and then -own.
		data.put(shared + "_User", tag + "-own", "UserUUID", u, "Name", "我的");
		data.put(shared + "_User", tag + "-others", "UserUUID", "someone", "Name", "別人的");
		data.put(shared, tag + "-1", "Tags", tag + "主", "Tags", tag + "米");
		data.put(shared, tag + "-2", "Tags", tag + "主");
		data.put("Samba_My_Favorite", u, favorite, tag + "-2", favorite, tag + "-own");

		// Type 1 gives favorites in stored order, type 2 only u's own items, and type 3 the shared
		// items carrying every given tag, here just -1.
		assertEquals(Arrays.asList(tag + "-own", tag + "-2"), names(fetch.get(1, u, null)));
		assertEquals(Arrays.asList(tag + "-own"), names(fetch.get(2, u, null)));
		assertEquals(Arrays.asList(tag + "-1"), names(fetch.get(3, u, new String[] { tag + "主", tag + "米" })));
	}

	@Test
	public void favoritesAreLookedUpTwentyAtATime() throws Exception {
		// With no favorites the result is null, not an empty list.
		assertNull(SambaRepository.fechingFoods(SambaRepository.FoodDB_TYPE_MyFavorites, u, null)); // none yet

		for (int i = 0; i < 45; i++) {
			data.put("Samba_Food", u + "-f" + i, "Name", "f" + i);
			data.put("Samba_My_Favorite", u, "Food", u + "-f" + i);
			if (i == 39 || i == 44) { // two full selects; then five more in a third
				assertEquals(i + 1, SambaRepository.fechingFoods(SambaRepository.FoodDB_TYPE_MyFavorites, u, null).size());
			}
		}
	}

	@Test
	public void selectsReadEveryPage() throws Exception {
		for (int i = 0; i < 101; i++) { // one more than the service's page of 100
			data.put("Samba_Food", u + "-" + i, "Name", "飯" + u);
		}
		// 101 matches show that search, the where-clause select and the name listing each read
		// past the first page.
		assertEquals(101, SambaRepository.searchingFoods(u, "飯" + u).size());
		assertEquals(101, SimpleDB.getItemsByWhereClause("Samba_Food", new String[] { "Name" }, "Name = '飯" + u + "'").size());
		int ours = 0;
		for (String name : SimpleDB.getItemNamesForDomain("Samba_Food")) {
			ours += name.startsWith(u) ? 1 : 0;
		}
		assertEquals(101, ours);
	}

	@Test
	public void searchesOwnAndSharedItemsByKeyword() throws Exception {
		searches(SambaRepository::searchingFoods, "Samba_Food", "飯");
		searches(SambaRepository::searchingExercises, "Samba_Exercise", "跑");
	}

	private void searches(Search search, String shared, String word) throws Exception {
		String key = word + u;
		data.put(shared + "_User", u + "-own", "UserUUID", u, "Name", "我的" + key);
		data.put(shared + "_User", u + "-others", "UserUUID", "someone", "Name", "別人的" + key);
		data.put(shared, u + "-shared", "Name", "大家的" + key);
		data.put(shared, u + "-other", "Name", "別的" + u);

		// u's own item and the shared match come back, own first; another user's item and the
		// non-matching item do not.
		assertEquals(Arrays.asList(u + "-own", u + "-shared"), names(search.get(u, key)));
	}

	@Test
	public void quotesInValuesAreKeptInsideTheirLiterals() throws Exception {
		// Single quotes appear in a name, a tag and a user id, and each query must still find the
		// one item.
		data.put("Samba_Food", u + "-q", "Name", "媽媽's" + u, "Tags", "O'" + u);
		data.put("Samba_My_Favorite", u + "'s", "Food", u + "-q");

		assertEquals(1, SambaRepository.searchingFoods(u, "'s" + u).size());
		assertEquals(1, SambaRepository.fechingFoods(SambaRepository.FoodDB_TYPE_Samba, u, new String[] { "O'" + u }).size());
		assertEquals(1, SambaRepository.fechingFoods(SambaRepository.FoodDB_TYPE_MyFavorites, u + "'s", null).size());
	}

	@Test
	public void readsTheNewsBoard() throws Exception {
		data.put("App2UserEvents", "gogosamba", "VersionCode", "7", "CurrentMessage", "新年快樂");
		try {
			HashMap board = SambaRepository.checkNewsBoard();
			assertEquals("7", board.get("VersionCode"));
			assertEquals("新年快樂", board.get("CurrentMessage"));
		} finally {
			// The fixed news item is removed even if an assert fails.
			data.sdb.deleteAttributes(new DeleteAttributesRequest("App2UserEvents", "gogosamba"));
		}
	}
}
