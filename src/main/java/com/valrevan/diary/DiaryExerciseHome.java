/*
 * Hosts the exercise section as three tabs: general exercise categories, the user's favorites and
 * the user's self-defined exercises. It also has a search bar, a create-exercise entry point and a
 * bottom ad banner. The order of the addTab calls fixes the indexes that onActivityResult relies
 * on, with index 2 being the self-defined tab. Creating an exercise starts
 * CreateExerciseDialogActivity for a result; on RESULT_OK this activity raises a static refresh
 * flag on DiaryExerciseHomeTabs and switches to that tab. Analytics tracking is bound to the
 * activity in onCreate and then marks its start and stop.
 */
package com.valrevan.diary;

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
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.valrevan.R;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

public class DiaryExerciseHome extends TabActivity{
	
	/**
	 * These values go under INTENT_EXTRA_NAME to tell a tab's activity which list to show. Because
	 * they are shorts, they travel as short extras.
	 */
	public static final short INTENT_EXTRA_VALUE_MY_FAVORITES = 0;
	public static final short INTENT_EXTRA_VALUE_SELF_DB = 1;
	public static final short INTENT_EXTRA_VALUE_SAMBA_DB = 2;
	public static final short INTENT_EXTRA_VALUE_SEARCH_RESULT = 3;
    public static final String INTENT_EXTRA_NAME = "exercise_extra_n";
    
    /**
     * Extra key that carries the raw search text to DiaryExerciseSearchResult.
     */
    public static final String Intent_Key_SearchKey = "diary_exercise_home_search_key";
    
    private static final String LOG_TAG = DiaryExerciseHome.class.getSimpleName();
    
    private RelativeLayout adonContainerView;
    
    /**
     * Request code for starting CreateExerciseDialogActivity, matched again in onActivityResult.
     */
    public static int Activity_Result_Create_Exercise = 1;
    
	//Members:
	private TabHost tabHost;
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {		
	      super.onCreate(savedInstanceState);
	      
	      EasyTracker.getTracker().setContext(this);
	        
	      setContentView(R.layout.diary_exercise_home);
	      
	      Resources res = getResources(); // Resource object to get Drawables
	      tabHost = getTabHost();  // The activity TabHost
	      TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	      Intent intent;  // Reusable Intent for each tab
	      
	      // Create Samba Exercise database result viewer:
	      intent = new Intent().setClass(this, DiaryExerciseCategoriesTab.class);
	      intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_SAMBA_DB);
	      spec = tabHost.newTabSpec("sambaExerciseDatabase").setIndicator(getString(R.string.tab_general_category),
	                        res.getDrawable(R.drawable.tags))
	                    .setContent(intent);
	      tabHost.addTab(spec);

	      // Create Samba My favorite exercise records:
	      intent = new Intent().setClass(this, DiaryExerciseHomeTabs.class);
	      // The favorites and self-defined tabs run the same activity class and differ only in
	      // this extra value.
	      intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_MY_FAVORITES);
	      spec = tabHost.newTabSpec("myFavorites").setIndicator(getString(R.string.tab_my_favorite),
	                        res.getDrawable(R.drawable.my_favorite))
	                    .setContent(intent);
	      tabHost.addTab(spec);

	      // Create Samba Self defined exercise records:
	      intent = new Intent().setClass(this, DiaryExerciseHomeTabs.class);
	      intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_SELF_DB);
	      spec = tabHost.newTabSpec("selfExerciseRecords").setIndicator(getString(R.string.tab_self_defined),
	                        res.getDrawable(R.drawable.self_define))
	                    .setContent(intent);
	      tabHost.addTab(spec);
	      
	      // Index 0 is the categories tab, which was added first.
	      tabHost.setCurrentTab(0);
	      
	      tabHost.setOnTabChangedListener(new OnTabChangeListener(){
	      			@Override
	      			public void onTabChanged(String tabId) {
	      			}

	      		});
	      // The ad banner is built last, after setContentView has made its container available.
	      initVponAD();
	   }
	
	@Override
	protected void onStart(){
		super.onStart();
		// Paired with trackActivityStop in onStop; both rely on the tracker context set in
		// onCreate.
		EasyTracker.getTracker().trackActivityStart(this); // Start activity
	}

	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this); // Stop activity
	}
	
	public void goPrevious(View view){
		finish();
		// Called right after finish so the zoom animations replace the default exit transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	public void goSearch(View view){
		EasyTracker.getTracker().trackEvent("Search", "Exercuse", "Bar", 100);
		
		TextView searchbar_edittext = (TextView) findViewById(R.id.searchbar_edittext);
		CharSequence keyword = searchbar_edittext.getText();
		
		// Only a keyword with a non-space character opens the results, e.g. "  " is ignored. The
		// text is passed on untrimmed.
		if (keyword != null && keyword.length()>=1 && keyword.toString().trim().length() >= 1){
			Intent intent = new Intent(this, DiaryExerciseSearchResult.class);
			intent.putExtra(Intent_Key_SearchKey, keyword.toString());
			startActivity(intent);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Activity_Result_Create_Exercise) {
			if (resultCode == RESULT_OK) {
				// The flag is static, so it is set on the class itself. Switching to index 2 shows
				// the self-defined tab, which depends on the order of the addTab calls in
				// onCreate. Other result codes and request codes are ignored.
				DiaryExerciseHomeTabs.selfDefinedRequiredRefreshUI = true;
				tabHost.setCurrentTab(2);
			}
		}
	}
	
	public void goCreateExercise(View view){
		Intent intent = new Intent(this, CreateExerciseDialogActivity.class);
		startActivityForResult(intent, DiaryExerciseHome.Activity_Result_Create_Exercise);
	}

	private void initVponAD() {

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);

		// Banner height follows the screen width; unknown widths use the 480px height
		int adHeight;

		// For the three known widths the height is 15% of the width: 320 gives 48, 480 gives 72
		// and 720 gives 108. Any other width, e.g. 600, still gets 72 rather than 90.
		if (dm.widthPixels == 320) {
			adHeight = 48;
		} else if (dm.widthPixels == 480) {
			adHeight = 72;
		} else if (dm.widthPixels == 720) {
			adHeight = 108;
		} else {
			adHeight = 72;
		}

		// The banner spans the full screen width in pixels, at the height chosen above.
		AdView adView = new AdView(this, dm.widthPixels, adHeight);

		boolean autoRefreshAd = true;

		adView.setLicenseKey("YOUR_VPON_LICENSE_KEY",
				AdOnPlatform.TW, autoRefreshAd);

		AdListener adListener = new AdListener() {
			@Override
			public void onFailedToRecevieAd(AdView adView) {
				Log.i(LOG_TAG,"Apon: onFailedToReceiveAd:" + adView.toString());
			}

			@Override
			public void onRecevieAd(AdView adView) {
				Log.i(LOG_TAG,"Apon: onReceiveAd:" + adView.toString());
			}
		};
		adView.setAdListener(adListener);

		adonContainerView = (RelativeLayout) findViewById(R.id.adonContainerView);

		// The banner is bottom-aligned through its own params and gravity, while the rule added
		// below centers it inside the container.
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lay.gravity = Gravity.BOTTOM;
		adView.setGravity(Gravity.BOTTOM);
		adView.setLayoutParams(lay);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		adonContainerView.addView(adView, rl);

	}
}
