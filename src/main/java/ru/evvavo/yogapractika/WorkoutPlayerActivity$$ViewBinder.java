/*
 * Binds WorkoutPlayerActivity's views through Butter Knife: bind looks up each required view in
 * source, casts it where the field type needs it, stores it in the matching field of target and
 * routes back-button clicks to tapBack. unbind nulls the same six fields so the activity no longer
 * holds the views. Each description string names the field and method so a failed lookup or cast
 * can report which binding caused it.
 */
package ru.evvavo.yogapractika;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class WorkoutPlayerActivity$$ViewBinder<T extends WorkoutPlayerActivity> implements ButterKnife.ViewBinder<T> {

  /**
   * Each lookup uses findRequiredView, so a layout without one of these ids makes binding fail
   * rather than leave the field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'tapBack'");
    target.backButton = view;
    // A click reaches target.tapBack only through DebouncingOnClickListener's doClick, not
    // directly through onClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.tapBack();
        }
      });
    view = finder.findRequiredView(source, R.id.asana_pics_layout, "field 'asanaPicsLayout'");
    // The plain View from the lookup is cast to the field's declared type, and the id and
    // description are passed again so a type mismatch can be reported.
    target.asanaPicsLayout = (LinearLayout) finder.castView(view, R.id.asana_pics_layout, "field 'asanaPicsLayout'");
    view = finder.findRequiredView(source, R.id.asana_title, "field 'asanaTitle'");
    target.asanaTitle = (TextView) finder.castView(view, R.id.asana_title, "field 'asanaTitle'");
    view = finder.findRequiredView(source, R.id.order_text, "field 'orderTextView'");
    target.orderTextView = (TextView) finder.castView(view, R.id.order_text, "field 'orderTextView'");
    view = finder.findRequiredView(source, R.id.asana_gallery, "field 'galleryScrollView'");
    target.galleryScrollView = (GalleryScrollView) finder.castView(view, R.id.asana_gallery, "field 'galleryScrollView'");
    view = finder.findRequiredView(source, R.id.gallery_container, "field 'galleryContainer'");
    target.galleryContainer = view;
  }

  /**
   * Only the fields assigned in bind are cleared; the click listener stays on the view itself.
   */
  @Override public void unbind(T target) {
    target.backButton = null;
    target.asanaPicsLayout = null;
    target.asanaTitle = null;
    target.orderTextView = null;
    target.galleryScrollView = null;
    target.galleryContainer = null;
  }
}
