/*
 * Shows foods found either by comma-separated tags or by a keyword, then lets the user log a
 * picked food to the diary with an edited amount or add it to a favorites list. onCreate reads the
 * search inputs and the user UUID, and DiaryFetchingTask fills foodList in the background and
 * binds it through FoodListAdapter. A list tap copies the row into the static current* fields and
 * opens the action dialog, whose listener reads those fields when an action runs. Saves and
 * favorite writes run in SmartAsyncTask instances built with this activity, whose onTaskStarted
 * and onTaskCompleted show and dismiss the progress dialog.
 */
package com.valrevan.diary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.Item;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.amazon.SimpleDBException;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.async.ISmartAsyncTask;
import com.valrevan.diary.async.SmartAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryMealSearchResult extends ListActivity implements ISmartAsyncTask {
	private final static String LOG_TAG = DiaryMealSearchResult.class
			.getSimpleName();

	public DiaryMealSearchResult() {
		super();
	}

	private FoodListAdapter foodListAdapter;

	/**
	 * Filled by DiaryFetchingTask and handed by reference to FoodListAdapter, so refilling it and
	 * calling notifyDataSetChanged updates the list without a new adapter.
	 */
	private ArrayList<DBItemHolder> foodList = new ArrayList<DBItemHolder>();

	/**
	 * Both come from the launching intent. A non-null tag wins over the keyword, and with both
	 * null nothing is fetched and the list stays empty.
	 */
	private String searchKeyword, searchTag;

	SharedPreferences userPrefs;
	
	String FB_ID;
	
	/**
	 * Keys every repository call here: the search, the diary write and the favorites item. It is
	 * null if the preference was never stored.
	 */
	String UserUUID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.diary_tab_item_list);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);

		searchKeyword = (String) getIntent().getCharSequenceExtra(
				DiaryMealHome.Intent_Key_SearchKey);
		
		searchTag = (String) getIntent().getCharSequenceExtra(
				DiaryMealCategoriesTab.Intent_Key_Tag);	
		
		userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User, MODE_PRIVATE);
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);		
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID,null);
		
		// Started once per onCreate; its onPostExecute binds the adapter when the query returns.
		new DiaryFetchingTask().execute();		
	}

	/**
	 * One search hit kept as raw attribute strings. Any attribute missing from the item stays
	 * null, and the numbers are parsed only when the row is tapped.
	 */
	static class DBItemHolder {
		String foodUUID;

		String amount;

		String amountUnitCalorie;

		String unit;

		String foodName;
		
		String brand;
	}

	/**
	 * Binds foodList rows into diary_list_diarysummary views, reusing recycled views through a
	 * ViewHolder stored as the view tag.
	 */
	private static class FoodListAdapter extends BaseAdapter {
		private ArrayList<DBItemHolder> foodList;

		private Context mContext;

		static class ViewHolder {
			TextView nameView;

			TextView brandView;

			TextView amountView;

			TextView howmanycalView;

			View iconView;

			View layoutView;
		}

		public FoodListAdapter(Context context, ArrayList<DBItemHolder> foodList) {
			this.mContext = context;
			this.foodList = foodList;
		}

		public int getCount() {
			return foodList.size();
		}

		/**
		 * Returns the position itself, not the DBItemHolder; the click handler reads foodList
		 * directly instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Only a fresh inflate looks up the child views; a recycled view gets them back from
			// its tag, so findViewById is not repeated on every scroll.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);

				convertView = inflater.inflate(
						R.layout.diary_list_diarysummary, parent, false);

				convertView.setTag(holder = new ViewHolder());

				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);

				holder.brandView = (TextView) convertView
						.findViewById(R.id.bland);

				holder.amountView = (TextView) convertView
						.findViewById(R.id.amount);

				holder.howmanycalView = (TextView) convertView
						.findViewById(R.id.howmanycal);

				holder.iconView = convertView.findViewById(R.id.line_icon);

				holder.layoutView = convertView
						.findViewById(R.id.content_layout);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DBItemHolder itemHolder = foodList.get(position);

			// Change color
			convertView.setBackgroundColor(Color.TRANSPARENT);

			holder.nameView.setText(itemHolder.foodName);
			// Amount and unit are joined with no space, so "100" and "g" show as "100g".
			holder.amountView.setText(itemHolder.amount
					+ itemHolder.unit);
			
			holder.howmanycalView.setText(itemHolder.amountUnitCalorie);
			holder.brandView.setText(itemHolder.brand);

			return convertView;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only PROGRESS_DIALOG_ID gives the progress dialog; every other id builds the action list.
		// onCreateDialog runs once per id and the dialog is reused, so the listener below must
		// read the static current* fields at click time instead of capturing them.
		if (id == PROGRESS_DIALOG_ID) {
			Log.i(LOG_TAG, "Activity " + this + " opening a dialog.");
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setMessage(getString(R.string.message_saving_data));
			dialog = progressDialog;
		} else {

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.message_please_select)
					.setItems(R.array.select_samba_database_dialog_items,
							new DialogInterface.OnClickListener() {
								// These fields belong to the one listener kept by the reused
								// dialog. They point at the widgets of the latest entry dialog and
								// keep the last spinner choice between taps.
								CheckBox add_to_my_favorites;
								
								// Meal type sent with the diary write: the spinner position plus
								// one, or 0 when nothing is selected.
								int diaryMealType = 0;

								ImageButton recaculateBtn;

								EditText amount_edit;

								TextView foodunit_view;

								EditText calories;

								EditText foodName;
								
								// This is the amount that gets saved. It is set to 1 when the
								// entry dialog opens and is then overwritten by updateCalorieonUI
								// from the amount text.
								double currentAmountValue_Double;
								
								// Scales the food's calorie value by the ratio of the entered
								// amount to its default amount, using Arith.div with 2, then
								// Arith.mul, then Arith.round with 1. With a default of 100 and
								// 250 calories, an entry of 150 gives 1.5 × 250 = 375.0.
								private double caculateCalorie(
										double currentAmountValue) {
									return Arith.round(Arith.mul(Arith.div(
											currentAmountValue,
											currentDefaultAmount, 2),
											currentCalorie), 1);
								}

								private void updateCalorieonUI(
										String currentAmountValue) {
									// Null or empty text counts as an amount of 0, so 0
									// calories are shown and saved.
									if (currentAmountValue != null && currentAmountValue.length() > 0)
									{
										
										// A non-numeric amount such as "abc" is also treated as 0,
										// so the dialog shows the result for 0 instead of failing.
										try {
											currentAmountValue_Double = Double
													.valueOf(currentAmountValue);
										} catch (Exception e) {
											currentAmountValue_Double = 0D;
										}

										String newCaculateCalorie = ""
												+ caculateCalorie(currentAmountValue_Double);
										Log.d(LOG_TAG, "newCaculateCalorie="
												+ newCaculateCalorie);

										// This only updates the displayed text; the saved total is
										// computed again from currentAmountValue_Double when the
										// user creates the entry.
										calories.setText(newCaculateCalorie);
									} else {
										currentAmountValue_Double = 0D;
										calories.setText("0");
									}
								}

								public void onClick(DialogInterface dialog,
										int action) {
									// action is the index of the tapped item in
									// select_samba_database_dialog_items. listAction maps index 0
									// to ACTION_ADD and index 1 to ACTION_FAVORITE.
									if (listAction[action] == ACTION_ADD) {
										// Each Add inflates a new entry view and points the fields
										// above at its widgets, so the helpers always act on the
										// dialog just shown.
										View entryView = LayoutInflater.from(
												DiaryMealSearchResult.this)
												.inflate(
														R.layout.diary_dialog_record_food,
														null);

										// Initializing ui components.
										foodName = (EditText) entryView
												.findViewById(R.id.foodname_edit);
										calories = (EditText) entryView
												.findViewById(R.id.calories_edit);
										amount_edit = (EditText) entryView
												.findViewById(R.id.amount_edit);
										foodunit_view = (TextView) entryView
												.findViewById(R.id.foodunit_view);
										
										add_to_my_favorites = (CheckBox) entryView.findViewById(R.id.add_to_my_favorites); 
										
										recaculateBtn = (ImageButton) entryView
												.findViewById(R.id.recaculateBtn);
										foodName
												.setText(currentFoodName);
										foodunit_view
												.setText(currentUnit);
										
										// Placeholder only. The create button calls
										// updateCalorieonUI before saving, so this 1 is never the
										// amount that gets written.
										currentAmountValue_Double = 1D;
										
										
										// Prefills the default amount beside the food's calorie
										// value. They agree because caculateCalorie of the default
										// amount gives back currentCalorie, up to rounding.
										amount_edit
												.setText(String
														.valueOf(currentDefaultAmount));
										
										calories
												.setText(String
														.valueOf(currentCalorie));

										// add recaculator.
										recaculateBtn
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														String currentAmountValue = amount_edit
																.getText()
																.toString();
														updateCalorieonUI(currentAmountValue);
													}
												});

										amount_edit
												.setOnKeyListener(new View.OnKeyListener() {
													public boolean onKey(View v,
															int keyCode,
															KeyEvent event) {
														// Recalculates once per key release. Returning false
														// leaves the key to the EditText, so typing still
														// works.
														if (event.getAction() == KeyEvent.ACTION_UP) {
															String currentAmountValue = ((EditText) v)
																	.getText().toString();
															updateCalorieonUI(currentAmountValue);
														}
														return false;
													}
												});

										// Get eat moment field.

										Spinner spinner = (Spinner) entryView
												.findViewById(R.id.eat_moment_spinner);

										spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int pos,
													long id) {
												// Positions are zero-based, so the first
												// eat_moment_array entry is stored as meal type 1.
												diaryMealType = (pos + 1);
											}

											public void onNothingSelected(
													AdapterView parent) {
												diaryMealType = 0;
											}

										});

										ArrayAdapter<CharSequence> adapter = ArrayAdapter
												.createFromResource(
														DiaryMealSearchResult.this,
														R.array.eat_moment_array,
														android.R.layout.simple_spinner_item);
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										spinner.setAdapter(adapter);

										// dialog builder.
										new AlertDialog.Builder(
												DiaryMealSearchResult.this)
												.setIcon(
														R.drawable.ic_tab_self_database)
												.setTitle(
														R.string.message_add_to_diary)
												.setView(entryView)
												.setPositiveButton(
														R.string.message_btn_create,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																// Reading the amount again here makes the saved
																// amount match the text, even when neither the
																// button nor the key listener ran after the last
																// edit.
																String currentAmountValue = amount_edit
																		.getText().toString();
																
																updateCalorieonUI(currentAmountValue);
																
																// Interactivate
																// with DB layer.

																final DiaryUtil.DiaryBuilder builder = DiaryUtil
																		.getDiaryBuilder();
																// Amount and total both come from the parsed amount.
																// An entry of 150 against a default of 100 and 250
																// calories stores "150.0" and "375.0".
																builder.addAmount(""
																		+ currentAmountValue_Double);
																builder.addTotalCalorie(caculateCalorie(currentAmountValue_Double)
																		+ "");
																// brand, recordDBID, currentFoodName and currentUnit
																// are the static fields set by the last
																// onListItemClick.
																builder.addBrand(brand);
																builder.addItemUUID(recordDBID);
																builder.addName(currentFoodName);
																builder.addUnit(currentUnit);
																new SmartAsyncTask<DiaryMealSearchResult>(
																		DiaryMealSearchResult.this) {
																	@Override
																	public Object doLongLifeTask() {
																		try {
																			// Writes under the user UUID and
																			// DiaryHome.currentDate turned into a string, with
																			// the builder's items serialized through toString.
																			SambaRepository
																					.writeDiary(
																							UserUUID,
																							DiaryHome.currentDate
																									+ "",
																							diaryMealType,
																							builder
																									.getDiaryItems()
																									.toString());
																			// The Toast is posted through runOnUiThread, so it
																			// appears on the UI thread whatever thread runs
																			// doLongLifeTask.
																			DiaryMealSearchResult.this.runOnUiThread(new Runnable(){
																				@Override
																				public void run()
																				{
																					Toast
																						.makeText(
																								DiaryMealSearchResult.this,
																								R.string.save_diary_successfully,
																								Toast.LENGTH_SHORT)
																						.show();
																				}
																			});

																		} catch (SimpleDBException e) {
																			Log.e(LOG_TAG,
																					"SimpleDBException",
																					e);
																			e.showErrorDialog(DiaryMealSearchResult.this);
																		}
																		// This flag is set whether the write succeeded or
																		// threw. The favorite step below also runs either
																		// way when the box is checked.
																		DiaryHome.requiredRefreshUI = true;
																		
																		// The field stays null until an entry dialog has
																		// been inflated, and findViewById gives null if the
																		// layout lacks the view.
																		if(add_to_my_favorites!=null && add_to_my_favorites.isChecked())
																		{
																			insertMealIntoMyFavorite();
																		}
																		
																		return null;
																	}
																}.execute();
															}
														})
												.setNegativeButton(R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																/* User clicked Cancel */
															}
														}).show();
									} else if (listAction[action] == ACTION_FAVORITE) {
										// Favorite-only path: no entry dialog opens, only the
										// favorite write for the tapped food.
										new SmartAsyncTask<DiaryMealSearchResult>(DiaryMealSearchResult.this)
										{
											@Override
											public Object doLongLifeTask() {
												insertMealIntoMyFavorite();
												return null;
											}
										}   
										.execute();
									}
								}

								// Refuses the add once the favorites counter in shared preferences
								// passes the cap. Otherwise it puts the food's item name as the
								// Food attribute on the user's item in the Samba_My_Favorite
								// domain, then raises the counter. Every user message goes through
								// runOnUiThread.
								private void insertMealIntoMyFavorite() {

									try {
										// check count
										if (userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, 0) > 50) {
											// exceed max
											DiaryMealSearchResult.this.runOnUiThread(new Runnable(){
												@Override
												public void run()
												{
											Toast
													.makeText(
															DiaryMealSearchResult.this,
															R.string.message_exceed_myfavorite_food_count,
															Toast.LENGTH_LONG)
													.show();
												}
											});
										} else {

											// write favorite items.

											Map<String, String> attributeMap = new HashMap<String, String>();

											attributeMap.put("Food", recordDBID);

											Log
													.d(
															LOG_TAG,
															"Add my favorite attributeMap="
																	+ attributeMap);

											SimpleDB
													.addAttributesForItem(
															"Samba_My_Favorite",
															UserUUID,
															attributeMap);
											
											// The refresh flag and the counter change only after
											// addAttributesForItem returns without throwing.
											DiaryMealHomeTabs.myFavoriterequiredRefreshUI = true;
											userPrefs.edit().putInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, 0) + 1).commit();
											
											DiaryMealSearchResult.this.runOnUiThread(new Runnable(){
												@Override
												public void run()
												{
													Toast
														.makeText(
																DiaryMealSearchResult.this,
																R.string.save_myfavorite_successfully,
																Toast.LENGTH_SHORT)
														.show();
												}
											});

										}

									} catch (RuntimeException re) {
										// Runtime exceptions are only logged and the user sees
										// nothing. Other exceptions also show error_data_handling.
										Log
												.d(LOG_TAG, "RuntimeException:",
														re);
									} catch (Exception e) {
										Log.d(LOG_TAG, "Exception:", e);

										DiaryMealSearchResult.this.runOnUiThread(new Runnable(){
											@Override
											public void run()
											{
												Toast.makeText(
														DiaryMealSearchResult.this,
														R.string.error_data_handling,
														Toast.LENGTH_SHORT)
														.show();
											}
										});

									}
								}
							}).create();

		}

		return dialog;
	}

	/**
	 * Set by onListItemClick from the tapped row and read by the dialog listener when an action
	 * runs. Being static, they are shared by every instance of this activity.
	 */
	private static String recordDBID;
	
	private static String brand;
	
	private static String currentFoodName;

	private static double currentCalorie;

	private static String currentUnit;

	private static double currentDefaultAmount;

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		if (v != null) {
			DBItemHolder dbItemHolder = foodList.get(position);

			// The SimpleDB item name serves as the diary item UUID and as the favorite's Food
			// value.
			recordDBID = dbItemHolder.foodUUID;
			brand = dbItemHolder.brand;	

			currentFoodName = dbItemHolder.foodName;
			
			// A missing or non-numeric AmountUnitCalorie or Amount is reported, and the action
			// list is not opened.
			try {
				currentCalorie = Double.valueOf(dbItemHolder.amountUnitCalorie);
				
				currentUnit = dbItemHolder.unit;
				
				currentDefaultAmount = Double.valueOf(dbItemHolder.amount);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_data_handling, Toast.LENGTH_SHORT).show();
				return;
			}

			// Any id other than PROGRESS_DIALOG_ID opens the action list.
			showDialog(0);
		}
	}

	/**
	 * onCreateDialog uses this value to tell the progress dialog apart from the action list.
	 */
	private final static int PROGRESS_DIALOG_ID = LOADING_DIALOG;

	/**
	 * Guards dismissDialog, which throws IllegalArgumentException for an id that was never shown.
	 * It also makes a second completion with no new start do nothing.
	 */
	boolean mShownDialog;

	/**
	 * Dismisses the progress dialog only if onTaskStarted showed it.
	 */
	public void onTaskCompleted(Object result) {
		if (mShownDialog) {
			mShownDialog = false;
			dismissDialog(PROGRESS_DIALOG_ID);
		}
	}

	public void onTaskStarted() {
		// The first call builds the progress dialog through onCreateDialog; later calls reuse it.
		showDialog(PROGRESS_DIALOG_ID);
		mShownDialog = true;
	}

	/**
	 * Loads the search results in three steps: a progress dialog in onPreExecute, the query and
	 * parsing in doInBackground, and binding in onPostExecute.
	 */
	private class DiaryFetchingTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		public DiaryFetchingTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DiaryMealSearchResult.this,
					getString(R.string.please_wait),
					getString(R.string.getting_data), true);
		}

		protected Void doInBackground(Void... args) {
			List<Item> items = null;

			if (searchTag != null) {
				// Tags are split on commas without trimming, so "fruit, nuts" gives "fruit" and "
				// nuts".
				String[] tags = searchTag.split(",");
				try {
					items = SambaRepository.fechingFoods(SambaRepository.FoodDB_TYPE_Samba, UserUUID, tags);
				} catch (SimpleDBException e) {
					Log.e(LOG_TAG, "SimpleDBException", e);
					e.showErrorDialog(DiaryMealSearchResult.this);
				}
			} else if (searchKeyword != null) {
				try {
					items = SambaRepository.searchingFoods(UserUUID,
							searchKeyword);
				} catch (SimpleDBException e) {
					Log.e(LOG_TAG, "SimpleDBException", e);
					e.showErrorDialog(DiaryMealSearchResult.this);

				}
			} else {
				return null;
			}

			// Only a non-null result replaces the list; an empty result clears it.
			if (items != null) {
				foodList.clear();

				for (final Item item : items) {
					List<Attribute> attributes = item.getAttributes();
					
					DBItemHolder dbItemHolder = new DBItemHolder();

					//Initialize

					dbItemHolder.foodUUID = item.getName();	
					
					for (final Attribute attr : attributes) {
						// Attributes are matched by exact name and any others are ignored. If a
						// name repeats, the last value wins.
						if (attr.getName().equals("Amount")) {
							dbItemHolder.amount = attr.getValue();
						}
						else if (attr.getName().equals("AmountUnitCalorie")) {
							dbItemHolder.amountUnitCalorie = attr.getValue();
						}
						else if (attr.getName().equals("Unit")) {
							dbItemHolder.unit = attr.getValue();
						}
						else if (attr.getName().equals("Name")) {
							dbItemHolder.foodName = attr.getValue();
						}
						else if (attr.getName().equals("Brand")) {
							dbItemHolder.brand = attr.getValue();
						}
					}
					
					foodList.add(dbItemHolder);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The first completion creates and binds the adapter over foodList. Later ones only
			// notify it, since it already holds the same list.
			if (foodListAdapter == null) {
				foodListAdapter = new FoodListAdapter(DiaryMealSearchResult.this,
						foodList);
				setListAdapter(foodListAdapter);
			} else {
				foodListAdapter.notifyDataSetChanged();
			}
		}
	}

	private static final int ACTION_ADD = 1;

	private static final int ACTION_FAVORITE = 2;

	/**
	 * The order must match the items of select_samba_database_dialog_items, because the dialog's
	 * item index is used directly as the index into this array.
	 */
	private final int[] listAction = new int[] { ACTION_ADD, ACTION_FAVORITE };	
}
