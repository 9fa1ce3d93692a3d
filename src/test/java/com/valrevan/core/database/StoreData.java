package com.valrevan.core.database;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data in the SimpleDB replacement, put through its client as the app would find it. Every
 * item name holds this run's id, so clear() removes just what the test made.
 */
public class StoreData {

	static final String[] DOMAINS = { "User", "Samba_Plans", "Samba_PlanDetail", "Samba_Diary", "Samba_Food",
			"Samba_Food_User", "Samba_Exercise", "Samba_Exercise_User", "Samba_My_Favorite", "App2UserEvents" };

	static final AmazonSimpleDB sdb = new AmazonSimpleDBClient(null);
	final Application app = RuntimeEnvironment.getApplication();
	final String id = UUID.randomUUID().toString();

	StoreData() {
		SambaRepository.isPlanInfoCached = false;
		SambaRepository.currentPlanUUID = "";
		SambaRepository.dailyCheckinMap.clear();
	}

	/** Puts name, value pairs on an item; a name given twice gets both values. */
	public static void put(String domain, String item, String... nameValues) {
		List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
		for (int i = 0; i < nameValues.length; i += 2) {
			attributes.add(new ReplaceableAttribute().withName(nameValues[i]).withValue(nameValues[i + 1]));
		}
		sdb.putAttributes(new PutAttributesRequest(domain, item, attributes));
	}

	/** Puts back the service's domains, which a test may have deleted, and removes what the test made. */
	void clear() {
		AmazonSimpleDBClient.provision();
		for (String domain : DOMAINS) {
			for (Item item : sdb.select(new SelectRequest("select itemName() from " + domain
					+ " where itemName() like '%" + id + "%' limit 2500")).getItems()) {
				sdb.deleteAttributes(new DeleteAttributesRequest(domain, item.getName()));
			}
		}
	}

	/** The phone's subscriber id, as the phone gives it. */
	void phoneImsi(String imsi) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
	}

	/** A user with a plan of 80 to 70 kg in 100 days, made daysAgo days ago; returns the plan id. */
	public static String plan(String user, int daysAgo) {
		String plan = user + "-plan";
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.MONTH, -2);
		put("User", user, "BirthdayInMillion", "" + born.getTimeInMillis(), "Height", "175", "Weight", "78",
				"Lifestyle", "1", "Sex", "1");
		put("Samba_Plans", user, "CurrentPlan", plan);
		put("Samba_PlanDetail", plan + "_PlanInfo", "Created_Date", "" + day(-daysAgo), "Target_Weight", "70",
				"FirstDay_Weight", "80", "Execution_Days", "100");
		return plan;
	}

	/** Local midnight, days from today. */
	public static long day(int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DiaryUtil.getTodayInMillionSecond());
		c.add(Calendar.DATE, days);
		return c.getTimeInMillis();
	}

	/** The replacement's store: while a test holds its lock, the app's SimpleDB calls on other threads wait. */
	public static Object store() throws ReflectiveOperationException {
		Field field = AmazonSimpleDBClient.class.getDeclaredField("STORE");
		field.setAccessible(true);
		return field.get(null);
	}

	/** Runs the main looper until done holds (work on other threads posts to it). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs start, then lets the AsyncTasks it began do their background work to its end, while
	 * what they post back to the main looper waits there.
	 */
	public static void offUiThread(Runnable start) throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		start.run();
		held.countDown();
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
	}
}
