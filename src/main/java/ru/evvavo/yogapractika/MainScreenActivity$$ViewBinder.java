/*
 * Binds MainScreenActivity's fields for ButterKnife.bind(this) in onCreate. It looks up both
 * background ImageViews as required views, failing with the quoted field description if one is
 * absent, and reads isPhone from the portrait_only boolean resource. unbind clears only the two
 * views; isPhone keeps its value.
 */
package ru.evvavo.yogapractika;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class MainScreenActivity$$ViewBinder<T extends MainScreenActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.background_image, "field 'backgroundView'");
        target.backgroundView = finder.castView(view, R.id.background_image, "field 'backgroundView'");
        view = finder.findRequiredView(source, R.id.background_image_blurred, "field 'backgroundBlurredView'");
        target.backgroundBlurredView = finder.castView(view, R.id.background_image_blurred, "field 'backgroundBlurredView'");
        target.isPhone = finder.getContext(source).getResources().getBoolean(R.bool.portrait_only);
    }

    @Override
    public void unbind(T target) {
        target.backgroundView = null;
        target.backgroundBlurredView = null;
    }
}
