package ru.evvavo.yogapractika;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * List of the workout editor. A touch that starts on a user row's badge drags that row: as the
 * finger passes over other user rows, the dragged row swaps with them one step at a time.
 */
public class EditWorkoutListView extends ListView {
    private EditWorkoutAdapter.AsanaList asanaList;
    private boolean dragging;
    private int dragPosition;
    private int downX;
    private int downY;

    public EditWorkoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAsanaList(EditWorkoutAdapter.AsanaList asanaList) {
        this.asanaList = asanaList;
    }

    /**
     * Called while the badge receives ACTION_DOWN, so the row under the last down point is the
     * badge's row.
     */
    public void badgeTouched() {
        int position = pointToPosition(downX, downY);
        if (position != INVALID_POSITION && asanaList.isUserRow(position)) {
            dragPosition = position;
            dragging = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            downX = (int) ev.getX();
            downY = (int) ev.getY();
        }
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition && asanaList.isUserRow(position)) {
                    while (dragPosition != position) {
                        int next = dragPosition + (position > dragPosition ? 1 : -1);
                        asanaList.swapUserItems(dragPosition, next);
                        dragPosition = next;
                    }
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }
}
