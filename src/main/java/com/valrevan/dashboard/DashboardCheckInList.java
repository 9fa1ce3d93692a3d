/*
 * Shows one list row per calendar day from the plan's creation date up to the current diary date,
 * marked with that day's check-in weight and saved calories when a check-in exists; tapping a row
 * opens the diary on that day. Plan data lives in static SambaRepository fields shared with the
 * other dashboard tabs. onCreate either uses that data directly when it is cached for today, or
 * fetches it first and builds the list from the handler callback. DiaryHome.currentDate serves
 * both as the day the cache was loaded for and as the last day listed.
 */
package com.valrevan.dashboard;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevan.GlobalDefinitions;
import com.valrevan.PreferenceDic;
import com.valrevan.R;
import com.valrevan.core.amazon.SimpleDB;
import com.valrevan.core.database.DiaryUtil;
import com.valrevan.core.database.SambaRepository;
import com.valrevan.diary.DiaryHome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DashboardCheckInList extends ListActivity{
    private static final String LOG_TAG = DashboardCheckInList.class.getSimpleName();

    private CheckInListAdapter checkInListAdapter;
    /**
     * Static so other screens can request a redraw; onResume consumes it and clears it, so one
     * request causes one refresh.
     */
    public static boolean requiredRefreshUI= false;
    SharedPreferences userPrefs;
    String FB_ID;
    String UserUUID;

    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_tab_checkinlist);

        userPrefs = getSharedPreferences(PreferenceDic.PREFS_Category_User,MODE_PRIVATE);
        FB_ID = userPrefs.getString(PreferenceDic.PREFS_Key_User_FBID, null);
        UserUUID = userPrefs.getString(PreferenceDic.PREFS_Key_User_UUID, null);

        // The cache counts as valid only when plan data has been loaded and currentDate still
        // equals today's value from DiaryUtil; a new day or an unloaded repository forces a fetch.
        if( SambaRepository.isPlanInfoCached && DiaryHome.currentDate == DiaryUtil.getTodayInMillionSecond() ){
            fillUI();

        }else{
            //=== for amazon web service
            SimpleDB.createAWSCredentials();
            //===========================================================================
            //Show progress dialog
            //===========================================================================
            pd = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.getting_data), true, false);
            // Set before the fetch so that, once the cache is filled, this tab and the other tabs
            // find currentDate equal to today and skip refetching.
            DiaryHome.currentDate = DiaryUtil.getTodayInMillionSecond();

            // The no-argument Handler binds to the looper of the thread running onCreate, the UI
            // thread, so handleMessage may touch views; every branch ends by dismissing the
            // progress dialog.
            SambaRepository.fetchingPlanInformation(new Handler(){
                public void handleMessage(Message msg){
                    // 0: plan info fetched, 1: network error, 2: backend error, 3: data handling error
                    if(msg.what==GlobalDefinitions.NetworkServiceResult_Success ){
                        fillUI();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ClientError ){
                        Toast.makeText(DashboardCheckInList.this, R.string.error_network, Toast.LENGTH_LONG).show();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_ServerError ){
                        Toast.makeText(DashboardCheckInList.this, R.string.error_backend_service, Toast.LENGTH_LONG).show();

                    }else if( msg.what==GlobalDefinitions.NetworkServiceResult_Error ){
                        Toast.makeText(DashboardCheckInList.this, R.string.error_data_handling, Toast.LENGTH_LONG).show();

                    }else{
                        Toast.makeText(DashboardCheckInList.this, R.string.error_program_logic, Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();

                }
            },UserUUID);

        }


    }


    @Override
    public void onResume(){
        super.onResume();
        if(requiredRefreshUI){
            fillUI();
            requiredRefreshUI= false;
        }
    }

    /**
     * Builds the adapter only on the first call; later calls just re-render the rows, so the day
     * range stays as it was first computed while each row rereads its check-in from the
     * repository.
     */
    public void fillUI() {

        if (checkInListAdapter == null) {
            ArrayList<String> dateList = new ArrayList<String>();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(SambaRepository.createDate);
            // Example: createDate at day 1 00:00 and currentDate at day 3 00:00 give three
            // entries, day 1, day 2 and day 3; the bound is inclusive, so the current day is
            // listed.
            while ( cal.getTimeInMillis() <= DiaryHome.currentDate ){
                // Days are stored as millisecond strings and parsed back to long in getView.
                dateList.add(String.valueOf(cal.getTimeInMillis()));
                cal.add(Calendar.DATE, 1);
            }
            checkInListAdapter= new CheckInListAdapter(this, dateList);
            setListAdapter(checkInListAdapter);
        } else {
            checkInListAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onListItemClick(ListView currentListView, View selectedView, int position, long rid) {
        // The tag is the ViewHolder set in getView, whose dateLong holds the day this row was last
        // bound to.
        ViewHolder holder = (ViewHolder)selectedView.getTag();
        Intent intent = new Intent(this, DiaryHome.class);
        // Passes the tapped row's day, in milliseconds, under the key goto_date.
        intent.putExtra("goto_date", holder.dateLong);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private static class CheckInListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> dateList;
        private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MMM/dd");

        public CheckInListAdapter(Context c, ArrayList<String> dateList) {
            mContext = c;
            this.dateList = dateList;

        }
        public int getCount() {
            return dateList.size();
        }
        /**
         * Returns the position itself rather than the date; code that needs the day reads
         * ViewHolder.dateLong instead.
         */
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, taking its ViewHolder from the tag instead of
         * looking the child views up again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.dashboard_listitem_checkin, parent, false);
                holder = new ViewHolder();
                holder.dateView = (TextView)convertView.findViewById(R.id.diary_date);
                holder.weightView = (TextView)convertView.findViewById(R.id.diary_weight);
                holder.saveCalView = (TextView)convertView.findViewById(R.id.diary_savedcal);
                holder.iconView = (ImageView)convertView.findViewById(R.id.line_icon);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            convertView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            String dateString = dateList.get(position);
            long dateLong = Long.parseLong(dateString);
            holder.dateLong= dateLong;

            // A null builder means no check-in is recorded for that day, so the row shows blanks
            // and the other icon.
            DiaryUtil.DailyCheckInBuilder builder = SambaRepository.getDailyCheckinFromMap(dateLong);
            String formatedDate = formatter.format(new Date(dateLong));
            holder.dateView.setText(formatedDate);

            if( builder!=null ){
                holder.weightView.setText(builder.getWeight());
                holder.saveCalView.setText(builder.getSavedCal());
                holder.iconView.setImageResource(R.drawable.ic_menu_mark_min);

            }else{
                // Recycled rows must be overwritten in both branches, or they would keep the
                // previous day's weight and calories.
                holder.weightView.setText(" ");
                holder.saveCalView.setText(" ");
                holder.iconView.setImageResource(R.drawable.ic_menu_set_as);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views and the day the row currently shows; it is filled in getView and
     * read in onListItemClick.
     */
    static class ViewHolder {
        TextView dateView;
        ImageView iconView;
        TextView weightView;
        TextView saveCalView;
        long dateLong;
    }
}
