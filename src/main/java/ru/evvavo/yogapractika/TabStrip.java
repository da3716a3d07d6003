/*
 * onTabSelected records the previous and new tab index and runs an animator from 0 to 1. Each
 * frame stores the fraction and redraws. dispatchDraw draws the children, then draws the bar
 * between the previous and selected child's edges, interpolated by that fraction.
 */
package ru.evvavo.yogapractika;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of tabs (its children) with an indicator bar under the selected one, which slides to a newly
 * selected tab.
 */
public class TabStrip extends LinearLayout {
    private Paint paint = new Paint();
    private float indicatorHeight;
    private int selected;
    private int previous;
    /**
     * Starts at 1, and previous and selected both start at 0, so before any selection the bar
     * rests under child 0.
     */
    private float fraction = 1f;

    public TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.tab_title_on));
        indicatorHeight = 3 * getResources().getDisplayMetrics().density;
    }

    public void onTabSelected(int index) {
        // previous is the last target, not where the bar is now. Selecting during an animation
        // makes the bar jump to the old target and slide from there.
        previous = selected;
        selected = index;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Uses the platform's short animation time as the slide duration.
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children so it lies over them.
        super.dispatchDraw(canvas);
        // Both indices must name existing children; getChildAt gives null otherwise.
        View from = getChildAt(previous);
        View to = getChildAt(selected);
        // Example: from.left 0 and to.left 200 at fraction 0.25 give left = 0 + 200 * 0.25 = 50;
        // the right edge moves the same way.
        float left = from.getLeft() + (to.getLeft() - from.getLeft()) * fraction;
        float right = from.getRight() + (to.getRight() - from.getRight()) * fraction;
        // The bar fills the bottom indicatorHeight pixels (3 dp) of the strip.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }
}
