/*
 * Weight units with pound conversions at 0.45359237 kg per pound, so 150 lb is about 68.04 kg.
 */
package com.valrevan.core.algorithm;

public enum WeightUnit {
    /** KG */
    Kilogram,
    /** lb */
    Pound;

    public static double Kilogram2Ponnd(double weight){
        return Arith.mul(weight,2.20462262d);
    }

    public static double Pound2Kilogram(double weight){
        return Arith.mul(weight,0.45359237d);
    }
}
