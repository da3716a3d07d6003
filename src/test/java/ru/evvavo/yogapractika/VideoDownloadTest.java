/*
 * Robolectric tests of the optional video download that starts from the main screen. Source files
 * are laid out as a local bucket by VideoBucket, requests go to the shadowed DownloadManager, and
 * Downloads.completeNext finishes the oldest pending request and returns its id. Together they
 * check one-at-a-time requests with progress on the cancel button, skipping of finished files,
 * cancel, ignored and failed completions, an unlistable bucket, and the free-space rule. They then
 * check what a finished download adds: thumbnail paths, a video page in the asana gallery and the
 * player, and the notification hand-off. VideoDownloader is a singleton, so tearDown cancels it so
 * that no download carries over into the next test.
 */
package ru.evvavo.yogapractika;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import host.AppHost;
import host.BoundServices;
import host.Device;
import host.Downloads;
import host.VideoBucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainScreenActivity> main;
    private File bucket;
    private View videoButton;
    private Button cancelButton;
    /**
     * The shadow of the system DownloadManager, used to count and inspect enqueued requests.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        AppHost.installed();
        bucket = VideoBucket.lay(app);
        Downloads.install();
        // 1000 free blocks, enough for the bucket's files under the twice-the-size rule.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        main = AppHost.startToMainScreen();
        videoButton = main.get().findViewById(R.id.download_video_button);
        cancelButton = (Button) main.get().findViewById(R.id.cancel_downloading);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void tearDown() {
        VideoDownloader.getInstance().cancelDownload();
        BoundServices.stopAll();
        main.pause().stop();
    }

    /**
     * Fails unless the latest alert dialog shows exactly this message, so it also checks that no
     * other dialog replaced it.
     */
    private AlertDialog dialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void yes(int message) {
        dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(10);
    }

    private void startDownload() {
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        videoButton.performClick();
        yes(R.string.download_prompt);
        // Polls until the first request is enqueued or the video button reappears, whichever comes
        // first, with at most 50 rounds.
        for (int i = 0; i < 50 && downloads.getRequestCount() == 0 && videoButton.getVisibility() != View.VISIBLE; i++) {
            AppHost.run(100);
        }
    }

    private void finishDownloads() throws Exception {
        // Stops once completeNext reports no pending request.
        while (Downloads.completeNext() > 0) {
            AppHost.run(100);
        }
    }

    private CharSequence title(long id) {
        return shadowOf(downloads.getRequest(id)).getTitle();
    }

    @Test
    public void downloadsEveryObjectInTurnThenUnpacksThumbs() throws Exception {
        int files = bucket.list().length;
        startDownload();
        for (int n = 1; n <= files; n++) {
            // Exactly one new request exists per round, so the next file is requested only after
            // the previous one completes.
            assertEquals(n, downloads.getRequestCount());
            assertEquals(app.getString(R.string.download_description, n, files), title(n).toString());
            // The percentage counts requested files, rounded: with 3 files the rounds show 33%,
            // 67% and 100%.
            assertEquals(Math.round(n * 100f / files) + "%", cancelButton.getText().toString());
            assertEquals(n, Downloads.completeNext());
            AppHost.run(100);
        }
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (Asana asana : DbUtils.getAllAsanas(app)) {
            assertEquals(new File(movies, asana.getAsanaId() + ".mp4").getPath(), Util.getVideoPath(app, asana.getAsanaId()));
            assertEquals(new File(pictures, asana.getAsanaId() + ".jpg").getPath(), Util.getVideoPreviewPath(app, asana.getAsanaId()));
        }
        // No thumbnail entry may be written outside the Pictures directory.
        assertFalse(new File(pictures.getParentFile(), "outside.jpg").exists());
        assertTrue(PrefUtils.isVideoDownloaded(app));
        assertEquals(View.GONE, cancelButton.getVisibility());
        // Forces the button visible so the resume below has to hide it again from the stored
        // downloaded flag.
        videoButton.setVisibility(View.VISIBLE);
        main.pause().resume();
        assertEquals(View.INVISIBLE, videoButton.getVisibility());
    }

    @Test
    public void skipsCompleteFileAlreadyOnDisk() throws Exception {
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // a01 is a complete copy of the bucket's file, while a02 is only 10 bytes.
        Files.copy(new File(bucket, "a01.mp4").toPath(), new File(movies, "a01.mp4").toPath());
        Files.write(new File(movies, "a02.mp4").toPath(), new byte[10]);
        startDownload();
        assertEquals(1, downloads.getRequestCount());
        // Only a02 is requested; the complete a01 is skipped.
        assertTrue(shadowOf(downloads.getRequest(1)).getUri().toString().endsWith("/a02.mp4"));
        // The title numbers a02 as file 2 of the total, so skipped files still count toward the
        // numbering.
        assertEquals(app.getString(R.string.download_description, 2, bucket.list().length), title(1).toString());
    }

    @Test
    public void stopRemovesCurrentDownloadAndShowsVideoButton() {
        startDownload();
        cancelButton.performClick();
        yes(R.string.cancel_dialog_title);
        // Cancelling removes the pending request from the DownloadManager.
        assertEquals(0, downloads.getRequestCount());
        assertFalse(VideoDownloader.getInstance().isDownloading());
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        assertEquals(View.GONE, cancelButton.getVisibility());
    }

    @Test
    public void otherOrFailedDownloadsDoNotCountAsDone() {
        startDownload();
        // A completion broadcast for an id this downloader never enqueued must not advance it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        AppHost.run(100);
        assertEquals(1, downloads.getRequestCount());
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // A failed completion stops the download without marking the video as downloaded or adding
        // a request.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        AppHost.run(100);
        assertEquals(1, downloads.getRequestCount());
        assertFalse(VideoDownloader.getInstance().isDownloading() || PrefUtils.isVideoDownloaded(app));
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        assertEquals(View.GONE, cancelButton.getVisibility());
    }

    @Test
    public void bucketThatCannotBeListedCancels() {
        // Points the bucket root property at the bucket directory, which makes the listing fail.
        System.setProperty("s3.root", bucket.getPath());
        startDownload();
        assertEquals(0, downloads.getRequestCount());
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        assertEquals(View.GONE, cancelButton.getVisibility());
        // The prompt is still the latest dialog, so the failure shows no dialog of its own.
        dialog(R.string.download_prompt);
    }

    @Test
    public void needsTwiceTheFileSizeFree() throws Exception {
        // 8192 bytes free (StatFs counts 4096-byte blocks here): exactly twice a 4096-byte first
        // video is enough, while a 4097-byte one needs two bytes more than that
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 2, 2, 2);
        Files.write(new File(bucket, "a01.mp4").toPath(), new byte[4096]);
        startDownload();
        // 2 × 4096 = 8192 bytes needed against 8192 free, so the request is made.
        assertEquals(1, downloads.getRequestCount());
        cancelButton.performClick();
        yes(R.string.cancel_dialog_title);
        Files.write(new File(bucket, "a01.mp4").toPath(), new byte[4097]);
        startDownload();
        // 2 × 4097 = 8194 bytes needed exceed 8192 free, so nothing is requested and no_free_space
        // is shown.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        assertEquals(View.GONE, cancelButton.getVisibility());
        dialog(R.string.no_free_space);
    }

    @Test
    public void downloadedVideoIsOneMoreGalleryPage() throws Exception {
        startDownload();
        finishDownloads();
        Asana asana = DbUtils.getAllAsanas(app).get(0);
        // Registers the downloaded file with a duration so the media player shadow can prepare it.
        Device.learnFile(Util.getVideoPath(app, asana.getAsanaId()), 5000);
        main.get().findViewById(R.id.show_menu_button).performClick();
        AppHost.run(1000);
        AsanasListView list = (AsanasListView) main.get().findViewById(R.id.asanas_list);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        ViewGroup pics = (ViewGroup) row.findViewById(R.id.asana_pics_layout);
        // The gallery gains one page beyond the asana's images, and it is the last one.
        assertEquals(asana.getImageList().size() + 1, pics.getChildCount());
        AsanaVideoView page = (AsanaVideoView) pics.getChildAt(pics.getChildCount() - 1);
        page.findViewById(R.id.play_video_button).performClick();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(page, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        // A video the media framework can't read leaves its page ready to play again
        row.findViewById(R.id.asana_expanding_title).performClick();
        // The first row is collapsed by tapping its title before the second is expanded.
        row = list.getChildAt(1);
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        AppHost.run(500);
        pics = (ViewGroup) row.findViewById(R.id.asana_pics_layout);
        page = (AsanaVideoView) pics.getChildAt(pics.getChildCount() - 1);
        // Makes the player raise IOException when given this page's video path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ReflectionHelpers.<String>getField(page, "videoPath")), new IOException());
        page.findViewById(R.id.play_video_button).performClick();
        assertFalse(page.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_video_button).getVisibility());

        // The player activity binds MusicService, so an instance must be bindable.
        BoundServices.bindable(MusicService.class);
        ActivityController<WorkoutPlayerActivity> player = AppHost.start(WorkoutPlayerActivity.class,
                new Intent(app, WorkoutPlayerActivity.class).putExtra("workout", 1L));
        ViewGroup playerPics = (ViewGroup) player.get().findViewById(R.id.asana_pics_layout);
        // The player's gallery also ends with the video page.
        assertTrue(playerPics.getChildAt(playerPics.getChildCount() - 1) instanceof AsanaVideoView);
        player.pause().stop().destroy();
    }

    @Test
    public void notificationTapOpensNotificationActivityThatCloses() {
        startDownload();
        // Taps the notification of request 1.
        Downloads.tapNotification(1);
        Intent intent = AppHost.runUntilStarted(NotificationActivity.class, 2);
        assertNotNull(intent);
        // NotificationActivity finishes itself during create.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, intent).create().get().isFinishing());
    }
}
