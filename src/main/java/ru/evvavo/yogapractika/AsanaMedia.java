/*
 * Persistent record of one media file, mapped to table ASANA_MEDIA and tied to an asana by
 * asanaId, with a MIME type and a path. compareTo orders records by path, which is how Asana sorts
 * its image and audio lists. MIME_IMAGE and MIME_AUDIO are the type strings those filters compare
 * against.
 */
package ru.evvavo.yogapractika;

import android.support.annotation.NonNull;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

@Entity(table = "ASANA_MEDIA")
public class AsanaMedia implements Comparable<AsanaMedia> {
    @Column(name = "ID")
    @Id
    private Long id;

    @Column(name = "ASANA_ID")
    @Index(name = "ASANA_ID_IDX")
    private String asanaId;

    @Column(name = "MIME_TYPE")
    private String mimeType;

    @Column(name = "PATH")
    private String path;

    public final static String MIME_IMAGE = "image/jpeg";
    public final static String MIME_AUDIO = "audio/mpeg";

    public AsanaMedia() {
    }

    public AsanaMedia(String asanaId, String mimeType, String path) {
        this.asanaId = asanaId;
        this.mimeType = mimeType;
        this.path = path;
    }

    @Override
    public int compareTo(@NonNull AsanaMedia asanaMedia) {
        // Plain case-sensitive String ordering, so "img_10" sorts before "img_2". A null path on
        // either side throws NullPointerException.
        return this.path.compareTo(asanaMedia.path);
    }

    public String getAsanaId() {
        return asanaId;
    }

    public void setAsanaId(String asanaId) {
        this.asanaId = asanaId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
