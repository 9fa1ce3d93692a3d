/*
 * Builds plan figures in kilograms and centimetres: a target weight from a weekly loss rate, and a
 * daily calorie suggestion that chains BMR, DailyRequiredCalorie and DailySuggestedCalorie. The
 * health variant also computes REE and rejects any suggestion below it.
 */
package com.valrevan.core.algorithm;

public class PlanCreationSample {

    /**
     * Divides the weekly rate by 7, multiplies by the days, subtracts the result and rounds to one
     * decimal, so 80 kg at 7 a week for 14 days gives 66.0.
     */
    public static double caculateTargetWeight(double firstday_weight, int lose_weight_rate_a_week, int execution_day) {
        return Arith.round(Arith.sub(firstday_weight, Arith.mul(Arith.div(lose_weight_rate_a_week, 7d, 2),execution_day)),1);
    }


    public static double caculateDailySuggestedCalorieForHealth(Sex sex, int age, double height,double current_weight,
                                                                int lifestyle, double firstday_weight, double target_weight,
                                                                int execution_day){

        double ree = REE.caculate(sex,age,WeightUnit.Kilogram,firstday_weight,HeightUnit.Centimeter,height);

        // The arguments are reordered here because the called method takes execution_day before
        // the two weights.
        double dailySuggestedCal = caculateDailySuggestedCalorie(sex,age,height,current_weight,lifestyle,execution_day,firstday_weight,target_weight);

        // A suggestion below REE throws a RuntimeException instead of returning.
        if(dailySuggestedCal < ree){

            throw new RuntimeException("Daily Suggested Calorie cannot smaller than REE.");
        }

        return dailySuggestedCal;
    }


    public static double caculateDailySuggestedCalorie(Sex sex, int age, double height,double current_weight,
                                                       int lifestyle, int execution_day, double firstday_weight, double target_weight){

        // Energy uses the first-day weight, while the gap to the target is measured from
        // current_weight; the result is rounded to whole calories.
        double bmr = BMR.caculate(sex, age, WeightUnit.Kilogram, firstday_weight, HeightUnit.Centimeter, height);

        double dailyRequiredCalories = DailyRequiredCalorie.caculate(bmr, lifestyle);

        return Arith.round(
                DailySuggestedCalorie.caculate(
                        dailyRequiredCalories,
                        WeightUnit.Kilogram,
                        target_weight,
                        current_weight,
                        execution_day)
                , 0);
    }

}
