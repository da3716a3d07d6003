/*
 * Represents one row of the WORKOUT_TO_ASANAS table through ORM annotations, linking one asana and
 * its duration to a workout. WORKOUT_ID carries an index.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * Общая таблица связи тренировки с позами
 */
@Entity(table = "WORKOUT_TO_ASANAS")
public class WorkoutToAsanas {

    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "ASANA_ID")
    private long asanaId;

    @Column(name = "ASANA_DURATION")
    private int asanaDuration;

    @Column(name = "WORKOUT_ID")
    @Index(name = "WORKOUT_TO_ASANAS_WORKOUT_IDX")
    private long workoutId;

    /**
     * The boxed arguments are unboxed into primitive fields, so passing null for any of them
     * throws NullPointerException.
     */
    public WorkoutToAsanas(Long workoutId, Long asanaId, Integer duration) {
        this.workoutId = workoutId;
        this.asanaId = asanaId;
        this.asanaDuration = duration;
    }

    public WorkoutToAsanas() {

    }

    public long getAsanaId() {
        return asanaId;
    }

    public int getAsanaDuration() {
        return asanaDuration;
    }
}
