/*
 * Fills a list row from an Asana. The constructor looks up the preview, title and small timer
 * views and works out the preview size. build then sets the localized name, loads the last sorted
 * image through Util.loadImage with a shared placeholder, and optionally fills the timer.
 * getTimerLabel and getTimerDuration turn seconds into a unit and a number, and subclasses reuse
 * them for their own views.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AsanaBaseViewHolder {
    private Context context;
    private ImageView asanaPreview;
    private TextView asanaTitle;
    private TextView timerTitle;
    private TextView timerLabel;

    /**
     * Static, so it is decoded once, by the first holder created, and shared by every later
     * holder.
     */
    private static Bitmap placeHolder;
    private final int PREVIEW_WIDTH;
    private final int PREVIEW_HEIGHT;

    public AsanaBaseViewHolder(Context context, View parent) {
        this.context = context;
        asanaPreview = (ImageView) parent.findViewById(R.id.asana_item_preview);
        asanaTitle = (TextView) parent.findViewById(R.id.asana_item_title);
        timerTitle = (TextView) parent.findViewById(R.id.small_timer_title);
        timerLabel = (TextView) parent.findViewById(R.id.small_timer_label);

        if (placeHolder == null) {
            placeHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_placeholder);
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 70 dp to pixels, for example 140 px at density 2.0.
        PREVIEW_WIDTH = (int) (70 * dm.density);
        PREVIEW_HEIGHT = (int) (70 * dm.density);
    }

    public void build(ImageCache imageCache, Asana asana, boolean isShowTimer) {
        String name = Util.asanaLocalizedName(context, asana);
        asanaTitle.setText(name);

        List<AsanaMedia> imageList = asana.getImageList();
        if (imageList != null && !imageList.isEmpty()) {
            // Uses the last image in path order as the thumbnail. An asana with no images leaves
            // the preview view untouched.
            AsanaMedia asanaMedia = imageList.get(imageList.size() - 1);
            Util.loadImage(context, imageCache, asanaMedia, asanaPreview, placeHolder,
                    PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }

        // When the timer is off, the timer views keep whatever text they already had.
        if (isShowTimer) {
            timerLabel.setText(getTimerLabel(asana.getDuration()));
            timerTitle.setText(getTimerDuration(asana.getDuration()));
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Durations of 60 seconds and more are labelled in minutes, shorter ones in seconds, matching
     * the number from getTimerDuration.
     */
    protected int getTimerLabel(int duration) {
        return duration >= 60 ? R.string.small_timer_label_min : R.string.small_timer_label_sec;
    }

    /**
     * Rounds up to whole minutes from 60 seconds on: 90 s gives 1 minute with remainder 30, so
     * "2"; 120 gives "2"; 45 stays "45" seconds.
     */
    protected String getTimerDuration(int duration) {
        if (duration >= 60) {
            int remainder = duration % 60;
            int minutes = duration / 60;
            duration = minutes + (remainder > 0 ? 1 : 0);
        }
        return String.format("%d", duration);
    }
}
