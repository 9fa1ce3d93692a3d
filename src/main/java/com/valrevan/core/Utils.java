package com.valrevan.core;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Phone helpers.
 */
public class Utils {

	/**
	 * The subscriber id (IMSI) of the phone's SIM, or null without one. Needs READ_PHONE_STATE.
	 */
	public static String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}
}
