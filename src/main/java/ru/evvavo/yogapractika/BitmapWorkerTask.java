package ru.evvavo.yogapractika;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes an image file off the main thread at about the requested size. The image view is
 * tagged with the path, so a recycled view only takes the bitmap it last asked for.
 */
public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageCache cache;
    private final String path;
    private final int width;
    private final int height;
    private final ImageView imageView;

    private BitmapWorkerTask(ImageCache cache, String path, int width, int height, ImageView imageView) {
        this.cache = cache;
        this.path = path;
        this.width = width;
        this.height = height;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return decodeSampledBitmapFromFile(path, width, height);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (cache != null) {
            cache.put(path, bitmap);
        }
        if (path.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows a cached bitmap at once; otherwise shows the placeholder and decodes in the background.
     */
    public static void loadBitmap(Resources resources, ImageCache cache, String path, int width,
                                  int height, ImageView imageView, Bitmap placeholder) {
        imageView.setTag(path);
        Bitmap bitmap = cache != null ? cache.get(path) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(placeholder);
            new BitmapWorkerTask(cache, path, width, height, imageView).execute();
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size; null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= Math.max(reqWidth, 1)
                && options.outHeight / (inSampleSize * 2) >= Math.max(reqHeight, 1)) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
