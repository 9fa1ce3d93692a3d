/*
 * Builds error alert dialogs for an activity: one with a fixed message for a failure fetching FB
 * user data, and one whose message is picked from the network result codes in GlobalDefinitions.
 * Both return an unshown builder with the same title, icon and a positive button whose empty
 * listener just lets the dialog close, so callers can still adjust it before calling show.
 */
package com.valrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ErrorDialoger implements GlobalDefinitions {

	public ErrorDialoger(){}
	
	public static AlertDialog.Builder createFBErrorAlertDialog (Activity context){ 
		
		return new AlertDialog.Builder(context)
		.setTitle(R.string.error_title)
		.setMessage(R.string.error_fetching_FB_user_data)
		.setIcon(R.drawable.ic_bullet_key_permission)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
	}

	public static AlertDialog.Builder createAWSErrorAlertDialog (Activity context, int errorCode){ 
		
		AlertDialog.Builder backendServiceErrorDialog = new AlertDialog.Builder(context)
		.setTitle(R.string.error_title)
		.setIcon(R.drawable.ic_bullet_key_permission)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		// Example: errorCode 2 (ServerError) picks error_backend_service, while Success (0),
		// NotINIT (-1) or any unknown code falls through to error_program_logic.
		if (errorCode == NetworkServiceResult_ClientError) backendServiceErrorDialog.setMessage(R.string.error_network);
		else if (errorCode == NetworkServiceResult_ServerError) backendServiceErrorDialog.setMessage(R.string.error_backend_service);
		else if (errorCode == NetworkServiceResult_Error) backendServiceErrorDialog.setMessage(R.string.error_data_handling);
		else backendServiceErrorDialog.setMessage(R.string.error_program_logic);
		
		return backendServiceErrorDialog;
		
	}
	
	
}
