/*
 * Shows one encouragement message at a time from one of two sources: a fixed list of string
 * resources, or user-written entries loaded from a database through MyWordsController. The radio
 * group picks the source, and current_num indexes into it; updateEncourageView draws whatever that
 * index points at. onStart opens the database, loads the entries and reads the saved picks from
 * SharedPreferences, and onStop clears the list and closes the connection. The picks are stored as
 * one index per source, with -1 meaning none, and setting one source's pick clears the other's.
 * The activity also shares the current message to Facebook, edits, inserts and deletes entries,
 * and adds an ad banner sized to the screen width.
 */
package com.valrevan.encourage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.facebook.BaseRequestListener;
import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;

import java.util.ArrayList;
import java.util.List;

import org.kroz.activerecord.ActiveRecordException;

public class EncourageMsgHome extends TrackedActivity {
	private static final String LOG_TAG = EncourageMsgHome.class.getSimpleName();
	private RelativeLayout adonContainerView;
	LinearLayout toolbar;
	LinearLayout editbar;
	TextView encourage_message;
	Button editBtn;
	Button cancelBtn;
	Button insertBtn;
	TextView itemno;
	TextView total_count;
	RadioGroup theRadioGroup;
	RadioButton LSRadio;
	RadioButton SelfDefineRadio;
	
	/**
	 * The order of this array defines the index stored under PREFS_Key_EncourageMsg_LS_num, so
	 * reordering it changes which message a saved pick shows; valid indices are 0 to 32.
	 */
	public static Integer [] lsEncourageMsgIds = {
		R.string.LS_msg_1, R.string.LS_msg_2, R.string.LS_msg_3, R.string.LS_msg_4, R.string.LS_msg_5,
		R.string.LS_msg_6, R.string.LS_msg_7, R.string.LS_msg_8, R.string.LS_msg_9, R.string.LS_msg_10,
		R.string.LS_msg_11, R.string.LS_msg_12, R.string.LS_msg_13, R.string.LS_msg_14, R.string.LS_msg_15,
		R.string.LS_msg_16,R.string.LS_msg_17, R.string.LS_msg_18, R.string.LS_msg_19, R.string.LS_msg_20,
		R.string.LS_msg_21, R.string.LS_msg_22, R.string.LS_msg_23, R.string.LS_msg_24, R.string.LS_msg_25,
		R.string.LS_msg_26, R.string.LS_msg_27, R.string.LS_msg_28, R.string.LS_msg_29, R.string.LS_msg_30,
		R.string.LS_msg_31, R.string.LS_msg_32, R.string.LS_msg_33
	};
	
	private MyWordsController myWordsController;
	
	final int Open_ShareToFB = 1;
	/**
	 * Assigned only in onStart, and the radio listener reads it, so the listener relies on onStart
	 * having run first.
	 */
	SharedPreferences encouragePrefs;
	
	//Stored message index for Little S and self-defined words; -1 means none selected
	int ls_num = 0;
	int self_num = 0;
	/**
	 * Index into the active source: 0 to 32 for the fixed list, 0 to size-1 for myWordsList, and
	 * -1 after the last entry is deleted.
	 */
	int current_num = 0;
	/**
	 * Positions in this list, not database IDs, are what current_num and the saved self-defined
	 * index refer to; it is refilled in each onStart and emptied in onStop.
	 */
	private  List<MyWords>  myWordsList = new ArrayList<MyWords>();
	
