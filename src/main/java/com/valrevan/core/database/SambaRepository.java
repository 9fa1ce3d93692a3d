/*
 * Reads and writes the app's SimpleDB domains through static methods: user lookup by IMSI or
 * FB_ID, diary and check-in writes, food and exercise queries, and loading of the user's current
 * plan. Plan loading runs on its own thread: fetchingPlanInformation calls
 * doFetchingPlanInformation, which reads Samba_Plans, Samba_PlanDetail and User into the static
 * cache fields and derives calorie targets through caculateSuggestedCalorie and initialAngelFund.
 * caculateUpToYesterdayUserAngelFunds then sums saved calories from the daily check-in attributes
 * and rebuilds dailyCheckinMap. The profit, check-in and missing-day methods only read those
 * cached fields, so they reflect whatever the last fetch wrote.
 */
package com.valrevan.core.database;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.Item;
import com.valrevan.GlobalDefinitions;
import com.valrevan.core.Utils;
import com.valrevan.core.algorithm.AgeCalculation;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.algorithm.BMI;
import com.valrevan.core.algorithm.BMR;
import com.valrevan.core.algorithm.DailyRequiredCalorie;
import com.valrevan.core.algorithm.DailySuggestedCalorie;
import com.valrevan.core.algorithm.HeightUnit;
import com.valrevan.core.algorithm.REE;
import com.valrevan.core.algorithm.Sex;
import com.valrevan.core.algorithm.WeightUnit;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GlobalDefinitions, which supplies the NetworkServiceResult codes sent to the handler
 * in fetchingPlanInformation.
 */
public class SambaRepository implements GlobalDefinitions {

	private final static String LOG_TAG = SambaRepository.class.getSimpleName();

	/**
	 * Codes chosen by fechingFoods; FoodDB_TYPE_Search has no branch there, so passing it makes
	 * fechingFoods return null.
	 */
	public static final int FoodDB_TYPE_MyFavorites = 1;
	public static final int FoodDB_TYPE_SelfDefined = 2;
	public static final int FoodDB_TYPE_Samba = 3;
	public static final int FoodDB_TYPE_Search = 4;

	/**
	 * Codes chosen by fechingExercises; ExerciseDB_TYPE_Search has no branch there, so it also
	 * yields null.
	 */
	public static final int ExerciseDB_TYPE_MyFavorites = 1;
	public static final int ExerciseDB_TYPE_SelfDefined = 2;
	public static final int ExerciseDB_TYPE_Samba = 3;
	public static final int ExerciseDB_TYPE_Search = 4;

	// Data Cache
	public static String currentPlanUUID = "";
	/**
	 * Filled from the User item in doFetchingPlanInformation; birthDate comes from
	 * BirthdayInMillion and goes to AgeCalculation, and height is passed to BMI, REE and BMR as
	 * centimetres.
	 */
	public static long birthDate;
	public static int height;
	/**
	 * Weights are passed to the algorithms as kilograms; bmi, ree, bmr and the two daily calorie
	 * totals are written by caculateSuggestedCalorie.
	 */
	public static double target_weight, firstday_weight, bmi, ree, bmr,
			dailyRequiredCalories, dailySuggestedCalories;
	/**
	 * The plan values are set by initialAngelFund; upToYesterdayUserSavedCalroies is set by
	 * caculateUpToYesterdayUserAngelFunds, and the profit methods subtract one from the other.
	 */
	public static double planDailySavedCalorieGain, planTotalSavedCalorie,
			upToYesterdayUserSavedCalroies, planYesterdayTotalSavedCalories;
	/**
	 * Current weight from the User item; it is the fallback for firstday_weight and the starting
	 * weight in the suggested-calorie formula.
	 */
	public static double weight;

	/**
	 * Plan start, normalized by DiaryUtil.getDateInMillionSecond so whole-day differences from
	 * today can be taken.
	 */
	public static long createDate;
	public static int sex, lifestyle;
	public static int exec_days;
	/**
	 * Set true at the end of doFetchingPlanInformation and false when the background fetch throws.
	 */
	public static boolean isPlanInfoCached = false;

	/**
	 * Only hands ACTION_SDB_Init to AWSIntentService; it returns at once and any result comes from
	 * that service.
	 */
	public static void initAWSClient(Context context) {

		Intent mServiceIntent = new Intent(AWSIntentService.ACTION_SDB_Init,
				null, context, AWSIntentService.class);

		context.startService(mServiceIntent);
	}

	/**
	 * Same pattern as initAWSClient, with ACTION_Find_User_IDs.
	 */
	public static void findUserIDs_async(Context context) {

		Intent mServiceIntent = new Intent(
				AWSIntentService.ACTION_Find_User_IDs, null, context,
				AWSIntentService.class);

		context.startService(mServiceIntent);
	}

