/*
 * Computes a whole-year age by comparing a birth date with the current date and time from
 * Calendar.getInstance. The millis overload splits a timestamp into calendar fields and passes
 * them to the field-based version, which logs its input and result.
 */
package com.valrevan.core.algorithm;

import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AgeCalculation {

    private static final String LOG_TAG = AgeCalculation.class.getSimpleName();


    /**
     * month uses java.util.Calendar numbering, starting at 0 for January, because it goes straight
     * into GregorianCalendar.
     */
    public static int calculateAgeYears(int year,int month,int day) {
        Log.d(LOG_TAG, "calculateAgeYears: year=" + year + ", month=" + month + ", day=" + day);
        int ageYears = 0;
        Calendar cd = Calendar.getInstance();//当前日期
        Calendar bd = new GregorianCalendar(year,month,day);//生日
        ageYears = cd.get(Calendar.YEAR)-bd.get(Calendar.YEAR);//年之差
        //计算月之差  生日大于当前则需要减一岁
        if(cd.before(new GregorianCalendar(cd.get(Calendar.YEAR),month,day))){
            ageYears -= 1;
            int m = 12-(bd.get(Calendar.MONTH)+1) + bd.get(Calendar.MONTH);
            int d = 0;
            if(day>cd.get(Calendar.DAY_OF_MONTH)) d = day-cd.get(Calendar.DAY_OF_MONTH);
            else if(day < cd.get(Calendar.DAY_OF_MONTH)) d=  cd.get(Calendar.DAY_OF_MONTH)-day;
        } else if(cd.after(new GregorianCalendar(cd.get(Calendar.YEAR),month,day))){ //当前日期大于生日
            int m =  cd.get(Calendar.MONTH) - bd.get(Calendar.MONTH);

            int d = 0;
            if(day>cd.get(Calendar.DAY_OF_MONTH)) d = day-cd.get(Calendar.DAY_OF_MONTH) - day;
            else if(day < cd.get(Calendar.DAY_OF_MONTH)) d =  cd.get(Calendar.DAY_OF_MONTH)-day;
        } else { //当前日期等于生日  计算成年岁数

            ageYears = cd.get(Calendar.YEAR)-bd.get(Calendar.YEAR);
        }
        Log.d(LOG_TAG, "calculateAgeYears: ageYears=" + ageYears);
        return ageYears;
    }

    public static int calculateAgeYears(long birthDateInMillis){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birthDateInMillis);
        return calculateAgeYears(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
    }

}
