/*
 * Runs the app's home screen, which handles Facebook login, a seven-entry gallery menu, the
 * background image, an encouragement ticker, a promo banner and news-board broadcasts. The
 * Facebook session comes from the legacy token migration in onCreate and from the
 * UiLifecycleHelper, which the lifecycle callbacks keep in step. When user info arrives, the
 * Facebook id is stored and a worker thread looks the user up in SimpleDB, then creates or updates
 * the user item. Each menu click first checks policy agreement, login and the saved weight-plan
 * state. onStart loads preferences and registers the news receiver, and onStop unregisters it.
 */
package com.valrevan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.core.database.AWSIntentService;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.dashboard.DashboardHome;
import com.valrevan.diary.DiaryHome;
import com.valrevan.encourage.EncourageMsgHome;
import com.valrevan.helpdesk.AboutMe;
import com.valrevan.helpdesk.HelpDeskHome;
import com.valrevan.plan.PlanHome;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HomeEntryPoint extends TrackedActivity implements
		PreferenceDic, GlobalDefinitions {
	private static final String LOG_TAG = HomeEntryPoint.class.getSimpleName();

	/*
	 * Facebook Variables
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Bundle key under which pendingAction's name is saved in onSaveInstanceState and read back in
	 * onCreate; both sides must use the same key.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
	/**
	 * Set by the login button callback before the signup thread starts; getFacebookInfoFromUser
	 * dereferences it, so it must be non-null whenever that method runs.
	 */
	private GraphUser user;
	private LoginButton loginButton;
	
	/**
	 * Facebook action that waits for a permission grant.
	 */
	private enum PendingAction {
		/**
		 * Every branch of handlePendingAction only clears the action, so these values matter
		 * mainly to the cancellation dialog in onSessionStateChange.
		 */
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	/**
	 * Survives activity recreation through the instance-state bundle.
	 */
	private PendingAction pendingAction = PendingAction.NONE;

	/*
	 * Variable for User Basic Information.
	 */
	String FB_ID;
	/**
	 * Filled from userPrefs in onCreate and overwritten by handleSignupProcess with the UUID found
	 * or generated for the user.
	 */
	String UserUUID;
	/**
	 * Background settings (gallery flag, file path, rotation, resource id), read in onStart.
	 */
	SharedPreferences BGsettings;
	/**
	 * Holds the Facebook id, user UUID, policy agreement, version-notice value and the last news
	 * key.
	 */
	SharedPreferences userPrefs;
	/**
	 * Reloaded on every gallery click, so plan changes made in other screens are seen at once.
	 */
	SharedPreferences planPrefs;
	/**
	 * Shared editor, assigned from userPrefs in the login callback and from BGsettings in the
	 * out-of-memory path of onStart; handleSignupProcess commits the UUID through whichever editor
	 * was assigned last.
	 */
	private Editor editor;
	/**
	 * Set in onCreate; if the package lookup fails it stays null and the news receiver ignores
	 * every broadcast.
	 */
	private PackageInfo packageInfo;
	/**
	 * Built once by initwellcomeAlertDialog and shown from the signup thread through
	 * runOnUiThread; a setMessage call on it also changes every later show.
	 */
	private AlertDialog.Builder wellcomeAlertDialog;
	ImageView backgroundImage;
	private ViewFlipper mFlipper;
	private AWSBroadcastReceiver awsBroadcastReceiver;
	/**
	 * Static, so all instances share it; onStart reloads it from userPrefs, and gallery clicks
	 * open ServicePolicy while it is false.
	 */
	public static boolean AgreePolicy = false;
	/**
	 * Starts with a fixed text and is replaced by the downloaded HTML, or hidden, when
	 * DownloadWebPageTask finishes.
	 */
	public TextView finelyMeTextView;
	
	/**********************************/
	/* Callback When FB state changed */
	/**********************************/
	/**
	 * Facebook Session StatusCallback.
	 */
	private Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
		// Logs each session change and sends it on to onSessionStateChange.
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			Log.d(LOG_TAG, "<<<<<*>>>>> Facebook session info : " + session
					+ ", SessionState:" + state);
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Picks one reaction per change: a cancel or authorization error while an action is pending
	 * shows a dialog and drops the action; a token update runs the pending action; an open session
	 * shows a signing-up toast; a failed login shows an error toast. updateUI runs after every
	 * branch.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(HomeEntryPoint.this)
					.setTitle(R.string.cancelled)
					.setMessage(R.string.permission_not_granted)
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		} else if(state == SessionState.OPENED)
		{
			// Posting through runOnUiThread shows the toast on the UI thread, whichever thread
			// delivered the callback.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(HomeEntryPoint.this, R.string.signing_up, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else if (state == SessionState.CLOSED){
			// Nothing to do for a closed session.
		}
		else if (state == SessionState.CLOSED_LOGIN_FAILED){
			// String concatenation turns a null exception into the text "null" in the toast.
			Toast.makeText(this, getString(R.string.error_login_FB)+": "+exception, Toast.LENGTH_LONG).show();
		}
		updateUI();
	}

	/**
	 * Checks whether an active Facebook session exists and is open; called after each session
	 * change, after user info arrives and in onResume.
	 */
	private void updateUI() {
		Session session = Session.getActiveSession();
		boolean enableButtons = (session != null && session.isOpened());
	}

	private void handlePendingAction() {
		// The field is cleared before the switch, so a pending action runs at most once even if a
		// callback arrives again while it is being handled.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;
		switch (previouslyPendingAction) {
		case NONE:
			break;
		case POST_PHOTO:
			break;
		case POST_STATUS_UPDATE:
			break;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

        finelyMeTextView = (TextView)findViewById(R.id.textview_finelyme);
        // Placeholder banner text, shown until the download task replaces or hides it.
        finelyMeTextView.setText(Html.fromHtml("全新 App <font color='red'>腰痙心機</font> 即將上線，搶先看！"));
        finelyMeTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with a web Uri lets the system pick a browser to open the promo
				// page.
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse("http://promo-app.example"));
				HomeEntryPoint.this.startActivity(webIntent);
				
			}
		});
        
		// Runs the banner download off the UI thread; onPostExecute then updates finelyMeTextView
		// on the UI thread.
		DownloadWebPageTask downTask = new DownloadWebPageTask();
		downTask.execute(new String[]{
				"https://promo.example/banner.html"
		});
		
		// Restore a Facebook session saved by the old SDK, if any.
		SharedPreferences mPrefs = getSharedPreferences("facebook-session",Context.MODE_PRIVATE);
		// Token left by the older Facebook SDK in its own preference file; null when none was ever
		// saved or it was already migrated.
		String access_token = mPrefs.getString("access_token", null);
		Session session = Session.getActiveSession();
		// The migration only happens when no session is active yet, so an existing session is
		// never replaced.
		if (session == null) {
			Session newSession = new Session(getApplicationContext());
			if (access_token != null) {

				Log.w(LOG_TAG,
						"<<***>> Found FB SDK 2.0 Session access_token!!!");
				// Clear access_token first.
				Editor editor = mPrefs.edit();
				// The stored token is cleared before the session is opened, so the migration runs
				// at most once even if opening fails.
				editor.putString("access_token", null);
				editor.commit();
				// Restore the session
				AccessToken accessToken = AccessToken
						.createFromExistingAccessToken(access_token, null, null,
								null, null);
				newSession.open(accessToken, fbStatusCallback);
				// Making the session active lets later Session.getActiveSession calls in this
				// activity see the restored login.
				Session.setActiveSession(newSession);
			}
		}

		// Must be created here because every lifecycle callback below calls uiHelper without a
		// null check.
		uiHelper = new UiLifecycleHelper(this, fbStatusCallback);
		uiHelper.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			String name = savedInstanceState
					.getString(PENDING_ACTION_BUNDLE_KEY);
			// valueOf needs a name saved by onSaveInstanceState; any other string would throw
			// IllegalArgumentException.
			pendingAction = PendingAction.valueOf(name);
		}

		loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton
				.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
					@Override
					public void onUserInfoFetched(final GraphUser user) {
						// Only a non-null user is handled; a null user leaves the stored id and
						// the session state as they are.
						if (user != null) {
							// The user must be assigned before handleSignupProcess, because
							// getFacebookInfoFromUser reads its fields.
							HomeEntryPoint.this.user = user;
							FB_ID = user.getId();
							
							// userPrefs is assigned further down in onCreate, so this code relies
							// on the callback firing after onCreate has finished.
							editor = userPrefs.edit();
							editor.putString(PREFS_Key_User_FBID, FB_ID);
							editor.commit();
							// The user lookup and writes go to SimpleDB, so they run off the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// The SimpleDB lookup and writes block, which is why they
										// run on this worker thread and post all UI work back
										// through runOnUiThread.
										handleSignupProcess(user.getId());
									} catch (final SimpleDBException e) {
										Log.w(LOG_TAG,"FacebookRequestListener.onComplete. AWSError.",e);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The error dialog text depends on whether the
												// SimpleDB failure was on the client side, the
												// server side or neither.
												if (e.isClientSideException())
													ErrorDialoger.createAWSErrorAlertDialog(HomeEntryPoint.this, NetworkServiceResult_ClientError).show();
												else if (e.isServerSideException())
													ErrorDialoger.createAWSErrorAlertDialog(HomeEntryPoint.this, NetworkServiceResult_ServerError).show();
												else
													ErrorDialoger.createAWSErrorAlertDialog(HomeEntryPoint.this, NetworkServiceResult_Error).show();
											}
										});
									}
								}
							}).start();
							// These run at once on the callback's thread and do not wait for the
							// signup thread to finish.
							updateUI();
							handlePendingAction();
						}
					}
				});
        // Created once per activity; it is registered in every onStart and unregistered in every
        // onStop.
        awsBroadcastReceiver = new AWSBroadcastReceiver();
		
        // The builder must exist before the signup thread can show it for a new user.
        initwellcomeAlertDialog();
        backgroundImage = (ImageView)findViewById(R.id.front_background);
        BGsettings = getSharedPreferences(PREFS_Category_EntryPoint, Context.MODE_PRIVATE);
		userPrefs = getSharedPreferences(PREFS_Category_User, Context.MODE_PRIVATE);
		//Read fbId (if there is)
		FB_ID = userPrefs.getString(PREFS_Key_User_FBID, null);
		UserUUID = userPrefs.getString(PREFS_Key_User_UUID, null);
		
		mFlipper = (ViewFlipper)this.findViewById(R.id.flipper);
		// Create a Gallery from XML.
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		// Create an Adapter For our Gallery.
		gallery.setAdapter(new MenuItemImageAdapter(this));
		// Index 2 is the diary entry in the adapter's image and label arrays, so the gallery opens
		// centered on it.
		gallery.setSelection(2);
		// Add an onItemClickListener.
		gallery.setOnItemClickListener(new OnItemClickListener() {
				// This listener's own builder hides the activity's field of the same name; it is
				// built on first use and reused on later clicks.
				private AlertDialog.Builder wellcomeAlertDialog;
				@Override
				public void onItemClick(AdapterView parent, View v,
							final int position, long id) {
					
					if (!AgreePolicy) {
						startActivity(new Intent(HomeEntryPoint.this,ServicePolicy.class));
					} else {
						planPrefs = getSharedPreferences(PREFS_Category_WeightPlan, Context.MODE_PRIVATE);
						Session session = Session.getActiveSession();
						if (session != null) {
							Log.d(LOG_TAG, "<<*>> FB Session open=" + session.isOpened());
						}
						else{
							Log.d(LOG_TAG, "<<*>> FB Session is not opened!!");
						}
						// Positions 5 and 6 (help desk and about) skip every login and plan check
						// below.
						if (position  !=5 && position !=6){
							// Only blocks when a session exists but is closed; with no session at
							// all the click goes on.
							if (session != null && !session.isOpened()) {
								Toast.makeText(HomeEntryPoint.this,R.string.not_yet_login,Toast.LENGTH_SHORT).show();
								return;
							}
							
							Log.d(LOG_TAG,"PREFS_Key_WeightPlan_isCreated="
									+ planPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false));
							boolean isPlanCreated = planPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false);
							// Positions 1 (plan) and 4 (encouragement) are always allowed; for
							// example, clicking 2 (diary) with no saved plan shows the create-plan
							// toast and returns.
							if (isPlanCreated == false && position !=1 &&position !=4) {
								Toast.makeText(HomeEntryPoint.this,R.string.message_pls_create_plan_first,Toast.LENGTH_SHORT).show();
								return;
							}
							else if (planPrefs.getBoolean(PREFS_Key_WeightPlan_isUpdating, true) && position !=1 &&position !=4) {
								Toast.makeText(HomeEntryPoint.this,R.string.message_pls_finish_plan_setting,Toast.LENGTH_SHORT).show();
								return;
							} 
							// A deadline of 0 means nothing was stored; a created plan with no
							// deadline is reported as missing data.
							long planDeadLine = planPrefs.getLong(PREFS_Key_WeightPlan_DeadLine, 0);
							if (planDeadLine == 0 && isPlanCreated==true && position !=1 && position !=4) {
								Toast.makeText(HomeEntryPoint.this,R.string.message_plan_pref_data_missing,Toast.LENGTH_SHORT).show();
								return;
							} 
							else if (planDeadLine < DiaryUtil.getTodayInMillionSecond() && position !=1 && position !=4) {
								Toast.makeText(HomeEntryPoint.this,R.string.message_plan_is_over,Toast.LENGTH_SHORT).show();
								return;
							} 
						}
						// Cases follow the order of mImageIds and mMenuDescs in
						// MenuItemImageAdapter; reordering either array changes which screen each
						// picture opens.
						switch (position) {
						case 0:
								// Opens the dashboard when the plan flag is set, and otherwise
								// offers a dialog that leads to PlanHome.
								if (planPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false)) {
									startActivity(new Intent(HomeEntryPoint.this, DashboardHome.class));
									HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
								} else {
									if (wellcomeAlertDialog == null) {
										wellcomeAlertDialog = new AlertDialog.Builder(
												HomeEntryPoint.this)
												.setMessage(R.string.message_not_yet_create_plan)
												.setTitle(R.string.reminder_title)
												.setIcon(R.drawable.please_attention)
												.setPositiveButton(R.string.welcom_start,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		startActivity(new Intent(HomeEntryPoint.this,PlanHome.class));
																		dialog.dismiss();
																		HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
																	}
																})
												.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
									}
										
									wellcomeAlertDialog.show();
								}
							break;
						case 1:
			
							Log.d(LOG_TAG,"Clicking Plan...The PREFS for weightPlan is "+ userPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false));
							//Plan Setting or re-setting.
							startActivity(new Intent(HomeEntryPoint.this,PlanHome.class));
							HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						case 2:
								startActivity(new Intent(HomeEntryPoint.this, DiaryHome.class));
								HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						case 3:
								startActivity(new Intent(HomeEntryPoint.this, HomeBGImageManager.class));
								HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						case 4:
								startActivity(new Intent(HomeEntryPoint.this, EncourageMsgHome.class));
								HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						case 5:
								startActivity(new Intent(HomeEntryPoint.this,HelpDeskHome.class));
								HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						case 6:
								startActivity(new Intent(HomeEntryPoint.this,AboutMe.class));
								HomeEntryPoint.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							break;
						}
					}
				}
		});

		
		
		// Check the app version.
		PackageManager packageManager = getPackageManager();
		try {
			// Compares the installed versionCode with the value saved under the version-notice
			// key; the default of -1 never equals a real versionCode, so the notice opens on every
			// onCreate until a matching value is saved.
			packageInfo = packageManager.getPackageInfo("com.valrevan", PackageManager.GET_PROVIDERS);
			int savedVersion = userPrefs.getInt(PREFS_Key_User_newversion_notice, -1);
			if (packageInfo.versionCode != savedVersion) {
				startActivity(new Intent(this, NewVersionNotice.class));
			}
		} catch (NameNotFoundException nnfe) {
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Reloaded on every start, so agreeing in ServicePolicy takes effect when this activity
		// comes back.
		AgreePolicy = userPrefs.getBoolean(PREFS_Key_User_agree_service_policy, false);
		if (AgreePolicy == false) {
			startActivity(new Intent(this, ServicePolicy.class));
		}

		// Paired with the unregister call in onStop, which keeps the receiver from being
		// registered twice.
		registerBroadcastReceiver();
		SambaRepository.initAWSClient(this);

		try {
			boolean isBGFromGallary = BGsettings.getBoolean(PREFS_Key_BG_Image_isFromGallary,	false);
			String filePath = BGsettings.getString(PREFS_Key_BG_Image_filepath, null);
			
			// A gallery image is used only when the flag is set and a path was saved; otherwise a
			// drawable resource id is used.
			if (isBGFromGallary && filePath!=null) {
				Options options = new Options();
				// inSampleSize 2 decodes at half the width and height, a quarter of the pixels;
				// for example, a 4000x3000 photo loads as 2000x1500.
				options.inSampleSize = 2;
				// decodeFile returns null for a file it cannot decode; getWidth then throws, and
				// the generic catch shows the loading-error toast.
				Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath,options);
				float rotate = BGsettings.getFloat(PREFS_Key_BG_Image_rotate, 0f);
				Matrix matrix = new Matrix();
				// Applies the rotation saved in degrees with the image; createBitmap with
				// filtering on draws the rotated copy.
				matrix.postRotate(rotate);
				Bitmap redrawnBitmap = Bitmap.createBitmap(yourSelectedImage, 0, 0,yourSelectedImage.getWidth(),yourSelectedImage.getHeight(), matrix, true);
				backgroundImage.setImageBitmap(redrawnBitmap);
			} else {
				// Falls back to wallpaper_2 when no resource id was saved.
				int imgId = BGsettings.getInt(PREFS_Key_BG_Image_id, R.drawable.wallpaper_2);
				backgroundImage.setImageResource(imgId);
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, R.string.error_out_of_memory_image, Toast.LENGTH_LONG).show();
			editor = BGsettings.edit();
			editor.putBoolean(PREFS_Key_BG_Image_isFromGallary, false);
			editor.commit();
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_logaing_image, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		updateUI();
		
		// -1 means no message of that kind was chosen.
		int encoutageNum = -1;
		int self_encoutageNum = -1;
		SharedPreferences encouragePrefs = getSharedPreferences(PREFS_Category_EncourageMsg, Context.MODE_PRIVATE);
		encoutageNum	 		= encouragePrefs.getInt(PREFS_Key_EncourageMsg_LS_num, -1);
		self_encoutageNum 	= encouragePrefs.getInt(PREFS_Key_EncourageMsg_SelfDefine_num, -1);

		// The ticker is hidden only when neither a preset nor a self-defined message is set.
		if (encoutageNum == -1 && self_encoutageNum == -1) {
			mFlipper.setVisibility(View.GONE);
		} else {
			mFlipper.setVisibility(View.VISIBLE);
			TextView theView = new TextView(this);
			// A preset index wins over the self-defined text; for example, preset 3 plus a
			// self-defined message shows preset 3.
			if (encoutageNum == -1) {
				theView.setText(encouragePrefs.getString(PREFS_Key_EncourageMsg_SelfDefine_Desc, ""));
			} else {
				// The stored number is used as an index into lsEncourageMsgIds and must be within
				// that array's bounds.
				theView.setText(EncourageMsgHome.lsEncourageMsgIds[encoutageNum].intValue());
			}
			theView.setTextColor(Color.YELLOW);
			// Clearing before adding keeps exactly one message view, however many times onResume
			// runs.
			mFlipper.removeAllViews();
			mFlipper.addView(theView);
			mFlipper.startFlipping();
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Only the enum name is stored; onCreate turns it back into the value.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the UiLifecycleHelper so the Facebook login flow can finish
		// its session.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static plan-cache flag when the home screen is destroyed.
		SambaRepository.isPlanInfoCached = false;
		uiHelper.onDestroy();
	}
	
	/*
	 * Initialize.
	 */
	private void initwellcomeAlertDialog() {
		// The positive button opens PlanHome; the builder is shown for a brand-new user and, with
		// a different message, for an existing user's first Facebook login.
		wellcomeAlertDialog = new AlertDialog.Builder(this)
							.setMessage(R.string.welcom_message)
							.setTitle(R.string.welcom_title)
							.setIcon(R.drawable.please_attention)
							.setPositiveButton(R.string.welcom_start,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d(LOG_TAG,"Going to start PlanHome.class!!!" );
									startActivity(new Intent(HomeEntryPoint.this,PlanHome.class));
									dialog.dismiss();
								}
							});
	}
	
	/**
	 * Looks the user up in SimpleDB and creates or updates the user item.
	 * 
	 * @param newFB_ID - Facebook id of the logged in user
	 * @throws SimpleDBException
	 */
	private void handleSignupProcess(String newFB_ID) throws SimpleDBException{
		// Runs on the signup worker thread and handles three cases from the lookup: no UUID (new
		// user), a stored Facebook id (existing Facebook user), or a UUID without one (existing
		// user logging in with Facebook for the first time).
		HashMap<String, String> userMap = SambaRepository.findUserIDs_sync(getBaseContext(), newFB_ID);
		String userUUID = userMap.get("userUUID");
		String imsi = userMap.get("IMSI");
		String fb_id = userMap.get("FB_ID");
		String samba_id = userMap.get("Samba_ID");
		Log.d(LOG_TAG, "BR-ACTION_Find_User_IDs_Done. userUUID=" + userUUID+ ", imsi=" + imsi + ", fb_id=" + fb_id + ", samba_id=" + samba_id);
		//In the Shared Preference, we have FBID (4 sure) if checked already.
		if (userUUID == null) {// First time of usage.
			Log.d(LOG_TAG, "BR-ACTION_Find_User_IDs_Done. A brand new user!");
			// Generate UUID
			userUUID = UUID.randomUUID().toString();
			UserUUID = userUUID;
			
			Map<String, String> fbInfoMap = getFacebookInfoFromUser();
			if (fbInfoMap == null) {
				Log.d(LOG_TAG, "Cannot find FBook data from Pref!!!");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(HomeEntryPoint.this,R.string.error_fbdata_too_old, Toast.LENGTH_LONG).show();
					}
				});
				return;
			}
			// The IMSI comes from the lookup result and is written as returned, null included.
			fbInfoMap.put("IMSI",imsi);
			
			SambaRepository.updateAttributesForItem(this,"User", userUUID, fbInfoMap);
			// Show Welcome information
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// show must run on the UI thread, hence the post from this worker thread.
					wellcomeAlertDialog.show();
				}
			});
		} 
		else {// Not First time of usage.
			UserUUID = userUUID;	
			if (fb_id != null) {// An existing FB user.
				Log.d(LOG_TAG, "BR-ACTION_Find_User_IDs_Done. An existing FB user!");
				// Updates and plan fetching only happen when the stored Facebook id equals the
				// current FB_ID; a different id is only logged and nothing is written.
				if (fb_id.equals(FB_ID)) {
					//Update Facebook information and IMSI
					Map<String, String> fbInfoMap = getFacebookInfoFromUser();
					
					fbInfoMap.put("IMSI",imsi);
					
					SambaRepository.updateAttributesForItem(this,"User", userUUID, fbInfoMap);
					// Query the plan information if the FB login match.
					SambaRepository.fetchingPlanInformation(null,UserUUID);
					
				} else {
					Log.d(LOG_TAG, "BR-ACTION_Find_User_IDs_Done. Wrong FB user! Existed FB_id=" + fb_id+ ", new FB_id=" + FB_ID);
				}
			}
			else//A existing user that Login as FB first time!
			{
				Log.d(LOG_TAG, "BR-ACTION_Find_User_IDs_Done. A existing user that Login as FB first time!");
				//Update Facebook information and IMSI
				Map<String, String> fbInfoMap = getFacebookInfoFromUser();
				fbInfoMap.put("IMSI",imsi);
				
				SambaRepository.updateAttributesForItem(this,"User", userUUID, fbInfoMap);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Changing the shared builder's message also changes what later shows of
						// this dialog display.
						wellcomeAlertDialog.setMessage(R.string.welcom_message_4_existing_user_new_FB_login);
						wellcomeAlertDialog.show();
					}
				});
			}
		}
		//Update sharedPreferences
		editor.putString(PREFS_Key_User_UUID, UserUUID);
		editor.commit();
	}

	/**
	 * To get selected information from FB.
	 * 
	 * @return Map
	 */
	private Map<String, String> getFacebookInfoFromUser() {
		// Adds only the name, birthday and link fields that are non-null and non-empty, an email
		// property if it exists, and always FB_ID from the field.
		Map<String, String> attributeMap = new HashMap<String, String>();
		if (user.getFirstName() != null && user.getFirstName().length() > 0)
			attributeMap.put("First_name",user.getFirstName());
		if (user.getLastName() != null && user.getLastName().length() > 0)
			attributeMap.put("Last_name",user.getLastName());
		if (user.getName() != null && user.getName().length() > 0)
			attributeMap.put("Name", user.getName());
		if (user.getBirthday() != null && user.getBirthday().length() > 0)
			attributeMap.put("Birthday",user.getBirthday());
		if (user.getLink() != null && user.getLink().length() > 0)
			attributeMap.put("Link", user.getLink());
		if (user.getProperty("email") != null)
			attributeMap.put("Email", user.getProperty("email").toString());
		attributeMap.put("FB_ID", FB_ID);
		Log.d(LOG_TAG, ">>> fbInfoMap=" + attributeMap);
		return attributeMap;
	}

	/*
	 * Apply register here
	 */
	private void registerBroadcastReceiver() {
		// Only the news-board action is listened for; onReceive checks the action again before
		// acting.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AWSIntentService.ACTION_NewsBoard);
		if(awsBroadcastReceiver!=null)
			registerReceiver(awsBroadcastReceiver, filter, null, null);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Undoes the registration made in onStart, so the receiver is only active between start
		// and stop.
		if(awsBroadcastReceiver!=null)
			this.unregisterReceiver(awsBroadcastReceiver);
	}
	
	/**
	 * Decides whether a news item from the broadcast should open NewsBoard, based on its create
	 * date and a version rule.
	 */
	private class AWSBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(AWSIntentService.ACTION_NewsBoard)){
		    	String msgCreateDate = intent.getStringExtra("CreateDate");
		    	// The create date of the last news item that was skipped; a broadcast with the
		    	// same date is ignored.
		    	String createDateInPref = userPrefs.getString(PREFS_Key_User_news_key, null);
		    	if (msgCreateDate==null){
		    		//Do nothing.
		    		Log.d(LOG_TAG, "No message in SDB");
		    	}
		    	else if ((createDateInPref == null || !msgCreateDate.equals(createDateInPref)) && packageInfo!=null)
			    {
			    	Log.d(LOG_TAG, "PackageManager versionCode=" + packageInfo.versionCode);
			    	// Rule format: "N++" shows when the versionCode is at least N, "N+" when above
			    	// N, "N--" when at most N, "N-" when below N, "0" always, and a bare N only
			    	// when equal. For example, "12+" with versionCode 13 shows, and "12--" with 12
			    	// shows.
			    	String versionCode_s = intent.getStringExtra("VersionCode");
					// If parsing fails the value stays -1; for example, "abc+" is then compared
					// against -1, which any non-negative versionCode exceeds.
					int versionCode=-1;
					boolean isShow = false;
					// The double suffix is tested first because "12++" also ends with "+" and
					// would otherwise be cut to "12+", which fails to parse.
					if(versionCode_s.endsWith("++"))
					{
						Log.d(LOG_TAG, "versionCode_s.endsWith(++)");
						try {
							versionCode_s = versionCode_s.substring(0,versionCode_s.length()-2);
							versionCode = Integer.parseInt(versionCode_s);
						} catch (Exception e) {
							Log.e(LOG_TAG,"Integer.parseInt(versionCode_s) error!!! versionCode_s="+ versionCode_s);
						}
						if (packageInfo.versionCode >= versionCode)
							isShow = true;
					}
					else if(versionCode_s.endsWith("+"))
					{
						Log.d(LOG_TAG, "versionCode_s.endsWith(+)");
						try {
							versionCode_s = versionCode_s.substring(0,versionCode_s.length()-1);
							versionCode = Integer.parseInt(versionCode_s);
						} catch (Exception e) {
							Log.e(LOG_TAG,"Integer.parseInt(versionCode_s) error!!! versionCode_s="+ versionCode_s);
						}
						if (packageInfo.versionCode > versionCode)
							isShow = true;
					}
					else if(versionCode_s.endsWith("--"))
					{
						Log.d(LOG_TAG, "versionCode_s.endsWith(--)");
						try {
							versionCode_s = versionCode_s.substring(0,versionCode_s.length()-2);
							versionCode = Integer.parseInt(versionCode_s);
						} catch (Exception e) {
							Log.e(LOG_TAG,"Integer.parseInt(versionCode_s) error!!! versionCode_s="+ versionCode_s);
						}
						if (packageInfo.versionCode <= versionCode)
							isShow = true;
					}
					else if(versionCode_s.endsWith("-"))
					{
						Log.d(LOG_TAG, "versionCode_s.endsWith(-)");
						try {
							versionCode_s = versionCode_s.substring(0,versionCode_s.length()-1);
							versionCode = Integer.parseInt(versionCode_s);
						} catch (Exception e) {
							Log.e(LOG_TAG,"Integer.parseInt(versionCode_s) error!!! versionCode_s="+ versionCode_s);
						}
						if (packageInfo.versionCode < versionCode)
							isShow = true;
					}
					else if(versionCode_s.equals("0"))
					{
						Log.d(LOG_TAG, "versionCode_s == 0");
						isShow=true;
					}
					else{
						Log.d(LOG_TAG, "versionCode_s need to be equal to versioCode only.");
						try {
							versionCode = Integer.parseInt(versionCode_s);
						} catch (Exception e) {
							Log.e(LOG_TAG,"Integer.parseInt(versionCode_s) error!!! versionCode_s="+ versionCode_s);
						}
						if (packageInfo.versionCode == versionCode)
							isShow = true;				
					}
					Log.d(LOG_TAG, "If show news message or not:"+isShow);
					// A matching rule sends the same intent, with its extras, on to NewsBoard; a
					// non-matching item has its create date saved so it is skipped next time.
					if (isShow){
						intent.setClass(HomeEntryPoint.this,NewsBoard.class);
						startActivity(intent);
					}
					else{//Set Preference
						SharedPreferences userPref = getSharedPreferences(PREFS_Category_User, Context.MODE_PRIVATE);
						Editor editor = userPref.edit();
						editor.putString(PREFS_Key_User_news_key, msgCreateDate);
						editor.commit();
					}
				}//if
			}//if ActionString.
		}
	}
	

	/**
	 * Supplies the seven menu pictures and labels; each array index is the position handled by the
	 * gallery's click switch.
	 */
	public class MenuItemImageAdapter extends BaseAdapter {
		//Images Ids
		private Integer[] mImageIds = {
			R.drawable.home_menu_1,
			R.drawable.home_menu_2,
			R.drawable.home_menu_3,
			R.drawable.home_menu_4,	
			R.drawable.home_menu_5,		
			R.drawable.home_menu_6,
			R.drawable.home_menu_7,
		};

		/**
		 * Filled with the outer activity's getString when the adapter is constructed, so the
		 * labels follow the current locale at that time.
		 */
		private String[] mMenuDescs = {
			getString(R.string.home_menu_dashboard),
			getString(R.string.home_menu_plan),
			getString(R.string.home_menu_diary),
			getString(R.string.home_menu_background),
			getString(R.string.home_menu_encourage_msg),
			getString(R.string.home_menu_helpdesk),
			getString(R.string.home_menu_aboutme),
		};
		
		public MenuItemImageAdapter(Context c) {
			mContext = c;
			// Reads the gallery item background from the Gallery1 styleable; recycle returns the
			// TypedArray and must come after the read.
			TypedArray attributes = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attributes.getResourceId(
					R.styleable.Gallery1_android_galleryItemBackground, 0);
			attributes.recycle();
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position)
		{
			// The position itself serves as both item and id, because the menu is a fixed list.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		// Override this method
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuItemViewHolder holder;
			// Inflates and caches a holder only for new views; recycled views reuse the holder
			// stored in their tag.
			if(convertView==null){
				convertView= LayoutInflater.from(mContext).inflate(R.layout.entrypoint_menu_layout, parent,false);
				holder = new MenuItemViewHolder();
				holder.menuView = (ImageView)convertView.findViewById(R.id.menu_view);
				holder.descView = (TextView)convertView.findViewById(R.id.menu_desc_view);
				convertView.setTag(holder);
			}
			else{
				holder = (MenuItemViewHolder)convertView.getTag();
			}
			// The position indexes both arrays, so they must keep the same length and order.
			holder.menuView.setImageResource(mImageIds[position]);
			holder.menuView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.descView.setText(mMenuDescs[position]);
			
			return convertView;
		}
		
		int mGalleryItemBackground;
		private Context mContext;
		
	}
	
	/**
	 * Caches the image and label views of one menu row so getView avoids repeated findViewById
	 * calls.
	 */
	private static class MenuItemViewHolder {
		ImageView menuView;
		TextView descView;

		public MenuItemViewHolder() {
			super();
		}
	}
 
	
	/**
	 * Downloads each URL in turn and joins the bodies into one string for the banner.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			for (String url : urls) {
				// A new client per URL; the finally block shuts down its connection manager
				// whether the read succeeded or not.
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse httpResponse = client.execute(httpGet);
					InputStream content = httpResponse.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String line = "";
					while ((line = buffer.readLine()) != null) {
						// readLine drops line breaks, so lines are joined directly, which is
						// harmless for HTML.
						response += line;
					}

				} catch (Exception e) {
					
					// A failure keeps whatever was read before it and moves on to the next URL.
					e.printStackTrace();
				} finally {
					// Closes the connection and its stream, read or not.
					client.getConnectionManager().shutdown();
				}
			}
			// Returns an empty string when every download failed.
			return response;
		}
		
		@Override
		protected void onPostExecute(String result){
			// Anything of five characters or fewer, such as the empty string from a failed
			// download, hides the banner instead of showing it.
			if (result!=null && result.length()>5)
				finelyMeTextView.setText(Html.fromHtml(result));
			else 
				finelyMeTextView.setVisibility(View.INVISIBLE);;
		}
	}

}
