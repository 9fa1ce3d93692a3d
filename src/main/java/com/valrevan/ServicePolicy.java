/*
 * Shows the bundled service policy page and asks the user to tick a box to agree. Loading drives a
 * one-time progress dialog and the window progress bar through a WebChromeClient, the same way
 * NewVersionNotice does. goAgreePolicy, only when the box is checked, stores the agreement in
 * UserInfo, sets HomeEntryPoint.AgreePolicy and closes; otherwise it shows a toast and stays open.
 * goCancelPolicy closes without storing anything.
 */
package com.valrevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

public class ServicePolicy extends Activity {
	
	private static final String LOG_TAG = ServicePolicy.class.getSimpleName();

	WebView policyapp;
	CheckBox agreeTheSrvicePolicy;
	private ProgressDialog progressDialog; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requesting the feature throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.service_policy);

		policyapp = (WebView)findViewById(R.id.service_policy_app);
		agreeTheSrvicePolicy = (CheckBox)findViewById(R.id.agreeTheSrvicePolicy);
        
	    policyapp.getSettings().setAllowFileAccess(true);
	    policyapp.getSettings().setJavaScriptEnabled(true);
	    policyapp.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    
	    final Activity policy = this;

	    policyapp.setWebChromeClient(new WebChromeClient() {
	    	// Progress below 100 arrives repeatedly; the flag stops a second dialog from opening.
	    	boolean isCreated = false;
			public void onProgressChanged(WebView view, int progress) {
				Log.w(LOG_TAG, "progress==" + progress);
				if (progress < 100 && !isCreated){
					isCreated = true;
					runOnUiThread(new Runnable(){
						public void run() {
							try{
								progressDialog = ProgressDialog.show(ServicePolicy.this, getString(R.string.please_wait),
										getString(R.string.getting_data), true);
							} catch (Exception e){
								Log.e(LOG_TAG, "", e);
							}
					    } });
				}  else  if (progress >= 100){

					runOnUiThread(new Runnable(){
						public void run() {
							try {
								if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
							} catch (Exception e){
								Log.e(LOG_TAG, "", e);
							}
					    } });
				}
				// Scales the 0 to 100 page percent to the 0 to 10000 window range, e.g. 60 becomes
				// 6000.
				policy.setProgress(progress * 100);
			}
	    });

	    policyapp.loadUrl("file:///android_asset/service_policy.html");
	    
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Closes a dialog still open when the activity is started again.
		if (progressDialog != null && progressDialog.isShowing()){
			runOnUiThread(new Runnable(){
				public void run() {
			        progressDialog.dismiss();
			    } });
		}
	}
	
	public void goAgreePolicy(View view){
		// An unchecked box leaves the stored flag untouched and keeps the screen open.
		if (agreeTheSrvicePolicy.isChecked()){
			
			SharedPreferences userPref = this.getSharedPreferences(
		    		PreferenceDic.PREFS_Category_User, MODE_PRIVATE);
		    Editor editor = userPref.edit();
		    
		    editor.putBoolean(PreferenceDic.PREFS_Key_User_agree_service_policy, true);
		    editor.commit();
		    
		    // Sets the static flag as well as the stored one, so code reading HomeEntryPoint sees
		    // the agreement without rereading preferences.
		    HomeEntryPoint.AgreePolicy = true;
		    finish();
		}else{
			Toast.makeText(this, R.string.message_service_policy_please_click_ido, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Leaves without writing anything, so the stored flag keeps its old value.
	 */
	public void goCancelPolicy(View view){
		finish();
	}
}
