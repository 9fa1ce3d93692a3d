/*
 * Turns the gap between current and target weight into calories by multiplying the kilogram
 * difference by 7700. One method spreads that total over a number of days to adjust a daily
 * requirement; the others return the total or the per-day figure directly. Each method converts
 * both weights to kilograms and takes the gap as a non-negative difference, and direction is
 * decided by comparing the weights.
 */
package com.valrevan.core.algorithm;

public class DailySuggestedCalorie {

    /**
     * The result is lowered when the target is below the current weight and raised when it is
     * above.
     */
    public static double caculate(double dailyRequiredCal, WeightUnit wUnit, double targetWeight,double currentWeight, double exec_days){

        boolean isReduceWeight = true;

        double targetWeightKilogram = 0;
        double currentWeightKilogram = 0;

        switch (wUnit){
            case Kilogram:
                targetWeightKilogram = targetWeight;
                currentWeightKilogram = currentWeight;
                break;
            case Pound:
                targetWeightKilogram = WeightUnit.Pound2Kilogram(targetWeight);
                currentWeightKilogram = WeightUnit.Pound2Kilogram(currentWeight);
                break;
        }

        double deltaWeight;

        // Comparing the unconverted weights gives the same order as the kilogram values, because
        // both weights go through the same positive factor.
        if(currentWeight >= targetWeight){
            deltaWeight = Arith.sub(currentWeightKilogram,targetWeightKilogram);
        } else {
            deltaWeight = Arith.sub(targetWeightKilogram,currentWeightKilogram);
            isReduceWeight = false;
        }

        // With no weight change or zero days, the requirement passes through unchanged, which also
        // keeps the division below from getting a zero divisor.
        if (deltaWeight == 0 || exec_days == 0)
            return dailyRequiredCal;

        double deltaCal = Arith.mul(deltaWeight, 7700d);

        // Losing 5 kg over 100 days gives 5 * 7700 = 38500, or 385 a day, so a requirement of 2000
        // becomes 1615.
        double dailyReduceCal = Arith.div(deltaCal, exec_days, 2);


        if(isReduceWeight){
            dailyRequiredCal = Arith.sub(dailyRequiredCal,dailyReduceCal);
        } else{
            dailyRequiredCal = Arith.add(dailyRequiredCal,dailyReduceCal);
        }


        return dailyRequiredCal;

    }

    /**
     * Returns the same gap as caculate as the whole 7700-per-kilogram total, which is non-negative
     * whichever way the weight moves.
     */
    public static double getTotalReuqiredAngelCal(WeightUnit wUnit, double targetWeight,double currentWeight){

        double targetWeightKilogram = 0;
        double currentWeightKilogram = 0;

        switch (wUnit){
            case Kilogram:
                targetWeightKilogram = targetWeight;
                currentWeightKilogram = currentWeight;
                break;
            case Pound:
                targetWeightKilogram = WeightUnit.Pound2Kilogram(targetWeight);
                currentWeightKilogram = WeightUnit.Pound2Kilogram(currentWeight);
                break;
        }

        double deltaWeight;

        if(currentWeight >= targetWeight){
            deltaWeight = Arith.sub(currentWeightKilogram,targetWeightKilogram);
        } else {
            deltaWeight = Arith.sub(targetWeightKilogram,currentWeightKilogram);
        }

        return Arith.mul(deltaWeight, 7700d);
    }


    /**
     * Returns that total divided by exec_days, so 38500 over 100 days gives 385.
     */
    public static double getDailyRequiredAngelCal(WeightUnit wUnit, double targetWeight,double currentWeight, double exec_days){
        double targetWeightKilogram = 0;
        double currentWeightKilogram = 0;

        switch (wUnit){
            case Kilogram:
                targetWeightKilogram = targetWeight;
                currentWeightKilogram = currentWeight;
                break;
            case Pound:
                targetWeightKilogram = WeightUnit.Pound2Kilogram(targetWeight);
                currentWeightKilogram = WeightUnit.Pound2Kilogram(currentWeight);
                break;
        }

        double deltaWeight;

        if(currentWeight >= targetWeight){
            deltaWeight = Arith.sub(currentWeightKilogram,targetWeightKilogram);
        } else {
            deltaWeight = Arith.sub(targetWeightKilogram,currentWeightKilogram);
        }

        double deltaCal = Arith.mul(deltaWeight, 7700d);

        return Arith.div(deltaCal, exec_days, 2);

    }

}
