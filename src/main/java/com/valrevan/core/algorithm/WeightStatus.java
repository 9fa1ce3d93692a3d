/*
 * Three results returned by the BMI and body-fat isHealth methods.
 */
package com.valrevan.core.algorithm;

public enum WeightStatus {
    Health,
    Heavy,
    Thin;
}
