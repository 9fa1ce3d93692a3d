/*
 * Shows the user's current weight plan from the static fields of SambaRepository, and sends the
 * user to UserBasicInfoTab first when the preferences say no plan exists or a plan is being
 * updated. onCreate loads the two preference files, the user's UUID and the text views, and adds
 * an ad banner. onStart then takes one of three paths: it launches the input screen for a new
 * plan, launches it for an update, or fills the views. The views are filled at once from the
 * cache, or from a Handler that SambaRepository.fetchingPlanInformation calls back.
 * onActivityResult refills the views on RESULT_OK and closes this screen on any other result. The
 * recreate and update buttons ask for confirmation before restarting the input flow.
 */
package com.valrevan.plan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.AgeCalculation;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.profile.UserBasicInfoTab;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

import java.util.Date;

public class PlanHome extends TrackedActivity implements PreferenceDic {
    private static final String LOG_TAG = PlanHome.class.getSimpleName();
    /**
     * Boolean extra set to true on both launches from onStart.
     */
    public static final String Intent_Bundle_Key_IsFromMakePlan = "isfromMakePlan";
    /**
     * Request codes for UserBasicInfoTab. onActivityResult treats both alike and only logs
     * different text.
     */
    public static final int Activity_Result_CREATE_PLAN = 0;
    private static final int Activity_Result_UPDATE_PLAN = 1;
    TextView created_date_view;
    TextView target_weight_view;
    TextView execution_days_view;
    TextView age_input_view;
    TextView height_input_view;
    TextView weight_input_view;
    TextView dailySuggestedCalorie_view;
    TextView lifestyle_view;
    TextView sex_view;
    CharSequence[] lifestyleArray;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    SharedPreferences userPrefs;
    SharedPreferences planPrefs;
    String FB_ID;
    String UserUUID;

