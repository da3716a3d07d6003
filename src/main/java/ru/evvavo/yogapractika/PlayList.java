/*
 * Builds a per-second schedule for one asana: which audio file starts at each second and which
 * slide to show. Track lengths are measured from the files under Util.getMountPath and laid out in
 * seconds from the start. In repeated mode only a repeat prompt and the closing track are
 * scheduled, with no slides; otherwise description, name, stay and closing tracks are placed and
 * slides follow the description. getAudio and getSlide look up an exact second and give null where
 * nothing starts.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayList {

    public enum Slide {
        first, second, third
    }

    private static final String TAG = "PlayList";
    /**
     * Seconds: start of the repeat prompt in repeated mode, and the lead-in before the description
     * when this asana is not the first.
     */
    private final int FIRST_PAUSE = 3;
    /**
     * Keys are seconds from the playlist start; one entry per key, so two items put on the same
     * second keep only the later one.
     */
    private Map<Integer, String> trackTimeTable;
    private Map<Integer, Slide> slideTimeTable;
    /**
     * Set only by createTrackMap, so it stays 0 in repeated mode or when the mount path is
     * missing.
     */
    private int playlistDuration = 0;
    /**
     * True when the schedule overruns totalDuration even after the stay track is dropped.
     */
    private boolean isPlaylistExpanded = false;

    /**
     * Unset options keep Java defaults: false flags and a totalDuration of 0.
     */
    public static class Builder {
        private Context context;
        private Asana asana;
        private boolean isFirst;
        private boolean isRepeated;
        private boolean isShort;
        private int totalDuration;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAsana(Asana asana) {
            this.asana = asana;
            return this;
        }

        public Builder setFirst(boolean isFirst) {
            this.isFirst = isFirst;
            return this;
        }

        public Builder setTotalDuration(int totalDuration) {
            this.totalDuration = totalDuration;
            return this;
        }

        public Builder setRepeated(boolean isRepeat) {
            this.isRepeated = isRepeat;
            return this;
        }

        public Builder setShort(boolean isShort) {
            this.isShort = isShort;
            return this;
        }

        public PlayList build() {
            return new PlayList(context, asana, isFirst, totalDuration, isRepeated, isShort);
        }
    }

    public PlayList(Context context, Asana asana, boolean isFirst, int totalDuration,
                    boolean isRepeated, boolean isShort) {
        // Repeated mode gets an empty slide map, so getSlide always returns null for it.
        if (isRepeated) {
            createTrackRepeatMap(context, asana, totalDuration);
            slideTimeTable = new HashMap<Integer, Slide>();
        } else {
            createTrackMap(context, asana, isFirst, totalDuration, isShort);
            createSlideMap(context, asana, isFirst);
        }
    }

    public int getPlayListDuration() {
        return playlistDuration;
    }

    public boolean isPlaylistExpanded() {
        return isPlaylistExpanded;
    }

    /**
     * True only for a Russian locale with English instructions chosen; the _en file names are then
     * used.
     */
    private boolean isForceDefaultLocale(Context context) {
        return Util.isRussianLocale(context) && PrefUtils.isEnglishInstructions(context);
    }

    /**
     * The repeat prompt is put at FIRST_PAUSE before the mount check, so it is scheduled even when
     * measuring is impossible. The track at index 3 is placed to end exactly at totalDuration: 60
     * s total with a 7 s track gives key 53.
     */
    private void createTrackRepeatMap(Context context, Asana asana, int totalDuration) {
        trackTimeTable = new HashMap<>();
        List<AsanaMedia> asanaMediaList = asana.getAudioList(Util.isRussianLocale(context),
                isForceDefaultLocale(context));
        String repeatPath = String.format("voice/%s", context.getString(isForceDefaultLocale(context) ?
                R.string.repeat_file_en : R.string.repeat_file));
        trackTimeTable.put(FIRST_PAUSE, repeatPath);
        String mountPath = Util.getMountPath(context);
        if (null == mountPath) {
            Util.showMountError(context);
        } else {
            mountPath += File.separator + asanaMediaList.get(3).getPath();
            int fourthDuration = getTrackDuration(mountPath);
            trackTimeTable.put(totalDuration - fourthDuration, asanaMediaList.get(3).getPath());
        }
    }

    /**
     * Example, not first, with description 10 s, name 2 s, stay 20 s, closing 5 s and
     * totalDuration 45: states sum to 3+10+2+2+20+5 = 42, which fits, so the keys are description
     * 3, name 13, stay 17 and closing 45-5 = 40, and playlistDuration is 42. With totalDuration 30
     * the stay is dropped, the sum 22 fits, and closing starts at 25; with totalDuration 20 the
     * sum 22 still overruns, the playlist is expanded and closing starts at 22-5 = 17.
     */
    private void createTrackMap(Context context, Asana asana, boolean isFirst, int totalDuration,
                                boolean isShort) {
        trackTimeTable = new HashMap<Integer, String>();
        List<AsanaMedia> asanaMediaList = asana.getAudioList(Util.isRussianLocale(context),
                isForceDefaultLocale(context));
        // indexes in the audio list
        int desc = 0;
        int name = 1;
        int stay = 2;
        int close = 3;
        int currentTime = 0;
        String mountPath = Util.getMountPath(context);
        if (null == mountPath) {
            Util.showMountError(context);
        } else {
            // pause before start track
            if (!isFirst) {
                currentTime += FIRST_PAUSE;
            }
            int descDuration = getTrackDuration(mountPath + File.separator + asanaMediaList.get(desc).getPath());
            int nameDuration = getTrackDuration(mountPath + File.separator + asanaMediaList.get(name).getPath());
            // Generic stay prompt used in short mode in place of the asana's own stay track.
            String dirPauseFile = String.format("voice/%s", context.getString(
                    isForceDefaultLocale(context) ? R.string.stay_file_en : R.string.stay_file));
            int dirPause = isShort ? getTrackDuration(mountPath + File.separator + dirPauseFile) :
                    getTrackDuration(mountPath + File.separator + asanaMediaList.get(stay).getPath());
            int closeDuration = getTrackDuration(mountPath + File.separator + asanaMediaList.get(close).getPath());
            // start pause, desc, name, pause after name, stay, close
            int[] states = new int[6];
            states[0] = currentTime;
            states[1] = descDuration;
            states[2] = nameDuration;
            states[3] = 2;
            states[4] = dirPause;
            states[5] = closeDuration;
            // drop the 'stay' track if everything doesn't fit
            if (calculateSum(states) > totalDuration) {
                states[4] = 0;
                // Expanded only if the plan still overruns without the stay track;
                // playlistDuration then exceeds totalDuration.
                isPlaylistExpanded = calculateSum(states) > totalDuration;
            } else {
                isPlaylistExpanded = false;
            }
            playlistDuration = calculateSum(states);
            trackTimeTable.put(currentTime, asanaMediaList.get(desc).getPath());
            currentTime += states[1];
            // A zero duration, as getTrackDuration returns for an unreadable file, skips the track
            // and, for the name, its 2-second gap too.
            if (states[2] > 0) {
                trackTimeTable.put(currentTime, asanaMediaList.get(name).getPath());
                currentTime += states[2] + states[3];
            }
            if (states[4] > 0) {
                trackTimeTable.put(currentTime, isShort ? dirPauseFile :
                        asanaMediaList.get(stay).getPath());
            }
            if (states[5] > 0) {
                // The closing start is measured back from the end, not from the previous track:
                // from totalDuration, or from playlistDuration when the playlist is expanded.
                currentTime = (isPlaylistExpanded ? playlistDuration : totalDuration) - states[5];
                trackTimeTable.put(currentTime, asanaMediaList.get(close).getPath());
            }
        }
    }

    /**
     * Slide times follow the description track plus the lead-in: a 10 s description when not first
     * gives first at 13, second at 18 and, with more than two images, third at 23. Second 0 shows
     * second for exactly two images and third for any other count; with no mount path only that
     * entry exists.
     */
    private void createSlideMap(Context context, Asana asana, boolean isFirst) {
        slideTimeTable = new HashMap<Integer, Slide>();
        final int shiftSeconds = 5;
        int currentTime = 0;
        List<AsanaMedia> imageList = asana.getImageList();
        slideTimeTable.put(currentTime, 2 == imageList.size() ? Slide.second : Slide.third);
        List<AsanaMedia> asanaMediaList = asana.getAudioList(Util.isRussianLocale(context),
                isForceDefaultLocale(context));
        String mountPath = Util.getMountPath(context);
        if (null == mountPath) {
            Util.showMountError(context);
        } else {
            mountPath += File.separator + asanaMediaList.get(0).getPath();
            int descDuration = getTrackDuration(mountPath);
            if (!isFirst) {
                descDuration += FIRST_PAUSE;
            }
            slideTimeTable.put(descDuration, Slide.first);
            descDuration += shiftSeconds;
            slideTimeTable.put(descDuration, Slide.second);
            if (imageList.size() > 2) {
                descDuration += shiftSeconds;
                slideTimeTable.put(descDuration, Slide.third);
            }
        }
    }

    /**
     * Exact match only: a tick sequence that skips a key never returns that track.
     */
    public String getAudio(int currentTick) {
        return (trackTimeTable.containsKey(currentTick)) ? trackTimeTable.get(currentTick) : null;
    }

    public Slide getSlide(int currentTick) {
        return (slideTimeTable.containsKey(currentTick)) ? slideTimeTable.get(currentTick) : null;
    }

    /**
     * Returns the track length in whole seconds, rounded up: 2500 ms gives 3.
     */
    private int getTrackDuration(String filePath) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        File dataFile = new File(filePath);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(dataFile);
            metaRetriever.setDataSource(inputStream.getFD());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int seconds = 0;
        try {
            // Float division keeps the fraction for ceil. A null or non-numeric duration, as from
            // a file that failed to open, makes Long.parseLong throw NumberFormatException and
            // leaves 0.
            seconds = (int) Math.ceil(Long.parseLong(duration) / 1000.0f);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    private int calculateSum(int[] states) {
        int sum = 0;
        for (int state : states) {
            sum += state;
        }
        return sum;
    }
}
