/*
 * Shows a bundled HTML notice in a WebView and records the user's choice in the UserInfo
 * preferences. While the page loads, a WebChromeClient shows a modal progress dialog the first
 * time progress is below 100, dismisses it at 100, and drives the window progress bar.
 * goRemindNextTime stores -1 under the new-version notice key, goClose stores the installed
 * versionCode, and both then finish.
 */
package com.valrevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class NewVersionNotice extends Activity {
	
	private static final String LOG_TAG = NewVersionNotice.class.getSimpleName();
	
	WebView noticeWeb;
	private ProgressDialog progressDialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
	    setContentView(R.layout.new_version_notice);

	    noticeWeb = (WebView)findViewById(R.id.notice);
        
	    noticeWeb.getSettings().setAllowFileAccess(true);
	    noticeWeb.getSettings().setJavaScriptEnabled(true);
	    noticeWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    
	    final Activity notice = this;
	    
	    noticeWeb.setWebChromeClient(new WebChromeClient() {
	    	// Progress is reported many times below 100; this flag keeps the dialog to a single
	    	// show per client.
	    	boolean isCreated = false;
			public void onProgressChanged(WebView view, int progress) {
				Log.w(LOG_TAG, "progress==" + progress);
				if (progress < 100 && !isCreated){
					isCreated = true;
					// runOnUiThread keeps dialog work on the main thread; it runs at once if
					// already there.
					runOnUiThread(new Runnable(){
						public void run() {
							try{
								progressDialog = ProgressDialog.show(NewVersionNotice.this, getString(R.string.please_wait),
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
				// The window progress bar runs 0 to 10000, so a page percent of 45 becomes 4500.
				notice.setProgress(progress * 100);
			}
	    });
	    
	    noticeWeb.loadUrl("file:///android_asset/notice.html");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Closes a dialog still open when the activity is started again.
		if (progressDialog != null && progressDialog.isShowing()){
			runOnUiThread(new Runnable(){
				public void run() {
					progressDialog.dismiss();
			    } });
		}
	}
	
	public void goRemindNextTime(View view){
		
		SharedPreferences settings = getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		
		// Stores -1 in place of a version code.
		editor.putInt(PreferenceDic.PREFS_Key_User_newversion_notice, -1);
		editor.commit();
		
		finish();
    }
	
	public void goClose(View view){
		
		SharedPreferences settings = getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		
		PackageManager pm = getPackageManager();   
		try {   
			// Reads this app's own package to get its current versionCode; if the lookup fails
			// nothing is stored but the screen still closes.
			PackageInfo packageInfo = pm.getPackageInfo("com.valrevan", PackageManager.GET_PROVIDERS);   
			
			editor.putInt(PreferenceDic.PREFS_Key_User_newversion_notice, packageInfo.versionCode);
			editor.commit();
		} catch (NameNotFoundException e) {
		}   
		
		finish();
    }
}
