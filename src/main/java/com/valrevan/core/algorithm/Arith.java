/*
 * Static helpers that do double arithmetic through BigDecimal. Each operand is taken in its
 * decimal string form, not its exact binary value, so add(0.1, 0.2) gives 0.3.
 */
package com.valrevan.core.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles: each operand goes through its decimal string, so 0.1 + 0.2 is 0.3.
 * Divisions and rounding are HALF_UP.
 */
public class Arith {

    /**
     * Decimal places for div without a scale, so div(1, 3) gives 0.3333333333.
     */
    private static final int DEF_DIV_SCALE = 10;

    private Arith() {
    }

    public static double add(double v1, double v2) {
        return decimal(v1).add(decimal(v2)).doubleValue();
    }

    public static double sub(double v1, double v2) {
        return decimal(v1).subtract(decimal(v2)).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return decimal(v1).multiply(decimal(v2)).doubleValue();
    }

    public static double div(double v1, double v2) {
        return div(v1, v2, DEF_DIV_SCALE);
    }

    public static double div(double v1, double v2, int scale) {
        return decimal(v1).divide(decimal(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * round(2.345, 2) gives 2.35, because 2.345 is taken as written.
     */
    public static double round(double v, int scale) {
        return decimal(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * NaN and infinities have no BigDecimal form and throw here, and a zero divisor makes divide
     * throw ArithmeticException.
     */
    private static BigDecimal decimal(double v) {
        return new BigDecimal(Double.toString(v));
    }
}
