/*
 * Runs SimpleDB work off the main thread in response to intent actions, and reports results as
 * broadcasts or a status-bar notification. onHandleIntent picks a method by action string. The
 * init action creates the SimpleDB credentials and clients, runs the plan fetch and, for a known
 * user, broadcasts the news-board fields. The find-IDs action queries the User domain by the
 * phone's IMSI and broadcasts what it found. The user UUID read from preferences in onCreate
 * drives both the plan fetch and the news-board check, and the plan fetch blocks its worker thread
 * in a Looper until the repository posts a result to its Handler.
 */
package com.valrevan.core.database;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.Item;
import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.ConcurrentIntentService;
import com.valrevan.core.Utils;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.dashboard.DashboardHome;

import java.util.HashMap;
import java.util.List;

public class AWSIntentService extends ConcurrentIntentService implements
		GlobalDefinitions {

	private static final String LOG_TAG = "AWSIntentService";

	/**
	 * Action strings are prefixed with the class name so they do not collide with other apps' or
	 * components' action strings.
	 */
	public static final String ACTION_SDB_Init = AWSIntentService.class.getName() + ".sdb.conn";
	public static final String ACTION_SDB_Init_Done = AWSIntentService.class.getName() + ".sdb.conn.done";

	public static final String ACTION_NewsBoard = AWSIntentService.class.getName() + ".newsboard";

	public static final String ACTION_Fetching_Plan_Data = AWSIntentService.class.getName() + ".sdb.fetch.plan";
	
	public static final String ACTION_Find_User_IDs = AWSIntentService.class.getName() + ".sdb.f.user.id";
	public static final String ACTION_Find_User_IDs_Done = AWSIntentService.class.getName() + ".sdb.f.user.id.done";

	public static final String EXTRA_OUT_Find_User_IDs_Success = ".sdb.f.user.id.success";
	public static final String EXTRA_OUT_Find_User_IDs_ErrorCode = ".sdb.f.user.id.errcode";

	/**
	 * The FB_ID and Samba_ID values are also the SimpleDB attribute names requested by the IMSI
	 * query, so the attribute values copied as extras land under these keys; renaming one side
	 * alone breaks receivers.
	 */
	public static final String EXTRA_OUT_Find_User_IDs_UserUUID = "userUUID";
	public static final String EXTRA_OUT_Find_User_IDs_Samba_ID = "Samba_ID";
	public static final String EXTRA_OUT_Find_User_IDs_FB_ID = "FB_ID";
	public static final String EXTRA_OUT_Find_User_IDs_IMSI = "IMSI";

	public static final String EXTRA_Commn_IN_DomainName = "domainName";
	public static final String EXTRA_Commn_IN_ItemName = "itemName";
	public static final String EXTRA_Commn_IN_BundleAttrs = "AttrBundle"; 
	
	/**
	 * Non-null only while a plan fetch is waiting in its message loop; it is reset to null when
	 * the result arrives or when no fetch is needed, which lets the next fetch build a new
	 * Handler.
	 */
	private Handler fetchPlanHandler = null;

	private NotificationManager mNotificationManager;
	
	SharedPreferences userPrefs;
	/**
	 * Read once per service instance in onCreate, so a UUID saved to preferences later is seen
	 * only after the service is created again.
	 */
	String UserUUID, FB_ID;

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		userPrefs = this.getSharedPreferences(PreferenceDic.PREFS_Category_User, MODE_PRIVATE);
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "onHandleIntent..." + intent);

		String action = intent.getAction();

		// Actions other than these three are ignored without any reply.
		if (action.equals(ACTION_SDB_Init)) {
			ACTION_SDB_Init();
		} else if (action.equals(ACTION_Fetching_Plan_Data)) {
			ACTION_Fetching_Plan_Data();
		}else if (action.equals(ACTION_Find_User_IDs)) {
			ACTION_Find_User_IDs();
		}
	} // end: onHandleIntent();

	private void ACTION_Fetching_Plan_Data() {
		Log.d(LOG_TAG, "ACTION_Fetching_Plan_Data...");
		try {
			if (fetchPlanHandler != null) {
				Log.d(LOG_TAG,
						"ACTION_Fetching_Plan_Data...handler is not null!!");
			} else {
				// The Handler below binds to this worker thread's Looper; Looper.loop() further
				// down blocks until the Handler quits it, so this method returns only after the
				// repository has reported back.
				Looper.prepare();
				fetchPlanHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						
						if (msg.what == NetworkServiceResult_Success) {
							Log.d(LOG_TAG, "ACTION_Fetching_Plan_Data success!");
							// Example: with 2 missing check-in days the reminder is posted; with 1
							// or 0 the reminder is cancelled. Both use the id R.layout.diary_home,
							// so the cancel removes exactly the notification setNotificationView
							// posts.
							if (SambaRepository.missingCheckinDays() > 1) {
								AWSIntentService.this.setNotificationView(
										R.drawable.gogosamba,
										R.string.status_bar_notyet_checkin_list);
							} else {
								Log.d(LOG_TAG,"AWSIntentService >>> XXX!!!");
								NotificationManager notifManager = (NotificationManager) AWSIntentService.this
										.getSystemService(NOTIFICATION_SERVICE);
								notifManager.cancel(R.layout.diary_home);
							}
						} else if (msg.what == NetworkServiceResult_ClientError) {
						} else if (msg.what == NetworkServiceResult_ServerError) {
						}
						// stop this worker's message loop once the fetch has reported back
						getLooper().quit();
						fetchPlanHandler = null;
					}
				};

				// When plan info is already cached, no request is made and no loop is entered.
				if (!SambaRepository.isPlanInfoCached) {
					Log.d(LOG_TAG, "AWSIntentService >>> fetching plan info !!!");
					SambaRepository.fetchingPlanInformation(fetchPlanHandler, UserUUID);
					Looper.loop();
				} else {
					Log.d(LOG_TAG, "AWSIntentService >>> No need to fetch plan info !!!");
					fetchPlanHandler = null;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "ACTION_Fetching_Plan_Data failed", e);
		}
		 
	}
	/**
	 * Posts the notification under the fixed id R.layout.diary_home, so a repeat post replaces the
	 * previous one instead of stacking; the text is shown both as ticker text and in the custom
	 * status_bar_balloon layout.
	 */
	private void setNotificationView(int notifIconId, int notifStr) {
		// Set the icon and scrolling text
		Notification notification = new Notification();

		// The PendingIntent to launch our activity if the user selects this
		// notification
		notification.contentIntent = makeDashboardIntent(notifIconId);
		CharSequence text = getText(notifStr);
		notification.tickerText = text;
		notification.icon = notifIconId;

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.status_bar_balloon);
		contentView.setTextViewText(R.id.text, text);
		contentView.setImageViewResource(R.id.icon, notifIconId);
		notification.contentView = contentView;

		mNotificationManager.notify(R.layout.diary_home, notification);

	}

	private PendingIntent makeDashboardIntent(int theIcon) {

		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; with
		// request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
		// missing_checkin extra is refreshed.
		return PendingIntent.getActivity(this, 0,
				new Intent(this, DashboardHome.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("missing_checkin",
								true),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Looks up the user's IDs by the phone's IMSI and broadcasts the result.
	 */
	private void ACTION_Find_User_IDs() {
		// The broadcast always goes out with the same action. On failure it carries an error code
		// and success false. Otherwise success is true even when no item matched; then it holds
		// only the IMSI, with no UUID or ID extras.
		Intent retIntent = createTaskDoneIntent(ACTION_Find_User_IDs_Done);

		String imsi = Utils.getIMSI(this.getBaseContext());
		// first get the items with given IMSI
		List<Item> itemsList = null;
		try {
			// The SimpleDB item name is the user UUID (read from getName() below), and only the
			// FB_ID and Samba_ID attributes are requested.
			itemsList = SimpleDB.getItemsByWhereClause(AWS_SDBConst.Domain_User,
					new String[] { EXTRA_OUT_Find_User_IDs_FB_ID,EXTRA_OUT_Find_User_IDs_Samba_ID }, "`IMSI` = '" + imsi + "'");
		} catch (SimpleDBException ex) {

			// Maps the exception kind to one of three error codes, so receivers can tell client,
			// server and other failures apart.
			if (ex.isClientSideException()) {
				retIntent.putExtra(EXTRA_OUT_Find_User_IDs_ErrorCode, NetworkServiceResult_ClientError);
			} else if (ex.isServerSideException()) {
				retIntent.putExtra(EXTRA_OUT_Find_User_IDs_ErrorCode, NetworkServiceResult_ServerError);
			} else {
				retIntent.putExtra(EXTRA_OUT_Find_User_IDs_ErrorCode, NetworkServiceResult_Error);
			}
			retIntent.putExtra(EXTRA_OUT_Find_User_IDs_Success, false);
			sendBroadcast(retIntent);
			return;
		}
		// handle the query result
		boolean isSuccess = true;
		// When several items share the IMSI, only the first returned is used.
		if (itemsList != null && itemsList.size() > 0) {
			List<Attribute> attrList = itemsList.get(0).getAttributes();
	
			if (attrList != null && attrList.size() > 0) {
				for (Attribute attr : attrList) {
					retIntent.putExtra(attr.getName(), attr.getValue());
				}
			}
			retIntent.putExtra(EXTRA_OUT_Find_User_IDs_UserUUID, itemsList.get(0).getName());  
		}
		retIntent.putExtra(EXTRA_OUT_Find_User_IDs_Success, isSuccess);

		retIntent.putExtra(EXTRA_OUT_Find_User_IDs_IMSI, imsi);

		sendBroadcast(retIntent);
	}

    /**
     * set up action SimpleDB class and fetching plan data
     */
	private void ACTION_SDB_Init() {
		
		// Credentials are created first because the client instances are built after them. The
		// plan fetch then runs synchronously, before the news-board query.
		SimpleDB.createAWSCredentials();
		SimpleDB.getAsyncInstance();
		SimpleDB.getInstance();
		ACTION_Fetching_Plan_Data();
		
		if (UserUUID != null && UserUUID.length() > 0) {

			try {
				HashMap<String, String> resultMap = SambaRepository
						.checkNewsBoard();
				Intent intent = new Intent(ACTION_NewsBoard);
				// Each of the four news-board fields is copied under its attribute name; a field
				// absent from the result map becomes a null extra.
				intent.putExtra(AWS_SDBConst.Attr_App2UserEvents_CreateDate,
						resultMap.get(AWS_SDBConst.Attr_App2UserEvents_CreateDate));
				intent.putExtra(AWS_SDBConst.Attr_App2UserEvents_CurrentMessage,
						resultMap.get(AWS_SDBConst.Attr_App2UserEvents_CurrentMessage));
				intent.putExtra(AWS_SDBConst.Attr_App2UserEvents_MarketPkgSearch,
						resultMap.get(AWS_SDBConst.Attr_App2UserEvents_MarketPkgSearch));
				intent.putExtra(AWS_SDBConst.Attr_App2UserEvents_VersionCode,
						resultMap.get(AWS_SDBConst.Attr_App2UserEvents_VersionCode));
				sendBroadcast(intent);
			} catch (SimpleDBException e) {
				Log.d(LOG_TAG, "Error fetching news board!", e);
			}
		} else {
			Log.d(LOG_TAG,
					"New user in this phone! no need to checkNewsBoard & fetching plans!");
		}
	}

	private Intent createTaskDoneIntent(String action) {
		return new Intent(action);
	}

	/**
	 * Copies every bundle key into a map; Bundle.getString returns null for a value that is not a
	 * String, so such keys map to null.
	 */
	public static HashMap<String, String> getMapFromBundle(Bundle bundle) {
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			attributeMap.put(key, bundle.getString(key));
		}
		return attributeMap;
	}
}