	/**
	 * Blocking lookup in the User domain. The returned map always holds IMSI; when an item matches
	 * it also holds that item's fetched FB_ID and Samba_ID attributes and its item name under
	 * userUUID, and with no match IMSI is the only key.
	 */
	public static HashMap<String, String> findUserIDs_sync(Context context,
			String FB_ID) throws SimpleDBException {

		HashMap<String, String> userInfoMap = new HashMap<String, String>();

		String imsi = Utils.getIMSI(context);
		userInfoMap.put("IMSI", imsi);
		Log.d(LOG_TAG, ">> imsi=" + imsi);

		List<Item> users = null;
		if (FB_ID != null) {
			Log.d(LOG_TAG, "findUserIDs_sync() => EntryPoint.FB_ID!=null");
			// With an FB_ID the clause matches on either IMSI or FB_ID, so one phone or one
			// Facebook ID can find the user.
			users = SimpleDB.getItemsByWhereClause("User", new String[] {
					"FB_ID", "Samba_ID" }, "`IMSI` = '" + escapeQuotes(imsi)
					+ "' or `FB_ID` = '" + escapeQuotes(FB_ID) + "'");
		} else {
			Log.d(LOG_TAG, "findUserIDs_sync() => EntryPoint.FB_ID==null !!!");
			users = SimpleDB.getItemsByWhereClause("User", new String[] {
					"FB_ID", "Samba_ID" }, "`IMSI` = '" + escapeQuotes(imsi) + "'");
		}

		Log.d(LOG_TAG, ">> select from User =" + users);

		// Only the first returned item is used; if more than one matches, which one comes first is
		// decided by SimpleDB.
		if (null != users && users.size() > 0) {

			List<Attribute> attrs = users.get(0).getAttributes();

			if (null != attrs && attrs.size() > 0) {

				for (Attribute attr : attrs) {

					userInfoMap.put(attr.getName(), attr.getValue());
				}
			}

			userInfoMap.put("userUUID", users.get(0).getName());
		}

		Log.d(LOG_TAG, "userInfoMap=" + userInfoMap);

		return userInfoMap;
	}

	/**
	 * The context argument is not used; the call goes straight to
	 * SimpleDB.createAttributesForItem_async.
	 */
	public static void updateAttributesForItem(Context context,
			String domainName, String itemName,
			Map<String, String> attributeMap) throws SimpleDBException {

		SimpleDB.createAttributesForItem_async(domainName, itemName,
				attributeMap);
	}

	/**
	 * Returns the attributes of the fixed gogosamba item in App2UserEvents as a raw map.
	 */
	public static HashMap checkNewsBoard() throws SimpleDBException {
		return SimpleDB.getAttributesToMap("App2UserEvents", "gogosamba");
	}

	/**
	 * Runs the plan fetch on a new thread and reports through the handler: 0 when the plan is
	 * loaded, -1 when userUUID is null or empty, 1 for a client-side SimpleDBException, 2 for a
	 * server-side one, and 3 for other failures. A null handler just gets no message.
	 */
	public static void fetchingPlanInformation(final Handler handler,
			final String userUUID) {

		Runnable networkServiceRunnable = new Runnable() {

			@Override
			public void run() {

				try {

					if (null != userUUID && userUUID.length() > 0) {

						doFetchingPlanInformation(userUUID);

						// Must follow doFetchingPlanInformation, because it reads the
						// currentPlanUUID that call just set.
						caculateUpToYesterdayUserAngelFunds();

						if (handler != null) {

							handler.sendEmptyMessage(NetworkServiceResult_Success);
						}
					} else {

						Log.d(LOG_TAG,
								": UserUUID.length()<=0, so skip this call...");

						if (handler != null) {

							handler.sendEmptyMessage(NetworkServiceResult_NotINIT);
						}
					}
				} catch (Exception e) {

					// Cleared so callers don't treat a half-filled cache as loaded; fields already
					// assigned before the failure keep their new values.
					isPlanInfoCached = false;

					if (handler != null) {

						if (e instanceof SimpleDBException) {

							SimpleDBException se = (SimpleDBException) e;
							if (se.isClientSideException()) {

								handler.sendEmptyMessage(NetworkServiceResult_ClientError);
							} else if (se.isServerSideException()) {

								handler.sendEmptyMessage(NetworkServiceResult_ServerError);
							} else {

								Log.d(LOG_TAG, "NetworkServiceResult_Error", e);
								handler.sendEmptyMessage(NetworkServiceResult_Error);
							}
						} else {

							handler.sendEmptyMessage(NetworkServiceResult_Error);
						}
					}
				}

			}
		};

		// Each call starts a new thread, so two overlapping calls both write the same static
		// fields.
		Thread networkService = new Thread(networkServiceRunnable);

		networkService.start();
	}

	/**
	 * Writes only the remote Weight attribute; the cached weight field stays as it was until the
	 * next plan fetch.
	 */
	public static void updateUserWeight(String userUUID, String weight)
			throws SimpleDBException {

		SimpleDB.createAttributeForItem("User", userUUID, "Weight", weight);
	}

