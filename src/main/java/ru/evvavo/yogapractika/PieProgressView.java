/*
 * Draws a filled pie wedge that starts at twelve o'clock and grows clockwise with progress, shaded
 * by a sweep gradient between two fixed colors. onSizeChanged builds the bounds and the gradient
 * for the current size, so it must run before onDraw; setProgress stores the fraction and asks for
 * a redraw.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class PieProgressView extends View {
    private static final String TAG = "PieProgressView";

    private Paint piePaint;
    private int startColor;
    private int endColor;
    private float progress;
    private RectF bounds;

    public PieProgressView(Context context) {
        super(context);
        init();
    }

    public PieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        startColor = Color.parseColor("#cc00c6ff");
        endColor = Color.parseColor("#cc0082da");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, w, h);

        // Integer division: an odd width such as 101 puts the center at 50.
        final float cx = w / 2;
        final float cy = h / 2;

        Shader shader = new SweepGradient(cx, cy, startColor, endColor);

        // rotate the gradient so it starts at the top, like the arc
        Matrix matrix = new Matrix();
        shader.getLocalMatrix(matrix);
        matrix.setRotate(-90, cx, cy);
        shader.setLocalMatrix(matrix);

        piePaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float startAngle = -90;
        // progress is a fraction of a full turn: 0.25 sweeps 90 degrees, a quarter pie; useCenter
        // true closes the arc to the center.
        final float sweepAngle = 360 * progress;
        canvas.drawArc(bounds, startAngle, sweepAngle, true, piePaint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
