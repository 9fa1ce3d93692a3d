/*
 * Lists the exercises of one tab, either the user's favorites or the user's self-defined exercises
 * from SimpleDB, and lets the user log one to the diary, add it to favorites or delete it.
 * onCreate picks the tab from the intent extra and starts DiaryFetchingTask, which loads rows off
 * the UI thread and binds ExerciseListAdapter to a per-tab static list that outlives the activity.
 * A row click copies that row into static selection fields and opens the action dialog from
 * onCreateDialog, whose handlers read those fields and write through SimpleDB and SambaRepository.
 * Static refresh flags set by those handlers and by onActivityResult make onResume refetch the
 * matching tab.
 */
package com.valrevan.diary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryExerciseHomeTabs extends ListActivity {
	private static final String LOG_TAG = DiaryExerciseHomeTabs.class.getSimpleName(); 
	/**
	 * Per-tab caches kept across activity instances; onCreate treats a non-empty list as cached
	 * and skips the network fetch, and later fetches refill the same list object in place.
	 */
	private static ArrayList<DBItemHolder> favoriteExerciseList = new ArrayList<DBItemHolder>();
	private static ArrayList<DBItemHolder> selfDefinedExerciseList = new ArrayList<DBItemHolder>();
	
	/**
	 * Created on the first finished fetch and reused afterwards, so later fetches only call
	 * notifyDataSetChanged.
	 */
	private ExerciseListAdapter exerciseListAdapter;
    /**
     * Points at one of the two static lists, so fills and deletes made through it land in the
     * cache too.
     */
    private ArrayList<DBItemHolder> exerciseList;
    
    /**
     * Set when a tab's data changed; onResume refetches and clears a flag only when it belongs to
     * the tab this instance shows.
     */
    public static boolean selfDefinedRequiredRefreshUI = false;
    public static boolean myFavoriterequiredRefreshUI = false;
    /**
     * Request code for the create-exercise screen, checked in onActivityResult.
     */
    public static int Activity_Result_Create_Exercise = 1;
    
    SharedPreferences userPrefs;
	String FB_ID;
	String UserUUID;
	/**
	 * Besides choosing the tab, its numeric value is used directly as the row index into
	 * listAction.
	 */
	private short whichTab;
	/**
	 * String array of the action labels shown in the dialog; its items must be in the same order
	 * as this tab's listAction row, because the clicked label's index is looked up in that row.
	 */
	private int actionArrayID = 0;
	/**
	 * SambaRepository database type for this tab; it selects what is fetched and how delete works.
	 */
	private int dbType = 0;
	// 1 = add to diary, 2 = add to my favorites, 3 = delete
	private final int[][] listAction = {{1,3},
									   {1,2,3},
									   {1,2},
									   {1,2}};
    
    /**
     * One list row, filled from a SimpleDB item's attributes; exerciseUUID holds the item name, or
     * "selfdb" for the placeholder row that opens the create screen. Fields with no matching
     * attribute stay null.
     */
    static class DBItemHolder{
    	String amount;
    	String amountUnitCalorie;
    	String unit;
    	String exerciseName;
    	String exerciseUUID;
    	String brand;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_tab_item_list);
		userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE);
		FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
		// UserUUID keys the fetch, the diary write and the user's favorites item.
		UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);
	    // Without the extra, the favorites tab is assumed.
	    whichTab = getIntent().getShortExtra(DiaryExerciseHome.INTENT_EXTRA_NAME, DiaryExerciseHome.INTENT_EXTRA_VALUE_MY_FAVORITES);
	    if(whichTab == DiaryExerciseHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
		    actionArrayID = R.array.select_my_favorites_dialog_items;
		    dbType = SambaRepository.ExerciseDB_TYPE_MyFavorites;
		    exerciseList = favoriteExerciseList;
	    }else if(whichTab == DiaryExerciseHome.INTENT_EXTRA_VALUE_SELF_DB){
		    actionArrayID = R.array.select_slef_database_dialog_items;
		    dbType = SambaRepository.ExerciseDB_TYPE_SelfDefined;
		    exerciseList = selfDefinedExerciseList;
	    }
	    // A non-empty cache only needs the adapter bound, so the task runs with isCached true and
	    // fetches nothing.
	    if(exerciseList.size()>0){
	    	new DiaryFetchingTask(true).execute();
	    }else{
	    	new DiaryFetchingTask(false).execute();
	    }
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, ">>>>_<<<<< onResume:"+dbType+", whichTab="+whichTab);
        Log.d(LOG_TAG, ">>>>_<<<<< selfDefinedRequiredRefreshUI="+selfDefinedRequiredRefreshUI);
        Log.d(LOG_TAG, ">>>>_<<<<< myFavoriterequiredRefreshUI="+myFavoriterequiredRefreshUI);
        // onActivityResult runs before onResume, so a newly created self-defined exercise is
        // picked up here. A flag for the other tab is left set for that tab's own onResume.
        if(selfDefinedRequiredRefreshUI && whichTab == DiaryExerciseHome.INTENT_EXTRA_VALUE_SELF_DB){
        	exerciseList = selfDefinedExerciseList;
        	new DiaryFetchingTask(false).execute();
        	selfDefinedRequiredRefreshUI = false;
        }else if(myFavoriterequiredRefreshUI && whichTab == DiaryExerciseHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
        	exerciseList = favoriteExerciseList;
        	new DiaryFetchingTask(false).execute();
        	myFavoriterequiredRefreshUI = false;
        }
	}

	/**
	 * The id is ignored: there is one action dialog. Android builds it once per activity and
	 * reuses it on later showDialog calls, so the listener reads row data from the static
	 * selection fields at click time rather than capturing it here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// when an item on a popup is selected, the onClick() method for the 
		// DialogInterface.OnClickListener is called 
		
		return new AlertDialog.Builder(DiaryExerciseHomeTabs.this)
		.setTitle(R.string.message_please_select)
		.setItems(actionArrayID,
				new DialogInterface.OnClickListener() {
					// View references for the record dialog, rebound each time the add-to-diary
					// action inflates a new layout.
					EditText exerciseName;
					EditText calories;
					EditText amount_edit;
					TextView exerciseunit_view;
					CheckBox add_to_my_favorites;
					ImageButton recaculateBtn;
					// Last parsed amount, read by the save thread for both the saved amount and
					// the saved calorie.
					double currentAmountValue_Double = 0.0;
					
					// Example: with a default amount of 30, a default calorie of 150 and a current
					// amount of 45, the ratio is 1.5 and the result 225.0.
					private double caculateCalorie(double currentValue){
						//scale the default calorie by current amount / default amount
						return Arith.round(Arith.mul(Arith.div(currentValue, currentDefaultAmount, 2), currentCalorie), 1);
					}
					
					// Shared by the recalculate button, each key release in the amount field and
					// saveToDiary, so the shown calorie and currentAmountValue_Double stay in step
					// with the amount text last read.
					private void updateCalorieonUI(String currentAmountValue){
						// Unparseable text counts as amount 0, and so does an empty field.
						if(currentAmountValue!=null && currentAmountValue.length()>0){
							try{
								currentAmountValue_Double = Double.valueOf(currentAmountValue);
							}catch(Exception e){
								currentAmountValue_Double = 0;
							}
							String newCaculateCalorie = caculateCalorie(currentAmountValue_Double)+"";
							Log.d(LOG_TAG, "newCaculateCalorie="+newCaculateCalorie);
							calories.setText(newCaculateCalorie);
						}else{
							currentAmountValue_Double = 0;
							calories.setText("0");
						}
					}
					
					public void onClick(DialogInterface dialog, int action) {
						// The 'action' argument contains the index position of the selected item
						if(listAction[whichTab][action] == 1){
							
							View recordExerciseView = LayoutInflater.from(DiaryExerciseHomeTabs.this)
							.inflate(R.layout.diary_dialog_record_exercise, null);
							
							exerciseName = (EditText)recordExerciseView.findViewById(R.id.exercisename_edit);
							calories = (EditText)recordExerciseView.findViewById(R.id.calories_edit);
							amount_edit = (EditText)recordExerciseView.findViewById(R.id.amount_edit);
							exerciseunit_view = (TextView)recordExerciseView.findViewById(R.id.exerciseunit_view);
							add_to_my_favorites = (CheckBox)recordExerciseView.findViewById(R.id.add_to_my_favorites);
							recaculateBtn = (ImageButton)recordExerciseView.findViewById(R.id.recaculateBtn);
							
							exerciseName.setText(currentExerciseName);
							exerciseunit_view.setText(currentUnit);
							// The field shows the default amount while the stored value is 1.0;
							// saveToDiary reparses the field before saving, so this stored value
							// is replaced before any save.
							currentAmountValue_Double = 1.0;
							amount_edit.setText(currentDefaultAmount+"");
							calories.setText(currentCalorie+"");
							
							recaculateBtn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									String currentAmountValue = amount_edit.getText().toString();
									updateCalorieonUI(currentAmountValue);
								}
							});
							
							amount_edit.setOnKeyListener(new View.OnKeyListener() {  
						        @Override  
						        public boolean onKey(View v, int keyCode, KeyEvent event) {  
						            if (event.getAction() == KeyEvent.ACTION_UP){  
						            	String currentAmountValue = ((EditText)v).getText().toString();
										updateCalorieonUI(currentAmountValue);
						            }
						            // Returning false lets the EditText still handle the key, so
						            // typing works normally while the calorie is recomputed on
						            // each key release.
						            return false;  
						        }  
						    });  
							
							new AlertDialog.Builder(DiaryExerciseHomeTabs.this)
							.setIcon(R.drawable.ic_tab_self_database)
							.setTitle(R.string.message_add_to_diary)
							.setView(recordExerciseView)
							.setPositiveButton(R.string.message_btn_create, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Built on the UI thread inside the click, so the toast runs
									// there even though the save thread sends the message; message
									// 0 is only sent after a successful write.
									Handler handler = new Handler() {
									    @Override
									    public void handleMessage(Message msg) {
									        if(msg.what==0) {
									        	Toast.makeText(DiaryExerciseHomeTabs.this, R.string.save_diary_successfully, Toast.LENGTH_LONG).show();
									        }
									    }
									};
									saveToDiary(handler);
								}
							})
							.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
							
						}else if(listAction[whichTab][action] == 2){
							insertExerciseIntoMyFavorite();
						}else{
							new AlertDialog.Builder(DiaryExerciseHomeTabs.this)
							.setIcon(R.drawable.ic_menu_info_details)
							.setTitle(R.string.message_are_u_sure_to_delete)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try{
										// Self-defined deletes the whole exercise item; favorites
										// only removes this exercise's UUID from the "Exercise"
										// attribute of the user's favorites item.
										if(dbType == SambaRepository.ExerciseDB_TYPE_SelfDefined){
											if(recordDBID!=null){
												SimpleDB.deleteItem("Samba_Exercise_User", recordDBID);
											}
										}else if(dbType == SambaRepository.ExerciseDB_TYPE_MyFavorites){
											if(recordDBID!=null){
												SimpleDB.deleteItemAttributeValue("Samba_My_Favorite", UserUUID, "Exercise", recordDBID);
											}
										}
										//Important remove from original location
										exerciseList.remove(currentListItemposition);
										exerciseListAdapter.notifyDataSetChanged();
										// Set for both tab types, so the favorites tab refetches
										// on its next resume. If either SimpleDB call throws, the
										// removal and this flag are skipped and the row stays
										// shown.
										myFavoriterequiredRefreshUI = true;
									}catch(SimpleDBException e){
										Log.e(LOG_TAG, "SimpleDBException", e);
										e.showErrorDialog(DiaryExerciseHomeTabs.this);
									}catch(Exception e){
										Log.d(LOG_TAG, "Exception:",e);
									}
							}})
							.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								}
							}).show();
						}
					}
					
					// Reads and parses the amount on the UI thread first, then writes the diary
					// entry on a new thread so the network call does not block the dialog.
					private void saveToDiary(Handler handler){
						final String currentAmountValue = amount_edit.getText().toString();
						updateCalorieonUI(currentAmountValue);
						
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								boolean isSuccess = false;
								
								// The entry is built from the static selection fields as they are
								// when the thread runs, plus the amount parsed just before.
								DiaryUtil.DiaryBuilder diaryBuilder = DiaryUtil.getDiaryBuilder();
								diaryBuilder.addAmount(currentAmountValue_Double+"");
								diaryBuilder.addTotalCalorie(caculateCalorie(currentAmountValue_Double)+"");
								diaryBuilder.addBrand(brand);
								diaryBuilder.addItemUUID(recordDBID);
								diaryBuilder.addName(currentExerciseName);
								diaryBuilder.addUnit(currentUnit);
								
								try{
									SambaRepository.writeDiary(UserUUID, DiaryHome.currentDate+"", 7, diaryBuilder.getDiaryItems().toString());
									isSuccess = true;
								}catch(SimpleDBException e){
									Log.e(LOG_TAG, "SimpleDBException", e);
									e.showErrorDialog(DiaryExerciseHomeTabs.this);
								}
								
								// Set even when the write failed, so the diary screen refetches
								// either way.
								DiaryHome.requiredRefreshUI = true;
								// The favorites insert shows toasts and dialogs, so it is posted
								// to the UI thread; it is skipped on the favorites tab, whose rows
								// are already favorites.
								if(add_to_my_favorites.isChecked() && whichTab != DiaryExerciseHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
									runOnUiThread(new Runnable() {
										public void run() {
									    	insertExerciseIntoMyFavorite();
									    }
									});
								}
								
								if(handler!=null&& isSuccess){
									handler.sendEmptyMessage(0);
								}
							}
						};
						new Thread(runnable).start();
					}
					
					private void insertExerciseIntoMyFavorite(){
						// This count is written when the favorites tab is fetched and raised by
						// one for each insert here.
						int favoriteExcerciseCount = userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count, 0);
						// An insert is refused once the stored count exceeds 15: at a count of 15
						// one more insert still goes through, raising it to 16, and the next one
						// is refused.
						if(favoriteExcerciseCount > 15){
							Toast.makeText(DiaryExerciseHomeTabs.this, R.string.message_exceed_myfavorite_exercise_count, Toast.LENGTH_LONG).show();
						}else{
							Map<String, String> attributeMap = new HashMap<String, String>();
							attributeMap.put("Exercise", recordDBID);
							Log.d(LOG_TAG, "Add my favorite attributeMap="+attributeMap);
							try{
								// Adds the exercise UUID as another "Exercise" value on the user's
								// favorites item; the count and refresh flag change only if this
								// call does not throw.
								SimpleDB.addAttributesForItem("Samba_My_Favorite", UserUUID, attributeMap);
								myFavoriterequiredRefreshUI = true;
								userPrefs.edit().putInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count, favoriteExcerciseCount + 1).commit();
							}catch(SimpleDBException e){
								Log.e(LOG_TAG, "SimpleDBException", e);
								e.showErrorDialog(DiaryExerciseHomeTabs.this);
							}catch(Exception e){
								Log.d(LOG_TAG, "Exception:",e);
							}
						}
					}
					
				}).create();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only flags the refresh; the refetch itself happens in onResume, which follows this
	    // callback.
	    if (requestCode == Activity_Result_Create_Exercise && resultCode == RESULT_OK) {
	    	//will fetching selfDefinedExerciseList later
	    	selfDefinedRequiredRefreshUI = true;
	    }
	}
	
	@Override
    public void onListItemClick(ListView currentListView, View convertView, int position, long id) {
		if(convertView!=null){
			// Position 0 of the self-defined tab is the "selfdb" placeholder row that
			// DiaryFetchingTask puts first, so it opens the create screen instead of the action
			// dialog.
			if(whichTab == DiaryExerciseHome.INTENT_EXTRA_VALUE_SELF_DB && position == 0){
				Intent createExerciseIntent = new Intent(this,CreateExerciseDialogActivity.class);
				startActivityForResult(createExerciseIntent,Activity_Result_Create_Exercise);
			}else{
				// Copies the row into the static selection fields that the action dialog's
				// handlers read, including the position that delete removes.
				currentListItemposition = position;
				DBItemHolder itemHolder = exerciseList.get(position);
				recordDBID = itemHolder.exerciseUUID;
				brand = itemHolder.brand;
				currentExerciseName = itemHolder.exerciseName;
				currentUnit = itemHolder.unit;
				// A missing or non-numeric Amount or AmountUnitCalorie is reported, and the
				// action list is not opened.
				try{
					currentCalorie = Double.valueOf(itemHolder.amountUnitCalorie);
					currentDefaultAmount = Double.valueOf(itemHolder.amount);
				}catch(Exception e){
					Toast.makeText(this, R.string.error_data_handling, Toast.LENGTH_SHORT).show();
					return;
				}
				// Any id works, as onCreateDialog ignores it.
				showDialog(0);
			}
		}
    }
	
	/**
	 * Selection state written by onListItemClick and read by the dialog handlers and the save
	 * thread; being static, it is shared by every instance of this activity, so the last click in
	 * any of them wins.
	 */
	private static double currentCalorie;
	private static double currentDefaultAmount;
	private static String currentExerciseName;
	private static String recordDBID;
	private static String currentUnit;
	private static String brand;
	private static int currentListItemposition;
	
	/*
	 * Start fetching data from each tab.
	 */
	private class DiaryFetchingTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * True when the cached list is non-empty; the task then skips the fetch and only binds or
		 * refreshes the adapter.
		 */
		private boolean isCached;
		private ProgressDialog progressDialog; 
		// The fetched rows, built off the UI thread and copied into exerciseList in onPostExecute.
		private ArrayList<DBItemHolder> fetchedList;

		public DiaryFetchingTask(boolean isCached) { 
			this.isCached = isCached;
		}
		
		@Override
		protected void onPreExecute() {  
			// Indeterminate progress dialog shown for the whole task, including the cached case
			// where nothing is fetched.
			progressDialog = ProgressDialog.show(DiaryExerciseHomeTabs.this, 
					   DiaryExerciseHomeTabs.this.getString(R.string.please_wait), 
					   DiaryExerciseHomeTabs.this.getString(R.string.getting_data), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(LOG_TAG, ">>>>_<<<<< dbType:"+dbType+", isCached="+isCached);
			if(!isCached){
				// If the fetch throws, items stays null, fetchedList stays null and onPostExecute
				// keeps the current rows.
				List<Item> items = null;
				try{
					items = SambaRepository.fechingExercises(dbType,UserUUID,null);
				}catch(SimpleDBException e){
					Log.e(LOG_TAG, "SimpleDBException", e);
					e.showErrorDialog(DiaryExerciseHomeTabs.this);
				}
				
				if(items!=null){
					fetchedList = new ArrayList<DBItemHolder>();
					// The placeholder row goes first, which is why position 0 of the self-defined
					// tab is treated as the create action.
					if(dbType == SambaRepository.ExerciseDB_TYPE_SelfDefined){
						DBItemHolder addSelfDBholder = new DBItemHolder();
						addSelfDBholder.exerciseUUID = "selfdb";
						fetchedList.add(addSelfDBholder);
					}else if(dbType == SambaRepository.ExerciseDB_TYPE_MyFavorites){
						//Update favorite exercise count
						Log.d(LOG_TAG, ">>>>_<<<<< Item count:"+items.size());
						// The favorites count used by the insert limit is reset here to the number
						// of items fetched.
						SharedPreferences.Editor editor = userPrefs.edit();
						editor.putInt(PreferenceDic.PREFS_Key_User_FavoriteExercise_Count, items.size());
						editor.commit();
					}
					for (Item item : items) {
						List<Attribute> attributes = item.getAttributes();
						DBItemHolder holder = new DBItemHolder();
						holder.exerciseUUID = item.getName();
						// Attributes with other names are ignored; one missing from the item
						// leaves that field null.
						for (Attribute attr : attributes) {
							if(attr.getName().equals("Amount")){
								holder.amount = attr.getValue();
							}else if(attr.getName().equals("AmountUnitCalorie")){
								holder.amountUnitCalorie = attr.getValue();
							}else if(attr.getName().equals("Unit")){
								holder.unit = attr.getValue();
							}else if(attr.getName().equals("Name")){
								holder.exerciseName = attr.getValue();
							}else if(attr.getName().equals("Brand")){
								holder.brand = attr.getValue();
							}
						}
						fetchedList.add(holder);
					}
					// exerciseList already refers to the tab's static list, so this keeps the
					// static pointing at the object that onPostExecute refills.
					if(dbType == SambaRepository.ExerciseDB_TYPE_MyFavorites){
						favoriteExerciseList = exerciseList;
					}else if(dbType == SambaRepository.ExerciseDB_TYPE_SelfDefined){
						selfDefinedExerciseList = exerciseList; 
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Null in the cached case and when the fetch failed; the list is then left as it is.
			if(fetchedList != null){
				// Refilled in place rather than replaced, because the adapter and the static cache
				// hold references to this same list.
				exerciseList.clear();
				exerciseList.addAll(fetchedList);
			}
			if(exerciseListAdapter == null){
				exerciseListAdapter = new ExerciseListAdapter(DiaryExerciseHomeTabs.this,exerciseList);
				setListAdapter(exerciseListAdapter);
			}else{
				exerciseListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Binds DBItemHolder rows to the diary summary layout; it holds the activity's list reference,
	 * so notifyDataSetChanged is enough after the list changes in place.
	 */
	private static class ExerciseListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<DBItemHolder> exerciseList;

		public ExerciseListAdapter(Context context,ArrayList<DBItemHolder> exerciseList) {
			mContext = context;
			this.exerciseList = exerciseList;
		}

		@Override
		public int getCount() {
			return exerciseList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; onListItemClick looks rows up in exerciseList
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			
			// Recycled views carry their ViewHolder in the tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(
					R.layout.diary_list_diarysummary, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.name);
				holder.brandView = (TextView)view.findViewById(R.id.bland);
				holder.amountView = (TextView)view.findViewById(R.id.amount);
				holder.howmanycalView = (TextView)view.findViewById(R.id.howmanycal);
				holder.iconView = (ImageView)view.findViewById(R.id.line_icon);
				holder.layoutView = view.findViewById(R.id.content_layout);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			DBItemHolder itemHolder = exerciseList.get(position);
			
			view.setBackgroundColor(Color.TRANSPARENT);
			// Placeholder row: create icon and label, brand hidden, amount and calorie blanked.
			if(itemHolder.exerciseUUID.equals("selfdb")){
				if(holder.iconView!=null){
					holder.iconView.setImageResource(R.drawable.create);
				}
				holder.nameView.setText(R.string.add_record_to_self_db);
				holder.brandView.setVisibility(View.INVISIBLE);
				holder.amountView.setText(" ");
				holder.howmanycalView.setText(" ");
			}else{
				if(holder.iconView!=null){
					holder.iconView.setImageResource(R.drawable.exercise_sample);
				}
				holder.nameView.setText(itemHolder.exerciseName);
				
				// Visibility is reset because a recycled view may come from the placeholder row,
				// which hid the brand.
				holder.brandView.setVisibility(View.VISIBLE);
				holder.brandView.setText(itemHolder.brand);
				
				// Amount and unit are joined without a space, so "30" and "min" show as "30min".
				holder.amountView.setText(itemHolder.amount+itemHolder.unit);
				holder.howmanycalView.setText(itemHolder.amountUnitCalorie);
			}
			
			return view;
		}
	}
	
	/**
	 * Child views of one inflated row, cached in the row's tag by getView.
	 */
	static class ViewHolder {
		View layoutView;
		ImageView iconView;
		TextView nameView;
		TextView brandView;
		TextView amountView;
		TextView howmanycalView;
	}
	
}
