/*
 * Gson target for one center entry in the schedule JSON. Each field is bound by the upper-case key
 * in its SerializedName. RASP becomes a map from keys to WorkoutLine rows, and LinkedHashMap keeps
 * those keys in JSON order.
 */
package ru.evvavo.yogapractika;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Центр йоги в Практике
 */
public class YogaCenter {
    @SerializedName("CENTER_NAME")
    String name;

    @SerializedName("CENTER_ADDRESS")
    String address;

    @SerializedName("CENTER_PHONES")
    String phones;

    @SerializedName("CENTER_STATIONS")
    List<String> metroStations;

    @SerializedName("RASP")
    LinkedHashMap<String, List<WorkoutLine>> schedule;

    static class WorkoutLine {

        @SerializedName("TIME")
        String time;

        @SerializedName("WEEKDAY")
        String weekday;

        @SerializedName("CLASS")
        String classType;

        @SerializedName("PERSON")
        String person;

        @SerializedName("NOTE")
        String note;
    }
}
