/*
 * Converts weight and height to kilograms and centimetres, then applies a linear formula in
 * weight, height and age whose coefficients depend on sex. PlanCreationSample feeds the result
 * into its daily calorie chain.
 */
package com.valrevan.core.algorithm;

public class BMR {

    public static double caculate(Sex sex, int age, WeightUnit wUnit, double weight, HeightUnit hUnit, double height){

        double weightKilogram = 0;
        double heightCM = 0;

        switch (wUnit){
            case Kilogram:
                weightKilogram = weight;
                break;
            case Pound:
                weightKilogram = WeightUnit.Pound2Kilogram(weight);
                break;
        }

        switch (hUnit){
            case Centimeter:
                heightCM = height;
                break;
            case Foot:
                heightCM = HeightUnit.Foot2Centimeter(height);
                break;
        }


        // For a male of 70 kg, 175 cm and age 30: 959 + 875 - 204 + 66 = 1696. A null sex yields
        // 0.
        return sex == Sex.Male ? 13.7d * weightKilogram + 5d * heightCM -6.8d * age +66d
               : sex == Sex.Female ? 9.6d * weightKilogram + 1.8d * heightCM -4.7d * age +655d
                : 0d;

    }
}
