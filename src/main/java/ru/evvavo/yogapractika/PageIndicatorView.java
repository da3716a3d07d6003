/*
 * Draws pagesNum dots, step apart, centred horizontally and vertically in the view. Radius and
 * spacing come from the screen density, and each setter triggers a redraw.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, centred in the view; the current page's dot is highlighted.
 */
public class PageIndicatorView extends View {
    private int pagesNum;
    private int currentPage;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float step;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius 3 dp and spacing 12 dp; at density 2 this is 6 px and 24 px.
        radius = 3 * density;
        step = 12 * density;
    }

    /**
     * A new page count starts again at the first page.
     */
    public void setPagesNum(int pagesNum) {
        this.pagesNum = pagesNum;
        currentPage = 0;
        invalidate();
    }

    public int getPagesNum() {
        return pagesNum;
    }

    /**
     * Not range-checked: a page outside 0..pagesNum-1 leaves every dot white.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 200 px, 3 pages, step 24 gives x = (200 - 48) / 2 = 76, so the dots sit
        // at 76, 100 and 124, centred on 100.
        float x = (getWidth() - (pagesNum - 1) * step) / 2;
        float y = getHeight() / 2f;
        // With pagesNum 0 nothing is drawn.
        for (int i = 0; i < pagesNum; i++) {
            paint.setColor(i == currentPage ? getResources().getColor(R.color.blue) : Color.WHITE);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
