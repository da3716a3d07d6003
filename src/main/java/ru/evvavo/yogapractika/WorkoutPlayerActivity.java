/*
 * Plays a workout one asana at a time by sending action intents to MusicService and reacting to
 * the local broadcasts it sends back. Each tick broadcast carries the seconds elapsed in the
 * current asana. tickReceiver uses it to refresh the timers, to hand the service any voice file
 * the PlayList schedules for that second and to scroll the gallery to the scheduled slide. When
 * the elapsed time reaches the asana's duration, it moves to the next asana or opens
 * FinishActivity. Voice (the play list) and background music (the secondary queue) are started,
 * paused and resumed separately. Settings changes arrive as an EventBus event followed by
 * onActivityResult, and the pause state, a pending resume and the current asana id are kept across
 * recreation in the saved Bundle.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.storage.OnObbStateChangeListener;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class WorkoutPlayerActivity extends Activity {

    private static final String TAG = WorkoutPlayerActivity.class.getSimpleName();

    /**
     * Loaded in onCreate either as a user workout or as a built-in one, chosen by an intent extra.
     */
    private WorkoutBase workout;
    /**
     * getCurrentAsanaIndex compares by identity, so this must be an element of
     * workout.getAsanaList() itself, never an equal copy.
     */
    private Asana currentAsana;
    /**
     * Rebuilt by initPlaylist for the current asana; tickReceiver asks it which audio and slide
     * belong to each second.
     */
    private PlayList playList;
    @Bind(R.id.asana_pics_layout)
    LinearLayout asanaPicsLayout;
    @Bind(R.id.asana_title)
    TextView asanaTitle;
    @Bind(R.id.order_text)
    TextView orderTextView;
    @Bind(R.id.asana_gallery)
    GalleryScrollView galleryScrollView;
    @Bind(R.id.gallery_container)
    View galleryContainer;
    private PageIndicatorView pageIndicator;
    private AsanaVideoView videoView;

    /**
     * Set when audio settings are opened during playback and cleared in onActivityResult after
     * deciding whether to resume; also saved in the Bundle.
     */
    private boolean needStartPlay;
    private ImageButton playButton;

    /**
     * Set by ChangeMusicEvent so onActivityResult requeues the music; cleared there too.
     */
    private boolean restartMusic;

    /**
     * Total workout length in seconds: the sum of all asana durations, recomputed in setupAsana
     * and increased by initPlaylist when a play list runs longer than its asana.
     */
    private int workoutDuration;

    private ImageButton rewindButton;

    /**
     * setTiming runs before the end-of-asana check, so the last tick shows 00:00 left for the
     * asana before the next one is set up.
     */
    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which is passed on unchanged to setTiming
            // and the play list lookups.
            int currentDuration = intent.getIntExtra(MusicService.CURRENT_DURATION_CODE, -1);

            setTiming(currentDuration);

            String audioFileName = playList.getAudio(currentDuration);
            if (audioFileName != null) {
                Uri uri = null;
                String mountPath = Util.getMountPath(WorkoutPlayerActivity.this);
                if (mountPath == null) {
                    Util.showMountError(WorkoutPlayerActivity.this);
                } else {
                    uri = Uri.parse("file://" + mountPath + File.separator + audioFileName);
                }

                if (uri != null) {
                    Intent serviceIntent = new Intent(MusicService.ACTION_URL);
                    serviceIntent.setClass(WorkoutPlayerActivity.this, MusicService.class);
                    serviceIntent.setData(uri);
                    startService(serviceIntent);
                }
            }

            // The gallery follows the audio only until the user touches it; the flag is cleared
            // again when setGalleryChildViews rebuilds the gallery.
            if (!isUserDraggedGallery) {

                PlayList.Slide slide = playList.getSlide(currentDuration);

                if (slide != null) {

                    // The slide's enum ordinal is used directly as the gallery page index.
                    galleryScrollView.scrollToPage(slide.ordinal(), true);
                }

            }

            // Current asana is over: move on to the next one or finish the workout
            if (currentDuration == currentAsana.getDuration()) {

                // The current voice play list is stopped before switching asanas; background music
                // is not touched and keeps playing.
                Intent serviceIntent = new Intent(MusicService.ACTION_STOP_PLAY_LIST);
                serviceIntent.setClass(WorkoutPlayerActivity.this, MusicService.class);
                startService(serviceIntent);

                List<Asana> asanaList = workout.getAsanaList();
                if (getCurrentAsanaIndex() == asanaList.size()-1) {

                    startFinishActivity();

                } else {

                    // setupAsana refreshes the UI for the new asana, then playVoice builds and
                    // starts its play list.
                    currentAsana = asanaList.get(getCurrentAsanaIndex()+1);

                    setupAsana();
                    playVoice();
                }
            }
        }
    };


    private MusicService musicService;
    /**
     * Guards doUnbindService so unbindService is called at most once per bind.
     */
    private boolean isServiceBound;
    /**
     * Kept in step with the play button's look by setUiPlaying and setUiPaused, and saved so a
     * recreated activity does not start playing while paused.
     */
    private boolean isPaused;
    /**
     * True once the user has touched the gallery; stops tick-driven scrolling.
     */
    private boolean isUserDraggedGallery;

    /**
     * Keys for the saved Bundle.
     */
    private static final String PAUSED_CODE = "paused";
    private static final String ASANA_ID_CODE = "asana_id";
    private static final String NEED_PLAY_CODE = "need_play";
    /**
     * Request code for AudioSettingsActivity, matched in onActivityResult.
     */
    private static final int START_SETTINGS_CODE = 1;

    /**
     * musicService stays null until binding completes, so every use below checks it for null
     * first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            musicService = ((MusicService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            musicService = null;
        }
    };

    /**
     * Switches the button to its play look when the service broadcasts PLAY_PAUSED_CODE.
     */
    private BroadcastReceiver playPausedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            setUiPaused();
        }
    };


    /**
     * setupAsana registers this when the OBB storage is not yet mounted; the gallery is built only
     * on MOUNTED, and other states are ignored.
     */
    private OnObbStateChangeListener obbChangeListener = new OnObbStateChangeListener() {

        @Override
        public void onObbStateChange(String path, int state) {

            if (OnObbStateChangeListener.MOUNTED == state) {

                setupGallery();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // A missing id yields -1; any negative id closes the player at once without loading
        // anything.
        long workoutId = getIntent().getLongExtra(WorkoutListFragment.WORKOUT_CODE, -1);

        if (workoutId < 0) {
            finish();
            overridePendingTransition(0, R.anim.slide_back);
            return;
        }

        if (getIntent().getBooleanExtra(WorkoutListFragment.IS_USER_WORKOUT_CODE, false)) {
            workout = DbUtils.getUserWorkout(this, workoutId);
        } else {
            workout = DbUtils.getWorkout(this, workoutId);
        }

        // Must run before setupAsana, which reads currentAsana.
        setupCurrentAsana(savedInstanceState);

        galleryScrollView.setCustomOnTouchListener(new GalleryTouchListener());

        // The seek bar only shows progress and ignores user touches
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        // Must precede setupAsana, which enables or disables rewindButton, the field assigned
        // here.
        setupPlayerButtons();
        setupAsana();

        // Receivers are registered before playback starts below, so the first ticks and pause
        // notices are not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(tickReceiver,
                new IntentFilter(MusicService.PLAY_TICK_CODE));

        LocalBroadcastManager.getInstance(this).registerReceiver(playPausedReceiver,
                new IntentFilter(MusicService.PLAY_PAUSED_CODE));

        // Registers for onEvent(ChangeMusicEvent).
        EventBus.getDefault().register(this);

        doBindService();

        if (savedInstanceState != null) {
            isPaused = savedInstanceState.getBoolean(PAUSED_CODE, false);
            needStartPlay = savedInstanceState.getBoolean(NEED_PLAY_CODE, false);
        }

        // A fresh start or a restored unpaused state begins music and voice for the current asana;
        // a restored paused state waits for the play button.
        if (savedInstanceState == null || !isPaused) {
            playMusic();
            playVoice();

            setUiPlaying();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Leaving the screen resets the gallery video and shows the page indicator that playback
        // hid.
        if (videoView != null) {
            videoView.resetPlayer();
            pageIndicator.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {

        closePlayer();
    }

    @Override
    protected void onDestroy() {

        // ACTION_STOP is still sent after unbinding so the service stops playback even though this
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tickReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playPausedReceiver);

        EventBus.getDefault().unregister(this);

        doUnbindService();

        Intent intent = new Intent(MusicService.ACTION_STOP);
        intent.setClass(this, MusicService.class);
        startService(intent);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (START_SETTINGS_CODE == requestCode) {

            // The play list is rebuilt because it reads preferences, such as detailed
            // instructions, that the settings screen may have changed.
            initPlaylist();

            // Set by ChangeMusicEvent. The music is requeued and starts once prepared if playback
            // resumes; a paused workout keeps it queued until play.
            if (restartMusic) {

                stopMusic();
                enqueueMusic(needStartPlay);
            }

            // A stopped service restarts voice and music from the asana's start; otherwise
            // playback that was paused for settings resumes where it was.
            if (needStartPlay && musicService != null && musicService.isStopped()) {

                playMusic();
                playVoice();

                setUiPlaying();

            } else if (needStartPlay) {

                continuePlayVoice();
                // Requeued music is still preparing and starts by itself.
                if (!restartMusic)
                    continuePlayMusic();

            }

            needStartPlay = false;
            restartMusic = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PAUSED_CODE, isPaused);
        outState.putBoolean(NEED_PLAY_CODE, needStartPlay);
        // setupCurrentAsana looks this id up in the asana list when the activity is recreated.
        outState.putLong(ASANA_ID_CODE, currentAsana.getId());
    }

    /**
     * greenrobot EventBus delivers the event to this method by its onEvent name; only a flag is
     * set here, and the music is requeued once settings return.
     */
    public void onEvent(AudioSettingsActivity.ChangeMusicEvent changeMusicEvent) {
        restartMusic = true;
    }

    @OnClick(R.id.back_button)
    public void tapBack() {
        closePlayer();
    }

    private void setupCurrentAsana(Bundle savedInstanceState) {
        // A restored asana is found by id; if none matches, currentAsana keeps its current value.
        if (savedInstanceState != null) {
            long currentAsanaId = savedInstanceState.getLong(ASANA_ID_CODE, -1);
            for (Asana asana : workout.getAsanaList()) {
                if (asana.getId() == currentAsanaId) {
                    currentAsana = asana;
                    return;
                }
            }
        } else {
            // A fresh start uses the first asana, so the workout needs at least one.
            currentAsana = workout.getAsanaList().get(0);
        }
    }

    /**
     * Pauses both streams: ACTION_PAUSE for the voice and ACTION_SECONDARY_PAUSE for the music.
     */
    private void pause() {

        Intent serviceIntent;

        serviceIntent = new Intent(MusicService.ACTION_PAUSE);
        serviceIntent.setClass(this, MusicService.class);
        startService(serviceIntent);

        serviceIntent = new Intent(MusicService.ACTION_SECONDARY_PAUSE);
        serviceIntent.setClass(this, MusicService.class);
        startService(serviceIntent);

        setUiPaused();
    }

    private void continuePlayVoice() {

        Intent serviceIntent = new Intent(MusicService.ACTION_CONTINUE_PLAY_LIST);
        serviceIntent.setClass(this, MusicService.class);
        startService(serviceIntent);

        setUiPlaying();
    }

    private void continuePlayMusic() {

        // Music is not resumed when the music type is MUSIC_NONE. enqueueMusic queues tracks only
        // for MUSIC_DEFAULT and MUSIC_DEVICE.
        if (AudioSettingsActivity.MUSIC_NONE != PrefUtils.getMusicType(this)) {

            Intent serviceIntent = new Intent(MusicService.ACTION_CONTINUE_PLAY_MUSIC);
            serviceIntent.setClass(this, MusicService.class);
            startService(serviceIntent);
        }
    }

    /**
     * When the service is playing, the old play list is paused and the new asana's list is
     * started. Otherwise the new list is only added with ACTION_ADD_PLAY_LIST, not started, and
     * the button look is left as it is.
     */
    private void restartPlay() {

        if (musicService != null && musicService.isPlaying()) {

            Intent serviceIntent = new Intent(MusicService.ACTION_PAUSE);
            serviceIntent.setClass(this, MusicService.class);
            startService(serviceIntent);

            playVoice();

        } else {

            initPlaylist();

            Intent serviceIntent = new Intent(MusicService.ACTION_ADD_PLAY_LIST);
            serviceIntent.setClass(this, MusicService.class);
            serviceIntent.putExtra(MusicService.SONG_TITLE_CODE, Util.asanaLocalizedName(this, currentAsana));
            startService(serviceIntent);
        }
    }

    private void setUiPlaying() {

        playButton.setPadding(0, 0, 0, 0);
        playButton.setImageResource(R.drawable.pause_button);
        isPaused = false;
    }

    private void setUiPaused() {

        // The play icon gets 6 dp of left padding; at a density of 2.0 that is 12 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());

        playButton.setPadding(padding, 0, 0, 0);
        playButton.setImageResource(R.drawable.play_button);
        isPaused = true;
    }

    private void initPlaylist() {

        // isRepeat is true when the previous entry has the same asana id, for example the same
        // pose twice in a row; the first asana is never a repeat.
        boolean isFirst = getCurrentAsanaIndex() == 0;
        boolean isRepeat = false;

        if (!isFirst) {
            Asana previousAsana = workout.getAsanaList().get(getCurrentAsanaIndex()-1);
            isRepeat = previousAsana.getAsanaId().equals(currentAsana.getAsanaId());
        }

        playList = new PlayList.Builder(this)
                .setAsana(currentAsana)
                .setFirst(isFirst)
                .setTotalDuration(currentAsana.getDuration())
                .setRepeated(isRepeat)
                .setShort(!PrefUtils.isDetailedInstructions(this))
                .build();

        // An expanded list overwrites the asana duration so the end-of-asana check in tickReceiver
        // matches the audio length. The workout total takes the lengthening at once.
        if (playList.isPlaylistExpanded()) {
            // Example: an asana of 60 s whose play list runs 75 s adds 15 to workoutDuration and
            // becomes 75 s long.
            workoutDuration += playList.getPlayListDuration() - currentAsana.getDuration();
            currentAsana.setDuration(playList.getPlayListDuration());
        }
    }

    /**
     * The playMusic extra tells the service whether to start the queued music now or only queue
     * it.
     */
    private Intent getMusicIntent(ArrayList<Uri> uriList, boolean playMusic) {
        Intent serviceIntent = new Intent(MusicService.ACTION_SECONDARY_ADD);
        serviceIntent.setClass(this, MusicService.class);
        serviceIntent.putParcelableArrayListExtra(MusicService.MUSIC_URI_LIST_CODE, uriList);
        serviceIntent.putExtra(MusicService.PLAY_MUSIC_CODE, playMusic);
        return serviceIntent;
    }

    private void playMusic() {
        enqueueMusic(true);
    }

    private void enqueueMusic(boolean playMusic) {
        ArrayList<Uri> musicUriList = new ArrayList<>();

        // MUSIC_DEFAULT plays every file in the mounted "music" folder, shuffled. MUSIC_DEVICE plays
        // the stored playlist. Any other type queues nothing.
        switch (PrefUtils.getMusicType(this)) {
            case AudioSettingsActivity.MUSIC_DEFAULT:
                String mountPath = Util.getMountPath(this);
                if (mountPath == null) {
                    Util.showMountError(this);
                    break;
                }
                File dir = new File(mountPath + File.separator + "music");
                // listFiles returns null when the folder is missing or unreadable; an empty list
                // is then still sent to the service.
                File files[] = dir.listFiles();
                if (files != null) {
                    for (File file: files) {
                        musicUriList.add(Uri.fromFile(file));
                    }
                }

                long seed = System.nanoTime();
                // Seeding from System.nanoTime gives a different order on each call.
                Collections.shuffle(musicUriList, new Random(seed));

                startService(getMusicIntent(musicUriList, playMusic));
                break;

            case AudioSettingsActivity.MUSIC_DEVICE:
                List<MusicTrack> playList = DbUtils.getPlayList(this);
                // Stored tracks whose files no longer exist are deleted from the database and left
                // out of the queue.
                for (MusicTrack track: playList) {
                    File musicFile = new File(track.getFilePath());
                    if (musicFile.exists()) {
                        musicUriList.add(Uri.fromFile(musicFile));
                    } else {
                        DbUtils.deleteTrack(this, track);
                    }
                }

                startService(getMusicIntent(musicUriList, playMusic));

                break;

            default:
                break;
        }
    }

    /**
     * Stops only the secondary (music) stream; the voice play list is unaffected.
     */
    private void stopMusic() {
        Intent secondaryStop = new Intent(MusicService.ACTION_SECONDARY_STOP);
        secondaryStop.setClass(this, MusicService.class);
        startService(secondaryStop);
    }

    private void playVoice() {

        // The play list is rebuilt first so that the ticks for the new list are answered from the
        // current asana's play list.
        initPlaylist();

        Intent serviceIntent = new Intent(MusicService.ACTION_START_PLAY_LIST);
        serviceIntent.setClass(this, MusicService.class);
        serviceIntent.putExtra(MusicService.SONG_TITLE_CODE, Util.asanaLocalizedName(this, currentAsana));
        startService(serviceIntent);
    }

    private void setupPlayerButtons() {

        rewindButton = (ImageButton) findViewById(R.id.rewind_button);
        rewindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int index = getCurrentAsanaIndex();

                // At index 0 nothing happens; setupAsana also disables the button there.
                if (index > 0) {
                    currentAsana = workout.getAsanaList().get(index-1);

                    setupAsana();
                    restartPlay();
                }
            }
        });

        ImageButton forwardButton = (ImageButton) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                List<Asana> asanaList = workout.getAsanaList();

                int index = getCurrentAsanaIndex();

                // Forward on the last asana finishes the workout instead of wrapping around.
                if (index < asanaList.size()-1) {
                    currentAsana = workout.getAsanaList().get(index+1);

                    setupAsana();
                    restartPlay();

                } else {

                    startFinishActivity();
                }
            }
        });

        playButton = (ImageButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Three cases: playing pauses both streams; a stopped service restarts the voice
                // from the asana's start and resumes music; any other state, including an unbound
                // service, resumes both where they paused.
                if (musicService != null && musicService.isPlaying()) {

                    pause();

                } else if (musicService != null && musicService.isStopped()) {

                    continuePlayMusic();

                    playVoice();
                    setUiPlaying();

                } else {

                    continuePlayVoice();
                    continuePlayMusic();
                }
            }
        });

        ImageButton audioSettingsButton = (ImageButton) findViewById(R.id.audio_settings);
        audioSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isPlaying = musicService != null && musicService.isPlaying();

                // Playback is paused while settings are open, and needStartPlay records that
                // onActivityResult should resume it.
                if (isPlaying) {
                    pause();
                    needStartPlay = true;
                }

                Intent intent = new Intent(WorkoutPlayerActivity.this, AudioSettingsActivity.class);
                startActivityForResult(intent, START_SETTINGS_CODE);
                overridePendingTransition(R.anim.slide_down, 0);
            }
        });

    }

    private void setupAsana() {
        asanaTitle.setText(Util.asanaLocalizedName(this, currentAsana));

        List<Asana> asanaList = workout.getAsanaList();
        int asanaPosition = getCurrentAsanaIndex();
        String orderFormat = getString(R.string.order_text_format);
        // The position is 1-based: the third of ten asanas is formatted with 3 and 10.
        orderTextView.setText(String.format(orderFormat, asanaPosition + 1, asanaList.size()));

        rewindButton.setEnabled(asanaPosition > 0);

        if (Util.isObbStorageMounted(this)) {
            setupGallery();
        } else {
            // Without mounted storage the gallery is built later by obbChangeListener.
            Util.mountStorage(this, obbChangeListener);
        }

        // Summed from the asanas' current durations, so any lengthening that initPlaylist has
        // already written into them is included.
        workoutDuration = 0;
        for (Asana asana: workout.getAsanaList()) {
            workoutDuration += asana.getDuration();
        }

        // Resets both timers and the progress bar to the start of this asana.
        setTiming(0);

    }

    private void setupGallery() {

        // Clears the previous asana's pages before new ones are added.
        asanaPicsLayout.removeAllViews();

        pageIndicator = (PageIndicatorView) findViewById(R.id.page_indicator);
        pageIndicator.setVisibility(View.VISIBLE);

        galleryScrollView.setPicsLayout(asanaPicsLayout);
        galleryScrollView.setPageIndicatorView(pageIndicator);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Phones use the screen width for each square page.
        if (Util.isPhone(this)) {
            setGalleryChildViews(displayMetrics.widthPixels);
        } else {
            // On tablets the container width is known only after layout
            galleryContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // The listener removes itself so the gallery is filled only once per
                    // setupGallery call.
                    galleryContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    setGalleryChildViews(galleryContainer.getWidth());
                }
            });
        }

    }

    /**
     * Adds one square page of size by size pixels per image, plus a video page last when both the
     * video and its preview exist, and sets the page count to match.
     */
    private void setGalleryChildViews(int size) {
        String mountPath = Util.getMountPath(this);
        if (mountPath != null) {
            final List<AsanaMedia> imageList = currentAsana.getImageList();
            Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);
            for (AsanaMedia asanaImage: imageList) {
                ImageView imageView = new ImageView(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(placeholder);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String imagePath = mountPath + File.separator + asanaImage.getPath();
                // The placeholder set above is replaced as soon as this decode returns, sampled
                // down toward the page size.
                Bitmap bitmap = BitmapWorkerTask.decodeSampledBitmapFromFile(imagePath, size, size);
                imageView.setImageBitmap(bitmap);
                asanaPicsLayout.addView(imageView);
            }

            final String videoPath = Util.getVideoPath(this, currentAsana.getAsanaId());
            final String previewPath = Util.getVideoPreviewPath(this, currentAsana.getAsanaId());

            if (previewPath != null && videoPath != null) {
                videoView = new AsanaVideoView(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
                videoView.setLayoutParams(layoutParams);
                videoView.setPreview(previewPath, size);
                videoView.setVideo(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // Stop the playing video once the user swipes the gallery
                        galleryScrollView.setCustomOnTouchListener(new GalleryTouchListener() {

                            // The touch slop is read lazily on the first touch and then reused.
                            int swipeSlop = -1;
                            float downX;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // The base listener still marks the gallery as dragged.
                                super.onTouch(v, event);
                                if (swipeSlop < 0) {
                                    swipeSlop = ViewConfiguration.get(WorkoutPlayerActivity.this).getScaledTouchSlop();
                                }

                                if (videoView.isPlaying()) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            downX = event.getX();
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            float xDiff = Math.abs(event.getX() - downX);
                                            // Example: with a slop of 16 px, a finger moving from
                                            // x=100 to x=120 moves 20 px and stops the video.
                                            if (xDiff > swipeSlop) {
                                                videoView.resetPlayer();
                                                pageIndicator.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                    }
                                }

                                // Returning false lets the scroll view handle the swipe as well.
                                return false;
                            }
                        });

                    }
                });

                videoView.setPlayClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        pageIndicator.setVisibility(View.GONE);
                    }
                });

                videoView.setOnCompleteListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        pageIndicator.setVisibility(View.VISIBLE);
                    }
                });

                asanaPicsLayout.addView(videoView);

                // The video counts as one extra page after the images.
                pageIndicator.setPagesNum(imageList.size() + 1);
            } else {
                pageIndicator.setPagesNum(imageList.size());
            }

            galleryScrollView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // After 100 ms the gallery jumps without animation to page imageList.size() -
                    // 1, the last image; with 3 images that is page 2.
                    galleryScrollView.scrollToPage(imageList.size() - 1, false);
                }
            }, 100);

            // A rebuilt gallery follows the audio's slides again until the next touch.
            isUserDraggedGallery = false;
        }
    }

    private void doBindService() {
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bindService call so doUnbindService will unbind.
        isServiceBound = true;
    }

    private void doUnbindService() {

        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    private class GalleryTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            isUserDraggedGallery = true;
            // Returns false so the touch is only observed, not consumed.
            return false;
        }
    }

    private String formatDuration(int seconds) {

        int duration = seconds;

        // Example: 125 s gives 2 minutes and 5 seconds, formatted as "02:05".
        int minutes = duration / 60;
        duration -= minutes * 60;
        seconds = duration;

        return String.format("%02d:%02d", minutes, seconds);
    }

    private void setTiming(int duration) {

        // Time left in the current asana, shown in the timer view.
        int durationLeft = currentAsana.getDuration() - duration;

        ((PlayerTimerView) findViewById(R.id.timer_view)).setTimerText(formatDuration(durationLeft));

        int asanaIndex = getCurrentAsanaIndex();
        int currentTime = 0;
        List<Asana> asanaList = workout.getAsanaList();
        // Elapsed workout time is the sum of the earlier asanas' durations plus the seconds into
        // this one.
        for (int i = 0; i < asanaIndex; ++i) {
            Asana asana = asanaList.get(i);
            currentTime += asana.getDuration();
        }
        currentTime += duration;

        TextView currentDurationView = (TextView) findViewById(R.id.current_duration);
        currentDurationView.setText(formatDuration(currentTime));

        int workoutDurationLeft = workoutDuration - currentTime;
        TextView durationLeftView = (TextView) findViewById(R.id.duration_left);
        durationLeftView.setText(formatDuration(workoutDurationLeft));

        // Example: earlier asanas of 60 and 90 s, 10 s into the third, with a total of 300 s give
        // 160 s elapsed, 140 s left and 53 percent progress.
        float progress = (float) currentTime / workoutDuration;
        int progressPercents = Math.round(100 * progress);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setProgress(progressPercents);
    }

    private int getCurrentAsanaIndex() {
        int index = 0;
        List<Asana> asanaList = workout.getAsanaList();
        for (Asana asana: asanaList) {
            // Compared by identity; -1 means currentAsana is not an element of the list.
            if (asana == currentAsana) {
                return index;
            }
            index += 1;
        }
        return -1;
    }

    private void startFinishActivity() {

        // Playback stops before FinishActivity opens; this activity itself is not finished here.
        Intent serviceIntent = new Intent(MusicService.ACTION_STOP);
        serviceIntent.setClass(WorkoutPlayerActivity.this, MusicService.class);
        startService(serviceIntent);

        Intent intent = new Intent(this, FinishActivity.class);
        intent.putExtra(WorkoutListFragment.WORKOUT_CODE, workout.getId());
        // The id and workout kind let FinishActivity load the same workout the way onCreate did.
        intent.putExtra(WorkoutListFragment.IS_USER_WORKOUT_CODE, workout instanceof UserWorkout);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_finish, 0);
    }

    private void closePlayer() {

        // Both states are captured before anything is paused, so No or cancel resumes only what
        // was actually playing.
        final boolean isPlaying = musicService != null && musicService.isPlaying();

        if (isPlaying) {
            pause();
        }

        final boolean isVideoPlaying = videoView != null && videoView.isPlaying();
        if (isVideoPlaying) {
            videoView.pause();
            pageIndicator.setVisibility(View.VISIBLE);
        }


        new AlertDialog.Builder(this)
                .setMessage(R.string.finish_dialog_title)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent serviceIntent = new Intent(MusicService.ACTION_STOP);
                        serviceIntent.setClass(WorkoutPlayerActivity.this, MusicService.class);
                        startService(serviceIntent);

                        dialog.dismiss();

                        Util.backgroundShiftBroadcast(
                                WorkoutPlayerActivity.this, false);

                        backButton.setVisibility(View.INVISIBLE);

                        finish();
                        overridePendingTransition(0, R.anim.slide_back);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (isPlaying) {
                            playResume(isVideoPlaying);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (isPlaying) {
                            playResume(isVideoPlaying);
                        }
                    }
                })
                .show();
    }

    /**
     * Resumes voice, then music, and the gallery video only if closePlayer had paused it.
     */
    private void playResume(boolean isVideoPlaying) {

        continuePlayVoice();
        continuePlayMusic();

        if (isVideoPlaying) {
            videoView.start();
        }
    }

    /**
     * Bound by the generated ViewBinder, which also routes its clicks to tapBack.
     */
    @Bind(R.id.back_button)
    View backButton;

}
