/*
 * Carries one workout's settings (level, length, type and a user-made flag) between Android
 * components as a Parcelable. writeToParcel writes four ints in a fixed order. The private Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must always
 * change together.
 */
package ru.evvavo.yogapractika;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Параметры тренировки
 */
public class WorkoutParam implements Parcelable {

    public static final String WORKOUT_PARAM_CODE = "workout_param";

    public static final int LEVEL_BEGINNER = 0;
    public static final int LEVEL_INTERMEDIATE = 1;

    public static final int TYPE_STANDING = 0;
    public static final int TYPE_TWISTS = 1;
    public static final int TYPE_BACK_BENDS = 2;
    public static final int TYPE_RESTORATIVE = 3;

    /**
     * These are the two values isLong can take: true means sixty, false means thirty.
     */
    public static final boolean DURATION_SIXTY = true;
    public static final boolean DURATION_THIRTY = false;

    public int level; //уровень тренировки
    public boolean isLong; //продолжительность тренировки
    public int type; //тип тренировки
    public boolean isUserWorkout; //флаг, что это пользовательская тренировка

    public WorkoutParam() {

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        // Booleans travel as ints, 1 for true and 0 for false. The reader treats only 1 as true.
        dest.writeInt(isLong ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(isUserWorkout ? 1 : 0);
    }

    public static final Parcelable.Creator<WorkoutParam> CREATOR
            = new Parcelable.Creator<WorkoutParam>() {
        public WorkoutParam createFromParcel(Parcel in) {
            return new WorkoutParam(in);
        }

        public WorkoutParam[] newArray(int size) {
            return new WorkoutParam[size];
        }
    };

    /**
     * The read order (level, isLong, type, isUserWorkout) must match writeToParcel; any other
     * order would silently swap values between fields.
     */
    private WorkoutParam(Parcel in) {
        level = in.readInt();
        isLong = in.readInt()  == 1;
        type = in.readInt();
        isUserWorkout = in.readInt() == 1;
    }
}
