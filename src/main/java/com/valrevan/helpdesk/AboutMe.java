/*
 * Shows the app's name and its installed version.
 */
package com.valrevan.helpdesk;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.valrevan.R;

/** Menu entry 6: the app's name and version. */
public class AboutMe extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me);
		// The package manager's version name fills the about_version string. If the lookup throws,
		// the text keeps what the layout sets.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
		} catch (NameNotFoundException e) {
		}
	}
}
