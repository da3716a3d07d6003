/*
 * ORM entity for the USER_WORKOUT_TO_ASANAS table. Each row links one workout id to one asana id
 * together with a duration. The fields are set only by the three-argument constructor and are
 * exposed through getters.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

@Entity( table = "USER_WORKOUT_TO_ASANAS" )
public class UserWorkoutToAsanas
{
	@Column( name = "ID" )
	@Id
	private long   id;
	/**
	 * The named index on WORKOUT_ID serves lookups of all rows for one workout.
	 */
	@Column (name = "WORKOUT_ID")
	@Index (name = "USER_WORKOUT_TO_ASANAS_WORKOUT_IDX")
	private int    workoutId;
	@Column (name = "ASANA_ID")
	private String asanaId;
	@Column (name = "ASANA_DURATION")
	private int    asanaDuration;

	public UserWorkoutToAsanas()
	{
	}

	public UserWorkoutToAsanas( int workoutId, String asanaId, int asanaDuration )
	{
		this.workoutId = workoutId;
		this.asanaId = asanaId;
		this.asanaDuration = asanaDuration;
	}

	public int getWorkoutId()
	{
		return workoutId;
	}

	public String getAsanaId()
	{
		return asanaId;
	}

	public int getAsanaDuration()
	{
		return asanaDuration;
	}
}
