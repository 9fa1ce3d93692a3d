package com.valrevan.helpdesk;

import android.app.Activity;
import android.os.Bundle;

import com.valrevan.R;

/** Menu entry 5: how to use the app. */
public class HelpDeskHome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdesk_home);
	}
}
