/*
 * Finds the fragment's back button and accept button in the source view and stores them in its
 * fields. It wires the back button to tapBack through a debouncing click listener, so rapid
 * repeated taps are filtered out. The accept button gets no listener here, and unbind clears both
 * fields.
 */
package ru.evvavo.yogapractika;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class EditWorkoutFragment$$ViewBinder<T extends EditWorkoutFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description text is only used in the error raised when the view is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'tapBack'");
    target.backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tapBack();
      }
    });
    view = finder.findRequiredView(source, R.id.workout_edit_accept, "field 'acceptButton'");
    target.acceptButton = view;
  }

  @Override public void unbind(T target) {
    target.backButton = null;
    target.acceptButton = null;
  }
}
