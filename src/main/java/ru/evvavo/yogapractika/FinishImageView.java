/*
 * ImageView that calls its registered listener each time setImageBitmap is called, after the
 * bitmap has been set. Other ways of setting the image do not notify the listener.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FinishImageView extends ImageView {

    private OnImageChangeListener changeListener;

    public FinishImageView(Context context) {
        super(context);
    }

    public FinishImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A listener is optional; without one the view behaves like a plain ImageView.
        if (null != changeListener) {
            changeListener.onImageChange();
        }
    }

    public interface OnImageChangeListener {
        void onImageChange();
    }
}
