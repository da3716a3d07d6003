/*
 * Shared view of built-in and user workouts: a database id plus the workout's asanas.
 */
package ru.evvavo.yogapractika;

import java.util.List;

public interface WorkoutBase {

    long getId();

    List<Asana> getAsanaList();
}
