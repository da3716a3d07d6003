/*
 * Row binding for a layout with an extra expanding section. It adds a second title, a page
 * indicator and a second timer inside asana_expanding_layout. build runs the base binding first,
 * then shows the indicator and copies the localized name and the timer text into the expanding
 * views with the inherited helpers.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AsanaViewHolder extends AsanaBaseViewHolder {
    private TextView asanaExpandingTitle;
    private View pageIndicator;
    private TextView expandingTimerTitle;
    private TextView expandingTimerLabel;

    private static final String TAG = "AsanaViewHolder";

    public AsanaViewHolder(Context context, View parent) {
        super(context, parent);
        asanaExpandingTitle = (TextView) parent.findViewById(R.id.asana_expanding_title);
        pageIndicator = parent.findViewById(R.id.page_indicator);

        View expandingLayoutTimer = parent.findViewById(R.id.asana_expanding_layout);
        // The same timer ids are looked up inside asana_expanding_layout, so these fields get the
        // views within that section.
        expandingTimerTitle = (TextView) expandingLayoutTimer.findViewById(R.id.small_timer_title);
        expandingTimerLabel = (TextView) expandingLayoutTimer.findViewById(R.id.small_timer_label);
    }

    @Override
    public void build(ImageCache imageCache, Asana asana, boolean isShowTimer) {
        super.build(imageCache, asana, isShowTimer);
        pageIndicator.setVisibility(View.VISIBLE);

        String name = Util.asanaLocalizedName(getContext(), asana);
        asanaExpandingTitle.setText(name);

        // As in the base class, the expanding timer views keep their previous text when the timer
        // is off.
        if (isShowTimer) {
            expandingTimerLabel.setText(getTimerLabel(asana.getDuration()));
            expandingTimerTitle.setText(getTimerDuration(asana.getDuration()));
        }
    }
}
