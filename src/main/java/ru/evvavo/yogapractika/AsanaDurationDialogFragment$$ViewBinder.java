/*
 * Looks up the minutes and seconds pickers in the dialog view and stores them in
 * AsanaDurationDialogFragment's fields. findRequiredView throws when an id is missing, and unbind
 * clears both fields.
 */
package ru.evvavo.yogapractika;

import android.view.View;
import android.widget.NumberPicker;

import butterknife.ButterKnife;

public class AsanaDurationDialogFragment$$ViewBinder<T extends ru.evvavo.yogapractika.AsanaDurationDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.minutes_picker, "field 'minutesPicker'");
    target.minutesPicker = finder.castView(view, R.id.minutes_picker, "field 'minutesPicker'");
    view = finder.findRequiredView(source, R.id.seconds_picker, "field 'secondsPicker'");
    target.secondsPicker = finder.castView(view, R.id.seconds_picker, "field 'secondsPicker'");
  }

  @Override public void unbind(T target) {
    target.minutesPicker = null;
    target.secondsPicker = null;
  }
}