    /**
     * Besides showing progress, a visible dialog tells onStart that a fetch is already running, so
     * that fetch is not started twice.
     */
    private ProgressDialog pd;
    private RelativeLayout adonContainerView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_home);

        // planPrefs must be set here, because onStart reads it on every start.
        planPrefs = getSharedPreferences(PREFS_Category_WeightPlan, MODE_PRIVATE);
        userPrefs = getSharedPreferences(PREFS_Category_User, MODE_PRIVATE);
        FB_ID = userPrefs.getString(PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PREFS_Key_User_UUID, null);

        created_date_view = (TextView) findViewById(R.id.created_date_view);
        target_weight_view = (TextView) findViewById(R.id.target_weight_view);
        execution_days_view = (TextView) findViewById(R.id.execution_days_view);
        age_input_view = (TextView) findViewById(R.id.age_input_view);
        height_input_view = (TextView) findViewById(R.id.height_input_view);
        weight_input_view = (TextView) findViewById(R.id.weight_view_value);
        dailySuggestedCalorie_view = (TextView) findViewById(R.id.dailySuggestedCalorie_view_value);
        lifestyle_view = (TextView) findViewById(R.id.lifestyle_view);
        sex_view = (TextView) findViewById(R.id.sex_view);

        this.initVponAD();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time this screen becomes visible, including on return from
        // UserBasicInfoTab, so the plan flags are read afresh each time.
        if (!planPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false)){
            //means user doesn't have any plan
            SambaRepository.isPlanInfoCached=false;
            Intent intent = new Intent(this, UserBasicInfoTab.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(Intent_Bundle_Key_IsFromMakePlan, true);
            intent.putExtras(bundle);
            startActivityForResult(intent, Activity_Result_CREATE_PLAN);
        } else if (planPrefs.getBoolean(PREFS_Key_WeightPlan_isUpdating, false)){
            // While the update flag stays set in preferences, every start of this screen goes back
            // to the input flow.
            SambaRepository.isPlanInfoCached=false;
            Intent intent = new Intent(this, UserBasicInfoTab.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(Intent_Bundle_Key_IsFromMakePlan, true);
            intent.putExtras(bundle);
            startActivityForResult(intent, Activity_Result_UPDATE_PLAN);
        } else {
            // Cached values are shown at once, with no progress dialog. A fetch still running from
            // an earlier start keeps its dialog, and its handler fills the UI.
            if (SambaRepository.isPlanInfoCached){
                fillUI();
            } else if (pd == null || !pd.isShowing()) {
                pd = ProgressDialog.show(this, getString(R.string.please_wait),
                    getString(R.string.getting_data), true, false);
                // The handler does not check msg.what. It fills the views from whatever the
                // repository fields hold, then dismisses the dialog.
                SambaRepository.fetchingPlanInformation(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        fillUI();
                        pd.dismiss();
                    }
                }, UserUUID);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, fillUI reads the repository fields that UserBasicInfoTab.goNextStep wrote
        // before starting MakePlan. Any other result, such as the RESULT_CANCELED sent by its
        // goPrevious or a back press, finishes this screen so that no empty plan screen is left
        // behind.
        if (requestCode == Activity_Result_CREATE_PLAN){
            if (resultCode == RESULT_OK){
                Log.i(LOG_TAG, "Got result from MakePlan for creating new plan.");
                //means user has created his plan
                fillUI();
            } else  {
                finish();
            }
        } else if (requestCode == Activity_Result_UPDATE_PLAN){
            if (resultCode == RESULT_OK){
                Log.i(LOG_TAG, "Got result from MakePlan for recreating plan.");
                //means user has created his plan
                fillUI();
            } else  {
                finish();
            }
        }
    }

    public void goPrevious(View view) {
        finish();
    }

    /**
     * Starts the input flow with "recreate.plan" set to true. UserBasicInfoTab reads that extra in
     * onResume and then leaves out the oldPlanUUID extra it would otherwise pass to MakePlan.
     */
    public void recreatePlan(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_recreate_plan)
                .setTitle(R.string.reminder_title)
                .setIcon(R.drawable.ic_menu_info_details)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(PlanHome.this, UserBasicInfoTab.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("recreate.plan", true);
                intent.putExtras(bundle);
                startActivityForResult(intent, Activity_Result_CREATE_PLAN);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Starts the input flow with no extras, so UserBasicInfoTab's isRecreatePlan stays false and
     * the current plan UUID is passed on as oldPlanUUID.
     */
    public void updatePlan(View view) {
        new AlertDialog.Builder(this)
            .setMessage(R.string.message_update_plan)
            .setTitle(R.string.reminder_title)
            .setIcon(R.drawable.ic_menu_info_details)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(PlanHome.this, UserBasicInfoTab.class);
                    startActivityForResult(intent, Activity_Result_UPDATE_PLAN);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
        }).show();
    }

    /**
     * Every value comes from the static fields of SambaRepository, so the result depends on
     * whether a fetch or goNextStep last wrote them.
     */
    private void fillUI(){
        // createDate is taken as epoch milliseconds and shown as year/abbreviated month/day.
        created_date_view.setText( DateFormat.format("yyyy/MMM/dd", 
                new Date(SambaRepository.createDate)));
        target_weight_view.setText(String.valueOf( SambaRepository.target_weight));
        execution_days_view.setText(String.valueOf(SambaRepository.exec_days));
        age_input_view.setText(String.valueOf(AgeCalculation.calculateAgeYears(
                SambaRepository.birthDate)));
        height_input_view.setText(String.valueOf(SambaRepository.height));
        weight_input_view.setText(String.valueOf(SambaRepository.firstday_weight));
        dailySuggestedCalorie_view.setText(String.valueOf(SambaRepository.dailySuggestedCalories));
        // Only 0 shows female. Any other value, not just 1, shows male.
        if (SambaRepository.sex==0){
            sex_view.setText(R.string.female);
        } else {
            sex_view.setText(R.string.male);
        }
        lifestyleArray=getResources().getTextArray(R.array.lifestyle_array);
        // lifestyle is used directly as an index into lifestyle_array, so it must lie between 0
        // and the array length minus one, or this line throws.
        lifestyle_view.setText(lifestyleArray[SambaRepository.lifestyle]);
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismisses a dialog that may still be showing, so the destroyed activity does not keep
        // its window.
        if (pd != null)
            pd.dismiss();
    }
    
    /**
     * Builds an ad view as wide as the screen in pixels and adds it centred in adonContainerView.
     * The listener only logs whether an ad arrived.
     */
    private void initVponAD() { 
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // ad banner height chosen by screen width
        int adHeight = 72;
        // Exact widths only: 320 gives 48 and 720 gives 108. Every other width, including 480 and
        // for example 540, gives 72.
        if(dm.widthPixels == 320){
                adHeight = 48;
        }
        else if(dm.widthPixels == 480){
                adHeight = 72;
        }
        else if(dm.widthPixels == 720){
                adHeight = 108;
        }
        else{
                adHeight = 72;
        }
        final AdView adView = new AdView(this, dm.widthPixels, adHeight);
        adView.setLicenseKey("YOUR_VPON_LICENSE_KEY", AdOnPlatform.TW, true); 
        AdListener adListener = new AdListener() {
            public void onFailedToRecevieAd(AdView ad) { //廣告取得失敗
                Log.i(LOG_TAG, "Apon: onFailedToReceiveAd:" + ad.toString() );
            }
            public void onRecevieAd(AdView ad) { //廣告取得成功
                Log.i(LOG_TAG, "Apon: onReceiveAd:" + ad.toString() );
            }
        };
 
        adView.setAdListener(adListener);
        
        adonContainerView = (RelativeLayout) findViewById(R.id.adonContainerView);        
        android.widget.LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lay.gravity = Gravity.BOTTOM;
        adView.setGravity(Gravity.BOTTOM);
        adView.setLayoutParams(lay);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The RelativeLayout params passed here become the ad view's layout params.
        adonContainerView.addView(adView, rl);
    }
}
