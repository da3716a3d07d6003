/*
 * Main menu screen. Four buttons open separate activities, and two swap this fragment, inside the
 * activity's main_screen_fragment container, for the level or asana list fragment after a
 * background-shift broadcast. The other part runs the optional video download UI: a download
 * button and a cancel button that also shows progress. onResume picks which of the two is shown
 * from PrefUtils and VideoDownloader state. While the fragment is started, EventBus delivers
 * progress, completion and cancel events to the onEvent methods, which update the same two
 * buttons.
 */
package ru.evvavo.yogapractika;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;

public class MainFragment extends Fragment {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Back-stack name of the LevelFragment transaction; MainScreenActivity.onNewIntent pops down
     * to and including this entry to bring the main fragment back.
     */
    public static final String LEVEL_FRAGMENT_TAG = "Main fragment";
    private View videoButton;
    private Button cancelDownloadingButton;
    private View priceButton;
    private View centersButton;
    private View scheduleButton;
    private View beginButton;
    private View menuButton;
    private View aboutButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        priceButton = view.findViewById(R.id.price_button);
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PriceActivity.class);
                startActivity(intent);
                // The new activity slides forward in, and exit 0 leaves this one without
                // animation; the centers and schedule buttons do the same.
                getActivity().overridePendingTransition(R.anim.slide_forward, 0);
            }
        });
        centersButton = view.findViewById(R.id.center_button);
        centersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CentersActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_forward, 0);
            }
        });
        scheduleButton = view.findViewById(R.id.schedule_button);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_forward, 0);
            }
        });
        beginButton = view.findViewById(R.id.beginButton);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.backgroundShiftBroadcast(getActivity(), true);
                android.app.Fragment levelFragment = new LevelFragment();
                // Animations in order: the level fragment enters with slide_forward while this one
                // leaves with hide_buttons; on back, this one returns with fade_in and the level
                // fragment leaves with slide_back. The named back-stack entry lets back, or a pop
                // by LEVEL_FRAGMENT_TAG, restore this fragment.
                getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_forward, R.animator.hide_buttons,
                        android.R.animator.fade_in, R.animator.slide_back)
                        .replace(R.id.main_screen_fragment, levelFragment)
                        .addToBackStack(LEVEL_FRAGMENT_TAG)
                        .commit();
            }
        });

        menuButton = view.findViewById(R.id.show_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu button for smooth animation transition
                menuButton.setVisibility(View.INVISIBLE);
                Util.backgroundShiftBroadcast(getActivity(), false);
                android.app.Fragment fragment = new AsanaListFragment();
                // Same replace-and-back-stack pattern as the begin button, but the entry has no
                // name, so only a plain back (or popping an earlier named entry) removes it.
                getFragmentManager().beginTransaction().setCustomAnimations(R.animator.asana_list_show, R.animator.hide_buttons,
                        android.R.animator.fade_in, R.animator.asana_list_hide)
                        .replace(R.id.main_screen_fragment, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        aboutButton = view.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_down, 0);
            }
        });

        // This button also serves as the progress readout: ProgressEvent replaces its text with
        // the percentage.
        cancelDownloadingButton = (Button) view.findViewById(R.id.cancel_downloading);
        videoButton = view.findViewById(R.id.download_video_button);
        // Starts hidden; onResume shows it while no video is downloaded or downloading, as do a
        // CancelEvent and the stop dialog.
        videoButton.setVisibility(View.INVISIBLE);
        setupVideoButtons();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the onEvent methods receive events only between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onResume() {
        // Three states: already downloaded hides both buttons; a download in progress shows only
        // the cancel/progress button; otherwise only the download button shows.
        super.onResume();
        if (PrefUtils.isVideoDownloaded(getActivity())) {
            videoButton.setVisibility(View.INVISIBLE);
            cancelDownloadingButton.setVisibility(View.INVISIBLE);
        } else if (VideoDownloader.getInstance().isDownloading()) {
            videoButton.setVisibility(View.INVISIBLE);
            cancelDownloadingButton.setVisibility(View.VISIBLE);
            // onStart, which registers this fragment, runs before onResume, so any ProgressEvent
            // posted from here can reach onEvent and refresh the percentage text.
            VideoDownloader.getInstance().postProgress();
        } else {
            videoButton.setVisibility(View.VISIBLE);
            cancelDownloadingButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setupVideoButtons() {
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.download_prompt)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Buttons are swapped before the download starts, so the progress
                                // button is already visible when the first ProgressEvent arrives.
                                videoButton.setVisibility(View.GONE);
                                cancelDownloadingButton.setVisibility(View.VISIBLE);

                                VideoDownloader.getInstance().downloadVideo(getActivity().getApplicationContext());
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        cancelDownloadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no download is running, the tap does nothing and no dialog opens.
                if (VideoDownloader.getInstance().isDownloading()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.cancel_dialog_title)
                            .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    videoButton.setVisibility(View.VISIBLE);
                                    cancelDownloadingButton.setVisibility(View.GONE);
                                    // The buttons are reset here as well as in the CancelEvent
                                    // handler, so the UI is right even if that event arrives later
                                    // or while the fragment is stopped.
                                    VideoDownloader.getInstance().cancelDownload();
                                }
                            })
                            .setNegativeButton(R.string.continue_download, null)
                            .show();
                }
            }
        });
    }

    public void onEvent(VideoDownloader.ProgressEvent event) {
        // %d prints the integer and %% a literal percent sign, so percent 42 gives "42%".
        cancelDownloadingButton.setText(String.format("%d%%", event.percent));
    }

    public void onEvent(VideoDownloader.CompleteEvent event) {
        // Only the progress button is hidden; the download button has stayed hidden since the
        // download began, and onResume keeps both hidden once PrefUtils reports the video
        // downloaded.
        cancelDownloadingButton.setVisibility(View.GONE);
    }

    public void onEvent(VideoDownloader.CancelEvent event) {
        // The no-space dialog needs an attached, visible fragment, for both getActivity() and the
        // user to see it; the button reset below runs either way.
        if (event.noFreeSpace && isVisible()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.no_free_space)
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
        cancelDownloadingButton.setVisibility(View.GONE);
        videoButton.setVisibility(View.VISIBLE);
    }
}