	//true for little S words; false for my words
	private boolean isLittleSWords = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encourage_home);
		
		toolbar = (LinearLayout)findViewById(R.id.toolbar);
		editbar = (LinearLayout)findViewById(R.id.editbar);
		
		encourage_message = (TextView)findViewById(R.id.encourage_message);
		encourage_message.requestFocus();
		
		editBtn = (Button)findViewById(R.id.editBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		insertBtn = (Button)findViewById(R.id.insertBtn);
		itemno = (TextView)findViewById(R.id.itemno);
		total_count = (TextView)findViewById(R.id.total_count);
		
		theRadioGroup = (RadioGroup) findViewById(R.id.theRadioGroup);    
		
		LSRadio = (RadioButton) findViewById(R.id.LSRadio);
		SelfDefineRadio = (RadioButton) findViewById(R.id.SelfDefineRadio);
		
		// Rereads both saved indices on every switch, so changing source starts at that source's
		// saved pick, with -1 (nothing picked) falling back to the first item.
		theRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	           public void onCheckedChanged(RadioGroup group, int checkedId) {	        	  
	        	   ls_num = encouragePrefs.getInt(PreferenceDic.PREFS_Key_EncourageMsg_LS_num, 0);
	        	   self_num = encouragePrefs.getInt(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_num, 0);
	        	   if( LSRadio.getId() == checkedId ){
	        		   if(ls_num == -1){
	        			   current_num = 0;
	        		   }else{        			   
	        			   current_num = ls_num;
	        		   }
	        			
	        		   isLittleSWords = true;
	        		          			       		   
	        		   // Fixed messages cannot be edited, so the edit, cancel and insert controls
	        		   // are hidden and the edit bar is replaced by the toolbar.
	        		   editBtn.setVisibility(RelativeLayout.INVISIBLE);
	        		   cancelBtn.setVisibility(RelativeLayout.INVISIBLE);
	        		   insertBtn.setVisibility(RelativeLayout.INVISIBLE);
	        		 			   
	        		   toolbar.setVisibility(RelativeLayout.VISIBLE);
	        		   editbar.setVisibility(RelativeLayout.GONE);
	        		   
	        		   updateEncourageView(current_num);
	        	   }else{	        		   
	        		   if(self_num == -1){
	        			   current_num = 0;
	        		   }else{        			   
	        			   current_num = self_num;
	        		   }	        			
	        		   
	        		   isLittleSWords = false;
	        		     
	        		   // The toolbar is not forced visible here; when the list is empty,
	        		   // updateEncourageView hides it.
	        		   editBtn.setVisibility(RelativeLayout.VISIBLE);
	        		   insertBtn.setVisibility(RelativeLayout.VISIBLE);
	        		   
	        		   updateEncourageView(current_num);
	        	   }
	           } 
		});	
		
		
		initVponAD();
	}
	
	public void onStart() {
		 super.onStart();
		 
		 Log.d(LOG_TAG, "onStart!!!");
		 //Initialize the database and the related variables
		try {
			// A new controller is built on every start, to pair with closeConnection in onStop.
			myWordsController = new MyWordsController(getApplicationContext());
			myWordsController.initDatabase();
		} catch (ActiveRecordException e) {
			// A failure is only logged; the findAll below has its own catch, so the list keeps its
			// previous contents.
			Log.e(LOG_TAG, "InitialDatabase Errro!", e);
		}
		 
		try {
			myWordsList = myWordsController.getConnection().findAll(MyWords.class);  
		} catch (Exception e) {
			e.printStackTrace();
		}

		 encouragePrefs = getSharedPreferences(PreferenceDic.PREFS_Category_EncourageMsg, MODE_PRIVATE);
		 
		 ls_num = encouragePrefs.getInt(PreferenceDic.PREFS_Key_EncourageMsg_LS_num, 0);
		 self_num = encouragePrefs.getInt(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_num, 0);
		 
		 // isLittleSWords keeps its value across stop and start, so the screen returns to the same
		 // source; for example, a saved self_num of -1 shows the first entry.
		 if(isLittleSWords){
			 if(ls_num == -1){
				 current_num = 0;
			 }else{        			   
				 current_num = ls_num;
			 }
		 }else{
			 if(self_num == -1){
				 current_num = 0;
			 }else{        			   
				 current_num = self_num;
			 }	
		 }
		 
		 updateEncourageView(current_num);
	}
		
	public void onStop() {
		 super.onStop();
		 Log.d(LOG_TAG, "onStop()......! Closing database...");
		 // Emptied here and reloaded in onStart, since the connection the records came from is
		 // closed next.
		 myWordsList.clear();
		 myWordsController.closeConnection();		 
	}

	/**
	 * Swaps the toolbar for the edit bar and the edit button for the cancel button; goCancelEdit
	 * reverses each change.
	 */
	public void goEdit(View view) {	
		toolbar.setVisibility(LinearLayout.GONE);
		editbar.setVisibility(LinearLayout.VISIBLE);
		cancelBtn.setVisibility(RelativeLayout.VISIBLE);
		editBtn.setVisibility(RelativeLayout.GONE);
	}
		
	public void goCancelEdit(View view) {
		toolbar.setVisibility(LinearLayout.VISIBLE);
		editbar.setVisibility(LinearLayout.GONE);
		cancelBtn.setVisibility(RelativeLayout.GONE);
		editBtn.setVisibility(RelativeLayout.VISIBLE);
	}
	
	public void goPrevious(View view) {
		finish();
	}	
	
	public void goPreviousMsg(View view) {
		// Stops at the first item instead of wrapping.
		if(current_num != 0){
			current_num--;
		}
		updateEncourageView(current_num);
	}
	
	public void goNextMsg(View view) {		
		// The upper bound depends on the source; with the 33 fixed messages the index stops at 32.
		if(isLittleSWords){
			if(current_num < lsEncourageMsgIds.length -1)
				current_num++;
		}else{
			if(current_num < myWordsList.size()-1)
				current_num++;
		}			
		
		updateEncourageView(current_num);
	}
	
	/**
	 * Set the selected encourage message to display on home page. 
	 * This will persist in Shared Preference
	 */
	public void goSetMsgOnHomePage(View view){
		try{
			Editor editor = encouragePrefs.edit();
			// Writes the current index for the active source and -1 for the other, so at most one
			// source has a home-page pick.
			if(isLittleSWords){
				EasyTracker.getTracker().trackEvent("EncourageMsg",
		  			    "SetToHomePage",
		  			    "Little S",
		  			     2);
			
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_LS_num, current_num);
				
				//Delete the self defined message
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_num, -1);
			}else{
				EasyTracker.getTracker().trackEvent("EncourageMsg",
		  			    "SetToHomePage",
		  			    "Self Define",
		  			     3);
				
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_num, current_num);
				// Also stores the entry text next to its index; if the list is empty, get throws
				// and the catch below logs it without the toast.
				editor.putString(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_Desc, myWordsList.get(current_num).mywords);
				
				//Delete the little S message
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_LS_num, -1);
			}	
			
			editor.commit();
			Toast.makeText(this, R.string.setting_successfully, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			Log.e(LOG_TAG, "goSetMsgOnHomePage error!", e);
		}
		
	}
	
	/**
	 * Cancel the selected encourage message.
	 * This will clear the message in Shared Preference, and the home page will not show any message.
	 * @param view
	 */
	public void goCancelMsgOnHomePage(View view){
		try{
			Editor editor = encouragePrefs.edit();
			// Clears only the active source's pick and leaves the other key unchanged.
			if(isLittleSWords){
				//cancel the current little S message
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_LS_num, -1);
			}else{
				//cancel the current self-defined message
				editor.putInt(PreferenceDic.PREFS_Key_EncourageMsg_SelfDefine_num, -1);
			}
			
			editor.commit();		
			Toast.makeText(this, R.string.cancelsetting_successfully, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			Log.e(LOG_TAG, "goCancelMsgOnHomePage error!", e);
		}
	}
	
	/**
	 * Prepares the message for sharing to Facebook
	 * @param view
	 */
	public void goShareToFB(View view){		
		Bundle params = new Bundle();
        params.putString("method", "stream.publish");  
        String message;
        if(isLittleSWords){
        	// The text is the share prefix, the source label, a colon and the message, for example
        	// the prefix, label and the fixed message at current_num.
        	message = getString(R.string.share) + getString(R.string.radio_msg_LS) +": " + getString(lsEncourageMsgIds[current_num]);
        }else{
        	message = getString(R.string.share) + getString(R.string.radio_msg_SelfDefine) + ": " + myWordsList.get(current_num).mywords;
        }        
        params.putString("message",  message);     
        params.putString("action_links", getString(R.string.shareToFB_action_link));
        // The request runs asynchronously, and FacebookUploadListener reports when it completes.
        new com.facebook.android.AsyncFacebookRunner().request(params, new FacebookUploadListener());
        
        // Shows the sharing toast at once; the success toast comes later from the listener.
        runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(EncourageMsgHome.this, R.string.sharing, Toast.LENGTH_SHORT).show();
			}
		});

	}

	
	public void goModify(View view){
		LayoutInflater factory = LayoutInflater.from(this);
	    final View alertDialogView = factory.inflate(R.layout.encourage_additem, null);	 
	    final EditText myword_edit = (EditText)alertDialogView.findViewById(R.id.myword_edit);
	    
	    try {
			// Prefills the dialog with the current entry; if there is none, get throws, and the
			// dialog opens empty.
			myword_edit.setText(myWordsList.get(current_num).mywords);  
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    new AlertDialog.Builder(this)
			.setView(alertDialogView)
	            .setIcon(R.drawable.ic_menu_info_details)	            
	            .setTitle(R.string.message_insert)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {	                			               				                	
	                	String mywordsstring = myword_edit.getText().toString();
	                	MyWords myWords;
	                	try {
	                		// Changes the in-memory record and writes it with update, reopening
	                		// the record's database first if it is not open.
	                		myWords = myWordsList.get(current_num);			                	
		                	myWords.mywords = mywordsstring;
		                	if(!myWords.isOpen()){
		                		Log.d(LOG_TAG, "database is not open, reopen...");
		                		myWords.open();
		                	}
		                	
		                	myWords.update();
		                	updateEncourageView(current_num);
				        } catch (Exception e) {
							e.printStackTrace();
						}
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                }
	            })
	            .show();
	}
	
	/**
	 * Deletes the current entry from the database, removes it from the list and moves to the new
	 * last entry; for example, deleting index 0 of 3 leaves 2 entries and current_num 1.
	 */
	public void goDelete(View view){			
        MyWords myWords;
        try {
        	myWords = myWordsList.get(current_num);
        	Log.d(LOG_TAG,"myWords.id=" + myWords.getID());
        	Log.d(LOG_TAG,"myWords.words=" + myWords.mywords);

        	if(!myWords.isOpen()){
        		Log.d(LOG_TAG, "database is not open, reopen...");
        		myWords.open();
        	}
        	
        	if(myWords.delete()){
        		myWordsList.remove(current_num);
        		// Deleting the only entry gives -1; updateEncourageView then takes its empty
        		// branch and never uses the index.
        		current_num = myWordsList.size()-1;
        		updateEncourageView(current_num);
        		
        		// With no entries left, the toolbar, edit bar and edit buttons are hidden until
        		// goInsert adds one.
        		if(myWordsList.size() == 0){
        			toolbar.setVisibility(LinearLayout.GONE);
        			editbar.setVisibility(LinearLayout.GONE);
        			editBtn.setVisibility(RelativeLayout.GONE);
        			cancelBtn.setVisibility(RelativeLayout.GONE);
        		}
        	}else{
        		Log.d(LOG_TAG, "Delete Error!!");
        	}            		           	
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void goInsert(View view){
		LayoutInflater factory = LayoutInflater.from(this);
	    final View alertDialogView = factory.inflate(R.layout.encourage_additem, null);	 
	    final EditText myword_edit = (EditText)alertDialogView.findViewById(R.id.myword_edit);
	    
	    new AlertDialog.Builder(this)
			.setView(alertDialogView)
	            .setIcon(R.drawable.ic_menu_info_details)	            
	            .setTitle(R.string.message_insert)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {                				               
	                	String mywordsstring = myword_edit.getText().toString();
	                	
	                	MyWords myWords;
	                	try {
	                		// newEntity makes a record tied to the open connection, and save
	                		// writes it as a new row.
	                		myWords = myWordsController.getConnection().newEntity(MyWords.class);			                	
		                	myWords.mywords = mywordsstring;
		                	myWords.save();
		                	
		                	myWordsList.add(myWords);
		                	
		                	// The new entry is appended, so it is shown as the last item.
		                	current_num = myWordsList.size()-1;
		                	updateEncourageView(current_num);	
		                	
		                	// A size of 1 means the list was empty before, so the controls hidden
		                	// on the last delete are shown again.
		                	if(myWordsList.size()==1){
		                		editBtn.setVisibility(RelativeLayout.VISIBLE);
			       			    toolbar.setVisibility(LinearLayout.VISIBLE);
		                	}
				        } catch (ActiveRecordException e) {
							e.printStackTrace();
						}
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                }
	            })
	            .show();
	}

	/**
	 * Update the Text View displaying the encourage message
	 * @param num
	 */
	private void updateEncourageView(int num){
		// For the fixed list num is used without a bounds check, so it must be between 0 and 32;
		// itemno is shown 1-based.
		int totalSize;
		
		if(isLittleSWords){
			
			total_count.setText(String.valueOf(lsEncourageMsgIds.length));
			encourage_message.setText(lsEncourageMsgIds[num]);
			itemno.setText(""+(num+1));			
		}else{				
			totalSize = myWordsList.size();
			total_count.setText(String.valueOf(totalSize));
			
			// An empty list shows a prompt to add an entry with item number 0 and hides the
			// editing controls.
			if(totalSize == 0){
				editBtn.setVisibility(RelativeLayout.INVISIBLE);
				toolbar.setVisibility(LinearLayout.GONE);
				itemno.setText(String.valueOf(0));
				encourage_message.setText(R.string.message_please_add_a_encourage);
			}else{
				// An index past the end, such as a saved pick of 5 with 3 entries, is reset to 0
				// in both num and current_num.
				if(num >= totalSize){
					num = current_num = 0;
				}
				
				encourage_message.setText(myWordsList.get(num).mywords);              
	    	    itemno.setText(""+(num+1));
			}
		}	
        
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	
	/**
	 * Sizes the banner to the full screen width and picks the height by exact width: 320 gives 48,
	 * 720 gives 108, and any other width, such as 540, gives 72.
	 */
	private void initVponAD(){
		//get Display metrics
        DisplayMetrics dm = new DisplayMetrics();
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        
        //create AdView with width & height
        int adHeight = 72;        
        if(dm.widthPixels == 320){
        	//320*48
        	adHeight = 48;
        }else if(dm.widthPixels == 480){
        	//480*72
        	adHeight = 72;
        }
        else if(dm.widthPixels == 720){
        	//720*108
        	adHeight = 108;
        }else{
        	//480*72
        	adHeight = 72;
        }
        
        final AdView adView = new AdView(this, dm.widthPixels, adHeight);
        
        // register Vpon Ad-On key
        // true:  Automatically refresh ads
        // false: Do not automatically refresh ads
        
        boolean autoRefreshAd =true;
        // Registers the key for the TW platform and turns on automatic ad refresh.
        adView.setLicenseKey("YOUR_VPON_LICENSE_KEY", AdOnPlatform.TW, autoRefreshAd);
        
        //add adListener
        AdListener adListener = new AdListener(){
        	@Override
        	public void onFailedToRecevieAd(AdView adView){
        		Log.i(LOG_TAG, "Apon: onFailedToReceiveAd:" + adView.toString());
        	}
        	@Override
        	public void onRecevieAd(AdView adView){
        		Log.i(LOG_TAG, "Apon: onReceiveAd:" + adView.toString());
        	}
        };
        
        adView.setAdListener(adListener);
        
        //add adView into layout
        adonContainerView = (RelativeLayout)findViewById(R.id.adonContainerView);
       
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lay.gravity = Gravity.BOTTOM;
        adView.setGravity(Gravity.BOTTOM);
        adView.setLayoutParams(lay);

        // The banner is centered in its container.
        LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        adonContainerView.addView(adView, rl);
	}
	
	/**
	 * Posts its toast through runOnUiThread because onComplete may be called off the UI thread.
	 */
	public class FacebookUploadListener extends BaseRequestListener
	{
		@Override
		public void onComplete(String response, Object state) {
			Log.d(LOG_TAG, "Facebook Response: " + response.toString());
		
			runOnUiThread(new Runnable() {
				public void run() {
                    Toast.makeText(EncourageMsgHome.this, R.string.share_successfully, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
