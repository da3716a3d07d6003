/*
 * Reads the first URL passed to execute on a background thread and decodes it into a bitmap. On
 * the main thread the bitmap is then set on the image view. A failed read or decode leaves the
 * view unchanged.
 */
package ru.evvavo.yogapractika;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image from a URL off the main thread and shows it in the image view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is used; any further URLs are ignored.
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null comes from an IOException or from a stream BitmapFactory can't decode; the view
        // then keeps its current image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
