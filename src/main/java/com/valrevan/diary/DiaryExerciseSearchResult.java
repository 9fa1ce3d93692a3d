/*
 * Lists exercise records fetched from a SimpleDB-backed repository, either by tags or by a keyword
 * taken from the launching intent, and lets the user add a chosen record to the diary or to
 * favorites. onCreate reads the search inputs and the user's UUID, then starts DiaryFetchingTask,
 * which fills exerciseList off the UI thread and attaches or refreshes ExerciseListAdapter. A row
 * click copies that row into static fields, which the action dialog and its record dialog read to
 * prefill the form and compute calories. Writes run in SmartAsyncTask jobs whose start and
 * completion callbacks show and dismiss the progress dialog.
 */
package com.valrevan.diary;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * Samba Exercise Searching Result
 */
public class DiaryExerciseSearchResult extends ListActivity implements ISmartAsyncTask
{
	private static final String LOG_TAG = DiaryExerciseSearchResult.class.getSimpleName();

	// Id of the progress dialog shown while a background task runs
	private static final int PROGRESS_DIALOG_ID = LOADING_DIALOG;

	/**
	 * Shared by reference with the adapter, so refilling this list in place and notifying the
	 * adapter is enough to update the screen.
	 */
	private ArrayList<DBItemHolder> exerciseList = new ArrayList<DBItemHolder>();
	/**
	 * Both come from the intent; when both are set, the tag search is used and the keyword is
	 * ignored.
	 */
	private String searchKeyword;
	private String searchTag;
	private ExerciseListAdapter exerciseListAdapter;

	/**
	 * Indexed by the `which` of the selection dialog, so the entries of
	 * R.array.select_samba_database_dialog_items must stay in this order: position 0 adds to the
	 * diary and position 1 adds to my favorites.
	 */
	private final int[] listAction={ACTION_ADD,ACTION_FAVORITE};
	private static final int ACTION_ADD = 1;
	private static final int ACTION_FAVORITE = 2;

	SharedPreferences userPrefs;
	String FB_ID;
	String UserUUID;

	/**
	 * Copies of the last clicked row, set in onListItemClick and read by the dialogs; the numbers
	 * are parsed once there so the dialog can scale calories without parsing them again.
	 */
	private static String recordDBID;
	private static String brand;
	private static double currentDefaultAmount;
	private static double currentCalorie;
	private static String currentUnit;
	private static String currentExerciseName;
	
	/**
	 * True only between onTaskStarted and the next onTaskCompleted, so the progress dialog is
	 * dismissed only after it was shown.
	 */
	boolean mShownDialog;
	
	
	
	/**
	 * Loads the search results in the background and swaps them into exerciseList; the progress
	 * dialog stays up from onPreExecute until onPostExecute.
	 */
	private class DiaryFetchingTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;

