/*
 * Fills a center header row with its name, its address through Util.setAddressView, its phones and
 * a metro line. One holder is kept per inflated row, and build runs again whenever the row is
 * reused, so the metro area is rebuilt from scratch each time.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScheduleCenterHolder {
    private Context context;
    private TextView titleView;
    private LinearLayout metroLayout;
    private TextView addressView;
    private TextView phoneView;

    public ScheduleCenterHolder(Context ctx, View view) {
        context   = ctx;
        titleView = ((TextView)view.findViewById(R.id.title));
        metroLayout = (LinearLayout)view.findViewById(R.id.metro_layout);
        addressView = (TextView)view.findViewById(R.id.center_address);
        phoneView = (TextView)view.findViewById(R.id.center_phone);
    }

    public void build(YogaCenter center) {
        titleView.setText(center.name);
        Util.setAddressView(context, addressView, center.address);
        phoneView.setText(center.phones);

        // Clearing first stops a reused row from keeping the icon and station of its earlier
        // center.
        metroLayout.removeAllViews();
        // Only the first station is shown; with none, the area stays empty.
        if (center.metroStations.size() > 0) {
            String metroStation = center.metroStations.get(0);

            final ImageView metroImageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            metroImageView.setImageResource(R.drawable.ic_metro);
            metroImageView.setLayoutParams(layoutParams);

            // Density converts dp to pixels: at 2.0 the 7 dp icon gap becomes 14 px and the 9 dp
            // text gap below becomes 18 px.
            final float scale = context.getResources().getDisplayMetrics().density;
            metroImageView.setPadding(0, 0, (int)(7 * scale), 0);

            metroLayout.addView(metroImageView);

            TextView textView = new TextView(context);
            textView.setText(metroStation);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            int color = context.getResources().getColor(R.color.center_info_text);
            textView.setTextColor(color);
            // The same wrap-content params object serves both the icon and the text.
            textView.setLayoutParams(layoutParams);
            textView.setPadding(0, 0, (int)(9 * scale), 0);

            metroLayout.addView(textView);
        }
    }
}
