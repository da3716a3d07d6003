/*
 * Pairs a touched view with its MotionEvent so both travel as one event.
 */
package ru.evvavo.yogapractika;

import android.view.MotionEvent;
import android.view.View;

public class BadgeTouchEvent {
    View view;
    MotionEvent motionEvent;

    public BadgeTouchEvent(View view, MotionEvent motionEvent) {
        this.view = view;
        this.motionEvent = motionEvent;
    }

}
