/*
 * Converts inputs to kilograms and centimetres and applies one linear formula whose constant
 * depends on sex: -161 for Female and +5 for Male, with a result of 0 for any other value.
 */
package com.valrevan.core.algorithm;

public class REE {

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


        // For a male of 70 kg, 175 cm and age 30: 700 + 1093.75 - 150 + 5 = 1648.75.
        return sex == Sex.Female ? (10 * weightKilogram + 6.25 * heightCM - age * 5 - 161)
                        : sex == Sex.Male ? (10 * weightKilogram + 6.25 * heightCM - age * 5 +5)
                            : 0;

    }

}
