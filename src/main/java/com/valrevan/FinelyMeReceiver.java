/*
 * Answers a request broadcast by sending back the stored user ID. On the request action it reads
 * the FBID string from the UserInfo preferences and broadcasts it under a reply action and extra
 * key, limited to receivers holding the permission; every other action is only logged.
 */
package com.valrevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class FinelyMeReceiver extends BroadcastReceiver {
	
	/**
	 * Incoming request action this receiver answers.
	 */
	private static final String ACTION_COM_FINELYME_SAMBA =  "com.finelyme.samba";
	/**
	 * Outgoing reply action; the ID travels in the extra named by the next constant.
	 */
	private static final String ACTION_COM_SAMBA_FINELYME =  "com.valrevan.finelyme";
	private static final String ACTIONKEY_COM_SAMBA_FINELYME =  "com.valrevan.finelyme.key";
	/** Signature permission: only apps signed with this app's key may ask for or read the user ID. */
	private static final String PERMISSION_FINELYME =  "com.valrevan.permission.FINELYME";

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		
		Log.d("FinelyMeReceiver", ">>> FinelyMeBroadcastReceiver="+strAction);
		
		if (strAction.equals(ACTION_COM_FINELYME_SAMBA)){
			
			SharedPreferences settings = context.getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE);
			// Null when no ID has been saved yet, and that null is still put in the reply.
			String FB_ID = settings.getString(PreferenceDic.PREFS_Key_User_FBID, null);
			
			Intent intentOut = new Intent(ACTION_COM_SAMBA_FINELYME);
			
			intentOut.putExtra(ACTIONKEY_COM_SAMBA_FINELYME, FB_ID);
			
			context.sendBroadcast(intentOut, PERMISSION_FINELYME);
		}
	}

}
