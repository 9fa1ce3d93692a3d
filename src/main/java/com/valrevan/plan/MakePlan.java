/*
 * Lets the user build a weight-loss plan from two seek bars: plan length in days and weekly loss
 * in tenths of a kilogram. Each move recomputes the target weight from the first-day weight and
 * accepts it only while the suggested daily calories stay above the BMR. Accepted values go into
 * the static fields of SambaRepository, which the activity shares with the rest of the app.
 * Completing the step saves the plan to SimpleDB on a background thread and reports back through a
 * Handler, which closes the activity on success.
 */
package com.valrevan.plan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.AgeCalculation;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.algorithm.BMR;
import com.valrevan.core.algorithm.HeightUnit;
import com.valrevan.core.algorithm.Sex;
import com.valrevan.core.algorithm.WeightUnit;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.core.facebook.BaseRequestListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MakePlan extends TrackedActivity implements PreferenceDic,GlobalDefinitions {

	private static final String LOG_TAG = MakePlan.class.getSimpleName();	
	/**
	 * Offset between the days seek bar and real plan length: progress 16 means 14 + 16 = 30 days.
	 */
	final static int execution_day_baseline = 14 ;
	public static final String Intent_Bundle_Key_IsFromMakePlan = "isfromMakePlan" ;
	
	/**
	 * Read in onCreate for the user's Facebook ID and UUID; the UUID keys the SimpleDB plan item.
	 */
	SharedPreferences userPrefs ;
	SeekBar execution_days_SeekBar, lose_weight_rate_SeekBar;
	TextView target_weight_view, execution_days_view, lose_weight_rate_view, suggestion_view, suggest_cal_view,current_weight_view ;

	String FB_ID, UserUUID;
	/**
	 * Static, so the last saved plan ID stays visible to other classes after this activity
	 * finishes.
	 */
	public static String planUUID = "" ;
	SharedPreferences.Editor editor ;


	 double target_weight = 50; // 目標體重
	 int 	exec_days = 30; // 計畫天數
	 /**
	  * Weekly loss in tenths of a kilogram, used directly as the rate seek bar's progress; 7 means
	  * 0.7 kg per week.
	  */
	 Integer lose_weight_rate = 1; // 每週的減重量

	 double firstday_weight = 50; // 第一天的體重
	 int age = 0;

	private int default_lose_weight_rate = 1;
	private int default_execution_day = 30;
	private String old_PlanUUID = null ;
	/** 每日建議熱量 */
	private double dailySuggestedCal;
	
	/**
	 * Set when the latest slider change was refused; completeStep then shows a warning instead of
	 * saving.
	 */
	private boolean isLowerThanBMR = false ;  
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_makeplan);
		
		// The user's IDs are read here, but onResume does the plan setup so that it reruns
		// whenever the activity returns.
		userPrefs = getSharedPreferences(PREFS_Category_User, MODE_PRIVATE);
		FB_ID = userPrefs.getString(PREFS_Key_User_FBID, null);
		UserUUID = userPrefs.getString(PREFS_Key_User_UUID, null);

		execution_days_SeekBar = (SeekBar) findViewById(R.id.execution_days);
		lose_weight_rate_SeekBar = (SeekBar) findViewById(R.id.lose_weight_rate);
		execution_days_SeekBar.setOnSeekBarChangeListener(new execution_days_handler());
		lose_weight_rate_SeekBar.setOnSeekBarChangeListener(new lose_weight_rate_handler());

		target_weight_view = (TextView)findViewById(R.id.target_weight_view);
		execution_days_view = (TextView)findViewById(R.id.execution_days_view);
		lose_weight_rate_view = (TextView)findViewById(R.id.lose_weight_rate_view);
		current_weight_view = (TextView)findViewById(R.id.current_weight_view);
		suggestion_view = (TextView)findViewById(R.id.loseweight_warn_view);
		suggest_cal_view = (TextView)findViewById(R.id.suggest_cal_view);

		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle b = this.getIntent().getExtras() ;
		if ( b != null )
		{
			old_PlanUUID = (String) b.get("oldPlanUUID") ; 			
		}
		
		
		Log.d(LOG_TAG, ">>> old_PlanUUID="+old_PlanUUID) ;
		Log.d(LOG_TAG, ">>> MakePlan:SambaRepository.firstday_weight="+SambaRepository.firstday_weight) ;
		Log.d(LOG_TAG, ">>> MakePlan:SambaRepository.weight="+SambaRepository.weight) ;
		
		// A non-empty old plan ID means an existing plan is being re-planned rather than a new one
		// created.
		if ( old_PlanUUID != null && old_PlanUUID.length() > 0 )
		{
			// 若為重新計畫模式，則以第一天的體重為主
			if ( SambaRepository.firstday_weight != 0 && SambaRepository.firstday_weight >= SambaRepository.weight )
			{
				// 防呆
				firstday_weight = SambaRepository.firstday_weight;
			}
			else
				// 防呆
				firstday_weight = SambaRepository.weight ;
		}
		else
		{
			// 初始化計畫
			SambaRepository.createDate = DiaryUtil.getTodayInMillionSecond();
			// A new plan starts from today and uses the current weight as day one.
			firstday_weight = SambaRepository.weight;
		}
	
		
		// The target starts at the current weight until init finds a plan that passes the BMR
		// check.
		target_weight = SambaRepository.weight ;

		Log.d(LOG_TAG, ">>> this.firstday_weight="+firstday_weight);
		Log.d(LOG_TAG, ">>> this.target_weight="+target_weight);

		// The age feeds the BMR formula in caculatePlanTarget.
		age = AgeCalculation.calculateAgeYears(SambaRepository.birthDate);
		
		// A saved plan length replaces the 30-day default; a stored value of 0 means none is set.
		if ( SambaRepository.exec_days != 0)
			default_execution_day = SambaRepository.exec_days ;// 計畫天數
		
		init();
		
	}
		
	/**
	 * Tries the default rate with the chosen length; the fields and repository change only if that
	 * plan passes.
	 */
	private void init() {

		// On failure the UI still shows the starting values: target equal to current weight and
		// the preset length and rate.
		if (caculatePlanTarget(default_lose_weight_rate, default_execution_day) == false) {
			// 算不過 BMR 時仍以目前的數值更新 UI
			this.reDrawUI();
		}
		

	}

	/** Calculate target weight
	 * @param lose_weight_rate_kg_week 每週減重量 (單位 0.1 公斤)
	 * @param execution_day 預計天數
	 * @return whether the daily suggested calorie stays above the BMR.
	 */
	private boolean caculatePlanTarget(int lose_weight_rate_kg_week, int execution_day) {
		// 使用 Decimal 做計算避免 rouding error.		
		double _target_weight = Arith.round(Arith.sub(firstday_weight, Arith.mul(Arith.div(Arith.div(lose_weight_rate_kg_week,10.0),7 ,2),execution_day )),1);

		// 防呆
		if ( _target_weight > SambaRepository.weight )
		{
			// The planned loss is smaller than what the user has already lost since day one, so
			// day one is moved to today's weight and the target is recomputed. Example: first day
			// 80, now 75, 14 days at 0.7 kg/week gives 78.6 > 75, so it restarts from 75 and gives
			// 73.6.
			Log.i(LOG_TAG,">>>>> _target_weight > SambaRepository.weight, so reset firstday_weight to current weight!" ) ;
			firstday_weight = SambaRepository.weight ;
			_target_weight = Arith.round(Arith.sub(firstday_weight, Arith.mul(Arith.div(Arith.div(lose_weight_rate_kg_week,10.0),7 ,2),execution_day )),1);
		}
				
		// BMR comes from sex, age, first-day weight and height, so a heavier start allows a larger
		// calorie deficit.
		double bmr = BMR.caculate(Sex.valueOf(SambaRepository.sex),age,
				WeightUnit.Kilogram, 
				firstday_weight, 
				HeightUnit.Centimeter,
				SambaRepository.height);

		// The "WithoutSetValue" variant gives a trial figure; the repository's stored calorie is
		// recalculated only after the check passes.
		double dailySuggestedCal_ = SambaRepository.caculateSuggestedCalorieWithoutSetValue(execution_day,firstday_weight,_target_weight);
		
		Log.d(LOG_TAG,"caculatePlanTarget()=> 每日建議熱量="+dailySuggestedCal_+", bmr="+bmr) ;
		
		// Worked example: first day 70 kg, rate 7, 30 days gives 0.7 / 7 = 0.1 kg per day, times
		// 30 = 3.0, so the target is 67.0. The plan is refused if that pace's calories fall to or
		// below the BMR.
		if ( dailySuggestedCal_ <= bmr )
		{			
			Log.d(LOG_TAG,"每日建議熱量 < bmr !!!!!!! 每日建議熱量="+dailySuggestedCal_+", bmr="+bmr) ;
			return false ;
		}
		else
		{	
			Log.d(LOG_TAG,"每日建議熱量 > bmr. Good!") ;
			// Only an accepted plan reaches the fields and SambaRepository, so the last good plan
			// stays in place after a refusal.
			dailySuggestedCal = dailySuggestedCal_ ;
			// update value
			this.lose_weight_rate = lose_weight_rate_kg_week ;
			this.exec_days = execution_day ;
			this.target_weight = _target_weight ;
			
			SambaRepository.exec_days = exec_days ;
			SambaRepository.target_weight = target_weight ;
			SambaRepository.firstday_weight = firstday_weight ;
			// Recalculated after the new length, target and first-day weight are stored, because
			// it reads them from the repository.
			SambaRepository.caculateSuggestedCalorie() ;
			
						
			this.reDrawUI();
			
			return true;
				
		}		
		
	}

	

	/**
	 * Pushes the current fields back into both seek bars and the labels. A setProgress call here
	 * comes with fromUser false, so the handlers ignore it and do not recompute.
	 */
	private void reDrawUI() {
		
		Log.d(LOG_TAG, "Redrawing.......target_weight="+target_weight);

		execution_days_SeekBar.setProgress(exec_days - execution_day_baseline);
		lose_weight_rate_SeekBar.setProgress(lose_weight_rate);

		target_weight_view.setText(String.valueOf(target_weight));
		execution_days_view.setText(String.valueOf(exec_days));
		// Rate is kept in tenths, so 7 is shown as 0.7.
		lose_weight_rate_view.setText(String.valueOf(Arith.div(lose_weight_rate, 10.0)));

		current_weight_view.setText(String.valueOf(SambaRepository.weight));
		suggest_cal_view.setText(String.valueOf(dailySuggestedCal));
	}

	/**
	 * Bound from the layout as a click handler; leaves without saving and tells the caller nothing
	 * was made.
	 */
	public void goPrevious(View view) {
		setResult(RESULT_CANCELED, null);
		this.finish();
	}

	public void completeStep(View view) {
		
		EasyTracker.getTracker().trackPageView("/MakePlan_Finish");
		
		// Blocks saving while the last slider choice was refused, even though the fields still
		// hold the last accepted plan.
		if ( isLowerThanBMR ) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.lose_too_many_weight)
    		       .setCancelable(false)
    		       .setPositiveButton(R.string.i_got_it, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		           }
    		       });
    		builder.show();
		}
		else
		{
			// Not cancelable, so the user waits until the background save reports back.
			final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.message_creating_plan), true, false);
	
			// The Handler is made on the UI thread, so handleMessage runs there and may touch
			// dialogs, preferences and toasts.
			saveToDB(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pd.dismiss();
					// Any result other than success only dismisses the dialog and leaves the user
					// on this screen.
					if (msg.what != NetworkServiceResult_Success)
						return;
					
					// Marks a plan as existing and clears the updating flag, so other screens
					// treat the plan as final.
					SharedPreferences settings = getSharedPreferences(PREFS_Category_WeightPlan, MODE_PRIVATE);
					editor = settings.edit();
					
					editor.putBoolean(PREFS_Key_WeightPlan_isCreated, true) ;
					editor.putBoolean(PREFS_Key_WeightPlan_isUpdating, false) ;
		
		
					editor.commit() ;
					
					// The toast wording depends on whether an old plan was changed or a new one
					// made.
					if ( old_PlanUUID != null && old_PlanUUID.length() > 0 )
					{
						Toast.makeText(MakePlan.this, R.string.message_modifiedplansuccess, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(MakePlan.this, R.string.message_makenewplansuccess, Toast.LENGTH_LONG).show();
					}
						
					setResult(RESULT_OK);
					MakePlan.this.finish();
				}
			});
			
			
			
		}

	}
	
	/**
	 * Runs the save on a new thread because SimpleDB calls go over the network. The outcome
	 * reaches the UI only through the handler's message.
	 */
	void saveToDB(final Handler handler) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> attributeMap = new HashMap<String, String>();
	
					// Reuse the old plan, or create a new one
					if ( old_PlanUUID != null && old_PlanUUID.length() > 0 ) 
					{
						Log.d(LOG_TAG, "Old plan found, reuse it! UUId="+old_PlanUUID);
						// Re-planning keeps the same plan ID, so the new PlanInfo item below
						// replaces the old plan's details.
						planUUID = old_PlanUUID ; 
					}
					else
					{
						// A new plan gets a fresh random ID, and old check-ins are dropped from
						// the cache because they belong to the previous plan.
						planUUID = UUID.randomUUID().toString();
						
						// Remove all cached checkin map
						SambaRepository.dailyCheckinMap.clear();				
						
						attributeMap.put("CurrentPlan", planUUID);
						
						// Points the user's Samba_Plans item, keyed by user UUID, at the new plan
						// as the current one.
						SimpleDB.createAttributesForItem("Samba_Plans",
							UserUUID, attributeMap);
					}
					
					
					// The map is cleared so the CurrentPlan attribute is not written again into
					// the plan details.
					SambaRepository.currentPlanUUID = planUUID;
					attributeMap.clear() ;
					
					SambaRepository.isPlanInfoCached = true ;
	
					SambaRepository.target_weight = target_weight;
					SambaRepository.exec_days = exec_days;				
	
					Log.d(LOG_TAG, ">>exec_days=" + exec_days);
	
					// save deadline of the plan to SharedPreferences
					SharedPreferences settings = getSharedPreferences(PREFS_Category_WeightPlan, MODE_PRIVATE);
					// The deadline is the creation date plus the plan length. For example, a plan
					// made today with 30 days ends 30 calendar days from today, normalised by
					// DiaryUtil to a whole day.
					SharedPreferences.Editor editor = settings.edit();
					Calendar cal = Calendar.getInstance() ;
					cal.setTimeInMillis(SambaRepository.createDate) ;
					cal.add(Calendar.DATE, exec_days);
					editor.putLong(PREFS_Key_WeightPlan_DeadLine, DiaryUtil.getDateInMillionSecond(cal.getTimeInMillis())) ;
					editor.commit() ;
	
	
					// Force to calculate suggest calories and the angel fund again
					SambaRepository.caculateSuggestedCalorie() ;
					// The angel fund is rebuilt after the calorie figure because the plan values
					// it uses have just changed.
					SambaRepository.initialAngelFund() ;
					
					// Creation date is sent as its millisecond value in text form; all attributes
					// are strings as SimpleDB requires.
					attributeMap.put("userUUID", UserUUID);
					attributeMap.put("Created_Date", "" + SambaRepository.createDate); 
					attributeMap.put("Target_Weight", String.valueOf(target_weight));
					attributeMap.put("FirstDay_Weight", String.valueOf(firstday_weight)); 
					attributeMap.put("Execution_Days", String.valueOf(exec_days));
					attributeMap.put("plan_type", "Samba-Calorie");
	
					// Plan details live in a separate item named after the plan ID with the suffix
					// "_PlanInfo".
					SimpleDB.createAttributesForItem("Samba_PlanDetail", planUUID
							+ "_PlanInfo", attributeMap);
					
				} catch (SimpleDBException e) {
					Log.d(LOG_TAG, "completeStep()", e);
					// Nothing cached is known to be saved, so the plan is fetched again next time.
					SambaRepository.isPlanInfoCached = false ;
					e.showErrorDialog(MakePlan.this);
					// 1: the progress dialog is dismissed and the user stays here to try again.
					if (handler != null)
						handler.sendEmptyMessage(1);
					return;
				}
	
				// Reached only after a successful save: the plan is marked created and the activity finishes.
				if (handler != null)
					handler.sendEmptyMessage(NetworkServiceResult_Success);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}
	

	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Maps the days seek bar to a plan length and keeps the last accepted length when a choice
	 * fails the BMR check.
	 */
	private class execution_days_handler implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Only drags by the user recompute; programmatic setProgress calls from reDrawUI or
			// below pass through unchanged.
			if ( fromUser )
			{
				if (progress <= 0) {
					progress = 0;
				}
				
				int orignal_execdays = exec_days ;
	
				// Progress plus 14 is the requested length; a shorter plan at the same rate means
				// fewer days over the same loss.
				boolean result = caculatePlanTarget(lose_weight_rate, progress+execution_day_baseline);
				
				if ( !result ) {
					suggestion_view.setText(R.string.lose_too_many_weight);
	
					// reset the execution days
					execution_days_SeekBar.setProgress(orignal_execdays-execution_day_baseline);
					// Snaps the bar back to the last good length, and the warning flag stops
					// completeStep until a valid choice is made.
					exec_days = orignal_execdays; // revert original tracking days
					
					isLowerThanBMR = true;				
				} else {
					exec_days = progress + execution_day_baseline;
					execution_days_view.setText(String.valueOf(exec_days));
					suggestion_view.setText(R.string.empty);					
					isLowerThanBMR = false;
				}
				
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	/**
	 * Maps the rate seek bar, in tenths of a kilogram per week, to the plan and warns on refused
	 * or steep rates.
	 */
	private class lose_weight_rate_handler implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			
			if ( fromUser )
			{
				synchronized (lose_weight_rate) {
					Integer orignal_rate = lose_weight_rate;
	
					// Tries the new rate with the current length; on failure the repository and
					// fields keep the previous plan.
					boolean result = caculatePlanTarget(progress, exec_days);
	
					Log.d(LOG_TAG, "Result for changing weight:" + result);
	
	
					if ( !result ) {
						lose_weight_rate = orignal_rate;
						// The label shows the refused rate so that it matches the message, while
						// the field keeps the previous rate.
						lose_weight_rate_view.setText(String.valueOf(Arith.div(progress, 10.0)));
						suggestion_view.setText( "依照您的體質，" 
								+ "每週減重超過"
								+ Arith.div(progress, 10.0) + "公斤，"
								+ getString(R.string.lower_then_bmr));
						isLowerThanBMR = true;
					} else {
						lose_weight_rate = progress;
						lose_weight_rate_view.setText(String.valueOf(Arith.div(lose_weight_rate, 10.0)));
						isLowerThanBMR = false;
	
	
						// Rates above 10, meaning more than 1.0 kg per week, are accepted but
						// shown with a caution.
						if (progress > 10) {
							suggestion_view.setText(R.string.lose_weight_warn);
						} else {
							suggestion_view.setText(R.string.empty);
						}
					}
	
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}


	// ============== Facebook interface ======================	

	public class SampleUploadListener extends BaseRequestListener {

		/**
		 * The response is ignored; nothing in this activity reads it.
		 */
		@Override
		public void onComplete(final String response, final Object state) {
		}
	}
	
}
