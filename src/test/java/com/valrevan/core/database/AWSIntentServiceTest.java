/*
 * Runs AWSIntentService under Robolectric against items that StoreData puts in the store. Each
 * test seeds data and calls one SambaRepository entry point that starts the service. runService
 * then feeds the started intent to a built service and waits for the service to stop itself.
 * Results are read from the broadcasts and from the reminder notification kept under the
 * R.layout.diary_home id. The news-board item, notifications, broadcasts and started services are
 * reset before each test, so each check sees only that test's output.
 */
package com.valrevan.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.valrevan.GlobalDefinitions;
import com.valrevan.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AWSIntentServiceTest {

	private final StoreData data = new StoreData();
	/**
	 * User id built from data.id; the test's items are named after it.
	 */
	private final String u = "u-" + data.id;
	private final NotificationManager notifications = data.app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		// News-board item that the init run broadcasts back field by field.
		data.put("App2UserEvents", "gogosamba", "VersionCode", "7", "CreateDate", "1356969600000",
				"CurrentMessage", "新年快樂", "MarketPkgSearch", "pname:com.valrevan");
		notifications.cancelAll();
		shadowOf(data.app).clearBroadcastIntents();
		shadowOf(data.app).clearStartedServices();
	}

	@After
	public void clear() {
		data.sdb.deleteAttributes(new DeleteAttributesRequest("App2UserEvents", "gogosamba"));
		data.clear();
	}

	/** Runs the service on the intent the app started it with, until it stops itself. */
	private void runService(String user) throws Exception {
		// The user goes into UserInfo/useruuid before the service runs; a null user leaves the
		// phone with no user, which initFetchesOnlyWhatItNeeds relies on.
		data.app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("useruuid", user).commit();
		// The intent queued by the SambaRepository call made just before this.
		Intent started = shadowOf(data.app).getNextStartedService();
		AWSIntentService service = Robolectric.buildService(AWSIntentService.class, started).create()
				.startCommand(0, 1).get();
		// Polls until the service stops itself, instead of assuming its work is done when
		// startCommand returns.
		StoreData.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private Intent broadcast(String action) {
		// Keeps the last broadcast that has the action, or null when none was sent.
		Intent found = null;
		for (Intent intent : shadowOf(data.app).getBroadcastIntents()) {
			found = action.equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	private void checkin(String plan, int day) throws Exception {
		// One check-in with angelFund 100, dated StoreData.day(day).
		SambaRepository.writeCheckinItem(plan, "" + StoreData.day(day), new JSONObject().put("angelFund", "100").toString());
	}

	@Test
	public void initBroadcastsTheNewsBoardAndRemindsOfMissingCheckins() throws Exception {
		// Five of the six days have no check-in, so the reminder is posted.
		checkin(data.plan(u, 5), -5); // 6 days, 1 check-in

		SambaRepository.initAWSClient(data.app);
		runService(u);

		Intent news = broadcast(AWSIntentService.ACTION_NewsBoard);
		assertEquals("7", news.getStringExtra("VersionCode"));
		assertEquals("1356969600000", news.getStringExtra("CreateDate"));
		assertEquals("新年快樂", news.getStringExtra("CurrentMessage"));
		assertEquals("pname:com.valrevan", news.getStringExtra("MarketPkgSearch"));
		// Both the reminder's ticker text and its tap target are checked.
		Notification reminder = shadowOf(notifications).getNotification(R.layout.diary_home);
		assertEquals(data.app.getString(R.string.status_bar_notyet_checkin_list), reminder.tickerText.toString());
		assertEquals("com.valrevan.dashboard.DashboardHome",
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void initCancelsTheReminderWhenAtMostOneDayIsMissing() throws Exception {
		String plan = data.plan(u, 2);
		checkin(plan, -2);
		checkin(plan, -1); // 3 days, 2 check-ins
		// Posted first, so the null below proves that the run cancelled it.
		notifications.notify(R.layout.diary_home, new Notification());

		SambaRepository.initAWSClient(data.app);
		runService(u);

		assertNull(shadowOf(notifications).getNotification(R.layout.diary_home));
	}

	@Test
	public void initFetchesOnlyWhatItNeeds() throws Exception {
		// a plan already cached is not fetched again, and the news board still comes
		SambaRepository.isPlanInfoCached = true;
		SambaRepository.initAWSClient(data.app);
		runService(u);
		assertNotNull(broadcast(AWSIntentService.ACTION_NewsBoard));
		// With the plan not fetched, no reminder is posted.
		assertNull(shadowOf(notifications).getNotification(R.layout.diary_home));

		// no user on this phone yet: no plan and no news board
		shadowOf(data.app).clearBroadcastIntents();
		SambaRepository.isPlanInfoCached = false;
		SambaRepository.initAWSClient(data.app);
		runService(null);
		assertNull(broadcast(AWSIntentService.ACTION_NewsBoard));
		// Still false: with no user, no plan fetch set it.
		assertFalse(SambaRepository.isPlanInfoCached);
	}

	@Test
	public void findsTheUsersIds() throws Exception {
		data.put("User", u, "IMSI", u + "-imsi", "FB_ID", "fb1", "Samba_ID", "s1", "Name", "小明");
		data.phoneImsi(u + "-imsi");

		SambaRepository.findUserIDs_async(data.app);
		runService(u);

		Intent done = broadcast(AWSIntentService.ACTION_Find_User_IDs_Done);
		assertTrue(done.getBooleanExtra(AWSIntentService.EXTRA_OUT_Find_User_IDs_Success, false));
		assertEquals(u, done.getStringExtra("userUUID"));
		assertEquals("fb1", done.getStringExtra("FB_ID"));
		assertEquals("s1", done.getStringExtra("Samba_ID"));
		assertEquals(u + "-imsi", done.getStringExtra("IMSI"));
		// Name is stored on the user item but is not carried in the broadcast.
		assertNull(done.getStringExtra("Name"));
	}

	@Test
	public void findUserReportsTheServicesError() throws Exception {
		data.phoneImsi(u + "-imsi");
		// Without the User domain the lookup fails, and the done broadcast carries success false,
		// ServerError and no IDs.
		data.sdb.deleteDomain(new DeleteDomainRequest("User"));

		SambaRepository.findUserIDs_async(data.app);
		runService(u);

		Intent done = broadcast(AWSIntentService.ACTION_Find_User_IDs_Done);
		assertFalse(done.getBooleanExtra(AWSIntentService.EXTRA_OUT_Find_User_IDs_Success, true));
		assertEquals(GlobalDefinitions.NetworkServiceResult_ServerError, done.getIntExtra(AWSIntentService.EXTRA_OUT_Find_User_IDs_ErrorCode, 0));
		assertNull(done.getStringExtra("IMSI"));
	}
}
