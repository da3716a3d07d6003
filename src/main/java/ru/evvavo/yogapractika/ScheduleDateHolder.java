/*
 * Holds the date label of a date header row and sets its text on each bind.
 */
package ru.evvavo.yogapractika;

import android.view.View;
import android.widget.TextView;

public class ScheduleDateHolder {
    private TextView dateView;

    public ScheduleDateHolder(View view) {
        dateView = (TextView)view.findViewById(R.id.date);
    }

    public void build(String text) {
        dateView.setText(text);
    }
}
