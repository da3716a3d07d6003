package ru.evvavo.yogapractika;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by file path, sized to an eighth of the heap (in KB).
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
