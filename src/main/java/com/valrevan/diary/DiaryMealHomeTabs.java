/*
 * Shows either the My Favorites food list or the self-defined food list, loaded from SimpleDB
 * through SambaRepository and cached in static lists that outlive the activity. Tapping a row
 * copies its values into static fields and opens an action dialog. From that dialog the food can
 * be recorded into the diary with a recalculated calorie total, added to favorites, or deleted.
 * DiaryFetchingTask loads rows off the UI thread and copies them into the shared list that the
 * adapter wraps. Static refresh flags are set by the dialogs and by the create food result, and
 * they make onResume refetch the list.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryMealHomeTabs extends ListActivity{
	private static final String LOG_TAG = DiaryMealHomeTabs.class.getSimpleName();
	/**
	 * Tab value read from the launching intent. It also serves as the row index into listAction,
	 * so it must be a valid row of that table.
	 */
	private short whichTab ;
	/**
	 * String array resource holding the dialog item labels. Its order must match the action codes
	 * in this tab's listAction row, because the clicked position indexes both.
	 */
	private int actionArrayID = 0;
	private int dbType=0;//1 = My Favorite, 2 = Self DB
	/**
	 * Action codes of the dialog items per tab: 1 = record to diary, 2 = add to my favorite, 3 = delete.
	 */
	private final int[][] listAction= {{1,3},{1,2,3},{1,2},{1,2}};
	/**
	 * Details of the row last tapped. onListItemClick writes them and the action dialog reads them
	 * when an item is clicked. Being static, they are shared by every instance.
	 */
	private static String recordDBID;
	private static String brand;
	private static String currentFoodName;
	private static String currentUnit;
	private static double currentCalorie;
	private static double currentDefaultAmount;
	
	/**
	 * Index in foodList of the row removed when a delete is confirmed.
	 */
	private static int currentListItemposition;

	/**
	 * Holds the user ids and the stored favorite count that insertMealIntoMyFavorite checks.
	 */
	SharedPreferences userPrefs;
	//Self or My Favorite result list
	private static ArrayList<DBItemHolder> favoriteFoodList= new ArrayList<DBItemHolder>();
	/**
	 * Both lists are static, so a recreated activity can show them again without a fetch. foodList
	 * points at one of them.
	 */
	private static ArrayList<DBItemHolder> selfDefinedfoodList= new ArrayList<DBItemHolder>();
	
	/**
	 * Set when stored data changed. onResume of the matching tab starts a refetch and clears the
	 * flag.
	 */
	public static boolean selfDefinedRequiredRefreshUI = false;
	public static boolean myFavoriterequiredRefreshUI = false;
	//Request code of the create food activity
	public static int Activity_Result_Create_Food = 1; 
	
	private FoodListAdapter foodListAdapter;
	/**
	 * Always one of the two static lists. The adapter wraps this same object.
	 */
	private ArrayList<DBItemHolder> foodList;
	
	String FB_ID;
	/**
	 * Passed to the fetch and the diary write, and used as the user's item name in the
	 * Samba_My_Favorite domain.
	 */
	String UserUUID;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_tab_item_list);
        
        userPrefs = this.getSharedPreferences(PreferenceDic.PREFS_Category_User, Context.MODE_PRIVATE);
        FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);
        
        //Which tab is shown
        Intent intent = getIntent();
        // Defaults to My Favorites when the extra is missing.
        whichTab = intent.getShortExtra(DiaryMealHome.INTENT_EXTRA_NAME, DiaryMealHome.INTENT_EXTRA_VALUE_MY_FAVORITES);
        
        if (whichTab == DiaryMealHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
        	actionArrayID = R.array.select_my_favorites_dialog_items;
        	dbType = SambaRepository.FoodDB_TYPE_MyFavorites;
        	foodList = favoriteFoodList;
        } else if (whichTab == DiaryMealHome.INTENT_EXTRA_VALUE_SELF_DB){
        	actionArrayID = R.array.select_slef_database_dialog_items;
        	dbType = SambaRepository.FoodDB_TYPE_SelfDefined;
        	foodList = selfDefinedfoodList;
        }
        
        // A non-empty static list means an earlier instance already fetched it. The task then runs
        // in cached mode, only binding the adapter behind its progress dialog.
        if (foodList.size() > 0 ){
        	//Use the cached list
        	new DiaryFetchingTask(true).execute();
        }else {
        	new DiaryFetchingTask(false).execute();
        }
    	
    }
    
    @Override 
    public void onResume(){
    	super.onResume();
    	Log.d(LOG_TAG,">>>>_<<<<< onResume:"+dbType);

    	//The result list has been changed by user's action and required refresh ui
    	if (selfDefinedRequiredRefreshUI && whichTab == DiaryMealHome.INTENT_EXTRA_VALUE_SELF_DB){
    		foodList = selfDefinedfoodList;
    		new DiaryFetchingTask(false).execute();
    		selfDefinedRequiredRefreshUI = false;
    	} else if (myFavoriterequiredRefreshUI && whichTab == DiaryMealHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
    		foodList = favoriteFoodList;
    		new DiaryFetchingTask(false).execute();
    		myFavoriterequiredRefreshUI = false;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id){
    	// Android keeps the dialog per id after the first creation, so every showDialog(0) reuses
    	// this one. The listener reads the static current fields at click time, which keeps it in
    	// step with the latest tapped row.
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.message_please_select)
    	.setItems(actionArrayID, new DialogInterface.OnClickListener() {
    		//Views of the record food dialog
    		EditText foodName, calories, amount_edit;
    		TextView foodunit_view;
    		CheckBox add_to_my_favorites;
    		ImageButton recaculateBtn;
    		
    		// Meal slot chosen in the spinner, set to position plus one. The first entry gives 1,
    		// and 0 means nothing is selected.
    		int diaryMealType=0;
    		// Amount parsed from the amount field by updateCalorieonUI. saveToDiary writes this
    		// value.
    		double currentAmountValue_Double;
    		
    		// Scales the row's calorie by entered amount over default amount, with the quotient
    		// taken to 2 places and the result to 1. For a default of 100 with 250 calories, an
    		// entry of 150 gives 1.5 times 250, which is 375.0.
    		private double caculateCalorie(double currentValue){
    			return Arith.round(Arith.mul(Arith.div(currentValue, currentDefaultAmount, 2), currentCalorie),1);
    		}
    		
    		// Text that cannot be parsed counts as 0, and so does an empty or null field.
    		private void updateCalorieonUI(String currentAmountValue){
    			if (currentAmountValue !=null && currentAmountValue.length()>0){
    				try{
    					currentAmountValue_Double = Double.valueOf(currentAmountValue);
    				}catch(Exception e){
    					currentAmountValue_Double = 0;
    				}
    				String newCaculateCalorie = ""+caculateCalorie(currentAmountValue_Double);
					Log.d(LOG_TAG,"newCaculateCalorie="+newCaculateCalorie);
					calories.setText(newCaculateCalorie);
    			}else{
    				currentAmountValue_Double = 0;
    				calories.setText("0");
    			}
    		}
    		
			public void onClick(DialogInterface dialog, int action) {
				// The clicked position selects this tab's action code: 1 records to the diary, 2
				// adds to favorites, and any other code deletes.
				if (listAction[whichTab][action] == 1 /*Add record into diary*/){
		    		View diaryDialogView = LayoutInflater.from(DiaryMealHomeTabs.this).inflate(R.layout.diary_dialog_record_food, null);
		    		
		    		foodName = (EditText)diaryDialogView.findViewById(R.id.foodname_edit);
		    		calories = (EditText)diaryDialogView.findViewById(R.id.calories_edit);
		    		amount_edit = (EditText)diaryDialogView.findViewById(R.id.amount_edit);
		    		foodunit_view = (TextView)diaryDialogView.findViewById(R.id.foodunit_view);
		    		add_to_my_favorites = (CheckBox)diaryDialogView.findViewById(R.id.add_to_my_favorites);
		    		recaculateBtn = (ImageButton)diaryDialogView.findViewById(R.id.recaculateBtn);
		    		
		    		foodName.setText(currentFoodName);
		    		foodunit_view.setText(currentUnit);
		    		// The fields start at the row's default amount and calorie, so the total needs
		    		// no recalculation until the amount is edited.
		    		currentAmountValue_Double = 1;
		    		amount_edit.setText(String.valueOf(currentDefaultAmount));
		    		calories.setText(String.valueOf(currentCalorie));
		    		
		    		recaculateBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String currentAmountValue = amount_edit.getText().toString();
							updateCalorieonUI(currentAmountValue);
						}
					});
		    		
		    		amount_edit.setOnKeyListener(new View.OnKeyListener() {  
				      
					      // Recalculates on every key release. Returning false lets the EditText
					      // still handle the key itself.
					      public boolean onKey(View v, int keyCode, KeyEvent event) {  
						if (event.getAction() == KeyEvent.ACTION_UP){ 
						
							String currentAmountValue = ((EditText)v).getText().toString();
							updateCalorieonUI(currentAmountValue);
						}
					        return false;  
					      }  
		    		});
		    		
		    		Spinner eat_moment_spinner = (Spinner)diaryDialogView.findViewById(R.id.eat_moment_spinner);
		    		eat_moment_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    				// Spinner positions start at 0, so the stored slot is shifted by one.
		    				diaryMealType = pos +1;
		    			}

		    			public void onNothingSelected(AdapterView parent) {
		    				diaryMealType = 0;
		    			}
		    		});
		    		ArrayAdapter<CharSequence> eat_moment_adapter = ArrayAdapter.createFromResource(
		    				DiaryMealHomeTabs.this, R.array.eat_moment_array, android.R.layout.simple_spinner_item);
		    		eat_moment_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    		eat_moment_spinner.setAdapter(eat_moment_adapter);
		    		
		    		new AlertDialog.Builder(DiaryMealHomeTabs.this)
		    		.setIcon(R.drawable.ic_tab_self_database)
		    		.setTitle(R.string.message_add_to_diary)
		    		.setView(diaryDialogView)
		    		.setPositiveButton(R.string.message_btn_create, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			
			    			// The Handler is created in the click handler on the UI thread, so the
			    			// success Toast runs there even though the save happens in a
			    			// background thread.
			    			Handler diaryHandler = new Handler(){
				    			@Override
				    			public void handleMessage(Message msg){
				    				if (msg.what == 0){
				    					Toast.makeText(DiaryMealHomeTabs.this, R.string.save_diary_successfully, Toast.LENGTH_LONG).show();
				    				}
				    			}
			    			};
			    			saveToDiary(diaryHandler);
			    			
			    		}
		    		})
		    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int whichButton) {}
		    		}).show();
		    		
				} else if (listAction[whichTab][action] == 2 /*existed meal, Add to Myfavorite*/){
					//Add to myfavorite
					insertMealIntoMyFavorite();
						
				}else {
					//Delete
					new AlertDialog.Builder(DiaryMealHomeTabs.this)
					.setIcon(R.drawable.ic_menu_info_details)
					.setTitle(R.string.message_are_u_sure_to_delete)
					
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							try{
							
								// A self-defined food is a whole item in Samba_Food_User. A
								// favorite is one Food value under the user's item in
								// Samba_My_Favorite, so only that value is removed.
								if (dbType == SambaRepository.FoodDB_TYPE_SelfDefined){
									if (recordDBID != null)
										SimpleDB.deleteItem("Samba_Food_User", recordDBID);
								}else if (dbType == SambaRepository.FoodDB_TYPE_MyFavorites){
									if (recordDBID != null)
										SimpleDB.deleteItemAttributeValue("Samba_My_Favorite", UserUUID, "Food", recordDBID);
								}
								
								// The row leaves the local list only if the remote delete did not
								// throw, because both steps share one try.
								foodList.remove(currentListItemposition);
		    					foodListAdapter.notifyDataSetChanged();
		    					// Set from either tab, so the favorites tab refetches on its next
		    					// resume.
		    					myFavoriterequiredRefreshUI = true;
								
							}catch(SimpleDBException e){
								Log.e(LOG_TAG, "SimpleDBException",e);
								e.showErrorDialog(DiaryMealHomeTabs.this);
							}catch(Exception e){
								Log.d(LOG_TAG,"Exception:", e);
							}
								
						}
					})
					
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).show();
					
				}
			} 
			private void saveToDiary(Handler handler){
				// Read on the UI thread before the worker starts. updateCalorieonUI also stores
				// the parsed amount that the worker writes.
				final String currentAmountValue = amount_edit.getText().toString();
				
				updateCalorieonUI(currentAmountValue);
			
				Runnable diaryRunnable = new Runnable(){
					
					@Override
							public void run() {
						
						DiaryUtil.DiaryBuilder builder  = DiaryUtil.getDiaryBuilder();
						
						builder.addAmount(""+currentAmountValue_Double);
						
						// The total is recomputed from the stored amount rather than read from the
						// calories field, so a hand-edited calorie value is not saved.
						builder.addTotalCalorie(""+caculateCalorie(currentAmountValue_Double));
						builder.addBrand(brand);
						builder.addItemUUID(recordDBID);
						builder.addName(currentFoodName);
						builder.addUnit(currentUnit);
						
						boolean isSuccess = false;
						try{
							// The diary entry is keyed by user, DiaryHome.currentDate and the meal
							// slot. The builder's items are sent as one string.
							SambaRepository.writeDiary(UserUUID,DiaryHome.currentDate+"",diaryMealType,builder.getDiaryItems().toString());
							isSuccess = true;
						}catch(SimpleDBException e){
							Log.e(LOG_TAG, "SimpleDBException",e);
							e.showErrorDialog(DiaryMealHomeTabs.this);
						}
						// Set even when the write failed, so the diary screen reloads either way.
						DiaryHome.requiredRefreshUI = true;
						
						
						// On the favorites tab the food is already a favorite, so the insert is
						// skipped there. The insert shows Toasts and dialogs, so it is posted to
						// the UI thread.
						if (add_to_my_favorites != null && add_to_my_favorites.isChecked() && whichTab != DiaryMealHome.INTENT_EXTRA_VALUE_MY_FAVORITES){
							//add attribute into myFavorite domain
							runOnUiThread(new Runnable() {
						        public void run() {
						        	insertMealIntoMyFavorite();
						        }
						    });
							
						}
						
						// Message 0 is the only one the dialog's Handler reacts to, and it is sent
						// only after a successful write.
						if (handler != null && isSuccess)
							handler.sendEmptyMessage(0);
								
					}
				};
				
				new Thread(diaryRunnable).start();
			}
			//Insert into my favorite and with limit
			private void insertMealIntoMyFavorite(){
				// The count is the list size stored when the favorites were last fetched, raised
				// by one for each insert. Because the test is "> 50", a stored count of 50 still
				// lets one more through.
				if (userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, 0 ) > 50 ){
					
					Toast.makeText(DiaryMealHomeTabs.this, R.string.message_exceed_myfavorite_food_count, Toast.LENGTH_LONG).show();
					
				} else {
					
					Map<String,String> attributeMap = new HashMap<String,String>();
					// Adds the food id as one more Food value on the user's item. This is the same
					// value that the delete action removes.
					attributeMap.put("Food",recordDBID);
					Log.d(LOG_TAG, "Add my favorite attributeMap="+attributeMap);
					
					try{
						SimpleDB.addAttributesForItem("Samba_My_Favorite", UserUUID, attributeMap);
						myFavoriterequiredRefreshUI = true;
						// The count rises only after a successful add. The next favorites fetch
						// replaces it with the real item count.
						userPrefs.edit().putInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, userPrefs.getInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, 0) + 1).commit();
					}catch(SimpleDBException e){
						Log.e(LOG_TAG, "SimpleDBException",e);
						e.showErrorDialog(DiaryMealHomeTabs.this);
					}catch(Exception e){
						Log.d(LOG_TAG,"Exception:", e);
					}
					
				}
			}
    	})
    	.create();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only sets the flag. onResume, which runs after this method, does the fetch.
        if (requestCode == Activity_Result_Create_Food && resultCode == RESULT_OK) {
        	selfDefinedRequiredRefreshUI = true;
        }
    }
    
    @Override 
    public void onListItemClick(ListView currentListView, View convertView, int position, long id ){
    	//convertView of content layout
    	if (convertView != null){
	    	DBItemHolder itemHolder;
	    	
	    	// In the self-defined list the first row is the add-food prompt, not a food.
	    	if (whichTab == DiaryMealHome.INTENT_EXTRA_VALUE_SELF_DB && position == 0 /*First line is for prompt add food*/){
	    		Intent createFoodIntent = new Intent(this, CreateFoodDialogActivity.class);
	    		startActivityForResult(createFoodIntent, Activity_Result_Create_Food);
	    		
	    	}else {
	    		currentListItemposition = position;
	    		// Positions match foodList indexes because the adapter wraps this same list row
	    		// for row.
	    		itemHolder = foodList.get(position);
	    		
	    		recordDBID = itemHolder.foodUUID;
	    		brand = itemHolder.brand;
	    		currentFoodName = itemHolder.foodName;
	    		currentUnit = itemHolder.unit;
	    		// A missing or non-numeric Amount or AmountUnitCalorie is reported, and the action
	    		// list is not opened.
	    		try{
	    			// A missing or non-numeric Amount or AmountUnitCalorie means the row cannot be
	    			// scaled, so a Toast is shown and the action dialog stays closed.
	    			currentCalorie = Double.valueOf(itemHolder.amountUnitCalorie);
	    			currentDefaultAmount = Double.valueOf(itemHolder.amount);
	    		}catch(Exception e){
	    			Toast.makeText(this, R.string.error_data_handling, Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		
	    		// Id 0 is the only dialog this activity builds.
	    		showDialog(0);
	    	}
    	}
    }
    
    /**
     * Binds DBItemHolder rows to the diary_list_diarysummary layout and reads from the list object
     * it was given. Callers change that list in place and then call notifyDataSetChanged.
     */
    private static class FoodListAdapter extends BaseAdapter{
    	
    	private Context mContext;
    	private ArrayList<DBItemHolder> foodList;
    	
    	public FoodListAdapter(Context context, ArrayList<DBItemHolder> foodList){
    		this.mContext = context;
    		this.foodList= foodList;
    	}
    	
    	@Override
		public int getCount() {
			return foodList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the DBItemHolder.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			View view = convertView;
			ViewHolder holder;
			
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.diary_list_diarysummary, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.brandView = (TextView) view.findViewById(R.id.bland);
				holder.amountView = (TextView) view.findViewById(R.id.amount);
				holder.howmanycalView = (TextView) view.findViewById(R.id.howmanycal);
				holder.iconView = (ImageView) view.findViewById(R.id.line_icon);
				holder.layoutView = view.findViewById(R.id.content_layout);
				view.setTag(holder);
			} else {
				// A recycled view that has no tag gets its holder built here in the same way.
				if (view.getTag() == null){
					holder = new ViewHolder();
					holder.nameView = (TextView) view.findViewById(R.id.name);
					holder.brandView = (TextView) view.findViewById(R.id.bland);
					holder.amountView = (TextView) view.findViewById(R.id.amount);
					holder.howmanycalView = (TextView) view.findViewById(R.id.howmanycal);
					holder.iconView = (ImageView) view.findViewById(R.id.line_icon);
					holder.layoutView = view.findViewById(R.id.content_layout);
					view.setTag(holder);
				}
				else
					holder = (ViewHolder) view.getTag();
			}
			
			DBItemHolder itemHolder = foodList.get(position);
			
			//Clear the background
			view.setBackgroundColor(Color.TRANSPARENT);
			
			// The selfdb sentinel row shows the create icon and the add-food prompt, with blank
			// amount and calorie text.
			if (itemHolder.foodUUID.equals("selfdb")){
				//Add food
				if (holder.iconView != null )
					holder.iconView.setImageResource(R.drawable.create);
				holder.nameView.setText(R.string.add_record_to_self_db);
				holder.brandView.setVisibility(View.INVISIBLE);
				holder.amountView.setText(" ");
				holder.howmanycalView.setText(" ");
			}else {
				if (holder.iconView != null )
					holder.iconView.setImageResource(R.drawable.food_sample);
				holder.nameView.setText(itemHolder.foodName);
				// Visibility is reset because a recycled view may have shown the sentinel row with
				// its brand hidden.
				holder.brandView.setVisibility(View.VISIBLE);
				holder.brandView.setText(itemHolder.brand);
				holder.amountView.setText(itemHolder.amount+itemHolder.unit);
				holder.howmanycalView.setText(itemHolder.amountUnitCalorie);
			}
			return view;
		}   
    }

    /**
     * Caches a row's child views in the view tag, so getView skips findViewById when a view is
     * reused.
     */
    static class ViewHolder {
    	View layoutView; 
    	TextView nameView;
    	TextView brandView;
    	TextView amountView;
    	TextView howmanycalView;
    	ImageView iconView;
    }
    
    //SimpleDB item holder
    static class DBItemHolder{
    	/**
    	 * Each field holds a SimpleDB attribute string as fetched. Any attribute an item lacks
    	 * stays null.
    	 */
    	String foodUUID;
    	String amount;
    	String amountUnitCalorie;
    	String unit;
    	String foodName;
    	String brand;
    }
    
    /**
     * Shows a progress dialog, fetches rows for dbType off the UI thread unless it runs in cached
     * mode, then binds or refreshes the adapter on the UI thread.
     */
    private class DiaryFetchingTask extends AsyncTask<Void, Void, Void> {
    	private ProgressDialog progressDialog;
    	private boolean isCached = false;
    	// The fetched rows, built off the UI thread and copied into foodList in onPostExecute.
    	private ArrayList<DBItemHolder> fetchedList;
    	
    	public DiaryFetchingTask(boolean isCached){
    		this.isCached = isCached;
    	}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					DiaryMealHomeTabs.this, 
					DiaryMealHomeTabs.this.getString(R.string.please_wait),
					DiaryMealHomeTabs.this.getString(R.string.getting_data), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(LOG_TAG,">>>>_<<<<< dbType:"+dbType+", isCached="+isCached);
			// Cached mode skips the fetch. fetchedList then stays null and onPostExecute leaves
			// foodList as it is.
			if (!isCached){
				//Load them according to dbType
				List<Item> items=null;
				try{
					items = SambaRepository.fechingFoods(dbType, UserUUID, null);
				}catch(SimpleDBException e){
					Log.e(LOG_TAG, "SimpleDBException",e);
					// After a failed fetch items stays null, so no list is built and the current
					// rows remain.
					e.showErrorDialog(DiaryMealHomeTabs.this);
				}
				
				if (items != null){
					fetchedList = new ArrayList<DBItemHolder>();
					//First line of the self db list prompts to add a food
					if (dbType == SambaRepository.FoodDB_TYPE_SelfDefined){
						DBItemHolder addSelfDBholder= new DBItemHolder();
						// The sentinel goes in at index 0 to match the position 0 check in
						// onListItemClick and the selfdb check in getView.
						addSelfDBholder.foodUUID = "selfdb";
						fetchedList.add(addSelfDBholder);
					} else if (dbType == SambaRepository.FoodDB_TYPE_MyFavorites){
						
						//Remember how many favorites there are
						Log.d(LOG_TAG,">>>>_<<<<< Item count:"+items.size());
						
						SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
						// Stores the number of favorite items returned. insertMealIntoMyFavorite
						// compares against this stored number.
						userPrefsEditor.putInt(PreferenceDic.PREFS_Key_User_FavoriteFood_Count, items.size());
						userPrefsEditor.commit();
						
					}
					for (Item item : items){
				    	List<Attribute> attributes = item.getAttributes();
				    	DBItemHolder holder = new DBItemHolder();
				    	
				    	// The item name becomes the food id used for delete, favorites and diary
				    	// entries.
				    	holder.foodUUID = item.getName();
				    	for (Attribute attr: attributes){
				    		// Attributes with any other name are ignored.
				    		if (attr.getName().equals("Amount")){
				    			holder.amount = attr.getValue();
				    		} else if (attr.getName().equals("AmountUnitCalorie")){
				    			holder.amountUnitCalorie = attr.getValue();
				    		} else if (attr.getName().equals("Unit")){
				    			holder.unit = attr.getValue();
				    		} else if (attr.getName().equals("Name")){
				    			holder.foodName = attr.getValue();
				    		} else if (attr.getName().equals("Brand")){
				    			holder.brand = attr.getValue();
				    		} 
				    	}
				    	fetchedList.add(holder);
				    }
					
					// foodList already is one of these static lists, so these assignments keep the
					// same object in place.
					if (dbType == SambaRepository.FoodDB_TYPE_MyFavorites){
						//My favorite
						favoriteFoodList = foodList;
					
					}else if (dbType == SambaRepository.FoodDB_TYPE_SelfDefined){
						//Self db
						selfDefinedfoodList = foodList;
					}
				}
				
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the list that the adapter reads is changed here rather
			// than in doInBackground.
			progressDialog.dismiss();
			if (fetchedList != null){
				foodList.clear();
				foodList.addAll(fetchedList);
			}
			// The adapter is built once around foodList, and later fetches only notify it. This
			// works only because the fetched rows are copied into that same list object instead
			// of replacing it.
			if (foodListAdapter == null ){
		    	foodListAdapter = new FoodListAdapter(DiaryMealHomeTabs.this,foodList);
		    	setListAdapter(foodListAdapter);
			}
			else
				foodListAdapter.notifyDataSetChanged();
		}

	}
}
