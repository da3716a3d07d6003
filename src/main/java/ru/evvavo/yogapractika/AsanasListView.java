/*
 * Turns list rows into expandable cards. Tapping a row opens a gallery of square images, with a
 * video page appended when both a video path and a preview path exist. At most one row is open at
 * a time, tracked by expandingView. Tapping it again, any scroll-state change, or a click on its
 * title collapses it, which removes the added pictures and scrolls the gallery back to the start.
 * Mostly horizontal drags are left to the gallery, and a touch listener on the gallery resets a
 * playing video once a swipe passes the touch slop.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class AsanasListView extends ListView {
    private static final String TAG = "AsanasListView";
    /**
     * downX/downY hold the last touch point; disX/disY add up the absolute travel since
     * ACTION_DOWN.
     */
    private float downX, downY, disX, disY;
    private View expandingView;
    private PageIndicatorView pageIndicator;
    /**
     * Refers to the video of the most recently expanded row that had one; pauseVideo reuses it.
     */
    private AsanaVideoView videoView;

    public AsanasListView(Context context) {
        super(context);
        init();
    }

    public AsanasListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsanasListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemClickListener(itemClickListener);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes the open row, so an expanded card never stays
                // open while the list scrolls.
                if (expandingView != null) {
                    collapseView();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The old reference is kept because collapseView nulls expandingView; comparing with
            // it makes a tap on the open row only close it instead of reopening it.
            View expandingViewRef = expandingView;
            if (expandingView != null) {
                collapseView();
            }
            if (v != expandingViewRef) {
                expandView(v);
                // Positions the list at the tapped row so the expanded card comes into view.
                setSelection(position);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // Mostly horizontal drags are left to the child gallery instead of scrolling the list
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Distances restart with each new gesture.
                disX = disY = 0;
                downX = ev.getX();
                downY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                // Travel accumulates across move events: moves of (5,2) then (4,3) give disX 9 and
                // disY 5, so the list doesn't intercept and the gallery gets the drag.
                disX += Math.abs(curX - downX);
                disY += Math.abs(curY - downY);
                downX = curX;
                downY = curY;
                if (disX > disY) {
                    return false;
                }
                break;
        }
        // Vertical or undecided gestures fall through to ListView's normal interception, which can
        // start a list scroll.
        return super.onInterceptTouchEvent(ev);
    }

    public void expandView(View view) {
        // Set by AsanasListAdapter.getView under R.id.asana_tag.
        Asana asana = (Asana) view.getTag(R.id.asana_tag);
        view.findViewById(R.id.asana_expanding_layout).setVisibility(VISIBLE);
        View collapsingLayout = view.findViewById(R.id.asana_collapsing_layout);
        collapsingLayout.setVisibility(GONE);
        final GalleryScrollView galleryScrollView = (GalleryScrollView) view.findViewById(R.id.asana_gallery);
        pageIndicator = (PageIndicatorView) view.findViewById(R.id.page_indicator);

        List<AsanaMedia> imageList = asana.getImageList();

        Bitmap placeHolder = BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int frameLength;
        // Phones use the full screen width as the square side. Other devices cap it at the height
        // left below the collapsing layout. For example, list height 900, collapsing 200 and
        // padding 20 give 680; against a width of 1280 the side is 680, and the gallery width is
        // set to match.
        if (Util.isPhone(getContext())) {
            frameLength = metrics.widthPixels;
        } else {
            int availVertical = getHeight() - collapsingLayout.getHeight() - getPaddingBottom();
            int resultWidth = Math.min(availVertical, metrics.widthPixels);
            ViewGroup.LayoutParams params = galleryScrollView.getLayoutParams();
            frameLength = params.width = resultWidth;
            galleryScrollView.setLayoutParams(params);
        }
        LinearLayout asanaPicsLayout = (LinearLayout) view.findViewById(R.id.asana_pics_layout);
        // One square ImageView per image, in list order; collapseView removes them all.
        for (AsanaMedia asanaImage : imageList) {
            ImageView imageView = new ImageView(getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(frameLength, frameLength);
            imageView.setLayoutParams(layoutParams);
            Util.loadImage(getContext(), null, asanaImage, imageView, placeHolder, frameLength, frameLength);
            asanaPicsLayout.addView(imageView);
        }

        final String videoPath = Util.getVideoPath(getContext(), asana.getAsanaId());
        String previewPath = Util.getVideoPreviewPath(getContext(), asana.getAsanaId());
        // The video page is added only when both paths are non-null. It goes after the images, so
        // the page count becomes images + 1.
        if (previewPath != null && videoPath != null) {
            videoView = new AsanaVideoView(getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(frameLength, frameLength);
            videoView.setLayoutParams(layoutParams);
            videoView.setPreview(previewPath, frameLength);
            videoView.setVideo(videoPath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The gallery touch listener is installed only once the player has prepared.
                    galleryScrollView.setCustomOnTouchListener(new View.OnTouchListener() {
                        private int swipeSlop = -1;
                        private float downX;
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (swipeSlop < 0) {
                                // Read once, on the first touch.
                                swipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                            }
                            // Only acts while the video is playing. The horizontal distance is
                            // measured from the ACTION_DOWN point, not accumulated. Returning
                            // false lets the gallery still scroll.
                            if (videoView.isPlaying()) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        downX = event.getX();
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        float deltaX = Math.abs(event.getX() - downX);
                                        if (deltaX > swipeSlop) {
                                            videoView.resetPlayer();
                                            pageIndicator.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                }
            });
            videoView.setPlayClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The indicator is hidden during playback and shown again on completion, on a
                    // swipe reset, or in pauseVideo.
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
            pageIndicator.setPagesNum(imageList.size() + 1);
        } else {
            pageIndicator.setPagesNum(imageList.size());
        }

        // Set last so that the next tap, scroll or collapse acts on this row.
        expandingView = view;
    }

    public void collapseView() {
        if (expandingView != null) {
            // Playback is stopped before the pictures layout that holds the video view is cleared.
            pauseVideo();
            LinearLayout asanaPicsLayout = (LinearLayout) expandingView.findViewById(R.id.asana_pics_layout);
            asanaPicsLayout.removeAllViews();
            HorizontalScrollView asanaGallery = (HorizontalScrollView) expandingView.findViewById(R.id.asana_gallery);
            // Scrolls back to the start so the row opens on the first page next time.
            asanaGallery.scrollTo(0, 0);
            View expandingLayout = expandingView.findViewById(R.id.asana_expanding_layout);
            final View collapsingLayout = expandingView.findViewById(R.id.asana_collapsing_layout);
            collapsingLayout.setVisibility(VISIBLE);
            expandingLayout.setVisibility(GONE);
            expandingView = null;
        }
    }

    public void pauseVideo() {
        // Does nothing unless a row is open and the video is currently playing.
        if (expandingView != null && videoView != null && videoView.isPlaying()) {
            videoView.resetPlayer();
            pageIndicator.setVisibility(View.VISIBLE);
        }
    }
}
