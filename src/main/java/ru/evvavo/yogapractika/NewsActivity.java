/*
 * Displays a news item whose title, image address, body and link arrive as intent extras under
 * YogaGcmListenerService keys. Each extra is optional: a missing title or body leaves the layout's
 * text, the image is fetched asynchronously by DownloadImageTask, and the link view is hidden when
 * no URL is given. Both the on-screen back button and the system back key leave through slideBack.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class NewsActivity extends Activity {

    private ImageButton backButton;
    /**
     * Set only when a URL extra exists, which is also the only case where the link view gets
     * urlClickListener.
     */
    private String newsUrl;
    private View.OnClickListener urlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsUrl));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideBack();
            }
        });
        Intent intent = getIntent();
        if (intent.hasExtra(YogaGcmListenerService.TITLE_CODE)) {
            TextView title = (TextView) findViewById(R.id.news_title);
            title.setText(intent.getStringExtra(YogaGcmListenerService.TITLE_CODE));
        }
        if (intent.hasExtra(YogaGcmListenerService.IMG_CODE)) {
            DownloadImageTask download = new DownloadImageTask((ImageView) findViewById(R.id.news_image));
            download.execute(intent.getStringExtra(YogaGcmListenerService.IMG_CODE));
        }
        if (intent.hasExtra(YogaGcmListenerService.BODY_CODE)) {
            TextView message = (TextView) findViewById(R.id.news_message);
            message.setText(intent.getStringExtra(YogaGcmListenerService.BODY_CODE));
        }
        if (intent.hasExtra(YogaGcmListenerService.URL_CODE)) {
            findViewById(R.id.news_url).setOnClickListener(urlClickListener);
            newsUrl = intent.getStringExtra(YogaGcmListenerService.URL_CODE);
        } else {
            findViewById(R.id.news_url).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the slideBack call after it applies the slide_back
        // exit animation.
        super.onBackPressed();
        slideBack();
    }

    private void slideBack() {
        backButton.setVisibility(View.INVISIBLE);
        finish();
        // Called after finish() so the animation applies to the transition finish starts; 0 means
        // no entering animation.
        overridePendingTransition(0, R.anim.slide_back);
    }
}
