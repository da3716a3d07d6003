/*
 * Runs a background audio service with two MediaPlayers: one plays spoken tracks loaded by file
 * path, the other loops a list of music files. It also runs a one-second counter that it
 * broadcasts locally to the app. Intents reaching onStartCommand are dispatched by action to the
 * process methods, which, together with the player callbacks, move mState among Stopped,
 * Preparing, Playing, Paused and PlayingGap. Audio focus is requested before playback, and losing
 * it ducks or pauses both players. VolumeEvent posts from EventBus rescale the volumes. beginTick
 * puts the service in the foreground and relaxResources takes it out.
 */
package ru.evvavo.yogapractika;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener{
    /**
     * Intent extra keys for ACTION_SECONDARY_ADD: the list of music Uris, and whether that list
     * starts as soon as it is prepared (default true).
     */
    public static final String MUSIC_URI_LIST_CODE = "music_path_list";
    public static final String PLAY_MUSIC_CODE = "play_music";

    /**
     * SONG_TITLE_CODE is read from incoming intents for the notification text. PLAY_TICK_CODE and
     * PLAY_PAUSED_CODE are actions of outgoing local broadcasts, and the tick carries the seconds
     * count under CURRENT_DURATION_CODE.
     */
    public static final String SONG_TITLE_CODE = "song_title";
    public static final String CURRENT_DURATION_CODE = "current_duration";
    public static final String PLAY_TICK_CODE = "play_tick";
    public static final String PLAY_PAUSED_CODE = "play_paused";

    AudioManager mAudioManager;

    /**
     * Each action string is matched in onStartCommand, and the SECONDARY ones act only on the
     * music player.
     */
    public static final String ACTION_URL = "action.URL";
    public static final String ACTION_STOP = "action.STOP";
    public static final String ACTION_PAUSE = "action.PAUSE";
    public static final String ACTION_START_PLAY_LIST = "action.START_PLAY_LIST";
    public static final String ACTION_STOP_PLAY_LIST = "action.STOP_PLAY_LIST";
    public static final String ACTION_CONTINUE_PLAY_LIST = "action.CONTINUE_PLAY_LIST";
    public static final String ACTION_CONTINUE_PLAY_MUSIC = "action.CONTINUE_PLAY_MUSIC";
    public static final String ACTION_ADD_PLAY_LIST = "action.ADD_PLAY_LIST";

    public static final String ACTION_SECONDARY_ADD = "action.SECONDARY_ADD";
    public static final String ACTION_SECONDARY_STOP = "action.SECONDARY_STOP";
    public static final String ACTION_SECONDARY_PAUSE = "action.SECONDARY_PAUSE";

    /**
     * Volume on a 0 to 1 scale given to a player while another app holds focus but allows ducking.
     */
    public static final float DUCK_VOLUME = 0.1f;
    /**
     * True from beginTick until processStopTickRequest; it is what isPlaying reports, not whether
     * either player is sounding.
     */
    private boolean asanaPlaying = false;
    private final IBinder mBinder = new LocalBinder();
    MediaPlayer mPlayer = null;
    MediaPlayer mPlayerSecondary = null;

    /**
     * PlayingGap means the tick is running with no spoken track under way: before the first track,
     * between tracks, or after one completes.
     */
    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused,
        PlayingGap
    }

    /**
     * State of the spoken-track player only; the music player is checked through its own
     * isPlaying.
     */
    State mState = State.Stopped;

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    String mSongTitle = "";

    final int NOTIFICATION_ID = 1;
    /**
     * Path last loaded into mPlayer. processAddRequest compares against it to choose between
     * resuming and loading, and it is cleared on stop, on error or when a file fails to open.
     */
    String currentMediaPath = "";
    /**
     * Lock object for the seconds increment in TimerRunnable.
     */
    final Object[] durationLock = new Object[0];
    /**
     * Seconds counted by the tick. Start and add-playlist requests reset it, but continue does
     * not, so a continued session keeps counting from where it paused.
     */
    int totalDuration;
    private TimerRunnable timerRunnable;
    private Handler timerHandler = new Handler();
    /**
     * The music list of the last ACTION_SECONDARY_ADD, whether it plays once prepared, and where
     * the secondary player's completion listener goes on in it.
     */
    private List<Uri> uriList;
    private boolean isPlay;
    private ListIterator<Uri> uriIterator;

    static final String TAG = "MusicService";

    /**
     * Starts a fresh session with the count at zero and no current track, so the next ACTION_URL
     * loads its file even if the path matches the last one.
     */
    void processStartTickRequest(Intent intent) {
        totalDuration = 0;
        currentMediaPath = "";
        mSongTitle = intent.getStringExtra(SONG_TITLE_CODE);
        mState = State.PlayingGap;
        beginTick();
    }

    /**
     * Restarts the tick without resetting the count. From Paused the spoken track resumes, and
     * from Stopped or PlayingGap the state becomes PlayingGap. Preparing and Playing are left as
     * they are.
     */
    void processContinueTickRequest() {
        beginTick();
        if (State.Paused == mState) {
            processPlayRequest();
        } else if (State.Stopped == mState || State.PlayingGap == mState) {
            mState = State.PlayingGap;
        }
    }

    void processContinueMusicRequest() {
        secondaryPlay();
    }

    /**
     * A new runnable replaces the reference each time, after the running one is removed, so only
     * one ticks and processStopTickRequest removes it.
     */
    void beginTick() {
        timerHandler.removeCallbacks(timerRunnable);
        timerRunnable = new TimerRunnable();
        timerHandler.postDelayed(timerRunnable, 0);
        asanaPlaying = true;
        // Called on each begin, so the notification text follows the latest song title.
        setUpAsForeground(mSongTitle);
    }

    /**
     * Each run broadcasts the current count and then raises it, so listeners see 0 at once, 1 a
     * second later, and so on. It reposts itself before counting and stops only when its callbacks
     * are removed.
     */
    private class TimerRunnable implements Runnable {

        @Override
        public void run() {
            Intent intent = new Intent(PLAY_TICK_CODE);
            intent.putExtra(CURRENT_DURATION_CODE, totalDuration);
            LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
            timerHandler.postDelayed(this, 1000);
            synchronized (durationLock) {
                totalDuration++;
            }
        }
    }

    /**
     * While Playing or Preparing this does nothing. Otherwise it resets the count and title and
     * sets Stopped, which makes processPlayRequest ignore requests until a new track is added.
     */
    void processAddPlaylistRequest(Intent intent) {
        if (mState == State.Paused || mState == State.Stopped || mState == State.PlayingGap) {
            totalDuration = 0;
            mSongTitle = intent.getStringExtra(SONG_TITLE_CODE);
            mState = State.Stopped;
        }
    }

    /**
     * The listeners are set once, on creation. A reused player is reset to idle so setDataSource
     * can be called on it again.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        }
        else
            mPlayer.reset();
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_URL:
                    processAddRequest(intent);
                    break;
                case ACTION_STOP:
                    processStopRequest();
                    break;
                case ACTION_PAUSE:
                    processPauseRequest();
                    break;
                case ACTION_ADD_PLAY_LIST:
                    processAddPlaylistRequest(intent);
                    break;
                case ACTION_START_PLAY_LIST:
                    processStartTickRequest(intent);
                    break;
                case ACTION_CONTINUE_PLAY_LIST:
                    processContinueTickRequest();
                    break;
                case ACTION_CONTINUE_PLAY_MUSIC:
                    processContinueMusicRequest();
                    break;
                case ACTION_STOP_PLAY_LIST:
                    processStopTickRequest();
                    break;
                case ACTION_SECONDARY_ADD:
                    processSecondaryAddRequest(intent);
                    break;
                case ACTION_SECONDARY_PAUSE:
                    processSecondaryPauseRequest();
                    break;
                case ACTION_SECONDARY_STOP:
                    processSecondaryStopRequest();
                default:
                    break;
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * EventBus calls this for each posted VolumeEvent because onCreate registered the service.
     * Voice volume goes to the spoken-track player and music volume to the music player, each only
     * if that player exists.
     */
    public void onEvent(VolumeEvent volumeEvent) {
        if (mPlayer != null) {
            mPlayer.setVolume(convertVolume(volumeEvent.voiceVolume),
                    convertVolume(volumeEvent.voiceVolume));
        }
        if (mPlayerSecondary != null) {
            mPlayerSecondary.setVolume(convertVolume(volumeEvent.musicVolume),
                    convertVolume(volumeEvent.musicVolume));
        }
    }

    /**
     * Maps a slider value to a player gain on a steep curve: 100 gives 10000/200 × 2 / 100 = 1.0,
     * 50 gives about 0.21, and 10 gives 0.005. Zero is special-cased because log10(0) is negative
     * infinity.
     */
    private float convertVolume(int x) {
        //y = x^2*log10(x)/20000
        return x == 0 ? 0 :(float) (x * x / 200.0f * (Math.log10(x)) / 100);
    }

    /**
     * Gain restores both players, full or transient loss pauses them, and a transient loss that
     * allows ducking lowers them to DUCK_VOLUME.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                if (mState == State.Playing)
                    configAndStartMediaPlayer();
                // Music resumes at the saved music volume only while a session is Playing or
                // PlayingGap, which also undoes an earlier duck.
                if (mPlayerSecondary != null && (State.Playing == mState || State.PlayingGap == mState)) {
                    float musicVolume =
                            convertVolume(PrefUtils.getMusicVolume(getApplicationContext()));
                    mPlayerSecondary.setVolume(musicVolume, musicVolume);
                    if (!mPlayerSecondary.isPlaying())
                        mPlayerSecondary.start();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onLostAudioFocus(true);
                break;
        }
    }

    /**
     * With no ducking allowed, configAndStartMediaPlayer pauses the spoken track through
     * processPauseRequest, which also stops the tick and drops the foreground notification. With
     * ducking it only lowers the volume.
     */
    private void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }

        if (mPlayerSecondary != null && mPlayerSecondary.isPlaying()) {
            if (canDuck) {
                mPlayerSecondary.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                processSecondaryPauseRequest();
            }
        }

        // Listeners are told of the pause only for a loss that forbids ducking, even if neither
        // player was playing.
        if (!canDuck) {
            LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(new Intent(
                    PLAY_PAUSED_CODE));
        }
    }

    /**
     * Only Paused leads to playback. Other non-Stopped states just request focus, and Stopped does
     * nothing.
     */
    void processPlayRequest() {
        if (mState != State.Stopped) {
            tryToGetAudioFocus();
            if (mState == State.Paused) {
                mState = State.Playing;
                configAndStartMediaPlayer();
            }
        }
    }

    /**
     * Starts the music at the saved music volume, whatever the focus request returned.
     */
    void secondaryPlay() {
        tryToGetAudioFocus();
        if (mPlayerSecondary != null && !mPlayerSecondary.isPlaying()) {
            float musicVolume = convertVolume(PrefUtils.getMusicVolume(getApplicationContext()));
            mPlayerSecondary.setVolume(musicVolume, musicVolume);
            mPlayerSecondary.start();
        }
    }

    /**
     * relaxResources(false) only removes the foreground notification and keeps both players. The
     * tick stops in every state.
     */
    void processPauseRequest() {
        if (mState == State.Playing) {
            mState = State.Paused;
            mPlayer.pause();
            relaxResources(false);
        } else if (mState == State.PlayingGap) {
            relaxResources(false);
        }
        processStopTickRequest();
    }

    void processSecondaryPauseRequest() {
        if (mPlayerSecondary != null && mPlayerSecondary.isPlaying())
            mPlayerSecondary.pause();
    }

    /**
     * The player and its listeners are dropped, so the next ACTION_SECONDARY_ADD builds a new one.
     */
    void processSecondaryStopRequest() {
        if (mPlayerSecondary != null) {
            mPlayerSecondary.reset();
            mPlayerSecondary.release();
            mPlayerSecondary = null;
        }
    }

    /**
     * Stopped and Preparing are ignored. Otherwise both players are released, focus is given back
     * and the service stops itself.
     */
    void processStopRequest() {
        if (mState == State.Playing || mState == State.Paused || mState == State.PlayingGap) {
            mState = State.Stopped;
            currentMediaPath = "";
            relaxResources(true);
            giveUpAudioFocus();
            processStopTickRequest();
            stopSelf();
        }
    }

    /**
     * Removing the current runnable ends the tick, while totalDuration keeps its value.
     */
    void processStopTickRequest() {
        timerHandler.removeCallbacks(timerRunnable);
        asanaPlaying = false;
    }

    /**
     * The first Uri is loaded now and the iterator starts at index 1, so completions play the rest
     * in order and then wrap: for [A, B, C] the order is A, B, C, A, B and so on.
     */
    void processSecondaryAddRequest(Intent intent) {
        uriList = intent.getParcelableArrayListExtra(MUSIC_URI_LIST_CODE);
        isPlay = intent.getBooleanExtra(PLAY_MUSIC_CODE, true);
        uriIterator = uriList.listIterator(1);
        // Listeners are attached only when the player is built. They read the fields, so a later
        // add changes the list they walk without attaching new listeners.
        if (mPlayerSecondary == null) {
            mPlayerSecondary = new MediaPlayer();
            mPlayerSecondary.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayerSecondary.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayerSecondary.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (isPlay) {
                        secondaryPlay();
                    }
                }
            });

            // Loops through the list of the last add, starting after its first track
            mPlayerSecondary.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Uri musicToPlayUri;
                    String path;
                    File file;
                    FileInputStream fis = null;
                    try {
                        try {
                            // Reset returns the player to idle so it accepts the next data source.
                            mPlayerSecondary.reset();
                            if (!uriIterator.hasNext())
                                uriIterator = uriList.listIterator();
                            musicToPlayUri = uriIterator.next();
                            path = musicToPlayUri.getPath();
                            file = new File(path);
                            fis = new FileInputStream(file);
                            mPlayerSecondary.setDataSource(fis.getFD());
                            mPlayerSecondary.prepareAsync();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
        else
            mPlayerSecondary.reset();

        // The stream is closed once its descriptor has been handed to the player, whether or not
        // preparing began; the prepared listener then decides whether to play.
        FileInputStream fis = null;
        try {
            try {
                Uri musicToPlayUri = uriList.get(0);
                String path = musicToPlayUri.getPath();
                File file = new File(path);
                fis = new FileInputStream(file);
                mPlayerSecondary.setDataSource(fis.getFD());
                mPlayerSecondary.prepareAsync();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        stopForeground(true);
        if (releaseMediaPlayer) {
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
            if (mPlayerSecondary != null) {
                mPlayerSecondary.reset();
                mPlayerSecondary.release();
                mPlayerSecondary = null;
            }
        }
    }

    void giveUpAudioFocus() {
        // The state stays Focused if abandoning fails.
        if (mAudioFocus == AudioFocus.Focused
                && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this))
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Precondition: mPlayer is not null. Without focus it pauses a playing track and returns. With
     * a duckable loss it plays at DUCK_VOLUME, and with focus it plays at the saved voice volume.
     * It starts the player only if it is not already playing.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (mPlayer.isPlaying())
                processPauseRequest();
            return;
        }
        else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        else {
            float voiceVolume = convertVolume(PrefUtils.getVoiceVolume(this));
            mPlayer.setVolume(voiceVolume, voiceVolume);
        }

        if (!mPlayer.isPlaying())
            mPlayer.start();
    }

    /**
     * Requests that arrive while Preparing are ignored. A path equal to currentMediaPath resumes
     * playback from Paused, but from PlayingGap, after that track has completed, it only requests
     * focus. Any other path loads a new file.
     */
    void processAddRequest(Intent intent) {
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped ||
                mState == State.PlayingGap) {
            tryToGetAudioFocus();

            Uri audioStreamingUri = intent.getData();
            String mediaPath = audioStreamingUri.getPath();

            if (mediaPath.equals(currentMediaPath)) {
                processPlayRequest();
            } else {
                currentMediaPath = mediaPath;
                playNextSong(mediaPath);
            }
        }
    }

    /**
     * If the request is refused, mAudioFocus stays as it was and the playback code works from that
     * value.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocus = AudioFocus.Focused;
        }
    }

    void playNextSong(String mediaPath) {
        // The state stays Stopped, and the path is no longer current, if the file cannot be
        // opened. Preparing is set only after the data source is accepted, and onPrepared later
        // moves it to Playing.
        mState = State.Stopped;

        File file = new File(mediaPath);
        FileInputStream fis = null;
        try {
            try {
                createMediaPlayerIfNeeded();

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                fis = new FileInputStream(file);
                mPlayer.setDataSource(fis.getFD());
                mState = State.Preparing;
                mPlayer.prepareAsync();
            } catch (IOException ex) {
                ex.printStackTrace();
                currentMediaPath = "";
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The spoken track has ended. The tick keeps running, and the state waits for the next
     * ACTION_URL.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = State.PlayingGap;
    }

    /**
     * Called after prepareAsync in playNextSong. Playback starts at a volume chosen by the current
     * focus.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mState = State.Playing;
        configAndStartMediaPlayer();
    }

    /**
     * Each call posts under the same NOTIFICATION_ID, replacing the previous notification. Tapping
     * it opens WorkoutPlayerActivity.
     */
    void setUpAsForeground(String text) {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(this, WorkoutPlayerActivity.class), 0);

        Notification notification = new Notification.Builder(getApplicationContext()).setTicker(text)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setOngoing(true).setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(pi).getNotification();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Registered only on the spoken-track player. Returning true marks the error as handled, so
     * onCompletion is not called for it. Both players are released and focus is given up.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
                Toast.LENGTH_SHORT).show();
        LogDog.logDebug(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        mState = State.Stopped;
        // Cleared so that a later request for the same track loads it again.
        currentMediaPath = "";
        relaxResources(true);
        giveUpAudioFocus();
        return true;
    }

    /**
     * Mirrors onCreate by unregistering from EventBus after both players are released.
     */
    @Override
    public void onDestroy() {
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reports whether the tick is running, not whether any audio is sounding.
     */
    public boolean isPlaying() {
        return asanaPlaying;
    }

    public boolean isStopped() {
        return State.Stopped == mState;
    }

    /**
     * Bound clients in the same process call getService to use the service directly.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }
}
