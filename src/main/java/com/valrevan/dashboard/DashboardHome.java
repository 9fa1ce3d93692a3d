/*
 * Hosts three dashboard screens as tabs (health info, fund, check-in list), each an Activity
 * started by intent, and adds a banner ad sized to the screen width. Lifecycle calls are forwarded
 * to EasyTracker, whose context is set in onCreate before any tracking call. onResume chooses the
 * tab: the check-in list when the activity was launched with the missing_checkin extra, the health
 * tab otherwise. goPrevious closes the dashboard and marks DiaryHome for a refresh on today's
 * date.
 */
package com.valrevan.dashboard;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.valrevan.R;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.diary.DiaryHome;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

public class DashboardHome extends TabActivity {

    private static final String LOG_TAG = DashboardHome.class.getSimpleName();
    
    private RelativeLayout adonContainerView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GoogleAnalytics     
        EasyTracker.getTracker().setContext(this);
        
        setContentView(R.layout.dashboard_home);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Tabs are added in this order, which fixes the indices used in onResume: 0 is health
        // info, 1 is the fund, 2 is the check-in list.
        intent = new Intent().setClass(this, DashboardHealthInfoTab.class);
        spec = tabHost.newTabSpec("healthInfo").setIndicator(getString(R.string.message_my_healthinfo),res.getDrawable(R.drawable.health_status)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, DashboardSambaFundTab.class);
        spec = tabHost.newTabSpec("sambaFund").setIndicator(getString(R.string.message_my_angelfund),res.getDrawable(R.drawable.calorie_bank)).setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, DashboardCheckInList.class);
        spec = tabHost.newTabSpec("checkInList").setIndicator(getString(R.string.message_my_checkinlist),res.getDrawable(R.drawable.checkin_list)).setContent(intent);
        tabHost.addTab(spec);
        
        initVponAD();

    }
    //GoogleAnalytics     
    @Override
    public Object onRetainNonConfigurationInstance() {
      // Returns the superclass value unchanged; the tracker call only records that a configuration
      // change is in progress.
      final Object superRetain = super.onRetainNonConfigurationInstance();
      EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
      return superRetain;
    }
    //GoogleAnalytics   
    @Override
    protected void onStart() {
      super.onStart();
      EasyTracker.getTracker().trackActivityStart(this);     
    }
    
    @Override
    public void onResume(){
        super.onResume();
        
        // True only when the intent that launched this activity carries missing_checkin set to
        // true.
        boolean isFromStatusBar= getIntent().getBooleanExtra("missing_checkin", false);
        if(isFromStatusBar){
            this.getTabHost().setCurrentTab(2);
            // Removing the extra makes later resumes of the same intent fall back to the first tab
            // instead of reopening the list.
            getIntent().removeExtra("missing_checkin");
            
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose id is the resource constant R.layout.diary_home; it
            // must match the id the notification was posted with.
            mNotificationManager.cancel(R.layout.diary_home);
            
        }else{
        	// Every other resume, including a return from another screen, resets the view to the
        	// health tab.
        	this.getTabHost().setCurrentTab(0);
        }
        
        
    }
    
    //GoogleAnalytics   
    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getTracker().trackActivityStop(this);
    }
   
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    /**
     * Sets DiaryHome's refresh flag and resets its currentDate to today before finishing, so the
     * diary redraws on today's date.
     */
    public void goPrevious(View v){
        DiaryHome.requiredRefreshUI= true;
        DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();
        finish();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }
    
	//ADON Sample
	private void initVponAD(){
        //initial ADonSDK
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);        
        
        // The height keeps a 0.15 ratio to the width for the three known widths: 320 gives 48, 480
        // gives 72 and 720 gives 108; any other width gets 72.
        int adViewHeight = 72;
        if ( dm.widthPixels == 320){
            adViewHeight = 48;
        }else if ( dm.widthPixels == 480 ){
            adViewHeight = 72;
        }else if ( dm.widthPixels == 720 ){
            adViewHeight = 108;
        }else{
            adViewHeight = 72;
        }

        // The ad spans the full screen width in pixels.
        AdView adView = new AdView(this, dm.widthPixels , adViewHeight);
        adView.setLicenseKey("YOUR_VPON_LICENSE_KEY", AdOnPlatform.TW, true);
        AdListener adListener = new AdListener(){
	        @Override
	        public void onFailedToRecevieAd(AdView ad) {
		       Log.i(LOG_TAG, "Apon: onFailedToReceiveAd:" +ad.toString());
	        } 
	           
	        @Override
	        public void onRecevieAd(AdView ad) {
	           Log.i(LOG_TAG, "Apon: onReceiveAd:" +ad.toString());
	        }
        };
 
        adView.setAdListener(adListener);
        adonContainerView= (RelativeLayout)findViewById(R.id.adonContainerView);
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
        lay.gravity = Gravity.BOTTOM;
        adView.setGravity(Gravity.BOTTOM);
        adView.setLayoutParams(lay);

        RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centers the ad inside the container taken from the layout.
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        adonContainerView.addView(adView, rl);
  }//ADON Sample
    
}//public class
