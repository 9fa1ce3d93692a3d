/*
 * Collects a custom exercise from a form, checks it and saves it as a new item in the
 * Samba_Exercise_User domain through SimpleDB. onCreate fills the unit spinner, whose listener
 * keeps unitOfCreatedExercise current, and loads the user's UUID from preferences.
 * goCreateExercise later reads both to build the attributes. A successful save ends with
 * RESULT_OK, a failed one keeps the form open behind an error dialog, and goCancel ends with
 * RESULT_CANCELED.
 */
package com.valrevan.diary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CreateExerciseDialogActivity extends Activity{
	private static final String LOG_TAG = CreateExerciseDialogActivity.class.getSimpleName();
	
	String FB_ID;
	String UserUUID;
	SharedPreferences userPrefs;
	
	/**
	 * Set only by the spinner listener, and stored as the Unit attribute.
	 */
	private String unitOfCreatedExercise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.diary_create_exercise_dialog_activity);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);

		Spinner spinner = (Spinner) findViewById(R.id.exerciseunit_spinner);
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
	 
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	        {
	        	// For example, picking position 1 stores the text of the second entry of
	        	// exercise_unit_array.
	        	unitOfCreatedExercise = parent.getItemAtPosition(pos).toString();
	        }
	 
	        @Override
	        public void onNothingSelected(AdapterView parent)
	        {
	        }});
	    
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	        this, R.array.exercise_unit_array, android.R.layout.simple_spinner_item); 
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
	  //Init Samba user info:
        userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE); 
		// Missing keys yield null, and UserUUID is later stored unchanged as the UserUUID
		// attribute.
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);	
	}
	
	public void goCreateExercise(View view){
		TextView exercisename_edit = (TextView) findViewById(R.id.exercisename_edit);
		TextView gym_edit = (TextView) findViewById(R.id.gym_edit);
		TextView serveAmount_edit = (TextView) findViewById(R.id.serveamount_edit);
		TextView cal_edit = (TextView) findViewById(R.id.cal_edit);
		
		CharSequence exerciseName =exercisename_edit.getText();
		CharSequence gym = gym_edit.getText();
		CharSequence serveAmount = serveAmount_edit.getText();
		CharSequence cal =cal_edit.getText();
		
		boolean hasEmptyField = false;

		Animation shake = AnimationUtils.loadAnimation(CreateExerciseDialogActivity.this, R.anim.shake);

		TextView warn_view = (TextView) findViewById(R.id.warn_view);

		// These are separate ifs rather than else-ifs, so every blank field shakes in one tap.
		// Text is trimmed first, so spaces alone count as blank. The gym field is optional and is
		// not checked.
		if ((exerciseName == null) || (exerciseName.toString().trim().length() < 1)) {
			warn_view.setVisibility(View.VISIBLE);
			exercisename_edit.startAnimation(shake);
			hasEmptyField = true;
		}
		
		if ((serveAmount == null) || (serveAmount.toString().trim().length() < 1)) {
			warn_view.setVisibility(View.VISIBLE);
			serveAmount_edit.startAnimation(shake);
			hasEmptyField = true;
		}
		
		if ((cal == null) || (cal.toString().trim().length() < 1)) {
			warn_view.setVisibility(View.VISIBLE);
			cal_edit.startAnimation(shake);
			hasEmptyField = true;
		}
		
		// Returning keeps the form open with the warning shown.
		if (hasEmptyField) {
			return;
		}
		
		Map<String,String> attributeMap = new HashMap<String,String>();
		attributeMap.put("UserUUID", UserUUID);
		// Values are trimmed before storing, e.g. " 30 " becomes "30"; amount and calories stay
		// strings.
		attributeMap.put("Name", exerciseName.toString().trim());
		attributeMap.put("Brand", gym.toString().trim());
		attributeMap.put("Amount", serveAmount.toString().trim());
		attributeMap.put("Unit", unitOfCreatedExercise);
		
		attributeMap.put("AmountUnitCalorie", cal.toString().trim());
		
		Log.d(LOG_TAG, "Create exercise attributeMap="+attributeMap);
		
		try{
			// A fresh random UUID names the item, so each save adds an item instead of replacing
			// one. setResult precedes finish so the caller gets RESULT_OK; if the write throws,
			// neither runs.
			SimpleDB.createAttributesForItem("Samba_Exercise_User", UUID.randomUUID().toString(), attributeMap);
			Toast.makeText(CreateExerciseDialogActivity.this, R.string.message_add_selfdb_success, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);    
			finish();
		}
		catch (SimpleDBException e){
			Log.d(LOG_TAG, "Exception:", e);
			e.showErrorDialog(this);
		}
	}
	
	/**
	 * Ends without writing anything and reports RESULT_CANCELED.
	 */
	public void goCancel(View view){
		setResult(RESULT_CANCELED);    
		finish();
	}
}
