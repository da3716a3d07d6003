/*
 * Draws a five-character time string such as 12:34 centered in the view, one character per fixed
 * slot. init sizes the paint and slot widths in sp, onSizeChanged turns them into the first slot's
 * center and the baseline, and onDraw steps across the slots.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PlayerTimerView extends View {

    private static final int SYMBOL_NUMBER = 5;
    private static final int TEXT_SIZE = 48;
    private static final int TEXT_COLOR = Color.WHITE;
    private Paint symbolPaint;
    private float charWidth;
    private float colonWidth;
    private float leftPadding;
    private float yPos;
    private String timerText;

    public PlayerTimerView(Context context) {
        super(context);
        init();
    }

    public PlayerTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Resources r = getResources();
        colonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, r.getDisplayMetrics());
        charWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 27, r.getDisplayMetrics());
        symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolPaint.setColor(TEXT_COLOR);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, r.getDisplayMetrics());
        symbolPaint.setTextSize(size);
        symbolPaint.setTypeface(Util.getTypeface(getContext()));
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        int shadowColor = r.getColor(R.color.text_shadow_color);
        symbolPaint.setShadowLayer(2.0f, 0, 2, shadowColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The four advances (digit, colon, colon, digit widths) plus half a digit at each end; at
        // 27 and 20 px that is 121, so a 321 px view puts the first center at 100 + 13.5 = 113.5.
        float labelLength = 3 * charWidth + 2 * colonWidth;
        leftPadding = (w - labelLength) / 2.0f + charWidth / 2.0f;
        yPos = (h - charWidth) / 2 + charWidth + getPaddingTop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xPos = leftPadding;
        for (int i = 0; i < SYMBOL_NUMBER; i++) {
            // Text is center-aligned, so xPos is each character's center; advancing by slot width,
            // not glyph width, keeps other characters still as digits change.
            canvas.drawText(timerText, i, i + 1, xPos, yPos, symbolPaint);
            xPos += (1 == i || 2 == i) ? colonWidth : charWidth;
        }
    }

    /**
     * onDraw reads indices 0 to 4 of timerText, so any other length is rejected, and a text must
     * be set before the first draw.
     */
    public void setTimerText(String time) {
        if (SYMBOL_NUMBER != time.length()) {
            throw new IllegalArgumentException("Timer view accepts 5 chars length string");
        }
        timerText = time;
        invalidate();
        requestLayout();
    }
}
