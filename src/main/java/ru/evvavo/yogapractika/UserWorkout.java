/*
 * ORM entity for the USER_WORKOUT table, keeping a row id and the id of the planned workout. The
 * asana list has no column mapping. It is filled through a constructor or setAsanaList and read
 * back as a whole or with left-side asanas filtered out.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Пользовательский комплекс.
 */
@Entity( table = "USER_WORKOUT" )
public class UserWorkout implements WorkoutBase
{
	@Column( name = "ID" )
	@Id
	private long    id;
	/**
	 * planned workout id
	 */
	@Column(name = "WORKOUT_ID")
	private int     workoutId;
	/**
	 * Not a column of USER_WORKOUT. It starts empty with the first two constructors.
	 */
	private List<Asana> asanaList = new ArrayList<Asana>();

	public UserWorkout()
	{
	}

	public UserWorkout( int workoutId )
	{
		this.workoutId = workoutId;
	}

	public UserWorkout( int workoutId, List<Asana> asanaList )
	{
		this.workoutId = workoutId;
		// Stores the given list reference, so later changes by the caller show through
		// getAsanaList. A null list makes getDistinctAsanaList throw.
		this.asanaList = asanaList;
	}

	@Override public long getId()
	{
		return id;
	}

	public int getWorkoutId()
	{
		return workoutId;
	}

	public void setAsanaList( List<Asana> asanaList )
	{
		this.asanaList = asanaList;
	}

	@Override public List<Asana> getAsanaList()
	{
		return asanaList;
	}

	/**
	 * returns asanas without left pairs
	 */
	public List<Asana> getDistinctAsanaList()
	{
		// Builds a new list on each call and keeps the original order. For example, with three
		// asanas where only the second has isLeft() true, the result is the first and the third.
		List<Asana> distinctList = new ArrayList<Asana>();

		for ( Asana asana : asanaList )
		{
			if ( !asana.isLeft() )
			{
				distinctList.add( asana );
			}
		}

		return distinctList;
	}
}
