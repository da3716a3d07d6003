/*
 * ButterKnife binder for the upgrade screen. It stores the title view in the target and wires the
 * purchase button to openMarket and the close button to close. Both use debouncing click
 * listeners. unbind clears only the title field, since that is the only field bound.
 */
package ru.evvavo.yogapractika;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/** A {@link ButterKnife.ViewBinder} to bind Views and Actions for {@link UpgradeActivity}. */
public class UpgradeActivity$$ViewBinder<T extends UpgradeActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.upgrade_title, "field 'upgradeTitle'");
        // castView checks that the view is a TextView. It reports the field description if it is
        // not.
        target.upgradeTitle = (TextView) finder.castView(view, R.id.upgrade_title, "field 'upgradeTitle'");
        view = finder.findRequiredView(source, R.id.purchase_button, "method 'openMarket'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.openMarket();
            }
        });
        view = finder.findRequiredView(source, R.id.close_upgrade, "method 'close'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.close();
            }
        });
    }

    @Override public void unbind(T target) {
        target.upgradeTitle = null;
    }
}
