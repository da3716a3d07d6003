/*
 * Shows the page named by the license_url string in a WebView; the close button and the back key
 * both leave through the same slide-down exit animation.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        View closeButton = findViewById(R.id.close_license);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        // Called right after finish() so this slide-down exit replaces the default
                        // closing animation, with no enter animation for the screen underneath.
                        overridePendingTransition(0,R.anim.slide_down_exit);
                    }
                }
        );

        String url = getString(R.string.license_url);
        WebView webView;
        webView = (WebView)findViewById(R.id.license_view);
        webView.setWebViewClient(new WebViewClient() {
                                     // Returning true tells the WebView the app handled the link,
                                     // and since nothing else happens here, tapping a link inside
                                     // the license page goes nowhere; only the first loadUrl loads
                                     // content.
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         return true;
                                     }
                                 });
        webView.loadUrl(url);
    }

    public void onBackPressed() {
        super.onBackPressed();

        // Called after super, which finishes the activity, so the back key uses the same exit
        // animation as the close button.
        overridePendingTransition(0,R.anim.slide_down_exit);
    }
}
