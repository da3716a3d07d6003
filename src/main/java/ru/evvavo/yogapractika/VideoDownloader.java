/*
 * Downloads every object of one S3 bucket into the app's external Movies directory, one file at a
 * time through the system DownloadManager, then unpacks thumbs.zip into the Pictures directory.
 * Progress, completion and cancellation are posted on EventBus. downloadVideo registers two
 * receivers and starts an AsyncTask that lists the bucket with Cognito credentials. onPostExecute
 * stores an iterator over the listing and queues the first file, and each completion broadcast for
 * the current file queues the next one through a presigned URL. The singleton holds the run state
 * (context, iterator, file count, current download id), and reset ends a run by unregistering the
 * receivers and clearing it.
 */
package ru.evvavo.yogapractika;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VideoDownloader {

    private static final String TAG = VideoDownloader.class.getSimpleName();

    /**
     * Created on the first getInstance call; all callers share it, and with it the run state held
     * in the fields below.
     */
    private static VideoDownloader instance;

    private final String bucketName = "example-videos-bucket";

    private AmazonS3Client s3Client;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private DownloadManager downloadManager;
    /**
     * Set by downloadVideo and cleared by reset; file paths, strings, the space check and the
     * preference write all read it.
     */
    private Context context;
    /**
     * Shared by the listing task and the completion receiver; nextIndex equals the number of files
     * already taken from the listing.
     */
    private ListIterator<S3ObjectSummary> summaryListIterator;

    private int totalNumberFiles;

    /**
     * DownloadManager id of the file in flight; 0 means nothing is queued, which isDownloading and
     * cancelDownload rely on.
     */
    private long currentDownloadId;
    private boolean isCanceled;

    private VideoDownloader() {

    }

    public static VideoDownloader getInstance() {
        if (instance == null) {
            instance = new VideoDownloader();
        }

        return instance;
    }

    public void downloadVideo(Context context) {
        this.context = context;

        context.registerReceiver(notificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        context.registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // The bucket listing runs off the main thread; onPostExecute or onCancelled then runs on
        // the main thread.
        new DownloadVideoAsyncTask().execute();
    }

    public void cancelDownload() {
        // Nothing is removed before the first file is enqueued, for example while the bucket is
        // still being listed.
        if (downloadManager != null && currentDownloadId > 0) {
            isCanceled = true;

            downloadManager.remove(currentDownloadId);

            reset();
        }
    }

    public boolean isDownloading() {
        return currentDownloadId > 0;
    }

    /**
     * Opens NotificationActivity when the user taps the system download notification;
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
     */
    private BroadcastReceiver notificationClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent activate = new Intent(context, NotificationActivity.class);
            activate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activate);
        }
    };

    /**
     * Each finished download moves the iterator on by one, so files are fetched strictly one after
     * another. Only the current file's broadcast counts, and a failed file cancels the download.
     */
    private BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // Ignores broadcasts for any download other than the file now in flight.
            if (downloadId != currentDownloadId) {
                return;
            }
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // A removed download has no row, so moveToFirst fails and the file counts as
            // unsuccessful.
            boolean isSuccessful = cursor.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL
                    == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            if (isCanceled) {
                EventBus.getDefault().post(new CancelEvent());
            } else if (!isSuccessful) {
                EventBus.getDefault().post(new CancelEvent());
                reset();
            } else if (summaryListIterator.hasNext()) {
                postProgress();
                queueFileDownload(summaryListIterator.next());
            } else {
                downloadComplete();
            }
        }
    };

    public static class ProgressEvent {
        public int percent;

        public ProgressEvent(int percent) {
            this.percent = percent;
        }
    }

    public static class CompleteEvent {

    }

    public static class CancelEvent {
        /**
         * Set to true only when a space check or thumbnail extraction fails; every other
         * cancellation leaves it false.
         */
        public boolean noFreeSpace;
    }

    public void postProgress() {
        int currentFile = summaryListIterator.nextIndex();
        // Called before next(), so the count includes the file about to be queued: with 4 files,
        // the first call gives (0+1)*100/4 = 25 and the call before the last gives 100. The float
        // cast stops the division from truncating before rounding.
        int progress = Math.round((float) (currentFile + 1) * 100 / totalNumberFiles);
        EventBus.getDefault().post(new ProgressEvent(progress));
    }

    // Returns true when there is not enough free space for the file
    private boolean checkFreeSpace(long fileSize) {
        File externalFile = context.getExternalFilesDir(null);
        if (externalFile != null) {
            // Measures the app's external files directory; if that directory is null, the method
            // reports too little space.
            StatFs stat = new StatFs(externalFile.getAbsolutePath());
            boolean postJellyBeanMr2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            // Before API 18 the getters return int, so the first operand is widened to long before
            // multiplying to keep large volumes from overflowing.
            long bytesAvailable = postJellyBeanMr2 ?
                    stat.getAvailableBlocksLong() * stat.getBlockSizeLong() :
                    (long) stat.getAvailableBlocks() * stat.getBlockSize();
            // at least twice the file size has to be free
            if ((2 * fileSize) <= bytesAvailable) {
                return false;
            }
        }

        return true;
    }

    private CognitoCachingCredentialsProvider getCredProvider(Context context) {
        // Built once and cached on the singleton, so later runs reuse the same Cognito identity.
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    "YOUR_AWS_ACCOUNT_ID",
                    "YOUR_IDENTITY_POOL_ID",
                    "YOUR_UNAUTH_ROLE_ARN",
                    null,
                    Regions.EU_WEST_1);
        }

        return credentialsProvider;
    }

    /**
     * Undoes the two registerReceiver calls in downloadVideo; afterwards context is null, so
     * nothing that reads it may run until downloadVideo is called again.
     */
    private void reset() {
        context.unregisterReceiver(notificationClickReceiver);
        context.unregisterReceiver(downloadComplete);
        context = null;

        currentDownloadId = 0;
        isCanceled = false;
    }

    private class DownloadVideoAsyncTask extends AsyncTask<Void, Void, List<S3ObjectSummary>> {

        @Override
        protected List<S3ObjectSummary> doInBackground(Void... params) {
            List<S3ObjectSummary> objectSummaries = null;

            try {
                // Kept in the field so queueFileDownload can sign URLs with the same client.
                s3Client = new AmazonS3Client(getCredProvider(context));

                if (!s3Client.doesBucketExist(bucketName)) {
                    // cancel(false) makes onCancelled run instead of onPostExecute, which posts
                    // CancelEvent and resets.
                    cancel(false);
                    return null;
                }

                ObjectListing objectListing = s3Client.listObjects(bucketName);
                objectSummaries = objectListing.getObjectSummaries();
                // The listing comes in pages; later pages are appended until one is no longer
                // truncated, so the list holds every key in the bucket.
                while (objectListing.isTruncated()) {
                    objectListing = s3Client.listNextBatchOfObjects(objectListing);
                    objectSummaries.addAll(objectListing.getObjectSummaries());
                }
            } catch (AmazonClientException e) {
                e.printStackTrace();
                cancel(false);
            }

            return objectSummaries;
        }

        @Override
        protected void onPostExecute(List<S3ObjectSummary> objectSummaries) {
            summaryListIterator = objectSummaries.listIterator();
            totalNumberFiles = objectSummaries.size();
            // An empty bucket goes straight to downloadComplete, skipping progress and queueing.
            if (!summaryListIterator.hasNext()) {
                downloadComplete();
            } else {
                postProgress();
                queueFileDownload(summaryListIterator.next());
            }
        }

        @Override
        protected void onCancelled(List<S3ObjectSummary> s3ObjectSummaries) {
            EventBus.getDefault().post(new CancelEvent());

            reset();
        }
    }

    private void downloadComplete() {
        // A true result from extractThumbs is reported as a lack of free space.
        if (extractThumbs()) {
            CancelEvent cancelEvent = new CancelEvent();
            cancelEvent.noFreeSpace = true;
            EventBus.getDefault().post(cancelEvent);

            reset();
        } else {
            EventBus.getDefault().post(new CompleteEvent());

            // Written before reset, because reset sets context to null.
            PrefUtils.setVideoDownloaded(context, true);

            reset();
        }
    }

    private void queueFileDownload(S3ObjectSummary objectSummary) {
        // Every file is checked against the object size reported by S3 before anything is written.
        if (checkFreeSpace(objectSummary.getSize())) {
            CancelEvent cancelEvent = new CancelEvent();
            cancelEvent.noFreeSpace = true;
            EventBus.getDefault().post(cancelEvent);

            reset();
        } else {
            // The object key is used as the local file name without change.
            final String filename = objectSummary.getKey();

            File newFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), filename);
            if (newFile.exists()) {
                // A local file of the same size counts as already downloaded. No broadcast arrives
                // for it, so the method moves on directly, recursing for each skipped file. A file
                // of a different size is deleted and fetched again.
                if (newFile.length() == objectSummary.getSize()) {
                    if (summaryListIterator.hasNext()) {
                        postProgress();
                        queueFileDownload(summaryListIterator.next());
                    } else {
                        downloadComplete();
                    }

                    return;
                } else {
                    newFile.delete();
                }
            }

            // Set the presigned URL to expire after one day.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date expiration = calendar.getTime();

            // Generate a presigned URL.
            URL videoUrl = s3Client.generatePresignedUrl(bucketName, filename, expiration);

            try {
                Uri uri = Uri.parse(videoUrl.toURI().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_MOVIES,
                        filename);
                // nextIndex, read after next(), is the 1-based position of this file, shown with
                // the total in the notification title.
                request.setTitle(context.getString(R.string.download_description, summaryListIterator.nextIndex(), totalNumberFiles));

                // Only this assignment lets the completion receiver match the broadcast for this
                // file.
                currentDownloadId = downloadManager.enqueue(request);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean extractThumbs() {

        // The archive is expected to arrive with the other downloads in the Movies directory.
        File tmpFile =
                new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "thumbs.zip");

        // Returns true, which the caller reports as no free space, when the archive is missing or
        // there is not room for twice its size.
        if (!tmpFile.exists() || checkFreeSpace(tmpFile.length())) {
            return true;
        }


        File thumbDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try (InputStream is = new FileInputStream(tmpFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // skip entries that would end up outside the thumbnail directory
                if (thumbDir != null && !new File(thumbDir, filename).getCanonicalPath()
                        .startsWith(thumbDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File fmd = new File(thumbDir, filename);
                    fmd.mkdirs();
                    continue;
                }

                File outFile = new File(thumbDir, filename);
                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    // Copies in 1 KB chunks; read returns -1 at the end of the current entry, not
                    // at the end of the archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure also reaches the caller as true and is reported the same way
            // as a lack of space.
            return true;
        }

        // to prevent double extracting files
        tmpFile.delete();

        return false;
    }
}
