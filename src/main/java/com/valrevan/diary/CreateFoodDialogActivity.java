/*
 * Collects a custom food from a form, validates the required fields and writes it through SimpleDB
 * as a new item in the Samba_Food_User domain. The spinner listener set up in onCreate records the
 * chosen unit in unitOfCreatedFood, and onCreate also reads the user's UUID from preferences.
 * goCreateFood combines both with the typed values. It finishes with RESULT_OK after a save and
 * stays open with an error dialog if the save throws, while goCancel finishes with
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

public class CreateFoodDialogActivity extends Activity{
	private static final String LOG_TAG = CreateFoodDialogActivity.class.getSimpleName();
	
	String FB_ID;
	String UserUUID;
	SharedPreferences userPrefs;
	
	/**
	 * Only the spinner's selection listener assigns this; it becomes the Unit attribute.
	 */
	private String unitOfCreatedFood;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.diary_create_food_dialog_activity);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);
		
		Spinner spinner = (Spinner) findViewById(R.id.foodunit_spinner);
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
	 
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	        {
	        	// Takes the item's text, e.g. the first entry of food_unit_array for position 0.
	        	unitOfCreatedFood = parent.getItemAtPosition(pos).toString();
	        }
	 
	        @Override
	        public void onNothingSelected(AdapterView parent)
	        {
	        }});
	    
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	        this, R.array.food_unit_array, android.R.layout.simple_spinner_item); 
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
	  //Init Samba user info:
        userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE); 
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
		// Null when the preference is absent; no check happens before it is stored.
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);	
	}
	
	public void goCreateFood(View view){
		TextView foodname_edit = (TextView) findViewById(R.id.foodname_edit);
		TextView restaurant_edit = (TextView) findViewById(R.id.restaurant_edit);
		TextView serveAmount_edit = (TextView) findViewById(R.id.serveamount_edit);
		TextView cal_edit = (TextView) findViewById(R.id.cal_edit);
		
		CharSequence foodName =foodname_edit.getText();
		CharSequence restaurant = restaurant_edit.getText();
		CharSequence serveAmount = serveAmount_edit.getText();
		CharSequence cal =cal_edit.getText();
		
		boolean hasEmptyField = false;

		Animation shake = AnimationUtils.loadAnimation(CreateFoodDialogActivity.this, R.anim.shake);

		TextView warn_view = (TextView) findViewById(R.id.warn_view);

		// Each required field is checked on its own, so all blank ones animate together. Trimming
		// makes whitespace-only input blank. Restaurant may be left empty.
		if ((foodName == null) || (foodName.toString().trim().length() < 1)) {
			warn_view.setVisibility(View.VISIBLE);
			foodname_edit.startAnimation(shake);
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
		
		// Nothing is written while any required field is blank.
		if (hasEmptyField) {
			return;
		}
		
		Map<String,String> attributeMap = new HashMap<String,String>();
		attributeMap.put("UserUUID", UserUUID);
		attributeMap.put("Name", foodName.toString().trim());
		// The restaurant goes under the Brand attribute, trimmed like the other values.
		attributeMap.put("Brand", restaurant.toString().trim());
		attributeMap.put("Amount", serveAmount.toString().trim());
		attributeMap.put("Unit", unitOfCreatedFood);
		
		attributeMap.put("AmountUnitCalorie", cal.toString().trim());
		
		Log.d(LOG_TAG, "Create food attributeMap="+attributeMap);
		
		try{
			// The item name is a new random UUID, so every save is a separate item. The result is
			// set before finish so the caller sees RESULT_OK; a SimpleDBException skips both.
			SimpleDB.createAttributesForItem("Samba_Food_User", UUID.randomUUID().toString(), attributeMap);
			Toast.makeText(CreateFoodDialogActivity.this, R.string.message_add_selfdb_success, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);    
			finish();
		}
		catch (SimpleDBException e){
			Log.d(LOG_TAG, "Exception:", e);
			e.showErrorDialog(this);
		}
		
	}

	
	/**
	 * Closes without saving and reports RESULT_CANCELED to the caller.
	 */
	public void goCancel(View view){
		setResult(RESULT_CANCELED);    
		finish();
	}
}
