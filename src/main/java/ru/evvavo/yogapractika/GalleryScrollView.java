/*
 * Horizontal scroll view that pages through the children of picsLayout. Each touch first goes to
 * an optional custom listener, then to a gesture detector that turns a fast fling into a one-page
 * move through scrollToPage. Otherwise, moves update the page indicator, and lifting the finger
 * snaps to the current child's left edge. setPicsLayout must be called before the first touch, and
 * fling paging and scrollToPage need setPageIndicatorView.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class GalleryScrollView extends HorizontalScrollView {
    private final static String TAG = "GalleryScrollView";

    private GestureDetector gestureDetector;
    private PageIndicatorView pageIndicatorView;
    private LinearLayout picsLayout;
    /**
     * Receives every touch before the paging logic runs; its return value is ignored.
     */
    private View.OnTouchListener customTouchListener;

    /**
     * Разделение одной галереи на страницы:
     * galleryTouchListener корректировать прокрутку по целой странице
     */
    public GalleryScrollView(Context context) {
        super(context);
        init();
    }

    public GalleryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnTouchListener(galleryTouchListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setCustomOnTouchListener(OnTouchListener listener) {
        customTouchListener = listener;
    }

    public void setPageIndicatorView(PageIndicatorView pageIndicatorView) {
        this.pageIndicatorView = pageIndicatorView;
    }

    public void setPicsLayout(LinearLayout picsLayout) {
        this.picsLayout = picsLayout;
    }

    public void scrollToPage(int page, boolean anim) {
        // Nothing happens without a page indicator. Offsets assume each page is as wide as this
        // view: page 2 in a 1000 px view scrolls to x 2000.
        if (null != pageIndicatorView) {
            final int screenWidth = getWidth();
            int scrollX = page * screenWidth;
            if (anim) {
                this.smoothScrollTo(scrollX, 0);
            } else {
                this.scrollTo(scrollX, 0);
            }
            pageIndicatorView.setCurrentPage(page);
        }
    }

    /* Обработка листания формы асан по страницам */

    private View.OnTouchListener galleryTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (null == picsLayout)
                throw new RuntimeException("Not set up picsLayout for GalleryScrollView");
            if (null != customTouchListener) {
                customTouchListener.onTouch(view, event);
            }
            // A fling handled by the detector ends here and skips the snap. Because onDown returns
            // true, each down event is also reported as handled.
            if (gestureDetector.onTouchEvent(event)) {
                return true; // Жест обработан детектором
            }
            boolean isUp = (MotionEvent.ACTION_UP == event.getAction());
            if (isUp || MotionEvent.ACTION_MOVE == event.getAction()) {
                int scrollX = view.getScrollX();
                int scrollPadding = view.getWidth() / 2; // Точка захвата соседней позиции галереи
                // The current page is the first child whose right edge lies more than half the
                // view width past scrollX. Example, with a 1000 px view and 1000 px children:
                // scrollX 1400 picks child 1 (2000 - 1400 = 600 > 500) and snaps to 1000, while
                // scrollX 1600 picks child 2 and snaps to 2000.
                for (int index = 0; index < picsLayout.getChildCount(); index++) {
                    View positionView = picsLayout.getChildAt(index);
                    int positionRight = positionView.getRight();
                    if (positionRight - scrollX > scrollPadding) {
                        if (null != pageIndicatorView) {
                            pageIndicatorView.setCurrentPage(index);
                        }
                        if (isUp) {
                            ((HorizontalScrollView) view).smoothScrollTo(positionView.getLeft(), 0);
                            return true;
                        }
                        // During a move the indicator is updated, and returning false lets the
                        // scroll view keep scrolling.
                        return false;
                    }
                }
            }
            return false;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Without a page indicator there are no pages to move between.
            if (null == pageIndicatorView) {
                return result;
            }

            int currentPage = pageIndicatorView.getCurrentPage();
            // Velocity is in pixels per second, and slower flings return false so they fall
            // through to the snap logic. A positive velocityX is a rightward swipe and goes back
            // one page. At the first or last page the page stays the same, and scrollToPage
            // scrolls back to it.
            if (Math.abs(velocityX) > 200) {
                int maxPage = pageIndicatorView.getPagesNum() - 1;
                if (velocityX > 0 && currentPage > 0) {
                    currentPage = currentPage - 1; // Предыдущая страница
                } else if (velocityX < 0 && currentPage < maxPage) {
                    currentPage = currentPage + 1; // Следующая страница
                }
                scrollToPage(currentPage, true);
                result = true;
            }

            return result;
        }
    };
}
