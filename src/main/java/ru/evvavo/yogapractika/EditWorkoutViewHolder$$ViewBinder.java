/*
 * Finds the drag badge and the small timer in the row's root view and stores them in the holder.
 * unbind clears both, and a missing view raises an error naming the field.
 */
package ru.evvavo.yogapractika;

import android.view.View;

import butterknife.ButterKnife;

public class EditWorkoutViewHolder$$ViewBinder<T extends EditWorkoutViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drag_badge, "field 'badgeView'");
    target.badgeView = view;
    view = finder.findRequiredView(source, R.id.small_timer, "field 'timerLayout'");
    target.timerLayout = view;
  }

  @Override public void unbind(T target) {
    target.badgeView = null;
    target.timerLayout = null;
  }
}
