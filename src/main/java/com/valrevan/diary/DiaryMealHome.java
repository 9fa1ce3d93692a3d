/*
 * Hosts the meal section as three tabs (general categories, favorites and self-defined), each
 * started with an intent extra telling the tab activity which source to show; DiaryMealHomeTabs
 * serves the last two. Layout click handlers close the screen, start a keyword search, or start
 * food creation, and an OK result from creation switches to the self-defined tab and flags it for
 * refresh. Analytics tracking is bound in onCreate and paired with activity start and stop, and a
 * banner ad sized to the screen width is added to a container view.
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.valrevan.R;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

public class DiaryMealHome extends TabActivity{
	
	  	private static final String LOG_TAG = DiaryMealHome.class.getSimpleName();
	 
	    private TabHost tabHost;
	    
	    private RelativeLayout adonContainerView;
	    //Request code for creating a food
	    public static int Activity_Result_Create_Food=1;
	    
	    
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {	
	        super.onCreate(savedInstanceState);
	        EasyTracker.getTracker().setContext(this);
	        setContentView(R.layout.diary_meal_home);
	        	      
	        
	        Resources res = getResources();
	        tabHost = getTabHost();
	        TabHost.TabSpec spec;
	        Intent intent;
	        
	        // Tab order matters: index 0 is categories, 1 is favorites and 2 is self-defined,
	        // which onActivityResult relies on.
	        intent = new Intent().setClass(this, DiaryMealCategoriesTab.class);
	        intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_SAMBA_DB);
	        spec = tabHost.newTabSpec("sambaMealDatabase").setIndicator(getString(R.string.tab_general_category),
	                          	res.getDrawable(R.drawable.tags))
	                      	.setContent(intent);
	        tabHost.addTab(spec);

	        intent = new Intent().setClass(this, DiaryMealHomeTabs.class);
	        intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_MY_FAVORITES);
	        spec = tabHost.newTabSpec("myFavorites").setIndicator(getString(R.string.tab_my_favorite),
	                          res.getDrawable(R.drawable.my_favorite))
	                      .setContent(intent);
	        tabHost.addTab(spec);
	        
	        
	        intent = new Intent().setClass(this, DiaryMealHomeTabs.class);
	        intent.putExtra(INTENT_EXTRA_NAME, INTENT_EXTRA_VALUE_SELF_DB);
	        spec = tabHost.newTabSpec("selfMealRecords").setIndicator(getString(R.string.tab_self_defined),
	                          res.getDrawable(R.drawable.self_define))
	                      .setContent(intent);
	        tabHost.addTab(spec);
	        
	  	    // The categories tab opens first on every start of this activity.
	  	    tabHost.setCurrentTab(0);
	  	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	  	    {
	  			@Override
	  			public void onTabChanged(String tabID)
	  			{
	  				
	  			}
	  	    	    	
	  	    });
	  	    
        	initVponAD(); 
	    }
	    
	    
	    
	    @Override
	    protected void onStart() {
	      super.onStart();
	      // Start and stop tracking are paired so each visible period of this screen is counted.
	      EasyTracker.getTracker().trackActivityStart(this);
	    }
	    
	    @Override
	    protected void onStop() {
	      super.onStop();
	      EasyTracker.getTracker().trackActivityStop(this);
	    }
	    
	    
	    /**
	     * Called from the layout; the zoom transition replaces the default finish animation.
	     */
	    public void goPrevious(View view) {
	    	finish();
	      	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit); 
	    }
	    
	    public void goSearch(View view) {
	    	EasyTracker.getTracker().trackEvent("Search", "Food", "Bar", 100);
	    	TextView searchbar_edittext = (TextView) findViewById(R.id.searchbar_edittext);
	    	CharSequence keyword = searchbar_edittext.getText();
	    	// Blank or whitespace-only input is ignored, but other text is passed on untrimmed, so
	    	// " rice " is searched exactly as typed.
	    	if(keyword==null || keyword.length()<1 || keyword.toString().trim().length()<1)
	    		return;
	    	Intent intent = new Intent(this,DiaryMealSearchResult.class);
	    	intent.putExtra(Intent_Key_SearchKey, keyword.toString());
	    	
	    	startActivity(intent);
	    }
	    	    
	    /**
	     * Extra name and values that tell a tab activity which source to list; the values are put
	     * as shorts.
	     */
	    public final static String INTENT_EXTRA_NAME="meal_extra_n";
	    public final static short INTENT_EXTRA_VALUE_MY_FAVORITES = 0;	    
	    public final static short INTENT_EXTRA_VALUE_SELF_DB = 1;	    
	    public final static short INTENT_EXTRA_VALUE_SAMBA_DB = 2;
	    
	    public final static short INTENT_EXTRA_VALUE_SEARCH_RESULT = 3;
	    public final static String Intent_Key_SearchKey = "diary_meal_home_search_key";
	    	    	    
	    	  
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Only an OK result from food creation triggers this; the flag marks the self-defined
	     // list for reload, and the tab switch then shows it.
	     if (requestCode == Activity_Result_Create_Food
	        && resultCode == RESULT_OK) {
	    	//Show the Self-Defined
	    	 DiaryMealHomeTabs.selfDefinedRequiredRefreshUI = true;
	  		 tabHost.setCurrentTab(2);
	     }
	   }
	  public void goCreateFood(View view) {
	    //Start Create Food Activity
		  Intent createFoodIntent = new Intent(this,CreateFoodDialogActivity.class);
		  startActivityForResult(createFoodIntent, Activity_Result_Create_Food);
	  }
	  
	  private void initVponAD() {
		  
		    DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
			// For three known widths the height is 0.15 of the width: 320 gives 48, 480 gives 72
			// and 720 gives 108; any other width keeps 72.
			int adHeight=72;
			if(dm.widthPixels==320)
				adHeight = 48;
			else if(dm.widthPixels==480)
				adHeight = 72;
			else if(dm.widthPixels==720)
				adHeight = 108;
			
		    
		    AdView adView = new AdView(
		    		this, //Context 
		    		dm.widthPixels, //width
		    		adHeight);    //height
		    
		    boolean autoRefreshAd = true;
		    // Auto refresh is on, and the ads are requested for the TW platform region.
		    adView.setLicenseKey("YOUR_VPON_LICENSE_KEY", AdOnPlatform.TW, autoRefreshAd);
		    
		    AdListener adListener = new AdListener()
		    {
		      // Both callbacks only log the ad view.
		      public void onFailedToRecevieAd(AdView adView)
		      {
		        Log.i(LOG_TAG,"Apon: onFailedToReceiveAd:"+adView.toString());
		      }
		      public void onRecevieAd(AdView adView)
		      {
		        Log.i(LOG_TAG,"Apon: onReceiveAd:"+adView.toString());
		      }
		    };  
		    adView.setAdListener(adListener);

		    adonContainerView = (RelativeLayout) findViewById(R.id.adonContainerView);

		    LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    lay.gravity = Gravity.BOTTOM;
			adView.setGravity(Gravity.BOTTOM);

		    adView.setLayoutParams(lay);
		    
		    // The ad is centered in the container, while its own layout params ask for full width
		    // and bottom gravity.
		    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    rl.addRule(RelativeLayout.CENTER_IN_PARENT);

		    adonContainerView.addView(adView,rl);
				  
	  }
}
