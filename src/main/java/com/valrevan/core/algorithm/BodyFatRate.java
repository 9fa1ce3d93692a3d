/*
 * Classifies an integer body-fat percentage as Thin, Health or Heavy against a band chosen by sex
 * and by whether age is at most 30.
 */
package com.valrevan.core.algorithm;

public class BodyFatRate {

    /**
     * Any sex other than Male, null included, takes the second set of bands. Bounds are inclusive,
     * so for a male aged 30 both 14 and 20 are Health, 13 is Thin and 21 is Heavy.
     */
    public static WeightStatus isHealth(Sex sex,int age,int FatRateValue){
        if(sex == Sex.Male){
            if(age <= 30){
                if(FatRateValue >= 14 && FatRateValue<=20){
                    return WeightStatus.Health;
                } else if(FatRateValue < 14){
                    return WeightStatus.Thin;
                } else if(FatRateValue > 20){
                    return WeightStatus.Heavy;
                }
            } else {
                if(FatRateValue >= 17 && FatRateValue<=23){
                    return WeightStatus.Health;
                } else if(FatRateValue < 17){
                    return WeightStatus.Thin;
                } else if(FatRateValue > 23){
                    return WeightStatus.Heavy;
                }
            }
        } else {
            if(age <= 30){
                if(FatRateValue >= 17 && FatRateValue<=24){
                    return WeightStatus.Health;
                } else if(FatRateValue < 17){
                    return WeightStatus.Thin;
                } else if(FatRateValue > 24){
                    return WeightStatus.Heavy;
                }
            } else {
                // From age 31 the healthy band moves up by three points, giving 20 to 27 here
                // against 17 to 24 at 30 or below.
                if(FatRateValue >= 20 && FatRateValue<=27){
                    return WeightStatus.Health;
                } else if(FatRateValue < 20){
                    return WeightStatus.Thin;
                } else if(FatRateValue > 27){
                    return WeightStatus.Heavy;
                }
            }
        }
        return null;
    }

}
