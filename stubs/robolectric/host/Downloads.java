// Stand-in for the system's download service under Robolectric: fetches a queued request over HTTP into its destination and broadcasts DOWNLOAD_COMPLETE.
package host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

public class Downloads {

    /** Download ids start at 1 as on a device (Robolectric's start at 0, which the app reads as none). */
    public static void install() {
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    /** Finishes the pending download as the system would; returns its id, or 0 when none is pending. */
    public static long completeNext() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    continue;
                }
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                File destination = new File(request.getDestination().getPath());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setTotalSize(destination.length());
                request.setBytesSoFar(destination.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                return id;
            }
        }
        return 0;
    }

    /** The user taps the notification of a download. */
    public static void tapNotification(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id}));
    }
}
