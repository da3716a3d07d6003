/*
 * Stateless static helpers. Expansion files are looked up under Android/obb/<package> on external
 * storage. The main file is mounted through StorageManager, and asana pictures are read from its
 * mount root. Background changes go to MainScreenActivity as local broadcasts on one action, told
 * apart by their extras. The rest picks names by locale, finds downloaded videos and thumbnails in
 * the app's external folders, and opens the store.
 */
package ru.evvavo.yogapractika;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers: screen orientation, expansion file mounting, locale, background broadcasts,
 * images, downloaded videos and the store.
 */
public class Util {

    public static boolean isPhone(Context context) {
        // Whether the device counts as a phone comes from a boolean resource, so resource
        // qualifiers decide it.
        return context.getResources().getBoolean(R.bool.portrait_only);
    }

    public static void setPhoneOrientation(Activity activity) {
        if (isPhone(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Example: kind "main", version 5 and package p give <external
     * storage>/Android/obb/p/main.5.p.obb.
     */
    private static String getObbPath(Context context, String kind, int version) {
        String packageName = context.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        return new File(dir, kind + "." + version + "." + packageName + ".obb").getPath();
    }

    /**
     * Paths of the main and patch expansion files that exist, main first.
     */
    public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion) {
        // Files that don't exist are skipped, so the array has 0, 1 or 2 entries, and index 0 is
        // the patch file when main is missing.
        List<String> result = new ArrayList<>();
        String mainPath = getObbPath(context, "main", mainVersion);
        if (new File(mainPath).exists()) {
            result.add(mainPath);
        }
        String patchPath = getObbPath(context, "patch", patchVersion);
        if (new File(patchPath).exists()) {
            result.add(patchPath);
        }
        return result.toArray(new String[result.size()]);
    }

    private static StorageManager getStorageManager(Context context) {
        return (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    private static String getMainObbPath(Context context) {
        // Only the main file, at SplashActivity's version, is used by the mount helpers below; the
        // patch file is never mounted here.
        return getObbPath(context, "main", SplashActivity.MAIN_OBB_VERSION_CODE);
    }

    public static boolean isObbStorageMounted(Context context) {
        return getStorageManager(context).isObbMounted(getMainObbPath(context));
    }

    /**
     * The result arrives in the listener, MOUNTED on success.
     */
    public static void mountStorage(Context context, OnObbStateChangeListener listener) {
        // No key is passed, and mounting is asynchronous: this returns before the listener is told
        // the result.
        getStorageManager(context).mountObb(getMainObbPath(context), null, listener);
    }

    /**
     * Root folder of the mounted main expansion file, or null when it is not mounted.
     */
    public static String getMountPath(Context context) {
        return getStorageManager(context).getMountedObbPath(getMainObbPath(context));
    }

    public static void showMountError(Context context) {
        Toast.makeText(context, R.string.mount_error, Toast.LENGTH_LONG).show();
    }

    public static boolean isRussianLocale(Context context) {
        // Only the language is compared, so Russian with any region counts.
        return "ru".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static String asanaLocalizedName(Context context, Asana asana) {
        return isRussianLocale(context) ? asana.getAsanaRussianName() : asana.getAsanaName();
    }

    /**
     * A step forward shifts the background left (multiplier -1), a step back right (+1).
     */
    public static void backgroundShiftBroadcast(Context context, boolean forward) {
        backgroundShiftBroadcast(context, forward ? -1 : 1);
    }

    /**
     * A local broadcast, so it stays inside this app; MainScreenActivity reads the multiplier from
     * the extra.
     */
    public static void backgroundShiftBroadcast(Context context, int multiplier) {
        Intent intent = new Intent(MainScreenActivity.SHIFT_BACKGROUND_ACTION);
        intent.putExtra(MainScreenActivity.SHIFT_MULTIPLIER_CODE, multiplier);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same action as the shift broadcast and differs only by the reset extra, so the
     * receiver must check that extra to tell them apart.
     */
    public static void backgroundReturnMainBroadcast(Context context) {
        Intent intent = new Intent(MainScreenActivity.SHIFT_BACKGROUND_ACTION);
        intent.putExtra(MainScreenActivity.BACKGROUND_RESET_CODE, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void playAnimation(Context context, int animatorId, View[] views) {
        for (View view : views) {
            // A new animator is inflated for each view because one Animator drives only one target
            // at a time.
            Animator animator = AnimatorInflater.loadAnimator(context, animatorId);
            animator.setTarget(view);
            animator.start();
        }
    }

    /**
     * Loads an asana picture from the mounted expansion file, decoded off the main thread.
     */
    public static void loadImage(Context context, ImageCache imageCache, AsanaMedia asanaMedia,
                                 ImageView imageView, Bitmap placeholder, int width, int height) {
        // Needs the main expansion file to be mounted; the media path is relative to its mount
        // root.
        String path = getMountPath(context) + File.separator + asanaMedia.getPath();
        BitmapWorkerTask.loadBitmap(context.getResources(), imageCache, path, width, height,
                imageView, placeholder);
    }

    /**
     * Returns null when the file is absent, so callers test for null instead of checking existence
     * themselves.
     */
    private static String existingPath(File dir, String name) {
        File file = new File(dir, name);
        return file.exists() ? file.getPath() : null;
    }

    /**
     * The asana's video as VideoDownloader stores it: <asanaId>.mp4 in the app's Movies folder.
     */
    public static String getVideoPath(Context context, String asanaId) {
        return existingPath(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), asanaId + ".mp4");
    }

    /**
     * The video's thumbnail unpacked from thumbs.zip: <asanaId>.jpg in the app's Pictures folder.
     */
    public static String getVideoPreviewPath(Context context, String asanaId) {
        return existingPath(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), asanaId + ".jpg");
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Shows the address; a tap opens it in a maps app.
     */
    public static void setAddressView(final Context context, TextView view, final String address) {
        view.setText(address);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The geo URI with a q parameter asks a maps app to search for the address;
                // encoding keeps spaces and commas valid in the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the full app's store page, or its web page when no store app is installed.
     */
    public static void openMarket(Activity activity) {
        // Every ".lite" is removed, so "ru.evvavo.yogapractika.lite" becomes
        // "ru.evvavo.yogapractika", which is the store id AboutTest expects.
        String packageName = BuildConfig.APPLICATION_ID.replace(".lite", "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // The web store page is used when no app handles market: links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte argument the formatter prints negative values as unsigned, so {0x0a, -1}
            // becomes "0aff": two lowercase digits per byte.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
