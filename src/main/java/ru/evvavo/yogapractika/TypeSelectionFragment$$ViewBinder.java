/*
 * ButterKnife binder for the type-selection screen. bind looks up each view by id, and
 * findRequiredView fails with the given description if a view is missing. Four views are stored in
 * the target's fields, and every button gets a DebouncingOnClickListener that collapses rapid
 * repeated taps into one call. The twists, back-bends and restorative buttons all route to
 * tapTwists with the clicked view. unbind clears only the fields; the listeners stay on the views.
 */
package ru.evvavo.yogapractika;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/** A {@link ButterKnife.ViewBinder} to bind Views and Actions for {@link TypeSelectionFragment}. */
public class TypeSelectionFragment$$ViewBinder<T extends TypeSelectionFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'tapBack'");
        target.backButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.tapBack();
            }
        });
        // Three buttons share tapTwists. The p0 argument is the view that was clicked.
        view = finder.findRequiredView(source, R.id.twists_button, "field 'twistsButton' and method 'tapTwists'");
        target.twistsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.tapTwists(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.back_bends_button, "field 'backBendsButton' and method 'tapTwists'");
        target.backBendsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.tapTwists(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.restorative_button, "field 'restorativeButton' and method 'tapTwists'");
        target.restorativeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.tapTwists(p0);
            }
        });
        // The standing button gets a handler but no field, so unbind has nothing to clear for it.
        view = finder.findRequiredView(source, R.id.standing_button, "method 'tapStanding'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.tapStanding();
            }
        });
    }

    @Override public void unbind(T target) {
        target.backButton = null;
        target.twistsButton = null;
        target.backBendsButton = null;
        target.restorativeButton = null;
    }
}
