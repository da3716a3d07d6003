/*
 * Shows a price page in a WebView, built from an HTML template in the app's assets and filled with
 * prices fetched from the server. On creation it first displays the last filled page saved in the
 * cache directory, if there is one, and then requests fresh prices. On success the template
 * placeholders are replaced, the page is shown, and the result is written back to the cache on a
 * background thread. initUi swaps the loading view for the WebView. On failure an error view
 * replaces the loading view only while the WebView is still GONE. The on-screen back button and
 * the system back key both end with the slide-back animation.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PriceActivity extends Activity {

    /**
     * This name is for the filled page in the cache directory: saveCache writes it and
     * showCachedPrice reads it.
     */
    private static final String PRICE_CACHE_NAME = "price.html";
    private static final String TAG = "PriceActivity";

    private WebView webView;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideBack();
            }
        });

        webView = (WebView) findViewById(R.id.price_webview);
        // The cached page is shown before the request starts, so it stays on screen while the
        // request runs and is replaced if fresh prices arrive.
        showCachedPrice();
        getPrice();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, slideBack sets the exit animation for this screen.
        slideBack();
    }

    private void slideBack() {
        backButton.setVisibility(View.INVISIBLE);
        finish();
        // 0 means no enter animation for the screen underneath, while slide_back animates this one
        // out.
        overridePendingTransition(0, R.anim.slide_back);
    }

    /**
     * Reads assets/html/price.html into a string using the platform default charset, and returns
     * null on an I/O error or an empty read.
     */
    private String readTemplate() {
        String priceFileName = "price.html";
        try (InputStream is = getAssets().open("html" + File.separator +  priceFileName)) {
            int length = is.available();
            byte[] data = new byte[length];
            int size = is.read(data);
            if (size > 0)
                return new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Each two-element value fills the "{{ key_e }}" and "{{ key_s }}" placeholders of its key.
    private String replacePair(String tpl, String[] keys, int[][] values) {
        // Keys and values are matched by index, so values must be at least as long as keys. For
        // example, key "mam_1" with value {1200, 900} turns "{{ mam_1_e }}" into "1200" and "{{
        // mam_1_s }}" into "900".
        for (int index = 0; index < keys.length; index++) {
            // A value that is missing or whose array isn't exactly two long is skipped, and its
            // placeholders stay in the page as literal text.
            if (null != values[index] && 2 == values[index].length) {
                tpl  = tpl.replace(String.format("{{ %s_e }}", keys[index]), Integer.toString(values[index][0]))
                        .replace(String.format("{{ %s_s }}", keys[index]), Integer.toString(values[index][1]));
            }
        }
        return tpl;
    }

    private void getPrice() {
        YogaClient.getInstance().getPrice(new Callback<PractikaPrice>() {
            @Override
            public void success(PractikaPrice practikaPrice, Response response) {
                String tpl = readTemplate();
                // If the template can't be read, the response is dropped and whatever page is
                // already shown stays.
                if (null != tpl) {
                    // The four month prices are single numbers, while the prices handled by
                    // replacePair come as pairs.
                    String htmlPrice = tpl.replace("{{ month_1 }}", Integer.toString(practikaPrice.month1))
                            .replace("{{ month_3 }}", Integer.toString(practikaPrice.month3))
                            .replace("{{ month_6 }}", Integer.toString(practikaPrice.month6))
                            .replace("{{ month_12 }}", Integer.toString(practikaPrice.month12));

                    // Names and fields are paired by position, so adding a price means inserting
                    // it at the same place in both arrays.
                    htmlPrice = replacePair(htmlPrice, new String[]{
                                    "introductory", "one_time", "standard_4", "standard_8", "standard_12",
                                    "preferential_1", "preferential_8", "mam_1", "mam_4",
                                    "children_1", "children_8", "therapeutic", "lunch_1", "lunch_4"},
                            new int[][]{
                                    practikaPrice.introductory, practikaPrice.oneTime, practikaPrice.standard4,
                                    practikaPrice.standard8, practikaPrice.standard12, practikaPrice.preferential1,
                                    practikaPrice.preferential8, practikaPrice.mam1, practikaPrice.mam4,
                                    practikaPrice.children1, practikaPrice.children8, practikaPrice.therapeutic,
                                    practikaPrice.lunch1, practikaPrice.lunch4
                            });

                    // The asset base URL lets relative references in the page resolve against
                    // assets/html, where the template comes from.
                    webView.loadDataWithBaseURL("file:///android_asset/html/", htmlPrice, "text/html", "UTF-8", null);
                    initUi();

                    // The filled page is cached, not the template, so showCachedPrice can display
                    // it without a network response.
                    saveCache(htmlPrice);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // If a cached or fresh page has already made the WebView visible, the failure is
                // silent and that page stays on screen.
                if (View.GONE == webView.getVisibility()) {
                    findViewById(R.id.price_activity).setVisibility(View.GONE);
                    findViewById(R.id.price_load_error).setVisibility(View.VISIBLE);
                }
            }

            void saveCache(final String htmlPrice) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        Writer writer = null;
                        try {
                            File cacheDir = getCacheDir();
                            // FileOutputStream opened without append truncates this file, so each
                            // save replaces the previous page.
                            File cacheFile = new File(cacheDir, PRICE_CACHE_NAME);

                            OutputStream outputStream = new FileOutputStream(cacheFile);
                            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
                            writer.write(htmlPrice);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the BufferedWriter flushes its buffer and closes the stream,
                            // so the text actually reaches the file.
                            if (null != writer)
                                try {
                                    writer.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    private void showCachedPrice() {
        File cacheDir = getCacheDir();
        File cacheFile = new File(cacheDir, PRICE_CACHE_NAME);
        if (cacheFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    // readLine strips line terminators, so one is appended after every line,
                    // including the last.
                    sb.append(System.lineSeparator());
                    line = br.readLine();
                }

                // Uses the same base URL as the fresh page, so relative asset references resolve
                // the same way.
                webView.loadDataWithBaseURL("file:///android_asset/html/", sb.toString(), "text/html", "UTF-8", null);
                initUi();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after each successful load, from the cache or the network. Once the WebView is visible,
     * failure() no longer shows the error view.
     */
    private void initUi() {
        webView.setVisibility(View.VISIBLE);
        findViewById(R.id.price_activity).setVisibility(View.GONE);
    }
}
