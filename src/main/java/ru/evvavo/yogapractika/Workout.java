/*
 * ORM entity for the WORKOUT table: id, level, pose type and long flag are columns. asanaList is
 * not mapped and is filled only through setAsanaList; it starts empty.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

import java.util.ArrayList;
import java.util.List;

@Entity(table = "WORKOUT")
public class Workout implements WorkoutBase {

    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "LEVEL")
    private Integer level;

    @Column(name = "POSE_TYPE")
    private Integer poseType;

    @Column(name = "IS_LONG")
    private Boolean isLong;

    private List<Asana> asanaList = new ArrayList<>();

    @Override
    public long getId() {
        // Unboxes the Long id, so the id must be set, as it is for rows loaded from the table,
        // before this is called.
        return id;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getPoseType() {
        return poseType;
    }

    public void setPoseType(Integer poseType) {
        this.poseType = poseType;
    }

    public Boolean isLong() {
        return isLong;
    }

    public void setIsLong(Boolean aLong) {
        isLong = aLong;
    }

    @Override
    public List<Asana> getAsanaList() {
        return asanaList;
    }

    public void setAsanaList(List<Asana> asanaList) {
        this.asanaList = asanaList;
    }

}
