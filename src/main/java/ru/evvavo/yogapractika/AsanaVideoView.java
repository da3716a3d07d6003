/*
 * Plays one video file with a MediaPlayer drawing on a SurfaceView, and shows a preview image and
 * a play button above it. setVideo must be called first: it stores the path and installs the
 * prepared and completion listeners, and the play button ignores clicks while the path is null.
 * The play button prepares from Idle or resumes from Paused. Playback completion and detaching
 * from the window both call resetPlayer, which returns to Idle and shows the button and preview
 * again. pause and start only act from Started and Paused respectively.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

public class AsanaVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private MediaPlayer mediaPlayer;
    private SurfaceHolder videoHolder;
    private ImageView videoPreview;
    private View playButton;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private View.OnClickListener playClickListener;

    private String videoPath;

    private static final String TAG = "AsanaVideoView";

    private State state = State.Idle;

    public AsanaVideoView(Context context) {
        super(context);
        init();
    }

    public AsanaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsanaVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.video_layout, this);

        SurfaceView videoSurface = (SurfaceView) findViewById(R.id.asana_video_surface);
        videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);

        // A single player is created per view and reused across plays through reset.
        mediaPlayer = new MediaPlayer();
        videoPreview = (ImageView) findViewById(R.id.video_preview);

        playButton = findViewById(R.id.play_video_button);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPath != null) {
                    playButton.setVisibility(GONE);
                    // The preview is hidden one second after the click and stays over the surface
                    // until then.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoPreview.setVisibility(GONE);
                        }
                    }, 1000);

                    // Sets the data source and prepares only from Idle, after creation or reset.
                    // From Paused it just resumes. prepare() blocks the UI thread. A video that
                    // can't be read leaves the player reset, with the play button shown again.
                    if (State.Idle == state) {
                        try {
                            mediaPlayer.setDataSource(videoPath);
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            resetPlayer();
                            return;
                        }
                    }
                    mediaPlayer.start();
                    state = State.Started;
                    // The outside listener hears about the click only after playback has started.
                    if (playClickListener != null) {
                        playClickListener.onClick(v);
                    }
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display can be attached only once the surface exists; failures are printed and
            // playback is not stopped.
            mediaPlayer.setDisplay(videoHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A page taken off the screen gives up its video: the reset player drops the decoder, and a
     * page shown again plays from Idle.
     */
    @Override
    protected void onDetachedFromWindow() {
        resetPlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnCompleteListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setPlayClickListener(OnClickListener playClickListener) {
        this.playClickListener = playClickListener;
    }

    public void setPreview(String previewPath, int frameLength) {
        Bitmap placeHolder = BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);
        BitmapWorkerTask.loadBitmap(getResources(), null, previewPath, frameLength, frameLength, videoPreview, placeHolder);
    }

    public void setVideo(String videoPath) {
        // The wrapper reads preparedListener when preparation finishes, so setOnPreparedListener
        // may be called before or after setVideo.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resets before notifying, so the completion listener already sees the view back
                // in Idle, with button and preview shown.
                resetPlayer();
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        this.videoPath = videoPath;
    }

    public void resetPlayer() {
        // reset returns the player to its idle state, so the next play sets the data source and
        // prepares again.
        mediaPlayer.reset();
        state = State.Idle;
        playButton.setVisibility(VISIBLE);
        videoPreview.setVisibility(VISIBLE);
    }

    public void pause() {
        // Calls from Idle or Paused do nothing.
        if (State.Started == state) {
            mediaPlayer.pause();
            state = State.Paused;
        }
    }

    public void start() {
        // Only resumes a paused player; from Idle playback needs the play button, which prepares
        // first.
        if (State.Paused == state) {
            mediaPlayer.start();
            state = State.Started;
        }
    }

    public boolean isPlaying() {
        return State.Started == state;
    }

    /**
     * Tracks only what this class has done with the player; preparation has no state of its own.
     */
    private enum State {
        Idle, Started, Paused
    }
}
