/*
 * Scales a BMR value by a multiplier picked from an integer lifestyle level from 0 to 4.
 */
package com.valrevan.core.algorithm;

public class DailyRequiredCalorie {

    public static double caculate(double bmr, int lifestyle){
        double lifestylePoint;
        switch (lifestyle) {
            case 0:
                lifestylePoint = 1.2d;
                break;
            case 1:
                lifestylePoint = 1.375d;
                break;
            case 2:
                lifestylePoint = 1.55d;
                break;
            case 3:
                lifestylePoint = 1.725d;
                break;
            case 4:
                lifestylePoint = 1.9d;
                break;
            // Values outside 0 to 4 reuse the level 1 multiplier.
            default:
                lifestylePoint = 1.375d;
        }

        // bmr 1500 at level 2 gives 2325.
        return lifestylePoint * bmr;

    }
}
