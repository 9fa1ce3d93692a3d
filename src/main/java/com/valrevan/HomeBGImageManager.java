/*
 * Sets the home background to either a built-in wallpaper or a gallery picture. Tapping a
 * wallpaper tile stores its resource id, with the gallery flag off, in the EntryPoint preferences
 * and closes the screen. The gallery path takes two steps: the picker returns a uri, which becomes
 * a file path handed to HomeBGImageConfirm. This screen closes only when that screen reports
 * RESULT_OK.
 */
package com.valrevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Menu entry 3: chooses the home screen's background, a built-in wallpaper or a picture from the
 * phone's gallery (confirmed and rotated in HomeBGImageConfirm).
 */
public class HomeBGImageManager extends Activity {

	/**
	 * The two request codes tell the picker's result apart from the confirm screen's in
	 * onActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_CONFIRM = 2;

	static final int[] WALLPAPERS = { R.drawable.wallpaper_1, R.drawable.wallpaper_2, R.drawable.wallpaper_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_bg_manager);

		LinearLayout wallpapers = (LinearLayout) findViewById(R.id.wallpapers);
		// 160 dp in pixels, e.g. 240 px at density 1.5. Each tile's width 0 with weight 1 splits
		// the row equally, a third per wallpaper.
		int height = (int) (160 * getResources().getDisplayMetrics().density);
		for (final int imgId : WALLPAPERS) {
			ImageView view = new ImageView(this);
			view.setImageResource(imgId);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setPadding(4, 4, 4, 4);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// commit stores the choice before the screen closes.
					getSharedPreferences(PreferenceDic.PREFS_Category_EntryPoint, Context.MODE_PRIVATE).edit()
							.putInt(PreferenceDic.PREFS_Key_BG_Image_id, imgId)
							.putBoolean(PreferenceDic.PREFS_Key_BG_Image_isFromGallary, false)
							.commit();
					finish();
				}
			});
			wallpapers.addView(view, new LinearLayout.LayoutParams(0, height, 1));
		}
	}

	public void goGallery(View view) {
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A step cancelled in the picker or in the confirm screen leaves this screen open.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
			String filePath = getFilePath(data.getData());
			if (filePath == null) {
				Toast.makeText(this, R.string.error_logaing_image, Toast.LENGTH_LONG).show();
				return;
			}
			startActivityForResult(new Intent(this, HomeBGImageConfirm.class)
					.putExtra(PreferenceDic.PREFS_Key_BG_Image_filepath, filePath), REQUEST_CONFIRM);
		} else if (requestCode == REQUEST_CONFIRM) {
			finish();
		}
	}

	/**
	 * A file uri already holds the path. Other uris are resolved through the media store's DATA
	 * column, giving null when the query returns no cursor or no row.
	 */
	private String getFilePath(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