	/**
	 * Check-ins live on item planUUID_DailyCheckIn with the date as attribute name, the same item
	 * caculateUpToYesterdayUserAngelFunds reads back.
	 */
	public static void writeCheckinItem(String planUUID,
			String diaryDateInLong, String item) throws SimpleDBException {
		SimpleDB.createAttributeForItem("Samba_PlanDetail", planUUID
				+ "_DailyCheckIn", diaryDateInLong, item);
	}

	/**
	 * Maps diaryType 1 to 7 to Breakfast, Lunch, Afternoontea, Dinner, Nightsnack, Snack and
	 * Exercise; 0 (blog) and any other value are logged and return without writing anything.
	 */
	public static void writeDiary(String userUUID, String diaryDateInLong,
			int diaryType, String item) throws SimpleDBException {

		String diaryMealType = null;

		if (diaryType == 0) {

			Log.e(LOG_TAG, "not support saving blog by this method, please use writeBlogToDiary()...");
			return;
		} else if (diaryType == 1) {

			diaryMealType = "Breakfast";
		} else if (diaryType == 2) {

			diaryMealType = "Lunch";
		} else if (diaryType == 3) {

			diaryMealType = "Afternoontea";
		} else if (diaryType == 4) {

			diaryMealType = "Dinner";
		} else if (diaryType == 5) {

			diaryMealType = "Nightsnack";
		}
		else if (diaryType == 6) {

			diaryMealType = "Snack";
		}
		else if (diaryType == 7) {

			diaryMealType = "Exercise";
		} else {
			Log.e(LOG_TAG, "Error diaryMealType!! " + diaryType);
			return;
		}
		
		// Item name joins user and date, e.g. user u1 and date 1000 give item u1_1000, with the
		// meal name as attribute; after it the User item's ModifiedTime is set to today's value.
		SimpleDB.addAttributeForItem("Samba_Diary", userUUID + "_" + diaryDateInLong,
				diaryMealType, item);
		
		//update last modified time
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		attributeMap.put("ModifiedTime", "" + DiaryUtil.getTodayInMillionSecond());

		
		SimpleDB.updateAttributesForItem_async("User", userUUID, attributeMap);
	}

	/**
	 * Stores the blog as the Blog attribute on the same diary item that writeDiary uses.
	 */
	public static void writeBlogToDiary(String userUUID,
			String diaryDateInLong, String blog) throws SimpleDBException {

		SimpleDB.createAttributeForItem("Samba_Diary", userUUID + "_" + diaryDateInLong,
				"Blog", blog);
	}

	/**
	 * Returns every attribute of that day's diary item, so meals, exercise and Blog come back
	 * together.
	 */
	public static List<Attribute> fechingDiary(String userUUID,
			String diaryDateInLong) throws SimpleDBException {

		return SimpleDB.getAttributesToList("Samba_Diary", userUUID + "_" + diaryDateInLong);
	}

