/*
 * Converts weight to kilograms and height to centimetres, then divides the weight by the square of
 * the height in metres. isHealth sorts the result into a WeightStatus.
 */
package com.valrevan.core.algorithm;

public class BMI {

    public static double caculate(WeightUnit wUnit, double weight,HeightUnit hUnit, double height){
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

        // For 70 kg and 175 cm, 1.75 squared is 3.0625 and 70 / 3.0625 is about 22.86, which
        // isHealth rates as Health.
        return Arith.div(weightKilogram, Math.pow(Arith.div(heightCM,100d),2),2);
    }


    /**
     * < 18.5 Thin;  18.5 <= bmi < 22.9 Health;  >=22.9 Heavy
     * */
    public static WeightStatus isHealth(double bmi){
        // Only NaN fails all three tests and yields null.
        return (bmi >=18.5d && bmi<22.9d) ? WeightStatus.Health: bmi<18.5d ? WeightStatus.Thin : bmi >= 22.9d ? WeightStatus.Heavy : null;
    }

}
