package com.valrevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Throwaway: does each screen start? */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensScratch {

	static Map<String, String> m(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	void seed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("UserInfo", 0).edit().putString("useruuid", "u1").commit();
		app.getSharedPreferences("WeightPlan", 0).edit().putBoolean("is_created", true).commit();
		for (String d : new String[] { "User", "Samba_Food", "Samba_Food_User", "Samba_Exercise", "Samba_Exercise_User",
				"Samba_Diary", "Samba_Plans", "Samba_PlanDetail", "Samba_Tags", "Samba_My_Favorite" })
			SimpleDB.createDomain(d);
		long today = DiaryUtil.getTodayInMillionSecond();
		long created = DiaryUtil.getYesterdayInMillionSecond(DiaryUtil.getYesterdayInMillionSecond(today));
		SimpleDB.createAttributesForItem("User", "u1", m("Weight", "80.0", "Height", "170", "BirthdayInMillion", "315532800000", "Sex", "1", "Lifestyle", "1"));
		SimpleDB.createAttributesForItem("Samba_Plans", "u1", m("CurrentPlan", "p1"));
		SimpleDB.createAttributesForItem("Samba_PlanDetail", "p1_PlanInfo", m("userUUID", "u1", "Created_Date", "" + created,
				"Target_Weight", "75.0", "FirstDay_Weight", "80.0", "Execution_Days", "60", "plan_type", "Samba-Calorie"));
		SimpleDB.createAttributesForItem("Samba_PlanDetail", "p1_DailyCheckIn", m("" + created, "{\"angelFund\":\"500\",\"weight\":\"79.8\"}"));
		SimpleDB.createAttributesForItem("Samba_Diary", "u1_" + today, m("Breakfast",
				"{\"UUID\":\"f1\",\"Name\":\"飯糰\",\"Brand\":\"超商\",\"Amount\":\"1.0\",\"Unit\":\"個\",\"TotalCalorie\":\"250.0\"}",
				"Exercise", "{\"UUID\":\"e1\",\"Name\":\"慢跑\",\"Amount\":\"30.0\",\"Unit\":\"分鐘\",\"TotalCalorie\":\"200.0\"}",
				"Blog", "今天很好"));
		SimpleDB.createAttributesForItem("Samba_Food", "f1", m("Name", "飯糰", "Brand", "超商", "Amount", "1", "Unit", "個", "AmountUnitCalorie", "250", "Tags", "主食"));
		SimpleDB.createAttributesForItem("Samba_Food_User", "uf1", m("UserUUID", "u1", "Name", "自製便當", "Amount", "1", "Unit", "份", "AmountUnitCalorie", "650"));
		SimpleDB.createAttributesForItem("Samba_Exercise", "e1", m("Name", "慢跑", "Amount", "30", "Unit", "分鐘", "AmountUnitCalorie", "200", "Tags", "有氧"));
		SimpleDB.createAttributesForItem("Samba_Exercise_User", "ue1", m("UserUUID", "u1", "Name", "跳繩", "Amount", "10", "Unit", "分鐘", "AmountUnitCalorie", "120"));
		SimpleDB.createAttributesForItem("Samba_My_Favorite", "u1", m("Food", "f1", "Exercise", "e1"));
		SimpleDB.createAttributesForItem("Samba_Tags", "Food", m("主食", "主食", "飲料", "茶"));
		SimpleDB.createAttributesForItem("Samba_Tags", "Exercise", m("有氧", "有氧"));
	}

	static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void start(String name, Class<? extends Activity> c, Intent intent) {
		System.out.println("==== " + name);
		try {
			SambaRepository.isPlanInfoCached = false;
			intent.setClass(RuntimeEnvironment.getApplication(), c);
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			settle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing())
				System.out.println("  (dialog showing: " + d + ")");
			View root = a.getWindow().getDecorView();
			printTexts(root);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			new File("/tmp/screens/shots").mkdirs();
			try (FileOutputStream out = new FileOutputStream("/tmp/screens/shots/" + name + ".png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  STARTED");
		} catch (Throwable t) {
			System.out.println("  FAILED " + t);
			t.printStackTrace(System.out);
		}
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void screens() throws Exception {
		seed();
		start("PlanHome", com.valrevan.plan.PlanHome.class, new Intent());
		start("UserBasicInfoTab", com.valrevan.profile.UserBasicInfoTab.class, new Intent());
		start("MakePlan", com.valrevan.plan.MakePlan.class, new Intent());
		start("DashboardHome", com.valrevan.dashboard.DashboardHome.class, new Intent());
		start("DashboardHomeMissing", com.valrevan.dashboard.DashboardHome.class, new Intent().putExtra("missing_checkin", true));
		start("DashboardHealthInfoTab", com.valrevan.dashboard.DashboardHealthInfoTab.class, new Intent());
		start("DashboardSambaFundTab", com.valrevan.dashboard.DashboardSambaFundTab.class, new Intent());
		start("DashboardCheckInList", com.valrevan.dashboard.DashboardCheckInList.class, new Intent());
		start("DiaryHome", com.valrevan.diary.DiaryHome.class, new Intent());
		start("DiaryMealHome", com.valrevan.diary.DiaryMealHome.class, new Intent());
		start("DiaryMealCategoriesTab", com.valrevan.diary.DiaryMealCategoriesTab.class, new Intent().putExtra("meal_extra_n", (short) 2));
		start("DiaryMealHomeTabsFav", com.valrevan.diary.DiaryMealHomeTabs.class, new Intent().putExtra("meal_extra_n", (short) 0));
		start("DiaryMealHomeTabsSelf", com.valrevan.diary.DiaryMealHomeTabs.class, new Intent().putExtra("meal_extra_n", (short) 1));
		start("DiaryMealSearchResultKey", com.valrevan.diary.DiaryMealSearchResult.class, new Intent().putExtra("diary_meal_home_search_key", "飯"));
		start("DiaryMealSearchResultTag", com.valrevan.diary.DiaryMealSearchResult.class, new Intent().putExtra("diary_meal_hot_foods_tag", "主食"));
		start("CreateFoodDialogActivity", com.valrevan.diary.CreateFoodDialogActivity.class, new Intent());
		start("DiaryExerciseHome", com.valrevan.diary.DiaryExerciseHome.class, new Intent());
		start("DiaryExerciseCategoriesTab", com.valrevan.diary.DiaryExerciseCategoriesTab.class, new Intent().putExtra("exercise_extra_n", (short) 2));
		start("DiaryExerciseHomeTabsFav", com.valrevan.diary.DiaryExerciseHomeTabs.class, new Intent().putExtra("exercise_extra_n", (short) 0));
		start("DiaryExerciseHomeTabsSelf", com.valrevan.diary.DiaryExerciseHomeTabs.class, new Intent().putExtra("exercise_extra_n", (short) 1));
		start("DiaryExerciseSearchResultKey", com.valrevan.diary.DiaryExerciseSearchResult.class, new Intent().putExtra("diary_exercise_home_search_key", "跑"));
		start("DiaryExerciseSearchResultTag", com.valrevan.diary.DiaryExerciseSearchResult.class, new Intent().putExtra("diary_exercise_category_tag", "有氧"));
		start("CreateExerciseDialogActivity", com.valrevan.diary.CreateExerciseDialogActivity.class, new Intent());
	}
}
