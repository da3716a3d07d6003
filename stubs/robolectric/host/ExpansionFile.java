// Stand-in for the app's published expansion file: a small zip-format one built from the app's own asana list.
package host;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ru.evvavo.yogapractika.R;
import ru.evvavo.yogapractika.SplashActivity;

public class ExpansionFile {

    /** Voice files of each asana, sorted as PlayList reads them, with their lengths in ms. */
    public static final String[] VOICE = {"1_description", "2_name", "3_stay", "4_close"};
    public static final int[] VOICE_MS = {6000, 2000, 4000, 3000};
    public static final int IMAGES = 3;

    /** Where the device keeps the main expansion file of this app. */
    public static File path(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        return new File(dir, "main." + SplashActivity.MAIN_OBB_VERSION_CODE + "." + context.getPackageName() + ".obb");
    }

    /** Lays the expansion file where the device keeps it. */
    public static File lay(Context context) throws Exception {
        File obb = path(context);
        obb.getParentFile().mkdirs();
        JSONArray asanas;
        try (InputStream in = context.getResources().openRawResource(R.raw.asanas)) {
            asanas = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (int i = 0; i < asanas.length(); i++) {
                String id = asanas.getJSONObject(i).getString("id");
                for (int image = 1; image <= IMAGES; image++) {
                    put(zip, id + "/" + image + ".jpg", jpeg(new Color(40 * image, 90 + 20 * (i % 6), 160)));
                }
                for (int v = 0; v < VOICE.length; v++) {
                    put(zip, id + "/" + VOICE[v] + ".mp3", Device.silentMp3(VOICE_MS[v]));
                    put(zip, id + "/" + VOICE[v] + "_EN.mp3", Device.silentMp3(VOICE_MS[v]));
                }
            }
            for (String name : new String[]{"stay.mp3", "stay_EN.mp3", "repeat.mp3", "repeat_EN.mp3"}) {
                put(zip, "voice/" + name, Device.silentMp3(2000));
            }
            put(zip, "music/track1.mp3", Device.silentMp3(20000));
            put(zip, "music/track2.mp3", Device.silentMp3(15000));
        }
        return obb;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
