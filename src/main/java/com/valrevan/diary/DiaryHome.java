/*
 * Shows one day of a calorie diary as an expandable list grouped by blog, meal slots and exercise,
 * together with day totals, plan progress, an angel fund figure and a check-in flow. On resume it
 * loads plan data through SambaRepository when none is cached. It then runs a DiaryFetchingTask,
 * which reads the day's attributes, sorts and groups them into fresh group and child maps, swaps
 * those into the static maps the adapter reads, and posts to diaryFetchingTaskHandler to redraw
 * totals, the check-in icon and the check-in button. Date navigation, editing or deleting an
 * entry, and check-in all change the static currentDate or selection fields and then start another
 * fetch. Most state is held in static fields, so its values outlive any single instance of the
 * activity.
 */
package com.valrevan.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.simpledb.model.Attribute;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.core.facebook.BaseRequestListener;
import com.valrevan.dashboard.DashboardCheckInList;
import com.valrevan.diary.async.ISmartAsyncTask;
import com.valrevan.diary.async.SmartAsyncTask;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryHome extends ExpandableListActivity implements ISmartAsyncTask{
	private static final String    LOG_TAG                               = DiaryHome.class
                                                                    .getSimpleName();
	/**
	 * Intent extra holding a day in milliseconds. onResume moves to that day only when the value
	 * is positive, then removes the extra so later resumes keep whatever day is shown.
	 */
	public static final String Intent_Key_GotoDate = "goto_date";

	// dialog shown while a diary update task is running
	static final int DIALOG_UPDATE_DIARY = LOADING_DIALOG;
	// dialog shown while the diary of a day is being fetched
	static final int DIALOG_FETCHING_DIARY = -456;

	/**
	 * Start-of-day millisecond value of the day on screen. Every diary read and write keys the
	 * SimpleDB item as UserUUID + "_" + currentDate. Because it is static, onCreate resets it to
	 * today.
	 */
	static public long currentDate = DiaryUtil.getTodayInMillionSecond();
	/**
	 * When false, onResume starts the fetch task in cached mode, which skips the network read and
	 * only rebinds the adapter. onCreate, a goto-date extra and a saved edit set it true, and each
	 * fetch's onPostExecute sets it back to false.
	 */
	static public boolean requiredRefreshUI = true;
	/**
	 * Set by every date change so the next fetch result skips rewriting check-in data and
	 * recomputing funds. diaryFetchingTaskHandler clears it once it has been read.
	 */
	static boolean isChangingDate=false;
	/**
	 * Created lazily in DiaryFetchingTask.onPostExecute on the first finished fetch. Later fetches
	 * only call notifyDataSetChanged on it.
	 */
	private BaseExpandableListAdapter mAdapter;
	
	SharedPreferences userPrefs;
	TextView          suggestedDailyCalView;
	TextView          todayFoodConsumedView;
	TextView          todayExerciseEarnedView;
	TextView          todayPlanProgessView;
	
    TextView          todayRemainCalView;
    TextView          targetWeightView;
    TextView          angelFundProfitView;
    ImageView         checkinFlag_view;

	Button            samba_btn;
	TextView          emptyView;

	
	/**
	 * List group index of the blog entry for the shown day, or -1 when none is loaded. Check-in
	 * uses it to choose between patching the blog row in place and refetching the day, so every
	 * date change resets it to -1.
	 */
	int                currentBlogGroupPosition = -1;
	/**
	 * Runs on the UI thread after each fetch, whether or not data arrived. It always expands all
	 * groups, but updates the totals, funds, check-in icon and button only once the plan has given
	 * a positive daily target.
	 */
	Handler diaryFetchingTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			makeGroupExpand();
			
			if(dailySuggestedCal > 0){
				todayFoodConsumedView.setText(String.valueOf(Arith.round(todayFoodConsumed, 1)));
				todayExerciseEarnedView.setText(String.valueOf(Arith.round(todayExerciseEarned, 1)));
				boolean isCheckin = SambaRepository.isAlreadyCheckIn(currentDate);
				// Remaining calories are the target minus food plus exercise. For example, a
				// target of 1800, food of 1200 and exercise of 300 give 900.
				todayRemainCal = Arith.add(Arith.sub(dailySuggestedCal,todayFoodConsumed),todayExerciseEarned);
				Log.d(LOG_TAG, ">>>> todayRemainCal="+todayRemainCal);
				Log.d(LOG_TAG, ">>>> isChangingDate="+isChangingDate);
				// Skipped right after a date change. Otherwise a checked-in day has its saved
				// calories rewritten from the new remaining value, and a day without a check-in
				// only has the funds up to yesterday recomputed.
				if(isChangingDate == false){
					Log.d(LOG_TAG, ">>>>_<<<<< Recaculate the UpToYesterdayUserAngelFunds!!! ");
				
					if(isCheckin)
						updateCheckInData(todayRemainCal);
					else{
						try {
							SambaRepository.caculateUpToYesterdayUserAngelFunds();
						} catch (SimpleDBException e) {
							e.showErrorDialog(DiaryHome.this);
						}
					}
				}
				angelFundProfitView.setText(String.valueOf(SambaRepository.currentAngelFundsProfit()));
				updateCheckInIcon(isCheckin);
				// Once at most one check-in is missing, the notification with id
				// R.layout.diary_home is cancelled and the missing_checkin extra is dropped from
				// this activity's intent.
				if(SambaRepository.missingCheckinDays() <= 1){
                	NotificationManager notificationManager = (NotificationManager)DiaryHome.this.getSystemService(Context.NOTIFICATION_SERVICE);
                	notificationManager.cancel(R.layout.diary_home);
                	getIntent().removeExtra("missing_checkin");
                }
				// The check-in button works only when some food calories were logged for the day;
				// a day with only exercise keeps it disabled.
				if(todayFoodConsumed>0){
					samba_btn.setClickable(true);
				    samba_btn.setEnabled(true);
				}
				else{
					samba_btn.setClickable(false);
				    samba_btn.setEnabled(false);
				}
				
				isChangingDate = false;
			}
		}
	};
	/**
	 *method : update CheckInIcon
	*/
	void updateCheckInIcon(boolean isCheckin){
		// Exactly 0 counts as exceeded. A positive remainder shows in blue, and anything else
		// shows in red as 0 plus the overage, e.g. -150.2 shows as 0 with the exceed text and
		// -150.2. The happy or sad face appears only on a checked-in day; otherwise the forward
		// arrow invites a check-in.
		if(todayRemainCal>0){
			todayRemainCalView.setTextColor(getResources().getColor(R.color.blue_color));
			todayRemainCalView.setText(""+Arith.round(todayRemainCal,1));
		    if(isCheckin)
		        checkinFlag_view.setImageResource(R.drawable.happy_36);
		    else
		    	checkinFlag_view.setImageResource(R.drawable.ic_menu_forward);
		}else{
			todayRemainCalView.setTextColor(getResources().getColor(R.color.red_color));
			todayRemainCalView.setText("0 ("+getString(R.string.exceed_cal_num)+" "+Arith.round(todayRemainCal,1) + ")");
			if(isCheckin)
			    checkinFlag_view.setImageResource(R.drawable.sad_36);
			else
				checkinFlag_view.setImageResource(R.drawable.ic_menu_forward);
		}
		
	}
	
	
	
	/**
	 * Expands every group. Together with onGroupCollapse re-expanding any group at once, the list
	 * always shows all children.
	 */
	public void makeGroupExpand() {
        int groupCount = mAdapter.getGroupCount();
        for (int n = 0; n < groupCount; n++){
            getExpandableListView().expandGroup(n);
        }
    }
	@Override
    public void onGroupCollapse(int groupPosition) {
        // Undoes the collapse right away, so tapping a group header never hides its entries.
        Log.d(LOG_TAG, ">>>>_<<<<< onGroupCollapse! groupPosition="+groupPosition);
        getExpandableListView().expandGroup(groupPosition);
    }
	
	/**
	 * Read from the user preferences in onCreate and null when a key is absent. UserUUID names
	 * every SimpleDB diary and favourites item that this screen reads or writes.
	 */
	String UserUUID,FB_ID;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The analytics tracker needs this context before onStart reports the activity start.
		EasyTracker.getTracker().setContext(this);
		setContentView(R.layout.diary_home);
		
		userPrefs=getSharedPreferences(PreferenceDic.PREFS_Category_User,MODE_PRIVATE);
		FB_ID =userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
		UserUUID =userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);
		
		// Resets the static day on each creation, so a new instance opens on today unless onResume
		// finds a goto-date extra.
		currentDate = DiaryUtil.getTodayInMillionSecond();
		requiredRefreshUI = true;
		suggestedDailyCalView = (TextView) findViewById(R.id.daily_suggested_cal_view);
		
		todayFoodConsumedView = (TextView) findViewById(R.id.today_food_consumed_view);
        todayExerciseEarnedView = (TextView) findViewById(R.id.today_exercise_earned_view);
        todayPlanProgessView = (TextView) findViewById(R.id.today_plan_progess_view);
        
        todayRemainCalView = (TextView) findViewById(R.id.today_remain_cal_view);
        targetWeightView = (TextView) findViewById(R.id.target_weight_view);
        angelFundProfitView = (TextView) findViewById(R.id.angelFundProfit_view);
        
        checkinFlag_view = (ImageView) findViewById(R.id.checkinFlag_view);
		
		emptyView = (TextView) findViewById(R.id.empty_view);
        samba_btn = (Button) findViewById(R.id.samba_btn);
        

        
        // Adds the banner ad view to the layout's container; it must run after setContentView so
        // the container can be found.
        initVponAD();

	}
	 /**
  	 * Google Analytics
  	 */
     protected void onStart() {
         super.onStart();
         // Activity start and stop are reported to the analytics tracker whose context was set in
         // onCreate.
         EasyTracker.getTracker().trackActivityStart(this);
     }
     
     protected void onStop() {
         super.onStop();
         EasyTracker.getTracker().trackActivityStop(this);
     }

	@Override
	public void onResume() {
		super.onResume();
		// The default of -1 means no day was requested; only a positive extra moves currentDate
		// and forces a network fetch.
		long gotoDateLong = getIntent().getLongExtra(Intent_Key_GotoDate, -1);
		Calendar c = Calendar.getInstance();
		if(gotoDateLong > 0){
			currentDate = gotoDateLong;
			c.setTimeInMillis(currentDate);
			requiredRefreshUI = true;
			getIntent().removeExtra(Intent_Key_GotoDate);
			
		}
		// The year, month and day fields seed the date picker dialog, which is refreshed from them
		// in onPrepareDialog.
		c.setTimeInMillis(currentDate);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Plan data is needed before anything else: target weight, daily target, plan creation
		// date and plan length. While SambaRepository has none cached, a cancelable progress
		// dialog is shown and the callback fills the views and starts a full fetch. On failure it
		// shows only a toast chosen by the result code.
		if(!SambaRepository.isPlanInfoCached){
			//alert waiting dialog
			final ProgressDialog loadingDialog =new ProgressDialog(DiaryHome.this);
			loadingDialog.setTitle(R.string.please_wait);
			loadingDialog.setMessage(getString(R.string.getting_data));
	        loadingDialog.setIndeterminate(true);
	        loadingDialog.setCancelable(true);
	        loadingDialog.show();
			SambaRepository.fetchingPlanInformation(new Handler() {
				public void handleMessage(Message msg) {
					if(loadingDialog != null && loadingDialog.isShowing())
	                	loadingDialog.dismiss();
					// Only a success result goes on to initialise the angel fund, show the plan
					// values and fetch the day's diary.
					if (msg.what == GlobalDefinitions.NetworkServiceResult_Success) {
						SambaRepository.initialAngelFund();
						targetWeightView.setText(""+SambaRepository.target_weight);
						dailySuggestedCal = SambaRepository.dailySuggestedCalories;
						suggestedDailyCalView.setText(""+dailySuggestedCal);
						updateDateButton(c);
						
						new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
					} else if (msg.what == GlobalDefinitions.NetworkServiceResult_ClientError) {
						Toast.makeText(DiaryHome.this, R.string.error_network,
								Toast.LENGTH_LONG).show();
					} else if(msg.what == GlobalDefinitions.NetworkServiceResult_ServerError) {
						Toast.makeText(DiaryHome.this,R.string.error_backend_service, 
								Toast.LENGTH_LONG).show();			
					} else if(msg.what == GlobalDefinitions.NetworkServiceResult_Error) {
						Toast.makeText(DiaryHome.this,R.string.error_data_handling, 
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(DiaryHome.this,R.string.error_program_logic,
								Toast.LENGTH_LONG).show();
					}
				}
			},UserUUID);
		}else{
            // Cached plan path: fills the same views as the success callback, then reads from the
            // network only when requiredRefreshUI is set. Otherwise the cached task rebinds the
            // maps already in memory.
            SambaRepository.initialAngelFund();
			
			targetWeightView.setText(""+SambaRepository.target_weight);
			dailySuggestedCal = SambaRepository.dailySuggestedCalories;
			suggestedDailyCalView.setText(""+dailySuggestedCal);
			updateDateButton(c);
			if(requiredRefreshUI)
			    new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
			else
				new DiaryFetchingTask(true,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
		}

	}
	/**
	 * Shows the day as yyyy/MMM/dd on the pickTime button and the plan day as N/exec_days. N
	 * counts whole days from plan creation, starting at 1. For example, a day three days after
	 * createDate gives 3*86400000/1000/60/60/24 + 1 = 4. The day is normalised with DiaryUtil
	 * first, so the time of day in c does not change the count.
	 */
	void updateDateButton(Calendar c){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MMM/dd");
		Date d=c.getTime();
		String dateText = formatter.format(d);

		//first day plan_progress=1
		long dayStart = DiaryUtil.getDateInMillionSecond(d.getTime());
		long planProgress = 0;
		if(SambaRepository.createDate==dayStart)
			planProgress = 1;
		else
		    planProgress=(dayStart-SambaRepository.createDate)/1000/60/60/24+1;
		todayPlanProgessView.setText(new StringBuilder()
		.append(planProgress).append("/").append(SambaRepository.exec_days));
		
		Button pickTime = (Button)findViewById(R.id.pickTime);
		pickTime.setText(dateText);
	}

	/**
	 * Day totals that DiaryFetchingTask writes on its background thread. They are read by
	 * diaryFetchingTaskHandler, the check-in dialog and goTodaySamba, and they keep their last
	 * values until a fetch brings new data.
	 */
	static double dailySuggestedCal=0;
	static double todayFoodConsumed=0;
	static double todayExerciseEarned=0;
	static double todayRemainCal=0;
	
	/**
	 * Selection state copied from the tapped child in onChildClick. The item, edit and delete
	 * dialogs and their background tasks read it, so it must be set before CREATE_DIALOG_DiaryItem
	 * is shown.
	 */
	static int currentGroupPositionInDB = 0;
	static DBItemHolder currentDBholder = null;
	static String currentGroup=null;
	static String currentFoodName=null;
	static String currentUnit=null;
	static double currentTotalCalorie=0;
	static double currentTotalAmount=0;
	static String currentRecordDBID=null;
	static String currentBrand=null;
	static String currentFoodJson=null;
	/**
	 * One diary entry as shown in a list row. Amount and calorie stay strings from the JSON
	 * builder. groupPositionInDB is the fixed type code (0 blog, 1 to 6 meal slots, 7 exercise),
	 * not the list group index. The blog entry has UUID "Blog" and only its name set, and json
	 * keeps the stored value so delete and edit can address it exactly.
	 */
	static class DBItemHolder {
		String UUID;
		String brand;
		String name;
		String group;
		String totalCalorie;
		String totalAmount;
		String unit;
		int    groupPositionInDB;
		String json;
	}

	/**
	 * Reads the static groupMap and childrenMap, both keyed by list group index 0..n-1 in the
	 * order DiaryFetchingTask assigns. Swapping those maps and notifying is the only way new data
	 * reaches the list.
	 */
	class FoodListExpandableAdapter extends BaseExpandableListAdapter {
        Context mContext;

        public FoodListExpandableAdapter(Context context) {
        	super();
        	mContext = context;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Group and child positions come straight from the list view, so a group index missing
            // from childrenMap would make this lookup return null.
            return childrenMap.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return childrenMap.get(groupPosition).size();
        }

        /**
         * Reuses the ViewHolder stored in the row's tag. There are three layouts: an entry without
         * a UUID hides its content, a blog entry (code 0) shows only its text, and any other entry
         * shows brand, name, amount with unit, and calories.
         */
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.diary_list_diarysummary, parent, false);
                holder = new ViewHolder();
                holder.nameView    = (TextView) convertView.findViewById(R.id.name);
                holder.brandView   = (TextView) convertView.findViewById(R.id.bland);
                holder.amountView  = (TextView) convertView.findViewById(R.id.amount);
                holder.howmanycalView  = (TextView) convertView.findViewById(R.id.howmanycal);
                holder.layoutView  = convertView.findViewById(R.id.content_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DBItemHolder itemHolder = (DBItemHolder)getChild(groupPosition, childPosition);
            // Reset on every bind, so recycled rows start from the same background.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            if(itemHolder.UUID == null){
            	holder.layoutView.setVisibility(View.INVISIBLE);
                holder.howmanycalView.setVisibility(View.INVISIBLE);
            }
            else if(itemHolder.groupPositionInDB == 0) {
            	holder.layoutView.setVisibility(View.VISIBLE);
                holder.howmanycalView.setVisibility(View.GONE);
            	holder.brandView.setVisibility(View.GONE);
            	holder.amountView.setVisibility(View.GONE);
            	holder.nameView.setText(itemHolder.name);
            } else {
            	holder.layoutView.setVisibility(View.VISIBLE);
                holder.howmanycalView.setVisibility(View.VISIBLE);
            	holder.brandView.setVisibility(View.VISIBLE);
            	holder.amountView.setVisibility(View.VISIBLE);
            	holder.brandView.setText(itemHolder.brand);
            	holder.nameView.setText(itemHolder.name);
            	holder.amountView.setText(new StringBuilder(String.valueOf(itemHolder.totalAmount)).append(" ")
            			.append(itemHolder.unit));
            	holder.howmanycalView.setText(itemHolder.totalCalorie);
            }
            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return groupMap.get(groupPosition);
        }

        public int getGroupCount() {
            return groupMap.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // Inflates a new header on every call and ignores convertView; the header shows the
            // localised title kept in groupMap.
            View view = LayoutInflater.from(mContext).inflate(R.layout.diary_list_group, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.list_group_view);
            textView.setText(getGroup(groupPosition).toString());

            return view;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

    }
	// key: group position, value: group title
	static HashMap<Integer, String> groupMap=new HashMap<Integer, String>();
	/**
	 * Key: group position; value: that group's entries in sorted attribute order. Lookups assume
	 * every key in groupMap has a list here, which DiaryFetchingTask keeps by filling both for
	 * each entry.
	 */
	static HashMap<Integer, List<DBItemHolder>> childrenMap=new HashMap<Integer, List<DBItemHolder>>();
	/**
	 * Loads one day's diary. When not cached, it shows the fetching dialog, reads the attribute
	 * list in the background, sorts it into the fixed type order, and builds fresh maps and
	 * totals. onPostExecute swaps the maps in, binds or notifies the adapter, and signals the
	 * handler. In cached mode nothing is read and the existing maps are rebound.
	 */
	class DiaryFetchingTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Group indexes are handed out per distinct group name in first-seen order after sorting.
		 * A present Blog therefore becomes 0, and a day with only Lunch and Exercise gets Lunch 0
		 * and Exercise 1.
		 */
		private int groupPositionCountCache = 0;
		private HashMap<String,Integer> groupPositionCacheMap=new HashMap<String,Integer>();
		private String dateInMillionSecond;
		private Handler handler;
		boolean isCached;
		// This task's own maps, filled off the UI thread. onPostExecute puts them in place of the
		// static maps that the adapter reads. They stay null when nothing was fetched.
		private HashMap<Integer, String> groupMap;
		private HashMap<Integer, List<DBItemHolder>> childrenMap;
		public DiaryFetchingTask(boolean isCached ,String dateInMillionSecond,Handler handler){
			this.isCached = isCached;
			this.dateInMillionSecond =  dateInMillionSecond;
			this.handler = handler;
		}
		/**
		 * Returns the index already given to key, or assigns the next free one. For example, the
		 * keys Lunch, Lunch, Exercise give 0, 0, 1.
		 */
		int getGroupPosition(String key){
			int position = 0;
			if(groupPositionCacheMap.containsKey(key))
				position = groupPositionCacheMap.get(key);
			else{
				groupPositionCacheMap.put(key, groupPositionCountCache);
				position = groupPositionCountCache++;
			}
			return position;
		}
		@Override
		protected void onPreExecute() {
			// runOnUiThread runs the call at once when already on the UI thread and posts it
			// otherwise; the matching removeDialog is in onPostExecute.
			if (!isCached){
				runOnUiThread(new Runnable()
			    {
			        public void run()
			        {
			        	Log.i(LOG_TAG,"Opening dialog()!!!!!");
			        	showDialog(DIALOG_FETCHING_DIARY);
			        }
			    });
			 }
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A SimpleDB error shows its dialog and leaves list null, so neither the maps nor the
			// totals are replaced.
			if(!isCached) {
				List<Attribute> list = null;
				try {
		            list = SambaRepository
		                    .fechingDiary(UserUUID, dateInMillionSecond);
		        } catch (SimpleDBException e) {
		            e.showErrorDialog(DiaryHome.this);
		        }
		        if (list!=null) {
		            // Totals are reset only after data arrived. They are static and are read later
		            // by the handler on the UI thread.
		            groupMap = new HashMap<Integer, String>();
		            childrenMap = new HashMap<Integer, List<DBItemHolder>>();
		            todayExerciseEarned=0;
		            todayFoodConsumed = 0;
		            // Orders entries by a fixed rank: Blog 0, Breakfast 1 through Snack 6, and any
		            // other name, Exercise included, 7. Collections.sort is stable, so entries of
		            // equal rank keep their fetched order.
		            Collections.sort(list, new Comparator<Attribute>(){
		           	 
		            	int getAttributeOrder(Attribute attr){
		            		return (attr.getName().equals("Blog"))?0:
		            			   (attr.getName().equals("Breakfast"))?1:
		            			   (attr.getName().equals("Lunch"))?2:
		            			   (attr.getName().equals("Afternoontea"))?3:
		            			   (attr.getName().equals("Dinner"))?4:
		            			   (attr.getName().equals("Nightsnack"))?5:
		            			   (attr.getName().equals("Snack"))?6:
		            			   7;
		            	}
		                public int compare(Attribute attr1, Attribute attr2) {
		           	    
		                	int order1 = getAttributeOrder(attr1);
		        			int order2 = getAttributeOrder(attr2);
		        			
		            		// Returns 1, 0 or -1 by comparing ranks, never by subtraction.
		            		return (order1>order2) ? 1 : (order1==order2) ? 0 : -1;	           	       	    

		            	}
		            });
		            for (Attribute item :	list) {
		            	DBItemHolder holder = new DBItemHolder();
		            	// The blog value is plain text. It becomes the row text and is also kept
		            	// as currentBlogText for the check-in dialog.
		            	if(item.getName().equals("Blog")){
		            		holder.name = item.getValue();
		            		holder.UUID = "Blog";
		            		holder.group = item.getName();
		            		currentBlogText = holder.name;
		            		
		            	} else {
		            		// Every other value is a JSON item. One that fails to parse is logged
		            		// and skipped, so it is neither shown nor counted in the totals.
		            		DiaryUtil.DiaryBuilder builder;
		            		try {
		            			holder.json = item.getValue();
		            			builder =DiaryUtil.getDiaryBuilder(new JSONObject(holder.json));
		            		} catch (JSONException e) {
		            			Log.e(LOG_TAG, "", e);
		            			continue;
		            		}
		            		holder.UUID = builder.getItemUUID();
		            		holder.totalAmount = builder.getAmount();
		            		holder.totalCalorie = builder.getTotalCalorie();
		            		holder.name = builder.getName();
		            		holder.brand = builder.getBrand();
		            		holder.unit= builder.getUnit();
		
		            		holder.group = item.getName();

		            	}
		            	int groupPosition = getGroupPosition(holder.group);
		            	// Maps the attribute name to its localised group title and type code. The
		            	// title is written again for each entry of the same group with the same
		            	// value.
		            	if(holder.group.equals("Blog")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_blog));
		            		holder.groupPositionInDB = 0;

		            		// Lets a later check-in patch this row instead of refetching.
		            		currentBlogGroupPosition = groupPosition;
		            	}
		            	else if(holder.group.equals("Breakfast")) {
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_breakfirst));
		            		holder.groupPositionInDB = 1;
		            	}
		            	else if(holder.group.equals("Lunch")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_lunch));
		            		holder.groupPositionInDB = 2;
		            	}
		            	else if(holder.group.equals("Afternoontea")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_afternoontea));
		            		holder.groupPositionInDB = 3;
		            	}
		            	else if(holder.group.equals("Dinner")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_dinner));
		            		holder.groupPositionInDB = 4;
		            	}
		            	else if(holder.group.equals("Nightsnack")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_nightsnack));
		            		holder.groupPositionInDB = 5;
		            	}
		            	else if(holder.group.equals("Snack")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_snack));
		            		holder.groupPositionInDB = 6;
		            	}
		            	else if(holder.group.equals("Exercise")){
		            		groupMap.put(groupPosition, getString(R.string.message_diarytype_exercise));
		            		holder.groupPositionInDB = 7;
		            	}
		            	else {
		            		Log.d(LOG_TAG, ">>>>_<<<<< Wrong diary attr item:"+item.getName());
		            	}
		            	// Exercise calories add to the earned total and meal calories to the
		            	// consumed total, while the blog adds nothing. For example, Lunch 450 and
		            	// Snack 120 give a consumed total of 570.
		            	if(holder.groupPositionInDB == 7)
		            		todayExerciseEarned=Arith.add(todayExerciseEarned,Double.parseDouble(holder.totalCalorie));
		            	else if(holder.groupPositionInDB != 0)
		            		todayFoodConsumed=Arith.add(todayFoodConsumed,Double.parseDouble(holder.totalCalorie));
		            	// Appends to the group's list, creating it for the group's first entry.
		            	List<DBItemHolder> groupItems = childrenMap.get(groupPosition);
		            	if(groupItems!=null) {
		            		groupItems.add(holder);
		            	} else {
		            		groupItems= new ArrayList<DBItemHolder>();
		                    groupItems.add(holder);
		                    childrenMap.put(groupPosition, groupItems);
		            	}
		            }
		        }
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (!isCached){
				runOnUiThread(new Runnable()
			    {
			        public void run()
			        {
			        	Log.i(LOG_TAG,"dismissing dialog()!!!!!");
			        	// removeDialog discards the dialog instead of only hiding it, so the next
			        	// fetch builds a new one in onCreateDialog.
			        	removeDialog(DIALOG_FETCHING_DIARY);
			        }
			    });
			}
			// Maps are swapped in only when this fetch built them. After a failed or cached fetch,
			// the adapter keeps showing the previous maps.
			if (groupMap != null) {
				DiaryHome.groupMap = groupMap;
				DiaryHome.childrenMap = childrenMap;
			}
			if (mAdapter == null) {
				mAdapter = new FoodListExpandableAdapter(DiaryHome.this);
				setListAdapter(mAdapter);
			} 
			else{
				mAdapter.notifyDataSetChanged();	
			}
			requiredRefreshUI=false;
			// The empty message reaches diaryFetchingTaskHandler even when nothing was fetched, so
			// totals from the previous fetch are drawn again.
			handler.sendEmptyMessage(0);
		}

	}

	
	/**
	 * Parses a Facebook request response and reads its src field. JSON and Facebook errors are
	 * only logged.
	 */
	public class SampleUploadListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			try {
				Log.d(LOG_TAG,"Response: " + response.toString());
				JSONObject json = Util.parseJson(response);
				json.getString("src");
			} catch (JSONException e) {
				Log.w(LOG_TAG, "JSON Error in response");
			} catch (FacebookError e) {
				Log.w(LOG_TAG, "Facebook Error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Dialog ids for showDialog. They must differ from the two progress dialog ids, because
	 * onCreateDialog tests those first.
	 */
	static final int CREATE_DIALOG_DiaryItem = 0;
	static final int CREATE_DIALOG_DatePicker = 1;

	
	/**
	 * The framework calls this once per id until removeDialog discards the dialog. The two
	 * progress dialogs are removed when done and so are rebuilt each time, while the item and date
	 * dialogs are kept and reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(LOG_TAG,"@_@ onCreateDialog() id==> " + id +", mShownDialog="+mShownDialog);
		Dialog dialog = null;
		ProgressDialog loadingDialog;
		if(id == DIALOG_UPDATE_DIARY) {
            loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setTitle(R.string.please_wait);
            loadingDialog.setMessage(getString(R.string.message_updating_data));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        } else if(id == DIALOG_FETCHING_DIARY){
        	loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setTitle(R.string.please_wait);
            loadingDialog.setMessage(getString(R.string.getting_data));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        } else if(id == CREATE_DIALOG_DiaryItem) {
			dialog = createDiaryItemSelectDialog(); 
		} else if(id == CREATE_DIALOG_DatePicker){
			// Built with the picker fields known at first creation; onPrepareDialog moves it to
			// the current day before each later showing.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		}else
			dialog = super.onCreateDialog(id);
			
		return dialog;
	}
	
	/**
	 * True while the update progress dialog is showing; onTaskCompleted removes that dialog only
	 * when the flag is set.
	 */
	boolean mShownDialog;
    @Override
    protected void onPrepareDialog (int id, Dialog dialog){
    	super.onPrepareDialog(id, dialog);
    	// Runs before every showing of a dialog, including reuse of a cached one.
    	if(id == DIALOG_UPDATE_DIARY){
    		mShownDialog = true;// dialog is showing 
    	}else if(id == CREATE_DIALOG_DiaryItem){
		} else if(id == CREATE_DIALOG_DatePicker){
			((DatePickerDialog)dialog).updateDate(mYear, mMonth, mDay);
		}
    }
	
	/**
	 * DiaryItem Selection Dialog
	 */
	AlertDialog createDiaryItemSelectDialog() {
        // Item 0 opens a freshly built edit dialog for the current selection. Any other item asks
        // for confirmation, then deletes the stored value equal to currentFoodJson from the day's
        // Samba_Diary item in a SmartAsyncTask and starts a full fetch of the day.
        return new AlertDialog.Builder(DiaryHome.this)
                .setTitle(R.string.message_please_select)
                .setItems(R.array.select_diary_dialog_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if(which == 0){
                    		createDiaryModifyDialog().show();
                    		
                    	}else{
                    		new AlertDialog.Builder(DiaryHome.this)
                            .setIcon(R.drawable.ic_menu_info_details)
                            .setTitle(R.string.message_are_u_sure_to_delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	new SmartAsyncTask<DiaryHome>(DiaryHome.this){
                                		@Override
                                		public Object doLongLifeTask() {
                                		    // The value is matched by its exact JSON text, so it
                                		    // must be the json string kept from the fetch.
                                		    try {
												//delete the meal
												SimpleDB.deleteItemAttributeValue("Samba_Diary", UserUUID+"_"+currentDate, currentGroup, currentFoodJson);
												new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
											} catch (SimpleDBException e) {
												Log.e(LOG_TAG, "SimpleDBException", e);
												e.showErrorDialog(DiaryHome.this);
											}
										    return null;
                                		}
	                                }.execute();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    		
                    	}
                    }
               })
               .create();
	}

	/**
	 * Views of the edit dialog, bound again each time createDiaryModifyDialog inflates a new
	 * layout. currentAmountValue_Double holds the last parsed amount, which the positive button
	 * saves.
	 */
	EditText calories;
	EditText foodName;
	TextView foodunit_view;
	EditText amount_edit;
	double currentAmountValue_Double;
	ImageButton recaculateBtn;
	TextView amount_view;
	CheckBox add_to_my_favorites;
	/**
	 * Diary Modify Dialog
	 */
	AlertDialog createDiaryModifyDialog() {
		// Builds a new edit dialog on each call, unlike the cached item dialog, and prefills it
		// from the static selection.
		LayoutInflater factory = LayoutInflater.from(this);
		final View recordFoodView = factory.inflate(R.layout.diary_dialog_record_food, null);
		foodName = (EditText) recordFoodView.findViewById(R.id.foodname_edit);
		calories = (EditText) recordFoodView.findViewById(R.id.calories_edit);
		amount_edit = (EditText) recordFoodView.findViewById(R.id.amount_edit);
		foodunit_view = (TextView) recordFoodView.findViewById(R.id.foodunit_view);
		add_to_my_favorites = (CheckBox) recordFoodView.findViewById(R.id.add_to_my_favorites);
		recaculateBtn = (ImageButton)recordFoodView.findViewById(R.id.recaculateBtn);
		amount_view =(TextView) recordFoodView.findViewById(R.id.amount_view);
		

		
		foodName.setText(currentFoodName);
		foodunit_view.setText(currentUnit);
		currentAmountValue_Double = currentTotalAmount;
		amount_edit.setText(""+currentAmountValue_Double);
		calories.setText(""+currentTotalCalorie);
		
		
		//add recalculate btn click listener
		recaculateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recalculates the calories from the typed amount when tapped.
				String currentAmountValue = amount_edit.getText().toString();
				updateCalorieonUI(currentAmountValue);
			}
		});
		//recalculate whenever a key is released
		amount_edit.setOnKeyListener( new View.OnKeyListener() {
			

			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				// Recomputes on each key release. Returning false lets the EditText still handle
				// the key itself.
				if( event.getAction() == KeyEvent.ACTION_UP) {
					String currentAmountValue = ((EditText)v).getText().toString();
					updateCalorieonUI(currentAmountValue);
				
				}

				return false;
			}
		});
		
		Spinner spinner = (Spinner) recordFoodView.findViewById(R.id.eat_moment_spinner);
		// Meals show a spinner in which position p maps to type code p + 1, and the current code
		// is preselected at position code - 1, so Lunch (2) selects position 1. Exercise fixes the
		// code at 7 and hides the spinner.
		if(currentGroupPositionInDB!=7){
			amount_view.setText(R.string.message_food_amount);
			spinner.setVisibility(View.VISIBLE);
		    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					diaryMealType = pos+1;
					Log.d(LOG_TAG,"pos>>>:"+pos);
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					// With nothing selected, the entry moves to code 1.
					diaryMealType = 1;	
				}
				
		    });
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.eat_moment_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(currentGroupPositionInDB-1, true);
		}
		else{
			diaryMealType = 7;
			amount_view.setText(R.string.message_exercise_amount);
			spinner.setVisibility(View.INVISIBLE);
		}
		return new AlertDialog.Builder(DiaryHome.this)
        .setIcon(R.drawable.ic_tab_self_database)
        .setTitle(R.string.message_update_content)
        .setView(recordFoodView)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            // Parses the amount once more, then builds a new JSON item with the scaled calories.
            // It keeps the id, name, brand and unit from the selection.
            public void onClick(DialogInterface dialog, int whichButton) {
            	String currentAmountValue = amount_edit.getText().toString();
        		updateCalorieonUI(currentAmountValue);
            	//persistent record as item
            	final DiaryUtil.DiaryBuilder builder = DiaryUtil.getDiaryBuilder();

            	builder.addAmount(""+currentAmountValue_Double);
            	builder.addTotalCalorie(""+caculateCalorie(currentAmountValue_Double));
            	builder.addBrand(currentBrand);
            	builder.addItemUUID(currentRecordDBID);
            	builder.addName(currentFoodName);
            	
            	builder.addUnit(currentUnit);
            	
            	new SmartAsyncTask<DiaryHome>(DiaryHome.this){
            		@Override
            		public Object doLongLifeTask() {
            			// Runs in the background. It first adds the entry to favourites if
            			// checked, then replaces the stored value. With an unchanged type and
            			// identical JSON nothing is written. Otherwise the old value is deleted
            			// and the new one is written under diaryMealType, which moves the entry to
            			// another group when the type changed.
            			if(add_to_my_favorites.isChecked())
            				insertMealIntoMyFavorite();
            			if(currentGroupPositionInDB == diaryMealType){
            				String newFoodJson = builder.getDiaryItems().toString();
        					// Compares the JSON text, so an edit that changes nothing leaves
        					// SimpleDB untouched.
        					if(!currentFoodJson.equals(newFoodJson)){
        						try {
        							SimpleDB.deleteItemAttributeValue("Samba_Diary", UserUUID+"_"+currentDate, 
        									                  currentGroup, currentFoodJson);
        							
        							//create a new meal
            			    		SambaRepository.writeDiary(UserUUID,String.valueOf(currentDate), diaryMealType,newFoodJson);
            			            new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();

        						} catch (SimpleDBException e) {
        							Log.e(LOG_TAG, "SimpleDBException", e);
        							e.showErrorDialog(DiaryHome.this);
        						}
        					}
            			}else{
            				String newFoodJson = builder.getDiaryItems().toString();
	    					try {
	    							//delete original meal
									SimpleDB.deleteItemAttributeValue("Samba_Diary", UserUUID+"_"+currentDate, 
							                  currentGroup, currentFoodJson);
	    							//create a new meal
	        			    		SambaRepository.writeDiary(UserUUID,String.valueOf(currentDate), diaryMealType,newFoodJson);
	        			            new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
	    					} catch (SimpleDBException e) {
								Log.e(LOG_TAG, "SimpleDBException", e);
								e.showErrorDialog(DiaryHome.this);
							}
            			}
            			// Forces the next onResume to read from the network instead of rebinding
            			// cached maps.
            			requiredRefreshUI=true;
        				
        				return null;
            		}
                }.execute();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create();
	}
	
    /**
     * Empty or unparsable input counts as 0.
     */
    void updateCalorieonUI(String currentAmountValue){
        // Also stores the parsed amount for the positive button and writes the scaled calories
        // into the calories field.
        if(currentAmountValue!=null&&currentAmountValue.length()>0){
    		try {
    			currentAmountValue_Double = Double.valueOf(currentAmountValue);
    		} catch(Exception e) {
    			currentAmountValue_Double = 0;
    		}
    		
    		calories.setText(""+caculateCalorie(currentAmountValue_Double));
    	}else{
    		currentAmountValue_Double = 0;
    		calories.setText("0");
    	}
    }
	/**
	 * Scales the selected entry's calories linearly by amount. It takes
	 * Arith.div(currentTotalCalorie, currentTotalAmount, 2) as the per-unit value, multiplies by
	 * the new amount and rounds with Arith.round to 1 place. For example, 300 for 2 units gives
	 * 150 per unit, so 3 units give 450.
	 */
	double caculateCalorie(double currentValue){
		return Arith.round(Arith.mul(Arith.div(currentTotalCalorie, currentTotalAmount, 2), currentValue), 1);
	}
	/**
	 * Adds the selected entry's id to the user's Samba_My_Favorite item, under Exercise for code 7
	 * or Food otherwise, then flags the favourites tab to reload. SimpleDB failures show an error
	 * dialog; other exceptions are only logged.
	 */
	void insertMealIntoMyFavorite(){
		Map<String, String> attributeMap = new HashMap<String, String>();
		if(currentGroupPositionInDB==7)
		    attributeMap.put("Exercise", currentRecordDBID);
		else
			attributeMap.put("Food", currentRecordDBID);
		Log.d(LOG_TAG,"Add my favorite attributeMap="+attributeMap);
		try {
			SimpleDB.addAttributesForItem("Samba_My_Favorite", UserUUID, attributeMap);
			DiaryMealHomeTabs.myFavoriterequiredRefreshUI = true;
		} catch (SimpleDBException e) {
			Log.e(LOG_TAG, "SimpleDBException", e);
			e.showErrorDialog(DiaryHome.this);
		} catch (Exception e) {
			Log.d(LOG_TAG,"Exception:",e);
		}
					
	}
	
	
	// the callback received when the user "sets" the date in the dialog
	DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	            // Rejects a day after today or before the plan's creation with a toast. Otherwise
	            // it clears the blog state, stores the picked fields, normalises the day with
	            // DiaryUtil, marks a date change and starts a full fetch. c.clear() comes first so
	            // the picked day has no leftover time fields when compared.
	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
	            	Calendar c = Calendar.getInstance();
	            	c.clear();
	            	c.set(year, monthOfYear, dayOfMonth);
	            	Calendar todayCalendar = Calendar.getInstance();
	            	Calendar planCreateCalendar = Calendar.getInstance();
	            	todayCalendar.setTimeInMillis(DiaryUtil.getTodayInMillionSecond());
	            	planCreateCalendar.setTimeInMillis(SambaRepository.createDate);
	            	if(c.after(todayCalendar)){
	            		Toast.makeText(DiaryHome.this, R.string.message_tomorrow_is_not_yet_happen, Toast.LENGTH_LONG).show();
	            		
	            	}else if(c.before(planCreateCalendar)){
	            		Toast.makeText(DiaryHome.this, R.string.message_plan_is_not_yet_created, Toast.LENGTH_LONG).show();
	            		
	            	}else{
	            		currentBlogText = null;
				    	currentBlogGroupPosition = -1;
	            		mYear = year;
		                mMonth = monthOfYear;
		                mDay = dayOfMonth;
		                currentDate = DiaryUtil.getDateInMillionSecond(c.getTimeInMillis());
                        c.setTimeInMillis(currentDate);
                        isChangingDate = true;
		                new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
		                updateDateButton(c);
		                
			            
	            	}
	                
				 
	            }
	        };
	/**
	 * Day fields used by the date picker. The month is zero-based, as in Calendar.
	 */
	int mYear;
    int mMonth;
    int mDay;

	/**
	 * Set while goTomorrow or goYesterday is changing the day and cleared in finally; while it is
	 * set, another step call does nothing.
	 */
	Boolean isClicking = false;
	String blogInEditing = "";
	
	public void takePicture(View v) {
		
	}

	/**
	 * Flags the dashboard check-in list to reload, then closes this screen.
	 */
	public void goPrevious(View v) {
		DashboardCheckInList.requiredRefreshUI = true;
		finish();
	}
	
	public void goTomorrow(View v) {
		Log.d(LOG_TAG, "goTomorrow()");
		// Compares exact start-of-day values, so only today itself blocks the step forward.
		if(currentDate == DiaryUtil.getTodayInMillionSecond()) {
			Toast.makeText(this, R.string.message_tomorrow_is_not_yet_happen, Toast.LENGTH_LONG).show();
			return;
		}
    	synchronized(isClicking){
	        if(!isClicking){
	            isClicking = true;
	            try{
	            	currentBlogText = null;
			    	currentBlogGroupPosition = -1;
	            	currentDate = DiaryUtil.getTomorrowInMillionSecond(currentDate);
			    	new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
			    	Calendar c = Calendar.getInstance();
			    	c.setTimeInMillis(currentDate);
			    	updateDateButton(c);
			    	mYear = c.get(Calendar.YEAR);
			        mMonth = c.get(Calendar.MONTH);
			        mDay = c.get(Calendar.DAY_OF_MONTH);
			        Log.d(LOG_TAG, "mYear:"+mYear);
			        Log.d(LOG_TAG, "mMonth:"+mMonth);
			        Log.d(LOG_TAG, "mDay:"+mDay);
			    	isChangingDate = true;
	            } finally{
	            	isClicking = false;
	            }
	        }
    	}
    		
    }
		

    public void goYesterday(View v) {
    	Log.d(LOG_TAG, "goYesterday()");
    	// Steps back tentatively and restores the old day when it falls before plan creation, so
    	// nothing else changes on a rejected step.
    	long originalDate = currentDate;
    	currentDate = DiaryUtil.getYesterdayInMillionSecond(currentDate);
    	if(currentDate<SambaRepository.createDate) {
    		Toast.makeText(this, R.string.message_plan_is_not_yet_created, Toast.LENGTH_LONG).show();
    		currentDate = originalDate;
    		return;
    	}
    	synchronized (isClicking) {
	        if (!isClicking) {
	            isClicking = true;
	            try{
	            	currentBlogText = null;
			    	currentBlogGroupPosition = -1;
	               
	                new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
	                Calendar c = Calendar.getInstance();
	    	    	c.setTimeInMillis(currentDate);
	    	    	
	    	    	updateDateButton(c);
	    	    	mYear = c.get(Calendar.YEAR);
	    	        mMonth = c.get(Calendar.MONTH);
	    	        mDay = c.get(Calendar.DAY_OF_MONTH);
	    	        Log.d(LOG_TAG, "mYear:"+mYear);
	    	        Log.d(LOG_TAG, "mMonth:"+mMonth);
	    	        Log.d(LOG_TAG, "mDay:"+mDay);
	    	       
	    	        isChangingDate = true;
	            }finally{
	            	isClicking = false;
	            }
	        }
    	}
    }

    public void goToday(View v) {
    	// Does nothing when today is already shown, avoiding a needless fetch.
    	if(currentDate!=DiaryUtil.getTodayInMillionSecond()){
    		currentBlogText = null;
	    	currentBlogGroupPosition = -1;
	    	currentDate = DiaryUtil.getTodayInMillionSecond();
	    	new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
	    	Calendar c = Calendar.getInstance();
	    	c.setTimeInMillis(currentDate);
	    	updateDateButton(c);
	    	mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
	    	isChangingDate = true;
    	}
    }	

    public void goOpenDatePicker(View v) {
    	// The picker comes up on the current day because onPrepareDialog updates it.
    	showDialog(CREATE_DIALOG_DatePicker);
    }
    
    /**
     * Rewrites the saved calories of an existing check-in as Arith.round(planDailySavedCalorieGain
     * + remaining, 0); for example, a gain of 500 and 120.4 remaining give 620. It then writes the
     * check-in, recomputes funds up to yesterday and refreshes the profit view, all on the calling
     * UI thread.
     */
    void updateCheckInData(double todayRemainCal){
    	String savedCal = ""+Arith.round(Arith.add(SambaRepository.planDailySavedCalorieGain, todayRemainCal),0);
    	DiaryUtil.DailyCheckInBuilder builder =SambaRepository.getDailyCheckinFromMap(currentDate);
		builder.addSavedCal(savedCal);
		try {
			SambaRepository.writeCheckinItem(SambaRepository.currentPlanUUID,""+currentDate,builder.getCheckInItem().toString());
			SambaRepository.caculateUpToYesterdayUserAngelFunds();
			angelFundProfitView.setText(String.valueOf(SambaRepository.currentAngelFundsProfit()));
		} catch (SimpleDBException e) {
			Log.e(LOG_TAG, "SimpleDBException", e);
			e.showErrorDialog(DiaryHome.this);
		}
    }

    public void goTodaySamba(View v){
	    // dailySuggestedCalories minus remaining equals food minus exercise. With a target of 1800
	    // and 700 remaining, 1100 is compared with ree, and a ree above it brings up a warning
	    // first. Confirming the warning, or having no warning, opens the check-in dialog.
	    if(SambaRepository.ree>(SambaRepository.dailySuggestedCalories-todayRemainCal)){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_menu_info_details)
			.setTitle(R.string.reminder_title)
			.setMessage(R.string.warn_ree_bigger_savedcal)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openCheckinDialog();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();	
		}else{
			openCheckinDialog();
		}
		
    }
    /**
     * Prefills the saved calories as plan gain plus remaining rounded to 0 places, and the weight
     * from the day's existing check-in or else the profile weight. The blog comes from
     * currentBlogText, or a generated message around the saved calories when that is empty.
     */
    void openCheckinDialog(){
    	EasyTracker.getTracker().trackPageView("/CheckInDialog");
    	LayoutInflater factory = LayoutInflater.from(this);
		final View gogoSambaView = factory.inflate(R.layout.diary_dialog_samba_today, null);

		final EditText todayAngelFunGainEditText = (EditText) gogoSambaView.findViewById(R.id.sambafund_edit);
		final EditText todayWeightEditText = (EditText) gogoSambaView.findViewById(R.id.today_weight_edit);
		final EditText blog_edit = (EditText) gogoSambaView.findViewById(R.id.blog_edit);
		final ImageButton cleanBtn = (ImageButton) gogoSambaView.findViewById(R.id.cleanBtn);
		//set cleanBtn event
		cleanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Keeps the cleared text so reloadBtn can put it back.
				currentBlogText = blog_edit.getText().toString();
				blog_edit.setText("");
				
			}
		});
		//set reloadBtn event
		final ImageButton reloadBtn = (ImageButton) gogoSambaView.findViewById(R.id.reloadBtn);
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				blog_edit.setText(currentBlogText);
				
			}
		});
		
		Log.d(LOG_TAG, "goTodaySamba() planDailyAngelGain="+SambaRepository.planDailySavedCalorieGain);
		final String savedCalorie = String.valueOf(Arith.round(Arith.add(SambaRepository.planDailySavedCalorieGain, todayRemainCal),0));
		todayAngelFunGainEditText.setText(savedCalorie);
		String weight;
		if(SambaRepository.isAlreadyCheckIn(currentDate)){
    		DiaryUtil.DailyCheckInBuilder builder =SambaRepository.getDailyCheckinFromMap(currentDate);
    		weight = builder.getWeight();
			
		}else{
		    weight = String.valueOf(SambaRepository.weight);
		}
		todayWeightEditText.setText(weight);
		
		if(currentBlogText != null && currentBlogText.length() > 0){
			blog_edit.setText(currentBlogText);
		}else{
			currentBlogText = getString(R.string.message_checkin_1)+savedCalorie + getString(R.string.message_checkin_2);
			blog_edit.setText(currentBlogText);
		}
		
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.calorie_bank)
		.setTitle(R.string.message_going_to_checkin)
		.setView(gogoSambaView)
		.setPositiveButton(R.string.message_i_want_slim, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checking in for today stores the weight in the profile, so it must be a number.
				if(currentDate == DiaryUtil.getTodayInMillionSecond()) {
					try {
						Double.parseDouble(todayWeightEditText.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(DiaryHome.this, R.string.message_enter_weight, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The progress dialog cannot be cancelled; executeCheckIn dismisses it from its
				// worker thread.
				EasyTracker.getTracker().trackEvent("Daily", "Checkin", "", 100);
				final ProgressDialog pd = ProgressDialog.show(DiaryHome.this, getString(R.string.please_wait),
						                                      getString(R.string.message_checking_in), true,false); 
				// This handler is created on the UI thread, so the view updates in handleMessage
				// run there.
				executeCheckIn(pd,todayWeightEditText.getText().toString(),blog_edit.getText().toString(),savedCalorie,false,new Handler(){
					@Override
                    public void handleMessage(Message msg) {
						angelFundProfitView.setText(String.valueOf(SambaRepository.currentAngelFundsProfit()));
		        		updateCheckInIcon(true);
	                    // Without a loaded blog group the list has no row for the new blog, so the
	                    // day is fetched again. Otherwise executeCheckIn has already patched that
	                    // row, and notifying is enough.
	                    if(currentBlogGroupPosition == -1) {
	                    	new DiaryFetchingTask(false,String.valueOf(currentDate),diaryFetchingTaskHandler).execute();
	                    } else {
	                    	mAdapter.notifyDataSetChanged();

						}
					}
					
				});
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();	
    }
    /**
     * Runs on a new thread. It writes the blog to the day's diary, patches the blog row, writes a
     * new check-in with saved calories and weight, recomputes funds, and updates the profile
     * weight for today only. A SimpleDB error skips the remaining writes and shows its dialog. The
     * handler is signalled after either outcome.
     */
    void executeCheckIn(final ProgressDialog pd, final String todayWeightS, final String blog,final String savedCalorie,boolean isShareToFB,final Handler handler){
    	Runnable runnable = new Runnable() {
			public void run() {
				
				DiaryUtil.DailyCheckInBuilder builder =DiaryUtil.getDailyCheckInBuilder();
				builder.addSavedCal(savedCalorie);
				builder.addWeight(todayWeightS);
				try {
					//write Blog to diary
					SambaRepository.writeBlogToDiary(UserUUID, String.valueOf(currentDate), blog);
					if(currentBlogGroupPosition != -1){
						// Updates the first child of the blog group in place, so a notify shows
						// the new text without a refetch.
						childrenMap.get(currentBlogGroupPosition).get(0).name = blog;
					}
					currentBlogText = blog;
					SambaRepository.writeCheckinItem(SambaRepository.currentPlanUUID,""+currentDate,builder.getCheckInItem().toString());
					SambaRepository.caculateUpToYesterdayUserAngelFunds();
					// The profile weight is updated only when checking in for today. The check-in
					// button has then checked that todayWeightS parses as a double.
					if(currentDate == DiaryUtil.getTodayInMillionSecond()) {
						SambaRepository.weight = Double.parseDouble(todayWeightS);
						SambaRepository.updateUserWeight(UserUUID, todayWeightS);
					}
				} catch (SimpleDBException e) {
					Log.e(LOG_TAG, "SimpleDBException", e);
					pd.dismiss();
					e.showErrorDialog(DiaryHome.this);
				}
				
				// Reached after success and after a caught error alike.
				pd.dismiss();
				
				if(handler != null)
					handler.sendEmptyMessage(0);
				
			}
		};	
		new Thread (runnable).start(); 
    }
    
    public void goMealRecords(View v) {
		// Opens the meal record screen with a zoom transition.
		startActivity(new Intent(DiaryHome.this, DiaryMealHome.class));
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	public void goExerciseRecords(View v) {
		// Opens the exercise record screen with the same transition.
		startActivity(new Intent(DiaryHome.this, DiaryExerciseHome.class));
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Target type code for an edit: 1 to 6 from the spinner, or 7 for exercise. It is compared
	 * with currentGroupPositionInDB to decide whether the entry moves to another group.
	 */
	int diaryMealType = 0;
	@Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        Log.d(LOG_TAG, ">>>>_<<<<< onChildClick! groupPosition="+groupPosition+", childPosition="+childPosition);
        
        // Blog rows (code 0) open the check-in dialog. Other rows copy the entry into the static
        // selection fields, parsing the amount and calorie strings, then show the cached item
        // action dialog. Returning true consumes the click.
        List<DBItemHolder> groupItems = childrenMap.get(groupPosition);
        DBItemHolder holder = groupItems.get(childPosition);
        currentDBholder = holder;
        currentGroupPositionInDB = currentDBholder.groupPositionInDB;
        if(currentGroupPositionInDB==0){
        	openCheckinDialog();
        }else{
        	currentGroup = currentDBholder.group;
			currentFoodName = currentDBholder.name;
			currentUnit = currentDBholder.unit;
			currentTotalCalorie = Double.valueOf(currentDBholder.totalCalorie);
			currentTotalAmount = Double.valueOf(currentDBholder.totalAmount);
			currentRecordDBID = currentDBholder.UUID;
			currentBrand = currentDBholder.brand;
			currentFoodJson = currentDBholder.json;
            showDialog(CREATE_DIALOG_DiaryItem);
        }


        return true;
    }
	
	/**
	 * Row views looked up once for each inflated child row and kept in its tag by getChildView.
	 */
	static class ViewHolder {
		TextView  nameView;
		TextView  brandView;
		TextView  amountView;
		TextView  howmanycalView;
		
        ImageView iconView;
        
        View 	 layoutView;
	}

	/**
	 * Blog text for the shown day. It is set by a fetch or a check-in and cleared on each date
	 * change; openCheckinDialog generates a default when it is null or empty.
	 */
	String currentBlogText;

	private RelativeLayout adonContainerView;
	
	/**
	 * Sizes the banner by screen width: 320, 480 and 720 pixels map to heights 48, 72 and 108, and
	 * any other width uses 72, so a 1080-pixel screen gets 72. The ad view is centred in
	 * adonContainerView, and its callbacks only log.
	 */
	private void initVponAD(){
	    	
        DisplayMetrics dm = new DisplayMetrics();
    	WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        //320*48 480*72 720*108
        int height;
        if(dm.widthPixels==320){
        	height = 48;
        }else if(dm.widthPixels==480){
        	height = 72;
        }else if(dm.widthPixels==720){
        	height = 108;
        }else{
        	height = 72;
        }
    	AdView adView = new AdView( this, dm.widthPixels, height);
    	
        String LicenseKey = "YOUR_VPON_LICENSE_KEY";// Taiwan APP		
        adView.setLicenseKey( LicenseKey, AdOnPlatform.TW, true);
      
        AdListener adListener = new AdListener() {
  			
			@Override
			public void onFailedToRecevieAd(AdView ad) {
			    Log.i(LOG_TAG, "Apon: onFailedToReceiveAd:"+ad.toString());
			}
			
			@Override
			public void onRecevieAd(AdView ad) {
				
				Log.i(LOG_TAG, "Apon: onReceiveAd:"+ad.toString());
			}
		};
		adView.setAdListener( adListener );
		adonContainerView = (RelativeLayout) findViewById( R.id.adonContainerView);
		LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.gravity = Gravity.BOTTOM;
		adView.setGravity(Gravity.BOTTOM );
		adView.setLayoutParams( adLayoutParams );
		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adonContainerView.addView(adView, containerLayoutParams);
	
		
	}

	 @Override
	public void onTaskCompleted(Object result) {
		 Log.i(LOG_TAG, "onTaskCompleted()!!!!!");
		 // Removes the update dialog only if onPrepareDialog marked it shown, so a completion with
		 // no dialog showing does nothing.
		 if(mShownDialog){
		 	mShownDialog = false;
			Log.i(LOG_TAG, "Dismissing task waiting dialog for updates!!!!!");
		 	removeDialog(DIALOG_UPDATE_DIARY);
		 }
			
	}
	 @Override
	public void onTaskStarted() {
		Log.i(LOG_TAG, "onTaskStarted()!!!!!");
		// onPrepareDialog sets mShownDialog as this dialog appears, which lets onTaskCompleted
		// remove it later.
		showDialog(DIALOG_UPDATE_DIARY);
	}

}