	/**
	 * Chooses a query by foodDBType. Self-defined reads the user's own foods, favourites resolve
	 * stored item names in both food domains, and the Samba type filters the shared food domain by
	 * tags.
	 */
	public static List<Item> fechingFoods(int foodDBType, String userUUID, String[] tags)
			throws SimpleDBException {
		
		String query_SC = null;
		
		Log.d(LOG_TAG, "fechingFoods: foodDBType=" + foodDBType + ", UserUUID="
				+ userUUID);
		
		if (foodDBType == FoodDB_TYPE_SelfDefined) {
			
			query_SC = "select * from Samba_Food_User where UserUUID = " + "'"
					+ escapeQuotes(userUUID) + "'";
			
		} else if (foodDBType == FoodDB_TYPE_MyFavorites) {
			
			// Each Food attribute value on the user's Samba_My_Favorite item is taken as an item
			// name and looked up first in Samba_Food_User and then in Samba_Food, with
			// user-defined matches placed first in the list.
			List<Item> items = new ArrayList<Item>();
			List<Attribute> myFavoriteAttrs = SimpleDB.getAttributesToList(
					"Samba_My_Favorite", userUUID, "Food");
			Log.d(LOG_TAG, "myFavoriteAttrs:" + myFavoriteAttrs.toString());
			
			if (myFavoriteAttrs.size() > 0) {

				int counter = 0;
				StringBuffer queryBuffer = new StringBuffer("select * from Samba_Food_User where ");
				for (Attribute foodAttr : myFavoriteAttrs) {

					queryBuffer.append("itemName()=").append("'").append(escapeQuotes(foodAttr.getValue())).append("'")
							.append(" or ");

					counter++;
					// Batches hold at most 20 itemName() terms; e.g. 45 favourites give queries of
					// 20, 20 and 5 per domain, six queries in all.
					if (counter == 20) {

						// remove last " or "
						queryBuffer.delete(queryBuffer.length() - 4,
								queryBuffer.length());

						items.addAll(SimpleDB.getItemsByQuery(queryBuffer
								.toString()));

						queryBuffer = new StringBuffer("select * from Samba_Food_User where ");
						counter = 0;
					}
				}

				// Sends the final partial batch; when the count was a multiple of 20 it is already
				// sent and counter is 0.
				if (counter > 0) {

					// remove last " or "
					queryBuffer.delete(queryBuffer.length() - 4,
							queryBuffer.length());
					items.addAll(SimpleDB.getItemsByQuery(queryBuffer
							.toString()));
				}

				counter = 0;
				// The same favourite names are then matched against the shared Samba_Food domain
				// and appended after the user-defined results.
				queryBuffer = new StringBuffer("select * from Samba_Food where ");
				for (Attribute foodAttr : myFavoriteAttrs) {

					queryBuffer.append("itemName()=").append("'").append(escapeQuotes(foodAttr.getValue())).append("'")
							.append(" or ");

					counter++;
					if (counter == 20) {

						// remove last " or "
						queryBuffer.delete(queryBuffer.length() - 4,
								queryBuffer.length());

						items.addAll(SimpleDB.getItemsByQuery(queryBuffer
								.toString()));

						queryBuffer = new StringBuffer("select * from Samba_Food where ");
						counter = 0;
					}
				}

				if (counter > 0) {

					// remove last " or "
					queryBuffer.delete(queryBuffer.length() - 4,
							queryBuffer.length());
					items.addAll(SimpleDB.getItemsByQuery(queryBuffer
							.toString()));
				}

				return items;

			} else {
				// No favourites returns null, not an empty list, so callers must check for null.
				return null;
			}
			
		} else if (foodDBType == FoodDB_TYPE_Samba) {

			query_SC = "select * from Samba_Food where Tags = "
					+ "'" + escapeQuotes(userUUID) + "'";
			
			// Tags are joined with intersection, so an item must carry every tag; e.g. tags a and
			// b give "select * from Samba_Food where Tags='a' intersection Tags='b' limit 250".
			StringBuffer queryBuffer = new StringBuffer("select * from Samba_Food where ");
			for (String tag : tags) {
				
				queryBuffer.append("Tags=").append("'").append(escapeQuotes(tag)).append("'").append(" intersection ");
			}
			
			// Drops the 14-character " intersection " that follows the last tag.
			queryBuffer.delete(queryBuffer.length() - 14, queryBuffer.length());
			
			// The tag search reads pages of 250 items; the exercise version the service's 100.
			queryBuffer.append(" limit ").append(250);
			
			Log.d(LOG_TAG, "queryBuffer:" + queryBuffer.toString());
			
			query_SC = queryBuffer.toString();
		}
		
		List<Item> results = null;
		// query_SC stays null for type codes without a branch, and the method then returns null.
		if (null != query_SC) {
			results = SimpleDB.getItemsByQuery(query_SC);
		}
		
		return results;
	}
	
	/**
	 * Same branches and 20-name batching as fechingFoods, using the exercise domains and the
	 * Exercise favourites; the tag query carries no limit clause.
	 */
	public static List<Item> fechingExercises(int exerciseDBType, String userUUID, String[] tags)
			throws SimpleDBException {
		
		String query_SC = null;
		
		Log.d(LOG_TAG, "fechingExercises: exerciseDBType=" + exerciseDBType + ", UserUUID="
				+ userUUID);
		
		if (exerciseDBType == ExerciseDB_TYPE_SelfDefined) {
			
			query_SC = "select * from Samba_Exercise_User where UserUUID = " + "'"
					+ escapeQuotes(userUUID) + "'";
			
		} else if (exerciseDBType == ExerciseDB_TYPE_MyFavorites) {
			
			List<Item> items = new ArrayList<Item>();
			List<Attribute> myFavoriteAttrs = SimpleDB.getAttributesToList(
					"Samba_My_Favorite", userUUID, "Exercise");
			// As in fechingFoods, an empty favourites list leads to a null return rather than an
			// empty list.
			Log.d(LOG_TAG, "myFavoriteAttrs:" + myFavoriteAttrs.toString());
			
			if (myFavoriteAttrs.size() > 0) {

				int counter = 0;
				StringBuffer queryBuffer = new StringBuffer("select * from Samba_Exercise_User where ");
				for (Attribute exerciseAttr : myFavoriteAttrs) {

					queryBuffer.append("itemName()=").append("'").append(escapeQuotes(exerciseAttr.getValue())).append("'")
							.append(" or ");

					counter++;
					if (counter == 20) {

						// remove last " or "
						queryBuffer.delete(queryBuffer.length() - 4,
								queryBuffer.length());

						items.addAll(SimpleDB.getItemsByQuery(queryBuffer
								.toString()));

						queryBuffer = new StringBuffer("select * from Samba_Exercise_User where ");
						counter = 0;
					}
				}

				if (counter > 0) {

					// remove last " or "
					queryBuffer.delete(queryBuffer.length() - 4,
							queryBuffer.length());
					items.addAll(SimpleDB.getItemsByQuery(queryBuffer
							.toString()));
				}

				counter = 0;
				queryBuffer = new StringBuffer("select * from Samba_Exercise where ");
				for (Attribute exerciseAttr : myFavoriteAttrs) {

					queryBuffer.append("itemName()=").append("'").append(escapeQuotes(exerciseAttr.getValue())).append("'")
							.append(" or ");

					counter++;
					if (counter == 20) {

						// remove last " or "
						queryBuffer.delete(queryBuffer.length() - 4,
								queryBuffer.length());

						items.addAll(SimpleDB.getItemsByQuery(queryBuffer
								.toString()));

						queryBuffer = new StringBuffer("select * from Samba_Exercise where ");
						counter = 0;
					}
				}

				if (counter > 0) {

					// remove last " or "
					queryBuffer.delete(queryBuffer.length() - 4,
							queryBuffer.length());
					items.addAll(SimpleDB.getItemsByQuery(queryBuffer
							.toString()));
				}

				return items;

			} else {
				return null;
			}
			
		} else if (exerciseDBType == ExerciseDB_TYPE_Samba) {

			query_SC = "select * from Samba_Exercise where Tags = "
					+ "'" + escapeQuotes(userUUID) + "'";
			
			StringBuffer queryBuffer = new StringBuffer("select * from Samba_Exercise where ");
			for (String tag : tags) {
				
				queryBuffer.append("Tags=").append("'").append(escapeQuotes(tag)).append("'").append(" intersection ");
			}
			
			// Removes the trailing " intersection " after the last tag, as in fechingFoods.
			queryBuffer.delete(queryBuffer.length() - 14, queryBuffer.length());
			
			Log.d(LOG_TAG, "queryBuffer:" + queryBuffer.toString());
			
			query_SC = queryBuffer.toString();
		}
		
		List<Item> results = null;
		if (null != query_SC) {
			results = SimpleDB.getItemsByQuery(query_SC);
		}
		
		return results;
	}

