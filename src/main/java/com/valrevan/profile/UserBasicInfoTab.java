/*
 * Collects the user's height, weight, birth date, sex and lifestyle for a weight plan, prefilled
 * from SambaRepository's static fields, then hands off to MakePlan. The height and weight fields
 * hold seek-bar progress, not real values: height minus 140, and weight in tenths minus 350.
 * onResume may fetch the plan information, copies the repository fields into these offsets and
 * calls fillUI, which pushes them into the widgets. The seek bar listeners, the plus/minus buttons
 * and the date picker keep the fields in step with the user's edits. goNextStep writes the values
 * back to SambaRepository and preferences, hands them to SimpleDB and starts MakePlan. A RESULT_OK
 * from MakePlan is passed on to this activity's caller.
 */
package com.valrevan.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.algorithm.Arith;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.DiaryHome;
import com.valrevan.plan.MakePlan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UserBasicInfoTab extends TrackedActivity implements PreferenceDic {
    private static final String LOG_TAG = UserBasicInfoTab.class.getSimpleName();
    public static final int Activity_Result_CREATE_PLAN = 0;
    /**
     * Fallback birth date, used when birthDate is 0. mMonth follows Calendar's zero-based months,
     * so 1 is February.
     */
    private int mYear = 1975;
    private int mMonth = 1;
    private int mDay = 1;
    /**
     * Epoch milliseconds. 0 means no birth date is known.
     */
    private long birthDate = 0;
    /**
     * Height seek-bar progress, which is the shown height minus height_baseline. onResume
     * overwrites it before the first fillUI.
     */
    private int height = 140;
    /**
     * Weight seek-bar progress, which is weight times 10 minus weight_baseline. For example, 65.0
     * becomes 650 − 350 = 300.
     */
    private double weight = 350;
    private int lifestyle = 0;
    private int sex = 0;
    static final int weight_baseline = 350;
    static final int height_baseline = 140;
    SeekBar age_SeekBar;
    SeekBar height_SeekBar;
    SeekBar weight_SeekBar;
    Spinner spinner;
    TextView weight_input_view;
    TextView age_input_view;
    TextView height_input_view;
    TextView birth_input_view;
    RadioGroup sexRadioGroup;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    SharedPreferences userPrefs;
    SharedPreferences planPrefs;
    /**
     * True when the caller passed "recreate.plan". goNextStep then sends no oldPlanUUID to
     * MakePlan.
     */
    private boolean isRecreatePlan;
    String FB_ID;
    String UserUUID;
    
    private ProgressDialog pd;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.profile_tab_basicinfo);

        planPrefs = getSharedPreferences(PREFS_Category_WeightPlan, MODE_PRIVATE);
        userPrefs = getSharedPreferences(PREFS_Category_User, MODE_PRIVATE);
        FB_ID = userPrefs.getString(PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PREFS_Key_User_UUID, null);
        
        spinner = (Spinner) findViewById(R.id.lifestyle_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.lifestyle_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        
        height_SeekBar = (SeekBar) findViewById(R.id.height_input);
        height_SeekBar.setOnSeekBarChangeListener(new Height_input_handler());

        weight_SeekBar = (SeekBar) findViewById(R.id.weight_input);
        weight_SeekBar.setOnSeekBarChangeListener(new Weight_input_handler());

        age_input_view = (TextView) findViewById(R.id.age_input_view);
        height_input_view = (TextView) findViewById(R.id.height_input_view);
        weight_input_view = (TextView) findViewById(R.id.weight_input_view);
        birth_input_view = (TextView) findViewById(R.id.birth_input_view);
        
        sexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
        maleRadio = (RadioButton) findViewById(R.id.maleRadio);
        femaleRadio = (RadioButton) findViewById(R.id.femaleRadio);
        // Female is checked by default, which matches the initial sex of 0.
        sexRadioGroup.check(femaleRadio.getId());
        sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // sex is 1 for the male button and 0 for anything else. This is the encoding
                // fillUI and PlanHome read back.
                if(maleRadio.getId() == checkedId){
                    sex=1;
                } else {
                    sex=0;
                }
            }
        }
        );
        
        Log.d("Tag1","UserBasicInfo!!!!");
    }
    
    
    @Override
    public void onResume(){
        super.onResume();
        
        Intent intent = getIntent();
        if (intent != null){
            // Read on every resume, so it follows the intent this activity was started with.
            isRecreatePlan = intent.getBooleanExtra("recreate.plan", false);
        }

        
        // Fetches only when the cache is stale, a plan exists and no fetch of an earlier resume is
        // still running. The handler later overwrites the fields that the code below fills in
        // straight away.
        if (!SambaRepository.isPlanInfoCached && (pd == null || !pd.isShowing())){
            // With no plan created there is nothing to fetch, and the code below fills the widgets
            // from whatever the repository holds.
            if(planPrefs.getBoolean(PREFS_Key_WeightPlan_isCreated, false)){
                //user has created his plan, use it!
                pd = ProgressDialog.show(this, getString(R.string.please_wait),
                    getString(R.string.getting_data), true, false);
                
                // Sets DiaryHome's static current date to today in milliseconds before the fetch.
                DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();

                SambaRepository.fetchingPlanInformation(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // On success the offsets are rebuilt from the fetched values. For example,
                        // height 170 gives progress 30, and weight 65.5 gives 655 − 350 = 305.
                        if (msg.what==GlobalDefinitions.NetworkServiceResult_Success){
                            height = SambaRepository.height - height_baseline;
                            weight = SambaRepository.weight*10 - weight_baseline;
                            lifestyle = SambaRepository.lifestyle;
                            sex = SambaRepository.sex;
                            birthDate = SambaRepository.birthDate;
                            fillUI();
                        } else if (msg.what==GlobalDefinitions.NetworkServiceResult_ClientError){
                            Toast.makeText(UserBasicInfoTab.this, 
                                    R.string.error_network, Toast.LENGTH_LONG).show();
                        } else if (msg.what==GlobalDefinitions.NetworkServiceResult_ServerError){
                            Toast.makeText(UserBasicInfoTab.this, 
                                    R.string.error_backend_service, Toast.LENGTH_LONG).show();
                        } else if (msg.what!=GlobalDefinitions.NetworkServiceResult_Error){
                            Toast.makeText(UserBasicInfoTab.this, 
                                    R.string.error_program_logic, Toast.LENGTH_LONG).show();
                        }
                        if (pd != null)
                            pd.dismiss();
                    }
                }, UserUUID);
                
            }
        }

        // A stored 0 means no value, so progress becomes 0 and not 0 − 140 = −140. The widgets
        // then show the baselines, 140 and 35.0.
        if (SambaRepository.height == 0)  height = 0;
        else    height = SambaRepository.height - height_baseline;
        if (SambaRepository.weight == 0) weight = 0;
        else    weight = SambaRepository.weight*10 - weight_baseline;
        lifestyle = SambaRepository.lifestyle;
        sex = SambaRepository.sex;
        birthDate = SambaRepository.birthDate;
        fillUI();

    }
    

    /**
     * When setProgress changes a bar's progress, the seek bar listeners also fire and copy that
     * progress back into height or weight.
     */
    private void fillUI(){
        height_SeekBar.setProgress(height);
        weight_SeekBar.setProgress((int)weight);
        spinner.setSelection(lifestyle);
        height_input_view.setText(String.valueOf(height+height_baseline));
        // Turns the progress back into the shown weight, (progress + 350) divided by 10. For
        // example, 305 becomes 65.5.
        weight_input_view.setText(String.valueOf(Arith.div(weight+weight_baseline,10,1)));
        if (sex==1){
            sexRadioGroup.check(maleRadio.getId());
        } else {
            sexRadioGroup.check(femaleRadio.getId());
        }
        spinner.setSelection(lifestyle);

        Calendar c = Calendar.getInstance();
        // A known birth date sets the picker fields. With no birth date, the fallback
        // mYear/mMonth/mDay date is put on a calendar that keeps the current time of day.
        if (birthDate!=0){
            c.setTimeInMillis(birthDate);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            Log.d("birthDate!=0", "birthDate=" + birthDate + ", mYear=" 
                    +mYear + ", mMonth=" + mMonth + ", mDay="+mDay);
        } else {
            Log.d("birthDate==0", "mYear=" + mYear + ", mMonth=" +
            mMonth + ", mDay="+mDay);
            c.set(mYear, mMonth, mDay);
        }
        // After this line birthDate holds a real date even when it started at 0, so goNextStep
        // stores the fallback date if the user never picks one.
        birthDate = c.getTimeInMillis();
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MMM/dd");
        String formattedDate = formatter.format(c.getTime());
        birth_input_view.setText(formattedDate);
    }
    
    public void goPickBirthday( View view) {
        // The id is not used: onCreateDialog always builds a date picker.
        showDialog(1);
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        // monthOfYear is zero-based, like the Calendar month. The calendar keeps the current time
        // of day, so birthDate carries it as well.
        public void onDateSet(DatePicker view, int year, 
                int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            Calendar c = Calendar.getInstance();
            c.set(mYear, mMonth, mDay);
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MMM/dd");
            String formattedDate = formatter.format(c.getTime());
            birth_input_view.setText(formattedDate);
            birthDate = c.getTimeInMillis();
        }
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog is built once and then reused. onPrepareDialog resets it to the
        // current fields each time it is shown.
        return new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
    }
    
    public void goPrevious( View view){
        // RESULT_CANCELED makes PlanHome finish as well.
        setResult(RESULT_CANCELED, null);
        finish();
    }
    
    
    /**
     * Saves the inputs and moves on to MakePlan. The values come from the seek bars and spinner,
     * not from the height and weight fields.
     */
    public void goNextStep( View view){
        // store values to preference
        Log.i(LOG_TAG, "Going to finish UserBasicInfo.");
        SharedPreferences settings = getSharedPreferences(PREFS_Category_WeightPlan, 
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // While this flag stays set, each start of PlanHome routes the user back to this screen.
        editor.putBoolean(PREFS_Key_WeightPlan_isUpdating, true);
        editor.commit();
        
        // Marks the cache stale so later screens refetch instead of trusting old plan data.
        SambaRepository.isPlanInfoCached=false;
        SambaRepository.weight = Arith.div(weight_SeekBar.getProgress() + weight_baseline, 10, 1);
        SambaRepository.height = height_SeekBar.getProgress() + height_baseline;
        SambaRepository.birthDate = birthDate;
        // For an ArrayAdapter the item id equals the position, so this stores the lifestyle index
        // that PlanHome uses with lifestyle_array.
        SambaRepository.lifestyle = (int)spinner.getSelectedItemId();
        SambaRepository.sex = sex;
        //set data into SimpleDB
        Map<String, String> attributeMap = new HashMap<String,String>();
        attributeMap.put("Weight", String.valueOf(SambaRepository.weight));  
        attributeMap.put("Height", String.valueOf(SambaRepository.height));
        attributeMap.put("BirthdayInMillion", String.valueOf(birthDate));
        attributeMap.put("Sex", String.valueOf(sex));
        attributeMap.put("Lifestyle", String.valueOf(spinner.getSelectedItemId()));
        attributeMap.put("Sex", String.valueOf(sex));
        Log.d(LOG_TAG, "EntryPoint.UserUUID="+UserUUID);
        Log.d(LOG_TAG, "attributeMap="+attributeMap);
        // A failure is only logged, and MakePlan is still started.
        try {
            SimpleDB.createAttributesForItem_async("User", UserUUID, attributeMap);
        }catch (Exception ex){
            Log.d(LOG_TAG, "Exception:", ex);
        }
        
        Intent intent = new Intent(this, MakePlan.class);
        // Except when recreating, MakePlan receives the current plan's UUID as oldPlanUUID.
        if (!isRecreatePlan){
        	Bundle bundle = new Bundle();
            bundle.putString("oldPlanUUID", SambaRepository.currentPlanUUID);
            intent.putExtras(bundle);

        }
        startActivityForResult(intent, Activity_Result_CREATE_PLAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is passed back and this screen closes, so PlanHome receives RESULT_OK and
        // fills its views. Any other result leaves this screen open for further edits.
        if (requestCode == Activity_Result_CREATE_PLAN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                //means user cancel
                return;
            }
        }
    }
    
    /**
     * The value is read back from the bar, which keeps the field in the bar's range. At progress
     * 0, a decrement gives −1, the bar stays at 0 and height returns to 0.
     */
    public void goDecreaseHeight(View view) {
        height--;
        height_SeekBar.setProgress(height);
        height = height_SeekBar.getProgress();
        height_input_view.setText(String.valueOf(height+height_baseline));
    }
    
    public void goIncreaseHeight(View view) {
        height++;
        height_SeekBar.setProgress(height);
        height = height_SeekBar.getProgress();
        height_input_view.setText(String.valueOf(height+height_baseline));
    }
    
    /**
     * One step is 0.1 of shown weight. Reading the bar back clamps the field in the same way as
     * for height.
     */
    public void goDecreaseWeight(View view) {
        weight--;
        weight_SeekBar.setProgress((int)weight);
        weight = weight_SeekBar.getProgress();
        weight_input_view.setText(String.valueOf(Arith.div(weight+weight_baseline,10,1)));
    }
    
    public void goIncreaseWeight(View view) {
        weight++;
        weight_SeekBar.setProgress((int)weight);
        weight = weight_SeekBar.getProgress();
        weight_input_view.setText(String.valueOf(Arith.div(weight+weight_baseline,10,1)));
    }

    /**
     * Shows the raw progress as the age text.
     */
    private class Age_input_handler implements
            SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            age_input_view.setText(String.valueOf(progress));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * Keeps height equal to the bar's progress on drags and on programmatic changes, and shows
     * progress + 140.
     */
    private class Height_input_handler implements
            SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            height = progress;
            height_input_view.setText(String.valueOf(progress+height_baseline));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * Keeps weight equal to the progress and shows (progress + 350) / 10. For example, 300 shows
     * 65.0.
     */
    private class Weight_input_handler implements
            SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            weight = progress;
            weight_input_view.setText(String.valueOf(Arith.div(progress+weight_baseline,10,1)));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * A selection changes no field here, because goNextStep reads the spinner directly. Only
     * losing the selection shows a toast.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(parent.getContext(), "The lifestyle is not selected!!!", Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismisses a fetch dialog that may still be showing, so the destroyed activity does not
        // keep its window.
        if (pd != null)
            pd.dismiss();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
}
