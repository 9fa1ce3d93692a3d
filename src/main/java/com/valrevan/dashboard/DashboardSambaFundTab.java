/*
 * Shows weight-loss plan progress from the shared SambaRepository fields: start and target weight,
 * the total calories the plan needs, planned versus achieved saved calories up to yesterday, the
 * fund profit, and a weight forecast with a comment. Like the check-in tab, onCreate uses the
 * cached plan when it was loaded for today and otherwise fetches it, then fills the views from the
 * handler callback on the UI thread. Weight and calories are converted with the same factor of
 * 7700 in both directions.
 */
package com.valrevan.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.DiaryHome;

public class DashboardSambaFundTab extends Activity {
    private static final String LOG_TAG = DashboardSambaFundTab.class.getSimpleName();

    SharedPreferences userPrefs;
    String FB_ID;
    String UserUUID;
    
    private ProgressDialog pd;

    private TextView start_weight_view_value;
    private TextView target_weight_view_value;
    private TextView loseweight_total_cal_view_value;
    private TextView daily_required_loseweight_cal_view_value;
    private TextView plan_upto_yesterday_loseweight_cal_view_value;
    private TextView upto_yesterday_loseweight_cal_view_value;
    private TextView angelfund_view_value;
    private TextView weight_forcast_view_value;
    private TextView execution_comments_view;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_tab_sambafund);

        userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User,MODE_PRIVATE);
        FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);

        start_weight_view_value = (TextView)this.findViewById(R.id.start_weight_view_value);
        target_weight_view_value = (TextView)this.findViewById(R.id.target_weight_view_value);
        loseweight_total_cal_view_value = (TextView)this.findViewById(R.id.loseweight_total_cal_view_value);
        daily_required_loseweight_cal_view_value = (TextView)this.findViewById(R.id.daily_required_loseweight_cal_view_value);
        plan_upto_yesterday_loseweight_cal_view_value = (TextView)this.findViewById(R.id.plan_upto_yesterday_loseweight_cal_view_value);
        upto_yesterday_loseweight_cal_view_value = (TextView)this.findViewById(R.id.upto_yesterday_loseweight_cal_view_value);
        angelfund_view_value  = (TextView)this.findViewById(R.id.angelfund_view_value);
        weight_forcast_view_value = (TextView)this.findViewById(R.id.weight_forcast_view_value);
        execution_comments_view = (TextView)this.findViewById(R.id.execution_comments_view);
        
        // Reuses the cached plan only when it is loaded and currentDate still equals today;
        // otherwise it fetches.
        if( SambaRepository.isPlanInfoCached && DiaryHome.currentDate == DiaryUtil.getTodayInMillionSecond() ){
            fillUI();
            
        }else{
            
            //===========================================================================
            //Show progress dialog
            //===========================================================================
            pd = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.getting_data), true, false);
            // Updated before the fetch so that the other tabs' cache checks match once the data
            // arrives.
            DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();
            
            // The Handler is bound to the UI thread running onCreate; whatever the result, the
            // dialog is dismissed.
            SambaRepository.fetchingPlanInformation(new Handler(){
                  public void handleMessage(Message msg){
                      // 0: plan info fetched, 1: network error, 2: backend error, 3: data handling error
                      if(msg.what==GlobalDefinitions.NetworkServiceResult_Success ){
                            fillUI();
                            
                      }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ClientError ){
                          Toast.makeText(DashboardSambaFundTab.this, R.string.error_network, Toast.LENGTH_LONG).show();
                          
                      }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ServerError ){
                          Toast.makeText(DashboardSambaFundTab.this, R.string.error_backend_service, Toast.LENGTH_LONG).show();
                          
                      }else if( msg.what==GlobalDefinitions.NetworkServiceResult_Error ){
                          Toast.makeText(DashboardSambaFundTab.this, R.string.error_data_handling, Toast.LENGTH_LONG).show();
                          
                      }else{
                          Toast.makeText(DashboardSambaFundTab.this, R.string.error_program_logic, Toast.LENGTH_LONG).show();
                      }
                      pd.dismiss();
                      
                  }
            },UserUUID);
        }   

    }
    
    private void fillUI(){
        Log.d(LOG_TAG,"drawing ui...");
        // Any exception while reading repository values or computing is logged and reported with a
        // data-handling toast; views already set before the failure keep their new text.
        try{
            start_weight_view_value.setText(String.valueOf(Arith.round(SambaRepository.firstday_weight, 1)));
            target_weight_view_value.setText(String.valueOf(Arith.round(SambaRepository.target_weight, 1)));
            // Example: a first-day weight of 80 and a target of 70 give (80 - 70) * 7700 = 77000.
            loseweight_total_cal_view_value.setText(String.valueOf(Arith.round((SambaRepository.firstday_weight-SambaRepository.target_weight)*7700, 1)));
            daily_required_loseweight_cal_view_value.setText(String.valueOf(Arith.round(SambaRepository.planDailySavedCalorieGain, 1)));
            plan_upto_yesterday_loseweight_cal_view_value.setText(String.valueOf(Arith.round(SambaRepository.planYesterdayTotalSavedCalories, 1)));
            upto_yesterday_loseweight_cal_view_value.setText(String.valueOf(Arith.round(SambaRepository.upToYesterdayUserSavedCalroies, 1)));
            
            // With more than one missed check-in day, the fund and forecast show ? and the comment
            // gives the count; 0 or 1 missed days still get real figures.
            int missingCheckInDays = SambaRepository.missingCheckinDays();
            if( missingCheckInDays > 1 ){
                angelfund_view_value.setText("?");
                weight_forcast_view_value.setText("?");
                execution_comments_view.setText(getString(R.string.message_dashboard_exec_comment_1)+missingCheckInDays+getString(R.string.message_dashboard_exec_comment_2));
                
            }else{
                angelfund_view_value.setText(String.valueOf(Arith.round(SambaRepository.currentAngelFundsProfit(),1)));
                // Zero saved calories gives nothing to average, so the forecast simply shows the
                // target weight and the comment is hidden.
                if(SambaRepository.upToYesterdayUserSavedCalroies !=0 ){
                     // Made visible again here because the zero-savings branch hides it.
                     execution_comments_view.setVisibility(View.VISIBLE);
                     // The divisor is the whole number of days from the creation day to today,
                     // from integer division of the millisecond difference; for example, 7700
                     // saved calories over 10 days average 770 a day.
                     double averageSavedCalories = SambaRepository.upToYesterdayUserSavedCalroies /
                                                  ((DiaryUtil.getTodayInMillionSecond()-DiaryUtil.getDateInMillionSecond(SambaRepository.createDate))/1000/60/60/24);
                     Log.d(LOG_TAG,"averageSavedCalories >> "+averageSavedCalories);

                     // Projects the daily average over exec_days and converts back with the same
                     // 7700 factor: 770 * 30 / 7700 = 3.0, so a first-day weight of 80 forecasts
                     // 77.0.
                     double predictWeight= SambaRepository.firstday_weight - 
                                           Arith.div(Arith.mul(averageSavedCalories , SambaRepository.exec_days) , 7700, 2) ;
                     weight_forcast_view_value.setText(String.valueOf(Arith.round(predictWeight,1)));
                     Log.d(LOG_TAG,"predictWeight >> "+predictWeight);
                     
                     double delta = predictWeight - SambaRepository.target_weight;
                     Log.d(LOG_TAG,"delta >> "+delta);
                     // With a target of 75, a forecast of 77 gives delta 2 and comment 3; a delta
                     // below -1 gives comment 1; anything from -1 up to just under 2 gives comment
                     // 2.
                     if( delta>=2 ){
                         execution_comments_view.setText(getString(R.string.message_dashboard_predictWeight_comment_3));
                         
                     }else if(delta< -1 ){
                         execution_comments_view.setText(getString(R.string.message_dashboard_predictWeight_comment_1));
                         
                     }else{
                         execution_comments_view.setText(getString(R.string.message_dashboard_predictWeight_comment_2));
                     }
                     
                 }else{
                     weight_forcast_view_value.setText(String.valueOf(Arith.round(SambaRepository.target_weight,1)));
                     execution_comments_view.setVisibility(View.INVISIBLE);
                 }
            }
                
        }catch(Exception e){
            Log.d(LOG_TAG,"Exception:",e);
            // Posted through runOnUiThread so the toast is shown on the UI thread, whichever
            // thread raised the exception.
            runOnUiThread(new Runnable(){
                public void run(){
                    Toast.makeText(DashboardSambaFundTab.this, R.string.error_data_handling, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