	// doubles single quotes so a value can be placed inside a quoted select literal
	private static String escapeQuotes(String value) {
		// Doubling quotes keeps a value inside its literal, e.g. O'Brien becomes O''Brien; null
		// stays null, and string concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs two queries: the user's own foods whose Name contains the keyword, then shared foods
	 * with the same filter. The user's results come first in the returned list.
	 */
	public static List<Item> searchingFoods(String userUUID,
			String searchKeyword) throws SimpleDBException {

		Log.d(LOG_TAG, "searchingFoods: searchKeyword=" + searchKeyword
				+ ", UserUUID=" + userUUID);

		String query_SC = "select * from Samba_Food_User where UserUUID = " + "'" + escapeQuotes(userUUID)
				+ "'" + " and Name like " + "'" + "%" + escapeQuotes(searchKeyword) + "%"
				+ "'";

		List<Item> results = SimpleDB.getItemsByQuery(query_SC);

		String query_SC2 = "select * from Samba_Food where Name like "
				+ "'" + "%" + escapeQuotes(searchKeyword) + "%" + "'";

		List<Item> results2 = SimpleDB.getItemsByQuery(query_SC2);

		// The shared results are appended to the first list, which is the one returned.
		results.addAll(results2);

		return results;
	}

	/**
	 * Same two-query search as searchingFoods, over the user's exercises and then the shared ones.
	 */
	public static List<Item> searchingExercises(String userUUID,
			String searchKeyword) throws SimpleDBException {

		Log.d(LOG_TAG, "searchingExercises: searchKeyword=" + searchKeyword
				+ ", UserUUID=" + userUUID);

		String query_SC = "select * from Samba_Exercise_User where UserUUID = " + "'" + escapeQuotes(userUUID)
				+ "'" + " and Name like " + "'" + "%" + escapeQuotes(searchKeyword) + "%"
				+ "'";

		List<Item> results = SimpleDB.getItemsByQuery(query_SC);

		String query_SC2 = "select * from Samba_Exercise where Name like "
				+ "'" + "%" + escapeQuotes(searchKeyword) + "%" + "'";

		List<Item> results2 = SimpleDB.getItemsByQuery(query_SC2);

		results.addAll(results2);

		return results;
	}

	/**
	 * Fills the static cache in a fixed order: User fields first, then plan fields, which may fall
	 * back to weight. Calorie figures are computed only when plan data exists.
	 */
	private static void doFetchingPlanInformation(final String userUUID)
			throws SimpleDBException {

		if (userUUID != null && userUUID.length() > 0) {

			// Step 1: Getting SDB domain:Samba_Plans keyed by UserUUID
			Log.d(LOG_TAG, "Getting SDB domain:Samba_Plans, UserUUID:"
					+ userUUID);
			HashMap<String, String> sambaPlansAttrs = SimpleDB
					.getAttributesToMap("Samba_Plans", userUUID);
			Log.d(LOG_TAG, "sambaPlansAttrs:" + sambaPlansAttrs.toString());

			// Step 2: Getting SDB domain:Samba_PlanDetail keyed by
			// the current plan UUID
			currentPlanUUID = sambaPlansAttrs.get("CurrentPlan");

			HashMap<String, String> planDetailAttrs = SimpleDB
					.getAttributesToMap("Samba_PlanDetail", currentPlanUUID
							+ "_PlanInfo");

			// Step 3: Getting SDB domain:User keyed by UserUUID
			HashMap<String, String> userInfoAttrs = SimpleDB
					.getAttributesToMap("User", userUUID);

			Log.d(LOG_TAG, "planDetailAttrs:" + planDetailAttrs.toString());
			Log.d(LOG_TAG, "userInfoAttrs:" + userInfoAttrs.toString());

			// Values are parsed one by one, so a missing or malformed attribute stops the rest of
			// this block; earlier fields keep their new values and later ones keep the previous
			// fetch's values.
			try {
				if (userInfoAttrs.size() != 0) {
					birthDate = Long
							.valueOf(userInfoAttrs.get("BirthdayInMillion"));
					height = Integer.valueOf(userInfoAttrs.get("Height"));
					weight = Double.valueOf(userInfoAttrs.get("Weight"));
					lifestyle = Integer.valueOf(userInfoAttrs.get("Lifestyle"));
					sex = Integer.valueOf(userInfoAttrs.get("Sex"));
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage() + "");
			}

			try {
				if (planDetailAttrs.size() != 0) {
					createDate = DiaryUtil.getDateInMillionSecond(Long
							.valueOf(planDetailAttrs.get("Created_Date")));

					target_weight = Double.valueOf(planDetailAttrs
							.get("Target_Weight"));
					// Without FirstDay_Weight the current weight read just above stands in, which
					// is why the User block has to run first.
					if (planDetailAttrs.get("FirstDay_Weight") != null) {

						firstday_weight = Double.valueOf(planDetailAttrs
								.get("FirstDay_Weight"));
					} else {

						firstday_weight = weight;
					}
					exec_days = Integer.valueOf(planDetailAttrs
							.get("Execution_Days"));
				}

			} catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage() + "");
			}

			// An empty PlanInfo item leaves the derived calorie fields at their previous values.
			if (planDetailAttrs.size() != 0) { // only when plan data exists
				caculateSuggestedCalorie();
				initialAngelFund();
			}

			// Marked cached even when parsing failed or no plan data was found.
			isPlanInfoCached = true;

		} else {
			Log.d(LOG_TAG,
					": EntryPoint.UserUUID.length()<=0, so skip this call...");
		}
	}

	/**
	 * Total and daily saved-calorie goals come from DailySuggestedCalorie. The expected total up
	 * to yesterday is whole days since creation times the daily goal; e.g. 3 days and 10 hours
	 * gone with 500 per day gives 3 × 500 = 1500.
	 */
	public static void initialAngelFund() {

		planTotalSavedCalorie = DailySuggestedCalorie.getTotalReuqiredAngelCal(
				WeightUnit.Kilogram, target_weight, firstday_weight);

		Long todayMillSec = DiaryUtil.getTodayInMillionSecond();
		Long createDateMillSec = DiaryUtil.getDateInMillionSecond(createDate);
		int goneDays = Integer.valueOf("" + (todayMillSec - createDateMillSec)
				/ 1000 / 60 / 60 / 24);

		planDailySavedCalorieGain = DailySuggestedCalorie
				.getDailyRequiredAngelCal(WeightUnit.Kilogram, target_weight,
						firstday_weight, exec_days);
		planYesterdayTotalSavedCalories = goneDays * planDailySavedCalorieGain;
	}

	/**
	 * BMI, REE and BMR use firstday_weight, while the suggested-calorie formula gets the current
	 * weight and the remaining days. E.g. exec_days 90 with 30 whole days gone leaves 60, and
	 * anything past the end is clamped to 0.
	 */
	public static double caculateSuggestedCalorie() {

		int age = AgeCalculation.calculateAgeYears(birthDate);
		bmi = BMI.caculate(WeightUnit.Kilogram, firstday_weight,
				HeightUnit.Centimeter, height);
		ree = REE.caculate(Sex.valueOf(sex), age, WeightUnit.Kilogram,
				firstday_weight, HeightUnit.Centimeter, height);
		bmr = BMR.caculate(Sex.valueOf(sex), age, WeightUnit.Kilogram,
				firstday_weight, HeightUnit.Centimeter, height);

		Log.d(LOG_TAG, "birthDate=" + birthDate);

		Log.d(LOG_TAG, "age=" + age + ", sex=" + Sex.valueOf(sex));
		Log.d(LOG_TAG, "weight=" + weight + ", height=" + height);
		Log.d(LOG_TAG, "exec_days=" + exec_days + ", target_weight="
				+ target_weight);

		dailyRequiredCalories = DailyRequiredCalorie.caculate(bmr, lifestyle);

		int planRemainDays = exec_days;
		try {
			long todaySec = DiaryUtil.getTodayInMillionSecond();
			long createDateSec = DiaryUtil.getDateInMillionSecond(createDate);
			long secDiff = todaySec - createDateSec;
			int days = Integer.valueOf("" + (secDiff) / 1000 / 60 / 60 / 24);
			planRemainDays = exec_days - days;
			if (planRemainDays < 0) {
				planRemainDays = 0;
			}

			Log.d(LOG_TAG, "exec_days=" + exec_days + ", days gone=" + days);

		} catch (Exception e) {

			Log.e(LOG_TAG, "Error while caculating dailySuggestedCalories.", e);
		}
		dailySuggestedCalories = Arith.round(DailySuggestedCalorie.caculate(
				dailyRequiredCalories, WeightUnit.Kilogram, target_weight,
				weight, planRemainDays), 0);

		// Suggested intake is floored at BMR; e.g. 1200 against a BMR of 1350 returns 1350.
		if (dailySuggestedCalories < bmr) {

			// make dailySuggestedCalories can not be smaller than bmr
			dailySuggestedCalories = bmr;

			Log.d(LOG_TAG,
					"dailySuggestedCalories < bmr!!!! Making dailySuggestedCalories equals to bmr.");
		}

		Log.d(LOG_TAG, "planRemainDays=" + planRemainDays);
		Log.d(LOG_TAG, "dailyRequiredCal=" + dailyRequiredCalories
				+ ", dailySuggestedCal=" + dailySuggestedCalories);

		return dailySuggestedCalories;
	}

	/**
	 * Same calculation as caculateSuggestedCalorie for a proposed plan. The parameters hide the
	 * static firstday_weight and target_weight, and no static field is written, but sex,
	 * birthDate, height, lifestyle, createDate and weight still come from the cache.
	 */
	public static double caculateSuggestedCalorieWithoutSetValue(double execution_day,double firstday_weight,double target_weight) {
		
		int age = AgeCalculation.calculateAgeYears(birthDate);
		
		double bmr = BMR.caculate(Sex.valueOf(sex), age, WeightUnit.Kilogram,
				firstday_weight, HeightUnit.Centimeter, height);

		Log.d(LOG_TAG, "SambaRepository.birthDate=" + birthDate);
		Log.d(LOG_TAG, "SambaRepository.age=" + age + ", sex=" + Sex.valueOf(sex));
		Log.d(LOG_TAG, "SambaRepository.exec_days=" + execution_day + ", target_weight="
				+ target_weight +", this.firstday_weight="+firstday_weight);
		Log.d(LOG_TAG, "SambaRepository.firstday_weight="+SambaRepository.firstday_weight);
		Log.d(LOG_TAG, "SambaRepository.weight="+SambaRepository.weight);
		double dailyRequiredCalories = DailyRequiredCalorie.caculate(bmr, lifestyle);

		double planRemainDays = execution_day;
		try {
			long todaySec = DiaryUtil.getTodayInMillionSecond();
			long createDateSec = DiaryUtil.getDateInMillionSecond(createDate);
			long secDiff = todaySec - createDateSec;
			int days = Integer.valueOf("" + (secDiff) / 1000 / 60 / 60 / 24);
			planRemainDays = execution_day - days;
			if (planRemainDays < 0) {
				planRemainDays = 0;
			}

			Log.d(LOG_TAG, "exec_days=" + execution_day + ", days gone=" + days + ", planRemainDays="
					+ planRemainDays);

		} catch (Exception e) {

			Log.e(LOG_TAG, "Error while caculating dailySuggestedCalories.", e);
		}
		double dailySuggestedCalories = Arith.round(DailySuggestedCalorie.caculate(
				dailyRequiredCalories, WeightUnit.Kilogram, target_weight,
				weight, planRemainDays), 0);

		if (dailySuggestedCalories < bmr) {

			Log.d(LOG_TAG,
					"dailySuggestedCalories("+dailySuggestedCalories+") < bmr!!!! Making dailySuggestedCalories equals to bmr.");

			// make dailySuggestedCalories can not be smaller than bmr
			dailySuggestedCalories = bmr;
		}

		Log.d(LOG_TAG, "dailyRequiredCal=" + dailyRequiredCalories
				+ ", dailySuggestedCal=" + dailySuggestedCalories);

		return dailySuggestedCalories;
	}

	/**
	 * Rebuilds dailyCheckinMap and sums the saved calories of the current plan's check-ins. When
	 * currentPlanUUID is empty or no attribute list comes back, both the map and the sum keep
	 * their old values.
	 */
	public static void caculateUpToYesterdayUserAngelFunds()
			throws SimpleDBException {

		if (currentPlanUUID != null && currentPlanUUID.length() > 0) {

			List<Attribute> logs = SimpleDB.getAttributesToList(
					"Samba_PlanDetail", currentPlanUUID + "_DailyCheckIn");
			if (null != logs) {

				double sumSavedCal = 0;
				JSONObject currentLog = null;
				String attrName = null;
				DiaryUtil.DailyCheckInBuilder dcb = DiaryUtil.getDailyCheckInBuilder();
				boolean firstRow = true;
				String todayInString = String.valueOf(DiaryUtil.getTodayInMillionSecond());
				
				// Cleared only once an attribute list has been fetched, so the map matches that
				// list.
				dailyCheckinMap.clear();
				
				for (Attribute attr : logs) {

					try {
						currentLog = new JSONObject(attr.getValue());
						dcb.setCheckInItem(currentLog);
						attrName = attr.getName();
						// Every parsable check-in, including today's, goes into the map;
						// attributes that aren't valid JSON are skipped for both the map and the
						// sum.
						dailyCheckinMap.put(attrName, currentLog);
					} catch (JSONException e) {
						continue;
					}

					// skip today's checkin item
					if (firstRow && attrName.equals(todayInString)) {

						Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>> Skip today's checkin!!!!");
						firstRow = false;
						continue;
					}

					// The builder holds the check-in set on it above, so getSavedCal reads this
					// entry's value.
					sumSavedCal += Double.valueOf(dcb.getSavedCal());
				}

				upToYesterdayUserSavedCalroies = Arith.round(sumSavedCal, 0);
			}
		} else {
			Log.d(LOG_TAG, "currentPlanUUID==null || currentPlanUUID.length()<0");
		}
	}

	/**
	 * Keyed by the check-in date as the decimal string of its long value, the same form used as
	 * attribute names in the DailyCheckIn item.
	 */
	public static Map<String, JSONObject> dailyCheckinMap = new HashMap<String, JSONObject>();
	
	/**
	 * True once the last plan fetch found a check-in for that date; e.g. 1000L is looked up under
	 * the key "1000".
	 */
	public static boolean isAlreadyCheckIn(Long diaryDateInLong){
		
		return dailyCheckinMap.containsKey(String.valueOf(diaryDateInLong));
	}
	
	/**
	 * Returns a new builder around the stored JSON, or null when that date has no check-in.
	 */
	public static DiaryUtil.DailyCheckInBuilder getDailyCheckinFromMap(Long diaryDateInLong){
		DiaryUtil.DailyCheckInBuilder db = null;
		
		JSONObject json = dailyCheckinMap.get(String.valueOf(diaryDateInLong));
		
		if(json!=null){
			db = DiaryUtil.getDailyCheckInBuilder();
			db.setCheckInItem(json);
		}
		
		return db;
	}

	
	// current total saving angel funds get profit
	public static double currentNetAngelFundsProfit() {

		Log.d(LOG_TAG, "upToYesterdayUserAngelFunds=" + upToYesterdayUserSavedCalroies);
		Log.d(LOG_TAG, "planYesterdayTotalAngelFund=" + planYesterdayTotalSavedCalories);

		// Signed difference between saved and expected calories up to yesterday; e.g. 1200 saved
		// against 1500 expected gives -300.
		double profit = upToYesterdayUserSavedCalroies - planYesterdayTotalSavedCalories;
		profit = Arith.round(profit, 0);

		Log.d(LOG_TAG, "AngelFund plan profit=" + profit);

		return profit;
	}

	/**
	 * Same difference as currentNetAngelFundsProfit but never below 0; -300 becomes 0 and 250
	 * stays 250.
	 */
	public static double currentAngelFundsProfit() {
		
		Log.d(LOG_TAG, "upToYesterdayUserSavedCalroies=" + upToYesterdayUserSavedCalroies);
		Log.d(LOG_TAG, "planYesterdayTotalSavedCalories=" + planYesterdayTotalSavedCalories);

		double profit = upToYesterdayUserSavedCalroies - planYesterdayTotalSavedCalories;
		
		profit = Arith.round(profit, 0);
		Log.d(LOG_TAG, "AngelFund plan profit=" + profit);
		
		if(profit<0){
			
			return 0;
		}
		else{
			
			return profit;
		}
	}
	
	/**
	 * Days since the plan began, plus one, minus the check-ins in the map; e.g. 10 days gone with
	 * 7 check-ins gives 10 - 7 + 1 = 4.
	 */
	public static int missingCheckinDays(){
		
		Long todayMillSec = DiaryUtil.getTodayInMillionSecond();
        Long createDateMillSec = DiaryUtil.getDateInMillionSecond( createDate );
		int goneDays = Integer.valueOf("" + ( todayMillSec - createDateMillSec ) / 1000 / 60 / 60 / 24);
		int checkinDays = SambaRepository.dailyCheckinMap.size();
		
		Log.d(LOG_TAG, "executed Days=" + goneDays);
		Log.d(LOG_TAG, "checkinCount=" + checkinDays);
		
		return goneDays - checkinDays+1;
		
	}

	/**
	 * Copies each map entry into a Bundle as a string extra under the same key.
	 */
	private static Bundle getBundleFromMap(Map<String, String> attributeMap) {

		Bundle bundle = new Bundle();

		for (String key : attributeMap.keySet()) {

			bundle.putString(key, attributeMap.get(key));
		}

		return bundle;
	}
}
