/*
 * Binds one workout row: its time, person and class type, plus a note rendered from HTML.
 */
package ru.evvavo.yogapractika;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ScheduleTimeHolder {
    private TextView timeView;
    private TextView maestroView;
    private TextView classTypeView;
    private TextView classNoteView;
    private View noteLayout;

    public ScheduleTimeHolder(View view) {
        timeView = (TextView)view.findViewById(R.id.time);
        maestroView = (TextView)view.findViewById(R.id.maestro);
        classTypeView = (TextView)view.findViewById(R.id.class_type);
        classNoteView = (TextView)view.findViewById(R.id.class_note);
        noteLayout = view.findViewById(R.id.note_layout);
    }

    public void build(YogaCenter.WorkoutLine workoutLine) {
        timeView.setText(workoutLine.time);
        maestroView.setText(workoutLine.person);
        classTypeView.setText(workoutLine.classType);

        // Visibility is set both ways because a reused row may still show an earlier note; an
        // empty note hides the whole note area.
        if (workoutLine.note.length() > 0) {
            noteLayout.setVisibility(View.VISIBLE);
            classNoteView.setText(Html.fromHtml(workoutLine.note));
        } else
            noteLayout.setVisibility(View.GONE);
    }
}
