/*
 * Shows the app version and wires five buttons to one click handler. The handler opens the licence
 * screen, opens the store page, opens the shop link in another app, or finishes with a slide-down
 * exit. Back leaves with the same exit animation.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: version, licence, store links and the shop. It slides in from the top (MainFragment)
 * and leaves with slide_down_exit.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionView = (TextView) findViewById(R.id.version_view);
        // The version resource is a format string that takes VERSION_NAME; AboutTest expects it to
        // read "Version " followed by the name.
        versionView.setText(getString(R.string.version, BuildConfig.VERSION_NAME));

        findViewById(R.id.license_button).setOnClickListener(this);
        findViewById(R.id.purchase_button).setOnClickListener(this);
        findViewById(R.id.rate_app_button).setOnClickListener(this);
        findViewById(R.id.shop_button).setOnClickListener(this);
        findViewById(R.id.close_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.license_button:
                startActivity(new Intent(this, LicenseActivity.class));
                // Called right after startActivity so that the licence screen enters with
                // slide_down instead of the default transition.
                overridePendingTransition(R.anim.slide_down, 0);
                break;
            case R.id.purchase_button:
            // Purchase and rate fall through to the same store call.
            case R.id.rate_app_button:
                Util.openMarket(this);
                break;
            case R.id.shop_button:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.is_shop))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.close_about:
                finish();
                // The exit animation is set after finish(), as in onBackPressed, so that both ways
                // out look the same.
                overridePendingTransition(0, R.anim.slide_down_exit);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_down_exit);
    }
}
