/*
 * Persistent record of one asana, mapped by the ORM annotations to table ASANA, with ids, English
 * and Russian names, a left-side flag and a list of AsanaMedia. The media list, duration and
 * originalAsanaId carry no column annotations. getImageList and getAudioList filter the media list
 * by MIME type, and for audio also by file-name suffix against the locale flags. Both return new
 * lists sorted by path through AsanaMedia.compareTo. Equality rests on asanaId alone, and the copy
 * constructor gives the copy its own media list.
 */
package ru.evvavo.yogapractika;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Entity(table = "ASANA")
public class Asana {
    private final static String TAG = "Asana";

    @Column(name = "ID")
    @Id
    private Long id;

    @Column(name = "ASANA_ID")
    @Index(name = "ASANA_ID_IDX")
    private String asanaId;

    @Column(name = "NAME")
    private String asanaName;

    @Column(name = "NAME_RU")
    private String asanaRussianName;

    @Column(name = "IS_LEFT")
    private Boolean isLeft;

    /**
     * Starts empty, so the media filters return empty lists until media is set.
     */
    private List<AsanaMedia> asanaMediaList = new ArrayList<>();

    private long originalAsanaId = 0;

    private int duration;

    public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Unboxes the Long id, so a null id throws NullPointerException here.
	 */
	public long getId() {
		return id;
	}

	public String getAsanaId() {
        return asanaId;
    }

	public void setAsanaId(String asanaId) {
		this.asanaId = asanaId;
	}

	public String getAsanaName() {
        return asanaName;
    }

	public void setAsanaName(String asanaName) {
		this.asanaName = asanaName;
	}

	public String getAsanaRussianName() {
		return asanaRussianName;
	}

	public void setAsanaRussianName(String asanaRussianName) {
		this.asanaRussianName = asanaRussianName;
	}

	public Boolean isLeft() {
        return isLeft;
    }

	public void setIsLeft(Boolean isLeft) {
		this.isLeft = isLeft;
	}

	public List<AsanaMedia> getAsanaMediaList() {
        return asanaMediaList;
    }

	public void setAsanaMediaList(List<AsanaMedia> asanaMediaList) {
		this.asanaMediaList = asanaMediaList;
	}

	/**
	 * Keeps only entries whose type equals MIME_IMAGE and sorts them by path ascending.
	 * AsanaBaseViewHolder then shows the last image in this order.
	 */
	public List<AsanaMedia> getImageList() {
        List<AsanaMedia> imageList = new ArrayList<>();
        for (AsanaMedia asanaMedia : asanaMediaList) {
            if (AsanaMedia.MIME_IMAGE.equals(asanaMedia.getMimeType())) {
                imageList.add(asanaMedia);
            }
        }
        Collections.sort(imageList);
        return imageList;
    }

    /**
     * Chooses audio by suffix. Russian locale without forcing keeps paths not ending in "_EN.mp3";
     * Russian locale with forcing, or any other locale, keeps only "_EN.mp3" paths. Example: with
     * "a.mp3" and "a_EN.mp3", (true, false) returns "a.mp3", while (true, true) or (false, either)
     * returns "a_EN.mp3".
     */
    public List<AsanaMedia> getAudioList(boolean isRussianLocale, boolean isForceDefaultLocale) {
        List<AsanaMedia> audioList = new ArrayList<>();
        for (AsanaMedia asanaMedia : asanaMediaList) {
            boolean isAudio = AsanaMedia.MIME_AUDIO.equals(asanaMedia.getMimeType());
            String path = asanaMedia.getPath();
            boolean isLocaleMatch = isRussianLocale && isForceDefaultLocale && path.endsWith("_EN.mp3")
                    || isRussianLocale && !isForceDefaultLocale && !path.endsWith("_EN.mp3")
                    || !isRussianLocale && path.endsWith("_EN.mp3");

            if (isAudio && isLocaleMatch) {
                audioList.add(asanaMedia);
            }
        }
        Collections.sort(audioList);
        return audioList;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getOriginalAsanaId() {
        return originalAsanaId;
    }

    public void setOriginalAsanaId(long originalAsanaId) {
        this.originalAsanaId = originalAsanaId;
    }

    @Override
    public String toString() {
        return asanaName;
    }

	@Override
	public boolean equals(Object object) {
		// Compares only asanaId, so this object's asanaId must be non-null or a
		// NullPointerException follows.
		return object instanceof Asana && getAsanaId().equals(((Asana) object).getAsanaId());
	}

    public Asana() {
	}

    /**
     * Copy constructor.
     * @param asana
     */
    public Asana(Asana asana) {
        this.id = asana.id;
        this.asanaId = asana.asanaId;
        this.asanaName = asana.asanaName;
        this.asanaRussianName = asana.asanaRussianName;
        this.isLeft = asana.isLeft;
        // A new list holds the same AsanaMedia objects, so adding or removing media on one copy
        // does not change the other.
        this.asanaMediaList = new ArrayList<>(asana.asanaMediaList);
        this.duration = asana.duration;
        this.originalAsanaId = asana.originalAsanaId;
    }
}
