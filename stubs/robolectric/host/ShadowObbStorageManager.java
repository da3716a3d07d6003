// Stand-in for the device's OBB mounting, which Robolectric lacks: mounts a zip-format expansion file into a folder.
package host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {

    private static final Map<String, String> mounted = new HashMap<>();

    /**
     * The key is ignored and the file is unzipped into a temporary folder, whereas the real
     * StorageManager mounts the file as a filesystem image and uses the key to decrypt an
     * encrypted one.
     */
    @Implementation
    protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
        int state;
        try {
            File dir = Files.createTempDirectory("obb").toFile();
            unzip(new File(rawPath), dir);
            synchronized (mounted) {
                mounted.put(rawPath, dir.getAbsolutePath());
            }
            Device.learnMedia(dir);
            state = OnObbStateChangeListener.MOUNTED;
        } catch (IOException e) {
            state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        }
        final int result = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onObbStateChange(rawPath, result);
            }
        });
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        synchronized (mounted) {
            return mounted.containsKey(rawPath);
        }
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        synchronized (mounted) {
            return mounted.get(rawPath);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (mounted) {
            mounted.clear();
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out.toPath());
                }
            }
        }
    }
}
