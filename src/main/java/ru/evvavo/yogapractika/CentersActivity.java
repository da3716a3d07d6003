/*
 * Shows the centers loaded from DbImporter as marker buttons laid over the metro_map layout,
 * filtered by the All, Econom or Standard tab. Selecting a tab highlights it, moves the tab strip
 * indicator, clears any selected marker and rebuilds the markers. Tapping a marker enlarges it and
 * fills the info panel with that center's details. Deselecting restores the default
 * reference-service text. At most one marker is selected, held in currentPointer.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CentersActivity extends Activity {
    private static final String TAG = "CentersActivity";
    private ImageButton backButton;
    /**
     * The highlighted tab; it is null until the first selectTab call.
     */
    private TextView currentTabView;
    private ImageButton currentPointer;
    private TabStrip tabStrip;
    private ImageView infoLogo;
    private ImageView iconTop;
    private ImageView iconBottom;
    private TextView infoTitle;
    private TextView infoAddress;
    private TextView infoPhones;
    /**
     * Loaded once in onCreate and reused for every filter change.
     */
    private List<YPCenter> centerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centers);

        centerList = DbImporter.getCenters(this);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideBack();
            }
        });

        tabStrip = (TabStrip) findViewById(R.id.tab_strip);
        TextView all = (TextView) findViewById(R.id.centers_all);
        setTabClickListener(all, YPCenter.YPType.All);
        TextView econom = (TextView) findViewById(R.id.centers_econom);
        setTabClickListener(econom, YPCenter.YPType.Econom);
        TextView standard = (TextView) findViewById(R.id.centers_standard);
        setTabClickListener(standard, YPCenter.YPType.Standard);

        infoLogo = (ImageView) findViewById(R.id.info_logo);
        iconTop = (ImageView) findViewById(R.id.info_icon_top);
        iconBottom = (ImageView) findViewById(R.id.info_icon_bottom);
        infoTitle = (TextView) findViewById(R.id.center_title);
        infoAddress = (TextView) findViewById(R.id.info_line_top);
        infoPhones = (TextView) findViewById(R.id.info_line_bottom);
        // Starts on the All tab with every center shown.
        selectTab(all);
        placePointers(YPCenter.YPType.All);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // slideBack adds the slide-back exit animation and hides the back button.
        slideBack();
    }

    private void selectTab(TextView tab) {
        if (currentTabView != null) {
            currentTabView.setTextColor(getResources().getColor(R.color.tab_title));
        }
        tab.setTextColor(getResources().getColor(R.color.tab_title_on));
        currentTabView = tab;
        // Finds the tab's index among the strip's children; nothing moves if the tab isn't a
        // direct child.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            if (tab == tabStrip.getChildAt(i)) {
                tabStrip.onTabSelected(i);
                break;
            }
        }
    }

    private void setTabClickListener(final TextView tab, final YPCenter.YPType typeSelect) {
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
                deselectPointer();
                placePointers(typeSelect);
            }
        });
    }

    private void slideBack() {
        backButton.setVisibility(View.INVISIBLE);
        finish();
        overridePendingTransition(0, R.anim.slide_back);
    }

    private void placePointers(YPCenter.YPType typeSelect) {
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout holder = (RelativeLayout) findViewById(R.id.metro_map);
        // Keeps child 0 and removes every marker added after it; with only one child, zero views
        // are removed.
        holder.removeViews(1, holder.getChildCount() - 1);
        for (YPCenter center : centerList) {
            // The All filter shows every center, whatever its type.
            if (YPCenter.YPType.All == typeSelect ||
                    typeSelect == center.getType()) {
                ImageButton pointer = new ImageButton(this);
                pointer.setBackgroundColor(Color.TRANSPARENT);
                pointer.setImageResource(R.drawable.centers_map_marker);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) (27 * density), (int) (34 * density));
                layoutParams.leftMargin = Math.round(center.getCoord().x * density);
                layoutParams.topMargin = Math.round(center.getCoord().y * density);
                pointer.setOnClickListener(pointerListener);
                // The tag carries the center to showCenterInfo when the marker is tapped.
                pointer.setTag(center);
                holder.addView(pointer, layoutParams);
            }
        }
    }

    private View.OnClickListener pointerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the marker that is already selected does nothing.
            if (currentPointer != v) {
                deselectPointer();
                ((ImageButton) v).setImageResource(R.drawable.centers_map_marker_up);
                Animation imageAnimation = AnimationUtils.loadAnimation(CentersActivity.this, R.anim.pointer_grow);
                v.startAnimation(imageAnimation);
                currentPointer = (ImageButton) v;
                showCenterInfo((YPCenter) v.getTag());
            }
        }
    };

    private void showCenterInfo(YPCenter center) {
        infoLogo.setImageResource(R.drawable.centers_map_marker);
        iconTop.setImageResource(R.drawable.ic_marker);
        iconBottom.setImageResource(R.drawable.ic_telephone);
        infoTitle.setText(center.getName());
        // Util.setAddressView may attach a click listener; deselectPointer clears it.
        Util.setAddressView(this, infoAddress, center.getAddress());
        infoPhones.setText(center.getPhones());
    }

    /**
     * Restores the default panel, plays the squeeze animation on the old marker and clears the
     * selection; it does nothing when no marker is selected.
     */
    private void deselectPointer() {
        if (currentPointer != null) {
            infoLogo.setImageResource(R.drawable.centers_map_logo);
            iconTop.setImageResource(R.drawable.ic_www);
            iconBottom.setImageResource(R.drawable.ic_telephone);
            infoTitle.setText(R.string.ref_service);
            infoAddress.setText(R.string.site);
            infoAddress.setOnClickListener(null);
            infoPhones.setText(R.string.phone_number);
            currentPointer.setImageResource(R.drawable.centers_map_marker);
            Animation imageAnimation = AnimationUtils.loadAnimation(this, R.anim.pointer_squeeze);
            currentPointer.startAnimation(imageAnimation);
            currentPointer = null;
        }
    }
}
