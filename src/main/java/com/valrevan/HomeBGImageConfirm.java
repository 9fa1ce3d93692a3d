/*
 * Previews a chosen background image and lets the user turn it in 90-degree steps before saving
 * it. onCreate takes the file path from the intent and opens the EntryPoint preferences; onStart
 * decodes the file and shows it; the arrow buttons add to the angle in newRot and redraw a turned
 * copy. goSetting saves the gallery flag, path and angle and returns RESULT_OK, while goClose
 * returns RESULT_CANCELED. onStop recycles the decoded bitmap, and onStart decodes it again on
 * restart.
 */
package com.valrevan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

public class HomeBGImageConfirm extends TrackedActivity {

	private static final String LOG_TAG = HomeBGImageConfirm.class.getSimpleName();
	
	private ImageView turntable;
	private String filePath;
	
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private Bitmap yourSelectedImage;
	/**
	 * Total turn in degrees, kept between -270 and 270; it outlives stop and restart while the
	 * activity exists.
	 */
	private float newRot;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.background_comfirm);

		turntable = (ImageView) findViewById(R.id.turntable);
		
		
		filePath = getIntent().getStringExtra(PreferenceDic.PREFS_Key_BG_Image_filepath);
		settings = getSharedPreferences(PreferenceDic.PREFS_Category_EntryPoint, Context.MODE_PRIVATE);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			
			loadImage();
			
		} catch (OutOfMemoryError tr) {
			Toast.makeText(this, R.string.error_out_of_memory_image, Toast.LENGTH_LONG).show();
			// The screen has nothing to show without the bitmap, so either failure closes it.
			finish();
		} catch (Exception tr) {
			Log.e(LOG_TAG, "Error on startup()", tr);
			Toast.makeText(this, R.string.error_logaing_image, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (yourSelectedImage != null && !yourSelectedImage.isRecycled()){
			yourSelectedImage.recycle();
			yourSelectedImage = null;
		}
	}	
	
	public void goLeftBtn(View view){
		updateRotation(-90f);
	}
	

	public void goRightBtn(View view){
		updateRotation(90f);
	}
	
	private void loadImage()
		throws OutOfMemoryError, Exception
	{
        final BitmapFactory.Options options = new BitmapFactory.Options();
	    // Decodes at half width and height, a quarter of the pixels: a 4000x3000 photo becomes
	    // 2000x1500.
	    options.inSampleSize = 2;
		yourSelectedImage = BitmapFactory.decodeFile(filePath, options);
	    turntable.setImageBitmap(yourSelectedImage);
	    // Shows the turn already chosen, as a restart reloads the picture unturned.
	    updateRotation(0f);
	}
	
	
	public void goSetting(View view){
		try{
			
			editor = settings.edit();
	        
			editor.putBoolean(PreferenceDic.PREFS_Key_BG_Image_isFromGallary, true);
			editor.putString(PreferenceDic.PREFS_Key_BG_Image_filepath, filePath);
			// Stored as the absolute angle, e.g. -90 after one left tap.
			editor.putFloat(PreferenceDic.PREFS_Key_BG_Image_rotate, newRot);
			editor.commit();
	        
			setResult(Activity.RESULT_OK);
			
		}catch (OutOfMemoryError e) {
			Toast.makeText(this, R.string.error_out_of_memory_image, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error on setting up BG image.", e);
			Toast.makeText(this, R.string.error_logaing_image, Toast.LENGTH_LONG).show();
		}
		// Runs even when saving failed; setResult was then skipped, so the caller gets the default
		// RESULT_CANCELED.
		finish();
	}
	
	public void goClose(View view){
        setResult(Activity.RESULT_CANCELED);
		finish();
	}
	

	private void updateRotation(float rot){
		try {
			newRot += rot;
			// A full turn wraps to 0: four right taps give 90, 180, 270, then 360 which becomes 0;
			// three left taps from 0 give -270.
			if (newRot >= 360) newRot = 0;
			else if (newRot <= -360) newRot = 0;

			Matrix matrix = new Matrix(); 
			matrix.postRotate(newRot); 
			// Each redraw turns the unturned decoded bitmap by the total angle, so steps don't
			// compound; the last argument enables filtering.
			Bitmap redrawnBitmap = Bitmap.createBitmap(yourSelectedImage, 0, 0, yourSelectedImage.getWidth(), yourSelectedImage.getHeight(), matrix, true); 

			turntable.setImageBitmap(redrawnBitmap);
		}catch (OutOfMemoryError e) {
			Toast.makeText(this, R.string.error_out_of_memory_image, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error on updateRotation BG image.", e);
			Toast.makeText(this, R.string.error_logaing_image, Toast.LENGTH_LONG).show();
		}
		
		
	}
	

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
}
