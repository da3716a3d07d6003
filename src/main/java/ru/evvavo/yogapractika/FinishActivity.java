/*
 * Ends a workout. It loads the workout whose id and user flag come from the intent, gathers every
 * picture of every asana in it, and fills a mosaic of randomly picked cells. Share sends a fixed
 * text through a chooser. Close and Back both go through close(), which broadcasts a background
 * reset, brings MainScreenActivity back to the top with its default-fragment extra, and finishes
 * this screen with a slide_back exit.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * End of a workout: a mosaic of the workout's pictures under the title, share and close. Close and
 * Back return to the main screen's first fragment with the background reset.
 */
public class FinishActivity extends Activity {
    /**
     * Each finish row holds ten cells, and this count also sets the cell size: the screen width
     * divided by ten.
     */
    private static final int[] CELL_IDS = {R.id.asn01, R.id.asn02, R.id.asn03, R.id.asn04, R.id.asn05,
            R.id.asn06, R.id.asn07, R.id.asn08, R.id.asn09, R.id.asn10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        ((TextView) findViewById(R.id.finish_title)).setText(R.string.workout_complete);

        // The id defaults to -1 when the extra is missing.
        long workoutId = getIntent().getLongExtra(WorkoutListFragment.WORKOUT_CODE, -1);
        // The flag chooses between the user's workouts and the built-in ones.
        WorkoutBase workout = getIntent().getBooleanExtra(WorkoutListFragment.IS_USER_WORKOUT_CODE, false) ?
                DbUtils.getUserWorkout(this, workoutId) : DbUtils.getWorkout(this, workoutId);
        List<AsanaMedia> images = new ArrayList<>();
        for (Asana asana : workout.getAsanaList()) {
            images.addAll(asana.getImageList());
        }
        // Skipped when there are no pictures, because random.nextInt(0) in fillMosaic would throw
        // IllegalArgumentException.
        if (!images.isEmpty()) {
            fillMosaic(images);
        }

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Rows of ten square cells fill the screen, each showing a picture picked at random.
     */
    private void fillMosaic(List<AsanaMedia> images) {
        ViewGroup mosaic = (ViewGroup) findViewById(R.id.mosaic_layout);
        // Example: on a 1080 by 1920 screen, size = 108 px and rows = 1920 / 108 + 1 = 17 + 1 =
        // 18. The extra row covers the remainder at the bottom.
        int size = getResources().getDisplayMetrics().widthPixels / CELL_IDS.length;
        int rows = getResources().getDisplayMetrics().heightPixels / size + 1;
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);
        ImageCache imageCache = new ImageCache();
        Random random = new Random();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < rows; i++) {
            View row = inflater.inflate(R.layout.finish_row_layout, mosaic, false);
            for (int cellId : CELL_IDS) {
                final FinishImageView cell = (FinishImageView) row.findViewById(cellId);
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each cell fades in whenever FinishImageView reports a new image, so the
                // placeholder-to-picture switch is animated.
                cell.setOnImageChangeListener(new FinishImageView.OnImageChangeListener() {
                    @Override
                    public void onImageChange() {
                        cell.startAnimation(AnimationUtils.loadAnimation(FinishActivity.this, android.R.anim.fade_in));
                    }
                });
                // Picks with replacement, so one picture can appear in many cells.
                AsanaMedia image = images.get(random.nextInt(images.size()));
                // Width and height are both the cell size, so the decoder samples each picture
                // down for a square cell.
                Util.loadImage(this, imageCache, image, cell, placeholder, size, size);
            }
            // The row height equals the cell width, which keeps the cells square.
            mosaic.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        }
    }

    /**
     * The broadcast goes first so the main screen's background is reset before it shows. CLEAR_TOP
     * with SINGLE_TOP brings back the existing MainScreenActivity and removes the activities above
     * it, instead of stacking a new copy.
     */
    private void close() {
        Util.backgroundReturnMainBroadcast(this);
        Intent intent = new Intent(this, MainScreenActivity.class);
        intent.putExtra(MainScreenActivity.SET_DEFAULT_FRAGMENT_CODE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        // The exit animation is set after finish() so this screen slides back.
        overridePendingTransition(0, R.anim.slide_back);
    }
}
