// Stand-in for what the device's media framework knows of its files, which Robolectric's MediaPlayer and MediaMetadataRetriever are told by the host.
package host;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Device {

    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int MP3_HZ = 44100;

    /** Lets the media shadows see an opened file by its path, as the device's media server does. */
    public static void openFilesByPath() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                try {
                    Field field = FileDescriptor.class.getDeclaredField("fd");
                    field.setAccessible(true);
                    return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
                } catch (ReflectiveOperationException | IOException e) {
                    return fd + "@" + offset;
                }
            }
        });
    }

    /** Reads each media file below dir, as the media server would when it is played. */
    public static void learnMedia(File dir) {
        openFilesByPath();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                learnMedia(file);
            } else if (file.getName().endsWith(".mp3")) {
                learnFile(file.getAbsolutePath(), durationMs(file));
            }
        }
    }

    public static void learnFile(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** The length of a constant-bitrate MPEG-1 Layer III file from its first frame header. */
    static int durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(2);
            int kbps = MP3_KBPS[(in.read() >> 4) & 0xf];
            return (int) (file.length() * 8 / kbps);
        } catch (IOException e) {
            return 0;
        }
    }

    /** A silent constant-bitrate (32 kbps, 44.1 kHz, mono) MPEG-1 Layer III stream of about the given length. */
    public static byte[] silentMp3(int durationMs) {
        int frameBytes = 144 * 32000 / MP3_HZ;
        int frames = (int) Math.ceil(durationMs / (1152 * 1000.0 / MP3_HZ));
        int size = durationMs * 32 / 8;
        byte[] data = new byte[Math.max(size, frameBytes)];
        for (int i = 0; i + 4 <= data.length && i / frameBytes < frames; i += frameBytes) {
            data[i] = (byte) 0xff;
            data[i + 1] = (byte) 0xfb;
            data[i + 2] = (byte) 0x10;
            data[i + 3] = (byte) 0xc0;
        }
        return data;
    }
}