		public DiaryFetchingTask()
		{}

		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(DiaryExerciseSearchResult.this, getString(R.string.please_wait), getString(R.string.getting_data), true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			List<Item> items = null;
			if (searchTag != null)
			{
				// Tags arrive as one comma-joined string, so "a,b" becomes two tags; the parts are
				// not trimmed.
				String[] tagsArray = searchTag.split(",");
				try
				{
					items = SambaRepository.fechingExercises(SambaRepository.ExerciseDB_TYPE_Samba, UserUUID, tagsArray);
						
				}
				catch (SimpleDBException e)
				{
				    Log.e(LOG_TAG, "SimpleDBException", e);
					e.showErrorDialog(DiaryExerciseSearchResult.this);
				}
			}
			else if (searchKeyword != null)
			{
				try
				{
					items = SambaRepository.searchingExercises(UserUUID, searchKeyword);		
				}
				catch (SimpleDBException e)
				{
				    Log.e(LOG_TAG, "SimpleDBException", e);
					e.showErrorDialog(DiaryExerciseSearchResult.this);
				}
			}
			else
			{
				// With neither a tag nor a keyword, nothing is fetched and the list stays empty.
				return null;
			}
			// On a repository failure items stays null, so the previous results are kept rather
			// than cleared.
			if (items != null)
			{
				exerciseList.clear();
				for (Item item : items)
				{
					List<Attribute> attributes = item.getAttributes();
					DBItemHolder holder = new DBItemHolder();
					// The item name is the record id that is later written to the diary and to
					// favorites.
					holder.exerciseUUID = item.getName();
					// Only these five attribute names are read; other attributes are ignored, and
					// a missing one leaves its field null.
					for (Attribute attr : attributes)
					{
						if (attr.getName().equals("Amount"))
						{
							holder.amount = attr.getValue();
						}else if(attr.getName().equals("AmountUnitCalorie"))
						{
							holder.amountUnitCalorie = attr.getValue();
						}else if(attr.getName().equals("Unit"))
						{
							holder.unit= attr.getValue();
						}else if(attr.getName().equals("Name"))
						{
							holder.name= attr.getValue();
						}else if(attr.getName().equals("Brand"))
						{
							holder.brand = attr.getValue();
						}
					}
					exerciseList.add(holder);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
			progressDialog.dismiss();
			// The adapter is built once around exerciseList itself, so later runs only need a
			// change notification.
			if (exerciseListAdapter == null)
			{
				exerciseListAdapter = new ExerciseListAdapter(DiaryExerciseSearchResult.this, exerciseList);
				setListAdapter(exerciseListAdapter);
			}
			else
			{
				exerciseListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * One result row, with every value kept as the string from SimpleDB; numbers are parsed only
	 * when a row is clicked.
	 */
	static class DBItemHolder
	{
		String exerciseUUID; //item name
		String name;  //Exercise-Name
		String brand; //Brand-Name
		String amount;//amount
		String amountUnitCalorie;//amountUnitCalorie
		String unit;//unit
	}

	private static class ExerciseListAdapter extends BaseAdapter
	{

		private Context mContext;
		private ArrayList<DBItemHolder> exerciseList;

		public ExerciseListAdapter(Context context, ArrayList<DBItemHolder> exerciseList)
		{
			mContext = context;
			this.exerciseList = exerciseList;
		}

		public int getCount()
		{
			return exerciseList.size();
		}

		/**
		 * Returns the position rather than the row, so callers look rows up in exerciseList by
		 * position.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.diary_list_diarysummary, parent, false);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.brandView = (TextView) convertView.findViewById(R.id.bland);
				holder.amountView = (TextView) convertView.findViewById(R.id.amount);
				holder.howmanycalView = (TextView) convertView.findViewById(R.id.howmanycal);
				holder.iconView = (ImageView) convertView.findViewById(R.id.line_icon);
				holder.layoutView = convertView.findViewById(R.id.content_layout);
				convertView.setTag(holder);
			}
			else
			{
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			DBItemHolder itemHolder = exerciseList.get(position);
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.nameView.setText(itemHolder.name);
			// Amount and unit are joined with no separator, so "30" and "min" show as "30min".
			holder.amountView.setText(itemHolder.amount + itemHolder.unit);
			holder.howmanycalView.setText(itemHolder.amountUnitCalorie);
			holder.brandView.setText(itemHolder.brand);

			return convertView;
		}

		static class ViewHolder
		{
			TextView nameView;
			TextView brandView;
			TextView amountView;
			TextView howmanycalView;
			ImageView iconView;
			View layoutView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.diary_tab_item_list);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

		searchKeyword = (String) getIntent().getCharSequenceExtra(DiaryExerciseHome.Intent_Key_SearchKey);
		searchTag= (String)getIntent().getCharSequenceExtra(DiaryExerciseCategoriesTab.Intent_Key_Tag);
		userPrefs = this.getSharedPreferences(PreferenceDic.PREFS_Category_User, Activity.MODE_PRIVATE);
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID,null);
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID,null);
		
		// Started last because the task reads searchTag, searchKeyword and UserUUID, which are set
		// above.
		new DiaryFetchingTask().execute();
	}


	/**
	 * Builds one of two dialogs by id: PROGRESS_DIALOG_ID gives the saving progress dialog, and
	 * any other id gives the action list opened by a row click. The activity creates each id's
	 * dialog once and reuses it, so the listener below and its fields persist across openings.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		if (id == PROGRESS_DIALOG_ID) {
			ProgressDialog pd = new ProgressDialog(this);
			Log.i(LOG_TAG, "Activity " + this + " opening a dialog.");
			pd.setTitle(R.string.please_wait);
			pd.setMessage(getString(R.string.message_saving_data));
			dialog = pd;
		} else {
			dialog = new AlertDialog.Builder(DiaryExerciseSearchResult.this)
			.setTitle(R.string.message_please_select)
			.setItems(R.array.select_samba_database_dialog_items,
					new DialogInterface.OnClickListener() 
					{
				// Views of the record dialog; they are bound again each time the add action
				// inflates a fresh layout.
				EditText exerciseName;
				EditText calories;
				EditText amount_edit;
				TextView exerciseunit_view;
				CheckBox add_to_my_favorites;
				ImageButton recaculateBtn;
				// Amount last parsed from the amount field; it feeds both the saved amount and the
				// saved total calories.
				double currentAmountValue_Double;
				// Diary type under which exercise records are written
				int diaryExerciseType = 7;

				public void onClick(DialogInterface dialog, int which)
				{
					// which indexes listAction, so list position 0 opens the record dialog and
					// position 1 saves a favorite.
					if(listAction[which]==ACTION_ADD)
					{

						LayoutInflater factory = LayoutInflater.from(DiaryExerciseSearchResult.this);
						final View recordexerciseView = factory.inflate(R.layout.diary_dialog_record_exercise, null);
						exerciseName=(EditText) recordexerciseView.findViewById(R.id.exercisename_edit);
						calories=(EditText) recordexerciseView.findViewById(R.id.calories_edit);
						amount_edit=(EditText) recordexerciseView.findViewById(R.id.amount_edit);
						exerciseunit_view=(TextView) recordexerciseView.findViewById(R.id.exerciseunit_view);
						add_to_my_favorites=(CheckBox) recordexerciseView.findViewById(R.id.add_to_my_favorites);
						recaculateBtn = (ImageButton) recordexerciseView.findViewById(R.id.recaculateBtn);
						exerciseName.setText(currentExerciseName);
						exerciseunit_view.setText(currentUnit);
						// Reset for each opening. Only updateCalorieonUI changes it, and an empty
						// amount field sets it to 0.
						currentAmountValue_Double=1;
						amount_edit.setText(String.valueOf(currentDefaultAmount));                    
						calories.setText(String.valueOf(currentCalorie));
						// The recalculate button and every key release both read the amount field
						// again and refresh the calorie field.
						recaculateBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String currentAmountValue = amount_edit.getText().toString();  
								updateCalorieonUI(currentAmountValue);

							}
						});
						amount_edit.setOnKeyListener(new View.OnKeyListener() {
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if(event.getAction()==KeyEvent.ACTION_UP){
									//order to handle input event
									String currentAmountValue = ((EditText)v).getText().toString();  
									updateCalorieonUI(currentAmountValue);
								}
								// Returning false leaves the key event to the EditText, so typing
								// still works.
								return false;               
								//to prevent automatically execute app behaviour
							}
						});  

						new AlertDialog.Builder(DiaryExerciseSearchResult.this)

						.setIcon(R.drawable.ic_tab_self_database)
						.setTitle(R.string.message_add_to_diary)
						.setView(recordexerciseView)
						.setPositiveButton(R.string.message_btn_create, 
								new DialogInterface.OnClickListener() {                

									public void onClick(DialogInterface dialog, int whichButton) {
										// Parses the field again before saving, so the stored
										// amount matches the text shown even if no key event
										// fired.
										String currentAmountValue = amount_edit.getText().toString();  
										updateCalorieonUI(currentAmountValue);

										final DiaryUtil.DiaryBuilder builder = DiaryUtil.getDiaryBuilder();
										// Amount and total calories are stored as strings built
										// from the parsed double, so an entry of 30 is saved as
										// "30.0".
										builder.addAmount(currentAmountValue_Double+"");
										builder.addTotalCalorie(caculateCalorie(currentAmountValue_Double)+"");
										builder.addBrand(brand);
										builder.addItemUUID(recordDBID);
										builder.addName(currentExerciseName);
										builder.addUnit(currentUnit);

										// Runs the write off the UI thread; onTaskStarted and
										// onTaskCompleted wrap it with the progress dialog.
										new SmartAsyncTask<DiaryExerciseSearchResult>(DiaryExerciseSearchResult.this)
										{
											@Override
											public Object doLongLifeTask()
											{
												try
												{
													// Writes under the date currently chosen on
													// DiaryHome, with diary type 7 for exercise.
													SambaRepository.writeDiary(UserUUID, String.valueOf(DiaryHome.currentDate), diaryExerciseType, builder.getDiaryItems().toString());
													runOnUiThread(new Runnable()
													{
														public void run()
														{
															Toast.makeText(DiaryExerciseSearchResult.this, R.string.save_diary_successfully, Toast.LENGTH_SHORT).show();
														}
													});

												} catch (SimpleDBException e)
												{
													Log.e(LOG_TAG, "SimpleDBException", e);
													e.showErrorDialog(DiaryExerciseSearchResult.this);
												}
												// Set after the write attempt whether or not it
												// succeeded.
												DiaryHome.requiredRefreshUI=true;  
												// A checked favorites box adds a second remote write
												// in the same background job.
												if(add_to_my_favorites.isChecked())
											    	insertExerciseIntoMyFavorite();

												return null;
											}
										}.execute();

													}
												})
												.setNegativeButton(R.string.cancel, 
														new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog, int whichButton) {            
													}
												})
												.show();

									}else if(listAction[which]==ACTION_FAVORITE)
									{
										new SmartAsyncTask<DiaryExerciseSearchResult>(DiaryExerciseSearchResult.this)
										{
											@Override
											public Object doLongLifeTask()
											{
										    	insertExerciseIntoMyFavorite();
										    	return null;
											}
										}.execute();
									}
				}

				// Scales the row's calories by the ratio of the entered amount to the default
				// amount, with the ratio taken to 2 decimals and the result to 1; for example, 45
				// over a default of 30 gives 1.5, and 1.5 times 200 gives 300.0.
				private double caculateCalorie(double currentValue) {
					return Arith.round(Arith.mul(Arith.div(currentValue, currentDefaultAmount, 2), currentCalorie), 1);
				}

					// An empty field gives 0 and shows "0"; text that fails to parse also gives 0,
					// and the calories shown are then computed from 0.
					private void updateCalorieonUI(String currentAmountValue) {
						if(currentAmountValue!=null && currentAmountValue.length() > 0)
						{
							try {
								currentAmountValue_Double=  Double.valueOf(currentAmountValue); 
							} catch (Exception e) {
								currentAmountValue_Double=0;
							}                        	                         	
							final String newCaculateCalorie=""+caculateCalorie(currentAmountValue_Double);
							Log.d(LOG_TAG, "newCaculateCalorie="+newCaculateCalorie);
							calories.setText(newCaculateCalorie);
						}else{
							currentAmountValue_Double=0;
							calories.setText("0");
						}
					}

				}).create();

}
return dialog;
}

/**
 * Parses the row's numbers before opening the action list, so the dialogs can read them from the
 * static fields.
 */
@Override
public void onListItemClick(ListView l, View v, int position, long id)
{
	if (v != null)
	{
		DBItemHolder itemHolder = exerciseList.get(position);
		recordDBID = itemHolder.exerciseUUID;
		brand = itemHolder.brand;
		currentExerciseName=itemHolder.name;
		// A row without numeric AmountUnitCalorie and Amount attributes is reported, and the
		// action list is not opened.
		try {
			currentCalorie = Double.valueOf(itemHolder.amountUnitCalorie);
			currentUnit = itemHolder.unit;
			currentDefaultAmount = Double.valueOf(itemHolder.amount);
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_data_handling, Toast.LENGTH_SHORT).show();
			return;
		}
		// onCreateDialog treats every id other than PROGRESS_DIALOG_ID as the action list.
		showDialog(0);
	}
	}


		@Override
		public void onTaskCompleted(Object result) {
			if (mShownDialog) {
				mShownDialog = false;
				dismissDialog(PROGRESS_DIALOG_ID);
			}
		}

		/**
		 * Called for each SmartAsyncTask started here; the flag records that the progress dialog
		 * will need dismissing.
		 */
		@Override
		public void onTaskStarted() {
			showDialog(PROGRESS_DIALOG_ID);
			mShownDialog = true;
		}
		/**
		 * Called from background task jobs, so every toast goes through runOnUiThread.
		 */
		private void insertExerciseIntoMyFavorite() {
			// Counts above 15 are refused, so 16 or more blocks the insert and 15 still passes.
			// Each insert raises the count until the favorites tab stores it again.
			if(userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count,0)>15)
			{
				runOnUiThread(new Runnable() {
				    public void run() {
				Toast.makeText(DiaryExerciseSearchResult.this, R.string.message_exceed_myfavorite_exercise_count, Toast.LENGTH_LONG).show();
				    }
				});
				return;
			}
			Map<String, String> attributeMap = new HashMap<String, String>();
			// The favorite is stored as an Exercise attribute on the user's item in the
			// Samba_My_Favorite domain.
			attributeMap.put("Exercise",recordDBID);
			Log.d(LOG_TAG, "Add my favorite attributeMap="+attributeMap);
			try {
				SimpleDB.addAttributesForItem("Samba_My_Favorite", UserUUID, attributeMap);
				DiaryExerciseHomeTabs.myFavoriterequiredRefreshUI=true;
				// The count rises only after the remote add returns without an exception.
				userPrefs.edit().putInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count, userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count, 0) + 1).commit();
				
				runOnUiThread(new Runnable() {
				    public void run() {
						Toast.makeText(DiaryExerciseSearchResult.this, R.string.save_myfavorite_successfully, Toast.LENGTH_SHORT).show();
				    }
				});
				
			}  catch (SimpleDBException e) {
				Log.e(LOG_TAG, "SimpleDBException", e);
				e.showErrorDialog(DiaryExerciseSearchResult.this);
			}  catch (Exception e) {
				Log.d(LOG_TAG,"Exception:",e);
			}
		}

}
