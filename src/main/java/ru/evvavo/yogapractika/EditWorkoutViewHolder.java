/*
 * Row holder for the workout editor. User rows show a drag badge and post a TapTimerEvent when the
 * timer is tapped; other rows hide the badge and lose the timer listener. Every touch on the badge
 * is posted to the EventBus as a BadgeTouchEvent.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

public class EditWorkoutViewHolder extends AsanaBaseViewHolder {
    private final static String TAG = "EditWorkoutViewHolder";

    @Bind(R.id.drag_badge) View badgeView;
    @Bind(R.id.small_timer) View timerLayout;

    public EditWorkoutViewHolder(Context context, View root) {
        super(context, root);
        ButterKnife.bind(this, root);

        badgeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EventBus.getDefault().post(new BadgeTouchEvent(badgeView, event));
                // Returning false leaves the touch unconsumed, so the badge's normal touch
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * @param userRow  для асан, выбранных пользователем, показывает значок перетаскивания
     *                 и открывает выбор длительности по нажатию на таймер
     */
    @Override
    public void build(ImageCache cache, final Asana asana, boolean userRow) {
        // The base class always gets true, so base rendering is the same for both kinds of row;
        // only this method tells them apart.
        super.build(cache, asana, true);
        if (userRow) {
            badgeView.setVisibility(View.VISIBLE);
            timerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new TapTimerEvent(asana));
                }
            });
        } else {
            badgeView.setVisibility(View.GONE);
            // Clearing the listener keeps one set by an earlier build for a user row from firing
            // on this row.
            timerLayout.setOnClickListener(null);
        }
    }
}
