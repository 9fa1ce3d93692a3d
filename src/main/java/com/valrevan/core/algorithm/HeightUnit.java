/*
 * Height units with conversions through inches, at 12 inches per foot and 2.54 cm per inch; for
 * example, 6 ft is 72 in, or 182.88 cm.
 */
package com.valrevan.core.algorithm;

public enum  HeightUnit {
    /** CM */
    Centimeter,
    /** FT */
    Foot;

    public static double Centimeter2Foot(double height){
        return Arith.div(Arith.div(height, 2.54, 2), 12, 2);
    }

    public static double Foot2Centimeter(double height){
        return Arith.mul(Arith.mul(height, 12),2.54);
    }
}
