/*
 * Shows the user's age, height and first-day weight, plus the derived energy values held in the
 * shared SambaRepository plan data, and one advice text chosen by BMI band. onCreate looks up the
 * views and prepares AWS credentials. onStart runs each time the tab is started again, and either
 * uses the cached plan data when it is current for today or fetches it and fills the screen from
 * the handler callback. A failed fetch shows a toast and leaves the views as they were.
 */
package com.valrevan.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.AgeCalculation;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.DiaryHome;

public class DashboardHealthInfoTab extends Activity {
    private static final String LOG_TAG = DashboardHealthInfoTab.class.getSimpleName();

    SharedPreferences userPrefs;
    String FB_ID;
    String UserUUID;
    
    private ProgressDialog pd;
    
    private TextView age_view;
    private TextView height_view;
    private TextView weight_view;

    private TextView bmi_view;
    private TextView bmr_view;
    private TextView ree_view;
    private TextView dailyRequiredCalorie_view;
    private TextView dailySuggestedCalorie_view;
    
    private TextView suggestions_view;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_tab_healthinfo);

        userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User,MODE_PRIVATE);
        FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);
        age_view = (TextView)findViewById(R.id.age_view_value);
        height_view = (TextView)findViewById(R.id.height_view_value);
        weight_view = (TextView)findViewById(R.id.weight_view_value);

        bmi_view = (TextView)findViewById(R.id.bmi_view_value);
        bmr_view = (TextView)findViewById(R.id.bmr_view_value);
        ree_view = (TextView)findViewById(R.id.ree_view_value);
        dailyRequiredCalorie_view = (TextView)findViewById(R.id.dailyRequiredCalorie_view_value);
        dailySuggestedCalorie_view = (TextView)findViewById(R.id.dailySuggestedCalorie_view_value);

        suggestions_view = (TextView)findViewById(R.id.suggestions_view);
        //=== for amazon web service
        SimpleDB.createAWSCredentials();
        
    }

    @Override
    public void onStart() {
        super.onStart();

        // Unlike the other tabs, this check runs in onStart, so coming back to the tab on a new
        // day refetches the plan.
        if( SambaRepository.isPlanInfoCached && DiaryHome.currentDate == DiaryUtil.getTodayInMillionSecond() ){
            fillUI();
        }else{

            //===========================================================================
            //Show progress dialog
            //===========================================================================
            pd = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.getting_data), true, false);
            // Set before fetching so that later cache checks in any dashboard tab compare equal to
            // today.
            DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();

            // The Handler is created on the UI thread, so fillUI and the toasts run there; the
            // dialog is dismissed in every branch.
            SambaRepository.fetchingPlanInformation(new Handler(){
                public void handleMessage(Message msg){
                    // 0: plan info fetched, 1: network error, 2: backend error, 3: data handling error
                    if(msg.what==GlobalDefinitions.NetworkServiceResult_Success ){
                        fillUI();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ClientError ){
                        Toast.makeText(DashboardHealthInfoTab.this, R.string.error_network, Toast.LENGTH_LONG).show();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ServerError ){
                        Toast.makeText(DashboardHealthInfoTab.this, R.string.error_backend_service, Toast.LENGTH_LONG).show();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_Error ){
                        Toast.makeText(DashboardHealthInfoTab.this, R.string.error_data_handling, Toast.LENGTH_LONG).show();

                    }else{
                        Toast.makeText(DashboardHealthInfoTab.this, R.string.error_program_logic, Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();

                }
            },UserUUID);
        }

   }
    
    /**
     * Each value is read straight from a static repository field and rounded to one decimal, so
     * the screen shows whatever the last fetch stored.
     */
    private void fillUI(){
        // Age is worked out from birthDate each time the screen is filled, so it stays current
        // without a refetch.
        age_view.setText(String.valueOf(AgeCalculation.calculateAgeYears(SambaRepository.birthDate)));
        height_view.setText(String.valueOf(Arith.round(SambaRepository.height, 1)));
        weight_view.setText(String.valueOf(Arith.round(SambaRepository.firstday_weight, 1)));
        bmi_view.setText(String.valueOf(Arith.round(SambaRepository.bmi, 1)));
        bmr_view.setText(String.valueOf(Arith.round(SambaRepository.bmr, 1)));
        ree_view.setText(String.valueOf(Arith.round(SambaRepository.ree, 1)));
        dailyRequiredCalorie_view.setText(String.valueOf(Arith.round(SambaRepository.dailyRequiredCalories, 1)));
        dailySuggestedCalorie_view.setText(String.valueOf(Arith.round(SambaRepository.dailySuggestedCalories, 1)));

        // The bands are tested in order, so a BMI of exactly 18.4 lands in the first band; 22.9
        // reads perfect, 23.0 a little over, and 25.0 or more the last band. A NaN BMI matches no
        // branch and leaves the text unchanged.
        if( SambaRepository.bmi <= 18.4 ){
            suggestions_view.setText(R.string.dashboard_suggest_skinny);

        }else if( SambaRepository.bmi >= 18.4 && SambaRepository.bmi < 23.0 ){
            suggestions_view.setText(R.string.dashboard_suggest_perfect);

        }else if( SambaRepository.bmi >= 23.0 && SambaRepository.bmi < 25.0 ){
            suggestions_view.setText(R.string.dashboard_suggest_alittleover);

        }else if( SambaRepository.bmi >= 25.0  ){
            suggestions_view.setText(R.string.dashboard_suggest_fat);
        }
    }
}
