/*
 * Holds price data read by Gson: each @SerializedName maps a JSON key such as lunch_1 to its
 * field, the month_* keys hold single numbers and the others arrays.
 */
package ru.evvavo.yogapractika;

import com.google.gson.annotations.SerializedName;

public class PractikaPrice {
    @SerializedName("lunch_1")
    int[] lunch1;
    @SerializedName("lunch_4")
    int[] lunch4;
    @SerializedName("standard_4")
    int[] standard4;
    @SerializedName("standard_8")
    int[] standard8;
    @SerializedName("standard_12")
    int[] standard12;
    @SerializedName("mam_1")
    int[] mam1;
    @SerializedName("mam_4")
    int[] mam4;
    @SerializedName("children_1")
    int[] children1;
    @SerializedName("children_8")
    int[] children8;
    @SerializedName("preferential_1")
    int[] preferential1;
    @SerializedName("preferential_8")
    int[] preferential8;
    @SerializedName("therapeutic")
    int[] therapeutic;
    @SerializedName("one_time")
    int[] oneTime;
    @SerializedName("month_1")
    int month1;
    @SerializedName("month_3")
    int month3;
    @SerializedName("month_6")
    int month6;
    @SerializedName("month_12")
    int month12;
    /**
     * Without an annotation Gson matches the JSON key by the field name, introductory.
     */
    int[] introductory;
}
