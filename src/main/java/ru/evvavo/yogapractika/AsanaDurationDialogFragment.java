/*
 * Dialog for picking an asana's duration as minutes and seconds. The caller puts the current
 * duration, in seconds, into the arguments under ASANA_DURATION_CODE, and must set a
 * DurationDialogListener before the fragment is created. onCreateDialog binds the pickers with
 * ButterKnife and fills them. The OK button reports the chosen total in seconds to the listener,
 * and onDestroyView unbinds the picker fields.
 */
package ru.evvavo.yogapractika;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import butterknife.Bind;
import butterknife.ButterKnife;

public class AsanaDurationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = "AsanaDurationDialogFragment";

    @Bind(R.id.minutes_picker)
    NumberPicker minutesPicker;

    @Bind(R.id.seconds_picker)
    NumberPicker secondsPicker;

    private DurationDialogListener durationDialogListener;

    /**
     * Shows picker values with two digits, so 5 appears as "05".
     */
    private NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    public static final String ASANA_DURATION_CODE = "asana_duration";

    interface DurationDialogListener {
        void setAsanaDuration(int duration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is a plain field that isn't written to the Bundle, so a fragment rebuilt
        // from saved state has none. Dismissing it keeps OK from ever reaching the null listener
        // in onClick.
        if (durationDialogListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration, null);
        ButterKnife.bind(this, dialogView);

        int currentDuration = getArguments().getInt(ASANA_DURATION_CODE);
        // Minutes range from 1 to 60 and seconds from 0 to 59, since the seconds minimum stays at
        // its default of 0.
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(60);
        secondsPicker.setMaxValue(59);
        int minutes = currentDuration / 60;
        int seconds = currentDuration % 60;
        // A stored duration under a minute can't be shown with minutes at least 1, so it becomes
        // 1:00. For example 45 s opens as 1:00, and 150 s opens as 2:30.
        if (minutes == 0) {
            minutes = 1;
            seconds = 0;
        }
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);
        minutesPicker.setFormatter(formatter);
        secondsPicker.setFormatter(formatter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setView(dialogView)
                .setMessage(R.string.select_duration)
                .setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    public void setDurationDialogListener(DurationDialogListener durationDialogListener) {
        this.durationDialogListener = durationDialogListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Example: 2 minutes and 30 seconds give 150.
        int duration = minutesPicker.getValue() * 60 + secondsPicker.getValue();
        // Raises totals under 60 seconds to 60.
        duration = duration < 60 ? 60 : duration;
        durationDialogListener.setAsanaDuration(duration);
    }
}
