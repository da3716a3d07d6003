/*
 * An ORM entity for the MUSIC_TRACK table, holding a generated ID and a FILE_PATH column. The path
 * constructor makes a track to store; the empty one leaves both fields null.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

/**
 * One file of the stored music playlist.
 */
@Entity(table = "MUSIC_TRACK")
public class MusicTrack {

    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "FILE_PATH")
    private String filePath;

    public MusicTrack() {
    }

    public MusicTrack(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
