/*
 * The int valueOf maps 0 to Female, 1 to Male and anything else to null.
 */
package com.valrevan.core.algorithm;

public enum Sex {
    Male,
    Female;

    public static Sex valueOf(int sex){
        return sex == 0 ? Female
                : sex ==1? Male
                : null;
    }
}
