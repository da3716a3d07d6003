/*
 * Screen for voice-instruction and music settings. The controls are loaded from PrefUtils in
 * onCreate and written back in onPause, which also posts a VolumeEvent with both slider values.
 * The music dialog either stores a music type and posts ChangeMusicEvent, or opens
 * MusicBrowserActivity for a library choice. The English-instructions row is revealed only under a
 * Russian locale.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;

import de.greenrobot.event.EventBus;

public class AudioSettingsActivity extends Activity {
    private static final String TAG = "AudioSettingsActivity";
    /**
     * Music source codes passed to PrefUtils.setMusicType; the dialog indexes 0 and 2 map to
     * MUSIC_DEFAULT and MUSIC_NONE.
     */
    public static final int MUSIC_DEFAULT = 0;
    public static final int MUSIC_DEVICE = 1;
    public static final int MUSIC_NONE = 2;
    private Switch detailedSwitch;
    private Switch englishSwitch;
    private SeekBar voiceVolume;
    private SeekBar musicVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_settings);

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_audio_settings);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Slides the screen up out of view; onBackPressed applies the same exit animation.
                overridePendingTransition(0, R.anim.slide_top);
            }
        });
        detailedSwitch = (Switch) findViewById(R.id.detailed_instructions);
        detailedSwitch.setChecked(PrefUtils.isDetailedInstructions(this));
        englishSwitch = (Switch) findViewById(R.id.english_instructions);
        englishSwitch.setChecked(PrefUtils.isEnglishInstructions(this));

        voiceVolume = (SeekBar) findViewById(R.id.voice_volume);
        voiceVolume.setProgress(PrefUtils.getVoiceVolume(this));
        musicVolume = (SeekBar) findViewById(R.id.music_volume);
        musicVolume.setProgress(PrefUtils.getMusicVolume(this));

        View selectButton = findViewById(R.id.select_music);
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into the items array built below, so the order of both must
                // stay in step.
                switch (which) {
                    case 0:
                        PrefUtils.setMusicType(AudioSettingsActivity.this, MUSIC_DEFAULT);
                        EventBus.getDefault().post(new ChangeMusicEvent());
                        break;
                    // The library choice stores no type here; it only opens the music browser.
                    case 1:
                        Intent intent = new Intent(AudioSettingsActivity.this, MusicBrowserActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_top_in, 0);
                        break;
                    case 2:
                        PrefUtils.setMusicType(AudioSettingsActivity.this, MUSIC_NONE);
                        EventBus.getDefault().post(new ChangeMusicEvent());
                        break;
                }
            }
        };
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[] {
                        getString(R.string.default_music),
                        getString(R.string.library_music),
                        getString(R.string.no_music)
                };
                AlertDialog dialog = new AlertDialog.Builder(AudioSettingsActivity.this)
                        .setTitle(R.string.workout_music)
                        .setItems(items, dialogListener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            }
        });

        // Otherwise the row keeps the visibility given in the layout.
        if (Util.isRussianLocale(this)) {
            findViewById(R.id.english_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_top);
    }

    @Override
    protected void onPause() {
        // Saving in onPause covers every way of leaving: the close button, back, and leaving the
        // app.
        super.onPause();

        PrefUtils.setDetailedInstructions(this, detailedSwitch.isChecked());
        PrefUtils.setEnglishInstructions(this, englishSwitch.isChecked());

        int voice = voiceVolume.getProgress();
        int music = musicVolume.getProgress();
        PrefUtils.setVoiceVolume(this, voice);
        PrefUtils.setMusicVolume(this, music);
        // Posts the raw SeekBar progress values, with the range defined by the layout.
        EventBus.getDefault().post(new VolumeEvent(voice, music));
    }

    /**
     * Carries no data; it signals that the stored music type has changed.
     */
    public static class ChangeMusicEvent {
    }
}
