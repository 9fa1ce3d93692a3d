/*
 * Shows one news message passed in the intent as HTML and, as soon as the screen opens, saves its
 * CreateDate under the news key in the UserInfo preferences. An optional MarketPkgSearch extra
 * enables a button that opens that package in the store app; without it the button is hidden.
 */
package com.valrevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NewsBoard extends Activity {

	private static final String LOG_TAG = NewsBoard.class.getSimpleName();
	
	private String packageName;
	
	TextView news;
	Button gotoMarketBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.news_board);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		
		news = (TextView) findViewById(R.id.news);
		gotoMarketBtn = (Button) findViewById(R.id.gotoMarketBtn);
		
		final Intent intent = getIntent();
		final String createDate = intent.getStringExtra("CreateDate");
		final String currentMessage = intent.getStringExtra("CurrentMessage");
		packageName = intent.getStringExtra("MarketPkgSearch");
		
		// Html.fromHtml renders simple tags in the message as styled text.
		news.setText(Html.fromHtml(currentMessage));
		
		// Hidden both when the extra is missing and when it is empty.
		if (packageName == null || packageName.length() <= 0) {
			gotoMarketBtn.setVisibility(View.GONE);
		}
		
		final SharedPreferences settings = getSharedPreferences(PreferenceDic.PREFS_Category_User,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Written in onCreate, before the user presses any button.
        editor.putString(PreferenceDic.PREFS_Key_User_news_key, createDate);
        editor.commit();
		
	}
	
	public void goYes(View view){
		finish();
    }
	
	public void goAndroidMarket(View view){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		startActivity(intent);
	}
	
}
